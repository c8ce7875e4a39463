/* Stand-in for the doubango NGN library's INgnSipService: written from this project's callers. */
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {
    boolean start();

    boolean stop();

    void setConfiguration(String impi, String impu, String password, String realm, String registrarHost,
                          int registrarPort, String transport, int expires);

    boolean register(Context context);

    boolean unRegister();

    boolean isRegistered();

    NgnSipStack getSipStack();

    String getDefaultIdentity();
}
