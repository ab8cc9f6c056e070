/*
 * Lists the system main log files in a fixed directory as MAIN metadata entries. Each file whose
 * name starts with log-main goes through the inherited getLogDateSpan, and the files with both
 * bounds become entries. The timestamp pattern has no year, which is why the constructor turns on
 * the year correction.
 */
package com.belsato.vh.diagnostics.logreader;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.service.DiagnosticService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class MainLogMetadataReader extends LogMetadataReader {


	private static final String logTag = MainLogMetadataReader.class.getSimpleName();



	@Override
	public final String getDatePattern() {
		return "MM-dd HH:mm:ss.SSS";
	}


	public MainLogMetadataReader() {
		// This has to be set before getLogMetadataEntries runs, because getLogDateSpan reads the
		// flag on each call to adjust start dates parsed from the year-less pattern.
		fixMissingYear  = true;


	}


	@Override
	public final ArrayList<DiagnosticService.LogMetadataEntry> getLogMetadataEntries() {

		ArrayList<DiagnosticService.LogMetadataEntry> retList = new ArrayList<DiagnosticService.LogMetadataEntry>();

		File mainLogsDir = new File("/data/qm8009/logs");

		if (mainLogsDir.exists() == true && mainLogsDir.isDirectory() == true) {

			// listFiles gives no defined order, so entries follow the directory listing rather
			// than time. It returns null when the directory cannot be listed, which the check
			// below handles.
			File[] logFiles = mainLogsDir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					if (filename != null && filename.startsWith("log-main")) {
						return true;
					}
					return false;
				}

			});

			if (logFiles != null && logFiles.length > 0) {

				for (File logFile : logFiles) {
					if (logFile.exists() == true) {
						long[] dateSpan = getLogDateSpan(logFile, getDatePattern());

						if ( (dateSpan != null) && (dateSpan[0] != -1) && (dateSpan[1] != -1)) {
							DiagnosticService.LogMetadataEntry metadata = new DiagnosticService.LogMetadataEntry();
							metadata.setLogFilename(logFile.getAbsolutePath());
							metadata.setStartDate(dateSpan[0]);
							metadata.setEndDate(dateSpan[1]);

							// Rotated files carry a suffix; the file without one is the one being written
							if (logFile.getName().contains(".")) {
								metadata.setCurrentLogFile(false);
							} else {
								metadata.setCurrentLogFile(true);
							}
							metadata.setLogType(DiagnosticService.LogMetadataEntry.LOG_TYPE.MAIN);
							retList.add(metadata);
						}

						else {
							ReflectiveLogger.error(logTag, "Error while parsing the dates from the log file " + logFile.getAbsolutePath() + ". We will not use this file as of now");
						}
					}
				}
			}
		}
		else {
			ReflectiveLogger.error(logTag, "Could not read the " + ((mainLogsDir != null)? mainLogsDir.getAbsolutePath() : "(Bad filename) directory!"));
		}


		return retList;
	}

}
