package app.ui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A scrollable list component using a circular buffer (ring) of Cell objects.
 * Supports keyboard navigation, visual grid borders, row alternation,
 * and optional pinned cells.
 */
public class CellList implements Item {

    /**
     * 0x555555.
     */
    public int focusBorderColor = 5592405;
    public static int defaultBackground = 16777215;
    public int separatorColor = 16777215;
    public int cellBackground = 16777215;
    public int shadowColor = 0;
    public int dimColor = 4473924;
    public int evenRowColor = 16777215;
    public int oddRowColor = 16777215;
    public int clearColor = 16777215;
    public static int focusColor = 12303291;
    public static int disabledColor = 10066329;
    public static int scrollbarColor = 10066329;
    public static int highlightColor = 12303291;

    /** Height of the separator line between cells in pixels. */
    public int separatorHeight = 1;

    public int borderWidth = 1;
    public int topPadding = 0;

    public Cell[] cells;
    protected Class cellClass;
    public Cell[] pinnedCells;

    public char[][] cellTexts;
    public int[] columnWidths;
    public int[] columnColors;
    public int[] focusColumnColors;
    public boolean[] cellEnabled;

    public int cellWidth;
    protected TextItem indicator;
    protected boolean layoutFrozen;
    /**
     * Physical slot in cells of logical index 0; see wrapIndex.
     */
    protected volatile int ringStart;
    protected volatile int cellCount;
    protected boolean cyclic = false;
    protected int viewWidth;
    protected int viewHeight;
    protected int viewTop;
    protected volatile int focusIndex;
    protected volatile int firstVisible;
    protected volatile int visibleCount;
    public volatile int scrollPos;

    protected int leftoverSpace;
    protected boolean centered;
    protected int maxPadding = 8;

    protected boolean wrapUp;
    protected boolean wrapDown;
    protected boolean showGrid;

    protected volatile boolean dirty;
    public static int fontId;
    private int padding;

    /**
     * Constructs a CellList.
     *
     * @param font    TextRenderer font id, kept in the shared fontId
     * @param indic   the TextItem scroll indicator
     */
    public CellList(int font, TextItem indic) {
        fontId = font;
        indicator = indic;
        // Both widths start at the current screen width until arrange gives the container width.
        cellWidth = viewWidth = ((Displayable) GameCanvas.instance).getWidth();
    }

    /**
     * Allocates the internal cell arrays (column widths, enabled flags, texts, and optionally column
     * colours).
     *
     * @param withColumnColors if true, also allocates columnColors and focusColumnColors arrays
     */
    protected final void allocateCells(boolean withColumnColors) {
        // Fixed at 32 entries; nothing here grows these arrays.
        columnWidths = new int[32];
        cellEnabled = new boolean[32];
        cellTexts = new char[32][];
        if (withColumnColors) {
            columnColors = new int[32];
            focusColumnColors = new int[32];
        }
    }

    public void setUserData(Object data) {
    }

    /**
     * Creates an array of Cell objects, filling it with new instances of the prototype's class.
     *
     * @param prototype the prototype cell (may be null)
     * @param totalCells total number of cells to allocate
     * @param fillCount number of cells to fill with instances of the prototype's class
     * @return the created cell array
     */
    public final Cell[] createCells(Cell prototype, int totalCells, int fillCount) {
        viewHeight = 0;
        cells = new Cell[totalCells];
        if (prototype != null) {
            cells[0] = prototype;
            cells[0].attach(this);
            // If instantiation fails, the remaining slots stay null and the error is silently
            // ignored; later access then fails.
            try {
                Class cls = prototype.getClass();
                int i = 1;
                while (i < fillCount) {
                    cells[i] = (Cell)cls.newInstance();
                    cells[i].attach(this);
                    i++;
                }
            } catch (Exception ignored) {
            }
        }
        // Leaves cellCount at 0, so the created cells stay hidden until rotated in or set through
        // setCells.
        resetState(false);
        return cells;
    }

    /**
     * Sets the cell array.
     *
     * @param newCells the new cells to use
     * @param append if true, all given cells become the list content and layout is recalculated;
     *               otherwise the given cells are detached
     * @param resetViewport passed to {@link #resetState(boolean)}
     */
    public final void setCells(Cell[] newCells, boolean append, boolean resetViewport) {
        cells = newCells;
        resetState(resetViewport);
        if (append) {
            ringStart = 0;
            cellCount = newCells.length;
            recalcLayout();
            dirty = true;
        } else {
            // In the non-append path the cells are installed as the array but then detached,
            // leaving the list empty.
            int i = newCells.length;
            while (--i >= 0) {
                if (newCells[i] != null) {
                    newCells[i].detach();
                }
            }
        }
        layoutFrozen = false;
    }

