// Stand-in for the parent app (outside this project) in the one thing it does for the network
// part: it asks NetworkService to register the hub with the credentials the user entered and the
// servers to use. NetworkService reads that intent's action and extra keys as hidden strings; they
// are taken here at run time from NetworkService's own decode call, with the arguments its
// onStartCommand passes, never written out.
package com.belsato.host.server;

import android.content.Context;
import android.content.Intent;

import com.belsato.vh.service.NetworkService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ParentApp {

    private ParentApp() {
    }

    /** The authenticate intent: appId, authCode, and server ("host:port") as both servers. */
    public static Intent authenticate(Context context, String appId, String authCode, String server) {
        byte[] t = table();
        return new Intent(hidden(203, -t[464], t[7])).setClass(context, NetworkService.class)
                .putExtra(hidden(2373, t[332] + 1, t[7]), appId)
                .putExtra(hidden(1232, t[1739], t[7]), authCode)
                .putExtra(hidden(1082, -t[584], t[7]), server)
                .putExtra(hidden(t[94], t[350], t[7]), server);
    }

    private static byte[] table() {
        try {
            Field f = NetworkService.class.getDeclaredField("lookupTable");
            f.setAccessible(true);
            return (byte[]) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hidden(int a, int b, int c) {
        try {
            Method m = NetworkService.class.getDeclaredMethod("deobfuscateString", int.class, int.class, int.class);
            m.setAccessible(true);
            return (String) m.invoke(null, a, b, c);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
