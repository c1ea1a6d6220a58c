package app.betting2;

/**
 * Receives decoded replies; any text argument may be null when its field was absent.
 */
public interface ReplySink
{
    void onHeaders(char[][] headers);
    void onError(int errorCode, char[] message);
    void onReceipt(char[] placedAt, char[] receiptId, char[] ticketRef, char[] totalPaid);
    void onRows(StatementRow[] rows, int rowCount);
    void onEnd();
    void onClose();
    void onConfirm(char[] credit, char[] nonWithdrawable, char[] balance);
    void onCancel(char[] credit, char[] nonWithdrawable, char[] balance);
}
