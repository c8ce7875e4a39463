// Stand-in for the operator's iDMS provisioning server (HTTPS) and its LDAP company directory, on loopback ports.
package standins;

import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the provisioning server and the directory once per JVM (their addresses are kept in system
 * properties, so later Robolectric sandboxes reuse them), makes the JVM trust the server's certificate
 * and points the app's iDMS setting at it. Data: users.properties, idms/&lt;user&gt;.xml, directory.ldif
 * and idms-keystore.p12 in the folder named by the system property {@code stubs.data}.
 */
public final class StandIns {

    public static final String IDMS_SETTING = "idms_server_address";
    private static final String URL_PROPERTY = "standins.idms.url";
    private static final String LDAP_PROPERTY = "standins.ldap.port";
    private static final char[] STORE_PASSWORD = "standins".toCharArray();
    private static final Pattern LICENSE = Pattern.compile("<license>([^<]*)</license>");
    private static final Pattern LDAP_SERVER = Pattern.compile("<server>[^<]*</server>");

    private StandIns() {
    }

    /** Starts both servers unless running, trusts the certificate and writes the app's iDMS setting. */
    public static synchronized String start() {
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(dataDir(), "idms-keystore.p12"))) {
                keys.load(in, STORE_PASSWORD);
            }
            if (System.getProperty(URL_PROPERTY) == null) {
                int ldapPort = startDirectory(keys);
                System.setProperty(LDAP_PROPERTY, String.valueOf(ldapPort));
                System.setProperty(URL_PROPERTY, startProvisioning(keys) + "/provision");
            }
            trust(keys);
        } catch (Exception e) {
            throw new IllegalStateException("stand-ins did not start", e);
        }
        String url = System.getProperty(URL_PROPERTY);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(IDMS_SETTING, url).commit();
        return url;
    }

    /** The port of the directory stand-in (after start()). */
    public static int ldapPort() {
        return Integer.parseInt(System.getProperty(LDAP_PROPERTY));
    }

    static File dataDir() {
        return new File(System.getProperty("stubs.data", "stubs/data"));
    }

    private static int startDirectory(KeyStore keys) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=operator,dc=example");
        // No schema: the directory holds the site's own attributes (shortNumber, shortMobile, middleName).
        config.setSchema(null);
        config.addAdditionalBindCredentials("cn=phonebook,dc=operator,dc=example", "phonebook-pass");
        // StartTLS with the provisioning server's certificate
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, tls.getSocketFactory()));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.importFromLDIF(true, new File(dataDir(), "directory.ldif"));
        directory.startListening();
        return directory.getListenPort();
    }

    private static String startProvisioning(KeyStore keys) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, STORE_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        final String base = "https://localhost:" + server.getAddress().getPort();
        server.createContext("/provision", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                provision(exchange, base);
            }
        });
        server.createContext("/publicip", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Answers with the caller's address as this server sees it. Because the server
                // listens only on loopback, that is always a loopback address, not the public
                // address that a real public-IP lookup service would report.
                reply(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        });
        server.createContext("/wp/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (checkUser(exchange) != null) {
                    reply(exchange, 200, "text/plain", UUID.randomUUID().toString().replace("-", ""));
                }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "idms-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return base;
    }

    /** The iDMS request: POST of a dmsrequest with Basic DMS credentials. */
    private static void provision(HttpExchange exchange, String base) throws IOException {
        String request = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        String user = checkUser(exchange);
        if (user == null) {
            return;
        }
        File file = new File(dataDir(), "idms/" + user + ".xml");
        if (!file.isFile()) {
            reply(exchange, 404, "text/plain", "No provisioning for " + user);
            return;
        }
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Matcher sent = LICENSE.matcher(request);
        Matcher own = LICENSE.matcher(xml);
        String sentLicense = sent.find() ? sent.group(1).trim() : "";
        // A device holding another user's (or an old) licence is refused; a new device sends none.
        if (!sentLicense.isEmpty() && !(own.find() && own.group(1).trim().equals(sentLicense))) {
            reply(exchange, 500, "text/plain", "Licence mismatch");
            return;
        }
        xml = xml.replace("https://localhost/", base + "/");
        xml = LDAP_SERVER.matcher(xml).replaceAll("<server>localhost:" + System.getProperty(LDAP_PROPERTY) + "</server>");
        reply(exchange, 200, "text/xml; charset=UTF-8", xml);
    }

    /**
     * Checks the Basic credentials against users.properties. Answers 401 for wrong ones and 403 with the
     * description (in an indented error element) for a blocked user, returning null then; returns the
     * user name otherwise.
     */
    private static String checkUser(HttpExchange exchange) throws IOException {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir(), "users.properties"))) {
            users.load(in);
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        String password = null;
        if (header != null && header.startsWith("Basic ")) {
            try {
                String pair = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()),
                        StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException e) {
                user = null;
            }
        }
        if (user == null || password == null || !password.equals(users.getProperty(user + ".password"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"iDMS\"");
            reply(exchange, 401, "text/plain", "Unauthorized");
            return null;
        }
        String blocked = users.getProperty(user + ".blocked");
        if (blocked != null) {
            reply(exchange, 403, "text/xml; charset=UTF-8", "<response>\n    <error description=\"" + blocked.replace("&", "&amp;")
                    .replace("\"", "&quot;").replace("<", "&lt;") + "\"/>\n</response>\n");
            return null;
        }
        return user;
    }

    private static void trust(KeyStore keys) throws Exception {
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("idms", keys.getCertificate("idms"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
