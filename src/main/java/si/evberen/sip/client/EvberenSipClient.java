/*
 * Application class that keeps the application context and a typeface in static fields at
 * creation, so its static helpers work from anywhere once onCreate has run. Accounts and the
 * general settings are Java-serialized, base64-encoded and kept as strings in a private
 * preferences file, each under a tag; accounts sit under consecutive numbered tags read in order.
 * Switches and the provisioning address live in the default shared preferences instead. Display
 * names come from phone contacts first, then from MainService caches that a background directory
 * lookup fills, and avatars are decoded from base64 image data held in those caches.
 */
package si.evberen.sip.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.doubango.ngn.NgnApplication;

import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.util.StringUtils;

/**
 * The application: stored accounts and settings, locale, typeface and device helpers.
 */
public class EvberenSipClient extends NgnApplication {
    private static final String TAG = EvberenSipClient.class.getCanonicalName();
    private static final String ACCOUNTS_PREFERENCES = "accounts";
    private static final String IDMS_SERVER_ADDRESS = "idms_server_address";
    private static final String STATUS_NOTIFICATION = "status_notification";
    private static final String DO_NOT_DISTURB = "do_not_disturb";

    public static int SIP_ACCOUNT_SELECTED = 0;
    public static boolean isAppVisible = false;
    /**
     * Starting sort order for directory results; being a public static field, any code may change
     * it.
     */
    public static LdapSortOptions sortOptions = LdapSortOptions.Alphabetically;

    /**
     * Set in onCreate; every static helper that reads it throws a NullPointerException if called
     * before that.
     */
    private static Context context;
    private static Typeface typeface;
    private static PowerManager.WakeLock powerLock;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Made once and shared by every setTypeface call.
        typeface = Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Context getContext() {
        return context;
    }

    public static String getApplicationName() {
        return context.getString(R.string.app_name);
    }

    /** The iDMS provisioning address: the setting, or the built-in address. */
    public static String getIdmsServerAddress() {
        // When the setting was never saved, the build-time address is returned.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(IDMS_SERVER_ADDRESS, BuildConfig.IDMS_URL);
    }

    // ---- stored accounts ----

    private static SharedPreferences getAccountsPreferences() {
        // A separate private file, kept apart from the default preferences that hold the switches.
        return context.getSharedPreferences(ACCOUNTS_PREFERENCES, Context.MODE_PRIVATE);
    }

    private static Object readObject(String tag) {
        // A missing tag gives null without touching any stream.
        String value = getAccountsPreferences().getString(tag, null);
        if (value == null) {
            return null;
        }
        try {
            // The reverse of writeObject: base64-decode, then deserialize; bad base64, changed
            // classes or damaged data are all logged and treated as absent.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + tag + ": " + e.getMessage());
            return null;
        }
    }

    private static void writeObject(String tag, Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            // commit writes synchronously; if serialization fails it is logged and the earlier
            // stored value stays.
            getAccountsPreferences().edit().putString(tag, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            Log.w(TAG, "Cannot save " + tag + ": " + e.getMessage());
        }
    }

    public static GeneralAccount getGeneralAccountPreferences() {
        // The default record is tag 1, the same tag Engine reads the active account index from.
        return getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
    }

    public static GeneralAccount getGeneralAccountPreferences(String tag) {
        GeneralAccount generalAccount = (GeneralAccount) readObject(tag);
        // A missing or unreadable record yields a new GeneralAccount with its defaults, so callers
        // never get null.
        return generalAccount != null ? generalAccount : new GeneralAccount();
    }

    public static void saveGeneralAccountPreferences(GeneralAccount generalAccount, String tag) {
        writeObject(tag, generalAccount);
    }

    public static void deleteAccountPreferences(String tag) {
        // Removes only that tag; accounts under higher tags keep their numbers.
        getAccountsPreferences().edit().remove(tag).commit();
    }

    /** The accounts stored under the tags 0, 1, ... in order. */
    public static List<Account> getAllAccountPreferences() {
        List<Account> accounts = new ArrayList<Account>();
        // Tags 0, 1, 2 and so on are read until the first missing one: with tags 0, 1 and 3
        // stored, two accounts come back. A stored entry that cannot be read is added as null.
        for (int i = 0; getAccountsPreferences().contains(Account.getPreferencesTag(i)); i++) {
            accounts.add((Account) readObject(Account.getPreferencesTag(i)));
        }
        return accounts;
    }

    public static void saveAllAccountPreferences(List<Account> accounts) {
        for (int i = 0; i < accounts.size(); i++) {
            // Writes tags 0 to size-1 only; entries already stored under higher tags are left as
            // they are.
            writeObject(Account.getPreferencesTag(i), accounts.get(i));
        }
    }

    public static Account getActiveSipAccount() {
        // The active index from the general account selects from the stored list and must lie
        // within it.
        return getAllAccountPreferences().get(getGeneralAccountPreferences().getActiveSipAccount());
    }

    public static boolean isAccountPbxEnabled() {
        return getActiveSipAccount().isPbxEnabled();
    }

    public static boolean isAccountRcsEnabled() {
        return getActiveSipAccount().isRcsEnabled();
    }

    // ---- switches ----

    public static boolean isDoNotDisturbEnabled() {
        // Off unless saved otherwise.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DO_NOT_DISTURB, false);
    }

    public static void saveDoNotDisturbSwitch(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(DO_NOT_DISTURB, enabled).commit();
    }

    public static boolean isStatusNotificationEnabled() {
        // On unless saved otherwise; Engine reads it before showing the registration notice.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(STATUS_NOTIFICATION, true);
    }

