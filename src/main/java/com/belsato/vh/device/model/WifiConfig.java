/*
 * Wi-Fi settings for a sensor: the ssid, the security type and the psk string.
 */
package com.belsato.vh.device.model;

public class WifiConfig {
    private String ssid;
    private WifiSecurityType securityType;
    /**
     * Stored in plain form; only toString masks it.
     */
    private String psk;

    public final String getSsid() {
        return ssid;
    }

    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public final WifiSecurityType getSecurityType() {
        return securityType;
    }

    public final void setSecurityType(WifiSecurityType securityType) {
        this.securityType = securityType;
    }

    public final String getPsk() {
        return psk;
    }

    public final void setPsk(String psk) {
        this.psk = psk;
    }

    /**
     * A set psk always prints as ****, so its text never reaches logs through toString. An unset
     * psk prints as 'null', which shows that it is absent without revealing anything.
     */
    public String toString()
    {
        return new StringBuilder("WifiConfig{")
                .append("ssid='")
                .append(this.ssid)
                .append('\'')
                .append(", securityType=")
                .append(this.securityType)
                .append(", psk='")
                .append(this.psk == null ? null : "****")
                .append('\'')
                .append('}').toString();
    }
}
