// Stand-in for a classic Bluetooth device at the far end of an RFCOMM link, on Robolectric's
// Bluetooth socket shadow: one thread reads what the hub writes to the socket (the shadow's output
// sink) and answers into the hub's input stream (the shadow's feeder) as the subclass's protocol
// says. The thread stays alive until close() or until the hub closes the link, because a piped
// stream fails once the thread at its other end has died.
package com.belsato.host.classic;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

public abstract class ClassicDevice implements Closeable {

    private InputStream fromHub;
    private OutputStream toHub;
    private InputStream hubInput;
    private Thread thread;
    private volatile boolean closed;
    /** Every byte the hub wrote, in order. */
    public final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    /** The device's side of what it does on the link, from the hub's first byte to the end. */
    protected abstract void serve() throws IOException, InterruptedException;

    /** A new connected RFCOMM link from the hub to device, this device at its far end. */
    public BluetoothSocket connectedLink(BluetoothDevice device) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        socket.connect();
        plugInto(socket, device);
        return socket;
    }

    /**
     * Connects this device to the hub, as a master device does: Android hands the connection to
     * the RFCOMM server socket the hub listens on (null while it listens on none).
     */
    public ClassicDevice connectToHub(BluetoothDevice device) {
        BluetoothServerSocket server = listening();
        return server == null ? null : plugInto(shadowOf(server).deviceConnected(device), device);
    }

    /** The server socket of the hub's RFCOMM listener, or null. */
    public static BluetoothServerSocket listening() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().endsWith("ListeningService$ListenerThread")) {
                return ReflectionHelpers.getField(t, "serverSocket");
            }
        }
        return null;
    }

    /** Takes the far end of socket, whose remote device is device, and starts serving. */
    public ClassicDevice plugInto(BluetoothSocket socket, BluetoothDevice device) {
        ReflectionHelpers.setField(socket, "mDevice", device);
        fromHub = shadowOf(socket).getOutputStreamSink();
        toHub = shadowOf(socket).getInputStreamFeeder();
        try {
            hubInput = socket.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        thread = new Thread(() -> {
            try {
                serve();
            } catch (IOException | InterruptedException e) {
                // the link dropped or the device was closed
            }
            while (!closed && !"CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state")))) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "classic device " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    /** The next n bytes the hub writes. */
    protected byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        for (int off = 0; off < n; ) {
            int r = fromHub.read(b, off, n - off);
            if (r < 0) {
                throw new IOException("link closed");
            }
            off += r;
        }
        heard.write(b, 0, n);
        return b;
    }

    /** Reads hub bytes until one equal to last (inclusive). */
    protected byte[] readUntil(int last) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        do {
            c = read(1)[0] & 0xff;
            b.write(c);
        } while (c != (last & 0xff));
        return b.toByteArray();
    }

    /** What the hub writes within waitMs, up to a pause of 300 ms after its last byte. */
    protected byte[] readAvailable(long waitMs) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        while (fromHub.available() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (fromHub.available() > 0) {
            b.write(read(fromHub.available()));
            Thread.sleep(300);
        }
        return b.toByteArray();
    }

    protected void send(byte[] bytes) throws IOException {
        toHub.write(bytes);
        toHub.flush();
    }

    /** Waits until the hub has taken every byte sent so far. */
    protected void waitTaken() throws IOException, InterruptedException {
        while (hubInput.available() > 0) {
            Thread.sleep(10);
        }
    }

    /** Ends the device: its thread stops and the link's streams close. */
    @Override
    public void close() {
        closed = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
