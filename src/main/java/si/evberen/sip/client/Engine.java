/*
 * Keeps a list of SIP services, one per stored account at matching indexes, and drives
 * registration, calls and messages through the service at a given account index or at the active
 * account's index. start creates the history and sound services and starts every SIP service in
 * the list. sendMultipleRegister configures each service from its account and registers it,
 * rebuilding the list first when its size differs from the account count. Calls and messages build
 * the remote URI from a cleaned number and that account's realm. Every notification goes through
 * one builder under a fixed id per kind, so a new notice of a kind replaces the old one and each
 * cancel method removes only its own kind.
 */
package si.evberen.sip.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnHistoryService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.services.impl.NgnSoundService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.sip.NgnSipStack;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * The SIP engine of the app: one SIP service per account, calls, messages, call history, sounds
 * and the status-bar notifications.
 */
public class Engine {
    /**
     * Channel id that getNotificationManager creates on first use on Android O and newer; builders
     * on those versions post into it.
     */
    private static final String CHANNEL_ID = "evberen_sip";
    /**
     * Fixed ids, one per kind of notice: posting again with the same id replaces the shown notice.
     * showNotification also uses the id as the PendingIntent request code, keeping each kind's
     * intent apart.
     */
    private static final int NOTIF_APP_ID = 1;
    private static final int NOTIF_AVCALL_ID = 2;
    private static final int NOTIF_MISSED_CALL_ID = 3;
    private static final int NOTIF_SMS_ID = 4;

    /**
     * Created lazily by getInstance, which holds the class lock so two threads cannot make two
     * engines.
     */
    private static Engine instance;

    /**
     * Indexed like the list from getAllAccountPreferences: service i belongs to account i, and
     * getSipStack, makeCall and sendMessage all rely on that match.
     */
    private List<INgnSipService> sipServiceCollection = new ArrayList<INgnSipService>();
    private NgnSoundService soundService;
    private NgnHistoryService historyService;
    /**
     * Only reports that start ran and stop has not; registration state is asked of the services
     * themselves.
     */
    private boolean started = false;
    /**
     * Last icon and text given to showAppNotif, kept so enableAppNotification can show the notice
     * again after the status switch is turned back on.
     */
    private int appNotifIcon;
    private String appNotifText;

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    private Context getContext() {
        return NgnApplication.getContext();
    }

    // ---- engine and SIP services ----

    public synchronized boolean start() {
        // Both getters create their service on first call, and the history service is also started
        // there, so both exist before any SIP traffic.
        getHistoryService();
        getSoundService();
        startSipServiceCollection();
        // Always reports success; failures of the individual services are not collected.
        started = true;
        return true;
    }

    public synchronized boolean stop() {
        // Only the SIP services are stopped; the history and sound services stay as they are.
        stopSipStackCollection();
        started = false;
        return true;
    }

    public boolean isStarted() {
        return started;
    }

    public List<INgnSipService> getSipServiceCollection() {
        return sipServiceCollection;
    }

    /**
     * Replaces the list as given; service i must still match stored account i for the index-based
     * methods.
     */
    public void setSipServiceCollection(List<INgnSipService> sipServiceCollection) {
        this.sipServiceCollection = sipServiceCollection;
    }

    public void startSipServiceCollection() {
        for (INgnSipService service : sipServiceCollection) {
            service.start();
        }
    }

    public void stopSipStackCollection() {
        for (INgnSipService service : sipServiceCollection) {
            service.stop();
        }
    }

