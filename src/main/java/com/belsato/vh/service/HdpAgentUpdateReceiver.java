/*
 * Passes Manager session callbacks on to the app. State changes become connection broadcasts keyed
 * by the bonded device address, data-flow requests get 0, and observation batches are logged,
 * formatted and handed on. notifyStateChange and receiveObservation both end by forwarding to the
 * shared service's pcdTranslator, so the translator sees the same transitions and data as this
 * receiver. Log texts come from the difference-coded byte table, which decode expands on every
 * call. The three decode arguments set the starting character, the table offset and the length.
 */
package com.belsato.vh.service;

import com.lampreynetworks.ahd.oxp.AgentUpdateReceiver;
import com.lampreynetworks.ahd.oxp.DimObject;
import com.lampreynetworks.ahd.oxp.IEEENomenclature;
import com.lampreynetworks.ahd.oxp.MetricData;
import com.lampreynetworks.ahd.oxp.MetricDescriptor;
import com.lampreynetworks.ahd.oxp.Nomenclature;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.manager.State;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.utility.Logger;

import java.util.Iterator;

/**
 * Receives Manager session events. It broadcasts connection state, then always forwards to the PCD
 * translator.
 */
final class HdpAgentUpdateReceiver implements AgentUpdateReceiver {
    /**
     * The owning service, set once in the constructor and read for its context and pcdTranslator
     * on each callback.
     */
    private ContinuaHdpService service;
    /**
     * Entries are also read directly as decode arguments, such as entries 16, 20 and 110, so
     * changing any byte can change several messages at once.
     */
    private static final byte[] encodedStrings = {31, -51, 45, -74, 31, -8, 9, 49, -86, 23, -12, -5, 2, 84, -83, 6, 80,
            -68, -8, 14, 0, -9, 8, 70, -64, 66, -82, 17, 3, -12, 1, 10, -12, 69, 15, -32, -42, 1, -2, -7, 15, -4, 8, 72,
            -83, 13, 8, -18, 85, -79, -1, 4, 13, -1, -13, 1, 70, -64, -12, 11, 69, -71, 8, -17, 84, -71, 8, -12, 11, -7,
            8, 70, -64, -12, 11, 69, -72, -9, 84, -64, -12, 79, -84, 6, 13, 4, -18, 16, 70, -78, 10, 71, -83, 13, 4, 70,
            -78, 14, -7, 6, 3, -16, 85, -86, 15, -10, 13, 73, -66, -8, 12, -17, 1, 84, -71, 8, -17, 84, -79, 12, -12, 0,
            5, 2, 79, -72, 6, 69, -83, 6, 80, 0, -16, 14, 7, -1, 70, -71, 8, -17, 84, -66, -11, 2, 1, 10, 3, -16, 16, 2,
            3, -5, 7, 0, 18, -82, 0, 20, -18, 16, 70, -71, 8, -17, 84, -66, -4, 8, -12, 8, 3, 2, 69, -69, -11, 4, 3, 78,
            -18, -16, 15, -12, -3, 22, -18, 12, -5, 2, 79, 0, -16, 14, 7, -1, 70, -71, 8, -17, 84, -67, -4, -9, 17, -11,
            2, 1, 10, 3, -16, 16, 2, -64, -12, 11, 69, -71, 8, -17, 84, -64, -18, 1, 3, 10, 8, -18, 2, 16, -13, 84, -78,
            10, 71, -83, -4, 10, 12, 44, 16, -17, 1, 11, -4, 8, 72, -78, 14, -16, 15, -12, -3, 22, -18, 12, -5, 2, 79,
            -83, 6, 80, -79, 14, 0, 69, -83, 3, 18, -12, -4, 8, 12, -18, 16, -12};
    /**
     * Read only as a source of decode arguments in receiveObservation. Nothing in this class
     * assigns it.
     */
    private static int seed = 109;

    HdpAgentUpdateReceiver(ContinuaHdpService service) {
        this.service = service;
    }

    /**
     * oldState and newState must be non-null, since toString and equals are called on both before
     * any branch.
     */
    public final void notifyStateChange(ApduSink source, State oldState, State newState) {
        // Entry 16 is 80, so the separator comes from decode(80, 123, entry 20), because 80 | 0x2b
        // is 123.
        int base = encodedStrings[16];
        Logger.i(ContinuaHdpService.LOG_TAG, decode(62, 145, 25) + oldState.toString()
                + decode(base, base | 0x2b, encodedStrings[20]) + newState.toString());
        // A drop out of OPERATING is checked first, so the else branch only fires when entering
        // OPERATING from another state.
        if (oldState.equals(State.OPERATING)
                && (newState.equals(State.UNASSOCIATED) || newState.equals(State.DISCONNECTED))) {
            Logger.i(ContinuaHdpService.LOG_TAG, decode(encodedStrings[110], 184, encodedStrings[157] - 1));
            // Code 2 marks a session that left OPERATING. The address is null if no bonded device
            // matches.
            BroadcastNotifier.broadcastConnectionState(service.context,
                    ContinuaHdpService.findBondedAddress(source.getNexus()), BroadcastNotifier.DISCONNECTED);
        } else if (newState.equals(State.OPERATING)) {
            int first = encodedStrings[110];
            Logger.i(ContinuaHdpService.LOG_TAG, decode(first, first | 0x72, encodedStrings[87]));
            // Code 1 marks a session that reached OPERATING.
            BroadcastNotifier.broadcastConnectionState(service.context,
                    ContinuaHdpService.findBondedAddress(source.getNexus()), BroadcastNotifier.CONNECTED);
        }

        // Forwarded for every transition, including those that broadcast nothing.
        service.pcdTranslator.notifyStateChange(source, oldState, newState);
    }

