/*
 * Runs on the IntentService worker thread for the PROCESS_WIFI_CONFIG action and reads every
 * wifiConfig row into a WifiConfiguration. If a stored network has the same quoted SSID it is
 * updated; otherwise a new one is added. The result is enabled without taking other networks down.
 * The Wi-Fi manager's configuration is saved once, after the cursor has been read to its end.
 */
package com.belsato.vh.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.belsato.vh.codec.ConfigCodec;
import com.belsato.vh.device.model.WifiSecurityType;
import com.belsato.vh.utility.Logger;

import java.util.List;

/**
 * Applies the Wi-Fi networks of the server configuration. ConfigManager stores them in the
 * wifiConfig rows (ssid, psk, securityType) on a Wi-Fi hub and then starts this service; each row
 * is added to the Wi-Fi manager's networks, or replaces the stored network of the same SSID.
 */
public class WifiService extends IntentService {
	public static final String TAG = "WifiService";
	public static final String ACTION_PROCESS_WIFI_CONFIG = "com.belsato.vh.action.PROCESS_WIFI_CONFIG";

	public WifiService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!ACTION_PROCESS_WIFI_CONFIG.equals(intent.getAction())) {
			return;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			Logger.e(TAG, "No Wi-Fi on this device");
			return;
		}

		Cursor cursor = getContentResolver().query(ConfigCodec.ConfigReader.getWifiConfigUri(),
				new String[] { "ssid", "psk", "securityType" }, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			while (cursor.moveToNext()) {
				WifiConfiguration wifiConfiguration = new WifiConfiguration();
				// The SSID is stored in quotes, as WifiManager expects, and the match against
				// existing networks below compares the same quoted form.
				wifiConfiguration.SSID = "\"" + cursor.getString(0) + "\"";
				// Any securityType other than the WPA_PSK name, null included, yields an open
				// network.
				if (WifiSecurityType.WPA_PSK.name().equals(cursor.getString(2))) {
					wifiConfiguration.preSharedKey = "\"" + cursor.getString(1) + "\"";
					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
				} else {
					wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				}

				int networkId = -1;
				List<WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
				if (configured != null) {
					// The loop does not stop at a match, so when SSIDs are duplicated the last one
					// listed is updated.
					for (WifiConfiguration existing : configured) {
						if (wifiConfiguration.SSID.equals(existing.SSID)) {
							networkId = existing.networkId;
						}
					}
				}
				if (networkId != -1) {
					wifiConfiguration.networkId = networkId;
					networkId = wifiManager.updateNetwork(wifiConfiguration);
				} else {
					networkId = wifiManager.addNetwork(wifiConfiguration);
				}
				// addNetwork and updateNetwork both report failure as -1; such a row is logged and
				// skipped, and the other rows still go through.
				if (networkId == -1) {
					Logger.e(TAG, "Wi-Fi network " + wifiConfiguration.SSID + " could not be stored");
					continue;
				}
				// Passing false leaves the other configured networks enabled.
				wifiManager.enableNetwork(networkId, false);
				Logger.i(TAG, "Wi-Fi network " + wifiConfiguration.SSID + " stored as " + networkId);
			}
		} finally {
			cursor.close();
		}
		wifiManager.saveConfiguration();
	}
}
