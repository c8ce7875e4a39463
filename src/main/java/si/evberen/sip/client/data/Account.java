package si.evberen.sip.client.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One SIP account of the device as the iDMS provisioning gives it. Stored in the preferences
 * under its tag.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    private String accountType = "";
    private String displayName = "";
    private String itTerminalId = "";
    private String sipPassword = "";
    private String sipRealm = "";
    private String sipRegistrar = "";
    private String sipTransport = "";
    private String sipUserName = "";
    private String stunPassword = "";
    private String stunServer = "";
    private String stunUserName = "";
    private String tsmTunelIp = "";
    private String tsmTunelServerIp = "";
    private String tsmTunelTransportType = "";
    private String uiccPickup = "";
    private String uiccTransfer = "";
    private String userName = "";
    private int sipRegistrarPort;
    private int sipRegistrationTimeout;
    private int stunServerPort;
    private int tsmTunelPort;
    private int tsmTunelRedundancy;
    private boolean aMRNBBEEnabled;
    private boolean aMRNBOAEnabled;
    private boolean accountRegistered;
    private boolean g722Enabled;
    private boolean g729ABEnabled;
    private boolean gSMEnabled;
    private boolean h263Enabled;
    private boolean h263PEnabled;
    private boolean h264BPEnabled;
    private boolean h264MPEnabled;
    private boolean iLBCEnabled;
    private boolean mP4VESEnabled;
    private boolean oPUSEnabled;
    private boolean pCMAEnabled;
    private boolean pCMUEnabled;
    private boolean pbxEnabled;
    private boolean rcsEnabled;
    private boolean sPEEXNBEnabled;
    private boolean sPEEXUWBEnabled;
    private boolean sPEEXWBEnabled;
    private boolean smsEnabled;
    private boolean tHEORAEnabled;
    private boolean tsmTunelEnabled;
    private boolean useEarlyIms;
    private boolean useIce;
    private boolean useStunForIce;
    private boolean useStunForSip;
    private boolean useTurnForIce;
    private boolean vP8Enabled;
    private boolean videoCodecsEnabled;

    private List<Terminal> terminals = new ArrayList<Terminal>();

    public static String getPreferencesTag(int index) {
        return "account_" + index;
    }

    public List<Terminal> getTerminals() {
        return terminals;
    }

    /** Keeps its own copy: the caller reuses and clears its list. */
    public void setTerminals(List<Terminal> terminals) {
        this.terminals = new ArrayList<Terminal>(terminals);
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getItTerminalId() {
        return itTerminalId;
    }

    public void setItTerminalId(String itTerminalId) {
        this.itTerminalId = itTerminalId;
    }

    public String getSipPassword() {
        return sipPassword;
    }

    public void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public String getSipRealm() {
        return sipRealm;
    }

    public void setSipRealm(String sipRealm) {
        this.sipRealm = sipRealm;
    }

    public String getSipRegistrar() {
        return sipRegistrar;
    }

    public void setSipRegistrar(String sipRegistrar) {
        this.sipRegistrar = sipRegistrar;
    }

    public String getSipTransport() {
        return sipTransport;
    }

    public void setSipTransport(String sipTransport) {
        this.sipTransport = sipTransport;
    }

    public String getSipUserName() {
        return sipUserName;
    }

    public void setSipUserName(String sipUserName) {
        this.sipUserName = sipUserName;
    }

    public String getStunPassword() {
        return stunPassword;
    }

    public void setStunPassword(String stunPassword) {
        this.stunPassword = stunPassword;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public String getStunUserName() {
        return stunUserName;
    }

    public void setStunUserName(String stunUserName) {
        this.stunUserName = stunUserName;
    }

    public String getTsmTunelIp() {
        return tsmTunelIp;
    }

    public void setTsmTunelIp(String tsmTunelIp) {
        this.tsmTunelIp = tsmTunelIp;
    }

    public String getTsmTunelServerIp() {
        return tsmTunelServerIp;
    }

    public void setTsmTunelServerIp(String tsmTunelServerIp) {
        this.tsmTunelServerIp = tsmTunelServerIp;
    }

    public String getTsmTunelTransportType() {
        return tsmTunelTransportType;
    }

    public void setTsmTunelTransportType(String tsmTunelTransportType) {
        this.tsmTunelTransportType = tsmTunelTransportType;
    }

    public String getUiccPickup() {
        return uiccPickup;
    }

    public void setUiccPickup(String uiccPickup) {
        this.uiccPickup = uiccPickup;
    }

    public String getUiccTransfer() {
        return uiccTransfer;
    }

    public void setUiccTransfer(String uiccTransfer) {
        this.uiccTransfer = uiccTransfer;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getSipRegistrarPort() {
        return sipRegistrarPort;
    }

    public void setSipRegistrarPort(int sipRegistrarPort) {
        this.sipRegistrarPort = sipRegistrarPort;
    }

    public int getSipRegistrationTimeout() {
        return sipRegistrationTimeout;
    }

    public void setSipRegistrationTimeout(int sipRegistrationTimeout) {
        this.sipRegistrationTimeout = sipRegistrationTimeout;
    }

    public int getStunServerPort() {
        return stunServerPort;
    }

    public void setStunServerPort(int stunServerPort) {
        this.stunServerPort = stunServerPort;
    }

    public int getTsmTunelPort() {
        return tsmTunelPort;
    }

    public void setTsmTunelPort(int tsmTunelPort) {
        this.tsmTunelPort = tsmTunelPort;
    }

    public int getTsmTunelRedundancy() {
        return tsmTunelRedundancy;
    }

    public void setTsmTunelRedundancy(int tsmTunelRedundancy) {
        this.tsmTunelRedundancy = tsmTunelRedundancy;
    }

    public boolean isAMRNBBEEnabled() {
        return aMRNBBEEnabled;
    }

    public void setAMRNBBEEnabled(boolean aMRNBBEEnabled) {
        this.aMRNBBEEnabled = aMRNBBEEnabled;
    }

    public boolean isAMRNBOAEnabled() {
        return aMRNBOAEnabled;
    }

    public void setAMRNBOAEnabled(boolean aMRNBOAEnabled) {
        this.aMRNBOAEnabled = aMRNBOAEnabled;
    }

    public boolean isAccountRegistered() {
        return accountRegistered;
    }

    public void setAccountRegistered(boolean accountRegistered) {
        this.accountRegistered = accountRegistered;
    }

    public boolean isG722Enabled() {
        return g722Enabled;
    }

    public void setG722Enabled(boolean g722Enabled) {
        this.g722Enabled = g722Enabled;
    }

    public boolean isG729ABEnabled() {
        return g729ABEnabled;
    }

    public void setG729ABEnabled(boolean g729ABEnabled) {
        this.g729ABEnabled = g729ABEnabled;
    }

    public boolean isGSMEnabled() {
        return gSMEnabled;
    }

    public void setGSMEnabled(boolean gSMEnabled) {
        this.gSMEnabled = gSMEnabled;
    }

    public boolean isH263Enabled() {
        return h263Enabled;
    }

    public void setH263Enabled(boolean h263Enabled) {
        this.h263Enabled = h263Enabled;
    }

    public boolean isH263PEnabled() {
        return h263PEnabled;
    }

    public void setH263PEnabled(boolean h263PEnabled) {
        this.h263PEnabled = h263PEnabled;
    }

    public boolean isH264BPEnabled() {
        return h264BPEnabled;
    }

    public void setH264BPEnabled(boolean h264BPEnabled) {
        this.h264BPEnabled = h264BPEnabled;
    }

    public boolean isH264MPEnabled() {
        return h264MPEnabled;
    }

    public void setH264MPEnabled(boolean h264MPEnabled) {
        this.h264MPEnabled = h264MPEnabled;
    }

    public boolean isILBCEnabled() {
        return iLBCEnabled;
    }

    public void setILBCEnabled(boolean iLBCEnabled) {
        this.iLBCEnabled = iLBCEnabled;
    }

    public boolean isMP4VESEnabled() {
        return mP4VESEnabled;
    }

    public void setMP4VESEnabled(boolean mP4VESEnabled) {
        this.mP4VESEnabled = mP4VESEnabled;
    }

    public boolean isOPUSEnabled() {
        return oPUSEnabled;
    }

    public void setOPUSEnabled(boolean oPUSEnabled) {
        this.oPUSEnabled = oPUSEnabled;
    }

    public boolean isPCMAEnabled() {
        return pCMAEnabled;
    }

    public void setPCMAEnabled(boolean pCMAEnabled) {
        this.pCMAEnabled = pCMAEnabled;
    }

    public boolean isPCMUEnabled() {
        return pCMUEnabled;
    }

    public void setPCMUEnabled(boolean pCMUEnabled) {
        this.pCMUEnabled = pCMUEnabled;
    }

    public boolean isPbxEnabled() {
        return pbxEnabled;
    }

    public void setPbxEnabled(boolean pbxEnabled) {
        this.pbxEnabled = pbxEnabled;
    }

    public boolean isRcsEnabled() {
        return rcsEnabled;
    }

    public void setRcsEnabled(boolean rcsEnabled) {
        this.rcsEnabled = rcsEnabled;
    }

    public boolean isSPEEXNBEnabled() {
        return sPEEXNBEnabled;
    }

    public void setSPEEXNBEnabled(boolean sPEEXNBEnabled) {
        this.sPEEXNBEnabled = sPEEXNBEnabled;
    }

    public boolean isSPEEXUWBEnabled() {
        return sPEEXUWBEnabled;
    }

    public void setSPEEXUWBEnabled(boolean sPEEXUWBEnabled) {
        this.sPEEXUWBEnabled = sPEEXUWBEnabled;
    }

    public boolean isSPEEXWBEnabled() {
        return sPEEXWBEnabled;
    }

    public void setSPEEXWBEnabled(boolean sPEEXWBEnabled) {
        this.sPEEXWBEnabled = sPEEXWBEnabled;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public void setSmsEnabled(boolean smsEnabled) {
        this.smsEnabled = smsEnabled;
    }

    public boolean isTHEORAEnabled() {
        return tHEORAEnabled;
    }

    public void setTHEORAEnabled(boolean tHEORAEnabled) {
        this.tHEORAEnabled = tHEORAEnabled;
    }

    public boolean isTsmTunelEnabled() {
        return tsmTunelEnabled;
    }

    public void setTsmTunelEnabled(boolean tsmTunelEnabled) {
        this.tsmTunelEnabled = tsmTunelEnabled;
    }

    public boolean isUseEarlyIms() {
        return useEarlyIms;
    }

    public void setUseEarlyIms(boolean useEarlyIms) {
        this.useEarlyIms = useEarlyIms;
    }

    public boolean isUseIce() {
        return useIce;
    }

    public void setUseIce(boolean useIce) {
        this.useIce = useIce;
    }

    public boolean isUseStunForIce() {
        return useStunForIce;
    }

    public void setUseStunForIce(boolean useStunForIce) {
        this.useStunForIce = useStunForIce;
    }

    public boolean isUseStunForSip() {
        return useStunForSip;
    }

    public void setUseStunForSip(boolean useStunForSip) {
        this.useStunForSip = useStunForSip;
    }

    public boolean isUseTurnForIce() {
        return useTurnForIce;
    }

    public void setUseTurnForIce(boolean useTurnForIce) {
        this.useTurnForIce = useTurnForIce;
    }

    public boolean isVP8Enabled() {
        return vP8Enabled;
    }

    public void setVP8Enabled(boolean vP8Enabled) {
        this.vP8Enabled = vP8Enabled;
    }

    public boolean isVideoCodecsEnabled() {
        return videoCodecsEnabled;
    }

    public void setVideoCodecsEnabled(boolean videoCodecsEnabled) {
        this.videoCodecsEnabled = videoCodecsEnabled;
    }
}
