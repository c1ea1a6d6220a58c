/*
 * Extends Cell to show one entry from an array of char-array options, stepping through them on
 * activate or on left and right game actions and wrapping at either end. setOptions must come
 * first, since the other methods index options. Every change goes through refresh, which lays out
 * the new text within maxWidth, then tells changeListener, the linked next cell and the owning
 * CellList.
 */
package app.news;

import app.event.EventListener;
import app.ui.CellList;
import app.ui.GameCanvas;

public class CycleCell extends Cell {
    public boolean cyclingEnabled;
    public int maxWidth;
    public EventListener changeListener = null;
    private char[][] options;
    public int textHeight;
    public int index = 0;

    public final int getIndex() {
        return this.index;
    }

    public final void setOptions(char[][] options, int width, int alignment, CellList list) {
        this.options = options;
        this.maxWidth = width;
        this.align = alignment;
        // A null list keeps any listener already set.
        if (list != null) {
            this.listener = list;
        }
        // Lays out options[0] and stores the resulting height for the owner.
        this.textHeight = layoutText(options[0], alignment, width);
    }

    public final char[] getCurrentOption() {
        return this.options[this.index];
    }

    public final void setOption(int idx, char[] option) {
        this.options[idx] = option;
        // Only a change to the shown option needs a new layout.
        if (this.index == idx) {
            this.textHeight = layoutText(option, this.align, this.maxWidth);
        }
    }

    public final void activate() {
        this.index++;
        if (this.index >= this.options.length) {
            this.index = 0;
        }
        refresh();
    }

    public final boolean handleKey(int key) {
        int action;
        // Keys are ignored unless cycling is on; codes the canvas rejects count as unhandled.
        if (!this.cyclingEnabled) {
            return false;
        }
        try {
            action = GameCanvas.instance.getGameAction(key);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Action 2 steps back and 5 steps forward, wrapping between 0 and the last option; other
        // actions are not handled.
        if (action == 2) {
            this.index--;
            if (this.index < 0) {
                this.index = this.options.length - 1;
            }
            refresh();
            return true;
        } else if (action != 5) {
            return false;
        } else {
            this.index++;
            if (this.index >= this.options.length) {
                this.index = 0;
            }
            refresh();
            return true;
        }
    }

    private void refresh() {
        this.textHeight = layoutText(this.options[this.index], this.align, this.maxWidth);
        if (this.changeListener != null) {
            this.changeListener.handleEvent(this.index, this);
        }
        if (this.next != null) {
            this.next.copyStyleFrom(this);
        }
        if (this.listener != null) {
            this.listener.setUserData(this);
        }
    }
}
