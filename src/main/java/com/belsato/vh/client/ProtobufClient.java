/*
 * Client side of a framed request/response protocol over an SSL socket. connect builds a trust
 * store from two bundled root certificates and opens the socket. authenticate or initHandshake
 * then run a version exchange followed by their own request and reply, and afterwards sendMessage
 * and receiveMessage exchange Message2 frames. Every outgoing object is serialized by the codec
 * registered for its class in the constructor, and incoming payloads are decoded by looking up a
 * reader for the expected type. The socket fields are set only by connect, so it must be called
 * before any handshake or message method, and an ERROR reply is decoded as an ErrorMessage and
 * thrown as an exception.
 */
package com.belsato.vh.client;

import com.belsato.vh.codec.PairCodec;
import com.belsato.vh.codec.TypedValueCodec;
import com.belsato.vh.codec.ArchiveCodec;
import com.belsato.vh.codec.SingleFieldCodec;
import com.belsato.vh.codec.PairCodec2;
import com.belsato.vh.codec.ReportAdapter;
import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.codec.EnvelopeAdapter;
import com.belsato.vh.codec.FileSystemInfoAdapter;
import com.belsato.vh.codec.StatusAdapter;
import com.belsato.vh.codec.StatusCodec;
import com.belsato.vh.codec.ItemCodec;
import com.belsato.vh.codec.ConfigCodec;
import com.belsato.vh.codec.EventAdapter;
import com.belsato.vh.codec.EventRequestCodec;
import com.belsato.vh.codec.MeasurementCodec;
import com.belsato.vh.codec.DeviceEventAdapter;
import com.belsato.vh.codec.ConfigAdapter;
import com.belsato.vh.codec.AesCodec;
import com.belsato.vh.codec.TokenAdapter;
import com.belsato.vh.codec.RecordCodec;
import com.belsato.vh.codec.AuxCodec;
import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.codec.RecordCodec2;
import com.belsato.vh.codec.SessionCodec;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.codec.MessageCodec;
import com.belsato.vh.codec.GzipCodec;
import com.belsato.vh.codec.SingleCodec;
import com.belsato.vh.codec.SessionAdapter;
import com.belsato.vh.codec.EnumCodec;
import com.belsato.vh.codec.EventDetailCodec;
import com.belsato.vh.codec.ListCodec;
import com.belsato.vh.codec.ProbeAdapter;
import com.belsato.vh.codec.WrapperCodec;
import com.belsato.vh.codec.OptionalLongCodec;
import com.belsato.vh.device.model.Command;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.BuzzerConfig;
import com.belsato.vh.device.model.HealthInfo;
import com.belsato.vh.device.model.FileSystemInfo;
import com.belsato.vh.device.model.CertificateRenewalResponse;
import com.belsato.vh.device.model.LogRequest;
import com.belsato.vh.device.model.InitMessage;
import com.belsato.vh.device.model.ErrorMessage;
import com.belsato.vh.device.model.Authentication;
import com.belsato.vh.device.model.Blob;
import com.belsato.vh.device.model.BluetoothLEConfig;
import com.belsato.vh.device.model.CertificateRenewal;
import com.belsato.vh.device.model.DeviceData;
import com.belsato.vh.device.model.InitResponse;
import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.LogUpload;
import com.belsato.vh.device.model.Nack;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.UsbConfig;
import com.belsato.vh.device.model.VersionResponse;
import com.belsato.vh.device.model.VersionSupport;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.device.model.AuthenticationResponse;
import com.belsato.vh.device.model.DataUpload;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.device.model.Session;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.device.model.SensorConfig;
import com.belsato.vh.device.model.HealthData;
import com.belsato.vh.device.model.Version;
import com.belsato.vh.device.model.SensorHealthData;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.Alert;
import com.belsato.vh.device.model.AlertSummary;
import com.belsato.vh.device.model.AndroidPackage;
import com.belsato.vh.device.model.BluetoothConfig;
import com.belsato.vh.device.model.DeviceConnect;
import com.belsato.vh.device.model.Frame;
import com.belsato.vh.device.model.MessageType;
import com.belsato.vh.device.model.Outcome;
import com.belsato.vh.device.model.Result;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.protobuf.TypeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;

