/*
 * Acts as a USB driver that identifies a device and downloads its records over a UsbSerialPort.
 * probe stores the connection and device and returns an address built from vendor id, product id
 * and serial number, querying the serial number over the port on older platforms. open fills the
 * commands list and walks it with nextCommand, sending plain steps through transmit and record
 * downloads through executeCommand. Each verified exchange is stored in a RecordBuffer, whose
 * gzipped contents go to the callback. setContext must come before open or onPath, and probe
 * before open, because those fields are read there.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.usb.PathCallback;
import com.belsato.vh.usb.ReadingCallback;
import com.belsato.vh.usb.UsbDriver;
import com.belsato.vh.usb.UsbService;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VerioIQDeviceAdapter implements
	ContextAwareAdapter,
	PathCallback,
	UsbDriver
{
  private static String TAG = VerioIQDeviceAdapter.class.getSimpleName();
  private Context context;
  private RecordBuffer recordBuffer;
  private ArrayList<TimedData> results;
  private UsbDeviceConnection connection;
  private UsbDevice device;

  private String serialNumber = null;
  private String protocol = null;

  /**
   * isCommand routes a step to executeCommand instead of transmit. isOptional makes executeCommand
   * run handshake first and skip the step if it fails.
   */
  final class PendingCommand
  {
    String name;
    boolean isCommand;
    byte[] payload;
    boolean isOptional;

    public PendingCommand(
      String name, 
      byte[] payload, 
      boolean isCommand,
      boolean optional)
    {
      this.name = name;
      this.payload = payload;
      this.isCommand = isCommand;
      this.isOptional = optional;
    }
  }

  /**
   * nextCommand walks this list through commandIndex, and transmit may lower commandIndex so that
   * the same step comes back.
   */
  private ArrayList<PendingCommand> commands = new ArrayList<>();

  public VerioIQDeviceAdapter()
  {
    results = new ArrayList<TimedData>();
  }

  private static final byte[] cipherTable = 
      new byte[]{};

  private static int offsetSeed = 126;
  @Override
  public final String probe(
    UsbDeviceConnection connection,
    UsbDevice device)
  {
    this.connection = connection;
    this.device = device;
    Logger.v(TAG, decodeString(
        cipherTable[171],offsetSeed + 3,cipherTable[101]));
    // The field is reset so a value from an earlier probe is not returned. From Lollipop on, the
    // platform supplies the serial number. Below that, the device is asked over the serial link.
    serialNumber = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      serialNumber = device.getSerialNumber();
    }
    else
    {
      port = new UsbSerialPort(this.connection, this.device);
      // protocol selects the branch of transmit. This value picks the branch that parses a serial
      // number from the reply instead of verifying and storing it.
      protocol = decodeString(
          cipherTable[51],cipherTable[51] | 0xe8,cipherTable[14]);

      try
      {
        if (port.claim())
        {
          port.setBaudRate();

          if (commands != null)
          {
            commands.clear();
          }

          // Starting at -1 makes the first nextCommand return element 0.
          commandIndex = -1;
          commands.add(new PendingCommand(
              decodeString(cipherTable[93]
                  ,360,cipherTable[14]),
                  new byte[] {}, false, false));
          
          currentCommand = nextCommand();

          // currentCommand is assigned before each step because transmit reads it to decide how to
          // parse the reply.
          while (currentCommand != null)
          {
            if (!currentCommand.isCommand)
            {
              transmit(currentCommand.payload);
            }
            else
            {
              executeCommand(currentCommand);
            }

            currentCommand = nextCommand();
          }
          
          // The port is closed only when every step ran without an exception; an IOException or
          // interrupt skips this.
          port.close2();
        }
      }
      catch (IOException ioEx)
      {
        Logger.e(TAG, decodeString(
            cipherTable[93],276,cipherTable[36]) + 
            ioEx.getLocalizedMessage());
      }
      catch (InterruptedException ie)
      {
        Logger.e(TAG, decodeString(
            cipherTable[93],276,cipherTable[36]) + 
            ie.getLocalizedMessage());
      }
    }

    // serialNumber stays null here if the reply was missing or shorter than 13 bytes.
    return UsbService.getAddress(
        device.getVendorId(), device.getProductId(), 
        serialNumber);
  }

  @Override
  public final void release()
  {
    RecordBuffer.clearLastDeviceCommunicated();
  }

  private PendingCommand currentCommand;
  private UsbSerialPort port;
  private int commandIndex = -1;

  private void executeCommand(PendingCommand command) 
      throws IOException, InterruptedException
  {
    if(command.isOptional && !handshake())
    {
      Logger.v(TAG, decodeString(-cipherTable[131]
          ,cipherTable[14],-cipherTable[181])
          + command.name);
      return;
    }

    // The last two of the 9 bytes receive the CRC, so writeCrc16 covers bytes 0..6.
    byte[] request = new byte[9];
    byte[] response = null;

    if (command.name.equals(decodeString(cipherTable[44]
        ,cipherTable[44] | 0x40,cipherTable[101])))
    {
      byte[] scratch = {};
      System.arraycopy(scratch, 0, request, 0, scratch.length);
    }
    else if (command.name.equals(decodeString(cipherTable[80]
        ,204,cipherTable[171])))
    {
      byte[] scratch = {};
      System.arraycopy(scratch, 0, request, 0, scratch.length);
    }

    writeCrc16(request, request.length - 2);

    port.write(request);

    // Byte 4 equal to 6 is taken as acceptance. Bytes 5 and 6 give the record count low byte
    // first, so 0x2C, 0x01 yields 300 records.
    if ((response = port.readStream(100, 150)) != null
        && response[4] == 6)
    {
      int recordCount = ((response[6] & 0xff) << 8) | (response[5] & 0xff);

      Logger.i(TAG, decodeString(cipherTable[57]
          ,cipherTable[57] | 0x128,cipherTable[93]) + recordCount);

      // This index is written into byte 7 of every record request.
      byte serialNumberIndex = 3;

      byte[] request26 = new byte[10];
      int retries = 0;
      for(int i = 0; i < recordCount; ++i)
      {
        Logger.i(TAG, decodeString(cipherTable[157]
            ,cipherTable[157] | 0x16c,cipherTable[19]) + i);

        // The payload must be at most 10 bytes. Bytes 5..7 are then overwritten with the record
        // number and index, and bytes 8..9 with the CRC.
        System.arraycopy(command.payload, 0, request26, 0, command.payload.length);

        // Offset for record number, low byte first
        request26[5] = (byte)i;
        request26[6] = (byte)(i >> 8);
        request26[7] = serialNumberIndex;

        writeCrc16(request26, request26.length - 2);

        // Retry the same record until it is received intact, at most three times
        if (!transmit(request26) && ++retries <= 3)
        {
            Logger.i(TAG, decodeString(cipherTable[142]
                ,cipherTable[142] | 0x178,-cipherTable[147]) + i);
            --i;
        }
        else
        {
            // Reached on success, or on the fourth consecutive failure for one record, which is
            // then skipped. The counter restarts for the next record.
            retries = 0;
        }
      }
    }
  }

  /**
   * Writes the payload and reads once. If nothing arrives, it waits 50 ms and reads again before
   * judging the reply.
   */
  private boolean transmit(byte[] payload) throws IOException, InterruptedException
  {
    port.write(payload);

    byte[] response = null;
    if ((response = port.readStream(100, 25)) == null)
    {
      Thread.sleep(50);

      response = port.readStream(100, 25);
    }

    boolean isValid = false;
    if (protocol.equals(decodeString(cipherTable[142]
        ,cipherTable[175],cipherTable[50])))
    {
      // A missing reply and a reply that fails the frame or CRC check are both handled as a
      // failure here.
      if(response == null || !verifyChecksum(response))
      {
        Logger.d(TAG, decodeString(cipherTable[36]
            ,cipherTable[36] | 0xd0,cipherTable[59]));

        // Revert index back to the last successful command.
        if(currentCommand != null && 
           !currentCommand.name.equals
           (decodeString(cipherTable[44]
               ,cipherTable[44] | 0x40,cipherTable[101])) &&
           !currentCommand.name.equals
           (decodeString(cipherTable[80]
               ,204,cipherTable[171])))
        {
            // Lowering the index makes the next nextCommand return this same step again. The two
            // download steps are excluded because executeCommand retries their records itself.
            --commandIndex;
        }
        isValid = false;
      }
      else
      {
        isValid = true;
        // The request and reply are stored back to back; a 10-byte request and a 20-byte reply
        // give 30 bytes.
        byte[] scratch = new byte[payload.length + response.length];
        System.arraycopy(payload, 0, scratch, 0, payload.length);
        System.arraycopy(response, 0, scratch, payload.length, response.length);
        recordBuffer.storeData(scratch);
      }
    }
    else if (protocol.equals(decodeString(cipherTable[51]
        ,cipherTable[51] | 0xe8,cipherTable[14]))){
      // The 8 bytes at offsets 5..12 become the serial number, so at least 13 bytes are required.
      if (currentCommand.name.equals(decodeString(cipherTable[93]
          ,360,cipherTable[14])) 
      		&& response != null && response.length >= 13)
      {
        byte[] scratch = new byte[8];
        System.arraycopy(response, 5, scratch, 0, scratch.length);
        serialNumber = new String(scratch,
            decodeString(cipherTable[14], cipherTable[14] | 0x63, offsetSeed & 0xB3));
      }
    }

    // The identification branch never sets isValid, so it always returns false, and its callers
    // ignore the result.
    return isValid;
  }

  private static boolean verifyChecksum(byte[] response)
  {
    boolean isValid = false;
    // A frame must start with 0x02 and carry 0x03 just before its two CRC bytes.
    if (response[0] == 0x02 && response[response.length - 3] == 0x03)
    {
      // Every byte except the last two is copied, and writeCrc16 fills those two so that both CRC
      // bytes can be compared with the received ones.
      byte[] scratch = new byte[response.length];
      System.arraycopy(response, 0, scratch, 0, scratch.length - 2);
      writeCrc16(scratch, scratch.length - 2);

      if (response[response.length - 2] != scratch[scratch.length - 2]
          || response[response.length - 1] != scratch[scratch.length - 1])
      {
        Logger.e(TAG, decodeString(cipherTable[44]
            ,offsetSeed << 1,cipherTable[298]));
      }
      else
      {
        isValid = true;
      }
    }
    else
    {
      Logger.e(TAG, decodeString(cipherTable[7]
          ,cipherTable[7] | 0x100,cipherTable[59]));
    }

    return isValid;
  }

  /**
   * Returns true once both writes succeed, even if the final reply is missing or not accepted. It
   * returns false only when the first read yields nothing or an exception occurs.
   */
  private boolean handshake()
  {
    boolean success = false;

    // Challenge
    byte[] challenge = {};
    byte[] response = null;
    try
    {
      port.write(challenge);
      Thread.sleep(50);

      if((response = port.read()) == null)
      {
    	return success;
      }

      byte[] request = new byte[12];
      byte[] scratch = {};
      System.arraycopy(scratch, 0,request, 0, scratch.length);

      // The four answer bytes are taken from reply bytes 5..8 in a different order, each XORed
      // with a fixed mask. Byte 9 is 0x03, which is where verifyChecksum expects the end marker in
      // a 12-byte frame.
      request[5] = (byte)(response[5] ^ 0xED);
      request[6] = (byte)(response[8] ^ 0x55);
      request[7] = (byte)(response[7] ^ 0xCE);
      request[8] = (byte)(response[6] ^ 0xAC);
      request[9] = (byte)0x03;

      writeCrc16(request, request.length - 2);

      // Write response
      port.write(request);
      Thread.sleep(50);

      // Read response
      if ((response = port.read()) != null
          && response[4] == 0x06)
      {
        // As with the other exchanges, the challenge and reply are stored together, but only when
        // byte 4 signals acceptance.
        scratch = new byte[challenge.length + response.length];
        System.arraycopy(challenge, 0, scratch, 0, challenge.length);
        System.arraycopy(response, 0, scratch, challenge.length, response.length);
        recordBuffer.storeData(scratch);
      }

      success = true;
    }
    catch (IOException ioEx)
    {
      Logger.e(TAG, decodeString(cipherTable[93]
          ,276,cipherTable[36]) + ioEx.getLocalizedMessage());
    }
    catch (InterruptedException ie)
    {
      Logger.e(TAG, decodeString(cipherTable[93]
          ,276,cipherTable[36]) + ie.getLocalizedMessage());
    }

    return success;
  }

  // CRC-16/CCITT over the first count bytes, stored little-endian in the last two bytes
  private static void writeCrc16(byte[] request, int count)
  {
    // The computation runs MSB first with start value 0xFFFF and polynomial 0x1021, without
    // reflection.
    int checksum = 0xFFFF;

    boolean pollBitSet = false;
    for (int i = 0; i < count; ++i)
    {
      for (int j = 0; j < 8; ++j)
      {
        boolean isBitSet = ((request[i] >> (7 - j)) & 1) == 1;
        // The bit shifted out of position 15, XORed with the data bit, decides whether the
        // polynomial is applied. Bits above 16 pile up in the int, but only the low 16 are kept.
        pollBitSet = ((checksum >> 15) & 1) == 1;
        checksum <<= 1;
        if (pollBitSet ^ isBitSet)
        {
          checksum ^= 0x1021;
        }
      }
    }

    // ByteBuffer writes big-endian, so index 3 is the low byte and index 2 the high byte. A CRC of
    // 0x29B1 ends the array as 0xB1, 0x29. The target is always the last two bytes, whatever count
    // is.
    byte[] CRCstream = ByteBuffer.allocate(4).putInt(checksum & 0xFFFF).array();

    request[request.length - 2] = CRCstream[3];
    request[request.length - 1] = CRCstream[2];
  }

  /**
   * Pre-increments the index and returns that element, or null once the list is exhausted. With 10
   * commands and commandIndex at 9, it returns null.
   */
  private PendingCommand nextCommand()
  {
    PendingCommand retVal = null;
    if(commandIndex < -1)
    {
        return retVal;
    }

    Logger.i(TAG, decodeString(cipherTable[298]
        ,cipherTable[298] | 0x4f,cipherTable[149]) + commandIndex);
    if (commands.size() > 0 && commandIndex < commands.size() - 1)
    {
      retVal = commands.get(++commandIndex);

      Logger.i(TAG, decodeString(cipherTable[19]
          ,cipherTable[36],cipherTable[149]) + retVal.name +
          decodeString(cipherTable[298]
              ,cipherTable[298] | 0x4f,cipherTable[149]) + commandIndex);
    }

    return retVal;
  }

  @Override
  public final void setContext(Context context)
  {
    this.context = context;
  }

  @Override
  public final void onPath(String path)
  {
    Logger.i(TAG, decodeString(cipherTable[65]
        ,offsetSeed + 11,cipherTable[74]) + path);
    // The buffer is rebuilt for the given path. Paths containing one fixed marker clear every
    // stored record; any other path clears only its own record.
    recordBuffer = new RecordBuffer(context, path, decodeString(cipherTable[157],
		offsetSeed * 2 + 120,-cipherTable[11]), false);
    if (path.contains(decodeString(cipherTable[157]
        ,349,65)))
    {
      recordBuffer.clearAll();
    }
    else
    {
      recordBuffer.clearRecord(path);
    }
  }

  @Override
  public final void open(ReadingCallback callback, String path)
  {
    try
    {
      recordBuffer = new RecordBuffer(context, path, 
          decodeString(cipherTable[157]
          ,offsetSeed * 2 + 120,-cipherTable[11]), false);

      // Stop immediately if the cool-off period has not expired.
      if(recordBuffer.isCoolOffPeriodExpired())
      {
          recordBuffer.accumulating = true;
          port = new UsbSerialPort(connection, device);
          // This protocol makes transmit verify each reply's frame and CRC and store request and
          // reply in recordBuffer.
          protocol = decodeString(cipherTable[142]
              ,cipherTable[175],cipherTable[50]);
          if (port.claim())
          {
            port.setBaudRate();

            if (commands != null)
            {
              commands.clear();
            }

            commandIndex = -1;
            
            // There are ten steps in a fixed order. The first seven and the tenth are plain
            // transmits. The eighth and ninth download records through executeCommand, and the
            // ninth is optional, so it needs a successful handshake.
            commands.add(new PendingCommand(
            		decodeString(cipherTable[93]
            		    ,360,cipherTable[14]),
            			new byte[] {}, false, false));
            commands.add(new PendingCommand(
                decodeString(cipherTable[142]
                    ,cipherTable[142] | 0x151,cipherTable[19]),
                    new byte[] {}, false, false));
            commands.add(new PendingCommand(decodeString(cipherTable[65]
                ,107,cipherTable[74]),
                new byte[] {}, false, false));
            commands.add(new PendingCommand(
                decodeString(cipherTable[44]
                    ,cipherTable[44] | 0xb0,cipherTable[14]),
                    new byte[] {}, false, false));
            commands.add(new PendingCommand(decodeString(cipherTable[101]
                ,292,cipherTable[14]),
                new byte[] {}, false, false));
            commands.add(new PendingCommand(
                decodeString(cipherTable[80]
                    ,cipherTable[80] | 0x140,cipherTable[171]),
                    new byte[] {},false, false));
            commands.add(new PendingCommand(decodeString(cipherTable[157]
                ,228,cipherTable[105]),
                new byte[] {}, false, false));

            commands.add(new PendingCommand(
                decodeString(cipherTable[44],cipherTable[44] | 0x40
                    ,cipherTable[101]), new byte[] {},
                    true, false));
            commands.add(new PendingCommand(decodeString(cipherTable[80]
                ,offsetSeed + 78,cipherTable[171]),
                new byte[] {}, true, true));
            commands.add(new PendingCommand(
                decodeString(cipherTable[80]
                    ,316,cipherTable[105]),
                    new byte[] {}, false, false));

            for (PendingCommand command = nextCommand(); command != null; command = nextCommand())
            {
              if (!command.isCommand)
              {
                transmit(command.payload);
              }
              else
              {
                executeCommand(command);
              }
            }

            byte[] payload;

            // A non-null gzip result is delivered as a single TimedData stamped with the current
            // time. The results list is reused, so it is cleared first.
            if ((payload = recordBuffer.gzipPayload(new byte[] {0, 0, 0, 0})) != null)
            {
              results.clear();
              results.add(new TimedData(System.currentTimeMillis(), payload, null));
              Logger.d(TAG, decodeString(offsetSeed & 0xA0
                  , -cipherTable[47], cipherTable[105]));
              callback.onReadings(results);
            }
            else
            {
              Logger.d(TAG, decodeString(cipherTable[142]
                  ,392,-cipherTable[131]));
              callback.onReadings(null);
            }

            // The record is persisted and the port closed after either callback outcome. The
            // exception paths below skip both steps and report null.
            recordBuffer.persistDeviceRecord();
            port.close2();
          }
          else
          {
            callback.onReadings(null);
          }
      }
      else
      {
          Logger.d(TAG,
        		  decodeString(cipherTable[87], offsetSeed + 46,
        				  - cipherTable[181]));
          callback.onReadings(null);
      }
    }
    catch (IOException ioEx)
    {
      Logger.e(TAG, decodeString(
          cipherTable[93],276,cipherTable[36]) + 
          ioEx.getLocalizedMessage());
      callback.onReadings(null);
    }
    catch (InterruptedException ie)
    {
      Logger.e(TAG, decodeString(
          cipherTable[93],276,cipherTable[36]) + 
          ie.getLocalizedMessage());
      callback.onReadings(null);
    } 
  }

  /**
   * Builds length + 5 bytes. The first byte is 115 - value, so value 0 gives 115. Each following
   * byte is the previous one minus the next table entry, read forward from index 396 - tableIndex.
   * The bytes become chars with a zero high byte.
   */
  private static String decodeString(int length, int tableIndex, int value)
  {
    int outIndex = -1;
    length += 5;
    int readIndex = 396 - tableIndex;
    byte[] table = cipherTable;
    int current = 115 - value;
    byte[] decoded = new byte[length];
    length--;
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null)
    {
      previous = readIndex;
      delta = length;
      emit = false;
    }
    else
    {
      emit = true;
    }

    // Each byte is the previous one minus the next table entry
    while (true)
    {
      if (emit)
      {
        outIndex++;
        decoded[outIndex] = (byte) current;
        if (outIndex == length)
        {
          return new String(decoded, 0);
        }
        previous = current;
        delta = table[readIndex];
        emit = false;
        continue;
      }
      readIndex++;
      current = previous + -delta;
      emit = true;
    }
  }
}
