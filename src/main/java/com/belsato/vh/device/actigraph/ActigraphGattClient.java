/*
 * Runs a Bluetooth LE session with a wearable device on top of a base GATT client. Once services
 * are ready it enables notifications on the response characteristic; the acknowledgement of that
 * setup starts a fixed list of query commands. Each command goes to the command characteristic,
 * and its reply arrives in onDataRead, where the phase field decides how the reply is checked and
 * what is sent next. After the queries it either sets the UTC offset, time of day and target stop
 * time, or reads epoch log blocks from a cursor stored in SharedPreferences. Replies gather in
 * logBuffer, which is packaged and sent on when the link reports success after a completed log.
 */
package com.belsato.vh.device.actigraph;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Base64;

import com.belsato.vh.codec.ListCodec2;
import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.device.model.CommandResponse;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.CommandsAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.Decoder;
import com.belsato.vh.decoder.DeviceType;
import com.belsato.vh.utility.ConversionUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Actigraph Bluetooth LE gatt client.
 */
@TargetApi(18)
public class ActigraphGattClient extends BaseGattClient implements CommandsAdapter {

    /**
     * Every string made by decodeStringTable is read from this array by position, so changing any
     * entry or moving it changes those strings. Several call sites also use single entries as the
     * key or length argument.
     */
    private static final byte[] stringTable2 = {
		95, 72, 57, 100, 44, -78, 79, 2, 6, -83, 73, -6, 22, -16, -68, 66, -64, 67, 11, 4, -11, 9, -74, 68, 13, 7, -6, 7, -83, 71, 13, -2, 
		-1, -76, 85, -11, -2, -68, 69, 2, 18, -12, -5, 3, -67, 1, 40, -7, -10, 4, 14, -81, 80, -8, -69, 83, -12, 16, -1, -8, -3, 15, -82, 70, 
		20, -20, 3, 1, 0, 2, 0, -67, 85, -11, -2, -68, 78, -11, 24, -87, 83, -12, 16, -1, -8, -3, 15, -82, 80, -8, -69, 20, 34, -78, 69, 2, 
		18, -12, -5, 3, -68, 79, -12, 13, -7, -68, 71, 10, 7, -6, -9, -66, 1, 14, -1, -15, 17, 3, -13, -3, -3, 13, -5, 6, -1, -8, 8, 2, 3, -1, 
		-7, 21, -10, 16, -17, -5, 8, 3, -1, 1, 19, -12, -8, 22, -16, 0, 15, -16, 34, 18, -12, -5, 3, -68, 74, 11, -82, 73, -6, 12, 9, -14, 0, 
		-66, 1, -11, 84, 2, -18, 20, 2, -1, -82, 51, -2, 1, -12, 10, 7, -83, 52, 34, -18, 20, -14, -68, 74, 11, -82, 29, -4, -8, 12, -14, -18, 
		20, 13, 5, -15, 15, 2, -22, -34, 13, 28, 9, 4, -6, 0, -67, 85, -4, -78, 84, -13, 16, -83, 87, -20, 12, 10, -15, -67, 29, -4, -8, 12, 
		-14, -18, 20, 13, 5, -15, 15, 2, -22, -34, -25, 36, 45, 7, -8, -7, -67, 79, 2, 6, -83, 71, 4, 6, -9, -67, 53, 31, -16, 14, 6, -12, 0, 
		14, -81, 36, 45, -1, 1, -11, 14, -9, -67, 34, 52, 1, -1, -8, -6, 20, 0, -14, -68, 36, 38, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, 
		-5, 17, -81, 41, 4, 5, 6, -88, 67, 11, 4, -11, 9, -74, 71, 10, 7, -6, -9, -53, -13, 56, 15, -68, 88, -13, 4, 1, -75, 83, -12, -3, 4, 
		-67, 66, 12, 1, -75, 85, -11, -2, -68, 69, -2, 20, -18, -64, 66, 7, -5, 9, 6, 19, -21, 23, -19, 1, 5, 2, -9, 4, 18, -15, 4, -6, 8, -3, 
		23, -4, -19, 21, -7, 0, 2, -11, 4, 23, -20, 5, 13, -12, 5, -1, 1, -3, 3, 4, 3, 18, -10, -1, 12, -16, 16, -7, -8, 14, -10, 19, 2, -20, 
		4, 11, 4, -11, 9, -11, 29, -4, -8, 12, -14, -18, 20, 13, 5, -15, 15, 2, -22, -34, 13, 28, 9, 4, -6, 0, -67, 85, -4, -78, 82, 5, -15, 17, 
		-15, -68, 88, -4, -8, 12, -14, -33, 38, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, -5, -65, 13, 7, -8, -7, 11, -70, 78, -83, 71, 4, 
		6, -9, -67, 79, -12, 20, -10, 14, -16, -68, 69, 2, -1, 13, -10, 2, 14, -68, 38, -6, 18, -16, 3, 18, -14, 14, -8, 11, 2, -10, -5, -66, 
		88, -4, -8, 12, 1, -14, 10, -77, -44, 49, -46, 47, -45, 4, 45, -55, 11, 45, -1, 1, -51, 13, -7, 50, 3, -54, 5, 7, -2, 4, -9, 55, -45, 
		-1, 52, -51, 51, 3, 0, -51, 52, -48, 2, 20, 13, 5, -15, 15, 2, -10, 6, -6, -70, 67, 11, 4, -11, 9, -74, 35, 18, -10, -1, 12, -16, 16, 
		-7, -20, 34, -18, 20, -14, 34, 18, -12, -5, 3, -68, 74, 11, -82, 79, 2, 6, -83, 74, 6, -77, 73, -6, 12, 9, -83, 78, 3, -10, 2, -56, 
		-11, 80, 4, -81, 85, -11, -2, -68, 69, 2, 18, -12, -5, 3, -68, 69, 12, -9, 15, -82, 79, 2, 6, -83, 84, 3, -4, 1, 0, 4, 3, -83, 83, -12, 
		15, 3, -7, -7, -68, 71, 13, -2, -1, -76, 73, -6, 12, 9, -69, 20, -3, 4, 6, 6, -6, -70, 68, 13, 7, -8, -7, -67, 79, 2, 6, -83, 67, 4, 
		-68, 84, -17, 22, -16, 0, -66, 1, 8, 14, -3, 1, -13, 19, -16, -7, 8, 2, -1, 19, -23, 8, 3, 3, -5, -4, 12, 13, 2, -17, -5, 25, -17, 18, 
		-12, 14, -18, 4, 18, -11, 12, -18, 0};
    
