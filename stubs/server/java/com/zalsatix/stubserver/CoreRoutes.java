// Part of the stand-in for the app's own servers (see BackendServer): start-up and menu tree
// endpoints (PIN, app type, authentication page, guest sign-up, token check, locations, settings,
// menu tree, profile, badges, push registration).
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CoreRoutes {
    private final BackendServer server;
    /** Badges not yet seen, per user: {type, value}. */
    private final Map<String, List<JsonObject>> badges = new LinkedHashMap<>();
    /** Push registrations: device id to {appId, memberId, uniqueId}. */
    final Map<String, JsonObject> devices = new LinkedHashMap<>();

    CoreRoutes(BackendServer server) {
        this.server = server;
        server.cms("GET", "app/id/*", r -> {
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("appId", "");
            for (JsonElement app : server.data().getAsJsonArray("apps")) {
                if (app.getAsJsonObject().get("pin").getAsString().equals(r.segment(2))) {
                    answer.put("appId", app.getAsJsonObject().get("appId").getAsString());
                }
            }
            return answer;
        });
        server.auth("GET", "app_type/*", r -> {
            JsonObject app = app(r.segment(1));
            Map<String, Boolean> type = new LinkedHashMap<>();
            type.put("authentication", server.data().getAsJsonObject("authenticationPages").has(r.segment(1)));
            type.put("profile", true);
            return type;
        });
        server.auth("POST", "pages/authentication_page/*/*", r -> {
            app(r.segment(2));
            JsonObject page = server.data().getAsJsonObject("authenticationPages").getAsJsonObject(r.segment(2));
            return page != null ? page : new JsonObject();
        });
        server.auth("POST", "user_data/signup/*", r -> {
            app(r.segment(2));
            JsonObject fields = r.json();
            Users.User user = server.users().create(r.segment(2), fields.size() == 0, fields);
            return session(user);
        });
        server.auth("POST", "user_data/check/*/*/*", r -> {
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(3));
            if (app(user.appId).has("subscriptionRequired") && !user.fields.has("subscribed")) {
                throw Users.refusal("cancel");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("token", user.token);
            return answer;
        });
        server.cms("GET", "location/list/*", r -> app(r.segment(2)).getAsJsonArray("locations"));
        server.cms("GET", "app/xsettings/*/*/*", r -> {
            member(r.segment(2), r.segment(3));
            return app(r.segment(2)).getAsJsonObject("settings");
        });
        server.cms("GET", "app/allmenudata/*/*/*", r -> {
            Users.User user = member(r.segment(2), r.segment(3));
            JsonObject tree = new JsonObject();
            tree.addProperty("serverUTCtime", BackendServer.serverTime());
            JsonArray members = new JsonArray();
            members.add(profile(user));
            tree.add("member_details", members);
            tree.add("main_menu", server.data().getAsJsonArray("menu"));
            return tree;
        });
        server.auth("GET", "user_data/get/by_name/*/*", r ->
                profile(server.users().authenticated(r, r.segment(3), r.segment(4))));
        server.cms("POST", "app/notification/badges", r -> {
            JsonObject body = r.json();
            JsonArray answer = new JsonArray();
            String memberId = body.get("memberId").getAsString();
            if (server.users().get(memberId) != null) {
                for (JsonObject badge : badges(memberId)) {
                    JsonObject entry = badge.deepCopy();
                    entry.add("memberId", body.get("memberId"));
                    entry.add("appId", body.get("appId"));
                    entry.add("locationId", body.get("locationId"));
                    answer.add(entry);
                }
            }
            return answer;
        });
        server.cms("POST", "app/notification/clearbadge", r -> {
            JsonObject body = r.json();
            badges(body.get("memberId").getAsString()).removeIf(badge ->
                    badge.get("type").equals(body.get("type")) && badge.get("value").equals(body.get("value")));
            return new JsonObject();
        });
        server.cms("POST", "android/register", r -> {
            JsonObject body = r.json();
            String deviceId = body.get("deviceId").getAsString();
            devices.put(deviceId, body);
            JsonObject answer = new JsonObject();
            answer.addProperty("_id", deviceId);
            return answer;
        });
    }

    private JsonObject app(String appId) throws BackendServer.ServerError {
        JsonObject app = server.app(appId);
        if (app == null) {
            throw new BackendServer.ServerError("UnknownException", "No such app.", null);
        }
        return app;
    }

    /** The member of a CMS path; the CMS knows members by id alone. */
    private Users.User member(String appId, String loginId) throws BackendServer.ServerError {
        Users.User user = server.users().get(loginId);
        if (user == null || !user.appId.equals(appId)) {
            throw new BackendServer.ServerError("UnknownException", "No such member.", null);
        }
        return user;
    }

    private List<JsonObject> badges(String memberId) {
        return badges.computeIfAbsent(memberId, id -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement badge : server.data().getAsJsonArray("badges")) {
                list.add(badge.getAsJsonObject());
            }
            return list;
        });
    }

    static JsonObject session(Users.User user) {
        JsonObject answer = new JsonObject();
        answer.addProperty("userId", user.id);
        answer.addProperty("token", user.token);
        return answer;
    }

    /** The profile the app reads: the user's id and the fields they gave. */
    static JsonObject profile(Users.User user) {
        JsonObject profile = user.fields.deepCopy();
        profile.addProperty("id", user.id);
        profile.addProperty("appId", user.appId);
        if (!profile.has("nickName")) {
            profile.addProperty("nickName", user.guest ? "Guest" : "");
        }
        return profile;
    }
}
