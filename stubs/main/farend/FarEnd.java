/* Stand-in for the operator's network behind the doubango engine stand-in (registrar, calls,
 * messages, USSD numbers, presence and PBX feature server), in-process. It works on the data in
 * stubs/ (system property "stubs.data"): idms/*.xml, directory.ldif and farend.properties. Its
 * answers reach the app on the main thread. Controls for a run play the remote parties. */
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
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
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
    private static final String TAG = "FarEnd";
    private static final String[] FORWARDINGS = {"forwardImmediate", "forwardBusy", "forwardNoAns"};
    private static FarEnd sInstance;

    private static class Account {
        String number, impi, password, balanceNumber, minutesNumber;
        final List<String> terminals = new ArrayList<String>();
    }

    private static class Call {
        NgnAVSession session;
        String remote;
        Account account;
        boolean answered;
    }

    private Context mApp;
    private Properties mProps;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, String> mNames = new HashMap<String, String>();
    private final Set<String> mKnown = new HashSet<String>();
    private final LinkedHashMap<String, NgnSipService> mBindings = new LinkedHashMap<String, NgnSipService>();
    private final List<Call> mCalls = new ArrayList<Call>();
    private final Map<String, Integer> mResponses = new HashMap<String, Integer>();
    private final Map<String, String> mPresence = new HashMap<String, String>();
    private final List<NgnSubscriptionSession> mWatchers = new ArrayList<NgnSubscriptionSession>();
    // account number -> forwarding type or "rcc" -> {status, number, ring count}
    private final Map<String, Map<String, String[]>> mFeatures = new HashMap<String, Map<String, String[]>>();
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

    // ---- Controls for a run (main thread) ----

    public void reset() {
        mApp = NgnApplication.getContext();
        mBindings.clear();
        mCalls.clear();
        mPresence.clear();
        mWatchers.clear();
        mFeatures.clear();
        mInbox.clear();
        mDtmf.clear();
        load();
    }

    /** fromNumber calls the app (its last registered account): the session id, -1 with none registered. */
    public long ringApp(String fromNumber) {
        final NgnSipService service = lastBinding();
        if (service == null) {
            return -1;
        }
        mKnown.add(fromNumber);
        final Call call = new Call();
        call.remote = fromNumber;
        call.account = mAccounts.get(service.getSipStack().getImpi());
        call.session = NgnAVSession.takeIncomingSession(service.getSipStack(), uri(fromNumber, service.getSipStack()),
                mNames.get(fromNumber), NgnMediaType.Audio);
        mCalls.add(call);
        return call.session.getId();
    }

    /** The remote party answers the app's call ringing there (setResponse 180). */
    public void answer(String number) {
        for (Call call : new ArrayList<Call>(mCalls)) {
            if (call.remote.equals(number) && call.session.getState() == InviteState.REMOTE_RINGING) {
                answered(call);
            }
        }
    }

    /** The remote party hangs up: cancels its call ringing at the app (missed), declines the app's call, ends a call. */
    public void hangUp(String number) {
        for (Call call : new ArrayList<Call>(mCalls)) {
            if (call.remote.equals(number)) {
                end(call, (short) (call.answered || !call.session.isOutgoing() ? 0 : 603),
                        call.answered ? "Call terminated" : call.session.isOutgoing() ? "Decline" : "Call cancelled");
            }
        }
    }

    /** fromNumber sends the app (its last registered account) an SMS or IM; false with none registered. */
    public boolean sendMessage(String fromNumber, String text, String contentType) {
        final NgnSipService service = lastBinding();
        if (service == null) {
            return false;
        }
        mKnown.add(fromNumber);
        NgnMessagingSession.takeIncomingMessage(service.getSipStack(), uri(fromNumber, service.getSipStack()),
                text.getBytes(StandardCharsets.UTF_8), contentType);
        return true;
    }

    /** The number publishes a status (Presence.Status or res/raw template name) with a note. */
    public void setPresence(String number, String status, String note) {
        final String doc = pidf(number, status, note);
        if (doc != null) {
            mKnown.add(number);
            mPresence.put(number, doc);
            notifyWatchers(number);
        }
    }

    /** Calls to the number: 200 answered (default), 180 ring until answer(), 300 and up refused. */
    public void setResponse(String number, int sipCode) {
        mResponses.put(number, sipCode);
    }

    public boolean isRegistered(String sipUserName) {
        return mBindings.containsKey(sipUserName);
    }

    public List<String> getReceivedMessages(String number) {
        return mInbox.containsKey(number) ? mInbox.get(number) : new ArrayList<String>();
    }

    public String getReceivedDtmf(String number) {
        return mDtmf.containsKey(number) ? mDtmf.get(number).toString() : "";
    }

    // ---- Requests from the engine stand-in: answered later on the main thread ----

    public void register(final NgnSipService service) {
        NgnSipStack.post(() -> {
            final NgnSipStack stack = service.getSipStack();
            final String transport = stack.getTransport() == null || stack.getTransport().isEmpty() ? "UDP" : stack.getTransport();
            final Account account = mAccounts.get(stack.getImpi());
            if (!Arrays.asList(prop("registrar.transports", "UDP,TCP,TLS").split(",")).contains(transport.toUpperCase(Locale.US))) {
                service.onRegisterAnswer((short) 0, "Transport error.", null);
            } else if (account == null || !prop("password." + account.impi, account.password).equals(stack.getPassword())) {
                service.onRegisterAnswer((short) 401, "Unauthorized", null);
            } else {
                mBindings.remove(account.impi);
                mBindings.put(account.impi, service);
                service.onRegisterAnswer((short) 200, "OK", null);
            }
        });
    }

    public void unregister(final NgnSipService service) {
        NgnSipStack.post(() -> {
            mBindings.values().remove(service);
            service.onUnregistered((short) 200, "OK", null);
        });
    }

    /** The stack stopped: its binding lapses. */
    public void drop(final NgnSipStack stack) {
        NgnSipStack.post(() -> mBindings.values().removeIf(service -> service.getSipStack() == stack));
    }

    public void invite(final NgnAVSession session) {
        NgnSipStack.post(() -> {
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
            call.account = mAccounts.get(session.getStack().getImpi());
            mKnown.add(call.remote);
            final int code = mResponses.containsKey(call.remote) ? mResponses.get(call.remote)
                    : Integer.parseInt(prop("response." + call.remote, "200"));
            if (code >= 300) {
                session.onEnded((short) code, phrase(code));
                return;
            }
            mCalls.add(call);
            session.onRinging();
            if (code != 180) {
                answered(call);
            }
        });
    }

    /** The app answered a call ringing at it. */
    public void accept(final NgnAVSession session) {
        NgnSipStack.post(() -> {
            if (call(session) != null) {
                call(session).answered = true;
            }
        });
    }

    /** The app declines, cancels or ends the call. */
    public void bye(final NgnAVSession session) {
        NgnSipStack.post(() -> {
            final Call call = call(session);
            if (call == null) {
                session.onEnded((short) 0, "Call terminated");
            } else {
                end(call, (short) 0, call.answered ? "Call terminated" : session.isOutgoing() ? "Call cancelled" : "Call declined");
            }
        });
    }

    public void hold(final NgnAVSession session, final boolean hold) {
        NgnSipStack.post(() -> session.onHoldAnswer(hold, call(session) != null));
    }

    /** REFER: the remote party is put through to toUri and the app's call ends. */
    public void transfer(final NgnAVSession session, final String toUri) {
        NgnSipStack.post(() -> {
            final Call call = call(session);
            final String target = number(toUri);
            final int code = call == null ? 481 : mResponses.containsKey(target) ? mResponses.get(target) : 202;
            if (code >= 300) {
                session.onTransferAnswer(false, (short) code, phrase(code));
            } else {
                mCalls.remove(call);
                session.onTransferAnswer(true, (short) 202, "Accepted");
            }
        });
    }

    public void dtmf(final NgnAVSession session, final char digit) {
        NgnSipStack.post(() -> {
            final Call call = call(session);
            if (call != null) {
                if (!mDtmf.containsKey(call.remote)) {
                    mDtmf.put(call.remote, new StringBuilder());
                }
                mDtmf.get(call.remote).append(digit);
            }
        });
    }

    public void message(final NgnMessagingSession session, final byte[] content, final String contentType) {
        NgnSipStack.post(() -> {
            final String to = number(session.getToUri());
            final int code = !registered(session.getStack()) ? 403 : mKnown.contains(to) ? 200 : 404;
            if (code == 200) {
                if (!mInbox.containsKey(to)) {
                    mInbox.put(to, new ArrayList<String>());
                }
                mInbox.get(to).add(new String(content, StandardCharsets.UTF_8));
            }
            session.onAnswer((short) code, phrase(code));
        });
    }

    /** PUBLISH of the session's presence document; null withdraws it. */
    public void publish(final NgnPublicationSession session, final byte[] content) {
        NgnSipStack.post(() -> {
            final String number = number(session.getToUri());
            if (!registered(session.getStack())) {
                session.onAnswer((short) 403);
                return;
            }
            if (content == null) {
                mPresence.remove(number);
            } else {
                mPresence.put(number, new String(content, StandardCharsets.UTF_8));
            }
            session.onAnswer((short) 200);
            notifyWatchers(number);
        });
    }

    /** SUBSCRIBE: presence of the To URI's number, the account's PBX features, or a CSTA request on them. */
    public void subscribe(final NgnSubscriptionSession session, final byte[] content) {
        NgnSipStack.post(() -> {
            final Account account = mAccounts.get(session.getStack().getImpi());
            if (!registered(session.getStack())) {
                session.onAnswer((short) 403, "Forbidden");
            } else if (session.getEventPackage() == EventPackageType.Presence) {
                mWatchers.add(session);
                session.onAnswer((short) 200, "OK");
                session.onNotify(presenceOf(number(session.getToUri())), null);
            } else {
                session.onAnswer((short) 200, "OK");
                features(session, account, content);
            }
        });
    }

    public void unsubscribe(final NgnSubscriptionSession session) {
        NgnSipStack.post(() -> {
            mWatchers.remove(session);
            session.onUnsubscribed("OK");
        });
    }

    // ---- The network's work ----

    private void answered(Call call) {
        call.answered = true;
        call.session.onAnswered();
        final Account account = call.account;
        final String figure = account == null ? null : call.remote.equals(account.balanceNumber) ? "balance"
                : call.remote.equals(account.minutesNumber) ? "minutes" : null;
        if (figure != null) {
            // A USSD number answers with a MESSAGE from it holding the account's figure, then hangs up.
            final String text = String.format(prop(figure + ".text", "%s"), prop(figure + "." + account.number, "0"));
            NgnMessagingSession.takeIncomingMessage(call.session.getStack(), uri(call.remote, call.session.getStack()),
                    text.getBytes(StandardCharsets.UTF_8), "text/plain");
            end(call, (short) 0, "Call terminated");
        }
    }

    private void end(Call call, short code, String phrase) {
        mCalls.remove(call);
        call.session.onEnded(code, phrase);
    }

    /** Applies a SetForwarding / SetRemoteCallControl (a refusal keeps the state and gives a reason), NOTIFYs the state. */
    private void features(NgnSubscriptionSession session, Account account, byte[] content) {
        if (!mFeatures.containsKey(account.number)) {
            mFeatures.put(account.number, new HashMap<String, String[]>());
        }
        final Map<String, String[]> state = mFeatures.get(account.number);
        for (String type : new String[]{FORWARDINGS[0], FORWARDINGS[1], FORWARDINGS[2], "rcc"}) {
            if (!state.containsKey(type)) {
                state.put(type, new String[]{"false", "", null});
            }
        }
        final StringBuilder events = new StringBuilder();
        String reason = null;
        if (content == null) {
            for (String type : FORWARDINGS) {
                events.append(event(session.getStack().getImpu(), type, state.get(type)));
            }
            events.append(event(session.getStack().getImpu(), "rcc", state.get("rcc")));
        } else {
            try {
                final Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(content)).getDocumentElement();
                final boolean rcc = "SetRemoteCallControl".equals(request.getTagName());
                final String type = rcc ? "rcc" : text(request, "forwardingType");
                final boolean on = Boolean.parseBoolean(text(request, rcc ? "remoteCallControlStatus" : "activateForward"));
                final String to = text(request, rcc ? "callingDevice" : "forwardDN");
                final String ringCount = text(request, "ringCount");
                final String[] feature = state.get(type);
                if (feature == null) {
                    reason = "Unknown request";
                } else if (on && rcc && !account.terminals.contains(to)) {
                    reason = "Unknown terminal";
                } else if (on && !rcc && (to.isEmpty() || to.equals(account.number))) {
                    reason = "Invalid forward destination";
                } else if (on && type.equals("forwardNoAns") && !ringCount.matches("[1-9]|10")) {
                    reason = "Invalid ring count";
                } else {
                    feature[0] = String.valueOf(on);
                    feature[1] = on ? to : feature[1];
                    feature[2] = on && type.equals("forwardNoAns") ? ringCount : feature[2];
                }
                events.append(event(text(request, "device"), type, feature));
            } catch (Exception e) {
                reason = "Malformed request";
            }
        }
        final String doc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FeatureStatus xmlns=\""
                + "http://www.ecma-international.org/standards/ecma-323/csta/ed4\">" + events + "</FeatureStatus>";
        session.onNotify(doc.getBytes(StandardCharsets.UTF_8), reason);
    }

    private static String event(String device, String type, String[] state) {
        if (state == null) {
            return "";
        }
        if (type.equals("rcc")) {
            return "<RemoteCallControlEvent><device>" + esc(device) + "</device><remoteCallControlStatus>" + state[0]
                    + "</remoteCallControlStatus><callingDevice>" + esc(state[1]) + "</callingDevice></RemoteCallControlEvent>";
        }
        return "<ForwardingEvent><device>" + esc(device) + "</device><forwardingType>" + type + "</forwardingType><forwardStatus>"
                + state[0] + "</forwardStatus><forwardTo>" + esc(state[1]) + "</forwardTo>"
                + (state[2] != null ? "<ringCount>" + state[2] + "</ringCount>" : "") + "</ForwardingEvent>";
    }

    private void notifyWatchers(String number) {
        for (NgnSubscriptionSession watcher : mWatchers) {
            if (number.equals(number(watcher.getToUri()))) {
                watcher.onNotify(presenceOf(number), null);
            }
        }
    }

    /** What the number published, or an offline document. */
    private byte[] presenceOf(String number) {
        final String doc = mPresence.containsKey(number) ? mPresence.get(number) : pidf(number, "offline", "");
        return doc == null ? null : doc.getBytes(StandardCharsets.UTF_8);
    }

    /** A PIDF document from the app's res/raw template for the status, filled as the app fills it. */
    private String pidf(String number, String status, String note) {
        final String name = "ClientAway".equals(status) ? "cd_away" : "ClientDefinedOffline".equals(status) ? "cd_offline"
                : status.toLowerCase(Locale.US);
        final int id = mApp.getResources().getIdentifier(name, "raw", mApp.getPackageName());
        try (InputStream in = mApp.getResources().openRawResource(id)) {
            final String template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            final String uri = "sip:" + number + "@" + prop("realm", "localhost");
            final String time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
            return name.equals("available") ? String.format(template, uri, uri, uri, number, esc(note))
                    : String.format(template, uri, uri, uri, time, number, esc(note));
        } catch (Exception e) {
            Log.w(TAG, "No presence template for " + status, e);
            return null;
        }
    }

    // ---- Helpers ----

    private Call call(NgnAVSession session) {
        for (Call call : mCalls) {
            if (call.session == session) {
                return call;
            }
        }
        return null;
    }

    private boolean registered(NgnSipStack stack) {
        final NgnSipService service = mBindings.get(stack.getImpi());
        return service != null && service.getSipStack() == stack;
    }

    private NgnSipService lastBinding() {
        NgnSipService last = null;
        for (NgnSipService service : mBindings.values()) {
            last = service;
        }
        return last;
    }

    private String prop(String key, String def) {
        return mProps.getProperty(key, def).trim();
    }

    /** The number in a SIP URI, '#' and '*' decoded. */
    private static String number(String uri) {
        final String user = NgnUriUtils.getDisplayName(uri);
        return user == null ? "" : user.replace("%23", "#").replace("%2A", "*");
    }

    private static String uri(String number, NgnSipStack stack) {
        return "sip:" + number.replace("#", "%23") + "@" + stack.getRealm();
    }

    private static String phrase(int code) {
        switch (code) {
            case 200: return "OK";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 488: return "Not Acceptable Here";
            case 503: return "Service Unavailable";
            case 603: return "Decline";
            default: return "Error " + code;
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(Element parent, String name) {
        final NodeList nodes = parent.getElementsByTagName(name);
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
        for (File file : files == null ? new File[0] : files) {
            try {
                final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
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
                    account.balanceNumber = text(root, "balance_ussd");
                    account.minutesNumber = text(root, "remaining_minutes_ussd");
                    final NodeList dns = element.getElementsByTagName("dn");
                    for (int j = 0; j < dns.getLength(); j++) {
                        account.terminals.add(dns.item(j).getTextContent().trim());
                    }
                    mAccounts.put(account.impi, account);
                    mKnown.addAll(Arrays.asList(account.number, account.balanceNumber, account.minutesNumber));
                    mKnown.addAll(account.terminals);
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot read " + file, e);
            }
        }
        // The directory's numbers (the attributes farend.properties names) and their names.
        final List<String> attributes = Arrays.asList(prop("directory.attributes", "telephoneNumber").split(","));
        try {
            String name = null;
            for (String line : Files.readAllLines(new File(dir, "directory.ldif").toPath(), StandardCharsets.UTF_8)) {
                final String[] pair = line.split(": ", 2);
                if (line.isEmpty()) {
                    name = null;
                } else if (pair[0].equals("cn")) {
                    name = pair[1];
                } else if (pair.length == 2 && attributes.contains(pair[0])) {
                    mKnown.add(pair[1].trim());
                    mNames.put(pair[1].trim(), name);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot read the directory in " + dir, e);
        }
    }
}
