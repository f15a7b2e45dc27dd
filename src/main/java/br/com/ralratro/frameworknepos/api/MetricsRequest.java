/*
 * Reports the outcome of another request as a JSON POST to a metrics endpoint, and ignores the
 * reply. The constructor copies the status code, request body and response from the given task.
 * That task's own getRequestBody and getResponse therefore decide what is sent, such as
 * PaymentRequest's versions with fields removed. The task's statusCode must be non-null, since it
 * is unboxed with intValue.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;
import android.os.Build;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public final class MetricsRequest extends ApiRequestTask {

    private String type;
    private String uuid;
    private String appVersion;
    private String deviceModel;
    private String ticket;
    private String parameters;
    private String reportedStatusCode;
    private String reportedResponse;
    /**
     * Public and not set by the constructor, so createBody sends whatever these hold: null and
     * false unless the caller assigns them.
     */
    public String errorLabel;
    public boolean hasError;

    public MetricsRequest(Context context, ApiRequestTask apiRequestTask, String type, String uuid, String ticket) {
        super(context, null);
        this.type = type;
        this.uuid = uuid;
        this.ticket = ticket;
        this.reportedStatusCode = String.valueOf(apiRequestTask.statusCode.intValue());
        this.parameters = apiRequestTask.getRequestBody();
        this.reportedResponse = apiRequestTask.getResponse();
        this.deviceModel = Build.MODEL;
        // A fixed value is sent as the app version; it is not read from the installed package.
        this.appVersion = "1.2.7";
    }

    @Override
    public void start() {
        // Runs on the thread pool executor, so the report can proceed alongside other tasks
        // instead of queuing behind them.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String getUrl() {
        // Builds the full URL from the base resource plus the same path that getPath returns, so
        // the two must be changed together.
        return context.getString(R.string.base_url_parkmonit) + "/api/v1/metricas";
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String trackingId = MBFrameworkNEPOS.getInstance(context).getTrackingId();
        // Authenticates with the framework's tracking id rather than a user token.
        headers.put("Authorization", "Token " + trackingId);
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    protected String getPath() {
        return "/api/v1/metricas";
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected HttpEntity createBody() {
        try {
            JSONObject body = new JSONObject();
            body.put("tipo", type);
            body.put("uuid", uuid);
            body.put("versao_do_aplicativo", appVersion);
            body.put("plataforma", "android");
            body.put("modelo_do_aparelho", deviceModel);
            body.put("ticket", ticket);
            body.put("parametros", parameters);
            body.put("status_code", reportedStatusCode);
            body.put("resposta", reportedResponse);
            body.put("label_erro", errorLabel);
            body.put("erro", hasError);
            return new StringEntity(body.toString(), "UTF-8");
        } catch (Exception e) {
            // JSONObject.put and the UTF-8 StringEntity constructor throw checked exceptions that
            // createBody cannot declare, so they are rethrown unchanged.
            throw rethrow(e);
        }
    }

    @Override
    protected Object parseResponse(String response) {
        // The reply carries nothing the caller needs, so there is nothing to parse.
        return null;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is. The
        // RuntimeException return type only lets callers write "throw rethrow(e)".
        throw (T) thrown;
    }
}
