// Stand-in for the Northwind Go server (the real one does not exist): the betting service (marker 31,
// app.betting2.ReplyWriter), which takes bet slips against stubs/data/markets.txt and the account, and
// keeps each account's ledger (stubs/data/ledger.txt, then the bets and transfers made).
package stub;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * Every request ends with int32 1, the client's account number (67, always the same). A refusal is
 * the reply tag with int16 23 the code (> 0) and string 24 the text (the client shows it as its
 * "Problem Report"; code 106, no wagers login on the session, makes it ask for the wagers login
 * again; every request is refused so without one). Each request tag has its case in handle. Amounts
 * go to the client as text, e.g. \u00a35.00 and -\u00a320.00.
 *
 * (31,1) bet slip: packed digits 5 the stake of one leg in pounds (e.g. 5.00), string 59 the
 * selection id, int16 75 the price type (1 the listed price, 2 the starting price), int32 12 the leg
 * type (1 win, 2 place, 3 each way: two stakes), string 27 the bet kind (SGL), int32 72 the channel.
 * Checked in this order: the selection is in markets.txt (101) and not suspended (102), a listed
 * price when one is asked for (103), the stake within the row's limits (104), what the bet costs
 * within the balance (105). Then the bet is recorded (Account.bets, see Bet), the balance debited,
 * and the answer is (31,2): string 76 when it was placed, 43 the receipt number, 77 the new
 * balance, 78 the total paid (the client shows 76, 43 and 78 as Placed At, Receipt No and Total
 * Paid).
 *
 * The ledger of an account is its bets (a settled one also credits its returns when it was
 * settled) and its deposits and withdrawals (Account.transfers): stubs/data/ledger.txt (format at
 * its top) seeds them at start. Dates 38 and 39 of a request give the range (from, to, inclusive);
 * int16 31 the channel (1 mobile, 2 TV, 3 internet, 4 phone, 5 all); int16 37 what to list: 3 open
 * bets, 4 settled bets, 5 deposits and withdrawals, else (7) everything. At most 20 rows (the
 * client's AccountStatement.POOL_SIZE), sent newest first (the client puts each row above the ones
 * before it, so its list reads oldest first).
 *
 * (31,15) statement: answer (31,16) nested 53 per row: string 35 date, 3 details, 33 amount, 34 the
 * balance after it, 2 the reference (asked for with 19), int32 36 the reference's number, 79 the
 * row number. (31,17) bet history: answer (31,18) nested 14 per row: int16 31 channel, string 83
 * the reference's number (asked for with 19), 35 date, 43 reference, 8 paid (a transfer: its
 * amount), 44 returns ("-" until settled), 50 details; the client needs every one of these strings.
 * (31,19) details: string 42 a reference or its number; answer (31,20) string 43 reference, 46
 * details, nested 10: string 58 event, 57 market, 56 selection, 45 date, 35 time, 43 reference, 13
 * bet type, 8 paid, and only for a settled bet 82 result and 44 returns (a transfer: Deposit or
 * Withdrawal, the card, the amount); no such reference: 107.
 * (31,23) transfer: string 33 the amount in pounds, int16 4 the direction (1 deposit, 2
 * withdrawal), 69 the card's 3-digit code, 71 the PIN; checked in this order: an amount (107), the
 * code (108), the PIN (109), a withdrawal within the balance (105); answer (31,24) string 63 the
 * amount moved, 64 the stakes of open bets, 65 the new balance. (31,25) balance: answer (31,26) the same three with 63 the balance. (31,29) limits:
 * answer (31,30) string 70 the daily deposit limit as text, int32 81 deposited today (pence), 80
 * the limit (pence).
 */
public final class BettingService implements Service {

    public static final int UNKNOWN_SELECTION = 101;
    public static final int SUSPENDED = 102;
    public static final int NO_PRICE = 103;
    public static final int STAKE_LIMITS = 104;
    public static final int INSUFFICIENT_FUNDS = 105;
    public static final int NOT_LOGGED_ON = 106;
    public static final int UNKNOWN = 107;
    public static final int WRONG_CODE = 108;
    public static final int WRONG_PIN = 109;
    /** The most rows a statement or history answer has (the client's AccountStatement.POOL_SIZE). */
    static final int ROWS = 20;
    static final String[] LEGS = {"", "Win", "Place", "Each Way"};

