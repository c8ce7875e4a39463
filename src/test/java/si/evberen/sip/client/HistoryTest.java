package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.concurrent.Callable;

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
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.Ussd;

/** The call history from the app's start: list, filter, search, delete, tap and edit. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private static final String MARKO = "38615551008";
    private static final String MAJA = "38615551009";
    private static final String UNKNOWN = "38699999999";
    private MainActivity main;
    private HistoryScreenFragment history;
    private RoboMenu menu;

    @Before
    public void setUp() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        Engine.getInstance().removeAllHistory();
        Ussd.getInstance().callBalance(main); // the balance query's call is kept out of the list
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AVSessionManager.getNumberOfActiveSessions() == 0;
            }
        });
        // dialed Marko, received from Maja, missed from an unknown number: newest last
        final NgnAVSession out = Engine.getInstance().makeVoiceCall(MARKO, 0);
        AppTestSupport.idle();
        out.hangUpCall();
        AppTestSupport.idle();
        final NgnAVSession in = AVSessionManager.getSession(FarEnd.get().ringApp(MAJA));
        AppTestSupport.idle();
        in.acceptCall();
        AppTestSupport.idle();
        in.hangUpCall();
        AppTestSupport.idle();
        FarEnd.get().ringApp(UNKNOWN);
        AppTestSupport.idle();
        FarEnd.get().hangUp(UNKNOWN);
        AppTestSupport.idle();
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainService.phoneNumberResolver.containsKey(MARKO) && MainService.phoneNumberResolver.containsKey(MAJA);
            }
        });
        main.showScreen(HistoryScreenFragment.newInstance()); // the user opens the call history
        AppTestSupport.idle();
        history = (HistoryScreenFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        menu = new RoboMenu(main);
        history.onPrepareOptionsMenu(menu);
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    private View row(int position) {
        return history.getListAdapter().getView(position, null, history.getListView());
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String numbers() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < history.getListAdapter().getCount(); i++) {
            sb.append(text(i, R.id.screen_tab_history_item_av_textView_number)).append(' ');
        }
        return sb.toString().trim();
    }

    private void waitForNumbers(final String expected) {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return numbers().equals(expected);
            }
        });
        assertEquals(expected, numbers());
    }

    /** A context-menu item of the given list position. */
    private static RoboMenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    private void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void historyListsCallsNewestFirstWithNames() {
        assertEquals(UNKNOWN + " " + MAJA + " " + MARKO, numbers());
        assertEquals("Marko Horvat", text(2, R.id.screen_tab_history_item_av_textView_remote));
        assertEquals("Maja Kovac", text(1, R.id.screen_tab_history_item_av_textView_remote));
        assertEquals(UNKNOWN, text(0, R.id.screen_tab_history_item_av_textView_remote));
        assertTrue(text(2, R.id.screen_tab_history_item_av_textView_date)
                .startsWith(main.getString(R.string.today)));

        // tap a directory contact: its dialog with that number
        history.getListView().performItemClick(row(2), 2, 2);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("LdapDialogFragment") != null;
            }
        });
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LdapDialogFragment"));
    }

    @Test
    public void filterAndSearch() {
        history.onOptionsItemSelected(menu.findItem(R.id.log_type));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type_missed_calls));
        waitForNumbers(UNKNOWN);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type_dialed_calls));
        waitForNumbers(MARKO);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.type_received_calls));
        waitForNumbers(MAJA);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        waitForNumbers(UNKNOWN + " " + MAJA + " " + MARKO);

        SearchView search = (SearchView) menu.findItem(R.id.searchhistory).getActionView();
        search.setQuery("maja", false);
        waitForNumbers(MAJA);
        search.setQuery("5551008", false);
        waitForNumbers(MARKO);
        search.setQuery("", false);
        waitForNumbers(UNKNOWN + " " + MAJA + " " + MARKO);
    }

    @Test
    public void deleteEditAndUnknownNumber() {
        history.onContextItemSelected(contextItem(Menu.FIRST, 1)); // delete Maja's entry
        confirm();
        waitForNumbers(UNKNOWN + " " + MARKO);

        history.onContextItemSelected(contextItem(Menu.FIRST + 1, 1)); // edit Marko's contact
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
        assertEquals(MARKO, edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // a number the directory lacks: the history dialog, whose call button places the call
        history.getListView().performItemClick(row(0), 0, 0);
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getSupportFragmentManager().findFragmentByTag("HistoryDialogFragment") != null;
            }
        });
        HistoryDialogFragment dialog = (HistoryDialogFragment) main.getSupportFragmentManager().findFragmentByTag("HistoryDialogFragment");
        assertEquals(UNKNOWN, ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
        dialog.getView().findViewById(R.id.action_audiocall).performClick();
        AppTestSupport.idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());

        history.onOptionsItemSelected(menu.findItem(R.id.delete_history));
        confirm();
        assertEquals(0, history.getListAdapter().getCount());

        // its IM button opens the chat
        HistoryDialogFragment.newInstance(UNKNOWN).show(main.getSupportFragmentManager(), "im");
        AppTestSupport.idle();
        main.getSupportFragmentManager().findFragmentByTag("im").getView().findViewById(R.id.action_start_im_session).performClick();
        AppTestSupport.idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("messages_screen_fragment"));
    }
}
