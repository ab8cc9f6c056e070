/*
 * Wraps a native serial I/O library whose load result, recorded once per process, gates all work.
 * initialize copies a device file into app-specific external storage, then runs authorization,
 * device listing, port configuration and port opening through the native calls, and stores the
 * combined outcome in ready. startThread needs that success and launches one background loop. Each
 * pass takes the next byte array queued by queueCommand, exchanges it through ExIOCommand and
 * posts results to the caller's Handler as what codes 0 (started), 1 (received bytes), -1 (failed
 * status) and 2 (ended). stopThread sets stopped and paused and clears the thread reference under
 * the object monitor, and the loop checks these to exit.
 */
package com.lorriren.uartjni;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.zigbee.ZigbeeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class UARTJni {
    // Load the library
    private static final boolean libraryLoaded;

    static {
        boolean loaded;
        try {
            // Both Exception and UnsatisfiedLinkError are caught, so a missing native library
            // leaves libraryLoaded false instead of failing class loading; initialize and
            // startThread then return false.
            System.loadLibrary("SMART_IO");
            loaded = true;
        } catch (Exception | UnsatisfiedLinkError e) {
            loaded = false;
        }
        libraryLoaded = loaded;
        new ArrayBlockingQueue<byte[]>(16);
    }

    private static final String logTag = UARTJni.class.getSimpleName();

    /**
     * Passed as the port argument to every ExIOCommand call in this class.
     */
    private static final int UART_PORT = 0;

    /**
     * Placed at index 4 of the seven-byte configuration block that initialize sends.
     */
    private static final int UART_BAUD = 72;

    private LinkedList<byte[]> sendQueue;

    /**
     * Static, so it is shared by all instances: while any instance's loop runs, startThread on
     * another instance returns true without starting a second loop.
     */
    private static boolean threadRunning = false;

    private Thread uartThread;

    private boolean paused, stopped;

    private Handler callbackHandler;

    /**
     * copyDeviceFile builds its target directory from the first entry, and sourceDir defaults to
     * that same entry.
     */
    private static final String[] storagePaths = new String[] {
            "/storage/extSdCard", "/storage/sdcard1" };
    private String fileName = "SMART_IO.CRD";

    private String sourceDir = storagePaths[0];

    private boolean ready;

    private Handler serviceHandler;

    private Runnable pollRunnable = new Runnable() {

        @Override
        public final void run() {

            pollCommand();
            // Reposts itself every 500 ms on callbackHandler, which only startThread assigns, so
            // posting this runnable relies on startThread having run.
            callbackHandler.postDelayed(this, 500);

        }

    };

    private Runnable receiveRunnable = new Runnable() {

        @Override
        public final void run() {

            readData();

        }
    };

    public native int GetSOVersion();

    public native int VerifyAuthorizedCode(byte[] authCode, int authLen);

    public native int ListDev(char[] path, int pathLen);

    /**
     * Every native result below goes through this before use; false clears ready in initialize and
     * produces a what -1 message in the exchange methods, carrying the code and this 256-byte
     * reply buffer.
     */
    public native boolean CheckCMDStatus(int aCMDResult, byte[] aReplyEx);

    /**
     * Callers reset aRxDataCnt[0] to 0, read the received count back from it and the bytes from
     * aRxD, a 480-byte buffer in every caller.
     */
    public native int ExIOCommand(int aPort, int aTimeout, int aPortTimeout, int aIOState,
            byte[] aTxD, int aTxDataCnt, byte[] aEx, int aExCnt,
            int[] aRxDataCnt, byte[] aRxD, int[] aRxDropCnt, byte[] aReplyEx);

    /**
     * Initializes the SMART_IO device. This doesn't start the
     * UART loop.
     */
    public final synchronized boolean initialize(ZigbeeService zigbeeService, final Handler handler) {

        serviceHandler = handler;

        // Without the library no native call is possible, so ready is forced false before anything
        // else runs.
        if (!libraryLoaded) {
            ready = false;
            return ready;
        }

        GetSOVersion();

        // copy the IO CRD file into app storage
        final String path = copyDeviceFile(zigbeeService);

        if (path == null) {
            ReflectiveLogger.error(logTag, "failed to copy smart_io file");
            // Returns the field's current value, which is false on a first call but whatever a
            // previous initialize left on a later one.
            return ready;

        }

        // authorization code for the SMART_IO library
        byte[] lvAuthorizeCode = new byte[32];
        int lvAuthorizeCodeLen = lvAuthorizeCode.length;
        // The length passed is the buffer's own length, 32.
        int lvRes = VerifyAuthorizedCode(lvAuthorizeCode, lvAuthorizeCodeLen);
        byte[] lvPresetReplay = new byte[256];
        ready = (CheckCMDStatus(lvRes, lvPresetReplay));

        // list device and open port for communication
        String lvPath = path;
        char[] lvPath_arry = lvPath.toCharArray();
        ReflectiveLogger.verbose(logTag, "path ".concat(new String(lvPath_arry)).concat(
                " len ").concat(lvPath_arry.length + ""));
        // The non-short-circuit & runs each later native step even after an earlier one failed;
        // only the final combined value decides ready.
        ready = ready & CheckCMDStatus(ListDev(lvPath_arry, lvPath_arry.length), new byte[256]);

        byte[] writeValue = { (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x01, (byte) UART_BAUD, (byte) 0x00, (byte) 0x00 };
        byte[] extData = {};
        int[] rdbufLen = new int[1];
        byte[] rdbuf = new byte[480];
        int[] rdDataLen = new int[1];
        byte[] replyEx = {};
        int writeLen = writeValue.length;

        // Config UART Driver
        ready = ready
                & CheckCMDStatus(
                        ExIOCommand(UART_PORT, 0x00, 512, 0xC0, writeValue, writeLen, extData, 0, rdbufLen, rdbuf,
                                rdDataLen, replyEx),
                        new byte[256]);

        // Open port for comm
        ready = ready
                & CheckCMDStatus(
                        ExIOCommand(UART_PORT, 0x00, 512, 0x10, new byte[0], 0, new byte[0], 0, new int[1],
                                new byte[480], new int[1], new byte[10]),
                        new byte[256]);

        // Created only when initialize reaches its end; the early returns above leave it unset.
        sendQueue = new LinkedList<byte[]>();
        return ready;

    }

    protected final void pollCommand() {
        byte[] writeValue = {};
        byte[] extData = {};
        int[] rdbufLen = new int[1];
        byte[] rdbuf = new byte[480];
        int[] rdDataLen = new int[1];
        byte[] replyEx = {};
        int writeLen;
        byte[] lvPresetReplay = new byte[256];
        byte cmd;

        // Called before the stopped check, so a paused UART blocks here even when this method was
        // invoked for a single exchange.
        byte[] data = this.takeCommand();

        if (stopped) {
            ReflectiveLogger.verbose(logTag, "Uart is stopped");
            return;
        }

        // Command 0x12 carries queued bytes and their length; 0x11 sends zero bytes, and
        // writeValue then stays the empty array declared above.
        if (null != data) {
            cmd = (byte) 0x12;
            toHexString(Arrays.copyOf(data, data.length));

            writeValue = data;
            writeLen = writeValue.length;
        }
        else {
            cmd = (byte) 0x11;
            writeLen = 0;
        }
        // Cleared before each call so a count left from an earlier exchange is never read as new
        // data.
        rdDataLen[0] = 0;

        int res = ExIOCommand(UART_PORT, 0x00, 512, cmd, writeValue, writeLen, extData, 0, rdDataLen, rdbuf, rdbufLen,
                replyEx);

        if (!CheckCMDStatus(res, lvPresetReplay)) {
            Log.e(logTag, "error in cmd status, breaking");

            callbackHandler.obtainMessage(-1, res, 0, lvPresetReplay).sendToTarget();
            return;
        }

        // Only the first rdDataLen[0] bytes are copied into the message, e.g. a count of 5 sends a
        // 5-byte array out of the 480-byte buffer.
        if (rdDataLen[0] > 0) {

            // data received
            callbackHandler.obtainMessage(1, 0, 0, Arrays.copyOf(rdbuf, rdDataLen[0]))
                    .sendToTarget();

        }
    }

    /**
     * Differs from pollCommand in never sending queued bytes: it always issues 0x11 with null
     * transmit and extra buffers and counts of 0.
     */
    protected final void readData() {
        int[] rdbufLen = new int[1];
        byte[] rdbuf = new byte[480];
        int[] rdDataLen = new int[1];
        byte[] replyEx = new byte[10];
        byte cmd;
        byte[] lvPresetReplay = new byte[256];

        cmd = (byte) 0x11;

        rdDataLen[0] = 0;

        int res = ExIOCommand(UART_PORT, 0x00, 512, cmd, null, 0, null, 0, rdDataLen, rdbuf, rdbufLen, replyEx);

        ReflectiveLogger.verbose(logTag, String.format("recd data len %d retValue %d", rdDataLen[0], res));

        if (!CheckCMDStatus(res, lvPresetReplay)) {
            Log.e(logTag, "error in cmd status, breaking");

            callbackHandler.obtainMessage(-1, res, 0, lvPresetReplay).sendToTarget();
            return;
        }

        if (rdDataLen[0] > 0) {
            // Logs the received bytes as hex before posting them as a what 1 message.
            ReflectiveLogger.error(logTag, "recd data " + ConversionUtil.bytesToHex(Arrays.copyOf(rdbuf, rdDataLen[0])));

            // data received
            callbackHandler.obtainMessage(1, 0, 0, Arrays.copyOf(rdbuf, rdDataLen[0]))
                    .sendToTarget();

        }
    }

    private String copyDeviceFile(Context context) {
        String packageName = context.getApplicationInfo().packageName;

        // The copy goes under the package's own directory on the first storage path, e.g. <first
        // path>/Android/data/<package>/files/Download/SMART_IO.CRD.
        String targetDir = storagePaths[0] + "/Android/data/" + packageName + "/files/Download";

        File targetFile = new File(targetDir, "SMART_IO.CRD");

        // file already exists, we will skip
        if (targetFile.exists()) {
            ReflectiveLogger.verbose(logTag, "SMART_IO file already exists at " + targetFile.getAbsolutePath());
            return targetFile.getAbsolutePath();
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        FileChannel fileChannelRead = null;
        FileChannel fileChannelWrite = null;

        try {

            // Asking for the app's external Downloads directory and creating it if absent; a
            // failed mkdirs here is only logged, unlike the target directory below.
            File eDir = ((context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)));

            if (eDir != null && !eDir.exists()) {
                if (!eDir.mkdirs()) {
                    ReflectiveLogger.error(logTag, "failed to create dir - " + eDir.getAbsolutePath());
                }
            }

            File directory = new File(targetDir);

            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    ReflectiveLogger.error(logTag, "failed to create dir - " + directory.getAbsolutePath());
                    return null;
                }
            }
            else {
                ReflectiveLogger.verbose(logTag, directory.getAbsolutePath() + " already exists");
            }

            File sourceFile = new File(sourceDir, "SMART_IO.CRD");

            // A missing source file lands in the FileNotFoundException handler, which returns null
            // without deleting the target.
            inStream = new FileInputStream(sourceFile);
            fileChannelRead = inStream.getChannel();

            targetFile = new File(targetDir, "SMART_IO.CRD");

            outStream = new FileOutputStream(targetFile);
            fileChannelWrite = outStream.getChannel();
            // Copies up to the source size, writing from offset 0 of the target; a count short of
            // the source size is treated as a failed copy.
            long xfered = fileChannelWrite.transferFrom(fileChannelRead, 0, fileChannelRead.size());
            ReflectiveLogger.verbose(logTag, "number of bytes xfered " + xfered);
            if (xfered != fileChannelRead.size()) {
                throw new IOException("incomplete copy of SMART_IO file");
            }

            return targetFile.getAbsolutePath();

        } catch (FileNotFoundException e) {
            ReflectiveLogger.errorWithCause(logTag, "failed to copy SMART_IO file", e);
            e.printStackTrace();

        } catch (IOException e) {
            // Removes a partly written target so the existence check at the top does not reuse it
            // on the next call.
            targetFile.delete();
            ReflectiveLogger.errorWithCause(logTag, "failed to copy SMART_IO file", e);
            e.printStackTrace();

        } finally {

            // Each close has its own try so one failure does not skip the rest; closing a stream
            // also closes its channel, and closing an already closed channel returns at once.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileChannelRead != null) {
                try {
                    fileChannelRead.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fileChannelWrite != null) {
                try {
                    fileChannelWrite.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    /**
     * Runs under the object monitor shared with queueCommand and stopThread, so queue access and
     * flag reads never interleave with them.
     */
    private synchronized byte[] takeCommand() {

        if (stopped) {
            Log.e(logTag, "Uart is Stopped");
            return null;
        }

        try {
            if (paused) {
                Log.e(logTag, "Uart is paused");
                // Releases the monitor while waiting; stopThread's notify wakes it. With no loop
                // around the wait, one notify is enough to go on, and an interrupt is swallowed
                // the same way.
                wait();
            }
        } catch (InterruptedException ex) {
        }

        // An empty queue yields null, which callers turn into a 0x11 exchange with no outgoing
        // bytes.
        if (sendQueue.isEmpty()) {
            return null;
        }

        return sendQueue.removeFirst();
    }

    public final synchronized boolean startThread(final Handler handler) {

        // ready comes only from a completed initialize, so the loop never starts on an
        // unconfigured port.
        if (!libraryLoaded || !ready) {
            return false;
        }

        if (threadRunning) {
            // already running
            return true;
        }

        ReflectiveLogger.verbose(logTag, "starting uart thread");

        this.callbackHandler = handler;
        threadRunning = true;

        // Starting read and write loop
        if (uartThread == null) {

            uartThread = new Thread("UARTThread") {

                @Override
                public final void run() {
                    byte[] writeValue = {};
                    byte[] extData = {};
                    int[] rdbufLen = new int[1];
                    byte[] rdbuf = new byte[480];
                    int[] rdDataLen = new int[1];
                    byte[] replyEx = new byte[10];
                    int writeLen;
                    byte[] lvPresetReplay = new byte[256];
                    byte cmd;

                    // notify UART thread creation
                    handler.obtainMessage(0).sendToTarget();

                    while (true) {

                        byte[] data = takeCommand();

                        // The identity check also ends a loop whose reference stopThread has
                        // cleared, even if stopped is later reset by a new startThread.
                        if (stopped || uartThread != this) {
                            ReflectiveLogger.verbose(logTag, "Uart is stopped");
                            break;
                        }

                        if (data != null) {

                            cmd = (byte) 0x12;

                            toHexString(Arrays.copyOf(data, data.length));

                            writeValue = data;
                            writeLen = writeValue.length;
                        }
                        else {
                            cmd = (byte) 0x11;
                            writeValue = new byte[0];
                            writeLen = 0;
                        }
                        rdDataLen[0] = 0;

                        int res = ExIOCommand(UART_PORT, 0x00, 512, cmd, writeValue, writeLen, extData, 0, rdDataLen,
                                rdbuf, rdbufLen, replyEx);

                        if (!CheckCMDStatus(res, lvPresetReplay)) {
                            Log.e(logTag, "error in cmd status, breaking");

                            // A failed status ends the loop instead of retrying; the code goes in
                            // arg1 and the reply buffer as obj.
                            handler.obtainMessage(-1, res, 0, lvPresetReplay).sendToTarget();
                            break;
                        }

                        if (rdDataLen[0] > 0) {

                            // data received
                            handler.obtainMessage(1, 0, 0, Arrays.copyOf(rdbuf, rdDataLen[0]))
                                    .sendToTarget();

                        }

                    }

                    // Only a loop that still owns uartThread clears it and threadRunning, i.e.
                    // after a status failure; after stopThread they are already reset and a newer
                    // thread's state is left alone.
                    synchronized (UARTJni.this) {
                        if (uartThread == this) {
                            uartThread = null;
                            threadRunning = false;
                        }
                    }

                    // notify UART thread is about to stop
                    handler.obtainMessage(2).sendToTarget();

                }
            };

            // Set before start so the new loop's first takeCommand does not see flags left by an
            // earlier stopThread.
            stopped = false;
            paused = false;

            uartThread.start();
        }

        return true;
    }

    public final synchronized void stopThread() {

        ReflectiveLogger.verbose(logTag, "stopping uart thread");

        // All of this runs while holding the monitor, so a loop woken from wait cannot proceed
        // until stopped is set below and then sees it at once.
        threadRunning = false;

        if (uartThread != null) {
            uartThread = null;
            // The monitor is already held, so this nested block re-enters it and is needed only
            // because notify requires ownership.
            synchronized (this) {
                this.notify();
            }

        }

        stopped = true;
        paused = true;

    }

    /**
     * Refused until startThread has created the loop, so bytes are never queued with nothing to
     * drain them; the array is stored, not copied.
     */
    public final synchronized boolean queueCommand(byte[] command) {
        if (uartThread == null) {
            return false;
        }

        sendQueue.addLast(command);

        return true;
    }

    private static String toHexString(byte[] arr) {

        // Null or empty input gives an empty string.
        if (arr == null || arr.length <= 0) {
            return "";
        }

        char[] buffer = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F' };

        StringBuffer sb = new StringBuffer(arr.length * 3);

        for (byte b : arr) {
            // Each byte becomes two uppercase digits with no separator: byte 0xA7 gives (0xA7 &
            // 0xf0) >>> 4 = 10 → 'A' and 0xA7 & 0xf = 7 → '7', so "A7".
            sb.append(buffer[(b & 0xf0) >>> 4 & 0xf]);
            sb.append(buffer[b & 0xf]);
        }

        return sb.toString();
    }

}
