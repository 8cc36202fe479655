/*
 * Builds one SSLContext at construction, optionally with caller-supplied trust managers, and wraps
 * its socket factory so that each socket from any createSocket overload gets the same protocol
 * list and cipher-suite list enabled. The cipher list keeps only the preferred suites the context
 * supports, in preference order, and appends the renegotiation SCSV. If the supported list cannot
 * be read, a fixed list is used instead. initContext fills the fields that every overload reads,
 * and both constructors call it, so no socket can be created before they are set.
 */
package com.telmerex.wallet;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * A socket factory based on the {@link javax.net.ssl.SSLSocketFactory} interface that
 * restricts every created socket to a fixed set of TLS protocols and to a preferred
 * set of cipher suites.
 *
 */
public final class TlsSocketFactory extends SSLSocketFactory {
    /**
     * Created in initContext; each createSocket call asks it for its socket factory instead of
     * holding one in a field.
     */
    private SSLContext sslContext;
    /**
     * Also returned by getDefaultCipherSuites and getSupportedCipherSuites, so callers that
     * inspect this factory see only the selected list.
     */
    private String[] cipherSuites;
    private String[] protocols;

    /**
     * With null trust managers, SSLContext.init falls back to the platform's default trust
     * managers for certificate checks.
     */
    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        initContext(null);
    }

    /**
     * The given trust managers replace the platform defaults when the context checks server
     * certificates.
     */
    public TlsSocketFactory(final TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        initContext(trustManagers);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return cipherSuites;
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return cipherSuites;
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The socket is cast to SSLSocket so the enabled lists can be set before it is returned;
        // the handshake has not started yet, so it negotiates only within these lists.
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(s, host, port, autoClose);
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(cipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(cipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(cipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(cipherSuites);
        return ss;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        SSLSocket ss = (SSLSocket) sslContext.getSocketFactory().createSocket(host, port);
        ss.setEnabledProtocols(protocols);
        ss.setEnabledCipherSuites(cipherSuites);
        return ss;
    }

    private void initContext(final TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        // The protocols array set below, not this name, decides which versions each socket may
        // negotiate.
        sslContext = SSLContext.getInstance("TLS");
        // Null key managers means no client certificate is offered; a null SecureRandom lets the
        // provider pick its default source.
        sslContext.init(null, trustManagers, null);
        protocols = new String[] {"TLSv1.2", "TLSv1.1", "TLSv1" };
        // Has to run after init, because selectCipherSuites reads the supported suites from this
        // context.
        cipherSuites = selectCipherSuites();
    }

    private String[] selectCipherSuites() {
        // The cipher suites that we want, in priority order.
        String[] WANTED_CIPHER_SUITES = {
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                "TLS_RSA_WITH_AES_128_CBC_SHA",
        };

        String[] supported;

        try {
            supported = sslContext.getSocketFactory().getSupportedCipherSuites();
            // Sorting is required because Arrays.binarySearch below is only correct on a sorted
            // array; the output order still follows WANTED_CIPHER_SUITES.
            Arrays.sort(supported);
        } catch (final Exception e) {
            // Fall back to a fixed list of cipher suites
            return new String[] {
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA256",
                    "TLS_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA256",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV"
            };
        }

        // Example: if the platform supports only the ECDHE AES_128 SHA256 suite and the RSA
        // AES_128 SHA suite, the result is those two in that order, followed by the SCSV.
        List<String> wanted = new ArrayList<String>();
        for (int i = 0; i < WANTED_CIPHER_SUITES.length; i++) {
            // binarySearch returns a negative value when the name is absent, so unsupported suites
            // are skipped instead of failing setEnabledCipherSuites later.
            if (Arrays.binarySearch(supported, WANTED_CIPHER_SUITES[i]) < 0) {
                continue;
            }
            wanted.add(WANTED_CIPHER_SUITES[i]);
        }
        // The Signaling Cipher Suite Value (SCSV) is always appended.
        wanted.add("TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

        return wanted.toArray(new String[0]);
    }

}
