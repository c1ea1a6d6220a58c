package app.betting2;

import core.GameSession;
import core.SceneHost;

import codec.CacheEntry;
import codec.CompactNumber;
import codec.RecordBuffer;
import codec.TaggedRecord;

import java.util.Date;

/**
 * Encodes requests with RecordBuffer and decodes replies of type 31, routing each reply tag to one
 * reader and then to the sink.
 */
public class ReplyWriter implements SceneHost
{
    public static final char[][] CHANNELS
        = { ("Unknown".toCharArray()), ("Mobile".toCharArray()),
            ("TV".toCharArray()), ("Internet".toCharArray()),
            ("Phone".toCharArray()), ("All".toCharArray()) };
    public int offset;
    public int total;
    public char[] note;
    public static Integer accountNumber;
    private ReplySink sink;
    private StatementRow[] rows;
    private Integer pageIndex;
    public static char marker;

    /**
     * Registers itself as the shared writer for both list views; a later instance replaces it and
     * its accountNumber for all writers, since both fields are static.
     */
    public ReplyWriter(Integer accountId, ReplySink sink, int receiptCount)
    {
        this.sink = sink;
        // Holds at most receiptCount statement rows; readRows stops there even if the reply
        // carries more.
        rows = new StatementRow[receiptCount];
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

    public final int getCode(GameSession context)
    {
        return 0;
    }

    /**
     * Optional fields are written only when present, and text fields only when non-empty; code,
     * account number and the closing type-31 tag 1 marker are always written, last.
     */
    public final void writeBetSlip
            (Integer currency, CompactNumber amount,
             char[] recallCode, Integer sequence,
             Integer channel, char[] channelName,
             Integer identity, char[] name,
             Integer code)
    {
        if (currency != null)
            RecordBuffer.write((byte) 4, (short) 2, currency);
        if (amount != null)
            RecordBuffer.write((byte) 5, (short) 5, amount);
        if (null != recallCode && recallCode.length > 0)
            RecordBuffer.write((byte) 1, (short) 27, recallCode);
        if (sequence != null)
            RecordBuffer.write((byte) 4, (short) 12, sequence);
        if (channel != null)
            RecordBuffer.write((byte) 4, (short) 72, channel);
        if (null != channelName && channelName.length > 0)
            RecordBuffer.write((byte) 1, (short) 73, channelName);
        if (identity != null)
            RecordBuffer.write((byte) 4, (short) 74, identity);
        if (null != name && name.length > 0)
            RecordBuffer.write((byte) 1, (short) 59, name);
        RecordBuffer.write((byte) 3, (short) 75, code);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 1);
    }

    private void readReceipt(TaggedRecord buffer)
    {
        char[] date = ((char[])
                       buffer.getValue((byte) 1, (short) 76, null));
        char[] total = ((char[])
                        buffer.getValue((byte) 1, (short) 43, null));
        char[] currency = ((char[])
                           buffer.getValue((byte) 1, (short) 77, null));
        char[] receiptDate = ((char[])
                              buffer.getValue((byte) 1, (short) 78, null));
        // A receipt with no total is reported as an error with code 0 instead of a receipt.
        if (total == null)
            sink.onError(0, "Bet not confirmed, no receipt".toCharArray());
        else
            sink.onReceipt(date, total, currency, receiptDate);
    }

    private void readRows(TaggedRecord buffer)
    {
        int i = 0;
        CacheEntry cursor = new CacheEntry();
        TaggedRecord childBuffer;
        // The row bound is checked first so getValue is not called once the array is full, leaving
        // the rest of the children unread.
        while (i < rows.length
               && (childBuffer = ((TaggedRecord)
                               buffer.getValue((byte) 4, (short) 52, cursor)))
               != null)
        {
            // Row objects are created lazily and reused across replies.
            if (rows[i] == null)
                rows[i] = new StatementRow();
            rows[i].read(childBuffer);
            i++;
        }
        // Only the first i entries are current; later entries may hold data from an earlier reply.
        sink.onRows(rows, i);
    }

