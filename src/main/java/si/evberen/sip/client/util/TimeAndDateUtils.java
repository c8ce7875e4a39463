package si.evberen.sip.client.util;

public class TimeAndDateUtils {
}
