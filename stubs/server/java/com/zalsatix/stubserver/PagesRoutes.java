// Part of the stand-in for the app's own servers (see BackendServer): browsing endpoints (tile lists, view counts, dynamic manifests, follows, favourites, notification history, picture hits, votes).
package com.zalsatix.stubserver;

final class PagesRoutes {
    private final BackendServer server;

    PagesRoutes(BackendServer server) {
        this.server = server;
    }
}
