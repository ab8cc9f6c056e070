/*
 * Runs as the writer thread of a NetworkService. It waits on the service's pendingMessages queue
 * and sends each ObservationFormatter's sink through the service's client. After a successful
 * send, it files every message other than ACK or NACK in the shared pendingRequests map under the
 * sink's id. A failed send is logged and handed to the formatter's store, if it has one, and the
 * loop goes on to the next message. Log tags and texts are built at run time by decodeString from
 * the byte table at the end.
 */
package com.belsato.vh.service;

import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.utility.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Writer loop: takes queued messages, sends each, and records those that expect a reply.
 */
final class StatusRunnable implements Runnable
{

    @Override
    public final void run()
    {
        while (!Thread.interrupted())
        {
            try
            {
                // The 5 second timeout only bounds each wait; a null result loops again, so the
                // thread ends only on interrupt.
                ObservationFormatter observationFormatter = service.pendingMessages.poll(5L, TimeUnit.SECONDS);
                if (observationFormatter == null)
                {
                    continue;
                }
                byte seed = encoded[18];
                // Every log call here builds its tag from the same arguments, encoded[18] as seed
                // and length, so all of them share one tag.
                String tag = decodeString(seed, seed | 0x65, encoded[18]);
                Logger.d(tag, (new StringBuilder()).append(decodeString(30, 114, encoded[18])).append(observationFormatter.sink.getId()).toString());
                try
                {
                    // The message is recorded only after sendMessage returns, so a send that
                    // throws never leaves an entry in pendingRequests.
                    service.client.sendMessage(observationFormatter.sink);
                    MessageType2 messageType = observationFormatter.sink.getMessageType();
                    // acknowledgements expect no reply, so only other messages are tracked
                    if (messageType != MessageType2.ACK && messageType != MessageType2.NACK)
                    {
                        // The map is locked only for this put, which excludes only code locking
                        // the same object.
                        synchronized (service.pendingRequests)
                        {
                            service.pendingRequests.put(observationFormatter.sink.getId(), observationFormatter);
                        }
                    }
                    continue;
                }
                catch (Exception exception)
                {
                    byte errorSeed = encoded[18];
                    Logger.d(decodeString(errorSeed, errorSeed | 0x65, encoded[18]), String.format(decodeString(39, 49, encoded[18]), observationFormatter.sink.getId()), exception);
                    // A formatter without a store gets no failure callback, and the error is only
                    // logged.
                    if (observationFormatter.store != null)
                    {
                        // Failure code 7 carries the exception message, which may be null.
                        observationFormatter.store.onFailure(NetworkService.SEND_ERROR, exception.getMessage());
                    }
                    continue;
                }
            }
            catch (InterruptedException interruptedException)
            {
                // Catching InterruptedException clears the thread's interrupt flag, so the break
                // below, not the loop check, ends the loop on this path.
                byte seed = encoded[18];
                String tag = decodeString(seed, seed | 0x65, encoded[18]);
                byte messageSeed = encoded[14];
                Logger.v(tag, (new StringBuilder()).append(decodeString(messageSeed, messageSeed + 4, encoded[18])).append(interruptedException).toString());
            }
            // Reached only from the InterruptedException handler, since both paths of the inner
            // try end in continue.
            break;
        }
        // Logged once the loop has ended, after an interrupt seen by either the loop check or the
        // wait.
        byte seed = encoded[18];
        Logger.v(decodeString(seed, seed | 0x65, encoded[18]), decodeString(encoded[9], encoded[104], encoded[18]));
    }

    StatusRunnable(NetworkService networkService)
    {
        service = networkService;
    }

    // Decodes a string from the encoded table.
    private static String decodeString(int length, int index, int seed)
    {
        // The first delta is read at the caller's index plus 5: 4 here, and one more increment
        // before the first read.
        index += 4;
        // The first character is 78 - 4 * seed, and each later one is the previous character minus
        // the next table byte plus 1. A seed of 0 starts at 78, and a following byte of 3 then
        // gives 76.
        int value = 78 - 4 * seed;
        int position = 0;
        // The result always has 14 more characters than the length argument, so a length of 2
        // yields 16.
        length += 14;
        byte[] data = encoded;
        byte[] output = new byte[length];
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null)
        {
            previous = length;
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
                output[position++] = (byte) value;
                index++;
                if (position == length)
                {
                    // This String constructor takes each byte as one character with a zero high
                    // byte, so a negative byte such as -1 becomes character 255.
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

    /**
     * Source of the queue, client and pendingRequests map that run uses; it is set once by the
     * constructor.
     */
    private NetworkService service;

    /**
     * Read only by decodeString. Some entries also serve as seeds, lengths and start indices for
     * other strings, so changing one byte can change several log texts.
     */
    private static final byte encoded[] = {
        6, -119, 65, -52, -22, -14, -2, 9, -2, 8, 
        21, -26, 10, -10, 16, -12, 83, -82, 0, 6, 
        0, 1, 12, 2, 69, -22, -14, -2, 9, -2, 
        8, 21, -26, 10, -10, 16, -12, 83, -86, 23, 
        -17, 84, -72, -4, -5, 16, -12, 1, -2, 6, 
        -3, 16, 2, 69, -22, -14, -2, 9, -2, 8, 
        21, -26, 10, -10, 16, -12, 57, 27, -69, 6, 
        -7, -2, 8, 2, 69, -83, 6, 80, -82, 15, 
        -8, 11, 69, -81, 14, -11, -3, 17, -13, 0, 
        85, -86, 15, -10, 13, 73, -76, -5, 13, 72, 
        -40, -26, 69, -2, -1, -62, -22, -14, -2, 9, 
        -2, 8, 25, -17, -12, -3, 14, 7, -1, -22, 
        -14, -2, 9, -2, 8, 21, -26, 10, -10, 16, 
        -12, 57, 27, -82, 15, -8, 11, -4, -4, 8, 
        72, -81, 14, -11, -3, 17, -13, 0, 85, -86, 
        15, -10, 13, 73, -76, -5, 13, 72, -40, -26, 
        69, -2
    };

}
