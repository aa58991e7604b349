// Stand-in for the PubNub network (the REST calls of the pubnub-gson 4.x client), which can't be had
// here: served by BackendServer's HTTP server, at the origin that product.properties' pubnubOrigin
// names. It keeps channels, their messages and who is present, with their state, in memory: subscribe
// long-polls by timetoken and gets messages and presence events (join, leave, state-change), publish,
// history, here-now, presence state set/get, heartbeat and leave.
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PubNubServer {
    private static final String PRESENCE = "-pnpres";
    private static final long POLL_MS = 20000;

    /** Every message and presence event, in timetoken order: {c: channel, d: payload, i: uuid, p: {t}}. */
    private final List<JsonObject> feed = new ArrayList<>();
    /** Per channel, the uuids present and their state. */
    private final Map<String, Map<String, JsonElement>> present = new LinkedHashMap<>();
    private long timetoken = System.currentTimeMillis() * 10000;
    /** Timetokens start anew here on reset; a client still polling from before is refused, as a revoked one. */
    private long resetAt;

    synchronized void reset() {
        feed.clear();
        present.clear();
        resetAt = nextTimetoken();
        notifyAll();
    }

    /** The payloads published on the channel, oldest first. */
    public synchronized List<JsonElement> messages(String channel) {
        List<JsonElement> messages = new ArrayList<>();
        for (JsonObject entry : feed) {
            if (entry.get("c").getAsString().equals(channel)) {
                messages.add(entry.get("d"));
            }
        }
        return messages;
    }

    /** The uuids present on the channel. */
    public synchronized List<String> present(String channel) {
        return new ArrayList<>(channel(channel).keySet());
    }

    void serve(HttpExchange exchange) throws IOException {
        BackendServer.Request r = new BackendServer.Request(exchange.getRequestMethod(),
                Arrays.asList(exchange.getRequestURI().getRawPath().substring(1).split("/")),
                exchange.getRequestURI().getRawQuery(), new byte[0], null);
        int status = 200;
        String answer;
        try {
            answer = answer(r).toString();
        } catch (Refused e) {
            status = 403;
            answer = "{\"status\":403,\"error\":true,\"message\":\"Forbidden\",\"service\":\"Access Manager\",\"payload\":{}}";
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class Refused extends Exception {
    }

    private synchronized JsonElement answer(BackendServer.Request r) throws Refused, InterruptedException {
        List<String> p = r.path;
        String uuid = r.query.get("uuid");
        // The publish and subscribe keys in the path are not checked, unlike PubNub, which refuses
        // keys it does not know.
        if (p.get(0).equals("publish")) {
            JsonElement message = JsonParser.parseString(BackendServer.decode(p.get(6)));
            long tt = add(BackendServer.decode(p.get(4)), message, uuid);
            JsonArray sent = new JsonArray();
            sent.add(1);
            sent.add("Sent");
            sent.add(String.valueOf(tt));
            return sent;
        }
        String channel = p.size() > 5 ? BackendServer.decode(p.get(5)) : "";
        if (p.get(1).equals("subscribe")) {
            return subscribe(Arrays.asList(BackendServer.decode(p.get(3)).split(",")), uuid, r.query);
        }
        // Only count is read here: start, end and reverse, which PubNub's history honours, are
        // ignored. The two timetokens answered are the reset point and the latest timetoken, not
        // those of the first and last message returned as PubNub gives.
        if (p.get(1).equals("history")) {
            List<JsonElement> messages = messages(channel);
            int count = Integer.parseInt(r.query.getOrDefault("count", "100"));
            JsonArray entries = new JsonArray();
            messages.subList(Math.max(0, messages.size() - count), messages.size()).forEach(entries::add);
            JsonArray history = new JsonArray();
            history.add(entries);
            history.add(resetAt);
            history.add(timetoken);
            return history;
        }
        // presence: .../channel/{ch}[/leave | /heartbeat | /uuid/{uuid}[/data]], or here-now .../channel/{ch}
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 200);
        answer.addProperty("message", "OK");
        answer.addProperty("service", "Presence");
        String action = p.size() > 6 ? p.get(6) : "here_now";
        if (action.equals("leave")) {
            for (String ch : channel.split(",")) {
                if (channel(ch).remove(uuid) != null) {
                    presenceEvent(ch, "leave", uuid, null);
                }
            }
            answer.addProperty("action", "leave");
        } else if (action.equals("heartbeat")) {
            for (String ch : channel.split(",")) {
                join(ch, uuid);
            }
        } else if (action.equals("uuid")) {
            String whose = BackendServer.decode(p.get(7));
            if (p.size() > 8) {
                JsonElement state = JsonParser.parseString(r.query.get("state"));
                join(channel, whose);
                channel(channel).put(whose, state);
                presenceEvent(channel, "state-change", whose, state);
            }
            JsonElement state = channel(channel).get(whose);
            answer.add("payload", state != null ? state : new JsonObject());
            answer.addProperty("uuid", whose);
            answer.addProperty("channel", channel);
        } else {
            Map<String, JsonElement> here = channel(channel);
            answer.addProperty("occupancy", here.size());
            JsonArray uuids = new JsonArray();
            for (Map.Entry<String, JsonElement> entry : here.entrySet()) {
                if ("1".equals(r.query.get("state"))) {
                    JsonObject occupant = new JsonObject();
                    occupant.addProperty("uuid", entry.getKey());
                    occupant.add("state", entry.getValue());
                    uuids.add(occupant);
                } else {
                    uuids.add(entry.getKey());
                }
            }
            answer.add("uuids", uuids);
        }
        return answer;
    }

    /**
     * The handshake (tt=0) answers the current timetoken at once and makes the uuid present; a later
     * poll waits until the feed has something newer on the channels asked for.
     */
    private JsonObject subscribe(List<String> channels, String uuid, Map<String, String> query) throws Refused, InterruptedException {
        long since = Long.parseLong(query.getOrDefault("tt", "0"));
        long asked = resetAt;
        if (since != 0 && since < resetAt) {
            throw new Refused();
        }
        JsonObject states = query.containsKey("state") ? JsonParser.parseString(query.get("state")).getAsJsonObject() : new JsonObject();
        for (String ch : channels) {
            // the handshake joins; a poll that was under way when its client left does not join again
            if (since == 0 && !ch.endsWith(PRESENCE)) {
                join(ch, uuid);
                if (states.has(ch)) {
                    channel(ch).put(uuid, states.get(ch));
                }
            }
        }
        JsonArray messages = new JsonArray();
        long end = System.currentTimeMillis() + POLL_MS;
        while (since != 0 && messages.size() == 0 && System.currentTimeMillis() < end) {
            for (JsonObject entry : feed) {
                if (entry.getAsJsonObject("p").get("t").getAsLong() > since && channels.contains(entry.get("c").getAsString())) {
                    messages.add(entry);
                }
            }
            if (messages.size() == 0) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            if (asked != resetAt) {
                throw new Refused();
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("t", String.valueOf(timetoken));
        t.addProperty("r", 1);
        JsonObject envelope = new JsonObject();
        envelope.add("t", t);
        envelope.add("m", messages);
        return envelope;
    }

    private void join(String channel, String uuid) {
        if (!channel(channel).containsKey(uuid)) {
            channel(channel).put(uuid, new JsonObject());
            presenceEvent(channel, "join", uuid, null);
        }
    }

    private void presenceEvent(String channel, String action, String uuid, JsonElement state) {
        JsonObject event = new JsonObject();
        event.addProperty("action", action);
        event.addProperty("uuid", uuid);
        event.addProperty("occupancy", channel(channel).size());
        event.addProperty("timestamp", System.currentTimeMillis() / 1000);
        if (state != null) {
            event.add("data", state);
        }
        add(channel + PRESENCE, event, uuid);
    }

    private long add(String channel, JsonElement payload, String uuid) {
        JsonObject entry = new JsonObject();
        entry.addProperty("a", "1");
        entry.addProperty("c", channel);
        entry.add("d", payload);
        entry.addProperty("i", uuid);
        JsonObject published = new JsonObject();
        long tt = nextTimetoken();
        published.addProperty("t", String.valueOf(tt));
        published.addProperty("r", 1);
        entry.add("p", published);
        feed.add(entry);
        notifyAll();
        return tt;
    }

    private long nextTimetoken() {
        timetoken = Math.max(timetoken + 1, System.currentTimeMillis() * 10000);
        return timetoken;
    }

    private Map<String, JsonElement> channel(String name) {
        return present.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }
}
