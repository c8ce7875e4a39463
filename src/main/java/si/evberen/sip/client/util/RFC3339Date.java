package si.evberen.sip.client.util;

public class RFC3339Date {
}
