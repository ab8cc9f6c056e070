package com.belsato.vh.meter.and;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.codec2.ReflectiveLogger;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

@TargetApi(18)
public abstract class AndBaseGattClient extends BaseGattClient {

    private final static String TAG = AndBaseGattClient.class.getSimpleName();
    
    /*
     * Used to buffer data received from a device until it can be delivered.
     */
    protected LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingEntries = 
            new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
    
    /*
     * Flag to indicate when other notifications should be handled.
     */
    private boolean notificationsEnabled = false;

    /*
     * Main service and characteristic to use for the connection.
     */
    protected UUID serviceUuid = null;
    protected UUID characteristicUuid = null;
    
    /*
     * Lengths of data expected from a service or characteristic.
     */
    protected int expectedLength = 0;
    protected int alternateLength = 0;
    
    /*
     * The string data for the application.
     */
    private static final byte[] stringData = new byte[] {
        
    };
    
    /*
     * Seed mixed into some of the string table arguments.
     */
    private static int decodeSeed = 153;
    
    static {
        UUID.fromString(decodeStringTable(stringData[3], stringData[4], stringData[40]));
        UUID.fromString(decodeStringTable(stringData[3], 102, stringData[40]));
    }
    
    public AndBaseGattClient() {
        prepareKey();
        initLengths();
    }
    
    /*
     * Common implementation of onConnectionStateChange.
     * 
     * @see com.belsato.vh.ble.BaseGattClient#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
        super.onConnectionStateChange(btGatt, status, newState);
        
        switch (newState) {
        case BluetoothProfile.STATE_CONNECTED:
            
            break;
        case BluetoothProfile.STATE_DISCONNECTED:
            
            /*
             * Handle any input that may have been pending before a disconnect occurred.
             */
            if (false == pendingEntries.isEmpty()) {
                flushPending();
            }
            
