package com.belsato.protocol.command;

import com.belsato.protocol.Frame;

/**
 * Class represents frame with command
 *
 */
public final class CommandFrame extends Frame {

    /**
     * Constructs data request frame. Source end point, cluster id, options and
     * radius are written as fixed values, the matching arguments are not used.
     * @param destination destination address
     * @param destinationEndPoint destination end point
     * @param sourceEndPoint not used
     * @param clusterId not used
     * @param transactionId transaction id
     * @param options not used
     * @param radius not used
     * @param payload data to be sent, may be null
     */
    public CommandFrame(final short destination, final byte destinationEndPoint,
            final byte sourceEndPoint, final short clusterId, final byte transactionId,
            final byte options, final byte radius, final byte[] payload) {
        setHeader(0x24, 0x01);
        // Nine fixed-size bytes: destination (2), destination end point, source end point, cluster
        // id (2), transaction id and two zero bytes. A count byte and the payload follow, so a
        // 3-byte payload gives length 13.
        this.dataLength = 9;
        this.dataLength += (payload != null ? (1 + payload.length) : 1);
        this.data = new byte[this.dataLength.intValue()];
        int pos = 0;
        pos = writeShort(pos, destination);
        pos = writeByte(pos, destinationEndPoint);
        pos = writeByte(pos, (byte) 8);
        pos = writeShort(pos, (short) 0x0614);
        pos = writeByte(pos, transactionId);
        pos = writeByte(pos, (byte) 0);
        pos = writeByte(pos, (byte) 0);
        if (payload != null) {
            // The count is written as one byte, and the frame length is also sent as one byte, so
            // dataLength must stay at 255 or below.
            pos = writeByteValue(pos, payload.length);
            for (final byte b : payload) {
                pos = writeByte(pos, b);
            }
        } else {
            pos = writeByteValue(pos, 0);
        }
    }

    /**
     * Constructor creates frame with command 0x26 0x00 and no data
     */
    public CommandFrame() {
        setHeader(0x26, 0x00);
        // No data array is created; toBytes skips the copy because the length is 0.
        this.dataLength = 0;
    }

    /**
     * Constructor creates frame with command 0x41 0x00 and a single zero data byte
     * @param command dummy command
     */
    public CommandFrame(final byte command) {
        setHeader(0x41, 0x00);
        this.dataLength = 1;
        this.data = new byte[1];
        this.data[0] = 0;
    }

    /**
     * Constructs registration frame. End point, profile id, device id, device version
     * and latency are written as fixed values, the matching arguments are not used.
     * @param endPoint not used
     * @param appProfId not used
     * @param appDeviceId not used
     * @param appDeviceVer not used
     * @param latency not used
     * @param appInClusters input clusters, may be null
     * @param appOutClusters output clusters, may be null
     */
    public CommandFrame(final byte endPoint, final short appProfId,
            final short appDeviceId, final byte appDeviceVer,
            final byte latency, final short[] appInClusters,
            final short[] appOutClusters) {
        setHeader(0x24, 0x00);
        // Seven fixed bytes, then each cluster list as a count byte plus two bytes per cluster.
        // Two input clusters and one output cluster give 7 + 5 + 3 = 15.
        this.dataLength = 7;
        this.dataLength += (appInClusters != null ? (1 + appInClusters.length * 2) : 1);
        this.dataLength += (appOutClusters != null ? (1 + appOutClusters.length * 2) : 1);
        this.data = new byte[this.dataLength.intValue()];
        int pos = 0;
        pos = writeByte(pos, (byte) 8);
        pos = writeShort(pos, (short) 0x0108);
        pos = writeShort(pos, (short) 0x0001);
        pos = writeByte(pos, (byte) 1);
        pos = writeByte(pos, (byte) 0);
        if (appInClusters != null) {
            pos = writeByteValue(pos, appInClusters.length);
            for (final short cluster : appInClusters) {
                pos = writeShort(pos, cluster);
            }
        } else {
            pos = writeByteValue(pos, 0);
        }
        if (appOutClusters != null) {
            pos = writeByteValue(pos, appOutClusters.length);
            for (final short cluster : appOutClusters) {
                pos = writeShort(pos, cluster);
            }
        } else {
            pos = writeByteValue(pos, 0);
        }
    }

    /**
     * Constructs System Serial Number Request command
     *
     * @param delay
     *            delay before response
     */
    public CommandFrame(final short delay) {
        setHeader(0x27, 0x41);
        this.dataLength = 2;
        this.data = new byte[this.dataLength.intValue()];
        // The delay is written low byte first.
        writeShort(0, delay);
    }

    /**
     * Constructs frame with command 0x21 0x08 for id 0x002D; the arguments are not used
     *
     * @param id
     *            not used
     * @param param
     *            not used
     */
    public CommandFrame(final short id, final byte param) {
        setHeader(0x21, 0x08);
        this.dataLength = 3;
        this.data = new byte[this.dataLength.intValue()];
        int pos = 0;
        pos = writeShort(pos, (short) 0x002D);
        pos = writeByte(pos, (byte) 0);
    }

    /**
     * Constructs frame with command 0x21 0x09 for id 0x002D followed by the given values
     *
     * @param id
     *            not used
     * @param option
     *            not used
     * @param values
     *            values to be written
     */
    public CommandFrame(final short id, final byte option, final byte[] values) {
        setHeader(0x21, 0x09);
        // values must not be null. Layout is id (2 bytes), a zero byte, a count byte, then the
        // values, so 3 values give length 7.
        this.dataLength = 4 + values.length;
        this.data = new byte[this.dataLength.intValue()];
        int pos = 0;
        pos = writeShort(pos, (short) 0x002D);
        pos = writeByte(pos, (byte) 0);
        pos = writeByteValue(pos, values.length);
        System.arraycopy(values, 0, this.data, pos, values.length);
    }

}
