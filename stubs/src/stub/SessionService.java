// Stand-in for the Northwind Go server (the real one does not exist): marker 0, the session
// control service -- the login the client sends right after the datagram handshake.
package stub;

import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * (0,1) login: key 1 user name (type 1), key 2 SHA-1 of the password (type 7, 20 bytes).
 * Answers (0,2) accepted with key 217 = server version (int32), after which the session is
 * Blowfish-encrypted both ways; or (0,3) refused with key 23 (int16): 1 bad credentials (unknown
 * user or wrong password), 2 account invalid (disabled).
 * The server-to-client forms (0,4) alert, (0,5) closed and (0,6) update are in Session.
 */
public final class SessionService implements Service {

    public static final int LOGIN = 1;
    public static final int ACCEPTED = 2;
    public static final int REFUSED = 3;
    public static final int ALERT = 4;
    public static final int CLOSED = 5;
    public static final int UPDATE = 6;

    public static final int BAD_CREDENTIALS = 1;
    public static final int ACCOUNT_INVALID = 2;

    private final StubServer server;

    public SessionService(StubServer server) {
        this.server = server;
    }

    public void handle(Session session, TaggedRecord record, int marker, int tag) {
        if (tag != LOGIN) {
            server.log("session " + session.id() + ": unexpected session record tag " + tag);
            return;
        }
        if (session.account() != null) {
            server.log("session " + session.id() + ": second login on one session ignored");
            return;
        }
        String user = Records.string(record, 1);
        Account account = server.accounts().find(user);
        if (account == null || !account.passwordMatches(Records.blob(record, 2))) {
            refuse(session, user, BAD_CREDENTIALS);
        } else if (!account.enabled) {
            refuse(session, user, ACCOUNT_INVALID);
        } else {
            RecordBuffer accept = session.record();
            accept.add(Records.INT32, (short) 217, Integer.valueOf(server.serverVersion()));
            session.send(accept, 0, ACCEPTED);
            session.login(account);
            session.startEncryption();
            server.log("session " + session.id() + ": " + user + " logged in");
            server.sessionOpened(session);
        }
    }

    private void refuse(Session session, String user, int reason) {
        RecordBuffer refuse = session.record();
        refuse.add(Records.INT16, (short) 23, Integer.valueOf(reason));
        session.send(refuse, 0, REFUSED);
        server.log("session " + session.id() + ": login of " + user + " refused, reason " + reason);
    }
}
