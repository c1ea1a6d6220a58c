package app.betting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.layout.ScrollableText;
import app.news.BaseScreen;
import app.news.ChoiceItem;
import app.news.FormItem;
import app.news.GuideScreen;
import app.ui.GameCanvas;
import harness.Login;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The options menu (MainScreen.showOptionsMenu and the events of its rows). */
public class OptionsMenuTest {

    /**
     * Reads the row's private char[] text by reflection and copies it into a String.
     */
    static String label(FormItem row) {
        return new String((char[]) Login.get(row, FormItem.class, "text"));
    }

    static Object idleLimit() {
        return Login.get(GameCanvas.instance, GameCanvas.class, "idleLimit");
    }

    @Test
    public void optionsMenu() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            MainScreen screen = login.screen();
            // Key -6 is the left soft key (see GuideTest's constants); from the home screen it
            // opens the options menu.
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Options"));
            ChoiceItem[] rows = (ChoiceItem[]) Login.get(screen, MainScreen.class, "menuItems");
            assertArrayEquals(new String[] {"Help", "Contact Northwind", "Timer", "TV Guide Help", "About", "Log Out"},
                    Arrays.stream(rows).map(OptionsMenuTest::label).toArray());
            // Timer and TV Guide Help both start ticked when no options have been saved.
            assertTrue(rows[2].isChecked(0) && rows[3].isChecked(0));

            // Digit keys pick rows by position, so '2' is Contact Northwind, '3' Timer, '4' TV
            // Guide Help, '5' About and '6' Log Out.
            login.phone.key('2');
            Form contact = (Form) login.phone.current();
            ChoiceGroup numbers = (ChoiceGroup) contact.get(2);
            assertEquals(2, numbers.size());
            assertEquals("Northwind Wager Services +44000 000 0002", numbers.getString(1));
            numbers.setSelectedIndex(1, true);
            // The command goes straight to commandAction, so the test does not depend on which
            // soft key carries it. The dial request drops the spaces: "+44000 000 0002" becomes
            // "tel:+440000000002".
            screen.commandAction((Command) Login.get(screen, MainScreen.class, "callCommand"), contact);
            assertEquals("tel:+440000000002", login.phone.lastRequest);
            screen.commandAction((Command) Login.get(screen, MainScreen.class, "backCommand"), contact);

            // Each '3' toggles the Timer. Off sets idleLimit to 999999999 and on restores
            // BaseScreen.refreshInterval; the third press leaves it off for the saved record.
            login.phone.key('3');
            assertFalse(rows[2].isChecked(0));
            assertEquals("the timer off: no refresh", 999999999, idleLimit());
            login.phone.key('3');
            assertEquals("the timer on: refresh every 80 minutes", BaseScreen.refreshInterval, idleLimit());
            login.phone.key('3');
            login.phone.key('4');
            assertFalse(GuideScreen.helpEnabled);
            login.phone.key(-6);
            assertTrue("Home keeps the options", login.awaitTitle("Northwind Go"));
            RecordStore options = RecordStore.openRecordStore("SkyOptionsRec2", false);
            // There is one byte per option, and both are 0 because Timer and TV Guide Help are now
            // off.
            assertArrayEquals(new byte[] {0, 0}, options.getRecord(1));
            options.closeRecordStore();

            login.restart("demo", "demo123");
            // The limit comes from the store during login, before the menu is opened again.
            assertEquals("the saved timer off holds after the login", 999999999, idleLimit());
            screen = login.screen();
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Options"));
            rows = (ChoiceItem[]) Login.get(screen, MainScreen.class, "menuItems");
            assertFalse(rows[2].isChecked(0));
            assertFalse(rows[3].isChecked(0));
            assertFalse("TV guide help stays off", GuideScreen.helpEnabled);

            login.phone.key('5');
            assertTrue(login.awaitTitle("About"));
            Object page = Login.get(screen, BaseScreen.class, "textBox");
            String text = String.join(" ", Arrays.stream((char[][]) Login.get(page, ScrollableText.class, "lines"))
                    .map(String::new).toArray(String[]::new));
            assertTrue(text, text.contains("Northwind Go") && text.contains("4.0") && text.contains("Contoso Labs"));

            login.phone.key(-6);
            assertTrue(login.awaitTitle("Northwind Go"));
            login.phone.key(-6);
            login.phone.key('6');
            assertTrue(((Alert) login.phone.current()).getString().startsWith("Closing application"));
            // The session is already dropped while the closing alert shows, before the MIDlet
            // ends.
            assertNull("the session is closed", GameCanvas.instance.session);
            login.phone.display().setCurrent(GameCanvas.instance);
            // The canvas is shown again so the exit can go on. Polling allows up to 100 × 50 ms =
            // 5 s for the MIDlet context to clear.
            for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(login.phone.midlet()) != null; i++) {
                Thread.sleep(50);
            }
            assertNull("the MIDlet ends", MIDletBridge.getMIDletContext(login.phone.midlet()));
        }
    }
}
