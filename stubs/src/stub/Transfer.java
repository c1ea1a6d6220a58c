// Stand-in for the Northwind Go server (the real one does not exist): one deposit or withdrawal of an
// account, as stubs/data/ledger.txt seeds it or the betting service (stub.BettingService) records it
// (Account.transfers).
package stub;

public final class Transfer {

    /** The reference the client shows (e.g. TR100002). */
    public final String reference;
    /** When it was made (ms). */
    public final long time;
    /** Pence: more than 0 a deposit, less than 0 a withdrawal. */
    public final long amount;
    /** The channel it was made on (1 mobile, 2 TV, 3 internet, 4 phone: ReplyWriter.CHANNELS). */
    public final int channel;

    Transfer(String reference, long time, long amount, int channel) {
        this.reference = reference;
        this.time = time;
        this.amount = amount;
        this.channel = channel;
    }
}
