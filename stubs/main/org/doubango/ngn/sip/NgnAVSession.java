/* Stand-in for the doubango NGN library's NgnAVSession: written from this project's callers.
 * The call's signalling goes to the stand-in network (farend.FarEnd); its media is a device here, so
 * speaker, microphone and video frames are plain state. */
package org.doubango.ngn.sip;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnInviteEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.impl.NgnHistoryService;
import org.doubango.ngn.utils.NgnObservableHashMap;

import farend.FarEnd;

public class NgnAVSession extends NgnInviteSession {
    private static final NgnObservableHashMap<Long, NgnAVSession> sSessions = new NgnObservableHashMap<Long, NgnAVSession>();
    private static final Runnable sReset = () -> sSessions.values().forEach(s -> sSessions.remove(s.getId()));

    private final long mCreated = System.currentTimeMillis();
    private long mStartTime;
    private long mEndTime;
    private boolean mWasConnected;
    private boolean mLocalHold;
    private boolean mSpeakerOn;
    private boolean mOnMute;
    private ViewGroup mCallView;
    private boolean mHeldForPickup;
    private boolean mHeldForResume;
    private boolean mHeldForTransfer;
    private String mDisplayInfoName;
    private View mProducerView;
    private View mConsumerView;

    private NgnAVSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        super(sipStack, mediaType);
    }

    public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        checkProcess(sReset);
        final NgnAVSession session = new NgnAVSession(sipStack, mediaType);
        session.mOutgoing = true;
        sSessions.put(session.getId(), session);
        return session;
    }

    /** From the stand-in network: an INVITE for this stack. */
    public static NgnAVSession takeIncomingSession(NgnSipStack sipStack, String fromUri, String displayName, NgnMediaType mediaType) {
        checkProcess(sReset);
        final NgnAVSession session = new NgnAVSession(sipStack, mediaType);
        session.mRemotePartyUri = fromUri;
        session.mFromUri = fromUri;
        session.mToUri = sipStack.getImpu();
        session.mDisplayInfoName = displayName;
        session.mState = InviteState.INCOMING;
        session.mConnectionState = ConnectionState.CONNECTING;
        sSessions.put(session.getId(), session);
        session.event(NgnInviteEventTypes.INCOMING, (short) 0, "Incoming call");
        return session;
    }

    public static NgnAVSession getSession(long id) {
        checkProcess(sReset);
        return sSessions.get(id);
    }

    public static NgnObservableHashMap<Long, NgnAVSession> getSessions() {
        checkProcess(sReset);
        return sSessions;
    }

    /** The first active call other than the given one that is in a call or being set up, or null. */
    public static NgnAVSession getFirstActiveCallAndNot(long id) {
        for (NgnAVSession session : getSessions().values()) {
            if (session.getId() != id && session.isActive()) {
                return session;
            }
        }
        return null;
    }

    /** Ends the call if it still runs and drops the session from the map. */
    public static boolean releaseSession(NgnAVSession session) {
        if (session == null) {
            return false;
        }
        if (session.isActive()) {
            session.hangUpCall();
        }
        sSessions.remove(session.getId());
        return true;
    }

    public boolean makeCall(String remoteUri) {
        if (mState != InviteState.NONE || mSipStack == null || !mSipStack.isStarted()) {
            return false;
        }
        mToUri = remoteUri;
        mRemotePartyUri = remoteUri;
        mState = InviteState.INPROGRESS;
        mConnectionState = ConnectionState.CONNECTING;
        event(NgnInviteEventTypes.INPROGRESS, (short) 100, "Call in progress");
        FarEnd.get().invite(this);
        return true;
    }

    public boolean acceptCall() {
        if (mState != InviteState.INCOMING) {
            return false;
        }
        connected();
        FarEnd.get().accept(this);
        return true;
    }

    /** Declines a ringing incoming call, cancels an outgoing one, or ends the call. */
    public boolean hangUpCall() {
        if (!isActive()) {
            return false;
        }
        mState = InviteState.TERMINATING;
        mConnectionState = ConnectionState.TERMINATING;
        event(NgnInviteEventTypes.TERMWAIT, (short) 0, "Call terminating");
        FarEnd.get().bye(this);
        return true;
    }

    public boolean holdCall() {
        if (mState != InviteState.INCALL || mLocalHold) {
            return false;
        }
        FarEnd.get().hold(this, true);
        return true;
    }

    public boolean resumeCall() {
        if (mState != InviteState.INCALL || !mLocalHold) {
            return false;
        }
        FarEnd.get().hold(this, false);
        return true;
    }

    public boolean transferCall(String toUri) {
        if (mState != InviteState.INCALL) {
            return false;
        }
        FarEnd.get().transfer(this, toUri);
        return true;
    }

    /** 0-9 the digits, 10 '*', 11 '#'. */
    public boolean sendDTMF(int digit) {
        if (mState != InviteState.INCALL || digit < 0 || digit > 11) {
            return false;
        }
        FarEnd.get().dtmf(this, digit < 10 ? (char) ('0' + digit) : (digit == 10 ? '*' : '#'));
        return true;
    }

    /** From the stand-in network: the callee's phone rings. */
    public void onRinging() {
        if (mState == InviteState.INPROGRESS) {
            mState = InviteState.REMOTE_RINGING;
            event(NgnInviteEventTypes.RINGING, (short) 180, "Ringing");
        }
    }

    /** From the stand-in network: the callee answered. */
    public void onAnswered() {
        if (mState == InviteState.INPROGRESS || mState == InviteState.REMOTE_RINGING || mState == InviteState.EARLY_MEDIA) {
            connected();
        }
    }

    /** From the stand-in network: the answer to our hold (or resume) request. */
    public void onHoldAnswer(boolean hold, boolean ok) {
        if (mState != InviteState.INCALL) {
            return;
        }
        if (ok) {
            mLocalHold = hold;
        }
        event(hold ? (ok ? NgnInviteEventTypes.LOCAL_HOLD_OK : NgnInviteEventTypes.LOCAL_HOLD_NOK)
                : (ok ? NgnInviteEventTypes.LOCAL_RESUME_OK : NgnInviteEventTypes.LOCAL_RESUME_NOK), (short) (ok ? 200 : 491), ok ? "OK" : "Request Pending");
    }

    /** From the stand-in network: the answer to our REFER; an accepted transfer ends this call. */
    public void onTransferAnswer(boolean accepted, short code, String phrase) {
        event(accepted ? NgnInviteEventTypes.LOCAL_TRANSFER_ACCEPTED : NgnInviteEventTypes.LOCAL_TRANSFER_FAILED, code, phrase);
        if (accepted) {
            event(NgnInviteEventTypes.LOCAL_TRANSFER_COMPLETED, code, phrase);
            terminated("Call transferred");
        }
    }

    /**
     * From the stand-in network: the dialog ended. A failure answer (code 300 and up) is first
     * reported as SIP_RESPONSE with its code.
     */
    public void onEnded(short code, String phrase) {
        if (mState == InviteState.TERMINATED) {
            return;
        }
        if (code >= 300) {
            event(NgnInviteEventTypes.SIP_RESPONSE, code, phrase);
        }
        terminated(phrase);
    }

    private void connected() {
        mState = InviteState.INCALL;
        mConnectionState = ConnectionState.CONNECTED;
        mStartTime = System.currentTimeMillis();
        mWasConnected = true;
        event(NgnInviteEventTypes.CONNECTED, (short) 200, "In call");
    }

    private void terminated(String phrase) {
        mState = InviteState.TERMINATED;
        mConnectionState = ConnectionState.TERMINATED;
        mEndTime = System.currentTimeMillis();
        final NgnHistoryEvent.StatusType status = mOutgoing ? NgnHistoryEvent.StatusType.Outgoing
                : (mWasConnected ? NgnHistoryEvent.StatusType.Incoming : NgnHistoryEvent.StatusType.Missed);
        NgnHistoryService.record(new NgnHistoryEvent(mRemotePartyUri, status,
                mWasConnected ? mStartTime : mCreated, mEndTime));
        final Intent intent = intent(NgnInviteEventTypes.TERMINATED, (short) 0, phrase);
        NgnSipStack.broadcast(intent, () -> sSessions.remove(getId()));
    }

    private void event(NgnInviteEventTypes type, short sipCode, String phrase) {
        NgnSipStack.broadcast(intent(type, sipCode, phrase), null);
    }

    private Intent intent(NgnInviteEventTypes type, short sipCode, String phrase) {
        final Intent intent = new Intent(NgnInviteEventArgs.ACTION_INVITE_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnInviteEventArgs(getId(), type, mMediaType, phrase));
        intent.putExtra(NgnInviteEventArgs.EXTRA_SIPCODE, sipCode);
        return intent;
    }

    /** Connect time in epoch millis, 0 before the call is answered. */
    public long getStartTime() {
        return mStartTime;
    }

    public boolean isLocalHeld() {
        return mLocalHold;
    }

    public boolean isSpeakerOn() {
        return mSpeakerOn;
    }

    public void toggleSpeakerphone() {
        mSpeakerOn = !mSpeakerOn;
    }

    public boolean isOnMute() {
        return mOnMute;
    }

    public boolean setOnMute(boolean mute) {
        mOnMute = mute;
        return true;
    }

    public ViewGroup getCallView() {
        return mCallView;
    }

    public void setCallView(ViewGroup callView) {
        mCallView = callView;
    }

    public boolean isSessionHeldForPickup() {
        return mHeldForPickup;
    }

    public void setSessionHeldForPickup(boolean held) {
        mHeldForPickup = held;
    }

    public boolean isSessionHeldForResume() {
        return mHeldForResume;
    }

    public void setSessionHeldForResume(boolean held) {
        mHeldForResume = held;
    }

    public boolean isSessionHeldForTransfer() {
        return mHeldForTransfer;
    }

    public void setSessionHeldForTransfer(boolean held) {
        mHeldForTransfer = held;
    }

    /** The caller's display name the network gave with the INVITE, or null. */
    public String getDisplayInfoName() {
        return mDisplayInfoName;
    }

    /** The local camera's frame (a plain view: the stand-in has no camera). */
    public View startVideoProducerPreview() {
        if (mProducerView == null) {
            mProducerView = frame(Color.DKGRAY);
        }
        return mProducerView;
    }

    /** The remote party's video frame (a plain view: the stand-in carries no video). */
    public View startVideoConsumerPreview() {
        if (mConsumerView == null) {
            mConsumerView = frame(Color.BLACK);
        }
        return mConsumerView;
    }

    private static View frame(int color) {
        final View view = new View(NgnApplication.getContext());
        view.setBackgroundColor(color);
        return view;
    }
}
