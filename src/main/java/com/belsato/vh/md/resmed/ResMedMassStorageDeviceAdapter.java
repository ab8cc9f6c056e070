/*
 * Scans a mounted storage path for device reading folders, verifies each data file's checksum
 * against its hash file, archives the verified files, and reports the archive to a reader thread.
 * readDevice walks the top-level folders through scanDirectory, which collects content hashes and
 * calls collectFiles. collectFiles checks the card identity with validateSource, then checks files
 * in chunks through readFileBytes. compressAndStore zips and gzips the accepted files, appends the
 * bytes to a cache, and records the hashes. onPath clears that same hash record. Every text
 * literal is rebuilt at run time by decodeString from one shared byte array.
 */
package com.belsato.vh.md.resmed;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;

import com.belsato.vh.codec.ArchiveCodec;
import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.usb.MassStorageAdapter;
import com.belsato.vh.usb.MassStorageService;
import com.belsato.vh.usb.PathCallback;
import com.belsato.vh.usb.UsbService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * setContext must be called before readDevice or onPath, because both build a HashRecordStore from
 * the context and compressAndStore writes into its files directory. The static ready flag is
 * shared by every instance, so close() on any instance stops scans in all of them.
 */
@TargetApi(12)
public class ResMedMassStorageDeviceAdapter implements
		ContextAwareAdapter, PathCallback, MassStorageAdapter {

	/**
	 * Every decodeString call reads from this array, and some calls also take single entries of it
	 * as arguments. Changing, inserting or removing any entry therefore changes every decoded text
	 * that reads across that position. It must stay declared above tag and the other decoded
	 * fields, because static initializers run in source order.
	 */
	private static final byte[] table = new byte[] {
		69, 105, -100, 110, -87, 20, -12, -10, 15, 39, -2, 18, -18, -3, 33, -20, 
		3, -4, -6, -6, 6, 70, -11, -1, -1, -68, -16, 14, 49, -6, 21, -71, 
		-10, -4, 81, -77, 10, -19, -2, 83, -18, -6, 8, -1, 12, 3, -4, 29, 
		-45, 2, 1, 40, -38, -10, 12, 1, -18, 4, -4, 8, 3, -15, 82, -1, 
		-51, -20, 3, -4, 67, -35, -56, 4, 14, -15, 82, -81, 14, -20, 11, 42, 
		28, -83, 12, 3, -4, 29, -45, 2, 1, 40, -38, -10, 12, 1, -18, 4, 
		-4, 8, 3, -15, 82, -83, 12, -16, -2, 2, 3, 4, -6, 6, 70, -1, 
		-73, 6, -19, 10, 36, -45, 10, -2, 24, -30, -11, -2, 83, -83, 12, -2, 
		0, -14, 12, -10, 10, -3, 39, -11, -1, 9, -67, -24, 4, 14, -15, 32, 
		-20, 3, -4, 67, -74, -11, 82, -47, -40, 8, -1, 75, -79, -2, -6, 83, 
		-83, 12, 3, -4, -6, -6, 6, 70, -78, -3, -4, 12, 68, -30, -20, 3, 
		-4, 67, -53, -21, -11, 12, 3, -4, 67, -73, 6, -19, 10, 36, -45, 10, 
		-2, 24, -30, -11, -2, 83, -86, 4, 11, 2, -20, 10, -6, 6, 70, -14, 
		-1, -1, -61, 8, -16, 32, 4, -18, 12, 12, -15, 5, 7, 0, -28, 17, 
		-3, 11, -9, -21, 29, -4, -1, -15, 12, -15, -1, -10, 8, -1, -11, 8, 
		0, -1, -2, 6, -10, 6, -14, 11, 71, -30, -19, -14, 8, 7, -12, 75, 
		-47, -40, 7, 10, -4, -14, 81, -78, 11, -20, 16, -6, 2, 0, 67, -74, 
		-6, 77, -42, -28, -2, -10, -7, 10, 2, -4, 5, 1, -20, 10, -7, 0, 
		77, -71, -4, -4, 6, 68, -85, 4, 78, -52, -19, -14, 8, 7, -12, 75, 
		-37, -38, -10, 12, 1, -18, 4, -4, -8, 88, -30, -1, -34, -6, 83, -66, 
		64, -87, 20, -12, 2, 4, 67, -38, -52, 7, 10, 1, -18, 14, 0, 67, 
		-37, -38, -10, 12, 1, -18, 4, -4, -8, -68, -16, 14, 49, -6, 8, -1, 
		-56, 0, -3, -20, 20, -3, -12, -5, 10, -7, 0, 77, -14, -16, 14, 34, 
		-80, 8, 69, -73, 2, 3, -4, -2, -14, 81, -80, 8, 69, -70, 0, -3, 
		69, -71, -4, -4, 6, 68, -74, -11, 82, -79, -2, -6, 83, -70, -13, -5, 
		19, -12, 75, -84, 7, 1, -8, -1, 6, -6, 6, 70, -83, 12, 3, -4, 
		-6, -6, 6, 70, -83, 12, -9, 11, -9, -6, 4, -6, 6, 70, -69, 2, 
		-20, 18, -1, -7, -16, 11, 7, -2, 2, -6, -10, 8, -20, 8, 8, 0, 
		-1, -1, -16, 14, 66, -39, -36, -4, 6, 68, -69, -12, 9, -15, 4, -2, 
		-6, 83, -70, -20, 14, -11, -2, 83, -71, -10, -4, 81, -71, -4, -4, 6, 
		68, -84, 3, 78, -79, -2, -6, 83, -83, 12, 3, -4, -6, -6, 6, 70, 
		-81, 14, -18, -3, 10, 5, -19, 8, 10, -18, 81, -69, -6, -10, 12, 1, 
		-18, 4, -4, -8, 88, -39, -36, -4, 6, 22, -20, -13, 7, 39, 28, -3, 
		-20, 0, 10, 6, -4, 5, -1, -16, 14, 66, -80, 8, 69, -74, 4, -2, 
		-10, -7, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -69, -12, 9, -15, 
		4, -2, -6, 83, -78, 11, -20, 16, -6, 71, -84, 3, 78, -79, -2, -6, 
		83, -83, 12, 3, -4, -6, -6, 6, 70, -66, -14, -12, 88, -71, -4, -4, 
		6, 68, -80, 8, 69, -69, -6, -10, 12, 1, -18, 4, -4, -8, 88, -20, 
		3, -4, 67, -68, -16, 14, 66, -83, 12, -15, -3, 8, -9, 16, -16, 14, 
		66, -74, -11, 82, -47, -40, 8, -1, 75, -79, -2, -6, 83, -83, 12, 3, 
		-4, -6, -6, 6, 70, -78, -3, -4, 12, 68, -30, -3, -20, 0, 10, 6, 
		-2, 3, -1, -74, -6, 77, -41, -30, -20, 4, -2, 1, 8, -6, 6, 41, 
		-2, 18, -18, -3, 33, -20, 3, -4, -6, -6, 6, 70, -70, -20, 20, -3, 
		-12, -5, 10, -7, 0, 77, -74, -6, 37, -30, -20, 36, -34, 1, 8, -6, 
		6, 70, -30, -3, -20, 0, 10, 8, -22, 19, -2, -28, -2, -10, -7, 10, 
		2, -4, 5, 1, -20, 10, -7, 0, 77, -71, -4, -4, 6, 68, -1, -70, 
		-20, 14, -11, -2, 83, -74, -6, 77, -69, -6, -10, 12, 1, -18, 4, -4, 
		-8, 88, -81, 14, -20, 11, -3, 2, -8, -4, 9, -4, 1, 0, -3, -20, 
		0, 10, 6, 0, 1, -1, -74, -11, 82, -79, -2, -6, 83, -70, -13, -5, 
		19, -12, 75, -79, -2, -6, 83, -84, 13, -10, 9, -6, -6, 6, 70, -85, 
		11, -2, -11, 82, -71, -4, -4, 6, 68, -85, 4, 78, -52, 2, -31, -8, 
		15, -6, 6, 70, -85, 4, 78, -83, 12, 3, -4, 67, -71, -4, -4, 6, 
		56, 11, -37, -34, -18, 12, 5, -3, 68, -74, -11, 82, -54, -26, 29, -29, 
		-10, 13, -1, 1, 0, 12, 3, -4, 29, -36, -4, 6, -15, 82, -81, 14, 
		-20, 11, 71, -66, -6, -15, 14, -14, 81, -68, 1, -12, -1, 2, -6, 6, 
		70, -72, 1, -16, 39, -30, -11, -2, 45, -36, -4, 6, -15, -20, -15, 37, 
		-25, 0, 22, -21, -19, -1, 31, -34, 4, -4, 16, -7, 1, 35, -36, 2, 
		-16, -5, 14, -14, 2, -20, 18, -12, -4, 7, -3, -20, 0, 10, 6, -6, 
		7, -1, -16, 14, 66, -69, 2, -20, 18, 64, -83, 12, 3, -4, 67, -71, 
		-13, 2, 1, 76, -71, -4, -4, 6, 6, -19, 10, 36, -45, 10, -2, 24, 
		-30, -11, -2, 83, -78, 11, -20, 16, -6, 2, 0, 67, -71, -10, -4, 81, 
		-52, -19, -14, 8, 7, -12, 29, -40, 7, 10, -4, -14, 81, -30, -3, -20, 
		0, 10, 6, -19, 20, -1, -2, -5, 2, -6, -8, 16, -18, 12, -19, -14, 
		8, 7, -12, 75, -47, -40, 7, 10, -4, -14, 81, -79, -2, -6, 83, -78, 
		11, -20, 16, -6, 2, 0, 67, -74, -6, 77, -42, -28, -2, -10, -7, 10, 
		2, -4, 5, 1, -20, 10, -7, 0, 77, -71, -4, -4, 6, 68, -85, 4, 
		78, -52, -19, -14, 8, 7, -12, 75, -37, -38, -10, 12, 1, -18, 4, -4, 
		-8, 88, -30, -1, -5, -5, -13, 9, 8, -1, -6, -2, -77, 16, -8, -12, 
		-12, 2, 4, 2, -20, 14, 32, -38, -10, 12, 1, -18, 4, -4, -8, 26, 
		2, -20, 18, -5, -5, -13, 9, 8, -1, -6, -3, -34, -6, 83, -66, 64, 
		-55, -12, -12, 2, 4, 67, -52, -19, -14, 8, 7, -12, 75, -47, -40, 7, 
		10, -4, -14, 81, -37, -38, -10, 12, 1, -18, 4, -4, -8, 88, -30, -28, 
		-2, -10, -7, 10, 2, -4, 5, 1, -20, 10, -7, 0, 77, -71, -4, -4, 
		6, 68, -69, -12, 9, -15, 4, -2, -6, 83, -70, -20, 14, -11, -2, 83, 
		-74, -6, 77, -69, -6, -10, 12, 1, -18, 4, -4, -8, 88, -81, 14, -20, 
		11, 71, -74, -11, 82, -79, -8, 8, -1, -30, 12, 3, -4, 29, -36, -4, 
		6, -15, 82, -81, 14, -20, 11, 71, -67, -4, -2, -10, -4, 12, 68, -68, 
		1, -12, -1, 2, -6, 6, 70, -72, 1, -16, 39, -30, -11, -2, 45, -36, 
		-4, 6, -15, 82, -84, 13, -14, 8, 7, -12, 39, -38, -10, 12, 1, -18, 
		4, -4, -8, 4, -2, -10, -7, 10, 2, -4, 5, 1, -20, 10, -7, 0, 
		63, -71, 12, -14, -12, -12, 2, 4, 2, -20, 10, -6, 6, 70, -37, -38, 
		-10, 12, 1, -18, 4, -4, -8, 88, -37, -34, -18, 12, 5, -3, 68, -74, 
		-11, 82, -54, -26, 29, -29, -10, 13, -1, 1, 0, -5, -5, -13, 9, 8, 
		-1, -7, 4, -3, 2, -8, -4, 9, -2, -6, 2, -36, -4, 6, 68, -79, 
		-2, -6, 83, -71, -10, -7, 6, 9, 53, 44, -48, 1, -4, 47, -48, 49, 
		6, -3, -20, 0, 10, 6, -4, 3, -2, 13, -4, -1, 75, -79, -2, -6, 
		83, -84, 13, -10, 9, 67, -85, 11, -2, -11, 82, -84, 13, -14, 8, 7, 
		-12, 75, -47, -40, 7, 10, -4, -14, 81, -85, 4, 78, -52, 2, -2, -8, 
		6, -16, 10, -6, 6, 70, -54, -16, 14, -20, -15, 37, -25, 0, 4, 46, 
		-2, -16, 14, 34, -80, 8, 69, -79, -2, 0, 77, -70, 0, -3, 69, -71, 
		-4, -4, 6, 39, -19, 15, -7, -1, -5, -5, -13, 9, 8, -3, 0, -6, 
		-3, -20, 0, 10, 8, -22, 21, -1, -16, 14, 66, -39, -36, -4, 6, 68, 
		-69, -12, 9, -15, 4, -2, -6, 83, -70, -20, 14, -11, -2, 83, -71, -10, 
		-4, 81, -71, -4, -4, 6, 68, -3, -20, 0, 10, 6, -2, 1, -2, 12, 
		3, -4, 29, -36, -4, 6, -15, 82, -81, 14, -20, 11, 71, -38, -52, 7, 
		10, 1, -18, 14, 0, 67, -66, 64, -37, -38, -10, 12, 1, -18, 4, -4, 
		-8, 88, -11, 6, -8, 6, -8, 12, 3, -4, 29, -36, -4, 6, -15, 82, 
		-81, 14, -20, 11, 4, -2, -10, -7, 10, 2, -4, 5, 1, -20, 10, -7, 
		0, -3, 2, -8, -4, 9, -2, -6, 0, -16, 14, 34, -71, 4, -9, -4, 
		6, 0, 67, -71, -10, -4, 81, -66, -12, -1, 75, -71, -4, -4, 6, -15, 
		82, -71, -10, -4, 81, -52, -19, -14, 8, 7, -12, 29, -40, 7, 10, -4, 
		-14, 81, -30, -20, 3, -4, 67, -68, -16, 14, 66, -83, 12, -15, -3, 8, 
		-9, 43, -30, 3, -4, -2, -14, 81, -74, -11, 82, -47, -40, 8, -1, 75, 
		-79, -2, -6, 83, -83, 12, 3, -4, -6, -6, 6, 70, -78, -3, -4, 12, 
		68, -30, -47, -34, 78, -71, -4, -4, 6, -15, 82, -73, 6, -19, 82, -66, 
		64, -78, 11, -20, 16, -6, 2, 0, 67, -36, -16, 14, 34, -37, -38, -10, 
		12, 1, -18, 4, -4, -8, 59, -34, -18, 12, 5, -3, 68, -74, -11, 82, 
		-54, -26, 29, -29, -10, 13, -1, 1, 0, -3, 2, -8, -4, 9, -2, -9, 
		8, -4, -1, 2, -67, -24, 4, 14, -15, 32, -20, 3, -4, 67, -74, -11, 
		82, -47, -40, 8, -1, 75, -79, -2, -6, 83, -83, 12, 3, -4, -6, -6, 
		6, 70, -78, -3, -4, 12, 68, -30, -3, -20, 0, 10, 6, -18, 19, -1, 
		-3, -20, 0, 10, 5, 2, 0, -1, 12, 4, 19, -26, 4, 4, 12, -20, 
		-15, 5, 7, 0, -16, 14, 34, -80, 8, 69, -70, 0, -3, 69, -71, -4, 
		-4, 6, 68, -30
	};
	/**
	 * Mixed into several decodeString arguments, for example key | 0x88. Changing it changes those
	 * decoded texts.
	 */
	private static int key = 70;
	/**
	 * Log tag for every Logger call in the class. It is decoded during class initialization, which
	 * works only because table is declared above it.
	 */
	private static final String tag = decodeString(table[28], table[28] | 0x348, table[28] + 1);
	/**
	 * flag to ensure operations halt when stopped
	 */
	public static boolean ready = true;

	static {
		// decoded names; the list itself is not kept
		String[] entries = new String[27];
		entries[0] = decodeString(table[320], 438, table[266]);
		entries[1] = decodeString(table[320], table[320] | 0xa7, table[266]);
		entries[2] = decodeString(table[320], table[320] | 0x3a2, table[400]);
		entries[3] = decodeString(table[320], table[320] | 0x6ac, table[223]);
		entries[4] = decodeString(table[320], table[320] | 0x39a, table[223]);
		entries[5] = decodeString(table[320], table[320] | 0x6a4, table[223]);
		entries[6] = decodeString(table[320], 918, table[223]);
		entries[7] = decodeString(table[320], table[320] | 0x50d, table[223]);
		entries[8] = decodeString(table[320], 523, table[223]);
		entries[9] = decodeString(table[320], table[320] | 0x593, table[223]);
		entries[10] = decodeString(table[320], 647, table[223]);
		entries[11] = decodeString(table[320], table[320] | 0x2ba, table[223]);
		entries[12] = "";
		entries[13] = decodeString(table[320], 703, table[223]);
		entries[14] = decodeString(table[320], 1452, table[223]);
		entries[15] = "";
		entries[16] = decodeString(table[320], table[320] | 0x2b2, table[223]);
		entries[17] = decodeString(table[320], 1717, table[223]);
		entries[18] = decodeString(table[320], 1717, table[223]);
		entries[19] = decodeString(table[320], 1565, table[223]);
		entries[20] = decodeString(table[320], 1327, table[223]);
		entries[21] = decodeString(table[320], 430, table[223]);
		entries[22] = "";
		entries[23] = decodeString(table[320], 1444, table[266]);
		entries[24] = decodeString(table[320], 1319, table[266]);
		entries[25] = decodeString(table[320], table[320] | 0x40f, table[266]);
		entries[26] = decodeString(table[320], 1072, table[266]);
		new ArrayList<>(Arrays.asList(entries));
	}


	/**
	 * Set by setContext. It is used without a null check, so a missing context surfaces as an
	 * exception in readDevice, compressAndStore or onPath.
	 */
	private Context context;

	@Override
	public final void setContext(Context context) {
		this.context = context;
	}

	/**
	 * detects files that match signatures for a resmed SD card
	 */
	@Override
	public final String matchDevice(Uri path) {
		// The cast assumes listReadingFiles returns an ArrayList and throws ClassCastException
		// otherwise. Only the entries it lists are searched, not their contents.
		ArrayList<File> files = (ArrayList<File>) ArchiveCodec.ArchiveDecoder.listReadingFiles(
				new File(path.getPath()));

		// Stays null unless some listed path contains matchMarker; the first match ends the loop.
		String address = null;
		for(File f : files) {
			if(f.getAbsolutePath().contains(matchMarker)) {
				address = decodeString(table[1357], key | 0x88, table[11]);
				break;
			}
		}
		// Whether or not a match was found, the result comes from UsbService.getAddress, with the
		// decoded address or null as the third argument.
		return UsbService.getAddress(0, 0, address);
	}

	/**
	 * reads a full set of machine readings from a local directory.
	 */
	@Override
	public final void readDevice(MassStorageService.DeviceReaderThread receiver, Uri sdCardPath) {

		// Every exception in the scan, including ones from compressAndStore outside its
		// IOException handler, is caught below and only logged, so the receiver is not notified in
		// that case.
		try {
			Logger.e(tag,
					decodeString(table[832] + 1, table[20], table[39]));
			// Replaces the shared scanner field, which scanDirectory hands to the hasher for each
			// directory.
			scanner = new HashRecordStore(context);
			File root = new File(sdCardPath.getPath());

            ArrayList<String> rollFiles = new ArrayList<>();
            new ArrayList<>();
            ArrayList<String> allHashes = new ArrayList<>();
			// Only the top-level reading folders listed under the root are scanned; each one is
			// checked on its own.
			for (File dir : (ArrayList<File>) ArchiveCodec.ArchiveDecoder.listReadingFiles(root)) {
				ArrayList<String> found = scanDirectory(dir.getAbsolutePath(), scanner, allHashes);
				// A null result means the directory was rejected or the scan was stopped. It is
				// logged and skipped, and the other directories still run.
				if (found == null) {
					Logger.e(tag,
							decodeString(-table[121], 1573, table[909]) + dir.getName()
									+ decodeString(table[909], 1365, -table[4]));
					continue;
				}
				// An empty list means the hasher returned no hash codes for the directory, so
				// nothing from it is archived.
				if (found.size() > 0) {
					rollFiles.addAll(found);
				} else {
					Logger.d(tag,
							decodeString(table[367], 948, -table[881]) + dir.getName());
				}
				Logger.i(tag,
						decodeString(table[116], 170, table[28] + 1) + allHashes.toString());
			}

			// allHashes gets entries only from directories that had hash codes and also passed
			// collectFiles with at least one accepted file. So when it is non-empty, rollFiles is
			// non-empty too.
			if(allHashes.size() > 0) {
				compressAndStore(receiver, rollFiles, allHashes);
				return;
			}
			// Reached when no directory added hashes; the receiver gets null instead of a list.
			if (receiver != null) {
				receiver.onReadings(null);
			}
		} catch (Exception e) {
			Logger.e(tag,
					decodeString(table[28] + 1, 668, table[39]) + e.getLocalizedMessage());
		}
	}

	@Override
	public final void close() {
		// Nothing in the shown code sets ready back to true.
		ready = false;
	}

	/**
	 * the full list of timestamped readings from the adapter
	 */
	private ArrayList<TimedData> cachedEntries = new ArrayList<>();

	/**
	 * Created anew by readDevice and by onPath.
	 */
	private HashRecordStore scanner;

	/**
	 * archives the given files, caches a gzipped copy of the archive
	 * and records their hashes.
	 * 
	 * @param files
	 *            the files to archive
	 * @param hashes
	 *            the hashes to record
	 */
	private void compressAndStore(MassStorageService.DeviceReaderThread receiver,
			ArrayList<String> files, ArrayList<String> hashes) {
		// The archive name is the current time in milliseconds followed by a decoded suffix, so
		// two calls in the same millisecond produce the same name.
		Date now = new Date();
		String filename = String.valueOf(now.getTime())
				+ decodeString(table[0], 1080, table[27]);
		File archiveFile = new File(context.getFilesDir(), filename);

		try {
			// The zip is written to app storage first and then read back whole, so the gzip step
			// works on the finished archive.
			ArchiveCodec.ArchiveDecoder.zipFiles(archiveFile, files);
			// gzip the archive for caching
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			FileInputStream fis = new FileInputStream(archiveFile);
			GZIPOutputStream gzip = new GZIPOutputStream(baos);

			byte[] buffer = new byte[1024];
			int bytesRead = 0;

			// read returns -1 at end of file; it can return 0 only for an empty buffer, which this
			// 1024-byte buffer never is.
			while ((bytesRead = fis.read(buffer)) > 0) {
				gzip.write(buffer, 0, bytesRead);
			}
			fis.close();
			// finish writes the gzip trailer. toByteArray must come after it, or the cached bytes
			// would be an incomplete gzip stream.
			gzip.finish();
			gzip.close();
			byte[] base = baos.toByteArray();
			// Adds to the per-instance cache, so each successful call makes the list one entry
			// longer.
			cachedEntries.add(new TimedData(System
					.currentTimeMillis(), base, null));
			// The receiver gets the whole cache, including entries from earlier calls on this
			// instance, not only the new archive.
			if (receiver != null) {
				// notify listeners
				receiver.onReadings(cachedEntries);
			}
			// Reached only after zipping, gzipping and notification succeed. After an IOException
			// the hashes are not appended. The record key matches the one onPath clears.
			HashRecordStore.appendRecord(
					decodeString(table[1702] + 1, 1780, -table[198]), hashes);
		} catch (IOException e1) {
			// IOExceptions from zipping or reading the archive end here. The receiver is not
			// notified.
			Logger.e(tag,
					decodeString(table[1280] - 1, key | 0x119, table[0]) + e1.getLocalizedMessage());
		}
	}

	/**
	 * Returns null when the scan is stopped, when collectFiles rejects the directory, or when
	 * collectFiles throws. It returns an empty list when the hasher yields no hash codes.
	 * Otherwise it returns the accepted file paths, after adding the directory's hash codes to the
	 * shared hashes list.
	 */
	private static ArrayList<String> scanDirectory(String path, HashRecordStore scanner,
			ArrayList<String> hashes) {
		ResmedFileHasher hasher = new ResmedFileHasher();
		ArrayList<String> rollFiles = null;
		Logger.d(tag,
				decodeString(table[909], table[51], table[62]) + path);
		try {
			// Checked once per directory before any hashing, so close() takes effect at the next
			// directory.
			if(!ready) {
				Logger.e(tag,
						decodeString(-table[844], 1699, table[116]));
				return null;
			}
			ArrayList<String> slices = hasher.collectHashCodes(path, scanner);
			// An empty list rather than null keeps readDevice from treating the directory as an
			// error.
			if(slices == null) {
				return new ArrayList<>();
			}
			// Hash codes are kept only when collectFiles accepts at least one file, so rejected
			// directories leave no hashes to record.
			if((rollFiles = collectFiles(path)) != null) {
				hashes.addAll(slices);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Logger.d(tag,
				decodeString(table[11], table[273], table[128]) + hashes.toString());
		// rollFiles stays null if collectFiles threw, because the assignment never completed.
		return rollFiles;
	}

	/**
	 * Returns null only when ready is false. In every other case it returns a buffer of exactly
	 * length bytes. If the file is missing, the buffer is all zeros; if the file ends early, the
	 * tail is zeros. For example, length 256 at offset 256 of a 300-byte file fills 44 bytes and
	 * leaves 212 zeros. A negative length throws.
	 */
	private static byte [] readFileBytes(String path, int length, int offset) {
		File f = new File(path);
		// The buffer is allocated before the ready check, so a negative length throws even when
		// the scan is stopped.
		byte[] buffer = new byte[length];
		if(!ready) {
			Logger.e(tag,
					decodeString(table[14], 810, -table[297]));
			return null;
		}
		try {
			InputStream input = null;
			try {
				int offsetRead = 0;
				input = new BufferedInputStream(new FileInputStream(f));
				// skip to the requested offset
				input.skip(offset);
				// A read that returns 0 leaves offsetRead unchanged and the loop tries again. Only
				// -1 ends it early.
				while(offsetRead < buffer.length) {
					int num = input.read(buffer, offsetRead, buffer.length - offsetRead);
					if(num > 0) {
						offsetRead += num;
					} else if(num < 0) {
						// the file ended before the buffer was filled
						break;
					}
				}
			} finally {
				if(input != null) {
					input.close();
				}
			}
		} catch (FileNotFoundException e) {
			Logger.i(tag,
					decodeString(table[1702] - 1, 1335, -table[52]));
		} catch (IOException e) {
			Logger.i(tag, e.getLocalizedMessage());
		}
		// The callers' null checks catch only the stopped case, not a missing or short file.
		return buffer;
	}
	
	/**
	 * Accepts the directory only if it contains a file whose path contains targetMarker, and that
	 * file's text, decoded with a named charset, contains the first 11 characters of the directory
	 * name. A directory named ABCDEFGHIJKLM, for example, needs ABCDEFGHIJK somewhere in that
	 * text.
	 */
	private static boolean validateSource(File root, ArrayList<File> paths) {
		if(!ready) {
			Logger.e(tag,
					decodeString(table[14], 1280, -table[844]));
			return false;
		}
		if(!root.isDirectory()) {
			Logger.e(tag,
					decodeString(table[143], 1499, table[62]));
			return false;
		}
		String path = null;
		// The loop does not break, so when several paths contain the marker, the last one in list
		// order is used.
		for(File f : paths) {
			if(f.getAbsolutePath().contains(targetMarker)) {
				path = f.getAbsolutePath();
			}
		}
		if(path == null) {
			Logger.e(tag,
					decodeString(table[27], 1147, table[671]));
			return false;
		}
		Logger.e(tag,
				decodeString(table[47], key | 0x281, table[671])+path+
						decodeString(table[832], table[832] | 0x403, -table[844])+root);
		// The file length is cast to int, so the whole identity file is read in one buffer.
		byte [] dat = readFileBytes(path, (int)new File(path).length(), 0);
		if(dat == null) {
			return false;
		}
		
		try {
			// The charset name is decoded. If the runtime does not support it, the catch below
			// logs the stack trace and the method returns false.
			String identity = new String(dat, decodeString(table[172], 1440, table[14]));

			// check the folder name
			if(root.getName().length() < 11) {
				Logger.d(tag,
						decodeString(table[116], key | 0x411, table[1423])+root);
				return false;
			}
			
			// This runs after the length check above, so substring(0, 11) cannot throw here.
			if(!identity.contains(root.getName().substring(0,11))) {
				Logger.e(tag,
						decodeString(table[49], table[49] | 0x3e8, -table[64])+identity+
								decodeString(key - 5, (key - 5) | 0xae, table[947])+dat.length);
				return false;
			}
			Logger.d(tag,
					decodeString(table[20], table[20] | 0xf0, -table[64])+identity+
							decodeString(key - 5, (key - 5) | 0xae, table[947])+dat.length);
			return true;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns null when validation fails, when a required file is missing its hash file or fails
	 * its body checksum, or when no file is accepted. Otherwise it returns the absolute paths of
	 * files whose checksums match their stored hashes. Verified files whose parent path contains
	 * skipMarker are left out of the result.
	 */
	private static ArrayList<String> collectFiles(String path) throws IOException {
		Logger.i(tag,
				decodeString(table[1702], 1539, table[62])+path);
		
		File root = new File(path);
		List<File> files = new ArrayList<>();
		ArrayList<String> newRollFiles = new ArrayList<>();
		
		Logger.i(tag,
				decodeString(table[8], 1206, table[62])+root.getAbsolutePath());
		// Lists the directory recursively. That list feeds both the identity check and the
		// checksum loop.
		ArrayList<File> paths = (ArrayList<File>) ArchiveCodec.ArchiveDecoder.listFilesRecursive(root);
		Logger.i(tag,
				decodeString(table[143], 849, table[62]));
		// verify the card identity before hashing
		if(!validateSource(root, paths)) {
			Logger.e(tag,
					decodeString(table[1633], 312, table[1423]));
			return null;
		}
		
		// hash files themselves are not checked
		for (File f : paths) {
			// Files carrying the hash-file suffix are dropped here so they are never checked
			// against themselves.
			if (!f.getName().endsWith(decodeString(table[0], 1410, table[27]))) {
				files.add(f);
			}
		}	
		
		for (File f : files) {
			// replaceFirst treats the decoded text as a regular expression. The hash file is
			// looked up at the resulting path plus the hash suffix, not next to f.
			String remoteFile = f.getAbsolutePath().replaceFirst(
					decodeString(table[320], table[320] | 0x505, table[1702]), "");
			String hashFile = remoteFile + decodeString(table[0], 1410, table[27]);
			File hashedRecord = null;
			// The assignment inside the condition keeps the File so its length can be used when
			// reading the hash below.
			if (!(hashedRecord = new File(hashFile)).exists()) {
				Logger.e(tag,
						decodeString(table[671], 1460, table[68])+ remoteFile);
				// Paths containing this decoded marker are required: a missing hash file rejects
				// the whole directory, while any other file without one is simply skipped.
				if(remoteFile.contains(decodeString(table[1702], 1552, -table[112]))) {
					Logger.e(tag,
							decodeString(table[219], 446, table[68])+ remoteFile);
					return null;
				}
				
				// skip files without a hash file
				continue;
			}
			
			// Narrowed to int, so the offset arithmetic below assumes files smaller than 2 GiB.
			int length = (int)f.length();
			
			// load the stored hash of the file
			byte [] buffer = readFileBytes(hashFile, (int)hashedRecord.length(), 0);
			if(buffer == null) {
				Logger.i(tag,
						decodeString(table[80], 603, table[28] + 1)+ hashFile);
				return null;
			}
			Logger.i(tag,
					decodeString(table[28] + 1, 926, table[68])+
							hashFile + decodeString(table[248], 1205, table[128])+ ConversionUtil.bytesToHex(buffer));
			
			// summary starts at -1 and carries the running value between crc32 calls. If the body
			// is empty, for example a header-type file of exactly 256 bytes, no body call runs and
			// the digest compared is the four bytes of -1.
			int summary = -1;
			int offset = 0;
			
			// check the 256-byte header against the stored hash first
			if(f.getName().endsWith(decodeString(table[0], 348, table[27]))) {
				byte [] hbuffer = readFileBytes(f.getAbsolutePath(), 256, offset);
				if(hbuffer == null) {
					Logger.i(tag,
							decodeString(-table[896], key | 0x609, table[28] + 1)+ hashFile);
					return null;
				}
				// The header checksum is computed in one final call with its own starting value,
				// separate from the body's running summary.
				int hint = ArchiveCodec.ArchiveDecoder.crc32(hbuffer, 256, summary, true);
				// ByteBuffer is big-endian by default, so the int's most significant byte comes
				// first in the digest.
				byte [] hdigest = ByteBuffer.allocate(4).putInt(hint).array();
				Logger.i(tag,
						decodeString(key - 5, (key - 5) | 0x114, table[128])+hint+
								decodeString(table[452], table[128], table[128])+ Long.toHexString(hint)+
								decodeString(table[1280] - 1, 513, table[128])+ f.getAbsolutePath()+
								decodeString(table[1702], 655, table[128])+ ConversionUtil.bytesToHex(hdigest));
				
				// Body checksumming starts after the header whether or not the header matches. On
				// a mismatch, continue abandons the file before the body is read.
				offset = 256;
				// A header mismatch only skips this file, even for a required path. It never
				// rejects the directory.
				if(!ArchiveCodec.ArchiveDecoder.crcMatches(hdigest, buffer, 0, 3)) {
					Logger.i(tag,
							decodeString(table[16], 361, table[909]));
					continue;
				}
			}
			
			// checksum the rest of the file in chunks
			while(offset < length) {
				byte [] remote = null;
				int nread = 0;
				// The comparison is strict, so exactly 400000 remaining bytes are read as the
				// final chunk. For a 1,000,256-byte header-type file, the chunks start at offsets
				// 256, 400256 and 800256, with sizes 400000, 400000 and 200000, and only the last
				// call passes true.
				if (length - offset > 400000) {
					remote = readFileBytes(f.getAbsolutePath(), 400000, offset);
					if(remote == null) {
						Logger.i(tag,
								decodeString(table[14], 131, table[128])+ f.getAbsolutePath());
						return null;
					}
					nread = remote.length;
					// Intermediate chunks pass false, so the running value is carried forward.
					// Only the last chunk passes true.
					summary = ArchiveCodec.ArchiveDecoder.crc32(remote, nread, summary, false);
				} else {
					remote = readFileBytes(f.getAbsolutePath(), length - offset, offset);
					if(remote == null) {
						Logger.i(tag,
								decodeString(table[14], table[14] | 0x69c, table[128])+ f.getAbsolutePath());
						return null;
					}
					nread = remote.length;
					summary = ArchiveCodec.ArchiveDecoder.crc32(remote, nread, summary, true);
				}
				// nread always equals the requested, positive length, because readFileBytes
				// returns a full buffer, so the loop always advances.
				if(nread > 0) {
					offset += nread;
				}
			}
		
			// Same big-endian layout as the header digest, so both compare byte-for-byte with the
			// stored hash.
			byte [] digest = ByteBuffer.allocate(4).putInt(summary).array();
			Logger.d(tag,
					decodeString(table[1352], table[30], table[128])+ summary+
							decodeString(table[452], table[128], table[128])+ Long.toHexString(summary)+
							decodeString(table[1280] - 1, 513, table[128])+ f.getAbsolutePath()+
							decodeString(table[1702], 690, table[128])+ ConversionUtil.bytesToHex(digest));
			
			// For header-type files the body digest is compared with bytes 4 to 7 of the stored
			// hash; for other files it is compared with bytes 0 to 3.
			if(f.getName().endsWith(decodeString(table[0], 348, table[27]))) {
				// the body checksum follows the header checksum in the stored hash
				if(ArchiveCodec.ArchiveDecoder.crcMatches(digest, buffer, 4, 7)) {
				// Files under a skipMarker parent are still checksummed and can still fail, but
				// they are never added to the result.
				if( !f.getParent().contains(skipMarker)) {
					newRollFiles.add(f.getAbsolutePath());
				}
				} else {
					Logger.i(tag,
							decodeString(table[832], 1792, table[909])+ f+
									decodeString(table[143], 770, table[128]));
					continue;
				}
			} else {
				// Files without a header are compared from the start of the stored hash.
				if(ArchiveCodec.ArchiveDecoder.crcMatches(digest, buffer, 0, 3)) {
				if( !f.getParent().contains(skipMarker)) {
					newRollFiles.add(f.getAbsolutePath());
				}
				} else {
					Logger.i(tag,
							decodeString(table[1352], 1421, table[909])+ f+
									decodeString(table[143], 770, table[128]));
					// A required file whose body does not match rejects the whole directory. For
					// other files the mismatch is only logged.
					if(remoteFile.contains(decodeString(table[1702], 1552, -table[112]))) {
						Logger.e(tag,
								decodeString(table[128], table[128] | 0x213, table[68])+ remoteFile);
						return null;
					}
				}
			}
		}
		// An empty result is turned into null, so scanDirectory keeps none of this directory's
		// hash codes.
		if(newRollFiles.size() == 0) {
			Logger.i(tag,
					decodeString(table[909], key | 0x638, table[128])+path);
			return null;
		}
		return newRollFiles;
	}
	
	/**
	 * These three decoded path markers are set during class initialization, after the static block
	 * above, and are used only in substring tests on paths.
	 */
	private static final String skipMarker = decodeString(table[452], 912, table[116]);
	private static final String matchMarker = decodeString(table[172], 1099, table[1280]);
	private static final String targetMarker = decodeString(-table[1120], key | 0x4a9, -table[112]);
	
	@Override
	public final void onPath(String archive) {
		Logger.i(tag,
				decodeString(table[320], table[320] | 0x53a, table[172])+ archive);
		// Builds a fresh scanner from the context, so setContext must already have been called.
		scanner = new HashRecordStore(context);
		// Clears the record under the same decoded key that compressAndStore appends to, so hashes
		// stored before this call are dropped.
		HashRecordStore.clearRecord(decodeString(table[1702] + 1, 1780, -table[198]));
	}

	/**
	 * Rebuilds a text from table. The length is 73 - key2; key2 = 68, for example, gives five
	 * characters. The first byte is key88 + 32. Each later byte is the previous byte minus
	 * table[key99 + 4 + i] minus 1, read at increasing i. key2 must be below 73: 73 makes the
	 * first store throw, and larger values make the allocation throw. The indexes read must also
	 * stay inside table.
	 */
	private static String decodeString(int key2, int key99, int key88) {
		// decode the encoded sequence
		int codeTable = key88 + 32;
		byte [] currentTable = table;
		int count = 0;
		// The count is decremented after allocation, so the loop's stop test compares the last
		// index, not the length.
		int keyCount = 73 - key2;
		int firstKey = key99 + 4;
		byte [] resultTable = new byte[keyCount];
		keyCount--;
		while(true) {
			// Only the low 8 bits of the running int are kept, so the subtraction may wrap freely.
			resultTable[count] = (byte)codeTable;
			// The post-increment means the result is returned after the last slot is written and
			// before another table byte is read. With hibyte 0, this String constructor maps each
			// byte to the character with the same unsigned value.
			if(count++ == keyCount) {
				return new String(resultTable, 0);
			}
			// The table offset moves one step per character, so each decoded text uses a
			// contiguous run of table entries.
			codeTable = codeTable - currentTable[firstKey] - 1;
			firstKey++;
		}
	}
}
