package app.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.news.ChoiceItem;
import app.news.NumberField;
import app.ui.GameCanvas;
import harness.Login;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;
import stub.Account;
import stub.Bet;

/** A bet from a price on the live list to the receipt, through the wagers login and stub.BettingService. */
public class BetTest {

    /** The wagers login form asked for by the Bet key: logs in with this PIN. */
    static void wagersLogin(Login login, String user, String pin) throws Exception {
        Object midlet = login.phone.midlet();
        Class<?> base = Class.forName("app.login.BaseMidlet");
        // BaseMidlet is loaded by name; the wait ends once its layout is the scene shown.
        assertTrue("wagers login form", login.phone.await(() -> login.scene() == Login.get(midlet, base, "layout"), 20));
        Object name = Login.get(midlet, base, "usernameField");
        // The input is set directly rather than keyed in.
        name.getClass().getField("input").set(name, user.toCharArray());
        Object password = Login.get(midlet, base, "passwordField");
        password.getClass().getField("input").set(password, pin.toCharArray());
        login.phone.key(-6);
    }

    /** From Bet Selection: the stake keyed in as digits (pence), Bet, then Yes on Confirm Bet. */
    static void stakeAndConfirm(Login login, String pence) throws Exception {
        // Four down keys move from the top of Bet Selection to the stake field.
        for (int i = 0; i < 4; i++) {
            login.phone.key(-2);
        }
        for (char digit : pence.toCharArray()) {
            login.phone.key(digit);
        }
        confirm(login);
    }

    /** Bet on the slip, then Yes on Confirm Bet. */
    static void confirm(Login login) throws Exception {
        login.phone.key(-6);
        Displayable confirm = login.phone.current();
        assertTrue("Confirm Bet", confirm instanceof Form);
        AccountScreen account = (AccountScreen) Login.get(login.screen(), MainScreen.class, "accountScreen");
        // Yes is fired through commandAction, because Confirm Bet is a Form that phone keys do not
        // drive here.
        account.commandAction((Command) Login.get(account, AccountScreen.class, "yesCommand"), confirm);
    }

    static String shown(Object choiceItem) {
        // The first entry of items is the text the item shows.
        return ((ChoiceItem) choiceItem).items[0].toString();
    }

    @SuppressWarnings("unchecked")
    static List<Bet> bets(Account account) {
        return (List<Bet>) Login.get(account, Account.class, "bets");
    }

    /** The text of the form the stand-in's refusal is shown in (MainScreen.onError). */
    static String problemReport(Login login) throws Exception {
        // The refusal form has two items, and the second holds the text.
        assertTrue(login.phone.await(() -> login.phone.current() instanceof Form && ((Form) login.phone.current()).size() == 2, 20));
        return ((StringItem) ((Form) login.phone.current()).get(1)).getText();
    }

    @Test
    public void betFromPriceToReceipt() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            MarketListTest.openLivePrices(login);
            login.phone.key(-6);
            // PIN 9999 is refused, so the sorry message is awaited before logging in with 1234.
            wagersLogin(login, "demo", "9999");
            Object midlet = login.phone.midlet();
            Object message = Login.get(midlet, Class.forName("app.login.BaseMidlet"), "messageText");
            assertTrue("wrong PIN", login.phone.await(() -> {
                char[][] lines = (char[][]) Login.get(message, message.getClass(), "lines");
                return lines != null && lines.length > 0 && new String(lines[0]).startsWith("Sorry, we cannot validate");
            }, 20));
            wagersLogin(login, "demo", "1234");
            assertTrue(login.awaitTitle("Bet Selection"));
            AccountScreen account = (AccountScreen) Login.get(login.screen(), MainScreen.class, "accountScreen");
            assertEquals("Liverpool @ 4/6", new String(account.selectionChoice.getCurrentOption()));
            int[] widths = (int[]) Login.get(account, AccountScreen.class, "defaultWidths");
            // The label and value widths together take up the whole cell width.
            assertEquals("label and value columns fill the form", account.cellWidth, widths[0] + widths[1]);

