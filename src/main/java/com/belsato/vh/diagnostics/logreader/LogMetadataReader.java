/*
 * Turns timestamped log files into time spans and byte snippets, and leaves file lookup and the
 * timestamp pattern to subclasses. getLogDateSpan parses a file's first and last lines into start
 * and end milliseconds. Subclasses build their metadata entries from that span, and fileCoversTime
 * tests one instant against it. readLogSnippet and compressLogFiles both go through
 * readLogFromTime, a binary search over byte offsets, and readLogBytes then copies the chosen
 * bytes, gzipped or plain.
 */
package com.belsato.vh.diagnostics.logreader;

import com.belsato.vh.codec2.ReflectiveLogger;
import com.belsato.vh.service.DiagnosticService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

public abstract class LogMetadataReader {

	private static final String logTag = LogMetadataReader.class.getSimpleName();

	protected boolean fixMissingYear = false;


	/**
	 * True only for a positive requestEndTime inside the parsed span, with both ends inclusive. A
	 * zero or negative time returns false without opening the file.
	 */
	public final boolean fileCoversTime(String logFilename, long requestEndTime) {

		boolean fileCoversTime = false;
		if (requestEndTime > 0) {
			File logFile = new File(logFilename);
			long[] dateSpan = getLogDateSpan(logFile, getDatePattern());
			if ((dateSpan != null) && (dateSpan[0] != -1) && (dateSpan[1] != -1)) {

				if ( (dateSpan[0] <= requestEndTime) && (dateSpan[1] >= requestEndTime)) {
					fileCoversTime = true;
				}
			}
			else {
				ReflectiveLogger.error(logTag, "Could not get the date spans from the file " + ((logFilename != null)? logFilename : "Invald File Name"));
			}
		}

		return fileCoversTime;
	}
	

	/**
	 * A current file is matched on its start alone, while other files need both bounds. With start
	 * 100, end 200 and request 250, a current entry matches and a rotated one does not.
	 */
	public static boolean entryCoversTime(DiagnosticService.LogMetadataEntry logEntry, long reqEndDate) {
		boolean coversDate = false;


		if (reqEndDate > 0) {
			if (logEntry.isCurrentLogFile() == true) {
				if (logEntry.getStartDate() <= reqEndDate) {
					coversDate = true;
				}
			}
			else {
				if ((logEntry.getStartDate() <= reqEndDate) && (logEntry.getEndDate() >= reqEndDate)) {
					coversDate = true;
				}

			}
		}
		return coversDate;
	}

	protected abstract String getDatePattern();

	public abstract ArrayList<DiagnosticService.LogMetadataEntry> getLogMetadataEntries();

	public final byte[] readLogSnippet(String fileName, long requestEndTime, int reqByteCount) throws IOException {
		File logFile = new File(fileName);
		return readLogFromTime(logFile, getDatePattern(), requestEndTime, reqByteCount, true);
	}

