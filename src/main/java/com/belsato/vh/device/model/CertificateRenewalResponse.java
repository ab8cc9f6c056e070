/*
 * Pairs a ResultCode with a free-text description for a certificate renewal reply; both are null
 * until set.
 */
package com.belsato.vh.device.model;

public class CertificateRenewalResponse {
	private ResultCode type;
	private String description;

	public CertificateRenewalResponse() {
		super();
	}

	public final ResultCode getType() {
		return type;
	}

	public final void setType(ResultCode type) {
		this.type = type;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		// The printed label reads certificateRenewalResponseType, although the field it shows is
		// named type.
		return "CertificateRenewalResponse{" + "certificateRenewalResponseType=" + type + 
			", description='" + description + '\'' + '}';
	}
}
