/*
 * Talks to a pump-style device over a USB serial link: probe identifies it and open downloads its
 * records. The probe method stores the connection and device, runs a one-command sequence and
 * builds an address from the vendor id, product id and a serial number taken from the reply. The
 * open method reuses that connection and device, runs a longer command list through nextCommand,
 * and writes each reply into a RecordBuffer session. It then compresses the session and hands the
 * result to the ReadingCallback. Both paths share the pump, commands, index, currentCommand and
 * mode fields, so setContext and probe must run before open.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.usb.PathCallback;
import com.belsato.vh.usb.ReadingCallback;
import com.belsato.vh.usb.UsbDriver;
import com.belsato.vh.usb.UsbService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Adapter that reads records from the device over a USB serial connection.
 */
@TargetApi(12)
public class UltraTwoDeviceAdapter implements ContextAwareAdapter, PathCallback, UsbDriver {

    /**
     * Byte table that decodeString reads; several call sites also take their arguments from it.
     */
    private static final byte[] STRING_DATA = {};
    /**
     * Shared value passed as a length or offset argument to decodeString in several log messages.
     */
    private static int stringSeed = 20;

    /**
     * Log tag, the simple class name.
     */
    private static String tag =
            UltraTwoDeviceAdapter.class.getSimpleName();

    /**
     * Context of the outer context.
     */
    private Context context;

    /**
     * The record buffer for caching device data.
     */
    private RecordBuffer session;

    /**
     * Stored by probe and reused by open to build a fresh UsbPumpConnection, so open depends on
     * probe having run first.
     */
    private UsbDeviceConnection connection;
    private UsbDevice device;

    /**
     * The instance of the {@link UsbPumpConnection} for communicating with the device.
     */
    private UsbPumpConnection pump;

    /**
     * The pump commands.
     */
    private ArrayList<Command> commands = new ArrayList<Command>();

    /**
     * The readings collected from the device.
     */
    private ArrayList<TimedData> results = new ArrayList<TimedData>();

    /**
     * The current command index.
     */
    private int index = -1;

    /**
     * The pump serial number.
     */
    private String serialNumber = null;

    /**
     * Selects what sendCommand does with a reply; probe and open each set it before sending
     * anything.
     */
    private String mode = null;

    /**
     * Command being run; sendCommand reads its name, so it must be set before sendCommand is
     * called.
     */
    private Command currentCommand;

