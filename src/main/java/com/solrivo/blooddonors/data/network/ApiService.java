/*
 * Wraps the app's calls to one backend in methods that build a JSON body, a query string or a
 * form, queue a Volley request and pass the response JSON object back through the caller's success
 * and error listeners. Most calls go through three private helpers, makePostRequest,
 * makeGetRequest and submitMultipart. These share one RequestQueue, attach a bearer token read
 * from AuthManager and set a retry policy. Registration, login and email verification build their
 * own requests, which carry no Authorization header. Nothing waits for the network: results arrive
 * later in the listeners. When a request body cannot be built, methods differ: some report through
 * the error listener, some send a synthetic success-false object to the success listener, and some
 * only log.
 */
package com.solrivo.blooddonors.data.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.solrivo.blooddonors.utils.AuthManager;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own RequestQueue and AuthManager. getInstance keeps one shared instance,
 * but the public constructor can still create separate instances, each with a separate queue, and
 * cancelAll on one does not touch the others.
 */
public class ApiService {

    private static final String TAG = "ApiService";
    /**
     * Set lazily by getInstance under the class lock. Nothing else assigns it, so once created it
     * stays for the life of the process.
     */
    private static ApiService instance;
    /**
     * Every request this instance sends goes through this queue, and cancelAll clears it. A queue
     * from Volley.newRequestQueue delivers listener callbacks on the main thread, so listeners can
     * update views directly.
     */
    private final RequestQueue requestQueue;
    private final Context context;
    /**
     * Supplies the bearer token, read fresh each time headers are built. It also supplies the
     * signed-in donor that getStoryReplies uses.
     */
    private final AuthManager authManager;

    /**
     * Keeps the application context rather than the Context passed in, so a long-lived instance
     * does not hold on to an Activity. The queue and the AuthManager are both built from that
     * application context.
     */
    public ApiService(Context context) {
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(this.context);
        this.authManager = new AuthManager(this.context);
    }

    /**
     * Synchronized, so two threads calling at the same moment cannot each build an instance. Only
     * the first call's Context is used; later calls return the existing instance and ignore their
     * argument.
     */
    public static synchronized ApiService getInstance(Context context) {
        if (instance == null) {
            instance = new ApiService(context);
        }
        return instance;
    }

    // ==================== Authentication ====================

    public void registerUser(final Map<String, String> params,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // params must be non-null, because its size is read here before anything else.
        Log.d(TAG, "registerUser: Submitting registration with " + params.size() + " params");
        try {
            JSONObject jsonObject = new JSONObject();
            // Each entry becomes a string property. Android's JSONObject drops a key whose value
            // is null and throws JSONException for a null key. That exception lands in the catch
            // below, which only logs it, so neither listener is called and the caller hears
            // nothing.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            final String url = "https://community-app.example/api/user/register";
            // These wrappers are what Volley actually calls. Each logs the outcome and then passes
            // it to the caller's listener unchanged.
            final Response.Listener<JSONObject> loggingListener = response -> {
                Log.d(TAG, "registerUser: Success — " + response.toString());
                listener.onResponse(response);
            };
            final Response.ErrorListener loggingErrorListener = error -> {
                Log.e(TAG, "registerUser: Failed — " + error.toString());
                errorListener.onErrorResponse(error);
            };

            // The anonymous subclass exists only to set headers: JSON content and accept types. No
            // Authorization header is added, unlike requests built by makePostRequest.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, jsonObject, loggingListener, loggingErrorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };
            // 15 s timeout with one retry. The default backoff multiplier is 1, so the retry gets
            // 15000 + 15000 × 1 = 30000 ms. A dead connection therefore takes about 45 s before
            // errorListener fires.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    15000, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (JSONException e) {
            Log.e(TAG, "registerUser: JSON error", e);
        }
    }

