package app.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.news.ScrollPanel;
import app.news.Table;
import harness.Login;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.Test;
import stub.MarketService;

/** Market lists from the stand-in's markets.txt through core.Pools and ScrollPanel. */
public class MarketListTest {

    /** A copy of stubs/data the test may edit. */
    static File copyData() throws Exception {
        Path from = Paths.get("stubs/data");
        // A temp copy, so that edits never touch the shared data.
        Path to = Files.createTempDirectory("markets");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return to.toFile();
    }

    static void edit(File data, String from, String to) throws Exception {
        Path markets = data.toPath().resolve("markets.txt");
        String text = new String(Files.readAllBytes(markets), StandardCharsets.ISO_8859_1);
        // Fails here rather than letting a missing text make replace a silent no-op.
        assertTrue(text.contains(from));
        Files.write(markets, text.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Home, 2 Markets, 1 Live Prices: the list once its first page is in. */
    static ScrollPanel openLivePrices(Login login) throws Exception {
        login.phone.key('2');
        assertTrue(login.awaitTitle("Markets"));
        login.phone.key('1');
        assertTrue(login.awaitTitle("Premier League|Match Odds"));
        return list(login);
    }

    static ScrollPanel list(Login login) {
        return (ScrollPanel) Login.get(login.screen(), MainScreen.class, "betList");
    }

    /** Selection and price of the row with this index on the page shown, or null. */
    static String row(ScrollPanel list, int index) {
        Table row = (Table) list.findCell(index);
        // Column 1 is the selection and column 2 the price.
        return row == null ? null : row.cells[1] + " " + row.cells[2];
    }

    @SuppressWarnings("unchecked")
    static boolean subscribed(Login login, int list) {
        Map<Object, Map<Integer, int[]>> pages = (Map<Object, Map<Integer, int[]>>) Login.get(login.server.service(4), MarketService.class, "pages");
        // The map belongs to the running service, so it is read under the service's monitor.
        synchronized (login.server.service(4)) {
            return pages.values().stream().anyMatch(shown -> shown.containsKey(list));
        }
    }

    @Test
    public void livePricesPagingChangesAndDetails() throws Exception {
        File data = copyData();
        try (Login login = Login.start(data, "demo", "demo123")) {
            ScrollPanel list = openLivePrices(login);
            // The first page holds rows 0-24.
            assertEquals(25, list.getCellCount());
            assertEquals("Liverpool 4/6", row(list, 0));
            assertEquals("LIV-MUN", ((Table) list.findCell(0)).cells[3].toString());
            assertTrue("ARS-CHE is suspended", ((Table) list.findCell(3)).focused);
            assertFalse(((Table) list.findCell(6)).focused);
            // Painted once so that dirty can show the change was drawn without any key.
            list.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), 0);
            edit(data, "LIV-MUN|Draw|3/1|0.50|100.00|S2002|1|1", "LIV-MUN|Draw|3/1|0.50|100.00|S2002|1|0");
            assertTrue("suspended", login.phone.await(() -> ((Table) list.findCell(1)).focused, 20));
            assertTrue("the list is drawn again without a key", (Boolean) Login.get(list, app.ui.CellList.class, "dirty"));

            // 25 down keys move past row 24 and fetch the next page, which keeps the absolute
            // indices 25-39, so row 24 is gone.
            for (int i = 0; i < 25; i++) {
                login.phone.key(-2);
            }
            assertTrue("rows 25-39", login.phone.await(() -> list.getCellCount() == 15 && "Any score draw 9/2".equals(row(list, 39)) && login.shown(), 20));
            assertEquals("Draw 5/2", row(list, 25));
            assertEquals(null, row(list, 24));

            // A price change on the page shown reaches the list without any key.
            edit(data, "NFO-LEI|Leicester|3/1|", "NFO-LEI|Leicester|7/2|");
            assertTrue("the new price", login.phone.await(() -> "Leicester 7/2".equals(row(list, 26)), 20));

            login.phone.key(-7);
            assertTrue(login.awaitTitle("Markets"));
            login.phone.key('2');
            assertTrue(login.awaitTitle("Premier League|Results"));
            // List 200 is Live Prices and 201 is Results; only the list shown stays subscribed.
            assertFalse("leaving for another list released the live prices", subscribed(login, 200));
            assertTrue(subscribed(login, 201));
            Table first = (Table) list.currentCell();
            int height = first.getCellHeight();
            // Select expands the row with its details; a second select collapses it.
            login.phone.key(-5);
            assertTrue("details shown", first.getCellHeight() > height);
            assertEquals("Arsenal 2-1 Chelsea\nGoals: Saka 12, Havertz 70; Palmer 55. Att 60,214", first.cells[3].toString());
            login.phone.key(-5);
            assertEquals("details hidden", height, first.getCellHeight());
            assertEquals("Arsenal 2-1 Chelsea", first.cells[3].toString());
        }
    }

    /** Paging back up from the second page asks for rows 0-24 again and lands on the last of them. */
    @Test
    public void pagingUpEndsOnTheLastRowOfThePageBefore() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            ScrollPanel list = openLivePrices(login);
            for (int i = 0; i < 25; i++) {
                login.phone.key(-2);
            }
            assertTrue(login.phone.await(() -> list.getCellCount() == 15 && login.shown(), 20));
            login.phone.key(-1);
            assertTrue(login.phone.await(() -> list.getCellCount() == 25 && login.shown(), 20));
            // The cursor lands on index 24, the last row of the page before.
            assertEquals(24, ((Table) list.currentCell()).currentIndex);
            assertEquals("Nottm Forest 10/11", row(list, 24));
            assertEquals("Liverpool 4/6", row(list, 0));
        }
    }
}
