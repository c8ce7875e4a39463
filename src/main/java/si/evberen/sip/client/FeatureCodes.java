/*
 * Builds the XML bodies for call-forwarding and remote-call-control requests, and opens SIP
 * subscriptions for the feature event packages. createForwarding picks one of two data holders
 * from a type key, fills it and hands it to the matching serializer, which returns the document
 * text or null if serialization throws. Both subscribe methods take the SIP stack and the identity
 * from the Engine singleton. subscribe sends nothing unless the active account has RCS enabled,
 * while subscribeXml always sends the given payload. The enum maps each feature to its wire name
 * and a drawable icon.
 */
package si.evberen.sip.client;

import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;

import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.xmlpull.v1.XmlSerializer;

import si.evberen.sip.client.data.ForwardingEnableData;
import si.evberen.sip.client.data.RccEnableData;

public class FeatureCodes {
    private static FeatureCodes instance;
    private static final String TAG = FeatureCodes.class.getCanonicalName();

    /**
     * Creates the single shared instance lazily on the first call; the class holds no other state,
     * so every caller gets the same stateless helper.
     */
    public static FeatureCodes getInstance() {
        if (instance == null) {
            instance = new FeatureCodes();
        }
        return instance;
    }

    /**
     * The type key decides the output: cfnr_switch, cfb_switch and cfu_switch give a SetForwarding
     * document, while rcc_switch gives SetRemoteCallControl with to as the calling device. ringing
     * is parsed only for cfnr_switch, so in that case it must be a decimal string such as "3", or
     * parseInt throws NumberFormatException; the other keys ignore it.
     */
    public String createForwarding(String impu, String type, String to, String ringing, boolean status) {
        ForwardingEnableData forwardingEnableData = null;
        RccEnableData rccEnableData = null;

        // Only one holder is created, and which one is non-null later selects the serializer.
        if ("rcc_switch".equals(type)) {
            rccEnableData = new RccEnableData();
        } else {
            forwardingEnableData = new ForwardingEnableData();
        }

        switch (type) {
            case "cfnr_switch":
                forwardingEnableData.setDevice(impu);
                // valueOf resolves the enum constant by its name, so "Cfnr" yields the wire value
                // forwardNoAns.
                forwardingEnableData.setType(FeatureCodeTypes.valueOf("Cfnr").getType());
                forwardingEnableData.setStatus(status);
                forwardingEnableData.setForwardTo(to);
                forwardingEnableData.setRingCount(Integer.parseInt(ringing));
                break;
            case "cfb_switch":
                forwardingEnableData.setDevice(impu);
                forwardingEnableData.setType(FeatureCodeTypes.valueOf("Cfb").getType());
                forwardingEnableData.setStatus(status);
                forwardingEnableData.setForwardTo(to);
                break;
            case "cfu_switch":
                forwardingEnableData.setDevice(impu);
                forwardingEnableData.setType(FeatureCodeTypes.valueOf("Cfu").getType());
                forwardingEnableData.setStatus(status);
                forwardingEnableData.setForwardTo(to);
                break;
            case "rcc_switch":
                rccEnableData.setDevice(impu);
                rccEnableData.setStatus(status);
                rccEnableData.setCallingDevice(to);
                break;
        }

        return forwardingEnableData != null ? createForwardingXml(forwardingEnableData)
                : createRccXml(rccEnableData);
    }

    /**
     * Writes device, activateForward, forwardingType, forwardDN and ringCount in that fixed order,
     * with activateForward holding the boolean as the text true or false. Any exception is logged
     * and turned into a null result, so callers must check for null before sending.
     */
    private String createForwardingXml(ForwardingEnableData forwardingEnableData) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", "SetForwarding");
            // The namespace is written as a plain xmlns attribute with an empty prefix, so the
            // child elements carry no prefix.
            xmlSerializer.attribute("", "xmlns", "http://www.ecma-international.org/standards/ecma-323/csta/ed4");

            xmlSerializer.startTag("", "device");
            xmlSerializer.text(forwardingEnableData.getDevice());
            xmlSerializer.endTag("", "device");

