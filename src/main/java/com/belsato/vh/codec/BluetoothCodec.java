/*
 * Converts Command objects to and from numbered, protobuf-style fields, and the reader class also
 * carries a set of static Android Bluetooth helpers. The inner writer hands the command type, the
 * command bytes, the sensor id and the device class name to the inherited registry under numbers 1
 * to 4. The static reader parses the same numbers back and skips any others. The helpers check
 * whether Bluetooth is on, drive pairing through public calls on newer API levels or reflection on
 * older ones, open and inspect RFCOMM server sockets through hidden members, and poll an input
 * stream for bytes. Most failures are caught and reported as false or null rather than thrown.
 */
package com.belsato.vh.codec;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.belsato.vh.device.model.Command;
import com.belsato.vh.device.model.ClientType;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Codec for commands; its reader also holds Bluetooth helpers
 */
public final class BluetoothCodec extends RegistryHolder implements FieldCodec<Command> {

    /**
     * An inner, non-static class, so it can reach getRegistry() of the enclosing codec. Each write
     * emits four numbered entries in a fixed order, and readCommand maps them back by number.
     */
    final class BluetoothWriter implements ProtoWriter.ValueWriter<Command> {
        @Override
        public final void write(final ByteArrayOutputStream stream, final Object instance) throws IOException {
            Command field = (Command) instance;
            // The enum is written as its numeric value, which readCommand turns back with
            // ClientType.fromValue. The command type must be set, or getValue() cannot be called.
            getRegistry().write(stream, 1, field.getCommandType().getValue());
            getRegistry().write(stream, 2, field.getCommand());
            getRegistry().write(stream, 3, field.getSensorId());
            getRegistry().write(stream, 4, field.getDeviceClassName());
        }
    }

    /**
     * A static nested class, so its helpers can be called without a codec instance. Its parsing
     * path uses only static ProtoReader calls and no codec state.
     */
    public static final class BluetoothReader implements ProtoReader.ValueReader<Command> {
        private BluetoothCodec codec;

        public BluetoothReader(BluetoothCodec codec) {
            this.codec = codec;
        }

        public BluetoothReader() {}

        /**
         * Returns true only when an adapter exists and is switched on. From API 18 the adapter
         * comes from the BluetoothManager system service, and on earlier levels from
         * getDefaultAdapter(). A missing manager or adapter yields false.
         */
        public static boolean isBluetoothEnabled(Context context) {
            BluetoothManager btManager = null;
            BluetoothAdapter btAdapter = null;
            // Get Bluetooth adapter
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (btManager != null) {
                    btAdapter = btManager.getAdapter();
                }
            } else {
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (btAdapter != null) {
                return btAdapter.isEnabled();
            } else
                return false;
        }


        /**
         * Fallback for devices below API 19, where setPin is not public. It looks the method up by
         * name on BluetoothDevice and invokes it with the PIN's UTF-8 bytes; any lookup,
         * invocation or cast failure is logged and returns false.
         */
        private static boolean setPinReflective(BluetoothDevice device, String pin) {
            try {
                final Class<?> klass = BluetoothDevice.class;
                final Method setPin = klass.getMethod("setPin", byte[].class);
                return (boolean) setPin.invoke(device, (Object) pin.getBytes("UTF-8"));
            } catch (Exception e) {
                Logger.e("BtUtil", "Error setting pin", e);
                return false;
            }
        }

        /**
         * On API 19 and up this calls the public setPin, and otherwise the reflective fallback.
         * The PIN is sent as UTF-8 bytes, so a four-digit PIN becomes four bytes, and an encoding
         * failure returns false.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static boolean setPin(BluetoothDevice device, String pin) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    return device.setPin(pin.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.e("BtUtil", "Error setting pin", e);
                    return false;
                }
            } else {
                return setPinReflective(device, pin);
            }
        }

        /**
         * Reflective bond request for older API levels. It returns true as soon as the invocation
         * completes without throwing, without looking at the hidden method's own result.
         */
        private static boolean createBondReflective(BluetoothDevice device) {
            try {
                Class<?> klass = BluetoothDevice.class;
                final Method createBond = klass.getMethod("createBond");
                createBond.invoke(device);
                return true;
            } catch (Exception e) {
                Logger.e("BtUtil", "Error calling createBond", e);
            }
            return false;
        }

        /**
         * From API 19 the public createBond result is passed through unchanged; below that, the
         * reflective path is used.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static boolean createBond(BluetoothDevice device) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return device.createBond();
            } else {
                return createBondReflective(device);
            }
        }

        /**
         * Unbonds through the hidden removeBond method on every API level, because there is no
         * public-call branch here. A true result only means the call did not throw.
         */
        public static boolean removeBond(BluetoothDevice device) {
            try {
                final Class<?> klass = BluetoothDevice.class;
                final Method removeBond = klass.getMethod("removeBond");
                removeBond.invoke(device);
                return true;
            } catch (Exception e) {
                Logger.e("BtUtil", "Error calling removeBond", e);
            }
            return false;
        }


