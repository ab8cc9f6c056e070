/*
 * Links a ZigBee-attached device through an OxpManager state machine and saves its readings.
 * configure wraps listener2 in an OxpManager. The listener's callbacks fill shared fields as
 * attributes arrive: status from attribute 2460, timestamp from 2536 and deviceId from config
 * entries. onSegmentData combines those fields with each data segment into a TimedData passed to
 * saveReading. Connection changes are broadcast, and leaving the operating state restarts the
 * network service. The four UUIDs come from decodeString when the class loads.
 */
package com.belsato.vh.md.novartis;

import android.util.SparseArray;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.apdu.Duration;
import com.belsato.vh.apdu.OxpListener;
import com.belsato.vh.apdu.OxpManager;
import com.belsato.vh.apdu.OxpStateMachine;
import com.belsato.vh.apdu.PowerStatus;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.zigbee.ZigbeeCoordinator;
import com.belsato.vh.zigbee.ZigbeeDevice;
import com.belsato.vh.zigbee.ZigbeeService;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.AbstractMap.SimpleEntry;
import java.util.LinkedList;
import java.util.UUID;

public class NovartisContinuaAdapter extends ZigbeeDevice {
    final static String TAG = NovartisContinuaAdapter.class.getSimpleName();

    /**
     * onSegmentData appends five entries per segment here, in the order address, status, device
     * id, time, data, before passing the list to decodeValues.
     */
    LinkedList<SimpleEntry<UUID, byte[]>> pending = new LinkedList<SimpleEntry<UUID, byte[]>>();

    static final UUID DATA_UUID;
    static final UUID ID_UUID;
    static final UUID TIME_UUID;
    static final UUID ADDRESS_UUID;

    // Encoded string data, read by decodeString
    static final byte[] table = { 32, -55, 102, 100, -15, -9, 6, 5, -13, 68, -80, 81, -73, -6, -8, 7, 65, -81, 10, -22, 8, -16, 14, 66, -71, -4, -1,
            -15, 8, -4, -16, 66, -2, 11, 22, -14, -3, 51, -7, -3, 51, -6, -3, 51, -5, -3, 51, -4 };

    private static int seed2 = 179;

    static {
        // table and seed2 are initialized above this block, as static initializers run in source
        // order. Every call passes table[26] + 1 as the length argument, so all four strings have
        // the same length. For ID, TIME and ADDRESS only the first argument, which sets the table
        // start, differs.
        int base = table[26] + 1;
        DATA_UUID = BaseGattClient.uuidFromString(decodeString(base, base | 0x11, table[26] + 1));
        ID_UUID = BaseGattClient.uuidFromString(decodeString(-table[36], seed2 & 0x5d, table[26] + 1));
        TIME_UUID = BaseGattClient.uuidFromString(decodeString(table[6], seed2 & 0x5d, table[26] + 1));
        ADDRESS_UUID = BaseGattClient.uuidFromString(decodeString(-table[5], seed2 & 0x5d, table[26] + 1));
    }

    /**
     * Null until device attribute 2536 arrives; onSegmentData refuses segments while it is null or
     * shorter than 8 bytes.
     */
    byte[] timestamp;
    /**
     * Keeps whatever it last held until onConfigEntry copies new bytes in.
     */
    byte[] deviceId = new byte[4];
    /**
     * Filled from byte 1 of device attribute 2460. onSegmentData queues this array object itself,
     * not a copy.
     */
    byte[] status = new byte[1];

    @Override
    public final void configure(ZigbeeCoordinator coordinator, short address,
            String control, byte endpoint) {
        super.configure(coordinator, address, control, endpoint);

        // OxpManager receives listener2 and this device. listener2 is an instance field set during
        // construction, so it is non-null by the time configure runs.
        this.listener = new OxpManager(listener2, this);
    }

