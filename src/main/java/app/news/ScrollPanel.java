/*
 * Shows a table whose rows arrive as TaggedRecords in pages of at most 25, with an optional pinned
 * cursor row. setContent takes the column description from a Batch, sets column widths and
 * colours, and writes the first page's range to RecordBuffer. Each addEntry then fills one row,
 * and when the page's last row arrives the columns are laid out and progress is hidden. Moving
 * past the top or bottom edge writes a new range and waits for rows again. updateRows keeps the
 * total row count and, through pendingValue, the id the ranges belong to.
 */
package app.news;

import codec.RecordBuffer;
import codec.TaggedRecord;
import base.BaseItem;
import app.core.Batch;
import base.Glyph;
import core.Pools;
import app.core.Scrollable;
import app.event.EventListener;
import app.layout.TextRenderer;
import app.ui.Cell;
import app.ui.CellList;
import app.ui.GameCanvas;
import app.ui.TextItem;

public class ScrollPanel extends CellList implements Scrollable
{
    /**
     * Index of the first row of the current page; it stays a multiple of 25 (see scrollPage).
     */
    private int scrollOffset;
    /**
     * Rows on the current page, at most 25; rowsLimit counts down as addEntry receives them.
     */
    private int rowsShown;
    private int rowsLimit;
    /**
     * Total rows available, as set by updateRows.
     */
    private int rowCount;
    /**
     * Set once the page has changed, so arrangeCells places the focus by scrollingUp.
     */
    private boolean scrolled;
    private boolean scrollingUp;
    private Table cursor;
    public boolean stretchColumns = true;
    public boolean uniformWidths;
    public int minColumnWidth;
    private EventListener listener;
    private int selectCode;
    private int nextCode;
    private int prevCode;
    public boolean fillHeaderWidth;
    /**
     * Id whose rows are shown; null until updateRows binds one.
     */
    private Integer pendingValue;
    public boolean withHeader;
    /**
     * When true, the next arrange snaps viewHeight to a whole number of rows.
     */
    public boolean needsRelayout;

    /**
     * The cursor is a separate Table, attached here and shown only when setCursorVisible pins it.
     */
    public ScrollPanel(final int textSize, final TextItem textItem, final int n2, final int n3, final boolean withColumnColors) {
        super(textSize, textItem);
        this.showGrid = false;
        this.separatorHeight = 1;
        this.allocateCells(withColumnColors);
        this.createCells(new Table(), 25, 25);
        (this.cursor = new Table()).attach(this);
    }

    /**
     * With a listener bound, fire sends selectCode with the focused cell. A move up sends nextCode
     * and a move down sends prevCode, each with the cell the focus moves to.
     */
    public final void bindListener(final EventListener listener, final int selectCode, final int nextCode, final int prevCode) {
        this.listener = listener;
        this.selectCode = selectCode;
        this.nextCode = nextCode;
        this.prevCode = prevCode;
    }

    public final void setCursorVisible(final boolean visible) {
        if (visible) {
            (this.pinnedCells = new Cell[1])[0] = this.cursor;
        }
        else {
            this.pinnedCells = null;
        }
    }

    /**
     * pendingChanged decides what happens. A first id or a different id binds layoutId through
     * Pools and returns. The same id only marks the panel dirty and hides progress.
     */
    public final void updateRows(int id, final int layoutId, final int rowCount) {
        this.rowCount = rowCount;
        // The shared pool is filled once from the first panel's cells
        if (Pools.instance.items == null) {
            final BaseItem[] items = new BaseItem[this.cells.length];
            // The loop's update clause fills items from the last index down, attaching each Table
            // to this panel.
            for (int i = items.length; --i >= 0; (items[i] = (Table)this.cells[i]).attach(this)) {}
            Pools.instance.items = items;
            Pools.instance.count = items.length;
        }
        if (this.pendingChanged(id)) {
            this.pendingValue = new Integer(id);
            Pools.instance.bind(layoutId, this);
            return;
        }
        this.dirty = true;
        GameCanvas.instance.hideProgress();
    }

    /**
     * Writes the id under key 215. When the page does not hold every row, it also writes the
     * page's inclusive range: 205 is the first row and 206 the last, so offset 25 with 25 rows
     * shown gives 25 and 49.
     */
    private void emitRows() {
        RecordBuffer.write(4, (short)215, this.pendingValue);
        if (this.rowsShown < this.rowCount) {
            RecordBuffer.write(4, (short)205, new Integer(this.scrollOffset));
            RecordBuffer.write(4, (short)206, new Integer(this.scrollOffset - 1 + this.rowsShown));
        }
    }

