/*
 * Builds request messages that carry ids from one counter shared across the process, and decodes
 * one key/value reading from a protobuf-encoded stream.
 */
package com.belsato.vh.utility;

import com.belsato.vh.codec.PairCodec;
import com.belsato.vh.device.model.KeyValue;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ReadingParser implements ProtoReader.ValueReader<KeyValue> {
    private static int lastId = 0;

  public static Message2 newRequest(MessageType2 type) {
    int id = nextId();

    // The counter yields -1 only after it wraps round from Integer.MAX_VALUE, so that value is
    // skipped and the next id is taken.
    if (id == -1) {
      id = nextId();
    }

    Message2 request = new Message2(type);
    request.setId(id);
    return request;
  }

  public static Message2 newRequestWithId(MessageType2 type, int id) {
    // A given id of -1 means the caller wants a fresh id from the counter.
    if (id == -1) {
      id = nextId();
    }

    Message2 request = new Message2(type);
    request.setId(id);
    return request;
  }

  /**
   * @return The next id of a shared, increasing counter.
   */
  private static synchronized int nextId() {
    // Synchronized, so callers on different threads each get a distinct id.
    return ++lastId;
  }

  /**
   * Read a reading from an input stream.
   * @param in The input stream.
   * @return The resulting reading.
   * @throws IOException
   */
  private static KeyValue readReading(ByteArrayInputStream in) throws IOException {
    FieldTag tag;

    KeyValue kv = new KeyValue();
    try {
      // The loop ends only when the reader hits the end of the stream and throws EOFException;
      // field 1 is the key, field 2 the value, and a repeated field overwrites the earlier one.
      while (true) {
        tag = ProtoReader.readTag(in);
        switch (tag.getNumber()) {
          case 1:
            kv.setKey(ProtoReader.readString(in));
            break;
          case 2:
            kv.setValue(ProtoReader.readBytes(in));
            break;
          default:
            ProtoReader.skipField(in, tag);
        }
      }
    } catch (EOFException e) {
      return kv;
    }
  }

  @Override
  public final Object read(ByteArrayInputStream in) throws IOException {
    return readReading(in);
  }

  private PairCodec source;

  public ReadingParser() {
  }

  public ReadingParser(PairCodec source) {
    this.source = source;
  }
}
