/* Stand-in for the doubango NGN library's NgnPublicationSession: written from this project's callers. */
package org.doubango.ngn.sip;

import farend.FarEnd;

public class NgnPublicationSession extends NgnSipSession {

    private NgnPublicationSession(NgnSipStack sipStack, String toUri) {
        super(sipStack);
        mToUri = toUri;
    }

    /** The From URI is the stack's identity. */
    public static NgnPublicationSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        return new NgnPublicationSession(sipStack, toUri);
    }

    /** Withdraws what the session published, if anything; null does nothing. */
    public static boolean releaseSession(NgnPublicationSession session) {
        if (session == null) {
            return false;
        }
        if (session.mConnectionState == ConnectionState.CONNECTED) {
            FarEnd.get().publish(session, null);
        }
        session.mConnectionState = ConnectionState.TERMINATED;
        return true;
    }

    public boolean publish(byte[] content) {
        if (mSipStack == null || !mSipStack.isStarted() || content == null) {
            return false;
        }
        if (mConnectionState != ConnectionState.CONNECTED) {
            mConnectionState = ConnectionState.CONNECTING;
        }
        FarEnd.get().publish(this, content);
        return true;
    }

    /** From the stand-in network: the answer to PUBLISH. */
    public void onAnswer(short code) {
        if (mConnectionState != ConnectionState.TERMINATED) {
            mConnectionState = code < 300 ? ConnectionState.CONNECTED : ConnectionState.TERMINATED;
        }
    }
}
