/*
 * Builds account and betting requests as tagged fields in RecordBuffer, and decodes the replies
 * passed to handle, reporting results to a ReplySink. Each request ends with a type 31 record
 * whose tag names the request kind: 1, 15, 17, 19, 23, 25 or 29. handle turns away any reply
 * carrying a positive error code, then picks a reader by tag from 2, 8, 16, 18, 20, 24, 26 and 30.
 * The constructor makes this writer the static request sender for both list views, and stores the
 * account number that every request appends. The limit note received by readLimit changes what
 * writeLimit and writeTransfer send.
 */
package app.betting2;

import core.GameSession;
import core.SceneHost;

import codec.CacheEntry;
import codec.CompactNumber;
import codec.RecordBuffer;
import codec.TaggedRecord;

import java.util.Date;

public class ReplyWriter implements SceneHost
{
    /**
     * Indexed by the channel number from a history record; BetHistory clamps numbers outside 0 to
     * 5 to entry 0.
     */
    public static final char[][] CHANNELS
        = { ("Unknown".toCharArray()), ("Mobile".toCharArray()),
            ("TV".toCharArray()), ("Internet".toCharArray()),
            ("Phone".toCharArray()), ("All".toCharArray()) };
    /**
     * Set with total only by readLimit, from tags 81 and 80 of the limit reply.
     */
    public int offset;
    public int total;
    /**
     * Null until a limit reply arrives; once set, writeLimit sends nothing and writeTransfer adds
     * it as tag 70 when non-empty.
     */
    public char[] limitNote;
    /**
     * Static, so the account of the most recently constructed writer is appended to every request.
     */
    public static Integer accountNumber;
    private ReplySink sink;
    private StatementRow[] rows;
    private Integer pageIndex;
    public static char currencySymbol;

    /**
     * A later instance replaces an earlier one as the request sender for both list views.
     */
    public ReplyWriter(Integer accountId, ReplySink sink, int maxRows)
    {
        this.sink = sink;
        // Holds at most maxRows statement rows; readRows stops there even if the reply
        // carries more.
        rows = new StatementRow[maxRows];
        ReplyWriter.accountNumber = accountId;
        BetHistory.reply = this;
        AccountStatement.reply = this;
    }

    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

    /**
     * Returns 0 whatever the session.
     */
    public final int getCode(GameSession context)
    {
        return 0;
    }

    /**
     * Writes each optional field only when it is non-null, with text fields also needing at least
     * one character; priceType and the account number are written unconditionally.
     */
    public final void writeBetSlip
            (Integer currency, CompactNumber amount,
             char[] recallCode, Integer legType,
             Integer channel, char[] channelName,
             Integer identity, char[] selectionId,
             Integer priceType)
    {
        if (currency != null)
            RecordBuffer.write((byte) 4, (short) 2, currency);
        if (amount != null)
            RecordBuffer.write((byte) 5, (short) 5, amount);
        if (null != recallCode && recallCode.length > 0)
            RecordBuffer.write((byte) 1, (short) 27, recallCode);
        if (legType != null)
            RecordBuffer.write((byte) 4, (short) 12, legType);
        if (channel != null)
            RecordBuffer.write((byte) 4, (short) 72, channel);
        if (null != channelName && channelName.length > 0)
            RecordBuffer.write((byte) 1, (short) 73, channelName);
        if (identity != null)
            RecordBuffer.write((byte) 4, (short) 74, identity);
        if (null != selectionId && selectionId.length > 0)
            RecordBuffer.write((byte) 1, (short) 59, selectionId);
        RecordBuffer.write((byte) 3, (short) 75, priceType);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        // Closing record for a bet slip; the type byte 31 is the same value getId returns.
        RecordBuffer.write((byte) 31, (short) 1);
    }

