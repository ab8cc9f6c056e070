/*
 * Sends the result of a certificate renewal back as a response message, mapping the success flag
 * to a result code and passing the reason as the description. The base default listener handles
 * the outcome, so failures retry through the shared attempt counter.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.CertificateRenewalResponse;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.ResultCode;
import com.belsato.vh.service.NetworkService;

public final class CertificateRenewalTask extends NetworkTask {

    private int requestId;

    private boolean success;

    private String detail;

    @Override
    public final Message2 createMessage(Context context) {
        ResultCode resultCode = success ? ResultCode.SUCCESS : ResultCode.ERROR;
        CertificateRenewalResponse response = new CertificateRenewalResponse();
        response.setType(resultCode);
        response.setDescription(detail);

        Message2 msg = new Message2(MessageType2.CERTIFICATE_RENEWAL_RESPONSE);
        // The response reuses the request's id so the receiver can pair it with the request it
        // answers.
        msg.setId(requestId);
        msg.setCertificateRenewalResponse(response);
        return msg;
    }

    public CertificateRenewalTask(Context context, NetworkService ns, int requestId, boolean success,
            String reason) {
        super(context, ns);

        this.requestId = requestId;
        this.success = success;
        detail = reason;
    }
}
