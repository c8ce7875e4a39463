package si.evberen.sip.client.db;

public class DbAdapter {
}
