/*
 * Sends requests through VolleyConnection to the mall API replacement and records what its
 * delegate is handed: the latest object or array and the tag it came with. Each test fires a
 * request, polls until the matching field is filled, then checks the tag and either the reply or
 * the failure object with the server's "error" and the HTTP status as "code". connWs answers with
 * an object, connWsArray with an array whose element 0 carries the reply or the failure.
 */
package am4.almeidajr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am4.almeidajr.MallApiTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the delegate receives from the mall API replacement: the reply with the request's tag, or
 * on a failure an object with the server's "error" and the HTTP status as "code" (element 0 of the
 * array for connWsArray).
 */
@RunWith(RobolectricTestRunner.class)
public class VolleyConnectionTest extends MallApiTestBase {

    /**
     * Paths like this one decide the answers checked here; the hosts differ from test to test.
     */
    private static final String INTERESTS = "https://api.mall.example/api/customer/preferences/interests";

    private VolleyConnection connection;
    /**
     * These fields start null for every test, since JUnit builds a new instance per test method,
     * and only the delegate fills them.
     */
    private JSONObject object;
    private JSONArray array;
    private String tag;

    @Before
    public void setUpConnection() {
        connection = new VolleyConnection(RuntimeEnvironment.getApplication());
        // The delegate is a public field assigned after construction, so it must be set before any
        // request is sent.
        connection.delegate = new OnTaskCompleted() {
            @Override
            public void processFinish(JSONObject output, String callTag) {
                object = output;
                tag = callTag;
            }

            @Override
            public void processFinish(JSONArray output, String callTag) {
                array = output;
                tag = callTag;
            }
        };
    }

    private JSONObject awaitObject() throws InterruptedException {
        // A failure also reaches the object callback, so a non-null object does not mean success.
        assertTrue(settle(() -> object != null));
        return object;
    }

    private JSONObject awaitArrayElement0() throws Exception {
        assertTrue(settle(() -> array != null));
        // A failure on connWsArray still arrives as an array, of exactly one element.
        assertEquals(1, array.length());
        return array.getJSONObject(0);
    }

    @Test
    public void goodRepliesReachTheDelegateWithTheirTag() throws Exception {
        // No body and the guest token; "shopping" is the tag the delegate must get back.
        connection.connWs("https://shoppings.example/api/shoppings", 0, null, Constants.TOKEN_GUEST, "shopping");
        JSONObject reply = awaitObject();
        assertEquals("shopping", tag);
        // A good reply carries neither key that marks a failure.
        assertFalse(reply.has("error") || reply.has("code"));
        assertEquals("Shopping Mar Azul", reply.getJSONArray("shoppings").getJSONObject(0).getString("name"));

        // Interests 2 and 5, both accepted by the server, which answers with status "ok".
        JSONObject body = new JSONObject().put("interests", new JSONArray().put(2).put(5));
        connection.connWsArray(INTERESTS, 2, body, "demo-token-maria", "preferences");
        assertEquals("ok", awaitArrayElement0().getString("status"));
        assertEquals("preferences", tag);
    }

    @Test
    public void badTokenIsA403WithTheServersMessage() throws Exception {
        // A token the server does not know gets 403 and its message passed through unchanged.
        connection.connWs(INTERESTS, 0, null, "no-such-token", "my_interests");
        JSONObject reply = awaitObject();
        assertEquals("my_interests", tag);
        assertEquals(403, reply.getInt("code"));
        assertEquals("Token inválido", reply.getString("error"));

        // Even an empty interest list is turned away on the token, before its content matters.
        connection.connWsArray(INTERESTS, 2, new JSONObject().put("interests", new JSONArray()), "no-such-token", "preferences");
        JSONObject element = awaitArrayElement0();
        assertEquals("preferences", tag);
        assertEquals(403, element.getInt("code"));
        assertEquals("Token inválido", element.getString("error"));
    }

    @Test
    public void badRequestIsA400WithTheServersMessage() throws Exception {
        // The email is one the server already holds, so sign-up fails with 400 whatever the other
        // fields hold.
        JSONObject customer = new JSONObject().put("name", "Ana").put("email", "maria@example.com")
                .put("password", "x").put("document", "");
        connection.connWs("https://api.example/api/customer/", 1, customer, null, "customer");
        JSONObject reply = awaitObject();
        assertEquals("customer", tag);
        assertEquals(400, reply.getInt("code"));
        assertEquals("Email já cadastrado", reply.getString("error"));

        // Interest 99 is unknown, and the server's message names the rejected value.
        JSONObject body = new JSONObject().put("interests", new JSONArray().put(99));
        connection.connWsArray(INTERESTS, 2, body, "demo-token-maria", "preferences");
        JSONObject element = awaitArrayElement0();
        assertEquals("preferences", tag);
        assertEquals(400, element.getInt("code"));
        assertEquals("Interesse inválido: 99", element.getString("error"));
    }
}