	/**
	 * Each file is read whole and uncompressed, then all of them go into one gzip stream. With
	 * requestTime -1 and size equal to the file length, the first probe already sees a small
	 * enough window, so reading starts at offset 0.
	 */
	public final byte[] compressLogFiles(String...logFiles) throws IOException {
		
		byte[] compressedBytes = null;
		if (logFiles != null && logFiles.length > 0) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = new GZIPOutputStream(bos);
			try {
				for (String logFile : logFiles) {
					File fileToCompress = new File(logFile);
					byte[] compressedLog = readLogFromTime(fileToCompress, getDatePattern(), -1, (int) fileToCompress.length(), false);
					if (compressedLog != null) {
						gzos.write(compressedLog);
					}
				}
			}
			finally {
				try {
					// Closing writes the gzip trailer, which has to happen before toByteArray
					// below; errors while closing are ignored.
					gzos.close();
				}
				catch (IOException e) {
					// Nothing to do here
				}
			}
			compressedBytes = bos.toByteArray();
		}
		return compressedBytes;
	}
	
	// Binary search over the file for the region around requestTime, then read requestSize bytes from there
	private static byte[] readLogFromTime(File inputFile, String datePattern, long requestTime, int requestSize, boolean compress) throws IOException {

		byte[] logBytes = null;
		boolean found = false;
		if (inputFile != null && inputFile.exists()) {

			RandomAccessFile ramFile = new RandomAccessFile(inputFile, "r");

			long left = 0;
			long right = inputFile.length();
			while ((left <= right) && (found == false)) {
				long mid = left + (right - left)/2;
				long lineReadTime = -1;
				// mid usually falls inside a line, so lines are read forward until one starts with
				// a parseable timestamp. lineReadTime stays -1 if none does.
				ramFile.seek(mid);

				String line;

				while ((line = ramFile.readLine()) != null) {

					if (line != null) {
						Date date = parseDate(datePattern, line);

						if (date != null) {
							lineReadTime = date.getTime();

							break;
						}
					}
				}

				if (lineReadTime != -1) {
					// Example: with length 100000, size 8192 and requestTime before every line,
					// right drops to 50000, 25000, 12500 and then 6250. The fifth probe sees a
					// 6250-byte window and stops with left 0.
					if ((right - left) <= requestSize) {
						found = true;
					}

					if (found == false) {
						if (requestTime <= lineReadTime) {
							right = mid;
						}
						else if (requestTime > lineReadTime) {
							left = mid;
						}
					}
				}
				else if ((right - left) <= requestSize) {
					found = true;
				}
				else {
					right = mid - 1;
				}
			}

			if (found == true) {
				// Reading starts at left and takes requestSize bytes, so the result may begin
				// mid-line and run past right. It ends early at end of file.
				ramFile.seek(left);
				int byteCount = requestSize;
				logBytes = readLogBytes(byteCount, ramFile, compress);
			}


			try {
				ramFile.close();
			} catch (Exception e) {}

		}


		return logBytes;

	}

	/**
	 * Copies up to numBytes from the current position in chunks of at most 8192. Returns null,
	 * after logging, if reading or compressing fails.
	 */
	private static byte[] readLogBytes(int numBytes, RandomAccessFile file, boolean compress) throws IOException {

		byte[] retBytes = null;
		byte[] tempBuffer;
		int bytesRead = 0;

		try {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gzos = null;
			if (compress == true) {
				gzos = new GZIPOutputStream(bos);
			}
			while (bytesRead < numBytes) {

				int bytesToRead = (numBytes - bytesRead);
				if (bytesToRead > 8192) {
					tempBuffer = new byte[8192];
				} else {
					tempBuffer = new byte[bytesToRead];
				}

				int temp = file.read(tempBuffer, 0, tempBuffer.length);

				if (temp == -1) {
					break;
				} else {
					bytesRead+=temp;
				}
				if (compress == true) {
					gzos.write(tempBuffer, 0, temp);
				}
				else {
					bos.write(tempBuffer, 0, temp);
				}
			}

			if (gzos != null) {
				gzos.close();
			}
			bos.close();
			retBytes = bos.toByteArray();

		}
		catch (IOException e) {
			ReflectiveLogger.errorWithCause(logTag, "Failed to create compressed log message", e);
		}


		return retBytes;
	}

	/**
	 * Returns {start, end} in milliseconds, with -1 where unknown. Once a first line exists, end
	 * falls back to the file's last-modified time. An empty file yields {-1, -1}.
	 */
	public final long[] getLogDateSpan(File inputFile, String datePattern) {

		long[] ret = new long[] {-1, -1};
		boolean completed = false;
		int retryNumber = 0;
		// Makes up to six passes. An IOException before completed is set causes a retry, and a
		// missing file runs all six passes without reading.
		while ((completed == false) && (retryNumber <= 5)) {
			if (inputFile != null && inputFile.exists())
			{
				try {
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
					String startLine = br.readLine();
					if (startLine != null) {
						Date startDate = parseDate(datePattern, startLine);
						if (startDate != null) {

							// Patterns without a year parse to 1970; move such dates into the last year
							if (fixMissingYear == true) {
								Calendar startCalendar = Calendar.getInstance();
								startCalendar.setTime(startDate);

								if (startCalendar.get(Calendar.YEAR) == 1970) {

									Calendar now = Calendar.getInstance();
									startCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
									Date fixedDate = startCalendar.getTime();
									// Example: a Dec 31 start read on Jan 1 lands in the future
									// once given the current year, so it moves back one year. The
									// end date is never adjusted.
									if (fixedDate.after(now.getTime())) {
										startCalendar.set(Calendar.YEAR, startCalendar.get(Calendar.YEAR) - 1);
									}
								}

								startDate = startCalendar.getTime();
							}

							ret[0] = startDate.getTime();
						}
						ret[1] = inputFile.lastModified();
					}
					try {
						br.close();
					} catch (IOException e) {
					}
					completed = true;
					String endLine = readLastLine(inputFile);
					if (endLine != null) {
						Date endDate = parseDate(datePattern, endLine);
						if (endDate != null) {
							ret[1] = endDate.getTime();
						}
					}
				} catch (FileNotFoundException e) {
					ReflectiveLogger.errorWithCause(logTag, "Could not open the log file for read", e);
				} catch (IOException e) {
					ReflectiveLogger.errorWithCause(logTag, "Could not read log file:", e);
				}
			}
			retryNumber++;
		}

		return ret;
	}

	/**
	 * Returns the last line of the file, or an empty string when none is found.
	 */
	private static String readLastLine(File fileName) {
		String retStr = "";
		try (RandomAccessFile file = new RandomAccessFile(fileName, "r")) {

			int BUFFER_SIZE = 4096;

			// A 10000-byte file gives pos 8192 and a 1808-byte first buffer covering the tail.
			long pos = ((fileName.length() - 1) / BUFFER_SIZE) * BUFFER_SIZE;
			byte[] buffer = new byte[(int) (fileName.length() - pos)];
			List<byte[]> chunks = new ArrayList<>();
			while (pos >= 0) {
				file.seek(pos);
				file.readFully(buffer);
				// In the file's final block the last two bytes are skipped, so a trailing newline
				// or CRLF is not taken as the break before the last line.
				int p = buffer.length - (chunks.isEmpty() ? 2 : 0);
				for (int i = p - 1; i >= 0; i--) {
					if (buffer[i] == '\n') {
						StringBuilder sb = new StringBuilder();
						// chunks holds the later blocks in file order, because each block is
						// inserted at the front. ISO-8859-1 maps each byte to one char.
						sb.append(new String(buffer, i + 1, buffer.length - (i + 1), "ISO-8859-1"));
						for (byte[] chunk : chunks) {
							sb.append(new String(chunk, "ISO-8859-1"));
						}
						if (sb.charAt(sb.length() - 1) == '\n') {
							sb.setLength(sb.length() - (sb.charAt(sb.length() - 2) == '\r' ? 2 : 1));
						}
						return sb.toString();
					}
				}
				chunks.add(0, buffer);
				pos -= BUFFER_SIZE;
				buffer = new byte[BUFFER_SIZE];
			}




		} catch (Exception e) {
			e.printStackTrace();
		}

		return retStr;
	}

	/**
	 * A fresh SimpleDateFormat in US locale parses the timestamp at the start of the line.
	 * Trailing text is ignored, and a mismatch gives null.
	 */
	private static Date parseDate(String dateFormat, String dateString) {

		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
			date = sdf.parse(dateString);
		}
		catch (ParseException e) {

		}

		return date;
	}

}
