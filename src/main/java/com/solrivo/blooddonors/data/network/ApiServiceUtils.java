/*
 * Turns a Volley failure into one short message string that is never null. It prefers a non-empty
 * "message" field from the server's JSON body, and otherwise maps the error's class to a fixed
 * phrase.
 */
package com.solrivo.blooddonors.data.network;

import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Helper to extract user-facing error messages from Volley errors.
 */
public final class ApiServiceUtils {

    private static final String TAG = "ApiServiceUtils";

    private ApiServiceUtils() {
    }

    public static String getVolleyErrorMessage(VolleyError e) {
        if (e == null) {
            return "Network error";
        }
        try {
            if (e.networkResponse != null && e.networkResponse.data != null) {
                // The raw response bytes are decoded as UTF-8 before parsing, whatever charset the
                // server declared.
                String body = new String(e.networkResponse.data, StandardCharsets.UTF_8);
                try {
                    JSONObject json = new JSONObject(body);
                    // The body's message wins over the type mapping below. For example, a
                    // ServerError whose body is {"message":"Email taken"} returns "Email taken",
                    // not the generic server text. A missing or empty message falls through to the
                    // type checks.
                    String message = json.optString("message", null);
                    if (message != null && !message.isEmpty()) {
                        return message;
                    }
                } catch (Exception ignored) {
                    Log.d(TAG, "getVolleyErrorMessage: response not JSON or missing message");
                }
            }
            if (e instanceof TimeoutError) {
                return "Request timeout - check your internet";
            }
            // These checks run in order and the first match wins; NoConnectionError and
            // NetworkError share one phrase.
            if (e instanceof NoConnectionError || e instanceof NetworkError) {
                return "No internet connection";
            }
            if (e instanceof ServerError) {
                return "Server error - try again later";
            }
            if (e instanceof ParseError) {
                return "Response parse error";
            }
            String msg = e.getMessage();
            return msg != null ? msg : "Unknown network error";
        } catch (Exception ex) {
            Log.e(TAG, "getVolleyErrorMessage: unexpected", ex);
            return "Network error";
        }
    }
}
