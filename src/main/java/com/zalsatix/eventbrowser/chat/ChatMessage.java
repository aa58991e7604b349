/*
 * Models one chat message and converts it to and from JSON of the form {"type", "data", "id"},
 * then binds it to a list row. makeMessageFromJson picks a factory or constructor by "type", and
 * the type decides which single content field is set: payload, emoticon, liked, controlId or
 * historyControlId, or the clear-history flag. toJson and fillWrapper test payload, then emoticon,
 * then liked, in that order, and throw UnsupportedOperationException when none is set. visibleTo
 * and hasBeenSeen decide which direct messages a user sees and which count as read. MessageWrapper
 * holds the row's views, and its animation helpers drive the emoticon count.
 */
package com.zalsatix.eventbrowser.chat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.Emoticon;
import com.zalsatix.view.Dimension;
import com.squareup.picasso.Picasso;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage {
    private static final String TAG = "ChatMessage";
    private String sender;
    /**
     * Stored as a double although every constructor takes a long; toJson writes it as is and
     * fillWrapper casts it back to long for formatting.
     */
    private double date;
    private boolean clearHistory;
    /**
     * Set only by createTextMessage, after filtering; when it is non-null, toJson and fillWrapper
     * treat the message as text even if other fields are set.
     */
    private String payload;
    /**
     * Null or "" marks a public (group) message; any other value makes it a direct message to that
     * user.
     */
    private String receiver;
    private String profileURL;
    private boolean messageViewed;
    private boolean error;
    private int dimOfImageCircle;
    private Emoticon emoticon;
    /**
     * Kept as a string and parsed by getEmoticonNumber; toJson sends it back as a string under
     * "numberOfEmoticons".
     */
    private String emoticonNumber;
    /**
     * "true" or "false" from createLikeMessage; null means the message is not a like.
     */
    private String liked;
    private String controlId;
    /**
     * "true" or "false" text of the parsed "remove" flag, read back through
     * shouldRemoveControlled.
     */
    private String removeControlled;
    private String removeControlledHistory;
    private String historyControlId;
    private String messageId;


    /**
     * Used directly only for clear-history messages; it sets the avatar circle size (40 dp in
     * pixels) and leaves every other field at its default.
     */
    protected ChatMessage(){
        dimOfImageCircle = IliActivity.dpToPixels(40);
    }

    /**
     * Gives each new message a random UUID id, which makeMessageFromJson later replaces. It trims
     * the sender and drops one trailing colon, so " alice: " becomes "alice". Public messages
     * start out already viewed. Throws if sender is null.
     */
    protected ChatMessage(String sender, String profileURL, long date, String receiver) {
        this();
        messageId = UUID.randomUUID().toString();
        this.sender = sender.trim();
        this.date = date;
        this.profileURL = profileURL;
        if (this.sender.endsWith(":")) {
            this.sender = this.sender.substring(0, this.sender.length() - 1);
        }
        this.receiver  = receiver;
        if (receiver == null || receiver.equals("")) {
            messageViewed = true;
        }
    }

    public static ChatMessage createTextMessage(String sender, String profileURL, long date, String receiver, String payload) {
        ChatMessage returnMessage = new ChatMessage(sender, profileURL, date, receiver);
        // The incoming text goes through the application's getBadWords().filterWords before it is
        // stored, so getPayload and toJson return the filtered text.
        returnMessage.payload = IliApplication.getInstance().getBadWords().filterWords(payload);
        return returnMessage;
    }

    public static ChatMessage createEmoticonMessage(String sender, String profileURL, long date, Emoticon emoticon, int emoticonNumber) {
        // Emoticon messages are always public, because the receiver is null.
        ChatMessage returnMessage = new ChatMessage(sender, profileURL, date, null);
        returnMessage.emoticon = emoticon;
        returnMessage.emoticonNumber = "" + emoticonNumber;

        return returnMessage;
    }

    public static ChatMessage createLikeMessage(String sender, String profileURL, long date, boolean like) {
        ChatMessage returnMessage = new ChatMessage(sender, profileURL, date, null);
        returnMessage.liked = "" + like;

        return returnMessage;
    }

    /**
     * The "id" key is optional and becomes "" when absent, which makes equals fall back to
     * comparing dates. Only "type" is read before the clear-history shortcut. Every other type
     * needs "data" with "username". Missing required keys raise JSONException from getString, and
     * an unrecognised type raises UnsupportedOperationException.
     */
    public static ChatMessage makeMessageFromJson(JSONObject json) throws Exception {
        String messageId;
        if (json.has("id")) {
            messageId = json.getString("id");
        } else {
            messageId = "";
        }
        String type = json.getString("type");

        if ("clear".equals(type)) {
            return new ChatMessage().makeClearHistory();
        }

        JSONObject info = json.getJSONObject("data");


        String sender = info.getString("username");
        String profileURL = "";
        if (info.has("profileURL")) {
            profileURL = info.getString("profileURL");
        }

        // When "data" has no "date", the time of parsing is used instead.
        long date = System.currentTimeMillis();

        if (info.has("date")) {
            date = info.getLong("date");
        }

        if ("groupMessage".equals(type)) {
            String payload = info.getString("message");
            // The random UUID from the factory is replaced by the wire id, so a received copy
            // equals the locally sent message with the same id.
            return createTextMessage(sender, profileURL, date, null , payload).id(messageId);
        } else if ("directMessage".equals(type)) {
            String payload = info.getString("message");
            String to = info.getString("messageTo");
            return createTextMessage(sender, profileURL, date, to, payload).id(messageId);
        } else if ("emoticon".equals(type)) {
            String emoticonUrl = info.getString("emoticonUrl");
            int number;
            try {
                // The count arrives as a string; a non-numeric value such as "two" falls back to 1
                // rather than failing the whole message.
                number = Integer.parseInt(info.getString("numberOfEmoticons"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "error parsing emoticon count, giving it a default value of 1", e);
                number = 1;
            }

            String height = null;
            String width = null;

            // Width is read first. If "emoticonWidth" is missing, both stay null. If only
            // "emoticonHeight" is missing, the width is kept and the height stays null.
            try {
                width = info.getString("emoticonWidth");
                height = info.getString("emoticonHeight");
            } catch (JSONException e) {
                Log.e(TAG, "error parsing emoticon height/width", e);
            }

            return createEmoticonMessage(sender, profileURL, date, new Emoticon(emoticonUrl, height, width), number).id(messageId);
        } else if ("like".equals(type)) {
            boolean liked = Boolean.parseBoolean(info.getString("liked"));
            return createLikeMessage(sender, profileURL, date, liked).id(messageId);
        } else if ("control".equals(type)) {
            String controlId = info.getString("controlId");
            String removeControlledString = info.getString("remove");
            boolean removeControlled = Boolean.parseBoolean(removeControlledString);

            // Control and history-control messages carry no payload, emoticon or liked value, so
            // toJson and fillWrapper take their exception branch for them.
            ChatMessage obj = new ChatMessage(sender, profileURL, date, null);
            obj.controlId = controlId;
            obj.removeControlled = removeControlled + "";

            return obj.id(messageId);

        }else if ("historyControl".equals(type)) {
            String historyControlId = info.getString("historyControlId");
            String removeControlledStringHistory = info.getString("historyRemove");
            boolean removeControlledHistory = Boolean.parseBoolean(removeControlledStringHistory);

            ChatMessage obj = new ChatMessage(sender, profileURL, date, null);
            obj.historyControlId = historyControlId;
            obj.removeControlledHistory = removeControlledHistory + "";

            return obj.id(messageId);

        } else {
            throw new UnsupportedOperationException("Unknown message type: " + type);
        }
    }

    public String getId() {
        return messageId;
    }

    private ChatMessage id(String id) {
        this.messageId = id;
        return this;
    }

    private ChatMessage makeClearHistory() {
        clearHistory = true;
        return this;
    }

    public String getSender() {
        return sender;
    }

    public double getDate() {
        return date;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isPublic() {
        return (receiver == null || receiver.equals(""));
    }

    /**
     * Public messages are visible to everyone. For a direct message, user must be its sender or
     * receiver, and then currentUser narrows the result. For example, with sender "alice",
     * receiver "bob" and user "bob": currentUser null gives true, "bob" gives false (it equals
     * user), "alice" gives true, and "carol" gives false.
     */
    public boolean visibleTo(String user, String currentUser) {
        if (isPublic()) {
            return true;
        }
        if (!receiver.equals(user) && !sender.equals(user)) {
            // messages are not public so I only want to see mine (originating or destined in me)
            return false;
        }
        if (currentUser == null) {
            return true;
        }
        if (currentUser.equals(user)) {
            return false;
        }
        if (currentUser.equals(receiver) || currentUser.equals(sender)) {
            return true;
        }
        // Only a currentUser of exactly "moderator - " reaches this test; it then matches any
        // message whose receiver or sender starts with that prefix.
        if (currentUser.equals("moderator - ")) {
            return receiver.startsWith(currentUser) || sender.startsWith(currentUser);
        }

        return false;
    }

    public boolean isControl() {
        return controlId != null;
    }

    public boolean isHistoryControl() {
        return historyControlId != null;
    }

    public boolean isClearHistory() {
        return clearHistory;
    }

    public String getReceiver() {
        return receiver;
    }

    public ChatMessage markViewed() {
        messageViewed = true;
        return this;
    }

    /**
     * A sender always counts as having seen their own message, whatever messageViewed says.
     */
    public boolean hasBeenSeen(String user) {
        return sender.equals(user) || messageViewed;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public void signalError() {
        error = true;
    }

    public boolean getError() {return error;}

    public Emoticon getEmoticon() {
        return emoticon;
    }

    /**
     * Returns 0 for a null, empty or non-numeric count, so callers never get a parse exception.
     */
    public int getEmoticonNumber() {
        if(emoticonNumber == null || emoticonNumber.isEmpty()){
            return 0;
        }
        try{
            return Integer.parseInt(emoticonNumber);
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Boolean.parseBoolean(null) is false, so a message that is not a like also reports false
     * here.
     */
    public Boolean getLiked() {
        return Boolean.parseBoolean(liked);
    }

    public String getControlId() {
        return controlId;
    }

    public boolean shouldRemoveControlled() {
        return Boolean.parseBoolean(removeControlled);
    }

    public String getHistoryControlId() {
        return historyControlId;
    }

    public boolean shouldRemoveControlledHistory() {
        return Boolean.parseBoolean(removeControlledHistory);
    }

    /**
     * Writes the same keys makeMessageFromJson reads, so a text, emoticon or like message survives
     * a round trip with its id. Dates go out as doubles. Returns null instead of throwing when a
     * JSONException occurs.
     */
    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            JSONObject info = new JSONObject();
            info.put("username", sender);
            info.put("profileURL", profileURL);
            info.put("date", date);
            if (payload != null) {
                info.put("message", payload);
                if (isPublic()) {
                    object.put("type", "groupMessage");
                } else {
                    object.put("type", "directMessage");
                    info.put("messageTo", receiver);
                }
            } else if (emoticon != null) {
                object.put("type", "emoticon");
                info.put("emoticonUrl", emoticon.getUrl());
                info.put("emoticonHeight", emoticon.getHeight());
                info.put("emoticonWidth", emoticon.getWidth());
                info.put("numberOfEmoticons", emoticonNumber);
            } else if (liked != null){
                object.put("type", "like");
                info.put("liked", liked);
            } else {
                throw new UnsupportedOperationException("Weird Chat Message: " + toDebugString());
            }
            object.put("data", info);
            object.put("id", messageId);
            Log.d("PUBNUB OUT", object.toString());

            return object;
        } catch (JSONException e) {
            Log.e("CHAT MESSAGE", "TOJSON", e);
        }
        return null;
    }

    /**
     * Gson serialises the fields by reflection, so the string shows every field, including null
     * ones that Gson omits.
     */
    public String toDebugString() {
        return new Gson().toJson(this);
    }

    public void fillWrapper(MessageWrapper wrapper, Bitmap defaultUserPic, Context context) {
        // Blank or whitespace-only URLs fall back to the supplied default bitmap instead of a
        // Picasso load.
        if (profileURL != null && !profileURL.trim().isEmpty()) {
            Picasso.with(context).load(profileURL).fit()
                    .centerCrop().
                    into(wrapper.userProfile);
        } else {
            wrapper.userProfile.setImageBitmap(defaultUserPic);
        }
        wrapper.moderator = sender.startsWith("moderator - ");



        int normalColor = ContextCompat.getColor(context,R.color.chatSenderText);
        // Drops the first two hex digits, the alpha byte, for the HTML font tag; for example,
        // 0xFF336699 formats as "FF336699" and becomes "336699".
        String hexNormalColor = String.format("%X", normalColor).substring(2);
        int moderatorColor = ContextCompat.getColor(context,R.color.chatSenderModeratorText);
        String hexModeratorColor = String.format("%X", moderatorColor).substring(2);
        String userNameKey;
        // htmlEncode keeps names containing characters such as < or & from being read as markup by
        // Html.fromHtml.
        userNameKey = String.format("<font color=\"#%s\">%s</font>", hexNormalColor, TextUtils.htmlEncode(sender));
        if (wrapper.moderator) {
            //substring to strip the "moderator - " prefix
            userNameKey = String.format("<font color=\"#%s\">%s</font>", hexModeratorColor, TextUtils.htmlEncode(sender.substring(12).trim()));
        }


        wrapper.sender.setText(Html.fromHtml(userNameKey));
        wrapper.date.setText(PubNubFunctions.formatTimeStamp((long)date));
        wrapper.messageId = this.messageId;



        // Hidden first because only the emoticon branch makes it visible again, so text and like
        // rows never keep an emoticon from an earlier bind.
        wrapper.emoticonHolder.setVisibility(View.GONE);

        if(payload != null){
            wrapper.payload.setText(payload.trim());
            wrapper.payload.setVisibility(View.VISIBLE);
        } else if(emoticon != null){
            wrapper.payload.setVisibility(View.INVISIBLE);
            wrapper.emoticonHolder.setVisibility(View.VISIBLE);

            Emoticon em = getEmoticon();
            int numberOfEmoticons = getEmoticonNumber();

            // The count view is shown only for more than one emoticon; its "X n" text is set by
            // linkNumberAnimationTo.
            if(numberOfEmoticons > 1)
                wrapper.emoticonCount.setVisibility(View.VISIBLE);
            else{
                wrapper.emoticonCount.setText("");
                wrapper.emoticonCount.setVisibility(View.INVISIBLE);
            }

            // The emoticon may use the screen size in dp less a 40 by 40 margin; sizes that are
            // not smaller than that are shrunk with fitIn before toRealSize supplies the pixel
            // layout size.
            Dimension spaceAvailable = Dimension.getScreenDpDimensions(context).minus(new Dimension(40,40));
            Dimension emoticonDimension = new Dimension(em.getWidth(),em.getHeight());

            if(!emoticonDimension.smallerThan(spaceAvailable)) {
                Log.i("ChatMessage", "Emoticon overSize " + em.getUrl() );
                emoticonDimension = emoticonDimension.fitIn(spaceAvailable);
            }

            emoticonDimension = emoticonDimension.toRealSize();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(emoticonDimension.getWidth(), emoticonDimension.getHeight());
            wrapper.emoticonView.setLayoutParams(layoutParams);

            // Fresco loads the image from the URL, lets the user tap to retry a failed load, and
            // plays animated images automatically.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(em.getUrl())
                    .setTapToRetryEnabled(true)
                    .setAutoPlayAnimations(true)
                    .build();
            wrapper.emoticonView.setController(controller);
        }else if(liked != null){
            // Likes carry no text of their own; the row shows a string resource chosen by the
            // liked flag.
            wrapper.payload.setText(Boolean.parseBoolean(liked) ? R.string.likes_this_channel : R.string.dislikes_this_channel);
            wrapper.payload.setVisibility(View.VISIBLE);
        }else{
            throw new UnsupportedOperationException("Weird Chat Message: " + toDebugString());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(!(obj instanceof ChatMessage)) return false;

        ChatMessage o = (ChatMessage) obj;

        // When either side has an id, both ids must be equal. Only when neither has one (null, or
        // the "" that a message received without an id gets) is the date compared. hashCode is not
        // overridden to match.
        if(!TextUtils.isEmpty(o.messageId) || !TextUtils.isEmpty(this.messageId)){
            if(this.messageId == null || !this.messageId.equals(o.getId())){
                return false;
            }
        }else{
            if(o.date != this.date) return false;
        }
        return true;
    }

    /**
     * View holder for one chat row. The constructor looks up each child view once and stores
     * itself as the tag of the row and of the sender text, so code holding either view can get
     * back to this wrapper.
     */
    public static class MessageWrapper {
        public ImageView userProfile;
        public TextView sender;
        public TextView payload;
        public TextView date;
        public View presence;
        public boolean moderator;
        public String messageId;
        public LinearLayout emoticonHolder;
        public SimpleDraweeView emoticonView;
        public TextView emoticonCount;

        public MessageWrapper(View base) {
            userProfile = (ImageView) base.findViewById(R.id.user_profile);
            sender = (TextView) base.findViewById(R.id.message_sender);
            payload = (TextView) base.findViewById(R.id.message_text_inList);
            date = (TextView) base.findViewById(R.id.time_text);
            presence = base.findViewById(R.id.user_presence);
            emoticonHolder = (LinearLayout) base.findViewById(R.id.emoticon_holder);
            emoticonView = (SimpleDraweeView) base.findViewById(R.id.drawee_view);
            emoticonCount = (TextView) base.findViewById(R.id.emoticon_count);
            base.setTag(this);
            sender.setTag(this);
        }

        /**
         * The same animation resource is loaded twice, so the emoticon image and the count text
         * each get their own Animation instance; views that are null are skipped.
         */
        public void animateEmoticon(Context context){
            Animation rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.emoticon_animation);
            Animation textAnimation = AnimationUtils.loadAnimation(context, R.anim.emoticon_animation);
            if(emoticonView != null)
                emoticonView.setAnimation(rotateAnimation);
            if(emoticonCount != null)
                emoticonCount.setAnimation(textAnimation);
        }

        /**
         * Returns an animator that has not been started, counting from 1 to the given number; the
         * caller starts it and links it with linkNumberAnimationTo. The duration grows with
         * ln(to): to = 10 gives about 2302 ms and to = 2 about 693 ms. For 1 or less it clears the
         * text and returns null.
         */
        public ValueAnimator animateIncreasingNumber(int to){
            if(emoticonCount == null)
                return null;

            if(to <= 1){
                emoticonCount.setText("");
                return null;
            }

            ValueAnimator animator = ValueAnimator.ofInt(1, to);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration((int)(1000 * Math.log(to)));

            return animator;
        }

        public void linkNumberAnimationTo(ValueAnimator animator, final int number){
            if(animator == null) return;

            // Listeners added by earlier bindings are removed, so only this wrapper's count text
            // follows the animator.
            animator.removeAllUpdateListeners();

            // A finished or unstarted animator shows the final "X" + number at once. A running one
            // updates the text on each frame, e.g. "X7", until it reaches its end value.
            if(!animator.isRunning()){
                emoticonCount.setText("X" + number);
            }else{
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        emoticonCount.setText("X" + animation.getAnimatedValue());
                    }
                });
            }
        }
    }
}
