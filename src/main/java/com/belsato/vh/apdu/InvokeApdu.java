/*
 * Decodes and encodes an invoke APDU made of an invoke id followed by a payload. The payload opens
 * with a pair of values, and its first value selects which body class parses the rest of the
 * stream. Decoding reads the invoke id, then the pair, then the body, all from one stream in
 * sequence. Encoding writes the two-byte id, the pair's bytes and the body's bytes in that same
 * order.
 */
package com.belsato.vh.apdu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class InvokeApdu implements Encodable {
    TimeUnit2 invokeId;
    InvokePayload payload;

    /**
     * Common base for payload bodies. By default a body prints as its simple class name, so
     * ActionNoArgs prints "ActionNoArgs".
     */
    public static abstract class ApduBody implements Encodable {

        @Override
        public String toString(){
            return getClass().getSimpleName();
        }
    }

    public final static class InvokePayload extends ShortPairApdu implements Encodable {

        ApduBody body = null;

        public InvokePayload(ByteArrayInputStream in) throws IOException {
            // The pair must be read first, because the switch below dispatches on its first value.
            super(in);

            switch(firstValue.value) {
                // Codes 0x100 and 0x101 fall through to the same typed action body.
                case 0x100:
                case 0x101:
                    body = new ActionInvokeTyped(in);
                    break;
                case 0x201:
                    body = new EventReport(in);
                    break;
                case 0x203:
                    body = new HandleAttributeList(in);
                    break;
                case 0x205:
                    body = new ActionNoArgs(in);
                    break;
                case 0x207:
                    body = new ActionInvoke(in);
                    break;
                case 0x300:
                    body = new ErrorWithParam(in);
                    break;
                case 0x400:
                    body = new ErrorApdu(in);
                    break;
                // UnknownMessage reads nothing, so any body bytes for an unmatched code stay
                // unread in the stream.
                default:
                    /* unsupported message types get a placeholder body */
                    body = new UnknownMessage(in);
                    break;
            }
        }

        public InvokePayload(EventReport eventReport) throws IOException {

            if (eventReport instanceof EventReport){
                // 513 is 0x201, the same code that decoding maps to EventReport. The second value
                // is set to the length of the report's encoded bytes.
                firstValue.value = 513;
                secondValue.value = eventReport.toBytes().length;
                body = eventReport;
            }
        }

        /**
         * Writes the header pair before the body, so the output reads back through the decoding
         * constructor in the same order.
         */
        public final byte [] toBytes() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(super.toBytes());
            out.write(body.toBytes());
            return out.toByteArray();
        }
    }

    public InvokeApdu(TimeUnit2 invokeId, InvokePayload payload) throws IOException {
        this.invokeId = invokeId;
        this.payload = payload;
    }

    /**
     * Reads the invoke id before the payload, which matches the order that toBytes writes them.
     */
    public InvokeApdu(ByteArrayInputStream in) throws IOException {
        invokeId = new TimeUnit2(in);
        payload = new InvokePayload(in);
    }



    public final String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("invokeId=").append(invokeId.toString()).append(" ");
        // Prints the body's class name followed by the body's own text, for example "invokeId=...
        // EventReport=...".
        sb.append(payload.body.getClass().getSimpleName()).append("=").append(payload.body);
        return sb.toString();
    }

    public final byte [] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        /* invoke id as a 2-byte big-endian value */
        ByteBuffer buffer = ByteBuffer.wrap(new byte[2]);
        // The cast keeps only the low 16 bits, so 0x1234 is written as the bytes 12 34.
        buffer.putShort((short) invokeId.value);
        out.write(buffer.array());
        out.write(payload.toBytes());
        return out.toByteArray();
    }
}