    /**
     * Handles a tag 2 reply.
     */
    private void readReceipt(TaggedRecord buffer)
    {
        char[] placedAt = ((char[])
                           buffer.getValue((byte) 1, (short) 76, null));
        char[] receiptId = ((char[])
                            buffer.getValue((byte) 1, (short) 43, null));
        char[] ticketRef = ((char[])
                            buffer.getValue((byte) 1, (short) 77, null));
        char[] totalPaid = ((char[])
                            buffer.getValue((byte) 1, (short) 78, null));
        // A receipt with no receipt id is reported as an error with code 0 instead of a receipt.
        if (receiptId == null)
            sink.onError(0, "Bet not confirmed, no receipt".toCharArray());
        else
            sink.onReceipt(placedAt, receiptId, ticketRef, totalPaid);
    }

    /**
     * Handles a tag 8 reply by refilling the reusable rows array in place, creating StatementRow
     * objects only when a slot is still null. For example, with maxRows 10 and a reply of three
     * children, slots 0 to 2 are refreshed and onRows receives the full array with count 3. Slots
     * from the count onward keep rows from earlier replies, or null.
     */
    private void readRows(TaggedRecord buffer)
    {
        int i = 0;
        CacheEntry cursor = new CacheEntry();
        TaggedRecord childBuffer;
        while (i < rows.length
               && (childBuffer = ((TaggedRecord)
                               buffer.getValue((byte) 4, (short) 52, cursor)))
               != null)
        {
            if (rows[i] == null)
                rows[i] = new StatementRow();
            rows[i].read(childBuffer);
            i++;
        }
        sink.onRows(rows, i);
    }

