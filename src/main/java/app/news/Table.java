/*
 * Lays out and paints one row of Cells across columns for a CellList, which supplies column
 * widths, colours, header texts and enabled flags and must be attached before paint. load turns
 * Glyph specs into cells: region-0 specs become footer cells, the rest visible columns whose cell
 * indices indexMap lists in order. handleInput fills the row from a TaggedRecord and grows header
 * and column widths, while readCells applies later updates that each cell accepts by state.
 * indexMap, focusIndex, headerWidth, hasHeader and scrolling are static, so all rows share one
 * column layout and one focused column.
 */
package app.news;

import base.BaseItem;
import base.Glyph;
import codec.ByteReader;
import codec.TaggedRecord;
import app.layout.TextRenderer;
import app.ui.CellList;
import javax.microedition.lcdui.Graphics;

public class Table extends BaseItem implements app.ui.Cell {
    public static int selectionColor = 16711935;
    public static int markerColor = 16711935;
    public static int highlightTextColor = 16777215;
    public static int plainTextColor = 0;
    public static int cellBackground = 11184810;
    public static int textColor = 0;
    public static boolean keepFocus = false;
    public static boolean scrolling = false;
    private static boolean hasHeader = false;
    public static int columnGap = 1;
    /**
     * Column position to cell index; columns[i] is cells[indexMap[i]], and width and colour arrays
     * are indexed by cell index.
     */
    public static int[] indexMap = new int[32];
    public static int focusIndex = 0;
    private static int arrowIndex = -1;
    private static int leftArrowCol = 0;
    private static int rightArrowCol = 0;
    public CellList owner;
    public CellList focusListener;
    public boolean focused;
    private int rowHeight;
    /**
     * Indexed by the cell index from the specs and filled lazily by cellAt; columns holds the same
     * cells in display order.
     */
    public Cell[] cells = new Cell[32];
    private boolean dirty;
    private int defaultRowHeight;
    private char[] headerText;
    private static int headerWidth = 0;
    /**
     * endIndex is the last column drawn, possibly cut off at the edge, and lastIndex the last one
     * that fits fully; both are set by paint.
     */
    protected int endIndex;
    protected int lastIndex;
    private int viewWidth;
    int footerCount;
    /**
     * Position in the spec array, not a cell index, of the region-0 kind-1 spec with value 3.
     */
    public int separatorIndex;
    /**
     * Cell index whose empty data hides the row; -1 for none.
     */
    public int hideIfEmptyIndex;
    /**
     * Cell index whose data is an int that sets focused instead of a cell value.
     */
    private int focusDataIndex;
    int columnCount;
    public Cell[] footerCells = new Cell[32];
    public Cell[] columns = new Cell[32];

    private Cell cellAt(int index) {
        Cell cell = this.cells[index];
        if (cell == null) {
            cell = new Cell();
            this.cells[index] = cell;
        }
        return cell;
    }

    public final void setRowHeight(int height) {
        this.rowHeight = height;
    }

    public Table() {
        this.rowHeight = TextRenderer.getLineHeight(CellList.fontId);
    }

    public final void attach(CellList cellSrc) {
        this.owner = cellSrc;
    }

    public final boolean accepts(int index) {
        return this.currentIndex == index;
    }

    public final void activate() {
    }

    public final boolean handleCellKey(int key) {
        return false;
    }

    public final int getCellHeight() {
        return this.rowHeight;
    }

