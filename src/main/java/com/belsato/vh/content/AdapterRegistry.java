/*
 * Keeps one process-wide registry that builds device adapters by class name through
 * DeviceAdapterFactory and caches each one. The command getter and the USB getter share that
 * cache, so both return the same instance for a name. The Context passed to the first getInstance
 * call is the one used for every later creation, and both getters are synchronized on the
 * registry.
 */
package com.belsato.vh.content;

import android.content.Context;

import com.belsato.vh.usb.PathCallback;

import java.util.Hashtable;

/**
 * Registry and cache of adapter instances, keyed by adapter class name
 */
public final class AdapterRegistry {
    private Context context;
    /**
     * One entry per class name holds whatever the factory built, even an object that implements
     * only one of the two interfaces.
     */
    private Hashtable<String, Object> adapterCache;
    private static AdapterRegistry instance;

    private AdapterRegistry(Context context) {
        super();
        this.context = context;
        adapterCache = new Hashtable<String, Object>();
    }

    public static synchronized AdapterRegistry getInstance(Context context) {
        if(instance == null) {
            instance = new AdapterRegistry(context);
        }
        return instance;
    }

    public final synchronized CommandsAdapter getCommandsAdapter(String className) {
        CommandsAdapter toReturn = null;
        if(className == null) {
            return toReturn;
        }

        Object adapter = adapterCache.get(className);
        // A null from the factory is not cached, so the next call for that name tries to create it
        // again.
        if((adapter == null) && ((adapter = DeviceAdapterFactory.create(context).createAdapter(className)) != null)) {
            adapterCache.put(className, adapter);
        }
        if(adapter instanceof CommandsAdapter) {
            toReturn = (CommandsAdapter) adapter;
        }

        return toReturn;
    }

    public final synchronized PathCallback getUsbAdapter(String className) {
        PathCallback toReturn = null;
        if(className == null) {
            return toReturn;
        }

        Object adapter = adapterCache.get(className);
        if((adapter == null) && ((adapter = DeviceAdapterFactory.create(context).createAdapter(className)) != null)) {
            adapterCache.put(className, adapter);
        }
        if(adapter instanceof PathCallback) {
            toReturn = (PathCallback) adapter;
        }

        return toReturn;
    }
}
