package si.evberen.sip.client.session;

public class Notify {
}
