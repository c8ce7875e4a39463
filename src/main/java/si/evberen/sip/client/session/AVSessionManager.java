/*
 * Static helpers over the NgnAVSession registry: each method either looks up one session by id or
 * walks NgnAVSession.getSessions() and filters by activity, connection, local hold, invite state
 * and whether the session's call view is selected. A selected call view marks the call that a user
 * action applies to, and sessions with no view fail every selection check. Pickup, resume and
 * transfer first look for another ongoing call to put on hold. If they find one, they only hold it
 * and set a flag on it; otherwise they act on the selected session directly.
 */
package si.evberen.sip.client.session;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession;
import org.doubango.ngn.utils.NgnObservableHashMap;

public class AVSessionManager {

    /**
     * True when getFirstActiveCallAndNot finds no active call other than the one with
     * callingSessionId.
     */
    public static boolean isThisTheOnlyActiveAVCallSession(long callingSessionId) {
        return NgnAVSession.getFirstActiveCallAndNot(callingSessionId) == null;
    }

    public static NgnAVSession getFirstNotMineActiveSession(long callingSessionId) {
        return NgnAVSession.getFirstActiveCallAndNot(callingSessionId);
    }

    /**
     * Counts every session whose isActive is true, whatever its invite state; an empty registry
     * gives 0.
     */
    public static int getNumberOfActiveSessions(){
        int result = 0;

        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        for (NgnAVSession session: mSessions.values()) {
            if(session.isActive()){
                result++;
            }
        }
        return result;
    }

    /**
     * Returns false when no other active call exists; otherwise it returns whatever holdCall
     * reports.
     */
    public static boolean holdCurrentNotMineActiveSession(long callingSessionId) {
        NgnAVSession session = NgnAVSession.getFirstActiveCallAndNot(callingSessionId);

        return session != null && session.holdCall();
    }

    public static NgnAVSession getSession(long id) {
        return NgnAVSession.getSession(id);
    }

    public static NgnObservableHashMap<Long, NgnAVSession> getSessions() {
        return NgnAVSession.getSessions();
    }

    /**
     * A session exists exactly when the id lookup returns non-null.
     */
    public static boolean doesSessionExist(long id) {
        return NgnAVSession.getSession(id) != null;
    }

    /**
     * Calls releaseSession on every session in the registry, selected or not.
     */
    public static void destroyAVSessions() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = getSessions();

