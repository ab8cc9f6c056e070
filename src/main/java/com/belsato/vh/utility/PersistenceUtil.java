/*
 * Persists hub state in three stores: single values in the default SharedPreferences, a
 * channel-to-master mapping in a private text file, and readings and updater settings through
 * content-provider URIs. Preference setters use commit, so the write finishes before they return.
 * Every encrypted-reading save ends in the nine-argument saveEncryptedReading, which inserts a row
 * and then recounts the table into VirtualHubPreferences. In the reading and channel-map paths,
 * failures are logged and returned as null, false or a partial result instead of being thrown.
 */
package com.belsato.vh.utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.crypto.util.CryptoUtil;
import com.belsato.vh.codec.GzipCodec;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.ble.BaseGattClient;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.content.VirtualHubPreferences;
import com.belsato.vh.content.VirtualHubProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class PersistenceUtil {
	public static final String TAG = "PersistenceUtil";

	public static String getVhId(Context context) {
		// Returns null until setVhId stores a value. Logger reports a null id as an
		// unauthenticated hub.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("VhId", null);
	}
	
	public static void setVhId(Context context, String id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("VhId", id).commit();
	}

	public static long getPollingServiceInterval(Context context) {
		// The polling interval is kept by ConfigManager, not under a key in these preferences, and
		// a new ConfigManager is built on each call.
		return new ConfigManager(context).getPollingInterval();
	}

	public static void setPollingServiceInterval(Context context, long interval) {
		new ConfigManager(context).setPollingInterval(interval);
	}

	public static void setVhServer(Context context, String serverUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("vhc_server_url", serverUrl).commit();
	}

	public static String getVhServer(Context context, String defaultUrl) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("vhc_server_url", defaultUrl);
	}

	public static void setAuthServer(Context context, String serverUrl) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("auth_server_url", serverUrl).commit();
	}

	public static String getAuthServer(Context context, String defaultUrl) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("auth_server_url", defaultUrl);
	}

	public static void setLastHubHealthUploadTime(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_hub_health_upload_time", time).commit();
	}

	public static long getLastHubHealthUploadTime(Context context) {
		// Returns 0 when no upload time has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_hub_health_upload_time", 0);
	}

	/**
	 * set the time stamp of the failure to communicate with the server
	 */
	public static void setServerCommunicationFailureTimeStamp(Context context, long time) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_server_comm_failure_timestamp", time).commit();
	}

	/**
	 * Get the time stamp of the failure to communicate with the server
	 */
	public static Long getServerCommunicationFailureTimeStamp(Context context) {
		// The primitive read is boxed on return and is never null. A value of 0 means no failure
		// time has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("last_server_comm_failure_timestamp", 0);
	}

	public static void setImsiNumber(Context context, String id) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("imsi_number", id).commit();
	}

	public static String getImsiNumber(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("imsi_number", null);
	}

	private static final String CHANNEL_MAP_FILENAME = "channel_map.txt";

	/**
	 * Read-modify-write of the whole file. The existing map is loaded and this channel's entry is
	 * added or replaced. Every entry is then rewritten as a channel,master line in MODE_PRIVATE,
	 * which replaces the old file. Returns true only after the flush succeeds. A null master
	 * throws while writing; that error, like any other, is logged and yields false.
	 */
	public static boolean saveChannelForMaster(Context context, String channel, Integer master) {
		boolean success = false;
		HashMap<String, Integer> channels = getChannelToMasterMap(context);
		channels.put(channel, master);
		
		Logger.d("PersistenceUtil", "Saving channel map: " + channels);
		
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
							context.openFileOutput(CHANNEL_MAP_FILENAME, Context.MODE_PRIVATE)));
			
			for (Map.Entry<String, Integer> entry : channels.entrySet()) {
				
				writer.append(entry.getKey())
					  .append(",")
					  .append(entry.getValue().toString())
					  .append('\n');
			}
			
			writer.flush();			
		
			success = true;
		} catch (Exception e) {
			Logger.e("PersistenceUtil", "Error saving channel mapping", e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
		return success;
	}
	

	/**
	 * A missing file silently yields an empty map. Other errors are logged, and whatever was
	 * parsed before them is returned.
	 */
	public static HashMap<String, Integer> getChannelToMasterMap(Context context) {
		HashMap<String, Integer> channels = new HashMap<String, Integer>();

		BufferedReader reader = null;
		try {
			FileInputStream is = context.openFileInput(CHANNEL_MAP_FILENAME);
			reader = new BufferedReader(new InputStreamReader(is));
			
			String line = null;
			
			while ((line = reader.readLine()) != null) {
				// Only the first two comma-separated fields are used. A line without a comma, or
				// with a non-numeric second field, throws inside the inner try and is skipped. For
				// example, abc,x is dropped, while abc,3 maps abc to 3.
				String[] entry = line.split(",");
				
				try {
					channels.put(entry[0], Integer.parseInt(entry[1]));
				} catch (Exception e) {
				}
			}
			Logger.d("PersistenceUtil", "Read channel map: " + channels);
		} catch (FileNotFoundException e) {
			
		} catch (Exception e) {
			Logger.e("PersistenceUtil", "Error reading channel map", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					
				}
			}
		}
		
		
		return channels;
	}

	public static Uri saveEncryptedReading(Context context, long sensorId, String address, byte[] data, byte[] key, byte[] unhashedIdentifier, long dateCreated) {
		// Delegates with a null IV to the eight-argument form.
		return saveEncryptedReading(context, sensorId, address, data, key, null, unhashedIdentifier, dateCreated);
	}

	/**
	 * 
	 * @param context Activity/Application context
	 * @param sensorId id of the sensor that pushed the data
	 * @param data data to be saved to database
	 * @param key encryption key
	 * @param iv IV if data was encrypted
	 */
	public static Uri saveEncryptedReading(Context context, long sensorId, String address, byte[] data, byte[] key, byte[] iv,
										   byte[] unhashedIdentifier, long dateCreated) {
		// Delegates with a null SensorState to the nine-argument form, which performs the insert;
		// the identifier is stored in the dataDecoded column.
		return saveEncryptedReading(context, sensorId, address, data, key, iv, unhashedIdentifier, null, dateCreated);
	}

	public static Uri encryptAndSaveReading(Context context, SecretKeySpec encryptionKey, byte[] im, long sensorId, String address, TimedData timedData, SensorState sensorState, long dateCreated, boolean decoded) {
		// The gzip step runs only for decoded readings that have a label. An IOException there is
		// logged and the reading is still encrypted and saved.
		if (decoded && timedData.label != null) {
			try {
				GzipCodec.GzipDecoder.gzip(new ByteArrayInputStream(timedData.label.getBytes()));
			} catch (IOException e) {
				Logger.e(TAG, "Could not compress the decoded data for " + address, e);
			}
		}
		try {
			// Of the parts encrypt returns, part 1 is stored as data and part 0 as the IV. For
			// decoded readings only, part 2 is stored as dataDecoded. The im bytes go into the key
			// column.
			byte[][] encryptedParts = CryptoUtil.DataEncryptor.encrypt(encryptionKey, timedData.data);
			return saveEncryptedReading(context, sensorId, address, encryptedParts[1], im, encryptedParts[0], decoded ? encryptedParts[2] : null, sensorState, dateCreated);
		} catch (GeneralSecurityException e) {
			// Only encryption failures are caught here. Insert failures are handled in
			// saveEncryptedReading, which also returns null.
			Logger.e(TAG, "!!!Failed to encrypt and save reading !!!", e);
			return null;
		}
	}

	/**
	 * Inserts one row into the readings table with uploadAttemtps starting at 0, adds sensor-state
	 * columns through ConversionUtil, and then recounts pending readings. Any Throwable, including
	 * one from the recount, is logged and turns into a null return. A provider that refuses the
	 * insert also yields null, but the recount still runs.
	 */
	public static Uri saveEncryptedReading(Context context, long sensorId, String address, byte[] data, byte[] key,
			byte[] iv, byte[] unencryptedIdentifier, SensorState sensorState, long dateCreated) {
		try {
			ContentValues values = new ContentValues();
			values.put("sensorId", sensorId);
			values.put("address", address);
			values.put("data", data);
			values.put("dataDecoded", unencryptedIdentifier);
			values.put("key", key);
			values.put("iv", iv);
			values.put("dateCreated", dateCreated);
			values.put("uploadAttemtps", 0);

			ConversionUtil.putSensorState(sensorState, values);

			Uri readingsUri = VirtualHubProvider.getReadingsUri(context);
			Uri readingUri = context.getContentResolver().insert(readingsUri, values);

			Logger.d("PersistenceUtil", "New reading URI: " + readingUri);

			// Recounting after each insert sets the stored pending count to the actual row count
			// instead of incrementing it.
			updatePendingReadingsCount(context);

			return readingUri;
		} catch (Throwable e) {
			Logger.e("PersistenceUtil","Error saving a reading into the database", e);
		}

		return null;
	}

	public static void updatePendingReadingsCount(Context context) {
		// Counts every row of the readings table, projecting only _id to keep the cursor small. A
		// null cursor leaves the stored count unchanged.
		String[] projection = new String[]{"_id"};
		Uri readingsUri = VirtualHubProvider.getReadingsUri(context);
		Cursor cursor = context.getContentResolver().query(readingsUri, projection, null, null, null);

		if (cursor != null) {
			int count = cursor.getCount();
			cursor.close();

			VirtualHubPreferences.setPendingReadingsCount(context, count);
		}
	}
	
	/**
	 * Stores plain decoded text in the separate decoded-readings table, with no key, IV or sensor
	 * id, and leaves the pending count untouched. Null data is rejected with a warning and a null
	 * return.
	 */
	public static Uri saveUnencryptedDecodedReading(Context context, String address, String decodedData, long dateCreated) {
		if (decodedData == null) {
			Logger.w("PersistenceUtil", "decoded data is NULL");
			return null;
		}
		try {
			ContentValues values = new ContentValues();

			values.put("address", address);
			values.put("data", decodedData);
			values.put("dateCreated", dateCreated);

			Uri decodedReadingUri = VirtualHubProvider.getDecodedReadingsUri(context);
			Uri newUri = context.getContentResolver().insert(decodedReadingUri, values);

			Logger.d("PersistenceUtil", "New reading URI: " + newUri);

			return newUri;
		} catch (Throwable e) {
			Logger.e("PersistenceUtil","Error saving a reading into the database", e);
		}

		return null;
	}
	
    /**
     * Upserts the updater setting. A null cursor or an empty result triggers an insert. Otherwise
     * every row is updated, since no selection is given. Failures produce only an error log.
     */
    public static void setUpdateCheckInterval(Context context, long interval) {
        ContentValues values = new ContentValues();
        values.put("update_check_interval", interval);
        Uri uri = BaseGattClient.SensorRecord.getUpdaterConfigUri();
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if(cursor == null || cursor.getCount() == 0) {
	        if (null == context.getContentResolver().insert(uri, values)) {
	        	Logger.e(TAG, "failed to create updater config");
	        }
        } else {
        	if (0 == context.getContentResolver().update(uri, values, null, null)) {
            	Logger.e(TAG, "failed to update updated config");
            }
        }
        if (cursor != null) {
        	cursor.close();
        }
    }

    /**
     * Returns update_check_interval from the first row, and falls back to defautInterval when the
     * cursor is null or empty or when the query throws. The finally block closes the cursor
     * whenever one was returned.
     */
    public static long getUpgradeCheckIntervalInSeconds(Context context, long defautInterval) {
        long upgradeCheckInterval = defautInterval;
        Cursor cursor = null;
        try {
	        Uri uri = BaseGattClient.SensorRecord.getUpdaterConfigUri();
			cursor = context.getContentResolver().query(uri, null, null, null, null);
	        if(cursor == null || cursor.getCount() <= 0) {
	        	Logger.e(TAG, "unabled to read update configuration");
			} else if(cursor.moveToFirst()) {
				upgradeCheckInterval = cursor.getLong(cursor.getColumnIndex("update_check_interval"));
	        }
        } catch (Exception e) {
        	Logger.e(TAG, "unabled to read update configuration - " + e.getLocalizedMessage());
        }
        finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        return upgradeCheckInterval;
    }
}
