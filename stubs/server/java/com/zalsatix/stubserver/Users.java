// Part of the stand-in for the app's own servers (see BackendServer): the users they have signed up,
// with the tokens they issued and the fields each user gave.
package com.zalsatix.stubserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Users {

    public static final class User {
        public final String id;
        public final String appId;
        public final boolean guest;
        public String token;
        /** What the user gave on sign-up and profile edits, by field name. */
        public final JsonObject fields;
        /** The user's coins and credits; null until MoneyRoutes opens them at the app's amounts. */
        public JsonObject balance;

        User(String id, String appId, boolean guest, JsonObject fields) {
            this.id = id;
            this.appId = appId;
            this.guest = guest;
            this.fields = fields;
            this.token = UUID.randomUUID().toString();
        }
    }

    private final Map<String, User> byId = new LinkedHashMap<>();

    void clear() {
        byId.clear();
    }

    public User create(String appId, boolean guest, JsonObject fields) {
        User user = new User("user" + (byId.size() + 1), appId, guest, fields);
        byId.put(user.id, user);
        return user;
    }

    public User get(String id) {
        return byId.get(id);
    }

    public Iterable<User> all() {
        return byId.values();
    }

    /** The user of this app and login id whose token the request carries; else the auth refusal. */
    public User authenticated(BackendServer.Request request, String appId, String loginId) throws BackendServer.ServerError {
        User user = byId.get(loginId);
        if (user == null || !user.appId.equals(appId) || request.token == null || !request.token.equals(user.token)) {
            throw refusal("general");
        }
        return user;
    }

    public static BackendServer.ServerError refusal(String reason) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("reason", reason);
        return new BackendServer.ServerError("AuthenticationException", "Please sign in again.", data);
    }
}
