/*
 * Builds a TLS client socket factory from a trust store and an optional key store, then opens
 * sockets to one fixed host and port. While the SSL context is built, each X509 trust manager is
 * wrapped in VerifyingTrustManager and each X509 key manager in DelegatingKeyManager. The wrapping
 * trust manager adds a hostname check and writes back the server's leaf certificate through the
 * package-visible host and serverCertificate fields. Because the context is built in the
 * constructor, configuration errors appear at construction, and connect only opens the socket.
 */
package com.belsato.vh.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import com.belsato.vh.codec2.ReflectiveLogger;

public final class SslSocketConnector implements SocketConnector {

    /**
     * Read by VerifyingTrustManager; when true, the server certificate's CN or DNS
     * subject-alternative names must match host.
     */
    static final Boolean verifyHostname = true;

    /**
     * With this false, initContext throws whenever trustStore is null.
     */
    private static final Boolean allowMissingTrustStore = false;
    
    // GeneralName type of a dNSName entry in the subjectAltName extension
    static final Integer DNS_NAME_TYPE = 2;
    
    /**
     * Package-visible so that VerifyingTrustManager can compare it against the server certificate.
     */
    String host;
    
    private int port;

    private KeyStore trustStore;
    private KeyStore keyStore;

    private SSLSocketFactory socketFactory;
    
    /**
     * Written by VerifyingTrustManager during the handshake; null until a server chain has been
     * checked.
     */
    X509Certificate serverCertificate;
    
    /**
     * Throws GeneralSecurityException if trustStore is null or if either factory cannot be
     * initialised.
     */
    SslSocketConnector(
        String host,
        int port,
        KeyStore trustStore,
        KeyStore keyStore,
        char[] keyStorePassword )
            throws GeneralSecurityException {
        this.host = host;
        this.port = port;
        this.trustStore = trustStore;
        this.keyStore = keyStore;
        
        initContext(keyStorePassword);
    }

    @Override
    public final Socket connect()
      throws IOException {
        // connect to host/port 
        ReflectiveLogger.debug("SecureSocketPool",
            "connecting to " + host + " port " + port);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

        // The socket is created unconnected and then connected with a 30-second timeout. The TLS
        // handshake, and with it the hostname check, happens later, on the first read or write or
        // on an explicit handshake.
        Socket socket = socketFactory.createSocket();
        socket.connect(remoteAddress, 30 * 1000);
        return socket;
    }

    public final X509Certificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * Builds the SSL context in three steps: trust managers, then optional key managers, then
     * debug logging of both, before producing socketFactory.
     */
    private void initContext(
        char[] keyStorePassword )
            throws GeneralSecurityException {
        final TrustManager[] trustManagers;
        if (trustStore == null) {
            if (allowMissingTrustStore) {
                trustManagers = new TrustManager[] {
                    new VerifyingTrustManager(this, null)
                };
            } else {
                throw new GeneralSecurityException("trustStore required");
            }
        } else {
            TrustManagerFactory factory =
                TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trustStore);
            trustManagers = wrapTrustManagers(factory.getTrustManagers());
        }
        final KeyManager[] keyManagers;
        if (keyStore != null) {
            KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks the key store's private keys for the key manager.
            kmf.init(keyStore, keyStorePassword);
            keyManagers = wrapKeyManagers(kmf.getKeyManagers());
        } else {
            // Null key managers are passed through to SSLContext.init, which then falls back to
            // its own default key managers.
            keyManagers = null;
        }

        for (final TrustManager trustManager : trustManagers) {
            StringBuffer sb = new StringBuffer();
            sb.append("TrustManager{");
            if (trustManager instanceof X509TrustManager) {
                X509TrustManager x509TrustManager =
                    (X509TrustManager)trustManager;
                X509Certificate[] acceptedIssuers =
                    x509TrustManager.getAcceptedIssuers();
                sb.append("issuers=[");
                appendCertificates(sb, acceptedIssuers);
                sb.append("]");
            }
            sb.append("}");
            ReflectiveLogger.debug("SecureSocketPool", sb.toString());
        }