    public void resetPassword(String email, String phone, String otp, String newPassword,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // Email and phone are each added only when non-empty. If both are given, both are
            // sent; if neither is given, the body holds only otp and new_password.
            if (email != null && !email.isEmpty()) {
                json.put("email", email);
            }
            if (phone != null && !phone.isEmpty()) {
                json.put("phone", phone);
            }
            // A null otp or newPassword is dropped from the body by JSONObject.put rather than
            // sent as JSON null.
            json.put("otp", otp);
            json.put("new_password", newPassword);
            String url = "https://community-app.example/api/user/reset-password";
            makePostRequest(url, json, listener, errorListener);
        } catch (Exception e) {
            // Any exception while building the body, not only JSONException, becomes a generic
            // VolleyError on errorListener.
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void verifyEmail(String otp,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // This is a plain JsonObjectRequest with no header override, so it carries no
        // Authorization header. Volley's default retry policy applies: 2500 ms timeout and one
        // retry.
        String url = "https://community-app.example/api/user/verify-email";
        JSONObject json = new JSONObject();
        try {
            json.put("otp", otp);
        } catch (JSONException e) {
            // If putting the OTP fails, the trace is printed and the request is still queued with
            // whatever body was built.
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, json, listener, errorListener);
        requestQueue.add(request);
    }

    public void loginUser(String phone, String password,
            String firebaseToken,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // The phone number goes to the debug log.
        Log.d(TAG, "loginUser: Attempting login for " + phone);
        try {
            JSONObject json = new JSONObject();
            json.put("phone", phone);
            json.put("password", password);
            // A null firebaseToken removes the key instead of sending JSON null, so the server
            // receives only phone and password.
            json.put("firebaseToken", firebaseToken);

            final String url = "https://community-app.example/api/user/login";
            // The success log omits the response body, unlike registerUser's, which logs the whole
            // response.
            final Response.Listener<JSONObject> loggingListener = response -> {
                Log.d(TAG, "loginUser: Success");
                listener.onResponse(response);
            };
            final Response.ErrorListener loggingErrorListener = error -> {
                Log.e(TAG, "loginUser: Failed — " + error.toString());
                errorListener.onErrorResponse(error);
            };

            // Built like registerUser's request: JSON headers, no Authorization header, and the
            // same 15 s, one-retry policy.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST, url, json, loggingListener, loggingErrorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    headers.put("Accept", "application/json");
                    return headers;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    15000, 1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            requestQueue.add(request);
        } catch (JSONException e) {
            Log.e(TAG, "loginUser: JSON error", e);
        }
    }

    public void updateDonor(int donorId, Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        Log.d(TAG, "updateDonor: Updating profile ID " + donorId + " with " + params.size() + " params");
        // The donor id is written into the caller's own map. params must therefore be non-null and
        // mutable; the caller sees the "id" entry afterwards, and any existing "id" is
        // overwritten. The image is optional.
        params.put("id", String.valueOf(donorId));
        String url = "https://community-app.example/api/user/update";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void getApprovedDonors(String bloodGroup,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url;
        // A blood group counts only when it has non-whitespace text. It is trimmed and then
        // URL-encoded, so " A+ " becomes blood_group=A%2B. A null or blank value asks for every
        // approved donor.
        if (bloodGroup != null && !bloodGroup.trim().isEmpty()) {
            url = "https://community-app.example/api/donor/list?blood_group="
                    + URLEncoder.encode(bloodGroup.trim())
                    + "&status=approved";
        } else {
            url = "https://community-app.example/api/donor/list?status=approved";
        }
        makeGetRequest(url, listener, errorListener);
    }

    public void getDonorById(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // The id is appended as a plain decimal; unlike the story lookups, a negative value is not
        // clamped.
        String url = "https://community-app.example/api/donor/get?id=" + id;
        makeGetRequest(url, listener, errorListener);
    }

    public void updateDonorStatus(int id, String status,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            // A null status is dropped from the body by JSONObject.put. A JSON failure here is
            // only logged, so neither listener fires.
            json.put("status", status);
            String url = "https://community-app.example/api/donor/status";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "updateDonorStatus: JSON error", e);
        }
    }

