/*
 * Checks the main screen's sliding menu: its rows for each account, the screen and title each row
 * opens, logout back to the login screen, and do-not-disturb on incoming calls. The static helpers
 * are package-visible so other tests can drive the menu too. rows() skips the list's header views
 * so indexes match MenuItems, and tap() adds the header count back to get the list position.
 * drawer() advances the main looper and scrolls the drawer so its open state can be read. tearDown
 * stops the services after each test.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idle;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import farend.FarEnd;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.*;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    static SlidingMenuFragment menu(MainActivity main) {
        return (SlidingMenuFragment) main.getSupportFragmentManager().findFragmentByTag("sliding_menu");
    }

    /**
     * For example, with one header, list positions 1 to n become rows 0 to n-1.
     */
    static List<MenuItems> rows(MainActivity main) {
        ListView list = menu(main).getListView();
        List<MenuItems> rows = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
            rows.add((MenuItems) list.getItemAtPosition(i));
        return rows;
    }

    static void tap(MainActivity main, MenuItems row) {
        ListView list = menu(main).getListView();
        // The item id passed is 0. Idling afterwards lets the screen swap finish before the caller
        // checks it.
        list.performItemClick(null, rows(main).indexOf(row) + list.getHeaderViewsCount(), 0);
        idle();
    }

    /** The drawer after its slide: a device draws the frames that move it (computeScroll). */
    static DrawerLayout drawer(MainActivity main) {
        // The DrawerLayout is the parent of the fragment container.
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.fragment_container).getParent();
        // Moving the clock one second runs the scheduled slide steps. computeScroll then applies
        // the final position, and the idle runs the callbacks it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        return drawer;
    }

    private static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void menuOpensEachScreenAndLogoutReturnsToLogin() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        assertTrue(screen(main) instanceof HistoryScreenFragment);
        // For alice, the menu shows one row for every MenuItems value.
        assertEquals(MenuItems.values().length, rows(main).size());

        main.toggleSlidingMenu();
        assertTrue(drawer(main).isDrawerOpen(Gravity.START));

        // Each entry gives a menu row, the fragment class it must show and its title string. Sms
        // and Im share MessagesHistoryFragment and differ only by title.
        Object[][] screens = {{MenuItems.Directory, LdapScreenFragment.class, R.string.ldap_tab},
                {MenuItems.Sms, MessagesHistoryFragment.class, R.string.messages_sms_tab},
                {MenuItems.Im, MessagesHistoryFragment.class, R.string.messages_im_tab},
                {MenuItems.Services, ServicesFragment.class, R.string.services},
                {MenuItems.Settings, MyPreferencesFragment.class, R.string.settings},
                {MenuItems.Help, HelpScreenFragment.class, R.string.help},
                {MenuItems.History, HistoryScreenFragment.class, R.string.history_tab}};
        for (Object[] s : screens) {
            tap(main, (MenuItems) s[0]);
            assertEquals(s[1], screen(main).getClass());
            assertEquals(main.getString((Integer) s[2]), main.getTitle().toString());
        }

        // Logout finishes the activity, unregisters with the Engine and at FarEnd, stops
        // MainService and starts MainActivity again.
        tap(main, MenuItems.Logout);
        assertTrue(main.isFinishing());
        assertFalse(Engine.getInstance().isRegisteredCollection());
        assertFalse(FarEnd.get().isRegistered("38615551001"));
        assertNull(AppTestSupport.service(MainService.class));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // the fresh launcher opens the login screen; back there leaves the app
        MainActivity again = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(again).getNextStartedActivityForResult();
        LoginScreenActivity login = Robolectric.buildActivity(LoginScreenActivity.class, request.intent).setup().get();
        login.onBackPressed();
        shadowOf(again).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        assertTrue(again.isFinishing());
    }

    @Test
    public void rowsFollowTheAccount() {
        MainActivity main = AppTestSupport.startLoggedIn("plain", "plain-pass");
        // The plain account has no Sms, Im or Services rows and no presence spinner, but it does
        // show the do-not-disturb switch.
        assertEquals("[History, Directory, Settings, Help, Logout]", rows(main).toString());
        assertEquals(View.GONE, main.findViewById(R.id.presenceSpinner).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dnd_switch_layout).getVisibility());
    }

    @Test
    public void doNotDisturbEndsIncomingCallsOnNonPbxAccounts() {
        MainActivity main = AppTestSupport.startLoggedIn("plain", "plain-pass");
        // Clearing the started activities lets the null check below see only what the incoming
        // ring starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ((Switch) main.findViewById(R.id.enableDND)).setChecked(true);
        assertTrue(EvberenSipClient.isDoNotDisturbEnabled());

        long id = FarEnd.get().ringApp("38615551002");
        idle();
        // With do-not-disturb on, the incoming call has no session and opens no call screen.
        assertNull(NgnAVSession.getSession(id));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ((Switch) main.findViewById(R.id.enableDND)).setChecked(false);
        id = FarEnd.get().ringApp("38615551002");
        idle();
        // With do-not-disturb off, the same ring opens CallScreenActivity. The hang-up that
        // follows ends the call before tearDown.
        assertEquals(CallScreenActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        FarEnd.get().hangUp("38615551002");
        idle();
    }
}
