/*
 * Adapts ForaGattClient to a device found by service UUID uuidE, decoding records with Decoder as
 * FORA_BLE. It logs bytes 4 to 8 of each record and starts syncing in READING_DATA. As in the
 * other Fora clients, all log labels and the key come from decodeStringTable over packetTable, but
 * this helper takes its arguments in a different order and uses a different starting point.
 */
package com.belsato.vh.device.fora;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.Logger;

import java.util.List;
import java.util.UUID;

public class ForaTestNGoScaleGattClient
  extends ForaGattClient
{
  private static final String TAG;
  /**
   * Entries are read both as character deltas and as call arguments, so one edit can affect
   * several strings.
   */
  private static final byte[] packetTable = { 77, -65, -30, -99, 2, -40, 40, -4, 20, -14, 5, 20, -12, 16, -6, 13, 4, -8, -3, -29, 40, -4, 16, -4, 1, 2, 16, -10, 15, 9, -6, -5, 13, -68, 80, -81, 73, 6, 8, -7, -65, 81, -10, 22, -8, 16, -14, -66, 71, 4, 1, 15, -8, 4, 16, -66, 12, 6, -14, 1, 27, -1, -17, 16, -8, 21, 4, -18, 22, -10, 1, 15, 6, -11, -2, 27, -1, 21, 5, 0, -10, 11, -5, 12, 9, -81, 71, 0, 22, -12, -40, -23, 21, 1 };
  
  static
  {
    TAG = ForaTestNGoScaleGattClient.class.getSimpleName();
  }
  
  // Rebuilds an obfuscated string from the delta-encoded table.
  private static String decodeStringTable(int value, int position, int length)
  {
    // Produces length + 1 characters. The first is value + 32, and each next one is the previous
    // plus table[cursor] minus 3, with deltas read from table[75 - position] onward. With length 0
    // only the first character is produced; for example, value 45 gives code 77.
    byte[] table = packetTable;
    length++;
    int index = 0;
    int cursor = 75 - position;
    value += 32;
    byte[] result = new byte[length];
    length--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null)
    {
      previous = cursor;
      delta = value;
      emit = false;
    }
    else
    {
      emit = true;
    }
    for (;;)
    {
      if (emit)
      {
        result[index] = ((byte)value);
        if (index++ == length) {
          return new String(result, 0);
        }
        previous = value;
        delta = table[cursor];
        emit = false;
        continue;
      }
      cursor++;
      value = previous + delta - 3;
      emit = true;
    }
  }
  
  @Override
  @TargetApi(21)
  protected final ScanFilter createScanFilter()
  {
    if (Build.VERSION.SDK_INT >= 21) {
      // Returns null below API 21, where ScanFilter does not exist.
      return new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuidE)).build();
    }
    return null;
  }
  
  @Override
  protected final String formatRecord(byte[] data)
  {
    String str = null;
    try
    {
      // A linking failure of the native decoder is logged and yields null instead of propagating.
      str = Decoder.decode(data, DeviceType.FORA_BLE);
    }
    catch (UnsatisfiedLinkError e)
    {
      Logger.e(TAG, decodeStringTable(67, 47, packetTable[60] + 1) + e.getMessage());
    }
    return str;
  }
  
  @Override
  protected final void deliverRecord(byte[] record)
  {
    // Bytes are widened with their sign, so values above 127 are logged as negative numbers.
    int byteAt4 = record[4];
    int byteAt5 = record[5];
    int byteAt6 = record[6];
    int byteAt7 = record[7];
    int byteAt8 = record[8];
    String str = TAG;
    StringBuilder builder = new StringBuilder();
    byte seed = packetTable[79];
    byte step = packetTable[28];
    // Each decoded label precedes one of bytes 4 to 8, so the record must hold at least nine
    // bytes.
    Logger.d(str, builder.append(decodeStringTable(45, seed, seed | 0x13)).append(byteAt4).append(decodeStringTable(step, step + 4, packetTable[79])).append(byteAt5).append(decodeStringTable(step, step + 4, packetTable[79])).append(byteAt6).append(decodeStringTable(seed, seed | 0x31, packetTable[4])).append(byteAt7).append(decodeStringTable(packetTable[60] - 1, seed, seed)).append(byteAt8).toString());
  }
  
  @Override
  public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int mode, List<BluetoothGattDescriptor> descriptors)
  {
    Logger.d(TAG, decodeStringTable(packetTable[34] - 1, packetTable[48], packetTable[43]));
    super.onDataRead(gatt, uuid, value, status, mode, descriptors);
  }
  
  @Override
  public final String prepareKey()
  {
    // Both the delta start and the length of the key come from table entry 8, and its first
    // character from entry 48.
    int first = packetTable[48] - 1;
    int second = packetTable[8] - 1;
    return decodeStringTable(first, second, second);
  }
  
  @Override
  protected final ForaGattClient.SyncState getInitialState()
  {
    // Sync begins directly in READING_DATA for this device.
    return ForaGattClient.SyncState.READING_DATA;
  }
}
