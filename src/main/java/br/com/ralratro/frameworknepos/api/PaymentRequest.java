/*
 * Sends a card payment as a JSON POST and turns a successful reply into a Recibo receipt. Callers
 * set the public fields before the task runs. createBody nests them under "nepos", with the user
 * data in a "user" object and the establishment id taken from the framework singleton.
 * parseResponse throws ApiException when the "nepos" object is missing or its "response" flag is
 * false; otherwise it copies each receipt field. getRequestBody and getResponse drop the document
 * and PAN, and these copies are what MetricsRequest reports for this task.
 */
package br.com.ralratro.frameworknepos.api;

import android.content.Context;

import br.com.ralratro.frameworknepos.MBFrameworkNEPOS;
import br.com.ralratro.frameworknepos.modelo.Recibo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentRequest extends ApiRequestTask {

    /**
     * Each public field is sent under the JSON key it is paired with in createBody, unconverted; a
     * null field is put as null, which JSONObject.put removes, so that key is left out of the
     * body.
     */
    public boolean encrypted;
    public String neposId;
    public String document;
    public String pan;
    public String cardNumber;
    public int captureType;
    public String validationDateTime;
    public String parkingCardId;
    public int paymentAmount;
    public String token;
    public String userId;

    public PaymentRequest(Context context, RequestListener requestListener) {
        super(context, requestListener);
    }

    @Override
    protected String getPath() {
        return "/pagamento";
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected HttpEntity createBody() {
        try {
            JSONObject body = new JSONObject();
            JSONObject nepos = new JSONObject();

            JSONObject user = new JSONObject();
            user.put("token", token);
            user.put("idUsuario", userId);
            user.put("documento", document);

            nepos.put("user", user);
            nepos.put("numeroCartao", cardNumber);
            nepos.put("tipoCaptura", captureType);
            nepos.put("dataHoraValidar", validationDateTime);
            nepos.put("idCardEstacionamento", parkingCardId);
            nepos.put("valorPagamento", paymentAmount);
            nepos.put("pan", pan);
            nepos.put("cript", encrypted);
            nepos.put("idNepos", neposId);
            // The establishment id comes from the framework singleton, not from a field of this
            // request.
            nepos.put("idEc", MBFrameworkNEPOS.getInstance(context).getGaragem());
            body.put("nepos", nepos);

            return new StringEntity(body.toString(), "UTF-8");
        } catch (Exception e) {
            // Checked JSON and encoding exceptions are rethrown unchanged, as in MetricsRequest.
            throw rethrow(e);
        } 
    }

    @Override
    protected void checkStatus(int statusCode, String response) throws ApiException {
        super.checkStatus(statusCode, response);
    }

    @Override
    protected Object parseResponse(String response) throws ApiException, JSONException {
        // isNull is true both when "nepos" is absent and when it is JSON null; both cases map to
        // the parser error code -1001. Text that is not valid JSON throws JSONException here,
        // which the method declares.
        if (new JSONObject(response).isNull("nepos")) {
            throw new ApiException(context, -1001);

        } else {
            JSONObject responseObject = new JSONObject(response).getJSONObject("nepos");
            // getBoolean throws JSONException if "response" is missing or is not a boolean.
            boolean success = responseObject.getBoolean("response");

            if (!success) {
                // Failure cases are checked in order. An invalid-session flag of true gives -401
                // with a fixed text. A null or empty "message" gives -422 with the resource
                // default message, because -422 has no case of its own. Any other message is
                // passed through with -422.
                if (!responseObject.isNull("sessaoInvalida") && responseObject.getBoolean("sessaoInvalida"))
                    throw new ApiException(-401, "sessão expirada");
                else if (responseObject.isNull("message") || responseObject.getString("message").equalsIgnoreCase(""))
                    throw new ApiException(context, -422);
                else
                    throw new ApiException(-422, responseObject.getString("message"));
            } else {
                // Each receipt field follows the same rule: an absent or JSON-null key becomes "",
                // and anything else is read with getString. That call turns a number into its text
                // form, for example 12.5 becomes "12.5".
                Recibo recibo = new Recibo();
                if (!responseObject.isNull("nomeEstabelecimento")) {
                    recibo.establishmentName = responseObject.getString("nomeEstabelecimento");
                } else {
                    recibo.establishmentName = "";
                }
                if (!responseObject.isNull("enderecoEstabelecimento")) {
                    recibo.establishmentAddress = responseObject.getString("enderecoEstabelecimento");
                } else {
                    recibo.establishmentAddress = "";
                }
                if (!responseObject.isNull("cnpjEstabelecimento")) {
                    recibo.establishmentCnpj = responseObject.getString("cnpjEstabelecimento");
                } else {
                    recibo.establishmentCnpj = "";
                }
                if (!responseObject.isNull("ccm")) {
                    recibo.ccm = responseObject.getString("ccm");
                } else {
                    recibo.ccm = "";
                }
                if (!responseObject.isNull("ieEstabelecimento")) {
                    recibo.establishmentStateRegistration = responseObject.getString("ieEstabelecimento");
                } else {
                    recibo.establishmentStateRegistration = "";
                }
                if (!responseObject.isNull("codAutorizacao")) {
                    recibo.authorizationCode = responseObject.getString("codAutorizacao");
                } else {
                    recibo.authorizationCode = "";
                }
                if (!responseObject.isNull("tid")) {
                    recibo.tid = responseObject.getString("tid");
                } else {
                    recibo.tid = "";
                }
                if (!responseObject.isNull("codBarras")) {
                    recibo.barcode = responseObject.getString("codBarras");
                } else {
                    recibo.barcode = "";
                }
                if (!responseObject.isNull("numeroCartao")) {
                    recibo.cardNumber = responseObject.getString("numeroCartao");
                } else {
                    recibo.cardNumber = "";
                }
                if (!responseObject.isNull("serie")) {
                    recibo.series = responseObject.getString("serie");
                } else {
                    recibo.series = "";
                }
                if (!responseObject.isNull("numeroRps")) {
                    recibo.rpsNumber = responseObject.getString("numeroRps");
                } else {
                    recibo.rpsNumber = "";
                }
                if (!responseObject.isNull("operador")) {
                    recibo.operator = responseObject.getString("operador");
                } else {
                    recibo.operator = "";
                }
                if (!responseObject.isNull("dataEntrada")) {
                    recibo.entryDate = responseObject.getString("dataEntrada");
                } else {
                    recibo.entryDate = "";
                }
                if (!responseObject.isNull("horaEntrada")) {
                    recibo.entryTime = responseObject.getString("horaEntrada");
                } else {
                    recibo.entryTime = "";
                }
                if (!responseObject.isNull("dataPagamento")) {
                    recibo.paymentDate = responseObject.getString("dataPagamento");
                } else {
                    recibo.paymentDate = "";
                }
                if (!responseObject.isNull("horaPagamento")) {
                    recibo.paymentTime = responseObject.getString("horaPagamento");
                } else {
                    recibo.paymentTime = "";
                }
                if (!responseObject.isNull("periodoTotal")) {
                    recibo.totalPeriod = responseObject.getString("periodoTotal");
                } else {
                    recibo.totalPeriod = "";
                }
                if (!responseObject.isNull("saidaAte")) {
                    recibo.exitUntil = responseObject.getString("saidaAte");
                } else {
                    recibo.exitUntil = "";
                }
                if (!responseObject.isNull("valorPago")) {
                    recibo.amountPaid = responseObject.getString("valorPago");
                } else {
                    recibo.amountPaid = "";
                }
                if (!responseObject.isNull("total")) {
                    recibo.total = responseObject.getString("total");
                } else {
                    recibo.total = "";
                }
                if (!responseObject.isNull("nomeGateway")) {
                    recibo.gatewayName = responseObject.getString("nomeGateway");
                } else {
                    recibo.gatewayName = "";
                }
                if (!responseObject.isNull("pan")) {
                    recibo.pan = responseObject.getString("pan");
                } else {
                    recibo.pan = "";
                }
                // Only this branch sets success; every failure path throws instead of returning a
                // receipt.
                recibo.success = true;
                return recibo;
            }
        }
    }

    // Request body without the user's document and the PAN; empty if it cannot be parsed.
    @Override
    public String getRequestBody() {
        // Parses a fresh copy of the sent body, so removing keys does not affect the body held by
        // the base task.
        String rawRequestBody = super.getRequestBody();
        JSONObject body = null;
        try {
            body = new JSONObject(rawRequestBody);
            // getJSONObject throws when "nepos" or "user" is missing. That, or a body that is not
            // JSON, lands in the catch and yields "", so the raw body is not passed on.
            body.getJSONObject("nepos").getJSONObject("user").remove("documento");
            body.getJSONObject("nepos").remove("pan");
        } catch (Exception e) {
            body = null;
        }

        if (body != null) {
            return body.toString();
        } else {
            return "";
        }
    }

    // Response without the PAN; empty if it cannot be parsed.
    @Override
    public String getResponse() {
        // Works like getRequestBody on the stored reply: any parse failure, or a reply without a
        // "nepos" object, yields "" rather than the raw text.
        String rawResponse = super.getResponse();
        JSONObject response = null;
        try {
            response = new JSONObject(rawResponse);
            response.getJSONObject("nepos").remove("pan");
        } catch (Exception e) {
            response = null;
        }

        if (response != null) {
            return response.toString();
        } else {
            return "";
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Same unchecked rethrow as in MetricsRequest.
        throw (T) thrown;
    }
}
