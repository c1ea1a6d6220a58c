package app.news;

import app.event.EventListener;
import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal ticker that draws its text into two off-screen images the width of the view. Each
 * frame it slides both images left and recycles whichever one has scrolled fully out of view.
 */
public class ScrollingTicker implements Item
{
    public int textGap;
    public int iconGap;
    private int speed;
    private EventListener listener;
    private int eventCode;
    private int fontId;
    private int y;
    private int x;
    private boolean active;
    private boolean mirror;
    private int backColor;
    private int foreColor;
    private boolean stopped;
    private int bufferWidth;
    private int bufferHeight;
    private int baseHeight;
    private int offsetY;
    private int offsetX;
    private int[] bufferX;
    private Image[] buffers;
    private Graphics[] bufferGraphics;
    private int totalScroll;
    private int activeBuffer;
    private char[][] lines;
    private int[] lineLengths;
    private int[] lineWidths;
    private int[] lineIcons;
    private int iconIndex;

    /**
     * A negative bufferWidth delays creating the images until arrange, which uses the width given
     * there.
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
     * Every array must hold one entry per line, and lineIcons is needed whenever iconIndex >= 0.
     * The scroll position restarts at 0.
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
            final int n = TextRenderer.frameHeights[iconIndex];
            if (n > this.bufferHeight) {
                this.offsetX = n - this.bufferHeight >> 1;
                this.offsetY = 0;
                this.bufferHeight = n;
            }
            else {
                this.offsetX = 0;
                this.offsetY = this.bufferHeight - n >> 1;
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
        // The first buffer draws content from position 0 and the second from position bufferWidth.
        // totalScroll then ends two buffers ahead.
        this.drawLines(this.buffers[this.totalScroll = 0], this.bufferGraphics[0]);
        this.totalScroll += this.bufferWidth;
        this.bufferX[0] = this.x;
        this.bufferX[1] = this.x + this.bufferWidth;
        this.drawLines(this.buffers[1], this.bufferGraphics[1]);
        // This evaluates to 0, so the first buffer always starts as the active one.
        this.activeBuffer = (this.totalScroll += this.bufferWidth) - this.totalScroll;
    }

    /**
     * Wraps a single line for setLines. n2 is used as its icon frame only when n5 is 0 or more.
     */
    public final void setText(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        final char[][] lines = { null };
        final int[] lineLengths = { 0 };
        int[] lineIcons = null;
        if (n5 >= 0) {
            lineIcons = new int[1];
            lineIcons[0] = n2;
        }
        lines[0] = array;
        lineLengths[0] = n;
        this.setLines(lines, lineLengths, lineIcons, n3, n4, n5);
    }

    private void drawLines(final Image image, final Graphics graphics) {
        graphics.setColor(this.backColor);
        final int width = image.getWidth();
        graphics.fillRect(0, 0, width, image.getHeight());
        // Skip the lines that have already scrolled past
        int n = -this.totalScroll;
        int i = 0;
        while (true) {
            final int span = this.lineSpan(i);
            if (span >= -n) {
                break;
            }
            n += span;
            ++i;
            if (i == this.lines.length) {
                i = 0;
            }
        }
        graphics.setColor(this.foreColor);
        // Drawing continues past the right edge, and the image clips the rest. The next buffer
        // redraws that line from its own offset.
        while (n < width) {
            if (this.iconIndex >= 0) {
                TextRenderer.drawFrame(graphics, n, this.offsetY, this.iconIndex, this.lineIcons[i]);
                n += TextRenderer.frameWidths[this.iconIndex] + this.iconGap;
            }
            TextRenderer.drawChars(graphics, this.fontId, this.lines[i], 0, this.lineLengths[i], n, this.offsetX);
            n += this.lineWidths[i] + this.textGap;
            ++i;
            if (i == this.lines.length) {
                i = 0;
            }
        }
    }

    /**
     * The horizontal space one line takes, including its gap and, when icons are on, its icon and
     * icon gap.
     */
    private int lineSpan(final int n) {
        int n2 = this.lineWidths[n] + this.textGap;
        if (this.iconIndex >= 0) {
            n2 = n2 + TextRenderer.frameWidths[this.iconIndex] + this.iconGap;
        }
        return n2;
    }

    public final void paint(final Graphics graphics, final int n) {
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        graphics.setClip(this.x, this.y, this.bufferWidth, this.bufferHeight);
        final int n2 = this.activeBuffer + 1;
        final int n3 = n2 % 2;
        graphics.drawImage(this.buffers[this.activeBuffer], this.bufferX[this.activeBuffer], this.y, 20);
        graphics.drawImage(this.buffers[n3], this.bufferX[n3], this.y, 20);
        final int[] bufferX = this.bufferX;
        final int n4 = this.activeBuffer;
        bufferX[n4] -= this.speed;
        final int[] bufferX2 = this.bufferX;
        final int n5 = n3;
        bufferX2[n5] -= this.speed;
        // Once a buffer leaves the view, move it behind the other one and redraw it
        if (this.bufferX[this.activeBuffer] <= this.x - this.bufferWidth) {
            this.bufferX[this.activeBuffer] += this.bufferWidth << 1;
            this.drawLines(this.buffers[this.activeBuffer], this.bufferGraphics[this.activeBuffer]);
            this.totalScroll += this.bufferWidth;
            this.activeBuffer = n3;
        }
        GameCanvas.instance.clipToBounds(graphics);
    }

    /**
     * Images are created here when the constructor was given a negative width, using the width n
     * passed in.
     */
    public final int arrange(final int n, final int n2, final int x, final int n3, final boolean active, final boolean mirror, final boolean b) {
        this.y = n3;
        this.active = active;
        this.mirror = mirror;
        this.x = x;
        if (this.buffers[0] == null) {
            this.buffers[0] = Image.createImage(this.bufferWidth = n, this.baseHeight);
            this.buffers[1] = Image.createImage(this.bufferWidth, this.baseHeight);
            this.bufferGraphics[0] = this.buffers[0].getGraphics();
            this.bufferGraphics[1] = this.buffers[1].getGraphics();
        }
        return this.bufferHeight;
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final int getHeight() {
        return this.bufferHeight;
    }

    public final void invalidate() {
    }

    public final void onFocusChanged(final boolean b) {
    }

    /**
     * With a listener bound, a stop request is recorded and the move is consumed only when the
     * ticker is active. Without a listener, navigation is handed to the canvas.
     */
    public final boolean handleMove(final boolean b, final boolean stopped) {
        if (this.listener != null) {
            if (stopped) {
                this.stopped = true;
                return false;
            }
            if (this.active) {
                this.stopped = false;
                return true;
            }
        }
        else {
            this.stopped = false;
            GameCanvas.instance.navigate(b, this.active);
        }
        return false;
    }

    public final boolean handleSelect(final boolean b, final boolean stopped) {
        if (this.listener != null) {
            if (stopped) {
                this.stopped = true;
                return false;
            }
            if (this.mirror) {
                this.stopped = false;
                return true;
            }
        }
        else {
            this.stopped = false;
            GameCanvas.instance.navigate(b, !this.mirror);
        }
        return false;
    }

    public final void reset() {
        if (this.listener != null) {
            this.listener.handleEvent(this.eventCode, null);
        }
    }

    public final boolean handlePointer(final int n, final int n2) {
        return false;
    }

    public final boolean handleKey(final int n) {
        return false;
    }

    public final void onAttach() {
    }
}
