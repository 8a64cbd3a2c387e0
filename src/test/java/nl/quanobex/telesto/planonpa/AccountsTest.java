package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.main.HomeActivity;

/**
 * Sign-in, start-up, Home, settings and accounts, through the app's screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private BackendServer server;
    private final AppHost host = new AppHost();

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void signInWithAddressUserAndPasswordReachesHome() {
        HomeActivity home = host.signIn(server.baseUrl(), "demo", "demo");
        host.waitFor("own name", () -> host.texts().contains("Dana Demo"));
        System.out.println(host.describe());
    }
}
