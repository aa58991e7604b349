// Part of the stand-in for the app's own servers (see BackendServer): chat and live stream endpoints (banned users, live views and likes, top givers, user stats, emoticons, stream details, shortlinks, Vimeo upload).
package com.zalsatix.stubserver;

final class ChatRoutes {
    private final BackendServer server;

    ChatRoutes(BackendServer server) {
        this.server = server;
    }
}