            xmlSerializer.startTag("", "activateForward");
            xmlSerializer.text(String.valueOf(forwardingEnableData.isStatus()));
            xmlSerializer.endTag("", "activateForward");

            xmlSerializer.startTag("", "forwardingType");
            xmlSerializer.text(forwardingEnableData.getType());
            xmlSerializer.endTag("", "forwardingType");

            xmlSerializer.startTag("", "forwardDN");
            xmlSerializer.text(forwardingEnableData.getForwardTo());
            xmlSerializer.endTag("", "forwardDN");

            xmlSerializer.startTag("", "ringCount");
            xmlSerializer.text(forwardingEnableData.getRingCount());
            xmlSerializer.endTag("", "ringCount");

            xmlSerializer.endTag("", "SetForwarding");
            xmlSerializer.endDocument();

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return null;
        }
        return writer.toString();
    }

    /**
     * Follows the same pattern and null-on-exception rule as createForwardingXml, for device,
     * remoteCallControlStatus and callingDevice.
     */
    private String createRccXml(RccEnableData rccEnableData) {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);

            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag("", "SetRemoteCallControl");
            xmlSerializer.attribute("", "xmlns", "http://www.ecma-international.org/standards/ecma-323/csta/ed4");

            xmlSerializer.startTag("", "device");
            xmlSerializer.text(rccEnableData.getDevice());
            xmlSerializer.endTag("", "device");

            xmlSerializer.startTag("", "remoteCallControlStatus");
            xmlSerializer.text(String.valueOf(rccEnableData.isStatus()));
            xmlSerializer.endTag("", "remoteCallControlStatus");

            xmlSerializer.startTag("", "callingDevice");
            xmlSerializer.text(rccEnableData.getCallingDevice());
            xmlSerializer.endTag("", "callingDevice");

            xmlSerializer.endTag("", "SetRemoteCallControl");
            xmlSerializer.endDocument();

        } catch (Exception e) {
            Log.w(TAG, e.getMessage(), e);
            return null;
        }
        return writer.toString();
    }

    /**
     * Does nothing when the active account has RCS disabled; otherwise it subscribes to the
     * Feature event package using the account's own identity as the From URI.
     */
    public void subscribe() {
        if(EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
            NgnSubscriptionSession featureSession = NgnSubscriptionSession.createOutgoingSession(
                Engine.getInstance().getSipStack(), Engine.getInstance().getImpu(), NgnSubscriptionSession.EventPackageType.Feature);

            featureSession.setFromUri(Engine.getInstance().getImpu());
            featureSession.subscribe();
        }
    }

    /**
     * Unlike subscribe, this skips the RCS check and returns the stack's result for sending the
     * payload, with the other two arguments left null.
     */
    public boolean subscribeXml(byte[] payload){
        NgnSubscriptionSession featureSession = NgnSubscriptionSession.createOutgoingSession(
                Engine.getInstance().getSipStack(), Engine.getInstance().getImpu(), NgnSubscriptionSession.EventPackageType.FeatureWithXml);

        featureSession.setFromUri(Engine.getInstance().getImpu());
        return featureSession.subscribe(payload, null, null);
    }

    /**
     * Each constant pairs the forwardingType text used in the XML with an icon resource;
     * createForwarding never uses Rcc.
     */
    public enum FeatureCodeTypes {
        Cfu("forwardImmediate", R.drawable.ic_stat_cfu),
        Cfb("forwardBusy", R.drawable.ic_stat_cfb),
        Cfnr("forwardNoAns", R.drawable.ic_stat_cfnr),
        Rcc("remoteCallControl", R.drawable.ic_stat_rcc);

        private String type;
        private int iconResourceId;

        FeatureCodeTypes(String type, int iconResourceId) {
            this.type = type;
            this.iconResourceId = iconResourceId;
        }

        public String getType() {
            return type;
        }

        public int getIconResourceId() {
            return iconResourceId;
        }
    }
}