    private	OxpListener	listener2	=	new	OxpListener()
    {
        private	int	state	=	0;
        private	int	counter	=	0;

        @Override
        public	void	onStateChanged(OxpStateMachine.DeviceBlob	was,	OxpStateMachine.DeviceBlob	is)
        {
            final MedicalDevice device = ZigbeeService.getMedicalDevice(address);
            if(device != null) {
                // Entering OPERATING broadcasts CONNECTED. Leaving OPERATING for UNASSOCIATED,
                // DISASSOCIATING or DISCONNECTED broadcasts DISCONNECTED and calls
                // startNetworkService. Other transitions send nothing, and an unregistered address
                // only logs a warning.
                if(is == OxpStateMachine.DeviceBlob.OPERATING) {
                    BroadcastNotifier.broadcastConnectionState(context, device.getAddress(), BroadcastNotifier.CONNECTED);
                } else if(was == OxpStateMachine.DeviceBlob.OPERATING && (is == OxpStateMachine.DeviceBlob.UNASSOCIATED || is == OxpStateMachine.DeviceBlob.DISASSOCIATING || is == OxpStateMachine.DeviceBlob.DISCONNECTED)) {
                    BroadcastNotifier.broadcastConnectionState(context, device.getAddress(), BroadcastNotifier.DISCONNECTED);
                    startNetworkService();
                }
            } else {
                ReflectiveLogger.warn(TAG, "device is not registered " + address);
            }
        }

        @Override
        public void onSegmentAttributes(SparseArray<byte[]> attributes)
        {
            for(int i = 0 ; i < attributes.size(); i++) {
                int key = attributes.keyAt(i);

                byte[] value = attributes.valueAt(i);
                attributes.put(key, value);

                if(key == 2369)
                {
                    ByteBuffer.wrap(value);
                }
                else if(key == 2372)
                {
                    ByteBuffer.wrap(value);
                }
            }
        }

        @Override
        public void onDeviceAttributes(SparseArray<byte[]> data)
        {
            for(int i=0; i < data.size(); i++) {
                int key = data.keyAt(i);

                byte[] value = data.valueAt(i);
                try {
                    // Each key is handled on its own. An exception from one key, such as a 1-byte
                    // 2460 value making value[1] out of range, is printed and the loop goes on to
                    // the next key.
                    if(key == 2389) {
                        ByteArrayInputStream bin = new ByteArrayInputStream(value);
                        PowerStatus ps = new PowerStatus(bin);
                    }
                    else if(key == 2460) {
                        status[0] = value[1];

                        ByteBuffer.wrap(value);
                    }
                    else if(key == 2440) {
                        ByteArrayInputStream bin = new ByteArrayInputStream(value);
                        Duration	d	=	new	Duration(bin);
                    }
                    else if(key == 2344) {
                        // ignored
                    }
                    else if(key == 2536) {
                        // Copied into a new array rather than holding a reference to the
                        // attribute's array.
                        timestamp = new byte[value.length];
                        System.arraycopy(value, 0, timestamp, 0, value.length);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onConfigEntry(SparseArray<byte[]> data)
        {
            // The first two bytes of attribute 0x922 are read as a big-endian count. Only a count
            // of exactly 1 overwrites deviceId, with the first four bytes of attribute 0x97b. A
            // count of 2, or a missing or short 0x97b, leaves deviceId unchanged.
            byte[] num = data.get(0x922);
            if (num == null || num.length < 2) {
                ReflectiveLogger.warn(TAG, "incomplete id attributes");
                return;
            }
            ByteBuffer b = ByteBuffer.wrap(num);
            int count = b.getShort();

            if (count == 1) {
                num = data.get(0x97b);
                if (num == null || num.length < deviceId.length) {
                    ReflectiveLogger.warn(TAG, "incomplete device id attribute");
                    return;
                }
                System.arraycopy(num, 0, deviceId, 0, 4);
            }
        }

        @Override
        public void onSegmentData(byte[] data)
        {
            if (timestamp == null || timestamp.length < 8 || data == null || data.length < 8) {
                ReflectiveLogger.warn(TAG, "incomplete segment data");
                return;
            }
            // The first 8 bytes of each array are read as big-endian longs. deviceTime is their
            // difference, and one thousandth of it is subtracted from the current wall-clock
            // milliseconds. For example, ctime 5,000,000 and atime 2,000,000 give deviceTime
            // 3,000,000, so time is now minus 3,000.
            long ctime = ByteBuffer.wrap(timestamp).getLong();
            long atime = ByteBuffer.wrap(data).getLong();
            long deviceTime = ctime - atime;

            long time = System.currentTimeMillis()  - (deviceTime/1000);

            ByteBuffer b = ByteBuffer.allocate(8);
            b.putLong(time);

            // The address bytes use a charset whose name also comes from decodeString;
            // Charset.forName throws if that name is unsupported.
            pending.add(new SimpleEntry<UUID, byte[]>(ADDRESS_UUID, address.getBytes(Charset.forName(decodeString(-table[8], table[26] + 1, -table[26])))));
            pending.add(new SimpleEntry<UUID, byte[]>(BaseGattClient.statusCharUuid, status));
            pending.add(new SimpleEntry<UUID, byte[]>(ID_UUID, deviceId));
            pending.add(new SimpleEntry<UUID, byte[]>(TIME_UUID, b.array()));
            pending.add(new SimpleEntry<UUID, byte[]>(DATA_UUID, data));

            // Decoding is optional. An UnsatisfiedLinkError only logs and leaves decoded null, and
            // the combined raw values are still saved.
            byte[] values = BaseGattClient.decodeValues(pending);
            String decoded = null;
            if (isDecodeDataEnabled()) {
                try {
                    decoded = Decoder.decode(values, DeviceType.NOVARTIS_BLE);
                } catch (UnsatisfiedLinkError e) {
                    ReflectiveLogger.error(TAG,
                            decodeString(41, table[22], 25)  + e.getMessage());
                }
            }

            TimedData newdata = new TimedData(System.currentTimeMillis(), values, decoded);
            saveReading(newdata);
        }
    };

    // Decodes a string from the table: each next character is the previous one minus a table delta minus 3
    static String decodeString(int offset, int current, int length) {
        // The output has length + 4 bytes. The first byte is current + 85, and each later byte is
        // the previous value minus table[index] minus 3, where index starts at 45 - offset and
        // rises by one per byte. With length -3 and current 0, the single character "U" (code 85)
        // is returned.
        byte[] source = table;
        int index = 44 - offset;
        int pos = 0;
        length += 4;
        current += 85;
        byte[] newStr = new byte[length];
        int previous = 0;
        int delta = 0;
        int emit;
        if (source == null) {
            previous = length;
            delta = index;
            emit = 0;
        } else {
            emit = 1;
        }
        for (;;) {
            if (emit != 0) {
                newStr[pos] = (byte) current;
                // pos is incremented before the check, so exactly length + 4 bytes are written.
                // new String(bytes, 0) maps each byte to a char 0–255 without charset decoding.
                if (++pos == length) {
                    return new String(newStr, 0);
                }
                previous = current;
                index++;
                delta = source[index];
                emit = 0;
                continue;
            }
            // previous keeps the full int, and the cast on store keeps only the low 8 bits. For
            // example, previous 10 and delta 120 give -113, which is stored as byte -113 and read
            // back as char 143.
            current = previous - delta - 3;
            emit = 1;
        }
    }
}
