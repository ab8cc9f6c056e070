package com.belsato.vh.device.asthmapolis;

/**
 * Carries no data. Only its presence marks a MARKER frame.
 */
public final class Marker {

	public Marker(){
		//Empty ctor
	}
}