    /**
     * Resets the internal state (ring pointer, count, focus index, etc.).
     *
     * @param resetViewport if true, focus moves to the first cell; otherwise focus is cleared
     */
    public void resetState(boolean resetViewport) {
        // Starting one slot before 0 means the first forward rotation lands on slot 0.
        ringStart = cells.length - 1;
        cellCount = 0;
        if (resetViewport) {
            focusIndex = 0;
        } else {
            focusIndex = -1;
        }
        firstVisible = 0;
        visibleCount = 0;
        scrollPos = 0;
    }

    public int arrange(int containerWidth, int maxHeight, int xOffset, int yOffset,
                       boolean topSelectable, boolean bottomSelectable, boolean needsRedraw) {
        viewTop = yOffset;
        if (needsRedraw) {
            // A forced redraw also drops the focus.
            focusIndex = -1;
        }
        wrapUp = topSelectable;
        wrapDown = bottomSelectable;
        viewWidth = containerWidth;
        cellWidth = containerWidth;
        if (showGrid) {
            // Makes room for the grid border drawn around each row.
            cellWidth -= 3;
        }
        // While frozen, the height stays as it is and the offered height is ignored.
        if (layoutFrozen) {
            maxHeight = viewHeight;
        } else if (viewHeight != maxHeight) {
            viewHeight = maxHeight;
            recalcLayout();
        }
        dirty = true;
        return maxHeight;
    }

    /**
     * Sets the pinned cell array (a single cell always drawn at the top).
     */
    public final void setPinnedCell(Cell cell) {
        pinnedCells = new Cell[1];
        pinnedCells[0] = cell;
        recalcLayout();
    }

    public void onHide() {
    }

    public void onShow() {
    }

    /**
     * Moves the focus up.
     */
    public boolean moveUp(boolean horizontal, boolean toEnd) {
        boolean result = false;
        dirty = true;
        if (toEnd) {
            // Jumping to the end on an empty list leaves focus at -1.
            focusIndex = cellCount - 1;
            if (cellCount > 0) {
                // Steps the window down until the last cell is in view.
                do {
                    ensureVisible(false);
                } while (focusIndex >= firstVisible + visibleCount && firstVisible < focusIndex);
            }
        } else if (horizontal) {
            Cell cell = cells[wrapIndex(focusIndex)];
            // First scrolls inside the focused cell; focus leaves it only once the cell reports no
            // more movement.
            int newPos = cell.moveLeft(scrollPos);
            boolean moved = newPos != scrollPos;
            scrollPos = newPos;
            if (!moved) {
                result = canLeaveLeft();
            }
        } else if (focusIndex == 0) {
            result = wrapUp;
            if (wrapUp) {
                focusIndex = -1;
            }
        } else {
            focusIndex = prevVisibleIndex(focusIndex);
            ensureVisible(true);
            // prevVisibleIndex never returns -1, so this term cannot become true here.
            result |= (focusIndex == -1) && wrapUp;
        }
        updateScrollIndicator(result);
        return result;
    }

    /**
     * Moves the focus down.
     */
    public boolean moveDown(boolean horizontal, boolean toEnd) {
        boolean result = false;
        dirty = true;
        if (toEnd) {
            focusIndex = 0;
            firstVisible = 0;
            if (cellCount > 0) {
                ensureVisible(false);
            }
        } else if (horizontal) {
            Cell cell = cells[wrapIndex(focusIndex)];
            int newPos = cell.moveRight(scrollPos);
            boolean moved = newPos != scrollPos;
            scrollPos = newPos;
            if (!moved) {
                result = canLeaveRight();
            }
        } else if (focusIndex == cellCount - 1 || cellCount == 0) {
            result = wrapDown;
            if (wrapDown) {
                focusIndex = -1;
            }
        } else {
            focusIndex = nextVisibleIndex(focusIndex);
            ensureVisible(false);
            result |= (focusIndex == -1) && wrapDown;
        }
        updateScrollIndicator(result);
        return result;
    }

    /**
     * Returns the index of the previous visible cell before the given index.
     */
    protected final int prevVisibleIndex(int index) {
        int i = index;
        while (i > 0) {
            // Skips cells of height 0. If none is found, the index stays unchanged and focus does
            // not move.
            if (cells[wrapIndex(--i)].getCellHeight() > 0) {
                return i;
            }
        }
        return index;
    }

    /**
     * Returns the index of the next visible cell after the given index.
     */
    protected final int nextVisibleIndex(int index) {
        int last = cellCount - 1;
        int i = index;
        while (i < last) {
            if (cells[wrapIndex(++i)].getCellHeight() > 0) {
                return i;
            }
        }
        return index;
    }

    /**
     * After LEFT moved nothing in the cell: whether the list is cyclic and may be left at the
     * bottom.
     */
    protected boolean canLeaveLeft() {
        return cyclic && wrapDown;
    }

