/*
 * Holds the provisioned settings shared by all accounts as plain fields with accessors. These
 * cover the DMS login and its last error result, LDAP connection values and the attribute names to
 * read from directory entries, numbers such as balance, test call and call center, portal URLs,
 * and copies of SIP and tunnel values. Strings start as "", except localeCode, which starts as
 * "en"; ints start at 0 and booleans as false. getPreferencesTag builds the key the object is
 * saved under, and LdapEntrySorter reads the object saved under index 1 to learn which attributes
 * hold names, departments and titles.
 */
package si.evberen.sip.client.data;

import java.io.Serializable;

/**
 * Settings shared by all SIP accounts of the device: iDMS login, LDAP directory, USSD numbers,
 * web portal and the values the last provisioning gave. Stored in the preferences under its tag.
 */
public class GeneralAccount implements Serializable {
    /**
     * Kept at 1 so stored objects still load after recompiling. A field added later comes back as
     * null, 0 or false from an older stored object, not as the initializer's value, since
     * deserialization skips field initializers.
     */
    private static final long serialVersionUID = 1L;

    /**
     * These defaults stop getters from returning null for unset values. localeCode alone starts as
     * "en", so an account that was never provisioned still reports a locale. A setter given null
     * stores null, since none of them check.
     */
    private String advertisementUrl = "", appUpgradeUrl = "", appVersion = "", avatarUrl = "",
            balanceNumber = "", callCenterCallNumber = "", dmsErrorString = "", dmsPassword = "",
            dmsUserName = "", ldapAuthenticationMethod = "", ldapBaseDn = "", ldapDepartmentField = "",
            ldapDisplayNameField = "", ldapFirstNameField = "", ldapLastNameField = "", ldapMailField = "",
            ldapMiddleNameField = "", ldapMobileNumberField = "", ldapName = "", ldapPassword = "",
            ldapPhoneNumberField = "", ldapPhotoField = "", ldapPresenceIdField = "", ldapServer = "",
            ldapShortMobileNumberField = "", ldapShortNumberField = "", ldapTitleField = "",
            ldapUniqueIdField = "", ldapUserName = "", license = "", localeCode = "en",
            publicIpServiceUrl = "", rechargeButtonUrl = "", remainingMinutesNumber = "", sipRealm = "",
            sipRegistrar = "", sipTransport = "", testCallNumber = "", tsmTunelIp = "", tsmTunelServerIp = "",
            tsmTunelTransportType = "", wpAuthUrl = "", wpLoginUrl = "";
    /**
     * All start at 0. Nothing here checks ranges, so a port outside 0 to 65535 or a negative hit
     * limit is stored as given.
     */
    private int activeSipAccount, dmsErrorCode, favoritesLimit, ldapMaxHits, ldapPort, sipRegistrarPort,
            sipRegistrationTimeout, tsmTunelPort, tsmTunelRedundancy;
    /**
     * All flags start as false, so an account that was never provisioned reads as every feature
     * off, including mobile use, test calls and portal access.
     */
    private boolean appUpgradeMandatory, hdModeEnabled, ldapSecure, mobileAllowed, networkUse3G,
            testCallEnabled, tsmTunelEnabled, wpAccessEnabled;

    /**
     * Uses a different prefix from Account's keys, so index 1 gives "general_account_1" while an
     * account at index 1 uses "account_1", and the two keys do not collide.
     */
    public static String getPreferencesTag(int index) { return "general_account_" + index; }

