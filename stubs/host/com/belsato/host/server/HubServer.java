// Stand-in for the hub's server, which can't be had (it registers hubs, configures them and sends
// them commands). A TLS server on this machine (loopback, a free port) that speaks the hub's framed
// protocol: FrameSocket frames, the handshake messages and Message2 envelopes, all encoded and
// decoded with the project's own codecs as ProtobufClient registers them. It issues the hub's key
// and certificate at registration (from its TestCa), acknowledges what the hub sends, answers a
// CONFIG_REQUEST with the Config its input describes, sends the server messages its input names
// after each session start, and records everything that arrives.
//
// Input (Java properties, the host's input; all optional):
//   hub.server.hubId       id given to a registering hub (default 1001)
//   hub.server.appId, hub.server.authCode   credentials it accepts (default: any)
//   hub.server.certDays    validity of issued client certificates in days, may be negative (365)
//   hub.server.activation  activation window "from,to" in seconds around now (-3600,2592000)
//   hub.server.sensors     sensors "id|address|deviceClassName|interfaceType" separated by ';'
//   hub.server.pollInterval, hub.server.healthInterval, hub.server.appPollInterval   seconds
//   hub.server.logLevel    config log level (DEBUG)
//   hub.server.send        envelope types it sends after INIT, e.g. COMMAND,LOG_REQUEST,
//                          HEALTH_INFO_REQUEST,CERTIFICATE_RENEWAL
//   hub.server.command     "clientType|sensorId|deviceClassName|hex bytes"
//   hub.server.logRequest  "start,end" in seconds around now (0,0 = all logs)
//   hub.server.nack        envelope types it NACKs instead of acknowledging, e.g. DATA_UPLOAD
//   hub.server.silent      envelope types it never answers (the hub's reply timeout)
//   hub.server.register    false: the parent app does not ask the hub to register at attach
//   hub.server.deviceId    the modem id the hub reports as its device id (attach only)
package com.belsato.host.server;

import android.content.Context;

import com.belsato.vh.client.FrameSocket;
import com.belsato.vh.client.ProtobufClient;
import com.belsato.vh.device.model.*;
import com.belsato.vh.host.HubHost;
import com.belsato.vh.protobuf.TypeRegistry;
import com.belsato.vh.utility.PersistenceUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.ShadowSystemProperties;

public final class HubServer implements HubHost.Part, Closeable {

    /** What arrived, in order: the handshake messages and every envelope the hub sent. */
    public final List<Object> received = Collections.synchronizedList(new ArrayList<>());
    /** Hub ids registered here, with the client certificate issued last. */
    public final Map<String, X509Certificate> hubs = Collections.synchronizedMap(new LinkedHashMap<>());

    private Properties input = new Properties();
    private final TestCa ca = new TestCa();
    private final TypeRegistry codecs = registryOf(new ProtobufClient());
    // server ids stay clear of the hub's own ids, which count from 1
    private final AtomicInteger nextId = new AtomicInteger(100000);
    private final ScheduledExecutorService replies = Executors.newSingleThreadScheduledExecutor();
    private SSLServerSocket server;
    private volatile FrameSocket session;

    public HubServer() {
    }

    public HubServer(Properties input) throws Exception {
        this.input = input;
        start();
    }

    /**
     * Joins the host: starts, points the hub at this machine and, unless hub.server.register is
     * false, has the parent app ask the hub to register (hub.server.appId, hub.server.authCode).
     */
    @Override
    public void attach(HubHost host) throws Exception {
        input = host.input();
        start();
        pointHub(host.app());
        host.log("server stand-in on " + address());
        // the modem's id, which the hub registers as its device id
        org.robolectric.Shadows.shadowOf((android.telephony.TelephonyManager) host.app().getSystemService(
                Context.TELEPHONY_SERVICE)).setDeviceId(input.getProperty("hub.server.deviceId", "356938035643809"));
        if (!"false".equals(input.getProperty("hub.server.register"))) {
            host.app().startService(ParentApp.authenticate(host.app(), input.getProperty("hub.server.appId", "app"),
                    input.getProperty("hub.server.authCode", "code"), address()));
            // registration ends before anything else is delivered (it runs on the service's thread)
            long end = System.currentTimeMillis() + 20000;
            do {
                host.settle();
            } while (PersistenceUtil.getVhId(host.app()) == null && System.currentTimeMillis() < end);
        }
    }

    /**
     * The setting the hub reads its servers from: the stored servers, which it uses on a device
     * whose version and hardware-id system properties are set.
     */
    public void pointHub(Context context) {
        ShadowSystemProperties.override("ro.qm8009.version", input.getProperty("hub.server.platformVersion", "1"));
        ShadowSystemProperties.override("ro.qm8009.hwid", "QM8009_1");
        PersistenceUtil.setAuthServer(context, address());
        PersistenceUtil.setVhServer(context, address());
    }

