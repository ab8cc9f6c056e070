package com.lampreynetworks.ahd.oxp.transport;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the manager library's transport connection to one agent: an HDP reliable data
 * channel of a Bluetooth peer for one data type (specialization), carrying whole APDUs.
 */
public class Nexus {
    private final String address;
    private final int dataType;
    private final DataInputStream in;
    private final OutputStream out;

    public Nexus(String address, int dataType, InputStream in, OutputStream out) {
        this.address = address;
        this.dataType = dataType;
        this.in = new DataInputStream(in);
        this.out = out;
    }

    public int getDataType() {
        return dataType;
    }

    /** The next APDU (choice, length, body), or null when the channel has closed. */
    public byte[] readApdu() {
        try {
            int choice = in.readUnsignedShort();
            int length = in.readUnsignedShort();
            byte[] apdu = new byte[4 + length];
            apdu[0] = (byte) (choice >> 8);
            apdu[1] = (byte) choice;
            apdu[2] = (byte) (length >> 8);
            apdu[3] = (byte) length;
            in.readFully(apdu, 4, length);
            return apdu;
        } catch (EOFException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public synchronized void send(byte[] apdu) throws IOException {
        out.write(apdu);
        out.flush();
    }

    public void close() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public String toString() {
        return "Nexus[" + address + ", data type 0x" + Integer.toHexString(dataType) + "]";
    }
}
