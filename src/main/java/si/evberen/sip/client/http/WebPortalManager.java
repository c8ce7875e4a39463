/*
 * Fetches a web-portal login token off the main thread and hands it to an optional delegate.
 * doInBackground reads the general account on each run and sends one request with a Basic header
 * built from the DMS user name and password. It wraps the status and trimmed body in a Response,
 * or returns null after any exception. onPostExecute passes that value to the delegate on the main
 * thread.
 */
package si.evberen.sip.client.http;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.listener.OnTokenLoaded;

/**
 * Asks the provisioned web-portal auth URL for a login token with the user's portal credentials
 * (Basic). The delegate gets the status and the body (the token), or null when the request failed.
 */
public class WebPortalManager extends AsyncTask<Void, Void, Response> {

    private static final String TAG = WebPortalManager.class.getCanonicalName();

    private OnTokenLoaded delegate;

    public void setDelegate(OnTokenLoaded delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Response doInBackground(Void... params) {
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        try {
            // Only a connect timeout is set, so reads use the connection's default timeout.
            HttpURLConnection conn = (HttpURLConnection) new URL(generalAccount.getWpAuthUrl()).openConnection();
            String credentials = generalAccount.getDmsUserName() + ":" + generalAccount.getDmsPassword();
            conn.setConnectTimeout(5000);
            // NO_WRAP keeps the encoded credentials on one line, so no line break ends up inside
            // the header value.
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));

            int status = conn.getResponseCode();
            // A non-200 body comes from the error stream, which can be null; the next line then
            // gives null content instead of throwing.
            InputStream is = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            String content = is == null ? null : IOUtils.toString(is, "UTF-8").trim();
            conn.disconnect();
            return new Response(status, content);
        } catch (Exception e) {
            Log.w(TAG, "token request failed: " + e.getMessage(), e);
            // Null, unlike a Response with an error status, means no status was obtained at all.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {
        // If setDelegate was never called before execute, the result is dropped.
        if (delegate != null) {
            delegate.onTokenLoadingFinished(response);
        }
    }
}
