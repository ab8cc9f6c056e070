package com.belsato.vh.utility;

import android.content.ContentValues;
import android.database.Cursor;

import com.belsato.vh.codec.SingleCodec;
import com.belsato.vh.device.model.InitResponse;
import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.Result;
import com.belsato.vh.device.model.SensorState;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes an InitResponse from a protobuf stream. The static helpers convert between bytes, hex
 * text and stored sensor state.
 */
public final class ConversionUtil implements ProtoReader.ValueReader<InitResponse> {
  /**
   * Multiplier for each byte position, least significant first; only four exist, so at most four
   * bytes are read.
   */
  private static int[] BYTE_WEIGHTS = {1, 256, 256 * 256, 256 * 256 * 256};

  /**
   * Converts the array of bytes starting at the specified starting offset into an integer.
   *
   * @param src The source buffer.
   * @param pos The position to start reading from.
   * @param size The number of bytes to read.
   * @param bigEndian True for network byte order (big-endian), false for little-endian.
   * @return The equivalent integer value.
   */
  public static int bytesToInt(byte[] src, int pos, int size, boolean bigEndian) {
    // Anything beyond four bytes would index past BYTE_WEIGHTS, so the size is capped.
    if (size > 4) {
      size = 4;
    }
    int result = 0;
    int weightIndex = 0;
    int end = pos + size - 1;

    // Big-endian input is weighted from its last byte, little-endian from its first.
    if (bigEndian) {
      for (int i = end; i >= pos; i--) {
        result += BYTE_WEIGHTS[weightIndex++] * (0xff & src[i]);
      }
    } else {
      for (int i = pos; i <= end; i++) {
        result += BYTE_WEIGHTS[weightIndex++] * (0xff & src[i]);
      }
    }
    return result;
  }

  /**
   * Converts the four bytes starting at the specified starting offset into an integer. The
   * bytes are read in little endian order.
   *
   * @param src The source buffer.
   * @param pos The position to start reading from.
   * @return The equivalent integer value.
   */
  public static int bytesToLittleEndianInt(byte[] src, int pos) {
    // Example: {0x01, 0x00, 0x00, 0x00} gives 1. The caller must supply four bytes from pos.
    return (0xff & src[pos]) | ((0xff & src[pos + 1]) << 8) | ((0xff & src[pos + 2]) << 16)
        | ((0xff & src[pos + 3]) << 24);
  }

  public static int bytesToIntInOrder(byte[] data, ByteOrder order) {
    // At least four bytes are required; only the first four are read and the rest are ignored.
    if (data == null || data.length == 0 || data.length < 4) {
      throw new IllegalArgumentException("Argument array cannot be null");
    }
    ByteBuffer buffer = ByteBuffer.wrap(data);
    buffer.order(order);
    return buffer.getInt();
  }

