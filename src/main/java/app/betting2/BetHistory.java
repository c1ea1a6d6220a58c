/*
 * Shows a customer's bet history as a scrolling list of rows built from a server reply. The first
 * call to open builds a static pool of POOL_SIZE rows, seven column headers and zeroed widths, and
 * copies the theme, row height and cell width into BaseListView statics. Every call to open then
 * installs these headers and widths as the shared layout and sends the request through the static
 * reply writer. When the tag 18 reply arrives, readRows fills one pooled row per child record, or
 * marks one row as empty. handleInput maps one record, including its numeric channel, onto the
 * seven columns.
 */
package app.betting2;

import app.layout.BaseListView;
import app.layout.TextLayout;
import app.layout.TextRenderer;
import app.ui.CellList;
import codec.CacheEntry;
import codec.TaggedRecord;

import java.util.Date;

public class BetHistory
extends BaseListView
{
    /**
     * Assigned by the ReplyWriter constructor and must be set before open is called.
     */
    static ReplyWriter reply;
    public char[] betId;
    public char[] date;
    public char[] receiptId;
    public char[] stake;
    public char[] returns;
    public char[] description;
    private static BetHistory[] pool;
    private static char[][] headers;
    private static int[] columnWidths;
    /**
     * Used only when the pool is first built; changing it later has no effect on the existing
     * pool.
     */
    public static int POOL_SIZE;

    public static final void open
            (int requestType, Date from, Date to, int channel,
             Integer start, Integer count, CellList theme)
    {
        // The theme argument matters only on this first call; later calls keep the first theme,
        // row height and count.
        if (null == pool)
        {
            int size = POOL_SIZE;
            headers = (new char[][]
            { ("Bet Id".toCharArray()), ("Date".toCharArray()),
              ("Receipt Id".toCharArray()), ("Stake".toCharArray()),
              ("Returns".toCharArray()), ("Channel".toCharArray()),
              ("Bet Description".toCharArray()) });
            // One width per header column, seven in all, starting at zero.
            columnWidths = new int[] { 0, 0, 0, 0, 0, 0, 0 };
            BaseListView.theme = theme;
            BaseListView.rowHeight
                = TextRenderer.getLineHeight(CellList.fontId);
            BaseListView.count = theme.cellWidth;
            pool = new BetHistory[size];
            int i = pool.length;
            while (0 <= --i)
                pool[i] = new BetHistory();
        }
        // Must be re-installed each time because AccountStatement.open overwrites the same
        // BaseListView statics with its five-column layout.
        BaseListView.sharedLines = headers;
        BaseListView.widths = columnWidths;
        // Only sends the request; the rows are filled later by readRows when the reply is handled.
        reply.writeBetHistoryRequest
            (requestType, from, to, channel, start, count);
    }

    /**
     * Called through ReplyWriter.readHistory for a tag 18 reply; depends on open having run first
     * to build the pool and layout statics.
     */
    static final void readRows(TaggedRecord buffer)
    {
        TextLayout.setBounds(CellList.fontId, BaseListView.widths,
                             BaseListView.rowHeight, BaseListView.count);
        BaseListView.theme.setCells(pool, false, false);
        TextLayout.measureItems(BaseListView.sharedLines,
                                BaseListView.offsets, true);
        boolean empty = true;
        // The shared cursor makes each getValue call return the next type 4, tag 14 child until
        // null ends the loop.
        CacheEntry cursor = new CacheEntry();
        TaggedRecord childBuffer;
        while (null
               != (childBuffer = ((TaggedRecord)
                                  buffer.getValue((byte) 4, (short) 14, cursor))))
        {
            // The cast assumes rotateCell returns one of the pooled BetHistory cells given to
            // setCells.
            BetHistory history
                = ((BetHistory)
                   BaseListView.theme.rotateCell(null, false));
            history.handleInput(0, childBuffer, BaseListView.offsets);
            history.showEmpty = false;
            empty = false;
        }
        // An empty reply still takes one cell and flags it showEmpty, so the list has a row that
        // marks the empty result.
        if (empty)
        {
            BetHistory history
                = ((BetHistory)
                   BaseListView.theme.rotateCell(null, false));
            history.showEmpty = true;
        }
        TextLayout.selectedIndex = 0;
        // The extent is spread over the seven header columns.
        TextLayout.distributeExtent(BaseListView.sharedLines.length,
                                    BaseListView.offsets);
    }

    private BetHistory()
    {
    }

    /**
     * Reads six text fields and the numeric channel from the record, turns the channel into a
     * display name and passes the row on to the BaseListView handling.
     */
    public final boolean handleInput
            (int source, TaggedRecord buffer, int[] offsets)
    {
        int channel = buffer.getIntByKey((short) 31);
        betId = ((char[])
                 buffer.getValue((byte) 1, (short) 83, null));
        date = ((char[])
                buffer.getValue((byte) 1, (short) 35, null));
        receiptId = ((char[])
                     buffer.getValue((byte) 1, (short) 43, null));
        stake = ((char[])
                 buffer.getValue((byte) 1, (short) 8, null));
        returns = ((char[])
                   buffer.getValue((byte) 1, (short) 44, null));
        description = ((char[])
                       buffer.getValue((byte) 1, (short) 50, null));
        // Out-of-range channel numbers fall back to entry 0; for example channel 3 shows
        // "Internet", while 9 or -1 shows "Unknown".
        if (channel < 0 || channel >= ReplyWriter.CHANNELS.length)
            channel = 0;
        char[] channelName = ReplyWriter.CHANNELS[channel];
        // Order must match the headers: Bet Id, Date, Receipt Id, Stake, Returns, Channel, Bet
        // Description.
        lines = (new char[][]
        { betId, date, receiptId, stake, returns,
          channelName, description });
        return super.handleInput(source, buffer, offsets);
    }

    static
    {
        POOL_SIZE = 20;
    }
}
