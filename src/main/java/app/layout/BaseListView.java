/*
 * A list cell whose paint picks one of three outputs: in overlay mode the static sharedLines drawn
 * with the theme's shadow colour, otherwise, when visible, either a full-row fill carrying
 * emptyMessage (if showEmpty is set) or the cell's own lines highlighted according to selected.
 * Theme, rowHeight and offsets are static, so every instance shares one layout and theme must be
 * assigned before the first paint. Left and right moves go through TextLayout selection only while
 * the cell has content; an empty cell returns the position unchanged.
 */
package app.layout;

import javax.microedition.lcdui.Graphics;
import app.ui.Cell;
import app.ui.CellList;
import codec.TaggedRecord;

public class BaseListView implements Cell {
  public static char[] emptyMessage = "No results found!".toCharArray();
  
  public static int selectedColor = 0;
  
  protected char[][] lines;
  
  public boolean showEmpty;
  
  /**
   * Read on every overlay or visible paint, so it must be set before any such paint or the paint
   * fails with a NullPointerException.
   */
  protected static CellList theme;
  
  protected static int rowHeight;
  
  protected static int count;
  
  protected static char[][] sharedLines;
  
  protected static int[] widths;
  
  protected static int[] offsets = new int[32];
  
  protected BaseListView() {}
  
  public boolean handleInput(int index, TaggedRecord message, int[] lineWidths) {
    TextLayout.measureItems(this.lines, lineWidths, false);
    return true;
  }
  
  public void attach(CellList list) {}
  
  public boolean accepts(int key) {
    return false;
  }
  
  public void detach() {}
  
  public boolean handleCellKey(int key) {
    return false;
  }
  
  public void activate() {}
  
  public int getCellHeight() {
    return rowHeight;
  }
  
  public void paint(Graphics g, int y, int width, boolean visible, int color, int left, boolean selected, boolean overlay) {
    if (overlay) {
      TextLayout.drawItems(g, sharedLines, y, offsets, left, color, theme.shadowColor, false);
    } else if (visible) {
      if (this.showEmpty) {
        g.setColor(theme.focusBorderColor);
        g.fillRect(0, y, width, rowHeight);
        g.setColor(CellList.defaultBackground);
        TextLayout.drawText(g, emptyMessage, emptyMessage.length, 0, y, width, -1);
      } else {
        TextLayout.drawItems(g, this.lines, y, offsets, left, theme.evenRowColor, selectedColor, selected);
      } 
    } 
  }
  
  public int moveLeft(int position) {
    if (!this.showEmpty)
      position = TextLayout.selectPrevious(position); 
    return position;
  }
  
  public int moveRight(int position) {
    if (!this.showEmpty)
      position = TextLayout.selectNext(position); 
    return position;
  }
}