  /**
   * Converts an array of bytes into a string of upper-case 'Hex' values, two characters per
   * byte, for example byte 26 becomes '1A'.
   *
   * @param data An array of bytes to convert those to Hex value.
   * @return A string containing the Hex value.
   */
  public static String bytesToHex(byte[] data) {
    if (data == null || data.length <= 0) {
      return "";
    }

    final char[] hexCode = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
        'E', 'F'};
    StringBuffer sb = new StringBuffer(data.length * 3);
    for (byte d : data) {
      // High nibble, then low: byte 26 (0x1A) gives '1' then 'A'.
      sb.append(hexCode[(d & 0xF0) >>> 4 & 0xF]);
      sb.append(hexCode[(int) d & 0xF]);
    }
    return sb.toString();

  }

  /**
   * Unlike bytesToHex, there is no zero padding: byte 5 becomes "5", not "05". Null input gives an
   * empty array.
   */
  public static String[] bytesToHexArray(byte[] data) {
    if (data == null) {
      data = new byte[0];
    }
    String[] array = new String[data.length];
    for (int i = 0; i < data.length; i++)
      array[i] = Integer.toString(data[i] & 0xFF, 16).toUpperCase();

    return array;
  }

  // Converts string containing 'HEX' value into array of bytes
  public static byte[] hexToBytes(String hexString) {
    // Null or empty input gives null, not an empty array.
    if (hexString == null || hexString.equals("")) {
      Logger.e("ConversionUtil", "hexStringToByteArray: null or empty string: " + hexString);
      return null;
    }
    int length = hexString.length();
    // Odd length gets a leading zero: "ABC" becomes "0ABC", which gives {0x0A, 0xBC}.
    if (length % 2 != 0) {
      Logger.w("ConversionUtil", "hexStringToByteArray: invalid length, Adding extra 0 in the begining: " + hexString);
      hexString = "0" + hexString;
      length = hexString.length();
    }
    Logger.d("ConversionUtil", "hexStringToByteArray: Trying to convert..." + hexString + " Original length:" + length);
    byte[] data = new byte[length / 2];
    for (int i = 0; i < length; i += 2) {
      data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
          + Character.digit(hexString.charAt(i + 1), 16));
    }
    Logger.d("ConversionUtil", "hexStringToByteArray: Now converted to length: " + data.length);
    return data;
  }

  /**
   * Stores entries as a JSON array of single-key objects with hex values, for example
   * [{"k":"1A"}]. A null state leaves values untouched. An entry that fails JSON conversion is
   * dropped and the rest are kept.
   */
  public static void putSensorState(SensorState sensorState, ContentValues values) {
    if (sensorState == null || sensorState.getKeyValues() == null) {
      Logger.d("ConversionUtil", "received empty sensor state, ignoring");
      return;
    }

    List<KeyValue> keyVal = sensorState.getKeyValues();
    JSONArray json = new JSONArray();
    for (KeyValue kv : keyVal) {
      JSONObject kvJson = new JSONObject();
      try {
        kvJson.put(kv.getKey(), bytesToHex(kv.getValue()));
        json.put(kvJson);
      } catch (JSONException e) {
        Logger.w("ConversionUtil", "failed to parse sensor state", e);
      }
    }

    // These column names must match the ones readSensorState looks up.
    values.put("sensorState", json.toString());
    values.put("sensorStateTime", sensorState.getTimestamp());
  }

  /**
   * Reverses putSensorState. Missing columns or empty state text give timestamp 0 and an empty
   * list. The timestamp is taken only when state text is present.
   */
  public static SensorState readSensorState(Cursor cursor) {
    SensorState sensorState = new SensorState();
    sensorState.setTimestamp(0L);
    sensorState.setKeyValues(new ArrayList<KeyValue>());

    int timeIndex = cursor.getColumnIndex("sensorStateTime");
    int keyValueIndex = cursor.getColumnIndex("sensorState");
    if (timeIndex == -1 || keyValueIndex == -1) {
      return sensorState;
    }

    long time = cursor.getLong(timeIndex);
    String state = cursor.getString(keyValueIndex);

    if (state != null && !state.isEmpty()) {
      sensorState.setTimestamp(time);
      // Malformed JSON stops parsing, but entries added before the failure are kept.
      try {
        JSONArray json = new JSONArray(state);
        for (int i = 0; i < json.length(); i++) {
          JSONObject kvJson = json.getJSONObject(i);
          Iterator<String> keys = kvJson.keys();
          while (keys.hasNext()) {
            String key = keys.next();
            String hexValue = kvJson.getString(key);
            KeyValue keyVal = new KeyValue();
            keyVal.setKey(key);
            // An empty hex string yields a null value, because hexToBytes returns null for it.
            keyVal.setValue(hexToBytes(hexValue));
            sensorState.addKeyValue(keyVal);
          }
        }
      } catch (JSONException e) {
        Logger.w("ConversionUtil", "failed to read sensor state", e);
      }
    }

    return sensorState;
  }

  private SingleCodec store;

  /**
   * Read a sensor message from an input stream.
   * @param in The input stream.
   * @return The resulting sensor message.
   * @throws IOException
   */
  private static InitResponse readSensorMessage(ByteArrayInputStream in) throws IOException {
    FieldTag tag;

    InitResponse message = new InitResponse();
    try {
      // Fields are read until the stream runs out; EOF marks the end of the message, not an error.
      // Unknown fields are skipped.
      while (true) {
        tag = ProtoReader.readTag(in);
        switch (tag.getNumber()) {
          case 1:
            // The varint is cast to int before mapping it to a Result.
            message.setType(Result.fromCode((int) ProtoReader.readVarint(in)));
            break;
          default:
            ProtoReader.skipField(in, tag);
        }
      }
    } catch (EOFException e) {
      return message;
    }
  }

  @Override
  public final Object read(ByteArrayInputStream in) throws IOException {
    return readSensorMessage(in);
  }

  public ConversionUtil() {
  }

  public ConversionUtil(SingleCodec store) {
    this.store = store;
  }
}