    /**
     * Only used through bit masks: 123 & 0x1F is 27, 123 & 0x1E is 26 and 123 & 0x1F7 is 115.
     * These serve as decodeStringTable arguments.
     */
    private static int decryptKey = 123;

    /**
     * Static fields initialise in textual order, so stringTable2 and decryptKey must stay declared
     * above the UUID fields that decode from them.
     */
    private static String logTag = ActigraphGattClient.class.getSimpleName();
    /**
     * createScanFilter decodes the same arguments, so a change here must be made there too.
     */
    private static UUID serviceUuid = UUID.fromString(decodeStringTable(-stringTable2[517], (-stringTable2[517]) >>> 1 , 166));
    /**
     * Characteristic whose notifications are enabled; onDataRead ignores data from any other UUID,
     * and the saved log is keyed by this UUID.
     */
    private static UUID responseUuid = UUID.fromString(decodeStringTable(stringTable2[107], stringTable2[107] | 0x11, 553));
    /**
     * Characteristic that writeCommand writes every command to.
     */
    private static UUID commandUuid = UUID.fromString(decodeStringTable(stringTable2[8], decryptKey & 0x1F , stringTable2[68]));

    private static UUID deviceNameUuid;

    static {
        // Used only as the map key for the device-name entry in the payload built when the
        // connection closes.
        deviceNameUuid = UUID.fromString(decodeStringTable(stringTable2[126], stringTable2[126] | 0x13 , 321));
    }
    

    /**
     * Phases seen in onDataRead run READING_DEVICE_INFO, then either SETTING_TIME_ZONE,
     * SETTING_TIME_OF_DAY, SETTING_TARGET_STOP_TIME and REQUESTING_INIT, or alternating
     * REQUESTING_EPOCH_LOG_DATA and READING_EPOCH_LOG_DATA.
     */
    enum Phase {
            SETTING_STOP_TIME, SETTING_TIME_OF_DAY, SETTING_TIME_ZONE,
            SETTING_TARGET_STOP_TIME, REQUESTING_INIT, READING_DEVICE_INFO,
            REQUESTING_EPOCH_LOG_DATA, READING_EPOCH_LOG_DATA;
    }
    
    // command phase
    private Phase phase = null;
    
    /**
     * Four little-endian bytes loaded from preferences before log reading starts. Null when
     * nothing was stored, or after an all-zero packet arrives at this cursor.
     */
    private byte[] savedEpochCursor = null;
    /**
     * Index of the epoch block being requested; -1 until log reading starts and again after the
     * cursor is cleared.
     */
    private int epochIndex = -1;
    /**
     * Taken from the GET_EPOCH_BLOCK_COUNT reply. If it is still -1 when the query list ends, the
     * log is not read and the device is disconnected.
     */
    private int epochCount = -1;
    private String deviceName = null;
    
