/*
 * A canvas item that shows a wrapped label and, unless labelOnly, a bordered box holding the
 * entered text, masked with asterisks under the password constraint. Firing a non-label field
 * opens one TextBox shared by all instances, configured with this field's constraints, size and
 * label; Ok copies its string into input. Painting happens only after invalidate, arrange or a
 * move sets needsPaint. A labelOnly field only displays text: it ignores fire, answers moves with
 * true and takes whatever height arrange offers.
 */
package app.layout;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import app.ui.GameCanvas;
import app.ui.Item;

public class TextInputField implements Item, CommandListener {
  public static int highlightColor = 14540253;
  
  public static int textColor = 0;
  
  public static int backgroundColor = 16777215;
  
  public static int unfocusedTextColor = 0;
  
  private boolean selected;
  
  private boolean focused;
  
  private boolean focusGained;
  
  private boolean needsPaint;
  
  private int x;
  
  private int y;
  
  private int width;
  
  private int height;
  
  private int fontIndex;
  
  private static TextBox textBox = null;
  
  private static Command okCommand;
  
  private static Command cancelCommand;
  
  private String text;
  
  private char[][] lines;
  
  public char[] input = null;
  
  public int constraints = 0;
  
  public int maxSize = 50;
  
  private boolean labelOnly;
  
  private static int borderWidth = 2;
  
  private static int padding = 2;
  
  private static int innerPadding = 1;
  
  public TextInputField(String label, int font, boolean labelOnly, int width) {
    this.width = width;
    this.text = label;
    this.fontIndex = font;
    this.labelOnly = labelOnly;
    if (this.text != null) {
      this.lines = TextRenderer.wrapText(this.text, this.fontIndex, this.width);
    } else {
      this.lines = null;
    } 
    if (!this.labelOnly) {
      // The fixed part is 2 * 3 + 1 * 2 + 2 = 10 pixels; label lines and one input line are added,
      // so two label lines at a 12-pixel line height give 10 + 24 + 12 = 46.
      this.height = padding * 3 + innerPadding * 2 + 2;
      if (this.lines != null)
        this.height += TextRenderer.getLineHeight(this.fontIndex) * this.lines.length; 
      this.height += TextRenderer.getLineHeight(this.fontIndex);
    } 
  }
  
  public final boolean isEmpty() {
    return (this.input == null || this.input.length == 0);
  }
  
  /**
   * Only labelOnly fields accept new text; height is not recomputed here because arrange replaces
   * it with the available height for such fields.
   */
  public final void setText(String text) {
    if (!this.labelOnly)
      return; 
    this.text = text;
    if (this.text != null) {
      this.lines = TextRenderer.wrapText(this.text, this.fontIndex, this.width);
    } else {
      this.lines = null;
    } 
  }
  
  public final int arrange(int availableWidth, int availableHeight, int x, int y, boolean selected, boolean focused, boolean last) {
    this.selected = selected;
    this.focused = focused;
    invalidate();
    this.y = y;
    this.x = x;
    if (this.labelOnly)
      this.height = availableHeight; 
    return this.height;
  }
  
