/*
 * Robolectric tests of the Balance and Remaining minutes menu items, which place calls that the
 * in-process FarEnd network answers. When the called number is the account's balance or minutes
 * number, FarEnd answers, sends a MESSAGE holding the figure and hangs up, and the app shows the
 * text in a HelpDialogFragment. The reply helper reads that dialog and closes it. The tests also
 * cover FarEnd refusing with 488 and 503, cancelling a query that is still ringing, a second
 * signed-in account, and tapping with Wi-Fi off.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idle;
import static si.evberen.sip.client.MainScreenTest.tap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import farend.FarEnd;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.dialogs.HelpDialogFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;
import si.evberen.sip.client.session.AVSessionManager;

@RunWith(RobolectricTestRunner.class)
public class UssdTest {

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /** The reply dialog's text (then closed), or null when none is shown. */
    private static String reply(MainActivity main) {
        HelpDialogFragment dialog = (HelpDialogFragment) main.getSupportFragmentManager().findFragmentByTag("");
        if (dialog == null)
            return null;
        // Dismissing and then idling removes the fragment, so the next reply() finds only a dialog
        // shown after this one; the text is read from the arguments, which remain after dismissal.
        dialog.dismiss();
        idle();
        return dialog.getArguments().getString("stringResourceId");
    }

    @Test
    public void balanceAndRemainingMinutesShowTheReply() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        tap(main, MenuItems.Balance);
        assertEquals("Your balance is 24.60 EUR.", reply(main));
        // No session may be left after the reply, since FarEnd ends the call right after sending
        // the figure.
        assertEquals(0, AVSessionManager.getNumberOfActiveSessions());

        tap(main, MenuItems.RemainingMinutes);
        assertEquals("You have 300 free minutes left this month.", reply(main));
    }

    @Test
    public void accountWithOnlyABalanceNumberShowsTheReply() {
        // bob's sign-in shows a chooser dialog; the first entry is picked and confirmed, and the
        // test waits for the login screen to finish before returning to the main activity that
        // AppTestSupport keeps.
        LoginScreenActivity login = AppTestSupport.startLoginScreen();
        AppTestSupport.signIn("bob", "bob-pass");
        AlertDialog chooser = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        chooser.getListView().performItemClick(null, 0, 0);
        chooser.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> login.isFinishing());
        AppTestSupport.returnToMain();
        tap(AppTestSupport.main, MenuItems.Balance);
        assertEquals("Your balance is 7.15 EUR.", reply(AppTestSupport.main));
    }

    @Test
    public void errorAnswersCancelAndNoNetwork() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        // With a code of 300 or more, FarEnd.invite ends the call at once with that code and its
        // phrase (488 Not Acceptable Here, 503 Service Unavailable); the reply must be the app's
        // string for each code.
        FarEnd.get().setResponse("1300", 488);
        tap(main, MenuItems.Balance);
        assertEquals(main.getString(R.string.ussd_488_error), reply(main));
        FarEnd.get().setResponse("1301", 503);
        tap(main, MenuItems.RemainingMinutes);
        assertEquals(main.getString(R.string.ussd_503_error), reply(main));

        // cancelling the progress hangs up; a new query can start. The ringing query gets no in-call notification.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // With 180, FarEnd reports ringing and waits for answer(); while the progress dialog is
        // up, the notification count must stay the same.
        int shown = notifications.size();
        FarEnd.get().setResponse("1300", 180);
        tap(main, MenuItems.Balance);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(shown, notifications.size());
        // Cancelling the progress must end the session, so answering at 1300 afterwards must bring
        // no reply.
        progress.cancel();
        idle();
        assertEquals(0, AVSessionManager.getNumberOfActiveSessions());
        FarEnd.get().answer("1300");
        idle();
        assertNull(reply(main));
        // With 200 restored, the next query must give the same balance as the first test, which
        // shows that the cancelled query left nothing behind.
        FarEnd.get().setResponse("1300", 200);
        tap(main, MenuItems.Balance);
        assertEquals("Your balance is 24.60 EUR.", reply(main));

        // without a network the menu closes and nothing starts
        main.toggleSlidingMenu();
        assertTrue(MainScreenTest.drawer(main).isDrawerOpen(Gravity.START));
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        tap(main, MenuItems.Balance);
        assertFalse(MainScreenTest.drawer(main).isDrawerOpen(Gravity.START));
        assertNull(reply(main));
        assertEquals(0, AVSessionManager.getNumberOfActiveSessions());
    }
}
