package si.evberen.sip.client.http;

public class PublicIp {
}
