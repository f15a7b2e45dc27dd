/*
 * Logs a user in by POSTing email and password under nepos.user, together with the garage id from
 * the MBFrameworkNEPOS singleton under nepos.estabelecimento.idEc. ApiRequestTask sends the
 * request on a background thread, and parseResponse reads nepos.response and returns a credentials
 * map on success.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask extends ApiRequestTask {

    private String email, password;

    public LoginTask(Context context, RequestListener listener, String email, String password) {
        super(context, listener);
        this.email = email;
        this.password = password;
    }

    @Override
    protected String getPath() {
        return "/login";
    }
    @Override
    protected String getMethod() { return "POST"; }

    @Override
    protected HttpEntity createBody() {
        String charset="UTF-8";
        try {
            JSONObject mainJSON = new JSONObject();
            JSONObject neposJSON = new JSONObject();
            JSONObject userJSON = new JSONObject();
            userJSON.put("email", email);
            userJSON.put("senha", password);
            neposJSON.put("user",userJSON);
            // The garage id is read from the singleton when the body is built, so it reflects the
            // value at send time.
            MBFrameworkNEPOS app = MBFrameworkNEPOS.getInstance(context);
            JSONObject estabelecimentoJSON = new JSONObject();
            estabelecimentoJSON.put("idEc", app.getGaragem());
            neposJSON.put("estabelecimento",estabelecimentoJSON);
            mainJSON.put("nepos",neposJSON);
            return new StringEntity(mainJSON.toString(), charset);
        } catch (Throwable throwable) {
            // A JSONException keeps its type through this rethrow and ends as error code -1001 in
            // doInBackground.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String,String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put("Content-Type","application/json");
        return additionalHeaders;
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        JSONObject mainJSON = new JSONObject(response);
        JSONObject neposJSON = mainJSON.getJSONObject("nepos");
        boolean responseBool = neposJSON.getBoolean("response");

        if(responseBool)
        {
            // The map keys differ from the reply field names: key is stored as chave and idUsuario
            // as codigo. A missing field throws JSONException, which is reported as -1001.
            Map<String,String> credenciais = new HashMap<String,String>();
            credenciais.put("token", neposJSON.getString("token"));
            credenciais.put("chave", neposJSON.getString("key"));
            credenciais.put("codigo", neposJSON.getString("idUsuario"));
            return credenciais;
        }
        else {
            // Every refusal becomes error code -404, whatever the reply says. This is the same
            // code checkStatus uses for an HTTP 404.
            throw new ApiException(context, -404);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
