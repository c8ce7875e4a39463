/*
 * Tests signing in, from the login screen and from a logged-in start, against FarEnd's registrar.
 * Each user/password pair leads to one outcome: registration, a specific alert, an account
 * chooser, a public-IP lookup or a transport retry. The tests check the login screen's texts and
 * button, the stored account preferences, the Engine's registration state and what FarEnd reports
 * as registered. notifications() turns the posted notifications into text so network and service
 * changes can be compared as strings. tearDown stops the services after each test so no
 * registration carries over.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.evberen.sip.client.AppTestSupport.idleUntil;
import static si.evberen.sip.client.AppTestSupport.login;
import static si.evberen.sip.client.AppTestSupport.signIn;
import static si.evberen.sip.client.AppTestSupport.startLoginScreen;
import static si.evberen.sip.client.AppTestSupport.texts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import farend.FarEnd;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Used for string resources and for the NotificationManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final Engine engine = Engine.getInstance();

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    /**
     * Adds each notification's EXTRA_TEXT followed by a newline. With no notifications the result
     * is empty, which the service-stop check relies on.
     */
    private String notifications() {
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    /**
     * The screen's collected texts also serve as the failure message. The save button must be
     * enabled again after every failed attempt.
     */
    private void assertAlert(String text) {
        assertTrue(texts(login), texts(login).contains(text));
        assertTrue(login.findViewById(R.id.saveCredentials).isEnabled());
    }

    /**
     * The account chooser is a DialogFragment found by its tag. Its AlertDialog gives access to
     * the account list and the buttons.
     */
    private AlertDialog chooser() {
        return (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    @Test
    public void logsInFromTheStartAndStaysRegistered() {
        assertFalse(AppTestSupport.startLoggedIn("alice", "alice-pass").isFinishing());
        // Registration is checked on both sides: the Engine's state and FarEnd's record for
        // alice's number.
        assertTrue(engine.isRegisteredCollection() && FarEnd.get().isRegistered("38615551001"));
        assertTrue(notifications().contains(app.getString(R.string.wifi_notification)));
        assertNotNull(AppTestSupport.service(MainService.class));
        // the app then works with the provisioned data
        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        assertEquals(1, accounts.size());
        assertEquals("38615551001", accounts.get(0).getUserName());
        assertEquals(2, accounts.get(0).getTerminals().size());
        GeneralAccount general = EvberenSipClient.getGeneralAccountPreferences();
        assertEquals("1300", general.getBalanceNumber());
        assertEquals("1301", general.getRemainingMinutesNumber());
        assertEquals(StandIns.ldapPort(), general.getLdapPort());

        // a lost network drops the binding; back on the network MainService registers again
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        AppTestSupport.idle();
        assertFalse(engine.isRegisteredCollection());
        assertFalse(notifications().contains(app.getString(R.string.wifi_notification)));
        assertTrue(notifications().contains(app.getString(R.string.offline)));
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(idleUntil(() -> engine.isRegisteredCollection()));
        assertTrue(notifications().contains(app.getString(R.string.wifi_notification)));

        // the stopped service unregisters and takes its notifications away
        AppTestSupport.stopServices();
        // Stopping the services unregisters the number at FarEnd and removes every notification.
        assertTrue(idleUntil(() -> !FarEnd.get().isRegistered("38615551001")));
        assertEquals("", notifications());
    }

    @Test
    public void failedLoginsShowTheirAlertAndFreeTheButton() {
        startLoginScreen();
        // The failures in order are a missing user name, a wrong password, a suspended account and
        // the registrar's refusal of the SIP password. Each one shows its text and frees the
        // button.
        signIn("", "alice-pass");
        assertAlert(app.getString(R.string.credentialsmissing_toast));
        signIn("alice", "wrong");
        assertAlert(app.getString(R.string.credentialswrong_dialog));
        signIn("blocked", "blocked-pass");
        assertAlert("Your account is suspended. Please contact customer support.");
        // the registrar refuses the provisioned SIP password: its answer reaches the screen
        signIn("badsip", "badsip-pass");
        assertAlert("Unauthorized");
        assertFalse(login.isFinishing() || engine.isRegisteredCollection());
        // a registrar that serves neither UDP nor TCP: after the one retry the button is free again
        ReflectionHelpers.<Properties>getField(FarEnd.get(), "mProps").setProperty("registrar.transports", "TLS");
        signIn("udp", "udp-pass");
        assertTrue(login.findViewById(R.id.saveCredentials).isEnabled());
        // The stored transport is TCP, the one the single retry used.
        assertEquals("TCP", EvberenSipClient.getAllAccountPreferences().get(0).getSipTransport());
    }

    @Test
    public void twoAccountsLetTheUserChooseTheOneToRegister() {
        startLoginScreen();
        signIn("bob", "bob-pass");
        // bob has two accounts, so a chooser opens. Cancelling it frees the button without
        // registering.
        chooser().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(login.findViewById(R.id.saveCredentials).isEnabled());

        signIn("bob", "bob-pass");
        // Choosing position 1 and confirming stores only that account and registers only its
        // number; the other account's number stays unregistered.
        chooser().getListView().performItemClick(null, 1, 1);
        chooser().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(() -> login.isFinishing()));
        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        assertEquals(1, accounts.size());
        assertEquals("38641230002", accounts.get(0).getUserName());
        assertTrue(FarEnd.get().isRegistered("38641230002"));
        assertFalse(FarEnd.get().isRegistered("38615551002"));
    }

    @Test
    public void tsmAccountLooksUpThePublicIpThenRegisters() {
        startLoginScreen();
        signIn("tsm", "tsm-pass");
        assertTrue(texts(login), login.isFinishing());
        // The public IP found for the tsm account is stored both as the tunnel IP and as the
        // account's registrar.
        assertEquals("127.0.0.1", EvberenSipClient.getGeneralAccountPreferences().getTsmTunelIp());
        assertEquals("127.0.0.1", EvberenSipClient.getAllAccountPreferences().get(0).getSipRegistrar());
        assertTrue(FarEnd.get().isRegistered("38615551003"));
    }

    @Test
    public void transportErrorRetriesOnceOverTheOtherTransport() {
        startLoginScreen();
        signIn("udp", "udp-pass");
        assertTrue(texts(login), login.isFinishing());
        // The UDP transport error leads to one retry over TCP, and TCP is then stored in both the
        // account and the general preferences.
        assertEquals("TCP", EvberenSipClient.getAllAccountPreferences().get(0).getSipTransport());
        assertEquals("TCP", EvberenSipClient.getGeneralAccountPreferences().getSipTransport());
        assertTrue(FarEnd.get().isRegistered("38615551005"));
    }

    @Test
    public void linksFollowTheBuildSettings() {
        startLoginScreen();
        // The register button is disabled, the forgotten-password button opens
        // BuildConfig.FORGOTTEN_PASSWORD_URL in a browser intent, and the information button shows
        // the help text in an alert.
        assertFalse(login.findViewById(R.id.register).isEnabled()); // no register URL in this build
        login.findViewById(R.id.forgotten_password).performClick();
        Intent browse = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(BuildConfig.FORGOTTEN_PASSWORD_URL, browse.getDataString());
        login.findViewById(R.id.information_button).performClick();
        assertEquals(app.getString(R.string.login_screen_information_help),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
