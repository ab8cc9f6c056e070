/*
 * Talks to a USB-attached device over a serial-style link at 9600 baud. probe reads an identifying
 * address, and open runs a longer command sequence whose replies are stored in a RecordBuffer and
 * handed to a ReadingCallback as one TimedData. Both methods rebuild the shared commands list,
 * reset commandIndex and walk it with nextCommand, sending each request through transceive with a
 * CRC appended. The mode field, set before each walk, decides whether transceive records replies
 * into link or scans them for the address. setContext must come before onPath or open, since both
 * pass context to RecordBuffer.
 */
package com.belsato.vh.md.pump;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.belsato.vh.content.ContextAwareAdapter;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.usb.PathCallback;
import com.belsato.vh.usb.ReadingCallback;
import com.belsato.vh.usb.UsbDriver;
import com.belsato.vh.usb.UsbService;
import com.belsato.vh.utility.ConversionUtil;
import com.belsato.vh.utility.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@TargetApi(12)
public class UltraMiniDeviceAdapter implements ContextAwareAdapter, PathCallback, UsbDriver
{
	private UsbDeviceConnection connection;
	private Context context;
	/**
	 * Created in onPath or open; in recording mode, transceive appends each request followed by
	 * its reply here.
	 */
	private RecordBuffer link;

	private static final byte[] decodeTable = {};

	private static int seed = 241;

	private static String TAG = UltraMiniDeviceAdapter.class.getSimpleName();

	/**
	 * address is filled by transceive during probe; mode selects how transceive treats each reply.
	 */
	private String address = null, mode = null;

	// Builds a string by accumulating deltas read from decodeTable
	private static String decodeText(int processing, int initialization, int diminishing)
	{
		int value = 119 - initialization;
		int position = 339 - diminishing;
		int i = 0;
		byte[] table = decodeTable;
		// The output holds processing + 5 bytes; after each byte is emitted, the next value is the
		// previous value plus table[position], with position advancing one entry per byte.
		processing += 5;
		byte[] processText = new byte[processing];
		int base = 0;
		int delta = 0;
		boolean emit;

		if (table == null)
		{
			base = position;
			delta = processing;
			emit = false;
		}
		else
		{
			emit = true;
		}

		while (true)
		{
			if (emit)
			{
				position++;
				processText[i++] = (byte) value;
				if (i == processing)
				{
					// The (byte[], int) String constructor with hibyte 0 makes each char from one
					// byte's low 8 bits, with a zero high byte.
					return new String(processText, 0);
				}
				base = value;
				delta = table[position];
				emit = false;
				continue;
			}
			value = base + delta;
			emit = true;
		}
	}

	private ArrayList<Command> commands = new ArrayList<Command>();

	/**
	 * One step of a command walk: the request bytes, whether open runs it as a counted read, and
	 * optional bytes written back after any reply.
	 */
	final class Command
	{
		byte[] request;
		boolean expectsReply;
		byte[] response;
		String name;

		public Command(String name, byte[] request, boolean expectsReply, byte[] response)
		{
			this.name = name;
			this.request = request;
			this.expectsReply = expectsReply;
			this.response = response;
		}
	}

	private int commandIndex = -1;
	private Command current;
	private UsbDevice device;

	private ArrayList<TimedData> responses = new ArrayList<TimedData>();

    private UsbPumpConnection pumpConnection;

	public UltraMiniDeviceAdapter()
	{
	}

	@Override
	public final void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * Walks a two-command list in address mode so transceive can set address, closes the
	 * connection, and returns UsbService's id built from vendor id, product id and address.
	 * address stays null if no reply longer than 20 bytes arrives or an exception is logged.
	 */
	@Override
	public final String probe(UsbDeviceConnection connection, UsbDevice device)
	{
		Logger.e(TAG, decodeText(-decodeTable[34], -decodeTable[102], 326));

		// Reset so an address read from an earlier device is not returned when this probe reads
		// none.
		address = null;
		this.connection = connection;
		this.device = device;

		this.pumpConnection = new UsbPumpConnection(this.connection, this.device);
		mode = decodeText(decodeTable[36], decodeTable[101], seed & 1000);

		if (commands != null) commands.clear();

		// Starting at -1 lets the first nextCommand pre-increment to index 0.
		commandIndex = -1;

		commands.add(new Command(decodeText(decodeTable[36], decodeTable[12], decodeTable[12]), new byte[] {}, false, null));
		commands.add(new Command(decodeText(decodeTable[228], decodeTable[101], decodeTable[101] | 290), new byte[] {}, false, new byte[] {}));

		try
		{
			if (pumpConnection.open())
			{
				pumpConnection.setBaudRate(9600);

				current = nextCommand();

				while (current != null)
				{
					// In probe, commands flagged expectsReply are skipped without being sent.
					if (!current.expectsReply) logCommand(current);

					current = nextCommand();
				}

				pumpConnection.close();
			}
		}
		catch (IOException e)
		{
			Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
		}
		catch (InterruptedException e)
		{
			Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
		}

		return UsbService.getAddress(device.getVendorId(), device.getProductId(), address);
	}

