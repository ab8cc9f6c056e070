package com.belsato.vh.content;

import android.app.Application;

import com.belsato.vh.host.HubHost;
import com.belsato.vh.service.LoggingService;

import org.robolectric.RuntimeEnvironment;

/**
 * The application as it is after boot: the host has installed the manifest's provider on both its
 * authorities, and the logging service is initialised, as the boot receivers do.
 */
public final class ContentHost {

    private ContentHost() {
    }

    public static Application app() {
        Application app = new HubHost(RuntimeEnvironment.getApplication()).app();
        LoggingService.init(app);
        return app;
    }
}