public final class ProtobufClient
{
/**
 * Maps each model class to its codec; every type written by writeFrame or decoded in this class is
 * registered in the constructor.
 */
private TypeRegistry serializers;
private Socket socket;
/**
 * Null until connect succeeds, so writeFrame and readFrame throw NullPointerException if a
 * handshake or message method runs earlier.
 */
private FrameSocket frameSocket;
private String clientName;
private KeyStore keyStore;
/**
 * Kept after connect so both handshakes can fetch the server certificate from it.
 */
private SslSocketConnector connection;
private int retryCount = 0;

/**
 * Ctor. Registers the serializers for all message types; does not connect.
 */
public
ProtobufClient()
{
	serializers = new TypeRegistry();
	// One codec instance per model class; writeFrame and every decode below depend on these
	// pairings, so a new message type needs its own register call here.
	serializers.register(Alert.class, new ConfigCodec());
	serializers.register(AlertSummary.class, new EventAdapter());
	serializers.register(AndroidPackage.class, new EventRequestCodec());
	serializers.register(Authentication.class, new MeasurementCodec());
	serializers.register(AuthenticationResponse.class, new DeviceEventAdapter());
	serializers.register(Blob.class, new ConfigAdapter());
	serializers.register(BluetoothConfig.class, new AesCodec());
	serializers.register(BluetoothLEConfig.class, new ArchiveCodec());
	serializers.register(BuzzerConfig.class, new TokenAdapter());
	serializers.register(CertificateRenewal.class, new RecordCodec());
	serializers.register(CertificateRenewalResponse.class, new AuxCodec());
	serializers.register(Command.class, new BluetoothCodec());
	serializers.register(CommandResponse.class, new RecordCodec2());
	serializers.register(Config.class, new SessionCodec());
	serializers.register(DataUpload.class, new ListCodec2());
	serializers.register(DeviceData.class, new SecureRequestAdapter());
	serializers.register(ErrorMessage.class, new PairCodec2());
	serializers.register(FileSystemInfo.class, new FileSystemInfoAdapter());
	serializers.register(HealthData.class, new MessageCodec());
	serializers.register(HealthInfo.class, new GzipCodec());
	serializers.register(InitMessage.class, new SingleFieldCodec());
	serializers.register(InitResponse.class, new SingleCodec());
	serializers.register(KeyValue.class, new PairCodec());
	serializers.register(LogRequest.class, new StatusCodec());
	serializers.register(LogUpload.class, new SessionAdapter());
	serializers.register(Message2.class, new EnvelopeAdapter());
	serializers.register(Nack.class, new EnumCodec());
	serializers.register(Sensor.class, new EventDetailCodec());
	serializers.register(SensorConfig.class, new ItemCodec());
	serializers.register(SensorHealthData.class, new ReportAdapter());
	serializers.register(SensorState.class, new ListCodec());
	serializers.register(UsbConfig.class, new StatusAdapter());
	serializers.register(Version.class, new ProbeAdapter());
	serializers.register(VersionResponse.class, new WrapperCodec());
	serializers.register(WifiConfig.class, new TypedValueCodec());
	serializers.register(DeviceConnect.class, new OptionalLongCodec());
}

public final long
getLatency()
{
	// Returns the frame socket's last-activity value, or 0 before connect has been called.
	return (frameSocket != null ? frameSocket.getLastActivity() : 0);
}

/**
 * Set the client name.
 */
public final void
setClientName(String name)
{
	clientName = name;
}

public final void
setKeyStore(KeyStore store)
{
	keyStore = store;
}

/**
 * Connect to a remote server.
 * @param hostStr the name of the remote host to connect to,
 * in the form "host" or "host:port"
 */
public final void
connect(String hostStr, char[] truststorePassword)
  throws IOException, GeneralSecurityException
{
	// parse the string...
	String[] s = hostStr.split(":", 2);
	// The split limit of 2 keeps everything after the first colon as port text: "host:8443" gives
	// host "host" and port 8443, "host" keeps the default 443, and "a:b:c" passes "b:c" to
	// parseInt, which throws NumberFormatException.
	String host = null;
	int port = 443;
	if (((s != null) && (s.length > 0)))
	{
		host = s[0];
		if (s.length == 2)
		{
			port = Integer.parseInt(s[1]);
		}
	}
	if (host == null)
	{
		throw new IOException("invalid host");
	}
	// Rejects zero or negative ports such as "host:0"; values above 65535 are not checked here.
	if (port <= 0)
	{
		throw new IOException("invalid port");
	}

	// The trust store is created empty in memory and then holds just the two root certificates
	// loaded from the classpath.
	KeyStore ts = KeyStore.getInstance(KeyStore.getDefaultType());
	ts.load(null, null);
	X509Certificate g1Cert = loadCert("2net_g1_root_cert.der");
	X509Certificate g2Cert = loadCert("2net_g2_root_cert.der");
	ts.setCertificateEntry("g1", g1Cert);
	ts.setCertificateEntry("g2", g2Cert);

	// The key store set through setKeyStore, null if never set, is passed along with the password
	// unchanged.
	connection = new SslSocketConnector(host, port, ts, keyStore, truststorePassword);
	socket = connection.connect();
	frameSocket = new FrameSocket(socket);
}

/**
 * Authenticate with server by sending credentials
 *
 * @param authentication the client's credentials
 * @return session with ID set
 * @throws IOException if the handshake fails
 */
public final Session
authenticate(Authentication authentication)
  throws IOException, GeneralSecurityException
{
	// The version exchange runs first on a fresh session; if it throws, no credentials are ever
	// written.
	Session session = new Session();
	versionHandshake(session);

	// get server cert
	if ((connection instanceof SslSocketConnector))
	{
		// Captured before the request so the server certificate is already in the session when the
		// key store is built below.
		SslSocketConnector sc = connection;
		session.setServerCert(sc.getServerCertificate());
	}

	// write authentication
	ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("authenticationHandshake ").append(authentication).toString());
	writeFrame(MessageType.AUTHENTICATION_REQUEST, authentication);
	Frame frame = readFrame();

