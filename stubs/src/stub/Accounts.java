// Stand-in for the Northwind Go server (the real one does not exist): the account store, loaded
// from stubs/data/accounts.txt (user|password|pin|balance-in-pence|registered yes/no|enabled yes/no).
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Accounts {

    private final Map<String, Account> byUser = new LinkedHashMap<String, Account>();

    /** Reads the file; lines starting with # and blank lines are skipped. */
    public static Accounts load(File file) throws IOException {
        Accounts accounts = new Accounts();
        int lineNo = 0;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f.length != 6) {
                throw new IOException(file + ":" + lineNo + ": expected 6 fields separated by |");
            }
            accounts.add(new Account(f[0].trim(), f[1].trim(), f[2].trim(), Long.parseLong(f[3].trim()),
                    yes(f[4]), yes(f[5])));
        }
        return accounts;
    }

    private static boolean yes(String field) {
        return field.trim().equalsIgnoreCase("yes");
    }

    public synchronized void add(Account account) {
        byUser.put(account.user, account);
    }

    /** The account with this user name (exact match), or null. */
    public synchronized Account find(String user) {
        return user == null ? null : byUser.get(user);
    }

    public synchronized List<Account> all() {
        return new ArrayList<Account>(byUser.values());
    }
}
