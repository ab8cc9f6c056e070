/*
 * Wraps a VersionSupport value saying whether a version is supported; it is null until set, and
 * toString then prints type=null.
 */
package com.belsato.vh.device.model;

public class VersionResponse {

    private VersionSupport type;

    public final VersionSupport getType() {
        return type;
    }

    public final void setType(VersionSupport type) {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
                .append("VersionResponse{")
                .append("type=")
                .append(this.type)
                .append('}').toString();
    }
}
