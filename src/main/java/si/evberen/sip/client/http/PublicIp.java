package si.evberen.sip.client.http;

import android.os.AsyncTask;

import si.evberen.sip.client.listener.OnFindPublicIpListener;

/**
 * Looks the public IP up in the background and hands it (or null) to the listener on the main
 * thread.
 */
public class PublicIp extends AsyncTask<Void, Void, String> {
    private final OnFindPublicIpListener listener;

    public PublicIp(OnFindPublicIpListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        return new SyncPublicIp().obtainPublicIp();
    }

    @Override
    protected void onPostExecute(String ip) {
        listener.found(ip);
    }
}
