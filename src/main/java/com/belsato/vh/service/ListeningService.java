/*
 * Runs a background loop that opens Bluetooth RFCOMM server sockets for the hub's master medical
 * devices and hands every accepted connection to its own worker thread. startIfNotRunning sends
 * the start intent, and onHandleIntent opens the sockets while holding the shared lock. It then
 * waits until a device-list change or stop() notifies it, after which all sockets are closed and
 * reopened. Each ListenerThread blocks in accept and updates the device's last-seen time and
 * channel. It prepares a key wrapped with NetworkService's public key, and its worker reads data,
 * stores it, runs queued commands, syncs the clock and closes the socket. The static running flag
 * and lock are shared by the service, its observer and the static control methods.
 */
package com.belsato.vh.service;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.crypto.util.CryptoUtil;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.CommandsManager;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.DeviceAdapter;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.SavedCommandResponse;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubProvider;
import com.belsato.vh.codec.BluetoothCodec.BluetoothReader;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * IntentService handles one intent at a time on a single worker thread, so the loop in
 * onHandleIntent occupies that worker for as long as listening continues.
 */
public class ListeningService extends IntentService {
	
	/**
	 * startIfNotRunning sets this before the service is even created, so a second call in the
	 * meantime returns early. stop(), onDestroy and the end of the handler loop clear it.
	 */
	private static boolean running = false;
	/**
	 * onHandleIntent waits on this while its sockets are open. DevicesObserver.onChange and stop()
	 * notify it to wake that loop.
	 */
	static Object lock = new Object();    //Lock object for thread synchronization

//Listener threads, one per opened socket channel
	private HashSet<ListenerThread> _sockets = new HashSet<ListenerThread>();

	//Encoded string table
	private static final byte[] STRING_DATA = {107, 51, 123, -121, -41, -8, 17, -14, 6, 1, -4, 13, 73, -72, -9, 84, -77, 0, -4,
			85, -82, -1, 6, 1, 2, -2, -1, 16, 2, 69, -78, 2, 79, -83, 13, 0, -9, 84, -67, 0, -16, 14, 7, -1, 56, -17,
			-12, -3, 14, 7, -1, 70, -77, 14, -11, 9, 70, -72, -9, 84, -45, -6, 10, 1, 45, -69, -8, -2, 83, -64, 66, -76,
			13, -17, 0, 16, -12, 83, -67, 0, -16, 14, 7, -1, -24, 14, 0, -9, 8, 70, -83, 6, 80, -70, 3, -14, 85, -66,
			-4, 8, -12, 1, 10, -6, 77, -69, -8, -2, 83, -18, -7, -1, -6, 18, 2, 69, -65, -12, 2, 11, 69, -67, -16, 17,
			70, -83, 6, 80, -82, 0, 20, -10, 8, 70, -66, -4, 8, -12, 1, 10, -6, 77, -72, -4, 9, -8, 27, -31, 48, -68,
			-12, 1, 4, -2, 83, -86, 16, 0, -2, 8, 70, -75, 4, -9, 0, 16, -8, 6, -4, 8, -41, -8, 17, -14, 6, 1, -4, 13,
			73, -72, -9, 84, -78, 10, 1, 57, -28, -9, 0, 16, -8, 6, -4, 8, 21, -17, -12, -3, 14, 7, -1, -44, 1, 4, -2,
			83, -71, 8, -12, 11, -7, 4, -4, 8, 72, -72, -4, -5, 16, -8, -5, 0, 20, -16, -1, 41, -28, -9, 0, 16, -8, 6,
			-4, 8};
	private static int stringMask = 207;
	
/*Extend ContentObserver so we can hook up onChange event
 * to our ListeningService; this allows us to open new sockets after
 * the device list changes */
	final class DevicesObserver extends ContentObserver {
		private ListeningService parent = ListeningService.this;
		
		public DevicesObserver(Handler h) {
			super(h);
			// Redelivery means that if the process dies while onHandleIntent is still running, the
			// system restarts the service and delivers the start intent again.
			ListeningService.this.setIntentRedelivery(true);
		}
		
