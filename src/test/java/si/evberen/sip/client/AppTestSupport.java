package si.evberen.sip.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.net.ConnectivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import si.evberen.sip.client.activities.MainActivity;
import standins.StandIns;

/**
 * The device around the app for tests: the stand-ins, a Wi-Fi network, services the app starts
 * and stops, and the way through the login screen.
 */
public final class AppTestSupport {
    /** Services the app started, by class, as a device runs them. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /** The launcher activity of the last start and the login screen it opened. */
    public static MainActivity main;
    public static LoginScreenActivity login;
    private static ShadowActivity.IntentForResult loginRequest;

    private AppTestSupport() {
    }

    /** The stand-ins and a device on Wi-Fi (the active network and its sticky broadcast). */
    public static void startDevice() {
        stopServices();
        Engine.getInstance().stop();
        StandIns.start();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
    }

    /** Makes the active network of the given type (dis)connected and broadcasts the change. */
    public static void setNetwork(int type, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** Starts the device and the launcher; returns the login screen the launcher opens. */
    public static LoginScreenActivity startLoginScreen() {
        startDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        loginRequest = shadowOf(main).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(LoginScreenActivity.class, loginRequest.intent).setup().get();
        idle();
        return login;
    }

    /** Types the credentials, taps sign in and waits until the screen closes or shows an alert. */
    public static void signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        final Button button = (Button) login.findViewById(R.id.saveCredentials);
        button.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing() || button.isEnabled() || login.getSupportFragmentManager().findFragmentByTag("") != null;
            }
        });
    }

    /** Hands the login screen's result to the launcher, as the system does when it closes. */
    public static void returnToMain() {
        ShadowActivity shadow = shadowOf(login);
        shadowOf(main).receiveResult(loginRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** From the app's start: logs in through the login screen and is back on the main screen, registered. */
    public static MainActivity startLoggedIn(String user, String password) {
        startLoginScreen();
        signIn(user, password);
        if (!login.isFinishing()) {
            throw new AssertionError("login of " + user + " did not finish: " + texts(login));
        }
        returnToMain();
        return main;
    }

    /**
     * Runs the main looper, starts and stops the services the app asked for, and waits for
     * background work until nothing new has come for a while.
     */
    public static void idle() {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 6 && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            boolean busy = !looper.isIdle() | followServices();
            if (busy) {
                looper.idle();
                quiet = 0;
            } else {
                quiet++;
                sleep(25);
            }
        }
    }

    /** idle() until the condition holds (at most 15 s). */
    public static boolean idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                idle();
                sleep(25);
            }
            idle();
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates the services the app started (once) and delivers each start; destroys those it stopped. */
    private static boolean followServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 0);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                any = true;
                controller.destroy();
            }
        }
        return any;
    }

    /** Destroys the services still running (e.g. from an earlier test). */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : type.cast(controller.get());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Every text shown in the activity's window (croutons included). */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
