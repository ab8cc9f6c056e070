/*
 * Base class that keeps the TypeRegistry handed to it, so subclasses can read it later.
 */
package com.belsato.vh.protobuf;

public abstract class RegistryHolder {
	private TypeRegistry registry;
	
	public final TypeRegistry getRegistry() {
		return this.registry;
	}
	
	public final void register(final TypeRegistry registry) {
		this.registry = registry;
	}
}
