/*
 * Runs as a background Android service that keeps the SIP client's accounts registered and reacts
 * to the SIP stack's broadcasts. On creation it opens the message database, builds a screen wake
 * lock, registers one receiver for registration, invite, messaging and subscription events and
 * another for connectivity changes, and starts a thread that retries registration every five
 * seconds while the device is connected but not registered. Incoming texts are filtered, stored
 * and announced; incoming calls are admitted or rejected, shown on the call screen and rung;
 * registration changes update the account flags and the status notification. A static map shares
 * resolved display names with the rest of the app and is filled from calls, contacts and LDAP
 * lookups run on background threads. onDestroy tears this down: receivers, wake lock, the loop
 * flag, database, registration, notifications and the power lock.
 */
package si.evberen.sip.client;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnInviteEventArgs;
import org.doubango.ngn.events.NgnMessagingEventArgs;
import org.doubango.ngn.events.NgnMsrpEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnSubscriptionEventArgs;
import org.doubango.ngn.events.NgnSubscriptionEventTypes;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.http.SyncPublicIp;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.AVSessionManager;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.session.Notify;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.Ussd;

public class MainService extends Service implements Observer {
    private static final String TAG = MainService.class.getCanonicalName();
    public static final String CUSTOM_INTENT_SMSOK = "si.evberen.sip.smsok";
    public static final String CUSTOM_INTENT_SMSGET = "si.evberen.sip.smsget";
    /**
     * Last network info delivered by the connectivity receiver. It is static, so the registration
     * handler and other classes read the same value, and it stays null until the first
     * connectivity broadcast arrives.
     */
    public static NetworkInfo currentNetworkInfo;
    private BroadcastReceiver sipReceiver;
    private BroadcastReceiver connReceiver;
    private PowerManager.WakeLock wakeLock;
    /**
     * Controls the re-registration loop. onCreate sets it and onDestroy clears it, and it is
     * volatile so the background thread sees the change without extra locking.
     */
    private volatile boolean serviceRunning = false;
    private byte sameCallIdCount = 0;
    private String previousCallId;
    private final Engine engine = Engine.getInstance();
    /**
     * Process-wide cache from a phone number or URI display name to a human-readable name.
     * Incoming calls, history resolution and LDAP lookups write to it from several threads;
     * Hashtable synchronizes each call, so a single get or put needs no outer lock.
     */
    public static Hashtable<String, String> phoneNumberResolver = new Hashtable<String, String>();
    public static ArrayMap<String, String> avatarResolver = new ArrayMap<String, String>();
    private Vibrator vibrator;
    private DbAdapter dbAdapter;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Creating MainService...");

        // Must run before the receivers are registered, because the receiver callbacks and
        // notification paths can fire as soon as registration happens.
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        serviceRunning = true;

        dbAdapter = new DbAdapter();
        // The adapter is opened once here and closed in onDestroy, and incoming messages are
        // written through it for the whole life of the service.
        dbAdapter.open();

