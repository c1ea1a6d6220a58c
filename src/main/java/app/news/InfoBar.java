/*
 * Detail bar showing one HeadlineCell's full text, wrapped to the bar's width. It can also show an
 * icon, the field's frame icons in a column, and a hint frame at the bottom. setup reads the field
 * and computes the lines and height. arrange records the position and returns that height. paint
 * redraws only while dirty, which setup, arrange and invalidate set. With position 0 the frames
 * sit in a bordered column at the right edge; with position 1 they are drawn left of the text.
 */
package app.news;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;

public class InfoBar implements Item {

    public int backgroundColor = 0xD2D2D2, borderColor = 0xE6E6E6,
            textColor = 0x0;
    public int fontStyle;
    private int height = 30, width = 100;
    private int yOffset;
    private Image icon;
    private int iconWidth;
    private boolean canMoveDown, canMoveUp, dirty;
    private char[][] lines;
    public static int hintFrameSet;
    private int position;
    private HeadlineCell field;
    public InfoBar(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Takes the frame set shared by the fields and picks frame rows. A nonzero key for flag 1
     * adds frame 1, and a field frame of 2 adds frame 2. A width of zero or less keeps the frame
     * choice but leaves lines and height unchanged.
     */
    public final void setup(HeadlineCell field, int width, int position, Image icon) {
        this.field = field;
        frameSet = field.frameSet;
        // The current screen decides the hint frame, with -1 meaning none; BaseScreen itself
        // always returns -1.
        hintIndex = BaseScreen.instance.getHintFrame(field.fieldId);
        frameIds = null;

        boolean expanded = 0 != field.keyForFlag(1);
        if (expanded) {
            if (field.frame == 2) {
                frameIds = new int[2];
                frameIds[1] = 2;
            } else {
                frameIds = new int[1];
            }
            frameIds[0] = 1;
        } else if (field.frame == 2) {
            frameIds = new int[1];
            frameIds[0] = 2;
        }
        this.icon = icon;
        this.width = width;
        int iconHeight = 0;
        if (null != this.icon) {
            iconHeight = this.icon.getHeight();
            iconWidth = this.icon.getWidth();
        } else {
            iconWidth = 0;
        }
        if (this.width <= 0) {
            return;
        }
        // With width 240, a 20-pixel icon and a frame width of 10, 240 - 20 - 6 - 20 - 4 leaves
        // 190 pixels for text.
        int avail = this.width - iconWidth;
        avail -= 6;
        if (frameSet >= 0) {
            avail -= 2 * TextRenderer.frameWidths[frameSet];
            avail -= 4;
        }
        lines = TextRenderer.wrapChars(
                field.buffer, field.textLength, fontStyle, avail);
        // Height is the wrapped lines plus any hint frame, at least the icon height, plus 4; two
        // 14-pixel lines with no hint give 32.
        int h = TextRenderer.getLineHeight(fontStyle) * lines.length;
        if (hintIndex != -1) {
            h += TextRenderer.frameHeights[hintFrameSet];
        }
        // position is stored only when the width check passes.
        this.position = position;
        if (null != this.icon) {
            height = Math.max(h, iconHeight);
        } else {
            height = h;
        }
        height += 4;
        invalidate();
    }
    private int paintLines(Graphics g, int x, int y) {
        if (null != lines) {
            // A single line is drawn using the field's full text length rather than the line
            // array's own length.
            if (lines.length == 1) {
                TextRenderer.drawChars(
                        g, fontStyle, lines[0],
                        0, field.textLength, x, y);
            } else {
                for (int i = 0; i < lines.length; ++i) {
                    TextRenderer.drawChars(
                            g, fontStyle, lines[i],
                            0, lines[i].length, x, y);
                    y += TextRenderer.getLineHeight(fontStyle);
                }
            }
        }
        // Returns the y below the last line in the multi-line case; a single line leaves y
        // unchanged.
        return y;
    }
    private int drawFrames(Graphics g, int x, int top) {
        if (null != frameIds) {
            int y = top;
            for (int i = 0; i < frameIds.length; ++i) {
                TextRenderer.drawFrame(g, x, y, frameSet, frameIds[i]);
                // Frames stack downward with a 2-pixel gap.
                y += TextRenderer.frameHeights[frameSet] + 2;
            }
        }
        // Returns the x just past the frame column; frameSet must be non-negative here.
        return x + TextRenderer.frameWidths[frameSet];
    }
    private int frameSet;
    private int hintIndex;
    private int[] frameIds;
    public final boolean moveUp(boolean horizontal, boolean toEnd) {
        // navigate gets canMoveUp for upward moves but the negation of canMoveDown for downward
        // ones; both moves return false.
        GameCanvas.instance.navigate(horizontal, canMoveUp);
        return false;
    }
    public final boolean moveDown(boolean horizontal, boolean toEnd) {
        GameCanvas.instance.navigate(horizontal, !canMoveDown);
        return false;
    }
    public final void onFire() {
    }
    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }
    public final boolean handleKey(int keyCode) {
        return false;
    }
    public final void paint(Graphics graphics, int scrollPos) {
        // For position 0 with width 240 and frame width 10, the background spans 0 to 226, a
        // 14-pixel border-coloured strip fills the rest, and frames start at x 228.
        if (dirty) {
            GameCanvas.instance.clipToBounds(graphics);
            int top = yOffset;
            int frameW = frameSet >= 0 ? TextRenderer.frameWidths[frameSet] : 0;
            int margin = 2;
            int rightEdge = width;
            if (frameW > 0) {
                rightEdge -= margin * 2 + frameW;
            }
            graphics.setColor(backgroundColor);
            if (position == 0) {
                graphics.fillRect(0, top, rightEdge, height);
                graphics.setColor(borderColor);
                graphics.fillRect(rightEdge, top, frameW + margin * 2, height);
            } else {
                graphics.fillRect(0, top, width, height);
            }
            graphics.setColor(textColor);
            // Text starts 2 pixels in, or 4 pixels past the icon.
            int textX = 2;
            if (null != icon) {
                graphics.drawImage(
                        icon, 2, top + 2, Graphics.LEFT | Graphics.TOP);
                textX = iconWidth + 4;
            }
            // Position 1 puts the frame column before the text and moves the text right by the
            // frame width plus 2.
            if (position == 1 && frameSet >= 0) {
                drawFrames(graphics, textX, top + margin);
                textX += frameW + margin;
            }
            paintLines(graphics, textX, top);
            if (hintIndex != -1) {
                // The hint frame sits 2 pixels above the bar's bottom edge.
                TextRenderer.drawFrame(
                        graphics, textX, top + height -
                        TextRenderer.frameHeights[hintFrameSet] - 2, hintFrameSet, hintIndex);
            }
            if (position == 0 && frameSet >= 0) {
                int mid = rightEdge + TextRenderer.frameHeights[frameSet] / 2;
                drawFrames(graphics, width - frameW - margin, top + margin);
            }
            dirty = false;
        }
    }
    public final int arrange(int w, int maxHeight, int xOffset,
            int yOffset, boolean topEdge,
            boolean bottomEdge, boolean needsRedraw) {
        // The returned height is the one setup computed; maxHeight and xOffset do not change it.
        width = w;
        this.yOffset = yOffset;
        canMoveUp = topEdge;
        canMoveDown = bottomEdge;
        dirty = true;
        return height;
    }
    public final void invalidate() {
        dirty = true;
    }
    public final void onFocusChanged(boolean focused) {
    }
    public final void onFailure() {
    }
    public final void onHide() {
    }
    public final void onShow() {
    }
    public final int getHeight() {
        return height;
    }
}
