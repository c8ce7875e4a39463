/*
 * Publishes the user's presence as XML through one shared instance created on first use. For a
 * target URI it reuses a CONNECTED publication session from its list or creates a new one. It then
 * fills a caller-supplied format template with the session's from URI, the engine's own impu, a
 * timestamp, a person id and a note chosen by status, and sends the bytes. pubSession holds the
 * session chosen by the latest publish, and release frees that one.
 */
package si.evberen.sip.client.session;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.doubango.ngn.sip.NgnPublicationSession;
import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.sip.NgnSipStack;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.util.RFC3339Date;
import si.evberen.sip.client.util.StringUtils;

public class MyPublicationSession {

    private static MyPublicationSession myPublicationSessionInstance;

    private NgnPublicationSession pubSession;

    /**
     * Holds every publication session created so far; an entry is removed only when a later
     * publish for its URI finds it not connected.
     */
    private List<NgnPublicationSession> publicationSessions = new ArrayList<>();

    private MyPublicationSession(){}

    public static MyPublicationSession getInstance(){
        if(myPublicationSessionInstance == null)
            myPublicationSessionInstance = new MyPublicationSession();
        return myPublicationSessionInstance;
    }

    /**
     * Returns false without sending when isRegisteredCollection is false or the template is null
     * or empty; otherwise it returns the result of publish. The template is the format string, so
     * its placeholders must fit the argument order used for the given status.
     */
    public boolean publishPresenceStatus(NgnSipStack sipStack, String impu, Presence.Status statusToPublish, String note, String whichPidfIsUsed) {
        if(!Engine.getInstance().isRegisteredCollection()){
            return false;
        }

        String strStatus = statusToPublish.toString();

        if(whichPidfIsUsed == null || TextUtils.isEmpty(whichPidfIsUsed))
            return false;

        // Cleared so a session chosen for an earlier impu is never reused when no match is found
        // in the loop below.
        pubSession = null;

        if(!publicationSessions.isEmpty()) {
            for (Iterator<NgnPublicationSession> iterator = publicationSessions.iterator(); iterator.hasNext(); ) {
                NgnPublicationSession session = iterator.next();
                // A CONNECTED session for impu is reused. Sessions that are not connected are
                // released and dropped from the list, and if none is reused a new one is created.
                if (session.getToUri().equals(impu)) {
                    if (session.getConnectionState() == NgnSipSession.ConnectionState.CONNECTED) {
                        pubSession = session;
                        break;
                    } else {
                        NgnPublicationSession.releaseSession(session);
                        iterator.remove();
                        pubSession = null;
                    }
                }
            }
            // Reached with null only when no connected session for impu was found, including when
            // every match was just released.
            if(pubSession == null)
                createNewPublishSession(sipStack, impu);
        }else
            createNewPublishSession(sipStack, impu);

        // Both ids come from the engine's own impu rather than from the impu parameter: personId
        // through getNumberFromImpu and tupleId as the full URI.
        String personId = StringUtils.getNumberFromImpu(Engine.getInstance().getImpu());
        String tupleId = Engine.getInstance().getImpu();

        String xml = null;
        // Argument order for Available is from URI, tupleId, from URI, personId, note. Away, Busy
        // and ClientAway insert an RFC3339 timestamp before personId. Offline,
        // ClientDefinedOffline and any other status pass the timestamp but no note.
        switch(strStatus){
            case "Available":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), personId, note);
                break;
            case "Away":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId, note);
                break;
            case "Busy":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId, note);
                break;
            case "Offline":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId);
                break;
            case "ClientAway":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId, note);
                break;
            case "ClientDefinedOffline":
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId);
                break;
            default:
                xml = String.format(whichPidfIsUsed, pubSession.getFromUri(), tupleId, pubSession.getFromUri(), RFC3339Date.toRFC3339Date(new Date()), personId);
                break;
        }

        // getBytes() without a charset encodes with the platform default charset.
        return pubSession.publish(xml.getBytes());
    }


    /**
     * Frees only the session in pubSession; it stays in publicationSessions.
     */
    public void release(){
        NgnPublicationSession.releaseSession(pubSession);
    }

    /**
     * The new session becomes the current one and is also added to the list so later publishes can
     * reuse it.
     */
    private void createNewPublishSession(NgnSipStack sipStack, String impu){
        pubSession = NgnPublicationSession.createOutgoingSession(sipStack, impu);
        publicationSessions.add(pubSession);
    }
}
