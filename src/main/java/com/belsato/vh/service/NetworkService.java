/*
 * Runs the hub's link to its server as an Android service. onStartCommand decides from the start
 * intent whether to register, open a session or queue uploads, and turns each step into a numbered
 * message for ServiceHandler on a background thread. Registration (message 1) saves a keystore and
 * then queues the handshake (message 2), which connects ProtobufClient, sets the handler's ready
 * flag and starts the reader and writer threads; messages 3 to 9 do nothing until that flag is
 * set. Outgoing messages pass through queueMessage into pendingMessages, and messages posted with
 * what 16 to CallbackHandler reach dispatchResponse, which matches them by id against
 * pendingRequests or treats them as server requests. Stopping goes through stopWithReason and
 * processStopReason, which arm or clear a 30-minute retry alarm, while onDestroy tears down the
 * threads and sets a repeating alarm that starts the service again.
 */
package com.belsato.vh.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceInterface;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.diagnostics.DiagnosticEventType;
import com.belsato.vh.client.ProtobufClient;
import com.belsato.vh.device.model.Authentication;
import com.belsato.vh.device.model.CertificateRenewal;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.LogRequest;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.NackType;
import com.belsato.vh.device.model.Session;
import com.belsato.vh.device.model.UploadReason;
import com.belsato.vh.messaging.AckTask;
import com.belsato.vh.messaging.CertificateRenewalTask;
import com.belsato.vh.messaging.CommandResponseTask;
import com.belsato.vh.messaging.CommandResponseUploader;
import com.belsato.vh.messaging.ConfigRequest;
import com.belsato.vh.messaging.DataUploader;
import com.belsato.vh.messaging.DeviceConnectSender;
import com.belsato.vh.messaging.DiagnosticEventUploader;
import com.belsato.vh.messaging.EventUploadCallback;
import com.belsato.vh.messaging.HealthInfoUploader;
import com.belsato.vh.messaging.NackMessage;
import com.belsato.vh.messaging.NetworkTask;
import com.belsato.vh.messaging.ServerMessageHandler;
import com.belsato.vh.receiver.ConnectivityChangeReceiver;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.DeviceUtils;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Android Service with no binding: onBind returns null, so work arrives only through start
 * intents, scheduled alarms and direct calls to queueMessage and dispatchResponse on the instance.
 * Two HandlerThreads split the work. Connection and upload steps run in order on the service
 * thread. Reply handling and request timeouts run on the callback thread.
 */
public class NetworkService extends Service {

    /**
     * Stop reasons, passed to stopWithReason and to listeners through onFailure(int, String). Only
     * READ_ERROR and HANDSHAKE_FAILED arm the retry alarm in processStopReason. Every other value
     * cancels that alarm and clears the failure timestamp.
     */
    public static final int FAILURE = 1;
    public static final int TIMED_OUT = 2;
    public static final int ACK_ERROR = 3;
    public static final int INACTIVE_SESSION = 4;
    public static final int HANDSHAKE_FAILED = 5;
    public static final int NO_NETWORK = 6;
    public static final int SEND_ERROR = 7;
    public static final int READ_ERROR = 8;
    public static final int AUTH_ERROR = 9;
    public static final int SERVER_BUSY = 10;

    public static final String ACTION_AUTHENTICATE = "com.belsato.vh.action.AUTHENTICATE";

    public static final String EXTRA_AUTH_CODE =
            "com.belsato.vh.service.network.extra.AUTH_CODE";

    public static final String EXTRA_APP_ID =
            "com.belsato.vh.service.network.extra.APP_ID";

    /**
     * Makes sure one service instance sends at most one handshake message (what 2). It is set in
     * requestHandshake and cleared only in onCreate and onDestroy, so a later handshake needs a
     * new instance, for example one started by an alarm.
     */
    private boolean handshakeRequested = false;

    /**
     * Receives message codes 1 to 9 on serviceThread. Because there is one looper, the codes run
     * in the order they were sent, and the handshake queued first has finished before the uploads
     * queued after it.
     */
    private ServiceHandler serviceHandler;
    /**
     * Runs on callbackThread. It receives what 16 replies and runs the 15-second timeouts posted
     * by queueMessage, so a timeout and a reply for the same id never run at the same time.
     */
    CallbackHandler callbackHandler;

    /**
     * Holds at most 10 outgoing messages. queueMessage uses offer, so when 10 are already waiting
     * the new message is refused and false is returned instead of blocking the caller.
     */
    ArrayBlockingQueue<ObservationFormatter> pendingMessages =
            new ArrayBlockingQueue<>(10);

    /**
     * Maps a message id (boxed Integer) to the ObservationFormatter waiting for its reply.
     * dispatchResponse removes an entry when a reply comes, and a timeout removes it after 15 s.
     * Hashtable synchronizes each single call, and the timeout also locks the table while it
     * removes.
     */
    Hashtable pendingRequests = new Hashtable<>();

    /**
     * Server message types that have a handler. Only COMMAND is registered. dispatchResponse sends
     * a NACK of type OTHER for any type it does not handle itself and cannot find here.
     */
    private static Hashtable<MessageType2, ServerMessageHandler> commandHandlers;

    /**
     * Candidate entries that findTrustedServer hashes and compares with the id read from the
     * loaded environment. The entry that matches is split into two server addresses: index 0 for
     * the hub server and index 1 for the authentication server.
     */
    private static HashSet<String> trustedHashes;

    // Used for running communication related tasks
    private static HandlerThread serviceThread;

    // Used for running callbacks
    private static HandlerThread callbackThread;

    /**
     * One client is used for both registration and the session. doAuthentication connects and
     * closes it, and doHandShake then sets its keystore and name and connects it again.
     */
    ProtobufClient client;

    /**
     * These are static, so a new instance reuses threads that are still referenced. Case 2 starts
     * each one only while its field is null, and onDestroy interrupts both and sets them back to
     * null.
     */
    private static Thread readerThread;
    private static Thread writerThread;

    /**
     * Set in onCreate through getConfigManager. It supplies the attempt count, the hub-active flag
     * and the poll interval, and dispatchResponse passes incoming CONFIG messages to it.
     */
    private ConfigManager configManager;

    public static final String ACTION_DEVICE_CONNECT_EVENTS =
            "com.belsato.vh.action.ACTION_DEVICE_CONNECT_EVENTS";

    public static final String EXTRA_SENSOR_ID =
            "com.belsato.vh.service.network.extra.EXTRA_SENSOR_ID";

    /**
     * Static count that survives across instances. onCreate loads it from ConfigManager,
     * dispatchResponse sets it to 0 when a pending message is acknowledged, and onDestroy saves it
     * back.
     */
    public static int NUMBER_OF_ATTEMPTS = 0;

    /**
     * Set true only in onStartCommand when a network is up, and false in stopWithReason. While it
     * is false, ServiceHandler drops every message and queueMessage fails at once with NO_NETWORK.
     * Each instance has its own: the reader of a destroyed one, still in its read, reports its stop
     * up to 15 s later.
     */
    private boolean serviceActive = false;

    /**
     * Records whether the retry alarm from scheduleServerRetry is pending, so processStopReason
     * does not push a pending alarm back. It lives only in memory, so a new process starts with
     * false even if the system still holds an alarm.
     */
    protected static boolean sServerCommAlarmSet = false;