    public void setAdvertisementUrl(String advertisementUrl) { this.advertisementUrl = advertisementUrl; }
    public void setAppUpgradeUrl(String appUpgradeUrl) { this.appUpgradeUrl = appUpgradeUrl; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
    public String getBalanceNumber() { return balanceNumber; }
    public void setBalanceNumber(String balanceNumber) { this.balanceNumber = balanceNumber; }
    public String getCallCenterCallNumber() { return callCenterCallNumber; }
    public void setCallCenterCallNumber(String callCenterCallNumber) { this.callCenterCallNumber = callCenterCallNumber; }
    /**
     * The DMS error text and code stay at "" and 0 until set, so a reader cannot tell an unset
     * code from an explicit 0.
     */
    public String getDmsErrorString() { return dmsErrorString; }
    public void setDmsErrorString(String dmsErrorString) { this.dmsErrorString = dmsErrorString; }
    public String getDmsPassword() { return dmsPassword; }
    public void setDmsPassword(String dmsPassword) { this.dmsPassword = dmsPassword; }
    public String getDmsUserName() { return dmsUserName; }
    public void setDmsUserName(String dmsUserName) { this.dmsUserName = dmsUserName; }
    public String getLdapAuthenticationMethod() { return ldapAuthenticationMethod; }
    public void setLdapAuthenticationMethod(String ldapAuthenticationMethod) { this.ldapAuthenticationMethod = ldapAuthenticationMethod; }
    public String getLdapBaseDn() { return ldapBaseDn; }
    public void setLdapBaseDn(String ldapBaseDn) { this.ldapBaseDn = ldapBaseDn; }
    /**
     * Attribute name that LdapEntrySorter compares first when sorting by Department, before it
     * falls back to the display name field.
     */
    public String getLdapDepartmentField() { return ldapDepartmentField; }
    public void setLdapDepartmentField(String ldapDepartmentField) { this.ldapDepartmentField = ldapDepartmentField; }
    /**
     * Attribute name that LdapEntrySorter uses as its last sort key for every option, so changing
     * it changes the order of all directory lists.
     */
    public String getLdapDisplayNameField() { return ldapDisplayNameField; }
    public void setLdapDisplayNameField(String ldapDisplayNameField) { this.ldapDisplayNameField = ldapDisplayNameField; }
    public String getLdapFirstNameField() { return ldapFirstNameField; }
    public void setLdapFirstNameField(String ldapFirstNameField) { this.ldapFirstNameField = ldapFirstNameField; }
    public String getLdapLastNameField() { return ldapLastNameField; }
    public void setLdapLastNameField(String ldapLastNameField) { this.ldapLastNameField = ldapLastNameField; }
    public String getLdapMailField() { return ldapMailField; }
    public void setLdapMailField(String ldapMailField) { this.ldapMailField = ldapMailField; }
    public String getLdapMiddleNameField() { return ldapMiddleNameField; }
    public void setLdapMiddleNameField(String ldapMiddleNameField) { this.ldapMiddleNameField = ldapMiddleNameField; }
    public String getLdapMobileNumberField() { return ldapMobileNumberField; }
    public void setLdapMobileNumberField(String ldapMobileNumberField) { this.ldapMobileNumberField = ldapMobileNumberField; }
    public String getLdapName() { return ldapName; }
    public void setLdapName(String ldapName) { this.ldapName = ldapName; }
    public String getLdapPassword() { return ldapPassword; }
    public void setLdapPassword(String ldapPassword) { this.ldapPassword = ldapPassword; }
    public String getLdapPhoneNumberField() { return ldapPhoneNumberField; }
    public void setLdapPhoneNumberField(String ldapPhoneNumberField) { this.ldapPhoneNumberField = ldapPhoneNumberField; }
    public String getLdapPhotoField() { return ldapPhotoField; }
    public void setLdapPhotoField(String ldapPhotoField) { this.ldapPhotoField = ldapPhotoField; }
    public String getLdapPresenceIdField() { return ldapPresenceIdField; }
    public void setLdapPresenceIdField(String ldapPresenceIdField) { this.ldapPresenceIdField = ldapPresenceIdField; }
    public String getLdapServer() { return ldapServer; }
    public void setLdapServer(String ldapServer) { this.ldapServer = ldapServer; }
    public String getLdapShortMobileNumberField() { return ldapShortMobileNumberField; }
    public void setLdapShortMobileNumberField(String ldapShortMobileNumberField) { this.ldapShortMobileNumberField = ldapShortMobileNumberField; }
    public String getLdapShortNumberField() { return ldapShortNumberField; }
    public void setLdapShortNumberField(String ldapShortNumberField) { this.ldapShortNumberField = ldapShortNumberField; }
    /**
     * Attribute name that LdapEntrySorter compares first when sorting by Title.
     */
    public String getLdapTitleField() { return ldapTitleField; }
    public void setLdapTitleField(String ldapTitleField) { this.ldapTitleField = ldapTitleField; }
    public String getLdapUniqueIdField() { return ldapUniqueIdField; }
    public void setLdapUniqueIdField(String ldapUniqueIdField) { this.ldapUniqueIdField = ldapUniqueIdField; }
    public String getLdapUserName() { return ldapUserName; }
    public void setLdapUserName(String ldapUserName) { this.ldapUserName = ldapUserName; }
    public String getLicense() { return license; }
    public void setLicense(String license) { this.license = license; }
    public String getLocaleCode() { return localeCode; }
    public void setLocaleCode(String localeCode) { this.localeCode = localeCode; }
    public String getPublicIpServiceUrl() { return publicIpServiceUrl; }
    public void setPublicIpServiceUrl(String publicIpServiceUrl) { this.publicIpServiceUrl = publicIpServiceUrl; }
    public void setRechargeButtonUrl(String rechargeButtonUrl) { this.rechargeButtonUrl = rechargeButtonUrl; }
    public String getRemainingMinutesNumber() { return remainingMinutesNumber; }
    public void setRemainingMinutesNumber(String remainingMinutesNumber) { this.remainingMinutesNumber = remainingMinutesNumber; }
    /**
     * sipRealm, sipRegistrar and sipTransport here are separate fields from Account's fields of
     * the same names. Writing one object does not change the other, so each caller reads whichever
     * object it holds.
     */
    public String getSipRealm() { return sipRealm; }
    public void setSipRealm(String sipRealm) { this.sipRealm = sipRealm; }
    public String getSipRegistrar() { return sipRegistrar; }
    public void setSipRegistrar(String sipRegistrar) { this.sipRegistrar = sipRegistrar; }
    public String getSipTransport() { return sipTransport; }
    public void setSipTransport(String sipTransport) { this.sipTransport = sipTransport; }
    public String getTestCallNumber() { return testCallNumber; }
    public void setTestCallNumber(String testCallNumber) { this.testCallNumber = testCallNumber; }
    public String getTsmTunelIp() { return tsmTunelIp; }
    public void setTsmTunelIp(String tsmTunelIp) { this.tsmTunelIp = tsmTunelIp; }
    public String getTsmTunelServerIp() { return tsmTunelServerIp; }
    public void setTsmTunelServerIp(String tsmTunelServerIp) { this.tsmTunelServerIp = tsmTunelServerIp; }
    public String getTsmTunelTransportType() { return tsmTunelTransportType; }
    public void setTsmTunelTransportType(String tsmTunelTransportType) { this.tsmTunelTransportType = tsmTunelTransportType; }
    /**
     * The portal URLs are held apart from wpAccessEnabled. A URL can be set while access stays
     * false, because no setter checks another field.
     */
    public String getWpAuthUrl() { return wpAuthUrl; }
    public void setWpAuthUrl(String wpAuthUrl) { this.wpAuthUrl = wpAuthUrl; }
    public String getWpLoginUrl() { return wpLoginUrl; }
    public void setWpLoginUrl(String wpLoginUrl) { this.wpLoginUrl = wpLoginUrl; }
    /**
     * Stays 0 until set. The value is stored as given, with no check against how many accounts
     * exist.
     */
    public int getActiveSipAccount() { return activeSipAccount; }
    public void setActiveSipAccount(int activeSipAccount) { this.activeSipAccount = activeSipAccount; }
    public int getDmsErrorCode() { return dmsErrorCode; }
    public void setDmsErrorCode(int dmsErrorCode) { this.dmsErrorCode = dmsErrorCode; }
    public int getFavoritesLimit() { return favoritesLimit; }
    public void setFavoritesLimit(int favoritesLimit) { this.favoritesLimit = favoritesLimit; }
    /**
     * Starts at 0 like the other counts. This class does not interpret it, so a caller must handle
     * 0.
     */
    public int getLdapMaxHits() { return ldapMaxHits; }
    public void setLdapMaxHits(int ldapMaxHits) { this.ldapMaxHits = ldapMaxHits; }
    /**
     * Stays 0 until provisioning sets it; no port check happens here.
     */
    public int getLdapPort() { return ldapPort; }
    public void setLdapPort(int ldapPort) { this.ldapPort = ldapPort; }
    public int getSipRegistrarPort() { return sipRegistrarPort; }
    public void setSipRegistrarPort(int sipRegistrarPort) { this.sipRegistrarPort = sipRegistrarPort; }
    public int getSipRegistrationTimeout() { return sipRegistrationTimeout; }
    public void setSipRegistrationTimeout(int sipRegistrationTimeout) { this.sipRegistrationTimeout = sipRegistrationTimeout; }
    public int getTsmTunelPort() { return tsmTunelPort; }
    public void setTsmTunelPort(int tsmTunelPort) { this.tsmTunelPort = tsmTunelPort; }
    public int getTsmTunelRedundancy() { return tsmTunelRedundancy; }
    public void setTsmTunelRedundancy(int tsmTunelRedundancy) { this.tsmTunelRedundancy = tsmTunelRedundancy; }
    public void setAppUpgradeMandatory(boolean appUpgradeMandatory) { this.appUpgradeMandatory = appUpgradeMandatory; }
    public void setHdModeEnabled(boolean hdModeEnabled) { this.hdModeEnabled = hdModeEnabled; }
    public void setLdapSecure(boolean ldapSecure) { this.ldapSecure = ldapSecure; }
    public boolean isMobileAllowed() { return mobileAllowed; }
    public void setMobileAllowed(boolean mobileAllowed) { this.mobileAllowed = mobileAllowed; }
    public void setNetworkUse3G(boolean networkUse3G) { this.networkUse3G = networkUse3G; }
    /**
     * Starts as false whatever testCallNumber holds; the two are set independently, and nothing
     * here ties one to the other.
     */
    public boolean isTestCallEnabled() { return testCallEnabled; }
    public void setTestCallEnabled(boolean testCallEnabled) { this.testCallEnabled = testCallEnabled; }
    public boolean isTsmTunelEnabled() { return tsmTunelEnabled; }
    public void setTsmTunelEnabled(boolean tsmTunelEnabled) { this.tsmTunelEnabled = tsmTunelEnabled; }
    /**
     * Starts as false, so portal access reads as off until provisioning sets it.
     */
    public boolean isWpAccessEnabled() { return wpAccessEnabled; }
    public void setWpAccessEnabled(boolean wpAccessEnabled) { this.wpAccessEnabled = wpAccessEnabled; }
}
