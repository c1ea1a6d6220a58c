// Stand-in for the Northwind Go server (the real one does not exist): one bet an account has placed,
// as the betting service (stub.BettingService) records it in the account (Account.bets).
package stub;

import java.util.Date;

public final class Bet {

    /** The receipt number the client shows (e.g. NW100001). */
    public final String reference;
    /** When it was placed (ms). */
    public final long time;
    /** The list (markets.txt) and its event and market names. */
    public final int list;
    public final String event;
    public final String market;
    /** The selection's id (cell 6) and name (cell 1), and its row's match text (cell 3) if any. */
    public final String selectionId;
    public final String selection;
    public final String match;
    /** The price taken: the listed one (e.g. 5/4) for price type 1, "SP" for 2 (starting price). */
    public final String price;
    public final int priceType;
    /** 1 win, 2 place, 3 each way (two stakes); the client's bet kind ("SGL") and channel (1 mobile). */
    public final int legType;
    public final String kind;
    public final int channel;
    /** The stake of one leg and what was paid (stake, twice for each way), in pence. */
    public final long stake;
    public final long total;
    /** The account's balance after the bet (pence; 0 for a bet of ledger.txt, whose statement counts it). */
    public final long balance;
    /** Null while the bet is open; once settled the result (e.g. Won), the returns (pence) and when. */
    public final String result;
    public final long returns;
    public final long settled;

    Bet(String reference, long time, MarketService.Row row, String price, int priceType, int legType, String kind,
            int channel, long stake, long total, long balance) {
        this.reference = reference;
        this.time = time;
        this.list = row.list.id;
        this.event = row.list.event;
        this.market = row.list.market;
        this.selectionId = row.cell(6);
        this.selection = row.cell(1);
        this.match = row.cell(3);
        this.price = price;
        this.priceType = priceType;
        this.legType = legType;
        this.kind = kind;
        this.channel = channel;
        this.stake = stake;
        this.total = total;
        this.balance = balance;
        this.result = null;
        this.returns = 0;
        this.settled = 0;
    }

    /** A bet of stubs/data/ledger.txt (no list, selection id or match there). */
    Bet(String reference, long time, String event, String market, String selection, String price, int legType,
            int channel, long stake, String result, long returns, long settled) {
        this.reference = reference;
        this.time = time;
        this.list = 0;
        this.event = event;
        this.market = market;
        this.selectionId = null;
        this.selection = selection;
        this.match = null;
        this.price = price;
        this.priceType = "SP".equals(price) ? 2 : 1;
        this.legType = legType;
        this.kind = "SGL";
        this.channel = channel;
        this.stake = stake;
        this.total = legType == 3 ? 2 * stake : stake;
        this.balance = 0;
        this.result = result;
        this.returns = returns;
        this.settled = settled;
    }

    public String toString() {
        return reference + " " + new Date(time) + " " + selection + " @ " + price + " stake " + stake + " paid " + total;
    }
}
