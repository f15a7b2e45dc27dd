package am4.almeidajr.util;

import am4.almeidajr.R;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the web service with Volley and hands the reply to the delegate, with the tag given to
 * the request.
 *
 * Every request goes to the server named by R.string.ws_base_url; only the path and query of the
 * URL the caller names are kept. A failure comes back as a JSONObject with "error" (the server's
 * message, or Volley's) and, when the server answered, "code" (the HTTP status). A 2xx reply with
 * an empty or non-JSON body is a failure without "code"; its "error" holds the JSON parser's
 * message ("End of input at character 0 of" for an empty body). connWsArray delivers a failure as
 * a one-element array holding that object, and a reply that is a single object as a one-element
 * array too.
 */
public class VolleyConnection {

    private static final String TAG = VolleyConnection.class.getSimpleName();

    /** Time allowed for one request; requests are not repeated, so a POST is never sent twice. */
    private static final int TIMEOUT_MS = 10000;

    /** One queue for the whole process. */
    private static RequestQueue requestQueue;

    private final Context context;

    public OnTaskCompleted delegate;

    public VolleyConnection(Context context) {
        this.context = context;
    }

    /**
     * Request whose reply is a JSON object, delivered to processFinish(JSONObject, tag).
     */
    public void connWs(String url, int method, JSONObject body, final String token, final String tag) {
        String serverUrl = serverUrl(context, url);
        Log.d(TAG, method + " " + serverUrl);

        JsonObjectRequest request = new JsonObjectRequest(method, serverUrl, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (delegate != null) {
                            delegate.processFinish(response, tag);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (delegate != null) {
                            delegate.processFinish(errorReply(error), tag);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers(token);
            }
        };

        send(request);
    }

    /**
     * Request whose reply is a JSON array, delivered to processFinish(JSONArray, tag).
     */
    public void connWsArray(String url, int method, JSONObject body, final String token, final String tag) {
        String serverUrl = serverUrl(context, url);
        Log.d(TAG, method + " " + serverUrl);

        JsonRequest<JSONArray> request = new JsonRequest<JSONArray>(method, serverUrl,
                body == null ? null : body.toString(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (delegate != null) {
                            delegate.processFinish(response, tag);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (delegate != null) {
                            delegate.processFinish(new JSONArray().put(errorReply(error)), tag);
                        }
                    }
                }) {
            @Override
            protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
                try {
                    Object reply = new JSONTokener(bodyText(response)).nextValue();
                    if (reply instanceof JSONObject) {
                        reply = new JSONArray().put(reply);
                    }
                    if (!(reply instanceof JSONArray)) {
                        return Response.error(new ParseError(new JSONException("Not a JSON array: " + reply)));
                    }
                    return Response.success((JSONArray) reply, HttpHeaderParser.parseCacheHeaders(response));
                } catch (JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return headers(token);
            }
        };

        send(request);
    }

    /**
     * The URL on this app's server: the base of R.string.ws_base_url with the path and query of
     * the given URL.
     */
    static String serverUrl(Context context, String url) {
        String base = context.getString(R.string.ws_base_url);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Uri uri = Uri.parse(url);
        StringBuilder serverUrl = new StringBuilder(base);
        if (uri.getEncodedPath() != null) {
            serverUrl.append(uri.getEncodedPath());
        }
        if (uri.getEncodedQuery() != null) {
            serverUrl.append('?').append(uri.getEncodedQuery());
        }
        return serverUrl.toString();
    }

    private void send(Request<?> request) {
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue(context).add(request);
    }

    private static synchronized RequestQueue queue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new ServerStack());
        }
        return requestQueue;
    }

    /** The token goes in the Authorization header; a request without token has none. */
    private static Map<String, String> headers(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (token != null) {
            headers.put("Authorization", "Bearer " + token);
        }
        return headers;
    }

    private static String bodyText(NetworkResponse response) {
        if (response.data == null) {
            return "";
        }
        try {
            return new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            return new String(response.data);
        }
    }

    /**
     * The failure as the callers read it: the server's JSON reply (or its first element) when it
     * sent one, "error" when that has none, and "code" with the HTTP status when there was one.
     */
    private static JSONObject errorReply(VolleyError error) {
        JSONObject reply = new JSONObject();
        try {
            NetworkResponse response = error.networkResponse;
            if (response != null) {
                String text = bodyText(response);
                Object body = null;
                try {
                    body = new JSONTokener(text).nextValue();
                } catch (JSONException e) {
                    // not JSON: the text itself is the message
                }
                if (body instanceof JSONArray && ((JSONArray) body).optJSONObject(0) != null) {
                    body = ((JSONArray) body).optJSONObject(0);
                }
                if (body instanceof JSONObject) {
                    reply = (JSONObject) body;
                }
                if (!reply.has("error")) {
                    reply.put("error", text.trim().isEmpty() ? error.toString() : text);
                }
                reply.put("code", response.statusCode);
            } else {
                reply.put("error", error.getMessage() != null ? error.getMessage() : error.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        Log.w(TAG, "request failed: " + reply);
        return reply;
    }

    /**
     * HurlStack with two changes: a DELETE sends its body (the unpin requests carry their ids in
     * one; HurlStack sends none), and an error reply without a body reads as an empty body (in
     * HurlStack it fails on a null stream and loses its HTTP status).
     */
    private static class ServerStack extends HurlStack {

        @Override
        protected InputStream createInputStream(Request<?> request, HttpURLConnection connection) {
            InputStream in;
            try {
                in = connection.getInputStream();
            } catch (IOException e) {
                in = connection.getErrorStream();
            }
            return in != null ? in : new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            byte[] body = request.getBody();
            if (request.getMethod() != Request.Method.DELETE || body == null) {
                return super.executeRequest(request, additionalHeaders);
            }

            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(request.getTimeoutMs());
            connection.setReadTimeout(request.getTimeoutMs());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod("DELETE");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", request.getBodyContentType());
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            List<Header> headers = new ArrayList<>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new Header(field.getKey(), value));
                    }
                }
            }
            return new HttpResponse(status, headers, connection.getContentLength(),
                    createInputStream(request, connection));
        }
    }
}
