package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.layout.ScrollableText;
import app.ui.GameCanvas;
import core.GameSession;
import harness.Login;
import harness.MidletHarness;
import java.io.File;
import java.net.DatagramSocket;
import javax.microedition.lcdui.Alert;
import org.junit.Test;
import stub.StubServer;

/** Logging in to the stand-in, and what ends or interrupts a session. */
public class SessionTest {

    /**
     * Null lines give an empty string, so awaits keep polling instead of throwing.
     */
    private static String message(BaseMidlet m) {
        StringBuilder text = new StringBuilder();
        char[][] lines = (char[][]) Login.get(m.messageText, ScrollableText.class, "lines");
        for (int i = 0; lines != null && i < lines.length; i++) text.append(lines[i]).append(' ');
        return text.toString().trim();
    }

    private static boolean alert(MidletHarness phone, String start) {
        return phone.display().getCurrent() instanceof Alert && ((Alert) phone.display().getCurrent()).getString().startsWith(start);
    }

    @Test
    public void loginAndSavedCredentials() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            assertEquals("Northwind Go", login.title());
            // The phone restarts against the same server with no keys pressed, so only saved
            // credentials can log it in.
            login.phone.close();
            login.phone = MidletHarness.restart(login.server.getPort());
            assertTrue("logs in by itself", login.phone.await(() -> GameCanvas.instance.loaded, 20));
        }
    }

    @Test
    public void refusedLoginAndNoServerShowOnTheLoginForm() throws Exception {
        StubServer server = new StubServer(new File("stubs/data"), 0).start();
        server.setLog(null);
        try (MidletHarness phone = MidletHarness.start(server.getPort())) {
            BaseMidlet m = (BaseMidlet) phone.midlet();
            assertTrue(phone.await(() -> m.layout != null && Login.get(GameCanvas.instance, GameCanvas.class, "scene") == m.layout, 20));
            m.usernameField.input = "demo".toCharArray();
            m.passwordField.input = "wrong".toCharArray();
            phone.key(-6);
            // The refusal is shown on the login form, and the message is matched exactly.
            assertTrue(phone.await(() -> GameSession.badCredentialsMessage.equals(message(m)), 20));
            server.stop();
            m.portField.input = "9".toCharArray();
            m.scrollSpeed = 8;
            m.usernameField.input = "demo".toCharArray();
            m.passwordField.input = "demo123".toCharArray();
            phone.key(-6);
            assertTrue(phone.await(() -> message(m).startsWith("The data connection has failed"), 30));
        }
    }

    @Test
    public void alertAndServerClose() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            login.server.alertAll("Racing at Ascot is delayed");
            assertTrue(login.phone.await(() -> alert(login.phone, "Racing at Ascot is delayed"), 10));
            login.phone.display().setCurrent(GameCanvas.instance);
            login.phone.flush(); // the canvas shown before the close, as a user dismisses the alert first
            login.server.closeAll("Closing for maintenance");
            assertTrue(login.phone.await(() -> alert(login.phone, "Closing for maintenance"), 10));
        }
    }

    @Test
    public void inactivityEndsTheSession() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            // The limits are cut short so the inactivity alert comes within the 20 s wait.
            GameCanvas.instance.setTimeouts(4, 4);
            assertTrue(login.phone.await(() -> alert(login.phone, GameSession.inactivityMessage), 20));
        }
    }

    @Test
    public void stallShowsWhenTheServerGoesQuiet() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            // the stand-in vanishes without a word, as a server that goes down does
            ((DatagramSocket) Login.get(login.server, StubServer.class, "socket")).close();
            // State -2 is the stall the canvas enters when replies stop. The 30 s wait covers its
            // detection.
            assertTrue(login.phone.await(() -> (Integer) Login.get(GameCanvas.instance, GameCanvas.class, "state") == -2, 30));
        }
    }
}