    /**
     * Decodes an obfuscated string from the string table.
     */
    private static String decodeString(int start, int length, int offset) {
        // Builds length+1 bytes: the first is 116 - start, and each later one is the previous byte
        // minus the next table byte, read from index 395 - offset onward. With length 2, three
        // bytes are produced before the method returns.
        int out = 0;
        byte[] data = STRING_DATA;
        length++;
        int value = 116 - start;
        int position = 395 - offset;
        byte[] chars = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        // When there is no table the loop begins in the stepping state instead of emitting the
        // first byte.
        if (data == null) {
            previous = position;
            delta = length;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                chars[out] = (byte) value;
                // Returns once the byte at index length is written. The deprecated String(byte[],
                // int) constructor uses 0 as the high byte, so each byte maps to one char.
                if (out++ == length) {
                    return new String(chars, 0);
                }
                previous = value;
                delta = data[position];
                emit = false;
                continue;
            }
            position++;
            value = previous - delta;
            emit = true;
        }
    }

    /**
     * Sets the outer context for the adapter. This method must be called before
     * the adapter is invoked.
     * @param c Outer context.
     */
    @Override
    public final void setContext(Context c) {
        // Needed by onPath and open, which pass it to each new RecordBuffer.
        this.context = c;
    }

    /**
     * Probe the device for it's identification.
     * @param connection The usb service connection from the {@link UsbService}.
     * @param device The usb device reference from the service.
     * @return String of identification for the device.
     */
    @Override
    public final String probe(UsbDeviceConnection connection, UsbDevice device) {
        Logger.d(tag, decodeString(STRING_DATA[28], -STRING_DATA[71], stringSeed | 0xe9));
        // Cleared so that an earlier device's number is not returned if this probe gets no usable
        // reply.
        this.serialNumber = null;

        this.connection = connection;
        this.device = device;
        this.pump = new UsbPumpConnection(this.connection, device);
        // Same mode value that sendCommand tests in its second branch, so the reply is parsed for
        // a serial number instead of being stored.
        mode = decodeString(STRING_DATA[35], STRING_DATA[7], 160);

        try {
            if (this.pump.open()) {
                pump.setBaudRate(9600);

                // Resets the command list and index so that nextCommand restarts from the first
                // command.
                if(commands!=null){
                    commands.clear();
                }
                index = -1;

                commands.add(new Command(decodeString(STRING_DATA[35], STRING_DATA[19], 264), new byte[]{}, false));
                currentCommand = nextCommand();
                while(currentCommand != null) {
                    // Only commands that need no block transfer go through sendCommand here.
                    if (!currentCommand.expectsData) {
                        sendCommand(currentCommand.payload);
                    }
                    currentCommand = nextCommand();
                }

                // Reached only when open() succeeds and no exception is thrown; the catches only
                // log the error.
                pump.close();
            }
        } catch (IOException e) {
            Logger.e(tag, decodeString(STRING_DATA[29], STRING_DATA[19], STRING_DATA[19] | 0xa0)+e.getLocalizedMessage());
        } catch (InterruptedException e) {
            Logger.e(tag, decodeString(STRING_DATA[29], STRING_DATA[19], STRING_DATA[19] | 0xa0)+e.getLocalizedMessage());
        }
        // The serial number is null here when the reply was absent or had 15 bytes or fewer.
        return UsbService.getAddress(device.getVendorId(),
                device.getProductId(), serialNumber);
    }

    /**
     * Clears RecordBuffer's static record of the last device it talked to.
     */
    @Override
    public final void release(){
        RecordBuffer.clearLastDeviceCommunicated();
    }

    /**
     * Sends a command to the {@link UsbPumpConnection}
     * instance.
     * @param bytes The byte array representing the command.
     * @return The byte array of bytes from the reading.
     */
    private byte[] sendCommand(byte[] bytes)
            throws IOException, InterruptedException {
        pump.sendBytes(bytes);
        // Waits 50 ms so the device can reply before reading; 20 is passed as the read size.
        Thread.sleep(50);
        byte[] readBytes = pump.readBytes(20);

        // The mode set by open: the reply is framed and saved after the command bytes, so a 2-byte
        // command with a 5-byte framed reply stores 7 bytes.
        if (mode.equals(decodeString(STRING_DATA[248], STRING_DATA[33], STRING_DATA[33]))) {
            if (readBytes != null) {
                readBytes = wrapFrame(readBytes);
                byte[] payload = new byte[bytes.length + readBytes.length];
                System.arraycopy(bytes, 0, payload, 0, bytes.length);
                System.arraycopy(readBytes, 0, payload, bytes.length, readBytes.length);
                session.storeData(payload);
            }
        } else if (mode.equals(decodeString(STRING_DATA[35], STRING_DATA[7], 160)) &&
                currentCommand.name.equals(decodeString(STRING_DATA[35], STRING_DATA[19], 264))) {
            // The serial is the 9 bytes at indices 3 through 11, so a reply must be longer than 15
            // bytes.
            if (readBytes != null && readBytes.length > 15) {
                byte[] b = new byte[9];
                System.arraycopy(readBytes, 3, b, 0, b.length);
                this.serialNumber = new String(b, decodeString(STRING_DATA[1], STRING_DATA[22], STRING_DATA[271]));
            }
        }
        return readBytes;
    }

    /**
     * Adds a prefix based on the first byte: '@', 'F', '?' or 'S' gets "DM" (length + 2); 'M' gets
     * only "D" (length + 1), so "M12" becomes "DM12"; any other first byte leaves the array
     * unchanged.
     */
    private static byte[] wrapFrame(byte[] readBytes) {
        byte[] payload = new byte[readBytes.length + 2];
        if ((readBytes[0] == '@') || (readBytes[0] == 'F') || (readBytes[0] == '?') || (readBytes[0] == 'S')) {
            payload[0] = 'D';
            payload[1] = 'M';
            System.arraycopy(readBytes, 0, payload, 2, readBytes.length);
            readBytes = new byte[payload.length];
            System.arraycopy(payload, 0, readBytes, 0, readBytes.length);
        } else if (readBytes[0] == 'M') {
            payload = new byte[readBytes.length + 1];
            payload[0] = 'D';
            System.arraycopy(readBytes, 0, payload, 1, readBytes.length);
            readBytes = new byte[payload.length];
            System.arraycopy(payload, 0, readBytes, 0, readBytes.length);
        }
        return readBytes;
    }

    /**
     * Stores the received data in blocks once the expected size has arrived.
     * @param out The data buffer with reference to the target size of data.
     * @param blocks The number of incoming blocks.
     */
    private void writeBlocks(ByteArrayOutputStream out, int blocks){
        boolean isCompleted = false;
        // Completion needs exactly a 33-byte header plus 61 bytes per block; with 2 blocks that is
        // 33 + 122 = 155 bytes. With 0 blocks only the header is expected.
        if(out.size()==(33+(blocks * 61))){
            Logger.d(tag, decodeString(49, STRING_DATA[225], 192));
            isCompleted=true;
        }

        if(isCompleted) {
            byte[] body = out.toByteArray();
            // Drops the header, which open has already stored together with the command bytes.
            byte[] data = new byte[body.length - 33];
            System.arraycopy(body, 33, data, 0, data.length);
            byte[] tmp = new byte[61];
            // Stores each 61-byte block as its own record and marks the session as accumulating.
            for (int i = 0; i < blocks; i++) {
                System.arraycopy(data, (i * 61), tmp, 0, tmp.length);
                session.storeData(tmp);
                session.accumulating=true;
            }
        } else {
            // A short or overlong buffer stores no blocks at all and only logs.
            Logger.e(tag, decodeString(STRING_DATA[248], STRING_DATA[36], 352));
        }
    }

    /**
     * Returns the next command, or null once the list is used up. It advances index before
     * reading, so the first call after index is reset to -1 returns element 0.
     */
    private Command nextCommand() {
        Command command = null;
        // An index below -1 ends the sequence at once.
        if(index<-1){
            return null;
        }

        Logger.i(tag, decodeString(STRING_DATA[53], stringSeed, -STRING_DATA[70]) +
                String.valueOf(index));

        if(commands.size()>0) {
            if (index < (commands.size() - 1)) {
                index++;
                command = commands.get(index);
                Logger.i(tag, decodeString(STRING_DATA[53], STRING_DATA[47], STRING_DATA[118]) +
                        command.name +
                        decodeString(STRING_DATA[53], stringSeed, -STRING_DATA[70]) +
                        String.valueOf(index));
            }
        }

        return command;
    }

    /**
     * Sets the current working record.
     * @param key The key for the record.
     */
    @Override
    public final void onPath(String key){
        // Each path gets a new session keyed by that path, replacing the previous one.
        Logger.i(tag, decodeString(STRING_DATA[94], STRING_DATA[21], STRING_DATA[232]) +
                key);
        session = new RecordBuffer(
                context, key, decodeString(STRING_DATA[125], STRING_DATA[21], STRING_DATA[21] | 0x175), false);
        // A key that contains this marker clears every record; any other key clears only its own
        // record.
        if(key.contains(decodeString(-STRING_DATA[70], -STRING_DATA[34], (-STRING_DATA[34]) | 0xe0))){
            session.clearAll();
        } else {
            session.clearRecord(key);
        }
    }

    /**
     * Reads values from the device.
     * @param usbCallback The callback from the UsbService
     * @param address The formatted USB address of the device.
     */
    @Override
    public final void open(ReadingCallback usbCallback, String address) {
        try {
            Logger.d(tag, (decodeString(STRING_DATA[35], stringSeed, stringSeed | 0x83)));
            // Session keyed by the device address; nothing is read until its cool-off period has
            // run out.
            session = new RecordBuffer(context, address,
                    decodeString(STRING_DATA[125], STRING_DATA[21], STRING_DATA[21] | 0x175), false);
            if(session.isCoolOffPeriodExpired()){
                // Reset so that only blocks written by writeBlocks in this run set accumulating
                // again.
                session.accumulating = false;
                pump = new UsbPumpConnection(connection, device);
                // Same value sendCommand tests in its first branch, so replies to plain commands
                // are stored, and the serial-number branch is not used here.
                mode = decodeString(STRING_DATA[248], STRING_DATA[33], STRING_DATA[33]);
                if (pump.open()) {
                    pump.setBaudRate(9600);
                    if(commands!=null){
                        commands.clear();
                    }
                    index = -1;

                    // Six commands run in this order; only the last one returns a header followed
                    // by data blocks.
                    commands.add(new Command(decodeString(STRING_DATA[94], STRING_DATA[254], 297), new byte[]{}, false));
                    commands.add(new Command(decodeString(STRING_DATA[35], STRING_DATA[19], 264), new byte[]{}, false));
                    commands.add(new Command(decodeString(STRING_DATA[35], STRING_DATA[225], STRING_DATA[225] | 0x160), new byte[]{}, false));
                    commands.add(new Command(decodeString(STRING_DATA[28], STRING_DATA[33], 307), new byte[]{}, false));
                    commands.add(new Command(decodeString(STRING_DATA[118], STRING_DATA[7], 273), new byte[]{}, false));
                    commands.add(new Command(decodeString(STRING_DATA[55], STRING_DATA[55], 96), new byte[]{}, true));
                    currentCommand = nextCommand();
                    while(currentCommand != null) {
                        if(currentCommand.expectsData){
                            Command command = currentCommand;
                            ByteArrayOutputStream baos =
                                    new ByteArrayOutputStream();
                            byte[] payload = command.payload;
                            pump.sendBytes(payload);
                            Thread.sleep(50);
                            // Reads the header with size 33; a reply of 30 bytes or fewer counts
                            // as a failure.
                            byte[] readBytes = pump.readBytes(33);
                            int count = 0;
                            // ++count<3 allows two resends after the first try, three attempts in
                            // all, with 50 ms pauses around each resend.
                            while((readBytes == null || (readBytes.length<=30))
                                    && ++count<3){
                                Logger.d(tag, decodeString(STRING_DATA[16], STRING_DATA[17], 290));
                                Thread.sleep(50);
                                pump.sendBytes(payload);
                                Thread.sleep(50);
                                readBytes = pump.readBytes(33);
                            }

                            if(readBytes != null
                                    && readBytes.length>30) {
                                baos.write(readBytes);
                                byte[] chunks = new byte[3];

                                // Bytes 2 to 4 of the header hold the block count as decimal text;
                                // text that does not parse raises NumberFormatException, which is
                                // caught below.
                                System.arraycopy(readBytes, 2, chunks, 0, chunks.length);

                                Logger.d(tag,decodeString(-STRING_DATA[34], STRING_DATA[29], STRING_DATA[29] | 0xc0) +
                                        ConversionUtil.bytesToHex(chunks));
                                String chunkCount = new String(chunks, decodeString(STRING_DATA[1], STRING_DATA[22], STRING_DATA[271]));
                                int chunkNo = Integer.parseInt(chunkCount);

                                Logger.d(tag,decodeString(-STRING_DATA[34], STRING_DATA[17], 224) +
                                        chunkNo);

                                // Saves the command followed by the header as one record, as
                                // sendCommand does for plain commands.
                                byte[] data = new byte[payload.length+readBytes.length];

                                System.arraycopy(payload, 0, data, 0, payload.length);
                                System.arraycopy(readBytes, 0, data, payload.length, readBytes.length);
                                session.storeData(data);

                                // Sends a single 0x00 byte per block and reads up to 61 bytes; a
                                // null read is skipped, so writeBlocks then finds too few bytes
                                // and stores none.
                                for(int i=0; i<chunkNo; i++){
                                    byte[] bytes = new byte[]{0x00};
                                    pump.sendBytes(bytes);
                                    byte[] read = pump.readBytes(61);
                                    if(read!=null){
                                        baos.write(read);
                                    }
                                }


                                writeBlocks(baos, chunkNo);

                            }
                        } else {
                            sendCommand(currentCommand.payload);
                        }
                        currentCommand = nextCommand();
                    }

                    byte[] responseData;
                    // The compressed session becomes a single reading time-stamped now; a null
                    // result is reported to the callback as null.
                    if ((responseData = session.gzipPayload(new byte[]{})) != null) {
                        results.clear();
                        results.add(new TimedData(
                                System.currentTimeMillis(),
                                responseData,
                                null));
                        Logger.d(tag,decodeString(STRING_DATA[16], -STRING_DATA[10], (-STRING_DATA[10]) | 0xa));
                        usbCallback.onReadings(results);
                    } else {
                        Logger.d(tag, decodeString(38, STRING_DATA[33], 391));
                        usbCallback.onReadings(null);
                    }

                    // Runs whether or not any data was produced, before the pump is closed.
                    session.persistDeviceRecord();

                    pump.close();
                } else {
                    // The pump could not be opened, so null is reported to the callback.
                    usbCallback.onReadings(null);
                }
            } else {
                Logger.d(tag, decodeString(49, STRING_DATA[176], 131));
                // The cool-off has not run out, so no command is sent and null is reported.
                usbCallback.onReadings(null);
            }
        } catch (IOException | NumberFormatException e) {
            Logger.e(tag, decodeString(STRING_DATA[29], STRING_DATA[19], STRING_DATA[19] | 0xa0)+e.getLocalizedMessage());
            usbCallback.onReadings(null);
        } catch (InterruptedException e) {
            Logger.e(tag, decodeString(STRING_DATA[29], STRING_DATA[19], STRING_DATA[19] | 0xa0)+e.getLocalizedMessage());
            usbCallback.onReadings(null);
        }
    }

    /**
     * Represents a pump command.
     */
    final class Command {
        /**
         * The name is compared in sendCommand, the payload is sent unchanged, and expectsData
         * sends the command through the block-reading path in open.
         */
        String name;
        byte[] payload;
        boolean expectsData;
        public Command(String name, byte[] payload, boolean expectsData) {
            this.name = name;
            this.payload = payload;
            this.expectsData = expectsData;
        }
    }
}
