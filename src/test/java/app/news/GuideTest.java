package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.betting.MainScreen;
import app.layout.ScrollableText;
import harness.Login;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import stub.GuideService;

/** The TV guide (GuideScreen, core.ScreenHost) against the stand-in's listings (stubs/data/guide.txt). */
public class GuideTest {

    /**
     * These are the key codes the emulator reports: negative for soft and arrow keys, characters
     * for the keypad.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** The stand-in's clock at this time on Monday 15 June 2026. */
    static void clock(Login login, int hour, int minute) {
        ZoneId zone = ZoneId.systemDefault();
        ((GuideService) login.server.service(6)).setClock(
                Clock.fixed(LocalDateTime.of(2026, 6, 15, hour, minute).atZone(zone).toInstant(), zone));
    }

    static GuideScreen guide(Login login) {
        return (GuideScreen) Login.get(login.screen(), MainScreen.class, "guide");
    }

    /** The focused row: its label and the selected programme. */
    static String row(GuideScreen guide) {
        // Returns null when no row is focused or the row has no programme selected.
        TimelineRow row = (TimelineRow) guide.currentCell();
        return row == null || row.currentSegment == null ? null
                : new String(row.labelText) + " " + new String(row.currentSegment.label);
    }

    /** The text of the guide's information page (help, details, answers), its lines joined. */
    static String page(GuideScreen guide) {
        Object view = Login.get(Login.get(guide, GuideScreen.class, "messageBox"), InfoView.class, "presenter");
        char[][] lines = (char[][]) Login.get(view, ScrollableText.class, "lines");
        // Null lines read as "", so startsWith keeps waiting instead of throwing.
        return lines == null ? "" : String.join(" ", Arrays.stream(lines).map(l -> new String(l).trim()).toArray(String[]::new));
    }

    static void keys(Login login, String keys) {
        for (char c : keys.toCharArray()) {
            login.phone.key(c);
        }
    }

    static void await(Login login, BooleanSupplier condition) throws InterruptedException {
        // The condition is only checked while the canvas is showing, not an alert or a form.
        assertTrue(login.phone.await(() -> login.shown() && condition.getAsBoolean(), 20));
    }

    static void awaitPage(Login login, GuideScreen guide, String start) throws InterruptedException {
        assertTrue(page(guide), login.phone.await(() -> login.shown() && page(guide).startsWith(start), 20));
    }

    @Test
    public void guideDetailsCallChannelSearchRecordAndProgrammeSearch() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            clock(login, 19, 10);
            GuideScreen guide = guide(login);
            // With help enabled, '7' shows the help page first, and the right soft key goes on to
            // the grid.
            login.phone.key('7');
            awaitPage(login, guide, "Remote Record lets you set your Northwind box");
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Northwind TV Guide Monday 15 June"));
            assertEquals("101 One The One Show", row(guide));
            // At 19:10 the row starts on the programme airing now; RIGHT moves to the next one, at
            // 7.30pm.
            login.phone.key(RIGHT);
            assertEquals("101 One Eastside", row(guide));
            login.phone.key(FIRE);
            awaitPage(login, guide, "101 One, Monday 15 June, 7.30pm - 8.00pm Drama on the Square.");

