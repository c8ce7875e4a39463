/* Stand-in for the doubango NGN library's NgnSipStack: written from this project's callers.
 * One per SIP account: its identity, and the event loop handing the stand-in network's answers to
 * the app as broadcasts on the main thread, as on a device. */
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
    private String mTransport;
    private boolean mStarted;

    /** The registrar is the stand-in network whatever its host and port. */
    public void setConfiguration(String impi, String impu, String password, String realm, String transport) {
        mImpi = impi;
        mImpu = impu;
        mPassword = password;
        mRealm = realm;
        mTransport = transport;
    }

    public boolean start() {
        return mStarted = true;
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

    public String getTransport() {
        return mTransport;
    }

    /** Runs the task on the main thread after what is queued there. */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Sends the intent from the main thread, then queues after (may be null) behind its delivery. */
    public static void broadcast(final Intent intent, final Runnable after) {
        post(() -> {
            NgnApplication.getContext().sendBroadcast(intent);
            if (after != null) {
                post(after);
            }
        });
    }
}
