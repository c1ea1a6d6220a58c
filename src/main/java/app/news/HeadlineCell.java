/*
 * Headline row for a CellList. Each cell holds text in a fixed char buffer, an optional timestamp
 * prefix, an optional decoded image or frame icon, and parallel key, flag and value arrays read
 * from a TaggedRecord. configure must run before any cell is built, because the constructor sizes
 * those arrays from capacity and readFrom uses the calendar that configure creates. handleInput
 * loads a record through readFrom, then updateLayout computes the padding, wrapping and height
 * that paint uses. paint flashes a newly updated row and highlights the focused one. When the
 * focused line is too wide, paint hands it to the shared ScrollingTicker.
 */
package app.news;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.layout.TextRenderer;
import app.ui.Cell;
import app.ui.CellList;
import codec.ByteReader;
import codec.CacheEntry;
import codec.RecordBuffer;
import codec.TaggedRecord;

public class HeadlineCell implements Cell {

    /**
     * Only the constructor reads this, so a change affects cells built afterwards; setText and
     * readFrom copy text into the buffer it sizes.
     */
    public static int bufferSize = 200;
    public static int activeColor, plainColor, textColor, highlightColor = 0xFFE508;
    public static int whiteColor = 0xFFFFFF;
    public static boolean dirty;
    public static boolean attachmentList;
    public static int frameSet;
    public static int flashTick = 4;
    public static int gap = 10;
    /**
     * Length of keys, flags and values, fixed for each cell when it is constructed.
     */
    public static int capacity;
    private static Calendar calendar;
    private static int maxWidth, minHeight;
    private static boolean stamped;
    private static ScrollingTicker painter;
    private static int fontId, basePad;
    public static boolean showLeadingPad = false;
    public char[] timestamp;
    public char[] buffer;
    public int fieldId;
    public int itemIndex;
    public int textLength;
    public boolean exactMatch;
    public int[] keys;
    public int[] flags;
    public int[] values;
    public boolean ready;
    /**
     * Flash counter: handleInput sets it to flashTick + 1, and each paint with a non-negative
     * background lowers it toward 0.
     */
    private int countdown;
    private int height;
    private int contentPad;
    private char[][] wrapped = null;
    public Image image;
    public int frame;
    /**
     * Set when the ticker must be re-arranged and given the text again before it next paints.
     */
    private volatile boolean needsRedraw;

    public static final void configure(ScrollingTicker painter, int frameNo,
            int fontId, int maxWidth, boolean stamped, int gap, int capacity) {

        frameSet = frameNo;
        HeadlineCell.maxWidth = maxWidth;
        HeadlineCell.fontId = fontId;
        HeadlineCell.painter = painter;
        int textH = TextRenderer.getLineHeight(HeadlineCell.fontId);
        int frameh = 0;
        // basePad changes only when a frame set is given; with a negative frameNo it keeps its
        // previous value and frameh stays 0. minHeight is then the larger of line and frame
        // height, so 12 and 16 give 16.
        if (frameNo >= 0) {
            basePad = TextRenderer.frameWidths[frameNo] + 2;
            frameh = TextRenderer.frameHeights[frameNo];
        }
        minHeight = textH > frameh ? textH : frameh;
        if (null != painter) {
            // The ticker starts one pixel past the padding, so its width is maxWidth minus basePad
            // + 1.
            int xoffset = basePad + 1;
            painter.arrange(
                    maxWidth - xoffset, textH, xoffset, 0, false, false, true);
        }
        calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // stamped is only ever switched on here; a later call with false leaves an earlier true in
        // place.
        if (stamped) {
            HeadlineCell.stamped = true;
        }
        HeadlineCell.capacity = capacity;
        HeadlineCell.gap = gap;
    }

    public HeadlineCell() {
        buffer = new char[bufferSize];
        keys = new int[capacity];
        flags = new int[capacity];
        values = new int[capacity];
    }