            login.phone.key(RIGHT_SOFT);
            // '#' starts a channel number entry. The left soft key jumps to that channel and the
            // right soft key cancels.
            keys(login, "#111");
            login.phone.key(LEFT_SOFT);
            await(login, () -> "111 Shop Fashion Live".equals(row(guide)));
            login.phone.key(FIRE);
            awaitPage(login, guide, "111 Shop, Monday 15 June, 6.00pm - 10.00pm Clothes and accessories.");
            login.phone.key(LEFT_SOFT);
            assertEquals("Call Now", "tel:08001234111", login.phone.lastRequest);
            login.phone.key(RIGHT_SOFT);
            keys(login, "#555");
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "The Channel number you have entered is not valid.");
            // The right soft key closes the error, and the left soft key on the focused programme
            // asks for a recording.
            login.phone.key(RIGHT_SOFT);
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "Your Northwind box will record Fashion Live on 111 Shop, Monday 15 June");

            // Two right soft presses leave the details and the guide, back to the home screen.
            login.phone.key(RIGHT_SOFT);
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Northwind Go"));
            login.phone.key('8');
            awaitPage(login, guide, "Programme Search finds programmes");
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Programme Search"));
            keys(login, "663397777");
            login.phone.key(LEFT_SOFT);
            await(login, () -> String.valueOf(login.title()).startsWith("Search Results(1 of "));
            assertEquals("Mon 103 News Overnight", row(guide));

            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Programme Search"));
            // Four presses of -8 come before the new text, so the result depends only on the
            // second search.
            for (int i = 0; i < 4; i++) {
                login.phone.key(-8);
            }
            keys(login, "3332777744");
            login.phone.key(LEFT_SOFT);
            await(login, () -> "Mon 111 Fashion Live".equals(row(guide)));
            login.phone.key(FIRE);
            awaitPage(login, guide, "111 Shop, Monday 15 June, 6.00pm - 10.00pm");
            // The request is cleared first, since the same number was dialled earlier and would
            // otherwise pass unchecked.
            login.phone.lastRequest = null;
            login.phone.key(LEFT_SOFT);
            assertEquals("Call Now on a search result", "tel:08001234111", login.phone.lastRequest);
        }
    }

    @Test
    public void timeScrollsBySlotsIntoTheNextDayAndDaysStayWithinTheWeek() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            clock(login, 23, 10);
            GuideScreen.helpEnabled = false;
            GuideScreen guide = guide(login);
            login.phone.key('7');
            assertTrue(login.awaitTitle("Northwind TV Guide Monday 15 June"));
            // At 23:10 the start is 1380 minutes (23:00), the half-hour slot that holds now.
            assertEquals(1380, GuideScreen.timeOfDay);
            login.phone.key(LEFT);
            login.phone.key('4');
            // Neither LEFT nor '4' can go before the current slot on the first day.
            assertEquals("not before now on the first day", 1380, GuideScreen.timeOfDay);
            assertEquals(0, GuideScreen.dayIndex);

            for (int i = 0; i < 2; i++) {
                // Repeats are sent on the display thread. Two 30-minute steps go 23:00 → 23:30 →
                // 00:00, which rolls over to the next day.
                login.phone.display().callSerially(() -> org.microemu.MIDletBridge.getMIDletAccess(login.phone.midlet())
                        .getDisplayAccess().keyRepeated(RIGHT));
            }
            assertTrue(login.awaitTitle("Northwind TV Guide Tuesday 16 June"));
            assertEquals("two half-hour steps past 11pm", 0, GuideScreen.timeOfDay);
            assertEquals(1, GuideScreen.dayIndex);
            assertEquals("101 One Nightscreen", row(guide));

            // Seven '6' presses would reach day 8, but the index stops at 7. Waiting for mode 0
            // lets each day load before the next press.
            for (int day = 2; day <= 8; day++) {
                login.phone.key('6');
                await(login, () -> GuideScreen.getMode() == 0);
            }
            assertTrue(login.awaitTitle("Northwind TV Guide Monday 22 June"));
            assertEquals("the seventh day is the last", 7, GuideScreen.dayIndex);
            // Going back a day keeps the time of day at 0.
            login.phone.key('4');
            assertTrue(login.awaitTitle("Northwind TV Guide Sunday 21 June"));
            assertEquals(0, GuideScreen.timeOfDay);
        }
    }

    @Test
    public void channelSearchByNumberAndChannelPages() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            clock(login, 12, 0);
            GuideScreen.helpEnabled = false;
            GuideScreen guide = guide(login);
            login.phone.key('7');
            await(login, () -> "101 One Lunchtime News".equals(row(guide)));

            // Channel 0 is refused like a number that isn't listed.
            keys(login, "#0");
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "The Channel number you have entered is not valid.");
            login.phone.key(RIGHT_SOFT);
            keys(login, "#112");
            login.phone.key(RIGHT_SOFT);
            assertTrue("cancel keeps the guide", login.awaitTitle("Northwind TV Guide Monday 15 June"));
            assertEquals("101 One Lunchtime News", row(guide));

            keys(login, "#112");
            login.phone.key(LEFT_SOFT);
            await(login, () -> "112 Quiz Lunchtime Quiz".equals(row(guide)));
            // Jumping to the last channel shows a page holding only it. DOWN wraps to the first
            // page and UP wraps back.
            assertEquals("the last channel alone", 1, guide.getCellCount());
            login.phone.key(DOWN);
            await(login, () -> "101 One Lunchtime News".equals(row(guide)));
            login.phone.key(UP);
            await(login, () -> "112 Quiz Lunchtime Quiz".equals(row(guide)));
            assertEquals("above the first page: the last page, its last row", guide.getCellCount() - 1, guide.getFocusIndex());
        }
    }

    @Test
    public void aProgrammeThatHasEndedCannotBeRecorded() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            // At 19:00 the 6.30pm - 7.00pm programme counts as ended. At 18:59 below it can still
            // be recorded.
            clock(login, 19, 0);
            GuideScreen.helpEnabled = false;
            GuideScreen guide = guide(login);
            login.phone.key('8');
            assertTrue(login.awaitTitle("Programme Search"));
            keys(login, "777334");
            // Two DOWN presses move to the date field, which takes day, month and year as
            // 15062026.
            login.phone.key(DOWN);
            login.phone.key(DOWN);
            keys(login, "15062026");
            login.phone.key(LEFT_SOFT);
            assertTrue(login.awaitTitle("Search Results(1 of 1)"));
            assertEquals("Mon 101 Regional News", row(guide));
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "Regional News has already ended, so it can no longer be recorded.");

            clock(login, 18, 59);
            login.phone.key(RIGHT_SOFT);
            assertTrue(login.awaitTitle("Search Results(1 of 1)"));
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "Your Northwind box will record Regional News on 101 One, Monday 15 June, 6.30pm - 7.00pm.");
            // A second request for the same programme is refused as already set, not as ended.
            login.phone.key(RIGHT_SOFT);
            login.phone.key(LEFT_SOFT);
            awaitPage(login, guide, "Regional News is already set to record.");
            assertFalse(page(guide).contains("ended"));
        }
    }
}