        EvberenSipClient.acquirePowerLock();

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            if (wakeLock == null) {
                // Built once and kept. It is acquired only with a timeout when a call, file
                // transfer or chat arrives, so the screen turns on and then the lock releases
                // itself without an explicit release on each path.
                wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), TAG);
            }
        }

        // Creates the BroadCast receivers
        {
            // A single receiver handles every SIP stack action registered below. It checks the
            // action string to choose the branch, and each branch reads its typed event arguments
            // from the intent's embedded parcelable.
            this.sipReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(final Context context, Intent intent) {
                    final String action = intent.getAction();
                    // The general account is read on every broadcast because its balance and
                    // remaining-minutes numbers decide whether a message is treated as a USSD
                    // reply.
                    GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
                    // Registration Events
                    if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
                        final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                        if (args == null) {
                            Log.e(TAG, "Invalid event args");
                            return;
                        }

                        // Accounts are loaded before the switch and saved after it, so a flag
                        // change made in any case is written back once for each registration
                        // event.
                        final List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();

                        switch (args.getEventType()) {
                            case REGISTRATION_OK:
                                // Accounts are marked registered only when every SIP service in
                                // the engine reports registered. For example, with two services
                                // where one is still in progress, no account flag changes on this
                                // event.
                                boolean allRegistered = true;
                                for (INgnSipService service : MainService.this.engine.getSipServiceCollection()) {
                                    if (!service.isRegistered()) {
                                        allRegistered = false;
                                        break;
                                    }
                                }

                                if (allRegistered)
                                    for (Account account : accountCollection)
                                        account.setAccountRegistered(true);

                                // Reads the static network info set by the connectivity receiver
                                // to pick the Wi-Fi or mobile wording for the online notification.
                                // Any type name other than "WIFI" gets the mobile text.
                                if (MainService.currentNetworkInfo.getTypeName().equals("WIFI")) {
                                    MainService.this.engine
                                            .showAppNotif(R.drawable.presence_online,
                                                    getString(R.string.wifi_notification));
                                } else {
                                    MainService.this.engine
                                            .showAppNotif(R.drawable.presence_online,
                                                    getString(R.string.mobile_notification));
                                }
                                // Clears on-screen status banners once registration succeeds.
                                Crouton.cancelAllCroutons();
                                break;
                            case REGISTRATION_NOK:
                            case REGISTRATION_INPROGRESS:
                            case UNREGISTRATION_INPROGRESS:
                            case UNREGISTRATION_OK:
                            case UNREGISTRATION_NOK:

                                // Any non-success registration state marks every account
                                // unregistered, even if only one service changed. The offline icon
                                // is shown only when the engine reports that the collection as a
                                // whole is not registered.
                                for (Account account : accountCollection)
                                    account.setAccountRegistered(false);

                                if (!Engine.getInstance().isRegisteredCollection())
                                    MainService.this.engine.showAppNotif(R.drawable.presence_offline, getString(R.string.offline));
                                break;
                            default:
                                break;
                        }

                        EvberenSipClient.saveAllAccountPreferences(accountCollection);
                    }

                    // Messaging Events
                    if (NgnMessagingEventArgs.ACTION_MESSAGING_EVENT.equals(action)) {
                        final NgnMessagingEventArgs args = intent.getParcelableExtra(NgnMessagingEventArgs.EXTRA_EMBEDDED);
                        if (args == null) {
                            Log.e(TAG, "Invalid event args");
                            return;
                        }

                        // Sender and receiver are normalised through the engine and trimmed, so
                        // the account match below compares plain user names.
                        String from = MainService.this.engine.validateNumber(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY)).trim();
                        String to = MainService.this.engine.validateNumber(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY)).trim();

                        // The USSD check runs only when a balance or remaining-minutes number is
                        // configured. A payload recognised as a USSD reply is consumed here and
                        // never stored or announced.
                        if (!TextUtils.isEmpty(generalAccount.getBalanceNumber()) || !TextUtils.isEmpty(generalAccount.getRemainingMinutesNumber())) {
                            boolean isUssdMessage = Ussd.getInstance().isUssdMessage(intent.getStringExtra(NgnMessagingEventArgs.EXTRA_REMOTE_PARTY).trim(), new String(args.getPayload()));
                            if (isUssdMessage) {
                                return;
                            }
                        }

                        /* Parse message type */
                        int type = 0;
                        switch (args.getContentType()) {
                            case "application/vnd.3gpp.sms":
                                type = 1;
                                break;
                            case "text/plain":
                                type = 2;
                                break;
                        }

                        switch (args.getEventType()) {
                            case INCOMING: {
                                // Finds the local account the message was addressed to by
                                // comparing user names. If several accounts match, the last index
                                // wins; if none match, the names are logged and the message is
                                // dropped.
                                int accNum = -1;
                                final List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();
                                for (int i = 0; i < accountCollection.size(); i++) {
                                    if (accountCollection.get(i).getUserName().equals(to)) {
                                        accNum = i;
                                    }
                                }

                                if (accNum == -1) {
                                    Log.i(TAG, "Failed to get Number. Sent to: " + to);
                                    for (int i = 0; i < accountCollection.size(); i++) {
                                        Log.i(TAG, "Numbers: " + accountCollection.get(i).getUserName());
                                    }
                                    return;
                                }

                                boolean proceed = false;

                                // The message goes ahead only if its account has that channel
                                // enabled. A type of 0 matches no case, so proceed stays false and
                                // messages with an unknown content type are dropped.
                                switch (type) {
                                    case 1: //sms
                                        proceed = accountCollection.get(accNum).isSmsEnabled();
                                        break;
                                    case 2: //rcs
                                        proceed = accountCollection.get(accNum).isRcsEnabled();
                                        break;
                                }

                                if (!proceed)
                                    return;

                                /*create message */
                                // Get contact info
                                ArrayList<String> contactNumbers = StringUtils.GetArrayFromString(from);
                                ArrayList<String> contactNames = StringUtils.GetArrayNamesFromUris(contactNumbers);
                                String contactName = StringUtils.GetStringFromArray(contactNames);

                                String content = new String(args.getPayload());

                                int isGroup = (contactNumbers.size() > 1) ? 1 : 0;
                                int chatId = 0;

                                // Looks up an existing thread for this sender, type and group flag
                                // so the new message joins it. If no row is found, a random int is
                                // drawn as the new chat id, and later messages from the same
                                // sender find it through this same lookup.
                                Cursor cur = dbAdapter.fetchThreadIdentify(from, type, isGroup);
                                if (cur != null && cur.moveToFirst()) {
                                    chatId = cur.getInt(cur.getColumnIndex("chat_id"));
                                    Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|INCOMING: " + String.valueOf(chatId));
                                } else if (chatId == 0) {
                                    Random num = new Random();
                                    chatId = num.nextInt();
                                    Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|INCOMING: " + String.valueOf(chatId));
                                }
                                // The cursor is closed on both paths, including when moveToFirst
                                // fails.
                                if (cur != null)
                                    cur.close();

                                // Save message to database
                                dbAdapter.createEntry(chatId, contactName, from, contactName, type, "incoming-fresh", content, 0);

                                EvberenSipClient.vibrateNotification();

                                // The notification prefers a name resolved earlier from a call or
                                // history lookup. For example, if the contact label is 1234 and
                                // the cache maps it to a full name, that name is shown; otherwise
                                // the raw label is shown.
                                String fullContactName = phoneNumberResolver.get(contactName);
                                String s;

                                if (TextUtils.isEmpty(fullContactName)) {
                                    s = MainService.this.getString(R.string.new_msg_opt) + ": " + contactName;
                                } else {
                                    s = MainService.this.getString(R.string.new_msg_opt) + ": " + fullContactName;
                                }
                                MainService.this.engine.showSMSNotif(android.R.drawable.stat_notify_chat, s);

                                // Tells any open chat screen that a message of this type arrived.
                                // The same "chatType" extra is used on the success broadcast
                                // below.
                                Intent iGet = new Intent();
                                iGet.putExtra("chatType", type);
                                iGet.setAction(CUSTOM_INTENT_SMSGET);
                                context.sendBroadcast(iGet);
                                break;
                            }
                            // Delivery confirmations are broadcast with the same type code, so
                            // listeners can update the sent message of that channel.
                            case SUCCESS: {
                                Intent iOk = new Intent();
                                iOk.putExtra("chatType", type);
                                iOk.setAction(CUSTOM_INTENT_SMSOK);
                                context.sendBroadcast(iOk);

                                Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|SUCCESS: " + args.getPhrase());
                                break;
                            }
                            case FAILURE:
                                Toast.makeText(MainService.this, getString(R.string.message_not_sent), Toast.LENGTH_LONG).show();
                                Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|FAILURE: " + args.getPhrase());
                                break;
                            case OUTGOING:
                                Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|OUTGOING: " + args.getPhrase());
                                break;
                            default:
                                Log.i(TAG, "MainService|ACTION_MESSAGING_EVENT|default: " + args.getPhrase());
                                break;
                        }
                    }

                    // Invite Events
                    else if (NgnInviteEventArgs.ACTION_INVITE_EVENT.equals(action)) {
                        final NgnInviteEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                        if (args == null) {
                            Log.d(TAG, "Invalid event args");
                            return;
                        }

                        final NgnMediaType mediaType = args.getMediaType();

                        switch (args.getEventType()) {
                            // Early media means the remote side is sending audio, so the local
                            // ringback tone, the ring tone and vibration are all stopped.
                            case EARLY_MEDIA:
                                if (NgnMediaType.isAudioVideoType(mediaType)) {
                                    MainService.this.engine.getSoundService().stopRingBackTone();
                                    MainService.this.engine.getSoundService().stopRingTone();
                                    EvberenSipClient.vibrateOff();
                                } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                } else if (NgnMediaType.isChat(mediaType)) {
                                }
                                break;
                            case INCOMING:
                                Log.i(TAG, "incoming");
                                if (NgnMediaType.isAudioVideoType(mediaType)) {
                                    // The result of this call is not used here.
                                    EvberenSipClient.getAllAccountPreferences();
                                    final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                                    if (avSession == null) {
                                        Log.e(TAG, String.format("Failed to find session with id=%s", args.getSessionId()));
                                        break;
                                    }

                                    // Do-not-disturb rejects the call straight away, but only when
                                    // the PBX option is off; with PBX enabled, calls always
                                    // continue to the checks below.
                                    if (!EvberenSipClient.isAccountPbxEnabled() && EvberenSipClient.isDoNotDisturbEnabled()) {
                                        avSession.hangUpCall();
                                        break;
                                    }

                                    MainService.this.engine
                                            .showAVCallNotif(R.drawable.stat_sys_phone_call,
                                                    getString(R.string.inacall_notification));
                                    // Both counts are read after the call notification is shown. A
                                    // fourth active session (count above two), or an incoming
                                    // count of exactly two, hangs up the new call and leaves the
                                    // existing ones untouched.
                                    int activeSessionCount = AVSessionManager.getNumberOfActiveSessions();
                                    int incomingSessionCount = AVSessionManager.getNumberOfIncomingSessions();

                                    if (activeSessionCount > 2) {
                                        avSession.hangUpCall();
                                        break;
                                    }

                                    if (incomingSessionCount == 2) {
                                        avSession.hangUpCall();
                                        break;
                                    }

                                    String number = NgnUriUtils.getDisplayName(avSession.getRemotePartyUri());
                                    String displayInfo = avSession.getDisplayInfoName();

                                    // Caches the caller's display name under the number only when
                                    // both are present and differ, so later message and history
                                    // notifications can show the name instead of the digits.
                                    if (!TextUtils.isEmpty(displayInfo) && !TextUtils.isEmpty(number)) {
                                        if (!number.equals(displayInfo)) {
                                            MainService.phoneNumberResolver.put(number, avSession.getDisplayInfoName());
                                        }
                                    }

                                    // Alter UI
                                    final Intent i1 = new Intent(context, CallScreenActivity.class);
                                    i1.putExtra("callSessionId", avSession.getId());
                                    i1.putExtra("callType", 1);
                                    i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    context.startActivity(i1);
                                    // Turns the screen on for up to ten seconds when the call
                                    // arrives. The timeout lets the lock release itself if the
                                    // call is never answered.
                                    if (MainService.this.wakeLock != null && !MainService.this.wakeLock.isHeld()) {
                                        MainService.this.wakeLock.acquire(10000);
                                    }

                                    // ring only when no cellular call is active
                                    if (EvberenSipClient.getTelephonyManager().getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                                        if (activeSessionCount > 1)
                                            MainService.this.engine.getSoundService().startCallWaitingRingTone();
                                        else {
                                            MainService.this.engine.getSoundService().startRingTone();
                                            EvberenSipClient.vibrateOn();
                                        }
                                    }
                                    break;
                                } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                    // File transfers and chats only wake the device briefly, with
                                    // no call screen and no ringing.
                                    if (wakeLock != null && !wakeLock.isHeld()) {
                                        wakeLock.acquire(10);
                                    }
                                    break;
                                } else if (NgnMediaType.isChat(mediaType)) {
                                    if (wakeLock != null && !wakeLock.isHeld()) {
                                        wakeLock.acquire(10);
                                    }
                                }
                                break;
                            case INPROGRESS:
                                boolean isUssdcall = false;
                                // USSD requests travel as calls, so the session URI is checked
                                // first. The "In a call" notification is shown only for real audio
                                // or video calls, or when no session is found.
                                final NgnAVSession avSession = NgnAVSession.getSession(args.getSessionId());
                                if (avSession != null) {
                                    isUssdcall = Ussd.getInstance().isUssdCall(avSession.getRemotePartyUri());
                                }
                                if (isUssdcall == false && NgnMediaType.isAudioVideoType(mediaType)) {
                                    MainService.this.engine
                                            .showAVCallNotif(R.drawable.stat_sys_phone_call, "In a call");
                                }
                                break;

                            case REMOTE_HOLD:
                                Log.i(TAG, "remote_hold");
                                break;
                            case LOCAL_HOLD_OK:
                                Log.i(TAG, "local hold ok");
                                break;
                            case REMOTE_DEVICE_INFO_CHANGED:
                                Log.i(TAG, "device info changed: " + args.getPhrase());
                                break;
                            case RINGING:
                                if (NgnMediaType.isAudioVideoType(mediaType)) {
                                    MainService.this.engine.getSoundService().startRingBackTone();
                                } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                } else if (NgnMediaType.isChat(mediaType)) {
                                }
                                break;
                            // The SIP status code comes from the "sipCode" extra and defaults to 0
                            // when absent. With a session, the error is shown only if its URI
                            // tests as a USSD call; with no session, the error is always shown.
                            case SIP_RESPONSE:
                                final NgnAVSession session = NgnAVSession.getSession(args.getSessionId());
                                final short responseCode = intent.getShortExtra("sipCode", (short) 0);
                                if (session != null) {
                                    boolean ussdCall = Ussd.getInstance().testUssdCall(session.getRemotePartyUri());
                                    if (ussdCall == true) {
                                        Ussd.getInstance().showErrorMessage(args.getPhrase(), responseCode);
                                    }
                                } else {
                                    Ussd.getInstance().showErrorMessage(args.getPhrase(), responseCode);
                                }
                                break;
                            case TERMWAIT:
                            case TERMINATED:
                                // Ending an audio or video call removes the call notification and
                                // stops any ringback or ring tone still playing. This is needed
                                // for calls rejected before answering, where no other path stops
                                // the sounds.
                                if (NgnMediaType.isAudioVideoType(mediaType)) {
                                    MainService.this.engine.cancelAVCallNotif();
                                    MainService.this.engine.getSoundService().stopRingBackTone();
                                    MainService.this.engine.getSoundService().stopRingTone();
                                } else if (NgnMediaType.isFileTransfer(mediaType)) {
                                } else if (NgnMediaType.isChat(mediaType)) {
                                }
                                break;
                        }
                    }

                    // Subscription event
                    if (NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT.equals(action)) {
                        // A subscription event is handled only while its session still exists.
                        // Every event type except an incoming NOTIFY is forwarded with the
                        // session's target URI so subscription state can be tracked.
                        final NgnSubscriptionEventArgs args = intent.getParcelableExtra(NgnSubscriptionEventArgs.EXTRA_EMBEDDED);
                        final NgnSubscriptionSession session = NgnSubscriptionSession.getSession(args.getSessionId());
                        if (session != null) {
                            if (args.getEventType() != NgnSubscriptionEventTypes.INCOMING_NOTIFY) {
                                MySubscriptionSession.getInstance().newSubscriptionEvent(session.getToUri(), args.getEventType());
                            }

                            if (args.getContent() != null) {
                                // Only incoming NOTIFY bodies are parsed. Presence bodies update
                                // contact presence, while feature bodies, with or without XML, are
                                // passed as text together with the reason.
                                switch (args.getEventType()) {
                                    case INCOMING_NOTIFY:
                                    /* Update presence status */
                                        if (args.getEventPackage() == NgnSubscriptionSession.EventPackageType.Presence) {
                                            Notify.getInstance().parsePresence(args.getContent());

                                        /* Update feature status */
                                        } else if (args.getEventPackage() == NgnSubscriptionSession.EventPackageType.Feature ||
                                                args.getEventPackage() == NgnSubscriptionSession.EventPackageType.FeatureWithXml) {

                                            byte[] data = args.getContent();
                                            Notify.getInstance().manage(new String(data), args.getReason());
                                        }
                                }
                            }

                        }
                    }
                }
            };

            // Register broadcast callbacks
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
            intentFilter.addAction(NgnInviteEventArgs.ACTION_INVITE_EVENT);
            intentFilter.addAction(NgnMessagingEventArgs.ACTION_MESSAGING_EVENT);
            intentFilter.addAction(NgnMsrpEventArgs.ACTION_MSRP_EVENT);
            intentFilter.addAction(NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT);
            this.registerReceiver(this.sipReceiver, intentFilter);

            this.connReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Keeps the static network info current for the registration handler. On any
                    // disconnect, every SIP stack is stopped, and the loop below restarts them
                    // once the device is connected again.
                    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        currentNetworkInfo = intent
                                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                        if (!currentNetworkInfo.isConnected())
                            MainService.this.engine.stopSipStackCollection();
                    }
                }

            };
            intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(this.connReceiver, intentFilter);
        }

        // Periodically re-register while connected but not registered
        final Thread regThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SyncPublicIp publicIp = new SyncPublicIp();
                while (MainService.this.serviceRunning) {
                    try {
                        Thread.sleep(5000); // set wait time of 5 seconds

                        // Checked again after the sleep because onDestroy may clear the flag while
                        // the thread sleeps; without this, one more restart and register could run
                        // after the service has gone.
                        if (!MainService.this.serviceRunning)
                            break;

                        final List<Account> accounts = EvberenSipClient.getAllAccountPreferences();

                        // Throws when there is no active network or no account; the catch below
                        // swallows the exception, so the loop just waits five more seconds and
                        // tries again.
                        if (NgnApplication.getConnectivityManager().getActiveNetworkInfo().isConnected()) {
                            if (MainService.this.engine.isRegisteredCollection()) {
                                continue;
                            }

                            // Only the first account's tunnel flag decides whether the public IP
                            // is fetched again before registering.
                            if (accounts.get(0).isTsmTunelEnabled()) {
                                String possibleNewIp = "";
                                if (TextUtils.isEmpty(possibleNewIp)) {
                                    publicIp.obtainPublicIp();
                                }
                            }

                            // The stop, start and register order means each retry begins from a
                            // freshly started engine rather than re-sending on stacks that may
                            // still be stopped.
                            MainService.this.engine.stop();
                            MainService.this.engine.start();
                            MainService.this.engine.sendMultipleRegister();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, "regThread");

        regThread.start();

        // Fills the name cache from existing call history; numbers not found locally start their
        // own LDAP threads, so this returns before those lookups finish.
        resolveHistoryNumbers();

        // After this, each change to the history list calls update on this service.
        this.engine.getHistoryService().getObservableEvents().addObserver(this);

        // Presence and feature-code subscriptions are made only if the engine is already
        // registered when the service starts; they are not repeated from the registration handler.
        if (EvberenSipClient.isAccountRcsEnabled() && Engine.getInstance().isRegisteredCollection()) {
            Presence.getInstance().subscribeToOwnStatus();
            PresenceManager.getInstance().subscribeToAllFavouriteContacts();
        }

        if (EvberenSipClient.isAccountPbxEnabled() && Engine.getInstance().isRegisteredCollection()) {
            FeatureCodes.getInstance().subscribe();
        }

        if (Engine.getInstance().isRegisteredCollection()) {
            StringUtils.makeAliases();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Started-only service: binding is not supported, so null is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system will not recreate the service after killing it for memory; it runs again only
        // when explicitly started.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroying MainService...");

        // Only the number-to-name cache is cleared; it is static, so it would otherwise outlive
        // the service.
        phoneNumberResolver.clear();

        // Receivers are unregistered before the database closes, so no late broadcast can write a
        // message to a closed adapter.
        if (this.sipReceiver != null) {
            this.unregisterReceiver(this.sipReceiver);
            this.sipReceiver = null;
        }
        if (this.connReceiver != null) {
            this.unregisterReceiver(this.connReceiver);
            this.connReceiver = null;
        }
        // The lock is released only if still held; a timed acquire that has already expired needs
        // no release.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        // The retry thread sees this on its next wake-up and exits without registering again.
        serviceRunning = false;

        dbAdapter.close();

        // Unregisters every account before notifications are cleared and the power lock is
        // released.
        engine.sendMultipleUnRegister();

        engine.cancelAllNotif();

        EvberenSipClient.releasePowerLock();

        super.onDestroy();
    }

    /**
     * Resolves names for every history entry's display name. An exception from any lookup stops
     * the loop, and later entries stay unresolved until update or another call handles them.
     */
    public void resolveHistoryNumbers() {
        List<NgnHistoryEvent> events = this.engine.getHistoryEvents();
        if (events.size() == 0)
            return;

        try {
            for (NgnHistoryEvent event : events)
                resolveHistoryNumber(event.getDisplayName());
        } catch (Exception e) {
            Log.i(TAG, "Error: resolveHistoryNumber");
            if (e != null)
                e.printStackTrace();
        }
    }

    /**
     * Resolves one number into the shared name cache. A cached number returns at once. Otherwise a
     * local contact name is tried first, and if none is found or it equals the number itself, an
     * LDAP search runs on a new thread. Nothing is cached when LDAP finds no entry, so the same
     * number is looked up again on the next call.
     */
    public void resolveHistoryNumber(final String number) {

        if (!phoneNumberResolver.containsKey(number)) {
            String displayName = EvberenSipClient.resolveDisplayNameByNumber(number);
            if (displayName != null && !displayName.equals(number)) {
                phoneNumberResolver.put(number, displayName);
            } else {
                Thread t = new Thread() {

                    @Override
                    public void run() {
                        String ldapDisplayName = null;
                        // LDAP attribute names for the first, middle and last name come from the
                        // general account preferences stored under tag 1.
                        final GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
                        final Filter filter = LdapMain.createLdapFilter(number, LdapMain.SEARCH_BY_PHONE_NUMBER);

                        if (filter != null) {
                            // Asks for at most one entry and reads name parts only from the first
                            // result, joining them into a single display name.
                            final SearchResult searchResult = LdapMain.getInstance().search(filter, 1, false);
                            if (searchResult != null) {
                                if (searchResult.getSearchEntries() != null && searchResult.getSearchEntries().size() > 0) {
                                    String firstName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapFirstNameField());
                                    String lastName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapLastNameField());
                                    String middleName = searchResult.getSearchEntries().get(0).getAttributeValue(generalAccount.getLdapMiddleNameField());
                                    ldapDisplayName = StringUtils.glue(firstName, middleName, lastName);

                                    phoneNumberResolver.put(number, ldapDisplayName); // add resolved number to hash table
                                }
                            }
                        }
                    }
                };
                t.start(); // resolve the number via LDAP
            }
        }


    }

    @Override
    public void update(Observable observable, Object data) {
        // Runs off the observer's thread because name resolution and the history scan can be slow.
        // Only the first history event's name is resolved, on the assumption that it is the
        // newest.
        new Thread() {
            @Override
            public void run() {
                List<NgnHistoryEvent> events = MainService.this.engine.getHistoryEvents();
                if (events.size() > 0) {
                    MainService.this.resolveHistoryNumber(events.get(0).getDisplayName());

                    // Each missed call not yet seen is marked seen and produces its own notice.
                    // For example, two unseen missed calls give two notifyMissedCall calls, and on
                    // the next update both are skipped.
                    for (NgnHistoryEvent event : events) {
                        if (event.getStatus() == NgnHistoryEvent.StatusType.Missed && event.isSeen() == false) {
                            event.setSeen(true);
                            engine.notifyMissedCall();
                        }
                    }
                }
            }
        }.start();
    }
}
