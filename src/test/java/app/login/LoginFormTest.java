package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.ui.GameCanvas;
import harness.MidletHarness;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The MIDlet starts on its login form; the address form sets where the next login goes. */
public class LoginFormTest {

    /**
     * The scene field is private, so it is read by reflection.
     */
    static Object scene() throws Exception {
        Field scene = GameCanvas.class.getDeclaredField("scene");
        scene.setAccessible(true);
        return scene.get(GameCanvas.instance);
    }

    @Test
    public void loginFormAndAddressForm() throws Exception {
        // Port 0 gives a free loopback port. The socket only receives the first packet, so no
        // reply ever comes.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             MidletHarness h = MidletHarness.start(9)) {
            BaseMidlet m = (BaseMidlet) h.midlet();
            assertTrue("login form", h.await(() -> { try { return m.layout != null && scene() == m.layout; } catch (Exception e) { return false; } }, 20));
            assertEquals("Northwind Go", new String(m.banner.getText()));

            // With the fields empty, the soft key shows loginHint instead of logging in. Putting
            // the canvas back lets the keys reach the form again.
            h.key(-6);
            assertTrue(h.current() instanceof Alert);
            assertEquals(m.loginHint, ((Alert) h.current()).getString());
            h.display().setCurrent(GameCanvas.instance);

            // A username of "+" opens the address form instead of a login.
            m.usernameField.input = "+".toCharArray();
            h.key(-6);
            assertTrue("address form", scene() == m.confirmForm);
            assertEquals("127.0.0.1", new String(m.addressField.input));
            assertEquals("9", new String(m.portField.input));
            m.portField.input = String.valueOf(server.getLocalPort()).toCharArray();
            h.key(-6);
            assertTrue("back on the login form", scene() == m.layout);

            m.usernameField.input = "demo".toCharArray();
            m.passwordField.input = "demo123".toCharArray();
            h.key(-6);
            // The buffer is larger than the 10-byte handshake, so getLength shows the real size.
            DatagramPacket syn = new DatagramPacket(new byte[64], 64);
            server.setSoTimeout(10000);
            server.receive(syn);
            assertEquals("the handshake went to the port entered", 10, syn.getLength());

            // Records 2 and 3 keep the address and port as text, and they are written when the
            // login is sent.
            RecordStore rs = RecordStore.openRecordStore("_skyRS2", false);
            assertEquals("127.0.0.1", new String(rs.getRecord(2)));
            assertEquals(String.valueOf(server.getLocalPort()), new String(rs.getRecord(3)));
            rs.closeRecordStore();
        }
    }
}
