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

import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.fragments.LdapScreenFragment;
import si.evberen.sip.client.util.RFC3339Date;
import si.evberen.sip.client.util.StringUtils;

/**
 * Bodies of incoming NOTIFYs: presence (PIDF) and feature state.
 */
public class Notify {

    private static final String TAG = Notify.class.getCanonicalName();
    private static Notify instance;

    public static Notify getInstance() {
        if (instance == null)
            instance = new Notify();
        return instance;
    }

    private Notify() {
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

            String impu = doc.getDocumentElement().getAttribute("entity");
            String basic = text(doc, "basic");
            String status = "available";
            if ("closed".equalsIgnoreCase(basic)) {
                status = "offline";
            } else {
                NodeList activities = doc.getElementsByTagNameNS("*", "activities");
                if (activities.getLength() > 0) {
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
            String date = TextUtils.isEmpty(timestamp) ? ""
                    : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(RFC3339Date.parseRFC3339Date(timestamp));

            String number = StringUtils.getNumberFromImpu(impu);
            PresenceManager.getInstance().setPresence(number, status, note, date);
            LdapScreenFragment.findContact(impu, status, note, date);
            EventBus.getDefault().post(new PresenceData(number, status, note, date));
        } catch (Exception e) {
            Log.w(TAG, "presence NOTIFY: " + e);
        }
    }

    private static String text(Document doc, String localName) {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }
}
