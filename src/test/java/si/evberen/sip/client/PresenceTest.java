/*
 * Checks presence end to end: the account publishes its own status and note, favourites in the
 * directory are subscribed, and far-end presence changes show as icons and notes in directory,
 * call history and IM thread rows. A directory row subscribes its contact when it is bound, so the
 * tests bind Bob's row again after starring him or after the network returns. Far-end changes go
 * through FarEnd.setPresence and take effect after idle().
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import farend.FarEnd;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;
import si.evberen.sip.client.session.MySubscriptionSession;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
    private static final String OWN = "38615551001";

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /**
     * The drawable resource that the row's presence icon background was created from, read through
     * its Robolectric shadow.
     */
    private static int icon(View row) {
        return shadowOf(row.findViewById(R.id.presence_icon).getBackground()).getCreatedFromResId();
    }

    /** Bob's directory row as the list binds it (which subscribes a favourite). */
    private static View bob(LdapScreenFragment ldap) {
        // Linear search with no bounds check: the directory must contain an entry whose cn is "Bob
        // Kranjc".
        int i = 0;
        while (!"Bob Kranjc".equals(((Entry) ldap.getListAdapter().getItem(i)).getAttributeValue("cn")))
            i++;
        return ldap.getListAdapter().getView(i, null, ldap.getListView());
    }

    @Test
    public void ownStatusAndContactsPresence() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        assertEquals("available", PresenceManager.getInstance().getStatus(OWN));

        // a note, then Away from the spinner: published and shown back by the own subscription
        main.findViewById(R.id.presence_note_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.presenceNote)).setText("In a meeting");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) main.findViewById(R.id.presenceSpinner)).setSelection(1);
        // Advances the main looper's clock by 100 ms so delayed work posted by the spinner
        // selection runs before the queue is drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        idle();
        assertEquals("away", PresenceManager.getInstance().getStatus(OWN));
        // Entry 1 of the note list holds the note text; entry 0 must be set too.
        assertEquals("In a meeting", PresenceManager.getInstance().getNote(OWN).get(1));
        assertNotEquals("", PresenceManager.getInstance().getNote(OWN).get(0));
        assertEquals("In a meeting", ((TextView) main.findViewById(R.id.presenceNote)).getText().toString());

        // a favourite's status set at the far end: icon, note and date in its directory row
        MainScreenTest.tap(main, MenuItems.Directory);
        final LdapScreenFragment ldap = (LdapScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ldap.getListAdapter().getCount() > 0;
            }
        });
        // Starring Bob makes him a favourite; binding his row again below is what sends the
        // subscription.
        bob(ldap).findViewById(R.id.ldap_contact_star).performClick();
        idle();
        bob(ldap);
        idle();
        FarEnd.get().setPresence("38615551002", "busy", "Lunch");
        idle();
        View row = bob(ldap);
        // Busy shows the platform's busy drawable.
        assertEquals(android.R.drawable.presence_busy, icon(row));
        assertEquals("Lunch", ((TextView) row.findViewById(R.id.presence_note)).getText().toString());
        assertNotEquals("", ((TextView) row.findViewById(R.id.presence_date)).getText().toString());

        FarEnd.get().setPresence("38615551002", "offline", "");
        idle();
        // Offline shows the app's own drawable, not a platform one.
        assertEquals(R.drawable.presence_offline, icon(bob(ldap)));

        // and its icon in the history and thread rows
        FarEnd.get().sendMessage("38615551002", "hi", "text/plain");
        FarEnd.get().ringApp("38615551002");
        idle();
        FarEnd.get().hangUp("38615551002");
        FarEnd.get().setPresence("38615551002", "away", "");
        idle();
        assertEquals(android.R.drawable.presence_away, firstRowIcon(main, MenuItems.History));
        assertEquals(android.R.drawable.presence_away, firstRowIcon(main, MenuItems.Im));
    }

    @Test
    public void favouriteShownWhileOfflineIsSubscribedOnceBackOnline() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        MainScreenTest.tap(main, MenuItems.Directory);
        final LdapScreenFragment ldap = (LdapScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppTestSupport.idleUntil(() -> ldap.getListAdapter().getCount() > 0);
        // Switching Wi-Fi off before starring means the subscription cannot go out yet.
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false); // the stack stops: no SUBSCRIBE goes out
        idle();
        bob(ldap).findViewById(R.id.ldap_contact_star).performClick();
        idle();
        bob(ldap);
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // Waits up to AppTestSupport's limit for registration to come back; only then does binding
        // the row subscribe.
        assertTrue(AppTestSupport.idleUntil(() -> Engine.getInstance().isRegisteredCollection())); // MainService registers again
        bob(ldap);
        idle();
        FarEnd.get().setPresence("38615551002", "busy", "Lunch");
        idle();
        assertEquals(android.R.drawable.presence_busy, icon(bob(ldap)));
    }

    private static int firstRowIcon(MainActivity main, MenuItems screen) {
        // Binds row 0 of the list screen opened from the menu and returns its presence icon.
        ListView list = ((ListFragment) ServicesTest.open(main, screen)).getListView();
        return icon(list.getAdapter().getView(0, null, list));
    }

    @Test
    public void eachStatusHasItsTemplateAndNonRcsPublishesNothing() {
        AppTestSupport.startLoggedIn("alice", "alice-pass");
        // Indexed by ordinal: each Status publishes the status read back at the same position,
        // e.g. ordinal 4 reads "away", and ordinals 5 and 6 both read "offline".
        String[] expected = {"available", "away", "busy", "dnd", "away", "offline", "offline"};
        for (Presence.Status status : Presence.Status.values()) {
            Presence.getInstance().publish(status, "n");
            idle();
            // The status name is the failure message, so a failing assertion names the status that
            // broke.
            assertEquals(status.name(), expected[status.ordinal()], PresenceManager.getInstance().getStatus(OWN));
        }

        // Logging in again as "plain" switches to a non-RCS account; both publish and subscribe
        // return false there.
        AppTestSupport.startLoggedIn("plain", "plain-pass");
        assertFalse(Presence.getInstance().publish(Presence.Status.Away, "x"));
        assertFalse(MySubscriptionSession.getInstance().subscribe("sip:38615551002@localhost",
                NgnSubscriptionSession.EventPackageType.Presence));
    }
}
