/*
 * Holds the name, version and version code of an Android package as plain strings, with getters,
 * setters and a toString for logging. No field is checked or given a default, so any of them stays
 * null until its setter is called.
 */
package com.belsato.vh.device.model;

public class AndroidPackage {
    private String name;
    private String version;
    private String versionCode;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public final String getVersionCode() {
        return versionCode;
    }

    public final void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    /**
     * A null field prints as the text null inside the quotes, for example name='null'.
     */
    public String toString()
    {
        return new StringBuilder("AndroidPackage{")
                .append("name='")
                .append(this.name)
                .append('\'')
                .append(", version='")
                .append(this.version)
                .append('\'')
                .append(", versionCode='")
                .append(this.versionCode)
                .append('\'')
                .append('}').toString();
    }
}
