/*
 * Drives the app inside Robolectric as a device would. startLoginScreen resets static singletons
 * and running services, connects Wi-Fi, and builds the main activity plus the login screen it
 * requests; signIn and returnToMain then complete the login, and startLoggedIn chains all three.
 * idle pumps the main looper and, through followServices, creates, starts and destroys the
 * services the app asks for, keeping their controllers in a static map that stopServices empties.
 * main, login and the pending login request are static, so every helper acts on the screens from
 * the latest startLoginScreen call.
 */
package si.evberen.sip.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.MyPublicationSession;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.Ussd;
import standins.StandIns;

/** The device around the app in tests: stand-ins, Wi-Fi, the services the app starts, the login screen. */
public final class AppTestSupport {
    /**
     * Keyed by the service's class name. An entry exists from a service's first start until it is
     * stopped or stopServices runs.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    public static MainActivity main;
    public static LoginScreenActivity login;
    /**
     * The for-result request the main activity made for the login screen; returnToMain answers it
     * with this same intent.
     */
    private static ShadowActivity.IntentForResult loginRequest;

    private AppTestSupport() {
    }

    /** Makes the active network of the given type (dis)connected and sends its sticky broadcast. */
    public static void setNetwork(int type, boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Sets the info's type name field to the name ConnectivityManager gives for the type, so
        // code reading getTypeName sees it.
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // A sticky broadcast also reaches receivers that register after it was sent, such as those
        // of the activity built next.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    /** Stand-ins and Wi-Fi, then the launcher; returns the login screen the launcher opens. */
    public static LoginScreenActivity startLoginScreen() {
        // Order matters. Singletons and services left by the previous test go first and the engine
        // is stopped, so the new main activity starts everything over with the network already up.
        freshProcess();
        stopServices();
        Engine.getInstance().stop();
        StandIns.start();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The main activity asks for the login screen for a result. Its intent both builds the
        // login activity and later carries the result back.
        loginRequest = shadowOf(main).getNextStartedActivityForResult();
        login = Robolectric.buildActivity(LoginScreenActivity.class, loginRequest.intent).setup().get();
        idle();
        return login;
    }

    /** Static state lives as long as the process, and earlier tests' activities are never destroyed: start afresh. */
    static void freshProcess() {
        // Each static field is set to null by its name, so no object from an earlier test stays
        // reachable through it. A renamed field makes ReflectionHelpers throw.
        ReflectionHelpers.setStaticField(Presence.class, "instance", null);
        ReflectionHelpers.setStaticField(PresenceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MySubscriptionSession.class, "mySubscriptionSessionInstance", null);
        ReflectionHelpers.setStaticField(MyPublicationSession.class, "myPublicationSessionInstance", null);
        ReflectionHelpers.setStaticField(LdapScreenFragment.class, "ldapScreen", null);
        ReflectionHelpers.setStaticField(LdapMain.class, "instance", null);
        ReflectionHelpers.setStaticField(FeatureCodesSettings.class, "instance", null);
        Ussd.getInstance().resetState();
        // The resolver is shared and is filled by StringUtils.makeAliases, so without clearing it
        // one test's aliases would carry into the next.
        MainService.phoneNumberResolver.clear();
    }

    /** Types the credentials, taps sign in, waits until the screen closes, asks for a choice or frees the button. */
    public static void signIn(String user, String password) {
        ((EditText) login.findViewById(R.id.editUsername)).setText(user);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        final View button = login.findViewById(R.id.saveCredentials);
        button.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waiting stops on success (the screen finishes), on failure (the button is
                // enabled again), or when a fragment is found under the looked-up tag. idleUntil's
                // false after its timeout is ignored, so callers check the outcome themselves.
                return login.isFinishing() || button.isEnabled() || login.getSupportFragmentManager().findFragmentByTag("") != null;
            }
        });
    }

    /** Hands the login screen's result to the launcher. */
    public static void returnToMain() {
        ShadowActivity shadow = shadowOf(login);
        // receiveResult is given the original request intent so the main activity gets the result
        // under the request code it used.
        shadowOf(main).receiveResult(loginRequest.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** From the app's start through the login screen: registered and back on the main screen. */
    public static MainActivity startLoggedIn(String user, String password) {
        startLoginScreen();
        signIn(user, password);
        if (!login.isFinishing()) {
            // The visible texts of the login screen, including any error notice, go into the
            // failure message.
            throw new AssertionError("login of " + user + " did not finish: " + texts(login));
        }
        returnToMain();
        return main;
    }

    /** Runs the main looper and the services the app starts/stops until nothing new comes for ~150 ms (max 10 s). */
    public static void idle() {
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 6 && System.currentTimeMillis() < end; ) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // The non-short-circuit | runs followServices on every pass even while the looper has
            // work. With ||, service starts posted by pending messages would be skipped on that
            // pass.
            if (!looper.isIdle() | followServices()) {
                looper.idle();
                quiet = 0;
            } else {
                // Six quiet passes 25 ms apart (about 150 ms) end the loop. Any work resets the
                // count to 0, and the 10 s deadline ends the loop regardless.
                quiet++;
                sleep(25);
            }
        }
    }

    /** idle() until the condition holds (max 15 s). */
    public static boolean idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before each idle, so one that is already true returns at
            // once after a single final idle.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // Returns false instead of throwing, which leaves the assertion to the caller.
                    return false;
                }
                idle();
                sleep(25);
            }
        } catch (Exception e) {
            // An exception thrown by the condition fails the test as an AssertionError.
            throw new AssertionError(e);
        }
        idle();
        return true;
    }

    /** As a device: a started service is created once and gets each start; a stopped one is destroyed. */
    @SuppressWarnings("unchecked")
    private static boolean followServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean any = false;
        // any becomes true only after the loop body has handled at least one start.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // The first start creates the service from its class name, and later starts
                    // reuse its controller. Two starts of one service therefore give one onCreate
                    // and two onStartCommand calls.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Every start is delivered with flags 0 and start id 0.
            controller.withIntent(intent).startCommand(0, 0);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            // A stop for a service never started here is dropped and does not count as activity.
            if (controller != null) {
                controller.destroy();
                any = true;
            }
        }
        return any;
    }

    /** Destroys the services still running (call it in @After: MainService re-registers every 5 s). */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Returns null when that service is not running.
        return controller == null ? null : type.cast(controller.get());
    }

    /** Every text shown in the activity's window (croutons included). */
    public static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // Starting at the decor view also reaches views laid over the content, which is where
        // croutons appear.
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // EditTexts and buttons are TextViews too, so typed text and labels appear, one per
            // line.
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost.
            Thread.currentThread().interrupt();
        }
    }
}
