package com.belsato.vh.codec2;

import android.util.Log;

import com.belsato.vh.codec.PairCodec2;
import com.belsato.vh.device.model.ErrorMessage;
import com.belsato.vh.device.model.ProtocolError;
import com.belsato.vh.protobuf.FieldTag;
import com.belsato.vh.protobuf.ProtoReader;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads an {@link ErrorMessage} from a stream of tagged fields.<br>
 * <br>
 * <P>Also provides console replacements for the Android log methods.</p>
 */
public final class StreamParser implements ProtoReader.ValueReader<ErrorMessage> {
    // Console implementation of the Android log methods.

    private static char levelChars [] = { '?', '?', 'V', 'D', 'I', 'W', 'E', 'A', '!' };

    /**
     * Indexed directly by an Android log priority, so VERBOSE (2) prints 'V' and ERROR (6) prints
     * 'E'. A priority above 8 falls outside levelChars and throws.
     */
    @SuppressWarnings("UnusedReturnValue")
    private static int printLog(int priority, String tag, String msg) {
        System.out.println(levelChars[priority] + "/" + tag + ": " + msg);
        // Always returns 0, whatever was printed.
        return 0;
    }

    public static int verbose(String tag, String msg) {
        return printLog(Log.VERBOSE, tag, msg);
    }
    public static int debug(String tag, String msg) {
        return printLog(Log.DEBUG, tag, msg);
    }
    public static int info(String tag, String msg) {
        return printLog(Log.INFO, tag, msg);
    }
    public static int warn(String tag, String msg) {
        return printLog(Log.WARN, tag, msg);
    }
    public static int warnSecond(String tag, String msg) {
        return printLog(Log.WARN, tag, msg);
    }
    public static int error(String tag, String msg) {
        return printLog(Log.ERROR, tag, msg);
    }
    public static int errorSecond(String tag, String msg) {
        return printLog(Log.ERROR, tag, msg);
    }

    private PairCodec2  decoder;

    public StreamParser() {}

    /**
     * Creates a reader holding the given {@link ResponseType}
     * @param decoder type {@link ResponseType}
     */
    public StreamParser(PairCodec2  decoder) {
        this.decoder = decoder;
    }

    /**
     * Reads tagged fields until the end of the stream.<br>
     * <BR>
     * @param inStream stream to read the message from
     * @return the decoded {@link ErrorMessage}
     * @throws IOException if reading a field fails
     */
    private static ErrorMessage parseCon(ByteArrayInputStream inStream) throws IOException {
        // Fields may arrive in any order or repeat, and a later field 1 or 2 overwrites an earlier
        // one. On an empty stream this returns a message with nothing set.
        ErrorMessage errMsg = new ErrorMessage();
        // The loop ends only on EOFException. An EOF in the middle of a field also ends it quietly
        // and returns whatever was filled in so far.
        for (;;)
            try {
                FieldTag ft= ProtoReader.readTag(inStream);
                switch (ft.getNumber()) {
                    // The varint is cast to int, so only its low 32 bits reach
                    // ProtocolError.fromValue.
                    case 1: errMsg.setErrorType(ProtocolError.fromValue((int) ProtoReader.readVarint(inStream)));
                        break;
                    case 2: errMsg.setDescription(ProtoReader.readString(inStream));
                        break;
                    // Fields with other numbers are skipped so that the reads stay aligned with
                    // the stream.
                    default: ProtoReader.skipField(inStream, ft);
                        break;
                }
            } catch (EOFException ignored) { break; }
        return errMsg;
    }

    /**
     * Implements {@link ProtoReader.ValueReader#read(ByteArrayInputStream)} to read response object
     * @param inStream stream to read from
     * @return the {@link Object} decoded
     * @throws IOException if reading a field fails
     */
    @Override
    public final Object read(ByteArrayInputStream inStream) throws IOException {
        return parseCon(inStream);
    }
}
