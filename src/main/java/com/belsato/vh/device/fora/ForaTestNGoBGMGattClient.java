/*
 * Adapts ForaGattClient to one device: it filters BLE scans by service UUID uuidG and passes raw
 * records to Decoder as FORA_BLE. It also logs date and time fields unpacked from a record and
 * supplies the key string. Every log label and the key are built at run time by decodeStringTable
 * from packetTable. The table entries and the argument arithmetic at each call must therefore stay
 * in step.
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

public class ForaTestNGoBGMGattClient
  extends ForaGattClient
{
  private static final String TAG;
  /**
   * Entries serve both as per-character deltas for decodeStringTable and as call arguments, so
   * editing one entry can change several strings.
   */
  private static final byte[] packetTable = { 125, -80, 101, 84, 2, -40, 40, -4, 20, -14, 5, 20, -12, 16, -6, 13, 4, -8, -3, -29, 40, -4, 16, -4, 1, 2, 12, 6, -14, 1, 6, 8, 9, -11, 16, -8, 21, 4, -18, 22, -10, 1, 15, 6, -11, -2, 16, -10, 15, 9, -6, -5, 13, -68, 80, -81, 73, 6, 8, -7, -65, 81, -10, 22, -8, 16, -14, -66, 71, 4, 1, 15, -8, 4, 16, -66, 27, -1, 21, 5, 0, -10, 11, -5, 12, 9, -81, 71, 0, 22, -12, -40, -23, 21, 1 };
  /**
   * offset is only read: it is masked with 0xBF to form a position argument in onDataRead.
   */
  private static int offset = 100;
  
  static
  {
    TAG = ForaTestNGoBGMGattClient.class.getSimpleName();
  }
  
  // Rebuilds an obfuscated string from the delta-encoded table.
  private static String decodeStringTable(int length, int position, int value)
  {
    // Produces length + 1 characters. The first is 111 - value. Each later one is the previous
    // character plus table[cursor] minus 3, where cursor starts at 76 - 2 * position and advances
    // by one per character.
    int index = 0;
    byte[] table = packetTable;
    length++;
    int cursor = 75 - 2 * position;
    int current = 111 - value;
    byte[] result = new byte[length];
    length--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null)
    {
      previous = current;
      delta = cursor;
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
        cursor++;
        result[index] = ((byte)current);
        if (index++ == length) {
          // The hibyte constructor with 0 maps each byte to the char with the same low eight bits,
          // so no charset is applied.
          return new String(result, 0);
        }
        previous = current;
        delta = table[cursor];
        emit = false;
        continue;
      }
      current = previous + delta - 3;
      emit = true;
    }
  }
  
  @Override
  @TargetApi(21)
  protected final ScanFilter createScanFilter()
  {
    if (Build.VERSION.SDK_INT >= 21) {
      // Returns null below API 21, where ScanFilter is not available, so callers must accept null.
      return new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuidG)).build();
    }
    return null;
  }
  
  @Override
  protected final String formatRecord(byte[] data)
  {
    String str = null;
    try
    {
      // UnsatisfiedLinkError signals that the native decoder could not be linked; it is logged and
      // null is returned.
      str = Decoder.decode(data, DeviceType.FORA_BLE);
    }
    catch (UnsatisfiedLinkError e)
    {
      Logger.e(TAG, decodeStringTable(packetTable[76] + 1, -packetTable[9], packetTable[26]) + e.getMessage());
    }
    return str;
  }
  
  @Override
  protected final void deliverRecord(byte[] record)
  {
    // i is the low five bits of record[2], and s is bits 1-7 of record[3]. u takes the top three
    // bits of record[2] plus bit 0 of record[3] as its fourth bit. For example, record[2]=0x2F and
    // record[3]=0x31 give i=15, s=24, u=9.
    int i = record[2] & 0x1F;
    int s = record[3] >> 1 & 0x7F;
    int u = record[2] >> 5 & 0x7 | (record[3] & 1) << 3;
    int w = record[5] & 0x1F;
    int y = record[4] & 0x3F;
    String tag = TAG;
    StringBuilder builder = new StringBuilder();
    byte seed = packetTable[80];
    // Each decoded label precedes one field. The record must hold at least six bytes or indexing
    // throws.
    Logger.d(tag, builder.append(decodeStringTable(packetTable[8] - 1, seed, seed | 0x22)).append(s).append(decodeStringTable(seed, seed, seed | 0x40)).append(u).append(decodeStringTable(seed, seed, seed | 0x40)).append(i).append(decodeStringTable(packetTable[4], packetTable[42], packetTable[42] | 0x40)).append(w).append(decodeStringTable(seed, seed, seed | 0x35)).append(y).toString());
  }
  
  @Override
  public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int mode, List<BluetoothGattDescriptor> descriptors)
  {
    Logger.d(TAG, decodeStringTable(packetTable[39], offset & 0xBF, packetTable[80]));
    // The log line is written before delegating, so the base class handling is unchanged.
    super.onDataRead(gatt, uuid, value, status, mode, descriptors);
  }
  
  @Override
  public final String prepareKey()
  {
    byte seed = packetTable[8];
    // The key depends on table entries 8 and 32, so it changes if either entry does.
    return decodeStringTable(seed, seed + 5, packetTable[32]);
  }
}
