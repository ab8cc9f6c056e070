/*
 * Wraps an X509TrustManager so that each trust check is logged and the server certificate is
 * matched against the connector's host name. checkServerTrusted records the leaf certificate on
 * the connector and, when hostname verification is on, requires the host to equal the subject CN
 * or a DNS subject-alternative name. It then logs the chain and passes it to the delegate for
 * chain validation. Each delegate call is skipped when the delegate is null.
 */
package com.belsato.vh.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import com.belsato.vh.codec2.DistinguishedName;
import com.belsato.vh.codec2.ReflectiveLogger;

final class VerifyingTrustManager implements X509TrustManager {
    private X509TrustManager delegate;
    private SslSocketConnector connector;

    /**
     * The delegate is null when the connector builds this trust manager without a trust store.
     */
    VerifyingTrustManager(SslSocketConnector connector, X509TrustManager delegate) {
        this.connector = connector;
        this.delegate = delegate;
    }

    @Override
    public final void checkClientTrusted(
        X509Certificate[] chain,
        String authType )
            throws CertificateException {
        StringBuffer sb = new StringBuffer();
        sb.append("checkClientTrusted");
        sb.append(" certs=[");
        SslSocketConnector.appendCertificates(sb, chain);
        sb.append("]");
        sb.append(", authType=");
        sb.append(authType);
        ReflectiveLogger.debug("SecureSocketPool", sb.toString());
        // The chain is logged before delegation, so rejected client chains still appear in the
        // debug log.
        if (delegate != null) {
            delegate.checkClientTrusted(
                chain,
                authType);
        }
    }

    @Override
    public final void checkServerTrusted(
        X509Certificate[] chain,
        String authType )
            throws CertificateException {
        // Verify host name
        if (chain != null && chain.length > 0) {
            // The leaf is recorded before any check, so getServerCertificate returns it even when
            // the handshake is later rejected.
            connector.serverCertificate = chain[0];

            if (SslSocketConnector.verifyHostname) {
                boolean valid = false;
                
                // retrieve the server CN from the subject
                DistinguishedName subjectDN =
                    new DistinguishedName(
                        connector.serverCertificate
                            .getSubjectDN()
                                .getName());
                
                List<String> values = subjectDN.getValues("CN");
                // Only the first CN value is compared.
                String serverCN = values != null ? values.get(0) : null;
                
                // compare host to server CN
                if (connector.host.equalsIgnoreCase(serverCN)) {
                    valid = true;
                } else {
                    // compare host to SubjectAltName DNS name
                    Collection<List<?>> subjectAltNames =
                        connector.serverCertificate.getSubjectAlternativeNames();
                    if (subjectAltNames != null) {
                        Iterator<List<?>> it = subjectAltNames.iterator();
                        while (it.hasNext()) {
                            List<?> subjectAltName = it.next();
                            // Each alternative-name entry is a list whose first element is the
                            // Integer name type and whose second is the value; only type 2
                            // (dNSName) entries are compared.
                            int nameType =
                                ((Integer)subjectAltName.get(0)).intValue();
                            if (nameType == SslSocketConnector.DNS_NAME_TYPE.intValue()) {
                                String altDNSName = (String)subjectAltName.get(1);
                                if (connector.host.equalsIgnoreCase(altDNSName)) {
                                    valid = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                
                if (!valid) {
                    // The message reports the CN even when the mismatch came from the alternative
                    // names.
                    throw new CertificateException(
                        "invalid hostname: " + serverCN);
                }
            }
        }

        StringBuffer sb = new StringBuffer();
        sb.append("checkServerTrusted");
        sb.append(" certs=[");
        if (chain != null) {
            SslSocketConnector.appendCertificates(sb, chain);
        }
        sb.append("]");
        ReflectiveLogger.debug("SecureSocketPool", sb.toString());
        // Chain validation by the delegate runs after the hostname check, so a hostname mismatch
        // throws before the chain is validated.
        if (delegate != null) {
            delegate.checkServerTrusted(
                chain,
                authType);
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        // With no delegate this returns null rather than an empty array.
        X509Certificate[] acceptedIssuers =
            delegate == null ?
                null :
                delegate.getAcceptedIssuers();
        StringBuffer sb = new StringBuffer();
        sb.append("getAcceptedIssuers");
        sb.append(" issuers=[");
        if (acceptedIssuers != null) {
            SslSocketConnector.appendCertificates(sb, acceptedIssuers);
        }
        sb.append("]");
        ReflectiveLogger.debug("SecureSocketPool", sb.toString());
        return acceptedIssuers;
    }
}
