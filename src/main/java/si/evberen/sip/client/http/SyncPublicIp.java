package si.evberen.sip.client.http;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * Asks the provisioned public-IP service for this device's public address (the answer's body) and
 * keeps it as the TSM tunnel IP of the general account. Runs on the calling thread.
 */
public class SyncPublicIp {
    private static final String TAG = SyncPublicIp.class.getCanonicalName();

    /** The public IP, or null when the lookup failed. */
    public String obtainPublicIp() {
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        String ip = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(generalAccount.getPublicIpServiceUrl()).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                ip = IOUtils.toString(is, "UTF-8").trim();
                is.close();
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w(TAG, "Public IP lookup failed: " + e.getMessage());
        }
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        generalAccount.setTsmTunelIp(ip);
        EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
        return ip;
    }
}
