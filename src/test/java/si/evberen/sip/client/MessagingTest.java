/*
 * Drives the app's messaging end to end under Robolectric: a far end sends SMS and IM to a
 * logged-in account, and each test reads back what the thread lists, chat screens, notifications
 * and database show. Each test logs in, injects traffic through FarEnd, then calls
 * AppTestSupport.idle() so broadcasts and posted work run before any assertion. Rows are checked
 * by binding them straight from adapters, and stopServices runs after every test.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import farend.FarEnd;
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.fragments.MessagesHistoryFragment;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;

/** SMS and IM from the app's start: receiving, reading, answering, new messages, and the receiver's branches. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    /**
     * Content types passed to FarEnd.sendMessage; they decide whether a message counts as SMS or
     * IM.
     */
    private static final String SMS = "application/vnd.3gpp.sms";
    private static final String IM = "text/plain";
    /**
     * Remote parties whose messages and threads the tests tell apart.
     */
    private static final String MAJA_MOBILE = "38641230009";
    private static final String MARKO = "38615551008";
    private static final String EVA = "38615551013";

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /**
     * Asks the adapter for a new row at position, with no view to recycle, and returns the
     * TextView with id inside it. This reads what the adapter binds even when the ListView has
     * never been laid out.
     */
    private static TextView rowText(ListView list, int position, int id) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /**
     * The chat fragment's message list; it exists only once the fragment's view has been created.
     */
    private static ListView chatList(Fragment chat) {
        return (ListView) chat.getView().findViewById(android.R.id.list);
    }

    /**
     * Scans every notification posted through the shadowed NotificationManager for text starting
     * with "New message". String.valueOf turns a missing text into "null", so a notification
     * without text counts as no match instead of throwing.
     */
    private static boolean smsNotified() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("New message")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends rather than replaces, so calling it with "" sends whatever is already in the compose
     * field. The idle lets the send reach the far end and the list refresh before the caller
     * asserts.
     */
    private static void send(Fragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.screen_chat_editText_compose)).append(text);
        chat.getView().findViewById(R.id.screen_chat_button_send).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void receivedSmsIsStoredNotifiedShownBoldAndAnsweredWithAnEmoticon() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        assertTrue(FarEnd.get().sendMessage(MAJA_MOBILE, "Hello Alice :)", SMS));
        AppTestSupport.idle();
        // The SMS arrived while no thread list was showing, so a notification is expected.
        assertTrue(smsNotified());

        MessagesHistoryFragment threads = (MessagesHistoryFragment) ServicesTest.open(main, MenuItems.Sms);
        // Opening the SMS list clears that notification.
        assertFalse(smsNotified());
        ListView list = threads.getListView();
        // An IM arriving while the SMS list is open must not add a row to it: the count stays 1.
        FarEnd.get().sendMessage(MARKO, "an IM", IM);
        AppTestSupport.idle();
        assertEquals(1, list.getAdapter().getCount());
        TextView last = rowText(list, 0, R.id.screen_tab_messages_item_textView_lastMessage);
        // The :) typed at the far end is shown converted to an emoji character, not as typed.
        assertEquals("Hello Alice \uD83D\uDE42", last.getText().toString());
        // Bold marks the thread as unread.
        assertEquals(Typeface.BOLD, last.getTypeface().getStyle());

        // Opens the thread; the chat fragment is then found by the tag "sms_thread_screen".
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        AppTestSupport.idle();
        Fragment chat = main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
        View bubble = chatList(chat).getAdapter().getView(0, null, chatList(chat));
        assertEquals("Hello Alice \uD83D\uDE42",
                ((TextView) bubble.findViewById(R.id.chat_screen_item_viewText_message)).getText().toString());
        // Masked with Gravity.LEFT because the layout's gravity can also carry vertical flags; a
        // received bubble is left-aligned.
        assertEquals(Gravity.LEFT, ((LinearLayout) bubble.findViewById(R.id.chat_screen_bubble_all)).getGravity() & Gravity.LEFT);

        // the emoticon popup inserts the chosen emoticon at the cursor, its delete key removes a character
        EditText compose = (EditText) chat.getView().findViewById(R.id.screen_chat_editText_compose);
        compose.setText("Thanks x");
        // The cursor goes to the end so the popup's delete key removes the trailing "x": "Thanks
        // x" becomes "Thanks ", then grid item 2 inserts ":)" to give "Thanks :)".
        compose.setSelection(compose.length());
        chat.getView().findViewById(R.id.emoji_button).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.back).performClick();
        GridView grid = (GridView) popup.getContentView().findViewById(R.id.emotion_icons_grid);
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.emotion_icon).performClick();
        assertEquals("Thanks :)", compose.getText().toString());

        send(chat, "");
        // The far end gets the raw ":)" text, not the converted character shown on screen.
        assertEquals(Arrays.asList("Thanks :)"), FarEnd.get().getReceivedMessages(MAJA_MOBILE));
        assertEquals(2, chatList(chat).getAdapter().getCount());
        // Row 1 is the outgoing message; it carries a sent status mark once the far end accepted
        // it.
        assertEquals("\u2713", rowText(chatList(chat), 1, R.id.chat_screen_item_viewText_status).getText().toString());
        // A successful send empties the compose field.
        assertEquals("", compose.getText().toString());

        main.getSupportFragmentManager().popBackStackImmediate();
        AppTestSupport.idle();
        // the list's view is built again: it listens for new messages once, not twice
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(MainService.CUSTOM_INTENT_SMSGET))
                .stream().filter(r -> r.getClass().getEnclosingClass() == MessagesHistoryFragment.class).count());
        // The list's view was rebuilt on return, so it is fetched again; the last message is now
        // the outgoing one, and the thread is no longer bold because it was opened.
        TextView read = rowText(threads.getListView(), 0, R.id.screen_tab_messages_item_textView_lastMessage);
        assertEquals("Thanks \uD83D\uDE42", read.getText().toString());
        assertEquals(Typeface.NORMAL, read.getTypeface().getStyle());
    }

    @Test
    public void newImThroughTheChooserGoesOutAndTheAnswerLandsInTheChat() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        MessagesHistoryFragment threads = (MessagesHistoryFragment) ServicesTest.open(main, MenuItems.Im);
        // The new-message action starts the contact chooser for a result with request code 103.
        threads.onOptionsItemSelected(new RoboMenuItem(R.id.new_message));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(103, request.requestCode);

        // Robolectric does not run the started activity, so the chooser is built by hand from the
        // captured intent.
        final ChooseContactNumbersActivity chooser = Robolectric
                .buildActivity(ChooseContactNumbersActivity.class, request.intent).setup().get();
        final ListView numbers = (ListView) chooser.findViewById(android.R.id.list);
        // Numbers load asynchronously; the loop idles until at least one row appears.
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return numbers.getAdapter().getCount() > 0;
            }
        }));
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            // Each item is a String array whose entry 2 holds the number, compared with Marko's.
            if (MARKO.equals(((String[]) numbers.getAdapter().getItem(i))[2])) {
                numbers.performItemClick(null, i, i);
                break;
            }
        }
        assertTrue(chooser.isFinishing());
        // The chooser's result is handed back to the main activity by hand, which then opens the
        // IM chat for the chosen number.
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        AppTestSupport.idle();

        final Fragment chat = main.getSupportFragmentManager().findFragmentByTag("messages_screen_fragment");
        assertTrue(chat instanceof MessagesScreenFragment);
        send(chat, "Meeting at 10?");
        assertEquals(Arrays.asList("Meeting at 10?"), FarEnd.get().getReceivedMessages(MARKO));
        assertEquals("\u2713", rowText(chatList(chat), 0, R.id.chat_screen_item_viewText_status).getText().toString());

        // A reply arriving while the chat is open lands in it as row 1, with ;) converted.
        FarEnd.get().sendMessage(MARKO, "Yes ;)", IM);
        AppTestSupport.idle();
        assertEquals(2, chatList(chat).getAdapter().getCount());
        assertEquals("Yes \uD83D\uDE09", rowText(chatList(chat), 1, R.id.chat_screen_item_viewText_message).getText().toString());
        // The sent message and the reply share one stored thread.
        assertEquals(1, new DbAdapter().open().fetchThreads(2).getCount());

        // an SMS arriving while the IM list shows leaves the IM thread there; the SMS list shows the SMS
        ListView ims = ((MessagesHistoryFragment) ServicesTest.open(main, MenuItems.Im)).getListView();
        FarEnd.get().sendMessage(EVA, "an SMS", SMS);
        AppTestSupport.idle();
        assertEquals(1, ims.getAdapter().getCount());
        assertEquals("Yes \uD83D\uDE09", rowText(ims, 0, R.id.screen_tab_messages_item_textView_lastMessage).getText().toString());
        ListView sms = ((MessagesHistoryFragment) ServicesTest.open(main, MenuItems.Sms)).getListView();
        assertEquals("an SMS", rowText(sms, 0, R.id.screen_tab_messages_item_textView_lastMessage).getText().toString());
        main.recreate(); // the device is rotated: the list made anew still shows the SMS threads
        AppTestSupport.idle();
        // After recreate, main refers to the old instance, so the fragment is looked up through
        // MainActivity.getActivity().
        sms = ((MessagesHistoryFragment) MainActivity.getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        assertEquals("an SMS", rowText(sms, 0, R.id.screen_tab_messages_item_textView_lastMessage).getText().toString());
    }

    @Test
    public void threadsAreDeletedOneOrAllAndMessagesForAnotherAccountAreDropped() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        FarEnd.get().sendMessage(MAJA_MOBILE, "one", SMS);
        FarEnd.get().sendMessage(MARKO, "two", SMS);
        // A messaging event broadcast directly, whose receive party is another number, not the
        // logged-in account, so the receiver must drop it.
        Intent foreign = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT)
                .putExtra(NgnEventArgs.EXTRA_EMBEDDED,
                        new NgnMessagingEventArgs(1, NgnMessagingEventTypes.INCOMING, "MESSAGE", "three".getBytes(), SMS))
                .putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, "sip:" + EVA + "@localhost")
                .putExtra(NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY, "sip:38615551099@localhost");
        RuntimeEnvironment.getApplication().sendBroadcast(foreign);
        AppTestSupport.idle();

        MessagesHistoryFragment threads = (MessagesHistoryFragment) ServicesTest.open(main, MenuItems.Sms);
        ListView list = threads.getListView();
        // Only the two SMS threads for this account appear; the foreign message made none.
        assertEquals(2, list.getAdapter().getCount());
        // The context-menu item reads its row from the menu info, so a RoboMenuItem returning info
        // for row 0 stands in for a long press.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0,
                list.getAdapter().getItemId(0));
        threads.onContextItemSelected(new RoboMenuItem(android.view.Menu.FIRST) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        list = threads.getListView();
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 was Marko's thread, so after deleting it only Maja's "one" is left.
        assertEquals("one", rowText(list, 0, R.id.screen_tab_messages_item_textView_lastMessage).getText().toString());

        // The delete-history action removes every remaining thread.
        threads.onOptionsItemSelected(new RoboMenuItem(R.id.delete_messages_history));
        assertEquals(0, threads.getListView().getAdapter().getCount());
    }

    @Test
    public void messagesOfTypesTheAccountHasNotEnabledAreDropped() {
        // The "plain" account does not accept SMS or IM, so both incoming messages are dropped
        // before storage or notification.
        AppTestSupport.startLoggedIn("plain", "plain-pass");
        FarEnd.get().sendMessage(MAJA_MOBILE, "sms", SMS);
        FarEnd.get().sendMessage(MARKO, "im", IM);
        AppTestSupport.idle();
        DbAdapter db = new DbAdapter().open();
        assertEquals(0, db.fetchThreads(1).getCount());
        assertEquals(0, db.fetchThreads(2).getCount());
        assertFalse(smsNotified());
    }
}