            for (int i = 0; i < 4; i++) {
                login.phone.key(-2);
            }
            // Digits are pence, so 5 shows £0.05, and the two zeros that follow make 500, which is
            // £5.00.
            login.phone.key('5');
            assertEquals("the total follows the first digit", "\u00a30.05", new String(((NumberField) Login.get(account, AccountScreen.class, "totalField")).text));
            login.phone.key('0');
            login.phone.key('0');
            confirm(login);
            assertTrue(login.awaitTitle("Bet Confirmed"));
            Account demo = login.server.accounts().find("demo");
            // 500 pence taken from the seeded 250000.
            assertEquals("balance lowered by the stake", 250000 - 500, demo.balance());
            Bet bet = bets(demo).get(bets(demo).size() - 1);
            assertEquals("S2001 Liverpool 4/6 500", bet.selectionId + " " + bet.selection + " " + bet.price + " " + bet.stake);
            assertEquals(bet.reference, shown(Login.get(account, AccountScreen.class, "receiptItem")));
            assertEquals("\u00a35.00", shown(Login.get(account, AccountScreen.class, "totalPaidItem")));
        }
    }

    /** Markets, Outright, the first row: the wagers login, Bet Type fired until "Place", then a stake of 2.00. */
    static AccountScreen placeOnTheOutrightList(Login login, int fires) throws Exception {
        login.phone.key('2');
        assertTrue(login.awaitTitle("Markets"));
        login.phone.key('3');
        assertTrue(login.awaitTitle("Premier League|Outright"));
        login.phone.key(-5);
        wagersLogin(login, "demo", "1234");
        assertTrue(login.awaitTitle("Bet Selection"));
        AccountScreen account = (AccountScreen) Login.get(login.screen(), MainScreen.class, "accountScreen");
        // Three down keys reach Bet Type, each select moves it one option on, and three up keys
        // return so stakeAndConfirm's four down keys reach the stake.
        for (int i = 0; i < 3; i++) {
            login.phone.key(-2);
        }
        for (int i = 0; i < fires; i++) {
            login.phone.key(-5);
        }
        assertEquals("Place", new String(account.betTypeChoice.getCurrentOption()));
        for (int i = 0; i < 3; i++) {
            login.phone.key(-1);
        }
        stakeAndConfirm(login, "200");
        return account;
    }

    /**
     * Place on the outright list (bet info of type 29), then a bet on Live Prices (no bet info): its slip
     * starts at "To Win", offers nothing else, and the receipt says what the slip showed.
     */
    @Test
    public void eachSlipStartsAtItsFirstOptionsAndOffersWhatItsListAllows() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            // Two fires reach Place on the unedited outright list.
            AccountScreen account = placeOnTheOutrightList(login, 2);
            assertTrue(login.awaitTitle("Bet Confirmed"));
            assertEquals("Place", shown(Login.get(account, AccountScreen.class, "betTypeItem")));

            login.phone.key(-6);
            assertTrue(login.awaitTitle("Northwind Go"));
            MarketListTest.openLivePrices(login);
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Bet Selection"));
            // The Live Prices slip offers only one bet type.
            assertEquals(1, ((char[][]) Login.get(account.betTypeChoice, app.news.CycleCell.class, "options")).length);
            stakeAndConfirm(login, "500");
            assertTrue(login.awaitTitle("Bet Confirmed"));
            assertEquals("To Win", shown(Login.get(account, AccountScreen.class, "betTypeItem")));
            Account demo = login.server.accounts().find("demo");
            // Both stakes are taken once each: 200 and then 500 pence.
            assertEquals("a stake of 5.00, not each way", 250000 - 200 - 500, demo.balance());
        }
    }

    /** A list that offers place but not each way: its "Place" goes out as a place bet (leg type 2), one stake. */
    @Test
    public void placeOnlyListPlacesAPlaceBet() throws Exception {
        File data = MarketListTest.copyData();
        Path pages = data.toPath().resolve("pages.txt");
        String text = new String(Files.readAllBytes(pages), StandardCharsets.ISO_8859_1);
        // The edit makes the outright list offer place without each way, so Place is one fire
        // away.
        Files.write(pages, text.replace("0300 01 01 00", "0300 00 01 00").getBytes(StandardCharsets.ISO_8859_1));
        try (Login login = Login.start(data, "demo", "demo123")) {
            placeOnTheOutrightList(login, 1);
            assertTrue(login.awaitTitle("Bet Confirmed"));
            Account demo = login.server.accounts().find("demo");
            assertEquals(2, bets(demo).get(bets(demo).size() - 1).legType);
            assertEquals("one stake", 250000 - 200, demo.balance());
        }
    }

    /** The stand-in refuses a stake above the balance with its own text; nothing is taken or recorded. */
    @Test
    public void stakeAboveTheBalanceIsRefused() throws Exception {
        try (Login login = Login.start("punter", "secret99")) {
            MarketListTest.openLivePrices(login);
            login.phone.key(-6);
            wagersLogin(login, "punter", "4321");
            assertTrue(login.awaitTitle("Bet Selection"));
            // 2000 pence against a balance of 1500.
            stakeAndConfirm(login, "2000");
            assertEquals("Your balance of \u00a315.00 does not cover a bet of \u00a320.00.", problemReport(login));
            Account punter = login.server.accounts().find("punter");
            assertEquals(1500, punter.balance());
            assertEquals("only the bet of ledger.txt", 1, bets(punter).size());
        }
    }

    /**
     * A suspended row (control column 0) offers no bet; a row suspended while its bet slip is open
     * raises the alert, and the stand-in refuses the bet.
     */
    @Test
    public void suspendedRows() throws Exception {
        File data = MarketListTest.copyData();
        try (Login login = Login.start(data, "demo", "demo123")) {
            MarketListTest.openLivePrices(login);
            // Three down keys reach ARS-CHE, which is suspended, so Bet raises the alert instead
            // of a slip.
            for (int i = 0; i < 3; i++) {
                login.phone.key(-2);
            }
            login.phone.key(-6);
            assertTrue(login.phone.current() instanceof Alert);
            assertEquals("Market Suspended", ((Alert) login.phone.current()).getString());
            login.phone.display().setCurrent(GameCanvas.instance);
            // Up to row 2, Man Utd, which is still open.
            login.phone.key(-1);
            login.phone.key(-6);
            wagersLogin(login, "demo", "1234");
            assertTrue(login.awaitTitle("Bet Selection"));

            // The last column drops to 0 while Man Utd's slip is open.
            MarketListTest.edit(data, "LIV-MUN|Man Utd|4/1|0.50|100.00|S2003|1|1", "LIV-MUN|Man Utd|4/1|0.50|100.00|S2003|1|0");
            assertTrue(login.phone.await(() -> login.phone.current() instanceof Alert
                    && "Market Suspended".equals(((Alert) login.phone.current()).getString()), 20));
            login.phone.display().setCurrent(GameCanvas.instance);
            stakeAndConfirm(login, "500");
            assertEquals("Betting on Man Utd is suspended.", problemReport(login));
            // The balance is unchanged after the refusal.
            assertEquals(250000, login.server.accounts().find("demo").balance());
        }
    }
}
