// Part of the stand-in for the app's own servers (see BackendServer): authentication and profile endpoints (forms, login, sign-up, verification, forgot password, profile page and fields, pictures, country codes, account cancel, phone subscription).
// The forms are the pages of the data file (authenticationPages, profilePages); a member's answers
// are kept by field id, the password beside them. Codes and links the server "sends" by SMS or
// email go to an outbox, which plays the user's phone and mail box.
package com.zalsatix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AuthRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** Role of a field to the key of the profile that the app's tree and side menu read. */
    private static final Map<String, String> PROFILE_KEYS = new LinkedHashMap<>();

    static {
        PROFILE_KEYS.put("login identifier", "email");
        PROFILE_KEYS.put("nickname", "nickName");
        PROFILE_KEYS.put("first name", "firstName");
        PROFILE_KEYS.put("last name", "lastName");
        PROFILE_KEYS.put("login phone number", "cellPhone");
        PROFILE_KEYS.put("date of birth", "dob");
        PROFILE_KEYS.put("gender", "gender");
    }

    /** Sent messages, newest last: {to, text}. Static so the host (tests) can read the phone and mail box. */
    private static final List<String[]> OUTBOX = new ArrayList<>();

    private final BackendServer server;
    /**
     * Codes come from an unseeded Random, so a test must read them from the outbox rather than
     * predict them.
     */
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Tokens are never removed, so an id stays valid and a verified token can be shown again for
     * the same value.
     */
    private final Map<String, Token> tokens = new LinkedHashMap<>();
    /**
     * Each ticket works once: sign-up removes it.
     */
    private final List<String> signupTickets = new ArrayList<>();

    /** A member who signed up with a form or a social account (guests have none). */
    private static final class Account {
        final Users.User user;
        /** The answers by field id, as the app sent them. */
        final JsonObject answers = new JsonObject();
        String password;
        String social;
        /** The uploaded profile picture part. */
        String picture;

        Account(Users.User user) {
            this.user = user;
        }
    }

    /** A code sent by SMS or a link sent by email, for one field's value. */
    private static final class Token {
        final String id = UUID.randomUUID().toString();
        final String fieldId;
        final String value;
        final boolean sms;
        String secret;
        boolean verified;

        Token(String fieldId, String value, boolean sms) {
            this.fieldId = fieldId;
            this.value = value;
            this.sms = sms;
        }
    }

    AuthRoutes(BackendServer server) {
        this.server = server;
        // The outbox is shared by every server in the process, so a new server empties it and
        // messagesTo only shows what this one sent.
        synchronized (OUTBOX) {
            OUTBOX.clear();
        }
        server.auth("POST", "verification/request/*/*/*", r -> {
            // The path is verification/request/<app>/<type>/...: segment 2 is the app id, segment
            // 3 the verification type.
            String type = r.segment(3);
            JsonObject body = r.json();
            JsonObject values = body.has("fields") ? body.getAsJsonObject("fields") : new JsonObject();
            // An unknown or absent userId gives no account, so every flagged value counts as new
            // and needs a token.
            Account account = body.has("userId") ? accounts.get(body.get("userId").getAsString()) : null;
            JsonArray fields = formFields(r.segment(2), type);
            // Other types, such as SUBSCRIBE, skip validation here. Login does not check that the
            // identifier is free, since it must already exist.
            if (type.equals("LOGIN") || type.equals("SIGNUP") || type.equals("UPDATE")) {
                validate(r.segment(2), fields, values, account, !type.equals("LOGIN"));
            }
            JsonObject answer = new JsonObject();
            if (type.equals("SIGNUP")) {
                String ticket = UUID.randomUUID().toString();
                signupTickets.add(ticket);
                answer.addProperty("signupTicket", ticket);
            } else {
                answer.add("signupTicket", JsonNull.INSTANCE);
            }
            JsonObject issued = new JsonObject();
            for (JsonObject field : toVerify(fields, type, values, account)) {
                String fieldId = field.get("id").getAsString();
                // toVerify only returns fields whose value is non-empty, so the value is present
                // here.
                Token token = new Token(fieldId, values.get(fieldId).getAsString(), field.get("type").getAsString().equals("phone number"));
                tokens.put(token.id, token);
                send(token);
                issued.addProperty(fieldId, token.id);
            }
            answer.add("tokens", issued);
            // The number of digits in an SMS code, so the app can size its input.
            answer.addProperty("tokenLength", tokenLength());
            return answer;
        });
        server.auth("POST", "verification/resend/*/*", r -> {
            JsonObject body = r.json();
            // A list under tokenIds and a single tokenId are both accepted and sent together. An
            // unknown id fails the whole request as expired.
            JsonArray ids = body.has("tokenIds") ? body.getAsJsonArray("tokenIds") : new JsonArray();
            if (body.has("tokenId")) {
                ids.add(body.get("tokenId"));
            }
            for (JsonElement id : ids) {
                send(token(id.getAsString()));
            }
            return null;
        });
        server.auth("POST", "verification/submit/*/*", r -> {
            for (Map.Entry<String, JsonElement> entry : r.json().getAsJsonObject("tokens").entrySet()) {
                Token token = token(entry.getKey());
                // An SMS token is checked against the code in the body; a missing or null code is
                // wrong. An email token must already have been confirmed through its link.
                if (token.sms && !entry.getValue().isJsonNull() && entry.getValue().getAsString().equals(token.secret)) {
                    token.verified = true;
                } else if (token.sms) {
                    throw new BackendServer.ServerError("VerificationException", "The code is not correct.", null);
                } else if (!token.verified) {
                    throw new BackendServer.ServerError("VerificationException",
                            "Please open the link we sent to " + token.value + " first.", null);
                }
            }
            return null;
        });
        // The link of a verification email, opened in the browser; it then hands over to the app.
        server.auth("GET", "verification/confirm/*/*", r -> {
            // The path is verification/confirm/<token id>/<secret>, as built by send. A token for
            // an SMS code cannot be confirmed by a link.
            Token token = token(r.segment(2));
            if (token.sms || !r.segment(3).equals(token.secret)) {
                throw new BackendServer.ServerError("VerificationException", "This link is not valid.", null);
            }
            token.verified = true;
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "Your email " + token.value + " is confirmed.");
            answer.add("openApp", verification().get("emailLink"));
            return answer;
        });
        // Takes over CoreRoutes' sign-up: a guest (no fields), a social account or the sign-up form.
        server.auth("POST", "user_data/signup/*", r -> {
            String appId = r.segment(2);
            JsonObject body = r.json();
            // The order matters: a social sign-in comes first, then a guest (no field answers),
            // and only then the form, which needs a ticket.
            if (body.has("socialId")) {
                return CoreRoutes.session(socialSignIn(appId, body));
            }
            JsonObject values = formValues(body);
            if (values.size() == 0) {
                return CoreRoutes.session(server.users().create(app(appId), true, new JsonObject()));
            }
            // The ticket is used up before validation, so a form rejected below must ask
            // verification/request for a new ticket.
            if (!body.has("signupTicket") || !signupTickets.remove(body.get("signupTicket").getAsString())) {
                throw new BackendServer.ServerError("ValidationException", "Please send the sign-up form again.", null);
            }
            JsonArray fields = formFields(appId, "SIGNUP");
            validate(appId, fields, values, null, true);
            // With no account yet, every flagged email or phone value needs a verified token.
            requireVerified(fields, "SIGNUP", values, null, body);
            Account account = new Account(server.users().create(appId, false, new JsonObject()));
            accounts.put(account.user.id, account);
            store(account, fields, values);
            return CoreRoutes.session(account.user);
        });
        server.auth("POST", "user_data/login/*", r -> {
            String appId = r.segment(2);
            JsonObject values = formValues(r.json());
            JsonArray fields = formFields(appId, "LOGIN");
            validate(appId, fields, values, null, false);
            // Both roles must be on the login form. The identifier is matched regardless of case,
            // the password exactly. A social or guest account has no password, so it never
            // matches.
            String identifier = values.get(idOf(fields, "login identifier")).getAsString();
            String password = values.get(idOf(fields, "login password")).getAsString();
            Account account = byIdentifier(appId, identifier);
            if (account == null || !password.equals(account.password)) {
                throw new BackendServer.ServerError("LoginException", "Wrong email or password.", null);
            }
            return CoreRoutes.session(account.user);
        });
        server.auth("POST", "user_data/forget_password/*", r -> {
            String email = r.json().get("email").getAsString();
            if (byIdentifier(r.segment(2), email) == null) {
                throw new BackendServer.ServerError("ValidationException", "No account uses " + email + ".", null);
            }
            mail(email, "To choose a new password, open " + verification().get("linkBase").getAsString()
                    + "user_data/reset_password/" + UUID.randomUUID());
            return "We have sent a link to choose a new password to " + email + ".";
        });
        server.auth("GET", "pages/profile_page/*/*", r -> profilePage(r.segment(2)));
        server.auth("GET", "user_data/get/*/*/*", r -> {
            // Segment 2 is the app id, segment 3 the user id.
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(3));
            Account account = accounts.get(user.id);
            JsonArray payloads = new JsonArray();
            for (JsonElement element : profilePage(user.appId).getAsJsonArray("fields")) {
                JsonObject field = element.getAsJsonObject();
                // A guest has no account, so it gets an empty field list.
                JsonElement answer = account == null ? null : account.answers.get(field.get("id").getAsString());
                // The password is never returned. A select answer is kept as the value id and
                // returned as that value's text.
                if (answer != null && !answer.isJsonNull() && !field.get("role").getAsString().equals("login password")) {
                    JsonObject payload = new JsonObject();
                    payload.add("id", field.get("id"));
                    payload.addProperty("payload", field.get("type").getAsString().equals("select")
                            ? valueText(field, answer.getAsInt()) : answer.getAsString());
                    payloads.add(payload);
                }
            }
            JsonObject data = new JsonObject();
            data.add("fields", payloads);
            return data;
        });
        server.auth("POST", "user_data/update_profile/*/*", r -> {
            JsonObject body = r.json();
            Users.User user = server.users().authenticated(r, r.segment(2), body.get("userId").getAsString());
            // A guest or social member gets an account here, so it can fill in the profile.
            Account account = accounts.computeIfAbsent(user.id, id -> new Account(user));
            JsonArray fields = formFields(user.appId, "UPDATE");
            JsonObject values = formValues(body);
            validate(user.appId, fields, values, account, true);
            String passwordId = idOf(fields, "login password");
            // The current password is sent under the password field's id plus "_old". It is only
            // checked when a new password is given and one is already set, so an account without a
            // password can set one freely.
            if (passwordId != null && values.has(passwordId) && account.password != null
                    && !account.password.equals(string(values.get(passwordId + "_old")))) {
                throw new BackendServer.ServerError("ValidationException", "Your current password is not correct.", null);
            }
            // Only values that differ from the stored answers need a verified token.
            requireVerified(fields, "UPDATE", values, account, body);
            store(account, fields, values);
            return CoreRoutes.session(user);
        });
        server.auth("POST", "user_data/subscribe/*/*/*", r -> {
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(3));
            JsonObject body = r.json();
            JsonObject values = body.has("fields") ? body.getAsJsonObject("fields") : new JsonObject();
            if (!server.app(user.appId).has("subscriptionRequired")) {
                throw new BackendServer.ServerError("UnknownException", "This app has no subscription.", null);
            }
            if (values.size() == 0) {
                throw new BackendServer.ServerError("UnknownException", "A phone number is needed to subscribe.", null);
            }
            // The phone number is checked against the profile form, with the flag
            // subscribeVerification.
            Account account = accounts.computeIfAbsent(user.id, id -> new Account(user));
            JsonArray fields = profilePage(user.appId).getAsJsonArray("fields");
            validate(user.appId, fields, values, account, false);
            requireVerified(fields, "SUBSCRIBE", values, account, body);
            user.fields.addProperty("subscribed", true);
            return new JsonObject();
        });
        server.auth("POST", "user_data/cancel/*/*/*", r -> {
            Users.User user = server.users().authenticated(r, r.segment(2), r.segment(3));
            // Removing the account frees its login identifier for a new sign-up; the user itself
            // stays, with no token.
            accounts.remove(user.id);
            user.token = null;
            JsonObject state = new JsonObject();
            state.addProperty("isCancelled", true);
            JsonObject answer = new JsonObject();
            answer.add("account_state", state);
            answer.addProperty("message", "Your account has been cancelled. We are sorry to see you go.");
            return answer;
        });
        server.auth("GET", "country_info/*", r -> server.data().getAsJsonObject("countries"));
        server.cms("POST", "image/profileEncodeupload", r -> {
            // The body is multipart/form-data with a memberId part and a file part.
            Account account = member(part(r.body, "memberId"));
            account.picture = part(r.body, "file");
            // A random part in the name gives each upload a new image address.
            account.user.fields.addProperty("image", verification().get("pictureBase").getAsString()
                    + account.user.id + "-" + UUID.randomUUID() + ".png");
            return true;
        });
        server.cms("POST", "app/member/removeprofileimage", r -> {
            Account account = member(r.json().get("memberId").getAsString());
            account.picture = null;
            account.user.fields.remove("image");
            return new JsonObject();
        });
        server.cms("GET", "app/member/info/*", r -> {
            JsonArray answer = new JsonArray();
            answer.add(CoreRoutes.profile(member(r.segment(3)).user));
            return answer;
        });
    }

    /** The texts sent to this phone number or email address, oldest first. */
    public static List<String> messagesTo(String address) {
        // Addresses must match exactly, case included.
        List<String> texts = new ArrayList<>();
        synchronized (OUTBOX) {
            for (String[] message : OUTBOX) {
                if (message[0].equals(address)) {
                    texts.add(message[1]);
                }
            }
        }
        return texts;
    }

    private String app(String appId) throws BackendServer.ServerError {
        if (server.app(appId) == null) {
            throw new BackendServer.ServerError("UnknownException", "No such app.", null);
        }
        return appId;
    }

    private JsonObject verification() {
        return server.data().getAsJsonObject("verification");
    }

    private int tokenLength() {
        return verification().get("tokenLength").getAsInt();
    }

    private void send(Token token) {
        if (token.sms) {
            StringBuilder code = new StringBuilder();
            // Each digit is drawn from 0 to 9 on its own, so leading zeros are kept: tokenLength 6
            // can give "042917". A resend draws a new code, and the old one stops matching.
            for (int i = 0; i < tokenLength(); i++) {
                code.append(random.nextInt(10));
            }
            token.secret = code.toString();
            // The SMS Retriever format: the code, then the app's hash on the last line.
            mail(token.value, "<#> Your Morning Star code is " + token.secret + "\n" + verification().get("smsAppHash").getAsString());
        } else {
            // A resent email keeps the same secret, so an earlier link still works.
            if (token.secret == null) {
                token.secret = UUID.randomUUID().toString();
            }
            // This path matches the verification/confirm route, with the token id and secret as
            // its last two segments.
            mail(token.value, "Please confirm your email address: " + verification().get("linkBase").getAsString()
                    + "verification/confirm/" + token.id + "/" + token.secret);
        }
    }

    private static void mail(String to, String text) {
        synchronized (OUTBOX) {
            OUTBOX.add(new String[]{to, text});
        }
    }

    private Token token(String id) throws BackendServer.ServerError {
        Token token = tokens.get(id);
        if (token == null) {
            // An unknown id is reported as expired, the same as one from an earlier server.
            throw new BackendServer.ServerError("VerificationException", "This code has expired.", null);
        }
        return token;
    }

    /** The fields of the form that a request of this verification type sends. */
    private JsonArray formFields(String appId, String type) throws BackendServer.ServerError {
        // Login and sign-up use the app's authentication pages; every other type (UPDATE,
        // SUBSCRIBE) uses the profile page.
        if (type.equals("LOGIN") || type.equals("SIGNUP")) {
            JsonObject pages = server.data().getAsJsonObject("authenticationPages").getAsJsonObject(appId);
            if (pages == null) {
                throw new BackendServer.ServerError("UnknownException", "This app has no sign-in.", null);
            }
            return pages.getAsJsonObject(type.equals("LOGIN") ? "loginPage" : "signupPage").getAsJsonArray("fields");
        }
        return profilePage(appId).getAsJsonArray("fields");
    }

    private JsonObject profilePage(String appId) throws BackendServer.ServerError {
        JsonObject page = server.data().getAsJsonObject("profilePages").getAsJsonObject(appId);
        if (page == null) {
            throw new BackendServer.ServerError("UnknownException", "This app has no profile.", null);
        }
        return page;
    }

    /** The body's field answers: every key but the request's own. */
    private static JsonObject formValues(JsonObject body) {
        // A copy, so removing keys leaves the request body as it was. Keys such as "<id>_old" or
        // socialId stay in the values, but store reads only the form's field ids.
        JsonObject values = body.deepCopy();
        values.remove("tokens");
        values.remove("signupTicket");
        values.remove("userId");
        return values;
    }

    /** Required fields given, emails well-formed, the login identifier not another member's. */
    private void validate(String appId, JsonArray fields, JsonObject values, Account account, boolean unique)
            throws BackendServer.ServerError {
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            // A missing answer and a JSON null both count as empty.
            String value = string(values.get(field.get("id").getAsString()));
            String title = field.get("title").getAsString();
            boolean required = field.has("required") && field.get("required").getAsBoolean();
            // A profile form leaves an unchanged password empty.
            if (required && value.isEmpty() && !(account != null && field.get("role").getAsString().equals("login password"))) {
                throw new BackendServer.ServerError("ValidationException", title + " is required.", null);
            }
            if (field.get("type").getAsString().equals("email") && !value.isEmpty() && !EMAIL.matcher(value).matches()) {
                throw new BackendServer.ServerError("ValidationException", value + " is not an email address.", null);
            }
            if (unique && field.get("role").getAsString().equals("login identifier") && !value.isEmpty()) {
                // Matched regardless of case; the member's own identifier is allowed, so an update
                // may keep it.
                Account owner = byIdentifier(appId, value);
                if (owner != null && owner != account) {
                    throw new BackendServer.ServerError("ValidationException", "An account with " + value + " already exists.", null);
                }
            }
        }
    }

    /** Email and phone fields flagged for this type whose given value is new to the member. */
    private static List<JsonObject> toVerify(JsonArray fields, String type, JsonObject values, Account account) {
        List<JsonObject> result = new ArrayList<>();
        // For example, type SIGNUP reads the field flag signupVerification.
        String flag = type.toLowerCase() + "Verification";
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            String id = field.get("id").getAsString();
            String value = string(values.get(id));
            String fieldType = field.get("type").getAsString();
            if (field.has(flag) && field.get(flag).getAsBoolean() && !value.isEmpty()
                    && (fieldType.equals("email") || fieldType.equals("phone number"))
                    && (account == null || !value.equals(string(account.answers.get(id))))) {
                result.add(field);
            }
        }
        return result;
    }

    /** Each value that needs verification comes with the secret of a verified token for it. */
    private void requireVerified(JsonArray fields, String type, JsonObject values, Account account, JsonObject body)
            throws BackendServer.ServerError {
        JsonObject given = body.has("tokens") ? body.getAsJsonObject("tokens") : new JsonObject();
        for (JsonObject field : toVerify(fields, type, values, account)) {
            String id = field.get("id").getAsString();
            boolean verified = false;
            for (Map.Entry<String, JsonElement> entry : given.entrySet()) {
                Token token = tokens.get(entry.getKey());
                // Any one of the given tokens is enough. It must be confirmed, for this field and
                // this exact value, so changing a value after verifying needs a new token. An SMS
                // token must also come with its code.
                verified |= token != null && token.verified && token.fieldId.equals(id)
                        && token.value.equals(values.get(id).getAsString())
                        && (!token.sms || token.secret.equals(string(entry.getValue())));
            }
            if (!verified) {
                throw new BackendServer.ServerError("VerificationException",
                        field.get("title").getAsString() + " has not been verified.", null);
            }
        }
    }

    /** Keeps the answers and password, and copies the named ones into the member's profile. */
    private void store(Account account, JsonArray fields, JsonObject values) {
        for (JsonElement element : fields) {
            JsonObject field = element.getAsJsonObject();
            String id = field.get("id").getAsString();
            String role = field.get("role").getAsString();
            // A field missing from the values keeps its old answer. A JSON null that is present
            // clears the answer and the profile key.
            if (!values.has(id)) {
                continue;
            }
            if (role.equals("login password")) {
                // The password is kept only beside the answers, never among them.
                account.password = values.get(id).getAsString();
                continue;
            }
            account.answers.add(id, values.get(id));
            if (PROFILE_KEYS.containsKey(role)) {
                // A non-null value is stored in the profile as a string, so a select's value id 3
                // becomes "3".
                account.user.fields.add(PROFILE_KEYS.get(role), values.get(id).isJsonNull() ? JsonNull.INSTANCE
                        : new JsonPrimitive(values.get(id).getAsString()));
            }
        }
    }

    /** The member of this social account, signed up on first use. */
    private Users.User socialSignIn(String appId, JsonObject body) throws BackendServer.ServerError {
        // The key is "<socialType>:<socialId>" and is looked up within the app only. On a later
        // sign-in the first profile is kept and the new body's names are ignored.
        String social = body.get("socialType").getAsString() + ":" + body.get("socialId").getAsString();
        for (Account account : accounts.values()) {
            if (account.user.appId.equals(appId) && social.equals(account.social)) {
                return account.user;
            }
        }
        JsonObject profile = new JsonObject();
        for (String key : new String[]{"firstName", "lastName", "email", "gender"}) {
            if (body.has(key)) {
                profile.add(key, body.get(key));
            }
        }
        Account account = new Account(server.users().create(app(appId), false, profile));
        account.social = social;
        // The profile form shows what the social account told.
        for (JsonElement element : profilePage(appId).getAsJsonArray("fields")) {
            JsonObject field = element.getAsJsonObject();
            String key = PROFILE_KEYS.get(field.get("role").getAsString());
            if (key != null && profile.has(key)) {
                account.answers.add(field.get("id").getAsString(), profile.get(key));
            }
        }
        accounts.put(account.user.id, account);
        return account.user;
    }

    private Account byIdentifier(String appId, String identifier) throws BackendServer.ServerError {
        // This needs the app's login page; an app without one fails with "This app has no
        // sign-in." The first match in sign-up order wins.
        String id = idOf(formFields(appId, "LOGIN"), "login identifier");
        for (Account account : accounts.values()) {
            if (account.user.appId.equals(appId) && identifier.equalsIgnoreCase(string(account.answers.get(id)))) {
                return account;
            }
        }
        return null;
    }

    private Account member(String userId) throws BackendServer.ServerError {
        Users.User user = server.users().get(userId);
        if (user == null) {
            throw new BackendServer.ServerError("UnknownException", "No such member.", null);
        }
        // Any known user, a guest included, gets an account on first use.
        return accounts.computeIfAbsent(user.id, id -> new Account(user));
    }

    /**
     * Returns the id of the first field with this role, or null if none has it.
     */
    private static String idOf(JsonArray fields, String role) {
        for (JsonElement field : fields) {
            if (field.getAsJsonObject().get("role").getAsString().equals(role)) {
                return field.getAsJsonObject().get("id").getAsString();
            }
        }
        return null;
    }

    /**
     * Returns null when no value has this id.
     */
    private static String valueText(JsonObject field, int valueId) {
        for (JsonElement value : field.getAsJsonArray("values")) {
            if (value.getAsJsonObject().get("id").getAsInt() == valueId) {
                return value.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    /**
     * Null and JSON null both become "", so callers can test isEmpty.
     */
    private static String string(JsonElement value) {
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The content of a multipart/form-data part. */
    static String part(String body, String name) throws BackendServer.ServerError {
        // The part's header line, any further header lines, a blank line, then the content up to
        // the next CRLF followed by "--". For example, name="memberId"\r\n\r\n42\r\n--b gives
        // "42".
        Matcher matcher = Pattern.compile("name=\"" + name + "\"[^\\r\\n]*\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n(.*?)\\r\\n--", Pattern.DOTALL).matcher(body);
        if (!matcher.find()) {
            throw new BackendServer.ServerError("UnknownException", "No " + name + " in the upload.", null);
        }
        return matcher.group(1);
    }
}