    /**
     * Table of signed deltas that the string builder at the bottom of the class adds up to produce
     * each text constant. Each call names its start offset, its length and its first byte value,
     * so table entries are read again as arguments to other calls.
     */
    private static final byte[] lookupTable = {10, 17, -62, -63, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69, -14, 13, 4,
            -13, -6, 2, -55, 64, -9, 15, 3, -8, 3, -7, -61, 55, 19, -4, -2, -17, -51, 40, -14, -5, 28, -12, -14, 13, 4,
            -17, 13, 13, -10, -3, -6, 2, 13, 2, -84, 73, 10, -83, 78, 1, 5, -84, 86, -21, 11, -3, -5, -68, 13, -13, 37,
            -5, 11, -11, -8, 19, -11, 5, -7, -71, 65, 20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -64, 0, 0, 12,
            -2, -63, 67, -14, 9, -62, 72, -14, -58, 51, 2, 17, -11, 6, -1, -64, 19, 2, 17, -11, 6, -1, 17, -27, 1, 17,
            -13, -6, 2, 26, -28, 12, -1, 0, -9, -2, 17, 11, -26, 17, -17, 9, 6, -1, 3, -8, -1, -9, 15, -19, 18, 1, -13,
            -58, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 15, -8, 3, -8, -1, -9,
            15, -19, 18, 1, -13, -58, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1,
            -55, 53, 12, -2, 32, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 51, 2, 17, -11, 6, -1, -64, 19, 20, -1,
            -12, -3, 9, 6, -11, -6, -2, 19, -15, -7, -13, 1, 10, -7, -69, 84, -5, -79, 68, 1, 15, -15, 13, -5, -4, 5,
            -9, -69, 83, -14, 13, 4, -17, 13, 3, -8, -1, -9, 15, -16, 1, 17, -73, 73, -14, -58, 67, 4, -20, 11, -9, 12,
            -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -16, 1, 17, -73, 73, -14, -59, 52, 20,
            -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 1, -19, 17, 2, -11, 5, -7,
            -71, 46, 23, 15, 3, -8, 3, -7, -20, 27, -9, 11, -15, 13, -68, 0, 0, -1, -44, 39, 5, -10, 37, -5, 11, -11,
            -8, 19, -11, 5, -7, -71, 76, 3, -8, 12, -83, 85, -5, -4, 3, -14, 3, -54, 0, 0, -9, 15, 3, -8, 3, -7, -75,
            83, -14, 13, 4, -13, -6, 2, -69, 87, -22, 18, -83, 83, 1, -5, 1, 0, -11, -1, -7, 13, -10, 15, -11, -7, 10,
            -6, -69, 67, 12, -2, 3, -4, -7, 15, -15, -1, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 51, 2, 17, -11, 6,
            -1, -64, 21, -2, 11, 0, 19, -23, 7, -2, -8, 83, -14, -2, 12, -1, -10, 15, 3, -8, -1, -9, 15, -1, 1, -19, 6,
            -2, -56, 73, -14, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2,
            -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -1, 1, -19, 6, -2, -56, 73, -14, -59, 52, 20, -1, -12, -58, 4,
            60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 9, 3, 4,
            -10, 5, -7, -71, 78, -9, 15, 3, -8, 3, -7, -75, 83, -14, 14, 0, -10, 6, -1, -78, 8, -3, 63, -59, 23, 15, 3,
            -8, 3, -7, -24, 18, 13, 4, -13, -6, 2, -55, 31, 20, 8, 5, -38, 25, 13, -10, 8, -7, 13, -2, 13, -11, 2, 7, 0,
            -3, 5, -7, -71, 80, -11, 9, -10, 5, 5, -7, -71, 82, -13, 12, 4, -16, 14, 1, -1, -69, 0, 0, -14, 3, -2, 13,
            -11, 2, 7, 0, -3, 5, -7, -71, 81, 4, -16, 16, -16, -1, -68, 82, -13, 12, 4, -16, 14, 1, -1, -69, 0, 0, -11,
            -1, -25, 25, -12, 7, 5, -10, 60, 5, -17, -53, 73, -14, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2,
            0, -1, -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 73, -74, 60, 5, -17, -53, 73, -14, -59, 52, 20, -1, -12,
            -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, -9,
            15, 3, -8, 3, -7, -75, 83, -14, 14, 0, -10, 6, -1, -78, 87, -22, 18, -83, 73, 5, -5, 11, -11, -8, 19, -15,
            -1, -68, 73, 5, -78, 85, -7, -13, 20, -1, -12, -3, 9, 6, -11, -6, -2, 19, -15, -1, -68, 83, 1, -19, 19, -15,
            3, -8, -1, -9, 15, -15, 16, -5, 2, -3, -11, -55, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12,
            -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -15, 16, -5, 2, -3, -11, -55, 73, -14, -59, 52, 20, -1, -12,
            -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, -14, -9, 9, 13, -19, -52, 61, 8, -69,
            70, -7, 3, 2, -3, -12, 2, 14, 0, -10, 5, -7, -71, 67, 12, -1, -8, 3, -2, -7, -9, 19, -8, -11, -2, 17, -15,
            -1, -68, 33, 2, 8, -28, 31, -13, 2, 8, -43, 82, -13, -2, 2, 4, 13, -17, -1, -68, 70, 9, 3, -82, 19, 15, -2,
            7, -56, 37, 14, -15, 13, -31, 28, -2, -8, -17, 21, 4, -8, 3, -8, -1, -9, 15, -16, 1, 17, -73, 73, -14, -58,
            67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 15, -8, 3, -8, -1, -9, 15, -16, 1, 17, -73,
            73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 20, -1,
            -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -78, 80, -15, 17, -17, 12, -8, 15, -15, 13, 1, -83, 65, 17, -13,
            -69, 73, 5, 8, -21, 11, -3, -5, -2, 13, -11, 2, 7, -3, 5, -7, -71, 72, 13, -19, -66, 72, -3, -4, 11, 8, -12,
            -72, 83, -16, 5, -3, -1, 17, -9, -7, -14, 13, 4, -17, 13, -82, 82, -13, 14, -3, -1, -1, 5, -14, -69, 72, -7,
            18, -83, 65, 17, 0, -9, 13, -17, -1, -68, 70, 9, 3, -82, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69,
            -14, 13, 4, -13, -6, 2, -55, 64, -9, 15, 3, -8, 3, -7, -61, 55, 19, -4, -2, -17, -51, 19, 20, -1, -12, 23,
            -12, -14, 13, 4, -17, 13, 13, -10, -3, -6, 3, -8, -1, -9, 15, -16, 1, 8, 2, -60, -6, 73, -14, -58, 67, 4,
            -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -16, 1, 8, 2, -60, -6,
            73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 37, -5,
            11, -11, -8, 19, -11, 5, -7, -71, 68, 5, -8, 6, 7, 1, 4, 1, -11, -6, -67, 69, 17, -17, 9, 6, -84, 85, -5,
            -4, 3, -14, 3, -54, 0, 0, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69, -14, 13, 4, -13, -6, 2, -55, 64,
            -9, 15, 3, -8, 3, -7, -61, 55, 19, -4, -2, -17, -51, 19, 20, -1, -12, 23, -28, 12, -11, 1, 12, -2, -63, 67,
            -14, 9, -62, 72, -14, -58, 51, 2, 17, -11, 6, -1, -64, 39, -5, -4, 3, -14, 3, 27, -23, 13, -19, 29, -23, -3,
            -4, 11, 8, -12, -13, -2, 1, -68, 85, -7, -9, 19, -8, -11, -2, 17, -15, -1, -68, 83, -14, 13, 4, -17, 13,
            -82, 82, -13, 12, 4, -16, 14, 1, -84, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69, -14, 13, 4, -13, -6,
            2, -55, 64, -9, 15, 3, -8, 3, -7, -61, 55, 19, -4, -2, -17, -51, 23, 19, -4, -2, -17, 30, -12, -14, 9, 5,
            -4, 3, 13, -22, -5, -1, -42, 33, 14, 1, -2, -3, 10, 7, -9, 0, 37, 8, -21, 11, -3, -5, -68, 72, 13, -19, -66,
            72, -3, -4, 11, 8, -12, -72, 85, -5, -4, 3, -14, 3, 5, 5, 6, -15, 13, 4, -21, 11, -76, 5, 63, -68, 83, -14,
            -2, 12, -1, -10, 15, -83, 83, -3, -11, -2, 6, -3, 3, -4, -1, -56, -12, 83, -11, 7, 6, -9, -8, -68, 66, 3,
            -69, 65, 19, -8, -7, -4, 18, 1, -84, 5, 63, -68, 83, -14, -2, 12, -1, -10, 15, 77, -8, 14, 0, -18, 6, -2,
            -69, 41, 27, -68, 18, 13, 4, -17, 13, -82, 82, -13, 5, -5, -2, 17, -15, -1, -68, 84, -12, -3, -69, 82, -13,
            12, 4, -16, 14, 1, 23, 15, 3, -8, 3, -7, -75, 83, -14, 13, 4, -13, -6, 2, -69, 87, -22, 18, -83, 83, 1, -5,
            1, 0, -11, -1, -56, -12, 78, 1, 5, -84, 83, -14, 9, -10, 5, 5, -7, 3, -8, -1, -9, 15, -4, 2, -3, -11, 2, 12,
            -69, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 73, -8,
            3, -8, -1, -9, 15, -4, 2, -3, -11, 2, 12, -69, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12,
            -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 12, -1, 0, -9, -2, 17, -11, 13, -13, 11, 5, 18, 13,
            4, -17, 13, -82, 67, 12, -2, 0, -77, 70, -5, 8, 3, 9, -3, -13, -69, 84, -1, -83, 3, -8, -1, -9, 15, -15, 16,
            -2, 1, -19, 6, -2, -56, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 73,
            -8, 3, -8, -1, -9, 15, -15, 16, -2, 1, -19, 6, -2, -56, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11,
            -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 44, -1, 6, -15, 19, -4, -84, 87, -22, 18, -83, 78, 7, -9, 0,
            -62, -14, 35, 44, 6, -9, -8, -68, 78, 1, 5, -84, 83, -14, 15, -84, 67, 12, -2, 0, 8, -7, -5, -6, -2, 19,
            -11, 6, -1, -78, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -78, 65, 11, -11, 17, -5, 23, 15, 3, -8, 3,
            -7, -24, 18, 13, 4, -13, -6, 2, 9, -3, -4, 9, 6, 37, -5, 11, -11, -8, 19, -11, 5, -7, -71, 72, 13, -19, -66,
            72, -3, -4, 11, 8, -12, -72, 85, -5, -4, 3, -14, 3, -54, 0, 0, 3, -8, -1, -9, 15, 2, -8, 8, -73, 73, -14,
            -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 15, -8, 3, -8, -1, -9, 15, 2, -8, 8,
            -73, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 3,
            -8, -1, -9, 15, -1, 1, -19, 6, -2, -56, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51,
            -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -1, 1, -19, 6, -2, -56, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4,
            -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, -10, 4, 8, -9, -11, 19, -15, -20, 1, 1, 1, 1, 1, 1,
            1, -14, -9, 9, 13, -19, -52, 61, 8, 3, -8, -1, -9, 15, -4, 2, -3, -11, -55, 73, -14, -58, 67, 4, -20, 11,
            -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -4, 2, -3, -11, -55, 73, -14,
            -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 13, -10, 14, -3,
            -6, -5, -5, 10, -5, 16, 5, -3, -1, 17, -9, -3, 5, -7, -71, 67, -2, 11, 0, -76, 72, 7, -2, -8, -69, 83, -14,
            13, 4, -13, -6, 2, -69, 65, 19, -84, -6, 20, 37, -5, 11, -11, -8, 19, -11, 5, -7, -71, 68, -3, 19, -19, -65,
            85, -5, -4, 3, -14, 3, -54, 0, 0, -1, -14, -25, 11, 3, -8, -1, -9, 15, -11, 5, 6, -71, 73, -14, -58, 67, 4,
            -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -11, 5, 6, -71, 73, -14,
            -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 23, 15, 3, -8, 3,
            -7, -24, 18, 13, 4, -13, -6, 2, -55, 21, 30, 11, 0, -10, -1, 2, 8, -35, 25, 13, -10, 8, -7, 13, 3, -8, -1,
            -9, 15, -11, 5, 6, 19, 9, 2, 1, -20, 11, -76, 72, 13, -19, -66, 73, 10, -83, 78, 1, 5, -84, 65, 20, -1, -12,
            -3, 9, 6, -11, -6, -2, 19, -15, -1, -54, 37, -5, 11, -11, -8, 19, -11, 5, -7, -71, 72, -7, 13, -10, 15, -11,
            -7, 10, -6, -55, 0, 0, 23, 15, 3, -8, 3, -7, -24, 18, 13, 4, -13, -6, 2, -55, 36, 19, -4, 3, 1, 13, 3, -8,
            -1, -9, 15, -19, 15, 2, -14, -55, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12,
            -2, 15, -8, 3, -8, -1, -9, 15, -19, 15, 2, -14, -55, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9,
            12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69, -14, 13, 4, -13,
            -6, 2, -55, 64, -9, 15, 3, -8, 3, -7, -61, 55, 19, -4, -2, -17, -51, 19, 15, 0, 15, -22, -5, 3, -8, -1, -9,
            15, -31, 30, -7, 3, -14, 3, -55, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12,
            -2, 15, -8, 3, -8, -1, -9, 15, 1, -2, -7, 3, -14, 3, -55, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20,
            11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 44, -1, 6, -15, 19, -4, -84, 87, -22, 18, -83, 78, 7,
            -9, 0, -62, -14, 35, 44, 6, -9, -8, -68, 78, 1, 5, -84, 67, -2, 13, -11, 2, 7, -76, 67, 12, -2, 0, 8, -7,
            -5, -6, -2, 19, -11, 6, -1, -78, 86, -17, 13, -9, -3, 3, -6, -2, 19, -11, 6, -1, -78, 65, 11, -11, 17, -5,
            3, -8, -1, -9, 15, -4, 2, -3, -11, -55, 73, -14, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1,
            -3, -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -4, 2, -3, -11, -55, 73, -14, -59,
            52, 20, -1, -12, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2,
            -51, -6, 0, -1, 37, 6, -15, 13, 4, -21, 11, -76, 72, -7, 18, -83, 80, -15, 18, 0, -14, -1, 12, -2, -63, 67,
            -14, 9, -62, 72, -14, -58, 51, 2, 17, -11, 6, -1, -64, 39, -5, -4, 3, -14, 3, 27, -27, 5, -8, 6, 7, 1, 4, 1,
            -11, -6, 28, -26, 17, -17, 9, 6, -1, 1, -19, 17, 2, -11, 5, -7, -71, 46, 23, 15, 3, -8, 3, -7, -25, 19, -4,
            3, 1, 13, -68, 0, 0, 3, -8, -1, -9, 15, -12, 13, -19, -53, 73, -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -63,
            53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -12, 13, -19, -53, 73, -14, -59, 52, 20, -1, -12,
            -58, 67, 4, -20, 11, -9, 12, -2, 0, -63, 53, 12, -2, -51, -6, 0, -1, 83, 1, -19, 17, 2, -43, 27, -68, 3, -8,
            -1, -9, 15, -16, 1, 8, 2, -60, -6, 73, -14, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3,
            -3, -1, -55, 53, 12, -2, -51, -6, 0, -1, 73, -8, 3, -8, -1, -9, 15, -16, 1, 8, 2, -60, -6, 73, -14, -59, 52,
            20, -1, -12, -58, 4, 60, -9, 15, -70, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, -51,
            -6, 0, -1, -1, -27, 33, -19, 17, 2, -49, 44, -2, 0, -12, 13, -10, -42, -26, 73, 5, 6, -15, 9, 6, -84, 2, 17,
            -11, 13, -17, -69, 78, -9, 15, 3, -8, 3, -7, -75, 73, 10, -83, 3, -8, -1, -9, 15, 1, -2, 1, -1, 1, -71, 73,
            -14, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53, 12, -2, 15, -8, 3, -8, -1, -9, 15, 1, -2,
            1, -1, 1, -71, 73, -14, -59, 52, 20, -1, -12, -58, 67, 4, -20, 11, -9, 12, -2, 0, -1, -3, -3, -1, -55, 53,
            12, -2, 12, -2, -63, 67, -14, 9, -62, 72, -14, -58, 69, -14, 13, 4, -13, -6, 2, -55, 64, -9, 15, 3, -8, 3,
            -7, -61, 55, 19, -4, -2, -17, -51, 23, 19, -4, -2, -17, 30, -27, -3, 19, -19, 30, -29, 19, -7, -10, 8, -7,
            19, 9, -9, 18, -14, 5, -7, -71, 67, 2, 13, 2, -11, -3, 3, -6, -2, 19, -15, -55, 0, 0, 23, 15, 3, -8, 3, -7,
            -24, 18, 13, 4, -13, -6, 2, -55, 41, 27, -9, 11, -15, 13, 23, 15, 3, -8, 3, -7, -75, 73, 10, -83, 78, 1, 5,
            -84, 65, 21, -21, 8, 3, -11, 1, 10, -7, -69, 70, 9, 3, -82, 65, 2, 17, -11, 6, -1, -78, 37, -5, 11, -11, -8,
            19, -11, 5, -7, -71, 68, 1, 17, -13, -6, 2, -69, 67, 12, -1, 0, -9, -2, 17, -84, 69, 17, -17, 9, 6, -70, 0,
            0, 37, -5, 11, -11, -8, 19, -11, 5, -7, -71, 67, 12, -2, 0, -12, 13, -10, -68, 82, -13, 14, -3, -1, -1, 5,
            -14, -69, 85, -5, -4, 3, -14, 3, -54, 0, 0, 33, -19, 17, 2, -11, 5, -7, -71, 72, -7, 13, -10, 15, -11, -7,
            10, -6, -11, -7, -20, 5, 3, 1, 11, -11, 17, -5, 37, 8, -21, 11, -3, -5, -68, 67, -2, 11, 0, -76, 72, 7, -2,
            -8, -69, 73, 5, 6, -15, 13, 4, -21, 11, -76, 5, 63, -68, 83, -14, -2, 12, -1, -10, 15, -83, 83, -3, -11, -2,
            6, -3, 3, -4, -1, -56, -12, 83, -11, 7, 6, -9, -8, -68, 66, 3, -69, 65, 19, -8, -7, -4, 18, 1, -84, 5, 63,
            -68, 83, -14, -2, 12, -1, -10, 15, -5, 8, 3, -7, -1, -68, 84, -5, -79, 82, -13, 9, -9, 18, -87, 67, 2, 13,
            2, -11, -3, 3, -6, -2, 19, -15, -69, 13, -13};
    /**
     * OR-ed with constants to give some start offsets into lookupTable.
     */
    private static int keySeed = 149;

