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
import android.view.View;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import farend.FarEnd;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Engine engine = Engine.getInstance();

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
    }

    private String notificationTexts() {
        StringBuilder sb = new StringBuilder();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            sb.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private boolean loginButtonEnabled() {
        return login.findViewById(R.id.saveCredentials).isEnabled();
    }

    @Test
    public void logsInFromTheStartAndStaysRegistered() {
        MainActivity main = AppTestSupport.startLoggedIn("alice", "alice-pass");

        assertFalse(main.isFinishing());
        assertTrue(engine.isRegisteredCollection());
        assertTrue(FarEnd.get().isRegistered("38615551001"));
        assertTrue(notificationTexts().contains(app.getString(R.string.wifi_notification)));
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
        assertEquals("alice", general.getDmsUserName());

        // a lost network drops the binding; back on the network the service registers again
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, false);
        AppTestSupport.idle();
        assertFalse(engine.isRegisteredCollection());
        AppTestSupport.setNetwork(ConnectivityManager.TYPE_WIFI, true);
        assertTrue(idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return engine.isRegisteredCollection();
            }
        }));
        assertTrue(notificationTexts().contains(app.getString(R.string.wifi_notification)));

        // the stopped service unregisters and takes its notifications away
        AppTestSupport.stopServices();
        AppTestSupport.idle();
        assertFalse(FarEnd.get().isRegistered("38615551001"));
        assertEquals("", notificationTexts());
    }

    @Test
    public void failedLoginsShowTheirAlertAndFreeTheButton() {
        startLoginScreen();

        signIn("", "alice-pass");
        assertTrue(texts(login).contains(app.getString(R.string.credentialsmissing_toast)));
        assertTrue(loginButtonEnabled());

        signIn("alice", "wrong");
        assertTrue(texts(login).contains(app.getString(R.string.credentialswrong_dialog)));
        assertTrue(loginButtonEnabled());

        signIn("blocked", "blocked-pass");
        assertTrue(texts(login).contains("Your account is suspended. Please contact customer support."));
        assertTrue(loginButtonEnabled());

        // the registrar refuses the provisioned SIP password: its answer reaches the screen
        signIn("badsip", "badsip-pass");
        assertTrue(texts(login), texts(login).contains("Unauthorized"));
        assertTrue(loginButtonEnabled());
        assertFalse(login.isFinishing());
        assertFalse(engine.isRegisteredCollection());
    }

    private AlertDialog chooser() {
        return (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("")).getDialog();
    }

    @Test
    public void twoAccountsLetTheUserChooseTheOneToRegister() {
        startLoginScreen();
        signIn("bob", "bob-pass");
        chooser().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle();
        assertTrue(loginButtonEnabled());
        assertFalse(FarEnd.get().isRegistered("38615551002"));

        signIn("bob", "bob-pass");
        chooser().getListView().performItemClick(null, 1, 1);
        chooser().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });

        assertTrue(login.isFinishing());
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
        GeneralAccount general = EvberenSipClient.getGeneralAccountPreferences();
        assertEquals("127.0.0.1", general.getTsmTunelIp());
        assertEquals("127.0.0.1", EvberenSipClient.getAllAccountPreferences().get(0).getSipRegistrar());
        assertTrue(FarEnd.get().isRegistered("38615551003"));
    }

    @Test
    public void transportErrorRetriesOnceOverTheOtherTransport() {
        startLoginScreen();
        signIn("udp", "udp-pass");

        assertTrue(texts(login), login.isFinishing());
        assertEquals("TCP", EvberenSipClient.getAllAccountPreferences().get(0).getSipTransport());
        assertEquals("TCP", EvberenSipClient.getGeneralAccountPreferences().getSipTransport());
        assertTrue(FarEnd.get().isRegistered("38615551005"));
    }

    @Test
    public void linksFollowTheBuildSettings() {
        startLoginScreen();
        View register = login.findViewById(R.id.register);
        assertFalse(register.isEnabled()); // no register URL in this build

        login.findViewById(R.id.forgotten_password).performClick();
        Intent browse = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(BuildConfig.FORGOTTEN_PASSWORD_URL, browse.getDataString());

        login.findViewById(R.id.information_button).performClick();
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(app.getString(R.string.login_screen_information_help).substring(0, 20)));
    }
}
