// Part of the stand-in for the app's own servers (see BackendServer): balance endpoints (config, the one balance of coins and credits each user has, purchases by SMS and their history).
// The SMS carrier can't be had: a bundle bought by SMS is credited when the server hands out the
// messages to send, a reverse-SMS bundle when it is charged to the phone bill.
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MoneyRoutes {
    private final BackendServer server;
    /** Orders per user: {type, coins, date}. */
    private final Map<String, List<JsonObject>> orders = new LinkedHashMap<>();

    MoneyRoutes(BackendServer server) {
        this.server = server;
        server.auth("GET", "credits/get_config/*/*", r -> balanceData().get("config"));
        server.auth("POST", "credits/get_user_stats", r -> {
            JsonObject body = r.json();
            return stats(server, user(r, body));
        });
        server.auth("POST", "credits/get_purchases/*/*/*", r -> {
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(3));
            JsonArray types = r.json().getAsJsonArray("types");
            JsonArray answer = new JsonArray();
            for (JsonObject order : orders(user)) {
                if (types.contains(order.get("type"))) {
                    answer.add(order);
                }
            }
            return answer;
        });
        server.auth("GET", "credits/get_sms_billing_bundles/*/*", r -> balanceData().get("smsBundles"));
        server.auth("POST", "credits/purchase_sms/*", r -> {
            JsonObject body = r.json();
            Users.User user = user(r, body);
            JsonObject bundle = bundle(body, "sms");
            JsonObject message = new JsonObject();
            message.add("toPhoneNumber", balanceData().get("smsNumber"));
            message.addProperty("text", "MS " + bundle.get("bundleId").getAsString() + " " + user.id);
            JsonArray messages = new JsonArray();
            messages.add(message);
            credit(user, bundle);
            JsonObject answer = new JsonObject();
            answer.add("messages", messages);
            return answer;
        });
        server.auth("POST", "credits/purchase_reverse_sms/*", r -> {
            JsonObject body = r.json();
            Users.User user = user(r, body);
            credit(user, bundle(body, "reverse_sms"));
            return stats(server, user);
        });
    }

    private JsonObject balanceData() {
        return server.data().getAsJsonObject("balance");
    }

    /** The user of a credits request whose body names the app and user. */
    private Users.User user(BackendServer.Request r, JsonObject body) throws BackendServer.ServerError {
        return server.users().authenticated(r, body.get("appId").getAsString(), body.get("userId").getAsString());
    }

    private JsonObject bundle(JsonObject body, String type) throws BackendServer.ServerError {
        for (JsonElement bundle : balanceData().getAsJsonArray("smsBundles")) {
            if (bundle.getAsJsonObject().get("bundleId").equals(body.get("bundleId"))
                    && bundle.getAsJsonObject().get("type").getAsString().equals(type)) {
                return bundle.getAsJsonObject();
            }
        }
        throw new BackendServer.ServerError("UnknownException", "No such bundle.", null);
    }

    private void credit(Users.User user, JsonObject bundle) {
        JsonObject balance = balance(server, user);
        int coins = bundle.get("value").getAsInt();
        balance.addProperty("coins", balance.get("coins").getAsInt() + coins);
        JsonObject order = new JsonObject();
        order.addProperty("type", "sms_billing");
        order.addProperty("coins", coins);
        order.addProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        orders(user).add(order);
    }

    public List<JsonObject> orders(Users.User user) {
        return orders.computeIfAbsent(user.id, id -> new ArrayList<>());
    }

    /** The user's coins and credits, opened at the app's amounts the first time they are asked for. */
    public static JsonObject balance(BackendServer server, Users.User user) {
        if (user.balance == null) {
            JsonObject opening = server.data().getAsJsonObject("balance").getAsJsonObject("opening").getAsJsonObject(user.appId);
            user.balance = new JsonObject();
            user.balance.addProperty("coins", opening != null ? opening.get("coins").getAsInt() : 0);
            user.balance.addProperty("credits", opening != null ? opening.get("credits").getAsInt() : 0);
        }
        return user.balance;
    }

    /** The balance as the app reads it (CoinsStats), with the seconds to the user's next free vote. */
    static JsonObject stats(BackendServer server, Users.User user) {
        JsonObject balance = balance(server, user);
        JsonObject stats = new JsonObject();
        stats.add("coins", balance.get("coins"));
        stats.add("credits", balance.get("credits"));
        stats.addProperty("combined", balance.get("coins").getAsInt() + balance.get("credits").getAsInt());
        long nextFreeVote = balance.has("lastFreeVote") ? balance.get("lastFreeVote").getAsLong()
                + server.data().getAsJsonObject("balance").get("freeVoteEverySeconds").getAsLong() * 1000 : 0;
        stats.addProperty("timeRemaining", String.valueOf(Math.max(0, (nextFreeVote - System.currentTimeMillis()) / 1000)));
        return stats;
    }

    /** Takes the amount in this currency ("coins" or "credits") from the user's balance, if it is there. */
    static void spend(BackendServer server, Users.User user, String currency, int amount) throws BackendServer.ServerError {
        JsonObject balance = balance(server, user);
        int has = balance.get(currency).getAsInt();
        if (has < amount) {
            throw new BackendServer.ServerError(currency.equals("coins") ? "OutOfCoinsException" : "OutOfCreditsException",
                    "You have " + has + " " + currency + ", this takes " + amount + ". Buy " + currency + " now?", null);
        }
        balance.addProperty(currency, has - amount);
    }
}