    /**
     * Every request ends with the account number and then a type-31 marker whose tag names the
     * request, here 15.
     */
    final void writeHistoryHeader
            (int offset, int year, int month,
             Integer day, Date from, Date to)
    {
        RecordBuffer.write((byte) 4, (short) 30, new Integer(offset));
        RecordBuffer.write((byte) 3, (short) 31, new Integer(year));
        RecordBuffer.write((byte) 3, (short) 37, new Integer(month));
        if (day != null)
            RecordBuffer.write((byte) 3, (short) 32, day);
        if (from != null)
            RecordBuffer.write((byte) 8, (short) 38, from);
        if (to != null)
            RecordBuffer.write((byte) 8, (short) 39, to);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 15);
    }

    private void readStatement(TaggedRecord buffer)
    {
        AccountStatement.writeRows(buffer);
        sink.onEnd();
    }

    public final void writeHistoryRange
            (int range, Date date, Date mode,
             int id, Integer start, Integer count)
    {
        RecordBuffer.write((byte) 3, (short) 37, new Integer(range));
        // Missing dates default to the current time, so both tag 38 and 39 are always sent.
        if (date == null)
            date = new Date();
        RecordBuffer.write((byte) 8, (short) 38, date);
        if (mode == null)
            mode = new Date();
        RecordBuffer.write((byte) 8, (short) 39, mode);
        RecordBuffer.write((byte) 3, (short) 31, new Integer(id));
        if (start != null)
            RecordBuffer.write((byte) 3, (short) 40, start);
        if (count != null)
            RecordBuffer.write((byte) 4, (short) 41, count);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 17);
    }

    private void readHistory(TaggedRecord buffer)
    {
        BetHistory.writeRows(buffer);
        sink.onClose();
    }

    public final void writeMessage(char[] text)
    {
        RecordBuffer.write((byte) 1, (short) 42, text);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 19);
    }

    private void readBetDetails(TaggedRecord buffer)
    {
        // Entries 0 to 7 come from the top record; 8 to 23 stay null unless the selection record
        // under tag 10 is present.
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
            char[] number = ((char[])
                             (betSelectionBuffer.getValue
                              ((byte) 1, (short) 56, null)));
            char[] description = ((char[])
                                  (betSelectionBuffer.getValue
                                   ((byte) 1, (short) 57, null)));
            char[] date = ((char[])
                           (betSelectionBuffer.getValue
                            ((byte) 1, (short) 58, null)));
            char[] name = ((char[])
                           (betSelectionBuffer.getValue
                            ((byte) 1, (short) 59, null)));
            char[] details = ((char[])
                              (betSelectionBuffer.getValue
                               ((byte) 1, (short) 35, null)));
            char[] currency = ((char[])
                               (betSelectionBuffer.getValue
                                ((byte) 1, (short) 45, null)));
            char[] reference = ((char[])
                                (betSelectionBuffer.getValue
                                 ((byte) 1, (short) 8, null)));
            char[] stake = ((char[])
                            (betSelectionBuffer.getValue
                             ((byte) 1, (short) 44, null)));
            char[] channel = ((char[])
                              (betSelectionBuffer.getValue
                               ((byte) 1, (short) 82, null)));
            char[] text = ((char[])
                           (betSelectionBuffer.getValue
                            ((byte) 1, (short) 43, null)));
            char[] qualifiers = ((char[])
                                 (betSelectionBuffer.getValue
                                  ((byte) 1, (short) 13, null)));
            // Numeric selection fields are passed as decimal text, e.g. a limit of 500 becomes
            // "500".
            texts[8] = limit.toString().toCharArray();
            texts[9] = paid.toString().toCharArray();
            texts[10] = refund.toString().toCharArray();
            texts[11] = minimum.toString().toCharArray();
            texts[12] = maximum.toString().toCharArray();
            texts[13] = number;
            texts[14] = description;
            texts[15] = date;
            texts[16] = name;
            texts[17] = details;
            texts[18] = currency;
            texts[19] = reference;
            texts[20] = stake;
            texts[21] = channel;
            texts[22] = text;
            texts[23] = qualifiers;
        }
        sink.onHeaders(texts);
    }

    public final void writeBetResult
            (char[] index, int offset, char[] date,
             char[] email, char[] channel)
    {
        RecordBuffer.write((byte) 1, (short) 33, index);
        if (pageIndex != null)
            RecordBuffer.write((byte) 4, (short) 51, pageIndex);
        RecordBuffer.write((byte) 3, (short) 4, new Integer(offset));
        if (null != date && date.length > 0)
            RecordBuffer.write((byte) 1, (short) 3, date);
        if (null != note && note.length > 0)
            RecordBuffer.write((byte) 1, (short) 70, note);
        if (null != email)
            RecordBuffer.write((byte) 1, (short) 71, email);
        if (null != channel)
            RecordBuffer.write((byte) 1, (short) 69, channel);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 23);
    }

    private void readCancel
            (TaggedRecord buffer)
    {
        char[] total = ((char[])
                        buffer.getValue((byte) 1, (short) 63, null));
        char[] date = ((char[])
                       buffer.getValue((byte) 1, (short) 64, null));
        char[] change = ((char[])
                         buffer.getValue((byte) 1, (short) 65, null));
        sink.onConfirm(total, date, change);
    }

    /**
     * Page index 0 is sent when none is set, so tag 51 is always present.
     */
    public final void writeEnd()
    {
        if (pageIndex == null)
            RecordBuffer.write((byte) 4, (short) 51, new Integer(0));
        else
            RecordBuffer.write((byte) 4, (short) 51, pageIndex);
        RecordBuffer.write((byte) 4, (short) 1, accountNumber);
        RecordBuffer.write((byte) 31, (short) 25);
    }

    private void readConfirm
            (TaggedRecord buffer)
    {
        char[] cancelled = ((char[])
                            buffer.getValue((byte) 1, (short) 63, null));
        char[] original = ((char[])
                           buffer.getValue((byte) 1, (short) 64, null));
        char[] note = ((char[])
                       buffer.getValue((byte) 1, (short) 65, null));
        sink.onCancel(cancelled, original, note);
    }

    public final void writeLimit
            (Integer range)
    {
        // Nothing is sent once a note has been received through readLabel.
        if (note == null)
        {
            if (null != range)
                RecordBuffer.write((byte) 4, (short) 51, range);
            RecordBuffer.write((byte) 4, (short) 1, accountNumber);
            RecordBuffer.write((byte) 31, (short) 29);
        }
    }

    private void readLabel
            (TaggedRecord buffer)
    {
        note
            = (char[]) buffer.getValue((byte) 1, (short) 70, null);
        offset = buffer.getIntByKey((short) 81);
        total = buffer.getIntByKey((short) 80);
    }

    public final byte getId()
    {
        return (byte) 31;
    }

    /**
     * A positive error code in tag 23 wins over the tag; zero or negative is treated as success.
     * Unknown tags are ignored, and the reply is always reported as handled.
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
                    readLabel(buffer);
                    break;
                case 24:
                    readCancel(buffer);
                    break;
                case 26:
                    readConfirm(buffer);
                    break;
            }
        }
        return true;
    }
}
