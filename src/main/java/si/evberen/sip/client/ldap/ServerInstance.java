/*
 * Holds one LDAP server's connection settings and opens a fresh connection from them on each
 * request. getConnection first picks the transport: an SSL socket from the default SSLContext, or
 * a plain socket that is optionally upgraded with StartTLS. It then binds only when a bind DN is
 * set and otherwise leaves the connection anonymous. Every failure after the socket opens closes
 * it before the LDAPException propagates, so the caller holds an open connection only on success.
 */
package si.evberen.sip.client.ldap;

import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * One configured LDAP server: opens connections (plain, SSL or StartTLS), bound or anonymous.
 */
public class ServerInstance {

    private final String host;
    private final int port;
    private final boolean useSSL;
    private final boolean useStartTLS;
    private final String bindDN;
    private final String bindPW;
    private final String baseDN;

    public ServerInstance(String serverID, String host, int port, boolean useSSL, boolean useStartTLS,
                          String bindDN, String bindPW, String baseDN) {
        this.host = host;
        this.port = port;
        this.useSSL = useSSL;
        this.useStartTLS = useStartTLS;
        this.bindDN = bindDN;
        this.bindPW = bindPW;
        this.baseDN = baseDN;
    }

    /**
     * Opens a new connection to the server; the caller closes it.
     */
    public LDAPConnection getConnection() throws LDAPException {
        LDAPConnection conn;
        try {
            if (useSSL) {
                conn = new LDAPConnection(SSLContext.getDefault().getSocketFactory(), host, port);
            } else {
                conn = new LDAPConnection(host, port);
                // useSSL takes precedence, so StartTLS is tried only on a plain connection.
                if (useStartTLS) {
                    ExtendedResult result = conn.processExtendedOperation(
                            new StartTLSExtendedRequest(SSLContext.getDefault()));
                    if (result.getResultCode() != ResultCode.SUCCESS) {
                        conn.close();
                        // The failed extended result becomes the exception and keeps its result
                        // code.
                        throw new LDAPException(result);
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            // Failing to get the default SSLContext is reported as CONNECT_ERROR, so callers
            // handle a single exception type.
            throw new LDAPException(ResultCode.CONNECT_ERROR, e.getMessage(), e);
        }
        // A null or empty bind DN means anonymous access, and bindPW is then ignored.
        if (bindDN != null && bindDN.length() > 0) {
            try {
                conn.bind(bindDN, bindPW);
            } catch (LDAPException e) {
                conn.close();
                throw e;
            }
        }
        return conn;
    }

    public String getBaseDN() {
        return baseDN;
    }
}