		@Override
		public final void onChange(boolean selfChange) {
			super.onChange(selfChange);
				// The notify wakes the waiting handler loop, which then closes every listener and
				// reopens sockets against the updated device list.
				synchronized (lock) {
					lock.notify();
				}
		}
	}

	public ListeningService()
	{
		// The name passed here names IntentService's worker thread and is rebuilt from the byte
		// table at runtime.
		super(decodeString(STRING_DATA[62], 35, STRING_DATA[24]));
	}
	
	public static final String ACTION_START_LISTENING = "startListening";
	public static final String TAG = "ListeningService";
	
	private DevicesObserver _observer;
    
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		_observer = new DevicesObserver(new Handler());
		Uri devicesUri = VirtualHubProvider.getDevicesUri(this);
		// Passing true for descendants means a change to any URI below the devices URI also
		// triggers onChange.
		getContentResolver().registerContentObserver(devicesUri, true, _observer);
	}
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (_observer!=null)
			getContentResolver().unregisterContentObserver(_observer);
		
		// Closing the server sockets makes each blocked accept throw. The cleared listening flag
		// then ends those threads.
		closeSockets();
		
		running = false;
	}
	
	/** Checks the current running state and starts the service if needed
	 * 
	 * @param context
	 */
	public synchronized static void startIfNotRunning(Context context) {
		//Service already runing?
		if (running == true)
			return;
		
		//Hub inactive?
		ConfigManager manager = new ConfigManager(context);
		// Returning here leaves running false, so a later call can still start the service once
		// the hub is active.
		if (!manager.isHubActive())
			return;
		
		// The flag is set before startService so that repeated calls return at the check above
		// instead of queuing more intents.
		running = true;
		// onHandleIntent compares the action against the same decodeString call, so both calls
		// must keep identical arguments.
		Intent intent = new Intent(decodeString(STRING_DATA[148] + 1, STRING_DATA[17], STRING_DATA[17]));
		intent.setClass(context, ListeningService.class);
		context.startService(intent);
	}
	
	public synchronized static void stop(Context context) {
		// The flag is cleared before the notify so that the woken loop exits instead of reopening
		// sockets.
		running = false;
		context.stopService(new Intent(context, ListeningService.class));
		
		synchronized (lock) {
			lock.notify();
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		// Intents with any other action are ignored.
		if (decodeString(STRING_DATA[148] + 1, STRING_DATA[17], STRING_DATA[17]).equals(action)) {
			
			while (true) {
				
				// Opening and waiting are done under the same lock, so a notifier arriving during
				// openSockets blocks until wait() releases the lock, and its notify is then
				// delivered.
				synchronized (lock) {
					boolean makeSockets;
                	makeSockets = openSockets();
                	// openSockets returns false when there is no adapter, Bluetooth is off, there
                	// are no masters, or it throws, so the loop ends without waiting.
                	if (makeSockets == false)
                		break;

                	try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt also ends the loop, and running is cleared below.
						break;
					}
                }
                
				closeSockets(); //Close and re-open all sockets once a notify is received
				
				//Do not loop when the service is being stopped
				if (!running)
					break;
			}

			// Clearing the flag lets a later startIfNotRunning start the service again.
			running = false;
		}
	}

	/**
	 * Returns true once every master has been processed, even if no socket could be opened for any
	 * of them.
	 */
	private boolean openSockets() {
    	try {
	    	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	    	if (adapter == null)
			{
	    		Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
	    				decodeString(STRING_DATA[17], STRING_DATA[17] | 0xd9, -STRING_DATA[186]));
				return false;
			} 

	    	if (!adapter.isEnabled())
			{
				Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
						decodeString(STRING_DATA[17], STRING_DATA[1], STRING_DATA[94]));
				return false; 
			}

			DeviceManager dp = new DeviceManager(getApplicationContext());
			Set<MedicalDevice> masters = dp.findMasters();
			if (masters == null || masters.size() == 0)
				return false; 
			
			// These sets keep one socket per service name and one listener per channel within a
			// single pass.
			Set<String> openedServiceNames = new HashSet<String>();
			Set<Integer> openedChannels = new HashSet<Integer>();
			// Addresses of bonded devices are collected once, so the channel-mode check below is a
			// set lookup.
			Set<String> pairedAddresses = new HashSet<String>();

			Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
			for(BluetoothDevice device : pairedDevices) {
				pairedAddresses.add(device.getAddress());
			}

			Context ctx = getApplicationContext();
			for(MedicalDevice device : masters)
			{
					String name = device.getServiceName();

					if (name == null) {
						Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
								decodeString(STRING_DATA[6], 176, STRING_DATA[146] - 1));
						continue;
					}
					
					// Masters that share a service name share the one SDP-registered socket opened
					// for the first of them.
					if (!openedServiceNames.contains(name)) {
							BluetoothServerSocket s;
							UUID uuid = device.getUuid();
							s = adapter.listenUsingRfcommWithServiceRecord(name, uuid);
							// A null channel means the socket's channel could not be read, so no
							// listener is started for it.
							Integer channel = BluetoothReader.getRfcommChannel(s);
							
							if (channel != null) {
								openedServiceNames.add(name);
								
								ListenerThread thread = new ListenerThread(ctx, s, channel); 
								thread.start();
								_sockets.add(thread);
								
								// Recording the channel stops the fixed-channel branch below from
								// opening a second listener on it.
								openedChannels.add(channel);
							} else {
								Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
									String.format(decodeString(STRING_DATA[130] - 1, stringMask & 0x3b9, -STRING_DATA[46])
									+ device.getAddress()));
							}
					}
					
					// In channel mode 1, a fixed-channel socket is opened in addition to the
					// service-record socket.
					if (device.getChannelMode() == 1)
					{
						if (pairedAddresses.contains(device.getAddress()) || device.getChannel() > 0) 
						{
							// If the device is bonded but no channel is stored yet, removeBond is
							// tried, a warning is logged only when it returns true, and the device
							// is skipped for this pass.
							if (device.getChannel() == 0) {							
								if (BluetoothReader.removeBond(adapter.getRemoteDevice(device.getAddress()))) {
									Logger.w(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
											decodeString(STRING_DATA[27], STRING_DATA[27] | 0x60, -STRING_DATA[84]));
								}
								continue;
							}
							
							BluetoothServerSocket s;
							Integer channel = device.getChannel();
						
							if (!openedChannels.contains(channel)) 
							{							
								// A null socket is skipped without logging, and the channel stays
								// unrecorded.
								s = BluetoothReader.listenRfcomm(adapter, channel);
								if (s != null)
								{
									ListenerThread thread = new ListenerThread(ctx, s, channel); 
									thread.start();
									_sockets.add(thread);
									openedChannels.add(channel);
								}
							}
						} 
					}
				}
			return true;
		}
		catch (IOException e) {
    		Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
    				decodeString(STRING_DATA[42], -STRING_DATA[161], STRING_DATA[119]), e);
		}
    	catch (Exception e) {
    		Logger.e(decodeString(STRING_DATA[62], 35, STRING_DATA[24]),
    				decodeString(STRING_DATA[94], STRING_DATA[130], STRING_DATA[42]), e);
		} 
		return false;	
	    }
	
	/**
	 * Synchronized on the service instance. Clearing listening before close means the thread sees
	 * the flag as false once accept throws and its catch finds Bluetooth still on.
	 */
	private synchronized void closeSockets() {
		for (ListenerThread s : _sockets) {
			s.listening = false;
			try {
				s.serverSocket.close();
			} catch (IOException e) {
			}
		}
		_sockets.clear();
	}

	//Rebuilds a string from the encoded byte table
	private static String decodeString(int seed, int offset, int size) {
		int value = seed + 66;
		int index = 220 - offset;
		int count = size + 14;
		byte[] out = new byte[count];
		int pos = 0;
		while (true) {
			out[pos++] = (byte) value;
			if (pos == count) {
				return new String(out, 0);
			}
			index++;
			value = value - STRING_DATA[index] + 1;
		}
	}

	
		/**
		 * One instance serves one server socket and channel. key and encryptedKey are replaced on
		 * each accepted connection and read by that connection's worker.
		 */
		static final class ListenerThread extends Thread  {
			Context context;
			BluetoothServerSocket serverSocket;
			private Integer channel;
			boolean listening;
			SecretKeySpec key;
			byte[] encryptedKey;

			//Encoded string table
			private static final byte[] LISTENER_STRING_DATA = {51, -37, -117, 124, 36, 2, 4, 13, 6, -30, 22, 12, -11, -2, 5, -52, 23, 39, -5,
					15, 2, -7, 9, -71, 47, 2, -1, 5, -80, 75, 7, -76, 67, -63, 78, -1, 12, 3, -13, 11, -3, 7, -5, -69, 86,
					-10, 12, -11, -2, 5, 29, 10, 5, -5, 1, -66, 86, -3, -77, 87, -3, -10, -1, 21, -13, -67, 69, 7, -5, 15,
					2, -7, 9, -74, 72, 11, 5, -80, 53, -13, 13, -9, 7, -5, -69, 35, 36, 2, 4, 13, 6, -30, 22, 12, -11, -2,
					5, -66, 67, 20, -81, 36, 20, -50, 75, 12, -81, 80, 3, -77, 78, 5, 1, -5, 0, 15, -80, 49, 1, 31, 12, 3,
					-13, 11, -3, 7, -5, -18, 20, 15, 6, -11, -4, 4, 29, 10, 5, -5, 1, -66, 86, -3, -77, 73, 0, 17, -82, 70,
					-1, 21, -17, -63, 71, 11, -9, 17, 9, -7, 6, -9, 8, 1, -76, 77, -4, 22, -86, 2, 2, 29, 10, 5, -5, 1, -66,
					86, -3, -77, 71, 11, -9, 17, 9, -7, 6, -82, 70, -1, 21, -17, -63, 71, 11, -9, 17, 9, -7, 6, -9, 8, 1,
					-76, 77, -4, 22, -87, 15, -11};
			private static int listenerStringMask = 230;
			
			public ListenerThread(Context c, BluetoothServerSocket s, Integer channel) {
				// The thread name ends with the channel number, so each listener's name shows the
				// channel it serves.
				super(decodeListenerString(LISTENER_STRING_DATA[63], LISTENER_STRING_DATA[114], LISTENER_STRING_DATA[114])
						+ channel);
	    		context = c;
	    		serverSocket = s;
	    		this.channel = channel;
	    		listening = true;
			}
			
			/**
			 * Returns null after logging if key creation throws a GeneralSecurityException. The
			 * caller then skips wrapping the key.
			 */
			private static SecretKeySpec loadKey() {
		    	SecretKeySpec keySpec = null;
		    	
				try {
					keySpec = CryptoUtil.AesKeys.createKey();
				} catch (GeneralSecurityException e) {
					Logger.e(decodeListenerString(26, LISTENER_STRING_DATA[39], listenerStringMask >>> 1),
							decodeListenerString(LISTENER_STRING_DATA[8], LISTENER_STRING_DATA[14], listenerStringMask & 0x38b), e);
				}
				
				return keySpec;
			}
			
			/**
			 * Wraps the raw key bytes with RSA and OAEP padding, using SHA-1 and MGF1, under
			 * NetworkService's public key. On any exception it logs and returns null.
			 */
			private static byte[] encryptKey(Context context, SecretKeySpec keySpec) {
				byte[] encryptedKey = null;
				try {
					PublicKey publicKey = NetworkService.getPublicKey(context);				
					Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");	
					keyCipher.init(Cipher.ENCRYPT_MODE, publicKey);
					encryptedKey = keyCipher.doFinal(keySpec.getEncoded());
				} catch (Exception e) {
					Logger.e(decodeListenerString(26, LISTENER_STRING_DATA[39], listenerStringMask >>> 1),
							decodeListenerString(LISTENER_STRING_DATA[5], LISTENER_STRING_DATA[14], LISTENER_STRING_DATA[14] | 0xa0)
							+ e.getLocalizedMessage());
				}
				return encryptedKey;
			}
	    	
	    	@Override
	    	public final void run() {
				// Loops until closeSockets clears listening, or until the catch below finds
				// Bluetooth no longer on.
				while(listening) {
					
	    		try {
	    			
	    			// Blocks until a client connects, or throws when closeSockets closes the
	    			// server socket.
	    			BluetoothSocket socket = serverSocket.accept();		
	    			
	    			//Short pause after accepting the connection
					Thread.sleep(300);
	
					//Broadcast connection
					String address = socket.getRemoteDevice().getAddress();
					// Connected is broadcast before the lookup, so unknown addresses are also
					// reported.
					BroadcastNotifier.broadcastConnectionState(context, address, BroadcastNotifier.CONNECTED);
	
					DeviceManager devices = new DeviceManager(context);			
					
					final MedicalDevice device = devices.findByAddress(address);
					// For an unknown address, the loop returns to accept without starting a
					// worker.
					if (device == null) {
						//Unknown device: ignore the connection
						continue;
					}
					
					devices.updateLastSeenTime(device, System.currentTimeMillis(), false);
					
					if (device.getChannelMode() == 1)
					{
						// In channel mode 1, the channel this listener actually served is stored
						// when it differs from the saved one, and a failed update is only logged.
						if(device.getChannel() != this.channel) {													
							if (!devices.updateChannel(device, this.channel, false))
								Logger.e(decodeListenerString(26, LISTENER_STRING_DATA[39], listenerStringMask >>> 1), 
									decodeListenerString(LISTENER_STRING_DATA[7], LISTENER_STRING_DATA[14], LISTENER_STRING_DATA[24] - 1)
									+ device);
						}
					}

					key = loadKey();
					if (key != null) {
						encryptedKey = encryptKey(context, key);
					}
					
					// Each connection is handled on its own thread, so the listener is back in
					// accept at once.
					new Thread() {
						//Encoded string table
						private final byte[] readerStringData = {114, -125, 69, -66, 45, 0, -3, 3, -82, 67, 9, 3, 4, -10, 5, -7, -71, 83, -4, -12,
								8, -6, 15, 45, 0, -3, 3, -82, 83, -14, 9, -10, 5, 5, -7, -71, 65, -65, 67, 12, -2, 0, -12, 13, -10, -42,
								-26, 45, 0, -3, 3, -82, 71, -2, 15, 0, -11, 5, -7, -71, 65, -65, 82, -13, -4, 3, 5, 5, -7, -45, -26, 33,
								-79, 82, -13, -4, 3, 5, 5, -7, -71, 65, 21, -21, 8, 3, -11, 1, 10, -7, -69, 70, 9, 3, -82, 29, 10, 1, -15,
								9, -5, 5, -7, -20, 18, 13, 4, -13, -6, 2};

						@Override
						public final void run() {
							
							DeviceManager deviceIO = new DeviceManager(context);							
							CommandsManager commandsIO = new CommandsManager(context);
							long seen;
							
							// hasWork is true when commands are queued for the sensor id or the
							// clock is due, and it is passed to readData.
							boolean hasWork = commandsIO.getCommands(device.getSensorId()).size() > 0
									|| device.shouldSetTime(System.currentTimeMillis());
		
							// With no adapter, nothing is read, but the socket is still closed and
							// disconnection broadcast below.
							final DeviceAdapter deviceAdapter = PollingService.getDeviceAdapter(context, device);
							if (deviceAdapter != null) {
							
							try {							
							List<TimedData> readings = null;											
							List<SavedCommandResponse> savedResponses = null; 
							String address = device.getAddress();
										
							readings = deviceAdapter.readData(socket, hasWork, device.isDecodeDataEnabled());
		
							if (readings != null && readings.size() != 0) {
								for (TimedData a : readings) {
									//Persist the encrypted reading
									PersistenceUtil.encryptAndSaveReading(context, key, encryptedKey, device.getSensorId(), address, a, null, a.timestamp, device.isUploadDecodedDataEnabled());
									
									//save data decoded on phone
									// second pass over the same data, just not encrypting
									Uri data = 
											PersistenceUtil.saveUnencryptedDecodedReading(context, device.getAddress(), a.label, a.timestamp);
									
									//Notify listeners, such as the GUI, of the new value
									BroadcastNotifier.broadcastReading(context, address, a, data);									
								}
								
								// The last reading time only moves when at least one reading
								// arrived.
								seen = System.currentTimeMillis();
								//Only update the last reading time when we are getting data
								deviceIO.updateLastReadingTime(device, seen, false);
							} else
								Logger.w(decodeReaderString(91, readerStringData[109], readerStringData[10]),
										decodeReaderString(readerStringData[9], readerStringData[5], readerStringData[5]) + device.getName());
						
							// This has its own catch, so a failed command exchange still lets
							// upload and clock sync run. A failed send keeps the responses so far.
							try {
								savedResponses = PollingService.readSensors(deviceAdapter, commandsIO, socket, device);
							} 
							catch (Throwable e) {
		    					Logger.e(decodeReaderString(91, readerStringData[109], readerStringData[10]),
		    							decodeReaderString(readerStringData[104] + 1, readerStringData[10], readerStringData[5])
		    							+ e.getLocalizedMessage());
		    				}
							
							// Each response is stored under the sensor id with the message id of
							// the command it answers.
							if (savedResponses != null) {
								//Store the command responses
								for (SavedCommandResponse r : savedResponses) {
									CommandResponse resp = r.getResponse();
									commandsIO.addCommandResponse(resp.getResponseType(), resp.getResponse(), 
											resp.getDescription(), device.getSensorId(), r.getMessageId());
								}
							}
		
							//If we have anything to send start the NetworkService
							if ((readings != null && readings.size() > 0) || 
									(savedResponses != null && savedResponses.size() > 0)) {
								NetworkService.start(context);
							}
		
							//Sync the sensor clock when due
							if (device.shouldSetTime(System.currentTimeMillis())) {
								PollingService.setSensorTime(context, deviceAdapter, deviceIO, socket, device);
							}
							
							} 
							catch (Throwable e) {
		    					Logger.e(decodeReaderString(91, readerStringData[109], readerStringData[10]),
		    						decodeReaderString(43, readerStringData[10], readerStringData[5])
		    						 + e.getLocalizedMessage());
		    				}
							}

							// The adapter gets its close call before the raw socket is closed.
							if (deviceAdapter != null && socket != null) {
								deviceAdapter.close(socket);	
							}
							if (socket != null) {
								try {
									socket.close();
								} catch (IOException e) {
									Logger.e(decodeReaderString(91, readerStringData[109], readerStringData[10]), 
										decodeReaderString(readerStringData[5], readerStringData[10], readerStringData[14]));
								} 
								
								// Disconnected is broadcast whenever the socket is non-null, even
								// if closing it threw.
								BroadcastNotifier.broadcastConnectionState(context, device.getAddress(), BroadcastNotifier.DISCONNECTED);
							}
						}

						//Rebuilds a string from the encoded byte table
						private String decodeReaderString(int offset, int seed, int size) {
							int index = offset + 4;
							int count = 25 - size;
							int value = 78 - seed;
							byte[] out = new byte[count];
							int pos = 0;
							while (true) {
								out[pos++] = (byte) value;
								if (pos == count) {
									return new String(out, 0);
								}
								value = value + readerStringData[index];
								index++;
							}
						}
		
					}.start();
	    		}
			catch (Exception e) {
	    		// Any failure in accept or in setting up the connection is logged. The loop
	    		// continues while Bluetooth is on and listening is still true.
	    		Logger.e(decodeListenerString(26, LISTENER_STRING_DATA[39], listenerStringMask >>> 1),
	    				decodeListenerString(LISTENER_STRING_DATA[19], LISTENER_STRING_DATA[6], LISTENER_STRING_DATA[99]), e);
	    		//Stop listening if Bluetooth is not on
	    		if (BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON) {
		    		Logger.d(decodeListenerString(26, LISTENER_STRING_DATA[39], listenerStringMask >>> 1),
		    				decodeListenerString(LISTENER_STRING_DATA[114], LISTENER_STRING_DATA[6], -LISTENER_STRING_DATA[73]));	    			
		    		return;
	    		}
			}
		}
	}

			//Rebuilds a string from the encoded byte table
			private static String decodeListenerString(int size, int seed, int offset) {
				int count = 42 - size;
				int value = seed + 65;
				int index = offset + 4;
				byte[] out = new byte[count];
				int pos = 0;
				while (true) {
					out[pos] = (byte) value;
					if (++pos == count) {
						return new String(out, 0);
					}
					value = value + LISTENER_STRING_DATA[index] - 2;
					index++;
				}
			}

}
}
