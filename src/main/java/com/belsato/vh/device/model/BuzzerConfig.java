/*
 * Wraps one Boolean flag with three states: true, false, or null when it was never set.
 */
package com.belsato.vh.device.model;

public class BuzzerConfig {
	private Boolean enabled;

	public BuzzerConfig() {
		super();
	}

	public final Boolean getEnabled() {
		return enabled;
	}

	public final void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public String toString() {
		return "BuzzerConfig{" + "enabled=" + enabled + '}';
	}
}
