/*
 * Handles one intent action by setting a Bluetooth pairing PIN. It reads the BluetoothDevice extra
 * and finds the stored MedicalDevice by its address. After a 300 ms pause, it picks a PIN from the
 * stored password or from the device's Bluetooth name prefix and passes it to
 * BluetoothCodec.BluetoothReader.setPin. IntentService runs onHandleIntent on one worker thread,
 * so intents are handled one at a time. Each early exit is logged.
 */
package com.belsato.vh.service;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.utility.Logger;

public class PinEntryService extends IntentService
{

    /**
     * IntentService uses this name for its worker thread; the same decoded string serves as the
     * log tag below.
     */
    public PinEntryService()
    {
        super(decodeString(encoded[18], encoded[271], encoded[271] | 0x8d));
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int length, int value, int offset)
    {
        // Returns length+1 bytes. The first byte is value+48, and each later byte is the previous
        // one plus the table entry starting at 325 - offset, plus 1.
        length++;
        byte[] data = encoded;
        int position = 0;
        value += 48;
        int index = 325 - offset;
        byte[] output = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = index;
            delta = length;
            emit = false;
        } else
        {
            emit = true;
        }
        while (true)
        {
            if (emit)
            {
                output[position] = (byte) value;
                if (position == length)
                {
                    return new String(output, 0);
                }
                position++;
                previous = value;
                delta = data[index];
                emit = false;
                continue;
            }
            index++;
            value = previous + delta + 1;
            emit = true;
        }
    }

    protected void onHandleIntent(Intent intent)
    {
        // Intents with any other action, or with no action, are ignored.
        if (!decodeString(26, encoded[229], 268).equals(intent.getAction()))
        {
            return;
        }
        BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(decodeString(36, encoded[67] - 1, 103));
        if (bluetoothDevice == null)
        {
            // Without a device extra there is no address to look up, so nothing is paired.
            Logger.e(decodeString(encoded[18], encoded[271], encoded[271] | 0x8d), decodeString(encoded[224], xorMask & 0x36, encoded[246]));
            return;
        }
        String tag = decodeString(encoded[18], encoded[271], encoded[271] | 0x8d);
        Logger.d(tag, (new StringBuilder()).append(decodeString(encoded[36], -encoded[228], encoded[36])).append(bluetoothDevice).toString());
        // A fresh DeviceManager is built per intent, and an address not in it ends handling
        // without setting a PIN.
        MedicalDevice medicalDevice = new DeviceManager(this).findByAddress(bluetoothDevice.getAddress());
        if (medicalDevice == null)
        {
            Logger.d(tag, decodeString(encoded[224], encoded[24], encoded[28]));
            return;
        }
        try
        {
            // An interrupt during the pause drops the intent before any PIN is set.
            Thread.sleep(300L);
        }
        catch (InterruptedException interruptedException)
        {
            return;
        }
        // A stored name containing this substring skips pairing altogether, whatever the Bluetooth
        // name is.
        if (medicalDevice.getName().toLowerCase().contains(decodeString(-encoded[17], encoded[39], 158)))
        {
            byte seed = encoded[271];
            Logger.d(tag, (new StringBuilder()).append(decodeString(seed, seed + 3, 321)).append(medicalDevice.getName()).toString());
            return;
        }
        String name = bluetoothDevice.getName();
        // When the name is null or lacks the prefix handled at the later prefix check, the stored
        // password is tried first. A true result from setPin ends handling, while false falls
        // through to the name-based rules.
        if (name == null || !name.startsWith(decodeString(encoded[26], encoded[204], encoded[204] - 3)))
        {
            Logger.v(tag, decodeString(encoded[57], encoded[28], encoded[155] + 1));
            if (BluetoothCodec.BluetoothReader.setPin(bluetoothDevice, (new StringBuilder()).append(medicalDevice.getPassword()).toString()))
            {
                return;
            }
        }
        // A null name whose first attempt failed ends here with nothing more tried.
        if (name != null)
        {
            Logger.v(tag, decodeString(encoded[155] + 1, encoded[28], 214));
            if (name.startsWith(decodeString(encoded[9], -encoded[90], -encoded[90])))
            {
                byte separatorSeed = encoded[29];
                int lastIndex = name.lastIndexOf(decodeString(separatorSeed, separatorSeed | 0x2f, 159));
                // the PIN follows the last separator in the device name
                if (lastIndex > 0 && name.length() > lastIndex + 6)
                {
                    try
                    {
                        boolean paired = BluetoothCodec.BluetoothReader.setPin(bluetoothDevice, name.substring(lastIndex + 1));
                        Logger.i(tag, (new StringBuilder()).append(decodeString(encoded[25], encoded[28], 242)).append(paired).toString());
                    }
                    catch (NumberFormatException numberFormatException)
                    {
                        Logger.e(tag, decodeString(encoded[252], encoded[271], encoded[271] | 0x101));
                    }
                }
                // Returns even when the name was too short, so the later prefix rules are not
                // tried for this name.
                return;
            }
            if (name.startsWith(decodeString(encoded[26], encoded[204], encoded[204] - 3)))
            {
                String password = (new StringBuilder()).append(medicalDevice.getPassword()).toString();
                // Prepends the decoded prefix only when it is missing, so a password that already
                // carries it is never doubled.
                if (!password.startsWith(decodeString(encoded[3], encoded[29], encoded[29] | 0x9f)))
                {
                    password = (new StringBuilder()).append(decodeString(encoded[3], encoded[29], encoded[29] | 0x9f)).append(password).toString();
                }
                boolean paired = BluetoothCodec.BluetoothReader.setPin(bluetoothDevice, password);
                Logger.d(tag, (new StringBuilder()).append(decodeString(-encoded[175], encoded[204], 143)).append(paired).toString());
                return;
            }
            if (name.startsWith(decodeString(encoded[26], encoded[145], 124)))
            {
                // This prefix uses a fixed PIN decoded from the table instead of the stored
                // password.
                boolean paired = BluetoothCodec.BluetoothReader.setPin(bluetoothDevice, decodeString(encoded[120], encoded[162], encoded[29]));
                Logger.d(tag, (new StringBuilder()).append(decodeString(-encoded[175], encoded[145], 122)).append(paired).toString());
                return;
            }
            // No known prefix matched, so only a warning is logged and no PIN is set.
            Logger.w(tag, decodeString(xorMask & 0x36, -encoded[251], 234));
        }
    }

    public static final String ACTION_PIN_ENTRY = "com.belsato.vh.action.PIN_ENTRY";
    /**
     * Read by decodeString and also indexed directly in onHandleIntent to build the decode
     * arguments.
     */
    private static final byte encoded[] = {
        111, -46, -32, 1, 23, -3, 6, -1, -8, 4, 
        -8, -72, 79, -8, 4, -79, 82, -15, 14, -1, 
        -12, 4, -8, -72, 69, 8, 2, -83, 67, 0, 
        16, -14, -7, 1, -44, -27, 24, 4, -79, 66, 
        -3, 12, -1, 0, 4, -85, 65, 2, -70, 72, 
        4, -9, -2, 12, -1, -14, -2, 11, -3, -64, 
        66, -15, 8, -63, 71, -15, -59, 50, 1, 16, 
        -12, 5, -2, -65, 33, -8, 4, 16, -27, 8, 
        5, -3, 6, -15, 14, -37, 24, 4, -79, 28, 
        -30, 0, 16, -14, -7, 1, -70, 77, 0, 4, 
        -85, 81, -14, -3, 11, -9, 6, -6, 16, -22, 
        -2, -15, 14, -85, 79, -8, 4, -79, 69, -6, 
        7, 2, -8, -2, -57, -13, 83, -3, 6, -17, 
        4, -8, -72, 86, -15, 10, -13, -73, 77, -14, 
        11, -9, -70, 65, -2, 17, -15, -2, -69, 79, 
        -8, 4, 24, 4, -42, 40, 5, -3, 6, -39, 
        17, 12, 3, -14, -7, 1, -1, -4, -13, 4, 
        -4, -70, 70, 4, 8, -19, 11, -3, -9, 14, 
        -16, 12, -5, 8, -51, 69, 8, 5, -8, -11, 
        -57, -13, 82, -15, 14, -37, 24, 4, -79, 28, 
        -30, 12, -11, -28, 29, -37, 69, 8, 5, -8, 
        -11, -57, -13, 82, -15, 14, -37, 24, 4, -79, 
        28, -30, 12, -11, 13, -4, -7, -6, -55, 51, 
        9, 8, -17, 14, -6, -1, 4, -13, -59, 53, 
        0, 16, -14, -7, 1, -56, 54, 18, -5, -3, 
        -18, -52, 21, 0, 16, -14, -7, 1, -8, -4, 
        2, 0, 7, -10, -79, 67, 0, 16, -14, -7, 
        1, 32, 16, -14, -7, 1, -70, 72, 9, -84, 
        77, 6, -10, -1, -15, 14, -1, -12, 4, -8, 
        -72, 79, -8, 4, -79, 32, -2, -6, 4, -5, 
        8, 7, 4, -85, 79, -16, 7, 8, -10, 4, 
        -8, -72, 81, -14, 11, 3, -17, 13, 0, -85, 
        69, 11, -4, -3, -78, 5, -9, 0, -2, 2, 
        -1, -5
    };
    /**
     * Read only as xorMask & 0x36 to form decode arguments in onHandleIntent.
     */
    private static int xorMask = 93;

}