            notificationsEnabled = false;
            break;
        default:
            break;
        }
    }
    
    /*
     * Common implementation of onServicesReady. Writes the current date and time to the device.
     * 
     * @see com.belsato.vh.ble.BaseGattClient#onServicesReady(android.bluetooth.BluetoothGatt)
     */
    @Override
    protected final void onServicesReady(BluetoothGatt btGatt) {
        BluetoothGattService bts = btGatt.getService(serviceUuid);
        
        if (bts != null) {

            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            
            final byte[] timeArray = new byte[] {(byte) (year >>> 8), (byte)year, (byte)month, 
                    (byte)day, (byte)hour, (byte)minute, (byte)second};
            
            BluetoothGattCharacteristic btc = 
                    bts.getCharacteristic(uuidL);
            
            if (btc != null) {
                if (btc.setValue(timeArray)) {
                    enableNotifyCharacteristic(btGatt, btc);
                } else {
                    ReflectiveLogger.error(TAG, decodeStringTable(stringData[39] + 1, decodeSeed | 0x40, -stringData[1]));
                }
            } else {
                ReflectiveLogger.error(TAG, decodeStringTable(-stringData[336], 176, -stringData[1]));
            }
        }
    }
    
    /*
     * Common implementation of onCharacteristicWrite;
     * 
     * @see com.belsato.vh.ble.BaseGattClient#onCharacteristicWrite(android.bluetooth.BluetoothGatt, java.util.UUID, byte[], int, int, java.util.List, int)
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt btGatt, UUID charUuid, byte[] value, int format, int permission, List<BluetoothGattDescriptor> descs, int status) {
        super.onCharacteristicWrite(btGatt, charUuid, value, format, permission, descs, status);
        
        if (charUuid.equals(uuidL)) {
            
            switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                BluetoothGattService bts = btGatt.getService(serviceUuid);
                
                if (bts != null) {
                    BluetoothGattCharacteristic btc = 
                            bts.getCharacteristic(characteristicUuid);
                    
                    if (btc != null) {
                        enableIndication(btGatt, btc);
                    } else {
                        ReflectiveLogger.error(TAG, decodeStringTable(decodeSeed & 0x7f, decodeSeed & 0x3ef, -stringData[1]));
                    }
                }
                break;
            default:
                break;
            }
        } else {
            ReflectiveLogger.warn(TAG, new StringBuilder().append(decodeStringTable(stringData[4], stringData[4] | 0x58, stringData[141])).append(charUuid).append(decodeStringTable(stringData[18], 303, stringData[4])).append(status).toString());
        }
    }
    
    @Override
    public final void onDataRead(BluetoothGatt btGatt, UUID charUuid, byte[] value, int format, int permission, List<BluetoothGattDescriptor> descs) {
        if (charUuid.equals(uuidL)) {
            
            /*
             * Nothing is done for the time characteristic.
             */
            
        } else if (charUuid.equals(characteristicUuid)) {
            
            boolean validData = false;
            
            /*
             * Verify that the data received has the correct length.
             */
            if (handleValue(value)) {
                /*
                 * Do any additional validation of the data on a concrete basis.
                 */
                if (validateData(value)) {
                    validData = true;
                } else {
                    /*
                     * If the value is rejected and the user wants to filter errored frames then
                     * the value is dropped.
                     */
                    if (true == getMedicalDevice().isDataFilterEnabled()) {
                        ReflectiveLogger.warn(TAG, decodeStringTable(stringData[13], -1 + stringData[39], -stringData[336]));
                    } else {
                        validData = true;
                    }
                }
            } else {
                ReflectiveLogger.warn(TAG, decodeStringTable(stringData[3], 268, (short) 41));
                
                /*
                 * If the frame has an incorrect length and the user wants to filter errored
                 * frames then the value is dropped.
                 */
                if (false == getMedicalDevice().isFrameFilterEnabled()) {
                    validData = true;
                }
            }
            
            /*
             * If the data was valid then queue it.
             */
            if (validData == true) {
                queueData(charUuid, value);
                    
                /*
                 * If notifications are already enabled the queued data is delivered right away.
                 */
                if (notificationsEnabled == true) {
                    flushPending();
                }
            }
        }
    }
    
    /*
     * Common implementation for onCharacteristicRead.
     * 
     * @see com.belsato.vh.ble.BaseGattClient#onCharacteristicRead(android.bluetooth.BluetoothGatt, java.util.UUID, byte[], int, int, java.util.List, int)
     */
    @Override
    public final void onCharacteristicRead(BluetoothGatt btGatt, UUID charUuid, byte[] value, int format, int permission, List<BluetoothGattDescriptor> descs, int status) {
        super.onCharacteristicRead(btGatt, charUuid, value, format, permission, descs, status);
        
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (charUuid.equals(statusCharUuid)) {

                notificationsEnabled = true;
                
                /*
                 * Handle any pending frames that may have arrived before notifications became 
                 * enabled.
                 */
                if (false == pendingEntries.isEmpty()) {
                    flushPending();
                }
            }
        }
    }
    
    /*
     * Common implementation for onNotify. Currently no intermediate processing happens by default.
     * 
     * @see com.belsato.vh.ble.BaseGattClient#onNotify(android.bluetooth.BluetoothGatt, java.util.UUID, byte[], int, java.util.UUID, int)
     */
    @Override
    public final void onNotify(BluetoothGatt btGatt, UUID entryUuid, byte[] values, 
            int formatType, UUID variantUuid, int permission) {
        
        super.onNotify(btGatt, entryUuid, values, formatType, variantUuid, permission);
    }
    
    /**
     * Push the pending data onto the caller's event queue.
     */
    private void flushPending() {
        
        for (AbstractMap.SimpleEntry<UUID, byte[]> entry : pendingEntries) {
            LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> tempList =
                    new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
            
            /*
             * Get any characteristics that were stored before sending this one.
             */
            addStoredValues(tempList);
            
            /*
             * Add the currently pending characteristic.
             */
            tempList.add(entry);
            
            byte[] tempEntries = decodeValues(tempList);
            
            String decodeStr = null;
            
            /*
             * If enabled send the data to the decoder.
             */
            if (isDecodeDataEnabled()) {
                decodeStr = decodeData(tempEntries);
            }
            
            sendDataEncrypted(new TimedData(System.currentTimeMillis(), tempEntries, decodeStr));
        }
        
        /*
         * Clear the list since the pending notifications have been delivered to the caller.
         */
        pendingEntries.clear();
    }
    
    private static String decodeData(byte[] instanceDataEntries) {
        String decodeStr = null;
        
        try {
            decodeStr = Decoder.decode(instanceDataEntries, DeviceType.AND_BLE);
        } catch (UnsatisfiedLinkError e) {
            ReflectiveLogger.error(TAG, decodeStringTable(stringData[6], -stringData[105], -stringData[105] - 2) + e.getMessage());
        }
        
        return decodeStr;
    }
    
    /*
     * Add any of the stored characteristics to a list that will get sent to the caller.
     */
    private final void addStoredValues(
            LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> tempEntries) {
        if (dataValue1 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(dataCharUuid1, dataValue1));
        }
        
        if (charValue1 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid1, charValue1));
        }
        
        if (charValue2 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid2, charValue2));
        }
        
        if (charValue3 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid3, charValue3));
        }
        
        if (charValue4 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid4, charValue4));
        }
        
        if (charValue5 != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(charUuid5, charValue5));
        }
        
        if (statusValue != null) {
            tempEntries.add(new AbstractMap.SimpleEntry<UUID, byte[]>(statusCharUuid, statusValue));
        }
    }
    
    /*
     * Method to initialize any service and characteristic first.
     */
    protected abstract void prepareKey();
   
    /*
     * Set the expected data lengths.
     */
    protected abstract void initLengths();
    
    /*
     * Verify that the data we received is in the format we expect.
     */
    @Override
    protected boolean handleValue(byte[] value) {
        
        /*
         * Verify that the data we got is not null and that it's of a particular length.
         */
        if (value == null) {
            return false;
        }
        
        if ((value.length != expectedLength) && (value.length != alternateLength)) {
            return false;
        }
        
        return true;
    }
    
    /*
     * Any verification of data beyond the length of value. Like bit comparisons.
     */
    @Override
    protected abstract boolean validateData(byte[] value);

    /*
     * Method to define an ordered list of pending characteristic values.
     */
    protected abstract void queueData(UUID uuid, byte[] value);
    
    /*
     * Decode fields to be used to display.
     */
    protected abstract HashMap<String, Integer> decodeFields(byte[] value);
    
    private static String decodeStringTable(int count, int offset, int organise) {
        offset += 4;
        count += 15;
        organise += 41;
        
        byte[] table = stringData;
        int i = 0;
        byte[] outStr = new byte[count];
        int previous = 0;
        int delta = 0;
        boolean store;
        
        if (table == null) {
            previous = offset;
            delta = count;
            store = false;
        } else {
            store = true;
        }
        
        /*
         * Each character is the previous one plus the next table entry plus one.
         */
        while (true) {
            if (store) {
                outStr[i] = (byte) organise;
                
                if (++i == count) {
                    return new String(outStr, 0);
                }
                
                previous = organise;
                delta = table[offset];
                store = false;
                continue;
            }
            
            offset++;
            organise = previous + delta + 1;
            store = true;
        }
    }
}
