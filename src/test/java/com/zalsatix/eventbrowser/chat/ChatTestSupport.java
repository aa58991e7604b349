package com.zalsatix.eventbrowser.chat;

import android.app.Activity;
import android.util.Base64;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.utils.IliProperties;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.PubNubServer;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** What the chat and stream tests share: a second chat user on the PubNub SDK, and reading the screen. */
public final class ChatTestSupport {

    private ChatTestSupport() {
    }

    /** The stream of the live square; read when first used, after the app has loaded its properties. */
    public static final String STREAM_URL = IliProperties.getInstance().getCmsServerUrl() + "/content/stream.m3u8";

    /** From the launcher to the stream of this square on the main screen. */
    public static ActivityController<LiveStreamActivity> openStream(String square) throws Exception {
        tap(AppHost.startToMainScreen("2468"), square);
        return Robolectric.buildActivity(LiveStreamActivity.class, AppHost.nextStartedActivity()).setup();
    }

    /** The presence uuid of a nickname, as the app makes it. */
    public static String uuid(String nickname) {
        // URL-safe, unpadded and on one line, so the uuid has no '+', '/', '=' or newline: a
        // four-byte nickname gives six characters instead of eight. It must match the app's uuid
        // byte for byte.
        return Base64.encodeToString(nickname.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Another user on their own PubNub client, once subscribed to the channel; what arrives goes into received. */
    public static PubNub otherUser(String nickname, String channel, final List<JsonElement> received) throws Exception {
        PNConfiguration config = new PNConfiguration().setSubscribeKey("sub").setPublishKey("pub")
                .setOrigin(IliProperties.getInstance().getPubnubOrigin()).setSecure(false);
        config.setUuid(uuid(nickname));
        PubNub pubNub = new PubNub(config);
        pubNub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub pubnub, PNStatus status) {
            }

            @Override
            public void message(PubNub pubnub, PNMessageResult message) {
                // Runs on a PubNub thread, not the test's, so callers should read received only
                // after waiting for what they expect.
                received.add(message.getMessage());
            }

            @Override
            public void presence(PubNub pubnub, PNPresenceEventResult presence) {
            }
        });
        // Subscribing returns before the subscription is live, so the method waits until the stub
        // server lists this uuid as present. Messages published after it returns then reach
        // received.
        pubNub.subscribe().channels(Collections.singletonList(channel)).execute();
        PubNubServer server = BackendServer.start().pubNub();
        AppHost.waitFor(nickname + " in " + channel, () -> server.present(channel).contains(uuid(nickname)));
        return pubNub;
    }

    /** A chat message as the app sends it; to is null for the room, or a nickname for a direct message. */
    public static void say(PubNub pubNub, String channel, String nickname, String to, String text) throws Exception {
        // The id is the nickname plus nanoTime, so it differs for each message. Nickname, to and
        // text go into the JSON unescaped, so they must hold no quote or backslash.
        String json = "{\"type\":\"" + (to == null ? "groupMessage" : "directMessage") + "\",\"id\":\"" + nickname + System.nanoTime()
                + "\",\"data\":{\"username\":\"" + nickname + "\",\"date\":" + System.currentTimeMillis()
                + ",\"message\":\"" + text + "\"" + (to == null ? "" : ",\"messageTo\":\"" + to + "\"") + "}}";
        // sync() blocks until the publish is answered, so the message has been sent when this
        // returns.
        pubNub.publish().channel(channel).message(JsonParser.parseString(json)).sync();
    }

    /** The rows of the chat list as shown: "sender: text". */
    public static List<String> shown(View root) {
        ListView list = root.findViewById(R.id.chat_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView builds every row fresh, so rows off the screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.message_sender)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.message_text_inList)).getText());
        }
        return rows;
    }

    /** Calls the JavaScript bridge of the tile page shown, as the page's script does. */
    public static void bridge(Activity activity, String method, String... args) throws Exception {
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        Object bridge = shadowOf(web).getJavascriptInterface("iliInterface");
        for (Method candidate : bridge.getClass().getMethods()) {
            // Methods are matched by name and argument count only, and every one that matches is
            // called. All arguments are passed as strings.
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // getMethods lists only public methods, but invoking one still fails when its
                // declaring class is not public; this allows it.
                candidate.setAccessible(true);
                candidate.invoke(bridge, (Object[]) args);
            }
        }
        // Runs what the bridge posted to the main thread, so its effects are visible once this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first in child order: returns the first view of the type, or null if there is none.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view that shows this text: its nearest clickable parent, or its row in a list. */
    public static void tap(Activity activity, String text) {
        // laid out on a tall screen, so that lists show all their rows
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        View view = find(decor, text);
        if (view == null) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        // Walks up to the first clickable ancestor. A list row is handed to its list instead,
        // because the list's item listener handles it rather than the row.
        while (!view.isClickable()) {
            View parent = (View) view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return;
            }
            view = parent;
        }
        view.performClick();
    }

    public static View find(View view, String text) {
        // Matches only the whole text, case-sensitive; contentEquals also compares styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
