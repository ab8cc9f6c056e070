// Stand-in for the SD/IO card's native library (libSMART_IO) behind com.lorriren.uartjni.UARTJni:
// its five native methods as a Robolectric shadow, with the card's UART wired to a ZigbeeModule.
// The card file the library is given (SMART_IO.CRD) is made in a host temp folder, not at the
// device's fixed storage path.
package com.belsato.host.zigbee;

import android.content.Context;

import com.lorriren.uartjni.UARTJni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UARTJni.class)
public class ShadowUARTJni {
    /** The radio on the card; set by the test before the UART starts. */
    public static volatile ZigbeeModule module;

    private static final int OK = 0;
    private static final int FAILED = -1;

    @Implementation
    protected int GetSOVersion() {
        return 1;
    }

    @Implementation
    protected int VerifyAuthorizedCode(byte[] authCode, int authLen) {
        return authCode != null && authCode.length == authLen ? OK : FAILED;
    }

    @Implementation
    protected int ListDev(char[] path, int pathLen) {
        return new File(new String(path, 0, pathLen)).isFile() ? OK : FAILED;
    }

    @Implementation
    protected boolean CheckCMDStatus(int result, byte[] reply) {
        return result == OK;
    }

    /** 0xC0 configure, 0x10 open, 0x11 poll, 0x12 send; received bytes go to rxD and rxDataCnt[0]. */
    @Implementation
    protected int ExIOCommand(int port, int timeout, int portTimeout, int ioState, byte[] txD, int txCnt,
            byte[] ex, int exCnt, int[] rxDataCnt, byte[] rxD, int[] rxDropCnt, byte[] replyEx) {
        ZigbeeModule radio = module;
        if (radio == null) {
            return FAILED;
        }
        switch (ioState) {
            case 0xC0:
            case 0x10:
                return OK;
            case 0x12:
                radio.fromHub(java.util.Arrays.copyOf(txD, txCnt));
                return OK;
            case 0x11:
                byte[] received = radio.toHub(rxD.length);
                System.arraycopy(received, 0, rxD, 0, received.length);
                rxDataCnt[0] = received.length;
                return OK;
            default:
                return FAILED;
        }
    }

    /** The card file copied into app storage: here a file in the host's temp folder. */
    @Implementation
    protected String copyDeviceFile(Context context) {
        try {
            File file = new File(Files.createTempDirectory("sdio").toFile(), "SMART_IO.CRD");
            file.createNewFile();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
