/*
 * Queries parking data for a card by POSTing the session token, user id, card number, capture type
 * and garage id, then wraps a successful reply in a ParkingInfo. Callers must set the public
 * fields before start, because createBody reads them on the background thread. A refusal becomes
 * an ApiException for an expired session, for a server message, or a default error.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.R;
import br.com.ralratro.frameworknepos.modelo.ParkingInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class ParkingQueryTask extends ApiRequestTask {

    public String token, userId, cardNumber;//user id is the nepos user id
    public int captureType;

    public ParkingQueryTask(Context context, RequestListener listener) {
        super(context, listener);
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {

        JSONObject mainJSON = new JSONObject(response);
        // isNull is true both for a missing nepos key and for a JSON null, and either case gives
        // -1001.
        if(mainJSON.isNull("nepos")) throw new ApiException(context, -1001);
        JSONObject neposJSON = new JSONObject(response).getJSONObject("nepos");
        boolean responseBoolean = neposJSON.getBoolean("response");

        if(!responseBoolean) {
            // The checks run in this order, so an invalid session wins over any message. An empty
            // message falls through to the default -422 error built from the context.
            if(!neposJSON.isNull("sessaoInvalida") && neposJSON.getBoolean("sessaoInvalida"))
                throw new ApiException(-401, context.getString(R.string.erro_sessao_expirada));
            else if(!neposJSON.isNull("message") && !neposJSON.getString("message").equalsIgnoreCase(""))
                throw new ApiException(-422, neposJSON.getString("message"));
            else
                throw new ApiException(context, -422);
        }

        ParkingInfo info = new ParkingInfo(neposJSON);
        // The capture type sent in the request is copied onto the result, so the caller gets it
        // back with the parsed data.
        info.captureType = captureType;
        return info;
    }

    @Override
    protected void checkStatus(int statusCode, String response) throws ApiException {
        // Delegates unchanged to the base mapping of 401, 404 and 500.
        super.checkStatus(statusCode, response);
    }

    @Override
    protected String getPath() {
        return "/consulta/estacionamento";
    }
    @Override
    protected String getMethod() { return "POST"; }

    @Override
    protected HttpEntity createBody() {
        String charset="UTF-8";
        try {
            //body
            JSONObject mainJSON = new JSONObject();
            JSONObject neposJSON = new JSONObject();
            JSONObject userJSON = new JSONObject();
            userJSON.put("token", token);
            userJSON.put("idUsuario", userId);
            neposJSON.put("user",userJSON);
            neposJSON.put("numeroCartao", cardNumber);
            neposJSON.put("tipoCaptura", captureType);
            MBFrameworkNEPOS app = MBFrameworkNEPOS.getInstance(context);
            // Unlike the login body, idEc sits directly under nepos, beside numeroCartao and
            // tipoCaptura.
            neposJSON.put("idEc", app.getGaragem());
            mainJSON.put("nepos",neposJSON);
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
