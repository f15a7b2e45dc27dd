/*
 * Fetches the signed-in user's transactions by POSTing the garage id, session token and user code,
 * all read from the MBFrameworkNEPOS singleton. A successful reply becomes a List of Recibo in
 * reply order. A refusal becomes an ApiException for an expired session, for a server message, or
 * a default error.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.R;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransactionListTask extends ApiRequestTask {

    MBClienteNEPOS client;

    public TransactionListTask(Context context, RequestListener listener, MBClienteNEPOS client) {
        super(context, listener);
        this.client = client;
    }

    @Override
    protected String getPath() {
        return "/lista/transacoes";
    }
    @Override
    protected String getMethod() { return "POST"; }

    @Override
    protected HttpEntity createBody() {
        String charset="UTF-8";
        try {
            JSONObject mainJSON = new JSONObject();
            JSONObject neposJSON = new JSONObject();
            JSONObject parametrosJSON = new JSONObject();
            JSONObject userJSON = new JSONObject();
            // The singleton is fetched again for each value. The token and user code must already
            // be stored there, because they are read when the body is built.
            parametrosJSON.put("idEc", MBFrameworkNEPOS.getInstance(context).getGaragem());
            userJSON.put("token", MBFrameworkNEPOS.getInstance(context).getTokenNEPOS());
            userJSON.put("idUsuario", MBFrameworkNEPOS.getInstance(context).getCodigoNEPOS());
            neposJSON.put("parametros",parametrosJSON);
            neposJSON.put("user",userJSON);
            // Resulting shape:
            // {"nepos":{"parametros":{"idEc":...},"user":{"token":...,"idUsuario":...}}}.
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

    @Override
    protected String getUrl() {
        // Uses the same base_url_nepos host as the base class, looked up through the Resources
        // object.
        return context.getResources().getString(R.string.base_url_nepos) + getPath();
    }

    @Override
    public Object parseResponse(String response) throws ApiException, JSONException {

        JSONObject mainJSON = new JSONObject(response);
        JSONObject neposJSON = mainJSON.getJSONObject("nepos");
        boolean responseBool = neposJSON.getBoolean("response");

        if(responseBool) {
            JSONArray transacoesArray = neposJSON.getJSONArray("transacoes");
            // An empty transacoes array yields an empty list, which still counts as success. A
            // missing array throws JSONException, which is reported as -1001.
            List<Recibo> transacoesList = new ArrayList<>();
            for (int i = 0 ; i < transacoesArray.length();i++) {
                JSONObject transacao = transacoesArray.getJSONObject(i);
                Recibo recibo = new Recibo(transacao);
                transacoesList.add(recibo);
            }
            return transacoesList;
        }
        else
        {
            // An invalid session gives -401 built from the context and the code, not from the
            // session-expired string that ParkingQueryTask uses. After that, any non-null message
            // is passed on, even an empty one; only a missing or null message gives the default
            // -422 error.
            if(!neposJSON.isNull("sessaoInvalida") && neposJSON.getBoolean("sessaoInvalida"))
                throw new ApiException(context, -401);
            else if(!neposJSON.isNull("message"))
                throw new ApiException(-422, neposJSON.getString("message"));
            else
                throw new ApiException(context, -422);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
