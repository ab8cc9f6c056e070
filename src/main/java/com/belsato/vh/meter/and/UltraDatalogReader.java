/*
 * Validates an ASCII datalog held in the inherited data array, starting at byte 60. The log must
 * contain a header line starting with "P" that gives the record count and quoted unit text, then
 * that many "P" records, then an "F" time record and an "SU" units record. isValid splits lines at
 * CR, records the outcome in fields, and getLength reports the header count plus 2. Checksums are
 * unsupported and the iterator yields no frames.
 */
package com.belsato.vh.meter.and;

import com.belsato.vh.codec2.StreamParser;

import java.util.Iterator;

public class UltraDatalogReader extends FrameReader
{
  private static final String TAG = UltraDatalogReader.class.getSimpleName();

  /**
   * These flags and counts are set by isValid and never reset, so a second call starts from the
   * previous call's values.
   */
  private boolean recordsComplete = false;
  private boolean timeRecordFound = false;
  private boolean unitsRecordFound = false;
  private int expectedRecords = 0;
  private int parsedRecords = 0;

  /**
   * Always throws; this reader has no checksum, and parseChecksum behaves the same way.
   */
  @Override
  public final int calculateChecksum(Frame frame)
    throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException("Ultra devices do not have checksum");
  }

  @Override
  public final int parseChecksum(Frame frame) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("Ultra devices do not have checksum");
  }

  @Override
  public final boolean isValid()
  {
    StringBuffer sb = new StringBuffer();
    boolean inHeader = true;
    boolean inDataLog = false;
    int currentRecordNumber = 0;
    int recordsWeEthink = 0;
    int foundRecords = 0;

    // The first 60 bytes are skipped and never inspected.
    for (int i = 60; i < data.length; i++) {
      int m = data[i] & 0xFF;
      // LF is dropped and CR ends a line; every other byte is appended as a char in the range
      // 0-255.
      if ((m == 10) || (m == 13)) {
        if (m == 13) {
          // The count is the second space-separated token of the first comma field. For example,
          // the header P 3,x,"mg/dL" gives 3 records and the unit mg/dL.
          if (inHeader) {
            String header = sb.toString().trim();
            String[] fields = header.split(",");
            String[] numberOfRecords = fields[0].split(" ");

            StreamParser.debug(TAG, fields[0]);
            if (!header.startsWith("P")) {
              StreamParser.error(TAG, "Error: Header record is missing: " + header);
              break;
            }
            // Requires at least two space-separated tokens in the first field.
            if (((numberOfRecords != null ? 1 : 0) & (numberOfRecords.length >= 2 ? 1 : 0)) == 0) {
              StreamParser.error(TAG, "Could not parse the number of records");
              break;
            }
            try {
              recordsWeEthink = Integer.parseInt(numberOfRecords[1]);
              expectedRecords = recordsWeEthink;
            } catch (NumberFormatException e) {
              StreamParser.error(TAG, "Error: NumberFormatException when parsing number of datalog records ");
              break;
            }
            StreamParser.debug(TAG, recordsWeEthink + " records");
            inHeader = false;
            inDataLog = true;
            sb.delete(0, sb.length());
            sb = new StringBuffer();

            // The third field needs two distinct quote characters; a single quote or none fails
            // here.
            if (fields.length < 3 || fields[2].indexOf('"') == fields[2].lastIndexOf('"')) {
              StreamParser.error(TAG, "Error: Unit text is missing: " + header);
              break;
            }
            int start = fields[2].indexOf('"');
            int end = fields[2].lastIndexOf('"');
            String mu = fields[2].substring(start + 1, end).trim();
            StreamParser.debug(TAG, "MU " + mu);
          }
          if (inDataLog) {
            StreamParser.debug(TAG, sb.toString());

            // The header line itself is not a datalog record
            if (currentRecordNumber != 0) {
              String record = sb.toString().trim();
              if (!record.startsWith("P")) {
                StreamParser.error(TAG, "Error: DataLog record is missing: " + record);
                parsedRecords = currentRecordNumber + 1;
                break;
              }
              foundRecords++;
              sb.delete(0, sb.length());
              sb = new StringBuffer();
            }
          }
          if (currentRecordNumber == recordsWeEthink) {
            inDataLog = false;
            sb.delete(0, sb.length());
            sb = new StringBuffer();
          }
          // foundRecords must equal N. A "P" line here means there are extra records, and
          // parsedRecords counts one more than were found.
          if (currentRecordNumber == recordsWeEthink + 1) {
            parsedRecords = foundRecords;
            if (recordsWeEthink != foundRecords) {
              StreamParser.error(TAG, "Error: the number of datalog records " + foundRecords + " is not match number of record in header " + recordsWeEthink);
              break;
            }
            if (sb.toString().startsWith("P")) {
              StreamParser.error(TAG, "More glucose records present!!");
              parsedRecords += 1;
              break;
            }
            // This is set before the "F" check, so a missing time record still leaves
            // recordsComplete true.
            recordsComplete = true;
            if (!sb.toString().startsWith("F")) {
              StreamParser.error(TAG, "Error: Time record is missing: " + sb.toString());
              break;
            }
            timeRecordFound = true;
            sb.delete(0, sb.length());
            sb = new StringBuffer();
          }
          if (currentRecordNumber == recordsWeEthink + 2) {
            if (!sb.toString().startsWith("SU")) {
              StreamParser.error(TAG, "Error: Units record is missing: " + sb.toString());
              break;
            }
            unitsRecordFound = true;
          }
          // Every line end clears the buffer and advances the line number; lines after N+2 are
          // read but not checked.
          sb.delete(0, sb.length());
          currentRecordNumber++;
        }
      } else {
        sb.append((char)m);
      }
    }

    if (!timeRecordFound) {
      StreamParser.error(TAG, "Time record not found");
    }
    if (!recordsComplete) {
      StreamParser.error(TAG, "Number of records expected was " + expectedRecords + ", we did find" + " more / less");
    }
    if (!unitsRecordFound) {
      StreamParser.error(TAG, "Units record not found");
    }
    // All three flags must be set. Each missing one is logged separately above, so one call can
    // log several errors.
    if ((timeRecordFound) && (recordsComplete) && (unitsRecordFound)) {
      return true;
    }
    return false;
  }

  @Override
  public final long getLength() {
    // N records plus the time and units records.
    return expectedRecords + 2;
  }

  @Override
  public final Iterator<FrameReader.Frame> iterator() {
    // hasNext is always false, so iterating yields no frames; remove always throws.
    return new Iterator() {
      @Override
      public boolean hasNext() {
        return false;
      }

      @Override
      public FrameReader.Frame next()
      {
        return null;
      }

      @Override
      public void remove()
      {
        throw new UnsupportedOperationException("Frames not supported for Ultra devices");
      }
    };
  }
}
