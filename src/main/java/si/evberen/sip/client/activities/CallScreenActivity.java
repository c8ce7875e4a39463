package si.evberen.sip.client.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.R;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;

/**
 * The call screen: a row per call (its session's call view), the selected row's call controlled by
 * the buttons below and the options menu. Extras: callSessionId, callType (1 incoming, 2 outgoing).
 */
public class CallScreenActivity extends FragmentActivity {

    private static final int HOLD_ID = Menu.FIRST;
    /** Dial pad keys in DTMF code order: 0-9, then 10 for '*' and 11 for '#'. */
    private static final int[] DIALPAD_KEYS = {R.id.view_dialer_buttons_0, R.id.view_dialer_buttons_1,
            R.id.view_dialer_buttons_2, R.id.view_dialer_buttons_3, R.id.view_dialer_buttons_4,
            R.id.view_dialer_buttons_5, R.id.view_dialer_buttons_6, R.id.view_dialer_buttons_7,
            R.id.view_dialer_buttons_8, R.id.view_dialer_buttons_9, R.id.view_dialer_buttons_star,
            R.id.view_dialer_buttons_sharp};
    private static final String DIALPAD_CHARS = "0123456789*#";

    private final Engine engine = Engine.getInstance();
    private final Handler handler = new Handler();
    private BroadcastReceiver inviteReceiver;
    private View pickButton, declineButton, hangButton, optButton, dtmfButton, muteButton, speakerButton;
    private View dtmfMarker, speakerMarker, holdMarker;
    private ViewGroup videoContainer;
    private long videoSessionId = -1;
    private AlertDialog dialpad;
    private String transferUri;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);
        AVSessionManager.vgCallsContainer = (ViewGroup) findViewById(R.id.screen_call_calls_container);
        videoContainer = (ViewGroup) findViewById(R.id.calls_container);
        dtmfMarker = findViewById(R.id.view_call_incall_audio_imageButton_dtmf_marker);
        speakerMarker = findViewById(R.id.view_call_incall_audio_imageButton_speaker_marker);
        holdMarker = findViewById(R.id.view_call_incall_audio_imageButton_hold_marker);

        pickButton = findViewById(R.id.view_call_incall_audio_button_pick);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRinging();
                AVSessionManager.pickupIncomingCall();
                refresh();
            }
        });
        declineButton = findViewById(R.id.view_call_incall_audio_button_decline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRinging();
                AVSessionManager.declineIncomingCall();
                refresh();
            }
        });
        hangButton = findViewById(R.id.view_call_incall_audio_button_hang);
        hangButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVSessionManager.hangupCall();
                refresh();
            }
        });
        optButton = findViewById(R.id.view_call_incall_audio_button_opt);
        optButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOptionsMenu();
            }
        });
        dtmfButton = findViewById(R.id.view_call_incall_audio_imageButton_dtmf);
        dtmfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialpad();
            }
        });
        muteButton = findViewById(R.id.view_call_incall_audio_imageButton_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NgnAVSession session = getSelectedSession();
                if (session != null) {
                    session.setOnMute(!session.isOnMute());
                }
                refresh();
            }
        });
        speakerButton = findViewById(R.id.view_call_incall_audio_imageButton_speaker);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NgnAVSession session = getSelectedSession();
                if (session != null) {
                    session.toggleSpeakerphone();
                }
                refresh();
            }
        });

        inviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args != null && args.getEventType() == NgnInviteEventTypes.LOCAL_HOLD_OK) {
                    completeHeldOperation(AVSessionManager.getSession(args.getSessionId()));
                }
                // An outgoing call refused as busy: told in a toast, which outlives this screen.
                if (args != null && args.getEventType() == NgnInviteEventTypes.SIP_RESPONSE
                        && intent.getShortExtra(NgnInviteEventArgs.EXTRA_SIPCODE, (short) 0) == 486) {
                    Toast.makeText(getApplicationContext(), R.string.user_busy, Toast.LENGTH_LONG).show();
                }
                refresh();
            }
        };
        registerReceiver(inviteReceiver, new IntentFilter(NgnInviteEventArgs.ACTION_INVITE_EVENT));

        addCall(getIntent());
        handler.postDelayed(ticker, 1000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        addCall(intent);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(ticker);
        unregisterReceiver(inviteReceiver);
        if (dialpad != null) {
            dialpad.dismiss();
        }
        AVSessionManager.turnSpeakerPhoneOff();
        AVSessionManager.unlinkCallViewsFromSessions();
        AVSessionManager.vgCallsContainer = null;
        super.onDestroy();
    }

    /**
     * Gives the call of the intent a row (its call view) and selects it.
     */
    private void addCall(Intent intent) {
        final NgnAVSession session = AVSessionManager.getSession(intent.getLongExtra("callSessionId", -1));
        if (session != null && session.getCallView() == null) {
            final ViewGroup row = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_call_screen_calls_item,
                    AVSessionManager.vgCallsContainer, false);
            row.setId(View.generateViewId());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(v);
                }
            });
            row.findViewById(R.id.screen_call_calls_item_holdbutton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(row);
                    toggleHold();
                }
            });
            EvberenSipClient.setTypeface((TextView) row.findViewById(R.id.screen_call_calls_item_displayname));
            EvberenSipClient.setTypeface((TextView) row.findViewById(R.id.screen_call_calls_item_duration));
            AVSessionManager.vgCallsContainer.addView(row);
            session.setCallView(row);
        }
        if (session != null) {
            select(session.getCallView());
        } else {
            refresh();
        }
    }

    private void select(View row) {
        final ViewGroup rows = AVSessionManager.vgCallsContainer;
        for (int i = 0; i < rows.getChildCount(); i++) {
            rows.getChildAt(i).setSelected(rows.getChildAt(i) == row);
        }
        refresh();
    }

    private NgnAVSession getSessionOfRow(View row) {
        for (NgnAVSession session : AVSessionManager.getSessions().values()) {
            if (session.getCallView() == row) {
                return session;
            }
        }
        return null;
    }

    private NgnAVSession getSelectedSession() {
        final ViewGroup rows = AVSessionManager.vgCallsContainer;
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i).isSelected()) {
                return getSessionOfRow(rows.getChildAt(i));
            }
        }
        return null;
    }

    /**
     * Drops the rows of ended calls, closes the screen when none is left, and shows each call's
     * state and the controls of the selected one.
     */
    private void refresh() {
        final ViewGroup rows = AVSessionManager.vgCallsContainer;
        if (rows == null) {
            return;
        }
        for (int i = rows.getChildCount() - 1; i >= 0; i--) {
            final NgnAVSession session = getSessionOfRow(rows.getChildAt(i));
            if (session == null || !session.isActive()) {
                if (session != null) {
                    session.setCallView(null);
                }
                rows.removeViewAt(i);
            }
        }
        if (rows.getChildCount() == 0) {
            if (!isFinishing()) {
                setResult(RESULT_OK);
                finish();
            }
            return;
        }
        if (getSelectedSession() == null) {
            rows.getChildAt(0).setSelected(true);
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            showRow((ViewGroup) rows.getChildAt(i), getSessionOfRow(rows.getChildAt(i)));
        }

        final NgnAVSession selected = getSelectedSession();
        final boolean incoming = selected.getState() == NgnInviteSession.InviteState.INCOMING;
        final boolean inCall = selected.getState() == NgnInviteSession.InviteState.INCALL;
        if (inCall) {
            engine.getSoundService().stopRingBackTone();
        }
        pickButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        declineButton.setVisibility(incoming ? View.VISIBLE : View.GONE);
        hangButton.setVisibility(incoming ? View.GONE : View.VISIBLE);
        dtmfButton.setEnabled(inCall);
        muteButton.setEnabled(inCall);
        speakerButton.setEnabled(inCall);
        optButton.setEnabled(inCall);
        muteButton.setSelected(selected.isOnMute());
        speakerMarker.setVisibility(selected.isSpeakerOn() ? View.VISIBLE : View.INVISIBLE);
        holdMarker.setVisibility(selected.isLocalHeld() ? View.VISIBLE : View.INVISIBLE);
        dtmfMarker.setVisibility(dialpad != null && dialpad.isShowing() ? View.VISIBLE : View.INVISIBLE);
        showVideo(inCall && selected.getMediaType() == NgnMediaType.AudioVideo ? selected : null);
    }

    private void showRow(ViewGroup row, NgnAVSession session) {
        final String number = NgnUriUtils.getDisplayName(session.getRemotePartyUri());
        String name = MainService.phoneNumberResolver.get(number);
        if (TextUtils.isEmpty(name)) {
            name = TextUtils.isEmpty(session.getDisplayInfoName()) ? number : session.getDisplayInfoName();
        }
        ((TextView) row.findViewById(R.id.screen_call_calls_item_displayname)).setText(name);
        EvberenSipClient.setContactAvatar(this, name, (ImageView) row.findViewById(R.id.screen_call_calls_item_avatar));

        final String state;
        if (session.getState() == NgnInviteSession.InviteState.INCALL) {
            state = TimeAndDateUtils.calculateDuration(session.getStartTime(), System.currentTimeMillis());
        } else if (session.getState() == NgnInviteSession.InviteState.INCOMING) {
            state = getString(R.string.callincoming_textview);
        } else {
            state = getString(R.string.calltrying_textview);
        }
        ((TextView) row.findViewById(R.id.screen_call_calls_item_duration)).setText(state);
        row.findViewById(R.id.screen_call_calls_item_holdbutton)
                .setVisibility(session.isLocalHeld() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Puts the local and remote video frames of the given video call on the screen, or clears
     * them when null.
     */
    private void showVideo(NgnAVSession session) {
        final long id = session == null ? -1 : session.getId();
        if (id == videoSessionId) {
            return;
        }
        videoSessionId = id;
        videoContainer.removeAllViews();
        if (session != null) {
            final View video = getLayoutInflater().inflate(R.layout.activity_call_screen_call_video, videoContainer, true);
            ((ViewGroup) video.findViewById(R.id.view_call_incall_video_FrameLayout_remote_video))
                    .addView(session.startVideoConsumerPreview());
            ((ViewGroup) video.findViewById(R.id.view_call_incall_video_FrameLayout_local_video))
                    .addView(session.startVideoProducerPreview());
        }
    }

    /**
     * Second step of pickup, resume and transfer: the other call is now held, so the operation
     * it waited for goes ahead.
     */
    private void completeHeldOperation(NgnAVSession session) {
        if (session == null) {
            return;
        }
        if (session.isSessionHeldForPickup()) {
            session.setSessionHeldForPickup(false);
            AVSessionManager.pickupIncomingCall();
        } else if (session.isSessionHeldForResume()) {
            session.setSessionHeldForResume(false);
            AVSessionManager.resumeSelectedCall();
        } else if (session.isSessionHeldForTransfer()) {
            session.setSessionHeldForTransfer(false);
            AVSessionManager.transferSelectedCall(transferUri);
        }
    }

    private void stopRinging() {
        engine.getSoundService().stopRingTone();
        EvberenSipClient.vibrateOff();
    }

    private void toggleHold() {
        final NgnAVSession session = getSelectedSession();
        if (session == null || session.getState() != NgnInviteSession.InviteState.INCALL) {
            return;
        }
        if (session.isLocalHeld()) {
            AVSessionManager.resumeSelectedCall();
        } else {
            AVSessionManager.holdActiveCall();
        }
    }

    private void showDialpad() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_dialpad, null);
        final TextView dtmfNumber = (TextView) view.findViewById(R.id.dtmf_number);
        for (int i = 0; i < DIALPAD_KEYS.length; i++) {
            final int code = i;
            view.findViewById(DIALPAD_KEYS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final NgnAVSession session = getSelectedSession();
                    if (session != null && session.sendDTMF(code)) {
                        dtmfNumber.append(String.valueOf(DIALPAD_CHARS.charAt(code)));
                    }
                }
            });
        }
        dialpad = new AlertDialog.Builder(this).setTitle(R.string.dialpad_textview).setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        refresh();
                    }
                }).show();
        refresh();
    }

    private void showTransferDialog() {
        final EditText number = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.call_transfer_option).setView(number)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(number.getText())) {
                            transferUri = StringUtils.makeImpu(engine.validateNumber(number.getText().toString()).trim());
                            AVSessionManager.transferSelectedCall(transferUri);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_call_screen, menu);
        menu.add(Menu.NONE, HOLD_ID, Menu.NONE, R.string.hold_remote).setCheckable(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final NgnAVSession session = getSelectedSession();
        final boolean inCall = session != null && session.getState() == NgnInviteSession.InviteState.INCALL;
        menu.findItem(R.id.call_transfer).setEnabled(inCall);
        menu.findItem(HOLD_ID).setEnabled(inCall).setChecked(inCall && session.isLocalHeld());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case HOLD_ID:
                toggleHold();
                return true;
            case R.id.call_transfer:
                showTransferDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
