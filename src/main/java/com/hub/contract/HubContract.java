package com.hub.contract;

import android.content.ContentResolver;
import android.net.Uri;

import com.hub.client.HubClient;

/**
 * URIs of the hub settings tables, under the authority VirtualHubProvider sets.
 */
public final class HubContract {

    public static final class BuzzerSettings {

        public static final class Table {

            public static Uri getBuzzerConfigUri() {
                return Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                        + HubClient.ProviderContract.Authority.getAuthority() + "/buzzerConfig");
            }
        }
    }
}
