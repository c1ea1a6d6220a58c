/*
 * Static drawing helpers for image frame strips and lcdui fonts, each indexed by a small integer
 * into arrays set up once. loadFrames must run before drawFrame or any read of frameWidths, and
 * setFonts before any measuring, drawing or wrapping call. Widths come from Font.charsWidth,
 * drawing anchors at the top-left (20 is TOP | LEFT) after a per-font baseline shift, and wrapText
 * or wrapChars either return the input as one line or hand it to splitLines, which breaks at
 * spaces, hyphens and newlines.
 */
package app.layout;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
  private static Image[] images;
  
  public static int[] frameWidths;
  
  public static int[] frameHeights;
  
  private static boolean[] fontReady;
  
  private static Object[] fonts;
  
  private static int[][] fontSpacings;
  
  private static int[] lineHeights;
  
  private static int[] fontSizes;
  
  public static int[] baselineOffsets;
  
  public static int[] leading;
  
  private static int defaultWidth = 1;
  
  public static final void loadFrames(Image[] frameImages, int[] frameCounts) {
    images = frameImages;
    frameWidths = new int[frameImages.length];
    frameHeights = new int[frameImages.length];
    for (int i = 0; i < frameImages.length; i++) {
      // Each image is a horizontal strip of equal frames: a 120-pixel image with 4 frames gives
      // 30-pixel frames, and drawFrame for frame 2 reads from x = 60.
      frameWidths[i] = frameImages[i].getWidth() / frameCounts[i];
      frameHeights[i] = frameImages[i].getHeight();
    } 
  }
  
  public static final void drawFrame(Graphics g, int x, int y, int frameSet, int frame) {
    g.drawRegion(images[frameSet], frame * frameWidths[frameSet], 0, frameWidths[frameSet], frameHeights[frameSet], 0, x, y, 20);
  }
  
  public static final void setFonts(Object[] fontList, int[][] spacings, int[] baselines, int[] extraLeading) {
    fonts = fontList;
    fontReady = new boolean[fontList.length];
    lineHeights = new int[fontList.length];
    fontSpacings = spacings;
    fontSizes = new int[fontList.length];
    baselineOffsets = baselines;
    leading = extraLeading;
    for (int i = 0; i < fontList.length; i++) {
      fontReady[i] = true;
      // Line height is the font height plus that font's extra leading, so a 14-pixel font with 2
      // extra gives 16.
      lineHeights[i] = ((Font)fontList[i]).getHeight() + extraLeading[i];
    } 
  }
  
  public static final int getLineHeight(int font) {
    return lineHeights[font];
  }
  
  public static final int getStringWidth(int font, String text) {
    return getCharsWidth(font, text.toCharArray(), 0, text.length());
  }
  
  public static final int getCharWidth(int font, char c) {
    return ((Font)fonts[font]).charWidth(c);
  }
  
  public static final int getCharsWidth(int font, char[] chars, int offset, int length) {
    return ((Font)fonts[font]).charsWidth(chars, offset, length);
  }
  
  // anchor bits: 4 = left, 1 = horizontal centre, otherwise right-aligned
  public static final int getAlignOffset(int font, char[] chars, int offset, int length, int anchor) {
    if ((anchor & 0x4) != 0)
      return 0; 
    int width = getCharsWidth(font, chars, offset, length);
    // A 40-pixel run gives -20 when centred and -40 otherwise, the shift from the anchor x to the
    // run's left edge.
    return ((anchor & 0x1) != 0) ? (-width >> 1) : -width;
  }
  
  public static final int[] getLineOffsets(int font, char[][] lines, int first, int count, int anchor) {
    // Sized to every line so offsets index by line number; entries outside first to first + count
    // - 1 stay 0.
    int[] offsets = new int[lines.length];
    int last = first + count - 1;
    getLineHeight(font);
    for (int line = first; line <= last; line++)
      offsets[line] = getAlignOffset(font, lines[line], 0, lines[line].length, anchor); 
    return offsets;
  }
  
  public static final void drawChar(Graphics g, int font, char c, int x, int y) {
    y += baselineOffsets[font];
    g.setFont((Font)fonts[font]);
    g.drawChar(c, x, y, 20);
  }
  
  public static final void drawChars(Graphics g, int font, char[] chars, int offset, int length, int x, int y) {
    y += baselineOffsets[font];
    g.setFont((Font)fonts[font]);
    g.drawChars(chars, offset, length, x, y, 20);
  }
  
  public static final void drawLines(Graphics g, int font, char[][] lines, int first, int count, int x, int y, int[] offsets) {
    int last = first + count - 1;
    int lineHeight = getLineHeight(font);
    for (int line = first; line <= last; line++) {
      int lineX = x;
      if (offsets != null)
        lineX += offsets[line]; 
      drawChars(g, font, lines[line], 0, lines[line].length, lineX, y);
      y += lineHeight;
    } 
  }
  
  public static final char[][] wrapText(String text, int font, int maxWidth) {
    char[] chars = text.toCharArray();
    // The original array comes back as a single line when maxWidth is not positive, or when the
    // text fits and has no newline.
    boolean tooWide = (getCharsWidth(font, chars, 0, chars.length) > maxWidth) ? true : false;
    return (maxWidth <= 0 || (!tooWide && text.indexOf('\n') == -1)) ? new char[][] { chars } : splitLines(chars, chars.length, font, maxWidth);
  }
  
  public static final char[][] wrapChars(char[] chars, int length, int font, int maxWidth) {
    // Unlike wrapText, text exactly maxWidth wide counts as not fitting here; the newline scan
    // covers the whole array, not just the first length chars.
    boolean fits = (getCharsWidth(font, chars, 0, length) < maxWidth) ? true : false;
    boolean split;
    if (!fits) {
      split = true;
    } else {
      split = false;
    } 
    if (fits)
      for (int i = chars.length; --i >= 0;) {
        if (chars[i] == '\n') {
          split = true;
          break;
        } 
      }  
    if (maxWidth > 0 && split)
      return splitLines(chars, length, font, maxWidth); 
    char[][] lines = new char[1][];
    lines[0] = chars;
    return lines;
  }
  
  /**
   * Trace for "ab cd" when only "ab" fits: the first pass stops at the space, the wider "ab cd"
   * fails, pos falls back to the space and "ab" is cut; the next pass yields "cd".
   */
  private static final char[][] splitLines(char[] chars, int length, int font, int maxWidth) {
    String breakChars = "\n -";
    char[][] lines = null;
    int pos = 0;
    int lastBreak = 0;
    while (pos < length) {
      int start = pos;
      while (pos < length) {
        // Advances to the next space, hyphen or newline; it stops one short of the end, so a final
        // char that is not a break is added to the width check as part of the last word.
        while (pos < length - 1 && breakChars.indexOf(chars[pos]) < 0)
          pos++; 
        int end = (pos == length - 1 && breakChars.indexOf(chars[pos]) < 0) ? length : pos;
        if (getCharsWidth(font, chars, start, end - start) > maxWidth)
          break; 
        lastBreak = pos++;
        if (chars[lastBreak] == '\n') {
          pos--;
          break;
        } 
      } 
      // Falls back to the last break inside this line; when the first word alone is too wide,
      // lastBreak is not past start, so the whole word becomes one over-wide line. lastBreak
      // carries over from earlier lines, which the comparison with start allows for.
      if (lastBreak > start && pos > lastBreak && pos < length)
        pos = lastBreak; 
      int lineLength = pos - start;
      // Steps over the break character, so a space or hyphen at a cut, or a newline, is copied
      // into neither line.
      pos++;
      char[] line = new char[lineLength];
      System.arraycopy(chars, start, line, 0, lineLength);
      if (lines == null) {
        lines = new char[1][];
        lines[0] = line;
      } else {
        lines = growLines(lines);
        lines[lines.length - 1] = line;
      } 
      // Extra spaces at the start of the next line are skipped.
      while (pos < length && ' ' == chars[pos])
        pos++; 
    } 
    return lines;
  }
  
  /**
   * Grows by one slot per line, copying every earlier reference each time.
   */
  private static char[][] growLines(char[][] lines) {
    char[][] grown = new char[lines.length + 1][];
    System.arraycopy(lines, 0, grown, 0, lines.length);
    return grown;
  }
}
