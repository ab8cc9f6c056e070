/*
 * Runs request/reply procedures with a device over a Bluetooth socket's streams. Each procedure
 * builds a request with the current model's identifier and sends it through sendAndAwaitAck, which
 * waits for a single ACK (0x06) or NAK (0x15) byte. Where a reply is expected, receivePacket reads
 * it, validates it and answers with its own ACK or NAK. The model starts as Unknown, so
 * identifyDevice has to succeed before replies to other commands can pass validation.
 */
package com.belsato.vitalograph.protocol;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class VitalographProtocol {
    public static final String TAG = VitalographProtocol.class.getSimpleName();

    static {
        // Runs once when the class loads, so packets logged here and the formatByte calls below
        // use the CHAR_DEC format.
        DataPacket.setLogFormat(DataPacket.ByteLogFormat.CHAR_DEC);
    }

    /**
     * stores streams for the communication
     */
    private StreamPair streams;
    private DeviceModel deviceModel;

    /**
     * Leaves streams null, so any procedure that sends throws "Socket streams are not available".
     */
    VitalographProtocol() {
        deviceModel = DeviceModel.Unknown;
    }

    /**
     * If either stream getter throws, the exception is only logged and streams stays null, with
     * the same later effect as the no-argument constructor.
     */
    VitalographProtocol(BluetoothSocket socket) {
        deviceModel = DeviceModel.Unknown;
        try {
            streams = new StreamPair(socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            Logger.d(TAG, "exception in  ");
        }
    }

    /**
     * True only when the list's last packet is an end frame; null or empty lists give false.
     */
    static boolean isEndPacket(List<VitalographPacket> viewMemory) {
        if (viewMemory == null || viewMemory.size() == 0) {
            return false;
        }

        final VitalographPacket last = viewMemory.get(viewMemory.size() - 1);
        return PacketStream.isEndFrame(last);
    }

    /**
     * The end frame carries no reading, so it is left out of the count; for example, 5 packets
     * ending in an end frame give 4, and 5 without one give 5.
     */
    static int countReadings(LinkedList<VitalographPacket> viewMemory) {
        if (viewMemory == null) {
            return 0;
        }

        if (VitalographProtocol.isEndPacket(viewMemory)) {
            return viewMemory.size() - 1;
        } else {
            return viewMemory.size();
        }
    }

    /**
     * Checks run in order: presence, then the last byte against the recomputed checksum, then
     * whether the current model supports the command, then whether it matches the one requested.
     * The first failure is logged and returns false.
     */
    private boolean validatePacket(VitalographPacket packet, VitalographPacket.Command expectedCommand) {
        if (packet == null) {
            Log.e(TAG, "Packet validation failed: Packet is null");
            return false;
        }
        final byte[] data = packet.getBytes();
        if (VitalographPacket.checksum(data) != data[data.length - 1]) {
            Log.e(TAG, "Packet validation failed: Invalid BCC");
            return false;
        }
        final VitalographPacket.Command command = packet.getCommand();
        final boolean isSupported = command != null && Arrays.asList(deviceModel.getSupportedCommands()).contains(command);
        if (!isSupported) {
            Log.e(TAG, "Packet validation failed: Message Identifier equal " + VitalographPacket.getIdentifier(packet.getBytes()) + " is not supported");
            return false;
        }

        if (!packet.getCommand().equals(expectedCommand)) {
            Log.e(TAG, "Packet validation failed: Message Identifier is " + packet.getCommand() + " while " + expectedCommand + " was expected");
            return false;
        }
        return true;

    }

    /**
     * Makes up to 3 read attempts, sending NAK after each invalid packet so the device can resend.
     * It returns only a validated packet, never null, and throws once all 3 attempts fail.
     */
    private VitalographPacket receivePacket(VitalographPacket.Command expectedCommand) throws IOException {
        if (expectedCommand == null) {
            throw new IOException("Unsupported command type");
        }
        for (int i = 0; i < 3; i++) {
            VitalographPacket pk = new VitalographPacket(streams.getInputStream());
            // View-memory frames are not logged one by one; viewMemory logs only the reading
            // count.
            if (expectedCommand != VitalographPacket.Command.ViewMemory) {
                Log.i(TAG, "Received: " + pk);
            }

            final boolean isValid = validatePacket(pk, expectedCommand);
            if (isValid) {
                sendAck(true);
                return pk;
            } else {
                sendAck(false);
                Log.i(TAG, "Sent: " + "NAK");
            }
        }
        throw new IOException("Too many invalid packets received");
    }

    /**
     * Has three outcomes: null when StreamUtils.isAvailable reports no reply, true for ACK, false
     * for NAK. Any other byte throws.
     */
    private Boolean sendAndAwaitAck(VitalographPacket pk) throws IOException {
        if (streams == null) {
            throw new IOException("Socket streams are not available");
        }
        final OutputStream out = streams.getOutputStream();
        out.write(pk.getBytes());
        out.flush();
        Log.i(TAG, "Sent: " + pk.toString());

        final InputStream inputStream = streams.getInputStream();
        if (!StreamUtils.isAvailable(inputStream)) {
            return null;
        }

        // Reads exactly one byte, since ACK and NAK are single-byte replies.
        final DataPacket pk2 = new DataPacket(inputStream, 1);
        if (pk2.equals(new DataPacket(new byte[]{0x06}))) {
            return true;
        } else if (pk2.equals(new DataPacket(new byte[]{0x15}))) {
            return false;
        } else {
            throw new IOException("Single either ACK or NACK expected, received: " + pk2);
        }
    }

    /**
     * Sends the single-byte ACK (0x06) for a valid packet or NAK (0x15) otherwise, and flushes so
     * the device sees it before the next read.
     */
    private void sendAck(boolean isValid) throws IOException {
        final DataPacket responsePacket;
        if (isValid) {
            responsePacket = new DataPacket(new byte[]{0x06});
        } else {
            responsePacket = new DataPacket(new byte[]{0x15});
        }
        streams.getOutputStream().write(responsePacket.getBytes());
        streams.getOutputStream().flush();
    }

    /**
     * Sends a device identification request and sets the device model
     * from the device type identifier in the response.
     */
    public final boolean identifyDevice() throws IOException {
        Log.i(TAG, "Performing Device Identification Procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.DeviceIdentification);
        Boolean isAck = sendAndAwaitAck(requestPacket);

        // check response
        boolean isDeviceIdentified = false;
        // With no reply or a NAK, this returns false without reading anything and the model stays
        // as it was.
        if (isAck != null && isAck) {
            VitalographPacket responsePacket = receivePacket(requestPacket.getCommand());
            // The payload value's low byte is looked up as a model identifier; for example (byte)
            // 'C' sets Asma1.
            byte deviceId = VitalographPacket.getPayloadValue(responsePacket.getBytes()).byteValue();
            deviceModel = DeviceModel.fromIdentifier(deviceId);

            // An unmatched byte and 'V' both yield Unknown, so either ends in this exception even
            // though the device acknowledged.
            if (deviceModel == DeviceModel.Unknown) {
                throw new IOException("Device identification failed. Unsupported Device Identifier: "
                        + DataPacket.formatByte(deviceId, DataPacket.getLogFormat()));
            }

            isDeviceIdentified = true;
            Log.i(TAG, "Device identified as: " + deviceModel.getModelName()
                    + " (Device Identifier: " + DataPacket.formatByte(deviceModel.getIdentifier(), DataPacket.getLogFormat()) + ")");
        }
        return isDeviceIdentified;
    }

    public final VitalographPacket getBatteryLevel() throws IOException {
        Log.i(TAG, "Performing Get Battery Level Procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.GetBatteryLevel);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        // Unlike identifyDevice, a missing or negative acknowledgement here is an error rather
        // than a false result.
        if (isAck == null) {
            throw new IOException("Received no response in time, ACK was expected");
        } else if (!isAck) {
            throw new IOException("Received NAK, ACK was expected");
        }
        return receivePacket(requestPacket.getCommand());
    }

    public final VitalographPacket getDeviceInfo() throws IOException {
        Log.i(TAG, "Performing Get ID Procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.GetID);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        if (isAck == null) {
            throw new IOException("Received no response in time, ACK was expected");
        } else if (!isAck) {
            throw new IOException("Received NAK, ACK was expected");
        }
        return receivePacket(requestPacket.getCommand());
    }

    public final VitalographPacket getTime() throws IOException {
        Log.i(TAG, "Performing Get Time procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.GetTime);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        if (isAck == null) {
            throw new IOException("Received no response in time, ACK was expected");
        } else if (!isAck) {
            throw new IOException("Received NAK, ACK was expected");
        }
        return receivePacket(requestPacket.getCommand());
    }

    /**
     * Only an acknowledgement is expected; no reply packet is read.
     */
    public final void exitRemote() throws IOException {
        Log.i(TAG, "Performing Exit Remote Procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.ExitRemote);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        if (isAck == null) {
            throw new IOException("Received no response in time, ACK was expected");
        } else if (!isAck) {
            throw new IOException("Received NAK, ACK was expected");
        }
    }

    public final LinkedList<VitalographPacket> viewMemory() throws IOException {
        Log.i(TAG, "Performing View Memory Procedure");

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.ViewMemory);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        if (isAck == null) {
            throw new IOException("Received no response in time, ACK was expected");
        } else if (!isAck) {
            throw new IOException("Received NAK, ACK was expected");
        }
        LinkedList<VitalographPacket> viewMemory = new LinkedList<>();
        VitalographPacket pkt;
        // At least one frame is always read. For models without personal-best support the loop
        // ends after that frame; for the others it runs until a '*' end frame arrives. If
        // receivePacket throws on a frame, the frames already collected are lost.
        do {
            pkt = receivePacket(requestPacket.getCommand());
            if (pkt != null) {
                viewMemory.add(pkt);
            }
        } while (!PacketStream.isEndFrame(pkt) && deviceModel.isPersonalBestSupported());
        // For example, 7 frames whose last is the end frame are logged as 6 readings.
        Log.i(TAG, "Received " + countReadings(viewMemory) + " readings during View Memory Procedure");
        if (VitalographProtocol.isEndPacket(viewMemory)) {
            Log.i(TAG, "Received View Memory 'end packet'");
        }
        return viewMemory;
    }

    public final boolean setDateTime() throws IOException {
        Log.i(TAG, "Performing Date/Time Procedure");

        // The device clock is set from the phone's local time as 12 ASCII digits, two each for
        // year, month, day, hour in 24-hour form, minute and second.
        final long currentTime = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTime);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        sdf.setCalendar(c);
        String dateTime = sdf.format(c.getTime());
        byte[] value = dateTime.getBytes();

        VitalographPacket requestPacket = new VitalographPacket(deviceModel.getIdentifier(), (byte) 86, VitalographPacket.Command.SetTime, value);
        Boolean isAck = sendAndAwaitAck(requestPacket);
        // Success means only an ACK; no reply packet is read, and a NAK or no reply returns false
        // instead of throwing.
        if (isAck != null && isAck) {
            return true;
        }
        Log.e(TAG, "Cannot set time, sent: " + requestPacket + " received: NAK or no confirmation");
        return false;
    }
}
