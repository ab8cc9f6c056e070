/*
 * Builds fixed-layout request frames for a serial device protocol, writes them to an output stream
 * and reads the replies from an input stream. A request frame holds header 0x51, a command byte,
 * data bytes, end marker 0xA3, and a last byte that setChecksum fills with the 8-bit sum of the
 * bytes before it. sendRequest and sendCustomRequest build a frame and pass it to sendWithRetry,
 * which clears stale input, writes, waits 300 ms and matches the reply in readResponse.
 * sendAndReceive instead collects whatever bytes arrive through readPendingBytes. Both send the
 * frame again when the reply starts 0x51 0x54.
 */
package com.belsato.vh.device.fora;

import com.belsato.vh.codec.BluetoothCodec;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ForaComm
{
  /**
   * Caps the loop in sendWithRetry: `i++ < 2` allows at most two writes of the frame.
   */
  private static int maxRetries = 2;
  public String      deviceName;
  public byte        commandType;
  public byte        subtype;
  public int         timeout;
  public RecordReader listener;

  ForaComm()
  {
  }

  static byte[] sendRequest(OutputStream outputStream, InputStream inputStream)
  {
    byte command = 36;
    // Command 36 with all four data bytes zero; the checksum works out to 81 + 36 - 93 = 24.
    return sendCustomRequest(outputStream, inputStream, command, (byte)0, (byte)0, (byte)0, (byte)0);
  }

  static byte[] sendCustomRequest(OutputStream outputStream, InputStream inputStream, byte command, byte data0, byte data1, byte data2, byte data3)
  {
    byte[] frame;
    frame = new byte[8];
    frame[0] = 81;
    frame[1] = command;
    frame[2] = data0;
    frame[3] = data1;
    frame[4] = data2;
    frame[5] = data3;
    frame[6] = -93;
    frame[7] = 0;
    // frame[7] must still be 0 here, because setChecksum adds every byte, the last one included.
    setChecksum(frame);
    // An 8-byte reply is expected, the same size as the request.
    return sendWithRetry(frame, outputStream, inputStream, 8);
  }

  static byte[] buildFrame(byte command) {
    return buildFrame(command, (short) 0);
  }

  static byte[] buildFrame(byte command, short value) {
      byte[] result = new byte[8];
      result[0] = 0x51;
      result[1] = command;
      // The value is split low byte first: 0x1234 puts 0x34 in result[2] and 0x12 in result[3].
      byte firstByte = (byte) value;
      byte secondByte = (byte) (value >> 8);
      result[2] = firstByte;
      result[3] = secondByte;
      result[4] = 0;
      result[5] = 0;
      result[6] = (byte) 0xa3;
      result[7] = 0;

      setChecksum(result);
      return result;
  }

  /**
   * Gives a 7-byte frame with command 0x71 and byte 2 fixed at 2; the duration follows low byte
   * first, then the end marker and checksum.
   */
  static byte[] buildFrame(short usDuration) {
      byte[] result = new byte[7];
      result[0] = 0x51; // Packet header
      result[1] = 0x71;

      byte firstByte = (byte) usDuration;
      byte secondByte = (byte) (usDuration >> 8);

      result[2] = 2;
      result[3] = firstByte;
      result[4] = secondByte;
      result[5] = (byte) 0xa3;
      result[6] = 0;

      setChecksum(result);
      return result;
  }

  static boolean isResponseTo(byte[] answer, byte command) {
      // Only 8-byte answers can match; any other length returns false without logging.
      if (answer.length == 8) {
          final byte answerId = answer[1];
          final byte endOfCommand = answer[6];
          // Replies end with 0xA5, not the request marker 0xA3.
          if ((answerId == command) && (endOfCommand == (byte) 0xa5)) {
              return true;
          } else {
              Logger.d("ForaComm", "id=" + answerId + ", stop=" + endOfCommand);
          }
      }
      return false;
  }

  static void setChecksum(byte[] array) {
      // Byte addition wraps modulo 256, so a sum of 200 is stored as -56.
      byte checksum = 0;
      for (byte b : array) {
          checksum += b;
      }

      array[array.length - 1] = checksum;
  }

  static byte[] sendWithRetry(byte[] frame, OutputStream outputStream, InputStream inputStream, int responseSize) {
    try
    {
      // Drains leftover input first, so old bytes are not taken as the reply to this frame.
      if(inputStream.available() > 0) {
        final byte[] arrayOfTemp = new byte[inputStream.available()]; 
        final int rd = readFully(inputStream, arrayOfTemp, arrayOfTemp.length);
        Logger.d("ForaComm", "tempArr " + ConversionUtil.bytesToHex(arrayOfTemp) + " rd " + rd);
      }
      
	  int i = 0;

	  while (i++ < maxRetries) {
		outputStream.write(frame);
		// Ensure all bytes are written before reading
		outputStream.flush();
		Thread.sleep(300);
		// For command 80 the frame is written but no reply is read, and null is returned.
		if (frame[1] == 80) {
		  Logger.d("ForaComm", "readDevice: turning off the device");
		  return null;
		}
		byte[] response = readResponse(frame, inputStream, responseSize);

		// "Entering communication" frame: send the command again
		if (!((response != null) && (response[0] == 81) && (response[1] == 84)))
		  return response;
	  }
	  // Reached only when both attempts got the 0x51 0x54 frame back.
	  return null;
    }
    catch (IOException e) {
      Logger.d("ForaComm", "IO Error", e);
      return null;
    } catch (InterruptedException e) {
      Logger.d("ForaComm", "Interrupted exception", e);
      return null;
    }
  }

  static byte[] sendAndReceive(byte[] frame, OutputStream out, InputStream inputStream){
	byte[] result = null;
	
	try {
		boolean shouldRetry = true;
		// The second write happens only if the first reply began 0x51 0x54.
		for (int retryCount = 0; retryCount < 2 && shouldRetry; retryCount++) {
			shouldRetry = false;
			out.write(frame);
			out.flush();
			Logger.d("ForaComm", "sent command: " + ConversionUtil.bytesToHex(frame) + " retry #" + retryCount);
			Thread.sleep(300);
			result = readPendingBytes(inputStream);

			// "Entering communication" frame
			if (result != null && result[0] == 0x51 && result[1] == 0x54) {
				Logger.d("ForaComm", "Sensor entering comm mode: retrying...");
				shouldRetry = true;
			}
		}
	} catch (IOException e) {
		Logger.d("ForaComm", "IO Error", e);
	} catch (InterruptedException e) {
		Logger.d("ForaComm", "Interrupted exception", e);
	}

	// After an exception, returns whatever the last completed read gave, which may be null.
	return result;
  }
  
  /**
   * Reads bytes from the given input stream, waiting a short time for data to become available.
   * 
   * @return The bytes read, or null if no data arrived.
   */
  private static byte[] readPendingBytes(InputStream inputStream) throws IOException, InterruptedException {
	ByteArrayOutputStream outputStream = null;

	Logger.d("ForaComm", "readDevice():before Read byte size ");

	// Reads one byte at a time for as long as waitForBytes, called with 5 and 200, keeps reporting
	// data.
	while(BluetoothCodec.BluetoothReader.waitForBytes(inputStream, 5, 200)) {
		if(outputStream == null){
			Logger.d("ForaComm", " Alloacte ByteArrayOutputStream ");
			outputStream = new ByteArrayOutputStream();
		}

		int readByte = inputStream.read();
		outputStream.write(readByte);
		Logger.v("ForaComm", String.format("<<<<< byte %x", readByte));
	}

	Logger.v("ForaComm", "done reading from sensor");

	if (outputStream != null) {
		return outputStream.toByteArray();
	}
	else {
		return null;
	}
}

  private static byte[] readResponse(byte[] requestFrame, InputStream inputStream, int readSize) throws IOException, InterruptedException {
	  byte[] response = null;
	  ByteArrayOutputStream byteStream = null;
	  final int requestedSize = readSize;

	  Logger.d("ForaComm", "readDevice: requested read size: " + requestedSize);

	  while(BluetoothCodec.BluetoothReader.waitForBytes(inputStream, 5, 200)) {
		// A new buffer is made each pass, so response always holds only the latest chunk.
		response = new byte[readSize];
		int rd = readFully(inputStream, response, readSize);

		// Did we get as many bytes as we were expecting?
		if (requestFrame[0] == response[0] && requestFrame[1] == response[1] && rd == readSize) {
			Logger.d("ForaComm", "Received correct size: " + rd);
			return response;
		}
		else if ((response[0] == 0x51) && (response[1] == 0x54)) {
			Logger.d("ForaComm", "Received \"entering communication mode\"");
		}
		// Response to another command, keep reading
		else if (requestFrame[0] == response[0] && requestFrame[1] != response[1] && rd == readSize) {
			Logger.d("ForaComm", "Received response to another command. Skipping response frame.");
			continue;
		}
		else if (requestFrame[0] == response[0]) {
			Logger.w("ForaComm", "Maybe less bytes read, size: " + rd);
			
			if (byteStream == null) {
				byteStream = new ByteArrayOutputStream();
			}
		}
		if (byteStream != null) {
			// The threshold is a fixed 8 bytes, not readSize.
			if (byteStream.size() < 8) {
				Logger.w("ForaComm", "outputStream: less bytes read: " + rd);
			
				for (int i = 0; i < rd; i++) {
					byteStream.write(response[i]);
				}

				if (byteStream.size() >= 8) {
					Logger.d("ForaComm", "outputStream.size = " + byteStream.size());
					response = byteStream.toByteArray();
					break;
				}
			}
		}
	  }

	  // When data stops, returns the last chunk read, even if it is short or for another command,
	  // or null if nothing arrived.
	  return response;
}

  /**
   * Attempts to read byte count bytes from the given input stream.
   * 
   * @param inputStream
   *        Open input stream.
   * @param buffer
   *        Buffer to read bytes into.
   * @param byteCount
   *        Number of bytes to read.
   * 
   * @return The number of bytes actually read.
   */
  private static int readFully(InputStream inputStream, byte[] buffer, int byteCount) throws IOException {
      int offset = 0;
      int bytesRead;
      do {
          // read returns -1 at end of stream; either that or 0 ends the loop with the count
          // gathered so far.
          bytesRead = inputStream.read(buffer, offset, byteCount-offset);

          if (bytesRead <= 0) {
             Logger.d("ForaComm", "input stream read attempt returned " + bytesRead);
             break;
          }

          Logger.d("ForaComm", String.format("read %d bytes from input stream", bytesRead));
          offset += bytesRead;
      }
      while (offset < byteCount);

      return offset;
  }

  /**
   * Only stores its arguments; none of the static methods read these fields.
   */
  public ForaComm(String device, byte deviceModel, byte connectivityType, int timeInSec, RecordReader forHandler) {
    this.deviceName = device;
    this.commandType = deviceModel;
    this.subtype = connectivityType;
    this.timeout = timeInSec;
    this.listener = forHandler;
  }
}
