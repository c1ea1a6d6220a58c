package app.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import app.betting.MainScreen;
import harness.Login;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import stub.Records;
import stub.Service;

/** The title's banner image of a page is downloaded once and then taken from RMS. */
public class BannerTest {

    @Test
    public void bannerDownloadedOnceThenFromRms() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            List<Integer> downloads = new Vector<>();
            Service service = login.server.service(5);
            // Service 5 is wrapped to record field 1 of each request, which is the image version
            // asked for. The request is then passed on unchanged.
            login.server.register(5, (session, record, marker, tag) -> {
                downloads.add(Records.integer(record, 1, -1));
                service.handle(session, record, marker, tag);
            });
            // The placeholder is captured before the page opens, so any other current image means
            // the download finished.
            Object placeholder = Login.get(MainScreen.titleBar, Banner.class, "defaultImage");
            login.phone.key('1');
            assertTrue(login.awaitTitle("Headlines"));
            assertTrue(login.phone.await(() -> Login.get(MainScreen.titleBar, Banner.class, "currentImage") != placeholder, 20));
            assertEquals("version 7 of image 1, in one chunk", List.of(7), downloads);
            RecordStore store = RecordStore.openRecordStore("_skyBannerRS2", false);
            // There are three records: the image id, its version, then the PNG bytes. The ints are
            // stored low byte first, so {7, 0, 0, 0} is 7.
            assertEquals(3, store.getNumRecords());
            assertArrayEquals(new byte[] {1, 0, 0, 0}, store.getRecord(1));
            assertArrayEquals(new byte[] {7, 0, 0, 0}, store.getRecord(2));
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/pictures/banner-news.png")), store.getRecord(3));
            store.closeRecordStore();

            login.restart("demo", "demo123");
            // A restart makes a new placeholder. A current image other than it, with downloads
            // still [7], shows the image came from RMS.
            Object next = Login.get(MainScreen.titleBar, Banner.class, "defaultImage");
            login.phone.key('1');
            assertTrue(login.awaitTitle("Headlines"));
            assertNotSame("the kept image", next, Login.get(MainScreen.titleBar, Banner.class, "currentImage"));
            assertEquals("no second download", List.of(7), downloads);
        }
    }
}