  public final void paint(Graphics g, int offset) {
    if (this.needsPaint) {
      int textY = this.y;
      g.setColor(this.focusGained ? highlightColor : backgroundColor);
      g.fillRect(this.x, textY, this.width, this.height);
      g.setColor(this.focusGained ? textColor : unfocusedTextColor);
      textY += padding;
      if (this.text != null) {
        int line = 0;
        while (line < this.lines.length) {
          TextRenderer.drawChars(g, this.fontIndex, this.lines[line], 0, this.lines[line].length, 2, textY);
          textY += TextRenderer.getLineHeight(this.fontIndex);
          line++;
        } 
      } 
      if (!this.labelOnly) {
        textY += padding;
        // The box spans the width less both borders and one pixel, so a 100-pixel field gets a
        // 95-pixel box; its height is one line plus the inner padding on both sides.
        int boxWidth = this.width - borderWidth * 2 - 1;
        int boxHeight = TextRenderer.getLineHeight(this.fontIndex) + innerPadding * 2 + 1;
        g.drawRect(borderWidth, textY, boxWidth, boxHeight);
        if (this.input != null && this.input.length > 0) {
          // Clipping to the box interior keeps long input from drawing over the border.
          g.setClip(borderWidth + 1, textY + 1, boxWidth - 1, boxHeight);
          int inputX = borderWidth + 2 + 1;
          int inputY = textY + (1 + innerPadding);
          // 0x10000 is TextField.PASSWORD: mask the input with asterisks
          if ((this.constraints & 0x10000) == 0) {
            TextRenderer.drawChars(g, this.fontIndex, this.input, 0, this.input.length, inputX, inputY);
          } else {
            for (int remaining = this.input.length; remaining > 0; remaining--) {
              TextRenderer.drawChar(g, this.fontIndex, '*', inputX, inputY);
              inputX += TextRenderer.getCharWidth(this.fontIndex, '*');
            } 
          } 
          GameCanvas.instance.clipToBounds(g);
        } 
      } 
      this.needsPaint = false;
    } 
  }
  
  public final boolean moveUp(boolean horizontal, boolean toEnd) {
    if (this.labelOnly)
      return true; 
    // Focus follows toEnd and the return value is its inverse, so a move that does not take focus
    // reports true.
    this.focusGained = toEnd;
    this.needsPaint = true;
    return !this.focusGained;
  }
  
  public final boolean moveDown(boolean horizontal, boolean toEnd) {
    if (this.labelOnly)
      return true; 
    this.focusGained = toEnd;
    this.needsPaint = true;
    return !this.focusGained;
  }
  
  public final void onFire() {
    if (this.labelOnly)
      return; 
    // The TextBox and its commands are created once and reused by every field, so constraints and
    // max size are reapplied on each fire.
    if (textBox == null) {
      textBox = new TextBox(null, null, this.maxSize, this.constraints);
      // Command types 4 and 3 are the MIDP OK and CANCEL types.
      okCommand = new Command("Ok", 4, 1);
      cancelCommand = new Command("Cancel", 3, 2);
      ((Displayable)textBox).addCommand(okCommand);
      ((Displayable)textBox).addCommand(cancelCommand);
    } 
    textBox.setConstraints(this.constraints);
    textBox.setMaxSize(this.maxSize);
    // Password fields always open empty rather than showing the stored input.
    if (this.input != null && (this.constraints & 0x10000) == 0) {
      textBox.setChars(this.input, 0, this.input.length);
    } else {
      textBox.setString("");
    } 
    textBox.setTitle(this.text);
    ((Displayable)textBox).setCommandListener(this);
    GameCanvas.setScreen((Displayable)textBox);
  }
  
  public final boolean handleKeyRepeat(int keyCode, int gameAction) {
    return false;
  }
  
  public final boolean handleKey(int keyCode) {
    return false;
  }
  
  public final void invalidate() {
    this.needsPaint = true;
  }
  
  public final void onShow() {}
  
  public final void onHide() {}
  
  public final void onFailure() {}
  
  public final int getHeight() {
    return this.height;
  }
  
  public final void onFocusChanged(boolean hasFocus) {}
  
  public final void commandAction(Command command, Displayable displayable) {
    // Cancel leaves input as it was.
    if (command == okCommand)
      this.input = textBox.getString().toCharArray(); 
    GameCanvas.showCurrent();
  }
  
  /**
   * A record with no data yields null and leaves input untouched; other bytes are decoded with the
   * platform default encoding.
   */
  public final void loadFromRecord(RecordStore store, int recordId) throws RecordStoreException {
    byte[] record = store.getRecord(recordId);
    if (record != null)
      this.input = (new String(record)).toCharArray(); 
  }
}
