// Part of the stand-in for the app's own servers (see BackendServer): authentication and profile endpoints (forms, login, sign-up, verification, forgot password, profile page and fields, pictures, country codes, account cancel).
package com.zalsatix.stubserver;

final class AuthRoutes {
    private final BackendServer server;

    AuthRoutes(BackendServer server) {
        this.server = server;
    }
}
