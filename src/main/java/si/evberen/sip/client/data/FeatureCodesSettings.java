/*
 * Keeps one shared record of three forwarding groups, cfu, cfb and cfnr, each with a destination
 * number, an on/off status and a reason text; cfnr also has a ring count. It also holds an rcc
 * terminal and its status. getInstance creates the object on its first call and returns that same
 * object afterwards, so every reader and writer works on one set of values through plain
 * accessors.
 */
package si.evberen.sip.client.data;

/**
 * Forwarding and remote call control state of the active account, as the feature server last
 * NOTIFYed it (session.Notify.manage). Posted on EventBus when it changes.
 */
public class FeatureCodesSettings {

    /**
     * Created by getInstance and never reset here, so values persist until a setter overwrites
     * them.
     */
    private static FeatureCodesSettings instance;

    /**
     * Strings start as null and booleans as false, so a reader that runs before the first update
     * sees null numbers and every status off.
     */
    private String cfuDestinationNumber;
    private boolean cfuStatus;
    private String cfuReason;

    private String cfbDestinationNumber;
    private boolean cfbStatus;
    private String cfbReason;

    private String cfnrDestinationNumber;
    private boolean cfnrStatus;
    /**
     * Held as text, not a number, so it is returned exactly as stored and no parsing or range
     * check happens here.
     */
    private String cfnrRingCount;
    private String cfnrReason;

    private String rccTerminal;
    private boolean rccStatus;

    /**
     * The first call creates the instance; each later call returns that same object.
     */
    public static FeatureCodesSettings getInstance() {
        if (instance == null) {
            instance = new FeatureCodesSettings();
        }
        return instance;
    }

    public String getCfuDestinationNumber() {
        return cfuDestinationNumber;
    }

    public void setCfuDestinationNumber(String cfuDestinationNumber) {
        this.cfuDestinationNumber = cfuDestinationNumber;
    }

    public boolean isCfuStatus() {
        return cfuStatus;
    }

    public void setCfuStatus(boolean cfuStatus) {
        this.cfuStatus = cfuStatus;
    }

    public String getCfuReason() {
        return cfuReason;
    }

    public void setCfuReason(String cfuReason) {
        this.cfuReason = cfuReason;
    }

    public String getCfbDestinationNumber() {
        return cfbDestinationNumber;
    }

    public void setCfbDestinationNumber(String cfbDestinationNumber) {
        this.cfbDestinationNumber = cfbDestinationNumber;
    }

    public boolean isCfbStatus() {
        return cfbStatus;
    }

    public void setCfbStatus(boolean cfbStatus) {
        this.cfbStatus = cfbStatus;
    }

    public String getCfbReason() {
        return cfbReason;
    }

    public void setCfbReason(String cfbReason) {
        this.cfbReason = cfbReason;
    }

    public String getCfnrDestinationNumber() {
        return cfnrDestinationNumber;
    }

    public void setCfnrDestinationNumber(String cfnrDestinationNumber) {
        this.cfnrDestinationNumber = cfnrDestinationNumber;
    }

    public boolean isCfnrStatus() {
        return cfnrStatus;
    }

    public void setCfnrStatus(boolean cfnrStatus) {
        this.cfnrStatus = cfnrStatus;
    }

    public String getCfnrRingCount() {
        return cfnrRingCount;
    }

    public void setCfnrRingCount(String cfnrRingCount) {
        this.cfnrRingCount = cfnrRingCount;
    }

    public String getCfnrReason() {
        return cfnrReason;
    }

    public void setCfnrReason(String cfnrReason) {
        this.cfnrReason = cfnrReason;
    }

    public String getRccTerminal() {
        return rccTerminal;
    }

    public void setRccTerminal(String rccTerminal) {
        this.rccTerminal = rccTerminal;
    }

    public boolean isRccStatus() {
        return rccStatus;
    }

    public void setRccStatus(boolean rccStatus) {
        this.rccStatus = rccStatus;
    }
}
