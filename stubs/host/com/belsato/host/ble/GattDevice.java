package com.belsato.host.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stands in for a Bluetooth LE peripheral (the device side of a GATT link) on Robolectric's
 * Bluetooth shadows. Every connectGatt to this address gets the device's services; the link comes
 * up (notifyConnection) while the device is in range. The stock shadow answers reads, writes and
 * descriptor writes inside the call; here the answers reach the hub after the call has returned,
 * on the device's own thread, as they do from a radio. The device model sees each write and each
 * subscription (CCCD write) after its answer, and raises notifications and indications only on
 * characteristics the hub subscribed to. Subclasses give the services and the protocol.
 */
public abstract class GattDevice {

    /** A maker's own service served beside a profile's, with its part of the protocol. */
    public interface Extra {
        BluetoothGattService service();

        default void onSubscribed(GattDevice device, UUID characteristic) {
        }

        default void onWrite(GattDevice device, UUID characteristic, byte[] value) {
        }
    }

    /** Delay before an answer reaches the hub, so it comes after the GATT call has returned. */
    private static final long AIR_MS = 20;

    protected final String address;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "gatt device");
        t.setDaemon(true);
        return t;
    });
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new LinkedHashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private final List<byte[]> written = new ArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback hub;
    private volatile boolean inRange;
    private volatile boolean linkUp;
    private volatile int links;

    protected GattDevice(String address) {
        this.address = address;
    }

    /** The services this device serves on every new link. */
    protected abstract List<BluetoothGattService> services();

    /** The link came up. */
    protected void onConnected() {
    }

    /** The link went down (either side). */
    protected void onDisconnected() {
    }

    /** The hub enabled notifications or indications on the characteristic. */
    protected void onSubscribed(UUID characteristic) {
    }

    /** The GATT status the device answers a write with (0: success). */
    protected int writeStatus(UUID characteristic, byte[] value) {
        return BluetoothGatt.GATT_SUCCESS;
    }

    /** The hub wrote the value to the characteristic. */
    protected void onWrite(UUID characteristic, byte[] value) {
    }

    /**
     * Joins the device to the hub's Bluetooth adapter (which has LE): every GATT connect to it
     * reaches this.
     */
    public final void attach(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /**
     * Advertises the device every AIR_MS to the LE scans the hub runs from now on, with the service
     * UUID the hub's client scans for (its own createScanFilter), or else its first service's UUID.
     */
    public final void advertise(Context context, String clientClass) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        UUID service = services().get(0).getUuid();
        try {
            Object client = Class.forName(clientClass).getDeclaredConstructor().newInstance();
            Method createScanFilter = Class.forName("com.belsato.vh.ble.BaseGattClient").getDeclaredMethod("createScanFilter");
            createScanFilter.setAccessible(true);
            ScanFilter filter = (ScanFilter) createScanFilter.invoke(client);
            if (filter != null && filter.getServiceUuid() != null) {
                service = filter.getServiceUuid().getUuid();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(clientClass, e);
        }
        ByteBuffer ad = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        ad.put((byte) 17).put((byte) 0x07); // complete list of 128-bit service UUIDs
        ad.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put((byte) 2).put((byte) 0x01).put((byte) 0x06); // flags: general discoverable, LE only
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(ad.array()), -60, System.nanoTime());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        Handler main = new Handler(Looper.getMainLooper());
        // heard by the scans running then, on the main thread after startScan has returned, as on a phone
        air.scheduleWithFixedDelay(() -> main.post(() -> {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }), AIR_MS, AIR_MS, TimeUnit.MILLISECONDS);
    }

    /** A device out of range leaves a pending (auto) connect waiting; coming in range connects it. */
    public final void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (inRange && gatt != null && !linkUp && !shadowOf(gatt).isClosed()) {
            air.schedule(this::linkUp, AIR_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** Every value the hub wrote, in order. */
    public final synchronized List<byte[]> written() {
        return new ArrayList<>(written);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        characteristics.clear();
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                characteristics.put(c.getUuid(), c);
                shadow.allowCharacteristicNotification(c);
            }
        }
        hub = shadow.getGattCallback();
        shadow.setGattCallback(new Air());
        subscribed.clear();
        linkUp = false;
        gatt = newGatt;
        if (inRange) {
            air.schedule(this::linkUp, AIR_MS, TimeUnit.MILLISECONDS);
        }
    }

    /** How many times the link came up. */
    public final int links() {
        return links;
    }

    private void linkUp() {
        if (!linkUp && !shadowOf(gatt).isClosed()) {
            linkUp = true;
            links++;
            shadowOf(gatt).notifyConnection(address);
            onConnected();
        }
    }

    /** Sends the value as a notification or indication, if the hub subscribed to it. */
    public final void send(UUID characteristic, byte[] value) {
        air.schedule(() -> {
            if (linkUp && subscribed.contains(characteristic)) {
                BluetoothGattCharacteristic c = characteristics.get(characteristic);
                c.setValue(value);
                hub.onCharacteristicChanged(gatt, c);
            }
        }, AIR_MS, TimeUnit.MILLISECONDS);
    }

    /** Sets the value the hub reads from the characteristic on this link. */
    protected final void setValue(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(characteristic);
        if (c != null) {
            c.setValue(value);
        }
    }

    /** The device drops the link, once the answers already on the air have reached the hub. */
    protected final void disconnect() {
        air.schedule(() -> {
            if (linkUp) {
                shadowOf(gatt).notifyDisconnection(address);
            }
        }, 10 * AIR_MS, TimeUnit.MILLISECONDS);
    }

    /** A characteristic; one that notifies or indicates carries the hub's CCCD descriptor. */
    protected static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(cccd(), BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            c.setValue(value);
        }
        return c;
    }

    protected static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    /** The CCCD UUID, as the hub's GATT base class holds it. */
    static UUID cccd() {
        return uuid("com.belsato.vh.ble.BaseGattClient", "descriptorUuid");
    }

    /**
     * A UUID held in a field of the hub's client class (or one of its superclasses); an instance
     * field is read from a new client.
     */
    public static UUID uuid(String className, String field) {
        try {
            for (Class<?> c = Class.forName(className); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(field);
                    f.setAccessible(true);
                    return (UUID) f.get(Modifier.isStatic(f.getModifiers()) ? null
                            : Class.forName(className).getDeclaredConstructor().newInstance());
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + "." + field, e);
        }
        throw new IllegalArgumentException(className + "." + field);
    }

    /** Passes the shadow's answers on to the hub after the call returned. */
    private final class Air extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean down = newState == BluetoothGatt.STATE_DISCONNECTED && linkUp;
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                linkUp = false;
            }
            hub.onConnectionStateChange(g, status, newState);
            if (down) {
                onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            hub.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            air.schedule(() -> hub.onCharacteristicRead(g, c, value, status), AIR_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? null : c.getValue().clone();
            synchronized (GattDevice.this) {
                written.add(value);
            }
            air.schedule(() -> {
                int answer = writeStatus(c.getUuid(), value);
                hub.onCharacteristicWrite(g, c, answer);
                if (answer == BluetoothGatt.GATT_SUCCESS) {
                    onWrite(c.getUuid(), value);
                }
            }, AIR_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue();
            UUID characteristic = d.getCharacteristic().getUuid();
            air.schedule(() -> {
                hub.onDescriptorWrite(g, d, status);
                if (Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                    subscribed.remove(characteristic);
                } else {
                    subscribed.add(characteristic);
                    onSubscribed(characteristic);
                }
            }, AIR_MS, TimeUnit.MILLISECONDS);
        }
    }
}