        for(NgnAVSession session : mSessions.values()){
            NgnAVSession.releaseSession(session);
        }
    }

    /**
     * toggleSpeakerphone flips the state, so it is called only where the speaker is on; calling it
     * on every session would switch speakers on for the others.
     */
    public static void turnSpeakerPhoneOff() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = getSessions();

        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {
            NgnAVSession session = iterator.next();

            if(session.isSpeakerOn()){
                session.toggleSpeakerphone();
            }
        }
    }

    /**
     * Builds a new list on each call, so changing it does not touch the registry; it is empty when
     * no session is active.
     */
    public static ArrayList<NgnAVSession> getActiveSessions() {
        ArrayList<NgnAVSession> activeSessions;
        NgnObservableHashMap<Long, NgnAVSession> mSessions = getSessions();
        activeSessions = new ArrayList<>();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {


            NgnAVSession session = iterator.next();
            if (session.isActive()) {
                activeSessions.add(session);

            }
        }
        return activeSessions;
    }

    /**
     * Returns the first session, in map iteration order, that is connected, not held locally and
     * has a selected call view; null if none matches.
     */
    public static NgnAVSession getConnectedSession() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {

            NgnAVSession session = iterator.next();
            if (session.isConnected() && !session.isLocalHeld() && session.getCallView() != null && session.getCallView().isSelected()) {
                return session;
            }
        }
        return null;
    }

    /**
     * Same test as getConnectedSession except that the session must be held locally.
     */
    public static NgnAVSession getHeldSession() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {
            NgnAVSession session = iterator.next();
            if (session.isConnected() && session.isLocalHeld() && session.getCallView() != null && session.getCallView().isSelected()) {
                return session;
            }
        }
        return null;
    }

    /**
     * Sessions that are neither connected nor outgoing are skipped. Every remaining session with a
     * selected view is hung up, so more than one call can end here.
     */
    public static void hangupCall() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {
            NgnAVSession session = iterator.next();
            if (!session.isConnected() && !session.isOutgoing()) {
                continue;
            }
            if (session.getCallView() != null && session.getCallView().isSelected())
                session.hangUpCall();
        }
    }

    /**
     * Holds every connected call not already held locally; there is no view check, so unselected
     * calls are held too.
     */
    public static void holdActiveCall() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {


            NgnAVSession session = iterator.next();
            if (session.isConnected() && !session.isLocalHeld()) {
                session.holdCall();

            }
        }
    }

    /**
     * Pickup first holds any active INCALL call that is not held locally and marks it
     * held-for-pickup; in that case no incoming call is accepted here. For example, with call A
     * talking and a selected incoming call B, A is held and flagged and B keeps ringing. Only when
     * no such call exists is each active INCOMING session with a selected view accepted.
     */
    public static void pickupIncomingCall() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        NgnAVSession firstSession = null;

        for(NgnAVSession session : mSessions.values()) {
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCALL
                    && !session.isLocalHeld()) {
                firstSession = session;
                break;
            }
        }
        if(firstSession != null) {
            firstSession.setSessionHeldForPickup(true);
            firstSession.holdCall();
        }else{
            for(NgnAVSession s : mSessions.values()){
                if (s.isActive() && s.getState() == NgnInviteSession.InviteState.INCOMING) {
                    if(s.getCallView() != null && s.getCallView().isSelected()) {
                        s.acceptCall();
                    }
                }
            }
        }

    }

    /**
     * The first phase looks for an unheld INCALL call whose view is not selected, holds it and
     * marks it held-for-resume. For example, with A talking on an unselected view and B held on a
     * selected one, A is held and B is not resumed here. With no such call, each selected, locally
     * held INCALL session is resumed.
     */
    public static void resumeSelectedCall() {


        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        NgnAVSession firstSession = null;

        for(NgnAVSession session : mSessions.values()) {
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCALL
                    && !session.isLocalHeld() && session.getCallView() != null && !session.getCallView().isSelected()) {
                firstSession = session;
                break;
            }
        }
        if(firstSession != null) {
            firstSession.setSessionHeldForResume(true);
            firstSession.holdCall();
        }else{

            for(NgnAVSession session : mSessions.values()){
                if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCALL
                        && session.isLocalHeld()) {
                    if(session.getCallView() != null && session.getCallView().isSelected()) {
                        session.resumeCall();
                    }
                }
            }
        }

    }

    /**
     * Unlike resume, the first phase here picks the selected unheld INCALL call, holds it and
     * marks it held-for-transfer. transferCall(toUri) is sent only when the selected INCALL call
     * is already held locally.
     */
    public static void transferSelectedCall(String toUri) {

        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        NgnAVSession firstSession = null;

        for(NgnAVSession session : mSessions.values()) {
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCALL
                    && !session.isLocalHeld()) {
                if(session.getCallView() != null && session.getCallView().isSelected()) {
                    firstSession = session;
                    break;
                }
            }
        }
        if(firstSession != null) {
            firstSession.setSessionHeldForTransfer(true);
            firstSession.holdCall();
        }else{

            for(NgnAVSession session : mSessions.values()){
                if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCALL
                        && session.isLocalHeld()) {
                    if(session.getCallView() != null && session.getCallView().isSelected()) {
                        session.transferCall(toUri);
                    }
                }
            }
        }

    }

    /**
     * Rejects only ringing incoming sessions with a selected view; unselected incoming calls keep
     * ringing.
     */
    public static void declineIncomingCall() {

        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();

        for(NgnAVSession session : mSessions.values()) {
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCOMING) {
                if(session.getCallView() != null && session.getCallView().isSelected())
                session.hangUpCall();
            }
        }
    }



    /**
     * True as soon as any active session is in INPROGRESS; selection is not checked.
     */
    public static boolean doWeHaveRemoteRingingCall() {

        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();

        for (NgnAVSession session : mSessions.values()) {
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INPROGRESS) {
               return true;


            }
        }
        return false;
    }

    /**
     * Returns the first active INCOMING session in map iteration order, ignoring selection; null
     * if none.
     */
    public static NgnAVSession getIncomingSession() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {

            NgnAVSession session = iterator.next();
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCOMING) {
                return session;
            }
        }
        return null;
    }

    /**
     * Treats both INPROGRESS and EARLY_MEDIA as outgoing, so a call that has early media still
     * counts.
     */
    public static NgnAVSession getOutgoingSession() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {
            NgnAVSession session = iterator.next();
            if (session.isActive() && (session.getState() == NgnInviteSession.InviteState.INPROGRESS
                    || session.getState() == NgnInviteSession.InviteState.EARLY_MEDIA)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Same INCOMING test as getIncomingSession, but it counts every match instead of returning the
     * first.
     */
    public static int getNumberOfIncomingSessions() {
        int result = 0;
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {
            NgnAVSession session = iterator.next();
            if (session.isActive() && session.getState() == NgnInviteSession.InviteState.INCOMING) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns null both when no session has this id and when the session has no view.
     */
    public static ViewGroup getCallView(long sessionId){
        NgnAVSession session = getSession(sessionId);
        if(session != null) {
            return session.getCallView();
        }
        return null;
    }

    /**
     * Matches by view id, not by object identity, so two views with the same id resolve to the
     * first session found. vg must be non-null because vg.getId() is called for each session that
     * has a view.
     */
    public static NgnAVSession getSessionByCallView(ViewGroup vg) {

        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        Iterator<NgnAVSession> iterator = mSessions.values().iterator();
        while (iterator.hasNext()) {

            NgnAVSession session = iterator.next();
            if (session.getCallView() != null && session.getCallView().getId() == vg.getId()) {
                return session;
            }
        }
        return null;
    }

    public static ViewGroup vgCallsContainer;

    /**
     * Detaches the view from every session. After this, hangupCall and the other helpers skip all
     * sessions because they check for a null view.
     */
    public static void unlinkCallViewsFromSessions() {
        NgnObservableHashMap<Long, NgnAVSession> mSessions = NgnAVSession.getSessions();
        for(NgnAVSession session : mSessions.values()){
            session.setCallView(null);
        }
    }
}
