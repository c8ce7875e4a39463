/*
 * Fetches the SIP accounts and general settings for this device from a provisioning server and
 * keeps the results for later reads. The constructor loads the general account, clears the stored
 * account preferences and resets the shared account list; start then runs a background thread that
 * POSTs an XML device description with Basic authentication. The response is parsed twice: first
 * to create one empty Account and one NgnSipService per account element, then by ParseXmlResult to
 * fill them. Failures become numeric error codes on the general account, and the caller's runnable
 * is posted back through the handler whether or not the request succeeded.
 */
package si.evberen.sip.client.idms;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnSipService;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.LoginScreenActivity;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * Class that gets accounts and settings from iDMS server.
 */
public class ThreadedIdmsRequest {

    /**
     * Hostname verifier that delegates to the platform default verifier.
     */
    public static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

    // Account and GeneralAccount for this device.
    private Account account;
    /**
     * Static, so every instance shares it; each constructor replaces it with a new empty list, and
     * getResultsCollection returns the list of the most recently constructed instance.
     */
    private static List<Account> accountCollection;   // collection of all accounts for specific device retrieved from server
    private GeneralAccount generalAccount;       // general account for this device
    /**
     * Grows in step with accountCollection: generateMultipleAccounts adds one NgnSipService for
     * each Account it adds.
     */
    private List<INgnSipService> sipServiceCollection;
    private String username, password, license, server;
    /**
     * new Handler() binds to the looper of the constructing thread, so the object must be built on
     * a thread that has one, and pRunnable runs on that thread.
     */
    private Handler mHandler;      // handler for background processes

    /**
     * Read only by noIdms, which parses this asset in place of a server response.
     */
    private static final String assetFile = "33506_33508.xml";   // filename of file inside assets directory

    /**
     * A Thread can be started once, so calling start a second time on the same instance throws
     * IllegalThreadStateException. The runnable is posted whatever sendAPIReq returns, so the
     * callback has to check the error code on the general account.
     */
    private Thread processRequest = new Thread(){  // thread for processing http request for accounts
        public void run(){
            sendAPIReq(server, username, password, license);
            if((pRunnable != null) && (mHandler != null)){
                mHandler.post(pRunnable);
            }
        }
    };

    private Runnable pRunnable;

    private final Engine engine;

    /**
     * Construction has side effects: it reads general account preferences under tag 1 and deletes
     * account preferences under tags 0 and 1 before any request is sent.
     */
    public ThreadedIdmsRequest(String server, String username, String password, String license){
        this.username = username;
        this.password = password;
        this.server = server;
        this.license = license;
        mHandler = new Handler();
        account = new Account();
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        // clear preferences for accounts
        EvberenSipClient.deleteAccountPreferences(Account.getPreferencesTag(0));
        EvberenSipClient.deleteAccountPreferences(Account.getPreferencesTag(1));
        accountCollection = new ArrayList<Account> ();
        sipServiceCollection = new ArrayList<INgnSipService>();
        engine = Engine.getInstance();
    }

    public void start(Runnable pRunnable){
        // Stored before the thread starts, so Thread.start's happens-before guarantee makes it
        // visible to run.
        this.pRunnable = pRunnable;
        processRequest.start();
    }