    private final StubServer server;
    private final AtomicInteger receipts = new AtomicInteger(100000);

    public BettingService(StubServer server) throws IOException {
        this.server = server;
        File ledger = new File(server.dataDir(), "ledger.txt");
        if (ledger.isFile()) {
            load(ledger);
        }
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) throws IOException {
        if (tag != 1 && (tag < 15 || tag > 29 || tag % 2 == 0 || tag == 21 || tag == 27)) {
            server.log("session " + session.id() + ": betting request " + tag + " not handled");
            return;
        }
        Account account = session.wagersAccount();
        if (account == null) {
            refuse(session, tag + 1, NOT_LOGGED_ON, "You are not logged on to Northwind Wagers.");
            return;
        }
        switch (tag) {
        case 1:
            betSlip(session, account, record);
            break;
        case 15:
        case 17:
            list(session, account, record, tag + 1);
            break;
        case 19:
            details(session, account, Records.string(record, 42));
            break;
        case 23:
            transfer(session, account, record);
            break;
        case 25:
            balance(session, account, null, 26);
            break;
        default:
            limits(session, account);
        }
    }

    private void betSlip(Session session, Account account, TaggedRecord record) throws IOException {
        String id = Records.string(record, 59);
        String stakeText = Records.digits(record, 5);
        int priceType = Records.integer(record, 75, 1);
        int legType = Records.integer(record, 12, 1);
        MarketService markets = (MarketService) server.service(4);
        MarketService.Row row = id == null || markets == null ? null : markets.selection(id);
        if (row == null) {
            refuse(session, 2, UNKNOWN_SELECTION, "Selection " + id + " is not on offer.");
            return;
        }
        String name = row.cell(1);
        if (!row.open()) {
            refuse(session, 2, SUSPENDED, "Betting on " + name + " is suspended.");
            return;
        }
        if (priceType == 1 && "0".equals(row.cell(7))) {
            refuse(session, 2, NO_PRICE, "No price is offered for " + name + ": bet at SP.");
            return;
        }
        long stake = stakeText == null ? 0 : pence(stakeText);
        long min = pence(row.cell(4));
        long max = pence(row.cell(5));
        if (stake < min || stake > max) {
            refuse(session, 2, STAKE_LIMITS, "Stakes on " + name + " go from " + money(min) + " to " + money(max) + ".");
            return;
        }
        long total = legType == 3 ? 2 * stake : stake;
        Bet bet;
        synchronized (account) {
            if (total > account.balance()) {
                refuse(session, 2, INSUFFICIENT_FUNDS, "Your balance of " + money(account.balance())
                        + " does not cover a bet of " + money(total) + ".");
                return;
            }
            bet = new Bet("NW" + receipts.incrementAndGet(), System.currentTimeMillis(), row,
                    priceType == 2 ? "SP" : row.cell(2), priceType, legType, Records.string(record, 27),
                    Records.integer(record, 72, 0), stake, total, account.credit(-total));
            account.bets.add(bet);
        }
        RecordBuffer r = session.record();
        r.add(Records.STRING, (short) 76, Records.text(format("dd MMM HH:mm", bet.time)));
        r.add(Records.STRING, (short) 43, Records.text(bet.reference));
        r.add(Records.STRING, (short) 77, Records.text(money(bet.balance)));
        r.add(Records.STRING, (short) 78, Records.text(money(bet.total)));
        session.send(r, 31, 2);
        server.log("session " + session.id() + ": bet " + bet + " by " + account.user + ", balance " + bet.balance);
    }

    /** One line of a statement: a bet's stake, a settled bet's returns or a transfer. */
    private static final class Entry {
        final long time;
        final long amount;
        final String reference;
        final String details;
        final int channel;
        final Bet bet;
        long balance;

