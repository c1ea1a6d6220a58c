package app.news;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;

/**
 * A bar of wrapped field text with optional icon, frames and hint frame. It paints only after
 * being marked dirty.
 */
public class InfoBar implements Item {

    public int backgroundColor = 0xD2D2D2, borderColor = 0xE6E6E6,
            textColor = 0x0;
    public int fontStyle;
    private int height = 30, width = 100;
    private int yOffset;
    private Image icon;
    private int iconWidth;
    private boolean canMoveUp, canMoveDown, dirty;
    private char[][] lines;
    public static int fontIndex;
    private int position;
    private HeadlineCell field;
    public InfoBar(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Takes the frame style from the shared field index and picks frame rows. A nonzero value for
     * flag 1 adds frame 1, and imageMode 2 adds frame 2. A width of zero or less keeps the frame
     * choice but leaves lines and height unchanged.
     */
    public final void setup(HeadlineCell field, int width, int position, Image icon) {
        this.field = field;
        lineFont = field.selectedIndex;
        hintIndex = BaseScreen.instance.getLineHeight(field.fieldId);
        rowFonts = null;

        boolean expanded = 0 != field.getValueFor(1);
        if (expanded) {
            if (field.imageMode == 2) {
                rowFonts = new int[2];
                rowFonts[1] = 2;
            } else {
                rowFonts = new int[1];
            }
            rowFonts[0] = 1;
        } else if (field.imageMode == 2) {
            rowFonts = new int[1];
            rowFonts[0] = 2;
        }
        this.icon = icon;
        this.width = width;
        int height2 = 0;
        if (null != this.icon) {
            height2 = this.icon.getHeight();
            iconWidth = this.icon.getWidth();
        } else {
            iconWidth = 0;
        }
        if (this.width <= 0) {
            return;
        }
        // Text width excludes the icon, 6 pixels of margin and, with frames, two frame widths plus
        // 4. For example, 100 wide with a 16 pixel icon and no frame leaves 78.
        int avail = this.width - iconWidth;
        avail -= 6;
        if (lineFont >= 0) {
            avail -= 2 * TextRenderer.frameWidths[lineFont];
            avail -= 4;
        }
        lines = TextRenderer.wrapChars(
                field.buffer, field.textLength, fontStyle, avail);
        int h = TextRenderer.getLineHeight(fontStyle) * lines.length;
        if (hintIndex != -1) {
            h += TextRenderer.frameHeights[fontIndex];
        }
        this.position = position;
        if (null != this.icon) {
            height = Math.max(h, height2);
        } else {
            height = h;
        }
        // Adds 4 pixels of vertical padding around the content.
        height += 4;
        invalidate();
    }
    private int paintLines(Graphics g, int x2, int y2) {
        if (null != lines) {
            // A single line is drawn with the field's full length, which matches when no wrap
            // occurred.
            if (lines.length == 1) {
                TextRenderer.drawChars(
                        g, fontStyle, lines[0],
                        0, field.textLength, x2, y2);
            } else {
                for (int i = 0; i < lines.length; ++i) {
                    TextRenderer.drawChars(
                            g, fontStyle, lines[i],
                            0, lines[i].length, x2, y2);
                    y2 += TextRenderer.getLineHeight(fontStyle);
                }
            }
        }
        return y2;
    }
    private int drawFrames(Graphics g, int x2, int y2) {
        if (null != rowFonts) {
            int y = y2;
            for (int h = 0; h < rowFonts.length; ++h) {
                TextRenderer.drawFrame(g, x2, y, lineFont, rowFonts[h]);
                y += TextRenderer.frameHeights[lineFont] + 2;
            }
        }
        // Returns the x just past the frame column; lineFont must be non-negative here.
        return x2 + TextRenderer.frameWidths[lineFont];
    }
    private int lineFont;
    private int hintIndex;
    private int[] rowFonts;
    public final boolean handleMove(boolean down, boolean b2) {
        GameCanvas.instance.navigate(down, canMoveDown);
        return false;
    }
    public final boolean handleSelect(boolean b, boolean b2) {
        GameCanvas.instance.navigate(b, !canMoveUp);
        return false;
    }
    public final void reset() {
    }
    public final boolean handlePointer(int i, int i2) {
        return false;
    }
    public final boolean handleKey(int i) {
        return false;
    }
    public final void paint(Graphics graphics, int i) {
        if (dirty) {
            GameCanvas.instance.clipToBounds(graphics);
            int ylim = yOffset;
            int frameW = lineFont >= 0 ? TextRenderer.frameWidths[lineFont] : 0;
            int margin = 2;
            int rightEdge = width;
            // Position 0 reserves a right column of frame width plus two margins in the border
            // colour for the frames.
            if (frameW > 0) {
                rightEdge -= margin * 2 + frameW;
            }
            graphics.setColor(backgroundColor);
            if (position == 0) {
                graphics.fillRect(0, ylim, rightEdge, height);
                graphics.setColor(borderColor);
                graphics.fillRect(rightEdge, ylim, frameW + margin * 2, height);
            } else {
                graphics.fillRect(0, ylim, width, height);
            }
            graphics.setColor(textColor);
            int x2 = 2;
            if (null != icon) {
                graphics.drawImage(
                        icon, 2, ylim + 2, Graphics.LEFT | Graphics.TOP);
                x2 = iconWidth + 4;
            }
            if (position == 1 && lineFont >= 0) {
                drawFrames(graphics, x2, ylim + margin);
                x2 += frameW + margin;
            }
            paintLines(graphics, x2, ylim);
            if (hintIndex != -1) {
                TextRenderer.drawFrame(
                        graphics, x2, ylim + height -
                        TextRenderer.frameHeights[fontIndex] - 2, fontIndex, hintIndex);
            }
            if (position == 0 && lineFont >= 0) {
                int mid = rightEdge + TextRenderer.frameHeights[lineFont] / 2;
                drawFrames(graphics, width - frameW - margin, ylim + margin);
            }
            dirty = false;
        }
    }
    public final int arrange(int w, int y, int i3,
            int hideOffset, boolean topEdge,
            boolean bottomEdge, boolean focused) {
        width = w;
        yOffset = hideOffset;
        canMoveDown = topEdge;
        canMoveUp = bottomEdge;
        dirty = true;
        return height;
    }
    public final void invalidate() {
        dirty = true;
    }
    public final void onFocusChanged(boolean b) {
    }
    public final void onAttach() {
    }
    public final void onShow() {
    }
    public final void onHide() {
    }
    public final int getHeight() {
        return height;
    }
}
