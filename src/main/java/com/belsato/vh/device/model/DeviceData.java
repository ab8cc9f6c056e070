/*
 * Describes one sensor's data for upload: the sensor id, encryption settings (key, type, IV and
 * RSA padding), a list of blobs, a retry flag and the sensor's state. Every field starts null. The
 * blobs list is created by addBlob on its first call, while each other field is replaced whole by
 * its setter. The byte arrays are stored as given, so callers share them with this object.
 */
package com.belsato.vh.device.model;

import java.util.ArrayList;

public class DeviceData {
    private Long sensorId;
    private byte[] encryptionKey;
    private EncryptionType encryptionType;
    private byte[] iv;
    /**
     * Null until addBlob first runs, so getBlobs returns null, not an empty list, when no blob was
     * added.
     */
    private ArrayList blobs;
    private Boolean retry;
    private PaddingType rsaPaddingType;
    private SensorState sensorState;

    public final Long getSensorId() {
        return sensorId;
    }

    public final void setSensorId(Long sensorId) {
        this.sensorId = sensorId;
    }

    public final byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public final void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public final EncryptionType getEncryptionType() {
        return encryptionType;
    }

    public final void setEncryptionType(EncryptionType encryptionType) {
        this.encryptionType = encryptionType;
    }

    public final byte[] getIv() {
        return iv;
    }

    public final void setIv(byte[] iv) {
        this.iv = iv;
    }

    /**
     * Returns the live list, so adding to it directly skips addBlob but still changes this
     * object's contents.
     */
    public final ArrayList<Blob> getBlobs() {
        return blobs;
    }

    /**
     * Creates the list on the first call; each later call appends, keeping insertion order and
     * allowing duplicates.
     */
    public final void addBlob(Blob blob) {
        if (blobs == null) {
            this.blobs = new ArrayList();
        }
        this.blobs.add(blob);
    }

    /**
     * A Boolean, so there are three possible states: true, false, or null when never set.
     */
    public final Boolean getRetry() {
        return retry;
    }

    public final void setRetry(Boolean retry) {
        this.retry = retry;
    }

    public final PaddingType getRsaPaddingType() {
        return rsaPaddingType;
    }

    public final void setRsaPaddingType(PaddingType rsaPaddingType) {
        this.rsaPaddingType = rsaPaddingType;
    }

    public final SensorState getSensorState() {
        return sensorState;
    }

    public final void setSensorState(SensorState sensorState) {
        this.sensorState = sensorState;
    }

    /**
     * Byte arrays go through Arrays.toString rather than the array's own toString, which would
     * print only a type and identity hash.
     */
    public String toString()
    {
        return new StringBuilder("DeviceData{")
                .append("sensorId=")
                .append(this.sensorId)
                .append(", encryptionKey=")
                .append(java.util.Arrays.toString(this.encryptionKey))
                .append(", encryptionType=")
                .append(this.encryptionType)
                .append(", iv=")
                .append(java.util.Arrays.toString(this.iv))
                .append(", blobs=")
                .append(this.blobs)
                .append(", retry=")
                .append(this.retry)
                .append(", rsaPaddingType=")
                .append(this.rsaPaddingType)
                .append(", sensorState=")
                .append(this.sensorState)
                .append('}').toString();
    }
}
