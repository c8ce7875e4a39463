package si.evberen.sip.client.util;

public class StringUtils {
}
