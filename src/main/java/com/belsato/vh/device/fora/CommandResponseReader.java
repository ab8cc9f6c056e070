/*
 * Reads one stored reading by sending a seven-byte command that carries the memory index and ends
 * in a checksum, using ForaComm.sendWithRetry. Only a reply of exactly 34 bytes is returned;
 * anything else is logged and becomes null.
 */
package com.belsato.vh.device.fora;

import com.belsato.vh.utility.Logger;

import java.io.InputStream;
import java.io.OutputStream;

public final class CommandResponseReader implements RecordReader {
    @Override
    public final byte[] readReading(int memoryIndex, OutputStream os, InputStream is, int devMode) {
        byte[] rawBGM = null;
        int mI = memoryIndex;
        // The shift keeps bits 8-15 for the high byte, and the casts keep only the low 16 bits of
        // the index. For example, index 300 is sent as low byte 44 and high byte 1.
        mI >>= 8;
        byte highestByte = (byte)mI;
        byte lowestByte = (byte)memoryIndex;
        byte[] cmdInfo = new byte[7];
        cmdInfo[0] = 81;

        int cmdLen = 7; byte checkNum = 0;
        cmdInfo[1] = 113;
        cmdInfo[2] = 2;
        cmdInfo[3] = lowestByte;
        cmdInfo[4] = highestByte;
        cmdInfo[5] = -93;
        cmdInfo[6] = 0;

        // the last byte carries the sum of all preceding bytes
        for (int i=0; i<cmdInfo.length-1; i++) checkNum += cmdInfo[i];
        // checkNum is summed in byte arithmetic, so the stored value is the total modulo 256.
        cmdInfo[cmdLen - 1] = checkNum;

        byte[] rawCommand = cmdInfo;
        int responseLength = 34;

        rawBGM = ForaComm.sendWithRetry(rawCommand, os, is, responseLength);
        // The length check also rejects a non-null reply that is short or too long.
        if ((rawBGM == null) || (rawBGM.length != 34))
        {
            Logger.e("ForaRecordReader", "Invalid response when trying to get a reading");
            rawBGM = null;
        }
        return rawBGM;
    }
}
