package codec;

public interface ProtocolHandler {

    void onConnected();

    void onMessage(Message message);

    void onClose();

    void onError(String text);

    void onNotice(String text, boolean firstFlag, boolean secondFlag);

    boolean onRequest(Message message, short code);

    void onStatus(int status);

    Object[] getValues();

    void onReply(Message message);
}