    /**
     * Returns true when there is no id yet. Also returns true when the id differs, after writing
     * the old id followed by a (1, 2) record and clearing it. Returns false for the same id.
     */
    private boolean pendingChanged(final int value) {
        if (this.pendingValue != null && this.pendingValue.intValue() != value) {
            RecordBuffer.write(4, (short)215, this.pendingValue);
            RecordBuffer.write(1, (short)2);
            this.pendingValue = null;
            return true;
        }
        return this.pendingValue == null;
    }

    public final void onFailure() {
        this.arrangeCells((Table)this.cells[0]);
    }

    /**
     * Detaches every cell so the next page's rows can be filled from scratch.
     */
    public final void resetState(final boolean resetViewport) {
        super.resetState(resetViewport);
        int i = this.cells.length;
        while (--i >= 0) {
            this.cells[i].detach();
        }
        this.ringStart -= this.rowsShown;
    }

    public final int arrange(final int containerWidth, final int maxHeight, final int xOffset, final int yOffset, final boolean topSelectable, final boolean bottomSelectable, final boolean needsRedraw) {
        final int height = super.arrange(containerWidth, maxHeight, xOffset, yOffset, topSelectable, bottomSelectable, needsRedraw);
        if (this.needsRelayout) {
            // Round the view height down to a whole number of rows
            final int rowHeight = this.cells[0].getCellHeight() + this.separatorHeight;
            // Example: height 100 with 15-pixel cells plus the 1-pixel separator gives 100 / 16 =
            // 6 rows, so 97. viewHeight is returned even when no relayout is asked.
            this.viewHeight = height / rowHeight * rowHeight + 1;
            this.needsRelayout = false;
        }
        return this.viewHeight;
    }

    /**
     * Only an empty panel, or one without a listener, falls back to CellList's own fire handling.
     */
    public final void onFire() {
        if (this.listener != null && this.cellCount != 0) {
            this.listener.handleEvent(this.selectCode, this.currentCell());
            return;
        }
        super.onFire();
    }

    /**
     * The listener is told before the focus moves. When CellList reports the top edge and earlier
     * rows exist, a page up starts and false is returned instead.
     */
    public final boolean moveUp(final boolean horizontal, final boolean toEnd) {
        if (this.listener != null && this.cellCount != 0 && this.focusIndex != -1) {
            this.listener.handleEvent(this.nextCode, this.cells[this.wrapIndex(this.prevVisibleIndex(this.focusIndex))]);
        }
        final boolean atEdge = super.moveUp(horizontal, toEnd);
        if (atEdge && this.scrollOffset > 0) {
            this.scrollPage(true);
            return false;
        }
        return atEdge;
    }

    public final boolean moveDown(final boolean horizontal, final boolean toEnd) {
        if (this.listener != null && this.cellCount != 0 && this.focusIndex != -1) {
            this.listener.handleEvent(this.prevCode, this.cells[this.wrapIndex(this.nextVisibleIndex(this.focusIndex))]);
        }
        final boolean atEdge = super.moveDown(horizontal, toEnd);
        // More rows lie past this page: 60 rows, offset 25 and 25 shown give 60 > 50.
        if (atEdge && this.rowCount > this.scrollOffset + this.rowsShown) {
            this.scrollPage(false);
            return false;
        }
        return atEdge;
    }