	/**
	 * Only clears RecordBuffer's last-device marker; the connection fields are left as they are.
	 */
	@Override
	public final void release()
	{
		RecordBuffer.clearLastDeviceCommunicated();
	}

	/**
	 * Sends one command through transceive and logs its reply; the reply is not kept.
	 */
	private void logCommand(Command request) throws IOException, InterruptedException
	{
		Logger.i(TAG, decodeText(decodeTable[322], decodeTable[135], seed | 8) + transceive(request.request, request.response));
	}

	/**
	 * Overwrites the request's last two bytes with its CRC in place, sends it, then reads a reply
	 * with readStream(40, 50). A non-null reply is answered with response when one is given, then
	 * either recorded into link or, in address mode, scanned for the address. The reply is
	 * returned as read.
	 */
	private byte[] transceive(byte[] request, byte[] response) throws IOException, InterruptedException
	{
		// The request must hold at least two bytes; the CRC covers everything before the last two.
		appendCrc(request, request.length - 2);
		pumpConnection.sendBytes(request);

		byte[] output = pumpConnection.readStream(40, 50);

		if (output != null)
		{
			if (response != null) pumpConnection.sendBytes(response);

			if (mode.equals(decodeText(decodeTable[80], decodeTable[271], decodeTable[322])))
			{
				// Sized exactly, so array() is the request immediately followed by the reply, with
				// no padding.
				ByteBuffer buffer = ByteBuffer.allocate(request.length + output.length);

				buffer.put(request);
				buffer.put(output);

				link.storeData(buffer.array());
			}
			else if (mode.equals(decodeText(decodeTable[36], decodeTable[101], seed & 1000)))
			{
				// In address mode, only the address-reading command's reply is examined.
				if (current.name.equals(decodeText(decodeTable[228], decodeTable[101], decodeTable[101] | 290)))
				{
					// A length above 20 guarantees that offset 11 plus 9 bytes, ending at index
					// 19, is in range.
					if (output != null && output.length > 20)
					{
						byte[] extract = new byte[9];

						System.arraycopy(output, 11, extract, 0, extract.length);

						Logger.i(TAG, decodeText(decodeTable[31], decodeTable[135], 125) + ConversionUtil.bytesToHex(extract));

						address = new String(extract, decodeText(decodeTable[97], decodeTable[97] | 54, 105));

						Logger.i(TAG, decodeText(decodeTable[211], decodeTable[135], 187) + address);
					}
				}
			}
		}

		return output;
	}

    /**
     * Builds six fixed header bytes, then the current Unix seconds as hex bytes in reversed order,
     * then three trailing slots. For example, a hex string "a1b2c3d4" gives bytes A1 B2 C3 D4,
     * appended as D4 C3 B2 A1, for a total length of 6 + 4 + 3 = 13. Index 10 gets 0x03, and
     * indexes 11 and 12 get the CRC of the first 11 bytes.
     */
    private static byte[] buildPacket()
    {
        List<Byte> refAtr = new ArrayList<Byte>();

        refAtr.add((byte) 0x02);
        refAtr.add((byte) 0x0d);
        refAtr.add((byte) 0x03);
        refAtr.add((byte) 0x05);
        refAtr.add((byte) 0x20);
        refAtr.add((byte) 0x01);

        String hex = Long.toHexString(System.currentTimeMillis() / 1000);
        byte[] nativ = ConversionUtil.hexToBytes(hex);

        List<String> list = Arrays.asList(ConversionUtil.bytesToHexArray(nativ));

        Collections.reverse(list);

        String[] words = list.toArray(new String[list.size()]);
        // This array is used only for its length, which bounds the copy loop.
        byte[] bytes = new byte[words.length];

        for (int i = 0; i < bytes.length; i++) refAtr.add((byte) Integer.parseInt(words[i], 16));

        refAtr.size();

        Byte[] data = refAtr.toArray(new Byte[refAtr.size()]);
        byte[] finalData = new byte[refAtr.size() + 3];

        for (int i = 0; i < data.length; i++) finalData[i] = data[i];

        finalData[finalData.length - 1 - 2] = (byte) 0x03;

        appendCrc(finalData, finalData.length - 2);

        return finalData;
    }

