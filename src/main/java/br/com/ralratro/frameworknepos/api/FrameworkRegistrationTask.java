/*
 * Registers this app's use of the framework by POSTing the garage id, tracking id, platform and
 * process name to the base_url_parkmonit host, plus a short hash over the same values. The reply
 * body is not parsed, so a successful task leaves result null, and only the HTTP status and
 * failures decide which listener callback runs.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.R;
import br.com.ralratro.frameworknepos.analytics.DocumentUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class FrameworkRegistrationTask extends ApiRequestTask {

    private MBFrameworkNEPOS framework;
    private String processName;

    public FrameworkRegistrationTask(Context context, RequestListener listener, MBFrameworkNEPOS framework) {
        super(context, listener);
        this.framework = framework;
        // The process name is read once at construction and reused in both the host field and the
        // hash input.
        this.processName = context.getApplicationInfo().processName;
    }

    @Override
    protected Object parseResponse(String response) {
        return null;
    }

    @Override
    protected String getPath() {
        return "/api/v1/frameworks";
    }

    @Override
    protected String getUrl() {
        return context.getString(R.string.base_url_parkmonit) + getPath();
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected HttpEntity createBody() {
        String charset = "UTF-8";
        try {
            JSONObject mainJSON = new JSONObject();

            // The hash input joins the same four values, followed by a fixed suffix string, with
            // no separators between them.
            String hash = framework.getGaragem()
                + framework.getTrackingId()
                + "android"
                + processName
                + "HASH_SALT_PLACEHOLDER";

            // Only six characters of the sha1 result are sent: those at indices 2 through 7.
            mainJSON.put("garagem", framework.getGaragem())
                    .put("token", framework.getTrackingId())
                    .put("plataforma", "android")
                    .put("host", processName)
                    .put("hash", DocumentUtils.sha1(hash).substring(2,8));

            return new StringEntity(mainJSON.toString(), charset);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String,String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put("Content-Type","application/json");
        return additionalHeaders;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