    // current command retries
    private int retryCount = 0;
    
    // log completed, ready to save
    private boolean logComplete = false;
    
    // command sequence for requesting device info
    private static final ActigraphCommand[] commandSequence = { 
    		ActigraphCommand.GET_FW_VERSION, 
    		ActigraphCommand.GET_BATTERY_VOLTAGE,
    		ActigraphCommand.GET_TARGET_START_TIME,
    		ActigraphCommand.GET_UTC_OFFSET,
    		ActigraphCommand.GET_SAMPLE_RATE,
    		ActigraphCommand.GET_ACTUAL_STOP_TIME,
    		ActigraphCommand.GET_BATTERY_STATE,
    		ActigraphCommand.GET_DEVICE_STATE,
    		ActigraphCommand.GET_ERROR_STATE,
    		ActigraphCommand.GET_REASON_FOR_HALT,
    		ActigraphCommand.GET_UNEXPECTED_RESETS,
    		ActigraphCommand.GET_WATCHDOG_RESETS,
    		ActigraphCommand.GET_HARDFAULT_RESETS,
    		ActigraphCommand.GET_TIME_OF_DAY,
    		ActigraphCommand.GET_DAILY_STEP_TOTAL,
    		ActigraphCommand.GET_DAILY_CALORIE_TOTAL,
    		ActigraphCommand.GET_FEATURE_CAPABILITIES,
    		ActigraphCommand.GET_EPOCH_BLOCK_COUNT };
    
    /**
     * Position in commandSequence of the last query sent. Starting at -1 makes the first
     * pre-increment select element 0.
     */
    private int sequenceIndex = -1;
    
    // last command sent 
    private byte[] lastCommand;
    
    // feature capabilities 2-byte array
    private byte[] featureFlags = new byte[2];
    
    // status 3-byte array
    private byte[] statusFlags = new byte[3];
    
    // buffer collecting the device responses that are saved as data
    private ByteArrayOutputStream logBuffer = new ByteArrayOutputStream();
    