    /**
     * descriptor and its object to be handled must be non-null, since the OID type is read before
     * the comparison.
     */
    public final int connectDataFlow(ApduSink source, MetricDescriptor descriptor) {
        // Scanner configurations are only logged. Every data flow gets 0 back.
        if (descriptor.getObjectToBeHandled().getOIdType() == Nomenclature.MDC_MOC_SCAN_CFG_EPI
                || descriptor.getObjectToBeHandled().getOIdType() == Nomenclature.MDC_MOC_SCAN_CFG_PERI) {
            // Entry 50 supplies the offset, and that entry masked with 0x32 supplies the length
            // argument.
            int first = encodedStrings[28];
            int second = encodedStrings[50];
            Logger.i(ContinuaHdpService.LOG_TAG, decode(first, second, second & 0x32));
        }

        return 0;
    }

    public final int receiveObservation(ApduSink source, MetricData data) {
        // Observations are numbered from 1 within this MetricData.
        int count = 1;
        // Logs the whole batch once, before the loop over its observations.
        ContinuaHdpService.logMetricData(data);
        for (Iterator iterator = data.iterator(); iterator.hasNext(); ) {
            Observation observation = (Observation) iterator.next();
            DimObject<?> updatedObject = observation.getUpdatedObject();
            // The description is assembled but never logged.
            StringBuilder builder = new StringBuilder();
            // With seed 109, seed & 0xb3 gives 33 and 33 | 0x8c gives 173, so the first piece is
            // decode(33, 173, entry 22).
            int first = seed & 0xb3;
            builder.append(decode(first, first | 0x8c, encodedStrings[22])).append(count++)
                    .append(decode(encodedStrings[16], seed, encodedStrings[59]))
                    .append(observation.getPersonId())
                    .append(decode(encodedStrings[16], -encodedStrings[199], 39))
                    .append(IEEENomenclature.lookupCode(Nomenclature.MDC_PART_OBJ, updatedObject.getOIdType()))
                    .append(decode(encodedStrings[16], 52, encodedStrings[110]))
                    .append(updatedObject.getHandle())
                    .append(decode(encodedStrings[16], 206, encodedStrings[9] + 1));
            // Called once per observation, after that observation's description text is built.
            ObservationFormatter.format(observation);

            if (updatedObject.getOIdType() == Nomenclature.MDC_MOC_VMS_MDS_SIMP
                    || updatedObject.getOIdType() == Nomenclature.MDC_MOC_VMO_METRIC_ENUM
                    || updatedObject.getOIdType() == Nomenclature.MDC_MOC_VMO_METRIC_NU
                    || updatedObject.getOIdType() == Nomenclature.MDC_MOC_VMO_METRIC_SA_RT) {

            }
        }

        // Entry 20 is 0, so base | 0xe9 is 233 and 233 & 0x37 is 33. The call becomes decode(0,
        // 233, 33): 37 characters, with deltas read from offset 238 upward.
        int base = encodedStrings[20];
        int first = base | 0xe9;
        Logger.v(ContinuaHdpService.LOG_TAG, decode(base, first, first & 0x37));

        // The translator's result becomes this callback's result.
        return service.pcdTranslator.receiveObservation(source, data);
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int first, int second, int third) {
        // The output has third + 4 characters, so third 10 gives 14. It starts at 112 - first and
        // reads from second + 5 upward.
        int length = third + 4;
        int count = 0;
        byte[] data = encodedStrings;
        int index = second + 4;
        int value = 112 - first;
        byte[] out = new byte[length];
        // Becomes the last write position, and the loop returns right after filling it. With third
        // at -4 the array is empty and the first write throws; below -4 the allocation itself
        // throws.
        length--;
        int previous = 0;
        int delta = 0;
        int step;
        // data is the static final table and is never null here, so the loop always begins with a
        // write of the starting value.
        if (data == null) {
            previous = value;
            delta = index;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                index++;
                // The cast keeps the low 8 bits. new String(out, 0) then uses each byte as a
                // character's low byte, with a high byte of 0.
                out[count] = (byte) value;
                if (count == length) {
                    return new String(out, 0);
                }
                previous = value;
                count++;
                // Reading past the table's end throws ArrayIndexOutOfBoundsException, so second +
                // 4 + length must stay within the table.
                delta = data[index];
                step = 0;
                continue;
            }
            // Each step subtracts the delta and adds 1.
            value = previous - delta + 1;
            step = 1;
        }
    }
}