    /**
     * The offset parameter shadows the field of the same name; offset, channel and requestType are
     * written every time, while the filter and the dates are written only when non-null.
     */
    final void writeStatementRequest
            (int offset, int channel, int requestType,
             Integer itemFilter, Date from, Date to)
    {
        RecordBuffer.write((byte) 4, (short) 30, new Integer(offset));
        RecordBuffer.write((byte) 3, (short) 31, new Integer(channel));
        RecordBuffer.write((byte) 3, (short) 37, new Integer(requestType));
        if (itemFilter != null)
            RecordBuffer.write((byte) 3, (short) 32, itemFilter);
        if (from != null)
            RecordBuffer.write((byte) 8, (short) 38, from);
        if (to != null)
            RecordBuffer.write((byte) 8, (short) 39, to);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 15);
    }

    /**
     * Rows go into the AccountStatement list before the sink is told, so the list is filled when
     * onStatement runs.
     */
    private void readStatement(TaggedRecord buffer)
    {
        AccountStatement.readRows(buffer);
        sink.onStatement();
    }

    /**
     * Both dates are always sent: a null bound becomes the current time, so with both null the
     * range is now to now. start and count are optional.
     */
    public final void writeBetHistoryRequest
            (int requestType, Date from, Date to,
             int channel, Integer start, Integer count)
    {
        RecordBuffer.write((byte) 3, (short) 37, new Integer(requestType));
        if (from == null)
            from = new Date();
        RecordBuffer.write((byte) 8, (short) 38, from);
        if (to == null)
            to = new Date();
        RecordBuffer.write((byte) 8, (short) 39, to);
        RecordBuffer.write((byte) 3, (short) 31, new Integer(channel));
        if (start != null)
            RecordBuffer.write((byte) 3, (short) 40, start);
        if (count != null)
            RecordBuffer.write((byte) 4, (short) 41, count);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 17);
    }

    /**
     * Fills the BetHistory list before notifying the sink.
     */
    private void readHistory(TaggedRecord buffer)
    {
        BetHistory.readRows(buffer);
        sink.onBetHistory();
    }

    public final void writeBetDetailsRequest(char[] text)
    {
        RecordBuffer.write((byte) 1, (short) 42, text);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 19);
    }

    /**
     * Always passes a 24-slot array. Slots 0 to 7 come from top-level text fields. Slots 8 to 23
     * are filled only when a type 4, tag 10 child is present, and stay null otherwise.
     */
    private void readBetDetails(TaggedRecord buffer)
    {
        char[][] texts = new char[24][];
        texts[0] = (char[]) buffer.getValue((byte) 1, (short) 43, null);
        texts[1] = (char[]) buffer.getValue((byte) 1, (short) 45, null);
        texts[2] = (char[]) buffer.getValue((byte) 1, (short) 28, null);
        texts[3] = (char[]) buffer.getValue((byte) 1, (short) 8, null);
        texts[4] = (char[]) buffer.getValue((byte) 1, (short) 46, null);
        texts[5] = (char[]) buffer.getValue((byte) 1, (short) 47, null);
        texts[6] = (char[]) buffer.getValue((byte) 1, (short) 13, null);
        texts[7] = (char[]) buffer.getValue((byte) 1, (short) 48, null);
        TaggedRecord betSelectionBuffer
            = ((TaggedRecord) buffer.getValue((byte) 4, (short) 10, null));
        if (betSelectionBuffer != null)
        {
            // The five integer fields become decimal text; for example a limit of 250 becomes
            // "250".
            Integer limit = new Integer(betSelectionBuffer.getIntByKey
                                        ((short) 16));
            Integer paid = new Integer(betSelectionBuffer.getIntByKey
                                       ((short) 17));
            Integer refund = new Integer(betSelectionBuffer.getIntByKey
                                         ((short) 18));
            Integer minimum = new Integer(betSelectionBuffer.getIntByKey
                                          ((short) 19));
            Integer maximum = new Integer(betSelectionBuffer.getIntByKey
                                          ((short) 15));
            char[] selection = ((char[])
                                (betSelectionBuffer.getValue
                                 ((byte) 1, (short) 56, null)));
            char[] market = ((char[])
                             (betSelectionBuffer.getValue
                              ((byte) 1, (short) 57, null)));
            char[] event = ((char[])
                            (betSelectionBuffer.getValue
                             ((byte) 1, (short) 58, null)));
            char[] name = ((char[])
                           (betSelectionBuffer.getValue
                            ((byte) 1, (short) 59, null)));
            char[] date = ((char[])
                           (betSelectionBuffer.getValue
                            ((byte) 1, (short) 35, null)));
            char[] currency = ((char[])
                               (betSelectionBuffer.getValue
                                ((byte) 1, (short) 45, null)));
            char[] stake = ((char[])
                            (betSelectionBuffer.getValue
                             ((byte) 1, (short) 8, null)));
            char[] returns = ((char[])
                              (betSelectionBuffer.getValue
                               ((byte) 1, (short) 44, null)));
            char[] result = ((char[])
                             (betSelectionBuffer.getValue
                              ((byte) 1, (short) 82, null)));
            char[] receiptId = ((char[])
                                (betSelectionBuffer.getValue
                                 ((byte) 1, (short) 43, null)));
            char[] betType = ((char[])
                              (betSelectionBuffer.getValue
                               ((byte) 1, (short) 13, null)));
            texts[8] = limit.toString().toCharArray();
            texts[9] = paid.toString().toCharArray();
            texts[10] = refund.toString().toCharArray();
            texts[11] = minimum.toString().toCharArray();
            texts[12] = maximum.toString().toCharArray();
            texts[13] = selection;
            texts[14] = market;
            texts[15] = event;
            texts[16] = name;
            texts[17] = date;
            texts[18] = currency;
            texts[19] = stake;
            texts[20] = returns;
            texts[21] = result;
            texts[22] = receiptId;
            texts[23] = betType;
        }
        sink.onBetDetails(texts);
    }

    /**
     * The amount is sent as text and the direction as a type 3 integer. pin and code are written
     * whenever they are non-null, even if empty, while description and limitNote must be non-empty
     * to be written.
     */
    public final void writeTransfer
            (char[] amount, int direction, char[] description,
             char[] pin, char[] code)
    {
        RecordBuffer.write((byte) 1, (short) 33, amount);
        // Tag 51 is added only when pageIndex is non-null.
        if (pageIndex != null)
            RecordBuffer.write((byte) 4, (short) 51, pageIndex);
        RecordBuffer.write((byte) 3, (short) 4, new Integer(direction));
        if (null != description && description.length > 0)
            RecordBuffer.write((byte) 1, (short) 3, description);
        if (null != limitNote && limitNote.length > 0)
            RecordBuffer.write((byte) 1, (short) 70, limitNote);
        if (null != pin)
            RecordBuffer.write((byte) 1, (short) 71, pin);
        if (null != code)
            RecordBuffer.write((byte) 1, (short) 69, code);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 23);
    }

    /**
     * Reads the same tags 63 to 65 as readBalance, but reports through onTransferDone.
     */
    private void readTransfer
            (TaggedRecord buffer)
    {
        char[] credit = ((char[])
                         buffer.getValue((byte) 1, (short) 63, null));
        char[] nonWithdrawable = ((char[])
                                  buffer.getValue((byte) 1, (short) 64, null));
        char[] balance = ((char[])
                          buffer.getValue((byte) 1, (short) 65, null));
        sink.onTransferDone(credit, nonWithdrawable, balance);
    }

    public final void writeBalanceRequest()
    {
        // Tag 51 is always written, as 0 when pageIndex is null.
        if (pageIndex == null)
            RecordBuffer.write((byte) 4, (short) 51, new Integer(0));
        else
            RecordBuffer.write((byte) 4, (short) 51, pageIndex);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 25);
    }

    /**
     * Handles a tag 26 reply and reports through onBalance.
     */
    private void readBalance
            (TaggedRecord buffer)
    {
        char[] credit = ((char[])
                         buffer.getValue((byte) 1, (short) 63, null));
        char[] nonWithdrawable = ((char[])
                                  buffer.getValue((byte) 1, (short) 64, null));
        char[] balance = ((char[])
                          buffer.getValue((byte) 1, (short) 65, null));
        sink.onBalance(credit, nonWithdrawable, balance);
    }

    public final void writeLimit
            (Integer range)
    {
        // Nothing is sent once limitNote has been received through readLimit.
        if (limitNote == null)
        {
            // range is optional; the account number and the tag 29 closing record are written
            // whenever the request is sent.
            if (null != range)
                RecordBuffer.write((byte) 4, (short) 51, range);
            RecordBuffer.write((byte) 4, (short) 1, accountNumber);
            RecordBuffer.write((byte) 31, (short) 29);
        }
    }

    /**
     * Stores its results in public fields and calls no sink method, so callers read limitNote,
     * offset and total directly.
     */
    private void readLimit
            (TaggedRecord buffer)
    {
        limitNote
            = (char[]) buffer.getValue((byte) 1, (short) 70, null);
        offset = buffer.getIntByKey((short) 81);
        total = buffer.getIntByKey((short) 80);
    }

    public final byte getId()
    {
        return (byte) 31;
    }

    /**
     * The error check runs before the tag dispatch: any reply with a positive tag 23 value goes to
     * onError, whatever its tag. For example, a tag 16 reply with error 5 leaves the statement
     * list untouched. The type argument is not used, unknown tags are ignored, and true is
     * returned in every case.
     */
    public final boolean handle
            (TaggedRecord buffer, byte type, short tag)
    {
        int errorCode = buffer.getIntByKey((short) 23);
        if (errorCode > 0)
        {
            char[] message
                = (char[]) buffer.getValue((byte) 1, (short) 24, null);
            sink.onError(errorCode, message);
        }
        else
        {
            switch (tag)
            {
                case 18:
                    readHistory(buffer);
                    break;
                case 20:
                    readBetDetails(buffer);
                    break;
                case 2:
                    readReceipt(buffer);
                    break;
                case 16:
                    readStatement(buffer);
                    break;
                case 8:
                    readRows(buffer);
                    break;
                case 30:
                    readLimit(buffer);
                    break;
                case 24:
                    readTransfer(buffer);
                    break;
                case 26:
                    readBalance(buffer);
                    break;
            }
        }
        return true;
    }
}
