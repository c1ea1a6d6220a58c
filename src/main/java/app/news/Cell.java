/*
 * Holds one table cell's value and draws it leftward from an x that marks the cell's right edge.
 * The value is text in a char buffer, an integer shown as a number or as a renderer frame, or a
 * packed number kept in a CompactNumber. applySpec picks the form from a Glyph and must run before
 * readFrom. readFrom loads data from a ByteReader only when the incoming state is newer, then
 * notifies a linked next cell and the owning CellList. Painting is split in two: paintBackground
 * counts down ticks, flashes a changed cell and decides whether anything is drawn, then paint
 * draws the content; margins, padding, palette, tick lengths and font are static and shared by
 * every cell.
 */
package app.news;

import base.Glyph;
import codec.ByteReader;
import codec.CompactNumber;
import app.layout.TextRenderer;
import app.ui.CellList;
import app.ui.GameCanvas;
import javax.microedition.lcdui.Graphics;

public class Cell {
    /**
     * Countdown lengths set in the static block: defaultTicks after setChars, changedTicks after a
     * read with a newer state or through copyStyleFrom, emptyTicks after a state-0 read.
     */
    public static int defaultTicks;
    protected static int changedTicks;
    protected static int emptyTicks;
    /**
     * Taken from the font's frame height in setFont, not from any text width; Table.load uses it
     * as the minimum row height for kind-8 cells.
     */
    public static int cellWidth;
    private static int fontIndex;
    public static int backgroundColor = 0;
    public static int[] palette = new int[3];
    public static boolean wrapEnabled = false;
    public static int leftMargin = 1;
    public static int rightMargin = 1;
    public static int padding = 2;
    /**
     * paintBackground flashes when ticks reaches this value, so a countdown must start above it to
     * flash.
     */
    protected static int blinkTicks = 40;
    /**
     * Caps how many chars readFrom stores, and is the size of buffers created for kind-1 cells.
     */
    public static int maxBufferSize = 80;

    /**
     * Buffer recorded at the end of applySpec, which clear restores after setChars replaced chars.
     */
    private char[] defaultChars;
    protected int activeState;
    protected int align;
    public char[] chars;
    public int length;
    public CellList listener;
    public Cell next;
    public CompactNumber wrapped;
    /**
     * Kept only when the text spans two or more lines; null means chars are drawn directly.
     */
    public char[][] wrappedLines;
    public int ticks;
    public int value;

    protected boolean frameMode;

    public static final void setFont(int fontIndex) {
        Cell.fontIndex = fontIndex;
        cellWidth = TextRenderer.frameHeights[fontIndex];
    }

    /**
     * Returns the height the text needs; margins come off the width first, so width 50 with
     * margins 1 and 1 wraps at 48.
     */
    public final int layoutText(char[] text, int align, int width) {
        setChars(text, align);
        int effectiveWidth = width - (leftMargin + rightMargin);
        return wrapText(text, text.length, effectiveWidth);
    }

    /**
     * Returns one line height for a single line, else line height times line count, e.g. 3 lines
     * of height 10 give 30.
     */
    private int wrapText(char[] text, int length, int wrapWidth) {
        int lineHeight = TextRenderer.getLineHeight(CellList.fontId);
        wrappedLines = TextRenderer.wrapChars(text, length, CellList.fontId, wrapWidth);
        // A single line is dropped so paint and preferredWidth take the unwrapped path.
        if (wrappedLines.length == 1) {
            wrappedLines = null;
        } else {
            lineHeight *= wrappedLines.length;
        }
        return lineHeight;
    }

    public final void setChars(char[] chars, int align) {
        this.chars = chars;
        this.length = chars.length;
        this.wrappedLines = null;
        // With defaultTicks 2 the next paintBackground lowers ticks to 1, which forces one repaint
        // of the new text.
        this.ticks = defaultTicks;
        this.align = align;
    }

