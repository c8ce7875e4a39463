package si.evberen.sip.client.listener;

import si.evberen.sip.client.data.Response;

/**
 * Gets the result of WebPortalManager on the main thread.
 */
public interface OnTokenLoaded {

    void onTokenLoadingFinished(Response response);
}
