/*
 * Singleton holding the user's own presence status and note. Creating it publishes the starting
 * status, Available with an empty note, at once. publish stores the new values first and, only for
 * an RCS-enabled active account, sends them through the publication session together with the PIDF
 * template for that status read from raw resources. getStatusIcon maps status words to icons and
 * does not depend on the stored state.
 */
package si.evberen.sip.client;

import android.util.Log;

import org.apache.commons.io.IOUtils;
import org.doubango.ngn.sip.NgnSubscriptionSession;

import java.io.IOException;
import java.io.InputStream;

import si.evberen.sip.client.session.MyPublicationSession;
import si.evberen.sip.client.session.MySubscriptionSession;

/**
 * The user's own presence: the chosen status and note, published with the PIDF template of the
 * status. Created when registration succeeds, which publishes the starting status.
 */
public class Presence {

    private static final String TAG = Presence.class.getCanonicalName();

    public enum Status {
        Available, Away, Busy, DND, ClientAway, ClientDefinedOffline, Offline
    }

    private static Presence instance;

    private Status status = Status.Available;
    private String note = "";

    public static Presence getInstance() {
        if (instance == null) {
            instance = new Presence();
            // The first access publishes immediately; the result of that publish is not checked.
            instance.publish(instance.status, instance.note);
        }
        return instance;
    }

    private Presence() {
    }

    public Status getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    /**
     * Non-RCS accounts publish nothing.
     */
    public boolean publish(Status newStatus, String newNote) {
        // Stored even when nothing is published, so getStatus and getNote show the choice for
        // non-RCS accounts too.
        status = newStatus;
        note = newNote;
        if (!EvberenSipClient.isAccountRcsEnabled())
            return false;
        Engine engine = Engine.getInstance();
        // Uses the active account's SIP stack and identity from the engine.
        return MyPublicationSession.getInstance().publishPresenceStatus(engine.getSipStack(), engine.getImpu(),
                newStatus, newNote, readTemplate(getTemplate(newStatus)));
    }

    /**
     * Publishes Offline and forgets the own status, so the next login starts as Available.
     */
    public static void logout() {
        if (instance != null) {
            instance.publish(Status.Offline, "");
            // Released only after the Offline publish, so that message still goes out through the
            // existing session.
            MyPublicationSession.getInstance().release();
            instance = null;
        }
    }

    public void subscribeToOwnStatus() {
        MySubscriptionSession.getInstance().subscribe(Engine.getInstance().getImpu(),
                NgnSubscriptionSession.EventPackageType.Presence);
    }

    private static int getTemplate(Status status) {
        switch (status) {
            case Available:
                return R.raw.available;
            case Away:
                return R.raw.away;
            case Busy:
                return R.raw.busy;
            case DND:
                return R.raw.dnd;
            case ClientAway:
                return R.raw.cd_away;
            case ClientDefinedOffline:
                return R.raw.cd_offline;
            // Offline and any status not listed above use the offline template.
            default:
                return R.raw.offline;
        }
    }

    private static String readTemplate(int rawId) {
        InputStream in = EvberenSipClient.getContext().getResources().openRawResource(rawId);
        try {
            // The whole template is read as UTF-8; on a read error null is passed on as the
            // template.
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "PIDF template: " + e.getMessage());
            return null;
        } finally {
            // The stream is closed whether the read succeeded or failed.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Icon for a status as Notify.parsePresence reports it (available, away, busy, dnd, offline).
     */
    public static int getStatusIcon(String status) {
        if (status == null)
            return R.drawable.presence_offline;
        // Matching ignores case; busy and dnd share one icon, and any unknown word gets the
        // offline icon.
        switch (status.toLowerCase()) {
            case "available":
                return R.drawable.presence_online;
            case "away":
                return android.R.drawable.presence_away;
            case "busy":
            case "dnd":
                return android.R.drawable.presence_busy;
            default:
                return R.drawable.presence_offline;
        }
    }
}
