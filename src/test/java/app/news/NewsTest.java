package app.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.betting.MainScreen;
import app.layout.ScrollableText;
import harness.Login;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The news (stubs/data/news.txt through NewsScreen), and the rules it rests on. */
public class NewsTest {

    /**
     * These are the same key codes as in GuideTest.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static NewsScreen news(Login login) {
        return (NewsScreen) Login.get(login.screen(), MainScreen.class, "newsTabs");
    }

    /** The headlines the news list shows, top to bottom. */
    static List<String> headlines(NewsScreen news) {
        try {
            // wrapIndex is private. It maps a list position to its index in cells, so the texts
            // come out in display order.
            Method slot = app.ui.CellList.class.getDeclaredMethod("wrapIndex", int.class);
            slot.setAccessible(true);
            List<String> texts = new ArrayList<>();
            for (int i = 0; i < news.getCellCount(); i++) {
                texts.add(news.cells[(Integer) slot.invoke(news, i)].toString());
            }
            return texts;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int state(NewsScreen news) {
        return (Integer) Login.get(news, NewsScreen.class, "state");
    }

    /** The text the story view shows, its lines joined by spaces. */
    static String storyText(NewsScreen news) {
        ScrollableText view = (ScrollableText) Login.get(news, NewsScreen.class, "view");
        char[][] lines = (char[][]) Login.get(view, ScrollableText.class, "lines");
        return String.join(" ", Arrays.stream(lines).map(String::new).toList());
    }

    static String alert(Login login) {
        // Returns null when no alert is showing.
        return login.phone.current() instanceof Alert alert ? alert.getString() : null;
    }

    @Test
    public void headlinesStoryPictureVidiprinterAndWeather() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            NewsScreen news = news(login);
            login.phone.key('1');
            assertTrue(login.awaitTitle("Headlines"));
            assertTrue(login.phone.await(() -> news.getCellCount() == 5, 20));
            assertEquals(List.of("Northwind win the derby 2-1", "Contoso declare on 412 for 6", "Fabrikam sign striker Adeyemi",
                    "Cup draw: Northwind away to Litware", "Northwind Cricket Club name new captain"), headlines(news));
            assertTrue("the headline's icon", ((HeadlineCell) news.currentCell()).image != null);

            login.phone.key(FIRE);
            assertTrue(login.phone.await(() -> state(news) == 1 && login.shown(), 20));
            assertTrue(storyText(news).startsWith("Northwind came from behind to beat Contoso 2-1"));
            // The story has a 48-pixel thumbnail, and the left soft key loads the full 160-pixel
            // picture as state 2.
            assertEquals(48, ((Image) Login.get(news, NewsScreen.class, "thumbnail")).getWidth());
            login.phone.key(LEFT_SOFT);
            assertTrue("the picture", login.phone.await(() -> state(news) == 2 && login.shown(), 20));
            assertEquals(160, ((Image) Login.get(news, NewsScreen.class, "image")).getWidth());
            // The first right soft press returns to the story (state 1) and the second to the
            // headlines.
            login.phone.key(RIGHT_SOFT);
            assertEquals(1, state(news));
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Headlines"));

            // UP reaches the tab row, and two LEFT presses reach the Sport tab.
            login.phone.key(UP);
            login.phone.key(LEFT);
            login.phone.key(LEFT);
            login.phone.key(FIRE);
            assertTrue("the vidiprinter tab", login.awaitTitle("Sport"));
            assertTrue(login.phone.await(() -> news.getCellCount() == 3, 20));
            // Three lines come at once, then one more arrives; the newest line is listed first.
            assertTrue("a line comes every 5 s", login.phone.await(() -> news.getCellCount() == 4, 20));
            assertEquals("GOAL Fabrikam 0-1 Litware (Okafor 14)", headlines(news).get(0));

            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("Northwind Go"));
            // '6' on the home screen opens the weather as a story.
            login.phone.key('6');
            assertTrue("the weather", login.phone.await(() -> state(news) == 1 && login.shown(), 20));
            assertTrue(storyText(news).startsWith("Today: rain in the west spreading east"));
            assertEquals("UK weather: rain spreading east", Login.get(news, NewsScreen.class, "story").toString());
        }
    }

    @Test
    public void failedDownloadAndMissingStoryShowTheirErrors() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            NewsScreen news = news(login);
            login.phone.key('1');
            assertTrue(login.phone.await(() -> news.getCellCount() == 5, 20));
            for (int i = 0; i < 4; i++) login.phone.key(DOWN);
            login.phone.key(FIRE);
            assertTrue(login.phone.await(() -> state(news) == 1 && login.shown(), 20));
            login.phone.key(LEFT_SOFT);
            assertTrue("the stand-in has no picture 509: its reason shows",
                    login.phone.await(() -> "no download 509 of kind 1".equals(alert(login)), 20));
            assertEquals(1, state(news));

            login.phone.display().setCurrent(app.ui.GameCanvas.instance);
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Headlines"));
            while (news.getFocusIndex() < 3) login.phone.key(DOWN);
            login.phone.key(FIRE);
            assertTrue("no story: the cell says so (the wait then times out)",
                    login.phone.await(() -> headlines(news).get(3).equals(NewsScreen.noNewsMessage), 20));
        }
    }

    @Test
    public void myNewsKeepsAtMostTenKeywordsAndFiltersTheHeadlines() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            NewsScreen news = news(login);
            login.phone.key('9');
            assertTrue(login.awaitTitle("My Alerts"));
            login.phone.key('1');
            assertTrue("no keywords yet: the keyword page", login.awaitTitle("Choose Keywords"));
            // Eleven FIRE/DOWN pairs try to tick eleven keywords. The eleventh is refused with an
            // alert, and ten are saved.
            for (int i = 0; i < 11; i++) {
                login.phone.key(FIRE);
                login.phone.key(DOWN);
            }
            assertEquals("A maximum of 10 keywords can been chosen", alert(login));
            login.phone.display().setCurrent(app.ui.GameCanvas.instance);
            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("My News"));
            RecordStore store = RecordStore.openRecordStore("SkyMyNewsRec2", false);
            assertEquals("Snooker", new String(store.getRecord(10)));
            store.closeRecordStore();

            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("Choose Keywords"));
            // Pressing FIRE on every ticked keyword except index 2 unticks them, leaving that one
            // alone.
            for (int i = 0; i < 10; i++) {
                if (i != 2) login.phone.key(FIRE);
                login.phone.key(DOWN);
            }
            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("My News"));
            login.restart("demo", "demo123");
            login.phone.key('9');
            assertTrue(login.awaitTitle("My Alerts"));
            // Once keywords exist, '2' opens the keyword page. With none saved, '1' had led there
            // instead.
            login.phone.key('2');
            assertTrue("the saved keywords ticked", login.awaitTitle("Choose Keywords"));
            login.phone.key(LEFT_SOFT);
            assertTrue("the kept keyword: cricket", login.phone.await(() -> news(login).getCellCount() == 2, 20));
            assertArrayEquals(new Object[] {"Contoso declare on 412 for 6", "Northwind Cricket Club name new captain"},
                    headlines(news(login)).toArray());
        }
    }
}
