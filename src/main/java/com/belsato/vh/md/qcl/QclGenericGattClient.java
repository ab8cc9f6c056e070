/*
 * Connects to a BLE peripheral, walks every GATT service outside a fixed set of service UUIDs, and
 * gathers one value from each readable, notifying or indicating characteristic, then sends them
 * all as one timestamped record. onServicesReady builds a FIFO list of actions with one entry per
 * usable characteristic, and advanceQueue starts the action at its head. The head stays in the
 * list while its request is in flight and is removed only by onCharacteristicRead or onDataRead
 * once a matching value arrives; both then call advanceQueue again. Values collect in
 * pendingValues until the list is empty, when they are sent, cleared and the connection is
 * dropped. The list exists only between the connected and disconnected callbacks of
 * onConnectionStateChange.
 */
package com.belsato.vh.md.qcl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.TimedData;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A generic client that walks the characteristics of every service other than the known ones
 * and queues a notify, indicate or read action for each of them.
 * The collected values are sent once the queue is empty.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class QclGenericGattClient extends BaseGattClient {
    /**
     * Set once in the static block at the end of the class and used by createScanFilter to limit
     * scanning to devices advertising it.
     */
    private final static UUID serviceUuid;

    /**
     * Service UUIDs the walk skips; because it is a set, filling it again on a later service
     * discovery adds no duplicates.
     */
    private HashSet<UUID> knownUuids = new HashSet<>();

    /**
     * One queued step: the characteristic and what to do with it. toString supplies the text
     * appended to the log line in advanceQueue.
     */
    static final class GattAction {
        enum Operation { READ, WRITE, NOTIFY, INDICATE };
        public GattAction(BluetoothGattCharacteristic characteristic, Operation operation) {
            this.operation = operation;
            this.characteristic = characteristic;
        }
        @Override
        public final String toString() {
            return String.format(Locale.US, "Action: uuid:%s (%s) ", characteristic.getUuid(), operation);
        }
        Operation operation;
        BluetoothGattCharacteristic characteristic;
    }

    /**
     * FIFO of pending steps, where index 0 is the step in flight. It is null outside a connection,
     * so every method that touches it relies on a STATE_CONNECTED callback having come first.
     */
    private ArrayList<GattAction> pendingActions;

    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
        ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(33, table[288], table[288] | 0x2e));

        List<BluetoothGattService> services = gatt.getServices();
        // The four UUIDs come from the base class; services carrying any of them are passed over
        // by the loop below.
        knownUuids.add(secondaryServiceUuid);
        knownUuids.add(uuidA);
        knownUuids.add(configServiceUuid);
        knownUuids.add(mainServiceUuid);

        for( BluetoothGattService service : services) {
            if(!knownUuids.contains(service.getUuid())) {
                ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(table[57], table[22], 234) + service.getUuid());
                List<BluetoothGattCharacteristic> cs = service.getCharacteristics();
                for(BluetoothGattCharacteristic c: cs) {
                    int properties = c.getProperties();
                    StringBuilder sb = new StringBuilder();
                    // Each property bit adds a tag to the log line, but only read, notify and
                    // indicate also set a flag that decides which action is queued.
                    boolean read = false, notif = false, indicate = false;
                    sb.append(String.format(decode(table[223], table[237], 209), c.getUuid(), properties));
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0){
                        sb.append(decode(seed, table[22], seed | 0x158) );
                        read = true;
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0){
                        sb.append(decode(table[22], table[39], table[39] | 0xba) );
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0){
                        sb.append(decode(table[12], table[88], table[88] | 0xc2) );
                        notif = true;
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0){
                        sb.append(decode(table[19], table[60], seed | 0x150) );
                        indicate = true;
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_BROADCAST) != 0){
                        sb.append(decode(table[22], table[279], 369) );
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0){
                        sb.append(decode(table[288], table[39], table[39] | 0x160) );
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) != 0){
                        sb.append(decode(table[42], seed, seed | 0xbb) );
                    }
                    if( (properties & BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) != 0){
                        sb.append(decode(table[19], table[86], 297) );
                    }
                    sb.append(decode(table[39], table[109], seed | 0x158));
                    ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), sb.toString());

                    // At most one action is queued per characteristic: notify wins over indicate,
                    // and indicate over read. For example, properties 0x12 (READ 0x02 | NOTIFY
                    // 0x10) queue NOTIFY. A write-only characteristic queues nothing.
                    if(notif){
                        pendingActions.add(new GattAction(c, GattAction.Operation.NOTIFY));
                    } else if(indicate)  {
                        pendingActions.add(new GattAction(c, GattAction.Operation.INDICATE));
                    } else if (read) {
                        pendingActions.add(new GattAction(c, GattAction.Operation.READ));
                    }
                }
            }
        }
        // Starts the first step. If no unknown service had a usable characteristic, the list is
        // empty and the send-and-disconnect branch runs at once.
        advanceQueue(gatt);
    }

    /**
     * Peeks at the head without removing it. Removal is left to the callback that receives its
     * value, so the head always names the step that onCharacteristicRead and onDataRead are
     * waiting for.
     */
    private void advanceQueue(BluetoothGatt gatt) {
        if( pendingActions.size() == 0) {
            ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(table[16] - 1, table[288], seed | 0x18));
            // The record is stamped with the send time, not with the time each value arrived.
            // Clearing afterwards makes a later batch start empty.
            sendDataEncrypted(new TimedData(System.currentTimeMillis(), decodeValues(pendingValues), null));
            pendingValues.clear();
            handleDisconnect(gatt);
        } else {
            GattAction action = pendingActions.get(0);
            ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(table[7], table[60], table[26]) + action);
            // Each operation maps to a base-class call that starts a GATT request; the answer
            // comes back through the callbacks below.
            if(action.operation == GattAction.Operation.READ) {
                disableNotifyCharacteristic(gatt, action.characteristic);
            }else if(action.operation == GattAction.Operation.WRITE) {
                enableNotifyCharacteristic(gatt, action.characteristic);
            }else if(action.operation == GattAction.Operation.INDICATE) {
                enableIndication(gatt, action.characteristic);
            }else if(action.operation == GattAction.Operation.NOTIFY) {
                enableNotification(gatt, action.characteristic);
            }
        }
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The base class handles the change first. A fresh empty list on each connection means no
        // step left over from an earlier connection can be resumed.
        super.onConnectionStateChange(gatt, status, newState);
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            pendingActions = new ArrayList<>();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            pendingActions = null;
        }

    }

    @Override
    public final void onNotify(BluetoothGatt gatt, UUID service, byte[] value, int offset, UUID characteristicUuid, int status) {
        super.onNotify(gatt, service, value, offset, characteristicUuid, status);
        // A failed notification ends the session without sending any values gathered so far.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            ReflectiveLogger.error(decode(table[342], table[342] << 1, table[88]), decode(table[0] - 1, table[288], 96) + characteristicUuid);
            handleDisconnect(gatt);
            return;
        }
        // Results that arrive while nothing is queued are ignored.
        GattAction action = pendingActions.size() > 0 ? pendingActions.get(0) : null;
        if (action == null)
            return;

        // A matching notification is only logged here; storing the value and moving the queue on
        // happen in onDataRead.
        if (action.characteristic.getUuid().equals(characteristicUuid) &&
                (action.operation == GattAction.Operation.INDICATE || action.operation == GattAction.Operation.NOTIFY)) {
            ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(seed | 0x2b, table[60], 250) + characteristicUuid);
        }
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int groups, List<BluetoothGattDescriptor> descriptors, int resultStatus) {
        super.onCharacteristicRead(gatt, uuid, value, status, groups, descriptors, resultStatus);

        GattAction action = pendingActions.size() > 0 ? pendingActions.get(0) : null;
        if (action == null)
            return;
        // Matching on both UUID and READ keeps a stray read result, such as one for a
        // characteristic queued for notify, from consuming the head.
        if (action.characteristic.getUuid().equals(uuid) && action.operation == GattAction.Operation.READ) {
            ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(table[342], table[22], 136) + uuid);
            // Values are stored as UUID/value pairs in queue order, since only the head's result
            // is accepted.
            pendingValues.add(new AbstractMap.SimpleEntry<>(uuid, value));
            if( pendingActions.size() > 0) pendingActions.remove(0);
            advanceQueue(gatt);
        }
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int groups, List<BluetoothGattDescriptor> descriptors, int resultStatus) {
        super.onCharacteristicWrite(gatt, uuid, value, status, groups, descriptors, resultStatus);
    }

    @Override
    protected final boolean handleValue(byte[] value) {
        return false;
    }

    @Override
    protected final ScanFilter createScanFilter() {
        ScanFilter mFilter = null;
        // Below API 21 the filter stays null. The check is needed because ScanFilter exists only
        // from Lollipop, and TargetApi does not stop the class from running on older releases.
        if (Build.VERSION.SDK_INT >= 21) {
            mFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
        }
        return mFilter;
    }

    @Override
    protected final boolean validateData(byte[] value) {
        return false;
    }

    @Override
    public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int groups, List<BluetoothGattDescriptor> descriptors) {
        GattAction action = pendingActions.size() > 0 ? pendingActions.get(0) : null;
        if (action == null)
            return;

        if (action.characteristic.getUuid().equals(uuid) &&
                (action.operation == GattAction.Operation.INDICATE || action.operation == GattAction.Operation.NOTIFY)) {
            ReflectiveLogger.info(decode(table[342], table[342] << 1, table[88]), decode(-table[17], table[119], table[119] | 0x9a) + uuid);
            // Only the first matching value is kept. Notifications are switched off right after,
            // so each notifying or indicating characteristic contributes one value to the batch.
            pendingValues.add(new AbstractMap.SimpleEntry<>(uuid, value));
            disableNotification(gatt, action.characteristic);
            if( pendingActions.size() > 0) pendingActions.remove(0);
            advanceQueue(gatt);
        }
    }

    // Encoded string table read by decode().
    private final static byte[] table = new byte []
            {41,-30,-22,23,-6,4,-12,10,7,-20,10,-6,6,70,-19,-10,36,-31,-10,8,-14,8,5,27,-27,-20,-1,48,-42,2,3,-10,-7,-4,-6,4,-11,10,2,0,67,-83,12,3,-4,-6,-6,6,70,-66,-12,-1,75,-68,-6,6,-18,16,-3,-18,14,-14,8,-11,-2,10,5,-17,-4,-6,4,-11,10,2,0,67,-83,12,3,-4,-6,-6,6,70,-84,-2,18,-14,9,2,-18,13,67,-84,13,-14,-5,12,5,-3,-15,4,-9,-4,6,0,67,-85,4,78,-84,13,-16,83,-74,-6,9,-6,5,1,-20,10,-7,0,62,-64,-2,-6,10,2,-4,5,1,-20,10,-7,0,77,-80,0,77,12,3,-4,67,-68,-6,6,-18,16,-3,-18,14,-14,8,-11,-2,10,5,66,20,-12,-10,15,68,-68,-6,6,-14,6,1,0,67,-80,0,77,-68,-6,6,-18,16,-3,-18,14,-14,8,-11,-2,10,5,66,4,8,-12,14,68,9,1,-8,8,0,4,-25,4,8,-12,14,68,-2,-6,10,2,-20,88,-1,-1,-1,-1,-68,-6,6,-18,55,25,-6,-79,82,-81,-3,2,-2,53,25,-6,-12,-5,-69,87,-9,12,3,-4,-6,-6,6,70,-84,13,-14,-5,12,5,-3,42,25,-6,9,-6,5,1,-20,10,-7,0,62,-64,-2,-6,10,2,-4,5,1,-20,10,-7,0,77,-88,21,-19,82,-84,13,-16,83,-84,-3,17,-1,-3,-15,-1,12,-16,8,-1,-14,88,-80,0,77,-20,3,14,-10,9,-2,0,67,0,-16,12,8,-1,-1,-3,4,-13,5,-17,13,7,-8,-3,2,0,4,-21,9,-16,13,10,-5,-8,-13,13,-15,16,2,-5,-19,19,0,-3,-6,9,-6,5,1,-20,14,68,12,3,-4,67,4,8,-12,14,5,-16,-2,15,-20,12,-15,2,0,0,-6,13,68,-2,1,-19,-2,83};
    private static int seed = 4;

    // The table must be filled before the service UUID can be decoded.
    static {
        // Static initialisers run in textual order, so table is already filled here. Moving this
        // block above the table declaration would make decode read a null array while the class
        // loads.
        int last = table[16] - 1;
        serviceUuid = UUID.fromString(decode(last, last | 0x1c, 305));
    }

    // Builds lastIndex + 1 characters: the first is 119 - start, each next one is the previous
    // minus table[offset + 5 + k] minus one.
    private static String decode(int lastIndex, int start, int offset) {
        // lastIndex + 1 is the string length, so lastIndex 0 gives a one-character string and a
        // negative lastIndex throws.
        byte[] bytes = new byte[lastIndex + 1];
        int i = 0;
        // The arithmetic is done on int, and each result is cut to its low 8 bits when stored, so
        // values wrap. The table index grows by one per character after the first, so offset + 4 +
        // lastIndex must stay inside table.
        for(int value = 119 - start;; value = value - table[offset + 4 + i] - 1) {
            bytes[i] = (byte) value;
            // The hibyte constructor turns each byte into one char whose high byte is zero, so
            // every byte, negative ones included, becomes a char from U+0000 to U+00FF.
            if(i++ == lastIndex) return new String(bytes, 0);
        }
    }

}
