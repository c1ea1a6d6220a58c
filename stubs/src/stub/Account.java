// Stand-in for the Northwind Go server (the real one does not exist): one customer account, as
// read from stubs/data/accounts.txt and then kept in memory while the server runs.
package stub;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class Account {

    public final String user;
    public final String password;
    public final String pin;
    /** Registered for wagers (betting); an unregistered account can log in but not log in to wagers. */
    public final boolean registered;
    /** A disabled account is refused at login with reason 2 (account invalid). */
    public final boolean enabled;
    private long balance;
    /** The bets placed, oldest first (BettingService adds them; lock the account to read them). */
    final List<Bet> bets = new ArrayList<Bet>();
    /** The deposits and withdrawals, oldest first (ledger.txt, then BettingService; lock the account). */
    final List<Transfer> transfers = new ArrayList<Transfer>();
    /** The card transfers go to and from, its 3-digit code and the daily deposit limit in pence (ledger.txt). */
    String card;
    String code;
    long depositLimit;

    public Account(String user, String password, String pin, long balance, boolean registered, boolean enabled) {
        this.user = user;
        this.password = password;
        this.pin = pin;
        this.balance = balance;
        this.registered = registered;
        this.enabled = enabled;
    }

    /** Balance in pence. */
    public synchronized long balance() {
        return balance;
    }

    /** Adds amount (pence, may be negative) and returns the new balance. */
    public synchronized long credit(long amount) {
        balance += amount;
        return balance;
    }

    /** True when digest is the SHA-1 of the password's bytes (what the client sends at login). */
    public boolean passwordMatches(byte[] digest) {
        return digest != null && MessageDigest.isEqual(sha1(password), digest);
    }

    /** True when digest is the SHA-1 of the PIN's bytes (what the client sends at the wagers login). */
    public boolean pinMatches(byte[] digest) {
        return digest != null && MessageDigest.isEqual(sha1(pin), digest);
    }

    static byte[] sha1(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(Records.bytes(text));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return user;
    }
}
