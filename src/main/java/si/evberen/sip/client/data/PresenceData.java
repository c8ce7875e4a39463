package si.evberen.sip.client.data;

public class PresenceData {
}
