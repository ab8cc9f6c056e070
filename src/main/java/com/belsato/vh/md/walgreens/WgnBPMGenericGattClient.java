/*
 * Runs a Bluetooth LE sync session with a two-user blood pressure monitor and forwards only the
 * records it has not sent before. onServicesReady subscribes to the measurement characteristic and
 * writes a configuration request to the control characteristic. onDataRead then steps through
 * READING_CONFIG, READING_USER_0 and READING_USER_1, and each phase's notifications are framed by
 * ACK_START and ACK_END. At each user's end marker, syncRecords walks that user's circular record
 * buffer backward from its newest slot and queues records until it meets the digest stored last
 * time. flushPending then wraps each queued record with the 16-byte config block and user index,
 * sends it and saves its digest.
 */
package com.belsato.vh.md.walgreens;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class WgnBPMGenericGattClient extends BaseGattClient {
    /**
     * Besides tagging logs, this value is hashed into the SharedPreferences keys, so renaming the
     * class changes those keys and stored entries are no longer found.
     */
    private static String TAG = WgnBPMGenericGattClient.class.getSimpleName();

    // GATT service and characteristics
    static final UUID SERVICE_UUID;
    /**
     * Used both as the notifying characteristic and as the payload key for the config block and
     * for each record.
     */
    static final UUID MEASUREMENT_UUID;
    /**
     * Characteristic that takes the config request and the per-user read commands.
     */
    static final UUID CONTROL_UUID;
    // Key for the user index entry in the encoded payload.
    static final UUID TYPE_UUID;

    /**
     * Compared with Arrays.equals against a whole notification, so only an exact 8-byte match
     * counts as the start of a phase.
     */
    private static byte[] ACK_START = { -6, 0x5a, -15, -14, -6, 0x5a, -13, -12 };
    /**
     * Exact 8-byte end-of-phase marker; receiving it triggers parsing (config) or syncing (user
     * phases).
     */
    private static byte[] ACK_END = { -11, -91, -11, -10, -11, -91, -9, -8 };

    /**
     * lastIndex0/1 are the 1-based slots of each user's newest record, and recordCount is the
     * buffer capacity taken from the config block.
     */
    private int lastIndex0 = 0, lastIndex1 = 0, recordCount;
    /**
     * A value of 1 means that user's buffer has wrapped, so the walk continues from the last slot
     * after passing slot 1.
     */
    private int user0WrapFlag = 0, user1WrapFlag = 0;
    /**
     * Counts data packets since the last ACK_START.
     */
    private int receivedCount;

    /**
     * Allocated once the config block is parsed; the packet at list position i is treated as slot
     * i+1.
     */
    private ArrayList<byte[]> user0Records, user1Records;

    /**
     * Declared in the order a session moves through them.
     */
    enum ReadState {
        READING_CONFIG, READING_USER_0, READING_USER_1, DONE
    }

    private BluetoothGattCharacteristic configCharacteristic;
    private ReadState state;

    /**
     * Hex digest of the newest record synced for each user, used as the point where syncRecords
     * stops.
     */
    private String user0Name, user1Name;

    /**
     * Entries pair raw record bytes with their SHA hex digest; addFirst during the backward walk
     * leaves them oldest first.
     */
    protected LinkedList<AbstractMap.SimpleEntry<byte[],String>> user0Pending = new LinkedList<AbstractMap.SimpleEntry<byte[],String>>();
    protected LinkedList<AbstractMap.SimpleEntry<byte[],String>> user1Pending = new LinkedList<AbstractMap.SimpleEntry<byte[],String>>();
    /**
     * Set once any record is sent; checked at disconnect.
     */
    protected boolean dirty = false;
    /**
     * Copy of the 16-byte config packet; read for indices and unit, and attached to every payload.
     */
    protected byte[] sessionKey;

    /**
     * On disconnect, starts the network service only if this session sent at least one record.
     */
    @Override
    public final
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            ReflectiveLogger.debug(TAG, decodeStringTable(-ENCODED_DATA[570], 497, -ENCODED_DATA[572]) + gatt.getDevice() + decodeStringTable(24, 296, DECODE_KEY | 0x1c));

            if(dirty) {
                startNetworkService();
            }
        }
    }

    /**
     * Rejects only null data; any non-null array, including an empty one, passes.
     */
    @Override
    protected final boolean validateData(byte[] data) {
        if(data == null) {
            return false;
        }

        return true;
    }

    /**
     * Accepts any non-null value.
     */
    @Override
    protected final boolean handleValue(byte[] value) {
        if(value == null) {
            return false;
        }

        return true;
    }

    /**
     * If the service is missing, nothing is subscribed or written and the session never starts.
     */
    @Override
    protected void onServicesReady(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(SERVICE_UUID);

        if(service != null) {
            BluetoothGattCharacteristic ch = service.getCharacteristic(MEASUREMENT_UUID);

            if(ch != null) {
                // Replies arrive on the measurement characteristic and onDataRead ignores other
                // UUIDs, so it is subscribed first.
                enableNotification(gatt, ch);
            }

            configCharacteristic = service.getCharacteristic(CONTROL_UUID);

            if(configCharacteristic != null) {
                // Set before the request is written so the first replies are parsed as
                // configuration.
                state = ReadState.READING_CONFIG;

                // request the device configuration
                configCharacteristic.setValue(decodeStringTable(-ENCODED_DATA[46], 305, ENCODED_DATA[60]));
                enableNotifyCharacteristic(gatt, configCharacteristic);
            }
        }
    }

    /**
     * Drives the session state machine from measurement notifications; each user phase ends either
     * by moving to the next user or by disconnecting.
     */
    @Override
    public void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int currentPercentage, int totalPercentage, List<BluetoothGattDescriptor> descriptors) {
        if(uuid.equals(MEASUREMENT_UUID)) {
            switch(state) {
                case READING_CONFIG:
                    // The start marker only opens the phase.
                    if(Arrays.equals(value, ACK_START)) {
                        // start marker, nothing to store
                    } else if(Arrays.equals(value, ACK_END)) {
                        // Config bytes 7 and 4 give each user's newest slot; Java bytes are
                        // signed.
                        lastIndex0 = sessionKey[7];
                        lastIndex1 = sessionKey[4];

                        // Bit 0 of byte 6 is user 0's wrap flag and bit 1 is user 1's; e.g. 0x03
                        // sets both to 1.
                        user0WrapFlag = sessionKey[6] & 0x01;
                        user1WrapFlag = (sessionKey[6] & 0x02) != 0 ? 1 : 0;

                        boolean valid = true;
                        // The low nibble of byte 14 selects capacity: 0x38 gives 0x08 and 120
                        // records, 0x34 gives 60, and any other value ends the session.
                        int unit = sessionKey[14] & 0x0F;
                        if(unit == 0x08) {
                            recordCount = 120;
                        } else if(unit == 0x04) {
                            recordCount = 60;
                        } else {
                            ReflectiveLogger.warn(TAG, String.format(decodeStringTable(ENCODED_DATA[120], 147, DECODE_KEY - 3), unit));
                            valid = false;
                        }

                        if(valid) {
                            user0Records = new ArrayList<byte[]>(recordCount);
                            user1Records = new ArrayList<byte[]>(recordCount);

                            // State advances before the command is written so the replies are
                            // stored for user 0.
                            state = ReadState.READING_USER_0;
                            writeNextCommand(gatt);
                        } else {
               ReflectiveLogger.error(TAG, String.format(decodeStringTable(ENCODED_DATA[10], ENCODED_DATA[10] | 0x170, ENCODED_DATA[10]), ConversionUtil.bytesToHex(value)));
                            handleDisconnect(gatt);
                        }
                    } else {
                        // Any other config packet must be exactly 16 bytes; a later one replaces
                        // an earlier one.
                        if(value.length == 16) {
                            sessionKey = Arrays.copyOf(value, 16);
                        } else {
            ReflectiveLogger.error(TAG, String.format(decodeStringTable(ENCODED_DATA[10], ENCODED_DATA[10] | 0xc2, ENCODED_DATA[20]), ConversionUtil.bytesToHex(value)));
                            handleDisconnect(gatt);
                        }
                    }
                    break;


                case READING_USER_0:
                case READING_USER_1:
                    if((state == ReadState.READING_USER_0) || (state == ReadState.READING_USER_1)) {

                        // A new phase resets the packet count.
                        if(Arrays.equals(value, ACK_START)) {
                            receivedCount = 0;
                        } else if(Arrays.equals(value, ACK_END)) {

                            // A digest kept in SharedPreferences takes precedence; it is moved
                            // into the sensor state and then deleted, so later sessions read it
                            // from getSensorValueHex.
                            if(state == ReadState.READING_USER_0) {
                                user0Name = loadSessionKey(joinKey(deviceAddress, 0));
                                if(user0Name.isEmpty()) {
                                    user0Name = getSensorValueHex(decodeStringTable(ENCODED_DATA[15], 292, DECODE_KEY | 0x18));
                                } else {
                                    saveSensorState(buildRecord(decodeStringTable(ENCODED_DATA[15], 292, DECODE_KEY | 0x18), user0Name));
                                    clearSessionKey(joinKey(deviceAddress, 0));
                                }

                                // Queues user 0's unsent records, stopping at the stored digest.
                                syncRecords(user0Records, 0, lastIndex0, user0Name, user0WrapFlag);
                            } else if(state == ReadState.READING_USER_1) {
                                user1Name = loadSessionKey(joinKey(deviceAddress, 1));
                                if(user1Name.isEmpty()) {
                                    user1Name = getSensorValueHex(decodeStringTable(ENCODED_DATA[15], 296, DECODE_KEY | 0x18));
                                } else {
                                    saveSensorState(buildRecord(decodeStringTable(ENCODED_DATA[15], 296, DECODE_KEY | 0x18), user1Name));
                                    clearSessionKey(joinKey(deviceAddress, 1));
                                }

                                syncRecords(user1Records, 1, lastIndex1, user1Name, user1WrapFlag);
                            }

                            // Each user's queue is sent as soon as that user's records are read,
                            // before the next command.
                            if(state == ReadState.READING_USER_0) {
                                ReflectiveLogger.info(TAG, String.format(decodeStringTable(ENCODED_DATA[7], ENCODED_DATA[7] | 0x1da, ENCODED_DATA[475]), user0Pending.size()));
                                flushPending(0);
                            } else if(state == ReadState.READING_USER_1) {
                                ReflectiveLogger.info(TAG, String.format(decodeStringTable(ENCODED_DATA[7], 450, ENCODED_DATA[475]), user1Pending.size()));
                                flushPending(1);
                            }

                            // User 0 leads to user 1's command; after user 1 the session
                            // disconnects.
                            if(state == ReadState.READING_USER_0) {
                                state = ReadState.READING_USER_1;
                                writeNextCommand(gatt);
                            } else if(state == ReadState.READING_USER_1) {
                                handleDisconnect(gatt);
                            }
                        } else {
                            // Every packet that is not a marker is copied and appended as the next
                            // slot.
                            receivedCount++;

                            if(state == ReadState.READING_USER_0) {
                                user0Records.add(Arrays.copyOf(value, value.length));
                            } else if(state == ReadState.READING_USER_1) {
                                user1Records.add(Arrays.copyOf(value, value.length));
                            }
                        }
                    } else {
                        int check = ENCODED_DATA[60] + 1;
                        ReflectiveLogger.warn(TAG, decodeStringTable(DECODE_KEY, check, check >>> 1) + state);
                        handleDisconnect(gatt);
                    }
                    break;

                default:
                    ReflectiveLogger.warn(TAG, decodeStringTable(DECODE_KEY, 393, DECODE_KEY + 3));
                    break;
            }
        }
    }

    /**
     * Writes the read command for the current user phase; any other state logs a warning and
     * writes nothing.
     */
    private void writeNextCommand(BluetoothGatt gatt) {
        if(state == ReadState.READING_USER_0) {
            configCharacteristic.setValue(decodeStringTable(-ENCODED_DATA[46], DECODE_KEY | 0x108, ENCODED_DATA[60]));
        } else if(state == ReadState.READING_USER_1) {
            configCharacteristic.setValue(decodeStringTable(-ENCODED_DATA[46], 302, ENCODED_DATA[60]));
        } else {
        ReflectiveLogger.warn(TAG, decodeStringTable(ENCODED_DATA[6], 236, 29));
            return;
        }

        enableNotifyCharacteristic(gatt, configCharacteristic);
    }

    /**
     * User indices other than 0 and 1 are ignored; prepending during syncRecords' newest-to-oldest
     * walk yields oldest-first order.
     */
    protected final void addPending(int user, byte[] value, String digest) {
        LinkedList<AbstractMap.SimpleEntry<byte[],String>> pending;
        if(user == 0) {
            pending = user0Pending;
        } else if(user == 1) {
            pending = user1Pending;
        } else {
            return;
        }
        pending.addFirst(new AbstractMap.SimpleEntry<byte[],String>(value, digest));
    }

    /**
     * Sends each queued record for one user, oldest first, then empties the queue so nothing is
     * sent twice.
     */
    private void flushPending(int user) {
        LinkedList<AbstractMap.SimpleEntry<byte[],String>> pending;
        String literal;
        if(user == 0) {
            pending = user0Pending;
            literal = decodeStringTable(ENCODED_DATA[15], 292, DECODE_KEY | 0x18);
        } else if(user == 1) {
            pending = user1Pending;
            literal = decodeStringTable(ENCODED_DATA[15], 296, DECODE_KEY | 0x18);
        } else {
            ReflectiveLogger.warn(TAG, decodeStringTable(ENCODED_DATA[10], ENCODED_DATA[10] | 0x1ff, -ENCODED_DATA[517]));
            return;
        }

        // Because records go oldest first and each saves its digest, the stored digest ends at the
        // newest record and the next sync stops there.
        for(AbstractMap.SimpleEntry<byte[], String> entry : pending) {
            LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> payload = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
            // Payload order: base-class values, then the config block, the user index byte and the
            // 8-byte record.
            addPendingValues(payload);
            addSessionKeyEntry(payload);
            payload.add(new AbstractMap.SimpleEntry<>(TYPE_UUID, new byte[] { (byte) user }));
            payload.add(new AbstractMap.SimpleEntry<UUID, byte[]>(MEASUREMENT_UUID, entry.getKey()));

            byte[] encoded = decodeValues(payload);

            String decoded = null;
            // A missing native library leaves decoded null; the record is still sent.
            if(isDecodeDataEnabled()) {
                try {
                    decoded = Decoder.decode(encoded, DeviceType.HOMEDICS_BLE);
                } catch (UnsatisfiedLinkError e) {
                    ReflectiveLogger.error(TAG, decodeStringTable(ENCODED_DATA[56], 116, DECODE_KEY) + e.getMessage());
                }
            }

            // Stores this record's digest under the user's tag, the same tag getSensorValueHex
            // reads back.
            SensorState record = buildRecord(literal, entry.getValue());
            sendDataWithState(new TimedData(System.currentTimeMillis(), encoded, decoded), record);
            saveSensorState(record);

            // Marks that data went out, which starts the network service at disconnect.
            dirty = true;
        }

        pending.clear();
    }

    /**
     * Walks slots from lastIndex down toward last = lastIndex % recordCount + 1, queuing records
     * until the stored digest is found. With 60 slots, lastIndex 10 and flag 1, it visits 10..1,
     * wraps to 60 and stops after 11; with flag 0 it stops after slot 1. It returns the newest
     * record's digest, or null.
     */
    private String syncRecords(ArrayList<byte[]> records, int user, int lastIndex, String userKey, int flag) {
        String userDigest = null;
        int last = lastIndex % recordCount + 1;

        // A record count that differs from capacity (for example a packet was lost) aborts the
        // sync, and nothing is queued.
        if(records.size() != recordCount) {
            ReflectiveLogger.warn(TAG, decodeStringTable(ENCODED_DATA[6], 536, DECODE_KEY + 3));
            return null;
        }

        ReflectiveLogger.debug(TAG, decodeStringTable(ENCODED_DATA[235], ENCODED_DATA[500], ENCODED_DATA[549]) + lastIndex);

        // Slots are 1-based; index 0 means the walk has passed slot 1.
        int index = lastIndex;

        while(true) {
            // Without a wrap, slot 1 is the oldest record, so the walk ends; lastIndex 0 with flag
            // 0 queues nothing.
            if(index == 0) {
                if(flag != 1) {
                    ReflectiveLogger.debug(TAG, decodeStringTable(ENCODED_DATA[6], 288, -ENCODED_DATA[572]));
                    return userDigest;
                }
                // wrap around to the end of the record list
                index = recordCount;
            }

            // Slot n is stored at list position n-1.
            byte[] value = records.get(index - 1);

            // Records that are not 8 bytes are skipped, and the walk continues.
            if(value.length != 8) {
                ReflectiveLogger.warn(TAG, decodeStringTable(ENCODED_DATA[131], 421, DECODE_KEY) + value.length);
            } else {
                // If no digest is stored, userKey is null and equalsIgnoreCase returns false, so
                // every record in range is queued.
                String digest = ListCodec2.ListDecoder.hexDigest("SHA", value);
                if(digest.equalsIgnoreCase(userKey)) {
                    // already synced from here on
                    return userDigest;
                }

                addPending(user, value, digest);

                ReflectiveLogger.verbose(TAG, String.format(decodeStringTable(ENCODED_DATA[32], ENCODED_DATA[32] | 0x10c, 29), index, ConversionUtil.bytesToHex(value), digest));

                // Only the first slot visited, the newest record, supplies the returned digest.
                if(index == lastIndex) {
                    userDigest = digest;
                }

                // Reaching last means the full buffer has been visited, so the walk stops.
                if(index == last) {
                    return userDigest;
                }
            }

            index--;
        }
    }

    /**
     * Adds the config block only after it has been received.
     */
    protected final void addSessionKeyEntry(LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> payload) {
        if(sessionKey != null) {
            payload.add(new AbstractMap.SimpleEntry<>(MEASUREMENT_UUID, sessionKey));
        }
    }

    /**
     * Returns the stored value as lowercase hex, or null if there is none.
     */
    final String getSensorValueHex(String tag) {
        byte[] value = getSensorValue(tag);
        if(value != null) {
            return ConversionUtil.bytesToHex(value).toLowerCase(Locale.US);
        }

        return null;
    }

    /**
     * Converts a hex digest back to bytes and records it under the given tag.
     */
    final SensorState buildRecord(String state, String hex) {
        return updateSensorValue(state, ConversionUtil.hexToBytes(hex));
    }

    /**
     * Filters scans by the service UUID on Lollipop and later; earlier releases get null.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected final
    android.bluetooth.le.ScanFilter createScanFilter() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        }

        return null;
    }

    /**
     * Builds the per-device, per-user lookup key, e.g. address + separator + 0.
     */
    private static String joinKey(String address, int index) {
        return address + decodeStringTable(ENCODED_DATA[271], 296, DECODE_KEY | 0x1c) + index;
    }

    /**
     * Hashes TAG plus key with MD5 and returns an empty string when the preference is absent,
     * which onDataRead treats as "use the sensor state".
     */
    private String loadSessionKey(String key) {
        key = ListCodec2.ListDecoder.hexDigest("MD5", (TAG + key).getBytes());
        SharedPreferences prefs = context.getSharedPreferences(decodeStringTable(DECODE_KEY - 5, ENCODED_DATA[189], -ENCODED_DATA[232]), Context.MODE_PRIVATE);
        return prefs.getString(decodeStringTable(ENCODED_DATA[15], ENCODED_DATA[235], -ENCODED_DATA[543]) + key, "");
    }

    /**
     * Removes the same hashed entry that loadSessionKey reads; commit writes synchronously.
     */
    private void clearSessionKey(String key) {
        key = ListCodec2.ListDecoder.hexDigest("MD5", (TAG + key).getBytes());
        SharedPreferences prefs = context.getSharedPreferences(decodeStringTable(DECODE_KEY - 5, ENCODED_DATA[189], -ENCODED_DATA[232]), Context.MODE_PRIVATE);
        prefs.edit().remove(decodeStringTable(ENCODED_DATA[15], ENCODED_DATA[235], -ENCODED_DATA[543]) + key).commit();
    }

    /**
     * Byte table read by decodeStringTable; some entries are also used as its arguments.
     */
    private static final byte[] ENCODED_DATA = {
        110, -75, -75, 91, -12, -1, 3, 5, 14, -16, 0, -67, 74, 6, -10, 13, -1, 4, -3, -6, 16, -14, -68, 83, -12, -1,
        13, 4, -13, -6, -2, 4, 2, 9, -8, -77, 81, 3, -2, -8, 4, 4, -6, -5, 20, 1, -51, 69, 6, 11, -15, 13, 0, 1,
        -8, -1, 18, -14, 0, -67, 60, -14, 3, 9, -1, 6, -6, -70, 6, 64, -67, 83, -12, -3, 4, 6, 6, -6, 13, -82, 71,
        10, 4, -81, 86, -1, -13, 14, -81, 17, -14, 3, 9, -1, 6, -6, -70, 6, 64, -67, 83, -12, -3, 4, 6, 6, -6, 13,
        -82, 71, 10, 4, -81, 86, -1, -13, 14, -81, 18, -1, 8, 2, 4, -8, 6, -6, -70, 74, 6, 9, -20, 12, -2, -4, -67,
        77, -6, 10, -6, 14, -11, -71, 69, -2, 20, -18, -64, 20, -1, 2, -67, 69, -2, 20, -18, -64, 74, 6, -77, 86,
        -6, -2, 4, 2, 9, -8, -77, 84, 2, -18, 20, -14, -6, -8, 20, -7, -10, -1, 18, -14, 0, -67, 78, -7, 9, 3, 4, 8,
        -88, 68, 13, 0, -7, 4, -1, 15, -2, -16, 20, -10, 7, 0, -77, 1, 60, -53, 79, -21, -60, 83, -12, -1, 3, 5,
        14, -16, 0, -55, -11, 69, 6, 11, -15, 13, 0, 1, -8, -1, 18, -10, 6, -6, -56, 1, 1, 19, -25, 0, 19, -25, -8,
        19, -25, -9, -6, 19, -10, -54, -6, 19, -10, -55, -12, -3, 3, 6, -2, 0, -67, 70, 10, -9, -67, 80, -8, -69, 69,
        -2, 20, -18, -17, 22, -12, 6, -6, -70, 83, -12, -1, 13, 4, -13, -67, 4, 3, 64, -67, 1, 69, -2, 20, -18, -64,
        6, 79, -82, 1, 73, -6, 19, -10, -71, 6, 79, -12, 13, 5, -15, 15, 2, -10, 6, -6, -70, 69, -2, 20, -18, -64,
        74, 6, -77, 86, -6, -8, 20, -7, -10, -1, 18, -14, 0, -67, 84, 2, -18, 20, -14, -1, -13, 14, -65, -1, -13,
        14, -64, -6, -8, 20, -7, -10, -1, 18, -14, 0, -67, 71, 13, -16, 13, -7, -68, 60, -53, 79, -21, -60, 83, -12,
        -1, 3, 5, 14, -16, 0, -55, -11, 69, 6, 11, -15, 13, 0, 1, -8, -1, 18, -10, 6, -6, -56, 1, 1, -7, 9, 3, 4, 8,
        -88, 85, 6, -8, -10, -68, 1, 6, 64, -67, 74, 11, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -14, 0, 13, 7,
        -8, -7, 11, -70, 78, -83, 71, 4, 6, -9, -67, 79, -12, 20, -10, 14, -16, -68, 69, 2, -1, 13, -10, 2, 14, -68,
        4, 3, 3, 6, -77, 83, -12, -1, 13, 4, -13, -67, 81, 0, -5, 6, 7, -14, 14, -81, 17, 8, -26, 34, -18, 20, -14,
        20, -1, 3, 5, 14, -16, 0, -67, 86, -1, -13, 14, -81, 69, -2, 20, -18, -64, 74, 6, -77, 88, -4, -2, 0, -6,
        -70, 84, 2, -18, 20, -14, -68, 1, 1, -53, 1, 1, -49, 1, 1, -48, -6, 19, -10, -8, 17, -8, -6, 14, -10, 19, 2,
        -20, 20, -12, -1, 13, 4, -13, -4, -1, -42, 42, -44, 48, -47, -3, -2, 13, 43, -48, 7, -10, 5, 1, 53, -48, -6,
        13, -5, 6, 47, -56, 4, 1, 1, 3, 48, -43, 48, -46, 47, -45, -3, 50
    };

    /**
     * Static initializers run in textual order, so this field and ENCODED_DATA are set before the
     * static block below uses them; moving the block above them would break class loading.
     */
    private static int DECODE_KEY = 0x23;

    static {
        // Each UUID is built from a string produced by decodeStringTable.
        SERVICE_UUID = uuidFromString(decodeStringTable(ENCODED_DATA[195], 28, ENCODED_DATA[60]));
        MEASUREMENT_UUID = uuidFromString(decodeStringTable(ENCODED_DATA[195], -ENCODED_DATA[236], ENCODED_DATA[60]));
        CONTROL_UUID = uuidFromString(decodeStringTable(ENCODED_DATA[195], ENCODED_DATA[271], ENCODED_DATA[60]));
        TYPE_UUID = UUID.fromString(decodeStringTable(ENCODED_DATA[195], ENCODED_DATA[10], ENCODED_DATA[10] | 0x1c));
    }

    /**
     * Builds a string one byte per character. The first byte is 117 - baseLength, and each later
     * byte is the previous one plus ENCODED_DATA[key] - 1, with key starting at 540 - check and
     * rising by one. For example, 100 followed by a table entry of 5 gives 104. The result has 64
     * - maxIndex characters.
     */
    private static String decodeStringTable(int baseLength, int check, int maxIndex) {
        // decode string table
        int value = 117 - baseLength;
        byte[] encodedKey = ENCODED_DATA;
        int length = 64 - maxIndex;
        int key = 540 - check;
        int index = 0;
        byte[] decoded = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean reading;
        if(encodedKey == null) {
            previous = value;
            delta = key;
            reading = false;
        } else {
            reading = true;
        }

        // Alternates between storing the current byte and computing the next one from the table.
        for(;;) {
            if(reading) {
                int i = index;
                index++;
                decoded[i] = (byte) value;

                if(index == length) {
                    // The String(byte[], int) constructor with high byte 0 maps each byte directly
                    // to one char.
                    return new String(decoded, 0);
                }

                previous = value;
                delta = encodedKey[key];
                reading = false;
            } else {
                key++;
                value = previous + delta - 1;
                reading = true;
            }
        }
    }
}
