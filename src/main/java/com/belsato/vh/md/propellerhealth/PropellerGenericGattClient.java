/*
 * Base class shared by the clients in this package. At class initialization it builds the service,
 * data and count UUIDs from a byte table, and it holds the pendingEntries and packetCount state
 * that subclasses fill and flush. Once services are ready it turns on notification for the count
 * characteristic, and that step starts the subclass's read cycle. sendCommand runs
 * RemoveBondCommand for a MAC address only when the passkey matches a stored string, and it maps
 * the command's text result to SUCCESS or FAILED. Scanning filters on the service UUID from API 21
 * onward.
 */
package com.belsato.vh.md.propellerhealth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.ActionResult;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.device.asthmapolis.RemoveBondCommand;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Base class for the Propeller GATT clients.
 */
@TargetApi(18)
public abstract class PropellerGenericGattClient extends BaseGattClient implements CommandsAdapter
{
    // must be initialized before the UUIDs below, which are decoded from it
    private static final byte[] encodedStrings = new byte[] { 96, -77, 64, 9, -33, 4, 0, 12, -6, 1, 8, -12, 44, -29, -8, 10, -12, 10, 7, 29, -25, -18, 1, 50, -40, 4, 5, -8, -5, -5, -45, 49, 7, -6, -44, 49, 8, -5, -2, 3, -49, 58, -6, 2, 4, -2, 7, -51,
            49, -1, -49, 57, -9, -42, -3, 46, -42, 45, 2, 7, -3, -47, 50, 4, -2, 2, 2, 46, -45, 48, -47, 56, -8, 5, -50, 3, 55, -6, -2, 4, -48, 57, -10, -44, 52, -3, 10, -10, 7, -3, -1, 8, -1, -1, -47, 5, 41, 5, 5, -44, 20, 67, -84, 8, 13, -12, -5, 8,
            11, 0, 2, 69, -86, 15, -10, 13, 73, -67, 0, -16, 14, 7, -1, 70, -82, -1, 19, 1, -1, -13, 1, 14, -14, 10, 1, -12, -42, 42, -44, 52, -3, -44, -1, 57, -5, 1, 1, -45, 53, -6, -44, 45, 0, 10, -10, 6, 4, -51, 56, -6, -48, 53, -5, -1, 6, -46, 2,
            49, -48, 0, 3, -11, 3, 1, 13, -12, 11, 69, -72, -9, 84, -77, 0, -4, 85, -82, -1, 6, 1, 2, -2, -1, 16, 2, 69, -12, 14, 14, -7, -1, -6, 18, -25, 30, -12, 2, 11 };

    //Bluetooth GATT Services, characteristics
    protected static final UUID serviceUuid = UUID.fromString(decodeStringTable(encodedStrings[43], encodedStrings[43] | 0x39, encodedStrings[43]));
    /**
     * All three UUIDs are built during class initialization. If a decoded string does not parse,
     * UUID.fromString throws, and the class fails to load.
     */
    protected static final UUID dataUuid = UUID.fromString(decodeStringTable(encodedStrings[31], encodedStrings[31] >>> 1, encodedStrings[43]));
    protected static final UUID countUuid = UUID.fromString(decodeStringTable(encodedStrings[57], 131, encodedStrings[43]));

    /**
     * This list and packetCount are the only session state carried between callbacks. Entries keep
     * their arrival order until prepareKey clears them.
     */
    protected LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>> pendingEntries = new LinkedList<AbstractMap.SimpleEntry<UUID, byte[]>>();
    protected int packetCount = 0;

    @Override
    public final CommandResponse sendCommand(byte[] passkey, String macAddress) throws Exception
    {
        // new String(byte[]) decodes the passkey with the platform default charset.
        String password = new String(passkey);
        // A wrong passkey is logged together with the password text, and the method returns null
        // instead of throwing.
        if (decodeStringTable(encodedStrings[201] - 1, 192, 27).equals(password))
        {
            CommandResponse response = new CommandResponse();
            RemoveBondCommand removeBondCommand = new RemoveBondCommand();
            String value = removeBondCommand.execute(macAddress);
            // The comparison ignores case. The raw result is set as the description whatever the
            // outcome, so callers can inspect it.
            if (value.equalsIgnoreCase(decodeStringTable(27, 94, encodedStrings[6])))
            {
                response.setResponseType(ActionResult.SUCCESS);
            }
            else
            {
                response.setResponseType(ActionResult.FAILED);
            }
            response.setDescription(value);
            return response;
        }
        else
        {
            ReflectiveLogger.error(decodeStringTable(encodedStrings[126], encodedStrings[49], encodedStrings[7]),
                    decodeStringTable(encodedStrings[6], encodedStrings[6] | 0xa6, encodedStrings[108]) + password);
            return null;
        }
    }

    /**
     * The body is empty, so this call has no effect on the connection.
     */
    @Override
    public final void disconnectDevice(String s)
    {
        // No status
    }

    @Override
    protected final boolean handleValue(byte[] value)
    {
        // A value is accepted only when it is non-null and exactly 14 bytes long, the same check
        // the subclass applies to data reads.
        return value != null && value.length == 14;
    }

    /**
     * Every payload passes, whatever its content or length.
     */
    @Override
    protected final boolean validateData(byte[] data)
    {
        // No validation
        return true;
    }

    /**
     * Socket commands always return null.
     */
    @Override
    public CommandResponse sendCommandViaSocket(BluetoothSocket socket, byte[] data, String macAddress) throws IOException
    {
        // Not supported.
        return null;
    }

    @Override
    protected final void onServicesReady(BluetoothGatt gatt)
    {
        BluetoothGattService service = gatt.getService(serviceUuid);
        // If the service is absent, nothing is enabled and the count-driven read cycle never
        // starts.
        if (service != null)
        {
            // enable 'count' notification
            enableNotification(gatt, service.getCharacteristic(countUuid));
        }
    }

    @Override
    @TargetApi(21)
    protected final ScanFilter createScanFilter()
    {
        ScanFilter scanFilter = null;

        // ScanFilter does not exist below API 21, so older devices get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ScanFilter.Builder builder = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid));
            scanFilter = builder.build();
        }

        return scanFilter;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, UUID characteristicUuid, byte[] value, int status, int timeMillis, List<BluetoothGattDescriptor> descriptors, int properties)
    {
        // This override only forwards to the base class. It is left non-final so that
        // PropellerGattClient can extend it.
        super.onCharacteristicRead(gatt, characteristicUuid, value, status, timeMillis, descriptors, properties);
    }

    /**
     * @return the string decoded from the table.
     */
    private static String decodeStringTable(int start, int index, int lengthBase)
    {
        // The output length is 38 - lengthBase, and the first byte is 99 - start.
        byte[] decoded = new byte[38 - lengthBase];
        int last = decoded.length - 1;
        int value = 99 - start;
        index += 4;

        for (int position = 0; ; position++)
        {
            decoded[position] = (byte) value;
            index++;
            if (position == last)
            {
                return new String(decoded, 0);
            }
            // Each following byte is the previous one minus the table entry plus 1, so an entry of
            // 3 lowers the next byte by 2.
            value = value - encodedStrings[index] + 1;
        }
    }
}
