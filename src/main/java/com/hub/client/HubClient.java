package com.hub.client;

/**
 * The provider's authority as the hub's clients see it. VirtualHubProvider sets it in onCreate.
 */
public final class HubClient {

    public static final class ProviderContract {

        public static final class Authority {

            /**
             * Null until setAuthority is called.
             */
            private static String authority;

            public static String getAuthority() {
                return authority;
            }

            public static void setAuthority(String contentAuthority) {
                authority = contentAuthority;
            }
        }
    }
}