    public String address() {
        return "localhost:" + server.getLocalPort();
    }

    private void start() throws Exception {
        ca.install();
        KeyPair keys = TestCa.newKeys();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", keys.getPrivate(), new char[0], new X509Certificate[] {
                ca.issue("CN=localhost", keys.getPublic(), -1, 365), ca.cert});
        ks.setCertificateEntry("ca", ca.cert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        server.setWantClientAuth(true);
        Thread accept = new Thread(this::accept, "server stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve((SSLSocket) socket), "server stand-in session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(SSLSocket socket) {
        try (Socket s = socket) {
            FrameSocket frames = new FrameSocket(socket);
            while (true) {
                Frame frame = frames.readFrame();
                if (frame.getFrameType() == null && frame.getLength() == null) {
                    continue; // read timeout, nothing arrived
                }
                answer(socket, frames, frame);
            }
        } catch (IOException e) {
            log("connection closed: " + e);
        }
    }

    private void answer(SSLSocket socket, FrameSocket frames, Frame frame) throws IOException {
        switch (frame.getFrameType()) {
            case VERSION: {
                Version v = read(Version.class, frame);
                VersionResponse r = new VersionResponse();
                r.setType(Integer.valueOf(1).equals(v.getVersion()) ? VersionSupport.SUPPORTED : VersionSupport.NOT_SUPPORTED);
                write(frames, MessageType.VERSION_RESPONSE, r);
                break;
            }
            case AUTHENTICATION_REQUEST:
                write(frames, MessageType.AUTHENTICATION_RESPONSE, register(read(Authentication.class, frame)));
                break;
            case INIT_REQUEST: {
                InitMessage init = read(InitMessage.class, frame);
                InitResponse r = new InitResponse();
                r.setType(init.getHubId() != null && init.getHubId().equals(peer(socket)) ? Result.SUCCESS : Result.ERROR);
                write(frames, MessageType.INIT_RESPONSE, r);
                if (r.getType() == Result.SUCCESS) {
                    session = frames;
                    for (String type : list("hub.server.send")) {
                        send(message(MessageType2.valueOf(type)));
                    }
                }
                break;
            }
            case CLIENT_MESSAGE:
                reply(read(Message2.class, frame));
                break;
            default: {
                ErrorMessage error = new ErrorMessage();
                error.setErrorType(ProtocolError.INVALID_FRAME_TYPE);
                error.setDescription("frame " + frame.getFrameType());
                write(frames, MessageType.ERROR, error);
            }
        }
    }

    /** Issues a key and a certificate to a hub whose credentials it accepts. */
    private AuthenticationResponse register(Authentication auth) {
        AuthenticationResponse r = new AuthenticationResponse();
        String appId = input.getProperty("hub.server.appId");
        String authCode = input.getProperty("hub.server.authCode");
        if ((appId != null && !appId.equals(auth.getAppId())) || (authCode != null && !authCode.equals(auth.getAuthCode()))) {
            r.setType(Outcome.ERROR);
            return r;
        }
        String hubId = input.getProperty("hub.server.hubId", "1001");
        KeyPair keys = TestCa.newKeys();
        X509Certificate cert = certificate(hubId, keys);
        try {
            r.setNonce(cert.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        r.setType(Outcome.SUCCESS);
        r.setHubId(hubId);
        r.setDigest(keys.getPrivate().getEncoded());
        log("registered hub " + hubId + " (device " + auth.getMcdId() + ")");
        return r;
    }

    private X509Certificate certificate(String hubId, KeyPair keys) {
        X509Certificate cert = ca.issue("CN=" + hubId, keys.getPublic(), -1,
                Long.parseLong(input.getProperty("hub.server.certDays", "365")));
        hubs.put(hubId, cert);
        return cert;
    }

    /** The reply rule: the hub's messages other than ACK/NACK are answered with the same id. */
    private void reply(Message2 m) {
        log("received " + m.getMessageType() + " #" + m.getId());
        if (m.getMessageType() == MessageType2.ACK || m.getMessageType() == MessageType2.NACK
                || list("hub.server.silent").contains(m.getMessageType().name())) {
            return;
        }
        Message2 r = new Message2();
        r.setId(m.getId());
        if (list("hub.server.nack").contains(m.getMessageType().name())) {
            r.setMessageType(MessageType2.NACK);
            Nack nack = new Nack();
            nack.setType(NackType.OTHER);
            r.setNack(nack);
        } else {
            r.setMessageType(MessageType2.ACK);
        }
        // a short delay: the hub records its request only after writing it
        replies.schedule(() -> {
            send(r);
            if (m.getMessageType() == MessageType2.CONFIG_REQUEST) {
                send(message(MessageType2.CONFIG));
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /** Sends an envelope to the hub in session. */
    public void send(Message2 m) {
        try {
            log("send " + m.getMessageType() + " #" + m.getId());
            write(session, MessageType.SERVER_MESSAGE, m);
        } catch (IOException | RuntimeException e) {
            log("send failed: " + e);
        }
    }

    /** A server message of this type, from the input. */
    public Message2 message(MessageType2 type) {
        Message2 m = new Message2();
        m.setId(nextId.getAndIncrement());
        m.setMessageType(type);
        switch (type) {
            case CONFIG:
                m.setConfig(config());
                break;
            case COMMAND: {
                String[] c = input.getProperty("hub.server.command", "SENSOR|1||00").split("\\|", -1);
                Command command = new Command();
                command.setCommandType(ClientType.valueOf(c[0]));
                command.setSensorId(Integer.valueOf(c[1]));
                command.setDeviceClassName(c[2].isEmpty() ? null : c[2]);
                byte[] bytes = new byte[c[3].length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = (byte) Integer.parseInt(c[3].substring(2 * i, 2 * i + 2), 16);
                }
                command.setCommand(bytes);
                m.setCommand(command);
                break;
            }
            case LOG_REQUEST: {
                String[] r = input.getProperty("hub.server.logRequest", "0,0").split(",");
                LogRequest request = new LogRequest();
                long now = System.currentTimeMillis() / 1000;
                request.setStart(Long.parseLong(r[0]) == 0 ? 0 : now + Long.parseLong(r[0]));
                request.setEnd(Long.parseLong(r[1]) == 0 ? 0 : now + Long.parseLong(r[1]));
                m.setLogRequest(request);
                break;
            }
            case CERTIFICATE_RENEWAL: {
                KeyPair keys = TestCa.newKeys();
                CertificateRenewal renewal = new CertificateRenewal();
                renewal.setPrivateKey(keys.getPrivate().getEncoded());
                try {
                    renewal.setCertificate(certificate(input.getProperty("hub.server.hubId", "1001"), keys).getEncoded());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                m.setCertificateRenewal(renewal);
                break;
            }
            default:
                break;
        }
        return m;
    }

    private Config config() {
        Config config = new Config();
        String[] window = input.getProperty("hub.server.activation", "-3600,2592000").split(",");
        long now = System.currentTimeMillis() / 1000;
        config.setActivationStart(now + Long.parseLong(window[0].trim()));
        config.setActivationEnd(now + Long.parseLong(window[1].trim()));
        config.setLoggingLevel(LogLevel.valueOf(input.getProperty("hub.server.logLevel", "DEBUG")));
        config.setPollInterval(Long.parseLong(input.getProperty("hub.server.pollInterval", "3600")));
        config.setHealthInfoInterval(Integer.parseInt(input.getProperty("hub.server.healthInterval", "86400")));
        config.setAppPollInterval(Long.parseLong(input.getProperty("hub.server.appPollInterval", "3600")));
        for (String s : list("hub.server.sensors")) {
            String[] f = s.split("\\|");
            Sensor sensor = new Sensor();
            sensor.setId(Integer.valueOf(f[0]));
            sensor.setAddress(f[1]);
            sensor.setSerialNumber(f[1]);
            sensor.setDeviceClassName(f[2]);
            sensor.setSensorInterfaceType(SensorInterfaceType.valueOf(f[3]));
            sensor.setTimeSetType(TimeSetType.NEVER);
            config.addSensor(sensor);
        }
        return config;
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String v : input.getProperty(key, "").split(key.equals("hub.server.sensors") ? ";" : ",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    private static String peer(SSLSocket socket) {
        try {
            X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
            return cert.getSubjectX500Principal().getName().replaceFirst("^CN=", "");
        } catch (SSLPeerUnverifiedException e) {
            return null; // no client certificate
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T read(Class<T> type, Frame frame) throws IOException {
        T value = (T) codecs.getReader(type).read(new ByteArrayInputStream(frame.getData()));
        received.add(value);
        return value;
    }

    private void write(FrameSocket frames, MessageType type, Object value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codecs.getWriter(value.getClass()).write(out, value);
        frames.writeFrame(new Frame(type, out.toByteArray()));
    }

    private static TypeRegistry registryOf(ProtobufClient client) {
        try {
            Field f = ProtobufClient.class.getDeclaredField("serializers");
            f.setAccessible(true);
            return (TypeRegistry) f.get(client);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    @Override
    public void close() throws IOException {
        replies.shutdownNow();
        server.close();
    }
}
