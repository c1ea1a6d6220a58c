package app.betting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.betting2.AccountStatement;
import app.betting2.BetHistory;
import app.betting2.ReplyWriter;
import app.layout.BaseListView;
import app.news.FieldEditor;
import app.ui.CellList;
import app.ui.GameCanvas;
import harness.Login;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Before;
import org.junit.Test;
import stub.Account;
import stub.Session;

/**
 * The account views behind the wagers login, from stub.BettingService's ledger
 * (stubs/data/ledger.txt seeds demo's and punter's history).
 */
public class AccountTest {

    /** Home key (3 statement, 4 transactions, 5 deposit/withdraw), then the wagers login: the view's title. */
    static AccountScreen open(Login login, char key, String user, String pin, String title) throws Exception {
        // The home key comes first; the wagers login form appears before the view does.
        login.phone.key(key);
        BetTest.wagersLogin(login, user, pin);
        assertTrue(title, login.awaitTitle(title));
        return (AccountScreen) Login.get(login.screen(), MainScreen.class, "accountScreen");
    }

    /** The rows the list shows, top first, each its columns from column from on joined by | (leaving the dates out). */
    static List<String> rows(AccountScreen account, int from) throws Exception {
        // Cells are stored through wrapIndex, so row i is read from the slot wrapIndex maps it to,
        // not from cells[i].
        Method wrap = CellList.class.getDeclaredMethod("wrapIndex", int.class);
        wrap.setAccessible(true);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < account.getCellCount(); i++) {
            char[][] lines = (char[][]) Login.get(account.cells[(Integer) wrap.invoke(account, i)], BaseListView.class, "lines");
            StringBuilder row = new StringBuilder();
            // Columns before from are dropped: 1 for statement and transfer rows, 2 for bet rows.
            for (char[] line : Arrays.copyOfRange(lines, from, lines.length)) {
                row.append(row.length() == 0 ? "" : "|").append(line);
            }
            rows.add(row.toString());
        }
        return rows;
    }

    static String item(AccountScreen account, String field) {
        return BetTest.shown(Login.get(account, AccountScreen.class, field));
    }

    /** Keys each char of text: digits, v down (-2), x delete (-8). */
    static void keys(Login login, String text) {
        for (char c : text.toCharArray()) {
            // Any other character is sent as its own key code.
            login.phone.key(c == 'v' ? -2 : c == 'x' ? -8 : c);
        }
    }

    /** The list views keep their cells and the screen they fill in statics, from the MIDlet run before. */
    @Before
    public void freshLists() {
        // Without this reset, the pools would keep cells and a screen left over from an earlier
        // test's MIDlet.
        Login.set(null, AccountStatement.class, "pool", null);
        Login.set(null, BetHistory.class, "pool", null);
    }

    @Test
    public void balanceThenStatementOfTheLastWeek() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            AccountScreen account = open(login, '3', "demo", "1234", "Account Statement");
            // The last statement row ends on the same £2500.00 that is shown as the balance.
            assertEquals("\u00a32500.00", new String(account.balanceText));
            assertEquals(Arrays.asList("Deposit from Visa ending 4417|\u00a350.00|\u00a32528.50|100002",
                    "Newcastle @ 6/5|-\u00a35.00|\u00a32523.50|90002", "Everton @ 13/8|-\u00a34.00|\u00a32519.50|90003",
                    "Returns Everton|\u00a310.50|\u00a32530.00|90003", "Withdrawal to Visa ending 4417|-\u00a320.00|\u00a32510.00|100003",
                    "Arsenal @ 5/2|-\u00a310.00|\u00a32500.00|90004"), rows(account, 1));

            // Down to the second row (Newcastle), then select opens its details.
            login.phone.key(-2);
            login.phone.key(-5);
            assertTrue(login.awaitTitle("Details"));
            // Detail items 5 and 8 hold this bet's result and returns.
            assertEquals("Newcastle v Aston Villa Newcastle @ 6/5 NW090002 Lost \u00a30.00", item(account, "eventItem") + " "
                    + item(account, "selectionItem") + " " + item(account, "receiptItem") + " "
                    + BetTest.shown(((Object[]) Login.get(account, AccountScreen.class, "detailItems"))[5]) + " "
                    + BetTest.shown(((Object[]) Login.get(account, AccountScreen.class, "detailItems"))[8]));
        }
    }

    @Test
    public void openSettledAndTransfers() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            AccountScreen account = open(login, '4', "demo", "1234", "Account Request");
            // Submits the request form with its default choices.
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Transactions"));
            assertEquals(Arrays.asList("NW090004|\u00a310.00|-|Mobile|Premier League, Arsenal @ 5/2"), rows(account, 2));
            for (int i = 0; i < 3; i++) {
                // Painting between keys lays out the columns, so the third right key can land on
                // the partly shown Stake column.
                account.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics(), 0); // as the phone draws it
                login.phone.key(-4);
            }
            assertEquals("selecting the partly shown Stake column scrolls the row by one", 1, account.scrollPos);
            login.phone.key(-5);
            assertTrue(login.awaitTitle("Details"));
            assertEquals("NW090004", item(account, "receiptItem"));
            // A settled bet shows more detail rows than this one does.
            assertEquals("unsettled: no Result or Returns", 7, account.getCellCount());

            // Each pass goes back, moves Show me to its next choice and submits again; these are
            // the first rows for each of those choices.
            String[] shown = {"NW090002|\u00a35.00|\u00a30.00|Mobile|Newcastle v Aston Villa, Newcastle @ 6/5",
                "Deposit from Visa ending 4417|\u00a350.00|\u00a32528.50|100002"};
            for (String first : shown) {
                login.phone.key(-7);
                assertTrue(login.awaitTitle("Account Request"));
                login.phone.key(-5); // Show me: the next choice
                login.phone.key(-6);
                assertTrue(login.awaitTitle("Transactions"));
                assertEquals(first, rows(account, first.startsWith("NW") ? 2 : 1).get(0));
            }
            assertEquals("Withdrawal to Visa ending 4417|-\u00a320.00|\u00a32510.00|100003", rows(account, 1).get(1));
            login.phone.key(-5);
            assertTrue(login.awaitTitle("Details"));
            assertEquals("Deposit Visa ending 4417 TR100002", item(account, "eventItem") + " " + item(account, "marketItem") + " "
                    + item(account, "receiptItem"));
        }
    }

    @Test
    public void depositWithCodeAndPin() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            open(login, '5', "demo", "1234", "Deposit/Withdrawal");
            // v moves down a field: amount 2500 pence (£25.00), code 123, PIN 1234.
            keys(login, "v2500v123v1234");
            login.phone.key(-6);
            assertTrue("Transaction Successful", login.phone.await(() -> login.phone.current() instanceof Form
                    && ((Form) login.phone.current()).size() == 4, 20));
            Form receipt = (Form) login.phone.current();
            assertEquals("\u00a325.00 \u00a310.00 \u00a32525.00", ((StringItem) receipt.get(1)).getText() + " "
                    + ((StringItem) receipt.get(2)).getText() + " " + ((StringItem) receipt.get(3)).getText());
            // 250000 + 2500 pence, which is £2525.00, as shown on the receipt.
            assertEquals(252500, login.server.accounts().find("demo").balance());
        }
    }

    @Test
    public void limitsKeptAfterTheWagersLogin() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            open(login, '3', "demo", "1234", "Account Statement");
            ReplyWriter writer = (ReplyWriter) Login.get(login.screen(), MainScreen.class, "replyWriter");
            assertTrue(login.phone.await(() -> writer.limitNote != null, 20));
            // The limit is in pence: 50000 is £500.00.
            assertEquals("Daily deposit limit \u00a3500.00 0 50000", new String(writer.limitNote) + " " + writer.offset + " " + writer.total);
        }
    }

    /** Statement rows only from the range asked for: dates typed into the From and To fields. */
    @Test
    public void dateRangeTypedIntoTheForm() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            AccountScreen account = open(login, '4', "demo", "1234", "Account Request");
            login.phone.key(-5); // Show me: Settled
            SimpleDateFormat typed = new SimpleDateFormat("ddMMyyyy");
            long day = 24 * 3600 * 1000L;
            // vvv reaches From, eight x clear its ddMMyyyy date, then 14 days ago is typed; To
            // becomes 10 days ago, and only NW090001 falls in that range.
            keys(login, "vvvxxxxxxxx" + typed.format(new Date(System.currentTimeMillis() - 14 * day)));
            keys(login, "vxxxxxxxx" + typed.format(new Date(System.currentTimeMillis() - 10 * day)));
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Transactions"));
            assertEquals(Arrays.asList("NW090001|\u00a310.00|\u00a321.00|Mobile|Arsenal v Chelsea, Arsenal @ 11/10"), rows(account, 2));
        }
    }

    /**
     * The form's dates start from the time it is shown, "For the last" moves From, and an empty list
     * leaves no row of the next statement empty.
     */
    @Test
    public void requestFormFromNowAndAStatementAfterAnEmptyList() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            AccountScreen account = (AccountScreen) Login.get(login.screen(), MainScreen.class, "accountScreen");
            long day = 24 * 3600 * 1000L;
            // An old date is planted, so the test shows the form replaces it with the time it is
            // shown.
            Login.set(account, AccountScreen.class, "currentDate", new Date(System.currentTimeMillis() - 3 * day));
            // Taken before opening the form, so To must be at least this.
            long shown = System.currentTimeMillis();
            open(login, '4', "demo", "1234", "Account Request");
            Date to = ((FieldEditor) Login.get(account, AccountScreen.class, "toDateField")).getDateValue();
            assertTrue("To is the time the form is shown", to.getTime() >= shown);
            keys(login, "vv");
            login.phone.key(-5); // For the last: 2 Weeks
            // Two weeks: 14 days before To.
            assertEquals(to.getTime() - 14 * day,
                    ((FieldEditor) Login.get(account, AccountScreen.class, "fromDateField")).getDateValue().getTime());

            // Two up keys reach Show me; two selects move it to Deposits & Withdrawals.
            login.phone.key(-1);
            login.phone.key(-1);
            login.phone.key(-5);
            login.phone.key(-5); // Show me: Deposits & Withdrawals
            // A range in 2020 holds no rows, so the transactions list comes back empty.
            keys(login, "vvvxxxxxxxx01012020vxxxxxxxx02012020");
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Transactions"));
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Northwind Go"));
            login.phone.key('3');
            assertTrue(login.awaitTitle("Account Statement"));
            Method wrap = CellList.class.getDeclaredMethod("wrapIndex", int.class);
            wrap.setAccessible(true);
            for (int i = 0; i < account.getCellCount(); i++) {
                // No row may still carry the empty flag left over from the empty list.
                assertFalse("row " + i, ((BaseListView) account.cells[(Integer) wrap.invoke(account, i)]).showEmpty);
            }
        }
    }

    /** A wrong PIN, then a withdrawal above the balance: the stand-in's texts; nothing moves. */
    @Test
    public void transferRefused() throws Exception {
        try (Login login = Login.start("punter", "secret99")) {
            open(login, '5', "punter", "4321", "Deposit/Withdrawal");
            login.phone.key(-5); // Withdrawal
            // Amount 2000 pence (£20.00), code 456, PIN 9999, which is wrong for punter.
            keys(login, "v2000v456v9999");
            login.phone.key(-6);
            assertEquals("The PIN you entered is not correct.", BetTest.problemReport(login));
            // Returns from the refusal form to the canvas so that keys reach the form again.
            login.phone.display().setCurrent(GameCanvas.instance);
            // Four x clear the wrong PIN; the right one then meets the balance refusal, since 1500
            // is less than 2000 pence.
            keys(login, "xxxx4321");
            login.phone.key(-6);
            assertEquals("Your balance of \u00a315.00 does not cover a withdrawal of \u00a320.00.", BetTest.problemReport(login));
            Account punter = login.server.accounts().find("punter");
            assertEquals(1500, punter.balance());
            // Only the transfer seeded from the ledger remains.
            assertEquals(1, ((List<?>) Login.get(punter, Account.class, "transfers")).size());
        }
    }

    /** The stand-in drops the wagers login: the next request meets 106, the login comes back and then the view. */
    @Test
    public void notLoggedOnAsksForTheWagersLogin() throws Exception {
        try (Login login = Login.start("demo", "demo123")) {
            open(login, '3', "demo", "1234", "Account Statement");
            for (Session session : login.server.loggedInSessions()) {
                // Drops the wagers account on the server side, so the next request is refused
                // while the phone still believes it is logged on.
                session.setWagersAccount(null);
            }
            login.phone.key(-6);
            assertTrue(login.awaitTitle("Northwind Go"));
            open(login, '4', "demo", "1234", "Account Request");
        }
    }
}