    public void activate() {
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public final void clear() {
        // Packed cells keep their CompactNumber buffer and only empty it; other cells drop any
        // buffer set by setChars.
        if (this.wrapped != null) {
            this.wrapped.length = 0;
        } else {
            this.length = 0;
            this.chars = this.defaultChars;
        }
        this.wrappedLines = null;
    }

    public final void applySpec(Glyph spec) {
        // Links and modes from a previous spec are reset before the new kind is applied.
        this.frameMode = false;
        this.wrapped = null;
        this.listener = null;
        this.next = null;
        switch (spec.kind) {
            case 1:
                // An existing buffer is reused only when it can hold maxBufferSize chars.
                if (this.chars == null || this.chars.length < maxBufferSize) {
                    this.chars = new char[maxBufferSize];
                }
                this.align = spec.align;
                break;
            case 4:
                this.frameMode = true;
                this.chars = null;
                break;
            // Kind 8 falls through into kind 10: neither keeps a buffer, kind 8 draws value as a
            // frame and kind 10 as a number.
            case 8:
                this.frameMode = true;
            case 10:
                this.chars = null;
                break;
            // A single fixed character taken from spec.value; the buffer is created once and
            // reused.
            case 9:
                if (this.chars == null) {
                    this.chars = new char[2];
                }
                this.length = 1;
                this.chars[0] = (char) spec.value;
                break;
            default:
                // Any other kind is a packed number; spec.value picks the CompactNumber settings
                // and is kept as length, which readFrom passes on as a nonzero flag.
                if (spec.value == 0) {
                    this.wrapped = new CompactNumber(28, false);
                } else {
                    this.wrapped = new CompactNumber(26, true);
                }
                this.chars = this.wrapped.buffer;
                this.length = spec.value;
                break;
        }
        this.defaultChars = this.chars;
    }

    public final int readFrom(ByteReader reader, int length, int state) {
        int wrappedHeight = 0;
        // Data is taken when the state is newer than the last one accepted, or always for state 0;
        // otherwise the bytes are skipped so the reader stays aligned for the next cell.
        if (this.activeState < state || state == 0) {
            // A changed value starts the longer countdown so the flash in paintBackground fires;
            // state 0 uses the short one and shows no flash.
            this.ticks = state == 0 ? emptyTicks : changedTicks;
            this.activeState = state;
            if (this.wrapped == null) {
                if (this.chars == null) {
                    this.value = reader.readInt();
                } else {
                    char[] chars = this.chars;
                    int count = length;
                    // The count is the smallest of length, maxBufferSize and the buffer size;
                    // length 100 into an 80-char buffer reads 80 and skips 20.
                    if (count > maxBufferSize) {
                        count = maxBufferSize;
                    }
                    if (count > chars.length) {
                        count = chars.length;
                    }
                    reader.readChars(chars, count, 0);
                    if (length > count) {
                        reader.skip(length - count);
                    }
                    length = count;
                    if (wrapEnabled) {
                        // Wrapping at width 1000 gives the height returned to the caller, which
                        // Table.handleInput uses to grow the row; without wrapping 0 is returned.
                        wrappedHeight = wrapText(chars, length, 1000);
                    } else {
                        this.wrappedLines = null;
                    }
                    this.length = length;
                }
            } else {
                this.wrapped.readPacked(reader, length, this.length != 0);
            }
            // A linked cell restarts its flash and takes its align from this one, then the owning
            // list is told of the change.
            if (this.next != null) {
                this.next.copyStyleFrom(this);
            }
            if (this.listener != null) {
                this.listener.setUserData(this);
            }
        } else {
            reader.skip(length);
        }
        return wrappedHeight;
    }

    public final boolean paintBackground(Graphics g, int x, int y, int width, int height, boolean highlight, boolean enabled) {
        if (this.ticks != 0) {
            this.ticks--;
        }
        // x is the right edge, so the fill starts width pixels to its left.
        int left = x - width;
        // With changedTicks 41 the first paint after a change drops ticks to 40 and fills with a
        // palette colour, index 1 for text or the CompactNumber kind; true is returned with
        // backgroundColor set for the content.
        if (this.ticks == blinkTicks) {
            if (this.chars != null) {
                if (this.wrapped == null) {
                    g.setColor(palette[1]);
                } else {
                    g.setColor(palette[this.wrapped.kind]);
                }
                g.fillRect(left, y, width, height);
                g.setColor(backgroundColor);
                return true;
            }
            // Cells without a buffer do not flash; they are filled normally on this tick instead.
            enabled = true;
        }
        // Fills with the colour the caller set and selects the text colour; ticks 1 gives one last
        // repaint as the countdown ends. false means nothing needs drawing.
        if (enabled || highlight || this.ticks == 1) {
            g.fillRect(left, y, width, height);
            if (highlight) {
                g.setColor(Table.highlightTextColor);
            } else {
                g.setColor(Table.plainTextColor);
            }
            return true;
        }
        return false;
    }

    public void paint(Graphics g, int x, int y, int width, boolean highlight, boolean enabled) {
        if (this.frameMode) {
            TextRenderer.drawFrame(g, x - width, y, fontIndex, this.value);
            return;
        }
        char[] buff = null;
        int offset = 0;
        int textLength = 0;
        if (this.wrapped == null) {
            textLength = this.length;
            buff = this.chars;
            if (buff == null) {
                // Integer cells are formatted anew on each paint.
                buff = Integer.toString(this.value).toCharArray();
                textLength = buff.length;
            }
        } else {
            buff = this.wrapped.buffer;
            textLength = this.wrapped.length;
            offset = this.wrapped.offset;
        }
        // Enabled text wider than the column is switched to align 2, drawn from the left edge and
        // clipped.
        boolean tooWide = enabled && preferredWidth(CellList.fontId) > width;
        if (this.wrappedLines != null) {
            // Wrapped text ignores tooWide and is drawn line by line downward from y.
            for (int i = 0; i < this.wrappedLines.length; i++) {
                drawText(g, this.wrappedLines[i], 0, this.wrappedLines[i].length, x, y, width, this.align);
                y += TextRenderer.getLineHeight(CellList.fontId);
            }
            return;
        }
        int align = this.align;
        if (tooWide) {
            align = 2;
        }
        drawText(g, buff, offset, textLength, x, y, width, align);
    }

    private void drawText(Graphics g, char[] buff, int offset, int length, int x, int y, int width, int align) {
        int dstX;
        // align 1 and 2 start at the left edge plus leftMargin; align 2 also clips to the column
        // and one line, and the clip is reset after drawing.
        if (align >= 1) {
            dstX = (x + leftMargin) - width;
            if (align == 2) {
                g.setClip(dstX, y, width - 1, TextRenderer.getLineHeight(CellList.fontId));
            }
        } else {
            int textWidth = TextRenderer.getCharsWidth(CellList.fontId, buff, offset, length);
            // Centred: x 100, width 40 and text width 20 give 100 - 20 - 10 = 70, less leftMargin
            // 1 = 69; other values below 1 right-align against x.
            if (align == -1) {
                dstX = (x - (width >> 1)) - (textWidth >> 1);
            } else {
                dstX = x - textWidth;
            }
            dstX -= leftMargin;
        }
        TextRenderer.drawChars(g, CellList.fontId, buff, offset, length, dstX, y);
        if (align == 2) {
            GameCanvas.instance.clipToBounds(g);
        }
    }

    /**
     * Both margins, the text and padding; integer and frame cells use only leftMargin plus the
     * frame width of the font chosen in setFont.
     */
    public final int preferredWidth(int font) {
        int result = leftMargin + rightMargin;
        if (this.wrapped != null) {
            return result + TextRenderer.getCharsWidth(font, this.wrapped.buffer, this.wrapped.offset, this.wrapped.length) + padding;
        } else if (this.chars == null) {
            return leftMargin + TextRenderer.frameWidths[fontIndex];
        } else {
            if (!wrapEnabled) {
                result += TextRenderer.getCharsWidth(font, this.chars, 0, this.length) + padding;
            } else if (this.wrappedLines == null || this.wrappedLines.length <= 1) {
                result += TextRenderer.getCharsWidth(font, this.chars, 0, this.length) + padding;
            } else {
                for (int i = this.wrappedLines.length - 1; i >= 0; i--) {
                    int wrappedLineWidth = TextRenderer.getCharsWidth(CellList.fontId, this.wrappedLines[i], 0, this.wrappedLines[i].length);
                    if (result < wrappedLineWidth) {
                        result = wrappedLineWidth;
                    }
                }
                result += padding;
            }
            return result;
        }
    }

    public final void copyStyleFrom(Cell source) {
        // Restarts the flash countdown here; align comes from the source's CompactNumber kind, or
        // else from its value.
        this.ticks = changedTicks;
        if (source.wrapped != null) {
            this.align = source.wrapped.kind;
        } else {
            this.align = source.value;
        }
    }

    static {
        defaultTicks = 2;
        // One above blinkTicks, so the first paint after a change flashes.
        changedTicks = 41;
        emptyTicks = 2;
    }

    public final String toString() {
        if (this.wrapped == null) {
            if (this.chars != null) {
                return new String(this.chars, 0, this.length);
            }
            return String.valueOf(this.value);
        }
        return this.wrapped.toString();
    }
}
