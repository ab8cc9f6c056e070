/*
 * Wraps an X509KeyManager so that SslSocketConnector can put its own key manager into the SSL
 * context in place of the factory-built one. Each key-selection and key-lookup call is forwarded
 * unchanged to the wrapped delegate and returns its result. The connector reference is kept
 * alongside the delegate but is not read by any of these methods.
 */
package com.belsato.vh.client;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

final class DelegatingKeyManager implements X509KeyManager {
    private X509KeyManager delegate;
    private SslSocketConnector connector;

    /**
     * Built only by SslSocketConnector.wrapKeyManagers, once for each X509KeyManager produced by
     * its KeyManagerFactory.
     */
    DelegatingKeyManager(SslSocketConnector connector, X509KeyManager delegate) {
        this.connector = connector;
        this.delegate = delegate;
    }

    @Override
    public final String chooseClientAlias(
        String[] keyType,
        Principal[] issuers,
        Socket socket ) {
        return delegate.chooseClientAlias(
            keyType,
            issuers,
            socket);
    }

    @Override
    public final String chooseServerAlias(
        String keyType,
        Principal[] issuers,
        Socket socket ) {
        return delegate.chooseServerAlias(
            keyType,
            issuers,
            socket);
    }

    @Override
    public final X509Certificate[] getCertificateChain(
        String alias ) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public final String[] getClientAliases(
        String keyType,
        Principal[] issuers ) {
        return delegate.getClientAliases(
            keyType,
            issuers);
    }

    @Override
    public final String[] getServerAliases(
        String keyType,
        Principal[] issuers ) {
        return delegate.getServerAliases(
            keyType,
            issuers);
    }

    @Override
    public final PrivateKey getPrivateKey(
        String alias ) {
        return delegate.getPrivateKey(alias);
    }
}
