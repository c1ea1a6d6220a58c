/*
 * Keypad number entry cell. Digits go into the inherited chars array, which grows by one slot when
 * full. After each digit the display text is rebuilt with the sign character and a decimal point
 * placed decimals digits from the end. enteredValue is recomputed from the whole digit string, and
 * a value above maxValue clears the field. handleKey maps keypad keys to digits and ignores
 * leading zeros, while setText and setValue append characters directly.
 */
package app.news;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.layout.TextRenderer;
import app.ui.CellList;

public class NumberField extends Cell {

    public static short ALIGN_CENTER = 0, ALIGN_RIGHT = 1, ALIGN_LEFT = -1;
    private static char invalidChar = 'X';
    private static char caretWidth = 4;
    private char signChar;
    private int decimals;
    public int digitCount = 0;
    public char[] text = null;
    private boolean blinkOn = true;
    public boolean showCaret = true;
    private boolean started = false;
    /**
     * Checked after every digit: the default 100000 lets "100000" stand but clears the field on
     * "100001".
     */
    public int maxValue = 100000;
    public short alignment = ALIGN_LEFT;
    public int enteredValue;

    public NumberField(int precision, char sign) {
        setFormat(precision, sign);
    }

    public final void setFormat(int decimals, char sign) {
        this.decimals = decimals;
        signChar = sign;
        reset();
    }

    public final void setValue(int value) {
        setText(Integer.toString(value));
    }

    public final void setText(String s) {
        reset();
        // Characters bypass handleKey's leading-zero rule and started stays false, so the next
        // non-zero key replaces this content.
        char[] input = s.toCharArray();
        for (int i = 0; i < input.length; ++i) {
            appendChar(input[i]);
        }
    }

    public final void setMaxValue(int value) {
        maxValue = value;
    }

    public final void reset() {
        digitCount = 0;
        // chars is allocated once with decimals + 1 slots; a later setFormat keeps the existing
        // array, and appendChar grows it as needed.
        if (null == chars) {
            chars = new char[decimals + 1];
        }
        enteredValue = 0;
        text = buildText(true);
        started = false;
    }

    private void appendChar(char c) {
        if (digitCount == chars.length) {
            char[] old = chars;
            chars = new char[old.length + 1];
            System.arraycopy(old, 0, chars, 0, old.length);
        }
        chars[digitCount] = c;
        ++digitCount;
        text = buildText(true);
        // The decimal point is ignored here: with decimals 2, digits "125" display as 1.25 but
        // give enteredValue 125, built as 5 + 2*10 + 1*100.
        enteredValue = Character.digit(
                chars[digitCount - 1], 10);
        int base = 10;
        for (int i = digitCount - 1; --i >= 0; ) {
            enteredValue += Character.digit(
                    chars[i], 10) * base;
            base *= 10;
        }
        // reset also clears started, so the next non-zero key begins a new number.
        if (enteredValue > maxValue) {
            reset();
        }
        // next and listener are notified even when the value was just reset.
        if (null != next) {
            next.copyStyleFrom(this);
        }
        if (null != listener) {
            listener.setUserData(this);
        }
    }

    public final char[] buildText(boolean includeSign) {
        int destPos = 0;
        char[] buf;

        int pointSlot = 0;
        if (decimals > 0) {
            pointSlot = 1;
        }

        // With decimals 2 and sign '$', digits "125" give "$1.25", "5" gives "$0.05" and no digits
        // give "$0.00". With decimals 0 there is no point, so "7" gives "$7" and an empty field
        // gives "$0".
        if (digitCount > decimals) {
            if (includeSign) {
                buf = new char[digitCount + 1 + pointSlot];
                buf[destPos] = signChar;
                ++destPos;
            } else {
                buf = new char[digitCount + pointSlot];
            }
            for (int i = 0; i < digitCount - decimals; ++i) {
                buf[destPos++] = chars[i];
            }

            if (decimals > 0) {
                buf[destPos++] = '.';
                for (int i = digitCount - decimals;
                        i < digitCount; ++i) {
                    buf[destPos++] = chars[i];
                }
            }
        } else {
            if (includeSign) {
                buf = new char[decimals + 2 + pointSlot];
                buf[destPos++] = signChar;
            } else {
                buf = new char[decimals + 1 + pointSlot];
            }
            buf[destPos++] = '0';

            if (decimals > 0) {
                buf[destPos++] = '.';
                for (int i = 0; i < (decimals - digitCount); ++i) {
                    buf[destPos++] = '0';
                }
            }
            for (int i = 0; i < digitCount; ++i) {
                buf[destPos++] = chars[i];
            }
        }
        return buf;
    }