        /**
         * Accepts the pending pairing by passing true, through the public method from API 19 and
         * reflectively before that.
         */
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public static boolean setPairingConfirmation(BluetoothDevice device) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return device.setPairingConfirmation(true);
            } else {
                return setPairingConfirmationReflective(device);
            }
        }

        /**
         * Follows the same rule as createBondReflective: true whenever the invocation does not
         * throw.
         */
        private static boolean setPairingConfirmationReflective(BluetoothDevice device) {
            try {
                final Class<?> klass = BluetoothDevice.class;
                final Method setPairingConfirmation = klass.getMethod("setPairingConfirmation", boolean.class);
                setPairingConfirmation.invoke(device, true);
                return true;
            } catch (Exception e) {
                Logger.e("BtUtil", "Error calling setPairingConfirmation", e);
                return false;
            }
        }


        /**
         * Opens an RFCOMM server socket on a chosen channel through the hidden
         * listenUsingRfcommOn(int). It returns null on any failure, including a null channel,
         * because the unboxing happens inside the try and its exception is caught.
         */
        public static BluetoothServerSocket listenRfcomm(BluetoothAdapter btAdapter, Integer channel) {
            // listenUsingRfcommOn
            try {
                final Class<?> klass = BluetoothAdapter.class;
                final Method listenUsingRfcommOn = klass.getMethod("listenUsingRfcommOn", int.class);
                return (BluetoothServerSocket) listenUsingRfcommOn.invoke(btAdapter, channel.intValue());
            } catch (Exception e) {
                Logger.e("BtUtil", "Error calling listenUsingRfcommOn", e);
            }
            return null;
        }

        /**
         * Finds the channel a server socket is bound to by following two private fields, mSocket
         * and then its mPort. The result stays null if either field is missing or cannot be read.
         */
        public static Integer getRfcommChannel(BluetoothServerSocket server) {
            // mSocket.mPort
            Integer port = null;
            try {
                Field sockField = BluetoothServerSocket.class.getDeclaredField("mSocket");
                boolean sockAccess = sockField.isAccessible();
                if (!sockAccess) {
                    sockField.setAccessible(true);
                }
                BluetoothSocket sock = (BluetoothSocket) sockField.get(server);
                // Restores the mSocket field's original accessibility once the socket has been
                // read.
                sockField.setAccessible(sockAccess);

                Field portField = BluetoothSocket.class.getDeclaredField("mPort");
                boolean portAccess = portField.isAccessible();
                if (!portAccess) {
                    portField.setAccessible(true);
                }
                // Field.get returns the int field boxed, so the cast to Integer holds.
                port = (Integer) portField.get(sock);
            } catch (Exception e) {
                Logger.e("BtUtil", "Error reading channel #", e);
            }
            return port;
        }


        /**
         * Polls every 200 ms until the stream reports available bytes or maxWait milliseconds
         * pass, then checks once more. With maxWait 1000 it sleeps about five times, and with 0 it
         * makes only the final check. Interruptions are swallowed and polling continues; an
         * IOException returns false.
         */
        public static boolean waitForData(InputStream in, long maxWait) {
            long endTime = System.currentTimeMillis() + maxWait;
            try {
                while (in.available() <= 0 && System.currentTimeMillis() < endTime) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException iE) {
                    }
                }
                if (in.available() > 0) {
                    return true;
                }
            } catch (IOException ioE) {
            }
            return false;
        }

        /**
         * Checks available() up to maxTries times and sleeps waitInMillis after each miss, so 3
         * tries of 100 ms means three checks and three sleeps. A null stream, an IOException or an
         * interrupt goes straight to the warning and returns false. The warning reports maxTries
         * times waitInMillis, e.g. 10 x 100 gives 1000 ms, even when waiting stopped early.
         */
        public static boolean waitForBytes(InputStream input, int maxTries, int waitInMillis) {
            try {
                if (input != null) {
                    for (int i = 0; i < maxTries; i++) {
                        if (input.available() > 0) {
                            return true;
                        }
                        Thread.sleep(waitInMillis);
                    }
                }
            } catch (IOException e) {
                Logger.d("BtUtil", "Exception while waiting for data: " + e.getMessage());
            } catch (InterruptedException e) {
                Logger.d("BtUtil", "Interrupted while waiting for data: " + e.getMessage());
            }
            Logger.w("BtUtil", "Data not available after " + (maxTries * waitInMillis) + " ms");
            return false;
        }


        /**
         * Parses tags until readTag throws EOFException, which ends the loop and returns what was
         * collected. A repeated number overwrites the earlier value, and unknown numbers are
         * passed to skipField so extra fields do not stop parsing.
         */
        private static Command readCommand(final ByteArrayInputStream stream) throws IOException {
            Command field = new Command();
            try {
                while (true) {
                    FieldTag tag = ProtoReader.readTag(stream);
                    switch (tag.getNumber()) {
                        case 1:
                            // The varint is cast to int, which keeps its low 32 bits, before it is
                            // mapped to a ClientType.
                            field.setCommandType(ClientType.fromValue((int) ProtoReader.readVarint(stream)));
                            continue;
                        case 2:
                            field.setCommand(ProtoReader.readBytes(stream));
                            continue;
                        case 3:
                            field.setSensorId(Integer.valueOf((int) ProtoReader.readVarint(stream)));
                            continue;
                        case 4:
                            field.setDeviceClassName(ProtoReader.readString(stream));
                            continue;
                        default:
                            ProtoReader.skipField(stream, tag);
                            continue;
                    }
                }
            } catch (EOFException e) {
                // Fields are read until the buffer is exhausted
                return field;
            }
        }

        @Override
        public final Object read(final ByteArrayInputStream stream) throws IOException {
            return readCommand(stream);
        }
    }


    /**
     * Each call builds a new writer bound to this codec's registry.
     */
    @Override
    public final ProtoWriter.ValueWriter getWriter() {
        return new BluetoothWriter();
    }

    /**
     * The reader is created without a codec reference, because its parsing needs none.
     */
    @Override
    public final ProtoReader.ValueReader getReader() {
        return new BluetoothReader();
    }
}