    static {
        // Runs once per class load, before any instance exists, so findTrustedServer and
        // dispatchResponse always see both tables filled. The set keeps no order, and
        // findTrustedServer returns the first entry whose digest matches.
        commandHandlers = new Hashtable<>();
        commandHandlers.put(MessageType2.COMMAND, new ServerMessageHandler());
        trustedHashes = new HashSet<>();
        trustedHashes.add(deobfuscateString(2712, -lookupTable[393], lookupTable[242]));
        trustedHashes.add(deobfuscateString(257, -lookupTable[393], lookupTable[242]));
        trustedHashes.add(deobfuscateString(2134, -lookupTable[393], lookupTable[242]));
        trustedHashes.add(deobfuscateString(450, lookupTable[94], lookupTable[242]));
        trustedHashes.add(deobfuscateString(1909, lookupTable[147], lookupTable[242]));
        trustedHashes.add(deobfuscateString(1999, lookupTable[80], lookupTable[242]));
        trustedHashes.add(deobfuscateString(1554, lookupTable[562], lookupTable[242]));
        trustedHashes.add(deobfuscateString(2546, lookupTable[20], lookupTable[242]));
        trustedHashes.add(deobfuscateString(1664, lookupTable[556], lookupTable[242]));
        trustedHashes.add(deobfuscateString(778, lookupTable[635], lookupTable[242]));
        trustedHashes.add(deobfuscateString(654, lookupTable[556], lookupTable[147]));
        trustedHashes.add(deobfuscateString(1846, -lookupTable[393], lookupTable[242]));
        trustedHashes.add(deobfuscateString(137, lookupTable[80], lookupTable[242]));
        trustedHashes.add(deobfuscateString(2308, lookupTable[80], lookupTable[242]));
        trustedHashes.add(deobfuscateString(924, -lookupTable[393], lookupTable[242]));
        trustedHashes.add(deobfuscateString(2907, lookupTable[147], lookupTable[242]));
        trustedHashes.add(deobfuscateString(2411, lookupTable[635], lookupTable[242]));
        trustedHashes.add(deobfuscateString(1129, lookupTable[147], lookupTable[242]));
        // The same arguments as the entry at 1129 above are also used by findTrustedServer as its
        // fallback, so the fallback is always one of the set's members.
        trustedHashes.add(deobfuscateString(keySeed | 0xa4a, lookupTable[94], lookupTable[242]));
    }

    /**
     * The system calls this before the first onStartCommand. configManager must exist before the
     * attempt count is read, and both handlers must exist before onStartCommand sends them
     * messages.
     */
    @Override
    public void onCreate() {
        LoggingService.init(getApplicationContext());
        client = new ProtobufClient();
        configManager = getConfigManager(getApplicationContext());
        NUMBER_OF_ATTEMPTS = configManager.getNumberOfAttempts();
        setUpServiceHandler();
        setUpCallbackHandler();
        handshakeRequested = false;
    }

    /**
     * Creates a new HandlerThread at background priority on each onCreate and replaces the static
     * reference. onDestroy quits the thread after it removes the pending callbacks, which also
     * drops any timeouts that have not fired.
     */
    protected void setUpCallbackHandler() {
        callbackThread = new HandlerThread(deobfuscateString(keySeed | 0x800, -lookupTable[464], lookupTable[332]),
                Process.THREAD_PRIORITY_BACKGROUND);
        callbackThread.start();
        callbackHandler = new CallbackHandler(callbackThread.getLooper());
    }

