/*
 * Keeps the hub configuration in the private "vh_config" preferences and applies a received Config
 * to those preferences and to the device registry. applyConfig stores the non-zero dates and
 * intervals and the mapped log level. It then reconciles DeviceManager's devices with the sensor
 * list by sensor id, stores a valid time zone and marks the hub initialized. After that it starts
 * time-dependent services through TimeService and broadcasts changed activation dates. On a hub
 * that reports a wifi build property, it also replaces the stored wifi configs, starts WifiService
 * and writes the buzzer setting. The getters read the same keys with defaults.
 */
package com.belsato.vh.content;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.hub.contract.HubContract;
import com.belsato.vh.codec.ConfigCodec;
import com.belsato.vh.codec.SecureRequestAdapter;
import com.belsato.vh.device.model.BuzzerConfig;
import com.belsato.vh.device.model.Config;
import com.belsato.vh.device.model.LogLevel;
import com.belsato.vh.device.model.Sensor;
import com.belsato.vh.device.model.WifiConfig;
import com.belsato.vh.service.TimeService;
import com.belsato.vh.service.WifiService;
import com.belsato.vh.usb.PathCallback;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class ConfigManager {

	private SharedPreferences preferences;
	/**
	 * One editor is created in the constructor and reused for every write, each followed by
	 * commit, so values are on disk before later reads.
	 */
	private SharedPreferences.Editor editor;
	private Context context;
	
	public ConfigManager(Context context){
		this.context = context;
		
		preferences = this.context.getSharedPreferences("vh_config",
				Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	/**
	 * A zero value for a date, an interval or the log size means "keep the stored value", so a
	 * partial config leaves earlier settings in place.
	 */
	public final void applyConfig(Config config, DeviceManager deviceManager){
		long activationStart = config.getActivationStart();
		long activationEnd = config.getActivationEnd();
		long pollInterval = config.getPollInterval();
		long hubHealthInterval = config.getHealthInfoInterval().intValue();
		long appPollInterval = config.getAppPollInterval();
		long maxLogSize = config.getMaxLogSize();
		String timeZone = config.getTimezone();
		LogLevel logLevel = config.getLoggingLevel();
		List<Sensor> sensors = config.getSensors();
		
		// Save old dates that will be compared with new dates
		long oldActivationStart = this.getActivationStartDate();
		long oldActivationEnd = this.getActivationEndDate();
		
		if(activationStart != 0){
			editor.putLong("activation_start_date", activationStart).commit();
		}
		if(activationEnd != 0){
			editor.putLong("activation_end_date", activationEnd).commit();
		}
		if(pollInterval != 0){
			editor.putLong("config_poll_interval", pollInterval).commit();
		}
		if(hubHealthInterval != 0){
			editor.putLong("hub_health_upload_interval", hubHealthInterval).commit();
		}
		
		// Unlike the values around it, the update-check interval is stored even when it is zero.
		PersistenceUtil.setUpdateCheckInterval(context, appPollInterval);
		
		if(maxLogSize != 0){
			editor.putLong("max_log_size", maxLogSize).commit();
		}
		
		// A value of -1 marks an unmapped level, and such levels are not stored; what is stored is
		// logLevel.getValue(), not the Log constant.
		int javaLoggingLevel = -1;
		
		if(logLevel != null){
		
			switch(logLevel){
			case VERBOSE:
				javaLoggingLevel = Log.VERBOSE;
				break;
			case DEBUG:
				javaLoggingLevel = Log.DEBUG;
				break;
			case INFO:
				javaLoggingLevel = Log.INFO;
				break;
			case WARNING:
				javaLoggingLevel = Log.WARN;
				break;
			case ERROR:
				javaLoggingLevel = Log.ERROR;
				break;
			default:
				break;
			}
			
			if(javaLoggingLevel != -1){
				editor.putLong("vh_log_level", logLevel.getValue()).commit();
			}
		}
		
		// A null list clears every device, while a non-null empty list takes the else branch,
		// where every current device ends up in deletedSensors.
		if(sensors == null){
			Logger.i("ConfigManager", "No sensor registered, clearing sensors list");
			Set<MedicalDevice> medicalDevices = deviceManager.findAll();
			for(MedicalDevice medicalDevice : medicalDevices){
				// USB devices are released by passing their address to the adapter's onPath, other
				// devices through disconnectDevice; a device whose adapter is not registered is
				// skipped but is still deleted below.
				if(medicalDevice.getInterfaceType() == VirtualHubProvider.InterfaceType.USB){
					PathCallback adapter = AdapterRegistry.getInstance(context).getUsbAdapter(medicalDevice.getDiscreteAdapterClassName());
					if(adapter != null){
						adapter.onPath(medicalDevice.getAddress());
					}
				}
				else{
					CommandsAdapter adapter = AdapterRegistry.getInstance(context).getCommandsAdapter(medicalDevice.getDiscreteAdapterClassName());
					if(adapter != null){
						adapter.disconnectDevice(medicalDevice.getAddress());
					}
				}
				
			}
			
			deviceManager.deleteAllDevices();
		}
		else{
			Logger.i("ConfigManager", "# of registered sensors "+sensors.size());
			Set<MedicalDevice> currentDevices = deviceManager.findAll();
			Set<Sensor> updatedSensors = new HashSet<Sensor>();
			Set<Sensor> addedSensors = new HashSet<Sensor>();
			HashSet<Sensor> deletedSensors = new HashSet<Sensor>();
			// Sensors are matched to devices by id. For example, devices with ids {1,2} and a
			// config with ids {2,3} give updated {2}, added {3} and deleted {1}.
			for(Sensor sensor : sensors){
				boolean sensorExists = false;
				long sensorId = sensor.getId().intValue();
				for(MedicalDevice currentDevice : currentDevices){
					long currentDeviceSensorId = currentDevice.getSensorId();
					if(sensorId == currentDeviceSensorId){
						sensorExists = true;
						updatedSensors.add(sensor);
						break;
					}
				}
				
				// if sensor does not exist, it is a newly added sensor
				if(!sensorExists){
					addedSensors.add(sensor);
				}
			}
			
			// A second pass finds devices whose sensor id is absent from the config; these are the
			// removed sensors.
			for(MedicalDevice currentDevice : currentDevices){
				long deviceSensorId = currentDevice.getSensorId();
				boolean deviceFound = false;
				for(Sensor sensor : sensors){
					if(deviceSensorId == sensor.getId().intValue()){
						deviceFound = true;
						break;
					}
				}
				
				if(!deviceFound){
					// fill the sensor table with id and address
					// should be enough to identify and disconnect the devices
					Sensor sensor = new Sensor();
					// Only the id and address are filled, because disconnectDeviceAdapters looks
					// each device up by this address.
					sensor.setId((int) currentDevice.getSensorId());
					sensor.setAddress(currentDevice.getAddress());
					
					deletedSensors.add(sensor);
				}
			}
			
			Logger.i("ConfigManager", "# of updated sensors "+updatedSensors.size());
			// updateSensors is called even when the set is empty.
			deviceManager.updateSensors(updatedSensors);
			
			Logger.i("ConfigManager", "# of added sensors "+addedSensors.size());
			if(addedSensors.size() > 0){
				for(Sensor sensor : addedSensors){
					Logger.v("ConfigManager", "Adding sensor "+sensor);
					deviceManager.addSensor(sensor);
				}
			}
			
			Logger.i("ConfigManager", "# of deleted sensors "+deletedSensors.size());
			
			if(deletedSensors.size() > 0){
				// disconnect the devices
				disconnectDeviceAdapters(deviceManager, deletedSensors);
				// Removal must follow disconnection, because disconnectDeviceAdapters finds each
				// device in deviceManager by address.
				deviceManager.removeSensors(deletedSensors);
			}
		}

		boolean validTimezone = false;

		// For example, "Europe/Paris" resolves to its own ID and is stored, while an unknown ID
		// such as "Nowhere/City" resolves to GMT and is rejected, which leaves the stored zone
		// unchanged.
		if (timeZone != null && timeZone.length() > 0) {
			TimeZone tz = TimeZone.getTimeZone(timeZone);
			// tz returns GMT time zone by default if it does not recognize the time zone
			if (timeZone.equals("GMT") || timeZone.equals("UTC")
					|| ((tz.getID() != null) && !tz.getID().equals("GMT"))) {
				validTimezone = true;
			}
		}

		if (validTimezone) {
			editor.putString("time_zone", timeZone).commit();
		}
		
		// isHubInitialized reads this flag; it is set only after all the settings above have been
		// committed.
		editor.putBoolean("vh_is_config_available", true).commit();
		
		// Before starting any services that need time validate time first
		TimeService.validateTimeAndStartServices(context, this);
		
		// Check if dates are changed. If they are changed broadcast change
		if(activationStart != oldActivationStart || activationEnd != oldActivationEnd) {
			// isHubActive reads the dates that were just committed, so the broadcast reflects the
			// new window.
			BroadcastNotifier.broadcastActivationState(context, this.isHubActive(), this);
		}
		
		boolean isWifiHub = false;
		
		// A hub counts as a wifi hub only when this system property is non-null and non-empty.
		String wifiBuildVersion = SecureRequestAdapter.RequestReader.getSystemProperty("ro.qm8009.version");
		
		if(wifiBuildVersion != null && !wifiBuildVersion.isEmpty()){
			isWifiHub = true;
		}
		
		if(isWifiHub){
			// The wifi configs are written before the service below is started; a null or empty
			// list deletes all stored configs.
			updateWifiConfigs(config.getWifiConfigs());
			
			// start wifi service
			Intent wifiService = new Intent("com.belsato.vh.action.PROCESS_WIFI_CONFIG");
			wifiService.setClass(context, WifiService.class);
			context.startService(wifiService);
			
			// update buzzer config
			BuzzerConfig buzzerConfig = config.getBuzzerConfig();
			
			// The query only decides whether to insert or update; the stored flag is 1 only when
			// the buzzer config and its enabled value are both non-null and true, so a missing
			// buzzer config stores 0.
			Cursor cursor = context.getContentResolver().query(HubContract.BuzzerSettings.Table.getBuzzerConfigUri(), new String[]{
				"_id", "enabled"
			}, null, null, null);
			
			if(cursor == null || cursor.getCount() == 0){
				// if it does not exist, insert it
				ContentValues values = new ContentValues();
				values.put("enabled", (buzzerConfig != null && buzzerConfig.getEnabled() != null && buzzerConfig.getEnabled()) ? 1 : 0);
				
				Uri uri = context.getContentResolver().insert(HubContract.BuzzerSettings.Table.getBuzzerConfigUri(), values);
				if(uri == null){
					Logger.e("ConfigManager", "Buzzer config could not be inserted");
				}
			}
			else{
				ContentValues values = new ContentValues();
				values.put("enabled", (buzzerConfig != null && buzzerConfig.getEnabled() != null && buzzerConfig.getEnabled()) ? 1 : 0);
				
				int rows = context.getContentResolver().update(HubContract.BuzzerSettings.Table.getBuzzerConfigUri(), values, null, null);
				// The update is expected to touch exactly one row; any other count is logged and
				// processing goes on.
				if(rows != 1){
					Logger.e("ConfigManager", "Buzzer config update failed!!");
				}
			}
			
			// The cursor is closed after either branch; a null cursor took the insert path.
			if(cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Non-empty lists are handled in one batch: a delete of all stored configs with notify=false,
	 * then one insert per config, all flagged batch=true. Batch failures are logged and not
	 * rethrown.
	 */
	private void updateWifiConfigs(ArrayList<WifiConfig> wifiConfigs) {
		if( null == wifiConfigs || 0 == wifiConfigs.size() ){
			context.getContentResolver().delete(ConfigCodec.ConfigReader.getWifiConfigUri(), null, null);
		}	
		else{
			// replace all stored wifi configs in one batch
			ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();

			cpo.add(ContentProviderOperation.newDelete(ConfigCodec.ConfigReader.getWifiConfigUri()
					.buildUpon()
					.appendQueryParameter("batch", "true")
					.appendQueryParameter("notify", "false")
					.build()).build());

			for( WifiConfig wifiConfig : wifiConfigs ){
				ContentValues values = new ContentValues();
				values.put("psk", wifiConfig.getPsk());
				values.put("ssid", wifiConfig.getSsid());
				values.put("securityType", wifiConfig.getSecurityType().toString());

				cpo.add(ContentProviderOperation.newInsert(ConfigCodec.ConfigReader.getWifiConfigUri()
						.buildUpon()
						.appendQueryParameter("batch", "true")
						.build()).withValues(values).build());
			}

			try {
				context.getContentResolver().applyBatch(ConfigCodec.ConfigReader.getContentAuthority(), cpo);
			} catch (RemoteException e) {
				Logger.e("ConfigManager", "Could not update the wifi configs!!", e);
			} catch (OperationApplicationException e) {
				Logger.e("ConfigManager", "Could not update the wifi configs!!", e);
			}
		}
	}

	/**
	 * Every key is removed, including the initialized flag, so isHubInitialized returns false and
	 * the getters fall back to their defaults.
	 */
	public final void clearConfig(){
		editor.clear().commit();
	}
	
	/**
	 * Times are in seconds, and the window includes its start but excludes its end. With the
	 * default dates of Long.MAX_VALUE/1000, current >= start is false, so the hub stays inactive
	 * until dates are stored.
	 */
	public boolean isHubActive() {
		long current = System.currentTimeMillis() / 1000;
		long start = this.getActivationStartDate();
		long end = this.getActivationEndDate();
		return (current >= start && current < end);
	}

	/**
	 * Uses the same USB and non-USB dispatch as the clear-all branch of applyConfig, but finds
	 * each device by the address stored in the sensor.
	 */
	private void disconnectDeviceAdapters(DeviceManager deviceManager, HashSet<Sensor> deletedSensors) {
		for(Sensor sensor : deletedSensors){
			MedicalDevice md = deviceManager.findByAddress(sensor.getAddress());
			
			if(md.getInterfaceType() == VirtualHubProvider.InterfaceType.USB){
				PathCallback adapter = AdapterRegistry.getInstance(context).getUsbAdapter(md.getDiscreteAdapterClassName());
				if(adapter != null){
					adapter.onPath(md.getAddress());
				}
			}
			else{
				CommandsAdapter adapter = AdapterRegistry.getInstance(context).getCommandsAdapter(md.getDiscreteAdapterClassName());
				if(adapter != null){
					adapter.disconnectDevice(md.getAddress());
				}
			}
		}
	}

	public final long getPollingInterval(){
		// The default of 15000 is returned until setPollingInterval has stored a value.
		return preferences.getLong("polling_service_interval", 15000L);
	}
	
	public final void setPollingInterval(long interval){
		editor.putLong("polling_service_interval", interval).commit();
	}
	
	public final void setNumberOfAttempts(int numberOfAttempts){
		editor.putInt("number_of_attempts", numberOfAttempts).commit();
	}

	public final int getNumberOfAttempts(){
		// Both paths return 0 when nothing is stored, so the contains check does not change the
		// result.
		if(preferences.contains("number_of_attempts")){
			return preferences.getInt("number_of_attempts", 0);
		}

		return 0;
	}

	public final long getHubHealthUploadInterval(){
		return preferences.getLong("hub_health_upload_interval", 0);
	}
	
	public final long getMaxLogSize(){
		return preferences.getLong("max_log_size", 0);
	}
	
	public long getActivationStartDate(){
		// The default puts an unset date far in the future, which keeps isHubActive false.
		return preferences.getLong("activation_start_date", Long.MAX_VALUE / 1000);
	}
	
	public final String getTimeZone(){
		return preferences.getString("time_zone", null);
	}
	
	public long getActivationEndDate(){
		return preferences.getLong("activation_end_date", Long.MAX_VALUE / 1000);
	}
	
	public final long getConfigPollInterval(){
		// The default is 30 * 60 = 1800.
		return preferences.getLong("config_poll_interval", (30 * 60));
	}
	
	public boolean isHubInitialized(){
		return preferences.getBoolean("vh_is_config_available", false);
	}
}
