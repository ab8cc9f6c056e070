/*
 * Answers two network questions for the hub: whether Wi-Fi is connected, and which LAN address to
 * report. The Wi-Fi check uses a ConnectivityManager taken from the first context passed in and
 * cached in a static field. The address lookup scans the device's network interfaces. Both methods
 * report failure as false or null instead of throwing.
 */
package com.belsato.vh.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtils {
	
	private static String TAG = NetworkUtils.class.getSimpleName();
	
	private static ConnectivityManager connectivityManager;	
	
	public static boolean isWifiConnected(Context context) {
		// Once a lookup succeeds, the manager is reused on every later call. A null lookup is not
		// cached, so the next call tries again.
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;			
			}
		}

		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(
				 ConnectivityManager.TYPE_WIFI);
				
		if(wifiInfo != null && wifiInfo.isConnected()) {			
			return true;
		}		
		return false;
	}
	
	/**
	 * Retrieves the hub's LAN ip address
	 */
	public static String getHubIpAddress() {
		String hubIpAddress = null;
		Enumeration<NetworkInterface> interfaces;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces != null) {
				// Scans interfaces in enumeration order, skipping null, loopback and down ones,
				// and takes the first site-local address that is not link-local.
				for (; interfaces.hasMoreElements(); ) {
					NetworkInterface networkInterface = interfaces.nextElement();
					Enumeration<InetAddress> addresses = null;
					if (networkInterface != null && !networkInterface.isLoopback()
							&& networkInterface.isUp()) {
						addresses = networkInterface.getInetAddresses();
						for (; addresses != null && addresses.hasMoreElements(); ) {
							InetAddress inetAddress = addresses
									.nextElement();
							if (inetAddress.isSiteLocalAddress()
									&& !inetAddress.isLinkLocalAddress()) {
								hubIpAddress = inetAddress.getHostAddress();
								// An address without a dot is IPv6 and may carry a zone suffix,
								// which is cut off: fec0::1%wlan0 becomes fec0::1.
								if (hubIpAddress != null
										&& hubIpAddress.indexOf('.') <0
										&& hubIpAddress.indexOf('%') >= 0) {
									hubIpAddress = hubIpAddress
											.substring(
													0, hubIpAddress.indexOf('%'));
								}
								if(hubIpAddress != null) {
									break;
								}
							}				
						}
					}
					// Stops the outer scan once an address is found. Null is returned when no
					// address qualifies or the interface list cannot be read.
					if(hubIpAddress != null) {
						break;
					}
				}					
			}
		} catch (SocketException e) {
			Log.e(TAG, "Error while reading the hub IP ", e);
		}		
		return hubIpAddress;
	}	
}