    private char digit(int keyCode) {
        char c;
        switch (keyCode) {
        case Canvas.KEY_NUM0:
            c = '0';
            break;
        case Canvas.KEY_NUM1:
            c = '1';
            break;
        case Canvas.KEY_NUM2:
            c = '2';
            break;
        case Canvas.KEY_NUM3:
            c = '3';
            break;
        case Canvas.KEY_NUM4:
            c = '4';
            break;
        case Canvas.KEY_NUM5:
            c = '5';
            break;
        case Canvas.KEY_NUM6:
            c = '6';
            break;
        case Canvas.KEY_NUM7:
            c = '7';
            break;
        case Canvas.KEY_NUM8:
            c = '8';
            break;
        case Canvas.KEY_NUM9:
            c = '9';
            break;
        // Any other key maps to invalidChar, which handleKey reports as not handled.
        default:
            c = invalidChar;
            break;
        }
        return c;
    }

    /**
     * ALIGN_RIGHT treats x as the right edge, leaving caret room after the text. The other modes
     * measure the text so the caret sits just after it. The caret blinks by toggling on each
     * highlighted paint.
     */
    public final void paint(Graphics g, int x, int y, int w, boolean highlight, boolean enabled) {

        int textX, cursorX;
        int anchor;
        // x is the right edge of a w-wide box in every mode. With x 200 and w 100, left-aligned
        // text starts at 102 and centred text at 150, and right-aligned text ends at 196, leaving
        // room for the caret.
        if (alignment == ALIGN_RIGHT) {
            textX = x - caretWidth;
            cursorX = textX - 1;
            anchor = Graphics.RIGHT | Graphics.TOP;
        } else if (alignment == ALIGN_LEFT) {
            textX = cursorX = x - w + 2;
            cursorX += TextRenderer.getCharsWidth(
                    CellList.fontId, text, 0, text.length);
            anchor = Graphics.LEFT | Graphics.TOP;
        } else {
            textX = cursorX = x - w / 2;
            cursorX += TextRenderer.getCharsWidth(
                    CellList.fontId, text, 0, text.length) / 2;
            anchor = Graphics.HCENTER | Graphics.TOP;
        }
        textX += TextRenderer.getAlignOffset(CellList.fontId, text, 0, text.length, anchor);
        TextRenderer.drawChars(
                g, CellList.fontId, text, 0, text.length, textX, y);

        if (highlight) {
            int h = TextRenderer.getLineHeight(CellList.fontId) - 2;
            if (blinkOn && showCaret) {
                // The caret is an I-beam: a vertical stroke at its centre with bars caretWidth
                // pixels wide at top and bottom.
                g.drawLine(cursorX + caretWidth / 2, y + 1,
                        cursorX + caretWidth / 2, y + h);
                g.drawLine(cursorX,
                        y + 1, cursorX + caretWidth, y + 1);
                g.drawLine(cursorX,
                        y + h, cursorX + caretWidth, y + h);
            }
            // Toggled only on highlighted paints, so the caret blinks at the repaint rate.
            blinkOn = !blinkOn;
        }
    }

    public final boolean handleKey(int keyCode) {
        // With showCaret off the field is read-only and leaves every key to the caller.
        if (!showCaret) {
            return false;
        }
        char c = digit(keyCode);
        if (c == invalidChar) {
            return false;
        }
        // Leading zeros are swallowed: input begins only with a non-zero digit, which replaces any
        // earlier content, and later digits append.
        if (c != '0' && !started) {
            started = true;
            digitCount = 0;
            appendChar(c);
        } else if (started) {
            appendChar(c);
        }
        return true;
    }
}
