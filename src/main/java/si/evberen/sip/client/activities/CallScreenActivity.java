package si.evberen.sip.client.activities;

public class CallScreenActivity {
}
