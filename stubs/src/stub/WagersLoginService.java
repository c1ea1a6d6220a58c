// Stand-in for the Northwind Go server (the real one does not exist): the in-session wagers
// (betting) login the client sends to service 37 (GameSession.open).
package stub;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * (m,1) wagers login: key 1 user name, key 2 SHA-1 of the PIN. Answers on the same marker m:
 * (m,2) accepted, or (m,3) refused with key 23 (int16): 1 wrong user or PIN, 2 account not
 * registered for wagers or disabled. On success the session remembers the account
 * (Session.wagersAccount) for the betting services.
 */
public final class WagersLoginService implements Service {

    public static final int LOGIN = 1;
    public static final int ACCEPTED = 2;
    public static final int REFUSED = 3;

    public static final int WRONG_USER_OR_PIN = 1;
    public static final int NOT_REGISTERED = 2;

    private final StubServer server;

    public WagersLoginService(StubServer server) {
        this.server = server;
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) {
        if (tag != LOGIN) {
            server.log("session " + session.id() + ": unexpected wagers record tag " + tag);
            return;
        }
        String user = Records.string(record, 1);
        Account account = server.accounts().find(user);
        int refusal = 0;
        if (account == null || !account.pinMatches(Records.blob(record, 2))) {
            refusal = WRONG_USER_OR_PIN;
        } else if (!account.registered || !account.enabled) {
            refusal = NOT_REGISTERED;
        }
        RecordBuffer reply = session.record();
        if (refusal == 0) {
            session.setWagersAccount(account);
            session.send(reply, marker, ACCEPTED);
            server.log("session " + session.id() + ": wagers login of " + user);
        } else {
            session.setWagersAccount(null);
            reply.add(Records.INT16, (short) 23, Integer.valueOf(refusal));
            session.send(reply, marker, REFUSED);
            server.log("session " + session.id() + ": wagers login of " + user + " refused, code " + refusal);
        }
    }
}