	// Only a non-empty AUTHENTICATION_RESPONSE proceeds; a null frame, an empty response, or any
	// type other than ERROR falls to the final else and throws.
	if ((frame != null) && (frame.getFrameType() == MessageType.AUTHENTICATION_RESPONSE)
	   && (frame.getLength() > 0))
	{
		AuthenticationResponse ar = (AuthenticationResponse)serializers.getReader(AuthenticationResponse.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("authenticationResponse ").append(ar).toString());
		if (ar.getType() != Outcome.SUCCESS)
		{
			throw new IOException(new StringBuilder().append("authentication failed: ").append(ar).toString());
		}
		// Here the hub ID comes from the server's response, whereas initHandshake uses the name
		// the client sent.
		session.setHubId(ar.getHubId());
		// A fresh in-memory key store receives the client key under alias "client", the server
		// certificate, and a bundled certificate, and is then stored in the session.
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		// The response's digest bytes are parsed as a PKCS#8 RSA private key and its nonce bytes
		// as the certificate chain; a parse failure throws GeneralSecurityException.
		loadClientKey(ks, session.getHubId(), ar.getDigest(), ar.getNonce());
		ks.setCertificateEntry("server", session.getServerCert());
		ks.setCertificateEntry("twonetint", loadCert("twonetint.der"));
		session.setKeystore(ks);
	}
	else if ((frame != null) && (frame.getFrameType() == MessageType.ERROR))
	{
		// An ERROR frame is decoded without a length check and rethrown as an IOException whose
		// message is the error's toString.
		ErrorMessage error = (ErrorMessage)serializers.getReader(ErrorMessage.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.error("ProtobufClient", new StringBuilder().append("authenticationHandshake: ").append(frame.getFrameType()).append(" ").append(error).toString());
		throw new IOException(error.toString());
	}
	else
	{
		throw new IOException(new StringBuilder().append("unexpected authentication response; frame=").append(frame).toString());
	}

	return session;
}

public final void
close()
{
	// Only the raw socket is closed, and an IOException from close is ignored, so close can run in
	// cleanup paths without throwing.
	if (socket != null)
	{
		try
		{
			socket.close();
		}
		catch (IOException ioe)
		{
		}
	}
}

/**
 * Initiate communications with remote server.
 */
public final Session
initHandshake()
  throws IOException
{
	// Identifies the client by clientName rather than credentials; if setClientName was never
	// called, null is sent as the hub ID.
	Session session = new Session();
	versionHandshake(session);

	InitMessage initMessage = new InitMessage();
	initMessage.setHubId(clientName);
	ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("initHandshake ").append(initMessage).toString());
	writeFrame(MessageType.INIT_REQUEST, initMessage);
	Frame frame = readFrame();
	if ((frame != null) && (frame.getFrameType() == MessageType.INIT_RESPONSE)
	   && (frame.getLength() > 0))
	{
		InitResponse initResponse = (InitResponse)serializers.getReader(InitResponse.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("initResponse ").append(initResponse).toString());
		// The init reply is checked against Result.SUCCESS, while authenticate checks
		// Outcome.SUCCESS; the two responses use different enum types.
		if (initResponse.getType() == Result.SUCCESS)
		{
			session.setHubId(initMessage.getHubId());

			// get server cert
			if ((connection instanceof SslSocketConnector))
			{
				SslSocketConnector sc = connection;
				session.setServerCert(sc.getServerCertificate());
			}
		}
		else
		{
			throw new IOException("init failed");
		}
	}
	else if ((frame != null) && (frame.getFrameType() == MessageType.ERROR))
	{
		ErrorMessage error = (ErrorMessage)serializers.getReader(ErrorMessage.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.error("ProtobufClient", new StringBuilder().append("initHandshake: ").append(frame.getFrameType()).append(" ").append(error).toString());
		throw new IOException(error.toString());
	}
	else
	{
		throw new IOException("unexpected init response");
	}

	return session;
}

/**
 * Write  an object as a frame.
  *
 * @param messageType the frame type header
 * @param o the object to persist in data field
 * @see #readFrame
 */
private void
writeFrame(MessageType messageType, Object o)
  throws IOException
{
	// The whole payload is serialized into memory before framing, with the codec chosen by the
	// object's runtime class.
	ByteArrayOutputStream data = new ByteArrayOutputStream();
	serializers.getWriter(o.getClass()).write(data, (o.getClass().cast(o)));
	frameSocket.writeFrame(new Frame(messageType, data.toByteArray()));
}

/**
 * Send a message.
  *
 * @param message the message to send
 * @return the message that was sent
 */
public final Message2
sendMessage(Message2 message)
  throws IOException
{
	// Returns the argument unchanged; no reply is read here, so responses arrive through
	// receiveMessage.
	ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("sendMessage: ").append(message).toString());
	writeFrame(MessageType.CLIENT_MESSAGE, message);
	return message;
}

