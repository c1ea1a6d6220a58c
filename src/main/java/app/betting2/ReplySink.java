/*
 * Callbacks through which ReplyWriter reports decoded replies and errors; onStatement and
 * onBetHistory carry no data because their rows are already loaded into the list views.
 */
package app.betting2;

public interface ReplySink
{
    void onBetDetails(char[][] details);
    void onError(int errorCode, char[] message);
    void onReceipt(char[] placedAt, char[] receiptId, char[] ticketRef, char[] totalPaid);
    void onRows(StatementRow[] rows, int rowCount);
    void onStatement();
    void onBetHistory();
    void onTransferDone(char[] credit, char[] nonWithdrawable, char[] balance);
    void onBalance(char[] credit, char[] nonWithdrawable, char[] balance);
}
