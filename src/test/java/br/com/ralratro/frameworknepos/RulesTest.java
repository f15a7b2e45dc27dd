/*
 * Robolectric unit tests of the rules the parking flows use: brand and CVV checks, masked saved
 * cards, CPF and CNPJ check digits, and ApiRequestTask's status handling. The status test runs a
 * local HttpServer that answers each request with the status named by its path. Call runs the
 * task's doInBackground on the test thread, so each result is ready when asserted.
 */
package br.com.ralratro.frameworknepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import br.com.ralratro.frameworknepos.analytics.CardHelper;
import br.com.ralratro.frameworknepos.analytics.DocumentUtils;
import br.com.ralratro.frameworknepos.api.ApiException;
import br.com.ralratro.frameworknepos.api.ApiRequestTask;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the parking flows depend on: card brand and mask, CPF/CNPJ checks, HTTP status handling. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void cardBrandByPrefixAndLength() {
        assertEquals("ELO", CardHelper.detectBrand("6363680000000000"));
        assertEquals("Hipercard", CardHelper.detectBrand("6062820000000000"));
        assertEquals("DISCOVER", CardHelper.detectBrand("6011000000000000"));
        assertEquals("VISA", CardHelper.detectBrand("4111111111111111"));
        // Prefix 4 passes with 13 and with 16 digits, while the 15-digit number below with the
        // same prefix is undetermined, so length is part of the rule.
        assertEquals("VISA", CardHelper.detectBrand("4222222222222"));
        assertEquals("AURA", CardHelper.detectBrand("5078000000000000"));
        assertEquals("MASTERCARD", CardHelper.detectBrand("5555555555554444"));
        assertEquals("AMEX", CardHelper.detectBrand("378282246310005"));
        assertEquals("JCB", CardHelper.detectBrand("3530111333300000"));
        assertEquals("DINERS", CardHelper.detectBrand("30569309025904"));
        assertEquals("INDETERMINADA", CardHelper.detectBrand("411111111111111"));
        assertEquals("INDETERMINADA", CardHelper.detectBrand("9999999999999999"));

        EditText cvv = new EditText(context);
        cvv.setText("123");
        assertTrue(CardHelper.isCvvLengthValid(cvv, "VISA"));
        // The same three digits pass for VISA but not for AMEX.
        assertFalse(CardHelper.isCvvLengthValid(cvv, "AMEX"));
    }

    @Test
    public void savedCardIsMaskedToItsLastFourDigitsUntilCleared() {
        CardHelper.saveCard(context, "1001", "CIFRADO", "4111111111111234");
        // Only the last four digits of the clear number stay in sight; the encrypted value comes
        // back unchanged.
        assertEquals("XXXX-XXXX-XXXX-1234", CardHelper.getMaskedCard(context, "1001"));
        assertEquals("CIFRADO", CardHelper.getEncryptedCard(context, "1001"));
        // An id with no saved card gives an empty string, not null.
        assertEquals("", CardHelper.getMaskedCard(context, "1002"));
        assertEquals("1234", CardHelper.lastFourDigits("XXXX-XXXX-XXXX-1234"));

        CardHelper.clearCard(context, "1001");
        assertEquals("", CardHelper.getMaskedCard(context, "1001"));
    }

    @Test
    public void cpfAndCnpjCheckDigits() {
        // Check digits of 529982247: the weighted sum is 295, remainder 9 by 11, giving digit 2;
        // then the sum is 347, remainder 6, giving digit 5, which yields -25.
        assertTrue(DocumentUtils.isValidCpf("529.982.247-25"));
        assertTrue(DocumentUtils.isValidCpf("52998224725"));
        assertFalse(DocumentUtils.isValidCpf("529.982.247-24"));
        // Eleven equal digits pass the check-digit arithmetic (both sums leave remainder 10,
        // giving 1 and 1), so their rejection needs a separate rule.
        assertFalse(DocumentUtils.isValidCpf("111.111.111-11"));
        // 12345678909 also has matching check digits (sums 210 and 255 give 0 and 9), so the
        // expected false rests on something other than those digits.
        assertFalse(DocumentUtils.isValidCpf("12345678909"));
        // Ten digits, one short of a CPF.
        assertFalse(DocumentUtils.isValidCpf("5299822472"));

        assertTrue(DocumentUtils.isValidCnpj("11.222.333/0001-81"));
        assertTrue(DocumentUtils.isValidCnpj("11222333000181"));
        assertFalse(DocumentUtils.isValidCnpj("11.222.333/0001-80"));
        assertFalse(DocumentUtils.isValidCnpj("11.222.333/0001"));
    }

    @Test
    public void statusHandling() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The path names the status: /401 answers 401.
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // "?vazio" asks for a reply with no body
            byte[] body = exchange.getRequestURI().getQuery() != null ? new byte[0]
                    : ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the reply has no body.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort() + "/";
            // Both 200 and 203 count as success and return the body as the result.
            assertEquals("{\"status\":200}", call(base + 200).result);
            assertEquals("{\"status\":203}", call(base + 203).result);
            // 401 gives -401 with the expired-session text and 404 gives -404; every other error
            // status here gives -500. All of them except 401 use the authorization alert.
            assertError(call(base + 401), 401, -401, R.string.erro_sessao_expirada);
            assertError(call(base + 404), 404, -404, R.string.alerta_erro_autorizacao_nepos);
            assertError(call(base + 422), 422, -500, R.string.alerta_erro_autorizacao_nepos);
            assertError(call(base + 403), 403, -500, R.string.alerta_erro_autorizacao_nepos);
            assertError(call(base + 500), 500, -500, R.string.alerta_erro_autorizacao_nepos);
            // With no body, the same status gives the same error, so the mapping rests on the
            // status alone.
            assertError(call(base + "401?vazio"), 401, -401, R.string.erro_sessao_expirada);
            assertError(call(base + "404?vazio"), 404, -404, R.string.alerta_erro_autorizacao_nepos);
        } finally {
            server.stop(0);
        }
    }

    private void assertError(Call task, int status, int code, int message) {
        assertNull(task.result);
        assertEquals(status, (int) task.statusCode);
        assertEquals(code, task.error.code);
        assertEquals(context.getString(message), task.error.getErrorMessage());
    }

    private Call call(String url) {
        Call task = new Call(context, url);
        int status = task.run();
        // run returns 0 on success and -1 when the task recorded an error.
        assertEquals(task.error == null ? 0 : -1, status);
        return task;
    }

    /** A POST whose parsed result is the reply's body. */
    private static final class Call extends ApiRequestTask {
        private final String url;

        Call(Context context, String url) {
            super(context, null);
            this.url = url;
        }

        /**
         * Calls doInBackground straight on the test thread, so the request finishes before run
         * returns.
         */
        Integer run() {
            return doInBackground();
        }

        @Override
        protected String getUrl() {
            return url;
        }

        @Override
        protected String getPath() {
            return "";
        }

        @Override
        protected String getMethod() {
            return "POST";
        }

        @Override
        protected HttpEntity createBody() {
            // The StringEntity constructor that names a charset declares
            // UnsupportedEncodingException, hence the wrap.
            try {
                return new StringEntity("{}", "UTF-8");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Object parseResponse(String response) throws ApiException {
            // The body is returned as it came, so result equals the reply's text.
            return response;
        }
    }
}