        if (keyManagers != null) {
            for (final KeyManager keyManager : keyManagers) {
                StringBuffer sb = new StringBuffer();
                sb.append("KeyManager{");
                if (keyManager instanceof X509KeyManager) {
                    X509KeyManager x509KeyManager =
                        (X509KeyManager)keyManager;
                    X509Certificate[] certificateChain =
                        x509KeyManager.getCertificateChain("client");
                    sb.append("chain=[");
                    appendCertificates(sb, certificateChain);
                    sb.append("]");
                }
                sb.append("}");
                ReflectiveLogger.debug("SecureSocketPool", sb.toString());
            }
        }

        SSLContext sslContext = SSLContext.getInstance("SSL");
        SecureRandom secureRandom = new SecureRandom();
        sslContext.init(
            keyManagers,
            trustManagers,
            secureRandom);

        // This is the factory that connect uses, so every socket it creates carries the wrapped
        // managers.
        socketFactory = sslContext.getSocketFactory();
    }

    /**
     * Appends each certificate's subject, issuer, public key and validity to sb and returns the
     * same buffer for chaining. For an RSA key only the format, the algorithm and the modulus bit
     * length are shown, so a 2048-bit modulus prints as keySize=2048. Entries are separated by ",
     * " with no separator after the last one, and a null array leaves sb unchanged.
     */
    static StringBuffer appendCertificates(
        StringBuffer sb,
        X509Certificate[] certificates ) {
        if (certificates != null) {
            for (int i = 0; i < certificates.length; i++) {
                X509Certificate cert = certificates[i];
                sb.append("X509Certificate{");
                sb.append("subject='");
                sb.append(cert.getSubjectDN().getName());
                sb.append("', ");
                sb.append("issuer='");
                sb.append(cert.getIssuerDN().getName());
                sb.append("', ");
                sb.append("publicKey='");
                PublicKey publicKey = cert.getPublicKey();
                if (publicKey instanceof RSAPublicKey) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
                    sb.append("RSAPublicKey{");
                    sb.append("format=");
                    sb.append(rsaPublicKey.getFormat());
                    sb.append(", ");
                    sb.append("algorithm=");
                    sb.append(rsaPublicKey.getAlgorithm());
                    sb.append(", ");
                    sb.append("keySize=");
                    sb.append(rsaPublicKey.getModulus().bitLength());
                    sb.append("}");
                } else {
                    sb.append(publicKey.toString());
                }
                sb.append("', ");
                sb.append("validity='");
                sb.append(cert.getNotBefore());
                sb.append(" to ");
                sb.append(cert.getNotAfter());
                sb.append("'");
                sb.append("}");
                if (i + 1 < certificates.length) {
                    sb.append(", ");
                }
            }
        }
        return sb;
    }

    /**
     * Returns an array of the same length and order: X509 trust managers are replaced by
     * VerifyingTrustManager wrappers, and any other kind stays at its index. A null input gives
     * null.
     */
    private TrustManager[] wrapTrustManagers(TrustManager[] trustManagers) {
        final TrustManager[] wrapped;
        if (trustManagers == null) {
            wrapped = null;
        } else {
            wrapped = new TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    final X509TrustManager x509TrustManager =
                        (X509TrustManager)trustManagers[i];
                    wrapped[i] = new VerifyingTrustManager(this, x509TrustManager);
                } else {
                    wrapped[i] = trustManagers[i];
                }
            }
        }
        return wrapped;
    }

    /**
     * Mirrors wrapTrustManagers: X509 key managers are wrapped in DelegatingKeyManager, others are
     * kept in place, and null gives null.
     */
    private KeyManager[] wrapKeyManagers(KeyManager[] keyManagers) {
        final KeyManager[] wrapped;
        if (keyManagers == null) {
            wrapped = null;
        } else {
            wrapped = new KeyManager[keyManagers.length];
            for (int i = 0; i < keyManagers.length; i++) {
                if (keyManagers[i] instanceof X509KeyManager) {
                    final X509KeyManager x509KeyManager =
                        (X509KeyManager)keyManagers[i];
                    wrapped[i] = new DelegatingKeyManager(this, x509KeyManager);
                } else {
                    wrapped[i] = keyManagers[i];
                }
            }
        }

        return wrapped;
    }
}
