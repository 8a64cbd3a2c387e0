package nl.quanobex.telesto.planonpa;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import backend.BackendServer;
import nl.quanobex.telesto.planonpa.activities.login.LoginChoiceActivity;

/**
 * The start command (see README): launches the app as Android does, prints the screen it reaches and writes a PNG
 * of it to target/screen.png, with the backend stand-in running. On a fresh install the app reaches the sign-in choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void freshInstallReachesTheSignInChoice() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            System.out.println("Backend stand-in at " + server.baseUrl() + " (demo account: demo / demo)");
            AppHost host = new AppHost();
            host.launch();
            host.waitForScreen(LoginChoiceActivity.class);
            System.out.println("Screen: " + host.describe());
            host.screenshot(new File("target/screen.png"));
            assertTrue(host.current().findViewById(R.id.btn_normal_signin).isShown());
            assertTrue(host.current().findViewById(R.id.btn_2way_signin).isShown());
        } finally {
            server.stop();
        }
    }
}
