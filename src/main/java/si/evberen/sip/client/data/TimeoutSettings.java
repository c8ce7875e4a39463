/*
 * Reads and writes the system screen-off timeout through the application context's content
 * resolver, and gives the settings screen a fixed list of choices from 15 seconds to 30 minutes,
 * all in milliseconds.
 */
package si.evberen.sip.client.data;

import android.provider.Settings;

import java.util.Arrays;
import java.util.List;

import si.evberen.sip.client.EvberenSipClient;

/**
 * The device's sleep (screen off) timeout in milliseconds, read and written through the system
 * settings, with the choices the settings screen offers.
 */
public class TimeoutSettings {

    /**
     * Returned by getSystemTimeout when the system setting has never been written: 30 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 30 * 1000;
    private static final List<Integer> DEFAULT_TIMEOUTS = Arrays.asList(15 * 1000, 30 * 1000, 60 * 1000,
            2 * 60 * 1000, 5 * 60 * 1000, 10 * 60 * 1000, 30 * 60 * 1000);

    private static TimeoutSettings instance;

    /**
     * Created on the first call and returned by every later one; the object holds no state, so
     * each read goes to the system setting.
     */
    public static TimeoutSettings getInstance() {
        if (instance == null) {
            instance = new TimeoutSettings();
        }
        return instance;
    }

    public List<Integer> getDefaultTimeouts() {
        return DEFAULT_TIMEOUTS;
    }

    public int getSystemTimeout() {
        return Settings.System.getInt(EvberenSipClient.getContext().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setSystemTimeout(int timeout) {
        Settings.System.putInt(EvberenSipClient.getContext().getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, timeout);
    }
}
