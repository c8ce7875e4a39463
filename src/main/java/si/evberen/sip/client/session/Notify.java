/*
 * Parses the XML bodies of incoming NOTIFY requests and spreads the results through the app.
 * manage reads CSTA forwarding and remote-call-control events into the shared FeatureCodesSettings
 * singleton and posts it on EventBus. parsePresence turns a PIDF document into a status, note and
 * formatted date, then hands them to PresenceManager, the LDAP screen and EventBus. Both parse
 * namespace-aware and match elements by local name in any namespace, taking the first match. Parse
 * failures are logged and never thrown.
 */
package si.evberen.sip.client.session;

import android.text.TextUtils;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.util.RFC3339Date;
import si.evberen.sip.client.util.StringUtils;

/**
 * Bodies of incoming NOTIFYs: presence (PIDF) and feature state.
 */
public class Notify {

    private static final String TAG = Notify.class.getCanonicalName();
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static Notify instance;

    public static Notify getInstance() {
        if (instance == null)
            instance = new Notify();
        return instance;
    }

    private Notify() {
    }

    /**
     * Feature NOTIFY (services): each CSTA ForwardingEvent and RemoteCallControlEvent in the body
     * updates FeatureCodesSettings; the reason goes to the forwarding the event concerns.
     */
    public void manage(String xml, String reason) {
        FeatureCodesSettings settings = FeatureCodesSettings.getInstance();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for getElementsByTagNameNS("*", name) to match
            // elements by their local name.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            NodeList events = doc.getElementsByTagNameNS("*", "ForwardingEvent");
            for (int i = 0; i < events.getLength(); i++) {
                Element event = (Element) events.item(i);
                // A missing child yields "", so a missing forwardStatus parses as false, and a
                // forwardingType matching none of the three leaves the settings untouched.
                String type = text(event, "forwardingType");
                boolean status = Boolean.parseBoolean(text(event, "forwardStatus"));
                String to = text(event, "forwardTo");
                if (FeatureCodes.FeatureCodeTypes.Cfu.getType().equals(type)) {
                    settings.setCfuStatus(status);
                    settings.setCfuDestinationNumber(to);
                    settings.setCfuReason(reason);
                } else if (FeatureCodes.FeatureCodeTypes.Cfb.getType().equals(type)) {
                    settings.setCfbStatus(status);
                    settings.setCfbDestinationNumber(to);
                    settings.setCfbReason(reason);
                } else if (FeatureCodes.FeatureCodeTypes.Cfnr.getType().equals(type)) {
                    settings.setCfnrStatus(status);
                    settings.setCfnrDestinationNumber(to);
                    String ringCount = text(event, "ringCount");
                    // An absent or empty ringCount is stored as null instead of "".
                    settings.setCfnrRingCount(TextUtils.isEmpty(ringCount) ? null : ringCount);
                    settings.setCfnrReason(reason);
                }
            }
            // Every RemoteCallControlEvent writes the same two fields, so with several events the
            // last one wins; the same holds for repeated forwarding events of one type.
            events = doc.getElementsByTagNameNS("*", "RemoteCallControlEvent");
            for (int i = 0; i < events.getLength(); i++) {
                Element event = (Element) events.item(i);
                settings.setRccStatus(Boolean.parseBoolean(text(event, "remoteCallControlStatus")));
                settings.setRccTerminal(text(event, "callingDevice"));
            }
        } catch (Exception e) {
            Log.w(TAG, "feature NOTIFY: " + e);
        }
        // This runs even after a parse failure, so subscribers always receive the settings as they
        // currently stand.
        EventBus.getDefault().post(settings);
    }

    private static String text(Element element, String localName) {
        NodeList list = element.getElementsByTagNameNS("*", localName);
        // The first descendant with that local name counts at any depth, and its text is trimmed.
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    /**
     * Reads a PIDF document: basic "closed" is offline; otherwise the first RPID activity (the text
     * of an "other" activity) or, without one, available. The note and the time stamp go with it.
     */
    public void parsePresence(byte[] content) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));

            // The presentity URI from the root's entity attribute; getAttribute returns "" when it
            // is absent.
            String impu = doc.getDocumentElement().getAttribute("entity");
            String basic = text(doc, "basic");
            String status = "available";
            // The check ignores case, so "CLOSED" is also offline; any other value, including a
            // missing basic element, goes on to the activities.
            if ("closed".equalsIgnoreCase(basic)) {
                status = "offline";
            } else {
                NodeList activities = doc.getElementsByTagNameNS("*", "activities");
                if (activities.getLength() > 0) {
                    // Whitespace text nodes are skipped, and the first element child decides. For
                    // example, an empty busy element gives "busy", while an other element with the
                    // text "lunch" gives "lunch".
                    for (Node n = activities.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (n instanceof Element) {
                            status = "other".equals(n.getLocalName()) ? n.getTextContent().trim() : n.getLocalName();
                            break;
                        }
                    }
                }
            }
            String note = text(doc, "note");
            String timestamp = text(doc, "timestamp");
            // A missing timestamp gives an empty date; otherwise the RFC 3339 time is shown in the
            // device locale's short date and time format.
            String date = TextUtils.isEmpty(timestamp) ? ""
                    : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(RFC3339Date.parseRFC3339Date(timestamp));

            // PresenceManager and the EventBus event are keyed by the number taken from the URI,
            // while LdapScreenFragment receives the full URI.
            String number = StringUtils.getNumberFromImpu(impu);
            PresenceManager.getInstance().setPresence(number, status, note, date);
            LdapScreenFragment.findContact(impu, status, note, date);
            EventBus.getDefault().post(new PresenceData(number, status, note));
        } catch (Exception e) {
            // A parse or timestamp error happens before any of the three updates, so nothing is
            // published for that body.
            Log.w(TAG, "presence NOTIFY: " + e);
        }
    }

    /**
     * This does the same lookup as the Element overload, but over the whole document.
     */
    private static String text(Document doc, String localName) {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
