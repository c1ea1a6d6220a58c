/*
 * Draws up to four event frames in one row centred across the canvas width, using the selected
 * frame set for the highlighted item and the normal set for the rest. setItems loads the events
 * and their frame numbers, arrange records the position and forces a repaint, and paint redraws
 * the whole strip only while needsRedraw is set, which each selection move sets again. Fire hands
 * the event at selectedIndex to the host screen's onItemCommand.
 */
package app.layout;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import app.model.Event;
import app.news.BaseScreen;
import app.ui.GameCanvas;
import app.ui.Item;

public class ItemCarousel implements Item {
  public static int backgroundColor = 16777215;
  
  private int selectedFrame;
  
  private int normalFrame;
  
  private int height;
  
  private int width;
  
  private int top;
  
  private boolean needsRedraw;
  
  private boolean wrapAround;
  
  private int selectedIndex;
  
  private int lastIndex;
  
  private BaseScreen host;
  
  private Event[] items;
  
  private int[] itemValues;
  
  private int startX;
  
  public ItemCarousel(BaseScreen screen, int selectedFrame, int normalFrame) {
    this.host = screen;
    this.selectedFrame = selectedFrame;
    this.normalFrame = normalFrame;
    this.height = TextRenderer.frameHeights[selectedFrame] + 2;
    this.items = new Event[4];
    this.itemValues = new int[4];
    int frameWidth = TextRenderer.frameWidths[this.selectedFrame];
    int screenWidth = ((Displayable)GameCanvas.instance).getWidth();
    // Centres a four-slot row with a one-pixel gap after each frame; for a 240-pixel screen and
    // 30-pixel frames, (240 - 4 * 31) / 2 gives 58.
    this.startX = (screenWidth - 4 * (frameWidth + 1)) / 2;
  }
  
  /**
   * count must not exceed four, the length of both arrays, and events must hold count entries
   * starting at first.
   */
  public final void setItems(int count, int first, Event[] events) {
    this.lastIndex = count - 1;
    for (int i = 0; i < count; i++) {
      Event event = events[i + first];
      // frame index inside the image strip
      this.itemValues[i] = event.getInt(3) - 2000;
      this.items[i] = event;
    } 
  }
  
  public final int arrange(int availableWidth, int availableHeight, int x, int y, boolean selected, boolean wrap, boolean last) {
    this.top = y;
    this.wrapAround = wrap;
    this.width = availableWidth;
    invalidate();
    return this.height;
  }
  
  public final void paint(Graphics g, int offset) {
    if (this.needsRedraw) {
      g.setColor(backgroundColor);
      g.fillRect(0, this.top, this.width, this.height);
      int step = TextRenderer.frameWidths[this.selectedFrame] + 1;
      int frameX = this.startX;
      int frameY = this.top + 1;
      // Slots past lastIndex stay as background, and a selectedIndex of lastIndex + 1 leaves every
      // frame drawn with the normal set.
      for (int index = 0; index <= this.lastIndex; index++) {
        if (index == this.selectedIndex) {
          TextRenderer.drawFrame(g, frameX, frameY, this.selectedFrame, this.itemValues[index]);
        } else {
          TextRenderer.drawFrame(g, frameX, frameY, this.normalFrame, this.itemValues[index]);
        } 
        frameX += step;
      } 
      this.needsRedraw = false;
    } 
  }
  
  public final boolean moveUp(boolean horizontal, boolean toEnd) {
    if (this.selectedIndex > 0) {
      if (toEnd) {
        this.selectedIndex = this.lastIndex;
      } else {
        this.selectedIndex--;
      } 
      this.needsRedraw = true;
    } 
    return false;
  }
  
  public final boolean moveDown(boolean horizontal, boolean toEnd) {
    this.needsRedraw = true;
    if (toEnd) {
      this.selectedIndex = 0;
      return false;
    } 
    // At the last item with wrap enabled, selectedIndex moves one past the end so nothing is
    // highlighted, and true is returned; without wrap the selection stays put.
    if (this.selectedIndex == this.lastIndex) {
      if (this.wrapAround) {
        this.selectedIndex++;
        return true;
      } 
      return false;
    } 
    this.selectedIndex++;
    return false;
  }
  
  public final void onFire() {
    this.host.onItemCommand(this.items[this.selectedIndex]);
  }
  
  public final void onHide() {}
  
  public final void onShow() {}
  
  public final boolean handleKeyRepeat(int keyCode, int gameAction) {
    return false;
  }
  
  public final boolean handleKey(int keyCode) {
    return false;
  }
  
  public final void invalidate() {
    this.needsRedraw = true;
  }
  
  public final void onFocusChanged(boolean hasFocus) {
    // Parks the selection one past the last item whatever hasFocus is, so no frame is highlighted
    // when the strip is next drawn.
    this.selectedIndex = this.lastIndex + 1;
  }
  
  public final void onFailure() {}
  
  public final int getHeight() {
    return this.height;
  }
}
