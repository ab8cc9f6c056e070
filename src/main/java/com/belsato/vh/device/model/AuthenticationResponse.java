/*
 * Carries the outcome of an authentication exchange, together with a hub id and three raw byte
 * arrays, all reached only through getters and setters. The setters store the arrays they are
 * given and the getters return those same arrays, so a caller that later changes one also changes
 * what this object holds.
 */
package com.belsato.vh.device.model;

public class AuthenticationResponse {

    private Outcome type;
    private String hubId;

    private byte[] digest;
    private byte[] nonce;
    private byte[] encryptedKey;

    public final Outcome getType() {
        return type;
    }

    public final void setType(Outcome type) {
        this.type = type;
    }

    public final String getHubId() {
        return hubId;
    }

    public final void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public final byte[] getDigest() {
        return digest;
    }

    public final void setDigest(byte[] digest) {
        this.digest = digest;
    }

    public final byte[] getNonce() {
        return nonce;
    }

    public final void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public final byte[] getEncryptedKey() {
        return encryptedKey;
    }

    public final void setEncryptedKey(byte[] encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    /**
     * Only the outcome and hub id are printed; the digest, nonce and encrypted key are left out of
     * the text.
     */
    public String toString()
    {
        return new StringBuilder("AuthenticationResponse{")
                .append("authenticationResponseType=")
                .append(this.type)
                .append(", hubId='")
                .append(this.hubId)
                .append('\'')
                .append('}').toString();
    }
}