/**
 * Receive a message.
 * @return message
 */
public final Message2
receiveMessage()
  throws FrameException, IOException
{
	// Returns null when readFrame yields null or a frame with a missing or zero length; an ERROR
	// frame becomes a FrameException, and any other non-empty frame is decoded as a Message2
	// without checking its type.
	Frame frame = readFrame();
	Message2 message = null;
	if ((frame != null) && (frame.getLength() != null) && (frame.getLength().longValue() > 0))
	{
		if (frame.getFrameType() == MessageType.ERROR)
		{
			ErrorMessage error = (ErrorMessage)serializers.getReader(ErrorMessage.class).read(new ByteArrayInputStream(frame.getData()));
			ReflectiveLogger.warn("ProtobufClient", new StringBuilder().append("receiveMessage: ").append(frame.getFrameType()).append(" ").append(error).toString());
			throw new FrameException(error);
		}
		message = (Message2)serializers.getReader(Message2.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("receiveMessage: ").append(message).toString());
	}

	return message;
}

/**
 * Read a frame.
 */
private Frame
readFrame()
  throws IOException
{
	return frameSocket.readFrame();
}

private void
versionHandshake(Session session)
  throws IOException
{
	// Always offers protocol version 1 and records it in the session only when the server answers
	// SUPPORTED; any other support value, an ERROR frame, or a null, empty or unexpected frame
	// throws IOException.
	Version version = new Version();
	version.setVersion(Integer.valueOf(1));
	ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("versionHandshake ").append(version).toString());
	writeFrame(MessageType.VERSION, version);
	Frame frame = readFrame();
	if ((frame != null) && (frame.getFrameType() == MessageType.VERSION_RESPONSE)
	   && (frame.getLength() > 0))
	{
		VersionResponse versionResponse = (VersionResponse)serializers.getReader(VersionResponse.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("versionResponse ").append(versionResponse).toString());
		if (versionResponse.getType() != VersionSupport.SUPPORTED)
		{
			throw new IOException(new StringBuilder().append("incompatible protocol version: ").append(versionResponse).toString());
		}
		session.setVersion(version.getVersion());
	}
	else if ((frame != null) && (frame.getFrameType() == MessageType.ERROR))
	{
		ErrorMessage error = (ErrorMessage)serializers.getReader(ErrorMessage.class).read(new ByteArrayInputStream(frame.getData()));
		ReflectiveLogger.error("ProtobufClient", new StringBuilder().append("versionHandshake: ").append(frame.getFrameType()).append(" ").append(error).toString());
		throw new IOException(error.toString());
	}
	else
	{
		throw new IOException("unexpected version response");
	}
}

