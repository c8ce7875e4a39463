package si.evberen.sip.client.data;

/**
 * Posted on EventBus when a contact's presence NOTIFY has been parsed.
 */
public class PresenceData {

    private final String number;
    private final String status;
    private final String note;

    public PresenceData(String number, String status, String note) {
        this.number = number;
        this.status = status;
        this.note = note;
    }

    public String getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }
}
