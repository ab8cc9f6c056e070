/*
 * Collects data packets from a BLE device and sends them as one timed data set.
 * onCharacteristicRead keeps each 14-byte value from the data characteristic in the shared
 * pendingEntries list, counts every read in packetCount and turns data notification back on.
 * onDataRead reacts to the count characteristic: a positive count turns data notification off,
 * while zero or less flushes the buffer and disconnects. prepareKey does the flush: it appends the
 * extra values and the count, combines the list with decodeValues, optionally decodes the result
 * and sends it, then clears the session state. A disconnect also flushes anything still buffered.
 */
package com.belsato.vh.md.propellerhealth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.utility.ConversionUtil;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class PropellerGattClient extends PropellerGenericGattClient
{
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // The base class handles the state change first; the flush below runs only after it.
        super.onConnectionStateChange(gatt, status, newState);

        if (newState == BluetoothGatt.STATE_DISCONNECTED)
        {
            ReflectiveLogger.debug(decodeStringTable(48, 45, encodedStrings[42]),
                    decodeStringTable(keyOffset, encodedStrings[38], encodedStrings[42]) + gatt.getDevice()
                            + decodeStringTable(61, encodedStrings[38], encodedStrings[38] & 0xe4));

            // prepareKey still sends nothing when packetCount is zero, so this check only skips a
            // call that has no work to do.
            if (!pendingEntries.isEmpty())
            {
                prepareKey();
            }
        }
    }

    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID characteristicUuid, byte[] value, int status, int timeMillis, List<BluetoothGattDescriptor> descriptors)
    {
        // Only the count characteristic is handled here; values from any other UUID are ignored.
        if (characteristicUuid.equals(countUuid))
        {
            ByteBuffer countBuffer = ByteBuffer.wrap(value);
            // ByteBuffer defaults to big-endian, so bytes 00 05 give 5. A value shorter than two
            // bytes throws BufferUnderflowException.
            short currentPacketCount = countBuffer.getShort();
            ReflectiveLogger.info(decodeStringTable(48, 45, encodedStrings[42]),
                    decodeStringTable(-encodedStrings[91], encodedStrings[11], -encodedStrings[151]) + ConversionUtil.bytesToHex(value)
                            + decodeStringTable(encodedStrings[55], encodedStrings[29], encodedStrings[29] & 0x17) + currentPacketCount);
            //Check to see if there are packets in the store
            if (currentPacketCount > 0)
            {
                // A positive count means the device holds stored packets, so notification on the
                // data characteristic is turned off.
                disableNotifyCharacteristic(gatt, gatt.getService(serviceUuid).getCharacteristic(dataUuid));
            }
            else
            {
                // The flush comes before the disconnect, so buffered packets are sent even though
                // the device reported none left.
                prepareKey();
                handleDisconnect(gatt);
            }
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, UUID characteristicUuid, byte[] value, int status, int timeMillis, List<BluetoothGattDescriptor> descriptors, int properties)
    {
        super.onCharacteristicRead(gatt, characteristicUuid, value, status, timeMillis, descriptors, properties);

        if (characteristicUuid.equals(dataUuid))
        {
            BluetoothGattCharacteristic characteristic = gatt.getService(serviceUuid).getCharacteristic(dataUuid);

            // Every data read is counted, including rejected ones, so the count sent by prepareKey
            // can be larger than the number of kept packets.
            packetCount++;

            // 14 bytes is the same length that handleValue accepts in the base class.
            if (value.length == 14)
            {
                pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(dataUuid, value));
            }
            else
            {
                // Values of any other length are only logged and are not buffered.
                ReflectiveLogger.error(decodeStringTable(48, 45, encodedStrings[42]),
                        String.format(decodeStringTable(encodedStrings[72], encodedStrings[72] | 0x32, encodedStrings[55]), Integer.valueOf(value.length)));
            }
            // Notification is turned back on after each read, which undoes the disable made in
            // onDataRead.
            enableNotifyCharacteristic(gatt, characteristic);
        }
    }

    /**
     * Collects the pending entries together with the packet count and sends them as one data set.
     */
    private void prepareKey()
    {
        // With nothing counted since the last flush, the method only logs, and pendingEntries is
        // left untouched.
        if (packetCount <= 0)
        {
            ReflectiveLogger.info(decodeStringTable(48, 45, encodedStrings[42]), decodeStringTable(encodedStrings[40], 160, -encodedStrings[75]));
        }
        else
        {
            ReflectiveLogger.info(decodeStringTable(48, 45, encodedStrings[42]),
                    String.format(decodeStringTable(encodedStrings[94], encodedStrings[59] + 1, encodedStrings[42]), Integer.valueOf(packetCount)));

            // The extra values are added only when they are non-null, and they go after the data
            // packets in the list.
            if (charValue2 != null)
            {
                pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid2, charValue2));
            }
            if (charValue3 != null)
            {
                pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid3, charValue3));
            }

            // appends the current packetCount value.
            ByteBuffer countBuffer = ByteBuffer.allocate(2);
            // The cast keeps the low 16 bits, so 3 becomes bytes 00 03, and a count above 32767
            // wraps negative.
            countBuffer.putShort((short) packetCount);
            byte[] countData = countBuffer.array();
            pendingEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(countUuid, countData));

            // decodeValues receives the entries in list order: data packets first, then the extra
            // values, then the count last.
            byte[] data = decodeValues(pendingEntries);

            String sensorData = null;

            // sensorData stays null when decoding is disabled or the native decoder cannot be
            // linked, and the raw data is still sent in both cases.
            if (isDecodeDataEnabled())
            {
                try
                {
                    sensorData = Decoder.decode(data, DeviceType.PROPELLER_BLE);
                }
                catch (UnsatisfiedLinkError exception)
                {
                    ReflectiveLogger.error(decodeStringTable(48, 45, encodedStrings[42]),
                            decodeStringTable(encodedStrings[10], encodedStrings[132] - 1, encodedStrings[17]) + exception.getMessage());
                }
            }

            // The timestamp records the time of the flush, not the time of any single read.
            sendData(new TimedData(System.currentTimeMillis(), data, sensorData));

            //clear all data
            pendingEntries.clear();
            // Both values are reset together, so the next session starts with an empty list and a
            // count of zero.
            packetCount = 0;
        }
    }

    /**
     * This table is read only by decodeStringTable, where entries after the starting position act
     * as successive differences between characters.
     */
    private static final byte[] encodedStrings = new byte[] { 97, -24, 6, -12, 69, 17, -17, 9, 6, -84, 67, 12, 6, -7, 6, -58, -26, 8, 5, -84, 73, 5, -10, 5, -6, -2, 19, -11, 6, -1, -52, -26, 9, 6, -7, -10, -68, 5, 63, -68, 78, -9, 18, -87, 69, 17, -17, 9,
            6, -1, 34, -3, 1, -11, 7, 0, -7, 13, -43, 26, 19, 0, -49, 41, -3, -4, 9, 6, -6, 19, 0, -52, 68, 5, 10, -16, 12, -1, 0, -9, -2, 17, -15, -1, -68, 59, 12, 6, -9, -8, 10, -71, 77, -84, 70, 3, 5, -10, -68, 78, -13, 19, -11, 13, -17, -69, 68,
            1, -2, 12, -11, 1, 13, -69, 5, -6, -7, 11, -11, 19, -11, 6, -1, 5, 10, -16, -2, 17, -14, 1, -1, -68, 82, -13, -4, 3, 5, 5, -7, -59, -12, 76, -7, 9, -7, 13, -12, -72, 73, 5, 8, -21, 11, -3, -5, -56, -12, 5, 63, -7, -3, 3, 1, 8, -9, 1, -79,
            78, -9, 18, -87, 69, 17, -17, 9, 6, -84, 87, -22, 18, -83, 82, -13, -4, 3, -3, -4, 17, 2, -18, 3, -4, 19 };
    private static int keyOffset = 39;

    /**
     * @return the string decoded from the table.
     */
    private static String decodeStringTable(int start, int index, int lengthBase)
    {
        // The output length is 37 - lengthBase, so a lengthBase of 30 yields 7 bytes. The first
        // byte is start + 32.
        byte[] decoded = new byte[37 - lengthBase];
        int last = decoded.length - 1;
        int value = start + 32;
        index += 4;

        for (int position = 0; ; position++)
        {
            decoded[position] = (byte) value;
            index++;
            if (position == last)
            {
                // The hibyte constructor maps each byte straight to a char from 0 to 255, with no
                // charset involved.
                return new String(decoded, 0);
            }
            // index is advanced before it is read, so the first difference added is at the
            // original index + 5.
            value += encodedStrings[index];
        }
    }
}
