/*
 * Tracks outgoing SUBSCRIBE sessions per contact through one shared instance. The subscribes map
 * stores, for each contact, the last subscription event type, a view id and the library session
 * id. subscribe creates a session only when a contact has no entry or its last event was
 * SUBSCRIPTION_NOK. newSubscriptionEvent and newSubscriptionViewId update an existing entry and
 * never create one. releaseAllSessions unsubscribes and deletes the sessions but leaves the
 * entries in place.
 */
package si.evberen.sip.client.session;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.doubango.ngn.events.NgnSubscriptionEventTypes;
import org.doubango.ngn.sip.NgnSubscriptionSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.util.StringUtils;

public class MySubscriptionSession {

    private static MySubscriptionSession mySubscriptionSessionInstance;
    private static final String TAG = MySubscriptionSession.class.getCanonicalName();

    /**
     * Holds the session made by the latest subscribe; earlier sessions are reached only through
     * the ids stored in the entries.
     */
    private NgnSubscriptionSession subscriptionSession;

    /**
     * Keyed by StringUtils.getNumberFromImpu(uri), not by the raw URI.
     */
    private Map<String, SubscriptionData> subscribes = new HashMap<>();

    public static class SubscriptionData{
        private NgnSubscriptionEventTypes subscriptionType;
        /**
         * Stays null until newSubscriptionViewId sets it, because the constructor takes no view
         * id.
         */
        private Integer viewId;
        private long sessionId;

        public SubscriptionData(NgnSubscriptionEventTypes newSubscriptionEventType, long sessionId) {
            setSubscriptionType(newSubscriptionEventType);
            setViewId(viewId);
            setSessionId(sessionId);
        }

        public NgnSubscriptionEventTypes getSubscriptionType() {
            return subscriptionType;
        }

        public void setSubscriptionType(NgnSubscriptionEventTypes subscriptionType) {
            this.subscriptionType = subscriptionType;
        }

        public Integer getViewId() {
            return viewId;
        }

        public void setViewId(Integer viewId) {
            this.viewId = viewId;
        }

        public long getSessionId() {
            return sessionId;
        }

        public void setSessionId(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    public static MySubscriptionSession getInstance(){
        if(mySubscriptionSessionInstance == null)
            mySubscriptionSessionInstance = new MySubscriptionSession();
        return mySubscriptionSessionInstance;
    }

    /**
     * Returns false without subscribing when RCS is off for the active account or an entry exists
     * whose type is anything other than SUBSCRIPTION_NOK. For example, an entry just added with a
     * null type blocks a second session until an event sets SUBSCRIPTION_NOK.
     */
    public boolean subscribe(String impu, NgnSubscriptionSession.EventPackageType eventPackageType){
        boolean successSubscription = false;
        if(EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {

            SubscriptionData sd = subscribes.get(StringUtils.getNumberFromImpu(impu));
            if (sd != null)
                Log.i(TAG, "subscription: " + sd.getSubscriptionType());
            if (sd == null|| sd.getSubscriptionType() == NgnSubscriptionEventTypes.SUBSCRIPTION_NOK) {
                subscriptionSession = NgnSubscriptionSession.
                        createOutgoingSession(Engine.getInstance().getSipStack(),
                                impu, eventPackageType);
                subscriptionSession.setFromUri(Engine.getInstance().getImpu());
                // The entry is stored before subscribe() so that a failed send has an entry to
                // mark SUBSCRIPTION_NOK. It replaces any earlier entry for the same key together
                // with its session id.
                add(impu, null, subscriptionSession.getId());
                Log.i(TAG, "subscribed");
                successSubscription = subscriptionSession.subscribe();
                // A SUBSCRIBE that could not be sent counts as refused, so a later call tries again.
                if (!successSubscription)
                    newSubscriptionEvent(impu, NgnSubscriptionEventTypes.SUBSCRIPTION_NOK);
            }
        }

        return successSubscription;
    }

    /**
     * Overwrites any existing entry for the same key, resetting the event type and view id.
     */
    public void add(String toUri, NgnSubscriptionEventTypes newSubscriptionEventType, long sessionId){
        subscribes.put(StringUtils.getNumberFromImpu(toUri), new SubscriptionData(newSubscriptionEventType, sessionId));
    }

    /**
     * Uses toUri as given, with no getNumberFromImpu conversion, so it removes an entry only when
     * toUri equals the stored key.
     */
    public void remove(String toUri){
       subscribes.remove(toUri);
    }

    /**
     * Ignored for contacts that have no entry.
     */
    public void newSubscriptionEvent(String toUri, NgnSubscriptionEventTypes newSubscriptionEventType){

        SubscriptionData sd = subscribes.get(StringUtils.getNumberFromImpu(toUri));
        if(sd != null){
            sd.setSubscriptionType(newSubscriptionEventType);
            Log.i(TAG, toUri+ ": " + subscribes.get(StringUtils.getNumberFromImpu(toUri)).getSubscriptionType());
        }
    }

    public void newSubscriptionViewId(String toUri, Integer viewId){
        SubscriptionData sd = subscribes.get(StringUtils.getNumberFromImpu(toUri));
        if(sd != null){
            sd.setViewId(viewId);
        }
    }

    /**
     * Looks up toUri exactly as given, so it finds an entry only when toUri already equals the
     * stored key.
     */
    public SubscriptionData get(String toUri){
        return subscribes.get(toUri);
    }

    /**
     * Returns false when the library no longer knows this session id, for example after
     * releaseAllSessions deleted it.
     */
    public boolean isConnected( long subscriptionSessionId ){

        NgnSubscriptionSession subSession = NgnSubscriptionSession.getSession(subscriptionSessionId);
        if(subSession == null)
            return false;

        Log.i(TAG, "connected: "+ subSession.isConnected());
        return subSession.isConnected();
    }

    /**
     * Sessions whose ids the library no longer resolves are skipped.
     */
    public void releaseAllSessions(){
        for(SubscriptionData data: subscribes.values()){
            NgnSubscriptionSession session = NgnSubscriptionSession.getSession(data.getSessionId());
            if(session != null){
                session.unSubscribe();
                session.delete();
            }
        }
    }

    public void checkSessions(){

        for(SubscriptionData data: subscribes.values()) {
            NgnSubscriptionSession s = NgnSubscriptionSession.getSession(data.getSessionId());
            // Entries outlive the sessions that releaseAllSessions deletes.
            if (s != null)
                Log.i(TAG, "impi:" + s.getToUri() + " connection state: " + s.getConnectionState() + " " + s.getEventPackage());
        }
        Log.i(TAG, "--------------");
    }


}
