/*
 * Tests calling from the app's start. Each test logs in through AppTestSupport and destroys the
 * services afterwards. FarEnd plays the other parties: it rings the app, hangs up and records
 * DTMF. The helpers open the call screen from the intent the app started, look sessions up by the
 * callSessionId extra, and wait on each session's invite state and local hold flag. Assertions
 * read the call rows, the engine's history and sound service, toasts and notifications.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idle;
import static si.evberen.sip.client.AppTestSupport.idleUntil;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.model.NgnHistoryEvent.StatusType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import farend.FarEnd;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.HistoryDialogFragment;
import si.evberen.sip.client.session.AVSessionManager;

/** Calls from the app's start: placing one, receiving one, and the call screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * Party numbers used by the tests. A call to BUSY is expected to end with the busy toast.
     */
    private static final String MARKO = "38615551008", MAJA = "38615551009", EVA = "38615551013", BUSY = "38615550486";
    private MainActivity main;
    /**
     * Set by open(); after recreate the test reassigns it to the new activity.
     */
    private CallScreenActivity screen;

    @Before
    public void setUp() {
        // Every test begins from a fresh process state and a completed login.
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
    }

    @After
    public void tearDown() {
        // Without this, the services the app started would keep running into the next test.
        AppTestSupport.stopServices();
    }

    /** The call screen MainService opened for an incoming call (callType 1). */
    private Intent incoming(String from) {
        FarEnd.get().ringApp(from);
        idle();
        // Consumes the next started activity, so each incoming call's intent is read here exactly
        // once. callType 1 marks incoming calls, while the outgoing calls in these tests carry 2.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("callType", 0));
        return intent;
    }

    private ActivityController<CallScreenActivity> open(Intent intent) {
        // setup() runs create, start and resume. The controller is returned so tests can call
        // newIntent and recreate on it.
        ActivityController<CallScreenActivity> controller = Robolectric.buildActivity(CallScreenActivity.class, intent).setup();
        screen = controller.get();
        return controller;
    }

    private static NgnAVSession session(Intent intent) {
        // The session id travels as a long extra, with -1 used when the extra is missing.
        return AVSessionManager.getSession(intent.getLongExtra("callSessionId", -1));
    }

    private static void waitFor(NgnAVSession session, InviteState state, boolean held) {
        // State and hold flag must both match, e.g. INCALL with held false after a resume. The
        // assertion fails once idleUntil's 15 s have passed.
        assertTrue(idleUntil(() -> session.getState() == state && session.isLocalHeld() == held));
    }

    private static String rowText(NgnAVSession session, int id) {
        // Reads the text from the session's own row view in the call list.
        return ((TextView) session.getCallView().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    private int rows() {
        return ((ViewGroup) screen.findViewById(R.id.screen_call_calls_container)).getChildCount();
    }

    private static NgnHistoryEvent lastCall() {
        // The tests read index 0 as the latest call.
        return Engine.getInstance().getHistoryEvents().get(0);
    }

    @Test
    public void placeVideoCallHoldResumeHangUp() {
        HistoryDialogFragment.newInstance(MARKO).show(main.getSupportFragmentManager(), "dialog");
        idle();
        // The history dialog's video action starts the call screen for a result.
        main.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.action_videocall).performClick();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request code 100 and callType 2 are what the outgoing call's launch intent carries.
        assertEquals(100, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("callType", 0));
        open(started.intent);
        NgnAVSession call = session(started.intent);
        waitFor(call, InviteState.INCALL, false);

        assertEquals(MARKO, rowText(call, R.id.screen_call_calls_item_displayname));
        // The m:ss form is how calculateDuration formats durations under an hour.
        assertTrue(rowText(call, R.id.screen_call_calls_item_duration).matches("\\d+:\\d\\d"));
        ViewGroup remote = (ViewGroup) screen.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        ViewGroup local = (ViewGroup) screen.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        // The remote video view sits in the remote frame and the local preview in the local one,
        // each as the frame's first child.
        assertEquals(call.startVideoConsumerPreview(), remote.getChildAt(0));
        assertEquals(call.startVideoProducerPreview(), local.getChildAt(0));
        assertEquals(View.GONE, screen.findViewById(R.id.view_call_incall_audio_button_pick).getVisibility());
        assertFalse(Engine.getInstance().getSoundService().isRingBackTonePlaying());

        // Menu.FIRST is the hold/resume item, so the same click toggles between the two.
        shadowOf(screen).clickMenuItem(Menu.FIRST); // hold
        waitFor(call, InviteState.INCALL, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_incall_audio_imageButton_hold_marker).getVisibility());
        shadowOf(screen).clickMenuItem(Menu.FIRST); // resume
        waitFor(call, InviteState.INCALL, false);

        click(R.id.view_call_incall_audio_button_hang);
        // Hanging up the only call finishes the screen and records an outgoing history event.
        assertTrue(screen.isFinishing());
        assertEquals(MARKO, lastCall().getDisplayName());
        assertEquals(StatusType.Outgoing, lastCall().getStatus());
        assertNull(ShadowToast.getLatestToast()); // an answered call tells nothing

        // a callee busy: the user is told so, also once the call screen has closed
        HistoryDialogFragment.newInstance(BUSY).show(main.getSupportFragmentManager(), "busy");
        idle();
        main.getSupportFragmentManager().findFragmentByTag("busy").getView().findViewById(R.id.action_audiocall).performClick();
        // The call screen finishes by itself, and the busy toast is still checked after it has
        // closed.
        open(shadowOf(main).getNextStartedActivityForResult().intent);
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(main.getString(R.string.user_busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void receiveCallAnswerAndMissedCall() {
        Intent intent = incoming(MAJA);
        open(intent);
        NgnAVSession call = session(intent);
        // Before the call is answered, the row's duration field shows the incoming-call text
        // instead of a time.
        assertEquals(screen.getString(R.string.callincoming_textview), rowText(call, R.id.screen_call_calls_item_duration));
        assertTrue(Engine.getInstance().getSoundService().isRingTonePlaying());
        click(R.id.view_call_incall_audio_button_pick);
        waitFor(call, InviteState.INCALL, false);
        assertFalse(Engine.getInstance().getSoundService().isRingTonePlaying());
        // The far end ending the only call closes the screen.
        FarEnd.get().hangUp(MAJA);
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(StatusType.Incoming, lastCall().getStatus());

        // nobody answers and the caller gives up: a missed call with its notification
        FarEnd.get().ringApp(EVA);
        // The missed call's screen intent is left unread; only history and the notification are
        // checked.
        idle();
        FarEnd.get().hangUp(EVA);
        idle();
        assertEquals(EVA, lastCall().getDisplayName());
        assertEquals(StatusType.Missed, lastCall().getStatus());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits for id 3 to appear instead
        // of checking once.
        assertTrue(idleUntil(() -> shadowOf(nm).getNotification(3) != null));
    }

    @Test
    public void rotatedCallScreenHoldsAndResumesItsCallPastTheHeldOne() {
        Intent first = incoming(MAJA);
        ActivityController<CallScreenActivity> controller = open(first);
        click(R.id.view_call_incall_audio_button_pick);
        Intent second = incoming(MARKO);
        // newIntent hands the second call to the screen already showing the first, which adds a
        // row.
        controller.newIntent(second);
        click(R.id.view_call_incall_audio_button_pick);
        NgnAVSession maja = session(first), marko = session(second);
        waitFor(marko, InviteState.INCALL, false);
        // Tapping a row's call view selects that call, and the menu then acts on it.
        maja.getCallView().performClick();
        shadowOf(screen).clickMenuItem(Menu.FIRST); // resume Maja: Marko is held
        waitFor(maja, InviteState.INCALL, false);

        // After recreate the test expects a single row, so hold and resume act on the first call
        // only. The second call, having no row, keeps its hold.
        controller.recreate(); // the device is rotated: the new screen shows the call it was started for
        screen = controller.get();
        assertEquals(1, rows());
        shadowOf(screen).clickMenuItem(Menu.FIRST); // hold
        waitFor(maja, InviteState.INCALL, true);
        shadowOf(screen).clickMenuItem(Menu.FIRST); // resume: Marko, with no row, stays held
        waitFor(maja, InviteState.INCALL, false);
        assertTrue(marko.isLocalHeld());
    }

    @Test
    public void callControls() {
        // a second incoming call: picking it up holds the first
        Intent first = incoming(MAJA);
        ActivityController<CallScreenActivity> controller = open(first);
        NgnAVSession maja = session(first);
        click(R.id.view_call_incall_audio_button_pick);
        waitFor(maja, InviteState.INCALL, false);
        Intent second = incoming(MARKO);
        controller.newIntent(second);
        NgnAVSession marko = session(second);
        assertEquals(2, rows());
        // The new call's row is selected, so the pick button answers that call.
        assertTrue(marko.getCallView().isSelected());
        click(R.id.view_call_incall_audio_button_pick);
        waitFor(marko, InviteState.INCALL, false);
        // Answering the second call put the first one on hold.
        assertTrue(maja.isLocalHeld());

        // resuming the held call holds the other one first
        maja.getCallView().performClick();
        // Resuming the selected, held call holds the other call first.
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        waitFor(maja, InviteState.INCALL, false);
        assertTrue(marko.isLocalHeld());

        // DTMF through the dial pad, mute, speaker: on the selected call only
        click(R.id.view_call_incall_audio_imageButton_dtmf);
        AlertDialog dialpad = ShadowAlertDialog.getLatestAlertDialog();
        // Digits pressed appear in the dialog and reach the far end of the selected call only.
        dialpad.findViewById(R.id.view_dialer_buttons_5).performClick();
        dialpad.findViewById(R.id.view_dialer_buttons_sharp).performClick();
        idle();
        assertEquals("5#", ((TextView) dialpad.findViewById(R.id.dtmf_number)).getText().toString());
        assertEquals("5#", FarEnd.get().getReceivedDtmf(MAJA));
        dialpad.dismiss();
        click(R.id.view_call_incall_audio_imageButton_mute);
        click(R.id.view_call_incall_audio_imageButton_speaker);
        // Mute and speaker change only the selected call; the other call stays unmuted.
        assertTrue(maja.isOnMute() && maja.isSpeakerOn() && !marko.isOnMute());
        assertTrue(screen.findViewById(R.id.view_call_incall_audio_imageButton_mute).isSelected());

        // transfer ends the transferred call
        shadowOf(screen).clickMenuItem(R.id.call_transfer);
        AlertDialog transfer = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(transfer).getView()).setText(EVA);
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The transferred call terminates with its local hold flag set, and its row is removed.
        waitFor(maja, InviteState.TERMINATED, true);
        assertEquals(1, rows());

        // a third call declined leaves the screen on the other; hanging that up closes it
        Intent third = incoming(EVA);
        controller.newIntent(third);
        // Declining the third call leaves no active session for it and keeps the screen on the
        // remaining call.
        click(R.id.view_call_incall_audio_button_decline);
        assertFalse(session(third) != null && session(third).isActive());
        assertTrue(!screen.isFinishing() && marko.getCallView().isSelected());
        click(R.id.view_call_incall_audio_button_hang);
        // Hanging up the last call closes the screen.
        assertTrue(screen.isFinishing());
    }
}
