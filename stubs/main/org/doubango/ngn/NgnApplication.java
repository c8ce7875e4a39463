/* Stand-in for the doubango NGN library's NgnApplication: written from this project's callers. */
package org.doubango.ngn;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

public class NgnApplication extends Application {
    private static NgnApplication sInstance;

    public NgnApplication() {
        sInstance = this;
    }

    /** The running application, also when its class does not extend this one. */
    public static Context getContext() {
        return sInstance != null ? sInstance : ActivityThread.currentApplication();
    }

    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