    /**
     * A negative background colour paints only when redraw is set and draws no background.
     * Otherwise the background depends on countdown, which handleInput sets to flashTick + 1
     * and each paint lowers, so the first paint after new input gets the active colour.
     */
    public final void paint(Graphics g,
            int yoff, int w, boolean redraw, int background,
            int scrollPos, boolean focused, boolean pinned) {

        int h = height;
        int xoff = 0;
        if (background >= 0) {
            // With flashTick 4, handleInput leaves countdown at 5. The first paint lowers it to 4
            // and fills with activeColor. Paints at 3 and 2 return early unless the row is focused
            // or redraw is set. The paint at 1 fills with the background to clear the flash, and
            // countdown then stays at 0.
            if (0 != countdown) {
                --countdown;
            }
            if (countdown == flashTick) {
                g.setColor(activeColor);
                g.fillRect(xoff, yoff, w, h);
                g.setColor(whiteColor);
            } else if (focused) {
                g.setColor(highlightColor);
                g.fillRect(xoff, yoff, w, h);
                g.setColor(plainColor);
            } else if (countdown != 1 && !redraw) {
                return;
            } else {
                g.setColor(background);
                g.fillRect(xoff, yoff, w, h);
                g.setColor(textColor);
            }
        } else if (!redraw) {
            return;
        }
        // One pixel of left margin before the icon or text.
        xoff++;
        if (null != image) {
            g.drawImage(image, xoff, yoff, Graphics.LEFT | Graphics.TOP);
        } else if (frame != -1 && frameSet >= 0) {
            int frameHeight = TextRenderer.frameHeights[frameSet];
            // The frame is centred vertically: with a row height of 20 and a frame height of 12 it
            // is drawn at yoff + 4.
            TextRenderer.drawFrame(
                    g, xoff, yoff + h / 2 - frameHeight / 2, frameSet, frame);
        }
        if ((null != image) || (frame != -1 && frameSet >= 0)
                || showLeadingPad) {
            xoff += contentPad;
        }
        final int textWidth =
                TextRenderer.getCharsWidth(fontId, buffer, 0, textLength);
        // Rows with no ticker, or with an image, draw statically, stacking wrapped lines one line
        // height apart.
        if (null == painter || null != image) {
            if (null == wrapped) {
                TextRenderer.drawChars(
                        g, fontId, buffer, 0, textLength, xoff, yoff);
            } else {
                for (int i = 0; i < wrapped.length; ++i) {
                    TextRenderer.drawChars(
                            g, fontId, wrapped[i], 0, wrapped[i].length, xoff, yoff);
                    yoff += TextRenderer.getLineHeight(fontId);
                }
            }
        } else if (null != painter && focused && textWidth > w - xoff) {
            if (needsRedraw) {
                painter.arrange(
                        w - xoff, h - 1, xoff, yoff, false, false, true);
                painter.setText(buffer,
                        textLength, 0, highlightColor, plainColor, -1);
                needsRedraw = false;
            }
            painter.paint(g, 0);
        } else {
            needsRedraw = true;
            TextRenderer.drawChars(
                    g, fontId, buffer, 0, textLength, xoff, yoff);
        }
    }

    public final void detach() {
        // Resets the row so the cell can take another index; image and frame are left unchanged.
        textLength = 0;
        ready = false;
        height = 0;

        // values is not cleared; only keys and flags are reset, which is what keyForFlag and
        // indexOfFlag read.
        for (int i = capacity; --i >= 0; ) {
            keys[i] = 0;
            flags[i] = 0;
        }
        exactMatch = false;
    }

    public final boolean handleCellKey(int keyCode) {
        return false;
    }

    public final void activate() {
    }

    public final int getCellHeight() {
        return height;
    }

    public final int moveLeft(int moveCount) {
        return 0;
    }

    public final int moveRight(int moveCount) {
        return 0;
    }

    public final void attach(
            CellList cellList) {
    }

    public final boolean accepts(int index) {
        // Matches the index stored by handleInput.
        return itemIndex == index;
    }

    public final void setText(String s) {
        textLength = s.length();
        s.getChars(0, textLength, buffer, 0);

        // Plain text clears any image or frame icon, and updateLayout recomputes wrapping and
        // height for the new length.
        ready = false;
        image = null;
        frame = -1;
        needsRedraw = true;
        updateLayout();
    }


    public final boolean readFrom(TaggedRecord tr) {
        // fieldId and the timestamp are both updated before the text-key check, so they change
        // even for a record that is rejected.
        this.fieldId = tr.getIntByKey((short) 211);
        int ptr = tr.indexOfKey(1, (short) 225, 0);
        int destPos = 0;

        Date date = (Date) tr.getValue(3, 201, null);
        // A record without a date is stamped with the current time.
        if (null == date) {
            date = new Date();
        }

        calendar.setTime(date);
        if (null == timestamp) {
            timestamp = new char[15];
        }
        // time at 0 and date at 6, each followed by a space
        RecordBuffer.formatTime(calendar, timestamp, 0);
        timestamp[5] = ' ';
        RecordBuffer.formatDate(calendar, timestamp, 6);
        timestamp[14] = ' ';

        if (ptr == -1) {
            return false;
        }
        if (stamped) {
            // With stamping on, the 15-character timestamp fills the start of buffer and the text
            // follows it; if copyChars yields 20, textLength becomes 35.
            System.arraycopy(timestamp, 0, buffer, 0, timestamp.length);
            destPos += timestamp.length;
        }
        textLength = tr.copyChars(buffer, ptr, destPos);
        textLength += destPos;
        return true;
    }