    public void deleteDonor(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            // This goes to the user delete endpoint, not a donor one. It carries the bearer token
            // from getAuthHeaders.
            String url = "https://community-app.example/api/user/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "deleteDonor: JSON error", e);
        }
    }

    public void addDonorByAdmin(Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Uses the same multipart path as updateDonor but adds no id; the params map is sent
        // exactly as given.
        String url = "https://community-app.example/api/admin/add-donor";
        submitMultipart(url, params, image, listener, errorListener);
    }

    // ==================== Auth Helpers ====================

    private Map<String, String> getAuthHeaders() {
        // This runs from getHeaders, which Volley calls when it sends the request and again on
        // each retry. The token is therefore read at send time, not when the public method was
        // called, so a token saved in between is picked up.
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        String token = authManager.getToken();
        // With no token, or an empty one, the Authorization header is left out and the request
        // goes out unauthenticated.
        if (token != null && !token.isEmpty()) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    private void makePostRequest(String url, JSONObject json,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Shared POST path. The JSON object is the body, headers come from getAuthHeaders, and the
        // listeners go straight to Volley with no logging wrapper.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, url, json, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
        // Same timing as the login call: 15 s first, one retry at 30 s.
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void makeGetRequest(String url,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // A null body means JsonObjectRequest sends none, so every parameter must already be in
        // the URL.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getAuthHeaders();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void submitMultipart(String url, Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // The multipart request hands back raw response bytes rather than JSON. This callback
        // decodes them as UTF-8 and parses them before calling the caller's listener.
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url,
                response -> {
                    try {
                        String resultResponse = new String(response.data, StandardCharsets.UTF_8);
                        JSONObject jsonResponse = new JSONObject(resultResponse);
                        listener.onResponse(jsonResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "submitMultipart parse error", e);
                        sendErrorJson(listener, "Error parsing response");
                    }
                },
                error -> {
                    Log.e(TAG, "submitMultipart error: " + error);
                    errorListener.onErrorResponse(error);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                // No Content-Type header is set here, unlike in getAuthHeaders. The token is again
                // read at send time and omitted when null or empty.
                Map<String, String> headers = new HashMap<>();
                String token = authManager.getToken();
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // The map object the caller passed is given to the request as is. updateDonor,
        // updateSlider, updatePost, updateStory and the notification calls have already written
        // their extra fields into it by this point.
        multipartRequest.setParams(params);

        // With no image, the form carries only the text fields. An image is re-encoded as JPEG at
        // quality 80 whatever its source format, on the calling thread before the request is
        // queued. It is sent under the field name "image" as upload_image.jpg.
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            VolleyMultipartRequest.DataPart dataPart = new VolleyMultipartRequest.DataPart("upload_image.jpg",
                    baos.toByteArray(),
                    "image/jpeg");
            multipartRequest.addByteData("image", dataPart);
        }

        // 30 s first attempt. With the multiplier of 1, the single retry gets 60000 ms, so an
        // unanswered upload takes about 90 s before errorListener fires.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(multipartRequest);
    }

    // ==================== Sliders ====================

    public void getSliderImages(Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/slider/images";
        makeGetRequest(url, listener, error -> {
            // getStatusCode returns -1 when the error has no HTTP response, such as a timeout or a
            // lost connection. Such failures go straight to errorListener; only an actual 404 or
            // 405 from the server starts the fallback.
            int status = getStatusCode(error);
            // FALLBACK: If specific endpoint not found (404) or Method Not Allowed (405),
            // try the generic list endpoint
            if (status == 404 || status == 405) {
                String fallbackUrl = "https://community-app.example/api/slider/list";
                // The fallback request uses the caller's errorListener directly, so a failure
                // there is reported once and no further fallback is tried.
                makeGetRequest(fallbackUrl, listener, errorListener);
            } else {
                errorListener.onErrorResponse(error);
            }
        });
    }

    public void getAllSliders(Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Goes straight to the all endpoint, with no fallback, unlike getSliderImages.
        String url = "https://community-app.example/api/slider/all";
        makeGetRequest(url, listener, errorListener);
    }

    public void addSlider(Map<String, String> params, Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/slider/add";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updateSlider(int id, Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // A null params map is replaced by a fresh one. A non-null map is changed in place to
        // carry "id", overwriting any id already there, before submitMultipart sends it.
        Map<String, String> updateParams = params != null ? params : new HashMap<>();
        updateParams.put("id", String.valueOf(id));
        String url = "https://community-app.example/api/slider/update";
        submitMultipart(url, updateParams, image, listener, errorListener);
    }

    public void deleteSlider(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/slider/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "deleteSlider JSON error", e);
        }
    }

    public void toggleSlider(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // Only the id is sent, with no target state, so the resulting state depends on what
            // the server currently holds.
            json.put("id", id);
            String url = "https://community-app.example/api/slider/toggle";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "toggleSlider JSON error", e);
        }
    }

    // ==================== Posts ====================

    public void createBloodPost(Map<String, String> params,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // JSON overload. Each field becomes a string property. If building fails, the success
        // listener receives success false with "Error creating request"; errorListener is not
        // called.
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            String url = "https://community-app.example/api/post/create";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            sendErrorJson(listener, "Error creating request");
        }
    }

    public void createBloodPost(Map<String, String> params, Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Same endpoint as the JSON overload, but sent as a form. A null image sends the fields
        // alone, so both overloads can create text-only posts.
        String url = "https://community-app.example/api/post/create";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updatePost(int id, Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Same id handling as updateSlider: a null map becomes a new one, otherwise the caller's
        // map gains "id".
        Map<String, String> updateParams = params != null ? params : new HashMap<>();
        updateParams.put("id", String.valueOf(id));
        String url = "https://community-app.example/api/post/update";
        submitMultipart(url, updateParams, image, listener, errorListener);
    }

    public void deletePost(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/post/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            // A JSON failure is reported to errorListener as a VolleyError with a fixed message.
            // The story calls below handle it the same way.
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void updatePostStatus(int id, String status, String reason,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("status", status);
            // reason is added only when non-null. A null status is dropped by JSONObject.put, so
            // the body can end up holding only id.
            if (reason != null)
                json.put("reason", reason);
            String url = "https://community-app.example/api/post/status";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void getPublicPosts(Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/post/public";
        makeGetRequest(url, listener, error -> {
            // Same fallback rule as getSliderImages: only an HTTP 404 or 405 switches to the list
            // endpoint, and only once. A -1 from getStatusCode and any other code go straight to
            // errorListener.
            int status = getStatusCode(error);
            // FALLBACK: Use generic post/list if public endpoint is missing
            if (status == 404 || status == 405) {
                String fallbackUrl = "https://community-app.example/api/post/list";
                makeGetRequest(fallbackUrl, listener, errorListener);
            } else {
                errorListener.onErrorResponse(error);
            }
        });
    }

    public void getMyPosts(int userId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // user_id comes from the caller; nothing here reads it from AuthManager.
        String url = "https://community-app.example/api/post/my?user_id=" + userId;
        makeGetRequest(url, listener, errorListener);
    }

    // ==================== Stories ====================

    public void getDonationStories(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Negative ids are clamped to 0, so -1 becomes donor_id=0 and the query always carries a
        // non-negative number.
        String url = "https://community-app.example/api/story/list?donor_id=" + Math.max(0, donorId);
        makeGetRequest(url, listener, errorListener);
    }

    public void getMyStory(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Unlike getDonationStories, the id is not clamped, so -1 is sent as donor_id=-1.
        String url = "https://community-app.example/api/story/my?donor_id=" + donorId;
        makeGetRequest(url, listener, errorListener);
    }

    public void addStory(Map<String, String> params, Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/story/create";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updateStory(int storyId, int donorId, Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // params must be non-null and mutable. Both ids are written into the caller's map,
        // overwriting any id or donor_id it already held.
        params.put("id", String.valueOf(storyId));
        params.put("donor_id", String.valueOf(donorId));
        String url = "https://community-app.example/api/story/update";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void deleteStory(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/story/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void toggleStoryLike(int storyId, int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // Only the story and donor are sent, with no wanted state, so each call leaves the
            // resulting like state to the server.
            json.put("story_id", storyId);
            json.put("donor_id", donorId);
            String url = "https://community-app.example/api/story/like";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void addStoryComment(int storyId, int donorId, String comment,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("story_id", storyId);
            json.put("donor_id", donorId);
            // A null comment is dropped from the body by JSONObject.put rather than sent as JSON
            // null.
            json.put("comment", comment);
            String url = "https://community-app.example/api/story/comment";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void deleteStoryComment(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            // This deletes by comment id alone; no donor id goes with it.
            String url = "https://community-app.example/api/story/comment-delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void toggleCommentLike(int commentId, int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // Mirrors toggleStoryLike, with comment_id in place of story_id.
            json.put("comment_id", commentId);
            json.put("donor_id", donorId);
            String url = "https://community-app.example/api/story/comment-like";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void addStoryReply(int storyId, int donorId, String comment, int parentId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("story_id", storyId);
            json.put("donor_id", donorId);
            json.put("comment", comment);
            // The body is the same as addStoryComment's, plus parent_id, and it goes to a
            // different endpoint.
            json.put("parent_id", parentId);
            String url = "https://community-app.example/api/story/comment-reply";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void getStoryComments(int storyId, int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Negative donor ids are clamped to 0, as in getDonationStories. storyId is sent
        // unchanged.
        int safeDonorId = Math.max(0, donorId);
        String url = "https://community-app.example/api/story/comments"
                + "?story_id=" + storyId + "&donor_id=" + safeDonorId;
        makeGetRequest(url, listener, errorListener);
    }

    public void getStoryReplies(int commentId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // donor_id comes from the donor held by AuthManager, not from a parameter. It defaults to
        // 0 when getDonor returns null; getDonor is called once for the check and again for the
        // id.
        int donorId = 0;
        if (authManager.getDonor() != null) {
            donorId = authManager.getDonor().getId();
        }
        String url = "https://community-app.example/api/story/comment-replies"
                + "?comment_id=" + commentId + "&donor_id=" + donorId;
        makeGetRequest(url, listener, errorListener);
    }

    // ==================== Notifications ====================

    public void sendNotification(String title, String message,
            String targetType, int targetDonorId,
            int senderId, String senderName,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Delegates with a null image, so the notification still goes out as a form, carrying text
        // fields only.
        sendNotification(title, message, null, targetType, targetDonorId, senderId, senderName, listener,
                errorListener);
    }

    public void sendNotification(String title, String message,
            Bitmap image,
            String targetType, int targetDonorId,
            int senderId, String senderName,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("message", message);
        params.put("targetType", targetType);
        // targetDonorId is sent only when targetType is exactly "specific", compared
        // case-sensitively. Calling equals on the literal also handles a null targetType. For
        // example, targetType "all" with id 7 sends no targetDonorId at all.
        if ("specific".equals(targetType)) {
            params.put("targetDonorId", String.valueOf(targetDonorId));
        }
        // senderId and senderName are taken from the caller as given; nothing here fills them from
        // AuthManager.
        params.put("senderId", String.valueOf(senderId));
        params.put("senderName", senderName);

        String url = "https://community-app.example/api/notification/send";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updateNotification(int id, String title, String message,
            String targetType, int targetDonorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Passes a null image and removeImage false, so the form carries neither an imageLink
        // field nor an image.
        updateNotification(id, title, message, null, false, targetType, targetDonorId, listener, errorListener);
    }

    public void updateNotification(int id, String title, String message,
            Bitmap image, boolean removeImage,
            String targetType, int targetDonorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        // Same target rules as sendNotification, plus the id. Sender fields are not sent on
        // update.
        params.put("id", String.valueOf(id));
        params.put("title", title);
        params.put("message", message);
        params.put("targetType", targetType);
        if ("specific".equals(targetType)) {
            params.put("targetDonorId", String.valueOf(targetDonorId));
        }
        // An empty imageLink clears the stored image, as for emergency services.
        if (removeImage) params.put("imageLink", "");

        // If removeImage is true and an image is also given, the form carries both the empty
        // imageLink and the new image.
        String url = "https://community-app.example/api/notification/update";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void getAllNotifications(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // donor_id is sent even for the full listing. Like the other notification queries, it is
        // not clamped.
        String url = "https://community-app.example/api/notification/all?donor_id=" + donorId;
        makeGetRequest(url, listener, errorListener);
    }

    public void getMyNotifications(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/notification/my?donor_id=" + donorId;
        makeGetRequest(url, listener, errorListener);
    }

    public void getUnreadCount(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/notification/unread-count?donor_id=" + donorId;
        makeGetRequest(url, listener, errorListener);
    }

    public void markNotificationRead(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/notification/read";
            // The notification writes below only log a JSON failure, so neither listener fires in
            // that case.
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void markAllNotificationsRead(int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("donor_id", donorId);
            // Marks everything for one donor by donor_id, not by a list of notification ids.
            String url = "https://community-app.example/api/notification/read-all";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void recordNotificationView(int notificationId, int donorId,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("notification_id", notificationId);
            json.put("donor_id", donorId);
            String url = "https://community-app.example/api/notification/view";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void deleteNotification(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/notification/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    // ==================== Emergency Services ====================

    public void getEmergencyServices(String category,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url;
        // Only a non-empty category other than exactly "all" becomes a filter. It is URL-encoded
        // but not trimmed or lowercased, so "All" or " all" are sent as category values.
        if (category != null && !category.isEmpty() && !category.equals("all")) {
            url = "https://community-app.example/api/emergency/list?category="
                    + URLEncoder.encode(category);
        } else {
            url = "https://community-app.example/api/emergency/list";
        }
        makeGetRequest(url, listener, errorListener);
    }

    public void getAllEmergencyServices(Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/emergency/all";
        makeGetRequest(url, listener, errorListener);
    }

    public void createEmergencyService(Map<String, String> params,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // Text-only create. createEmergencyServiceWithImage posts the same kind of fields to
            // the same endpoint as a form. A JSON failure here is only logged.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            String url = "https://community-app.example/api/emergency/create";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void updateEmergencyService(Map<String, String> params,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // The fields are sent exactly as given, and no id is added here, unlike updateSlider
            // or updatePost.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
            String url = "https://community-app.example/api/emergency/update";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void deleteEmergencyService(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/emergency/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void toggleEmergencyService(int id,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/emergency/toggle";
            // Only the id is sent; the new state depends on what the server holds.
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            Log.e(TAG, "JSON error", e);
        }
    }

    public void createEmergencyServiceWithImage(Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Same endpoint as createEmergencyService, but sent through submitMultipart, so the 30 s
        // timeout applies and no JSON Content-Type is set.
        String url = "https://community-app.example/api/emergency/create";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updateEmergencyServiceWithImage(Map<String, String> params,
            Bitmap image,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Same endpoint as updateEmergencyService, sent as a form. The params map is sent as
        // given, with no id added.
        String url = "https://community-app.example/api/emergency/update";
        submitMultipart(url, params, image, listener, errorListener);
    }

    // ==================== Admin Specifics ====================

    public void updateNotice(String notice, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            // A null notice is dropped from the body. A JSON failure reaches errorListener as a
            // VolleyError.
            json.put("notice", notice);
            String url = "https://community-app.example/api/admin/update-notice";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError("JSON Error"));
        }
    }

    public void getAdminStats(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/admin/stats";
        makeGetRequest(url, listener, errorListener);
    }

    public void getAllDonors(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same list endpoint as getApprovedDonors, but with no query parameters at all.
        String url = "https://community-app.example/api/donor/list";
        makeGetRequest(url, listener, errorListener);
    }

    public void getAdminPosts(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/post/admin";
        makeGetRequest(url, listener, errorListener);
    }

    public void getAdminPostsByStatus(String status, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // status is appended without URL encoding, and null asks for the unfiltered list. For
        // example, "pending" gives .../api/post/admin?status=pending.
        String url = "https://community-app.example/api/post/admin" + (status != null ? "?status=" + status : "");
        makeGetRequest(url, listener, errorListener);
    }

    public void getAdminStories(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/story/admin";
        makeGetRequest(url, listener, errorListener);
    }

    public void getAdminStoriesByStatus(String status, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Same rule as getAdminPostsByStatus: the raw status goes in the query, and null means no
        // filter.
        String url = "https://community-app.example/api/story/admin" + (status != null ? "?status=" + status : "");
        makeGetRequest(url, listener, errorListener);
    }

    public void getCommitteeMembers(Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/admin/committee/list";
        makeGetRequest(url, listener, errorListener);
    }

    public void addCommitteeMember(Map<String, String> params, Bitmap image, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        String url = "https://community-app.example/api/admin/committee/add";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void updateCommitteeMember(Map<String, String> params, Bitmap image, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // No id is added here; the params map is sent exactly as given.
        String url = "https://community-app.example/api/admin/committee/update";
        submitMultipart(url, params, image, listener, errorListener);
    }

    public void deleteCommitteeMember(int id, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            String url = "https://community-app.example/api/admin/committee/delete";
            makePostRequest(url, json, listener, errorListener);
        } catch (JSONException e) {
            // On a JSON failure this both logs and calls errorListener, so the caller still hears
            // back.
            Log.e(TAG, "deleteCommitteeMember JSON error", e);
            errorListener.onErrorResponse(new VolleyError("JSON Error"));
        }
    }

    public void updateFirebaseToken(int id, String firebaseToken) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("firebaseToken", firebaseToken);
            String url = "https://community-app.example/api/user/update-token";
            // Fire-and-forget: both outcomes are only logged, and the caller gets no callback. It
            // goes through makePostRequest, so the bearer token is attached when one is stored.
            makePostRequest(url, json,
                    response -> Log.d(TAG, "FCM token updated"),
                    error -> Log.e(TAG, "FCM token update failed", error));
        } catch (JSONException e) {
            Log.e(TAG, "FCM token JSON error", e);
        }
    }

    public void requestPasswordReset(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            // The email and phone variants share this endpoint; only the key in the body differs.
            // Any build exception goes to errorListener.
            String url = "https://community-app.example/api/user/request-password";
            makePostRequest(url, json, listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void requestPasswordResetByPhone(String phone, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("phone", phone);
            String url = "https://community-app.example/api/user/request-password";
            makePostRequest(url, json, listener, errorListener);
        } catch (Exception e) {
            errorListener.onErrorResponse(new VolleyError("Failed to build request"));
        }
    }

    public void resendVerification(String email, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        try {
            JSONObject json = new JSONObject();
            json.put("email", email);
            String url = "https://community-app.example/api/user/resend-verification";
            makePostRequest(url, json, listener, errorListener);
        } catch (Exception e) {
            // A build failure goes to the success listener as success false with a fixed message,
            // through sendErrorJson, not to errorListener.
            sendErrorJson(listener, "Failed to request resend");
        }
    }

    /**
     * Builds an object with success false and the given message and passes it to the success
     * listener. Callers that branch on the success flag therefore treat local failures like a
     * rejected request. Its own JSONException is only logged.
     */
    private void sendErrorJson(Response.Listener<JSONObject> listener, String message) {
        try {
            JSONObject err = new JSONObject();
            err.put("success", false);
            err.put("message", message);
            listener.onResponse(err);
        } catch (JSONException e) {
            Log.e(TAG, "sendErrorJson: Critical", e);
        }
    }

    public void cancelAll() {
        // The filter accepts every request, so this cancels all pending requests on this
        // instance's queue, whichever screen queued them. Volley does not deliver listeners for
        // cancelled requests, so callers still waiting get neither callback.
        requestQueue.cancelAll(request -> true);
    }

    /**
     * Returns the HTTP status when the error carries a network response. It returns -1 when the
     * error is null or has no response, as with a timeout or no connection, and -1 never matches
     * the 404 or 405 fallback checks.
     */
    private int getStatusCode(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        }
        return -1;
    }
}
