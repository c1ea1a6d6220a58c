package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import codec.ByteReader;
import codec.ProtocolHandler;
import codec.RecordBuffer;
import codec.TaggedRecord;
import datagram.DatagramSession;
import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stub.Records;
import stub.StubServer;

/** The rules the login and the record pump rest on, through GameSession and DatagramSession as BaseMidlet joins them. */
public class GameSessionTest {

    private StubServer server;
    private GameSession session;
    private final Vector<String> notices = new Vector<>();
    private volatile boolean connected;

    /** What the session tells the screen (GameCanvas in the MIDlet); getValues reads the seeds as it does. */
    private final ProtocolHandler display = new ProtocolHandler() {
        public void onConnected() { connected = true; }
        public void onMessage(TaggedRecord message) { }
        public void hideProgress() { }
        public void showProgress(String text) { }
        public void onNotice(String text, boolean end, boolean show) { notices.add(text); }
        public boolean onRequest(TaggedRecord message, short code) { return true; }
        public void onStatus(int status) { }
        public void onReply(TaggedRecord message) { }
        public Object[] getValues() {
            // Reads 18 ints, then four tables of 256, so 1042 ints (4168 bytes). Any failure, a
            // missing resource included, gives null.
            try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/blowfish.dat"))) {
                Object[] tables = new Object[5];
                for (int i = 0; i < 5; i++) {
                    int[] table = new int[i == 0 ? 18 : 256];
                    for (int j = 0; j < table.length; j++) table[j] = in.readInt();
                    tables[i] = table;
                }
                return tables;
            } catch (Exception e) {
                return null;
            }
        }
    };

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take a free port; login reads it back with getPort.
        server = new StubServer(new File("stubs/data"), 0).start();
        server.setLog(null);
        DatagramSession connection = new DatagramSession(16, 32, true);
        ByteReader[] packets = { new ByteReader(300), null, null, new ByteReader(4000) };
        session = new GameSession();
        session.configure(connection, RecordBuffer.init(connection, 0x20, 2, 16), packets, "PLACEHOLDER_KEY_".getBytes(), 60, 10);
        session.setScreens(new SceneHost[38], display);
    }

    @After
    public void stop() {
        // The session is shut down before its server, so it does not outlive the server it talks
        // to.
        session.shutdown(false);
        server.stop();
    }

    private void login(String user, String password) {
        session.authenticate(user.getBytes(), password.getBytes(), "127.0.0.1".toCharArray(),
                String.valueOf(server.getPort()).toCharArray());
    }

    /** Drives the session as the UI cycle does until the condition holds. */
    private boolean tick(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s. The session only advances when getState is
        // called, as the UI cycle would call it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            session.getState();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Test
    public void refusedLogins() throws Exception {
        // These messages are static; setting them here gives the notices known texts to match.
        GameSession.badCredentialsMessage = "bad credentials";
        GameSession.accountMessage = "account invalid";
        login("demo", "wrong");
        assertTrue(tick(() -> notices.contains("bad credentials")));
        login("blocked", "blocked123");
        assertTrue(tick(() -> notices.contains("account invalid")));
        // A refused login never reaches onConnected.
        assertTrue(!connected);
    }

    @Test
    public void recordsSpanningDatagramsAreReassembledBothWays() throws Exception {
        // A varying pattern (i × 7 cut to a byte, so 37 gives 3), so a lost or misordered fragment
        // changes the bytes compared at the end.
        byte[] big = new byte[3000];
        for (int i = 0; i < big.length; i++) big[i] = (byte) (i * 7);
        // the stand-in echoes the blob of record (9,1) back in a record (9,2)
        server.register(9, (s, record, marker, tag) -> {
            RecordBuffer reply = s.record();
            reply.add(Records.BLOB, (short) 5, Records.blob(record, 5));
            s.send(reply, marker, 2);
        });
        Vector<byte[]> received = new Vector<>();
        SceneHost[] screens = new SceneHost[38];
        screens[9] = new SceneHost() {
            public boolean handle(TaggedRecord record, byte type, short tag) {
                // Tag 5 is the tag the echo service puts the blob under.
                ByteReader blob = (ByteReader) record.getValue(2, 5, null);
                // Copied out before returning, from the reader's cursor for its limit in bytes.
                byte[] copy = new byte[blob.getLimit()];
                System.arraycopy(blob.source, blob.cursor, copy, 0, copy.length);
                received.add(copy);
                return true;
            }
            public int getCode(GameSession s) { return 0; }
            public void onPause() { }
            public void onResume() { }
        };
        session.setScreens(screens, display);
        login("demo", "demo123");
        assertTrue(tick(() -> connected));
        session.worker.start();
        // 3000 bytes is more than one datagram carries, so both directions must split and join the
        // record.
        RecordBuffer.write(7, (short) 5, big);
        RecordBuffer.write(9, (short) 1);
        assertTrue(tick(() -> !received.isEmpty()));
        assertArrayEquals(big, received.get(0));
        // No notice means the reassembly raised no error on the screen.
        assertEquals(0, notices.size());
    }
}
