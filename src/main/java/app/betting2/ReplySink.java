package app.betting2;

/**
 * Receives decoded replies; any text argument may be null when its field was absent.
 */
public interface ReplySink
{
    void onHeaders(char[][] headers);
    void onError(int errorCode, char[] message);
    void onReceipt(char[] id, char[] stake, char[] paid, char[] date);
    void onRows(StatementRow[] rows, int rowCount);
    void onEnd();
    void onClose();
    void onConfirm(char[] text1, char[] text2, char[] text3);
    void onCancel(char[] text1, char[] text2, char[] text3);
}
