/*
 * Encodes and decodes a Bluetooth LE config record as two numbered fields: the password as 1 and
 * the poll interval as 2. The decoder class also holds static helpers for zip archiving, directory
 * listing, CRC-32 computation and a reversed byte comparison. zipFiles opens one ZipOutputStream
 * and passes it down to addFileToZip and addFolderToZip, which recurses into sub-folders. zipFiles
 * and addFileToZip each check the device adapter's static ready flag before writing. getWriter and
 * getReader create a new encoder or decoder on each call, tied to this codec's registry.
 */
package com.belsato.vh.codec;

import com.belsato.vh.device.model.BluetoothLEConfig;
import com.belsato.vh.protobuf.FieldCodec;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;
import com.belsato.vh.protobuf.ProtoReader.ValueReader;
import com.belsato.vh.protobuf.ProtoWriter.ValueWriter;
import com.belsato.vh.protobuf.RegistryHolder;
import com.belsato.vh.md.resmed.ResMedMassStorageDeviceAdapter;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ArchiveCodec extends RegistryHolder implements FieldCodec<BluetoothLEConfig> {

	final class ArchiveEncoder implements ValueWriter<BluetoothLEConfig> {

		@Override
        public void write(final ByteArrayOutputStream out, final Object value)
	            throws IOException {
            final BluetoothLEConfig v = (BluetoothLEConfig)value;

            // The field numbers here must match the cases in decodeRecord, which reads field 1
            // back as a string and field 2 as a varint.
            getRegistry().write(out, 1, v.getPassword());
            getRegistry().write(out, 2, v.getPollInterval());

        }
    }

    public final class ArchiveDecoder implements ValueReader<BluetoothLEConfig> {

		@Override
        public Object read(final ByteArrayInputStream out) throws IOException {
            // Decoding reads until the stream runs out, so the stream must hold this one record
            // and nothing after it.
            return ArchiveDecoder.decodeRecord(out);
        }

        private static BluetoothLEConfig decodeRecord(final ByteArrayInputStream in) throws IOException {
            final BluetoothLEConfig rec = new BluetoothLEConfig();
			FieldTag tag;
            // Any EOFException, whether at a tag or inside a field, ends the loop and returns the
            // fields set so far, so a cut-off record comes back as a partial config and not as an
            // error.
            try {
                for (;;) {
                    tag = ProtoReader.readTag(in);
                    switch (tag.getNumber()) {
                        case 1:
                            rec.setPassword(ProtoReader.readString(in));
                            break;
                        case 2:
                            final Long pollInterval = ProtoReader.readVarint(in);
                            rec.setPollInterval(pollInterval);

                            break;
                        // Fields with other numbers are skipped by their tag, so a record that
                        // carries extra fields still decodes.
                        default:
                            ProtoReader.skipField(in, tag);
                    }
                }
            } catch (final EOFException e) {
                // done reading
            }
            return rec;
        }

		/*
		 * Adds a folder entry and, recursively, its files and sub-folders to the archive.
		 */
		private static void addFolderToZip(ZipOutputStream zos, File folderToZip, String fileName) throws IOException {
			// The prefix is joined to the folder name and a slash is added, which marks a
			// directory entry in zip; the result is the prefix passed on to sub-folders, so their
			// entry names build up level by level.
			String tempString = fileName + folderToZip.getName() + "/";

			// Dropping a leading separator keeps the entry name relative inside the archive.
			if (tempString.startsWith(File.separator)) {
				tempString = tempString.substring(1);
			}

			ZipEntry ze = new ZipEntry(tempString);
			zos.putNextEntry(ze);
			// listFiles gives null for an unreadable folder, and then only the empty folder entry
			// is written.
			final File[] files = folderToZip.listFiles();

			if (files != null) {
				for (final File file : files) {
					if (file.isFile()) {
						// Files inside the folder get only their own name as the entry name;
						// tempString is used for logging only.
						addFileToZip(file, tempString, zos);
					}

					else if (file.isDirectory()) {
						addFolderToZip(zos, file, tempString);
					}
				}
			}

			// putNextEntry on a child closes the entry before it, so this closes whichever entry
			// is still open: the folder's own entry or the last child's.
			zos.closeEntry();
		}

		/*
		 * Writes the given files and folders into the zip file.
		 */
		public static void zipFiles(File zipFile, ArrayList<String> fileList) throws IOException {
			ZipOutputStream zipOutputStream = null;
			FileOutputStream targetFOS = null;

			Logger.d("ResMedUtility", "zipFiles targetZippedFolder" + zipFile.getAbsolutePath());

			// When the ready flag is false, the method logs and returns before zipFile is opened,
			// so no archive is written.
			if (!ResMedMassStorageDeviceAdapter.ready) {
				Logger.e("ResMedUtility", "trying to zip file Device is UnPlugged");
				return;
			}

			try {
				// Opening the FileOutputStream creates zipFile or truncates it if it exists.
				targetFOS = new FileOutputStream(zipFile);
				zipOutputStream = new ZipOutputStream(targetFOS);

				// Each path is added with its parent as the prefix; a path that is neither a file
				// nor a directory, such as one that does not exist, is passed over.
				for (String commonPath : fileList) {
					File itemToZip = new File(commonPath);

					if (itemToZip.isFile()) {
						addFileToZip(itemToZip, itemToZip.getParent(), zipOutputStream);
					}

					else if (itemToZip.isDirectory()) {
						addFolderToZip(zipOutputStream, itemToZip, itemToZip.getParent());
					}
				}
			}

			finally {
				// Closing the zip stream finishes the archive and also closes targetFOS beneath
				// it; an exception from the loop still reaches the caller after this runs.
				if (zipOutputStream != null) {
					zipOutputStream.close();
				}
			}
		}

		/*
		 * Adds a single file to the archive under its own name.
		 */
		private static void addFileToZip(File tar2, String path, ZipOutputStream zos) throws IOException {
			String fileName = "";
			FileInputStream fi = null;

			// The flag is checked for each file, so if it turns false partway through, the
			// remaining files are left out and no exception is thrown.
			if (!ResMedMassStorageDeviceAdapter.ready) {
				Logger.e("ResMedUtility", "Zip File Device is UnPlugged");
				return;
			}

			if (tar2.getAbsolutePath().startsWith(File.separator)) {
				fileName = tar2.getName();
			}

			else {
				fileName = tar2.getName();
			}

			// Entry names carry no folder path, so a second file with the same name makes
			// putNextEntry throw ZipException, which the catch below passes on to the caller.
			ZipEntry zipEntry = new ZipEntry(fileName);

			try {
				// The entry stays open after the copy; the next putNextEntry, closeEntry or close
				// made by the callers closes it.
				zos.putNextEntry(zipEntry);
				fi = new FileInputStream(tar2);
				int bytesRead;
				byte[] buffer = new byte[1024];

				// Copies 1024 bytes at a time until read reports the end of the stream.
				while ((bytesRead = fi.read(buffer)) > 0) {
					zos.write(buffer, 0, bytesRead);
				}
			}

			catch (IOException ioe) {
				ioe.printStackTrace();
				// The exception is rethrown unchanged, so zipFiles' finally block still closes the
				// archive.
				throw ioe;
			}

			finally {
				// An error while closing the input is only logged, so it cannot replace an
				// exception that is already on its way out.
				try {
					if (fi != null) {
						fi.close();
					}
				}

				catch (IOException ex) {
					Logger.i("ResMedUtility", "IOException zipFile " + ex.getLocalizedMessage());
					ex.printStackTrace();
				}
			}

			Logger.i("ResMedUtility", "Regular file :" + path + tar2.getName() + " is zipped to archive ");
			Logger.i("ResMedUtility", "fileName zip entry" + fileName + " is zipped to archive ");
		}

		/*
		 * Checks that org, read forwards, matches crcbuf read backwards from secondIndex down to firstIndex.
		 */ static public boolean crcMatches(byte[] org, byte[] crcbuf, int firstIndex, int secondIndex) {
			// Example: org {0x0A, 0x0B} checked against crcbuf {x, x, 0x0B, 0x0A} with firstIndex
			// 2 and secondIndex 3 compares 0x0A with crcbuf[3] and 0x0B with crcbuf[2], and
			// returns true. If secondIndex is below firstIndex, nothing is compared and the result
			// is true.
			boolean ok = true;
			try {
				for (int i = 0; secondIndex >= firstIndex; i++) {
					if (org[i] != crcbuf[secondIndex--]) {
						ok = false;
						Logger.i("ResMedUtility", "crc not matched");
						break;
					}
				}
			}

			catch (ArrayIndexOutOfBoundsException e) {
				Logger.i("ResMedUtility", "array out of bound" + e);
				ok = false;
			}

			return ok;
		}

		/*
		 * This scans the device content and creates the list of files.
		 */
		public static ArrayList listFilesRecursive(File dir) {
			// Only files are collected; directories are searched but are never added themselves.
			ArrayList<File> fileList = new ArrayList<File>();
			File[] subFiles = dir.listFiles();

			if (subFiles != null) {
				for (File file : subFiles) {
					if (file.isDirectory()) {
						// recursive call if it's a directory
						fileList.addAll(listFilesRecursive(file));
					}

					else {
						// get the directory name and ignore the DATALOG folder
						String parentDirName = file.getParent();

						// The test is a substring match on the whole parent path, so any file
						// whose parent path contains DATALOG, at any depth, is left out.
						if (!parentDirName.contains("DATALOG")) {
							// add regular file to list
							fileList.add(file);
						}
					}
				}
			}

			return fileList;
		}

		/*
		 * Lists the direct entries of the given folder.
		 */
		public static ArrayList listReadingFiles(File dirPath) {
			Logger.d("ResMedUtility", "readings " + dirPath.getAbsolutePath());
			ArrayList<File> fileList = new ArrayList<File>();
			// Unlike listFilesRecursive, this goes one level deep and keeps sub-folders as
			// entries; a null from listFiles gives an empty list.
			File[] subFiles = dirPath.listFiles();

			if (subFiles != null) {
				for (File file : subFiles) {
					fileList.add(file);
				}
			}

			Logger.d("ResMedUtility", "# of files: " + fileList.size());
			return fileList;
		}

		// Returns the CRC-32 data checksum computed from an input byte array
		static public int crc32(byte[] arr, int len, int currCrc, boolean finalCrc) {
			// This is a reflected CRC-32 that works a byte at a time: the low byte of crc is XORed
			// with the data byte, that value is shifted eight times, and the result is XORed into
			// crc shifted right by 8. For the usual CRC-32, start with currCrc -1 (0xFFFFFFFF) and
			// set finalCrc on the last call. Passing finalCrc false lets a long input be fed in
			// pieces by handing each result back as currCrc. len must not exceed arr.length.
			int poly = 0xEDB88320;
			int b;
			int crc = currCrc;

			for (int i = 0; i < len; i++) {
				b = arr[i]&0x00FF;
				b = b^(crc&0x000000FF);

				for (int bits = 8; bits > 0; bits--) {
					if ((b&1) == 1) {
						b = (b>>>1)^poly;
					}

					else {
						b = (b>>>1);
					}
				}

				crc = (crc>>>8)^b;
			}

			// invert the CRC
			if (finalCrc) {
				crc = crc^0xffffffff;
			}

			return crc;
		}
    }

    @Override
	public ValueWriter<BluetoothLEConfig> getWriter() {
        // Each call returns a new encoder bound to this codec's registry.
        return new ArchiveEncoder();
    }

    @Override
	public ValueReader<BluetoothLEConfig> getReader() {
        return new ArchiveDecoder();
    }

}
