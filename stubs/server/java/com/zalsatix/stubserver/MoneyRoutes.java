// Part of the stand-in for the app's own servers (see BackendServer): balance, purchase, subscription and push endpoints.
package com.zalsatix.stubserver;

final class MoneyRoutes {
    private final BackendServer server;

    MoneyRoutes(BackendServer server) {
        this.server = server;
    }
}