/**
 * Installs the key and certificate carried by a CertificateRenewal through the same path
 * authenticate uses, replacing any existing "client" entry in ks.
 */
public static void
loadClientKey(KeyStore ks, String hubId, CertificateRenewal certificateRenewal)
  throws IOException, GeneralSecurityException
{
	loadClientKey(ks, hubId, certificateRenewal.getPrivateKey(), certificateRenewal.getCertificate());
}

private static void
loadClientKey(KeyStore ks, String hubId, byte[] privateKey, byte[] certData)
  throws IOException, GeneralSecurityException
{
	CertificateFactory factory = CertificateFactory.getInstance("X.509");

	// certData may hold several concatenated certificates; all of them become the entry's chain in
	// parsed order, and the key store requires the first to match the private key.
	Collection c = factory.generateCertificates(new ByteArrayInputStream(certData));
	Certificate[] certificates = (Certificate[])c.toArray(new Certificate[c.size()]);

	PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(privateKey);
	// Only RSA keys are handled; key bytes that are not a valid RSA PKCS#8 encoding fail in
	// generatePrivate with a GeneralSecurityException.
	KeyFactory keyFactory = KeyFactory.getInstance("RSA");

	// The hub ID also serves as the key entry password, so code reading this key back from ks must
	// supply the same hub ID.
	ks.setKeyEntry("client", keyFactory.generatePrivate(keySpec), hubId.toCharArray(), certificates);
}

private X509Certificate
loadCert(String path)
  throws IOException, GeneralSecurityException
{
	CertificateFactory cf = CertificateFactory.getInstance("X.509");
	// Resources are resolved under a fixed classpath folder; a missing resource makes this method
	// return null rather than throw.
	InputStream is = getClass().getResourceAsStream(new StringBuilder().append("/com/belsato/vh/comm/certs/").append(path).toString());
	if (is != null)
	{
		X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
		is.close();
		ReflectiveLogger.debug("ProtobufClient", new StringBuilder().append("Loaded cert ").append(cert.getSubjectDN()).toString());
		return cert;
	}
	return null;
}
}
