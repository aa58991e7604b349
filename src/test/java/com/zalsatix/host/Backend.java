package com.zalsatix.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zalsatix.utils.IliProperties;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Another client of the stand-in auth server, e.g. the web site, calling it as a user of the app. */
public final class Backend {

    private Backend() {
    }

    /** POSTs to the auth server with the user's token; returns the answer's data. */
    public static JsonElement post(String path, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(IliProperties.getInstance().getAuthServerUrl() + "/" + path).openConnection();
        connection.setRequestMethod("POST");
        // The token goes in the "auth_token" cookie, not in a header.
        connection.setRequestProperty("Cookie", "auth_token=" + token);
        connection.setDoOutput(true);
        // An empty body is written and closed so the POST is sent before the answer is read.
        connection.getOutputStream().close();
        try (InputStreamReader answer = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            // Returns null when the answer has no "data"; throws when the answer is not a JSON
            // object.
            return JsonParser.parseReader(answer).getAsJsonObject().get("data");
        }
    }
}
