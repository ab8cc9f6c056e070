/*
 * Creates adapter instances from class names by reflection and hands the factory's Context to
 * those that implement ContextAwareAdapter.
 */
package com.belsato.vh.content;

import android.content.Context;

import com.belsato.vh.utility.Logger;

public final class DeviceAdapterFactory {

	private Context context;
	
	/**
	 * The factory is obtained only through this method, which stores the context that each created
	 * adapter receives.
	 */
	public static DeviceAdapterFactory create(Context context){
		DeviceAdapterFactory factory = new DeviceAdapterFactory();
		factory.context = context;
	
		return factory;
	}
	
	/**
	 * The class needs an accessible no-argument constructor. Any failure, such as an unknown class
	 * name, is logged and returns null, so callers must check for null.
	 */
	public final Object createAdapter(String adapterClassName){
		Object clazz = null;
		
		try {
			clazz = Class.forName(adapterClassName).newInstance();
			if(clazz instanceof ContextAwareAdapter){
				((ContextAwareAdapter) clazz).setContext(context);
			}
		} catch (Exception e) {
			
			Logger.e("DeviceAdapterFactory", "Error instantiating adapter class: "+adapterClassName, e);
			return null;
		}
		
		return clazz;
	}
}
