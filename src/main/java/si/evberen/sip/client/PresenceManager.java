package si.evberen.sip.client;

import android.database.Cursor;

import org.doubango.ngn.sip.NgnSubscriptionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.StringUtils;

/**
 * The contacts' presence as the NOTIFYs report it, by number.
 */
public class PresenceManager {

    private static PresenceManager instance;

    private final Map<String, String> statuses = new HashMap<>();
    private final Map<String, List<String>> notes = new HashMap<>();

    public static PresenceManager getInstance() {
        if (instance == null)
            instance = new PresenceManager();
        return instance;
    }

    private PresenceManager() {
    }

    public void setPresence(String number, String status, String note, String date) {
        List<String> dateAndNote = new ArrayList<>();
        dateAndNote.add(date);
        dateAndNote.add(note);
        statuses.put(number, status);
        notes.put(number, dateAndNote);
    }

    /**
     * Null when no NOTIFY has come for the number.
     */
    public String getStatus(String number) {
        return number == null ? null : statuses.get(StringUtils.getNumberFromLdapString(number));
    }

    /**
     * The date (index 0) and the note (index 1); empty strings when nothing is known.
     */
    public List<String> getNote(String number) {
        List<String> dateAndNote = number == null ? null : notes.get(StringUtils.getNumberFromLdapString(number));
        if (dateAndNote == null) {
            dateAndNote = new ArrayList<>();
            dateAndNote.add("");
            dateAndNote.add("");
        }
        return dateAndNote;
    }

    public void subscribeToAllFavouriteContacts() {
        DbAdapter db = new DbAdapter();
        db.open();
        Cursor cursor = db.getAllFavouriteContacts();
        // Column 6 holds the contact's phone number.
        if (cursor.moveToFirst()) {
            do {
                if (!cursor.isNull(6))
                    MySubscriptionSession.getInstance().subscribe(
                            StringUtils.makeImpu(StringUtils.getNumberFromLdapString(cursor.getString(6))),
                            NgnSubscriptionSession.EventPackageType.Presence);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
    }
}
