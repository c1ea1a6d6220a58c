/*
 * Scrolls one or more text lines leftwards in a continuous strip, cycling through them, with an
 * optional icon frame before each line. Two offscreen images as wide as the strip sit side by
 * side. Each paint draws both and shifts them by speed pixels. When the leading image has left the
 * view, it jumps behind the other and is redrawn with the next stretch of the strip, so the strip
 * shows no seam. arrange sets the position. Moves and fire go to the listener when one is set, and
 * moves otherwise go to the canvas.
 */
package app.news;

import app.event.EventListener;
import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingTicker implements Item
{
    /**
     * Pixels after each line's text and after each icon; both are counted in lineSpan.
     */
    public int textGap;
    public int iconGap;
    private int speed;
    private EventListener listener;
    private int eventCode;
    private int fontId;
    private int y;
    private int x;
    private boolean upEnabled;
    private boolean downEnabled;
    private int backColor;
    private int foreColor;
    private boolean stopped;
    /**
     * Width of each image and of the visible strip.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int baseHeight;
    private int iconOffsetY;
    private int textOffsetY;
    /**
     * Screen x of each image; the two always stay bufferWidth apart.
     */
    private int[] bufferX;
    private Image[] buffers;
    private Graphics[] bufferGraphics;
    /**
     * Strip offset, in pixels, of the stretch the next redrawn image shows; it grows by
     * bufferWidth on each redraw.
     */
    private int totalScroll;
    /**
     * Index of the image further left, which leaves the view first.
     */
    private int activeBuffer;
    private char[][] lines;
    private int[] lineLengths;
    private int[] lineWidths;
    private int[] lineIcons;
    /**
     * Icon set index for TextRenderer frames, or negative for no icons; lineIcons gives each
     * line's frame.
     */
    private int iconIndex;

    /**
     * A negative bufferWidth delays creating the two images until arrange, which then uses the
     * layout width.
     */
    public ScrollingTicker(final int fontId, final int speed, final int bufferWidth) {
        this.textGap = 30;
        this.iconGap = 10;
        this.bufferX = new int[2];
        this.buffers = new Image[2];
        this.bufferGraphics = new Graphics[2];
        this.fontId = fontId;
        this.speed = speed;
        this.baseHeight = TextRenderer.getLineHeight(this.fontId);
        this.bufferHeight = this.baseHeight;
        if (bufferWidth >= 0) {
            this.buffers[0] = Image.createImage(this.bufferWidth = bufferWidth, this.baseHeight);
            this.buffers[1] = Image.createImage(this.bufferWidth, this.baseHeight);
            this.bufferGraphics[0] = this.buffers[0].getGraphics();
            this.bufferGraphics[1] = this.buffers[1].getGraphics();
        }
    }

    /**
     * The images must already exist, from a non-negative constructor width or an earlier arrange.
     * Scrolling restarts from the first line.
     */
    public final void setLines(final char[][] lines, final int[] lineLengths, final int[] lineIcons, final int backColor, final int foreColor, final int iconIndex) {
        this.lines = lines;
        this.lineLengths = lineLengths;
        this.lineIcons = lineIcons;
        this.iconIndex = iconIndex;
        this.lineWidths = new int[lines.length];
        this.backColor = backColor;
        this.foreColor = foreColor;
        this.bufferHeight = this.baseHeight;
        if (iconIndex >= 0) {
            // Center text and icon vertically against each other
            final int iconHeight = TextRenderer.frameHeights[iconIndex];
            if (iconHeight > this.bufferHeight) {
                // Example: a 20-pixel icon and a 12-pixel line move the text down (20 - 12) >> 1 =
                // 4 and make the strip 20 high. An 8-pixel icon is moved down 2 instead.
                this.textOffsetY = iconHeight - this.bufferHeight >> 1;
                this.iconOffsetY = 0;
                this.bufferHeight = iconHeight;
            }
            else {
                this.textOffsetY = 0;
                this.iconOffsetY = this.bufferHeight - iconHeight >> 1;
            }
        }
        // The images are remade when the icon changes the line height, so nothing is clipped.
        if (this.buffers[0].getHeight() != this.bufferHeight) {
            this.buffers[0] = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.buffers[1] = Image.createImage(this.bufferWidth, this.bufferHeight);
            this.bufferGraphics[0] = this.buffers[0].getGraphics();
            this.bufferGraphics[1] = this.buffers[1].getGraphics();
        }
        int i = lines.length;
        while (--i >= 0) {
            this.lineWidths[i] = TextRenderer.getCharsWidth(this.fontId, lines[i], 0, lineLengths[i]);
        }
        this.drawLines(this.buffers[this.totalScroll = 0], this.bufferGraphics[0]);
        this.totalScroll += this.bufferWidth;
        this.bufferX[0] = this.x;
        this.bufferX[1] = this.x + this.bufferWidth;
        this.drawLines(this.buffers[1], this.bufferGraphics[1]);
        // Image 0 shows the strip from offset 0 and image 1 from bufferWidth. This expression adds
        // bufferWidth to totalScroll and subtracts the new total from itself, so activeBuffer is 0
        // and totalScroll is 2 * bufferWidth.
        this.activeBuffer = (this.totalScroll += this.bufferWidth) - this.totalScroll;
    }

    /**
     * Wraps a single line for setLines. iconFrame is used as its icon frame only when iconIndex is 0
     * or more.
     */
    public final void setText(final char[] text, final int length, final int iconFrame, final int backColor, final int foreColor, final int iconIndex) {
        final char[][] lines = { null };
        final int[] lineLengths = { 0 };
        int[] lineIcons = null;
        if (iconIndex >= 0) {
            lineIcons = new int[1];
            lineIcons[0] = iconFrame;
        }
        lines[0] = text;
        lineLengths[0] = length;
        this.setLines(lines, lineLengths, lineIcons, backColor, foreColor, iconIndex);
    }

    private void drawLines(final Image image, final Graphics graphics) {
        graphics.setColor(this.backColor);
        final int width = image.getWidth();
        graphics.fillRect(0, 0, width, image.getHeight());
        // Skip the lines that have already scrolled past
        int x = -this.totalScroll;
        int i = 0;
        while (true) {
            final int span = this.lineSpan(i);
            if (span >= -x) {
                break;
            }
            x += span;
            ++i;
            if (i == this.lines.length) {
                i = 0;
            }
        }
        graphics.setColor(this.foreColor);
        while (x < width) {
            if (this.iconIndex >= 0) {
                TextRenderer.drawFrame(graphics, x, this.iconOffsetY, this.iconIndex, this.lineIcons[i]);
                x += TextRenderer.frameWidths[this.iconIndex] + this.iconGap;
            }
            TextRenderer.drawChars(graphics, this.fontId, this.lines[i], 0, this.lineLengths[i], x, this.textOffsetY);
            x += this.lineWidths[i] + this.textGap;
            ++i;
            if (i == this.lines.length) {
                i = 0;
            }
        }
    }

    /**
     * Must match the advance used in drawLines: text 50, textGap 30, icon 12 and iconGap 10 give
     * 102.
     */
    private int lineSpan(final int line) {
        int span = this.lineWidths[line] + this.textGap;
        if (this.iconIndex >= 0) {
            span = span + TextRenderer.frameWidths[this.iconIndex] + this.iconGap;
        }
        return span;
    }

    /**
     * Clipped to the strip, both images are drawn and then moved left by speed pixels; the canvas
     * clip is restored at the end.
     */
    public final void paint(final Graphics graphics, final int scrollPos) {
        graphics.setClip(this.x, this.y, this.bufferWidth, this.bufferHeight);
        final int otherBuffer = (this.activeBuffer + 1) % 2;
        graphics.drawImage(this.buffers[this.activeBuffer], this.bufferX[this.activeBuffer], this.y, 20);
        graphics.drawImage(this.buffers[otherBuffer], this.bufferX[otherBuffer], this.y, 20);
        this.bufferX[this.activeBuffer] -= this.speed;
        this.bufferX[otherBuffer] -= this.speed;
        // Once a buffer leaves the view, move it behind the other one and redraw it
        if (this.bufferX[this.activeBuffer] <= this.x - this.bufferWidth) {
            // Example: width 100 at x 0 and speed 2. After 50 paints image 0 reaches -100, jumps
            // to 100 just right of image 1, and is redrawn from offset totalScroll.
            this.bufferX[this.activeBuffer] += this.bufferWidth << 1;
            this.drawLines(this.buffers[this.activeBuffer], this.bufferGraphics[this.activeBuffer]);
            this.totalScroll += this.bufferWidth;
            this.activeBuffer = otherBuffer;
        }
        GameCanvas.instance.clipToBounds(graphics);
    }

    /**
     * Images are created here when the constructor was given a negative width, using the width
     * passed in.
     */
    public final int arrange(final int width, final int maxHeight, final int x, final int y, final boolean upEnabled, final boolean downEnabled, final boolean needsRedraw) {
        this.y = y;
        this.upEnabled = upEnabled;
        this.downEnabled = downEnabled;
        this.x = x;
        if (this.buffers[0] == null) {
            this.buffers[0] = Image.createImage(this.bufferWidth = width, this.baseHeight);
            this.buffers[1] = Image.createImage(this.bufferWidth, this.baseHeight);
            this.bufferGraphics[0] = this.buffers[0].getGraphics();
            this.bufferGraphics[1] = this.buffers[1].getGraphics();
        }
        // The returned height can exceed the line height once setLines has seen a taller icon.
        return this.bufferHeight;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final int getHeight() {
        return this.bufferHeight;
    }

    public final void invalidate() {
    }

    public final void onFocusChanged(final boolean focused) {
    }

    /**
     * With a listener bound, a stop request is recorded and the move is consumed only when moving
     * on in that direction is enabled. Without a listener, navigation is handed to the canvas.
     */
    public final boolean moveUp(final boolean horizontal, final boolean stopped) {
        if (this.listener != null) {
            if (stopped) {
                this.stopped = true;
                return false;
            }
            if (this.upEnabled) {
                this.stopped = false;
                return true;
            }
        }
        else {
            this.stopped = false;
            GameCanvas.instance.navigate(horizontal, this.upEnabled);
        }
        return false;
    }

    public final boolean moveDown(final boolean horizontal, final boolean stopped) {
        if (this.listener != null) {
            if (stopped) {
                this.stopped = true;
                return false;
            }
            if (this.downEnabled) {
                this.stopped = false;
                return true;
            }
        }
        else {
            this.stopped = false;
            GameCanvas.instance.navigate(horizontal, !this.downEnabled);
        }
        return false;
    }

    /**
     * With a listener, sends eventCode with no cell; otherwise does nothing.
     */
    public final void onFire() {
        if (this.listener != null) {
            this.listener.handleEvent(this.eventCode, null);
        }
    }

    public final boolean handleKeyRepeat(final int keyCode, final int gameAction) {
        return false;
    }

    public final boolean handleKey(final int keyCode) {
        return false;
    }

    public final void onFailure() {
    }
}
