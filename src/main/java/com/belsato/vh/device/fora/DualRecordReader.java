/*
 * Fetches one reading as two eight-byte halves, using requests 37 and 38 through
 * ForaComm.sendCustomRequest, both addressed by the low and high bytes of the memory index. The
 * halves are joined into a 16-byte array. If either half is null or not eight bytes long, the
 * result is null.
 */
package com.belsato.vh.device.fora;

import com.belsato.vh.utility.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public final class DualRecordReader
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
    // Both requests send zero for offset and page size. cmdLen is the number of bytes copied from
    // each half.
    int offset = 0;     int pagesize1 = 0;

    int cmdLen = 8; int pagesize2 = 0;
    byte[] currentRecord1 = ForaComm.sendCustomRequest(os, is, (byte)37, lowestByte, highestByte, (byte)offset, (byte)pagesize1);
    byte[] currentRecord2 = ForaComm.sendCustomRequest(os, is, (byte)38, lowestByte, highestByte, (byte)offset, (byte)pagesize2);
    if ((currentRecord1 == null) || (currentRecord1.length != 8) || (currentRecord2 == null) || (currentRecord2.length != 8)) {
      Logger.e("ForaRecordReader", "Invalid response when trying to get a reading");
    } else {
      rawBGM = new byte[16];
      // pagesize1 is reused as the destination index of the second half. Bytes 0-7 hold the reply
      // to request 37 and bytes 8-15 the reply to request 38.
      offset = 0;     pagesize1 = 8;
      System.arraycopy(currentRecord1, 0, rawBGM, offset, cmdLen);
      System.arraycopy(currentRecord2, 0, rawBGM, pagesize1, cmdLen);
    }
    return rawBGM;
  }
}
