// Stand-in for the Facebook SDK's GraphRequest: reads the user node of the account LoginManager
// holds, giving each asked field only when the token's permissions allow it. The answer comes
// later on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final Callback callback;

    /**
     * httpMethod is not kept; every request is read like a GET.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        JSONObject node = null;
        // A missing token, or any path but the token's user id, gives a null node with no error,
        // where the Graph API answers with an error.
        if (accessToken != null && accessToken.getUserId().equals(graphPath)) {
            List<String> fields = Arrays.asList(parameters.getString("fields", "").split(","));
            Map<String, Object> values = new LinkedHashMap<>();
            for (String[] field : LoginManager.ACCOUNT) {
                if (fields.contains(field[0]) && (field[2].isEmpty() || accessToken.getPermissions().contains(field[2]))) {
                    values.put(field[0], field[1]);
                }
            }
            if (fields.contains("picture")) {
                String url = Profile.getCurrentProfile().getProfilePictureUri(0, 0).toString();
                values.put("picture", new JSONObject(Collections.singletonMap("data",
                        new JSONObject(Collections.singletonMap("url", url)))));
            }
            node = new JSONObject(values);
        }
        GraphResponse response = new GraphResponse(node);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
