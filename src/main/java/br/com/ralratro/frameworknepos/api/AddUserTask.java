/*
 * Registers a new user by POSTing a JSON body built from the client's name, document, phone, email
 * and password, plus the garage id held by the MBFrameworkNEPOS singleton. ApiRequestTask runs
 * createBody and getHeaders on its background thread. parseResponse then turns the reply either
 * into a credentials map or into an ApiException whose code separates an existing user from other
 * refusals.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.modelo.MBClienteNEPOS;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class AddUserTask extends ApiRequestTask {

    private MBClienteNEPOS client;
    private String email, password;

    public AddUserTask(Context context, RequestListener listener, MBClienteNEPOS client, String email, String password){
        super(context, listener);
        this.client = client;
        this.email = email;
        this.password = password;
    }

    @Override
    protected String getPath() {
        return "/adduser";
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
            userJSON.put("nome", client.getNome());
            userJSON.put("sobrenome", client.getSobrenome());
            userJSON.put("documento", client.getCPF());
            userJSON.put("celular", client.getCelular());
            userJSON.put("email", email);
            userJSON.put("senha", password);
            neposJSON.put("user",userJSON);

            // The establishment id comes from the singleton when the body is built, not from the
            // client passed in.
            MBFrameworkNEPOS app = MBFrameworkNEPOS.getInstance(context);

            JSONObject estabelecimentoJSON = new JSONObject();
            estabelecimentoJSON.put("idEc", app.getGaragem());
            neposJSON.put("estabelecimento",estabelecimentoJSON);
            mainJSON.put("nepos",neposJSON);
            // Resulting shape: {"nepos":{"user":{...},"estabelecimento":{"idEc":...}}}.
            return new StringEntity(mainJSON.toString(), charset);
        } catch (Throwable throwable) {
            // A JSONException raised here keeps its type, so doInBackground's JSONException
            // handler turns it into error code -1001.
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
            // On success the map holds the keys token, chave and codigo, taken from the reply
            // fields token, key and idUsuario. A missing field throws JSONException, which again
            // ends as -1001.
            Map<String,String> credenciais = new HashMap<String,String>();
            credenciais.put("token", neposJSON.getString("token"));
            credenciais.put("chave", neposJSON.getString("key"));
            credenciais.put("codigo", neposJSON.getString("idUsuario"));
            return credenciais;
        }else{
            String message = neposJSON.getString("message");
            // The whole lowercased message must match, with or without accents. "Usuario ja
            // existe" gives -423, but "Usuário já existe." with a trailing period does not match
            // and gives -409.
            if(message.toLowerCase().matches("usu(a|á)rio j(á|a) existe")){
                throw new ApiException(context, -423);
            }
            else{
                throw new ApiException(context, -409);
            }

        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
