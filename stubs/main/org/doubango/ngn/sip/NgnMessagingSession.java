/* Stand-in for the doubango NGN library's NgnMessagingSession (pager-mode MESSAGE): written from
 * this project's callers. */
package org.doubango.ngn.sip;

import android.content.Intent;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMessagingEventTypes;

import java.nio.charset.StandardCharsets;

import farend.FarEnd;

public class NgnMessagingSession extends NgnSipSession {
    private byte[] mPayload;
    private String mContentType;

    private NgnMessagingSession(NgnSipStack sipStack, String toUri) {
        super(sipStack);
        mToUri = toUri;
    }

    public static NgnMessagingSession createOutgoingSession(NgnSipStack sipStack, String toUri) {
        return new NgnMessagingSession(sipStack, toUri);
    }

    /** The session sends no more; answers to what it sent still arrive. */
    public static void releaseSession(NgnMessagingSession session) {
        session.mConnectionState = ConnectionState.TERMINATED;
    }

    public boolean sendTextMessage(String text) {
        return sendMessage(text.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** Sends the content in a MESSAGE; the answer comes as SUCCESS or FAILURE. */
    public boolean sendMessage(byte[] content, String contentType) {
        if (mConnectionState == ConnectionState.TERMINATED || !mSipStack.isStarted()) {
            return false;
        }
        mPayload = content;
        mContentType = contentType;
        FarEnd.get().message(this, content, contentType);
        return true;
    }

    /** From the stand-in network: the final answer to our MESSAGE. */
    public void onAnswer(short code, String phrase) {
        NgnSipStack.broadcast(intent(getId(), code < 300 ? NgnMessagingEventTypes.SUCCESS : NgnMessagingEventTypes.FAILURE,
                phrase, mPayload, mContentType, mToUri, mSipStack.getImpu()), null);
    }

    /** From the stand-in network: a MESSAGE for this stack. */
    public static void takeIncomingMessage(NgnSipStack sipStack, String fromUri, byte[] content, String contentType) {
        final NgnMessagingSession session = new NgnMessagingSession(sipStack, sipStack.getImpu());
        session.mFromUri = fromUri;
        NgnSipStack.broadcast(intent(session.getId(), NgnMessagingEventTypes.INCOMING, "MESSAGE", content, contentType,
                fromUri, sipStack.getImpu()), null);
    }

    private static Intent intent(long id, NgnMessagingEventTypes type, String phrase, byte[] content, String contentType,
                                 String remoteParty, String receiveParty) {
        final Intent intent = new Intent(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnMessagingEventArgs(id, type, phrase, content, contentType));
        intent.putExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY, remoteParty);
        intent.putExtra(NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY, receiveParty);
        return intent;
    }
}
