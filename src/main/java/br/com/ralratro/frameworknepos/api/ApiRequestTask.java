/*
 * Runs one HTTP request off the main thread and reports the outcome to a RequestListener.
 * Subclasses supply the path, method, body, headers and a parser. doInBackground calls sendRequest
 * and then parseResponse, and it turns every failure into an ApiException stored in error, with
 * status -1 instead of 0. onPostExecute then calls the success or error callback, where the
 * listener reads result, error, statusCode and the recorded request and response text from the
 * task.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import br.com.ralratro.frameworknepos.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

@SuppressWarnings("WeakerAccess")
public abstract class ApiRequestTask extends AsyncTask<Void, Void, Integer> {
    protected Context context;
    /**
     * Holds the last HTTP status code read by sendRequest; it stays 0 when no response code was
     * read.
     */
    public Integer statusCode = 0;
    public Object result;
    public ApiException error;
    private String response;
    private String requestBody;
    private RequestListener listener;
    private String cookie;

    public ApiRequestTask(Context context, RequestListener listener) {
        this.listener = listener;
        this.context = context;
    }

    protected abstract Object parseResponse(String response) throws ApiException, JSONException;

    protected abstract String getPath();

    /**
     * Joins the base URL string resource with the subclass path. Subclasses may override this to
     * target another host.
     */
    protected String getUrl() {
        return this.context.getString(R.string.base_url_nepos) + getPath();
    }

    protected abstract String getMethod();

    protected abstract HttpEntity createBody();

    protected Map<String, String> getHeaders() {
        return null;
    }

    /**
     * Only 401, 404 and 500 throw here. Any other non-OK status returns normally, and sendRequest
     * then throws a plain Exception that doInBackground reports as -500.
     */
    protected void checkStatus(int statusCode, String response) throws ApiException
    {
        if(statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
            throw new ApiException(context, -401);
        else if(statusCode == HttpURLConnection.HTTP_NOT_FOUND)
            throw new ApiException(context, -404);
        else if(statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
            throw new ApiException(context, -500);
    }

    @Override
    protected void onCancelled() {
    }

    protected Integer doInBackground(Void... params) {
        int status = 0;
        // response is stored before parsing, so getResponse still returns the raw reply when
        // parseResponse throws.
        try { response = sendRequest(); result = parseResponse(response); }
        catch (ApiException ex) { ex.printStackTrace(); error = ex; status = -1;}
        catch (JSONException ex) { ex.printStackTrace(); error = new ApiException(context, -1001); status = -1; }
        catch (FileNotFoundException ex) { ex.printStackTrace(); error = new ApiException(context, -1002); status = -1; }
        catch (IOException ex) {
            ex.printStackTrace();

            // After an I/O failure the active network is checked: no connection gives -1000,
            // otherwise the code is -500.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if(!isConnected)
                error = new ApiException(context, -1000);
            else
                error = new ApiException(context, -500);
            status = -1;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            error = new ApiException(context, -500);
            status = -1;
        }
        return status;
    }

    @Override
    protected void onPostExecute(final Integer result) {
        if(listener != null) {
            // result here is the status from doInBackground: 0 on success, -1 on any caught
            // failure.
            if (result == 0)
                listener.conexaoRetornouComSucesso(this);
            else {
                listener.conexaoRetornouComErro(this);
            }
        }
    }

    /**
     * AsyncTask lets each instance run only once, so every request needs a new task.
     */
    public void start() {
        execute();
    }

    private String sendRequest() throws Exception
    {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        BufferedInputStream bis = null;
        try {
            URL url = new URL(this.getUrl());
            connection = (HttpURLConnection)url.openConnection();
            if (connection != null) {
                // Timeouts are in milliseconds: 60 s to connect and 120 s to read.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(120000);
                connection.setDoInput(true);
                connection.setRequestMethod(this.getMethod());
                connection.setUseCaches(true);
                applyHeaders(connection);
                // checkCancelled runs between steps, so a cancelled task stops with error -800
                // before the next network action.
                checkCancelled();

                // Only methods other than GET and DELETE send a body. The body text is kept in
                // requestBody for getRequestBody.
                if (!this.getMethod().equals("GET") && !this.getMethod().equals("DELETE")) {
                    connection.setDoOutput(true);

                    checkCancelled();
                    outputStream = connection.getOutputStream();
                    this.requestBody = EntityUtils.toString(createBody(), "UTF-8");
                    if (this.requestBody != null) {
                        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        writer.write(this.requestBody);
                        writer.flush();
                        writer.close();
                        outputStream.close();
                    }
                } else {
                    connection.setDoOutput(false);
                }
                checkCancelled();
            } else {
                throw new Exception("Objeto da conexão está nulo.");
            }

            try {
                statusCode = connection.getResponseCode();
            } catch (IOException ex) {
                // a 401 can surface as an IOException on the first read; the second read yields the code
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_UNAUTHORIZED)
                    throw ex;
            }
            // Only the first Set-Cookie header value is kept.
            List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
            if(cookies != null && cookies.size() > 0)
                this.cookie = cookies.get(0);
            checkCancelled();
            // Both 200 and 203 count as success, and their body is returned for parsing.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE) {
                bis = new BufferedInputStream(connection.getInputStream(), 8192);
                return readStream(bis);
            } else {
                // An error reply with no body has no error stream.
                if (connection.getErrorStream() != null)
                    bis = new BufferedInputStream(connection.getErrorStream(), 8192);
                // The error body, if any, is read only so checkStatus can see it; it is never
                // returned.
                String errorResponse = bis != null ? readStream(bis) : null;
                checkStatus(statusCode, errorResponse);
            }

            throw new Exception();
        }
        catch(IOException ex)
        {
            throw ex;
        }
        finally
        {
            // Running these steps in finally means the stream is closed and the connection
            // released on every path, including the return and any thrown exception.
            if(bis != null)
                bis.close();

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Reads the whole stream into memory, then inflates it when the first two bytes are the gzip
     * header. Plain data is decoded with the platform default charset, and gzipped data is decoded
     * as UTF-8.
     */
    private static String readStream(InputStream inputStream)
    {
        BufferedInputStream bis = new BufferedInputStream(inputStream, 8192);
        ByteArrayBuffer baf = new ByteArrayBuffer(1024);
        try {
            int current;
            while ((current = bis.read()) != -1) {
                baf.append(current);
            }
            byte[] data = baf.toByteArray();

            if (data.length >= 2) {
                // Example: a gzip stream starts with bytes 0x1f then 0x8b, giving 0x1f | 0x8b00 =
                // 0x8b1f, which equals GZIP_MAGIC.
                int head = (data[0] & 0xff) | ((data[1] << 8) & 0xff00); // this works for both big and little endian machines

                if (GZIPInputStream.GZIP_MAGIC == head) {
                    GZIPInputStream stream = new GZIPInputStream(new ByteArrayInputStream(data));
                    return readText(stream, "UTF-8");
                }
            }

            return new String(data);
        }
        catch (Throwable throwable)
        {
            // Any read failure, including an IOException, is rethrown with its own type, so
            // doInBackground's catches still tell the types apart.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Returns null when reading fails, and readStream passes that null on as the response.
     */
    private static String readText(InputStream stream, String encoding) {
        ByteArrayOutputStream buf;
        try {
            String text = null;
            buf = new ByteArrayOutputStream();
            int c;
            while ((c = stream.read()) != -1) {
                buf.write(c);
            }
            buf.close();
            text = new String(buf.toByteArray(), encoding);
            return text;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Throws error code -800 once cancel has been requested on this task.
     */
    private void checkCancelled() throws ApiException
    {
        if(isCancelled())
            throw new ApiException(context, -800);
    }


    private void applyHeaders(HttpURLConnection connection) {
        if(connection == null) return;

        Map<String, String> additionalHeaders = getHeaders();
        // A null from getHeaders means no extra headers; the base class returns null.
        if(additionalHeaders == null) return;

        for (Map.Entry<String, String> entry : additionalHeaders.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Both getters return "" rather than null before a request has run, or when no body was sent
     * or received.
     */
    public String getRequestBody() {
        return requestBody != null ? requestBody : "";
    }

    public String getResponse() {
        return response != null ? response : "";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