    public final void paint(Graphics g, int y, int width, boolean highlight, int normalColor, int firstIndex, boolean skipUnchanged, boolean headerOnly) {
        this.viewWidth = width;
        // Walks from firstIndex until header plus column widths reach the view width; header 20,
        // widths 50 and width 100 give 70 then 120, so endIndex is firstIndex + 1 and lastIndex
        // firstIndex, since 120 overflows.
        if (scrolling) {
            int totalWidth = hasHeader ? headerWidth : 0;
            this.endIndex = firstIndex - 1;
            do {
                this.endIndex++;
                int idx = indexMap[this.endIndex];
                totalWidth += this.owner.columnWidths[idx];
            } while (totalWidth < width && this.endIndex < this.columnCount - 1);
            this.lastIndex = this.endIndex;
            if (totalWidth > width) {
                this.lastIndex--;
            }
        } else {
            this.endIndex = this.columnCount - 1;
            this.lastIndex = this.endIndex;
        }
        int x = 0;
        // When headerOnly is set and dirty is false, only the header row is drawn, by paintRows.
        if (headerOnly && !this.dirty) {
            paintRows(g, y, width, firstIndex);
            return;
        }
        // Highlighted rows get a band of the separator colour across the columns; keepFocus with
        // skipUnchanged also turns highlight on.
        if ((highlight && this.owner.separatorColor != this.owner.clearColor) || (keepFocus && skipUnchanged)) {
            g.setColor(this.owner.separatorColor);
            g.fillRect(headerWidth - 1, y, width - headerWidth, this.rowHeight);
            highlight |= keepFocus && skipUnchanged;
        }
        if (hasHeader) {
            if (highlight) {
                g.setColor(this.owner.clearColor);
                g.fillRect(0, y, headerWidth - 1, this.rowHeight);
                g.setColor(plainTextColor);
                // The row label is drawn only on highlighted rows.
                TextRenderer.drawChars(g, CellList.fontId, this.label, 0, this.label.length, 1, y);
            }
            x = 0 + headerWidth;
        }
        for (int i = firstIndex; i <= this.endIndex; i++) {
            Cell cell = this.columns[i];
            int columnKey = indexMap[i];
            // Each cell gets its column width less the gap and is handed its right edge, since
            // Cell paints leftward from x.
            int colWidth = this.owner.columnWidths[columnKey] - columnGap;
            int right = x + colWidth;
            boolean sel = skipUnchanged;
            // With keepFocus only the column at focusIndex is painted as selected.
            if (keepFocus) {
                sel &= i == focusIndex;
            }
            int bgColor = -1;
            // Fill colour order: the owner's per-column colour, replaced by the focus colour for
            // unselected cells of a focused row, then selectionColor or normalColor while still
            // -1.
            if (this.owner.focusColumnColors != null) {
                if (sel) {
                    bgColor = this.owner.focusColumnColors[columnKey];
                } else {
                    bgColor = this.owner.columnColors[columnKey];
                }
            }
            if (!sel && this.focused) {
                bgColor = CellList.focusColor;
            }
            if (bgColor == -1) {
                if (sel) {
                    bgColor = selectionColor;
                } else {
                    bgColor = normalColor;
                }
            }
            g.setColor(bgColor);
            // paint runs only when paintBackground filled the cell; the owner's enabled flag lets
            // over-wide text be clipped.
            if (cell.paintBackground(g, right, y, colWidth, this.rowHeight, sel, highlight)) {
                cell.paint(g, right, y, colWidth, sel, this.owner.cellEnabled[columnKey]);
            }
            x = right + columnGap;
        }
    }

    private int paintRows(Graphics g, int y, int width, int firstIndex) {
        int x = 0;
        int nextX = headerWidth;
        // Header label, then each visible column as a cellBackground box with the owner's text for
        // its cell index.
        if (hasHeader && this.headerText != null) {
            int headerLen = this.headerText.length;
            if (headerLen != 0) {
                g.setColor(textColor);
                TextRenderer.drawChars(g, CellList.fontId, this.headerText, 0, headerLen, 1, y);
            }
        }
        for (int i = firstIndex; i <= this.endIndex; i++) {
            int key = indexMap[i];
            int colWidth = this.owner.columnWidths[key] - columnGap;
            x = nextX;
            int right = nextX + colWidth;
            g.setColor(cellBackground);
            g.fillRect(x, y, colWidth, this.rowHeight);
            char[] text = this.owner.cellTexts[key];
            int textLen = text.length;
            if (textLen != 0) {
                g.setColor(textColor);
                TextRenderer.drawChars(g, CellList.fontId, text, 0, textLen, x + 1, y);
            }
            nextX = right + columnGap;
        }
        // scroll arrows at either end when more columns are hidden
        if (scrolling && arrowIndex >= 0) {
            // Arrow frames are centred vertically: row 20 and frame 8 give y + 6.
            int arrowY = y + ((this.rowHeight - TextRenderer.frameHeights[arrowIndex]) / 2);
            int arrowWidth = TextRenderer.frameWidths[arrowIndex];
            g.setColor(cellBackground);
            // Left arrow just past the header when columns before firstIndex are hidden; right
            // arrow at the right edge when lastIndex is not the last column.
            if (firstIndex > 0) {
                x = 0;
                if (headerWidth > 0) {
                    x = headerWidth;
                }
                g.fillRect(x, y, arrowWidth + 2, this.rowHeight);
                TextRenderer.drawFrame(g, x, arrowY, arrowIndex, leftArrowCol);
            }
            if (this.lastIndex < this.columnCount - 1) {
                int arrowX = width - TextRenderer.frameWidths[arrowIndex];
                g.fillRect(arrowX - 2, y, arrowWidth + 2, this.rowHeight);
                TextRenderer.drawFrame(g, arrowX, arrowY, arrowIndex, rightArrowCol);
            }
        }
        return 0;
    }

