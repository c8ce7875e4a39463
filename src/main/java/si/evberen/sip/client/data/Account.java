/*
 * Holds one SIP account's provisioned settings as plain fields with accessors, with no logic
 * beyond defaults and a copied terminal list. Every String starts as "", every int as 0 and every
 * boolean as false, so a newly built object reads as empty rather than null. getPreferencesTag
 * builds the key an account is saved under from its index, and the object is stored in its
 * Serializable form. Several fields have a setter but no getter, so this class's methods can write
 * those values but not read them back.
 */
package si.evberen.sip.client.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One SIP account of the device as the iDMS provisioning gives it. Stored in the preferences
 * under its tag.
 */
public class Account implements Serializable {
    /**
     * Fixed at 1 so that objects stored earlier still deserialize after the class is recompiled.
     * Removing or retyping a field can still break reading them. A field added later is read back
     * from an older stored object as Java's default (null, 0 or false), not the initializer here,
     * because deserialization does not run field initializers.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These defaults mean getters return "" rather than null for anything provisioning never set.
     * A setter given null still stores null, because none of them check their argument.
     */
    private String accountType = "", displayName = "", itTerminalId = "", sipPassword = "", sipRealm = "",
            sipRegistrar = "", sipTransport = "", sipUserName = "", stunPassword = "", stunServer = "",
            stunUserName = "", tsmTunelIp = "", tsmTunelServerIp = "", tsmTunelTransportType = "",
            uiccPickup = "", uiccTransfer = "", userName = "";
    /**
     * Ports, timeout and redundancy start at 0. No setter checks the range, so a negative port or
     * timeout is stored as given.
     */
    private int sipRegistrarPort, sipRegistrationTimeout, stunServerPort, tsmTunelPort, tsmTunelRedundancy;
    /**
     * All flags start as false, so a value provisioning never set reads as disabled or not
     * registered.
     */
    private boolean aMRNBBEEnabled, aMRNBOAEnabled, accountRegistered, g722Enabled, g729ABEnabled, gSMEnabled,
            h263Enabled, h263PEnabled, h264BPEnabled, h264MPEnabled, iLBCEnabled, mP4VESEnabled, oPUSEnabled,
            pCMAEnabled, pCMUEnabled, pbxEnabled, rcsEnabled, sPEEXNBEnabled, sPEEXUWBEnabled, sPEEXWBEnabled,
            smsEnabled, tHEORAEnabled, tsmTunelEnabled, useEarlyIms, useIce, useStunForIce, useStunForSip,
            useTurnForIce, vP8Enabled, videoCodecsEnabled;

    /**
     * Starts as an empty list, so getTerminals on a new account returns an empty list and not
     * null.
     */
    private List<Terminal> terminals = new ArrayList<Terminal>();

    /**
     * Builds the key from the index; for example, index 2 gives "account_2". There is no range
     * check, so 0 or a negative index also yields a key.
     */
    public static String getPreferencesTag(int index) { return "account_" + index; }

    /**
     * Returns the held list itself, not a copy, so a caller that changes it changes this account's
     * terminals.
     */
    public List<Terminal> getTerminals() { return terminals; }

    /** Keeps its own copy: the caller reuses and clears its list. */
    public void setTerminals(List<Terminal> terminals) {
        // The copy is shallow: the Terminal objects are shared with the caller's list. A null
        // argument makes the ArrayList constructor throw NullPointerException.
        this.terminals = new ArrayList<Terminal>(terminals);
    }

