/*
 * Holds the result of a command: raw response bytes, an ActionResult outcome and a free-text
 * description, each set on its own and possibly null.
 */
package com.belsato.vh.device.model;

public class CommandResponse {
    private byte[] response;
    private ActionResult responseType;
    private String description;

    /**
     * Returns the stored array itself rather than a copy, so changes the caller makes show through
     * here.
     */
    public final byte[] getResponse() {
        return response;
    }

    /**
     * Keeps the caller's array as given; later changes to it change this response.
     */
    public final void setResponse(byte[] response) {
        this.response = response;
    }

    public final ActionResult getResponseType() {
        return responseType;
    }

    public final void setResponseType(ActionResult responseType) {
        this.responseType = responseType;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * The response bytes go through Arrays.toString; the description is quoted, so null prints
     * as 'null'.
     */
    public String toString()
    {
        return new StringBuilder("CommandResponse{")
                .append("response=")
                .append(java.util.Arrays.toString(this.response))
                .append(", responseType=")
                .append(this.responseType)
                .append(", description='")
                .append(this.description)
                .append('\'')
                .append('}').toString();
    }
}
