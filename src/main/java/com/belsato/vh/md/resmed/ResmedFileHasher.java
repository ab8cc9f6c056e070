package com.belsato.vh.md.resmed;

import com.belsato.vh.codec.ArchiveCodec;
import com.belsato.vh.utility.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Detects whether a directory's files have changed since their hash codes were last recorded.
 */
public class ResmedFileHasher {

	private static String logTag = ResmedFileHasher.class.getSimpleName();

	private HashRecordStore fileVerified = null;

	/**
	 * Collects the hash codes of the files under the given directory.
	 * 
	 * @param path
	 *            path dir.
	 * @param fileVerified
	 *            the record store.
	 * @return the hash code list, or null if all hash codes are already
	 *         recorded
	 */
	public final ArrayList collectHashCodes(String path,
			HashRecordStore fileVerified) {
		ArrayList hashCodeList = null;
		ArrayList<File> filterFiles = null;
		this.fileVerified = fileVerified;
		File f = new File(path);
		filterFiles = listFilteredFiles(f);
		hashCodeList = computeHashCodes(filterFiles);
		// Reads the shared preferences through a static field, so a HashRecordStore must have been
		// constructed before this call.
		boolean isDuplicate = matchesStoredHashes("vidPid_Resmed", hashCodeList);
		Logger.d(logTag, "  getHashCodeonNoDuplication isDuplicate"
				+ isDuplicate);
		if (!isDuplicate) {
			Logger.d(logTag, "  getHashCodeonNoDuplication hashCodeLis="
					+ hashCodeList);
			return hashCodeList;
		} else {
			Logger.d(logTag, " getHashCodeonNoDuplication hashCodeLis null="
					+ hashCodeList);
			return null;
		}
	}

	/**
	 * Gets the files of the directory including sub-directories, skipping
	 * DATALOG folders and .crc files.
	 * 
	 * @param f
	 *            the dir
	 * @return the list
	 */
	private static ArrayList listFilteredFiles(File f) {
		ArrayList<File> filterFiles = new ArrayList<File>();
		Logger.i(logTag, "getFilterFiles before calling getListFiles --"
				+ f.getAbsolutePath());
		List<File> fileList = ArchiveCodec.ArchiveDecoder.listFilesRecursive(f);
		Logger.i(logTag, "getFilterFiles after calling getListFiles");
		Iterator<File> it = fileList.iterator();
		while (it.hasNext()) {
			File file = it.next();
			File fileTmp;
			fileTmp = file;
			String filterName = fileTmp.getName();
			// The test is on the whole parent path, so a file anywhere below a folder whose name
			// contains "DATALOG" is skipped, not just direct children.
			if (!fileTmp.getParent().contains("DATALOG")
					&& !filterName.endsWith(".crc")) {
				filterFiles.add(file);
			}
		}
		Logger.i(logTag, "getFilterFiles end");
		return filterFiles;
	}

	/**
	 * get hashCode.
	 * 
	 * @param filterFiles
	 *            list of files
	 * @return list of hash code.
	 */
	private static ArrayList computeHashCodes(ArrayList<File> filterFiles) {
		ArrayList hashCodeList = new ArrayList();
		Iterator it = filterFiles.iterator();
		File file;
		FileInfo fileINfo;
		int hashcode;
		while (it.hasNext()) {
			file = (File) it.next();
			fileINfo = new FileInfo();
			fileINfo.path = file.getAbsolutePath();
			fileINfo.lastModified = file.lastModified();
			fileINfo.length = file.length();
			fileINfo.directory = file.isDirectory();
			// Any change to path, modification time or size gives a new string and so almost
			// always a new code. A touched file then counts as unrecorded.
			hashcode = hashFileInfo(fileINfo);
			hashCodeList.add(Integer.valueOf(hashcode));
		}
		return hashCodeList;
	}

	/**
	 * @param fileInfo
	 *            the fileinfo
	 * @return hashcode
	 */
	private static int hashFileInfo(FileInfo fileInfo) {
		// Fields are joined without separators, e.g. "/d/a.edf", 1000, false, 42 gives
		// "/d/a.edf1000false42". Changing the order changes every code and makes old records no
		// longer match.
		StringBuffer sb = new StringBuffer();
		sb.append(fileInfo.path);
		sb.append(fileInfo.lastModified);
		sb.append(fileInfo.directory);
		sb.append(fileInfo.length);
		return sb.toString().hashCode();
	}

	/**
	 * @param dirName
	 *            the record key
	 * @param hashCodeList
	 *            the list of hash code
	 * @return true if every hash code is already recorded, false otherwise
	 */
	private static boolean matchesStoredHashes(String dirName,
			ArrayList hashCodeList) {
		boolean isInclude = false;
		String tmp = HashRecordStore.readRecord(dirName);
		List oldFileHashCodeList = null;
		// A missing or empty record always means "not all recorded". An empty new list with an
		// existing record means "all recorded".
		if (tmp != null && tmp.length() > 0) {
			String[] fileNameArray = tmp.split("\\|");
			oldFileHashCodeList = Arrays.asList(fileNameArray);
			Logger.d(logTag, "oldFileHashCodeList" + oldFileHashCodeList
					+ " hashCodeList" + hashCodeList);
			isInclude = true;
			Iterator newIt = hashCodeList.iterator();
			while (newIt.hasNext()) {
				int value = ((Integer) newIt.next()).intValue();
				// Codes are compared as decimal strings, because the record stores them as text.
				if (oldFileHashCodeList.contains(String.valueOf(value))) {
					isInclude = true;
				} else {
					isInclude = false;
					break;
				}
			}
		}
		return isInclude;
	}

}
