/* Stand-in for the doubango NGN library's NgnSubscriptionSession: written from this project's callers. */
package org.doubango.ngn.sip;

import android.content.Intent;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnSubscriptionEventArgs;
import org.doubango.ngn.events.NgnSubscriptionEventTypes;
import org.doubango.ngn.utils.NgnObservableHashMap;

import farend.FarEnd;

public class NgnSubscriptionSession extends NgnSipSession {
    /** Presence: the presence event package; Feature / FeatureWithXml: the PBX feature package (state only / with a CSTA request). */
    public enum EventPackageType {
        Presence,
        Feature,
        FeatureWithXml
    }

    private static final NgnObservableHashMap<Long, NgnSubscriptionSession> sSessions = new NgnObservableHashMap<Long, NgnSubscriptionSession>();
    private static final Runnable sReset = () -> sSessions.values().forEach(s -> sSessions.remove(s.getId()));

    private final EventPackageType mEventPackage;

    private NgnSubscriptionSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        super(sipStack);
        mToUri = toUri;
        mEventPackage = eventPackage;
    }

    public static NgnSubscriptionSession createOutgoingSession(NgnSipStack sipStack, String toUri, EventPackageType eventPackage) {
        checkProcess(sReset);
        final NgnSubscriptionSession session = new NgnSubscriptionSession(sipStack, toUri, eventPackage);
        sSessions.put(session.getId(), session);
        return session;
    }

    public static NgnSubscriptionSession getSession(long id) {
        checkProcess(sReset);
        return sSessions.get(id);
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    public boolean subscribe() {
        return subscribe(null, null, null);
    }

    /** SUBSCRIBE with a body (e.g. a CSTA request) of the given content type; accept names what the NOTIFY may carry. */
    public boolean subscribe(byte[] content, String contentType, String accept) {
        if (mSipStack == null || !mSipStack.isStarted()) {
            return false;
        }
        mConnectionState = ConnectionState.CONNECTING;
        FarEnd.get().subscribe(this, content);
        return true;
    }

    public boolean unSubscribe() {
        if (mConnectionState != ConnectionState.CONNECTED && mConnectionState != ConnectionState.CONNECTING) {
            return false;
        }
        mConnectionState = ConnectionState.TERMINATING;
        FarEnd.get().unsubscribe(this);
        return true;
    }

    /** Drops the session from the map (after unSubscribe, or without it). */
    public void delete() {
        sSessions.remove(getId());
    }

    /** From the stand-in network: the answer to SUBSCRIBE. */
    public void onAnswer(short code, String phrase) {
        mConnectionState = code < 300 ? ConnectionState.CONNECTED : ConnectionState.TERMINATED;
        event(code < 300 ? NgnSubscriptionEventTypes.SUBSCRIPTION_OK : NgnSubscriptionEventTypes.SUBSCRIPTION_NOK, phrase, null);
    }

    /** From the stand-in network: the answer to the un-SUBSCRIBE. */
    public void onUnsubscribed(String phrase) {
        mConnectionState = ConnectionState.TERMINATED;
        event(NgnSubscriptionEventTypes.UNSUBSCRIPTION_OK, phrase, null);
    }

    /** From the stand-in network: a NOTIFY in this subscription; reason is its Subscription-State reason or null. */
    public void onNotify(byte[] content, String reason) {
        if (mConnectionState == ConnectionState.CONNECTED) {
            event(NgnSubscriptionEventTypes.INCOMING_NOTIFY, reason, content);
        }
    }

    private void event(NgnSubscriptionEventTypes type, String phrase, byte[] content) {
        final Intent intent = new Intent(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnSubscriptionEventArgs(getId(), type, phrase, content, mEventPackage));
        NgnSipStack.broadcast(intent, null);
    }
}
