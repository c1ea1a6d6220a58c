// Stand-in for the Northwind Go server (the real one does not exist): the betting service (marker 31,
// app.betting2.ReplyWriter), which takes bet slips against stubs/data/markets.txt and the account.
package stub;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * Every request ends with int32 1, the client's account number (67, always the same). A refusal is
 * the reply tag with int16 23 the code (> 0) and string 24 the text (the client shows it as its
 * "Problem Report"; code 106 makes it ask for the wagers login again). Each request tag has its
 * case in handle.
 *
 * (31,1) bet slip: packed digits 5 the stake of one leg in pounds (e.g. 5.00), string 59 the
 * selection id, int16 75 the price type (1 the listed price, 2 the starting price), int32 12 the leg
 * type (1 win, 2 place, 3 each way: two stakes), string 27 the bet kind (SGL), int32 72 the channel.
 * Checked in this order: a wagers login on the session (106), the selection is in markets.txt (101)
 * and not suspended (102), a listed price when one is asked for (103), the stake within the row's
 * limits (104), what the bet costs within the balance (105). Then the bet is recorded (Account.bets,
 * see Bet), the balance debited, and the answer is (31,2): string 76 when it was placed, 43 the
 * receipt number, 77 the new balance, 78 the total paid (the client shows 76, 43 and 78 as Placed
 * At, Receipt No and Total Paid).
 */
public final class BettingService implements Service {

    public static final int UNKNOWN_SELECTION = 101;
    public static final int SUSPENDED = 102;
    public static final int NO_PRICE = 103;
    public static final int STAKE_LIMITS = 104;
    public static final int INSUFFICIENT_FUNDS = 105;
    public static final int NOT_LOGGED_ON = 106;

    private final StubServer server;
    private final AtomicInteger receipts = new AtomicInteger(100000);

    public BettingService(StubServer server) {
        this.server = server;
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) throws IOException {
        switch (tag) {
        case 1:
            betSlip(session, record);
            break;
        default:
            server.log("session " + session.id() + ": betting request " + tag + " not handled");
        }
    }

    private void betSlip(Session session, TaggedRecord record) throws IOException {
        Account account = session.wagersAccount();
        String id = Records.string(record, 59);
        String stakeText = Records.digits(record, 5);
        int priceType = Records.integer(record, 75, 1);
        int legType = Records.integer(record, 12, 1);
        MarketService markets = (MarketService) server.service(4);
        MarketService.Row row = id == null || markets == null ? null : markets.selection(id);
        if (account == null) {
            refuse(session, 2, NOT_LOGGED_ON, "You are not logged on to Northwind Wagers.");
            return;
        }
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
        r.add(Records.STRING, (short) 76, Records.text(new SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(new Date(bet.time))));
        r.add(Records.STRING, (short) 43, Records.text(bet.reference));
        r.add(Records.STRING, (short) 77, Records.text(money(bet.balance)));
        r.add(Records.STRING, (short) 78, Records.text(money(bet.total)));
        session.send(r, 31, 2);
        server.log("session " + session.id() + ": bet " + bet + " by " + account.user + ", balance " + bet.balance);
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

    /** Pounds as the client shows them: £ (char 163, ReplyWriter.marker) and two decimals. */
    static String money(long pence) {
        return "\u00a3" + BigDecimal.valueOf(pence, 2).toPlainString();
    }
}
