/*
 * Lets an adapter receive a Context; DeviceAdapterFactory calls setContext after instantiating
 * one.
 */
package com.belsato.vh.content;

import android.content.Context;

public interface ContextAwareAdapter {

	void setContext(Context context);
}
