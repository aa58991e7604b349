/*
 * Turns RequestFields into OkHttp requests run on one worker thread. Each create method builds a
 * Request and a BodyParser; enqueue assigns an id, records it in pending and schedules a
 * QueuedRequest, which executes the call, parses the body on the worker and posts the resulting
 * Delivery to the main thread. pending is shared by enqueue, the worker, the main-thread post and
 * cancelRequest.
 */
package com.zalsatix.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.requestFields.AuthRequestFields;
import com.zalsatix.network.requestFields.CmsRequestFields;
import com.zalsatix.network.requestFields.RequestFields;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The request queue: runs requests one at a time, highest priority first and in the order they
 * were queued within a priority, and hands every result to its NetworkResponseHandler on the main
 * thread, in that order. The app relies on it: settings asked for before the tree are there when
 * the tree's profile arrives. A cancelled id gets no more callbacks.
 */
public class RequesterInitiator {

    private static final String TAG = RequesterInitiator.class.getSimpleName();
    private static final String FORM_PREFIX = "form_data=";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread at most, so requests never overlap and results are posted in run order; the queue
     * is unbounded, so execute never rejects, and its order comes from QueuedRequest.compareTo.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new PriorityBlockingQueue<Runnable>());
    private final AtomicInteger nextId = new AtomicInteger();
    /**
     * Ids still waiting for their callback, with the running call once it has started.
     */
    private final Map<Integer, Object> pending = new ConcurrentHashMap<>();

    /**
     * One parsed answer: gives the handler its callback.
     */
    private interface Delivery {
        void deliver();
    }

    /**
     * Turns a successful HTTP body into a Delivery for the handler.
     */
    private interface BodyParser {
        Delivery parse(Gson gson, int status, String body) throws Exception;
    }

    private class QueuedRequest implements Runnable, Comparable<QueuedRequest> {
        final int id;
        final RequestFields fields;
        final Request request;
        final BodyParser parser;
        final NetworkResponseHandler<?> handler;

        QueuedRequest(int id, RequestFields fields, Request request, BodyParser parser, NetworkResponseHandler<?> handler) {
            this.id = id;
            this.fields = fields;
            this.request = request;
            this.parser = parser;
            this.handler = handler;
        }

        @Override
        public int compareTo(QueuedRequest other) {
            // Reversed so IMMEDIATE, the later constant, sorts first: with other IMMEDIATE and
            // this NORMAL the result is positive and this goes after. Equal priorities fall back
            // to id, so id 3 precedes id 5 (3 - 5 = -2).
            final int byPriority = other.fields.getPriority().compareTo(fields.getPriority());
            return byPriority != 0 ? byPriority : id - other.id;
        }

        @Override
        public void run() {
            final Call call = client.newCall(request);
            // replace only succeeds if the id is still pending; a request cancelled while waiting
            // was removed, so it returns here without being sent or answered. Otherwise the Call
            // is stored so cancelRequest can abort it.
            if (pending.replace(id, call) == null) {
                return;
            }
            // Stays -1 when execute throws before any response, which is the status the failure
            // then reports.
            int status = -1;
            Delivery delivery;
            try {
                final Response response = call.execute();
                status = response.code();
                // The whole body is read on this worker thread before the response is closed; a
                // missing body is treated as empty text.
                final String body = response.body() != null ? response.body().string() : "";
                response.close();
                Log.d(TAG, fields.getTag() + " " + status + " " + request.url());
                // Parsing also runs here, so a parser exception such as malformed JSON lands in
                // the catch below and becomes a connection failure with the real status.
                delivery = parser.parse(IliApplication.gson(), status, body);
            } catch (Exception exception) {
                Log.e(TAG, fields.getTag() + " failed: " + request.url(), exception);
                delivery = connectionFailed(handler, status, exception);
            }
            final Delivery result = delivery;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removal on the main thread decides delivery: if cancelRequest already
                    // removed the id, nothing is delivered even though the answer arrived, and a
                    // successful removal frees the entry.
                    if (pending.remove(id) != null) {
                        result.deliver();
                    }
                }
            });
        }
    }

    /**
     * A waiting entry holds the RequestFields, so removal alone makes run skip it. A running one
     * holds the Call; cancel makes execute throw, and the failure built in run is dropped because
     * the id is gone. Unknown or finished ids do nothing.
     */
    public void cancelRequest(int requestId) {
        final Object call = pending.remove(requestId);
        if (call instanceof Call) {
            ((Call) call).cancel();
        }
    }

    public <T> void createCmsRequest(final CmsRequestFields<T> fields, final NetworkResponseHandler<T> handler) {
        enqueue(fields, buildRequest(fields, bodyOf(fields), false), cmsParser(fields, handler), handler);
    }

    public <T, D> void createAuthRequest(final AuthRequestFields<T, D> fields, final NetworkResponseHandler<T> handler) {
        enqueue(fields, buildRequest(fields, bodyOf(fields), true), new BodyParser() {
            @Override
            public Delivery parse(Gson gson, int status, String body) {
                // An empty body gives a null envelope, which leads to a null response and a
                // connection failure below.
                final JsonObject envelope = gson.fromJson(body, JsonObject.class);
                // A refusal comes with "data": null, which an object data class can't be read from
                if (envelope != null && envelope.has("error") && !envelope.get("error").isJsonNull()) {
                    envelope.remove("data");
                }
                final GeneralResponse<D> response = gson.fromJson(envelope,
                        TypeToken.getParameterized(GeneralResponse.class, fields.getDataClass()).getType());
                // The error is checked before the status, so a 401 with an error object reaches
                // onServerFailed, while a 500 whose body isn't a JSON object makes fromJson throw.
                if (response != null && response.error != null) {
                    final GeneralResponse.Error error = response.error;
                    return new Delivery() {
                        @Override
                        public void deliver() {
                            handler.onServerFailed(error);
                        }
                    };
                }
                if (response == null || status >= 400) {
                    return connectionFailed(handler, status, null);
                }
                // Only error-free envelopes with a status under 400 reach returnFromJson.
                return success(handler, fields.returnFromJson(gson, response));
            }
        }, handler);
    }

    /**
     * Sends params and files as multipart/form-data; the answer is read like a CMS answer.
     */
    public <T> void createUploadImageRequest(final CmsRequestFields<T> fields, Map<String, String> params,
                                             Map<String, DataPart> files, final NetworkResponseHandler<T> handler) {
        final MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            multipart.addFormDataPart(param.getKey(), param.getValue());
        }
        for (Map.Entry<String, DataPart> file : files.entrySet()) {
            final DataPart part = file.getValue();
            // Each file part gets its map key as field name, plus the file name and a media type
            // parsed from DataPart's type.
            multipart.addFormDataPart(file.getKey(), part.getFileName(),
                    RequestBody.create(MediaType.parse(part.getType()), part.getContent()));
        }
        // No auth cookie; the fields' method must allow a body, since OkHttp rejects a body on
        // GET.
        enqueue(fields, buildRequest(fields, multipart.build(), false), cmsParser(fields, handler), handler);
    }

    /** A CMS answer is the raw JSON of the result; an HTTP error is a connection failure. */
    private <T> BodyParser cmsParser(final CmsRequestFields<T> fields, final NetworkResponseHandler<T> handler) {
        return new BodyParser() {
            @Override
            public Delivery parse(Gson gson, int status, String body) {
                if (status >= 400) {
                    return connectionFailed(handler, status, null);
                }
                // An empty body reads as null with Gson, so onSuccess then gets null.
                return success(handler, fields.returnFromJson(gson, body));
            }
        };
    }

    private void enqueue(RequestFields fields, Request request, BodyParser parser, NetworkResponseHandler<?> handler) {
        final int id = nextId.incrementAndGet();
        // Recorded before scheduling so the worker's replace finds the id; onRequestAddedToQueue
        // comes before execute, so the handler holds the id before the request can start.
        pending.put(id, fields);
        handler.onRequestAddedToQueue(id);
        executor.execute(new QueuedRequest(id, fields, request, parser, handler));
    }

    /**
     * Bodies that start with "form_data=" are form-encoded, the others are JSON; a POST without a
     * body sends an empty one.
     */
    private RequestBody bodyOf(RequestFields fields) {
        final String body = fields.getBody();
        if (fields.getMethod() == NetworkMethodTypes.GET) {
            // OkHttp rejects a body on GET, so any body text on a GET is ignored.
            return null;
        }
        if (body == null) {
            // OkHttp requires a body for POST, hence an empty one with no content type.
            return RequestBody.create(null, new byte[0]);
        }
        // For example "form_data=a=1" is sent whole, prefix included, as form-encoded.
        return RequestBody.create(body.startsWith(FORM_PREFIX) ? FORM : JSON, body);
    }

    /**
     * Auth requests carry the stored token as the auth_token cookie.
     */
    private Request buildRequest(RequestFields fields, RequestBody body, boolean auth) {
        final Request.Builder builder = new Request.Builder().url(fields.getUrl()).method(fields.getMethod().name(), body);
        if (fields.getHeaders() != null) {
            for (Map.Entry<String, String> header : fields.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        if (auth) {
            final String token = IliApplication.getInstance().getPreferencesManager().getToken();
            // Without a stored token the request goes out without the cookie. Set after the extra
            // headers, it replaces any Cookie header among them.
            if (token != null) {
                builder.header("Cookie", "auth_token=" + token);
            }
        }
        return builder.build();
    }

    private static <T> Delivery success(final NetworkResponseHandler<T> handler, final T result) {
        return new Delivery() {
            @Override
            public void deliver() {
                handler.onSuccess(result);
            }
        };
    }

    private static Delivery connectionFailed(final NetworkResponseHandler<?> handler, int status, Throwable cause) {
        final NetworkConnectionResponseError error = new NetworkConnectionResponseError(status, cause);
        return new Delivery() {
            @Override
            public void deliver() {
                handler.onConnectionFailed(error);
            }
        };
    }
}
