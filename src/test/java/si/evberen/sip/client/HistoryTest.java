/*
 * Drives the call history screen under Robolectric after a login and three calls: one dialed, one
 * received and one missed. setUp places these calls through the Engine and FarEnd and waits until
 * the two directory numbers are resolved. It then opens HistoryScreenFragment and prepares its
 * options menu into a RoboMenu, which the tests reuse for the filter, search and delete items. The
 * helpers build each row's view from the list adapter, fake context-menu selections and press
 * dialog buttons. Most checks compare the space-joined numbers the list shows, newest first.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idle;
import static si.evberen.sip.client.AppTestSupport.idleUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.doubango.ngn.sip.NgnAVSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import farend.FarEnd;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.HistoryDialogFragment;
import si.evberen.sip.client.fragments.HistoryScreenFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.Ussd;

/** The call history from the app's start: list, filter, search, delete, tap and edit. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * MARKO and MAJA resolve to directory contacts, whose names the first test asserts; UNKNOWN
     * does not resolve.
     */
    private static final String MARKO = "38615551008", MAJA = "38615551009", UNKNOWN = "38699999999";
    /**
     * Newest first: the missed call from UNKNOWN came last and the dialed call to MARKO came
     * first, so the list reads UNKNOWN, MAJA, MARKO.
     */
    private static final String ALL = UNKNOWN + " " + MAJA + " " + MARKO;
    private MainActivity main;
    private HistoryScreenFragment history;
    /**
     * Filled once in setUp, so the searchhistory item's SearchView is the same object for the
     * whole test.
     */
    private final RoboMenu menu = new RoboMenu();

    @Before
    public void setUp() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        // The balance query places a call of its own. Waiting for zero active sessions lets it end
        // before the three history calls, and the tests still expect exactly three rows.
        Ussd.getInstance().callBalance(main); // the balance query's call is kept out of the list
        idleUntil(() -> AVSessionManager.getNumberOfActiveSessions() == 0);
        // dialed Marko, received from Maja, missed from an unknown number
        NgnAVSession out = Engine.getInstance().makeVoiceCall(MARKO, 0);
        idle();
        out.hangUpCall();
        // ringApp returns a session id; getSession maps it to the app's session so the test can
        // accept it, which makes it a received call.
        NgnAVSession in = AVSessionManager.getSession(FarEnd.get().ringApp(MAJA));
        idle();
        in.acceptCall();
        idle();
        in.hangUpCall();
        // The far end rings and then hangs up without the app answering, which leaves a missed
        // call.
        FarEnd.get().ringApp(UNKNOWN);
        idle();
        FarEnd.get().hangUp(UNKNOWN);
        // Row names come from phoneNumberResolver. Opening the history before both lookups finish
        // would show bare numbers where the first test expects names.
        idleUntil(() -> MainService.phoneNumberResolver.containsKey(MARKO) && MainService.phoneNumberResolver.containsKey(MAJA));
        main.showScreen(HistoryScreenFragment.newInstance()); // the user opens the call history
        idle();
        // showScreen does not return the fragment, so it is read back from the container.
        history = (HistoryScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        history.onPrepareOptionsMenu(menu);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    private Fragment fragment(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The adapter builds a fresh view with nothing to recycle, so its text reflects the bound data
     * even though no layout pass runs.
     */
    private View row(int position) {
        return history.getListAdapter().getView(position, null, history.getListView());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * For example, three rows give "38699999999 38615551009 38615551008", which equals ALL; an
     * empty list gives an empty string.
     */
    private String numbers() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < history.getListAdapter().getCount(); i++) {
            sb.append(i > 0 ? " " : "").append(text(i, R.id.screen_tab_history_item_av_textView_number));
        }
        return sb.toString();
    }

    /**
     * Filtering and searching may finish on a later loop pass, so the method idles until the list
     * matches. The assertion that follows still reports the difference if the wait times out.
     */
    private void waitForNumbers(String expected) {
        idleUntil(() -> numbers().equals(expected));
        assertEquals(expected, numbers());
    }

    /**
     * The menu info carries the position as both the position and the id, with a null target view.
     * The fragment's handler is called directly, without any real context menu.
     */
    private void contextItem(int id, int position) {
        history.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /**
     * Idles after the click so the confirmed action has run before the next assertion.
     */
    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historyListsCallsNewestFirstWithNames() {
        assertEquals(ALL, numbers());
        assertEquals("Marko Horvat", text(2, R.id.screen_tab_history_item_av_textView_remote));
        assertEquals("Maja Kovac", text(1, R.id.screen_tab_history_item_av_textView_remote));
        assertEquals(UNKNOWN, text(0, R.id.screen_tab_history_item_av_textView_remote));
        // Row 2 is the dialed call from setUp, made during this run, so its date begins with the
        // "today" text.
        assertTrue(text(2, R.id.screen_tab_history_item_av_textView_date).startsWith(main.getString(R.string.today)));

        // tap a directory contact: its dialog, with the tapped number checked, also beside a mobile number
        history.getListView().performItemClick(row(2), 2, 2);
        assertTrue(idleUntil(() -> fragment("LdapDialogFragment") != null));
        assertEquals("Work: " + MARKO, checkedNumber());
        ((DialogFragment) fragment("LdapDialogFragment")).dismiss();
        // The previous dialog was dismissed, so this wait ends only when the dialog for MAJA's row
        // appears. Its checked number must again be the one tapped.
        history.getListView().performItemClick(row(1), 1, 1);
        assertTrue(idleUntil(() -> fragment("LdapDialogFragment") != null));
        assertEquals("Work: " + MAJA, checkedNumber());
    }

    /**
     * The first child of layout_top is the RadioGroup of the contact's numbers. The method returns
     * the checked button's label, for example "Work: 38615551008".
     */
    private String checkedNumber() {
        View dialog = fragment("LdapDialogFragment").getView();
        RadioGroup numbers = (RadioGroup) ((ViewGroup) dialog.findViewById(R.id.layout_top)).getChildAt(0);
        return ((RadioButton) dialog.findViewById(numbers.getCheckedRadioButtonId())).getText().toString();
    }

    @Test
    public void dialogsShownAgainAfterARotation() {
        // The two taps leave a directory dialog for MAJA's row and a history dialog for the
        // unknown number on the fragment manager together.
        history.getListView().performItemClick(row(1), 1, 1);
        assertTrue(idleUntil(() -> fragment("LdapDialogFragment") != null));
        history.getListView().performItemClick(row(0), 0, 0);
        assertTrue(idleUntil(() -> fragment("HistoryDialogFragment") != null));

        main.recreate(); // the device is rotated: the dialogs are made anew by the system
        idle();
        // recreate replaces the activity, so the new instance is fetched and fragment() searches
        // its fragment manager.
        main = (MainActivity) MainActivity.getActivity();
        // The titles show that each dialog rebuilt its content: the contact name for MAJA and the
        // bare number for UNKNOWN.
        assertEquals("Maja Kovac", ((TextView) fragment("LdapDialogFragment").getView().findViewById(R.id.dialog_title)).getText().toString());
        assertEquals(UNKNOWN, ((TextView) fragment("HistoryDialogFragment").getView().findViewById(R.id.dialog_title)).getText().toString());
    }

    @Test
    public void filterAndSearch() {
        // The balance query's call ends while the history is showing, and the list must still hold
        // exactly the three calls.
        ServicesTest.open(main, SlidingMenuFragment.MenuItems.Balance); // a balance query while the history shows
        idleUntil(() -> AVSessionManager.getNumberOfActiveSessions() == 0);
        assertEquals(ALL, numbers());
        // Selecting log_type shows a PopupMenu. Its click listener is taken from the shadow and
        // called directly with each type item.
        history.onOptionsItemSelected(menu.findItem(R.id.log_type));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        PopupMenu.OnMenuItemClickListener types = shadowOf(popup).getOnMenuItemClickListener();
        types.onMenuItemClick(popup.getMenu().findItem(R.id.type_missed_calls));
        waitForNumbers(UNKNOWN);
        types.onMenuItemClick(popup.getMenu().findItem(R.id.type_dialed_calls));
        waitForNumbers(MARKO);
        types.onMenuItemClick(popup.getMenu().findItem(R.id.type_received_calls));
        waitForNumbers(MAJA);
        // Item 0 of the popup stands for all calls and is reached by its index rather than by an
        // id.
        types.onMenuItemClick(popup.getMenu().getItem(0)); // all calls
        waitForNumbers(ALL);

        SearchView search = (SearchView) menu.findItem(R.id.searchhistory).getActionView();
        // With submit false the list filters as the text changes. "maja" matches a name, "5551008"
        // matches part of MARKO's number, and an empty query restores all three calls.
        search.setQuery("maja", false);
        waitForNumbers(MAJA);
        search.setQuery("5551008", false);
        waitForNumbers(MARKO);
        search.setQuery("", false);
        waitForNumbers(ALL);
    }

    @Test
    public void deleteEditAndUnknownNumber() {
        history.onOptionsItemSelected(menu.findItem(R.id.log_type));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Filtering to received calls makes MAJA's call row 0, the row that the Menu.FIRST context
        // item deletes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type_received_calls));
        contextItem(Menu.FIRST, 0); // delete Maja's entry, the only received call
        confirm();
        // After the confirmed delete, the list shows the two remaining calls.
        waitForNumbers(UNKNOWN + " " + MARKO);

        SearchView search = (SearchView) menu.findItem(R.id.searchhistory).getActionView();
        search.setQuery("marko", false);
        waitForNumbers(MARKO);
        // The "marko" search leaves MARKO's call at row 0. Menu.FIRST + 1 on that row starts an
        // insert-or-edit intent that carries its number as the phone extra.
        contextItem(Menu.FIRST + 1, 0); // edit Marko's contact
        search.setQuery("", false);
        idle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals(MARKO, edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // a number the directory lacks: the history dialog, whose call button places the call
        history.getListView().performItemClick(row(0), 0, 0);
        assertTrue(idleUntil(() -> fragment("HistoryDialogFragment") != null));
        View dialog = fragment("HistoryDialogFragment").getView();
        assertEquals(UNKNOWN, ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The audio-call button starts CallScreenActivity. The call stays up until the FarEnd
        // hang-up further down.
        dialog.findViewById(R.id.action_audiocall).performClick();
        idle();
        assertEquals(CallScreenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Deleting the whole history also asks for confirmation, and the list is then empty.
        history.onOptionsItemSelected(menu.findItem(R.id.delete_history));
        confirm();
        assertEquals(0, history.getListAdapter().getCount());

        // the dialog's IM button opens the chat
        HistoryDialogFragment.newInstance(UNKNOWN).show(main.getSupportFragmentManager(), "im");
        idle();
        fragment("im").getView().findViewById(R.id.action_start_im_session).performClick();
        idle();
        assertNotNull(fragment("messages_screen_fragment"));
        // The call from the audio button ends while the messages screen is showing. It is still
        // recorded, with UNKNOWN as the display name of the newest event.
        FarEnd.get().hangUp(UNKNOWN); // the call ends while another screen shows
        idle();
        assertEquals(UNKNOWN, Engine.getInstance().getHistoryEvents().get(0).getDisplayName());
    }
}