    public final boolean handleInput(int index,
            TaggedRecord tr, int[] dummy) {

        // Set before readFrom, so the flash is primed even when the record is rejected.
        countdown = flashTick + 1;
        if (!readFrom(tr)) {
            return false;
        }
        itemIndex = index;
        // A nonzero key 226 marks the row ready and shows frame 0; otherwise no frame is drawn.
        ready = 0 != tr.getIntByKey((short) 226);
        if (ready) {
            frame = 0;
        } else {
            frame = -1;
        }

        int idx = 0;
        CacheEntry key = new CacheEntry();
        CacheEntry value = new CacheEntry();
        // Keys and values are read in pairs into parallel arrays; pairs past the arrays' length
        // are not read, so the arrays never overflow.
        while (idx < keys.length && null != tr.getValue(0, 221, key)) {
            tr.getValue(0, 8, value);
            keys[idx] = key.index;
            values[idx] = value.index;
            ++idx;
        }
        idx = 0;
        key.clear();

        while (idx < flags.length && null != tr.getValue(0, 236, key)) {
            final int flag = key.index;
            // Flag 2 is stored as 0, the value detach uses for an empty slot. Any other flag
            // switches the frame to 1 unless exactMatch is set; in this class only detach writes
            // exactMatch. Slots past the last entry read keep earlier values unless detach cleared
            // them.
            if (flag == 2) {
                flags[idx] = 0;
                ++idx;
            } else {
                if (!exactMatch) {
                    frame = 1;
                }
                flags[idx] = flag;
                ++idx;
            }
        }

        image = null;
        ByteReader stream = (ByteReader) tr.getValue(2, 6, null);
        if (null != stream) {
            try {
                image = Image.createImage(
                        stream.source, stream.cursor, stream.getLimit());
            } catch (Exception e) {
            }
        }
        updateLayout();
        // Only imageless rows can reach the ticker branch in paint, so only they need the ticker
        // prepared.
        needsRedraw = (image == null);
        return true;
    }

    public final int keyForFlag(int flag) {
        int val = 0;
        // Scanning from the top index down and overwriting makes the lowest matching index win,
        // with 0 meaning no match. indexOfFlag instead returns the highest match, or -1. Flag 0
        // also matches cleared slots.
        for (int i = capacity; --i >= 0; ) {
            if (flags[i] == flag) {
                val = keys[i];
            }
        }
        return val;
    }

    public final int indexOfFlag(int flag) {
        for (int i = capacity; --i >= 0; ) {
            if (flags[i] == flag) {
                return i;
            }
        }
        return -1;
    }

    private void updateLayout() {
        contentPad = basePad;
        if (null != image) {
            contentPad = image.getWidth() + 2;
        }

        // With a line height of 12, text that wraps to 3 lines gives a height of 36, and a
        // 40-pixel-high image raises it to 40. Without an image, a single line is lifted to
        // minHeight.
        height = TextRenderer.getLineHeight(fontId);
        if (null == painter || null != image) {
            // Wrapping is computed only for rows drawn statically, at maxWidth less the padding; a
            // single line is kept as null so paint draws straight from buffer.
            wrapped = TextRenderer.wrapChars(
                    buffer, textLength, fontId, maxWidth - contentPad);
            if (wrapped.length == 1) {
                wrapped = null;
            } else {
                height *= wrapped.length;
            }
        }
        if (null != image) {
            int imageHeight = image.getHeight();
            height = height > imageHeight ? height : imageHeight;
        } else if (height < minHeight) {
            height = minHeight;
        }
    }

    public final void saveState() {
        // saveState and store each write a group of fields to RecordBuffer, closed by the same (3,
        // 1) write; saveState clears the shared dirty flag and store sets it.
        RecordBuffer.write(4, (short) 211, new Integer(fieldId));
        RecordBuffer.write(4, (short) 223, new Integer(itemIndex));
        RecordBuffer.write(3, (short) 1);
        dirty = false;
    }

    public final static void store(Integer index, char[] text) {
        RecordBuffer.write(9, (short) 11, new Integer(1));
        RecordBuffer.write(4, (short) 211, index);
        RecordBuffer.write(1, (short) 10, text);
        RecordBuffer.write(3, (short) 1);
        dirty = true;
    }

    public final String toString() {
        // Includes the timestamp prefix when stamping is on.
        return new String(buffer, 0, textLength);
    }
}
