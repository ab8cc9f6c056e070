/*
 * Adapts one Zigbee end device to the coordinator. configure stores the device's network address,
 * endpoint and the coordinator's handler. startThread gives the device its own background looper,
 * whose handleMessage passes Message2 objects to the OxpManager listener. onBytes wraps outgoing
 * bytes in a five-byte header and posts the frame to the coordinator as message 21. saveReading
 * lazily creates an AES key, wraps it with the network service's RSA public key, and hands both
 * with the reading to ZigbeeService.storeReading, so configure must run before onBytes, setContext
 * before saveReading, and startThread before postCommand can succeed.
 */
package com.belsato.vh.zigbee;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.crypto.util.CryptoUtil;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.apdu.Apdu11073;
import com.belsato.vh.apdu.DataCallback;
import com.belsato.vh.apdu.Message2;
import com.belsato.vh.apdu.OxpManager;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.ConversionUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ZigbeeDevice implements Handler.Callback, ContextAwareAdapter, DataCallback {

    private static String TAG = ZigbeeDevice.class.getSimpleName();
    public String address;
    public Context context;
    private short networkAddress;
    private byte endpoint;
    /**
     * Pre-incremented in onBytes, so the first frame carries 7; as a byte it wraps from 127 to
     * -128 once enough frames have been sent.
     */
    private byte sequence = 6;
    private Handler parentHandler;
    private Handler workerHandler;
    /**
     * Made once per instance, unless wrapKey fails after the key is set: key is then reset to
     * null, so ensureKey, which only retries when key is null, makes it again on the next call.
     */
    private SecretKeySpec key = null;
    /**
     * RSA-wrapped bytes of key, passed alongside it to storeReading; null until ensureKey
     * succeeds.
     */
    private byte[] encryptedKey = null;

    protected OxpManager listener;

    private static final byte[] encodedTable;
    private static int seed = 137;
    static {
        byte[] tmp = new byte[] {40, 36, -114, 49, 9, -9, -5, -4, 49, -37, -2, -16, 51, 22, -80, 69, 10, -71, -21,
                2, 49, -37, -2, -16, 51, 22, -80, 69, 10, -67, -5, -2, -16, 35, -36, 9, -3, 38, 22, -65, -43, 6, 33, -22,
                -15, 11, -8, 0, -15, 66, -3, 3, -3, -2, 5, -7, 5, 69, -79, 10, -15, 11, -8, 0, -15, 80, -72, -11, -5, 80,
                -29, -10, -5, 5, -1, 66, -86, 3, 77, -73, 0, -17, 82, -71, -11, 9, -17, -9, 7, -6, 9, -8, -1, 76, -77, 4,
                -22, 87, -15, 11, -29, -10, -5, 5, -1, 66, -86, 3, 77, -82, -4, 1, 10, -4, -16, -2, 81, -71, -11, 9, -17,
                -9, 7, -6, 9, -8, -1, 76, -77, 4, -22, 87, -15, 11, 3, -10, -5, 5, -1, 66, -86, 3, 77, -82, -4, 1, 10, -4,
                -16, -2, 81, -67, -17, 10, -19, -3, 17, -19, -4, 9, -7, 5, 69, -79, 10, -15, 11, -8, 0, -15, 80, -72, -11,
                -5, 80};
        encodedTable = tmp;
    }

    public final class Frame {
        byte[] payload;
        short address;
        byte endpoint;

        Frame(short address, byte endpoint, byte[] payload) {
            this.address = address;
            this.endpoint = endpoint;
            this.payload = payload;
        }
    }

    /**
     * Returns false until startThread has made the worker handler; otherwise returns sendMessage's
     * result, which is false once the looper has quit.
     */
    final boolean postCommand(Apdu11073 apdu) {
        if (workerHandler == null) return false;
        return workerHandler.sendMessage(workerHandler.obtainMessage(1, apdu));
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                Message2 message2 = (Message2) msg.obj;
                try {
                    if(this.listener!=null)
                        this.listener.handleMessage(message2);
                }catch(Exception e){
                    // The exception is logged and swallowed so that one failing message does not
                    // end the worker looper, and later messages still reach the listener.
                    ReflectiveLogger.errorWithCause(TAG, decodeString(-encodedTable[44], -encodedTable[44] - 2, seed & 0x3e7), e);
                    e.printStackTrace();
                }
                return true;
        }
        // Any other what value returns false, so Handler falls back to its own handleMessage.
        return false;
    }

    public void configure(ZigbeeCoordinator parent, short nwkAddress, String address, byte endpoint) {
        this.networkAddress = nwkAddress;
        this.address = address;
        this.endpoint = endpoint;
        this.parentHandler = parent.getHandler();
    }

    public final void startThread() {
        ReflectiveLogger.debug(TAG, decodeString(-encodedTable[11], encodedTable[47], encodedTable[47] | 0x96) + address);
        // Each device gets its own thread, named by appending the device address to a decoded
        // prefix.
        HandlerThread responseTh = new HandlerThread(decodeString(26, encodedTable[1], encodedTable[33]) + this.address,
                Process.THREAD_PRIORITY_BACKGROUND);
        responseTh.start();
        workerHandler = new Handler(responseTh.getLooper(), this);
    }

    @SuppressLint("NewApi")
    public final void stopThread() {
        ReflectiveLogger.debug(TAG, decodeString(-encodedTable[11], encodedTable[47], encodedTable[47] | 0x2d) + address);
        // quitSafely exists only from API 18, so on older releases the looper is left running;
        // listener.stop is called either way, so listener must be set by then.
        if (this.workerHandler != null && Build.VERSION.SDK_INT >= 18) {
            workerHandler.getLooper().quitSafely();
        }
        listener.stop();
    }

    @Override
    public final void onBytes(byte[] bytes) {
        int frameLength = 5; // header bytes written before the payload
        // Layout is 17, the sequence byte, 0, the payload length as a little-endian short, then
        // the payload; a 3-byte payload gives an 8-byte frame whose length bytes are 03 00.
        ByteBuffer buffer = ByteBuffer.wrap(new byte[frameLength + bytes.length]);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 17);
        // sequence number, increased for each message
        buffer.put(++sequence);
        buffer.put((byte) 0);
        // payload length
        buffer.putShort((short) bytes.length);
        // payload
        buffer.put(bytes, 0, bytes.length);
        byte[] payload = buffer.array();
        Frame frame = new Frame(networkAddress, endpoint, payload);
        // Sent to the coordinator's handler as what 21; parentHandler is null until configure
        // runs.
        Message msg = parentHandler.obtainMessage(21, frame);
        parentHandler.sendMessage(msg);
    }

    /**
     * Returns null if createKey throws (key stays unassigned) or if wrapping fails, so callers may
     * receive a null key.
     */
    private SecretKeySpec ensureKey() {
        if (key == null) {
            try {
                key = CryptoUtil.AesKeys.createKey();
                encryptedKey = wrapKey(context, key);
                if (encryptedKey == null) {
                    key = null;
                }
            } catch (GeneralSecurityException e) {
                ReflectiveLogger.error(ZigbeeDevice.TAG, decodeString(encodedTable[41], 45, -encodedTable[39]) + e.getLocalizedMessage());
            }
        }
        return key;
    }

    public final boolean isDecodeDataEnabled() {

        // Returns false when the address has no registered device; the lookup needs ZigbeeService
        // to have loaded its device set.
        MedicalDevice medicalDevice = ZigbeeService.getMedicalDevice(address);
        if (medicalDevice != null) {
            return medicalDevice.isDecodeDataEnabled();
        }
        return false;
    }

    private static byte[] wrapKey(Context context, SecretKeySpec key) {
        byte[] encodedKey = null;
        try {
            PublicKey publicKey = NetworkService.getPublicKey(context);
            // Encrypts the raw AES key bytes with RSA-OAEP under the network service's public key;
            // any exception is logged and yields null.
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            encodedKey = cipher.doFinal(key.getEncoded());
        } catch (Exception e) {
            ReflectiveLogger.error(ZigbeeDevice.TAG, decodeString(encodedTable[19], 45, 95) + e.getLocalizedMessage());
        }

        return encodedKey;
    }

    public final void saveReading(TimedData decodedHealthData) {
        // The return value is not checked: key and encryptedKey are read from the fields, so both
        // may be null when creation failed.
        this.ensureKey();
        ZigbeeService.storeReading(context, this.address, decodedHealthData, this.key, this.encryptedKey);
    }

    public final void startNetworkService() {
        NetworkService.start(context);
    }

    @Override
    public String toString() {
        // The network address is written little-endian before hex conversion, so 0x1234 appears as
        // the bytes 34 12.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(networkAddress);
        return String.format(Locale.US, decodeString(encodedTable[47], encodedTable[47], encodedTable[74]),
                ConversionUtil.bytesToHex(buffer.array()), address,
                Byte.valueOf((byte) 0));
    }

    @Override
    public final void setContext(Context context) {
        this.context = context;
    }

    // decodes an obfuscated string from the encoded table
    private static String decodeString(int lengthBase, int startBase, int offset) {
        byte[] table = encodedTable;
        int value = 115 - startBase;
        offset += 4;
        int length = 37 - lengthBase;
        byte[] chars = new byte[length];
        int last = length - 1;
        int pos = 0;
        while (true) {
            offset++;
            chars[pos] = (byte) value;
            if (pos++ == last) {
                return new String(chars, 0);
            }
            value = value - table[offset] - 2;
        }
    }
}
