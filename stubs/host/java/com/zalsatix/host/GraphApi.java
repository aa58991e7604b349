// Stand-in for Facebook's Graph API, a sign-in service that is not reached here: a test hands in the
// answer to the /me request with answerMeWith(), and GraphRequest.executeAsync gives it to the
// request's callback; with no answer the request goes out as written (and fails: no network).
package com.zalsatix.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(GraphRequest.class)
public class GraphApi {
    private static JSONObject me;

    @RealObject
    private GraphRequest request;

    /** What Graph answers to the signed-in user's /me request (null: no answer). */
    public static void answerMeWith(JSONObject answer) {
        me = answer;
    }

    @Implementation
    public GraphRequestAsyncTask executeAsync() {
        // The answer goes only to the /me request; its parameters are not looked at.
        if (me == null || !"me".equals(request.getGraphPath())) {
            return reflector(GraphRequestReflector.class, request).executeAsync();
        }
        // The callback runs at once on the calling thread, and the method gives null, where
        // GraphRequest runs an async task and gives it.
        request.getCallback().onCompleted(new GraphResponse(request, null, me.toString(), me));
        return null;
    }

    @ForType(GraphRequest.class)
    interface GraphRequestReflector {
        @Direct
        GraphRequestAsyncTask executeAsync();
    }
}
