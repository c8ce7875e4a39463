/* Stand-in for the operator's network behind the doubango engine stand-in: registrar, call and
 * message routing, USSD service numbers, presence server and PBX feature server, in-process.
 * It works on the data in stubs/ (system property "stubs.data", default "stubs/data"): the
 * provisioning files idms/*.xml (accounts, SIP credentials, terminals, service numbers), the
 * directory directory.ldif (the numbers and names the network knows) and its own farend.properties.
 * Every answer reaches the app later on the main thread, as on a device. A run plays the remote
 * parties through the controls: ringApp, hangUp, answer, remoteHold, sendMessage, setPresence,
 * setResponse, reset. */
package farend;

import android.content.Context;
import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.services.impl.NgnSipService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnInviteSession.InviteState;
import org.doubango.ngn.sip.NgnMessagingSession;
import org.doubango.ngn.sip.NgnPublicationSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.doubango.ngn.sip.NgnSubscriptionSession.EventPackageType;
import org.doubango.ngn.utils.NgnUriUtils;
import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class FarEnd {
    private static final String TAG = FarEnd.class.getCanonicalName();
    private static final String CSTA_NS = "http://www.ecma-international.org/standards/ecma-323/csta/ed4";
    private static final String[] FORWARDINGS = {"forwardImmediate", "forwardBusy", "forwardNoAns"};
    private static FarEnd sInstance;

    /** A provisioned SIP account. */
    private static class Account {
        String number;
        String impi;
        String password;
        String realm;
        String balanceNumber;
        String minutesNumber;
        final List<String> terminals = new ArrayList<String>();
    }

    /** A call through the network; remote is the other party's number. */
    private static class Call {
        NgnAVSession session;
        String remote;
        Account account;
        boolean answered;
        long answeredAt;
    }

    /** An account's PBX features: forwarding type -> {status, number, ring count}, and RCC. */
    private static class Features {
        final Map<String, String[]> forwardings = new HashMap<String, String[]>();
        boolean rcc;
        String rccDevice = "";
    }

    private Context mApp;
    private Properties mProps;
    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, String> mNames = new HashMap<String, String>();
    private final Set<String> mKnown = new HashSet<String>();
    private final LinkedHashMap<String, NgnSipService> mBindings = new LinkedHashMap<String, NgnSipService>();
    private final List<Call> mCalls = new ArrayList<Call>();
    private final Map<String, Integer> mResponses = new HashMap<String, Integer>();
    private final Map<String, Integer> mBilledMinutes = new HashMap<String, Integer>();
    private final Map<String, String> mPresence = new HashMap<String, String>();
    private final List<NgnSubscriptionSession> mWatchers = new ArrayList<NgnSubscriptionSession>();
    private final Map<String, Features> mFeatures = new HashMap<String, Features>();
    private final Map<String, List<String>> mInbox = new HashMap<String, List<String>>();
    private final Map<String, StringBuilder> mDtmf = new HashMap<String, StringBuilder>();

    /** The network; a new app instance (a new run) meets a fresh one. */
    public static synchronized FarEnd get() {
        if (sInstance == null) {
            sInstance = new FarEnd();
        }
        if (sInstance.mApp != NgnApplication.getContext()) {
            sInstance.reset();
        }
        return sInstance;
    }

    // ---- Controls for a run ----

    /** Forgets every binding, call, presence, feature state and message, and reads the data again. */
    public synchronized void reset() {
        mApp = NgnApplication.getContext();
        mBindings.clear();
        mCalls.clear();
        mPresence.clear();
        mWatchers.clear();
        mFeatures.clear();
        mInbox.clear();
        mDtmf.clear();
        mBilledMinutes.clear();
        load();
    }

    /** The remote party {@code fromNumber} calls the app (its last registered account); the session id, or -1 with none registered. */
    public synchronized long ringApp(String fromNumber) {
        final NgnSipService service = lastBinding();
        if (service == null) {
            return -1;
        }
        mKnown.add(fromNumber);
        final NgnSipStack stack = service.getSipStack();
        final Call call = new Call();
        call.remote = fromNumber;
        call.account = mAccounts.get(stack.getImpi());
        call.session = NgnAVSession.takeIncomingSession(stack, uri(fromNumber, stack), mNames.get(fromNumber), NgnMediaType.Audio);
        mCalls.add(call);
        return call.session.getId();
    }

    /** The remote party answers the app's call that rings at its phone (see setResponse 180). */
    public synchronized void answer(String number) {
        for (Call call : new ArrayList<Call>(mCalls)) {
            if (call.remote.equals(number) && call.session.getState() == InviteState.REMOTE_RINGING) {
                answered(call);
            }
        }
    }

    /**
     * The remote party hangs up: a call ringing at the app is cancelled (missed), the app's call
     * ringing there declined (603), a call in progress ended.
     */
    public synchronized void hangUp(String number) {
        for (Call call : new ArrayList<Call>(mCalls)) {
            if (call.remote.equals(number)) {
                if (call.answered) {
                    end(call, (short) 0, "Call terminated");
                } else if (call.session.isOutgoing()) {
                    end(call, (short) 603, phrase((short) 603));
                } else {
                    end(call, (short) 0, "Call cancelled");
                }
            }
        }
    }

    /** The remote party puts its call with the app on hold, or takes it off hold. */
    public synchronized void remoteHold(String number, boolean hold) {
        for (Call call : mCalls) {
            if (call.remote.equals(number) && call.answered) {
                call.session.onRemoteHold(hold);
            }
        }
    }

    /** The remote party sends the app (its last registered account) an SMS or IM; false with none registered. */
    public synchronized boolean sendMessage(String fromNumber, String text, String contentType) {
        final NgnSipService service = lastBinding();
        if (service == null) {
            return false;
        }
        mKnown.add(fromNumber);
        final NgnSipStack stack = service.getSipStack();
        NgnMessagingSession.takeIncomingMessage(stack, uri(fromNumber, stack), text.getBytes(StandardCharsets.UTF_8), contentType);
        return true;
    }

    /**
     * The number publishes a status (a name of the app's PIDF templates, e.g. available, away,
     * busy, dnd, offline, cd_away, cd_offline, or a Presence.Status name) with a note; its watchers get a NOTIFY.
     */
    public synchronized void setPresence(String number, String status, String note) {
        final String doc = pidf(number, status, note);
        if (doc != null) {
            mKnown.add(number);
            mPresence.put(number, doc);
            notifyWatchers(number);
        }
    }

    /** How calls to the number are answered from now on: 200 answers, 180 rings until answer(), a code of 300 and up refuses. */
    public synchronized void setResponse(String number, int sipCode) {
        mResponses.put(number, sipCode);
    }

    public synchronized boolean isRegistered(String sipUserName) {
        return mBindings.containsKey(sipUserName);
    }

    /** The texts the number received through the network, oldest first. */
    public synchronized List<String> getReceivedMessages(String number) {
        final List<String> texts = mInbox.get(number);
        return texts == null ? new ArrayList<String>() : new ArrayList<String>(texts);
    }

    /** The DTMF digits the number received in calls. */
    public synchronized String getReceivedDtmf(String number) {
        final StringBuilder digits = mDtmf.get(number);
        return digits == null ? "" : digits.toString();
    }

    /** The presence document the number last published, or null. */
    public synchronized String getPresence(String number) {
        return mPresence.get(number);
    }

    // ---- Requests from the engine stand-in (answers are queued on the main thread) ----

    public void register(final NgnSipService service) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                handleRegister(service);
            }
        });
    }

    public void unregister(final NgnSipService service) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FarEnd.this) {
                    mBindings.values().remove(service);
                }
                service.onUnregistered((short) 200, "OK", null);
            }
        });
    }

    /** The stack stopped: its binding lapses. */
    public void drop(final NgnSipStack stack) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FarEnd.this) {
                    for (NgnSipService service : new ArrayList<NgnSipService>(mBindings.values())) {
                        if (service.getSipStack() == stack) {
                            mBindings.values().remove(service);
                        }
                    }
                }
            }
        });
    }

    public void invite(final NgnAVSession session) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                handleInvite(session);
            }
        });
    }

    /** The app answered a call ringing at it. */
    public void accept(final NgnAVSession session) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final Call call = call(session);
                if (call != null) {
                    call.answered = true;
                    call.answeredAt = System.currentTimeMillis();
                }
            }
        });
    }

    /** The app declines, cancels or ends the call. */
    public void bye(final NgnAVSession session) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final Call call = call(session);
                if (call != null) {
                    end(call, (short) 0, call.answered ? "Call terminated" : (session.isOutgoing() ? "Call cancelled" : "Call declined"));
                } else {
                    session.onEnded((short) 0, "Call terminated");
                }
            }
        });
    }

    public void hold(final NgnAVSession session, final boolean hold) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                session.onHoldAnswer(hold, call(session) != null);
            }
        });
    }

    /** The app transfers the call (REFER): the remote party is put through to toUri and the app's call ends. */
    public void transfer(final NgnAVSession session, final String toUri) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final Call call = call(session);
                final int code = response(number(toUri));
                if (call == null || code >= 300) {
                    final short sipCode = (short) (call == null ? 481 : code);
                    session.onTransferAnswer(false, sipCode, phrase(sipCode));
                    return;
                }
                synchronized (FarEnd.this) {
                    mCalls.remove(call);
                }
                bill(call);
                session.onTransferAnswer(true, (short) 202, "Accepted");
            }
        });
    }

    public void dtmf(final NgnAVSession session, final char digit) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final Call call = call(session);
                if (call != null) {
                    synchronized (FarEnd.this) {
                        if (!mDtmf.containsKey(call.remote)) {
                            mDtmf.put(call.remote, new StringBuilder());
                        }
                        mDtmf.get(call.remote).append(digit);
                    }
                }
            }
        });
    }

    public void message(final NgnMessagingSession session, final byte[] content, final String contentType) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final String to = number(session.getToUri());
                final short code;
                synchronized (FarEnd.this) {
                    if (!registered(session.getStack())) {
                        code = 403;
                    } else if (!mKnown.contains(to)) {
                        code = 404;
                    } else {
                        code = 200;
                        if (!mInbox.containsKey(to)) {
                            mInbox.put(to, new ArrayList<String>());
                        }
                        mInbox.get(to).add(new String(content, StandardCharsets.UTF_8));
                    }
                }
                session.onAnswer(code, phrase(code));
                final NgnSipService target = binding(to);
                if (code == 200 && target != null) {
                    NgnMessagingSession.takeIncomingMessage(target.getSipStack(), session.getFromUri(), content, contentType);
                }
            }
        });
    }

    /** PUBLISH of the session's presence document; null content withdraws it. */
    public void publish(final NgnPublicationSession session, final byte[] content) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                final String number = number(session.getToUri());
                if (!registered(session.getStack())) {
                    session.onAnswer((short) 403);
                    return;
                }
                synchronized (FarEnd.this) {
                    if (content == null) {
                        mPresence.remove(number);
                    } else {
                        mPresence.put(number, new String(content, StandardCharsets.UTF_8));
                    }
                }
                session.onAnswer((short) 200);
                notifyWatchers(number);
            }
        });
    }

    /** SUBSCRIBE: presence of the To URI's number, the account's PBX features, or a CSTA request on them. */
    public void subscribe(final NgnSubscriptionSession session, final byte[] content) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                handleSubscribe(session, content);
            }
        });
    }

    public void unsubscribe(final NgnSubscriptionSession session) {
        NgnSipStack.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FarEnd.this) {
                    mWatchers.remove(session);
                }
                session.onUnsubscribed((short) 200, "OK");
            }
        });
    }

    // ---- The network's work ----

    private void handleRegister(NgnSipService service) {
        final NgnSipStack stack = service.getSipStack();
        final String transport = stack.getTransport() == null || stack.getTransport().isEmpty() ? "UDP" : stack.getTransport();
        final List<String> served = Arrays.asList(prop("registrar.transports", "UDP,TCP,TLS").toUpperCase(Locale.US).split("\\s*,\\s*"));
        if (!served.contains(transport.toUpperCase(Locale.US))) {
            service.onRegisterAnswer((short) 0, "Transport error.", null);
            return;
        }
        final Account account;
        synchronized (this) {
            account = mAccounts.get(stack.getImpi());
        }
        if (account == null || !prop("password." + account.impi, account.password).equals(stack.getPassword())) {
            service.onRegisterAnswer((short) 401, "Unauthorized", null);
            return;
        }
        synchronized (this) {
            mBindings.remove(account.impi);
            mBindings.put(account.impi, service);
        }
        service.onRegisterAnswer((short) 200, "OK", null);
    }

    private void handleInvite(NgnAVSession session) {
        if (session.getState() != InviteState.INPROGRESS) {
            return; // cancelled before it left
        }
        if (!registered(session.getStack())) {
            session.onEnded((short) 403, "Forbidden");
            return;
        }
        final Call call = new Call();
        call.session = session;
        call.remote = number(session.getToUri());
        synchronized (this) {
            call.account = mAccounts.get(session.getStack().getImpi());
            mKnown.add(call.remote);
        }
        final int code = response(call.remote);
        if (code >= 300) {
            session.onEnded((short) code, phrase((short) code));
            return;
        }
        synchronized (this) {
            mCalls.add(call);
        }
        session.onRinging();
        if (code != 180) {
            answered(call);
        }
    }

    private void answered(Call call) {
        call.answered = true;
        call.answeredAt = System.currentTimeMillis();
        // The answer takes the caller's most wanted codec.
        final List<tdav_codec_id_t> codecs = SipStack.getCodecs();
        Log.d(TAG, "Call to " + call.remote + " answered" + (codecs.isEmpty() ? "" : " with " + codecs.get(0)));
        call.session.onAnswered();
        final Account account = call.account;
        if (account == null) {
            return;
        }
        final String reply;
        if (call.remote.equals(account.balanceNumber)) {
            final double rate = Double.parseDouble(prop("rate.per.minute", "0"));
            final double balance = Double.parseDouble(prop("balance." + account.number, "0")) - rate * billed(account);
            reply = String.format(Locale.US, prop("balance.text", "%s"), String.format(Locale.US, "%.2f", balance));
        } else if (call.remote.equals(account.minutesNumber)) {
            final int minutes = Math.max(0, Integer.parseInt(prop("minutes." + account.number, "0")) - billed(account));
            reply = String.format(Locale.US, prop("minutes.text", "%s"), String.valueOf(minutes));
        } else {
            return;
        }
        // The service answers with a MESSAGE from its number, then ends the call.
        final NgnSipStack stack = call.session.getStack();
        NgnMessagingSession.takeIncomingMessage(stack, uri(call.remote, stack), reply.getBytes(StandardCharsets.UTF_8), "text/plain");
        end(call, (short) 0, "Call terminated");
    }

    private void end(Call call, short code, String phrase) {
        synchronized (this) {
            mCalls.remove(call);
        }
        bill(call);
        call.session.onEnded(code, phrase);
    }

    /** Answered calls to numbers other than the service numbers use up minutes, whole minutes started. */
    private synchronized void bill(Call call) {
        final Account account = call.account;
        if (!call.answered || account == null || call.remote.equals(account.balanceNumber) || call.remote.equals(account.minutesNumber)) {
            return;
        }
        final long seconds = (System.currentTimeMillis() - call.answeredAt) / 1000;
        final int minutes = (int) ((seconds + 59) / 60);
        mBilledMinutes.put(account.number, billed(account) + minutes);
    }

    private synchronized int billed(Account account) {
        final Integer minutes = mBilledMinutes.get(account.number);
        return minutes == null ? 0 : minutes;
    }

    private void handleSubscribe(NgnSubscriptionSession session, byte[] content) {
        if (!registered(session.getStack())) {
            session.onAnswer((short) 403, "Forbidden");
            return;
        }
        if (session.getEventPackage() == EventPackageType.Presence) {
            final String number = number(session.getToUri());
            synchronized (this) {
                mWatchers.add(session);
            }
            session.onAnswer((short) 200, "OK");
            session.onNotify(presenceOf(number), "application/pidf+xml", null);
            return;
        }
        final Account account;
        synchronized (this) {
            account = mAccounts.get(session.getStack().getImpi());
        }
        if (account == null) {
            session.onAnswer((short) 404, "Not Found");
            return;
        }
        session.onAnswer((short) 200, "OK");
        final StringBuilder events = new StringBuilder();
        String reason = null;
        synchronized (this) {
            final Features features = features(account.number);
            if (content == null) {
                final String device = session.getStack().getImpu();
                for (String type : FORWARDINGS) {
                    events.append(forwardingEvent(device, type, features));
                }
                events.append(rccEvent(device, features));
            } else {
                try {
                    final Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(content)).getDocumentElement();
                    final String name = request.getLocalName() != null ? request.getLocalName() : request.getTagName();
                    final String device = text(request, "device");
                    if ("SetForwarding".equals(name)) {
                        final String type = text(request, "forwardingType");
                        reason = setForwarding(account, features, type, Boolean.parseBoolean(text(request, "activateForward")),
                                text(request, "forwardDN"), text(request, "ringCount"));
                        events.append(forwardingEvent(device, type, features));
                    } else if ("SetRemoteCallControl".equals(name)) {
                        reason = setRcc(account, features, Boolean.parseBoolean(text(request, "remoteCallControlStatus")),
                                text(request, "callingDevice"));
                        events.append(rccEvent(device, features));
                    } else {
                        reason = "Unsupported request " + name;
                    }
                } catch (Exception e) {
                    reason = "Malformed request";
                }
            }
        }
        final String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FeatureStatus xmlns=\"" + CSTA_NS + "\">"
                + events + "</FeatureStatus>";
        session.onNotify(doc.getBytes(StandardCharsets.UTF_8), "application/csta+xml", reason);
    }

    /** Applies a SetForwarding; a refusal leaves the state and gives the reason. */
    private String setForwarding(Account account, Features features, String type, boolean activate, String forwardTo, String ringCount) {
        if (!Arrays.asList(FORWARDINGS).contains(type)) {
            return "Unknown forwarding type";
        }
        final String[] state = forwarding(features, type);
        if (activate) {
            if (forwardTo.isEmpty() || forwardTo.equals(account.number)) {
                return "Invalid forward destination";
            }
            if ("forwardNoAns".equals(type)) {
                final int count;
                try {
                    count = Integer.parseInt(ringCount);
                } catch (NumberFormatException e) {
                    return "Invalid ring count";
                }
                if (count < 1 || count > 10) {
                    return "Invalid ring count";
                }
                state[2] = String.valueOf(count);
            }
            state[1] = forwardTo;
        }
        state[0] = String.valueOf(activate);
        return null;
    }

    /** Applies a SetRemoteCallControl: the calling device must be one of the account's terminals. */
    private String setRcc(Account account, Features features, boolean activate, String callingDevice) {
        if (activate && !account.terminals.contains(callingDevice)) {
            return "Unknown terminal";
        }
        features.rcc = activate;
        if (activate) {
            features.rccDevice = callingDevice;
        }
        return null;
    }

    private Features features(String number) {
        if (!mFeatures.containsKey(number)) {
            mFeatures.put(number, new Features());
        }
        return mFeatures.get(number);
    }

    private static String[] forwarding(Features features, String type) {
        if (!features.forwardings.containsKey(type)) {
            features.forwardings.put(type, new String[]{"false", "", null});
        }
        return features.forwardings.get(type);
    }

    private static String forwardingEvent(String device, String type, Features features) {
        final String[] state = forwarding(features, type);
        return "<ForwardingEvent><device>" + esc(device) + "</device><forwardingType>" + esc(type)
                + "</forwardingType><forwardStatus>" + state[0] + "</forwardStatus><forwardTo>" + esc(state[1])
                + "</forwardTo>" + (state[2] != null ? "<ringCount>" + state[2] + "</ringCount>" : "") + "</ForwardingEvent>";
    }

    private static String rccEvent(String device, Features features) {
        return "<RemoteCallControlEvent><device>" + esc(device) + "</device><remoteCallControlStatus>" + features.rcc
                + "</remoteCallControlStatus><callingDevice>" + esc(features.rccDevice) + "</callingDevice></RemoteCallControlEvent>";
    }

    private void notifyWatchers(String number) {
        final byte[] doc = presenceOf(number);
        final List<NgnSubscriptionSession> watchers;
        synchronized (this) {
            watchers = new ArrayList<NgnSubscriptionSession>(mWatchers);
        }
        for (NgnSubscriptionSession watcher : watchers) {
            if (number.equals(number(watcher.getToUri()))) {
                watcher.onNotify(doc, "application/pidf+xml", null);
            }
        }
    }

    /** What the number published, or an offline document when it published nothing. */
    private synchronized byte[] presenceOf(String number) {
        String doc = mPresence.get(number);
        if (doc == null) {
            doc = pidf(number, "offline", "");
        }
        return doc == null ? null : doc.getBytes(StandardCharsets.UTF_8);
    }

    /** A PIDF document from the app's template for the status, filled as the app fills it when it publishes. */
    private String pidf(String number, String status, String note) {
        final String name;
        if ("ClientAway".equals(status)) {
            name = "cd_away";
        } else if ("ClientDefinedOffline".equals(status)) {
            name = "cd_offline";
        } else {
            name = status.toLowerCase(Locale.US);
        }
        final Context app = NgnApplication.getContext();
        final int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        if (id == 0) {
            Log.w(TAG, "No presence template for " + status);
            return null;
        }
        final StringBuilder template = new StringBuilder();
        try (Reader in = new InputStreamReader(app.getResources().openRawResource(id), StandardCharsets.UTF_8)) {
            final char[] buffer = new char[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                template.append(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read the presence template " + name, e);
            return null;
        }
        final String uri = "sip:" + number + "@" + prop("realm", "localhost");
        final String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
        if ("available".equals(name)) {
            return String.format(template.toString(), uri, uri, uri, number, esc(note));
        }
        return String.format(template.toString(), uri, uri, uri, time, number, esc(note));
    }

    // ---- Helpers ----

    private synchronized Call call(NgnAVSession session) {
        for (Call call : mCalls) {
            if (call.session == session) {
                return call;
            }
        }
        return null;
    }

    private synchronized boolean registered(NgnSipStack stack) {
        final NgnSipService service = mBindings.get(stack.getImpi());
        return service != null && service.getSipStack() == stack;
    }

    private synchronized NgnSipService binding(String number) {
        for (Account account : mAccounts.values()) {
            if (account.number.equals(number)) {
                return mBindings.get(account.impi);
            }
        }
        return null;
    }

    private synchronized NgnSipService lastBinding() {
        NgnSipService last = null;
        for (NgnSipService service : mBindings.values()) {
            last = service;
        }
        return last;
    }

    private synchronized int response(String number) {
        if (mResponses.containsKey(number)) {
            return mResponses.get(number);
        }
        return Integer.parseInt(prop("response." + number, "200"));
    }

    private synchronized String prop(String key, String def) {
        return mProps.getProperty(key, def).trim();
    }

    /** The number in a SIP or tel URI, with '#' and '*' decoded. */
    private static String number(String uri) {
        final String user = NgnUriUtils.getDisplayName(uri);
        return user == null ? "" : user.replace("%23", "#").replace("%2A", "*").replace("%2a", "*");
    }

    private static String uri(String number, NgnSipStack stack) {
        return "sip:" + number.replace("#", "%23") + "@" + stack.getRealm();
    }

    private static String phrase(short code) {
        switch (code) {
            case 180: return "Ringing";
            case 200: return "OK";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 488: return "Not Acceptable Here";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Error " + code;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(CSTA_NS, name);
        if (nodes.getLength() == 0) {
            nodes = parent.getElementsByTagName(name);
        }
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    // ---- Data ----

    private void load() {
        final File dir = new File(System.getProperty("stubs.data", "stubs/data"));
        mProps = new Properties();
        mAccounts.clear();
        mNames.clear();
        mKnown.clear();
        mResponses.clear();
        try (InputStream in = new FileInputStream(new File(dir, "farend.properties"))) {
            mProps.load(in);
        } catch (Exception e) {
            Log.w(TAG, "No farend.properties in " + dir, e);
        }
        final File[] files = new File(dir, "idms").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".xml")) {
                    loadProvisioning(file);
                }
            }
        }
        loadDirectory(new File(dir, "directory.ldif"));
        for (String number : prop("numbers", "").split("\\s*,\\s*")) {
            if (!number.isEmpty()) {
                mKnown.add(number);
            }
        }
    }

    private void loadProvisioning(File file) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            final Document doc = factory.newDocumentBuilder().parse(file);
            final Element root = doc.getDocumentElement();
            final String balance = text(root, "balance_ussd");
            final String minutes = text(root, "remaining_minutes_ussd");
            final NodeList numbers = root.getElementsByTagName("number");
            for (int i = 0; i < numbers.getLength(); i++) {
                mKnown.add(numbers.item(i).getTextContent().trim());
            }
            final NodeList accounts = root.getElementsByTagName("account");
            for (int i = 0; i < accounts.getLength(); i++) {
                final Element element = (Element) accounts.item(i);
                final Account account = new Account();
                account.number = text(element, "username");
                account.impi = text(element, "authentication_username");
                account.password = text(element, "authentication_password");
                account.realm = text(element, "realm");
                account.balanceNumber = balance;
                account.minutesNumber = minutes;
                final NodeList dns = element.getElementsByTagName("dn");
                for (int j = 0; j < dns.getLength(); j++) {
                    account.terminals.add(dns.item(j).getTextContent().trim());
                }
                mAccounts.put(account.impi, account);
                mKnown.add(account.number);
                mKnown.addAll(account.terminals);
                mNames.put(account.number, text(element, "display_name"));
            }
            for (String service : new String[]{balance, minutes}) {
                if (!service.isEmpty()) {
                    mKnown.add(service);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + file, e);
        }
    }

    /** The numbers of the directory's people (the attributes farend.properties names), with their names. */
    private void loadDirectory(File file) {
        final List<String> attributes = Arrays.asList(prop("directory.attributes", "telephoneNumber,mobile").split("\\s*,\\s*"));
        final List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "Cannot read " + file, e);
            return;
        }
        String name = null;
        final List<String> numbers = new ArrayList<String>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                for (String number : numbers) {
                    mKnown.add(number);
                    if (name != null && !mNames.containsKey(number)) {
                        mNames.put(number, name);
                    }
                }
                name = null;
                numbers.clear();
                continue;
            }
            final int colon = line.indexOf(": ");
            if (line.startsWith(" ") || line.startsWith("#") || colon < 0) {
                continue;
            }
            final String attribute = line.substring(0, colon);
            final String value = line.substring(colon + 2).trim();
            if ("cn".equals(attribute)) {
                name = value;
            } else if (attributes.contains(attribute)) {
                numbers.add(value);
            }
        }
        for (String number : numbers) {
            mKnown.add(number);
            if (name != null && !mNames.containsKey(number)) {
                mNames.put(number, name);
            }
        }
    }
}
