/*
 * Holds one boxed version number, null until set, and prints it as Version{version=...}, showing
 * null when unset.
 */
package com.belsato.vh.device.model;

public class Version {
    private Integer version;

    public final Integer getVersion() {
        return this.version;
    }

    public final void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "Version{" +
                "version=" + this.version +
                '}';
    }
}
