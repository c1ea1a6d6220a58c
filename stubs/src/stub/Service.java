// Stand-in for the Northwind Go server (the real one does not exist): one service of the server,
// i.e. the handler for the records whose marker (the client's service id) it is registered under.
package stub;

import codec.TaggedRecord;

/**
 * A service handles the records a client sends under one marker. Register it with
 * StubServer.register(marker, service), or by a line "service.MARKER=stub.ClassName" in
 * server.properties (the class needs a public constructor taking a StubServer, or none).
 *
 * handle runs on the server's receive thread with the session locked: keep it short. The record's
 * values are only valid during the call (read them with Records). Reply with
 * session.send(record, marker, tag); see Session.
 */
public interface Service {

    /** One record from the client: marker is the service id it was sent to, tag the message type. */
    void handle(Session session, TaggedRecord record, int marker, int tag) throws Exception;

    /** Called once a session has logged in (after the accept record went out, encrypted from now on). */
    default void opened(Session session) {
    }

    /** Called once when a session ends (client FIN, server close, timeout or server stop). */
    default void closed(Session session) {
    }
}