    public static void saveStatusNotificationSwitch(boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(STATUS_NOTIFICATION, enabled).commit();
    }

    // ---- locale and typeface ----

    /** Applies the language code (MyLocale stores it) to the app; restart recreates the activity. */
    public static void setLocale(FragmentActivity activity, String localeCode, boolean restart) {
        // The default locale is set for the whole process as well as for resources.
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);
        // Both the activity's and the application's resources are updated, so strings loaded
        // through either context follow the new language.
        for (Resources resources : new Resources[] { activity.getResources(), context.getResources() }) {
            // The configuration is copied so the live one is not changed before
            // updateConfiguration applies it.
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        if (restart) {
            // Recreating reloads the activity's views with the updated resources.
            activity.recreate();
        }
    }

    public static void setTypeface(View view) {
        // Views that are not TextViews are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
    }

    // ---- device ----

    public static String getUniqueDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getWifiMacAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo().getMacAddress();
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void acquirePowerLock() {
        // The wake lock is created once and reused; a partial lock keeps the CPU running while the
        // screen may turn off.
        if (powerLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            powerLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        // The isHeld check keeps acquisitions from stacking, so a single releasePowerLock frees
        // it.
        if (!powerLock.isHeld()) {
            powerLock.acquire();
        }
    }

    public static void releasePowerLock() {
        // Does nothing when the lock was never created or is not held.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }

    private static Vibrator getVibrator() {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static void vibrateNotification() {
        // One vibration of 300 ms.
        getVibrator().vibrate(300);
    }

    /** Vibrates in a ringing pattern until vibrateOff. */
    public static void vibrateOn() {
        // Pattern: no delay, 1000 ms on, 1000 ms off; repeat index 0 loops the whole pattern until
        // cancel.
        getVibrator().vibrate(new long[] { 0, 1000, 1000 }, 0);
    }

    public static void vibrateOff() {
        getVibrator().cancel();
    }

    // ---- contacts, names and avatars ----

    public static boolean isFragmentActive(Fragment fragment) {
        // True only while attached to its activity and not being detached or removed.
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && !fragment.isRemoving();
    }

    /** Id of the phone contact holding this number, or null. */
    public static String getContactId(String number) {
        Cursor cursor = queryPhoneLookup(number, ContactsContract.PhoneLookup._ID);
        String id = null;
        // An empty number or a failed query gives no cursor and so a null id.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first matching contact is used.
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }

    /** The phone contact's name, else the name resolved from the directory, else the number. */
    public static String resolveDisplayNameByNumber(String number) {
        Cursor cursor = queryPhoneLookup(number, ContactsContract.PhoneLookup.DISPLAY_NAME);
        String name = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // The directory cache is consulted only when the phone contacts gave no name.
        if (name == null && number != null) {
            name = MainService.phoneNumberResolver.get(number);
        }
        // Falls back to the number itself, so a null number comes back as null.
        return name != null ? name : number;
    }

    private static Cursor queryPhoneLookup(String number, String column) {
        // An empty number skips the query; any exception from the provider is turned into null,
        // which callers treat as no match.
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            // The number is encoded as a path segment of the lookup URI.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            return context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Shows the number at once, then the directory name for it when the lookup finds one. */
    public static void queryLdapForDisplayName(final FragmentActivity activity, final String number, final TextView textView) {
        // Set on the calling thread first, so the view shows the number at once.
        textView.setText(number);
        // The directory lookup runs off the main thread, one new thread per call.
        new Thread() {
            @Override
            public void run() {
                GeneralAccount generalAccount = getGeneralAccountPreferences();
                Filter filter = LdapMain.createLdapFilter(number, LdapMain.SEARCH_BY_PHONE_NUMBER);
                // Every failure step returns quietly, leaving the number shown.
                if (filter == null) {
                    return;
                }
                SearchResult result = LdapMain.getInstance().search(filter, 1, false);
                if (result == null || result.getSearchEntries() == null || result.getSearchEntries().isEmpty()) {
                    return;
                }
                // Only the first returned entry is used.
                SearchResultEntry entry = result.getSearchEntries().get(0);
                final String name = StringUtils.getLdapContactName(entry);
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // The caches are filled before the view update, so later
                // resolveDisplayNameByNumber and setContactAvatar calls find the name and photo
                // without a new lookup.
                MainService.phoneNumberResolver.put(number, name);
                // The photo attribute's name comes from the general settings.
                String photo = entry.getAttributeValue(generalAccount.getLdapPhotoField());
                if (photo != null) {
                    MainService.avatarResolver.put(number, photo);
                }
                // The TextView is changed only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textView.setText(name);
                    }
                });
            }
        }.start();
    }

    public static void setContactAvatar(FragmentActivity activity, String key, ImageView imageView) {
        // A null key or a number with no cached photo gives the default avatar.
        setAvatar(key != null ? MainService.avatarResolver.get(key) : null, imageView);
    }

    /** The avatar is the base64 text of an image (the directory's photo value); none gives the default. */
    public static void setAvatar(String avatar, ImageView imageView) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(avatar)) {
            try {
                byte[] data = Base64.decode(avatar, Base64.DEFAULT);
                // Data that is valid base64 but not an image makes decodeByteArray return null,
                // which also leads to the default avatar.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (IllegalArgumentException e) {
                // Invalid base64 throws IllegalArgumentException and falls back to the default
                // avatar.
                bitmap = null;
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.avatar_48);
        }
    }
}
