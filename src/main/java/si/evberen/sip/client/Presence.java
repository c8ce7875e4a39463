package si.evberen.sip.client;

public class Presence {
}
