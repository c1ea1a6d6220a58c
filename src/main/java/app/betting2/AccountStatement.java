/*
 * Shows an account statement as a scrolling list of rows built from a server reply. The first call
 * to open builds a static pool of POOL_SIZE row objects, the five column headers and their widths,
 * and copies the theme, row height and cell width into BaseListView statics. Every call to open
 * then installs those headers and widths as the shared list layout and sends the request through
 * the static reply writer. When the reply comes back, readRows lays out the header, hands the pool
 * to the theme and fills one pooled row per child record. handleInput copies one record into one
 * row.
 */
package app.betting2;

import app.layout.BaseListView;
import app.layout.TextLayout;
import app.layout.TextRenderer;
import app.ui.CellList;
import codec.CacheEntry;
import codec.TaggedRecord;

import java.util.Date;

public class AccountStatement
extends BaseListView
{
    /**
     * Assigned by the ReplyWriter constructor; open dereferences it, so a ReplyWriter must be
     * constructed before the first open call.
     */
    static ReplyWriter reply;
    public char[] reference;
    public int sequence;
    public int itemId;
    /**
     * The null check on this field in open is the one-time initialisation flag for all the static
     * layout state below.
     */
    private static AccountStatement[] pool;
    private static char[][] headers;
    /**
     * One entry per header column, all -1 at the start; it is installed as BaseListView.widths and
     * passed to TextLayout.setBounds.
     */
    private static int[] columnWidths;
    /**
     * Read only on the first open call, so changing it later does not resize an existing pool.
     */
    public static int POOL_SIZE;

    public static final void open
            (int start, int channel, int requestType,
            Integer itemFilter, Date from, Date to,
            CellList theme)
    {
        // The theme, row height and count are taken from the first call's theme only; the theme
        // argument of any later call is ignored.
        if (null == pool)
        {
            int size = POOL_SIZE;
            headers = (new char[][]
            { ("Date".toCharArray()), ("Details".toCharArray()),
              ("Amount".toCharArray()), ("Balance".toCharArray()),
              ("ItemId".toCharArray())
            });
            columnWidths = new int[] { -1, -1, -1, -1, -1 };
            BaseListView.theme = theme;
            BaseListView.rowHeight
                = TextRenderer.getLineHeight(CellList.fontId);
            BaseListView.count = theme.cellWidth;
            pool = new AccountStatement[size];
            int i = pool.length;
            while (0 <= --i)
                pool[i] = new AccountStatement();
        }
        // Re-installed on every call because BetHistory.open writes the same BaseListView statics
        // with its own seven columns; skipping this would lay a statement out with history
        // headers.
        BaseListView.sharedLines = headers;
        BaseListView.widths = columnWidths;
        // Only sends the request; rows are filled later when the reply with tag 16 arrives and
        // reaches readRows.
        reply.writeStatementRequest
            (start, channel, requestType, itemFilter, from, to);
    }

    /**
     * Called through ReplyWriter.readStatement when a tag 16 reply arrives; relies on open having
     * built the pool and set the layout statics.
     */
    static final void readRows(TaggedRecord buffer)
    {
        TextLayout.setBounds(CellList.fontId, BaseListView.widths,
                             BaseListView.rowHeight, BaseListView.count);
        BaseListView.theme.setCells(pool, false, false);
        TextLayout.measureItems(BaseListView.sharedLines,
                                BaseListView.offsets, true);
        boolean empty = true;
        // One cursor is shared across the getValue calls so each call yields the next type 4, tag
        // 53 child; the loop ends when null comes back.
        CacheEntry cursor = new CacheEntry();
        TaggedRecord record;
        while (null
               != (record = ((TaggedRecord)
                             buffer.getValue((byte) 4, (short) 53, cursor))))
        {
            // The cast assumes the theme hands back cells from the pool passed to setCells above.
            AccountStatement row
                = ((AccountStatement)
                   BaseListView.theme.rotateCell(null, false));
            row.handleInput(0, record, BaseListView.offsets);
            row.showEmpty = false;
            empty = false;
        }
        // With no child records one cell is still taken and flagged showEmpty, so the list has a
        // row that marks the empty result.
        if (empty)
        {
            AccountStatement row
                = ((AccountStatement)
                   BaseListView.theme.rotateCell(null, false));
            row.showEmpty = true;
        }
        TextLayout.selectedIndex = 0;
        // The extent is spread over the header count, five here.
        TextLayout.distributeExtent(BaseListView.sharedLines.length,
                                    BaseListView.offsets);
    }

    /**
     * Private so that rows come only from the pool built in open.
     */
    private AccountStatement() {
    }

    /**
     * Reads four text fields and the reference by tag, plus itemId and sequence as ints, then
     * builds the displayed lines and returns the result of the BaseListView handling.
     */
    public final boolean handleInput
            (int source, TaggedRecord buffer, int[] offsets)
    {
        char[] amount = ((char[])
                         buffer.getValue((byte) 1, (short) 33, null));
        char[] balance = ((char[])
                          buffer.getValue((byte) 1, (short) 34, null));
        char[] date = ((char[])
                       buffer.getValue((byte) 1, (short) 35, null));
        char[] description = ((char[])
                              buffer.getValue((byte) 1, (short) 3, null));
        reference = ((char[])
                     buffer.getValue((byte) 1, (short) 2, null));
        itemId = buffer.getIntByKey((short) 36);
        sequence = buffer.getIntByKey((short) 79);
        // Order must match the headers: Date, Details, Amount, Balance, ItemId. itemId is shown as
        // decimal text, for example 42 becomes "42"; reference and sequence are stored but not
        // displayed.
        lines = (new char[][]
        { date, description, amount, balance,
          new Integer(itemId).toString().toCharArray() });
        return super.handleInput(source, buffer, offsets);
    }

    static
    {
        POOL_SIZE = 20;
    }
}