    /**
     * After RIGHT moved nothing in the cell: whether the list is cyclic and may be left at the top.
     */
    protected boolean canLeaveRight() {
        return cyclic && wrapUp;
    }

    /**
     * Updates the scroll indicator icon state based on scroll position.
     */
    protected final void updateScrollIndicator(boolean leavingList) {
        if (indicator != null) {
            int iconState = 3;
            // State 2 means both directions, 0 up only, 1 down only, and 3 none (also used after
            // leaving the list).
            if (!leavingList) {
                boolean canUp = firstVisible > 0;
                boolean canDown = firstVisible + visibleCount < cellCount;
                if (canUp && canDown) {
                    iconState = 2;
                } else if (canUp) {
                    iconState = 0;
                } else if (canDown) {
                    iconState = 1;
                }
            }
            indicator.setIconState(iconState);
        }
    }

    public boolean handleKey(int keyCode) {
        Cell cell = currentCell();
        if (cell != null) {
            return cell.handleCellKey(keyCode);
        }
        return false;
    }

    public void onFire() {
        Cell cell = currentCell();
        if (cell != null) {
            cell.activate();
        }
    }

    public void onFocusChanged(boolean focused) {
    }

    public boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }

    public int getHeight() {
        return viewHeight;
    }

    public void invalidate() {
        dirty = true;
    }

    public void onCellChanged(Cell cell, boolean state) {
    }

    public void onFailure() {
    }

    /**
     * Returns the currently focused cell, or null if none.
     */
    public final Cell currentCell() {
        // Index -1 means no focus; without this check wrapIndex would map it to the slot before
        // ringStart.
        return cellCount == 0 || focusIndex == -1 ? null : cells[wrapIndex(focusIndex)];
    }

    /**
     * Returns the index of the focused cell.
     */
    public final int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Returns the number of active cells in the ring.
     */
    public final int getCellCount() {
        return cellCount;
    }

    /**
     * Wraps a logical index to the actual ring buffer index.
     */
    protected final int wrapIndex(int index) {
        int len = cells.length;
        int offset = ringStart + index;
        // The % result can be negative only for negative offsets, and abs then mirrors it instead
        // of wrapping: with length 32 and offset -1 it gives 1, not 31.
        int wrapped = offset % len;
        return Math.abs(wrapped);
    }

    /**
     * Recalculates the visible cells based on viewport height and cell heights.
     */
    public final void recalcLayout() {
        // Until a height has been assigned nothing can be fitted, so visibleCount keeps its old
        // value.
        if (viewHeight == 0) {
            return;
        }
        int available = viewHeight;
        if (pinnedCells != null) {
            int i = pinnedCells.length;
            while (--i >= 0) {
                available -= pinnedCells[i].getCellHeight();
            }
        }
        int used = 0;
        visibleCount = 0;
        int i = firstVisible;
        while (i < cellCount) {
            // Each row costs its height plus one separator, plus 1 px for the grid line; rows that
            // do not fit completely are not counted.
            int h = cells[wrapIndex(i)].getCellHeight() + separatorHeight;
            if (showGrid) {
                h++;
            }
            if (used + h > available) {
                break;
            }
            ++visibleCount;
            used += h;
            i++;
        }
        leftoverSpace = available - used;
        if (centered) {
            // Half of the leftover space, capped at maxPadding: 30 px left gives 15, which becomes
            // 8.
            int pad = leftoverSpace >> 1;
            if (pad > maxPadding) {
                pad = maxPadding;
            }
            if (padding != pad) {
                padding = pad;
                dirty = true;
            }
        } else {
            padding = 0;
        }
    }

    /**
     * Ensures the focused cell is visible (scrolling if necessary).
     *
     * @param movedUp if true, the focus moved up; if false, it moved down
     */
    protected final void ensureVisible(boolean movedUp) {
        if (movedUp) {
            // Scrolls up by one only when focus is just above the window; larger jumps are not
            // handled.
            if (firstVisible > 0 && focusIndex == firstVisible - 1) {
                --firstVisible;
            }
        } else if (focusIndex >= firstVisible + visibleCount) {
            // Advances the first row by enough rows to free at least the focused cell's height,
            // then recomputes what fits.
            int targetHeight = cells[wrapIndex(focusIndex)].getCellHeight();
            int i = firstVisible;
            int total = cells[wrapIndex(i)].getCellHeight();
            while (total < targetHeight) {
                total += cells[wrapIndex(++i)].getCellHeight();
            }
            int skipped = i - firstVisible;
            firstVisible += 1 + skipped;
        }
        recalcLayout();
        dirty = true;
    }

    /**
     * Paints the pinned cells at the given Y position.
     *
     * @return the Y position after the pinned area
     */
    public final int paintPinned(Graphics gfx, int yPos) {
        int len = pinnedCells.length;
        int y = yPos;
        for (int i = 0; i < len; i++) {
            // Pinned cells are drawn only on a full redraw, but their heights always advance y.
            if (dirty) {
                pinnedCells[i].paint(gfx, y, cellWidth, true, cellBackground, scrollPos, false, true);
            }
            y += pinnedCells[i].getCellHeight();
        }
        return y;
    }

    public void paint(Graphics gfx, int state) {
        gfx.setStrokeStyle(0);
        if (dirty) {
            gfx.setColor(clearColor);
            // The clip is left set; clipToBounds at the end restores it.
            gfx.setClip(0, viewTop, viewWidth, viewHeight);
            gfx.fillRect(0, viewTop, viewWidth, viewHeight);
        }
        int y = viewTop;
        if (pinnedCells != null) {
            y = paintPinned(gfx, y);
        }
        int focusY = -1;
        int focusH = 0;
        y += padding;
        int endIdx = firstVisible + visibleCount;
        // A separator is also drawn above the first row.
        if (separatorHeight != 0) {
            if (dirty) {
                gfx.setColor(separatorColor);
                gfx.fillRect(0, y, viewWidth, separatorHeight);
            }
            y += separatorHeight;
        }
        int rowNum = 0;
        for (int i = firstVisible; i < endIdx; i++) {
            int physIdx = wrapIndex(i);
            int cellH = cells[physIdx].getCellHeight();
            if (showGrid) {
                cellH++;
            }
            int bg = (rowNum % 2 == 0) ? evenRowColor : oddRowColor;
            boolean isFocused = (i == focusIndex);
            // Rows of height 0 are skipped and do not change the even/odd alternation.
            if (cellH != 0) {
                cells[physIdx].paint(gfx, y, cellWidth, dirty, bg, scrollPos, isFocused, false);
                ++rowNum;
            }
            if (showGrid && dirty) {
                if (isFocused) {
                    focusY = y;
                    focusH = cellH;
                }
                gfx.setColor(evenRowColor);
                gfx.setStrokeStyle(0);
                gfx.drawRect(0, y, viewWidth - 1, cellH);
            }
            y += cellH;
            if (cellH != 0) {
                if (dirty) {
                    gfx.setColor(separatorColor);
                    gfx.fillRect(0, y, viewWidth, separatorHeight);
                }
                y += separatorHeight;
            }
        }
        // The focus border is drawn last, with a dotted stroke, so that neighbouring rows do not
        // paint over it.
        if (focusY != -1) {
            gfx.setColor(focusBorderColor);
            gfx.setStrokeStyle(1);
            gfx.drawRect(0, focusY, viewWidth - 1, focusH);
        }
        dirty = false;
        GameCanvas.instance.clipToBounds(gfx);
    }

    /**
     * Rotates the cell ring buffer and optionally loads a new cell.
     *
     * @param newCell a new cell to insert, or null to rotate existing cells
     * @param forward if true, rotate forward; otherwise rotate backward
     * @return the rotated cell at the ring position
     */
    public final Cell rotateCell(Cell newCell, boolean forward) {
        boolean noNewCell = newCell == null;
        if (forward) {
            ++ringStart;
        } else {
            --ringStart;
        }
        // Adding the length before the modulo keeps the result from going negative, e.g. -1 + 32
        // gives slot 31.
        ringStart += cells.length;
        ringStart %= cells.length;
        // Once the ring is full, the count stays at cells.length and rotation replaces the oldest
        // slot.
        if (cellCount < cells.length) {
            ++cellCount;
        }
        if (newCell != null) {
            cells[ringStart] = newCell;
        }
        Cell current = cells[ringStart];
        // Empty slots are filled lazily from cellClass; if that class is null or creation fails,
        // current stays null and the next check throws.
        if (cellClass != null && current == null) {
            try {
                current = (Cell)cellClass.newInstance();
                current.attach(this);
                cells[ringStart] = current;
            } catch (Exception ignored) {
            }
        }
        // Layout is only recalculated when an existing slot was rotated in and it has a height.
        if (noNewCell && current.getCellHeight() != 0) {
            if (visibleCount <= cellCount) {
                recalcLayout();
            } else {
                ensureVisible(false);
            }
        }
        dirty = true;
        return current;
    }

    /**
     * Searches for a cell that accepts the given input value.
     *
     * @return the matching cell, or null
     */
    public final Cell findCell(int input) {
        Cell result = null;
        int i = 0;
        while (i < cellCount) {
            Cell cell = cells[wrapIndex(i)];
            if (cell != null && cell.accepts(input)) {
                result = cell;
                break;
            }
            i++;
        }
        return result;
    }
}
