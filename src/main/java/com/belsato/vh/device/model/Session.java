/*
 * Holds per-connection details: a protocol version, the server's X.509 certificate, the hub id and
 * a key store. The version has no getter, so outside this class it shows only through toString.
 */
package com.belsato.vh.device.model;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public final class Session {
    private Integer version;
    private X509Certificate serverCert;
    private String hubId;
    /**
     * The key store is held as given; this class neither loads it nor checks it.
     */
    private KeyStore keystore;

    public final X509Certificate getServerCert() {
        return this.serverCert;
    }

    public final void setServerCert(X509Certificate serverCert) {
        this.serverCert = serverCert;
    }

    public final void setVersion(Integer version) {
        this.version = version;
    }

    public final String getHubId() {
        return hubId;
    }

    public final void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public final KeyStore getKeystore() {
        return keystore;
    }

    public final void setKeystore(KeyStore keystore) {
        this.keystore = keystore;
    }

    /**
     * The certificate and key store print through their own toString, so the length of the output
     * depends on those objects.
     */
    @Override
    public final String toString() {
        return new StringBuilder("Session{")
                .append("version=")
                .append(this.version)
                .append(", serverCert=")
                .append(this.serverCert)
                .append(", hubId='")
                .append(this.hubId)
                .append('\'')
                .append(", keystore=")
                .append(this.keystore)
                .append('}').toString();
    }
}
