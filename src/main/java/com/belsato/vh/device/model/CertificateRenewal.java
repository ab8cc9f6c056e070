/*
 * Carries a private key, a certificate and a PKCS#12 keystore as raw byte arrays, stored and
 * returned by reference.
 */
package com.belsato.vh.device.model;

import java.util.Arrays;

public class CertificateRenewal {
	private byte[] privateKey;
	private byte[] certificate;
	/**
	 * No code in this class parses or checks any of the three arrays; they are only held and
	 * handed back.
	 */
	private byte[] pkcs12Keystore;

	public CertificateRenewal() {
		super();
	}

	public final byte[] getPrivateKey() {
		return privateKey;
	}

	public final void setPrivateKey(byte[] privateKey) {
		this.privateKey = privateKey;
	}

	public final byte[] getCertificate() {
		return certificate;
	}

	public final void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public final byte[] getPkcs12Keystore() {
		return pkcs12Keystore;
	}

	public final void setPkcs12Keystore(byte[] pkcs12Keystore) {
		this.pkcs12Keystore = pkcs12Keystore;
	}

	@Override
	public String toString() {
		// Every field, privateKey included, appears in the string through Arrays.toString, so printing
		// this object writes out the key material.
		return "CertificateRenewal{" + "privateKey=" + Arrays.toString(privateKey) +
				", certificate=" + Arrays.toString(certificate) +
				", pkcs12Keystore=" + Arrays.toString(pkcs12Keystore) + '}';
	}
}
