/*
 * Fetches one reading as two eight-byte halves via requests 37 and 38. Both requests are addressed
 * by the memory index and carry devMode as their last byte. The result is 17 bytes: byte 0 is
 * devMode, bytes 1-8 the reply to 37 and bytes 9-16 the reply to 38. If either reply is null or
 * not eight bytes, the result is null.
 */
package com.belsato.vh.device.fora;

import com.belsato.vh.utility.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public final class HeaderedDualRecordReader
  implements RecordReader
{
  @Override
  public final byte[] readReading(int memoryIndex, OutputStream os, InputStream is, int devMode)
  {
    byte[] rawBGM = null;
    int mI = memoryIndex;
    mI >>= 8;
    byte highestByte = (byte)mI;
    byte lowestByte = (byte)memoryIndex;
    // Only the low eight bits of devMode are sent and stored in the header.
    byte devModeByte = (byte)devMode;
    byte[] currentRecord1 = ForaComm.sendCustomRequest(os, is, (byte)37, lowestByte, highestByte, (byte)0, devModeByte);
    byte[] currentRecord2 = ForaComm.sendCustomRequest(os, is, (byte)38, lowestByte, highestByte, (byte)0, devModeByte);
    if ((currentRecord1 == null) || (currentRecord1.length != 8) || (currentRecord2 == null) || (currentRecord2.length != 8)) {
      Logger.e("ForaRecordReader", "Invalid response when trying to get a reading");
    } else {
      rawBGM = new byte[17];
      // A one-element array lets the header byte be written with the same arraycopy as the halves.
      byte[] cmdInfo = { devModeByte };
      System.arraycopy(cmdInfo, 0, rawBGM, 0, 1);
      System.arraycopy(currentRecord1, 0, rawBGM, 1, 8);
      System.arraycopy(currentRecord2, 0, rawBGM, 9, 8);
    }
    return rawBGM;
  }
}
