package app.news;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

import app.layout.TextRenderer;
import app.ui.CellList;
import app.ui.GameCanvas;

/**
 * An entry cell for a form row: type 0 text (multi-tap on the keypad), 2 a date typed as
 * ddmmyyyy, 3 a time typed as hhmm, 4 digits. Masked entries show '*' for each character; an
 * empty unfocused field shows the first line of its hint.
 */
public class FieldEditor extends Cell {

    /**
     * Indexed by the digit; each key's last character is the digit itself, so cycling reaches it.
     */
    private static final String[] keyLetters = {" 0", ".,-?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    private static final int tapDelay = 1000;
    private static final int caretWidth = 3;
    private static Banner statusBar;
    private int type;
    private boolean masked;
    private char[] hintLine;
    /**
     * Starts at eight characters, enough for a date, and append doubles it when full.
     */
    private char[] entry = new char[8];
    private int count;
    private Date date;
    private int lastKey = -1;
    private long lastTapTime;
    private int tapIndex;
    private boolean blinkOn = true;
    public char[] text;

    public FieldEditor(int type, boolean masked, String hint) {
        this.type = type;
        this.masked = masked;
        int end = hint.indexOf('\n');
        // Only the hint's first line is kept; hint must not be null.
        this.hintLine = (end == -1 ? hint : hint.substring(0, end)).toCharArray();
        reset();
    }

    public static final void setStatusBar(Banner bar) {
        statusBar = bar;
    }

    public final void reset() {
        this.count = 0;
        this.date = null;
        this.lastKey = -1;
        // reset leaves entry's old characters in place; count alone marks how many are valid.
        this.text = new char[0];
    }

    /**
     * Fills a date field with the day, month and year of the date; its time of day is kept for
     * getDateValue.
     */
    public final void applyDate(Date value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        // count is cleared, so the date replaces whatever was typed.
        this.count = 0;
        // Two digits keep leading zeros, so day 5 becomes "05"; the year keeps its low four digits
        // only.
        appendNumber(calendar.get(Calendar.DAY_OF_MONTH), 2);
        appendNumber(calendar.get(Calendar.MONTH) + 1, 2);
        appendNumber(calendar.get(Calendar.YEAR), 4);
        this.date = value;
        updateText();
    }

    private void appendNumber(int value, int digits) {
        for (int i = digits - 1; i >= 0; --i) {
            int divisor = 1;
            for (int j = 0; j < i; ++j) {
                divisor *= 10;
            }
            append((char) ('0' + value / divisor % 10));
        }
    }

    /**
     * The typed date with the time of day of the last applied date; an incomplete or impossible
     * entry gives the last applied date (null when none was applied).
     */
    public final Date getDateValue() {
        if (this.count < 8) {
            return this.date;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // The time of day comes from the last applied date, or from the current time when none
            // was.
            calendar.setTime(this.date != null ? this.date : new Date());
            int day = Integer.parseInt(new String(this.entry, 0, 2));
            int month = Integer.parseInt(new String(this.entry, 2, 2));
            int year = Integer.parseInt(new String(this.entry, 4, 4));
            // Only day and month ranges are checked; the default lenient Calendar rolls a day past
            // the month's end into the next month.
            if (day < 1 || day > 31 || month < 1 || month > 12) {
                return this.date;
            }
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            return calendar.getTime();
        } catch (RuntimeException e) {
            return this.date;
        }
    }

    /**
     * A time field gives minutes of the day (hh, or hhmm with three or four digits); a digit
     * field its number; null when empty or for text.
     */
    public final Integer getValue() {
        if (this.count == 0 || (this.type != 3 && this.type != 4)) {
            return null;
        }
        // A digit entry beyond the int range makes parseInt throw NumberFormatException, which is
        // not caught here.
        int value = Integer.parseInt(new String(this.entry, 0, this.count));
        if (this.type == 3) {
            // One or two digits are whole hours: "9" gives 540; "930" gives 9 * 60 + 30 = 570,
            // "1245" gives 765.
            value = this.count <= 2 ? value * 60 : value / 100 * 60 + value % 100;
        }
        return new Integer(value);
    }

    private int maxLength() {
        switch (this.type) {
            case 2:
                return 8;
            case 3:
                return 4;
            default:
                // Text and digit fields are capped by the inherited maxBufferSize.
                return maxBufferSize;
        }
    }

    private void append(char c) {
        if (this.count == this.entry.length) {
            char[] old = this.entry;
            this.entry = new char[old.length * 2];
            System.arraycopy(old, 0, this.entry, 0, old.length);
        }
        this.entry[this.count++] = c;
    }

    private void updateText() {
        this.text = new char[this.count];
        System.arraycopy(this.entry, 0, this.text, 0, this.count);
    }

    /**
     * Digit keys type into the field (for text they cycle through the key's letters while pressed
     * again within a second); -8 (clear) and 8 delete the last character.
     */
    public boolean handleKey(int keyCode) {
        long now = System.currentTimeMillis();
        // Resetting lastKey makes the next digit tap start a new character.
        if (keyCode == -8 || keyCode == 8) {
            if (this.count > 0) {
                --this.count;
                updateText();
            }
            this.lastKey = -1;
            return true;
        }
        if (keyCode >= '0' && keyCode <= '9') {
            if (this.type == 0) {
                String letters = keyLetters[keyCode - '0'];
                // The same key again within tapDelay (1000 ms) replaces the last character: "abc2"
                // gives a, b, c, 2, then a again.
                if (keyCode == this.lastKey && now - this.lastTapTime < tapDelay && this.count > 0) {
                    this.tapIndex = (this.tapIndex + 1) % letters.length();
                    this.entry[this.count - 1] = letters.charAt(this.tapIndex);
                } else if (this.count < maxLength()) {
                    this.tapIndex = 0;
                    append(letters.charAt(0));
                }
                this.lastKey = keyCode;
                this.lastTapTime = now;
            } else if (this.count < maxLength()) {
                // Non-text fields store the key code itself, the ASCII digit.
                append((char) keyCode);
            }
            updateText();
            return true;
        }
        // A keyboard that sends characters types them into a text field directly.
        if (this.type == 0 && keyCode >= 32 && keyCode < 127 && keyCode != '*' && keyCode != '#' && this.count < maxLength()) {
            append((char) keyCode);
            this.lastKey = -1;
            updateText();
            return true;
        }
        return false;
    }

    private char[] buildDisplay() {
        int separators = 0;
        if (this.type == 2) {
            // A date gets '/' after two and four digits, so eight digits show as ten characters; a
            // time gets ':' after two, "1245" showing "12:45".
            separators = this.count > 4 ? 2 : this.count > 2 ? 1 : 0;
        } else if (this.type == 3) {
            separators = this.count > 2 ? 1 : 0;
        }
        char[] shown = new char[this.count + separators];
        int j = 0;
        for (int i = 0; i < this.count; ++i) {
            if (i > 0 && ((this.type == 2 && (i == 2 || i == 4)) || (this.type == 3 && i == 2))) {
                shown[j++] = this.type == 2 ? '/' : ':';
            }
            // Masking hides the typed characters but keeps the separators.
            shown[j++] = this.masked ? '*' : this.entry[i];
        }
        return shown;
    }

    /**
     * x is the cell's right edge. A long entry is shifted left so its end and the caret stay
     * visible.
     */
    public void paint(Graphics g, int x, int y, int width, boolean highlight, boolean enabled) {
        int font = CellList.fontId;
        int lineHeight = TextRenderer.getLineHeight(font);
        int left = x - width + leftMargin;
        // The clip keeps drawing within one line of the cell.
        g.setClip(left, y, width - 1, lineHeight);
        if (this.count == 0) {
            if (!highlight) {
                TextRenderer.drawChars(g, font, this.hintLine, 0, this.hintLine.length, left, y);
            }
        } else {
            char[] shown = buildDisplay();
            int textWidth = TextRenderer.getCharsWidth(font, shown, 0, shown.length);
            // room leaves space for the margin, the caret and two pixels; overflow moves the text
            // left so its start is clipped instead of its end.
            int room = width - leftMargin - caretWidth - 2;
            if (textWidth > room) {
                left -= textWidth - room;
            }
            TextRenderer.drawChars(g, font, shown, 0, shown.length, left, y);
            // After this, left is the text's right edge, where the caret is drawn; an empty field
            // draws it at the start.
            left += textWidth;
        }
        if (highlight) {
            if (this.blinkOn) {
                g.drawLine(left + 1, y + 1, left + 1, y + lineHeight - 2);
            }
            // The caret toggles on every highlighted paint, so it blinks at the repaint rate.
            this.blinkOn = !this.blinkOn;
        }
        // Restores the full canvas clip for whatever is drawn next.
        GameCanvas.instance.clipToBounds(g);
    }
}
