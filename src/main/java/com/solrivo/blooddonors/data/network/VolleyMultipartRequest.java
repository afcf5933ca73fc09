/*
 * Builds a multipart/form-data body by hand. getBody writes one part per text field, then one per
 * file part, then the closing boundary, all separated by the boundary string that
 * getBodyContentType also announces. Callers fill the request with setParams and addByteData
 * before it is queued. The raw NetworkResponse reaches the listener through parseNetworkResponse
 * and deliverResponse.
 */
package com.solrivo.blooddonors.data.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Volley request that sends multipart/form-data: the text fields from setParams and the files
 * added with addByteData. The reply is handed over raw, as a NetworkResponse.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";

    /**
     * Fixed per request instance from the clock, so the header and every part separator in the
     * body use the same value.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;
    /**
     * A HashMap, so text parts go out in no set order; file parts keep their insertion order in
     * the LinkedHashMap below.
     */
    private Map<String, String> params = new HashMap<>();
    private final Map<String, DataPart> byteData = new LinkedHashMap<>();

    public VolleyMultipartRequest(int method, String url,
            Response.Listener<NetworkResponse> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public void setParams(Map<String, String> params) {
        // A null argument becomes an empty map, so getBody never loops over null.
        this.params = params != null ? params : new HashMap<>();
    }

    public void addByteData(String partName, DataPart part) {
        // Adding a second part under the same name replaces the first one.
        byteData.put(partName, part);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : params.entrySet()) {
            // For a field name=A this writes "--" plus the boundary, the header, a blank line,
            // then "A" and a line end; a null value is sent as an empty part.
            write(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + field.getKey() + "\"" + LINE_END + LINE_END
                    + (field.getValue() != null ? field.getValue() : "") + LINE_END);
        }
        for (Map.Entry<String, DataPart> file : byteData.entrySet()) {
            DataPart part = file.getValue();
            write(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\""
                    + part.fileName + "\"" + LINE_END
                    + "Content-Type: " + part.mimeType + LINE_END + LINE_END);
            out.write(part.content, 0, part.content.length);
            write(out, LINE_END);
        }
        // The closing delimiter carries a trailing "--", which marks the end of the body.
        write(out, "--" + boundary + "--" + LINE_END);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        // UTF-8 keeps non-ASCII text, such as Bengali field values, intact in the body.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response is passed through unparsed; cache entries come from the reply headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /** One file part of the body. */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String mimeType;

        public DataPart(String fileName, byte[] content, String mimeType) {
            this.fileName = fileName;
            this.content = content;
            this.mimeType = mimeType;
        }
    }
}
