package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.betting.MainScreen;
import app.layout.ItemCarousel;
import app.layout.ScrollableText;
import app.news.BaseScreen;
import app.news.FormItem;
import app.news.NewsScreen;
import app.news.ScrollPanel;
import app.news.ScrollingTicker;
import app.ui.CellList;
import app.ui.ItemLayout;
import app.ui.TextItem;
import harness.Login;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import stub.Records;
import stub.Service;

/** The server-driven menus (pages of stubs/data/pages.txt), and the page rules they rest on. */
public class HandlerTest {

    /**
     * MIDP key codes as MidletHarness.key takes them: arrows and fire negative, soft keys -6 and
     * -7.
     */
    static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The texts of the rows the main screen's list shows, top to bottom. */
    static List<String> rows(CellList list) throws Exception {
        // Rows are read through wrapIndex so the list is in shown order rather than the order of
        // the cells array.
        Method slot = CellList.class.getDeclaredMethod("wrapIndex", int.class);
        slot.setAccessible(true);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCellCount(); i++) {
            Object row = list.cells[(Integer) slot.invoke(list, i)];
            texts.add(new String((char[]) Login.get(row, FormItem.class, "text")));
        }
        return texts;
    }

    static ItemLayout layout(MainScreen screen, int mode) {
        // The commands array is indexed by page mode; the tests compare an entry with the scene
        // shown.
        return ((ItemLayout[]) Login.get(screen, BaseScreen.class, "commands"))[mode];
    }

    static List<String> texts(char[][] lines) {
        return Arrays.stream(lines).map(String::new).toList();
    }

    @Test
    public void menusFromTheHomePage() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            MainScreen screen = login.screen();
            assertEquals("Northwind Go", login.title());
            assertEquals(12, screen.getCellCount());
            // Row 1 is opened by key '2': a digit n opens row n - 1.
            assertEquals("Markets", rows(screen).get(1));

            login.phone.key('2');
            assertTrue("a digit opens its row's page", login.awaitTitle("Markets"));
            assertEquals(List.of("Live Prices", "Results", "Outright Betting", "Racing Specials"), rows(screen));
            // Three steps down from the first row reach "Racing Specials", a page the server does
            // not have.
            login.phone.key(DOWN);
            login.phone.key(DOWN);
            login.phone.key(DOWN);
            login.phone.key(FIRE);
            assertTrue("a page the server has not got", login.awaitTitle("Sorry, page unavailable"));
            // On a page the right soft key goes back and the left one goes home. On the home page
            // the left soft key opens Options.
            login.phone.key(RIGHT_SOFT);
            assertTrue("Back", login.awaitTitle("Markets"));
            login.phone.key(LEFT_SOFT);
            assertTrue("Home", login.awaitTitle("Northwind Go"));

            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("Options"));
            login.phone.key('1');
            assertTrue("the help page, asked for by its key", login.awaitTitle("Help"));
            Object page = Login.get(screen, BaseScreen.class, "textBox");
            assertTrue(texts((char[][]) Login.get(page, ScrollableText.class, "lines")).get(0).startsWith("Northwind Go help."));
        }
        // A second, separate login. An unregistered account gets the registration prompt but keeps
        // its user name.
        try (Login login = Login.start("guest", "guest123")) {
            assertTrue("the registration prompt", login.awaitTitle("Register for Northwind Wagers"));
            assertEquals("guest", login.screen().userName);
        }
    }

    @Test
    public void pageModes() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            MainScreen screen = login.screen();
            login.phone.key('1');
            assertTrue(login.awaitTitle("Headlines"));
            assertSame("mode 3: news list with the carousel", layout(screen, 3), login.scene());
            ItemCarousel carousel = (ItemCarousel) Login.get(screen, MainScreen.class, "scrollText");
            assertArrayEquals("frames", new int[] {0, 1, 2, 3}, (int[]) Login.get(carousel, ItemCarousel.class, "itemValues"));
            assertEquals(100, ((NewsScreen) Login.get(screen, MainScreen.class, "newsTabs")).selectedId.intValue());

            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Northwind Go"));
            assertSame("mode 1: the home menu with the ticker", layout(screen, 1), login.scene());
            login.phone.key('2');
            assertTrue(login.awaitTitle("Markets"));
            assertSame("mode 2: a menu", layout(screen, 2), login.scene());
            login.phone.key('1');
            // The live list is recognised by its layout (entry 5); its title is checked next.
            assertTrue(login.phone.await(() -> login.scene() == layout(screen, 5), 20));
            assertEquals("mode 7: a live market list", "Premier League|Match Odds", login.title());
            ScrollPanel list = (ScrollPanel) Login.get(screen, MainScreen.class, "betList");
            // These counts come from the server's page data in stubs/data.
            assertEquals(200, ((Integer) Login.get(list, ScrollPanel.class, "pendingValue")).intValue());
            assertEquals(40, Login.get(list, ScrollPanel.class, "rowCount"));
            assertEquals(37, Login.get(screen, MainScreen.class, "pageType"));
            assertEquals("Bet", new String(((TextItem) Login.get(screen, CellList.class, "indicator")).text));
        }
    }

    @Test
    public void keywordMessageAndKeywordLinks() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            MainScreen screen = login.screen();
            login.phone.key('9');
            assertTrue(login.awaitTitle("My Alerts"));
            ScrollingTicker ticker = (ScrollingTicker) Login.get(screen, MainScreen.class, "messagePainter");
            assertEquals(List.of("Your alert keywords", "Football", "Racing", "Cricket"),
                    texts((char[][]) Login.get(ticker, ScrollingTicker.class, "lines")));
            assertArrayEquals("source logo frames", new int[] {0, 1, 2, 3},
                    (int[]) Login.get(ticker, ScrollingTicker.class, "lineIcons"));
            TextItem keys = (TextItem) Login.get(screen, CellList.class, "indicator");
            assertEquals("Keywords", new String(keys.text));

            login.phone.key('1');
            assertTrue("My News with no keywords saved opens its keyword link", login.awaitTitle("Choose Keywords"));
            // Fire ticks the first keyword ("Football"); the left soft key then saves and opens My
            // News.
            login.phone.key(FIRE);
            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("My News"));
            RecordStore saved = RecordStore.openRecordStore("SkyMyNewsRec2", false);
            assertEquals("the keyword link saved the ticked keyword", "Football", new String(saved.getRecord(1)));
            // Every openRecordStore needs a matching close, or the store stays open for the
            // MIDlet.
            saved.closeRecordStore();
            login.phone.key(RIGHT_SOFT);
            assertTrue("a link back to a page behind goes back to it", login.awaitTitle("My Alerts"));
        }
    }

    @Test
    public void unknownPageIsAskedForAgainKnownPageIsKept() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            List<Integer> asked = new Vector<>();
            Service pages = login.server.service(2);
            // Wraps service 2 to log the page id each request asks for (-1 when it has none), then
            // passes the request on to the original handler.
            login.server.register(2, (session, record, marker, tag) -> {
                asked.add(Records.integer(record, 2, -1));
                pages.handle(session, record, marker, tag);
            });
            login.phone.key('2');
            assertTrue(login.awaitTitle("Markets"));
            login.phone.key('4');
            assertTrue(login.awaitTitle("Sorry, page unavailable"));
            assertEquals("no rows", 0, login.screen().getCellCount());
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Markets"));
            login.phone.key('4');
            assertTrue(login.awaitTitle("Sorry, page unavailable"));
            // Markets (19) is asked for once and kept on the way back; the missing page 99 is
            // asked for both times.
            assertEquals(List.of(19, 99, 99), asked);
        }
    }
}
