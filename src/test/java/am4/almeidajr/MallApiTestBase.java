package am4.almeidajr;

import static org.robolectric.Shadows.shadowOf;

import am4.almeidajr.stub.MallApiServer;
import am4.almeidajr.util.Constants;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;

/** Runs the mall API replacement from stubs/ on the port the app calls, around each test. */
public abstract class MallApiTestBase {

    protected MallApiServer mallApi;

    @Before
    public void startMallApi() throws Exception {
        Constants.TOKEN_USER = null;
        Constants.SHOPPING = null;
        mallApi = MallApiServer.start(8090);
    }

    @After
    public void stopMallApi() {
        mallApi.stop();
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on it), at most 10 s. */
    protected static boolean settle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
