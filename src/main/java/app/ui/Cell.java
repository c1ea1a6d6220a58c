/*
 * Row contract for CellList: the list attaches cells, asks their heights (zero hides a row),
 * paints them, lets them shift the horizontal scroll position, and asks accepts to find one.
 */
package app.ui;

import codec.TaggedRecord;
import javax.microedition.lcdui.Graphics;

/**
 * Interface for cell items in a scrollable cell list.
 */
public interface Cell {
    int getCellHeight();
    void paint(Graphics gfx, int yPos, int width, boolean redraw, int bgColor, 
               int scrollPos, boolean focused, boolean pinned);
    void activate();
    boolean handleCellKey(int keyCode);
    void attach(CellList cellList);
    int moveLeft(int scrollPos);
    int moveRight(int scrollPos);
    boolean handleInput(int type, TaggedRecord eventData, int[] xy);
    boolean accepts(int value);
    void detach();
}
