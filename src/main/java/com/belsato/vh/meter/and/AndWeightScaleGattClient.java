/*
 * Weight-scale client built on AndBaseGattClient. It supplies the service and characteristic
 * UUIDs, the expected lengths and a scan filter on the service, and decodes a measurement into an
 * int weight stored under a single key. The UUID strings are produced by decodeStringTable from a
 * static table during class initialisation. queueData keeps only notifications from the
 * measurement characteristic, and validateData rejects readings whose truncated weight is 0.
 */
package com.belsato.vh.meter.and;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.UUID;

public class AndWeightScaleGattClient
  extends AndBaseGattClient
{
  private static final byte[] encodedUuids = { 6, -119, 65, -52, 17, -5, 1, -2, -13, -2, -2, 0, -2,
          2, 0, -2, 3, -5, -22, 0, 16, 6, -5, -21, -2, -1, 24, -12, 7, -20, 0, 20, -4, -1, -23, -1, 14, -2, 5, -8, 1,
          -14, 11, -11, -2, -2, 0, -2, 2, 0, -3, 4, -5, -22, 0, 16, 6, -5, -21, -2, -1, 24, -12, 7, -20, 0, 20, -4,
          -1, -23, -1, 14, -2, 5, -8, 1, -14, 11, -11, -2, -2, 0, -2, 2, 0, -1, 2, -5, -22, 0, 16, 6, -5, -21, -2, -1,
          24, -12, 7, -20, 0, 20, -4, -1, -23, -1, 14, -2, 5, -8, 1, -14, 11, -11 };

  /**
   * Built once at class load; a malformed string would make UUID.fromString throw and fail class
   * initialisation.
   */
  private static UUID serviceUuid2 = UUID.fromString(decodeStringTable(encodedUuids[6], 74, encodedUuids[11]));

  private static UUID characteristicUuid2 = UUID.fromString(decodeStringTable(encodedUuids[6], encodedUuids[51], encodedUuids[11]));
  static {
    byte b = encodedUuids[6];
    UUID.fromString(decodeStringTable(b, b | 0x26, encodedUuids[11]));
  }

  @Override
  protected final void prepareKey() {
    serviceUuid = serviceUuid2;
    characteristicUuid = characteristicUuid2;
  }

  @Override
  protected final void initLengths() {
    expectedLength = 10;
    alternateLength = 3;
  }

  @Override
  protected final boolean validateData(byte[] data)
  {
    HashMap values = decodeFields(data);
    int bits = ((Integer)values.get(decodeStringTable(encodedUuids[11], encodedUuids[25], encodedUuids[6]))).intValue();
    // Reads back the value decodeFields stored under the same key, which is the weight truncated to
    // an int. For example, 0.9 becomes 0 and is rejected.
    if (bits == 0) {
      return false;
    }
    return true;
  }

  @Override
  protected final void queueData(UUID uuid, byte[] data) {
    // Notifications from any other characteristic are dropped.
    if (uuid.equals(characteristicUuid2)) {
      pendingEntries.add(new AbstractMap.SimpleEntry(characteristicUuid2, data));
    }
  }

  @Override
  protected final HashMap<String, Integer> decodeFields(byte[] data) {
    HashMap values = new HashMap();
    ByteBuffer buf = ByteBuffer.wrap(data);
    // The first byte holds flags, and bit 1 (value 2) means a timestamp follows; for example,
    // flags 0x02 give timestampEnabled 1.
    byte bitfield = buf.get();
    int timestampEnabled = bitfield >>> 1 & 0x1;
    // Weight is little-endian in units of 0.1
    float weightKg = Short.reverseBytes(buf.getShort(1)) / 10.0F;
    if (timestampEnabled == 1) {
      // The timestamp starts at offset 3, after the flag byte and the two weight bytes.
      parseTimestamp(data, 3);
    }
    values.put(decodeStringTable(encodedUuids[11], encodedUuids[25], encodedUuids[6]), (int)weightKg);
    return values;
  }

  @Override
  @TargetApi(21)
  protected final ScanFilter createScanFilter() {
    // Returns null below API 21, where ScanFilter does not exist.
    ScanFilter filter = null;
    if (Build.VERSION.SDK_INT >= 21) {
      filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid2)).build();
    }
    return filter;
  }

  // Decodes a string from the encoded table
  private static String decodeStringTable(int length, int index, int value)
  {
    // Produces length*30+6 bytes. The first is value*69+50, and each later byte is the previous
    // byte minus the next table entry minus 1. index is raised by 4 and then by 1 before each
    // read, so the first entry used is index+5.
    int current = value * 69 + 50;
    byte[] encodedString = encodedUuids;
    int len = length * 30 + 6;
    int strIndex = 0;
    index += 4;
    byte[] result = new byte[len];
    int previous = 0;
    int delta = 0;
    boolean writeNext;
    if (encodedString == null) {
      previous = len;
      delta = index;
      writeNext = false;
    } else {
      writeNext = true;
    }
    while (true) {
      if (writeNext) {
        result[(strIndex++)] = ((byte) current);
        if (strIndex == len) {
          return new String(result, 0);
        }
        previous = current;
        index++;
        delta = encodedString[index];
        writeNext = false;
        continue;
      }
      current = previous - delta - 1;
      writeNext = true;
    }
  }
}