    /**
     * Notification setup is the only action here; the command sequence starts later, in onNotify,
     * once the setup is acknowledged. If the service is absent, nothing further happens.
     */
    @Override
    protected final void onServicesReady(BluetoothGatt gatt) {
    	deviceName = gatt.getDevice().getName();
    	if (deviceName == null) {
    		ReflectiveLogger.error(logTag, decodeStringTable(stringTable2[92], stringTable2[24], 574));
    	}
    	
        BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            BluetoothGattCharacteristic c = service.getCharacteristic(responseUuid);
            enableNotification(gatt, c);
        }
    }

    @Override
    public final void onNotify(BluetoothGatt bluetoothGatt, UUID serviceUuid, byte[] rawBytes,
            int nReturnCode, UUID uuidAck, int nCreditQueue) {
    	
        // The base class handles the notification first; the sequence starts only when no credits
        // are queued and the acknowledgement is for responseUuid.
        super.onNotify(bluetoothGatt, serviceUuid, rawBytes, nReturnCode, uuidAck, nCreditQueue);
        
        if (nCreditQueue == 0) {
            // ready to send commands
            if (uuidAck.equals(responseUuid)) {
	            setPhase(Phase.READING_DEVICE_INFO);
	
	            // The saved log therefore begins with one byte of value 1, written before any
	            // device reply.
	            logBuffer.write(1);
	
	            // With sequenceIndex at -1 this pre-increments to 0 and sends the first query.
	            ActigraphCommand command = ((sequenceIndex >= commandSequence.length - 1) ? null : commandSequence[++sequenceIndex]);
	            writeCommand(bluetoothGatt, command.getPayload());
            }
        }
    }
    
    /**
     * The log is saved only on a successful status after logComplete has been set by an
     * end-of-data packet in READING_EPOCH_LOG_DATA.
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        
        // if the status is success and the log is complete, save the data
        if (status == BluetoothGatt.GATT_SUCCESS && logComplete) {
	        if (logBuffer.size() > 0) {
	        	// Entries are ordered: the device name first when known, then the whole logBuffer
	        	// under responseUuid. decodeValues in the base class packs them into one payload.
	        	LinkedList<Map.Entry<UUID, byte[]>> data = new LinkedList<Map.Entry<UUID, byte[]>>();
	        	if (deviceName != null) {
	        		data.add(new AbstractMap.SimpleEntry<UUID, byte[]>(deviceNameUuid, deviceName.getBytes()));
	        	}
	        	data.add(new AbstractMap.SimpleEntry<UUID, byte[]>(responseUuid, logBuffer.toByteArray()));
	        	byte[] payload = decodeValues(data);
	        	
	        	String json = null;
            	// JSON is produced only when decoding is enabled; otherwise TimedData carries a
            	// null json.
            	if (isDecodeDataEnabled()) {
            		json = decodeBuffer(payload);
            	}
            	
            	sendDataEncrypted(new TimedData(System.currentTimeMillis(), payload, json));
            	
            	startNetworkService();
	        }
        }
    }
    
    /**
     * Write a command to the device.
     */
    private void writeCommand(BluetoothGatt gatt, byte[] command) {
    	// lastCommand is recorded before the characteristic check, so retryRequest resends it even
    	// when this write could not be made.
    	BluetoothGattService service = gatt.getService(serviceUuid);
        BluetoothGattCharacteristic c = service.getCharacteristic(commandUuid);

        lastCommand = command;
        
        if (c != null) {
            if (c.setValue(command)) {
                // The base-class call made after the value is set; a false result is only logged,
                // and the phase is not rolled back.
                boolean success = enableNotifyCharacteristic(gatt, c);
                if(!success) {
                    ReflectiveLogger.error(logTag, decodeStringTable(stringTable2[503], 
                            stringTable2[503] - 5 , 266));
                }
            } else {
                ReflectiveLogger.error(logTag,  decodeStringTable(stringTable2[503], 
                decryptKey & 0x1E , 477));
            }
        } else {
            ReflectiveLogger.error(logTag, decodeStringTable(stringTable2[503], 
            -stringTable2[449], 443));
        }
    }

	@Override
	protected final boolean validateData(byte[] buffer) {
		// Any non-null array passes; content is checked later by matchesResponse.
		return (buffer != null);
	}

	@Override
	protected final boolean handleValue(byte[] rawBytes) {
		// Returns true for any non-null array and false for null; the bytes are not inspected.
		boolean valid = false;
    	
    	if (rawBytes == null) {
    		return valid;
    	}
    	
		return true;
	}
    
    /**
     * Continue command sequence
     */
    @Override
	public final synchronized void onDataRead(BluetoothGatt bluetoothGatt, UUID uuid, byte[] buffer, int nLength,
			int nOffset, List<BluetoothGattDescriptor> listBluetoothGattDescriptor) {
    	
		// The method is synchronized, so replies are handled one at a time against the current
		// phase.
		if (uuid.equals(responseUuid)) {
			
			switch (phase) {
			
			// time of day set, write a zero target stop time
			case SETTING_TIME_OF_DAY:
	            // After the time of day is acknowledged, a target stop time of four zero bytes is
	            // sent. The 7-byte buffer assumes a 3-byte command payload; a longer one would
	            // overflow the second arraycopy.
	            if (matchesResponse(ActigraphCommand.PUT_TIME_OF_DAY.getPayload(), buffer)) {
	            	retryCount = 0;
	            	
	    			final byte[] offsetBytes = new byte[4];
	    			final byte[] command = ActigraphCommand.PUT_TARGET_STOP_TIME.getPayload();
	    			final byte[] writeBuffer = new byte[7];
	    			System.arraycopy(command, 0, writeBuffer, 0, command.length);
	    			System.arraycopy(offsetBytes, 0, writeBuffer, command.length, offsetBytes.length);
	    		
	            	setPhase(Phase.SETTING_TARGET_STOP_TIME);
	    	    	writeCommand(bluetoothGatt, writeBuffer);
	            } else {
	                retryRequest(bluetoothGatt);
	            }
				break;
	    		
			case SETTING_TARGET_STOP_TIME:
	            // After the stop time is acknowledged, INIT is sent; in REQUESTING_INIT no further
	            // command is written.
	            if (matchesResponse(ActigraphCommand.PUT_TARGET_STOP_TIME.getPayload(), buffer)) {
	            	retryCount = 0;
	            	
	            	setPhase(Phase.REQUESTING_INIT);
	            	writeCommand(bluetoothGatt, ActigraphCommand.INIT.getPayload());
	            } else {
	                retryRequest(bluetoothGatt);
	            }
				break;
				
			case SETTING_TIME_ZONE:
	            if (matchesResponse(ActigraphCommand.PUT_UTC_OFFSET.getPayload(), buffer)) {
	            	retryCount = 0;
	            	
	            	// Current Unix time in seconds, little-endian; 0x01020304 is written as 04 03
	            	// 02 01. position(0) does not affect array(), which returns the whole backing
	            	// array.
	            	final ByteBuffer timeBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	            	timeBuffer.putInt((int) (System.currentTimeMillis() / 1000));
	            	timeBuffer.position(0);
	    			final byte[] offsetBytes = timeBuffer.array();
	    			final byte[] command = ActigraphCommand.PUT_TIME_OF_DAY.getPayload();
	    			final byte[] writeBuffer = new byte[7];
	    			System.arraycopy(command, 0, writeBuffer, 0, command.length);
	    			System.arraycopy(offsetBytes, 0, writeBuffer, command.length, offsetBytes.length);
	    		
	            	setPhase(Phase.SETTING_TIME_OF_DAY);
	    	    	writeCommand(bluetoothGatt, writeBuffer);
	
	            } else {
	                retryRequest(bluetoothGatt);
	            }
				break;
							
			case REQUESTING_INIT:
				// response is ignored
				break;
	
			// request epoch block of data		
			case REQUESTING_EPOCH_LOG_DATA:
			
	            // The block-read acknowledgement is matched against the 11-byte READ_EPOCH_BLOCK
	            // command kept in lastCommand. Later packets are then appended as log data.
	            if (matchesResponse(lastCommand, buffer)) {
	            	retryCount = 0;
	
	            	setPhase(Phase.READING_EPOCH_LOG_DATA);
	            } else {
	               retryRequest(bluetoothGatt);
	            }
				break;
				
			// reading epoch data	
			case READING_EPOCH_LOG_DATA:
				// Every packet in this phase is appended, including the end packet and all-zero
				// packets.
				appendToBuffer(buffer);
				
	        	// is this end of data marker?
				if (buffer[0] == 0x1A) {
		        	
		        	// Set as soon as one block ends, so a later disconnect saves whatever has been
		        	// read.
		        	logComplete = true;
					
		        	byte[] nextCursor = null;
		        	// Advances while the index is below the last block. With epochCount 5 and
		        	// epochIndex 3, block 4 is requested next; when block 4 ends, the device is
		        	// disconnected.
		        	if (epochIndex < epochCount - 1) {
		        		epochIndex++;
		        		final ByteBuffer indexBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
		        		indexBuffer.putInt(epochIndex);
		        		indexBuffer.position(0);
		        		nextCursor = indexBuffer.array();
		        	}
		        	
		        	// request next data block	        	
		            if (nextCursor != null) {
		            	setPhase(Phase.REQUESTING_EPOCH_LOG_DATA);
		            	requestEpochBlock(bluetoothGatt, nextCursor);
		            } else {
		            	// Ending the session leads to onConnectionStateChange, which saves the
		            	// buffer.
		            	handleDisconnect(bluetoothGatt);
		            }
		        	
			    } else if (buffer[0] == 0) {
			    	// an all-zero response at the saved cursor clears the cursor
	            	int currentCursor;
	            	// The saved cursor is read as a little-endian int; with none saved, 0 is
	            	// compared against.
	            	if (savedEpochCursor == null) {
	            		currentCursor = 0;
	            	} else {
	            		final ByteBuffer cursorBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	            		cursorBuffer.put(savedEpochCursor);
	            		cursorBuffer.position(0);
	            		currentCursor = cursorBuffer.getInt();
	            	}
	            	
	            	if (epochIndex == currentCursor) {
	            		final byte[] zeroBytes = new byte[20];
						Arrays.fill(zeroBytes, (byte) 0);
                    	// Only a packet of exactly 20 zero bytes clears the cursor. A shorter
                    	// zero-led packet is appended but changes no state.
                    	if (Arrays.equals(buffer, zeroBytes)) {
                    		ReflectiveLogger.info(logTag, decodeStringTable(stringTable2[689], 
                            stringTable2[296], 370));
							epochIndex = -1;
							savedEpochCursor = null;
                    	} 
	            	} 
	        	} 
	        	
				break;
				
			// reading device info	
			case READING_DEVICE_INFO:
	            // Replies to GET_EPOCH_BLOCK_COUNT and GET_FEATURE_CAPABILITIES are kept in fields
	            // only. Every other matched query reply is appended to logBuffer.
	            if (matchesResponse(lastCommand, buffer)) {
	            	retryCount = 0;
	 	        	
	            	// handle special response cases
	            	if (Arrays.equals(lastCommand, ActigraphCommand.GET_EPOCH_BLOCK_COUNT.getPayload())) {
	        			// read number of epoch log blocks
	            		final byte[] countBuffer = new byte[4];
	        			// Bytes 4 to 7 hold the count, least significant first; 10 00 00 00 gives
	        			// 16.
	        			countBuffer[0] = buffer[4];
	        			countBuffer[1] = buffer[5];
	        			countBuffer[2] = buffer[6];
	        			countBuffer[3] = buffer[7];
	        			final ByteBuffer countReader = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	        			countReader.put(countBuffer);
	        			countReader.position(0);
	        			epochCount = countReader.getInt();
	        		} else if (Arrays.equals(lastCommand, ActigraphCommand.GET_FEATURE_CAPABILITIES.getPayload())) {
	        			// Flags are copied only from an 8-byte reply; otherwise they stay zero and
	        			// time sync is skipped.
	        			if (buffer != null && buffer.length == 8) {
		        			featureFlags[0] = buffer[4];
		        			featureFlags[1] = buffer[5];
	        			}
	        		} else {
	        			// Slot 0 holds the device state, slot 1 the battery state and slot 2 the
	        			// halt reason, each taken from reply byte 4.
	        			if (Arrays.equals(lastCommand, ActigraphCommand.GET_DEVICE_STATE.getPayload()) || 
	        					Arrays.equals(lastCommand, ActigraphCommand.GET_BATTERY_STATE.getPayload()) ||
	        					Arrays.equals(lastCommand, ActigraphCommand.GET_REASON_FOR_HALT.getPayload())) {
	        				if (Arrays.equals(lastCommand, ActigraphCommand.GET_DEVICE_STATE.getPayload())) {
	        					statusFlags[0] = buffer[4];
	        				}
	        				if (Arrays.equals(lastCommand, ActigraphCommand.GET_BATTERY_STATE.getPayload())) {
	        					statusFlags[1] = buffer[4];
	        				}
	        				if (Arrays.equals(lastCommand, ActigraphCommand.GET_REASON_FOR_HALT.getPayload())) {
	        					statusFlags[2] = buffer[4];
	        				}
	        			}
	        			
	            		// save to buffer
						appendToBuffer(buffer);
	        		}
					
	            	// continue sequence if we're not at the end
	            	ActigraphCommand nextCommand = ((sequenceIndex >= commandSequence.length - 1) ? null : commandSequence[++sequenceIndex]);
	            	if (nextCommand != null) {
	            		writeCommand(bluetoothGatt, nextCommand.getPayload());
	            	} else { // transition to next phase
	            		// Time sync needs device state 3, a battery state other than 4 or 5, and a
	            		// halt reason other than 1 or 2. All values are read unsigned.
	            		boolean sync =  (statusFlags[0] & 0xFF) == 3 && 
												(statusFlags[1] & 0xFF) != 4 && 
												(statusFlags[1] & 0xFF) != 5 && 
												(statusFlags[2] & 0xFF) != 1 && 
												(statusFlags[2] & 0xFF) != 2;
	            		// Bit 0x08 of the second feature byte must also be set.
	            		boolean supportsTimeSync = (featureFlags[1] & 0x08) != 0;
	            		if (sync && supportsTimeSync) {
	            			ReflectiveLogger.debug(logTag, decodeStringTable(stringTable2[78], stringTable2[21], 518));
	            			// Includes any daylight offset in force now; at UTC+2 this is 7200,
	            			// written little-endian as 20 1C 00 00.
	            			int utcDiff = TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000;
	            			final ByteBuffer offsetBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	            			offsetBuffer.putInt(utcDiff);
	            			offsetBuffer.position(0);
	            			final byte[] offsetBytes = offsetBuffer.array();
	            			final byte[] command = ActigraphCommand.PUT_UTC_OFFSET.getPayload();
	            			final byte[] writeBuffer = new byte[7];
	            			System.arraycopy(command, 0, writeBuffer, 0, command.length);
	            			System.arraycopy(offsetBytes, 0, writeBuffer, command.length, offsetBytes.length);
	            			
	            			setPhase(Phase.SETTING_TIME_ZONE);
	            	    	writeCommand(bluetoothGatt, writeBuffer);
	            		} else {
	            			ReflectiveLogger.verbose(logTag, decodeStringTable(stringTable2[78], stringTable2[17], 102));
	            			// When the time-sync branch is not taken, log reading starts here; it
	            			// only runs after a block count was received.
	            			if (epochCount != -1) {
	            				// read log data
	            				byte[] cursor = null;
	            				String address = getMedicalDevice().getAddress();
	            	            // The key is a decoded prefix plus the MD5 hex of the class name
	            	            // and device address, the same as in saveCursor and
	            	            // disconnectDevice.
	            	            String key = ListCodec2.ListDecoder.hexDigest("MD5", (logTag + address).getBytes());
	            	            SharedPreferences settings = context.getSharedPreferences(
	            	            		decodeStringTable(stringTable2[131], stringTable2[197] , decryptKey & 0x1F7), 0);
	            	            String result = settings.getString(decodeStringTable(stringTable2[253], 
	            	                            stringTable2[159], stringTable2[159] | 0x112 ) + key, null);
	            	            if (result != null) {
	            	                // The stored cursor is Base64 text as written by saveCursor.
	            	                cursor = Base64.decode(result.getBytes(),  Base64.NO_WRAP);
	            	            }
	            	            savedEpochCursor = cursor;
	            	            
	            	            byte[] defaultCursor = null;
	            	            // With no stored cursor, a zero cursor is used, so epochIndex is
	            	            // first read as 0.
	            	            if (savedEpochCursor == null) {
		            	        	defaultCursor = new byte[4];
		            	        	defaultCursor[0] = 0;
									defaultCursor[1] = 0;
									defaultCursor[2] = 0;
									defaultCursor[3] = 0;
		            	        } else {
		            	        	defaultCursor = savedEpochCursor;
		            	        }
	            	            
	            	            final ByteBuffer cursorReader = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	            	            cursorReader.put(defaultCursor);
	            	            cursorReader.position(0);
	            	            epochIndex = cursorReader.getInt();
	            	            
	            	            // no saved cursor
	            	            if (savedEpochCursor == null && epochCount > 0) {
	            	            	// request last block
	            	            	epochIndex = epochCount - 1;
	            	            }
	                	        
	            	            // Converted back to four little-endian bytes for
	            	            // requestEpochBlock, which also stores them as the new cursor.
	            	            final ByteBuffer cursorWriter = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
	            	            cursorWriter.putInt(epochIndex);
	            	            cursorWriter.position(0);
	            	        	byte[] nextCursor = cursorWriter.array();
	                            setPhase(Phase.REQUESTING_EPOCH_LOG_DATA);
	                            requestEpochBlock(bluetoothGatt, nextCursor);
	            			} else {
			    	            ReflectiveLogger.error(logTag,  decodeStringTable(stringTable2[78], 
			    	            		stringTable2[92] , 662));
	            				handleDisconnect(bluetoothGatt);
	            			}
	            		}
	            	}
	            } else {
	                // A reply that fails matchesResponse resends the same query rather than moving
	                // on.
	                retryRequest(bluetoothGatt);
	            }
				break;
	    		
				default:
				
			}
		}
	}
    
    /**
     * Resend the last command
     */
    private void retryRequest(BluetoothGatt gatt) {
        // Allows three resends, so at most four attempts. Each matched reply resets retryCount to
        // 0, so the limit applies per command.
        if (retryCount < 3) {
            writeCommand(gatt, lastCommand);
            retryCount++;
        } else {
        	ReflectiveLogger.error(logTag, decodeStringTable(stringTable2[92], 
            stringTable2[281] , 620));
        	handleDisconnect(gatt);
        }
    }
    
    /**
     * Write completions drive nothing; progress happens only through replies in onDataRead.
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt,
            UUID characteristic, byte[] value, int nLen, int nOffset,
            List<BluetoothGattDescriptor> listBluetoothGattDescriptor,
            int nReturnCode) {
        // intentionally does not call super
    }
    
    /**
     * Remove the saved epoch cursor for the specified device.
     * 
     * @param address The devices bluetooth address
     */
    @Override
    public final void disconnectDevice(String address) {
    
    	// Builds the same preference file name and key as saveCursor, so the next session for this
    	// address starts without a stored cursor.
    	String key = ListCodec2.ListDecoder.hexDigest("MD5", (logTag + address).getBytes());
        SharedPreferences.Editor editor = context.getSharedPreferences(
        		decodeStringTable(stringTable2[131], stringTable2[197] , decryptKey & 0x1F7), 0).edit();
        editor.remove(decodeStringTable(stringTable2[253], 
        stringTable2[159], stringTable2[159] | 0x112 ) + key).commit();
    }
    
    /**
     * Called from requestEpochBlock before each block request, so an interrupted session resumes
     * at the block it was reading.
     */
    private void saveCursor(byte[] lastCursor) {
        String address = getMedicalDevice().getAddress();
        String key = ListCodec2.ListDecoder.hexDigest("MD5", (logTag + address).getBytes());
        SharedPreferences settings = context.getSharedPreferences(
        		decodeStringTable(stringTable2[131], stringTable2[197] , decryptKey & 0x1F7), 0);
        // NO_WRAP keeps the value on one line; four cursor bytes become eight Base64 characters.
        String value = Base64.encodeToString(lastCursor, Base64.NO_WRAP);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(decodeStringTable(stringTable2[253], 
        stringTable2[159], stringTable2[159] | 0x112 ) + key, value).commit();
    }
    
    /**
     * Append buffer to stream
     */
    private boolean appendToBuffer(byte[] buffer) {
        // Returns false only if the stream write throws; the failure is logged with its cause.
        boolean success = false;
        
        try {
        	logBuffer.write(buffer);
        	success = true;
        } catch (IOException ex) {
            ReflectiveLogger.errorWithCause(logTag, decodeStringTable(stringTable2[281], 
            stringTable2[140] , stringTable2[140] | 0x8 ), ex);
        }
 
        return success;
    }
    
    /**
     * Request epoch block
     */
    private void requestEpochBlock(BluetoothGatt gatt, byte[] offsetBytes) {
        // Layout: command payload from byte 0, the low two cursor bytes at 3 and 4, byte 7 set to
        // 1, the rest zero. For index 300 (0x012C), bytes 3 and 4 are 2C 01.
        final byte[] command = ActigraphCommand.READ_EPOCH_BLOCK.getPayload();
        final byte[] writeBuffer = new byte[11];
        Arrays.fill(writeBuffer, (byte) 0);
        System.arraycopy(command, 0, writeBuffer, 0, command.length );
        writeBuffer[3] = offsetBytes[0];
        writeBuffer[4] = offsetBytes[1];
        writeBuffer[7] = 0x01;
        
        ReflectiveLogger.info(logTag, decodeStringTable(stringTable2[281], 
        stringTable2[126] , 131) + ConversionUtil.bytesToHex(offsetBytes));
        // The cursor is stored before the write, so even a block whose request fails is the resume
        // point.
        saveCursor(offsetBytes);
        writeCommand(gatt, writeBuffer);
    }
    
    /**
     * The reply must be strictly longer than the command and start with the command's bytes.
     * command[0] then selects the GET, READ or PUT rules; any other opcode gives false.
     */
    private static boolean matchesResponse(byte[] command, byte[] buffer) {
    	boolean success = false;
    	
        byte[] header = new byte[command.length];
        
        if (buffer.length > header.length) {
        	System.arraycopy(buffer, 0, header, 0, header.length);
	    	if (Arrays.equals(command, header)) {
	    		if (ActigraphOpType.GET.getOpcode() == command[0]) {
	    			success = sendSuccess(buffer, ActigraphOpType.GET);
	    		} else if (ActigraphOpType.READ.getOpcode() == command[0]) {
	    			success = sendSuccess(buffer, ActigraphOpType.READ);
	    		} else if (ActigraphOpType.PUT.getOpcode() == command[0]) {
	    			success = sendSuccess(buffer, ActigraphOpType.PUT);
	    		}
	    	}
        }
        
        return success;
    }
    
    private static boolean sendSuccess(byte[] buffer, ActigraphOpType opType) {
    	// The reply length must equal the op type's reply length, and the byte at request length
    	// minus one must be 1. For a request length of 4, buffer[3] is checked.
    	return (buffer != null && buffer.length == opType.getReplyLength()) ?
    			(buffer[opType.getRequestLength() - 1] == 1 ) : false;
    }
    
    private static String decodeBuffer(byte[] buffer) {
    	String json = null;
    	
        try {
        	// Only a missing native link is caught; json stays null and the payload is still sent.
        	json = Decoder.decode(buffer, DeviceType.ACTIGRAPH_BLE);
        } catch (UnsatisfiedLinkError e) {
        	ReflectiveLogger.error(logTag,  decodeStringTable(stringTable2[523], 
        	        stringTable2[64] , 216) + e.getMessage());
        }
        
        return json;
    }

    /**
     * Every transition is logged with the new phase name.
     */
    private void setPhase(Phase phase) {
    	this.phase = phase;
    	ReflectiveLogger.info(logTag, decodeStringTable(stringTable2[347], 
        stringTable2[126] , stringTable2[126] | 0x1E5 ) + this.phase);
    }

	@Override
	@TargetApi(21)
	protected final ScanFilter createScanFilter() {
		// Below API 21 no filter is built and null is returned.
		return (Build.VERSION.SDK_INT >= 21) ?
				new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(decodeStringTable(-stringTable2[517], 
                (-stringTable2[517]) >>> 1 , 166))).build() : null;
	}

    @Override
    public final CommandResponse sendCommandViaSocket(BluetoothSocket bluetoothSocket,
            byte[] msg, String hostWithPort) throws IOException {
        // Socket commands are not supported; this always returns null.
        return null;
    }

    @Override
    public final CommandResponse sendCommand(byte[] msg, String btAddress) throws Exception {
        // Direct commands are not supported; this always returns null.
        return null;
    }
    
    /**
     * Produces length + 9 characters. The first is key + 44, and each later one is read from
     * stringTable2 starting at index 666 - startIndex; a startIndex of 166 reads its first delta
     * at index 500. new String(bytes, 0) gives each byte a zero high byte.
     */
    private static String decodeStringTable(int key, int length, int startIndex) {
        byte[] data = stringTable2;
        int index = 665 - startIndex;
        key += 44;
        int last = length + 8;
        byte[] result = new byte[length + 9];
        // each character is the previous one plus a table delta minus one
        for (int i = 0; ; i++) {
            result[i] = (byte) key;
            index++;
            if (i == last) {
                break;
            }
            key = key + data[index] - 1;
        }
        return new String(result, 0);
    }
}
