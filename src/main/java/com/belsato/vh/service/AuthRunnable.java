/*
 * Runs a receive loop on the NetworkService's client and stops the service when the loop ends.
 * Each non-null Message2 from receiveMessage is posted to the service's callbackHandler under code
 * 16. A null result triggers an idle check against client.getLatency(). A FrameException is logged
 * and polling resumes, while the idle timeout, end of stream and other I/O errors each pick a
 * reason and leave the loop. After the loop, stopWithReason is called exactly once with that
 * reason.
 */
package com.belsato.vh.service;

import android.os.Message;

import com.belsato.vh.client.FrameException;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.utility.Logger;

import java.io.EOFException;
import java.io.IOException;

final class AuthRunnable implements Runnable
{

    @Override
    public final void run()
    {
        // FAILURE survives only if the thread is interrupted before any timeout or error changes
        // it.
        int reason = NetworkService.FAILURE;
        // Thread.interrupted() also clears the interrupt status, so an interrupt seen here is
        // consumed before stopWithReason runs.
        while (!Thread.interrupted())
        {
            try
            {
                String tag = decodeString(encoded[26], -encoded[17], encoded[14]);
                byte seed = encoded[26];
                Logger.d(tag, decodeString(seed, seed | 0x62, encoded[10]));
                // A null return means nothing arrived on this call; only then is the idle timeout
                // checked.
                Message2 response = service.client.receiveMessage();
                if (response != null)
                {
                    // obtainMessage takes a Message from the Handler's pool and targets that
                    // handler, and the response rides along as obj.
                    Message message = service.callbackHandler.obtainMessage();
                    message.what = 16;
                    message.obj = response;
                    // sendMessage returns false when the handler's queue no longer accepts
                    // messages; the result is only logged and polling goes on either way.
                    boolean sent = service.callbackHandler.sendMessage(message);
                    String sentTag = decodeString(encoded[26], -encoded[17], encoded[14]);
                    byte sentSeed = encoded[14];
                    Logger.v(sentTag, (new StringBuilder()).append(decodeString(sentSeed, sentSeed | 0x1b, -encoded[19])).append(sent).toString());
                    continue;
                }
                // With a last response 30000 ms ago polling continues; at 30001 ms the loop ends
                // with INACTIVE_SESSION.
                long lastResponse = service.client.getLatency();
                // keep polling until no response has arrived for 30 seconds
                if (System.currentTimeMillis() - lastResponse <= 30000L)
                {
                    // Polls again at once; the loop itself adds no delay between receive calls.
                    continue;
                }
                // Idle timeout and end of stream share INACTIVE_SESSION; falling through reaches the
                // break.
                reason = NetworkService.INACTIVE_SESSION;
            }
            catch (EOFException eofException)
            {
                // EOFException is a subclass of IOException, so this catch must stay above the
                // IOException one or end of stream would be reported as READ_ERROR.
                reason = NetworkService.INACTIVE_SESSION;
            }
            catch (IOException ioException)
            {
                // Any other I/O error ends the loop with READ_ERROR.
                Logger.w(decodeString(encoded[26], -encoded[17], encoded[14]), decodeString(encoded[26], 138, encoded[37]), ioException);
                reason = NetworkService.READ_ERROR;
            }
            catch (FrameException frameException)
            {
                String tag = decodeString(encoded[26], -encoded[17], encoded[14]);
                byte seed = encoded[26];
                Logger.e(tag, decodeString(seed, seed | 0x38, encoded[24]), frameException);
                // A bad frame is logged and skipped without touching reason, so the session
                // survives malformed input.
                continue;
            }
            // Reached after an idle timeout, end of stream or an I/O error, all of which have set
            // reason.
            break;
        }
        Logger.d(decodeString(encoded[26], -encoded[17], encoded[14]), decodeString(encoded[26], encoded[50], encoded[37]));
        service.stopWithReason(reason);
    }

    /**
     * Keeps the service so run can reach its client, callbackHandler and stopWithReason.
     */
    AuthRunnable(NetworkService networkService)
    {
        service = networkService;
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int seed, int index, int length)
    {
        // Produces length+14 bytes. The first byte is 102 - seed*24, and each later byte is the
        // previous one minus the table entry starting at index+5, plus 1.
        length += 14;
        int position = 0;
        index += 4;
        int value = 102 - seed * 24;
        byte[] data = encoded;
        byte[] output = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = value;
            delta = index;
            emit = false;
        } else
        {
            emit = true;
        }
        while (true)
        {
            if (emit)
            {
                index++;
                output[position] = (byte) value;
                // Compares before incrementing against the decremented length, so exactly
                // length+14 bytes are written before returning.
                if (position++ == length)
                {
                    // The hibyte constructor builds each char as (0 << 8) | (byte & 0xff), mapping
                    // every byte to one char in 0-255.
                    return new String(output, 0);
                }
                previous = value;
                delta = data[index];
                emit = false;
                continue;
            }
            value = previous - delta + 1;
            emit = true;
        }
    }

    private NetworkService service;

    /**
     * Read by decodeString and also indexed directly by run to form the seed, index and length
     * arguments.
     */
    private static final byte encoded[] = {
        90, 51, 71, -60, -22, -14, -2, 9, -2, 8, 
        26, -18, 5, -2, 0, -12, 83, -86, 23, -17, 
        84, -72, -4, -5, 16, -12, 1, -2, 6, -3, 
        16, 2, -8, -2, -4, 23, -16, 15, 0, 2, 
        69, -83, 6, 80, -66, 3, -10, 1, 11, 2, 
        -1, -7, 76, -71, 8, -12, 11, -7, 8, -12, 
        52, 32, -22, -14, -2, 9, -2, 8, 26, -18, 
        5, -2, 0, -12, 83, -70, -7, -4, 85, -69, 
        -11, 18, -11, 9, 70, -68, -12, 1, 4, -2, 
        83, -22, -14, -2, 9, -2, 8, 25, -17, -12, 
        -3, 14, 7, -1, -22, -14, -2, 9, -2, 8, 
        26, -18, 5, -2, 0, -12, 83, -72, -9, 84, 
        -86, 23, -7, -10, 12, -4, 8, 72, -69, -8, 
        -2, 83, -81, 14, -13, 4, 2, 2, -4, 15, 
        56, 1, 1, -22, -14, -2, 9, -2, 8, 26, 
        -18, 5, -2, 0, -12, 83, -70, -7, -4, 85, 
        -40, -5, 11, -50, 22, -1, -10, -3, 12, -5, 
        2
    };

}
