/*
 * Lists the app's own message log and its numbered rotations as APP_ONLY metadata entries. File
 * names come from the rotation count LoggingService reports, and the inherited getLogDateSpan
 * supplies each existing file's first and last timestamps. Files lacking either bound are logged
 * and left out.
 */
package com.belsato.vh.diagnostics.logreader;

import android.content.Context;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.service.DiagnosticService;
import com.belsato.vh.service.LoggingService;

import java.io.File;
import java.util.ArrayList;

public class AppLogMetadataReader extends LogMetadataReader  {

	private Context context = null;
	
	
	
	public AppLogMetadataReader(Context context) {
		
		this.context = context;
	}	
	
	private static final String logTag = AppLogMetadataReader.class.getSimpleName();

	
	@Override
	protected final String getDatePattern() {
		return "yyyy-MM-dd HH:mm:ss.SSSZ";
	}

	@Override
	public final ArrayList<DiagnosticService.LogMetadataEntry> getLogMetadataEntries() {
		
		ArrayList<DiagnosticService.LogMetadataEntry> retList = new ArrayList<DiagnosticService.LogMetadataEntry>();
		
		
		// Index 0 is the unsuffixed file and the others carry a numeric suffix. With a maximum of
		// 3 the loop visits suffix 2, then suffix 1, then the unsuffixed name, so the current file
		// is added last.
		int numLogFiles = LoggingService.getMaxNumberOfLogFiles()-1;
		
		for (int i = numLogFiles; i >= 0; i--) {
			
			
			File fileName = (i==0) ? new File(context.getFilesDir(), "VHMessages.log") : new File(context.getFilesDir(), "VHMessages-" + i + ".log") ;
			

			if (fileName.exists() == true) {
				long[] dateSpan = getLogDateSpan(fileName, getDatePattern());
				
				if ( (dateSpan != null) && (dateSpan[0] != -1) && (dateSpan[1] != -1)) {
					DiagnosticService.LogMetadataEntry metadata = new DiagnosticService.LogMetadataEntry();
					metadata.setLogFilename(fileName.getAbsolutePath());
					metadata.setStartDate(dateSpan[0]);
					metadata.setEndDate(dateSpan[1]);
					
					// Only the unsuffixed file is marked current, which lets entryCoversTime skip
					// its end date.
					if (i == 0) {
						metadata.setCurrentLogFile(true);
						
					} else {
						metadata.setCurrentLogFile(false);
					}
					metadata.setLogType(DiagnosticService.LogMetadataEntry.LOG_TYPE.APP_ONLY);
					retList.add(metadata);
				} 
				else {
					ReflectiveLogger.error(logTag, "Error while parsing the dates from the log file " + fileName.getAbsolutePath() + ". We will not use this file as of now");
				}
			}
		}
		return retList;
	}

}
