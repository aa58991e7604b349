// Part of the stand-in for the app's own servers (see BackendServer): browsing endpoints (tile lists, dynamic manifests, follows, pictures, images uploaded from tile pages).
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class PagesRoutes {
    private final BackendServer server;
    /** When the tile lists were last changed, to the second: every tile counts as changed at the (re)start. */
    private final Date listsChanged = new Date(System.currentTimeMillis() / 1000 * 1000);
    /** What each user follows, as "type_id". */
    final Map<String, Set<String>> follows = new LinkedHashMap<>();
    /** Images uploaded from tile pages, oldest first: {the page's jsonPayload, the PNG file}. */
    final List<Object[]> uploads = new ArrayList<>();

    PagesRoutes(BackendServer server) {
        this.server = server;
        // app/event/<app>/<member>/<list>/<since or nothing>: the events changed since that time
        server.cms("GET", "app/event/**", r -> {
            member(r.segment(2), r.segment(3));
            Date since = r.path.size() > 5 ? parse(r.segment(5)) : null;
            List<JsonObject> events = list(r.segment(4));
            if (since != null && !since.before(listsChanged)) {
                events.clear();
            }
            events.sort(Comparator.comparing(tile -> tile.get("activityDate").getAsString()));
            return tiles(r.segment(4), events);
        });
        server.cms("GET", "app/tilist/*/*/*", r -> {
            member(r.segment(2), r.segment(3));
            return tiles(r.segment(4), list(r.segment(4)));
        });
        server.cms("GET", "app/catilist/*/*/*", r -> {
            member(r.segment(2), r.segment(3));
            return tiles(r.segment(4), list(r.segment(4)));
        });
        // app/dynamic/<manifest>/<member>: the manifest of a dynamic square, for that member
        server.cms("GET", "app/dynamic/*/*", r -> {
            if (server.users().get(r.segment(3)) == null) {
                throw new BackendServer.ServerError("UnknownException", "No such member.", null);
            }
            return server.data().getAsJsonObject("dynamicManifests").get(r.segment(2));
        });
        // content/<name>: every picture link of the data files answers the one placeholder picture
        server.cms("GET", "content/*", r -> {
            if (!r.segment(1).matches(".+\\.(png|gif)")) {
                throw new BackendServer.ServerError("UnknownException", "No such picture.", null);
            }
            r.answerHeaders.put("Content-Type", "image/png");
            return Files.readAllBytes(new File(BackendServer.DATA_DIR, "placeholder.png").toPath());
        });
        // app/image/upload: a multipart/form-data body with the parts jsonPayload, isEncoded and file
        server.cms("POST", "app/image/upload", r -> {
            uploads.add(new Object[]{AuthRoutes.part(r.body, "jsonPayload"),
                    AuthRoutes.part(new String(r.raw, StandardCharsets.ISO_8859_1), "file").getBytes(StandardCharsets.ISO_8859_1)});
            return true;
        });
        // counter/follow|unfollow/<app>/<type_id>/<member>, counter/list_follows/<app>/<member>
        server.auth("POST", "counter/follow/*/*/*", r -> {
            following(r, r.segment(4)).add(r.segment(3));
            return null;
        });
        server.auth("POST", "counter/unfollow/*/*/*", r -> {
            following(r, r.segment(4)).remove(r.segment(3));
            return null;
        });
        server.auth("POST", "counter/list_follows/*/*", r -> new ArrayList<>(following(r, r.segment(3))));
    }

    private Set<String> following(BackendServer.Request r, String memberId) throws BackendServer.ServerError {
        Users.User user = server.users().authenticated(r, r.segment(2), memberId);
        return follows.computeIfAbsent(user.id, id -> new LinkedHashSet<>());
    }

    /** A copy of the tiles of a list in the data file. */
    private List<JsonObject> list(String listId) throws BackendServer.ServerError {
        JsonArray list = server.data().getAsJsonObject("tileLists").getAsJsonArray(listId);
        if (list == null) {
            throw new BackendServer.ServerError("UnknownException", "No such list.", null);
        }
        List<JsonObject> tiles = new ArrayList<>();
        for (JsonElement tile : list) {
            tiles.add(tile.getAsJsonObject().deepCopy());
        }
        return tiles;
    }

    /** A Tiles answer, stamped with the server time that the next delta request starts from. */
    private static JsonObject tiles(String listId, List<JsonObject> tilesList) {
        JsonObject tiles = new JsonObject();
        tiles.addProperty("_id", listId);
        JsonArray array = new JsonArray();
        tilesList.forEach(array::add);
        tiles.add("tilesList", array);
        tiles.add("deactivatedTiles", new JsonArray());
        tiles.addProperty("serverUTCtime", BackendServer.serverTime());
        return tiles;
    }

    private static Date parse(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    private Users.User member(String appId, String loginId) throws BackendServer.ServerError {
        Users.User user = server.users().get(loginId);
        if (user == null || !user.appId.equals(appId)) {
            throw new BackendServer.ServerError("UnknownException", "No such member.", null);
        }
        return user;
    }
}
