/* Stand-in for the doubango NGN library's NgnSipStack: written from this project's callers.
 * One stack per SIP account: its identity and registrar settings, and the event loop that hands the
 * stand-in network's answers to the app as broadcasts on the main thread, as on a device. */
package org.doubango.ngn.sip;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.doubango.ngn.NgnApplication;

public class NgnSipStack {
    private String mImpi;
    private String mImpu;
    private String mPassword;
    private String mRealm;
    private String mProxyHost;
    private int mProxyPort;
    private String mTransport;
    private int mExpires;
    private boolean mStarted;

    public void setConfiguration(String impi, String impu, String password, String realm, String proxyHost,
                                 int proxyPort, String transport, int expires) {
        mImpi = impi;
        mImpu = impu;
        mPassword = password;
        mRealm = realm;
        mProxyHost = proxyHost;
        mProxyPort = proxyPort;
        mTransport = transport;
        mExpires = expires;
    }

    public boolean start() {
        mStarted = true;
        return true;
    }

    public boolean stop() {
        mStarted = false;
        return true;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public String getImpi() {
        return mImpi;
    }

    public String getImpu() {
        return mImpu;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getRealm() {
        return mRealm;
    }

    public String getProxyHost() {
        return mProxyHost;
    }

    public int getProxyPort() {
        return mProxyPort;
    }

    public String getTransport() {
        return mTransport;
    }

    public int getExpires() {
        return mExpires;
    }

    /** Runs the task on the main thread, after what is already queued there. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * Sends the intent from the main thread, after what is already queued there; then queues
     * {@code after} (may be null), so that it runs once the receivers have had the intent.
     */
    public static void broadcast(final Intent intent, final Runnable after) {
        post(new Runnable() {
            @Override
            public void run() {
                NgnApplication.getContext().sendBroadcast(intent);
                if (after != null) {
                    post(after);
                }
            }
        });
    }
}