    /**
     * Writes the current range followed by (1, 2), moves the offset, then writes the new range
     * followed by (1, 1); addEntry then fills up to rowsLimit rows. Going down adds rowsShown,
     * which is 25 on every page but the last, and the last page cannot go down, so offsets stay
     * multiples of 25.
     */
    private void scrollPage(final boolean scrollingUp) {
        GameCanvas.instance.showProgress(null);
        this.emitRows();
        RecordBuffer.write(1, (short)2);
        if (scrollingUp) {
            this.scrollOffset -= 25;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        else {
            this.scrollOffset += this.rowsShown;
        }
        this.scrollingUp = scrollingUp;
        // With 60 rows, going down from offset 25 gives offset 50 and 10 rows. Going up from 50
        // gives offset 25 and 35 rows, capped to 25.
        this.rowsLimit = (this.rowsShown = this.rowCount - this.scrollOffset);
        if (this.rowsShown > 25) {
            this.rowsShown = 25;
            this.rowsLimit = this.rowsShown;
        }
        this.resetState(this.scrolled = true);
        this.emitRows();
        RecordBuffer.write(1, (short)1);
    }

    /**
     * Runs when a page's last row arrives, using that row's column count, or on failure with the
     * first cell. After a page change the focus goes to the last row when paging up and to the
     * first row when paging down.
     */
    private void arrangeCells(final Table row) {
        if (this.uniformWidths) {
            Table.unifyWidths(this.columnWidths, row.columnCount);
            if (this.fillHeaderWidth) {
                Table.adjustHeaderWidth(this.columnWidths, this.viewWidth, row.columnCount);
            }
        }
        if (this.stretchColumns) {
            Table.distributeWidth(this.columnWidths, this.cellEnabled, row.columns, row.columnCount, this.cellWidth);
        }
        this.ringStart -= this.rowsShown - 1;
        if (this.scrolled) {
            if (this.scrollingUp) {
                // After paging up, show the last page: walk back from the end while rows fit
                int availableHeight = this.viewHeight;
                if (this.pinnedCells != null) {
                    for (int i = this.pinnedCells.length; --i >= 0; availableHeight -= this.pinnedCells[i].getCellHeight()) {}
                }
                int usedHeight = 0;
                this.visibleCount = 0;
                int index = this.cellCount - 1;
                while (true) {
                    // Example: 25 cells of 16 pixels including the separator, with 97 pixels free.
                    // Cells 24 down to 19 use 96, and cell 18 would reach 112, so firstVisible is
                    // 19.
                    usedHeight += this.cells[this.wrapIndex(index)].getCellHeight() + this.separatorHeight;
                    if (usedHeight > availableHeight) {
                        this.firstVisible = index + 1;
                        break;
                    }
                    if (index-- <= 0) {
                        // Every cell fits, so the page is shown from its first cell.
                        this.firstVisible = 0;
                        break;
                    }
                }
                this.focusIndex = this.cellCount - 1;
            }
            else {
                this.focusIndex = 0;
            }
        }
        this.recalcLayout();
    }

    /**
     * A batch without glyphs is ignored. Otherwise the panel starts over at the first page, and
     * each glyph sets the width, colours, enabled flag and text of the column at its index for the
     * cursor and every row.
     */
    public final void setContent(final Batch batch) {
        final Glyph[] glyphs = batch.glyphs;
        final int offset = batch.offset;
        if (glyphs == null) {
            return;
        }
        this.scrollingUp = false;
        this.rowsLimit = (this.rowsShown = this.rowCount);
        if (this.rowsShown > 25) {
            this.rowsShown = 25;
            this.rowsLimit = this.rowsShown;
        }
        this.resetState(true);
        this.cursor.load(glyphs, offset, this.withHeader);
        int i = this.cells.length;
        while (--i >= 0) {
            ((Table)this.cells[i]).load(glyphs, offset, this.withHeader);
        }
        int j = glyphs.length;
        while (--j >= 0) {
            final Glyph glyph = glyphs[j];
            final int index = glyph.index;
            if (this.pinnedCells != null) {
                // When the cursor is pinned, each width is at least minColumnWidth, and the width
                // of the text wins when it is larger.
                final int textWidth = TextRenderer.getCharsWidth(CellList.fontId, glyph.text, 0, glyph.text.length);
                final int minWidth = this.minColumnWidth;
                int columnWidth;
                if (minWidth > textWidth) {
                    columnWidth = minWidth;
                }
                else {
                    columnWidth = textWidth;
                }
                this.columnWidths[index] = columnWidth + app.news.Cell.padding;
            }
            else if (glyph.kind == 9) {
                this.columnWidths[index] = ((Table)this.cells[0]).cells[index].preferredWidth(CellList.fontId);
            }
            else {
                this.columnWidths[index] = app.news.Cell.padding + this.minColumnWidth;
            }
            // columnColors, focusColumnColors and cellEnabled are indexed by glyph.index, so each
            // index must be within those arrays.
            if (this.columnColors != null) {
                this.columnColors[index] = glyph.left;
                // Selected columns get markerColor as their focus colour, and the others get
                // selectionColor.
                if (glyph.selected) {
                    this.focusColumnColors[index] = Table.markerColor;
                }
                else {
                    this.focusColumnColors[index] = Table.selectionColor;
                }
            }
            this.cellEnabled[index] = glyph.enabled;
            this.cellTexts[index] = glyph.text;
        }
        this.dirty = true;
        this.scrollOffset = 0;
        this.emitRows();
        RecordBuffer.write(1, (short)1);
    }

    /**
     * Rows beyond the page count are refused with false, so with 25 expected the 26th call fails.
     * Before any setContent or page change the limit is 0, so rows are refused then too.
     */
    public final boolean addEntry(final TaggedRecord taggedRecord) {
        --this.rowsLimit;
        if (this.rowsLimit < 0) {
            return false;
        }
        // rotateCell supplies the row, which is filled from the record using the value under key
        // 212 and the current column widths.
        final Table row = (Table)this.rotateCell(null, true);
        row.handleInput(taggedRecord.getIntByKey((short)212), taggedRecord, this.columnWidths);
        // The last expected row has arrived
        if (this.rowsLimit == 0) {
            this.arrangeCells(row);
            GameCanvas.midletDisplay.vibrate(1);
            GameCanvas.instance.hideProgress();
        }
        this.dirty = true;
        this.updateScrollIndicator(false);
        return true;
    }

    /**
     * After setContent each width includes Cell.padding.
     */
    public final int getColumnWidth(final int index) {
        return this.columnWidths[index];
    }
}
