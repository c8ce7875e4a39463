/*
 * Robolectric tests that sign in as alice (or as plain) and drive the Settings and Help screens
 * opened from the sliding menu. They check the status-notification toggle, the screen-off timeout,
 * the web-portal link, the language switch, and the help list's rows and actions, and they check
 * what the plain user sees instead. Each test starts a logged-in MainActivity through
 * AppTestSupport and keeps it in the main field for the helpers. tearDown stops the app's services
 * and restores English as the default locale, so a test that switches language cannot affect the
 * next one.
 */
package si.evberen.sip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.fragments.HelpScreenFragment.HelpItems;
import si.evberen.sip.client.fragments.SlidingMenuFragment.MenuItems;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.util.MyLocale;

/** Settings and help from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
    /**
     * Set at the start of each test; the helpers below read it without a null check.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        AppTestSupport.stopServices();
        Locale.setDefault(Locale.ENGLISH);
    }

    /**
     * Counts the notifications the shadow NotificationManager holds, so the settings test can
     * watch the status notification appear and go.
     */
    private int appNotifications() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Waits with peekNextStartedActivity, which leaves the intent queued, and only then takes the
     * intent off the queue, so the next call sees only later starts.
     */
    private Intent nextStarted() {
        AppTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void settings() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        View view = ServicesTest.open(main, MenuItems.Settings).getView();

        // Some notification must be showing before the toggle; unchecking must remove exactly one,
        // and checking again must restore the first count.
        int shown = appNotifications();
        assertTrue(shown > 0);
        view.findViewById(R.id.status_notification_checkbox).performClick();
        assertFalse(EvberenSipClient.isStatusNotificationEnabled());
        assertEquals(shown - 1, appNotifications());
        view.findViewById(R.id.status_notification_checkbox).performClick();
        assertEquals(shown, appNotifications());

        // The view is looked up by the id 120000 itself, and clicking it must store the same value
        // as the system SCREEN_OFF_TIMEOUT; the default of 0 makes a missing setting fail the
        // assertion.
        view.findViewById(120000).performClick();
        assertEquals(120000, Settings.System.getInt(main.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        view.findViewById(R.id.web_portal_settings).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getDataString();
        assertTrue(url, url.matches("https://[^/]+/wp/login\\?t=\\w+&l=en"));
        // asked for again, but settings are left before the token comes: no browser then
        shadowOf(main).clearNextStartedActivities();
        // Asks for a token again, then leaves for Help at once; the wait ends when the latest
        // dialog stops showing, and no browser may then have been started.
        view.findViewById(R.id.web_portal_settings).performClick();
        ServicesTest.open(main, MenuItems.Help);
        assertTrue(AppTestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing())); // the token came
        assertNull(shadowOf(main).getNextStartedActivity());
        view = ServicesTest.open(main, MenuItems.Settings).getView();

        // Choosing Slovenian must change both the stored language code and the locale of the
        // application context's resources once the looper has run.
        view.findViewById(R.id.slovenian).performClick();
        AppTestSupport.idle();
        assertEquals("sl", MyLocale.getCurrentLanguageCode());
        assertEquals("sl", EvberenSipClient.getContext().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void help() {
        main = AppTestSupport.startLoggedIn("alice", "alice-pass");
        // Each row's text is read through the adapter's getView, which covers every row whether or
        // not the ListView has laid it out.
        ListView list = ((ListFragment) ServicesTest.open(main, MenuItems.Help)).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.help_item_text)).getText().toString());
        }
        assertEquals("[Support, FAQ, User guide, Licence agreement (EULA), Offers, Call the call centre, Test call, About]", rows.toString());

        // Position 1 is FAQ in the row list above; after the language is switched to ru, the same
        // click must give a URL ending in .pdf/ru.
        list.performItemClick(null, 1, 1);
        assertEquals("http://www.provider.example/media/library/sip_w10_hmarna_ats.pdf", nextStarted().getDataString());
        MyLocale.setCurrentLanguageCode("ru");
        list.performItemClick(null, 1, 1);
        assertTrue(nextStarted().getDataString().endsWith(".pdf/ru"));

        // Position 5 is the call-centre row; the callSessionId extra must name a session that
        // AVSessionManager still holds, and -1 is the fallback when the extra is missing.
        list.performItemClick(null, 5, 5);
        Intent call = nextStarted();
        assertEquals(CallScreenActivity.class.getName(), call.getComponent().getClassName());
        assertNotNull(AVSessionManager.getSession(call.getLongExtra("callSessionId", -1)));

        // Position 7, About, shows an alert dialog whose about_text must contain
        // BuildConfig.VERSION_NAME.
        list.performItemClick(null, 7, 7);
        TextView about = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.about_text);
        assertTrue(about.getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void withoutProvisionedExtras() {
        // For plain, the portal entry exists but is disabled, the sleep-timeout wrapper is not in
        // the layout, and Help lists six rows instead of alice's eight, with About at position 5.
        main = AppTestSupport.startLoggedIn("plain", "plain-pass");
        View view = ServicesTest.open(main, MenuItems.Settings).getView();
        assertFalse(view.findViewById(R.id.web_portal_settings).isEnabled());
        assertNull(view.findViewById(R.id.sleep_timeout_wrapper));

        Fragment help = ServicesTest.open(main, MenuItems.Help);
        ListView list = ((ListFragment) help).getListView();
        assertEquals(6, list.getCount());
        assertEquals(HelpItems.About, list.getItemAtPosition(5));
    }
}
