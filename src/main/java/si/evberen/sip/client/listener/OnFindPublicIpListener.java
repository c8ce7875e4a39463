package si.evberen.sip.client.listener;

/**
 * Receives the public IP address found, or null when the lookup failed.
 */
public interface OnFindPublicIpListener {
    void found(String ip);
}
