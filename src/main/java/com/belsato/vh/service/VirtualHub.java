package com.belsato.vh.service;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The hub software's version and the environment (server) it was set up for.
 */
public final class VirtualHub {

    private static final String VERSION = "1.0";

    private VirtualHub() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Reads the environment properties from the app's files directory: environment.properties
     * for the hub's server, device_environment.properties for the device server. Throws when the
     * file is missing or unreadable.
     */
    public static Properties loadEnvironment(Context context, boolean isDeviceServer) throws IOException {
        File file = new File(context.getFilesDir(),
                isDeviceServer ? "device_environment.properties" : "environment.properties");
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
