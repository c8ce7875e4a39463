package si.evberen.sip.client.ldap;

public class ServerInstance {
}
