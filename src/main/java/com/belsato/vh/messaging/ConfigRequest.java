/*
 * Network task that asks the server for the hub configuration, but builds the request only while
 * ConfigManager reports the hub as not initialized.
 */
package com.belsato.vh.messaging;

import android.content.Context;

import com.belsato.vh.device.model.MessageType2;
import com.belsato.vh.device.model.Message2;
import com.belsato.vh.content.ConfigManager;
import com.belsato.vh.service.NetworkService;
import com.belsato.vh.utility.Logger;
import com.belsato.vh.utility.ReadingParser;

public final class ConfigRequest extends NetworkTask {

    public ConfigRequest(Context context, NetworkService service) {
        super(context, service);
    }

    @Override
    public Message2 createMessage(Context context) {
        // Only request the configuration while the hub is not initialized
        ConfigManager manager = new ConfigManager(context);
        if(manager.isHubInitialized()){
        	Logger.v(tag, "VH configuration is present");
        	// Returns null instead of a message; ConfigManager is checked on every call, so no
        	// request is produced once the hub is initialized.
        	return null;
        }
        
        Logger.i(tag, "Requesting VH configuration...");
        return ReadingParser.newRequest(MessageType2.CONFIG_REQUEST);
    }
}