    /**
     * Same set-up as the callback thread. The handler is bound to this looper, so handleMessage
     * never runs on the main thread, and the blocking connect and authenticate calls stay off it.
     */
    protected void setUpServiceHandler() {
        // Create and start a background HandlerThread
        serviceThread = new HandlerThread(deobfuscateString(562, lookupTable[469], lookupTable[332]),
                Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();
        // Create a service handler which runs on the service thread
        serviceHandler = new ServiceHandler(serviceThread.getLooper());
    }

    /**
     * Returns START_NOT_STICKY every time, so the system does not restart a killed service; the
     * alarms set here and in onDestroy bring it back. The intent only picks which messages to
     * queue, and the network work runs later on serviceThread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets a fixed text in place of an action, so the no-network branch can
        // still compare it.
        String action = intent == null ? deobfuscateString(1392, lookupTable[609], lookupTable[57]) : intent.getAction();
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(2868, lookupTable[564], -lookupTable[244]) + action
                        + deobfuscateString(keySeed | 0xa42, lookupTable[1482], lookupTable[94]) + startId);
        // Without a connected network nothing is queued. The connectivity receiver is enabled, and
        // the instance stops with NO_NETWORK, which processStopReason treats as a non-failure: it
        // cancels the retry alarm and clears the failure timestamp.
        if (!isNetworkAvailable(this)) {
            Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(3065, lookupTable[106] - 1, lookupTable[332]) + action);
            ConnectivityChangeReceiver.enable(this);
            stopWithReason(NO_NETWORK);
            // A caller waiting on an authentication result still gets a FAILURE broadcast here,
            // because the stop means message 1 is never queued.
            if (deobfuscateString(203, -lookupTable[464], lookupTable[7]).equalsIgnoreCase(action)) {
                intent.getStringExtra(deobfuscateString(1232, lookupTable[1739], lookupTable[7]));
                BroadcastNotifier.broadcastAuthResult(this, FAILURE);
            }
        } else {
            // Set before any message is queued. ServiceHandler drops every message while this flag
            // is false.
            serviceActive = true;
            action = intent.getAction();
            int result;
            // The registration action copies its four extras into the message bundle under the
            // same keys, and ServiceHandler case 1 reads them back. When the hub is already
            // registered nothing is queued, but result is still 0, so the service keeps running.
            if (deobfuscateString(203, -lookupTable[464], lookupTable[7]).equalsIgnoreCase(action)) {
                String appServer = intent.getStringExtra(deobfuscateString(1082, -lookupTable[584], lookupTable[7]));
                String vhServer = intent.getStringExtra(deobfuscateString(lookupTable[94], lookupTable[350], lookupTable[7]));
                String appId = intent.getStringExtra(deobfuscateString(2373, lookupTable[332] + 1, lookupTable[7]));
                String authCode = intent.getStringExtra(deobfuscateString(1232, lookupTable[1739], lookupTable[7]));
                if (!isRegistered(this)) {
                    Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                            deobfuscateString(lookupTable[79], -lookupTable[13], lookupTable[1490]));
                    Bundle bundle = new Bundle();
                    bundle.putString(deobfuscateString(1082, -lookupTable[584], lookupTable[7]), appServer);
                    bundle.putString(deobfuscateString(lookupTable[94], lookupTable[350], lookupTable[7]), vhServer);
                    bundle.putString(deobfuscateString(2373, lookupTable[332] + 1, lookupTable[7]), appId);
                    bundle.putString(deobfuscateString(1232, lookupTable[1739], lookupTable[7]), authCode);
                    // Message 1 is the only path that creates the keystore file. On success case 1
                    // queues the handshake and the two uploads itself, because this branch does
                    // not.
                    Message msg = serviceHandler.obtainMessage();
                    msg.what = 1;
                    msg.setData(bundle);
                    serviceHandler.sendMessage(msg);
                }
                result = 0;
            } else if (isRegistered(this)) {
                // Queued before the action-specific message so that, on the single looper, the
                // handshake has set ready before message 8, 9, 7, 3 or 4 runs. A second start of
                // the same instance skips it, and the ready flag set by the first handshake stays.
                requestHandshake();
                // One action queues message 8 (upload diagnostic events) and another queues
                // message 9 (device connect). Neither of them queues the reading and
                // command-response uploads that the final branch does.
                if (deobfuscateString(2647, lookupTable[1739], lookupTable[7]).equalsIgnoreCase(action)) {
                    Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                            deobfuscateString(1196, -lookupTable[2878], lookupTable[1490]));
                    Message msg = serviceHandler.obtainMessage();
                    msg.what = 8;
                    serviceHandler.sendMessage(msg);
                } else if (deobfuscateString(92, lookupTable[36], lookupTable[7]).equalsIgnoreCase(action)) {
                    // The bundle may be null. setData then stores null, and case 9 reads the
                    // connect time from the empty bundle that getData supplies, which gives 0.
                    Bundle bift = intent.getBundleExtra(deobfuscateString(2974, lookupTable[2306], lookupTable[7]));
                    Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                            deobfuscateString(3100, lookupTable[185], lookupTable[1490]));
                    Message msg = serviceHandler.obtainMessage();
                    msg.what = 9;
                    msg.setData(bift);
                    serviceHandler.sendMessage(msg);
                } else {
                    // This is the path for the health alarm, the poll alarm, the retry alarm
                    // (whose intent has no action) and a plain start. The health upload is queued
                    // only for the health action while the hub is active, and then readings (what
                    // 3) and command responses (what 4) are always queued.
                    if (shouldUploadHubHealth(action) && isHubActive()) {
                        sendHealthUpload(UploadReason.SCHEDULED);
                    }
                    sendAckError();
                    sendInactiveSession();
                }
                result = 0;
            } else {
                // A non-registration start on a device that is not registered, or whose
                // certificate is not valid now, cannot open a session. The instance stops with
                // AUTH_ERROR, which also cancels the retry alarm.
                Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                        deobfuscateString(keySeed | 0x240, lookupTable[206], lookupTable[57]));
                result = AUTH_ERROR;
            }
            if (result != 0) {
                stopWithReason(result);
            }
        }
        // Returned on every path, including after stopWithReason has already called stopSelf.
        return START_NOT_STICKY;
    }

    /**
     * Registers the hub on ServiceHandler's thread. It sends app id, device id and auth code to
     * the authentication server, stores the keystore returned in the Session in a private file
     * protected by the new hub id, and then saves the hub id and device id. Any failure
     * propagates, and case 1 turns it into AUTH_ERROR.
     */
    protected void doAuthentication(Context context, String appServer, String appId,
                                    String authCode) throws Exception {
        // Read first so the check below rejects an empty device id as well as a missing app id or
        // auth code.
        String mcdId = getMcdId(context);
        if (appId == null || appId.isEmpty() || authCode == null
                || authCode.isEmpty() || mcdId == null || mcdId.isEmpty()) {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(987, -lookupTable[2878], lookupTable[79]));
            throw new IllegalArgumentException();
        }
        Authentication authentication = new Authentication();
        authentication.setAppId(appId);
        authentication.setMcdId(mcdId);
        authentication.setAuthCode(authCode);

        // An explicit server in the intent wins. Otherwise the stored auth server is used only
        // when the device reports a non-empty version property and a hwid of QM8009_1 (any case).
        // On every other device, or when nothing is stored, the second half of the matching
        // trusted entry is used.
        String server;
        if (appServer == null) {
            String authServer = PersistenceUtil.getAuthServer(context, null);
            String version;
            String hwid;
            // fall back to the built-in server unless a stored one exists on a QM8009_1 device
            if (authServer == null || authServer.isEmpty()
                    || !((version = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version")) != null
                    && !version.isEmpty()
                    && (hwid = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.hwid")) != null
                    && !hwid.isEmpty() && hwid.equalsIgnoreCase("QM8009_1"))) {
                authServer = findTrustedServer(context, true)
                        .split(deobfuscateString(202, lookupTable[242], lookupTable[469]))[1];
            }
            server = authServer;
        } else {
            server = appServer;
        }
        // A null password is passed because no keystore exists yet. The client is closed after
        // authenticate, so this connection is never used for the session; doHandShake opens that
        // one.
        client.connect(server, null);
        Session session = client.authenticate(authentication);
        client.close();

        // save certificate into keystore
        FileOutputStream fos = context.openFileOutput(deobfuscateString(1991, lookupTable[1482], lookupTable[61]),
                Context.MODE_PRIVATE);
        // The hub id is the password for the store. doHandShake, loadCertificate, getPublicKey and
        // certificate renewal all open the file with the same password, so the file and the saved
        // vh id must always change together.
        session.getKeystore().store(fos, session.getHubId().toCharArray());
        fos.close();

        // Saved only after the keystore is written. isRegistered needs both the id and a valid
        // certificate, so an interrupted store leaves the hub unregistered.
        PersistenceUtil.setVhId(context, session.getHubId());
        VirtualHubPreferences.setMcdId(context, mcdId);
    }

    /**
     * Picks the session server with the same device test as doAuthentication, but it takes the
     * first half of the trusted entry. Example: on a device without the version property a stored
     * server is ignored, and index 0 of findTrustedServer's result is returned.
     */
    private static String getVhServerUrl(Context context) {
        String vhServer = PersistenceUtil.getVhServer(context, null);
        String version;
        String hwid;
        if (vhServer == null || vhServer.isEmpty()
                || !((version = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version")) != null
                && !version.isEmpty()
                && (hwid = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.hwid")) != null
                && !hwid.isEmpty() && hwid.equalsIgnoreCase("QM8009_1"))) {
            vhServer = findTrustedServer(context, false)
                    .split(deobfuscateString(202, lookupTable[242], lookupTable[469]))[0];
        }
        return vhServer;
    }

    /**
     * Returns the cached device id, deriving and caching it on first use. Devices with the version
     * property use DeviceUtils.getDeviceId, and others read a Settings.Secure value. A null result
     * is cached as null, so the next call derives it again, and doAuthentication rejects it.
     */
    static String getMcdId(Context context) {
        String mcdId = VirtualHubPreferences.getMcdId(context);
        if (mcdId == null) {
            String version = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
            if (version != null && !version.isEmpty()) {
                mcdId = DeviceUtils.getDeviceId(context);
            } else {
                mcdId = Settings.Secure.getString(context.getContentResolver(),
                        deobfuscateString(2064, lookupTable[363], lookupTable[79]));
            }
            VirtualHubPreferences.setMcdId(context, mcdId);
        }
        return mcdId;
    }

    /**
     * Lazily creates the manager once per instance, so onCreate and any later caller share the
     * same object.
     */
    protected ConfigManager getConfigManager(Context context) {
        if (configManager == null) {
            configManager = new ConfigManager(context);
        }
        return configManager;
    }

    /**
     * True only when the action equals the health action exactly, with case mattering. The alarm
     * from createHealthIntent carries that action.
     */
    protected boolean shouldUploadHubHealth(final String action) {
        boolean isUploadHealth = deobfuscateString(1273, lookupTable[106], lookupTable[7]).equals(action);
        if (isUploadHealth) {
            return true;
        }
        return false;
    }

    /**
     * Reads the flag from configManager, so it reflects the last stored config, including one
     * applied by dispatchResponse.
     */
    protected boolean isHubActive() {
        return configManager.isHubActive();
    }

    /**
     * Registration needs both a stored vh id and a certificate in the keystore that is valid at
     * this moment. An expired certificate therefore makes onStartCommand stop with AUTH_ERROR
     * until renewal or a new registration.
     */
    static boolean isRegistered(Context context) {
        if (PersistenceUtil.getVhId(context) == null) {
            return false;
        }
        PersistenceUtil.getVhId(context);
        return NetworkService.isCertificateValid(context);
    }

    /**
     * Cleans up in a set order: save the attempt count, interrupt the reader and writer, drop
     * queued work on both handlers and quit their threads, stop the DeviceManager on a thread of
     * its own, and finally set the poll alarm that will start the service again.
     */
    @Override
    public void onDestroy() {
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(1384, lookupTable[1482], -lookupTable[244]));
        super.onDestroy();

        // Saves the count that dispatchResponse may have reset, so the next instance's onCreate
        // continues from it.
        configManager.setNumberOfAttempts(NUMBER_OF_ATTEMPTS);

        // Only the static references are cleared here. A new handshake in a later instance starts
        // fresh threads because these fields are null.
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }

        if (writerThread != null) {
            writerThread.interrupt();
            writerThread = null;
        }

        // Removes every pending message and runnable, including unsent uploads and unfired
        // 15-second timeouts, before quitting the looper. A later send to the quit handler is not
        // delivered.
        serviceHandler.removeCallbacksAndMessages(null);
        serviceThread.quit();
        callbackHandler.removeCallbacksAndMessages(null);
        callbackThread.quit();

        // Runs off the main thread because stop and close may block, and onDestroy does not wait
        // for it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    DeviceManager deviceManager = new DeviceManager(
                            NetworkService.this.getApplicationContext());
                    deviceManager.stop();
                    deviceManager.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // The poll interval is in seconds. Example: 300 gives 300,000 ms, so the service is
        // started again about every five minutes. Any value under 30 s (for example 20, which
        // gives 20,000 ms) is only logged, and no alarm is set.
        long poll = configManager.getConfigPollInterval();
        Context context = getApplicationContext();
        long pollTime = poll * 1000L;
        if (pollTime < 30000L) {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    String.format(deobfuscateString(3196, lookupTable[9], lookupTable[1490]), poll, 30000L));
        } else {
            Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(2073, -lookupTable[374], lookupTable[106]) +
                            poll + deobfuscateString(443, lookupTable[57], lookupTable[94]));
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    deobfuscateString(3192, lookupTable[632], lookupTable[79]));
            // The intent matches the one built by start(Context), so the alarm restarts the
            // service as a plain start. Request code 0 with this action keeps it apart from the
            // health alarm, which uses code 0 with a different action.
            Intent intent = new Intent(deobfuscateString(417, -lookupTable[184], lookupTable[7]));
            intent.setClass(context, NetworkService.class);
            PendingIntent pendingIntent = PendingIntent.getService(context, 0,
                    intent, 0);
            // Cancelling first replaces an older repeating alarm for the same intent instead of
            // adding a second one.
            alarmManager.cancel(pendingIntent);
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + pollTime, pollTime, pendingIntent);
        }
        // Reset so a new instance created later in the same process will send its own handshake.
        handshakeRequested = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(647, lookupTable[57], -lookupTable[244]));
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(344, lookupTable[601], -lookupTable[244]));
        return null;
    }

    /**
     * True only when there is an active network and it reports connected. A null NetworkInfo, as
     * when no network exists, counts as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(deobfuscateString(1631, -lookupTable[691], lookupTable[7]));
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        Logger.d(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(2890, lookupTable[245], lookupTable[79]) + networkInfo);
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens the session over TLS using the stored keystore. It loads the private keystore file
     * with the vh id as password, names the client with that id, connects to getVhServerUrl, and
     * starts the handshake. It must run after a successful doAuthentication, because it needs the
     * saved vh id and keystore file.
     */
    protected void doHandShake() throws IOException, GeneralSecurityException {
        Logger.d(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(3169, lookupTable[245], lookupTable[106]));
        Context context = getApplicationContext();
        String vhId = PersistenceUtil.getVhId(context);
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new FileInputStream(context.getFileStreamPath(
                deobfuscateString(1991, lookupTable[1482], lookupTable[61]))), vhId.toCharArray());
        client.setKeyStore(keyStore);
        client.setClientName(vhId);
        // The vh id is also passed as the key password for the client connection, the same value
        // used to store the keystore.
        client.connect(getVhServerUrl(context), vhId.toCharArray());
        client.initHandshake();
        Logger.d(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(399, lookupTable[7], lookupTable[11]));
    }

    /**
     * Queues message 2 once per instance. Later calls from onStartCommand or case 1 return early,
     * so the session is not opened twice and reader and writer threads are not started twice by
     * this instance.
     */
    private void requestHandshake() {
        if (handshakeRequested) {
            return;
        }
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(2266, lookupTable[564], lookupTable[1490]));
        handshakeRequested = true;
        Message msg = serviceHandler.obtainMessage();
        msg.what = 2;
        serviceHandler.sendMessage(msg);
    }

    /**
     * reason goes through arg1 as an int. Case 7 maps it back and uses OTHER for any value
     * UploadReason.fromValue does not know.
     */
    private void sendHealthUpload(UploadReason reason) {
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(1816, lookupTable[30], lookupTable[1490]));
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = reason.getValue();
        msg.what = 7;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Queues what 3, which ServiceHandler handles by uploading stored readings through
     * DataUploader once the handshake has succeeded.
     */
    private void sendAckError() {
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(2106, lookupTable[857], lookupTable[1490]));
        Message msg = serviceHandler.obtainMessage();
        msg.what = 3;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Queues what 4, which ServiceHandler handles by uploading stored command responses once the
     * handshake has succeeded.
     */
    private void sendInactiveSession() {
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(3133, -lookupTable[2878], lookupTable[1490]));
        Message msg = serviceHandler.obtainMessage();
        msg.what = 4;
        serviceHandler.sendMessage(msg);
    }

    /**
     * Passes the server message id in arg1 and the LogRequest in obj. Case 6 hands the id to
     * DiagnosticService with the converted time range.
     */
    private void requestLogs(Message2 message) {
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(349, lookupTable[857], lookupTable[1490]));
        Message msg = serviceHandler.obtainMessage();
        msg.what = 6;
        msg.arg1 = message.getId();
        msg.obj = message.getLogRequest();
        serviceHandler.sendMessage(msg);
    }

    /**
     * Uses the default zone's offset at the current instant, so daylight saving time is included.
     * Example: UTC+05:30 is 19,800,000 ms, and dividing by 60,000 gives 330. Integer division
     * truncates toward zero, but real offsets are whole minutes.
     */
    public static int getGmtOffsetInMinutes() {
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(new Date().getTime());
        return offset / 60000;
    }

    /**
     * Entry point for every outgoing message. It returns false at once, after telling the listener
     * NO_NETWORK, when the instance is not active, and otherwise returns whether the queue
     * accepted the message. The listener must not be null on the inactive path, because it is
     * called there without a check.
     */
    public boolean queueMessage(final Message2 message, final DeviceInterface listener) {
        // if the NetworkService is no longer running, fail immediately
        if (!serviceActive) {
            Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(1515, lookupTable[332], lookupTable[332]));
            listener.onFailure(NO_NETWORK, deobfuscateString(373, -lookupTable[184], lookupTable[57]));
            ConnectivityChangeReceiver.enable(this);
            return false;
        }
        // ACK, NACK and certificate-renewal responses get no timeout, so their formatter holds
        // null. Every other type expects a reply and gets one.
        Runnable timeout = null;
        MessageType2 messageType2 = message.getMessageType();
        if (messageType2 != MessageType2.ACK && messageType2 != MessageType2.NACK
                && messageType2 != MessageType2.CERTIFICATE_RENEWAL_RESPONSE) {
            // Posted on callbackHandler 15 s after queueing. If dispatchResponse has not removed
            // it by then, the listener gets TIMED_OUT with a built message, and the pending entry
            // for the id is removed, so a later reply for the id is treated as a server request.
            timeout = new Runnable() {
                // Per-message delta table. The runnable derives the message length, first value
                // and start index from encoded[17], and then takes each next byte as the previous
                // byte minus the next table entry.
                private static final byte[] encoded = {55, 87, 18, -31, -23, -15, -3, 8, -3, 7, 75, -82, 13, -12, -4,
                        16, -14, -1, 84, -84, 11, -4, 8, 1, 68, -79, -6, 1};

                @Override
                public void run() {
                    if (listener != null) {
                        DeviceInterface callback = listener;
                        // decode the timeout message
                        byte seed = encoded[17];
                        int start;
                        int doubled = start = seed + 1;
                        int index = seed;
                        int length = 2 * doubled;
                        length += 25;
                        int value = 78 - 2 * start;
                        byte[] table = encoded;
                        index += 4;
                        int position = -1;
                        byte[] bytes = new byte[length];
                        length--;
                        int previous = 0;
                        int delta = 0;
                        int write;
                        if (table == null) {
                            previous = value;
                            delta = index;
                            write = 0;
                        } else {
                            write = 1;
                        }
                        while (true) {
                            if (write != 0) {
                                position++;
                                bytes[position] = (byte) value;
                                if (position == length) {
                                    callback.onFailure(TIMED_OUT, new String(bytes, 0));
                                    break;
                                }
                                previous = value;
                                index++;
                                delta = table[index];
                                write = 0;
                            } else {
                                value = previous - delta;
                                write = 1;
                            }
                        }
                    }
                    // The remove autoboxes the int id, matching the Integer keys that
                    // dispatchResponse looks up, so both paths find the same entry.
                    synchronized (pendingRequests) {
                        pendingRequests.remove(message.getId());
                    }
                }
            };
            callbackHandler.postDelayed(timeout, 15000L);
        }
        // The formatter carries the message, the listener (store) and the timeout, so
        // dispatchResponse or failPendingRequests can reach all three by id later.
        ObservationFormatter formatter = new ObservationFormatter(this, message, listener, timeout);
        return pendingMessages.offer(formatter);
    }

    /**
     * Schedules the health alarm so the first upload falls one interval after the last recorded
     * upload. Example: an interval of 3,600 s with the last upload 20 minutes ago gives a delay of
     * 40 minutes, then a repeat about every hour. With no recorded upload, or one older than the
     * interval, the delay is 0. Intervals under 30 s are refused.
     */
    static void scheduleHealthUpload(Context context, long interval) {
        final long pollTime = interval * 1000L;
        if (pollTime < 30000L) {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    String.format(deobfuscateString(1395, lookupTable[20], lookupTable[1490]), interval, 30000L));
            return;
        }
        // The last upload time is wall-clock time saved by case 7. Only the difference from now is
        // used, so mixing it with elapsedRealtime below is consistent.
        final long pollTimeExtended = PersistenceUtil.getLastHubHealthUploadTime(context) +
                pollTime;
        long currentTime = System.currentTimeMillis();
        long delay = 0;
        if (pollTimeExtended > currentTime) {
            delay = pollTimeExtended - currentTime;
        }
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(deobfuscateString(3192, lookupTable[632], lookupTable[79]));
        PendingIntent pendingIntent = createHealthIntent(context);
        // Cancel before set, so a new interval replaces the old alarm. Both use the same
        // PendingIntent from createHealthIntent.
        alarmManager.cancel(pendingIntent);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay, pollTime, pendingIntent);
    }

    /**
     * Cancels the health alarm by rebuilding the same PendingIntent. Equal action, class and
     * request code identify the same alarm.
     */
    static void cancelHealthUpload(Context context) {
        int key = keySeed | 0x36a;
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(key, key & 0x39, lookupTable[7]));
        AlarmManager alarmManager = (AlarmManager)
                context.getSystemService(deobfuscateString(3192, lookupTable[632], lookupTable[79]));
        PendingIntent pendingIntent = createHealthIntent(context);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Request code 0 with the health action. onStartCommand recognises that action in
     * shouldUploadHubHealth.
     */
    private static PendingIntent createHealthIntent(Context context) {
        Intent intent = new Intent(deobfuscateString(1273, lookupTable[106], lookupTable[7]));
        intent.setClass(context, NetworkService.class);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * Called for each message posted with what 16 to the callback thread. A reply whose id is in
     * pendingRequests completes that request. Anything else is a server-initiated message: it is
     * acknowledged and handled by type, NACKed when the type is unknown, or only logged when it is
     * an ACK or NACK with an unknown id.
     */
    final void dispatchResponse(Message2 response) {
        int id = response.getId();
        ObservationFormatter sender =
                (ObservationFormatter) pendingRequests.remove(Integer.valueOf(id));
        if (sender != null) {
            Logger.d(Thread.currentThread().getName(),
                    deobfuscateString(1051, -lookupTable[374], lookupTable[255]) + id);
            // Cancels the 15-second timeout so the listener hears about this id only once.
            callbackHandler.removeCallbacks(sender.timeout);
            if (sender.store != null) {
                // Only ACK counts as success. NACK or any other reply type reports ACK_ERROR to
                // the listener. A null store leaves the reply silently consumed.
                if (response.getMessageType() == MessageType2.ACK) {
                    // A delivered message ends the run of failures the retry limit counts.
                    NUMBER_OF_ATTEMPTS = 0;
                    sender.store.onSuccess();
                } else {
                    sender.store.onFailure(ACK_ERROR, deobfuscateString(1489, -lookupTable[184], lookupTable[106]));
                }
            }
        } else {
            MessageType2 type = response.getMessageType();
            if (type == MessageType2.CONFIG) {
                // The ACK is queued before the config is applied, so a failure inside applyConfig
                // does not stop the server from hearing the message arrived.
                new AckTask(response, getApplicationContext(), this).send();
                Context context = getApplicationContext();
                Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                        deobfuscateString(859, lookupTable[14], lookupTable[601]));
                Config config = response.getConfig();
                configManager.applyConfig(config, new DeviceManager(context));
            } else if (type == MessageType2.HEALTH_INFO_REQUEST) {
                new AckTask(response, getApplicationContext(), this).send();
                sendHealthUpload(UploadReason.SERVER_REQUEST);
            } else if (type == MessageType2.LOG_REQUEST) {
                new AckTask(response, getApplicationContext(), this).send();
                requestLogs(response);
            } else if (type == MessageType2.CERTIFICATE_RENEWAL) {
                Context context = getApplicationContext();
                Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                        deobfuscateString(3023, lookupTable[564], lookupTable[564] & 0xf2));
                CertificateRenewal certificateRenewal = response.getCertificateRenewal();
                String vhId = PersistenceUtil.getVhId(context);

                boolean status = false;
                String message = "";
                try {
                    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    keyStore.load(new FileInputStream(context.getFileStreamPath(
                                    deobfuscateString(1991, lookupTable[1482], lookupTable[61]))),
                            vhId.toCharArray());

                    // Loads the renewal into the keystore opened with the current vh id. The same
                    // id is the password when the store is written back.
                    ProtobufClient.loadClientKey(keyStore, vhId, certificateRenewal);

                    FileOutputStream fos = context.openFileOutput(
                            deobfuscateString(847, lookupTable[54], lookupTable[61]), Context.MODE_PRIVATE);
                    keyStore.store(fos, vhId.toCharArray());
                    fos.close();
                    // rename certificate
                    File dir = getFilesDir();
                    File from = new File(dir, deobfuscateString(847, lookupTable[54], lookupTable[61]));
                    File to = new File(dir, deobfuscateString(1991, lookupTable[1482], lookupTable[61]));
                    // status reflects only the rename. A failed rename without an exception
                    // reports false with an empty message.
                    status = from.renameTo(to);
                    ActivationService.hubStopped = false;
                    // Reschedules activation with a fresh ConfigManager once the new keystore is
                    // in place, and clears the stopped flag first so the schedule is not skipped.
                    ActivationService.schedule(context, new ConfigManager(context));
                } catch (Exception e) {
                    String error = deobfuscateString(3272, -lookupTable[464], lookupTable[860]) + e.getMessage();
                    Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]), error, e);
                    message = error;
                }
                // Sent on both success and failure, with the caught exception's text as message
                // when loading or storing failed.
                new CertificateRenewalTask(context, NetworkService.this,
                        response.getId(), status, message).send();
            } else if (type == MessageType2.ACK || type == MessageType2.NACK) {
                // An ACK or NACK that matches no pending request, for example one that arrives
                // after its 15-second timeout, is only logged. It is never acknowledged, so
                // acknowledgements do not loop.
                Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                        deobfuscateString(875, lookupTable[167], lookupTable[368]) + response.getId());
            } else {
                // Only COMMAND has a handler. The message is acknowledged before the handler runs,
                // and any other type is NACKed as OTHER.
                ServerMessageHandler handler = commandHandlers.get(type);
                if (handler == null) {
                    Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                            deobfuscateString(1307, lookupTable[30], lookupTable[609]) + response.getMessageType());
                    new NackMessage(getApplicationContext(), response, NackType.OTHER, this).send();
                } else {
                    new AckTask(response, getApplicationContext(), this).send();
                    handler.handleMessage(getApplicationContext(), response);
                }
            }
        }
    }

    /**
     * Starts with the same action the poll alarm uses, which onStartCommand handles as a plain
     * start: handshake, then readings and command responses. synchronized locks the class, so
     * concurrent static start and stop calls run one at a time.
     */
    public synchronized static void start(Context context) {
        Intent intent = new Intent(deobfuscateString(417, -lookupTable[184], lookupTable[7]));
        intent.setClass(context, NetworkService.class);
        context.startService(intent);
    }

    /**
     * The caller picks the action. An action onStartCommand does not recognise behaves like a
     * plain start.
     */
    public synchronized static void start(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setClass(context, NetworkService.class);
        context.startService(intent);
    }

    /**
     * Starts with the action that makes the service upload the diagnostic events whose logs are
     * collected (message 8). DiagnosticService calls it once logs are attached.
     */
    public static void uploadDiagnosticEvents(Context context) {
        start(context, deobfuscateString(2647, lookupTable[1739], lookupTable[7]));
    }

    /**
     * The bundle is attached under the key onStartCommand reads for the device-connect action. A
     * null bundle is simply left out.
     */
    public synchronized static void start(Context context, String action, Bundle bift) {
        Intent intent = new Intent(action);
        intent.setClass(context, NetworkService.class);
        if (bift != null) {
            intent.putExtra(deobfuscateString(2974, lookupTable[2306], lookupTable[7]), bift);
        }
        context.startService(intent);
    }

    /**
     * Asks the given context to stop the service. The stopService override below runs only when
     * the call is made on this service object itself. Otherwise the service goes straight to
     * onDestroy without stopWithReason.
     */
    public synchronized static void stop(Context context) {
        context.stopService(new Intent(context, NetworkService.class));
    }

    /**
     * Stops through stopWithReason instead of the inherited method, and always returns true.
     * Without the extra, the reason defaults to SERVER_BUSY.
     */
    @Override
    public boolean stopService(Intent name) {
        // The reason travels as an int extra on the given intent. stopWithReason then follows the
        // same path as an internal stop, including the retry-alarm logic.
        int reason = name.getIntExtra(deobfuscateString(907, lookupTable[245], lookupTable[106] - 1), SERVER_BUSY);
        stopWithReason(reason);
        return true;
    }

    /**
     * The single stop path. It clears serviceActive first, so handler messages already queued are
     * dropped and new queueMessage calls fail fast. It then reports the reason to every pending
     * listener, updates the retry alarm, and calls stopSelf, which leads to onDestroy.
     */
    void stopWithReason(int reason) {
        serviceActive = false;
        // Runs before stopSelf so listeners hear the real reason. Otherwise onDestroy would only
        // drop their timeouts, and they would never get a result.
        failPendingRequests(reason);
        logQueueSize();
        processStopReason(reason);
        Logger.i(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                String.format(deobfuscateString(535, -lookupTable[13], lookupTable[7]), reason));
        stopSelf();
    }

    /**
     * Only READ_ERROR and HANDSHAKE_FAILED keep the failure clock running. Example: a first
     * failure stores now and arms a 30-minute (1,800,000 ms) retry. A failure 10 minutes later
     * arms 20 minutes, only if no alarm is pending. A failure 30 or more minutes after the first
     * re-arms a full 30 minutes and broadcasts that server communication is down.
     */
    protected void processStopReason(int reason) {
        if (reason == READ_ERROR || reason == HANDSHAKE_FAILED) {
            long failureTimeStamp = PersistenceUtil.getServerCommunicationFailureTimeStamp(
                    getApplicationContext());
            long currentTimeStamp = System.currentTimeMillis();
            if (failureTimeStamp > 0) {
                // The stored timestamp is the first failure of the run and is not moved here, so
                // from now on every such failure re-arms 30 minutes and broadcasts false until a
                // different stop reason clears it.
                if (currentTimeStamp - failureTimeStamp >= 1800000) {
                    cancelServerRetry(getApplicationContext());
                    scheduleServerRetry(getApplicationContext(), 1800000);
                    BroadcastNotifier.broadcastServerCommStatus(getApplicationContext(), false);
                } else {
                    // Example: the first failure was 600,000 ms ago, so 1,800,000 − 600,000 =
                    // 1,200,000 ms, and the retry fires 30 minutes after that first failure.
                    long duration = 1800000 - (currentTimeStamp - failureTimeStamp);
                    if (!sServerCommAlarmSet) {
                        scheduleServerRetry(getApplicationContext(), duration);
                    }
                }
            } else {
                PersistenceUtil.setServerCommunicationFailureTimeStamp(
                        getApplicationContext(), currentTimeStamp);
                if (!sServerCommAlarmSet) {
                    scheduleServerRetry(getApplicationContext(), 1800000);
                }
            }

        } else {
            // Any other reason, including NO_NETWORK, AUTH_ERROR and TIMED_OUT, ends the failure
            // run: the alarm is cancelled, the timestamp is reset to 0, and a broadcast reports
            // communication as up.
            cancelServerRetry(getApplicationContext());
            PersistenceUtil.setServerCommunicationFailureTimeStamp(getApplicationContext(), 0);
            BroadcastNotifier.broadcastServerCommStatus(getApplicationContext(), true);
        }
    }

    /**
     * Cancels the alarm whose PendingIntent equals createPendingIntent's and clears the in-memory
     * flag. With a null context it only logs, and the flag keeps its value.
     */
    private void cancelServerRetry(Context context) {
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    deobfuscateString(3192, lookupTable[632], lookupTable[79]));
            PendingIntent pendingIntent = createPendingIntent(context);
            alarmManager.cancel(pendingIntent);
            sServerCommAlarmSet = false;
        } else {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(2480, lookupTable[31], lookupTable[1756]));
        }
    }

    /**
     * Arms a one-shot retry duration ms from now on the elapsed clock, so wall-clock changes do
     * not move it. From KitKat on setExact is used, because plain set may be batched there. The
     * flag is set so processStopReason does not push the alarm back.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void scheduleServerRetry(Context context, long duration) {
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(
                    deobfuscateString(3192, lookupTable[632], lookupTable[79]));
            PendingIntent pendingIntent = createPendingIntent(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + duration, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + duration, pendingIntent);
            }
            sServerCommAlarmSet = true;
        } else {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(1735, -lookupTable[393], lookupTable[1756]));
        }
    }

    /**
     * Request code 1 and no action. When it fires, onStartCommand sees a null action and takes the
     * plain-start path. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same
     * identity, and that identity is also how cancelServerRetry finds it.
     */
    protected PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, NetworkService.class);
        return PendingIntent.getService(context, 1,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void logQueueSize() {
        Logger.v(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(618, -lookupTable[464], lookupTable[7]) + pendingMessages.size());
    }

    /**
     * Reports the stop reason with an empty text to the listener of every request still in
     * pendingRequests. The entries stay in the table, and their timeouts stay posted until
     * onDestroy removes them.
     */
    private void failPendingRequests(int reason) {
        Logger.d(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                deobfuscateString(587, -lookupTable[374], lookupTable[7]) + pendingRequests.size());
        Set set = pendingRequests.keySet();
        Iterator i = set.iterator();
        while (i.hasNext()) {
            int key = (Integer) i.next();
            ObservationFormatter formatter =
                    (ObservationFormatter) pendingRequests.get(key);
            Logger.d(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(1478, -lookupTable[691], lookupTable[94]) + key
                            + deobfuscateString(535, lookupTable[368], lookupTable[94])
                            + formatter.sink.getMessageType());
            formatter.store.onFailure(reason, "");
        }
    }

    /**
     * Opens the keystore with the vh id and returns the public key of the certificate stored under
     * a fixed alias. Without a vh id it throws a RuntimeException, and loading errors propagate to
     * the caller.
     */
    public static PublicKey getPublicKey(Context context) throws Exception {
        String vhId = PersistenceUtil.getVhId(context);
        if (vhId == null) {
            throw new RuntimeException(deobfuscateString(2234, lookupTable[167], -lookupTable[374]));
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(new FileInputStream(context.getFileStreamPath(
                deobfuscateString(1991, lookupTable[1482], lookupTable[61]))), vhId.toCharArray());
        Certificate certificate = keyStore.getCertificate(
                deobfuscateString(2226, lookupTable[1482], lookupTable[242]));
        return certificate.getPublicKey();
    }

    /**
     * False when no certificate can be loaded, when it is not an X.509 certificate, or when
     * checkValidity throws because the current time lies outside its validity period. True only
     * for an X.509 certificate valid now.
     */
    public static boolean isCertificateValid(Context context) {
        Certificate certificate = loadCertificate(context);
        if (certificate == null) {
            return false;
        }
        try {
            if (certificate instanceof X509Certificate) {
                ((X509Certificate) certificate).checkValidity();
                return true;
            }
        } catch (Exception e) {
            Logger.w(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(lookupTable[332], lookupTable[1461], lookupTable[7]), e);
        }
        return false;
    }

    /**
     * Returns the notAfter date of the stored X.509 certificate, or null when none can be loaded
     * or it is of another type.
     */
    static Date getCertificateExpiry(Context context) {
        PersistenceUtil.getVhId(context);
        Certificate certificate = loadCertificate(context);
        if (certificate instanceof X509Certificate) {
            return ((X509Certificate) certificate).getNotAfter();
        }
        return null;
    }

    /**
     * Returns null when no vh id is stored or when the keystore cannot be opened or read. Errors
     * are printed and not thrown, so callers only need to check for null.
     */
    private static Certificate loadCertificate(Context context) {
        String vhId = PersistenceUtil.getVhId(context);
        if (vhId == null) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(new FileInputStream(context.getFileStreamPath(
                    deobfuscateString(1991, lookupTable[1482], lookupTable[61]))), vhId.toCharArray());
            return keyStore.getCertificate(deobfuscateString(1811, lookupTable[601], lookupTable[7]));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the server pair. It reads an id property from the environment loaded for the given
     * side, hashes each known entry, and returns the first entry whose hex digest equals the id
     * ignoring case. When nothing matches, or anything throws (a null id included), it returns the
     * fixed default entry, so callers can always split the result.
     */
    private static String findTrustedServer(Context context, boolean isDeviceServer) {
        String trustedHash = deobfuscateString(1129, lookupTable[147], lookupTable[242]);
        try {
            String eid = VirtualHub.loadEnvironment(context, isDeviceServer)
                    .getProperty(deobfuscateString(2104, lookupTable[255], -lookupTable[383]));
            String owner;
            for (String id : trustedHashes) {
                // digestHex returns null when hashing fails, and equalsIgnoreCase(null) is false,
                // so such an entry simply never matches.
                if (eid.equalsIgnoreCase(digestHex(id))) {
                    owner = id;
                    return owner;
                }
            }
            owner = deobfuscateString(1129, lookupTable[147], lookupTable[242]);
            return owner;
        } catch (Exception e) {
            // Ignore
        }
        return trustedHash;
    }

    /**
     * Hex-encodes the digest of value's bytes in a named charset. Both checked exceptions are
     * logged, and null is returned instead of throwing.
     */
    private static String digestHex(String value) {
        try {
            return ConversionUtil.bytesToHex(MessageDigest.getInstance(
                    deobfuscateString(3186, -lookupTable[244], lookupTable[106]))
                    .digest(value.getBytes(deobfuscateString(2130, lookupTable[632], lookupTable[167]))));
        } catch (NoSuchAlgorithmException e) {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(232, lookupTable[469], lookupTable[368]), e);
        } catch (UnsupportedEncodingException e) {
            Logger.e(deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                    deobfuscateString(232, lookupTable[469], lookupTable[368]), e);
        }
        return null;
    }

    // Decodes a string from the lookup table
    private static String deobfuscateString(int index, int length, int value) {
        // Builds each text constant of the class from lookupTable. The first byte is value + 32,
        // the result has 86 − length bytes, and deltas are read starting at index + 4. Byte k
        // equals the first byte plus the sum of the first k deltas, cast to a byte, and the legacy
        // String constructor with hibyte 0 maps each byte b to char b & 0xFF. length must be below
        // 86, or the array is empty or negative and building fails.
        int count = 0;
        byte[] table = lookupTable;
        value += 32;
        int size = 86 - length;
        index += 4;
        byte[] bytes = new byte[size];
        int previous = 0;
        int delta = 0;
        int write;
        if (table == null) {
            previous = index;
            delta = value;
            write = 0;
        } else {
            write = 1;
        }
        // Alternates between writing the current byte and adding the next delta. A delta read
        // after the last byte is written is never used, because the loop returns as soon as count
        // reaches size.
        while (true) {
            if (write != 0) {
                bytes[count++] = (byte) value;
                if (count == size) {
                    return new String(bytes, 0);
                }
                previous = value;
                delta = table[index];
                write = 0;
                continue;
            }
            index++;
            value = previous + delta;
            write = 1;
        }
    }

    /**
     * Runs connection work on serviceThread. Message 1 registers and message 2 opens the session.
     * Messages 3 to 9 upload only after a successful message 2 has set ready, and are silently
     * skipped before that. Every message is dropped while the owning service is inactive.
     */
    final class ServiceHandler extends Handler {

        /**
         * Set only when the handshake in case 2 succeeds, and never cleared. A new handler is
         * created with each service instance, so each instance needs its own handshake.
         */
        private boolean ready = false;
        /**
         * The uploader and callback objects are created lazily on first use and then reused for
         * the life of this handler, so repeated messages share their state.
         */
        private DataUploader dataUploader = null;
        private EventUploadCallback healthCallback = null;
        private DiagnosticEventUploader diagnosticEventUploader = null;
        /**
         * The outer instance, held so code running on the handler thread can call its package and
         * protected methods.
         */
        private NetworkService service;
        /**
         * Delta table for the handler's own string builder, which also reads some entries of this
         * table as its call arguments.
         */
        private static final byte[] messageTable = {78, 79, 34, 110, 34, -9, -72, 52, 26, -5, 2, -15, 2, 51, -2,
                -13, -4, 8, 5, -12, -7, -3, 18, -12, 4, -8, -72, 17, 59, -10, 14, -85, 66, 11, 2, -14, -56, -1, -1, 11,
                -3, -64, 66, -15, 8, -63, 71, -15, -59, 68, -15, 12, 3, -14, -7, 1, -56, 63, -10, 14, 2, -9, 2, -8, -62,
                54, 18, -5, -3, -18, -52, 39, -15, -6, 27, -13, -15, 12, 3, -18, 12, 12, -11, -4, -7, -1, -1, 83, -8, 4,
                1, -6, -1, -2, 2, 1, -16, -2, -69, 76, -9, 13, -1, -19, 5, -3, -69, -1, -1, 50, -22, 1, 10, 3, -12, 5,
                -2, -79, 78, -13, -1, 17, -4, -14, -2, -69, 67, 16, -4, -10, 4, -8, -72, 72, 4, -6, 10, -12, -9, 10, -4,
                16, -26, 18, -12, 5, -2, -67, -13, 64, 0, 12, 2, 1, -12, 4, -8, -58, -1, -1, 11, -3, -64, 66, -15, 8,
                -63, 71, -15, -59, 68, -15, 12, 3, -14, -7, 1, -56, 63, -10, 14, 2, -9, 2, -8, -62, 54, 18, -5, -3, -18,
                -52, 18, 19, -2, -13, 22, -13, -15, 12, 3, -18, 12, 12, -11, -4, -7, 11, -3, -64, 66, -15, 8, -63, 71,
                -15, -59, 68, -15, 12, 3, -14, -7, 1, -56, 63, -10, 14, 2, -9, 2, -8, -62, 54, 18, -5, -3, -18, -52, 18,
                19, -2, -13, 22, -29, 11, -12, 0, 11, -3, -64, 66, -15, 8, -63, 71, -15, -59, 68, -15, 12, 3, -14, -7,
                1, -56, 63, -10, 14, 2, -9, 2, -8, -62, 54, 18, -5, -3, -18, -52, 22, 18, -5, -3, -18, 29, -13, -15, 8,
                4, -5, 2, 12, -23, -6, -6, -5, 2, -15, 2, 4, 4, -8, -72, 75, 2, -9, 11, 22, 14, 2, -9, 2, -8, -25, 17,
                12, 3, -14, -7, 1, 22, 14, 2, -9, 2, -8, -76, 82, -15, 12, 3, -14, -7, 1, -70, 86, -23, 17, -84, 82, 0,
                -6, 0, -1, -12, -2, -57, -13, 77, 0, 4, -85, 79, 1, -4, -13, 1, 13, -1, -11, 4, -8, -72, 81, -14, 11, 3,
                -17, 13, 0, -85, 72, -6, -69, 11, -3, -64, 66, -15, 8, -63, 71, -15, -59, 68, -15, 12, 3, -14, -7, 1,
                -56, 63, -10, 14, 2, -9, 2, -8, -62, 54, 18, -5, -3, -18, -52, 18, 14, -1, 14, -23, -6, -15, 8, -11, 4,
                4, -8, -72, 66, 11, -3, -1, -13, 12, -11, -69, 81, -14, 13, -4, -2, -2, 4, -15, -1, -1, 36, 26, 7, 2,
                -8, -2, -69, 64, 19, -2, -13, -4, 8, 5, -12, -7, -3, 18, -12, 5, -2, -78, -1, -1, 11, 2, -14, -70, 64,
                19, -2, -13, -4, 8, 5, -12, -7, -3, 18, -16, -2, -69, 82, 1, -19, -1, 1, 13, -1, -14, 14, -10, -1, 12,
                -6, -5, 2, -15, 2, 4, 4, -8, -72, 71, -4, -5, 10, 7, -13, -73, 72, 4, -9, 8};
        private static final int keySeed = 60;

        public ServiceHandler(Looper looper) {
            super(looper);
            this.service = NetworkService.this;
        }

        /**
         * serviceActive is read here on the handler thread, so a stop that happens while messages
         * wait in the queue turns them into no-ops.
         */
        @Override
        public void handleMessage(Message msg) {
            if (!serviceActive) {
                Logger.w(deobfuscateString(41, 184, messageTable[71]),
                        deobfuscateString(messageTable[150], messageTable[150] | 0xab, messageTable[71]) + msg.what);
                return;
            }
            switch (msg.what) {
                // Registers the hub. On success it saves both server addresses from the bundle,
                // schedules activation, and queues the handshake and the reading and
                // command-response uploads behind this message. On any exception it stops with
                // AUTH_ERROR. Either way the result (0 or FAILURE) is broadcast after the attempt.
                case 1: {
                    Logger.logVhVersion();
                    int startKey = keySeed & 0x5f;
                    Logger.i(Thread.currentThread().getName(),
                            deobfuscateString(startKey, startKey | 0x1c3, messageTable[7]));
                    int authResult;
                    try {
                        Bundle extras = msg.getData();
                        String appServer = extras.getString(deobfuscateString(messageTable[440], 332, messageTable[22]));
                        String vhCongServer = extras.getString(deobfuscateString(messageTable[17], 453, messageTable[22]));
                        String appId = extras.getString(deobfuscateString(messageTable[127],
                                messageTable[127] | 0x65, messageTable[22]));
                        String authCode = extras.getString(deobfuscateString(messageTable[101],
                                messageTable[101] | 0x110, messageTable[22]));
                        // doAuthentication blocks on the network and throws
                        // IllegalArgumentException for a missing app id, auth code or device id.
                        // Every failure ends in the catch below.
                        service.doAuthentication(service.getApplicationContext(), appServer, appId,
                                authCode);
                        authResult = 0;
                        int doneKey = keySeed & 0x5a;
                        Logger.i(Thread.currentThread().getName(),
                                deobfuscateString(doneKey, doneKey | 6, messageTable[22]));
                        // The values from the intent are stored even when null. doAuthentication
                        // and getVhServerUrl use stored servers only on QM8009_1 devices.
                        PersistenceUtil.setAuthServer(service.getApplicationContext(), appServer);
                        PersistenceUtil.setVhServer(service.getApplicationContext(), vhCongServer);

                        // The stopped flag is cleared before scheduling so the schedule is not
                        // skipped.
                        ActivationService.hubStopped = false;
                        ConfigManager cm = new ConfigManager(service.getApplicationContext());
                        ActivationService.schedule(service.getApplicationContext(), cm);
                        // Queued after this message, so they run once it returns. serviceActive is
                        // still true on success, so they are processed.
                        service.requestHandshake();
                        service.sendAckError();
                        service.sendInactiveSession();
                    } catch (Exception e) {
                        // Stopping sets serviceActive false, so nothing queued earlier on this
                        // handler runs afterwards.
                        Logger.e(deobfuscateString(41, 184, messageTable[71]),
                                deobfuscateString(keySeed & 0x5f, -messageTable[36], -messageTable[339]), e);
                        authResult = FAILURE;
                        service.stopWithReason(AUTH_ERROR);
                    }
                    BroadcastNotifier.broadcastAuthResult(service.getApplicationContext(), authResult);
                    return;
                }
                // Opens the session and marks the handler ready. It starts the reader and writer
                // threads unless static references from an earlier instance are still set, and
                // then asks the server for config. A failure stops with HANDSHAKE_FAILED, which
                // starts or continues the 30-minute retry run in processStopReason.
                case 2: {
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    try {
                        msg.getData();
                        service.doHandShake();
                        ready = true;
                        // Checked separately for each thread, so a missing one is started without
                        // starting a second copy of the other.
                        if (NetworkService.readerThread == null) {
                            Logger.d(NetworkService.deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                                    NetworkService.deobfuscateString(2688, lookupTable[857], lookupTable[255]));
                            readerThread = new Thread(new AuthRunnable(this.service),
                                    NetworkService.deobfuscateString(2288, lookupTable[79], lookupTable[332]));
                            readerThread.start();
                        }

                        if (NetworkService.writerThread == null) {
                            Logger.d(NetworkService.deobfuscateString(1798, lookupTable[11], lookupTable[332]),
                                    NetworkService.deobfuscateString(320, lookupTable[857], lookupTable[255]));
                            writerThread = new Thread(new StatusRunnable(this.service),
                                    NetworkService.deobfuscateString(3045, lookupTable[79], lookupTable[332]));
                            writerThread.start();
                        }
                        // Sent only after both threads exist, so the CONFIG reply has a reader to
                        // receive it.
                        new ConfigRequest(service.getApplicationContext(), service).send();
                        return;
                    } catch (Exception e) {
                        int errorKey = messageTable[52] | 0x17c;
                        Logger.e(deobfuscateString(41, 184, messageTable[71]),
                                deobfuscateString(messageTable[52], errorKey, errorKey & 0xb0), e);
                        e.printStackTrace();
                        service.stopWithReason(HANDSHAKE_FAILED);
                        return;
                    }
                }
                // Cases 3 to 9 share one pattern: they run only when ready, and otherwise break
                // out with nothing logged, so a message sent before a successful handshake is lost
                // rather than retried.
                case 3:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        if (dataUploader == null) {
                            dataUploader = new DataUploader();
                        }
                        dataUploader.uploadReadings(service.getApplicationContext(), this.service);
                        return;
                    }
                    break;
                case 4:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        CommandResponseUploader.getInstance().uploadResponses(service.getApplicationContext(),
                                this.service);
                        return;
                    }
                    break;
                case 5:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        Logger.i(Thread.currentThread().getName(),
                                deobfuscateString(31, messageTable[1], messageTable[10]));
                        // obj must hold a CommandResponseTask. No code in this class queues
                        // message 5.
                        CommandResponseTask task = (CommandResponseTask) msg.obj;
                        task.send();
                        return;
                    }
                    break;
                // Converts the server's start and end, in seconds, to milliseconds. Example: start
                // 1,000 gives 1,000,000 ms. If either is positive, the request is time-based;
                // otherwise both stay −1 and all logs are requested. arg1 carries the server
                // message id from requestLogs.
                case 6:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        Logger.i(Thread.currentThread().getName(), deobfuscateString(41, 197, messageTable[150]));
                        Logger.logVhVersion();
                        LogRequest logRequest = (LogRequest) msg.obj;
                        DiagnosticEventType eventType = DiagnosticEventType.ALL_LOGS_REQ;
                        long logStartTime = -1L;
                        long logEndTime = -1L;
                        if (logRequest != null && logRequest.getStart() != null &&
                                logRequest.getStart() > 0) {
                            logStartTime = logRequest.getStart() * 1000L;
                        }
                        if (logRequest != null && logRequest.getEnd() != null &&
                                logRequest.getEnd() > 0) {
                            logEndTime = logRequest.getEnd() * 1000L;
                        }
                        if (logStartTime > 0 || logEndTime > 0) {
                            eventType = DiagnosticEventType.TIME_BASED_LOGS_REQ;
                        }
                        DiagnosticService.addDiagnosticRequest(service.getApplicationContext(), eventType,
                                deobfuscateString(45, 488, 41), logStartTime, logEndTime, msg.arg1);
                        return;
                    }
                    break;
                case 7:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        Logger.i(Thread.currentThread().getName(),
                                deobfuscateString(messageTable[2], messageTable[150], messageTable[150]));
                        // A null LogRequest is allowed above, and here any arg1 that UploadReason
                        // does not map falls back to OTHER instead of failing.
                        UploadReason reason = UploadReason.fromValue(msg.arg1);
                        if (reason == null) {
                            reason = UploadReason.OTHER;
                        }
                        if (healthCallback == null) {
                            healthCallback = new EventUploadCallback();
                        }
                        // The same callback is both the constructor argument and the listener on
                        // the task.
                        NetworkTask task = new HealthInfoUploader(healthCallback,
                                service.getApplicationContext(), this.service, reason);
                        task.addListener(healthCallback);
                        task.send();
                        // Recorded when the upload is sent, not when it is acknowledged.
                        // scheduleHealthUpload counts the next interval from this time.
                        PersistenceUtil.setLastHubHealthUploadTime(service.getApplicationContext(),
                                System.currentTimeMillis());
                        return;
                    }
                    break;
                // Uploads diagnostic events whose logs are collected, started through
                // uploadDiagnosticEvents after DiagnosticService attaches logs.
                case 8:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        if (diagnosticEventUploader == null) {
                            diagnosticEventUploader = new DiagnosticEventUploader();
                        }
                        diagnosticEventUploader.uploadPendingEvents(service.getApplicationContext(), this.service);
                        return;
                    }
                    break;
                case 9:
                    PersistenceUtil.getVhId(service.getApplicationContext());
                    if (ready) {
                        // The connect time comes from the bundle set in onStartCommand. A missing
                        // bundle or key gives 0, because Bundle.getLong defaults to 0.
                        long connectTime = msg.getData().getLong(
                                deobfuscateString(messageTable[440], 244, messageTable[22]));
                        DeviceConnectSender.getInstance().send(service.getApplicationContext(), this.service,
                                connectTime);
                        return;
                    }
                    break;
                // Any other code is logged and ignored. Known codes that arrive before the
                // handshake fall through their break without this log.
                default:
                    Logger.w(Thread.currentThread().getName(),
                            deobfuscateString(keySeed >>> 1, 407, -messageTable[339]));
                    break;
            }
        }

        // Decodes a string from the message table
        private static String deobfuscateString(int lengthKey, int offsetKey, int valueKey) {
            // Handler-local string builder. It makes 55 − lengthKey bytes, starts at 117 −
            // valueKey, and reads deltas from messageTable at 492 − offsetKey onward. Each next
            // byte is the previous byte plus the delta plus 1, so byte k is the first byte plus
            // the first k deltas plus k. lengthKey must be below 55.
            int count = 0;
            byte[] table = messageTable;
            int size = 55 - lengthKey;
            int value = 117 - valueKey;
            int position = 492 - offsetKey;
            byte[] bytes = new byte[size];
            size--;
            int previous = 0;
            int delta = 0;
            int write;
            if (table == null) {
                previous = value;
                delta = size;
                write = 0;
            } else {
                write = 1;
            }
            // count is advanced only after a delta is read, and the loop returns when count equals
            // size after that decrement, so exactly 55 − lengthKey bytes are filled.
            while (true) {
                if (write != 0) {
                    bytes[count] = (byte) value;
                    if (count == size) {
                        return new String(bytes, 0);
                    }
                    previous = value;
                    delta = table[position];
                    count++;
                    write = 0;
                    continue;
                }
                position++;
                value = previous + delta + 1;
                write = 1;
            }
        }
    }

    /**
     * Runs reply handling and request timeouts on callbackThread, apart from the network work on
     * serviceThread. Only what 16 is handled; every other code is logged.
     */
    final class CallbackHandler extends Handler {

        private NetworkService service;
        /**
         * Delta table for this handler's string builder.
         */
        private static final byte[] tableBytes = {49, 82, -27, 79, 8, 8, -76, 15, 3, 6, 13, 8, 9, 5,
                6, 23, 9, 76, -69, 16, -6, 8, 26, 2, 10, 76, 8, 8, 22, 11, 5, 18, -12, 15, 15, 8,
                -3, 25, -9, 9, 11, 11, 14, -14};

        public CallbackHandler(Looper looper) {
            super(looper);
            service = NetworkService.this;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // obj must be a Message2. Handling it here keeps dispatchResponse on the same
                // thread as the timeouts, so a reply and its timeout for one id are never
                // processed at once.
                case 16:
                    Message2 message = (Message2) msg.obj;
                    service.dispatchResponse(message);
                    Settings.System.putInt(service.getContentResolver(), deobfuscateString(0, 1, 0), 2);
                    return;
                default:
                    int valueKey = tableBytes[23] - 1;
                    int lengthKey = valueKey - 1;
                    Logger.w(Thread.currentThread().getName(),
                            deobfuscateString(valueKey, lengthKey, lengthKey + 1));
                    return;
            }
        }

        // Decodes a string from the callback table
        private static String deobfuscateString(int valueKey, int lengthKey, int offsetKey) {
            // Builds 25 − 8 × lengthKey bytes starting at 119 − 86 × valueKey, reading deltas from
            // 28 − 24 × offsetKey onward. Each next byte is the previous byte minus the delta plus
            // 8. lengthKey must be small enough to leave at least one byte.
            int size = 25 - (lengthKey << 3);
            int value = 119 - valueKey * 86;
            int position = -1;
            int index = 28 - offsetKey * 24;
            byte[] table = tableBytes;
            byte[] bytes = new byte[size];
            size--;
            int previous = 0;
            int delta = 0;
            int write;
            if (table == null) {
                previous = index;
                delta = value;
                write = 0;
            } else {
                write = 1;
            }
            while (true) {
                if (write != 0) {
                    position++;
                    bytes[position] = (byte) value;
                    if (position == size) {
                        return new String(bytes, 0);
                    }
                    previous = value;
                    delta = table[index];
                    write = 0;
                    continue;
                }
                index++;
                // The delta is read before the index moves, so the first delta comes from the
                // start index itself, unlike the outer builder.
                value = previous + -delta + 8;
                write = 1;
            }
        }
    }
}
