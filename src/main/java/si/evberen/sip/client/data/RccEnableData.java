/*
 * Holds the device, the on/off status and the calling device of one remote call control request as
 * plain mutable fields; nothing is checked or defaulted, so status starts false and both strings
 * null.
 */
package si.evberen.sip.client.data;

/**
 * Values of one CSTA SetRemoteCallControl request (see FeatureCodes.createRccXml).
 */
public class RccEnableData {

    private String device;
    private boolean status;
    private String callingDevice;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getCallingDevice() {
        return callingDevice;
    }

    public void setCallingDevice(String callingDevice) {
        this.callingDevice = callingDevice;
    }
}