    /**
     * Registers every stored account through its SIP service (one service per account, made when
     * the collection does not match the accounts). False when there is no account or a register
     * could not be sent.
     */
    public synchronized boolean sendMultipleRegister() {
        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        if (accounts.isEmpty()) {
            return false;
        }
        // A size mismatch throws away the old services and makes new unconfigured ones; when the
        // count already matches, the existing services are reused and only reconfigured. For
        // example, two services and three accounts give three new services.
        if (sipServiceCollection.size() != accounts.size()) {
            sipServiceCollection = new ArrayList<INgnSipService>();
            for (int i = 0; i < accounts.size(); i++) {
                sipServiceCollection.add(new NgnSipService());
            }
        }
        boolean ok = true;
        // Every account is tried even after a failure; &= keeps the result false once any register
        // fails, so results true, false, true give false.
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            INgnSipService service = sipServiceCollection.get(i);
            // The public identity is built from the account's user name and realm, while
            // authentication uses the separate SIP user name and password.
            service.setConfiguration(account.getSipUserName(), makeImpu(account), account.getSipPassword(),
                    account.getSipRealm(), account.getSipRegistrar(), account.getSipRegistrarPort(),
                    account.getSipTransport(), account.getSipRegistrationTimeout());
            service.start();
            ok &= service.register(getContext());
        }
        return ok;
    }

    public synchronized boolean sendMultipleUnRegister() {
        boolean ok = true;
        for (INgnSipService service : sipServiceCollection) {
            // Every service is asked to unregister even after a failure; any failure makes the
            // result false, and an empty list gives true.
            ok &= service.unRegister();
        }
        return ok;
    }

    /** True when every SIP service is registered. */
    public boolean isRegisteredCollection() {
        // An empty list counts as not registered, so having no accounts never reads as all
        // registered.
        if (sipServiceCollection.isEmpty()) {
            return false;
        }
        for (INgnSipService service : sipServiceCollection) {
            if (!service.isRegistered()) {
                return false;
            }
        }
        return true;
    }

    private static String makeImpu(Account account) {
        return "sip:" + account.getUserName() + "@" + account.getSipRealm();
    }

    private static int getActiveAccountIndex() {
        // The active account index is read from the general account stored under tag 1, the same
        // record getGeneralAccountPreferences() reads.
        return EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1)).getActiveSipAccount();
    }

    /** The SIP stack of the active account. */
    public NgnSipStack getSipStack() {
        // Needs a service at the active index, which exists once sendMultipleRegister has built
        // the list for the stored accounts.
        return sipServiceCollection.get(getActiveAccountIndex()).getSipStack();
    }

    /** The public identity of the active account. */
    public String getImpu() {
        return makeImpu(EvberenSipClient.getActiveSipAccount());
    }

    /** The identity the feature server knows the active account by. */
    public String getDisplayName() {
        return getImpu();
    }

    public boolean checkConnectivity() {
        NetworkInfo networkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
        // No active network comes back as null and counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    // ---- calls and messages ----

    /** A dialable number from label text or a URI: "Work: 123" or "sip:123@realm" -> "123". */
    public String validateNumber(String number) {
        String result = number;
        // The part from '@' on is cut first, then everything up to the last ':': "sip:123@realm"
        // becomes "sip:123", then "123".
        int at = result.indexOf('@');
        if (at >= 0) {
            result = result.substring(0, at);
        }
        int colon = result.lastIndexOf(':');
        if (colon >= 0) {
            result = result.substring(colon + 1);
        }
        // Whitespace, dashes, parentheses and slashes are removed: "Work: 12-34 (5)" becomes "
        // 12-34 (5)" after the colon cut, then "12345".
        return result.replaceAll("[\\s\\-()/]", "");
    }

    private String makeRemoteUri(String number, int accountIndex) {
        // The account is looked up by the same index as the service, and its realm becomes the
        // host part of the URI.
        Account account = EvberenSipClient.getAllAccountPreferences().get(accountIndex);
        return "sip:" + validateNumber(number) + "@" + account.getSipRealm();
    }

    public NgnAVSession makeVoiceCall(String number, int accountIndex) {
        return makeCall(number, accountIndex, NgnMediaType.Audio);
    }

    public NgnAVSession makeVideoCall(String number, int accountIndex) {
        return makeCall(number, accountIndex, NgnMediaType.AudioVideo);
    }

    /** The new call's session, or null when it cannot be placed. */
    private NgnAVSession makeCall(String number, int accountIndex, NgnMediaType mediaType) {
        // With no network or no service at that index, null is returned before any session is
        // created.
        if (!checkConnectivity() || accountIndex >= sipServiceCollection.size()) {
            return null;
        }
        NgnAVSession session = NgnAVSession.createOutgoingSession(sipServiceCollection.get(accountIndex).getSipStack(), mediaType);
        if (session.makeCall(makeRemoteUri(number, accountIndex))) {
            return session;
        }
        // A call that could not be started has its session released here, so only successful
        // sessions reach the caller.
        NgnAVSession.releaseSession(session);
        return null;
    }

    /**
     * Sends an SMS ("application/vnd.3gpp.sms") or IM ("text/plain") from the given account; the
     * result arrives as a messaging event. False when it could not go out.
     */
    public boolean sendMessage(String number, String text, String contentType, int accountIndex) {
        if (!checkConnectivity() || accountIndex >= sipServiceCollection.size()) {
            return false;
        }
        NgnMessagingSession session = NgnMessagingSession.createOutgoingSession(
                sipServiceCollection.get(accountIndex).getSipStack(), makeRemoteUri(number, accountIndex));
        // Plain text goes through sendTextMessage; any other type sends the text's bytes in the
        // platform default charset with that content type.
        boolean ok = "text/plain".equals(contentType) ? session.sendTextMessage(text)
                : session.sendMessage(text.getBytes(), contentType);
        // The session is released right after the send, whatever its outcome.
        NgnMessagingSession.releaseSession(session);
        return ok;
    }

    public synchronized NgnSoundService getSoundService() {
        if (soundService == null) {
            soundService = new NgnSoundService();
        }
        return soundService;
    }

    // ---- history ----

    public synchronized NgnHistoryService getHistoryService() {
        if (historyService == null) {
            historyService = new NgnHistoryService();
            // Started only once, when it is first created.
            historyService.start();
        }
        return historyService;
    }

    /** The stored calls, newest first (the service's own list). */
    public List<NgnHistoryEvent> getHistoryEvents() {
        return getHistoryService().getEvents();
    }

    public List<NgnHistoryEvent> getHistoryEvents(NgnHistoryEvent.StatusType statusType) {
        // A new filtered list is returned; the service's own list is left unchanged.
        List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
        for (NgnHistoryEvent event : getHistoryEvents()) {
            if (event.getStatus() == statusType) {
                events.add(event);
            }
        }
        return events;
    }

    public void removeHistoryEvent(NgnHistoryEvent event) {
        getHistoryService().deleteEvent(event);
    }

    public void removeAllHistory() {
        getHistoryService().clear();
    }

    // ---- notifications ----

    private NotificationManager getNotificationManager() {
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the channel is created on the first call and
        // found by later ones, with low importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    EvberenSipClient.getApplicationName(), NotificationManager.IMPORTANCE_LOW));
        }
        return manager;
    }

    private void showNotification(int id, int icon, String text, boolean ongoing) {
        Context context = getContext();
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP brings back a MainActivity already on top instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // UPDATE_CURRENT replaces the extras of an existing intent with the same request code;
        // IMMUTABLE keeps the receiver from changing it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // From Android O on the builder must name a channel; older versions use the builder
        // without one.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);
        builder.setSmallIcon(icon)
                .setContentTitle(EvberenSipClient.getApplicationName())
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(contentIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        getNotificationManager().notify(id, builder.build());
    }

    /** The registration-state notification; kept even while the status switch hides it. */
    public void showAppNotif(int icon, String text) {
        // Stored before the switch is checked, so the latest state is kept even while the notice
        // is hidden.
        appNotifIcon = icon;
        appNotifText = text;
        if (EvberenSipClient.isStatusNotificationEnabled()) {
            showNotification(NOTIF_APP_ID, icon, text, true);
        }
    }

    public void cancelAppNotification() {
        getNotificationManager().cancel(NOTIF_APP_ID);
    }

    public void enableAppNotification() {
        // Nothing is shown until showAppNotif has run at least once.
        if (appNotifText != null) {
            showNotification(NOTIF_APP_ID, appNotifIcon, appNotifText, true);
        }
    }

    public void showAVCallNotif(int icon, String text) {
        showNotification(NOTIF_AVCALL_ID, icon, text, true);
    }

    public void cancelAVCallNotif() {
        getNotificationManager().cancel(NOTIF_AVCALL_ID);
    }

    public void notifyMissedCall() {
        // A dismissible notice with a fixed icon and text; a later missed call replaces it rather
        // than adding one.
        showNotification(NOTIF_MISSED_CALL_ID, R.drawable.stat_notify_missed_call,
                getContext().getString(R.string.missedcall_notification), false);
    }

    public void cancelMCNotif() {
        getNotificationManager().cancel(NOTIF_MISSED_CALL_ID);
    }

    public void showSMSNotif(int icon, String text) {
        showNotification(NOTIF_SMS_ID, icon, text, false);
    }

    public void cancelSMSNotif() {
        getNotificationManager().cancel(NOTIF_SMS_ID);
    }

    public void cancelAllNotif() {
        // Removes every notice the app has posted, including the ongoing registration and call
        // notices.
        getNotificationManager().cancelAll();
    }
}
