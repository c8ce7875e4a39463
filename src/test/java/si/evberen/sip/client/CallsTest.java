package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.concurrent.Callable;

import org.doubango.ngn.model.NgnHistoryEvent;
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

import farend.FarEnd;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.HistoryDialogFragment;
import si.evberen.sip.client.session.AVSessionManager;

/** Calls from the app's start: placing one, receiving one, and the call screen's controls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    private static final String MARKO = "38615551008";
    private static final String MAJA = "38615551009";
    private static final String EVA = "38615551013";
    private MainActivity main;

    @Before
    public void setUp() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /** Opens the history's contact dialog for the number and taps the given call button. */
    private ActivityController<CallScreenActivity> dialFromDialog(String number, int button) {
        HistoryDialogFragment.newInstance(number).show(main.getSupportFragmentManager(), "dialog");
        AppTestSupport.idle();
        HistoryDialogFragment dialog = (HistoryDialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        dialog.getView().findViewById(button).performClick();
        AppTestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        assertEquals(2, started.intent.getIntExtra("callType", 0));
        return Robolectric.buildActivity(CallScreenActivity.class, started.intent).setup();
    }

    /** The call screen MainService opened for the last incoming call. */
    private Intent nextCallScreenIntent() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("callType", 0));
        return intent;
    }

    private static NgnAVSession session(Intent intent) {
        return AVSessionManager.getSession(intent.getLongExtra("callSessionId", -1));
    }

    private static void waitFor(final NgnAVSession session, final InviteState state, final boolean held) {
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return session.getState() == state && session.isLocalHeld() == held;
            }
        }));
    }

    private static String rowText(NgnAVSession session, int id) {
        return ((TextView) session.getCallView().findViewById(id)).getText().toString();
    }

    private static void click(CallScreenActivity screen, int id) {
        screen.findViewById(id).performClick();
        AppTestSupport.idle();
    }

    @Test
    public void placeCallHoldResumeHangUp() {
        ActivityController<CallScreenActivity> controller = dialFromDialog(MARKO, R.id.action_audiocall);
        CallScreenActivity screen = controller.get();
        NgnAVSession call = session(controller.getIntent());
        waitFor(call, InviteState.INCALL, false);
        controller.visible();
        AppTestSupport.idle();

        assertTrue(rowText(call, R.id.screen_call_calls_item_displayname).contains(MARKO)
                || rowText(call, R.id.screen_call_calls_item_displayname).equals("Marko Horvat"));
        assertTrue(rowText(call, R.id.screen_call_calls_item_duration).matches("\\d+:\\d\\d"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_incall_audio_button_hang).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_call_incall_audio_button_pick).getVisibility());
        assertFalse(Engine.getInstance().getSoundService().isRingBackTonePlaying());

        shadowOf(screen).clickMenuItem(Menu.FIRST); // hold
        waitFor(call, InviteState.INCALL, true);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_incall_audio_imageButton_hold_marker).getVisibility());
        shadowOf(screen).clickMenuItem(Menu.FIRST); // resume
        waitFor(call, InviteState.INCALL, false);

        click(screen, R.id.view_call_incall_audio_button_hang);
        assertTrue(screen.isFinishing());
        NgnHistoryEvent last = Engine.getInstance().getHistoryEvents().get(0);
        assertEquals(MARKO, last.getDisplayName());
        assertEquals(NgnHistoryEvent.StatusType.Outgoing, last.getStatus());
    }

    @Test
    public void receiveCallAnswerAndMissedCall() {
        FarEnd.get().ringApp(MAJA);
        AppTestSupport.idle();
        Intent intent = nextCallScreenIntent();
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
        NgnAVSession call = session(intent);
        assertEquals(rowText(call, R.id.screen_call_calls_item_duration), screen.getString(R.string.callincoming_textview));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_call_incall_audio_button_decline).getVisibility());

        assertTrue(Engine.getInstance().getSoundService().isRingTonePlaying());
        click(screen, R.id.view_call_incall_audio_button_pick);
        waitFor(call, InviteState.INCALL, false);
        assertFalse(Engine.getInstance().getSoundService().isRingTonePlaying());
        FarEnd.get().hangUp(MAJA);
        AppTestSupport.idle();
        assertTrue(screen.isFinishing());
        assertEquals(NgnHistoryEvent.StatusType.Incoming, Engine.getInstance().getHistoryEvents().get(0).getStatus());

        // nobody answers: the caller gives up, a missed call with its notification
        FarEnd.get().ringApp(EVA);
        AppTestSupport.idle();
        FarEnd.get().hangUp(EVA);
        AppTestSupport.idle();
        NgnHistoryEvent last = Engine.getInstance().getHistoryEvents().get(0);
        assertEquals(EVA, last.getDisplayName());
        assertEquals(NgnHistoryEvent.StatusType.Missed, last.getStatus());
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(3) != null; // Engine's missed-call notification
            }
        }));
    }

    @Test
    public void callControls() {
        // second incoming call while in a call: picking it up holds the first
        FarEnd.get().ringApp(MAJA);
        AppTestSupport.idle();
        Intent first = nextCallScreenIntent();
        ActivityController<CallScreenActivity> controller = Robolectric.buildActivity(CallScreenActivity.class, first).setup();
        CallScreenActivity screen = controller.get();
        NgnAVSession maja = session(first);
        click(screen, R.id.view_call_incall_audio_button_pick);
        waitFor(maja, InviteState.INCALL, false);

        FarEnd.get().ringApp(MARKO);
        AppTestSupport.idle();
        Intent second = nextCallScreenIntent();
        controller.newIntent(second);
        NgnAVSession marko = session(second);
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.screen_call_calls_container)).getChildCount());
        assertTrue(marko.getCallView().isSelected());
        click(screen, R.id.view_call_incall_audio_button_pick);
        waitFor(marko, InviteState.INCALL, false);
        assertTrue(maja.isLocalHeld());

        // resuming the held call holds the other one first
        maja.getCallView().performClick();
        shadowOf(screen).clickMenuItem(Menu.FIRST);
        waitFor(maja, InviteState.INCALL, false);
        assertTrue(marko.isLocalHeld());

        // DTMF through the dial pad, mute, speaker
        click(screen, R.id.view_call_incall_audio_imageButton_dtmf);
        AlertDialog dialpad = ShadowAlertDialog.getLatestAlertDialog();
        dialpad.findViewById(R.id.view_dialer_buttons_5).performClick();
        dialpad.findViewById(R.id.view_dialer_buttons_sharp).performClick();
        AppTestSupport.idle();
        assertEquals("5#", ((TextView) dialpad.findViewById(R.id.dtmf_number)).getText().toString());
        assertEquals("5#", FarEnd.get().getReceivedDtmf(MAJA));
        dialpad.dismiss();
        click(screen, R.id.view_call_incall_audio_imageButton_mute);
        click(screen, R.id.view_call_incall_audio_imageButton_speaker);
        assertTrue(maja.isOnMute() && maja.isSpeakerOn());
        assertTrue(screen.findViewById(R.id.view_call_incall_audio_imageButton_mute).isSelected());
        assertFalse(marko.isOnMute());

        // transfer ends the transferred call
        shadowOf(screen).clickMenuItem(R.id.call_transfer);
        AlertDialog transfer = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(transfer).getView()).setText(EVA);
        transfer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(maja, InviteState.TERMINATED, true);
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.screen_call_calls_container)).getChildCount());

        // a third call declined; hanging up the last call closes the screen
        FarEnd.get().ringApp(EVA);
        AppTestSupport.idle();
        Intent third = nextCallScreenIntent();
        controller.newIntent(third);
        click(screen, R.id.view_call_incall_audio_button_decline);
        assertFalse(session(third) != null && session(third).isActive());
        assertFalse(screen.isFinishing());
        assertTrue(marko.getCallView().isSelected());
        click(screen, R.id.view_call_incall_audio_button_hang);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoCallShowsFrames() {
        ActivityController<CallScreenActivity> controller = dialFromDialog(MARKO, R.id.action_videocall);
        NgnAVSession call = session(controller.getIntent());
        waitFor(call, InviteState.INCALL, false);
        CallScreenActivity screen = controller.get();
        AppTestSupport.idle();
        ViewGroup remote = (ViewGroup) screen.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video);
        ViewGroup local = (ViewGroup) screen.findViewById(R.id.view_call_incall_video_FrameLayout_local_video);
        assertNotNull(remote);
        assertEquals(call.startVideoConsumerPreview(), remote.getChildAt(0));
        assertEquals(call.startVideoProducerPreview(), local.getChildAt(0));
        click(screen, R.id.view_call_incall_audio_button_hang);
        assertTrue(screen.isFinishing());
    }
}
