/*
 * Checks which text getVolleyErrorMessage gives for a Volley error. A JSON message in the server's
 * reply body comes first; otherwise a fixed text chosen by the error type is used, with a plain
 * fallback for null.
 */
package com.solrivo.blooddonors.data.network;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceUtilsTest {

    /**
     * Builds a Volley reply with the given status code, a UTF-8 body and no headers, for a
     * ServerError to carry.
     */
    private static NetworkResponse reply(int code, String body) {
        return new NetworkResponse(code, body.getBytes(StandardCharsets.UTF_8), false, 0, java.util.List.of());
    }

    @Test
    public void theServersMessageWinsOverTheErrorType() {
        assertEquals("Phone already registered",
                ApiServiceUtils.getVolleyErrorMessage(new ServerError(reply(409, "{\"message\":\"Phone already registered\"}"))));
        // A body that is not JSON falls back to the generic server-error text.
        assertEquals("Server error - try again later",
                ApiServiceUtils.getVolleyErrorMessage(new ServerError(reply(500, "<html>oops</html>"))));
        // An empty message in a JSON body also falls back to the generic server-error text.
        assertEquals("Server error - try again later",
                ApiServiceUtils.getVolleyErrorMessage(new ServerError(reply(500, "{\"message\":\"\"}"))));
        assertEquals("Request timeout - check your internet", ApiServiceUtils.getVolleyErrorMessage(new TimeoutError()));
        assertEquals("No internet connection", ApiServiceUtils.getVolleyErrorMessage(new NoConnectionError()));
        // A null error gives the plain network-error text.
        assertEquals("Network error", ApiServiceUtils.getVolleyErrorMessage(null));
    }
}
