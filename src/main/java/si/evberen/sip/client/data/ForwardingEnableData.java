package si.evberen.sip.client.data;

/**
 * Values of one CSTA SetForwarding request (see FeatureCodes.createForwardingXml).
 */
public class ForwardingEnableData {

    private String device;
    private String type;
    private boolean status;
    private String forwardTo;
    private int ringCount;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getForwardTo() {
        return forwardTo;
    }

    public void setForwardTo(String forwardTo) {
        this.forwardTo = forwardTo;
    }

    /**
     * The ring count as the XML text; 0 when none was set (forwarding other than no answer).
     */
    public String getRingCount() {
        return String.valueOf(ringCount);
    }

    public void setRingCount(int ringCount) {
        this.ringCount = ringCount;
    }
}
