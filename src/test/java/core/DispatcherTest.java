package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.core.Observer;
import harness.Login;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;

/** The download rules NewsScreen and Banner rest on: chunks joined up to the byte limit, one download at a time. */
public class DispatcherTest {

    /** What a download reports. */
    static final class Report implements Observer {
        /**
         * Vector and volatile because the download reports these while the test thread polls them
         * through await.
         */
        final List<Integer> chunks = new Vector<>();
        volatile byte[] data;
        volatile String error;

        public void onData(byte[] bytes, int offset, int length) {
            // Kept as a copy of just the reported range, so the compare below sees exactly the
            // delivered bytes.
            data = Arrays.copyOfRange(bytes, offset, offset + length);
        }

        public void onError(String message) {
            error = message;
        }

        public void onDataChunk(byte[] bytes, int offset, int length) {
            chunks.add(length);
        }
    }

    @Test
    public void chunksAreJoinedUpToTheLimit() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            Report picture = new Report(), second = new Report();
            assertTrue(Dispatcher.instance.request(true, 501, picture, Dispatcher.pictureKey, null));
            // Refused because request 501 is still running.
            assertFalse("one download at a time", Dispatcher.instance.request(true, 502, second, Dispatcher.pictureKey, null));
            assertTrue(login.phone.await(() -> picture.data != null, 20));
            // Seven full 2000-byte chunks and a 1195-byte tail: 7 × 2000 + 1195 = 15195 bytes, the
            // whole picture file.
            assertEquals(List.of(2000, 2000, 2000, 2000, 2000, 2000, 2000, 1195), picture.chunks);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/pictures/picture-stadium.png")), picture.data);

            Report tooLarge = new Report();
            assertTrue(Dispatcher.instance.request(true, 503, tooLarge, Dispatcher.pictureKey, null));
            assertTrue("42428 bytes, over 32000", login.phone.await(() -> tooLarge.error != null, 20));
            // An oversized download fails before any chunk is reported.
            assertEquals(List.of(), tooLarge.chunks);

            Report cancelled = new Report();
            assertTrue(Dispatcher.instance.request(true, 502, cancelled, Dispatcher.pictureKey, null));
            Dispatcher.instance.cancel(true);
            // The same Report as the refused request 502 above is reused; that refusal left it
            // with no data.
            assertTrue(Dispatcher.instance.request(true, 502, second, Dispatcher.pictureKey, null));
            assertTrue(login.phone.await(() -> second.data != null, 20));
            assertNull("a cancelled download reports nothing", cancelled.data);
            // Neither a chunk nor an error reaches a cancelled download's observer.
            assertEquals(0, cancelled.chunks.size() + (cancelled.error == null ? 0 : 1));
        }
    }
}
