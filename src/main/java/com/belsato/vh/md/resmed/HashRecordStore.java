package com.belsato.vh.md.resmed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Stores recorded file hash codes in shared preferences.
 */
public final class HashRecordStore {

	private HashMap cache = new HashMap();
	private static SharedPreferences prefs;

	public HashRecordStore(Context context) {
		prefs = context.getSharedPreferences("ResmedRecords", 0);
	}

	/**
	 * Throws if no instance has been constructed yet, since prefs is only set by the constructor.
	 */
	public static String readRecord(String dir) {
		return prefs.getString(dir, null);
	}

	/**
	 * @param dir
	 *            the record key
	 * @param hashCodeList
	 *            the hash code list
	 */
	public static void appendRecord(String dir, ArrayList hashCodeList) {
		StringBuffer buffer = new StringBuffer();
		if (hashCodeList != null) {
			Iterator newIt = hashCodeList.iterator();
			while (newIt.hasNext()) {
				// Each code gets a trailing "|", e.g. [12, -7] becomes "12|-7|".
				buffer.append(String.valueOf((Integer) newIt.next())).append("|");
			}
		}
		String newRecord = buffer.toString();
		if (newRecord != null) {
			String oldRecord = prefs.getString(dir, null);
			if (oldRecord != null) {
				// Records over 100000 characters keep only the whole codes in their last 90000
				// characters. This drops the oldest codes and caps the kept part at 90000.
				if (oldRecord.length() > (100 * 1000)) {
					int cut = oldRecord.indexOf('|', oldRecord.length() - 90 * 1000);
					oldRecord = oldRecord.substring(cut + 1);
				}
				newRecord = oldRecord + "|" + newRecord;
			}
		}
		prefs.edit().putString(dir, newRecord).commit();
	}

	public static void clearRecord(String dir) {
		// Storing null removes the key, so readRecord returns null afterwards.
		prefs.edit().putString(dir,  null).commit();
	}

}
