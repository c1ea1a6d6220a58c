/*
 * Shows a block of wrapped text in a panel with an optional left column holding a renderer frame
 * or a subtitle. setContent measures that column and wraps the text into lines. arrange stores the
 * origin, computes the panel height and marks the view dirty, and paint redraws only while dirty,
 * then clears the flag. Origin, panel height, column width, subtitle and title frame are static,
 * so every instance shares them and the latest setContent or arrange wins. showText hands text to
 * a separate ScrollableText instead.
 */
package app.news;

import app.layout.ScrollableText;
import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;
import javax.microedition.lcdui.Graphics;

public class InfoView implements Item {
    private static char[] subtitle = null;
    private static int titleFrame = -1;
    private static int titleFrameSet = -1;
    private static int originX = 0;
    private static int originY = 0;
    private static int panelHeight = 0;
    private static int textColumnWidth = 0;
    private ScrollableText presenter;
    private char[][] lines;
    private int prefixWidth;
    private int fontId;
    private boolean dirty;

    public InfoView(ScrollableText view, int font) {
        this.presenter = view;
        this.fontId = font;
    }

    public final void setContent(char[] text, char[] subtitleText, int frame, int frameSet) {
        int prefixOffset = 2;
        // A frame column is the frame width plus 3, a subtitle column its text width plus 2, else
        // there is none.
        if (frameSet != -1) {
            this.prefixWidth = TextRenderer.frameWidths[frameSet] + 3;
        } else if (subtitleText != null) {
            this.prefixWidth = TextRenderer.getStringWidth(this.fontId, new String(subtitleText)) + prefixOffset;
        } else {
            this.prefixWidth = 0;
        }
        // Canvas width 176 with a 20-pixel frame gives a prefix of 23, a text column of 153 and a
        // wrap width of 151.
        textColumnWidth = GameCanvas.instance.getWidth() - this.prefixWidth;
        char[][] wrapped = TextRenderer.wrapChars(text, text.length, this.fontId, textColumnWidth - prefixOffset);
        // With no wrap result the whole text becomes one line.
        if (wrapped == null) {
            this.lines = new char[1][text.length];
            this.lines[0] = text;
        } else {
            this.lines = wrapped;
        }
        subtitle = subtitleText;
        titleFrame = frame;
        titleFrameSet = frameSet;
    }

    public final void showText(char[] content) {
        if (this.presenter != null) {
            this.presenter.setContent(content, false, false);
        } else {
            System.out.println("null pointer in CProgSynopsisView :: setProgramInfoContent(char[] aProgramContent)");
        }
    }

    /**
     * Replaces the content with a fixed notice and no prefix column.
     */
    public final void onFailure() {
        setContent("No information for this Northwind TV Guide Request".toCharArray(), null, -1, -1);
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    /**
     * Focus, key and fire callbacks do nothing; this view takes no input of its own.
     */
    public final void onFocusChanged(boolean focused) {
    }

    public final boolean moveUp(boolean horizontal, boolean toEnd) {
        return false;
    }

    public final boolean moveDown(boolean horizontal, boolean toEnd) {
        return true;
    }

    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }

    public final boolean handleKey(int key) {
        return false;
    }

    public final void onFire() {
    }

    public final int getHeight() {
        return 0;
    }

    public final void paint(Graphics g, int state) {
        // Nothing is drawn until arrange or invalidate sets dirty again.
        if (this.dirty) {
            g.setColor(GuideScreen.borderColor);
            g.fillRect(originX, originY, this.prefixWidth, panelHeight);
            g.setColor(GuideScreen.panelColor);
            g.fillRect(originX + this.prefixWidth, originY, textColumnWidth, panelHeight);
            g.setColor(GuideScreen.lightTextColor);
            if (titleFrameSet != -1) {
                int frameOffset = 0;
                int frameHeight = TextRenderer.frameHeights[titleFrameSet];
                // Centres the frame: panel 30 and frame 12 give offset 9; when halving leaves 0
                // the offset is 1, and a frame at least as tall as the panel sits at 0.
                if (panelHeight > frameHeight) {
                    int padding = (panelHeight - frameHeight) / 2;
                    if (padding > 0) {
                        frameOffset = padding;
                    } else {
                        frameOffset = 1;
                    }
                }
                TextRenderer.drawFrame(g, originX + 1, originY + frameOffset, titleFrameSet, titleFrame);
            } else if (subtitle != null) {
                TextRenderer.drawChars(g, this.fontId, subtitle, 0, subtitle.length, originX + 1, originY);
            }
            // Lines step by line height plus 1, starting 2 pixels right of the prefix column.
            int textY = originY + 1;
            for (int i = 0; i < this.lines.length; i++) {
                TextRenderer.drawChars(g, this.fontId, this.lines[i], 0, this.lines[i].length, originX + this.prefixWidth + 2, textY);
                textY += TextRenderer.getLineHeight(this.fontId) + 1;
            }
            this.dirty = false;
        }
    }

    public final int arrange(int availableWidth, int availableHeight, int x, int y, boolean topSelectable, boolean bottomSelectable, boolean needsRedraw) {
        originX = x;
        originY = y;
        int lineCount = 1;
        if (this.lines != null) {
            lineCount = this.lines.length;
        }
        // Lines times line height plus 2, so 3 lines of 10 give 32, raised to the frame height
        // when a title frame is set; with no lines yet one line is assumed.
        panelHeight = lineCount * (TextRenderer.getLineHeight(this.fontId) + 0) + 2;
        if (titleFrameSet != -1) {
            panelHeight = panelHeight > TextRenderer.frameHeights[titleFrameSet] ? panelHeight : TextRenderer.frameHeights[titleFrameSet];
        }
        this.dirty = true;
        return panelHeight;
    }

    public final void invalidate() {
        this.dirty = true;
    }
}