    public final void detach() {
        // Resets the row for reuse: clears every cell's data, zeroes the shared headerWidth and
        // drops any height growth.
        this.currentIndex = 0;
        for (int i = 0; i < this.columnCount; i++) {
            this.columns[i].clear();
        }
        for (int i = this.footerCount - 1; i >= 0; i--) {
            this.footerCells[i].clear();
        }
        this.dirty = false;
        headerWidth = 0;
        this.rowHeight = TextRenderer.getLineHeight(CellList.fontId);
    }

    public final int moveLeft(int index) {
        // Moves focus one column left and scrolls back one when focus goes before the first
        // visible column; returns the new first index.
        if (scrolling && focusIndex > 0) {
            focusIndex--;
            if (focusIndex < index) {
                index--;
            }
        }
        return index;
    }

    public final int moveRight(int index) {
        if (scrolling && focusIndex < this.columnCount - 1) {
            focusIndex++;
            // Focus past the last fully visible column from the last paint advances the first
            // index until the columns from it through focus fit viewWidth; widths 40, viewWidth
            // 100, index 0 and focus 3: index 1 needs 120, index 2 needs 80, so 2 is returned.
            if (focusIndex > this.lastIndex) {
                int requiredWidth;
                do {
                    index++;
                    requiredWidth = 0;
                    for (int i = index; i <= focusIndex; i++) {
                        requiredWidth += this.owner.columnWidths[indexMap[i]];
                    }
                } while (index < this.columnCount - 1 && requiredWidth > this.viewWidth);
                return index;
            }
            return index;
        }
        return index;
    }

    public final void load(Glyph[] specs, int tableWidth, boolean withHeader) {
        hasHeader = withHeader;
        this.focusDataIndex = -1;
        this.hideIfEmptyIndex = -1;
        this.columnCount = 0;
        this.footerCount = 0;
        this.width = tableWidth;
        for (int i = 0; i < specs.length; i++) {
            Glyph spec = specs[i];
            // Kind 11 names the focus data column and creates no cell.
            if (spec.kind == 11) {
                this.focusDataIndex = spec.index;
            } else {
                if (spec.index == 0 && hasHeader) {
                    this.headerText = spec.text;
                }
                Cell cell = cellAt(spec.index);
                // Value 4 marks the cell whose empty data hides the row.
                if (spec.value == 4) {
                    this.hideIfEmptyIndex = spec.index;
                }
                if (spec.region == 0) {
                    this.footerCells[this.footerCount++] = cell;
                    if (spec.kind == 1 && spec.value == 3) {
                        this.separatorIndex = i;
                    }
                } else {
                    this.columns[this.columnCount] = cell;
                    indexMap[this.columnCount] = spec.index;
                    this.columnCount++;
                    // Kind 4 links the cell at index spec.value to this one through next, so
                    // updates to it restart this cell's flash and set its align; applySpec clears
                    // next on the cell it configures, so the link holds only if that cell's own
                    // spec comes earlier in specs.
                    if (spec.kind == 4) {
                        cellAt(spec.value).next = cell;
                    } else if (spec.kind == 8 && this.rowHeight < Cell.cellWidth) {
                        this.rowHeight = Cell.cellWidth;
                    }
                }
                cell.applySpec(spec);
            }
        }
        // Saved so readCells can restore the height after the row was hidden.
        this.defaultRowHeight = this.rowHeight;
    }

    public final void readCells(ByteReader reader, int state) {
        // Record layout: a count byte, then for each cell an index byte, a length byte and that
        // many data bytes.
        int cellCount = reader.readUnsignedByte();
        while (true) {
            cellCount--;
            if (cellCount >= 0) {
                int columnIndex = reader.readUnsignedByte();
                int dataLength = reader.readUnsignedByte();
                if (columnIndex == this.focusDataIndex) {
                    updateFocus(reader.readInt());
                } else if (columnIndex >= this.cells.length || this.cells[columnIndex] == null) {
                    reader.skip(dataLength);
                } else {
                    Cell cell = this.cells[columnIndex];
                    cell.readFrom(reader, dataLength, state);
                    // Data for the hideIfEmptyIndex cell restores the normal height; handleInput sets
                    // it to 0 while that cell is empty.
                    if (columnIndex == this.hideIfEmptyIndex && dataLength != 0) {
                        this.rowHeight = this.defaultRowHeight;
                    }
                }
            } else {
                return;
            }
        }
    }

