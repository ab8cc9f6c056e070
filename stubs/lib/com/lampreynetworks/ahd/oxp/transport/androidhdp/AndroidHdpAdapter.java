package com.lampreynetworks.ahd.oxp.transport.androidhdp;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.oxp.transport.ConnectionAccepter;
import com.lampreynetworks.ahd.oxp.transport.Nexus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the manager library's Android HDP transport: a Bluetooth Health sink registered
 * for the loaded specializations. Bluetooth Health is gone from Android 15, so an agent's reliable
 * data channel arrives through {@link #connectChannel} (what the sink's channel callback does on
 * a device); one reader thread per channel hands its APDUs to the accepted sink.
 */
public class AndroidHdpAdapter {
    private final Context context;
    private final List<Asn.OIdType> registered = new CopyOnWriteArrayList<>();
    private final List<Nexus> channels = new CopyOnWriteArrayList<>();
    private volatile ConnectionAccepter accepter;
    private volatile boolean started;

    public AndroidHdpAdapter(Context context) {
        this.context = context;
    }

    public boolean checkForBluetoothSupport() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public void loadSpecializations(ArrayList<?> specializations) {
        for (Object s : specializations) {
            if (!registered.contains(s)) registered.add((Asn.OIdType) s);
        }
    }

    /** Registers the sink; needs Bluetooth on and at least one specialization. */
    public boolean startBluetoothHealth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        started = adapter != null && adapter.isEnabled() && !registered.isEmpty();
        return started;
    }

    public void registerAccepter(ConnectionAccepter accepter) {
        this.accepter = accepter;
    }

    public void clearRegistrations() {
        registered.clear();
    }

    public void close() throws IOException {
        started = false;
        for (Nexus nexus : channels) nexus.close();
        channels.clear();
    }

    /**
     * A data channel from the agent at {@code address} for {@code dataType}. Refused (and closed)
     * unless the sink is started, the data type is registered and the accepter takes it.
     */
    public boolean connectChannel(String address, int dataType, InputStream in, OutputStream out) {
        final Nexus nexus = new Nexus(address, dataType, in, out);
        ConnectionAccepter a = accepter;
        final ApduSink sink = started && a != null && registered.contains(new Asn.OIdType(dataType))
                ? a.acceptConnection(nexus) : null;
        if (sink == null) {
            nexus.close();
            return false;
        }
        channels.add(nexus);
        new Thread("HDP " + address) {
            @Override
            public void run() {
                for (byte[] apdu = nexus.readApdu(); apdu != null; apdu = nexus.readApdu()) {
                    sink.receive(apdu);
                }
                channels.remove(nexus);
                sink.disconnected();
            }
        }.start();
        return true;
    }
}