    public void setAccountType(String accountType) { this.accountType = accountType; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setItTerminalId(String itTerminalId) { this.itTerminalId = itTerminalId; }
    public String getSipPassword() { return sipPassword; }
    public void setSipPassword(String sipPassword) { this.sipPassword = sipPassword; }
    public String getSipRealm() { return sipRealm; }
    public void setSipRealm(String sipRealm) { this.sipRealm = sipRealm; }
    public String getSipRegistrar() { return sipRegistrar; }
    public void setSipRegistrar(String sipRegistrar) { this.sipRegistrar = sipRegistrar; }
    public String getSipTransport() { return sipTransport; }
    public void setSipTransport(String sipTransport) { this.sipTransport = sipTransport; }
    public String getSipUserName() { return sipUserName; }
    public void setSipUserName(String sipUserName) { this.sipUserName = sipUserName; }
    public void setStunPassword(String stunPassword) { this.stunPassword = stunPassword; }
    public void setStunServer(String stunServer) { this.stunServer = stunServer; }
    public void setStunUserName(String stunUserName) { this.stunUserName = stunUserName; }
    public String getTsmTunelIp() { return tsmTunelIp; }
    public void setTsmTunelIp(String tsmTunelIp) { this.tsmTunelIp = tsmTunelIp; }
    public String getTsmTunelServerIp() { return tsmTunelServerIp; }
    public void setTsmTunelServerIp(String tsmTunelServerIp) { this.tsmTunelServerIp = tsmTunelServerIp; }
    public String getTsmTunelTransportType() { return tsmTunelTransportType; }
    public void setTsmTunelTransportType(String tsmTunelTransportType) { this.tsmTunelTransportType = tsmTunelTransportType; }
    public void setUiccPickup(String uiccPickup) { this.uiccPickup = uiccPickup; }
    public void setUiccTransfer(String uiccTransfer) { this.uiccTransfer = uiccTransfer; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    /**
     * Stays 0 until provisioning sets it, so a caller cannot tell an unset port from an explicit
     * 0.
     */
    public int getSipRegistrarPort() { return sipRegistrarPort; }
    public void setSipRegistrarPort(int sipRegistrarPort) { this.sipRegistrarPort = sipRegistrarPort; }
    public int getSipRegistrationTimeout() { return sipRegistrationTimeout; }
    public void setSipRegistrationTimeout(int sipRegistrationTimeout) { this.sipRegistrationTimeout = sipRegistrationTimeout; }
    public void setStunServerPort(int stunServerPort) { this.stunServerPort = stunServerPort; }
    public int getTsmTunelPort() { return tsmTunelPort; }
    public void setTsmTunelPort(int tsmTunelPort) { this.tsmTunelPort = tsmTunelPort; }
    public int getTsmTunelRedundancy() { return tsmTunelRedundancy; }
    public void setTsmTunelRedundancy(int tsmTunelRedundancy) { this.tsmTunelRedundancy = tsmTunelRedundancy; }
    public void setAMRNBBEEnabled(boolean aMRNBBEEnabled) { this.aMRNBBEEnabled = aMRNBBEEnabled; }
    public void setAMRNBOAEnabled(boolean aMRNBOAEnabled) { this.aMRNBOAEnabled = aMRNBOAEnabled; }
    public boolean isAccountRegistered() { return accountRegistered; }
    /**
     * Not transient, so whatever registration state was last set is serialized along with the
     * provisioned values and comes back when a stored copy is loaded.
     */
    public void setAccountRegistered(boolean accountRegistered) { this.accountRegistered = accountRegistered; }
    public void setG722Enabled(boolean g722Enabled) { this.g722Enabled = g722Enabled; }
    public void setG729ABEnabled(boolean g729ABEnabled) { this.g729ABEnabled = g729ABEnabled; }
    public void setGSMEnabled(boolean gSMEnabled) { this.gSMEnabled = gSMEnabled; }
    public void setH263Enabled(boolean h263Enabled) { this.h263Enabled = h263Enabled; }
    public void setH263PEnabled(boolean h263PEnabled) { this.h263PEnabled = h263PEnabled; }
    public void setH264BPEnabled(boolean h264BPEnabled) { this.h264BPEnabled = h264BPEnabled; }
    public void setH264MPEnabled(boolean h264MPEnabled) { this.h264MPEnabled = h264MPEnabled; }
    public void setILBCEnabled(boolean iLBCEnabled) { this.iLBCEnabled = iLBCEnabled; }
    public void setMP4VESEnabled(boolean mP4VESEnabled) { this.mP4VESEnabled = mP4VESEnabled; }
    public void setOPUSEnabled(boolean oPUSEnabled) { this.oPUSEnabled = oPUSEnabled; }
    public void setPCMAEnabled(boolean pCMAEnabled) { this.pCMAEnabled = pCMAEnabled; }
    public void setPCMUEnabled(boolean pCMUEnabled) { this.pCMUEnabled = pCMUEnabled; }
    public boolean isPbxEnabled() { return pbxEnabled; }
    public void setPbxEnabled(boolean pbxEnabled) { this.pbxEnabled = pbxEnabled; }
    public boolean isRcsEnabled() { return rcsEnabled; }
    public void setRcsEnabled(boolean rcsEnabled) { this.rcsEnabled = rcsEnabled; }
    public void setSPEEXNBEnabled(boolean sPEEXNBEnabled) { this.sPEEXNBEnabled = sPEEXNBEnabled; }
    public void setSPEEXUWBEnabled(boolean sPEEXUWBEnabled) { this.sPEEXUWBEnabled = sPEEXUWBEnabled; }
    public void setSPEEXWBEnabled(boolean sPEEXWBEnabled) { this.sPEEXWBEnabled = sPEEXWBEnabled; }
    public boolean isSmsEnabled() { return smsEnabled; }
    public void setSmsEnabled(boolean smsEnabled) { this.smsEnabled = smsEnabled; }
    public void setTHEORAEnabled(boolean tHEORAEnabled) { this.tHEORAEnabled = tHEORAEnabled; }
    public boolean isTsmTunelEnabled() { return tsmTunelEnabled; }
    public void setTsmTunelEnabled(boolean tsmTunelEnabled) { this.tsmTunelEnabled = tsmTunelEnabled; }
    public void setUseEarlyIms(boolean useEarlyIms) { this.useEarlyIms = useEarlyIms; }
    public void setUseIce(boolean useIce) { this.useIce = useIce; }
    public void setUseStunForIce(boolean useStunForIce) { this.useStunForIce = useStunForIce; }
    public void setUseStunForSip(boolean useStunForSip) { this.useStunForSip = useStunForSip; }
    public void setUseTurnForIce(boolean useTurnForIce) { this.useTurnForIce = useTurnForIce; }
    public void setVP8Enabled(boolean vP8Enabled) { this.vP8Enabled = vP8Enabled; }
    public boolean isVideoCodecsEnabled() { return videoCodecsEnabled; }
    public void setVideoCodecsEnabled(boolean videoCodecsEnabled) { this.videoCodecsEnabled = videoCodecsEnabled; }
}