    /**
     * Reads a row with state 0, so every cell accepts its data, and grows the header and column
     * widths to fit. When a hideIfEmptyIndex is set and its data is empty, the row height becomes
     * 0.
     */
    public final boolean handleInput(int selectedIndex, TaggedRecord record, int[] widths) {
        boolean hideRow = false;
        ByteReader reader = record.seekReader(0);
        this.currentIndex = selectedIndex;
        int cellCount = reader.readUnsignedByte();
        // hideRow starts true only when a hide cell is set, and is cleared once that cell has
        // data.
        if (this.hideIfEmptyIndex != -1) {
            hideRow = true;
        }
        while (true) {
            cellCount--;
            if (cellCount < 0) {
                break;
            }
            int colIndex = reader.readUnsignedByte();
            int dataLen = reader.readUnsignedByte();
            int textWidth = 0;
            // Index 0 with a header is the row label; its width raises the shared headerWidth, so
            // the widest label across rows wins.
            if (colIndex == 0 && hasHeader) {
                this.label = reader.readCharArray(dataLen);
                textWidth = TextRenderer.getCharsWidth(CellList.fontId, this.label, 0, this.label.length);
                if (textWidth > headerWidth) {
                    headerWidth = textWidth;
                }
            } else if (colIndex == this.focusDataIndex) {
                updateFocus(reader.readInt());
            } else if (colIndex >= this.cells.length || this.cells[colIndex] == null) {
                reader.skip(dataLen);
                continue;
            } else {
                Cell cell = this.cells[colIndex];
                // State 0 makes the cell accept the data; a taller wrapped cell raises the row
                // height.
                int cellHeight = cell.readFrom(reader, dataLen, 0);
                if (cellHeight > this.rowHeight) {
                    this.rowHeight = cellHeight;
                }
                textWidth = this.cells[colIndex].preferredWidth(CellList.fontId);
                if (colIndex == this.hideIfEmptyIndex && dataLen != 0) {
                    hideRow = false;
                }
            }
            // widths is indexed by cell index and only grows, so after all rows it holds each
            // column's widest content.
            if (colIndex < widths.length && textWidth > widths[colIndex]) {
                widths[colIndex] = textWidth;
            }
        }
        if (hideRow) {
            this.rowHeight = 0;
        }
        return true;
    }

    private void updateFocus(int value) {
        // A value of 0 means focused; the listener hears every update, changed or not.
        this.focused = value == 0;
        if (this.focusListener != null) {
            this.focusListener.onCellChanged(this, this.focused);
        }
    }

    /**
     * Gives each of the first count columns the widest width found scanning back from the end
     * until the header column; widths 30, 45 and 20 all become 45.
     */
    public static final void unifyWidths(int[] widths, int count) {
        int maxWidth = 0;
        int cellIdx = 0;
        for (int i = count - 1; i >= 0; i--) {
            cellIdx = indexMap[i];
            if (cellIdx == 0 && hasHeader) {
                break;
            }
            int w = widths[cellIdx];
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            widths[indexMap[i]] = maxWidth;
        }
    }

    /**
     * Gives the header the space left after fitting whole copies of one column width, taken from
     * widths at the last position whose cell index is not 0. Table 176, header 30 and width 40:
     * 146 fits 3 with 26 left, so headerWidth becomes 56. When exactly one fits, that width is
     * then taken off the header.
     */
    public static final void adjustHeaderWidth(int[] widths, int tableWidth, int visibleCount) {
        if (!hasHeader) {
            return;
        }
        int lastColumn = 0;
        for (int i = visibleCount - 1; i >= 0; i--) {
            if (indexMap[i] != 0) {
                lastColumn = i;
                break;
            }
        }
        int fullColumns = (tableWidth - headerWidth) / widths[lastColumn];
        int remainder = (tableWidth - headerWidth) % widths[lastColumn];
        headerWidth += remainder;
        if (fullColumns == 1) {
            headerWidth -= widths[lastColumn];
        }
    }

    /**
     * Turns scrolling off, subtracts fixed widths from the table width and splits the rest evenly
     * among columns flagged variable, dropping any remainder; table 176 with fixed 40 and 40 and
     * two variable columns gives each 48. With no variable column the widths stay as they are.
     */
    public static final void distributeWidth(int[] widths, boolean[] variableFlags, Cell[] columns, int visibleCount, int tableWidth) {
        scrolling = false;
        int availableWidth = tableWidth;
        int variableCount = 0;
        for (int i = visibleCount - 1; i >= 0; i--) {
            int cellKey = indexMap[i];
            if (variableFlags[cellKey]) {
                variableCount++;
            } else {
                availableWidth -= widths[cellKey];
            }
        }
        if (variableCount != 0) {
            int stretch = availableWidth / variableCount;
            for (int i = visibleCount - 1; i >= 0; i--) {
                int cellKey = indexMap[i];
                if (variableFlags[cellKey]) {
                    widths[cellKey] = stretch;
                }
            }
        }
    }
}
