/*
 * Tests the LDAP directory screen after logging in. openDirectory reaches it through the sliding
 * menu and waits until the list adapter holds the expected count. type drives the search field
 * through its one-second pause, and row, header and cn read rows straight from the adapter.
 * Without favourites the directory lists all PEOPLE entries; with favourites, and for an empty
 * search, it lists only the favourites. The remaining helpers tap stars, context menu items and
 * numbers in the contact dialog.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;

/** The company directory from the app's start: list, search, sort, favourites, context menu, contact dialog. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * Number of entries the directory lists when no favourites are saved.
     */
    private static final int PEOPLE = 32;
    private MainActivity main;
    private LdapScreenFragment ldap;
    /**
     * The options menu as built for the directory; type() finds the search field in it.
     */
    private Menu menu;

    @Before
    public void setUp() {
        // Each test logs in afresh, so favourites and services from earlier tests do not carry
        // over through AppTestSupport's reset.
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        // a device shows the login screen's notice for its 5 s; the test's paused clock never runs it out
        Crouton.cancelAllCroutons();
        // The sort order is a static field, so a previous test's choice would otherwise carry
        // over.
        EvberenSipClient.sortOptions = LdapSortOptions.Alphabetically;
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /** Opens the directory through its row in the sliding menu and waits for its first list. */
    private void openDirectory(int expectedRows) {
        ListFragment sliding = (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentByTag("sliding_menu");
        ListView list = sliding.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // The row is matched by its menu item, not by its position.
            if (list.getItemAtPosition(i) == SlidingMenuFragment.MenuItems.Directory) {
                list.performItemClick(list, i, i);
            }
        }
        AppTestSupport.idle();
        // The directory is expected to replace whatever the fragment container held.
        ldap = (LdapScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Rebuilding the options menu makes the shadow's menu hold the directory's items,
        // including the search field.
        main.invalidateOptionsMenu();
        menu = shadowOf(main).getOptionsMenu();
        waitForRows(expectedRows);
    }

    private void waitForRows(final int rows) {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the adapter count; the assertion after it reports the actual count if the
                // wait timed out.
                return ldap.getListAdapter().getCount() == rows;
            }
        });
        assertEquals(rows, ldap.getListAdapter().getCount());
    }

    private View row(int position) {
        // A null convertView makes the adapter build a new row on every call, so header() and
        // star() work on fresh views rather than the ones on screen.
        return ldap.getListAdapter().getView(position, null, ldap.getListView());
    }

    private String cn(int position) {
        return ((Entry) ldap.getListAdapter().getItem(position)).getAttributeValue("cn");
    }

    /** The section header of a row, or null when the row shows none. */
    private String header(int position) {
        TextView capital = (TextView) row(position).findViewById(R.id.screen_tab_contacts_item_textView_capital);
        // Only the first row of a group shows its header. Rows 0 and 1 share header A, so
        // header(1) is null.
        return capital.getVisibility() == View.VISIBLE ? capital.getText().toString() : null;
    }

    /** Types into the search field: nothing is searched before a second without typing has passed. */
    private void type(String text, int expectedRows) {
        int before = ldap.getListAdapter().getCount();
        ((SearchView) menu.findItem(R.id.searchcontacts).getActionView()).setQuery(text, false);
        // After 900 ms of looper time the count must be unchanged, which shows no search has run.
        // The next 100 ms reach the full second and start it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        AppTestSupport.idle();
        assertEquals(before, ldap.getListAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitForRows(expectedRows);
    }

    private void star(int position) {
        row(position).findViewById(R.id.ldap_contact_star).performClick();
        AppTestSupport.idle();
    }

    private void contextItem(int id, final int position) {
        // The menu item reports an AdapterContextMenuInfo at the given position, as a long press
        // on that row would. Calling onMenuItemSelected with the context-menu feature routes it to
        // the activity's context-item handler.
        main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
        AppTestSupport.idle();
    }

    /** Taps the contact with the given name and returns the contact dialog's view. */
    private View openContact(String name) {
        // Searching by name narrows the list to one row, which is then tapped.
        type(name, 1);
        ldap.getListView().performItemClick(row(0), 0, 0);
        AppTestSupport.idle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LdapDialogFragment")).getView();
    }

    /** Checks the dialog's radio button for the number with the given label. */
    private void checkNumber(View dialog, String label) {
        // The number choices are the radio buttons inside the first child of layout_top. A label
        // matches by prefix, and the last matching button ends up checked.
        RadioGroup group = (RadioGroup) ((ViewGroup) dialog.findViewById(R.id.layout_top)).getChildAt(0);
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (button.getText().toString().startsWith(label)) {
                group.check(button.getId());
            }
        }
    }

    @Test
    public void directoryListsSearchesAndCallsFromTheStart() {
        openDirectory(PEOPLE);
        // In alphabetical order the first three rows share header A and the fourth opens B.
        assertEquals("Alice Novak", cn(0));
        assertEquals("A", header(0));
        assertEquals(null, header(1));
        assertEquals("B", header(3));

        type("Tin", 1);
        assertEquals("Tina Sever", cn(0));
        // A fragment of a phone number also finds its entry.
        type("5551015", 1);
        assertEquals("Sara Marija Turk", cn(0));
        // the empty search lists the favourites: none yet
        type("", 0);

        View dialog = openContact("Bob");
        // Chooses the work number so the call goes to that number.
        checkNumber(dialog, "Work: 38615551002");
        dialog.findViewById(R.id.action_audiocall).performClick();
        AppTestSupport.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        // callType 2 marks an outgoing call, and the session's remote URI must contain the chosen
        // number.
        assertEquals(2, call.getIntExtra("callType", 0));
        assertTrue(NgnAVSession.getSession(call.getLongExtra("callSessionId", -1)).getRemotePartyUri().contains("38615551002"));
    }

    @Test
    public void sortOrdersGroupUnderHeaders() {
        openDirectory(PEOPLE);
        // choosing an order reloads the favourites (none); the next search comes in that order
        shadowOf(main).clickMenuItem(R.id.sort_by_department);
        waitForRows(0);
        // Searching for "S" returns 16 entries, grouped by department.
        type("S", 16);
        assertEquals("Andrej Jereb", cn(0));
        // headers() ends each header with a comma, so a trailing comma is expected.
        assertEquals("Engineering,Sales,Support,", headers());

        shadowOf(main).clickMenuItem(R.id.sort_by_title);
        waitForRows(0);
        // Searching for "Eng" returns 8 entries grouped by title; within a title group the rows
        // keep a fixed order.
        type("Eng", 8);
        assertEquals("Engineering Manager,Intern,Network Engineer,QA Engineer,Software Engineer,", headers());
        assertEquals("Peter Janez Mrak", cn(2));
        assertEquals("Urban Dolenc", cn(3));
    }

    private String headers() {
        // Collects only the rows that show a header, so the result lists each group once, in list
        // order.
        StringBuilder headers = new StringBuilder();
        for (int i = 0; i < ldap.getListAdapter().getCount(); i++) {
            if (header(i) != null) {
                headers.append(header(i)).append(',');
            }
        }
        return headers.toString();
    }

    @Test
    public void favouritesUpToTheLimitThenContextMenuAndDetails() {
        openDirectory(PEOPLE);
        // Four stars against a limit of three; the last one only raises the notice.
        star(0);
        star(1);
        star(2);
        star(3);
        // The crouton with the limit is found in the main window's texts, which are also passed as
        // the failure message.
        assertTrue(AppTestSupport.texts(main), AppTestSupport.texts(main).contains("You can have at most 3 favourites"));

        // with favourites the directory lists only them
        openDirectory(3);
        // The three saved favourites, in alphabetical order.
        assertEquals("Alice Novak,Ana Zupan,Andrej Jereb", cn(0) + "," + cn(1) + "," + cn(2));
        // Context item 3 deletes the favourite at position 1.
        contextItem(3, 1); // delete
        waitForRows(2);
        assertEquals("Andrej Jereb", cn(1));

        // save from the search result, then it is a favourite again
        type("Ana", 1);
        // Item 2 saves the search hit. The search is then cleared, and the favourites return only
        // after one second of looper time.
        contextItem(2, 0); // save; clearing the search lists the favourites after the pause
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitForRows(3);

        // Item 1 opens the details dialog for row 0.
        contextItem(1, 0); // details
        DialogFragment details = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LdapDetailsDialogFragment");
        // Uses this class's texts(), which also collects hidden views.
        String shown = texts(details.getView());
        assertTrue(shown, shown.contains("Department\nSales\n"));
        assertTrue(shown, shown.contains("alice.novak@operator.example"));
        // the handler refreshes the list when the dialog goes
        star(0);
        // Starring row 0, already a favourite, removes it, but the list shows 2 rows only once the
        // dialog is dismissed.
        details.dismiss();
        AppTestSupport.idle();
        waitForRows(2);

        // a favourite saved without a display name: listed last, under an empty header
        LdapScreenFragment.db.saveContact(LdapScreenFragment.db.prepareContact(
                new Entry("uid=nameless,ou=people,dc=operator,dc=example", new Attribute("uid", "nameless"),
                        new Attribute("telephoneNumber", "38615551099"))));
        // The entry saved directly through the database has no name attributes, so it sorts last
        // under an empty header.
        openDirectory(3);
        assertEquals("", header(2));
    }

    @Test
    public void searchWithNoFilterEmptiesTheListItShows() {
        openDirectory(PEOPLE);
        // provisioning without a middle-name attribute: no name filter can be built
        GeneralAccount account = EvberenSipClient.getGeneralAccountPreferences();
        // With the middle-name field empty, no search filter is built, and the shown list is
        // emptied.
        account.setLdapMiddleNameField("");
        EvberenSipClient.saveGeneralAccountPreferences(account, GeneralAccount.getPreferencesTag(1));
        type("Tin", 0);
        // Both the adapter and the ListView must report zero rows.
        assertEquals(0, ldap.getListView().getCount());
    }

    @Test
    public void contactDialogOffersSmsForMobileAndImForRcs() {
        openDirectory(PEOPLE);
        View dialog = openContact("Tina");
        checkNumber(dialog, "Work: 38615551003");
        // SMS is offered only while the mobile number is checked.
        assertFalse(dialog.findViewById(R.id.action_start_sms_session).isEnabled());
        checkNumber(dialog, "Mobile: 38641230003");
        assertTrue(dialog.findViewById(R.id.action_start_sms_session).isEnabled());
        // The IM container is visible for this account.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.action_start_im_session_container).getVisibility());

        dialog.findViewById(R.id.action_start_sms_session).performClick();
        AppTestSupport.idle();
        // SMS opens the messages fragment on the SMS tab, which the test reads from the title.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MessagesScreenFragment);
        assertEquals(main.getString(R.string.messages_sms_tab), main.getTitle().toString());

        // Each action leaves the directory, so it is opened again before the next contact dialog.
        openDirectory(PEOPLE);
        openContact("Tina").findViewById(R.id.action_start_im_session).performClick();
        AppTestSupport.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("messages_screen_fragment") instanceof MessagesScreenFragment);
        assertEquals(main.getString(R.string.messages_im_tab), main.getTitle().toString());

        openDirectory(PEOPLE);
        openContact("Tina").findViewById(R.id.action_videocall).performClick();
        AppTestSupport.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        // The video call starts an AudioVideo session.
        assertEquals(NgnMediaType.AudioVideo, NgnAVSession.getSession(call.getLongExtra("callSessionId", -1)).getMediaType());
    }

    @Test
    public void accountWithoutSmsRcsAndVideoOffersCallOnly() {
        // A second login inside the test; startLoggedIn resets static state and services first.
        main = AppTestSupport.startLoggedIn("plain", "plain-pass");
        openDirectory(PEOPLE);
        View dialog = openContact("Tina");
        checkNumber(dialog, "Mobile: 38641230003");
        // For this account SMS stays disabled even on the mobile number, and the IM and video
        // controls are gone.
        assertFalse(dialog.findViewById(R.id.action_start_sms_session).isEnabled());
        assertEquals(View.GONE, dialog.findViewById(R.id.action_start_im_session_container).getVisibility());
        assertEquals(View.GONE, ((View) dialog.findViewById(R.id.action_videocall).getParent()).getVisibility());
    }

    @Test
    public void directoryOverStartTlsWithoutBind() {
        // Passes when the directory lists all entries for this account.
        main = AppTestSupport.startLoggedIn("tsm", "tsm-pass");
        openDirectory(PEOPLE);
    }

    private static String texts(View view) {
        // Unlike AppTestSupport.texts, this walk also collects the texts of hidden views.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
