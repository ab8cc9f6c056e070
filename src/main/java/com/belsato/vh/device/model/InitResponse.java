/*
 * Wraps the single Result value for an initialization step; it is null until setType is called,
 * and toString then prints type=null.
 */
package com.belsato.vh.device.model;

public class InitResponse {

    private Result type;

    public final Result getType() {
        return type;
    }

    public final void setType(Result type) {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("InitResponse{")
                .append("type=")
                .append(this.type)
                .append('}').toString();
    }
}