	// CRC-16/CCITT over the first length bytes, written low byte first into the last two bytes
	private static void appendCrc(byte[] bytes, int length)
	{
		int crc = 0xffff;
		int polynomial = 0x1021;

		for (int byteIndex = 0; byteIndex < length; byteIndex++)
		{
			byte current = bytes[byteIndex];

			for (int bitIndex = 0; bitIndex < 8; bitIndex++)
			{
				// Bits are taken most significant first; the mask with & 1 ignores sign-extended
				// bits from the negative byte values.
				boolean bit = ((current >> (7 - bitIndex) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);

				crc <<= 1;
				if (c15 ^ bit) crc ^= polynomial;
			}
		}

		// The shifts let crc grow past 16 bits, but only bit 15 feeds the feedback test, so
		// masking here leaves the true 16-bit value.
		crc &= 0xffff;

		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(crc);

		byte[] crcBytes = buffer.array();

		// putInt is big-endian, so crcBytes[3] is the low byte and [2] the high. For crc 0x29B1,
		// the array ends B1 29. The slots are always the last two, so the CRC covers the whole
		// array only when length equals bytes.length - 2.
		bytes[bytes.length - 1 - 1] = crcBytes[3];
		bytes[bytes.length - 1] = crcBytes[2];
	}

	/**
	 * Pre-increments commandIndex and returns that command, or null once the last one has been
	 * returned. With two commands: -1 gives index 0, 0 gives 1, then 1 < 1 fails and null is
	 * returned. An index below -1 also yields null.
	 */
	private Command nextCommand()
	{
		Command request = null;

		if (commandIndex < -1) return null;

		Logger.i(TAG, decodeText(-decodeTable[102], decodeTable[135], -decodeTable[202]) + commandIndex);

		if (commands.size() > 0 && commandIndex < commands.size() - 1)
		{
			request = commands.get(++commandIndex);

			Logger.i(TAG, decodeText(decodeTable[322], decodeTable[135], decodeTable[97]) + request.name + decodeText(-decodeTable[102], decodeTable[135], -decodeTable[202]) + commandIndex);
		}

		return request;
	}

	/**
	 * Builds link for this path, then clears either every record or only this path's record,
	 * depending on whether the path contains a particular substring.
	 */
	@Override
	public final void onPath(String path)
	{
		link = new RecordBuffer(context, path, decodeText(decodeTable[101], decodeTable[122], decodeTable[122] | 268), false);

		if (path.contains(decodeText(decodeTable[92], decodeTable[207], 283)))
		{
			link.clearAll();
		}
		else
		{
			link.clearRecord(path);
		}

		Logger.i(TAG, decodeText(decodeTable[101], decodeTable[12], seed & 383) + path);
	}

	/**
	 * Proceeds only when link reports its cool-off period has expired. It walks eight commands in
	 * recording mode, passes the gzipPayload result to callback, persists the device record and
	 * closes. If the cool-off is still running, the connection fails to open, or an exception
	 * reaches the outer catch, callback gets null.
	 */
	@Override
	public final void open(ReadingCallback callback, String path)
	{
		try {
			link = new RecordBuffer(context, path, decodeText(decodeTable[101], decodeTable[122], decodeTable[122] | 268), false);
			if (link.isCoolOffPeriodExpired()){
				link.accumulating = false;
				this.pumpConnection = new UsbPumpConnection(this.connection, this.device);
				mode = decodeText(decodeTable[80], decodeTable[271], decodeTable[322]);
				
				if (pumpConnection.open())
				{
					pumpConnection.setBaudRate(9600);
						
						if (commands != null) commands.clear();
						
						commandIndex = -1;
						
						commands.add(new Command(decodeText(decodeTable[36], decodeTable[12], decodeTable[12]), new byte[] {}, false, null));
						commands.add(new Command(decodeText(decodeTable[228], decodeTable[101], decodeTable[101] | 290), new byte[] {}, false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[322], decodeTable[101], 272), new byte[] {}, false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[26], decodeTable[12], 167), new byte[] {}, false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[36], decodeTable[12], 258), new byte[] {}, false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[92], decodeTable[36], decodeTable[36] | 210), new byte[] {}, false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[26], decodeTable[97], decodeTable[97] | 174), buildPacket(), false, new byte[] {}));
						commands.add(new Command(decodeText(decodeTable[36], decodeTable[211], decodeTable[35]), new byte[] {}, true, new byte[] {}));

