/*
 * Adapts ForaGattClient to a device found by service UUID uuidE, decoding records with Decoder as
 * FORA_BLE. It logs year, month, day, hour and minute unpacked from record bytes 2 to 5, plus the
 * top bits of byte 4, through ReflectiveLogger. Labels and the key are built by decodeStringTable
 * from packetTable. Call arguments partly come from table entries and from offset.
 */
package com.belsato.vh.device.fora;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;

import java.util.List;
import java.util.UUID;

@TargetApi(18)
public class ForaThermometerGattClient
  extends ForaGattClient
{
  private static final String TAG;
  /**
   * Entries act both as character deltas and as call arguments, so an edit can change several
   * strings.
   */
  private static final byte[] packetTable = { 72, -80, 115, 106, 2, -40, 40, -4, 20, -14, 5, 20, -12, 16, -6, 13, 4, -8, -3, -29, 40, -4, 16, -4, 1, 2, 12, 6, -14, 1, 13, 12, -61, 1, 50, 16, -8, 21, 4, -18, 22, -10, 1, 15, 6, -11, -2, 16, -10, 15, 9, -6, -5, 13, -68, 80, -81, 73, 6, 8, -7, -65, 81, -10, 22, -8, 16, -14, -66, 71, 4, 1, 15, -8, 4, 16, -66, 40, -6, -8, -66, 32, -26, 27, -1, 21, 5, 0, -10, 11, -5, 12, 9, -81, 71, 0, 22, -12, -40, -23, 21, 1 };
  /**
   * offset is only read, as offset - 3 and offset - 5 for position arguments.
   */
  private static int offset = 39;
  
  static
  {
    TAG = ForaThermometerGattClient.class.getSimpleName();
  }
  
  // Rebuilds an obfuscated string from the delta-encoded table.
  private static String decodeStringTable(int position, int length, int value)
  {
    // Produces length + 1 characters. The first is value + 32, and each next one is the previous
    // plus table[cursor] minus 3, with deltas read from table[83 - position] onward. index is
    // advanced after the end check, so the count matches the other clients' versions.
    byte[] table = packetTable;
    length++;
    int index = 0;
    value += 32;
    int cursor = 83 - position;
    byte[] result = new byte[length];
    length--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null)
    {
      previous = length;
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
        if (index == length) {
          return new String(result, 0);
        }
        previous = value;
        index++;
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
  protected final void deliverRecord(byte[] record)
  {
    // day is the low five bits of record[2] and year is bits 1-7 of record[3]. month joins the top
    // three bits of record[2] with bit 0 of record[3] as bit 3. For example, 0x2F and 0x31 give
    // day 15, year 24, month 9.
    int day = record[2] & 0x1F;
    int year = record[3] >> 1 & 0x7F;
    int month = record[2] >> 5 & 0x7 | (record[3] & 1) << 3;
    // The shift is applied to a signed byte, so highBits ranges from -2 to 1. For example, 0xC5
    // (-59) gives -1 and 0x45 gives 1.
    int highBits = record[4] >> 6;
    // hour takes the whole signed byte, while minute keeps only the low six bits of record[4]. The
    // record must hold at least six bytes.
    int hour = record[5];
    int minute = record[4] & 0x3F;
    String str = TAG;
    StringBuilder builder = new StringBuilder();
    byte seed = packetTable[87];
    ReflectiveLogger.debug(str, builder.append(decodeStringTable(seed, seed | 0x13, 45)).append(year).append(decodeStringTable(seed, seed, packetTable[43])).append(month).append(decodeStringTable(seed, seed, packetTable[43])).append(day).append(decodeStringTable(offset - 3, packetTable[4], packetTable[87])).append(hour).append(decodeStringTable(seed, seed, -packetTable[82])).append(minute).toString());
    byte highSeed = packetTable[27];
    // The top bits of byte 4 are logged on a separate line.
    ReflectiveLogger.debug(TAG, decodeStringTable(highSeed, highSeed, 52) + highBits);
  }
  
  @Override
  protected final String formatRecord(byte[] data)
  {
    String str = null;
    try
    {
      str = Decoder.decode(data, DeviceType.FORA_BLE);
    }
    catch (UnsatisfiedLinkError e)
    {
      // A linking failure of the native decoder is logged with the error message, and null is
      // returned.
      ReflectiveLogger.error(TAG, decodeStringTable(offset - 5, packetTable[83] + 1, 67) + e.getMessage());
    }
    return str;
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
  public final void onDataRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status, int mode, List<BluetoothGattDescriptor> descriptors)
  {
    ReflectiveLogger.debug(TAG, decodeStringTable(packetTable[55] - 1, packetTable[40], packetTable[55] - 1));
    super.onDataRead(gatt, uuid, value, status, mode, descriptors);
  }
  
  @Override
  public final String prepareKey()
  {
    // The key depends on table entries 37 and 69.
    return decodeStringTable(57, packetTable[37], packetTable[69] - 1);
  }
}
