/*
 * Holds one random UUID, created when this enum with no constants loads.
 */
package com.renvivel.ycf.kernelctrl;

import java.util.UUID;

public enum Camera {
	;

	public static final UUID instanceId = UUID.randomUUID();
}
