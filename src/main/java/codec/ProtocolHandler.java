/*
 * Callbacks passed to Connection.open for connection, message, request, reply, notice, status and
 * progress events.
 */
package codec;

public interface ProtocolHandler {

    void onConnected();

    void onMessage(TaggedRecord message);

    void hideProgress();

    void showProgress(String text);

    void onNotice(String text, boolean endSession, boolean showMessage);

    boolean onRequest(TaggedRecord message, short code);

    void onStatus(int status);

    Object[] getValues();

    void onReply(TaggedRecord message);
}
