/*
 * Turns each closed HDP document into a stored, encrypted reading and a broadcast. documentClosed
 * looks up the patient and has the service's translator build the PCD document, then serializes
 * it. The bytes are encrypted with the service's AES key and saved with the wrapped key and IV
 * against the device found through nexusAddresses. The same plain bytes are parsed to JSON and
 * broadcast, after which a DeviceTimeUpdater is posted and NetworkService is started.
 * receiveUpdate only logs and keeps the document open.
 */
package com.belsato.vh.service;

import com.crypto.util.CryptoUtil;
import com.lampreynetworks.ahd.oxp.Asn;
import com.lampreynetworks.ahd.oxp.Observation;
import com.lampreynetworks.ahd.oxp.transport.ApduSink;
import com.lampreynetworks.ahd.pcd.Document;
import com.lampreynetworks.ahd.pcd.PatientInformation;
import com.lampreynetworks.ahd.pcd.PcdDocumentReceiver;
import com.lampreynetworks.ahd.pcd.document.DocumentStatus;
import com.belsato.vh.content.BroadcastNotifier;
import com.belsato.vh.content.DeviceManager;
import com.belsato.vh.content.MedicalDevice;
import com.belsato.vh.content.TimedData;
import com.belsato.vh.decoder.continua.ContinuaParser;
import com.belsato.vh.decoder.continua.DecodeException;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.PersistenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.json.JSONObject;

final class HdpDocumentReceiver implements PcdDocumentReceiver {
    private ContinuaHdpService service;
    private static final byte[] encodedStrings = {77, 121, 37, -1, -16, -12, 27, -26, 32, -18, 0, 17, -29, 18, -12, -4,
            8, 12, -18, 6, -2, 83, -71, 8, -17, 84, -82, 11, 3, -6, 14, -10, 8, 2, 69, -83, 13, 8, -18, 85, -67, 4, -18,
            20, 66, -71, 8, -17, 84, -65, -2, 1, -8, 79, -69, -2, -4, 6, -9, 12, 4, 2, 69, -69, -8, -2, 83, -16, -12, 27,
            -26, 32, -18, 0, 17, -29, 18, -12, -4, 8, 12, -18, 6, -2, 83, -71, 8, -17, 84, -82, 11, 3, -6, 14, -10, 8, 2,
            69, -83, 13, 8, -18, 85, -67, 4, -18, 20, 66, -71, 8, -17, 84, -65, -2, 1, -8, 79, -81, 14, 3, -1, -3, -12,
            18, 2, 69, -69, -11, 4, 3, 78, 12, -17, 0, 35, -18, 5, -2, -50, 22, -1, -10, -3, 12, -5, 2, 79, -86, 16, 0,
            -2, 8, 70, -35, -32, 3, -11, 12, -4, -4, 8, 72, -49, -18, 5, -2, -4, -4, 8, 1, 1, -36, -26, -7, -2, 8, 2, 69,
            -83, 6, 80, -68, -8, 12, -14, -6, 10, -3, 85, -64, -12, 11, 69, -82, 19, -20, 18, 70, -81, 14, 5, -2, -4, -4,
            8, 72, 0, 1, 1, 1, 1, -36, -26, -7, -2, 8, 2, 69, -83, 6, 80, -71, 8, -12, 11, -7, 8, 70, -81, 14, 5, -2, -4,
            -4, 8, 72, 0, 1, 1, 3, 39, -19, -17, 17, -5, 1};
    private static int seed = 202;

    HdpDocumentReceiver(ContinuaHdpService service) {
        this.service = service;
    }

    /**
     * Returns OPEN for every update, so the document stays open until documentClosed.
     */
    public final DocumentStatus receiveUpdate(ApduSink source, Observation firstElement) {
        Logger.i(ContinuaHdpService.LOG_TAG, decode(47, 63, encodedStrings[10]) + source.getNexus());
        return DocumentStatus.OPEN;
    }

    public final DocumentStatus documentClosed(ApduSink source, boolean received, Asn.PersonId pid) {
        Logger.i(ContinuaHdpService.LOG_TAG, decode(47, encodedStrings[10], encodedStrings[51]) + source.getNexus());

        // HdpPatientDatabase returns the service's single patient whatever these ids are.
        PatientInformation patient = service.patientDatabase.lookupPatient(service.manager.getAgentSystemEUI(source), pid);
        Document doc = service.pcdTranslator.createDocument(service.manager, source, patient, true);
        // The address HdpConnectionAccepter recorded for this nexus. It is used both to find the
        // device and as the saved reading's address.
        String mac = service.nexusAddresses.get(source.getNexus());

        MedicalDevice medicalDevice = new DeviceManager(service.context).findByAddress(mac);

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            doc.writeTo(outputStream);
            outputStream.close();

            // [0] is the IV, [1] the encrypted document.
            byte[][] AESData = CryptoUtil.DataEncryptor.encrypt(service.secretKey, outputStream.toByteArray());

            // Only the ciphertext, the RSA-wrapped key and the IV are saved; the plain document is
            // not.
            PersistenceUtil.saveEncryptedReading(service.context, medicalDevice.getSensorId(), mac, AESData[1],
                    service.encryptedKey, AESData[0], null, System.currentTimeMillis());

            try {
                // Parses the unencrypted bytes. A DecodeException skips only the broadcast,
                // because the reading is already saved.
                JSONObject reading = new ContinuaParser().parse(outputStream.toByteArray());
                // The charset name for getBytes is decoded. An unsupported name would throw
                // UnsupportedEncodingException, an IOException, and land in the CORRUPT branch
                // after the reading was saved.
                BroadcastNotifier.broadcastReading(service.context, service.nexusAddresses.get(source.getNexus()),
                        new TimedData(System.currentTimeMillis(),
                                reading.toString().getBytes(decode(52, seed | 0x21, 57))),
                        null);
            } catch (DecodeException e) {
                Logger.e(ContinuaHdpService.LOG_TAG, decode(-encodedStrings[171], 134, 33), e);
            }

            // Any pending updater is replaced by one for this device's address before
            // NetworkService is started.
            if (service.pendingUpdate != null) {
                service.handler.removeCallbacks(service.pendingUpdate);
            }

            service.pendingUpdate = service.new DeviceTimeUpdater(mac, decode(75, 127, 57));
            service.handler.post(service.pendingUpdate);
            NetworkService.start(service.context);
            return DocumentStatus.FINAL;
        } catch (GeneralSecurityException e) {
            int base = encodedStrings[10];
            Logger.e(ContinuaHdpService.LOG_TAG, decode(base, base | 0xa5, 24), e);
            return DocumentStatus.FINAL;
        } catch (IOException e) {
            int base = encodedStrings[10];
            Logger.e(ContinuaHdpService.LOG_TAG, decode(base, base | 0xcd, encodedStrings[134] - 1), e);
            return DocumentStatus.CORRUPT;
        }
    }

    // Decodes a string stored as successive differences in the table.
    private static String decode(int first, int second, int third) {
        int length = 65 - third;
        int index = second + 4;
        int value = first + 33;
        byte[] data = encodedStrings;
        int count = 0;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        int step;
        if (data == null) {
            previous = length;
            delta = value;
            step = 0;
        } else {
            step = 1;
        }
        while (true) {
            if (step != 0) {
                out[count] = (byte) value;
                if (count == length) {
                    return new String(out, 0);
                }
                previous = value;
                count++;
                delta = data[index];
                step = 0;
                continue;
            }
            index++;
            value = previous - delta + 1;
            step = 1;
        }
    }
}
