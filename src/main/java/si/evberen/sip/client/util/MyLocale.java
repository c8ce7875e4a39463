/*
 * Reads and writes the user's language code in the general account record stored under
 * getPreferencesTag(1). The setter loads that same record, changes the code and saves the record
 * back, so its other settings are kept.
 */
package si.evberen.sip.client.util;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * The language code the user chose, kept with the general account preferences.
 */
public class MyLocale {

    public static String getCurrentLanguageCode() {
        return EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1)).getLocaleCode();
    }

    public static void setCurrentLanguageCode(String code) {
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        generalAccount.setLocaleCode(code);
        EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
    }
}
