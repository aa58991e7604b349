// Part of the stand-in for the app's own servers (see BackendServer): chat and live stream endpoints (banned users, the live stream node, view hits and live views, likes, votes, top givers, emoticon gifts paid in coins, in-app stream details, shortlinks, Vimeo upload ticket, link and completion, saved videos).
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatRoutes {
    /** A viewer counts as watching live while their last live hit is this recent. */
    private static final long LIVE_WINDOW_MS = 30000;

    private final BackendServer server;
    private final JsonObject data;
    /** Hits per tracked object and event, e.g. "livestream_stream-main/view_count", and asks for a video's vote count ("stream-main/votes_count") or an object's likes ("livestream_stream-main/get_likes"); per object, each viewer's last live hit in ms. */
    private final Map<String, Integer> hits = new LinkedHashMap<>();
    private final Map<String, Map<String, Long>> liveHits = new LinkedHashMap<>();
    private final Map<String, Set<String>> likes = new LinkedHashMap<>();
    private final Map<String, Integer> votes = new LinkedHashMap<>();
    /** Per stream, the coins each user gave in gifts. */
    private final Map<String, Map<String, Integer>> given = new LinkedHashMap<>();
    /** Vimeo upload tickets: the size announced and the bytes received. */
    private final Map<String, Long> ticketSizes = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new LinkedHashMap<>();
    /** Videos the app saved: {data, videoId}. */
    private final List<JsonObject> videos = new ArrayList<>();

    ChatRoutes(BackendServer server) {
        this.server = server;
        this.data = server.data().getAsJsonObject("chat");
        server.cms("POST", "pubnub/getbanned", r -> {
            JsonObject body = r.json();
            JsonObject info = new JsonObject();
            info.addProperty("status", "allowed");
            for (JsonElement ban : data.getAsJsonArray("bans")) {
                JsonObject b = ban.getAsJsonObject();
                if (b.get("channel").equals(body.get("channelName")) && b.get("nickName").equals(body.get("uuid"))) {
                    info.addProperty("status", "banned");
                    info.add("bannedType", b.get("bannedType"));
                }
            }
            JsonArray answer = new JsonArray();
            answer.add(info);
            return answer;
        });
        server.cms("GET", "app/livestream/*/*/*", r -> {
            JsonObject stream = stream(r.segment(4)).deepCopy();
            stream.addProperty("serverUTCtime", BackendServer.serverTime());
            return stream;
        });
        server.cms("GET", "app/livestreaming/*", r -> data.getAsJsonObject("inAppStreaming").get(r.segment(2)));
        server.cms("GET", "app/member/profileimage/*", r -> {
            JsonObject profile = CoreRoutes.profile(server.users().get(r.segment(3)));
            JsonObject answer = new JsonObject();
            answer.addProperty("image", profile.has("image") ? profile.get("image").getAsString() : "");
            answer.add("nickName", profile.get("nickName"));
            return answer;
        });
        server.auth("POST", "presence/track/*/*/*/*", r -> {
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(5));
            hits.merge(r.segment(3) + "/" + r.segment(4), 1, Integer::sum);
            if (r.segment(4).equals("view_count_live")) {
                liveHits.computeIfAbsent(r.segment(3), o -> new LinkedHashMap<>()).put(user.id, System.currentTimeMillis());
            }
            return null;
        });
        server.auth("POST", "presence/count/*/*/*", r -> liveHits.getOrDefault(r.segment(3), new LinkedHashMap<>()).values().stream()
                .filter(t -> System.currentTimeMillis() - t <= LIVE_WINDOW_MS).count());
        server.auth("POST", "presence/total/*/*/*", r -> hits(r.segment(3), r.segment(4)));
        server.auth("POST", "counter/like/*/*/*", r -> {
            server.users().authenticated(r, r.segment(2), r.segment(4));
            likes.computeIfAbsent(r.segment(3), o -> new LinkedHashSet<>()).add(r.segment(4));
            return null;
        });
        server.auth("POST", "counter/unlike/*/*/*", r -> {
            server.users().authenticated(r, r.segment(2), r.segment(4));
            likes.getOrDefault(r.segment(3), new LinkedHashSet<>()).remove(r.segment(4));
            return null;
        });
        server.auth("POST", "counter/get_likes/*/*", r -> {
            hits.merge(r.segment(3) + "/get_likes", 1, Integer::sum);
            return likes.getOrDefault(r.segment(3), new LinkedHashSet<>()).size();
        });
        server.auth("POST", "credits/gift/*", r -> {
            Users.User user = user(r);
            JsonObject body = r.json();
            String streamId = body.get("livestreamId").getAsString();
            int total = 0;
            for (JsonElement item : body.getAsJsonArray("emoticons")) {
                total += item.getAsJsonObject().get("count").getAsInt() * price(streamId, item.getAsJsonObject().getAsJsonObject("emoticon"));
            }
            MoneyRoutes.spend(server, user, "coins", total);
            given.computeIfAbsent(streamId, s -> new LinkedHashMap<>()).merge(user.id, total, Integer::sum);
            return MoneyRoutes.stats(server, user);
        });
        server.auth("GET", "credits/top_givers_list/*/*/*", r -> {
            List<Map.Entry<String, Integer>> givers = new ArrayList<>(given.getOrDefault(r.segment(3), new LinkedHashMap<>()).entrySet());
            givers.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Integer> giver : givers.subList(0, Math.min(givers.size(), Integer.parseInt(r.segment(4))))) {
                JsonObject person = new JsonObject();
                person.addProperty("userId", giver.getKey());
                person.addProperty("total", String.valueOf(giver.getValue()));
                list.add(person);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("count", list.size());
            answer.add("list", list);
            return answer;
        });
        server.auth("POST", "credits/votes_count/*", r -> {
            hits.merge(r.json().get("videoId").getAsString() + "/votes_count", 1, Integer::sum);
            JsonObject answer = new JsonObject();
            answer.addProperty("votes", votes.getOrDefault(r.json().get("videoId").getAsString(), 0));
            return answer;
        });
        // a free vote every freeVoteEverySeconds; another one, once the user agrees, at the vote's price
        server.auth("POST", "credits/vote/*", r -> {
            Users.User user = user(r);
            JsonObject body = r.json();
            JsonObject price = server.data().getAsJsonObject("balance").getAsJsonObject("config")
                    .getAsJsonObject("goods").getAsJsonObject("vote");
            String currency = price.get("price_currency").getAsString();
            int value = price.get("price_value").getAsInt();
            if (body.has("credits") && body.get("credits").getAsBoolean()) {
                MoneyRoutes.spend(server, user, currency, value);
            } else if (!MoneyRoutes.stats(server, user).get("timeRemaining").getAsString().equals("0")) {
                throw new BackendServer.ServerError("CannotBuyFree", "Your free vote is used. Vote again for "
                        + value + " " + currency + "?", null);
            } else {
                MoneyRoutes.balance(server, user).addProperty("lastFreeVote", System.currentTimeMillis());
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("votes", votes.merge(body.get("videoId").getAsString(), 1, Integer::sum));
            answer.add("stat", MoneyRoutes.stats(server, user));
            return answer;
        });
        server.auth("POST", "shortlinks/read", r -> {
            JsonElement payload = data.getAsJsonObject("shortlinks").get(r.json().get("url").getAsString());
            if (payload == null) {
                throw new BackendServer.ServerError("UnknownException", "This link is not known.", null);
            }
            return payload;
        });
        server.auth("POST", "vimeo/android/create/streaming/*/*/*", r -> {
            server.users().authenticated(r, r.segment(4), r.segment(5));
            String ticket = "ticket" + (ticketSizes.size() + 1);
            ticketSizes.put(ticket, r.json().get("size").getAsLong());
            uploads.put(ticket, new ByteArrayOutputStream());
            JsonObject answer = new JsonObject();
            answer.addProperty("upload_link", data.get("vimeoUploadUrl").getAsString() + ticket);
            answer.addProperty("complete_payload", ticket);
            return answer;
        });
        // Vimeo's upload link: a PUT with the file stores it; an empty PUT asks how much has arrived.
        server.cms("PUT", "vimeo/upload/*", r -> {
            ByteArrayOutputStream upload = uploads.get(r.segment(2));
            upload.write(r.raw);
            // Every PUT here is appended whole and answered with status 200, whatever its
            // Content-Range says. Vimeo's own upload link instead answers the empty PUT that asks
            // for progress with 308 and a Range header.
            r.answerHeaders.put("Range", "bytes=0-" + upload.size());
            return new JsonObject();
        });
        server.auth("POST", "vimeo/android/complete/*/*/*", r -> {
            server.users().authenticated(r, r.segment(3), r.segment(4));
            String ticket = r.json().get("complete_payload").getAsString();
            if (uploads.get(ticket).size() != ticketSizes.get(ticket)) {
                throw new BackendServer.ServerError("UnknownException", "The upload is not complete.", null);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("video_id", "video-" + ticket);
            return answer;
        });
        server.cms("POST", "app/video/save", r -> {
            videos.add(r.json());
            JsonObject answer = new JsonObject();
            answer.addProperty("status", true);
            return answer;
        });
    }

    public int coins(String userId) {
        return MoneyRoutes.balance(server, server.users().get(userId)).get("coins").getAsInt();
    }

    public int hits(String objectId, String event) {
        return hits.getOrDefault(objectId + "/" + event, 0);
    }

    public int likes(String objectId) {
        return likes.getOrDefault(objectId, new LinkedHashSet<>()).size();
    }

    public int votes(String videoId) {
        return votes.getOrDefault(videoId, 0);
    }

    public List<JsonObject> videos() {
        return videos;
    }

    /** The live stream of the menu with this id: the data of its square. */
    private JsonObject stream(String id) throws BackendServer.ServerError {
        for (JsonElement page : server.data().getAsJsonArray("menu")) {
            for (JsonElement square : page.getAsJsonObject().getAsJsonObject("page").getAsJsonArray("squares")) {
                JsonObject s = square.getAsJsonObject();
                if (s.get("linkTo").getAsString().equals("livestream") && s.getAsJsonObject("data").get("_id").getAsString().equals(id)) {
                    return s.getAsJsonObject("data");
                }
            }
        }
        throw new BackendServer.ServerError("UnknownException", "No such live stream.", null);
    }

    /** The stream's price of the emoticon with this url; the server's price, not the one sent. */
    private int price(String streamId, JsonObject emoticon) throws BackendServer.ServerError {
        for (JsonElement known : stream(streamId).getAsJsonArray("emoticons")) {
            if (known.getAsJsonObject().get("url").equals(emoticon.get("url"))) {
                return known.getAsJsonObject().get("value").getAsInt();
            }
        }
        throw new BackendServer.ServerError("BadEmoticons", "This gift is not offered here.", null);
    }

    /** The signed-in user that a credits body names. */
    private Users.User user(BackendServer.Request r) throws BackendServer.ServerError {
        JsonObject body = r.json();
        return server.users().authenticated(r, body.get("appId").getAsString(), body.get("userId").getAsString());
    }
}