    /**
     * Error codes set here: 401 gives 1, 403 gives 6 with a server description, 500 gives 2, any
     * other non-200 gives 4, a failed parse gives 7, FileNotFoundException gives 3 and any other
     * exception gives 5. It returns true for every status that reaches disconnect, including the
     * error statuses.
     */
    private boolean sendAPIReq(String server, String username,
                               String password, String license) {
        boolean ok = false;
        try {
            // The cast below requires an https URL; any other scheme throws ClassCastException and
            // ends up as error code 5.
            URL u = new URL(server);
            String credentials = username + ":" + password;
            // NO_WRAP keeps the encoded credentials on a single line, as an HTTP header value
            // needs.
            String encoding = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
            HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();

            // Only connecting is limited to 5000 ms; no read timeout is set here.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Basic " + encoding);
            conn.setRequestProperty("Content-type", "text/xml");

            String message = "<dmsrequest>" +
                    "<client firmwareVersion=\"" + System.getProperty("os.version") + "\" " +
                    "languageCode=\"" + generalAccount.getLocaleCode() + "\" " +
                    "uuid=\"" + EvberenSipClient.getUniqueDeviceId() + "\"  mac=\"" +
                    EvberenSipClient.getWifiMacAddress() + "\" " +
                    "operatingSystem=\"Android\"  " +
                    "operatingSystemDescription=\"Android " + Build.VERSION.SDK_INT + "\" " +
                    "deviceModel=\"" + EvberenSipClient.getDeviceName() + "\"/>" +
                    "<license>" + license + "</license>" +
                    "</dmsrequest>";

            // Closing the writer flushes the body; it must happen before getResponseCode, which
            // completes the request and reads the reply.
            PrintWriter writer = new PrintWriter(conn.getOutputStream());
            writer.write(message.toCharArray());
            writer.close();

            int status = conn.getResponseCode();
            if (status == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                generalAccount.setDmsErrorCode(1);  // set this error code
            } else if (status == HttpsURLConnection.HTTP_FORBIDDEN) { // 403 = forbidden
                // For error statuses the body comes from getErrorStream; a null encoding lets the
                // parser detect it from the document.
                InputStream is = conn.getErrorStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(is, null);
                generalAccount.setDmsErrorCode(6);  // set this error code
                generalAccount.setDmsErrorString(parse403error(parser));
                is.close();
            } else if (status == HttpsURLConnection.HTTP_INTERNAL_ERROR) { // 500 = internal server error
                generalAccount.setDmsErrorCode(2);  // set this error code
            } else if (status != HttpsURLConnection.HTTP_OK) {
                generalAccount.setDmsErrorCode(4);  // set this error code
            }  else {
                InputStream is = conn.getInputStream();
                // The whole body is buffered as a string because a stream can be read only once
                // and the XML is parsed twice below.
                String inputStreamBuffer = IOUtils.toString(is, "UTF-8");
                is.close();

                // render account for this device
                // a) generate len(devices) accounts
                // b) parse each one separately with global account start parser
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new ByteArrayInputStream(inputStreamBuffer.getBytes()), null);
                // This first pass sizes accountCollection and sipServiceCollection before
                // ParseXmlResult receives the same list in the second pass.
                if (!generateMultipleAccounts(parser)) {
                    generalAccount.setDmsErrorCode(7);  // set error parsing
                    generalAccount.setDmsErrorString(MainActivity.getActivity().getString(R.string.idms_parsing_error_notification));
                    return false;
                }
                parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new ByteArrayInputStream(inputStreamBuffer.getBytes()), null);
                if (!ParseXmlResult.parseMultipleResult(parser, generalAccount, accountCollection)) {
                    generalAccount.setDmsErrorCode(7);  // set error parsing
                    generalAccount.setDmsErrorString(MainActivity.getActivity().getString(R.string.idms_parsing_error_notification));
                    return false;
                }
                // Falls back to the registrar when no realm was provisioned: with realm empty and
                // registrar "sip.example.org", the general account and every account get realm
                // "sip.example.org".
                if (TextUtils.isEmpty(generalAccount.getSipRealm())) {
                    generalAccount.setSipRealm(generalAccount.getSipRegistrar());
                    for (Account a : accountCollection) {
                        a.setSipRealm(generalAccount.getSipRegistrar());
                    }
                }
                if(TextUtils.isEmpty(generalAccount.getLdapUniqueIdField())){
                    generalAccount.setLdapUniqueIdField("uid");
                }
            }
            conn.disconnect();
            ok = true;
        } catch (FileNotFoundException e) {
            generalAccount.setDmsErrorCode(3);  // set this error code
            ok = false;
        } catch (Exception e) { // other exceptions
            generalAccount.setDmsErrorCode(5);  // set this error code
            ok = false;
        }
        return ok;
    }

    /**
     * Method for parsing 403 forbidden error.
     * @param parser parser positioned at the start of the error response
     * @return description of the error
     */

    private String parse403error(XmlPullParser parser) {
        // Kept only if the parser fails before reading any element; otherwise it is overwritten
        // and can end up null when an element has no description attribute.
        String err = "403 - Forbidden";
        try {
            String tag;
            do {
                // Stops at the first closing tag, so the error element must come before any
                // element closes. For <response><error description="x"/></response> the first pass
                // stores response's description (null), and the second reaches error, stores "x"
                // and ends the loop.
                if (parser.next() == XmlPullParser.END_TAG) {
                    return err;
                }
                tag = parser.getName();
                // Every element read overwrites err with its description attribute, so the loop
                // ends holding the description of the error element. Text between tags has no
                // name and is read past.
                err = parser.getAttributeValue(null, "description");
            } while (!"error".equalsIgnoreCase(tag));
            // Reads the description again from the error element on which the loop stopped.
            err = parser.getAttributeValue(null, "description");
        } catch (XmlPullParserException e) {
            // do nothing
        } catch (IOException e2) {
            // do nothing
        }
        return err;
    }

    private boolean generateMultipleAccounts(XmlPullParser parser) {
        int accountNumber = 0;
        try {
            // next() skips the initial START_DOCUMENT event. Entries are appended to whatever the
            // lists already hold, and a nested account element adds an entry of its own.
            while ((parser.next()) != XmlPullParser.END_DOCUMENT) {

                try {
                    // render general params for this account, and all the others for this device
                    if ((parser.getEventType() == XmlPullParser.START_TAG) && (parser.getName().equals("account"))) {
                        Log.i("TIR", "account start");
                        accountCollection.add(new Account());
                        sipServiceCollection.add(new NgnSipService());
                    }

                    if ((parser.getEventType() == XmlPullParser.END_TAG) && (parser.getName().equals("account"))) {
                        ++accountNumber;
                        Log.i("TIR", "account stop");
                    }
                } catch (Exception e) {
                    Log.i("TIR", "exception: " + e.getMessage());
                    Log.i("TIR", "number of accounts = " + accountCollection.size());
                    return false;
                }
            }
        } catch (XmlPullParserException e) {
            Log.i("ThreadedHttpRequest", e.getMessage());
            Log.i("TIR", "number of accounts = " + accountCollection.size());
            return false;
        } catch (IOException e) {
            Log.i("TIR", "number of accounts = " + accountCollection.size());
            return false;
        }
        Log.i("TIR", "Generated number of accounts = " + accountCollection.size());
        return true;
    }

    /**
     * Returns the empty Account created in the constructor; the request fills accountCollection
     * and generalAccount instead.
     */
    public Account getResults() {
        return this.account;
    }

    public static List<Account> getResultsCollection() {  // return collection of accounts
        return accountCollection;
    }

    public GeneralAccount getGeneralResults() {  // return results for one account
        return this.generalAccount;
    }

    public List<INgnSipService> getSipServiceCollection() {
        return sipServiceCollection;
    }

    /**
     * Replaces the list; a later generateMultipleAccounts appends to the new list, not the old
     * one.
     */
    public void setSipServiceCollection(List<INgnSipService> sipServiceCollection) {
        this.sipServiceCollection = sipServiceCollection;
    }

    @SuppressLint("TrulyRandom")
    private static void usePlatformTrustStore() {
        // Install a TLS context that validates certificate chains with the platform trust store
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults. Setting the
            // default factory affects every HttpsURLConnection created afterwards in the process,
            // not connections already open.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not create any account from iDMS. Instead get accounts from filename defined at the beginning
     */
    private void noIdms() {

        // Relies on the static context of LoginScreenActivity, so that activity must have set it.
        AssetManager am = LoginScreenActivity.context.getResources().getAssets();
        InputStream is;
        try {
            is = am.open(assetFile);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(is, null);
            // The asset is opened twice because the first pass consumes the stream; setInput
            // resets the same parser for the second pass.
            boolean ok = generateMultipleAccounts(parser);
            is = am.open(assetFile);
            parser.setInput(is, null);
            ok = ParseXmlResult.parseMultipleResult(parser, generalAccount, accountCollection);
            if (ok) {
                Log.i("TIR", "d");
            }
        } catch (IOException e) {
            Log.i("TIR", e.getMessage());
        } catch (XmlPullParserException e) {
            Log.i("TIR", e.getMessage());
        }
    }

}
