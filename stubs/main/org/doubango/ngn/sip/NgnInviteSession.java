/* Stand-in for the doubango NGN library's NgnInviteSession: written from this project's callers. */
package org.doubango.ngn.sip;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnUriUtils;

public class NgnInviteSession extends NgnSipSession {
    public enum InviteState {
        NONE,
        INCOMING,
        INPROGRESS,
        REMOTE_RINGING,
        EARLY_MEDIA,
        INCALL,
        TERMINATING,
        TERMINATED
    }

    protected InviteState mState = InviteState.NONE;
    protected final NgnMediaType mMediaType;
    protected boolean mOutgoing;
    protected String mRemotePartyUri;

    protected NgnInviteSession(NgnSipStack sipStack, NgnMediaType mediaType) {
        super(sipStack);
        mMediaType = mediaType;
    }

    public InviteState getState() {
        return mState;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    /** A session counts as active from its first request until it starts to end. */
    public boolean isActive() {
        return mState != InviteState.NONE && mState != InviteState.TERMINATING && mState != InviteState.TERMINATED;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    /** The other party's number (the user part of its URI), null before there is one. */
    public String getRemotePartyDisplayName() {
        return NgnUriUtils.getDisplayName(mRemotePartyUri);
    }
}
