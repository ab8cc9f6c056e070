/*
 * Mutable holder for a received payload: a receive TimeOffset, a Long id and three byte arrays.
 * The setters store the arrays by reference and the getters return them as stored, so a change
 * made through either side shows up in the Blob.
 */
package com.belsato.vh.device.model;

import java.util.Arrays;
import com.belsato.vh.codec2.TimeOffset;

public class Blob {
	private TimeOffset receiveTime;
	private byte[] data;
	/**
	 * id is a boxed Long, so it stays null until setId is called, unlike a primitive that would
	 * start at 0.
	 */
	private Long id;
	private byte[] iv;
	private byte[] qclJson;

	public Blob() {
		super();
	}

	public final TimeOffset getReceiveTime() {
		return receiveTime;
	}

	public final void setReceiveTime(TimeOffset receiveTime) {
		this.receiveTime = receiveTime;
	}

	public final byte[] getData() {
		return data;
	}

	public final void setData(byte[] data) {
		this.data = data;
	}

	public final Long getId() {
		return id;
	}

	public final void setId(Long id) {
		this.id = id;
	}

	public final byte[] getIv() {
		return iv;
	}

	public final void setIv(byte[] iv) {
		this.iv = iv;
	}

	public final byte[] getQclJson() {
		return qclJson;
	}

	public final void setQclJson(byte[] qclJson) {
		this.qclJson = qclJson;
	}

	@Override
	public String toString() {
		// All three byte arrays go through Arrays.toString, so the string grows with the payload size.
		return "Blob{" + "receiveTime=" + receiveTime +
				", data=" + Arrays.toString(data) +
				", id=" + id +
				", iv=" + Arrays.toString(iv) +
				", qclJson=" + Arrays.toString(qclJson) + '}';
	}
}
