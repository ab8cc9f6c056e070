/*
 * Writes app log messages to rotating files in the app's private files directory by routing each
 * call through a background IntentService. The static v/d/i/w/e methods funnel into log(), which
 * packs the level, tag, message, stack trace, pid, tid and time into an intent and starts this
 * service. onHandleIntent then formats one line and appends it through openLogStream, which first
 * rolls the files over when the current one reaches a size limit read from shared preferences. The
 * static appContext, set by init() or onCreate(), is the shared state: until it is set, log()
 * diverts to logFallback, which waits briefly on the class monitor for init() to call notifyAll.
 * writeLogsToZip and writeLogsToStream copy the existing files out, and the action, extra keys,
 * file names and messages used at runtime are built by decode() from a byte table.
 */
package com.belsato.vh.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggingService extends IntentService {

    /**
     * Difference table walked by decode(): a result depends on the start position, key and seed
     * together, so changing any byte here changes every string whose walk crosses it.
     */
    private static final byte[] encoded = {113, -99, 69, 94, -87, 22, -18, 5, 71, -77, 84, -80, -2, 3, -1, 11, -13, 6, -13,
            89, -73, -5, 5, -11, 11, 8, -11, 3, -17, 21, 1, 54, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -55, -19, 4,
            2, 17, 51, -30, -3, 8, -24, 19, 7, -17, 17, -7, 0, 0, 0, 76, -32, 0, 32, -55, 0, 68, -40, 0, 14, -51, 0, 51,
            -57, 0, 69, -37, 0, 0, -7, -35, 8, 0, -2, -5, 7, 20, -18, -13, -4, 13, 6, -2, 69, -87, 22, -18, 5, 71, -77,
            84, -73, -5, 5, -11, 11, 8, -11, 3, -17, 21, 1, 67, 1, -36, -37, 5, 68, -89, 10, -6, 85, -70, -9, -3, 11, 2,
            -15, 84, -84, 5, 79, -67, 2, -11, 0, 76, -44, -35, 8, 0, -2, -5, 7, 20, -18, -13, -4, 13, 6, -2, 55, -59,
            -5, 5, -11, 76, -59, -12, 1, -6, 15, -19, 4, 75, -22, 14, -5, -24, -14, 0, 18, -6, 2, -14, 69, -62, -3, 8,
            -45, 0, 3, -3, 82, -67, -9, -3, -4, 10, -5, 7, 71, -76, -3, 8, 71, -70, -3, -3, 7, -12, 2, 63, -67, 14, -9,
            62, -72, 14, 58, -55, -19, 4, 2, 17, 51, -30, -3, 8, -24, 11, 11, -4, 8, -46, 3, -1, 0, 7, -5, 7, 71, -77,
            8, -14, 0, 18, -6, 2, 43, 26, 14, -5, -24, -14, 0, 18, -6, 2, -14, 70, -12, 2, 63, -67, 14, -9, 62, -72, 14,
            58, -55, -19, 4, 2, 17, 51, -30, -3, 8, -24, 15, 7, 5, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -55, -19,
            4, 2, 17, 51, -30, -3, 8, -24, 11, 11, 5, 13, 4, -3, -5, -5, 7, 71, -76, -3, 8, 71, -70, -3, -3, 7, 69, -35,
            8, 0, -2, -5, 7, 20, -18, -13, -4, 13, 6, -2, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -63, 12, -23, 44,
            -35, 8, 33, -35, -3, 7, 18, -22, -17, 21, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -55, -19, 4, 2, 17, 51,
            -30, -3, 8, -24, 11, 19, -6, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -51, -2, -17, 11, -6, 1, 64, -30, -3,
            8, -24, 18, 8, -14, 0, 18, -6, 2, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -55, -19, 4, 2, 17, 51, -30, -3,
            8, -24, 11, 15, -19, 4, 3, 5, -5, 19, -11, 76, -76, -3, 8, 71, -66, -23, 5, 15, -14, 83, -82, 13, 4, -3, 68,
            5, 0, 79, -76, 11, -17, 11, 2, 69, -68, 3, -19, 19, 14, -5, -24, -14, 0, 18, -6, 2, -14, 70, -4, 3, -62, -3,
            8, 14, -5, -24, -14, 0, 18, -6, 2, -14, -37, 5, -11, 11, 8, -11, 3, -17, 17, -5, 7, 71, -44, -35, 8, 0, -2,
            -5, 7, 20, -18, -13, -4, 13, 6, -2, 55, 0, 0, -12, 2, 63, -67, 14, -9, 62, -72, 14, 58, -63, 12, -23, 42,
            -39, 8, 11, -3, -13, 35, -23, 26, -35, 8, 33, -35, -3, 7, -14, -45, 0, 3, -3, 82, -87, 5, 9, -11, 11, -5, 7,
            71, -84, 5, 79, -76, -3, 8, 71, -70, -3, -3, 7, 8, 14, -5, -24, -14, 0, 18, -6, 2, -14, 23, 47, -46, 43, 3,
            -12, -36, 51, -50, 46, -62, -3, 8, -62, -3, 8, -45, 0, 3, -3, 82, -79, -1, 11, -9, 5, -5, 7, 71, -76, -3, 8,
            71, -70, -3, -3, 7};
    /**
     * Used as codeOffset | 0xA0, which is 0x0F | 0xA0 = 0xAF = 175, the start position for the
     * decoded text placed between fields of a log line.
     */
    private static int codeOffset = 0x0F;


 
    /**
     * Public names for the intent action and extras; within this class the action and keys are
     * produced by decode() instead of read from these constants.
     */
    public static final String ACTION_LOG_MESSAGE = "com.belsato.vh.action.LOG_MESSAGE";
    
    public static final String EXTRA_LOG_LEVEL = "com.belsato.vh.extra.LOG_LEVEL";
    public static final String EXTRA_LOG_TAG = "com.belsato.vh.extra.LOG_TAG";
    public static final String EXTRA_LOG_TEXT = "com.belsato.vh.extra.LOG_TEXT";
    public static final String EXTRA_PID = "com.belsato.vh.extra.LOG_PID";
    public static final String EXTRA_TID = "com.belsato.vh.extra.LOG_TID";
    public static final String EXTRA_TIME = "com.belsato.vh.extra.LOG_TIME";
    
    /** 
     * Preference key for the maximum size of a log file (default 500,000).
     * 
     * The service checks the file size on each write attempt and will
     * roll over the log to the next file if it reaches the current
     * value.
     */
    public static final String SHARED_PREF_MAX_LOG_FILE_SIZE = "com.belsato.vh.maxLogFileSize";
    /**
     * Limit in bytes, compared against File.length() when the current file is opened for writing.
     */
    public static final long   MAX_FILE_SIZE_DEFAULT = 500000L;
    
    /**
     * Preference key for the number of log files kept on the device (default 3).
     * 
     * The value should be an integer (int).
     */
    public static final String SHARED_PREF_MAX_NUMBER_OF_LOG_FILES = "com.belsato.vh.maxNumberOfLogFiles";
    /**
     * The count includes the current file, since both export methods treat index 0 as the current
     * file and indices 1 upward as rolled files.
     */
    public static final int    MAX_NUMBER_OF_FILES_DEFAULT = 3;
    
    public static final String LOG_FILE_NAME = "VHMessages";
    public static final String LOG_FILE_SUFFIX = ".log";
    
    public static final String LOG_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * Locale.US keeps the formatted digits and names independent of the device locale; this
     * formatter is only used from onHandleIntent.
     */
    private static SimpleDateFormat timestampFormat = new SimpleDateFormat(decode(encoded[31] - 1, encoded[57], encoded[575]), Locale.US);
    
    /**
     * Set once, by onCreate or init, and never cleared; log() and the fallback thread read it to
     * decide whether the service can be started yet.
     */
    static Context appContext;
    
    /**
     * Elapsed-realtime mark of the first fallback call; it is never reset, so it opens a single
     * 500 ms window for the life of the process.
     */
    private static long lastFallbackTime = 0L;
  
    public LoggingService() {
        // The decoded string becomes the IntentService worker name and is also the tag used for
        // this class's own Log.e calls.
        super(decode(309, -encoded[179], encoded[90]));
        // If Android kills this service due to low memory condition, make sure
        // it indicates to Android that it needs to be run again, with the last intent
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starting the service is enough to enable file logging even if init() was never called,
        // though no notifyAll happens here, so waiting fallback threads only resume on timeout.
        if(appContext == null) {
            appContext = getApplicationContext();
        }
    }
    
    /**
     * Writes the intent message to the log file stored in the private
     * files directory for the app.  If the file has reached the
     * max size the log is rolled over first.
     * 
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        // Intents are handled one at a time on the worker thread; any intent whose action differs
        // from the decoded one is ignored.
        if(decode(369, encoded[5], 28).equals(intent.getAction())) {
            String logLevel = intent.getStringExtra(decode(28, encoded[5], encoded[5] + 3));
            String logTag = intent.getStringExtra(decode(346, encoded[5], encoded[575]));
            String message = intent.getStringExtra(decode(397, encoded[5], -encoded[51]));
            // The defaults (current time, this process and thread) apply only when an extra is
            // missing; log() always sets all three.
            long time = intent.getLongExtra(decode(196, encoded[5], -encoded[51]), System.currentTimeMillis());
            int pid = intent.getIntExtra(decode(247, encoded[5], encoded[575]), android.os.Process.myPid());
            int tid = intent.getIntExtra(decode(270, encoded[5], encoded[575]), android.os.Process.myTid());
            
            FileOutputStream fos = null;
            try {
                // May rename files before opening; a failure to open surfaces as
                // FileNotFoundException in the first catch.
                fos = openLogStream();
                
                // Line layout is timestamp, pid, tid, level, tag and message, joined by decoded
                // separators; the one after the level uses a different key, and the line ends with
                // its own decoded suffix.
                String logMessage = timestampFormat.format(new Date(time)) + decode(codeOffset | 0xA0, encoded[19], encoded[57])
                                    + pid + decode(codeOffset | 0xA0, encoded[19], encoded[57])
                                    + tid + decode(codeOffset | 0xA0, encoded[19], encoded[57])
                                    + logLevel + decode(codeOffset | 0xA0, encoded[164] - 1, encoded[57])
                                    + logTag + decode(codeOffset | 0xA0, encoded[19], encoded[57])
                                    + message + decode(421, 108, encoded[30]);
                
                // getBytes() uses the platform default charset, which on Android is UTF-8.
                fos.write(logMessage.getBytes());
                fos.flush();
                
            } catch(FileNotFoundException e) {
                Log.e(decode(309, -encoded[179], encoded[90]), decode(587, encoded[47] + 1, encoded[29]), e);
            } catch (IOException e) {
                Log.e(decode(309, -encoded[179], encoded[90]), decode(537, encoded[47] + 1, -encoded[51]), e);
            } finally {
                // The stream is closed whether or not the write failed; a close error is only
                // logged, never rethrown.
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Log.e(decode(309, -encoded[179], encoded[90]), decode(codeOffset | 0xA0, encoded[47] + 1, encoded[29]), e);
                    }
                }
            }
            
            
        }

    }

    /**
     * Finds the correct file and opens the internal stream to it.
     * 
     * @return Opened stream to app private files directory.
     * @throws FileNotFoundException
     */
    
    private FileOutputStream openLogStream() throws FileNotFoundException {
        
        // The current log file; its decoded name is also index 0 in the export methods.
        File logFile = new File(getFilesDir(), decode(162, encoded[531], encoded[90]));
        // Rolls over when the size is at or above the limit: with the default 500000, a
        // 500000-byte file rolls and a 499999-byte file is appended to.
        if(logFile.exists() && logFile.length() >= PreferenceManager.getDefaultSharedPreferences(appContext).getLong(decode(322, encoded[5], -encoded[51]), MAX_FILE_SIZE_DEFAULT)) {
            // current log is full, need to roll-over
            int maxLogs = getMaxNumberOfLogFiles();
            // First pass deletes rolled files whose number is maxLogs or higher; with maxLogs 3,
            // numbers 3, 4 and so on are removed.
            for(String filename : fileList()) {
                if(filename.matches(decode(561, encoded[240] + 1, encoded[575]))) {
                    try{
                        int lastDash = filename.lastIndexOf('-');
                        int lastDot = filename.lastIndexOf(decode(584, encoded[164], encoded[13]));
                        // The number is the text between the last '-' and the last decoded
                        // delimiter; bad numbers or reversed bounds throw RuntimeException and the
                        // file is skipped.
                        if(lastDash >= 0 && lastDot >= 0 && Integer.parseInt(filename.substring(lastDash + 1, lastDot)) >= maxLogs) {
                            new File(getFilesDir(), filename).delete();
                        }
                    } catch(RuntimeException e) {}
                }
            }
            
            // Shifts rolled files up by one, highest first so a rename never lands on a file that
            // has not moved yet; with maxLogs 3 this renames 2 to 3, then 1 to 2.
            for(int i = maxLogs - 1; i > 0; --i) {
                File rolledFile = new File(getFilesDir(), decode(237, encoded[531], encoded[119]) + i + decode(584, encoded[164], encoded[13]));
                if(rolledFile.exists()) {
                    rolledFile.renameTo(new File(getFilesDir(), decode(237, encoded[531], encoded[119]) + (i + 1) + decode(584, encoded[164], encoded[13])));
                }
            }
            
            // Moving the current file aside leaves its name free, so the open below starts a new
            // empty file.
            logFile.renameTo(new File(getFilesDir(), decode(455, encoded[531], codeOffset)));
            
        }
        
        // MODE_APPEND keeps earlier lines, and the file is created if it does not exist.
        return openFileOutput(logFile.getName(), MODE_APPEND);

    }
    
    /** 
     * Writes the log files to the passed ZipOutputStream to facilitate debugging.  
     * Files are added into the Zip file with the file name as the Zip Entry. 
     * 
     * @param zipOut
     *            The ZipOutputStream you wish to write the log files into
     * @throws IOException
     *            Forward the IOException to the calling method
     */
    public static void writeLogsToZip(ZipOutputStream zipOut) throws IOException {

        // Without a context the method logs an error and returns without writing anything to
        // zipOut.
        if (appContext == null) {
            Log.e(decode(309, -encoded[179], encoded[90]), LoggingService.class.getSimpleName() + decode(encoded[57], encoded[19], 28));
            return;
        }

        int maxNumberLogs = getMaxNumberOfLogFiles();
        byte[] buffer = new byte[8192];

        // Walks from the current file (index 0) through the rolled files 1 to max-1, which hold
        // progressively older lines because rollover renumbers upward.
        for (int i = 0; i < maxNumberLogs; i++) {

            String currentFileName = i == 0 ? decode(162, encoded[531], encoded[90]) : decode(237, encoded[531], encoded[119]) + i + decode(584, encoded[164], encoded[13]);
            File currentFileObj = new File(appContext.getFilesDir(), currentFileName);

            if (currentFileObj.exists()) {
                // File exists so write it to the zip
                ZipEntry zipLog = new ZipEntry(currentFileName);
                // Each existing file becomes one entry named after it; missing indices produce no
                // entry.
                zipOut.putNextEntry(zipLog);

                FileInputStream logStream = appContext.openFileInput(currentFileName);
                try {
                    BufferedInputStream logStreamBuffer = new BufferedInputStream(logStream);
                    int len;
                    // read() returns -1 at end of file, which ends the loop; the shared 8 KB
                    // buffer is reused for every file.
                    while ((len = logStreamBuffer.read(buffer)) > 0) {
                        /* Write to stream in chunks so that large files are not read into memory at once */
                        zipOut.write(buffer, 0, len);
                    }
                } finally {
                    // Closing the underlying file stream releases the file; the buffered wrapper
                    // holds no other resource.
                    logStream.close();
                }

                zipOut.closeEntry();
            }

        }
        // Flushes but does not close or finish the zip; the caller owns zipOut and must complete
        // it.
        zipOut.flush();
    }
    
    /**
     * Writes the log files, oldest first, to the passed OutputStream to facilitate debugging.
     * 
     * @param out
     *            The OutputStream you wish to write the log files into
     * @throws IOException
     *            Forwards the IOException to the calling method
     */
    public static void writeLogsToStream(OutputStream out) throws IOException {
        if (appContext == null) {
            Log.e(decode(309, -encoded[179], encoded[90]), LoggingService.class.getSimpleName() + decode(encoded[57], encoded[19], 28));
            return;
        }

        int maxNumberLogs = getMaxNumberOfLogFiles();
        byte[] buffer = new byte[8192];

        // Counts down so the oldest rolled file comes first and the current file last; with max 3
        // the order is file 2, file 1, then the current file, concatenated with nothing between
        // them.
        for (int i = maxNumberLogs-1; i >= 0; i--) {
            String currentFileName = i == 0 ? decode(162, encoded[531], encoded[90]) : decode(237, encoded[531], encoded[119]) + i + decode(584, encoded[164], encoded[13]);
            File currentFileObj = new File(appContext.getFilesDir(), currentFileName);

            if (currentFileObj.exists()) {
                FileInputStream logStream = appContext.openFileInput(currentFileName);
                try {
                    BufferedInputStream logStreamBuffer = new BufferedInputStream(logStream);
                    int len;
                    while ((len = logStreamBuffer.read(buffer)) > 0) {
                        /*
                         * Write to stream in chunks so that large files
                         * are not read into memory at once
                         */
                        out.write(buffer, 0, len);
                    }
                } finally {
                    logStream.close();
                }
            }
        }
        out.flush();
    }
    
    /**
     * Obtains the maximum number of log files to write.
     * 
     * @return The number to generate for the current app
     */
    public static int getMaxNumberOfLogFiles() {
        // Reads the preference as an int with default 3; a value of 0 or less makes both export
        // loops and the rollover shift do nothing.
        return (PreferenceManager.getDefaultSharedPreferences(appContext).getInt(decode(508, encoded[5], 29), MAX_NUMBER_OF_FILES_DEFAULT));
    }
    
   /**
    * Synchronized on the class so the notifyAll below is legal and wakes any fallback thread
    * blocked in wait(500); only the first non-null context is kept.
    */
   public synchronized static void init(Context context) {
        if (appContext == null && context != null) {
            appContext = context;
            LoggingService.class.notifyAll();
        }
    }
   
   /* START STATIC LOGGING CALLS */
   
   public static void v(String tag, String msg) {
       // Each level pair passes its own decoded level string to log(); the Throwable overloads
       // also append the stack trace to the message.
       log(tag, decode(270, encoded[531], encoded[57]), msg, null);
   }
   
   public static void v(String tag, String msg, Throwable tr) {
       log(tag, decode(270, encoded[531], encoded[57]), msg, tr);
   }
   
   public static void d(String tag, String msg) {
       log(tag, decode(220, encoded[31] - 1, encoded[57]), msg, null);
   }
   
   public static void d(String tag, String msg, Throwable tr) {
       log(tag, decode(220, encoded[31] - 1, encoded[57]), msg, tr);
   }
   
   public static void i(String tag, String msg) {
       log(tag, decode(270, encoded[576] + 1, encoded[57]), msg, null);
   }
   
   public static void i(String tag, String msg, Throwable tr) {
       log(tag, decode(270, encoded[576] + 1, encoded[57]), msg, tr);
   }
   
   public static void w(String tag, String msg) {
       log(tag, decode(270, encoded[531] - 1, encoded[57]), msg, null);
   }
   
   public static void w(String tag, String msg, Throwable tr) {
       log(tag, decode(270, encoded[531] - 1, encoded[57]), msg, tr);
   }
   
   public static void e(String tag, String msg) {
       log(tag, decode(237, encoded[47] + 1, encoded[57]), msg, null);
   }
   
   public static void e(String tag, String msg, Throwable tr) {
       log(tag, decode(237, encoded[47] + 1, encoded[57]), msg, tr);
   }
   
   static void log(String tag, String logLevel, String msg, Throwable tr) {
       
       // With a context the message goes to the service; without one it is handed to logFallback
       // unchanged.
       if(appContext != null) {
           
           // The stack trace is captured as text and appended to the message after the same
           // decoded separator used between line fields.
           StringWriter stackWriter = new StringWriter();
           if (tr != null) {
               tr.printStackTrace(new PrintWriter(stackWriter));
           }
           msg = (tr != null) ? msg + decode(codeOffset | 0xA0, encoded[19], encoded[57]) + stackWriter.toString() : msg;
           
           Intent logIntent = new Intent(decode(369, encoded[5], 28));
           logIntent.putExtra(decode(28, encoded[5], encoded[5] + 3), logLevel);
           logIntent.putExtra(decode(346, encoded[5], encoded[575]), tag);
           
           // Oversized messages are replaced so the intent stays small enough to deliver.
           if(msg.getBytes().length < 270260) {
               // The size is measured in default-charset bytes: a 270259-byte message is sent as
               // is, one of 270260 bytes or more is replaced by a decoded placeholder.
               logIntent.putExtra(decode(397, encoded[5], -encoded[51]), msg);
           } else {
               logIntent.putExtra(decode(397, encoded[5], -encoded[51]), decode(442, encoded[7], encoded[90]));
           }
           logIntent.putExtra(decode(247, encoded[5], encoded[575]), android.os.Process.myPid());
           logIntent.putExtra(decode(270, encoded[5], encoded[575]), android.os.Process.myTid());
           logIntent.putExtra(decode(196, encoded[5], -encoded[51]), System.currentTimeMillis());
           // An explicit component, so the intent reaches only this service; startService returns
           // at once and the write happens later on the worker thread.
           logIntent.setClass(appContext, LoggingService.class);
           appContext.startService(logIntent);
           
       } else {
           
           logFallback(tag, logLevel, msg, tr);
           
       }
       
   }
   
   /**
    * Synchronized so the first call sets the window start exactly once across threads.
    */
   private synchronized static void logFallback(final String tag, final String logLevel, final String msg, final Throwable tr) {
       if(lastFallbackTime == 0L) {
           lastFallbackTime = SystemClock.elapsedRealtime();
       }
       
       // Within 500 ms of the first fallback each call spawns a retry thread; after that, messages
       // go only to logcat. For example, with the first fallback at 1000 ms a call at 1400 retries
       // and one at 1600 goes to Log.e.
       if(SystemClock.elapsedRealtime() - lastFallbackTime < 500L) {
           // Wait briefly for init() on another thread, then retry the log call
           new Thread() {
            
               // This thread's own table, read by its own decode() below rather than the outer
               // one.
               private static final byte[] encoded = {113, -99, 69, 94, 34, -9, -1, 1, 4, -8, -21, 17, 12, 3, -14, -7, 1,
                       -70, 86, -23, 17, -6, -72, 76, -85, 72, 4, -6, 10, -12, -9, 10, -4, 16, -22, -2, -69, 64, 4, 13,
                       -16, 12, -83, 20, -6, -1, -17, 76, 5, 34, -9, -1, 1, 4, -8, -21, 17, 12, 3, -14, -7, 1, 9, 7,
                       10, -85, 69, 8, 2, -83, 43, 34, -9, -1, 1, 4, -8, -21, 17, 12, 3, -14, -7, 1, -56, 58, 4, -6,
                       10, -85, 86, -23, 17, -84, 72, 4, 5, -16, 12, -1, 2, -6, 3, -16, -2};

               @Override
               public final void run() {
                   // wait() releases the class monitor, letting init() enter and call notifyAll.
                   synchronized (LoggingService.class) {
                       if(LoggingService.appContext == null) {
                           try {
                               // Returns on notify or after 500 ms, so appContext is checked again
                               // before deciding.
                               LoggingService.class.wait(500L);
                               if(LoggingService.appContext == null) {
                                   // Even when still unset, control falls through to log(), which
                                   // re-enters logFallback and, once the 500 ms window has passed,
                                   // ends in Log.e instead of another thread.
                                   Log.e(decode(encoded[7], encoded[39], encoded[33]), decode(encoded[7], encoded[85], encoded[7] - 1));
                               }
                           } catch(InterruptedException e) {
                               // On interrupt the message is dropped after an error is logged.
                               Log.e(decode(encoded[7], encoded[39], encoded[33]), decode(encoded[7] - 1, encoded[7] - 1, encoded[7]));
                               return;
                           }
                       }
                   }

                   // Called outside the synchronized block so the retry does not hold the class
                   // lock.
                   LoggingService.log(tag, logLevel, msg, tr);
               }

              // Decodes a string from this thread's encoded table.
              private static String decode(final int enclength, final int key, final int seed) {
                // Output length is 46 - 2 * seed, so a seed of 20 gives 6 bytes; each next byte
                // adds the following table entry plus one to the previous byte.
                final int length = 46 - 2 * seed;
                int a = 87 - enclength * 11, pos = 61 - key, idx = 0;
                final byte[] decoded = new byte[length];
                for(;;) {
                  decoded[idx++] = (byte) a;
                  pos++;
                  if (idx == length) return new String(decoded, 0);
                  a = a + encoded[pos] + 1;
                }
              }
           }.start();
           
       } else {
           
           // Outside the retry window the message goes straight to logcat under the class's
           // decoded tag and is never written to a file.
           Log.e(decode(309, -encoded[179], encoded[90]), decode(encoded[60], -encoded[179], encoded[121] + 1));
           Log.e(decode(309, -encoded[179], encoded[90]), decode(220, encoded[31] - 1, encoded[46]) + msg);
           
       }
       
   }
  
  // Decodes a string from the encoded table.
  private static String decode(final int enclength, final int key, final int seed) {
    // The first byte is 121 - key and each next byte subtracts the table entry at enclength + 4
    // onward; seed + 1 bytes are produced, so a seed of 4 gives 5. The String(byte[], 0)
    // constructor maps each byte to a char from 0 to 255.
    int a = 121 - key, pos = enclength + 4, idx = 0;
    final int length = seed + 1;
    final byte[] decoded = new byte[length];
    for(;;) {
      decoded[idx++] = (byte) a;
      if (idx == length) return new String(decoded, 0);
      a = a - encoded[pos++];
    }
  }
  
}
