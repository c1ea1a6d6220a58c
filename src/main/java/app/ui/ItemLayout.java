package app.ui;

import javax.microedition.lcdui.Displayable;

/**
 * Layout manager for arranging items within a container, supporting both
 * fixed and weighted proportional sizing.
 */
public class ItemLayout {

    /**
     * Read by every layout pass as the y coordinate of the first item; the space above it is taken
     * from the height handed out to items.
     */
    public static int topOffset;
    protected boolean dirty;
    private int totalWeight;
    public Item[] items;
    private int[] weights;
    protected int initialFocus;
    protected int height;
    protected boolean[] forceRedrawFlags;
    protected boolean[] focusFlags;

    /**
     * Creates a layout with the given items, optional weights,
     * initial focus step count, height, and optional redraw/focus flag arrays.
     */
    public ItemLayout(Item[] items, int[] weights, int initialFocus, int height, boolean[] forceRedrawFlags, boolean[] focusFlags) {
        this.items = items;
        this.weights = weights;
        this.initialFocus = initialFocus;
        this.height = height;

        // With no redraw flags both arrays become one shared array of false entries, so writing
        // to one also changes the other.
        if (forceRedrawFlags == null) {
            this.forceRedrawFlags = new boolean[items.length];
            this.focusFlags = this.forceRedrawFlags;
        } else {
            this.forceRedrawFlags = forceRedrawFlags;
            this.focusFlags = focusFlags;
        }

        // The weight total is counted once here, so changing the weights array later leaves
        // totalWeight stale.
        if (weights != null) {
            int total = 0;
            int idx = weights.length;
            while (--idx >= 0) {
                total += weights[idx];
            }
            this.totalWeight = total;
        }
    }

    /**
     * With no weight left, the whole remainder goes to this child; otherwise it gets its share,
     * e.g. 200 px with weight 1 of 4 gives 50.
     */
    private int computeChildHeight(int index, int remainingHeight, int weightRemaining) {
        if (weightRemaining == 0) {
            return remainingHeight;
        } else {
            return (remainingHeight * weights[index]) / weightRemaining;
        }
    }

    /**
     * Performs the layout pass across all items within the given width.
     */
    final void layout(int width) {
        int yOffset = topOffset;
        // Starts from the screen height less the top offset; GameCanvas.instance has to be a
        // Displayable or this cast throws.
        int remainingHeight = ((Displayable) GameCanvas.instance).getHeight() - yOffset;
        int weightRemaining = totalWeight;
        Item[] children = items;
        boolean[] redrawFlags = forceRedrawFlags;
        boolean hasItemAbove = false;
        boolean hasItemBelow = true;
        int lastIdx = children.length - 1;

        // Subtract fixed-size items' heights first
        if (weights != null) {
            // Fixed items (weight 0) keep their own height, so it is taken off first and only the
            // rest is split by weight.
            for (int i = lastIdx; i >= 0; --i) {
                if (weights[i] == 0) {
                    remainingHeight -= children[i].getHeight();
                }
            }
        }

        for (int idx = 0; idx <= lastIdx; ++idx) {
            int childH;
            // The last item takes all that is left, so rounding lost in the integer division is
            // not left as an unused gap.
            if (idx == lastIdx) {
                hasItemBelow = false;
                childH = remainingHeight;
            } else {
                childH = computeChildHeight(idx, remainingHeight, weightRemaining);
            }

            // A child is redrawn when the whole layout is dirty or its own flag is set.
            int actualH = children[idx].arrange(width, childH, 0, yOffset, 
                    hasItemAbove, hasItemBelow, dirty || redrawFlags[idx]);

            // Only weighted items reduce the pool, because fixed heights were already subtracted
            // above.
            if (weights == null || weights[idx] != 0) {
                remainingHeight -= actualH;
                if (weights != null) {
                    weightRemaining -= weights[idx];
                }
            }

            yOffset += actualH;
            hasItemAbove = true;
        }

        // Cleared only after every child has been arranged with the forced redraw.
        dirty = false;
    }
}
