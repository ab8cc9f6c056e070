/*
 * Reads from input streams with waits. Each helper asks Poller.waitUntil, given a PacketStream
 * over the stream and pollIntervalMillis as the poll interval, whether data arrives before a
 * timeout. readAvailable repeats the wait and the read until it has the requested count, the wait
 * fails or the stream ends. readExactly turns a short count into an IOException.
 */
package com.belsato.vitalograph.protocol;

import com.util.polling.Poller;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class StreamUtils {

    /**
     * 3000 ms; used by isAvailable and by each wait inside readAvailable.
     */
    private static long defaultTimeoutMillis = TimeUnit.SECONDS.toMillis(3);
    /**
     * 100 ms; public so that packet code can base its own timeout on it.
     */
    public static final long pollIntervalMillis = TimeUnit.MILLISECONDS.toMillis(100);

    /**
     * Same wait as isAvailable, but with the caller's timeout instead of the 3 s default.
     */
    public static boolean isAvailableWithin(
            InputStream inputStream, long timeoutMillis) throws IOException {

        return Poller.waitUntil(
                timeoutMillis, new PacketStream(inputStream),
                pollIntervalMillis);
    }

    public static boolean isAvailable(InputStream inputStream) throws IOException {

        return Poller.waitUntil(
                defaultTimeoutMillis, new PacketStream(inputStream),
                pollIntervalMillis);
    }

    /**
     * Fills bytes from position onward and returns how many bytes arrived, which can be fewer than
     * lengthToRead. Each pass waits up to the default 3 s for data, so a stalled stream ends the
     * loop after one timeout, and a read of -1 ends it at end of stream.
     */
    public static int readAvailable(
            InputStream inputStream, byte[] bytes, int position, int lengthToRead)
            throws IOException {

        if (inputStream == null) {
            throw new IllegalArgumentException("Input stream can't be null");
        }
        if (bytes == null) {
            throw new IllegalArgumentException("Output byte array can't be null");
        }
        // position + lengthToRead must fit the array; for example, position 4 with length 2 needs
        // at least 6 bytes.
        if ((position + lengthToRead) > bytes.length) {
            throw new IllegalArgumentException("Offset + length > bytes.length");
        }

        int totalLengthRead = 0;
        while ((totalLengthRead < lengthToRead)
                && Poller.waitUntil(
                        defaultTimeoutMillis, new PacketStream(inputStream),
                        pollIntervalMillis)) {

            // Asks only for the bytes still missing, written at the offset after those already
            // read.
            int lengthRead =
                    inputStream.read(bytes, position + totalLengthRead, lengthToRead - totalLengthRead);
            if (lengthRead == -1) {
                break;
            }

            totalLengthRead += lengthRead;
        }

        return totalLengthRead;
    }

    /**
     * Throws IOException unless exactly lengthToRead bytes arrived; any bytes that did arrive stay
     * in the array.
     */
    public static int readExactly(
            InputStream inputStream, byte[] bytes, int position, int lengthToRead)
            throws IOException {

        int lengthRead = readAvailable(inputStream, bytes, position, lengthToRead);

        if (lengthRead != lengthToRead) {
            throw new IOException("Expected to read "
                    + lengthToRead
                    + " bytes, received only "
                    + lengthRead
                    + " bytes before the timeout or the end of stream reached");
        }

        return lengthRead;
    }
}