						current = nextCommand();

						while (current != null)
						{
							if (!current.expectsReply)
							{
								logCommand(current);
							}
							else
							{
								// Failures here are logged and the walk moves to the next command
								// instead of ending open.
								try
								{
									byte[] output = transceive(current.request, current.response);

									if (output != null && output.length > 12)
									{
										// A little-endian 16-bit count from reply bytes 11 and 12:
										// 0x34 at 11 and 0x12 at 12 give 0x1234, which is 4660
										// iterations.
										int count = ((output[12] & 0xff) << 8) | (output[11] & 0xff);

										Logger.i(TAG, decodeText(decodeTable[18], decodeTable[86], 101) + count);

										byte[] noDummyData = new byte[] {};
										byte[] noDummyDataResponse = new byte[] {};

										byte[] dummyData = new byte[] {};
										byte[] dummyDataResponse = new byte[] {};

										// One packet is reused for every index; only the
										// template's length plus bytes 5 to 9 are rewritten each
										// time.
										byte[] packet = new byte[10];

										for (int index = 0; index < count; index++)
										{
											Logger.i(TAG, decodeText(decodeTable[65], decodeTable[70], 277) + index);

											// Even and odd indexes use different templates and
											// write-back bytes. Index 300 (0x012C) sets packet[5]
											// to 0x2C and packet[6] to 0x01, with the CRC in bytes
											// 8 and 9.
											if ((index % 2) == 0)
											{
												System.arraycopy(noDummyData, 0, packet, 0, noDummyData.length);

												packet[5] = (byte) index;
												packet[6] = (byte) (index >> 8);
												packet[7] = (byte) 0x03;

												appendCrc(packet, packet.length - 2);

												transceive(packet, noDummyDataResponse);
											}
											else
											{
												System.arraycopy(dummyData, 0, packet, 0, dummyData.length);

												packet[5] = (byte) index;
												packet[6] = (byte) (index >> 8);
												packet[7] = (byte) 0x03;

												appendCrc(packet, packet.length - 2);

												transceive(packet, dummyDataResponse);
											}
										}
									}
								}
								catch (IOException e)
								{
									Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
								}
								catch (InterruptedException e)
								{
									Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
								}
							}

							current = nextCommand();
						}

						Logger.e(TAG, decodeText(decodeTable[8], decodeTable[8] | 33, seed & 991));

						// A non-null result becomes the only TimedData, stamped with the current
						// time; a null result is reported to callback as null readings.
						byte[] messages = link.gzipPayload(new byte[] {});

						if (messages != null)
						{
							// responses is a shared field, so callback receives the same list
							// object on each call, refilled each time.
							responses.clear();
							responses.add(new TimedData(System.currentTimeMillis(), messages, null));
							
							Logger.d(TAG, decodeText(seed & 40, decodeTable[36], seed & 320));
							
							callback.onReadings(responses);
						}
						else
						{
							Logger.d(TAG, decodeText(decodeTable[80], decodeTable[86], 336));
							
							callback.onReadings(null);
						}
						
						// The device record is persisted only after callback has been given the
						// readings.
						link.persistDeviceRecord();
						
						pumpConnection.close();
				}
				else
				{
					callback.onReadings(null);
				}
		
			}else{
				Logger.d(TAG, decodeText(-decodeTable[85], decodeTable[29] - 1, seed & 936));
				callback.onReadings(null);
			}
		} catch (IOException e) {
			Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
			callback.onReadings(null);
		} catch (InterruptedException e) {
			Logger.e(TAG, decodeText(decodeTable[228], decodeTable[8], 235) + e.getLocalizedMessage());
			callback.onReadings(null);
		}
	}
}