        Entry(long time, long amount, String reference, String details, int channel, Bet bet) {
            this.time = time;
            this.amount = amount;
            this.reference = reference;
            this.details = details;
            this.channel = channel;
            this.bet = bet;
        }
    }

    /** The account's ledger, oldest first, each line with the balance after it (counted back from now). */
    private static List<Entry> ledger(Account account) {
        List<Entry> entries = new ArrayList<Entry>();
        long balance;
        synchronized (account) {
            for (Bet bet : account.bets) {
                entries.add(new Entry(bet.time, -bet.total, bet.reference, bet.selection + " @ " + bet.price, bet.channel, bet));
                if (bet.result != null && bet.returns > 0) {
                    entries.add(new Entry(bet.settled, bet.returns, bet.reference, "Returns " + bet.selection, bet.channel, bet));
                }
            }
            for (Transfer transfer : account.transfers) {
                entries.add(new Entry(transfer.time, transfer.amount, transfer.reference,
                        (transfer.amount > 0 ? "Deposit from " : "Withdrawal to ") + account.card, transfer.channel, null));
            }
            balance = account.balance();
        }
        Collections.sort(entries, new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Long.compare(a.time, b.time);
            }
        });
        for (int i = entries.size() - 1; i >= 0; i--) {
            entries.get(i).balance = balance;
            balance -= entries.get(i).amount;
        }
        return entries;
    }

    /** (31,15) statement or (31,17) bet history: the rows of the ledger the request asks for. */
    private void list(Session session, Account account, TaggedRecord record, int tag) {
        int kind = Records.integer(record, 37, 7);
        int channel = Records.integer(record, 31, 5);
        Date from = (Date) record.getValue(3, 38, null);
        Date to = (Date) record.getValue(3, 39, null);
        List<Entry> entries = ledger(account);
        RecordBuffer r = session.record();
        int rows = 0;
        for (int i = entries.size() - 1; i >= 0 && rows < ROWS; i--) {
            Entry e = entries.get(i);
            Bet bet = e.bet;
            if ((kind == 3 && (bet == null || bet.result != null || e.amount > 0)) || (kind == 4 && (bet == null || bet.result == null || e.amount > 0))
                    || (kind == 5 && bet != null) || (channel != 5 && e.channel != channel)
                    || (from != null && e.time < from.getTime()) || (to != null && e.time > to.getTime())) {
                continue;
            }
            RecordBuffer row = new RecordBuffer(null, 8);
            row.add(Records.STRING, (short) 35, Records.text(format("dd/MM HH:mm", e.time)));
            if (tag == 16) {
                row.add(Records.STRING, (short) 3, Records.text(e.details));
                row.add(Records.STRING, (short) 33, Records.text(signed(e.amount)));
                row.add(Records.STRING, (short) 34, Records.text(money(e.balance)));
                row.add(Records.STRING, (short) 2, Records.text(e.reference));
                row.add(Records.INT32, (short) 36, Integer.valueOf(e.reference.substring(2)));
                row.add(Records.INT32, (short) 79, Integer.valueOf(++rows));
                r.add(Records.NESTED, (short) 53, row);
            } else {
                row.add(Records.INT16, (short) 31, Integer.valueOf(e.channel));
                row.add(Records.STRING, (short) 83, Records.text(e.reference.substring(2)));
                row.add(Records.STRING, (short) 43, Records.text(e.reference));
                row.add(Records.STRING, (short) 8, Records.text(bet == null ? signed(e.amount) : money(bet.total)));
                row.add(Records.STRING, (short) 44, Records.text(bet != null && bet.result != null ? money(bet.returns) : "-"));
                row.add(Records.STRING, (short) 50, Records.text(bet == null ? e.details : bet.event + ", " + e.details));
                r.add(Records.NESTED, (short) 14, row);
                rows++;
            }
        }
        session.send(r, 31, tag);
        server.log("session " + session.id() + ": " + rows + " rows of kind " + kind + " for " + account.user);
    }

    /** (31,19) details of the bet or transfer with this reference (or its number). */
    private void details(Session session, Account account, String id) {
        Entry found = null;
        for (Entry e : ledger(account)) {
            if (e.reference.equals(id) || e.reference.substring(2).equals(id)) {
                found = e;
            }
        }
        if (found == null) {
            refuse(session, 20, UNKNOWN, "There is no transaction " + id + " on your account.");
            return;
        }
        Bet bet = found.bet;
        long time = bet == null ? found.time : bet.time;
        RecordBuffer r = session.record();
        RecordBuffer item = new RecordBuffer(null, 10);
        r.add(Records.STRING, (short) 43, Records.text(found.reference));
        if (bet == null) {
            r.add(Records.STRING, (short) 46, Records.text(found.details));
            item.add(Records.STRING, (short) 58, Records.text(found.amount > 0 ? "Deposit" : "Withdrawal"));
            item.add(Records.STRING, (short) 57, Records.text(account.card));
            item.add(Records.STRING, (short) 56, Records.text(money(Math.abs(found.amount))));
            item.add(Records.STRING, (short) 13, Records.text("Funds Transfer"));
            item.add(Records.STRING, (short) 8, Records.text(money(Math.abs(found.amount))));
        } else {
            r.add(Records.STRING, (short) 46, Records.text(bet.event + ", " + bet.selection + " @ " + bet.price));
            item.add(Records.STRING, (short) 58, Records.text(bet.event));
            item.add(Records.STRING, (short) 57, Records.text(bet.market));
            item.add(Records.STRING, (short) 56, Records.text(bet.selection + " @ " + bet.price));
            item.add(Records.STRING, (short) 13, Records.text(bet.kind + " " + LEGS[bet.legType]));
            item.add(Records.STRING, (short) 8, Records.text(money(bet.total)));
            if (bet.result != null) {
                item.add(Records.STRING, (short) 82, Records.text(bet.result));
                item.add(Records.STRING, (short) 44, Records.text(money(bet.returns)));
            }
        }
        item.add(Records.STRING, (short) 45, Records.text(format("dd/MM/yyyy", time)));
        item.add(Records.STRING, (short) 35, Records.text(format("HH:mm", time)));
        item.add(Records.STRING, (short) 43, Records.text(found.reference));
        r.add(Records.NESTED, (short) 10, item);
        session.send(r, 31, 20);
    }

    /** (31,23) a deposit from or a withdrawal to the account's card. */
    private void transfer(Session session, Account account, TaggedRecord record) {
        boolean deposit = Records.integer(record, 4, 0) == 1;
        long amount;
        try {
            amount = pence(Records.string(record, 33));
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (amount <= 0) {
            refuse(session, 24, UNKNOWN, "Please enter the amount to transfer.");
            return;
        }
        if (account.code == null || !account.code.equals(Records.string(record, 69))) {
            refuse(session, 24, WRONG_CODE, account.card == null ? "No card is registered for transfers."
                    : "The 3 digit code does not match your " + account.card + ".");
            return;
        }
        if (!account.pin.equals(Records.string(record, 71))) {
            refuse(session, 24, WRONG_PIN, "The PIN you entered is not correct.");
            return;
        }
        Transfer transfer;
        synchronized (account) {
            if (!deposit && amount > account.balance()) {
                refuse(session, 24, INSUFFICIENT_FUNDS, "Your balance of " + money(account.balance())
                        + " does not cover a withdrawal of " + money(amount) + ".");
                return;
            }
            transfer = new Transfer("TR" + receipts.incrementAndGet(), System.currentTimeMillis(), deposit ? amount : -amount, 1);
            account.transfers.add(transfer);
            account.credit(transfer.amount);
        }
        balance(session, account, transfer, 24);
        server.log("session " + session.id() + ": transfer " + transfer.reference + " of " + transfer.amount + " by " + account.user);
    }

    /** (31,26) the balance, or (31,24) after a transfer: 63 the balance or the amount moved, 64 open stakes, 65 the balance. */
    private void balance(Session session, Account account, Transfer transfer, int tag) {
        long open = 0;
        long balance;
        synchronized (account) {
            for (Bet bet : account.bets) {
                open += bet.result == null ? bet.total : 0;
            }
            balance = account.balance();
        }
        RecordBuffer r = session.record();
        r.add(Records.STRING, (short) 63, Records.text(transfer == null ? money(balance) : signed(transfer.amount)));
        r.add(Records.STRING, (short) 64, Records.text(money(open)));
        r.add(Records.STRING, (short) 65, Records.text(money(balance)));
        session.send(r, 31, tag);
    }

    /** (31,30) the daily deposit limit. */
    private void limits(Session session, Account account) {
        RecordBuffer r = session.record();
        r.add(Records.STRING, (short) 70, Records.text("Daily deposit limit " + money(account.depositLimit)));
        r.add(Records.INT32, (short) 81, Integer.valueOf((int) depositedToday(account)));
        r.add(Records.INT32, (short) 80, Integer.valueOf((int) account.depositLimit));
        session.send(r, 31, 30);
    }

    /** Pence deposited since midnight. */
    private static long depositedToday(Account account) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long sum = 0;
        synchronized (account) {
            for (Transfer transfer : account.transfers) {
                sum += transfer.amount > 0 && transfer.time >= midnight.getTimeInMillis() ? transfer.amount : 0;
            }
        }
        return sum;
    }

    /** Reads stubs/data/ledger.txt (format at its top) into the accounts. */
    private void load(File file) throws IOException {
        long now = System.currentTimeMillis();
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            Account account = server.accounts().find(f[0]);
            try {
                synchronized (account) {
                    if (f[1].equals("card")) {
                        account.card = f[2];
                        account.code = f[3];
                        account.depositLimit = Long.parseLong(f[4]);
                    } else if (f[1].equals("bet")) {
                        account.bets.add(new Bet(f[3], when(now, f[2]), f[4], f[5], f[6], f[7], Integer.parseInt(f[9]),
                                Integer.parseInt(f[10]), Long.parseLong(f[8]), f[11].isEmpty() ? null : f[11],
                                f[12].isEmpty() ? 0 : Long.parseLong(f[12]), f[13].isEmpty() ? 0 : when(now, f[13])));
                    } else {
                        long amount = Long.parseLong(f[3]);
                        account.transfers.add(new Transfer("TR" + receipts.incrementAndGet(), when(now, f[2]),
                                f[1].equals("deposit") ? amount : -amount, Integer.parseInt(f[4])));
                    }
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": not a ledger line of a known user (" + e + ")");
            }
        }
    }

    /** DAYS HH:MM: that many days before now, at that time of day (ms). */
    private static long when(long now, String text) {
        String[] parts = text.trim().split("[ :]");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.add(Calendar.DAY_OF_MONTH, -Integer.parseInt(parts[0]));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[1]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(parts[2]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.UK).format(new Date(time));
    }

    /** An amount with its sign before the pound sign, e.g. -\u00a320.00. */
    static String signed(long pence) {
        return (pence < 0 ? "-" : "") + money(Math.abs(pence));
    }

    /** A refusal: tag as the request's reply, int16 23 the code, string 24 the text. */
    private void refuse(Session session, int tag, int code, String text) {
        RecordBuffer r = session.record();
        r.add(Records.INT16, (short) 23, Integer.valueOf(code));
        r.add(Records.STRING, (short) 24, Records.text(text));
        session.send(r, 31, tag);
        server.log("session " + session.id() + ": betting request refused, " + code + " " + text);
    }

    /** Pence for pounds as the client and markets.txt write them (e.g. 0.50). */
    static long pence(String pounds) {
        return new BigDecimal(pounds).movePointRight(2).longValue();
    }

    /** Pounds as the client shows them: \u00a3 (char 163, ReplyWriter.currencySymbol) and two decimals. */
    static String money(long pence) {
        return "\u00a3" + BigDecimal.valueOf(pence, 2).toPlainString();
    }
}
