/*
 * Draws a one-line bar with a left text, a right-side label, optional soft-key icons at both edges
 * and a centred scroll icon whose frame CellList chooses through setIconState. setLayout fixes the
 * width and height, arrange only records the top edge and marks the item dirty, and paint redraws
 * the whole bar only while dirty, then clears the flag. Key presses that match the select, back or
 * menu key are forwarded to the listener as event codes. The icon index, soft-key frames and back
 * label are static, so every instance shares them.
 */
package app.ui;

import app.event.EventListener;
import app.layout.TextRenderer;
import javax.microedition.lcdui.Graphics;

/**
 * A simple text item for display in cell lists or forms.
 * Supports icon frames, soft key labels, and basic event handling.
 */
public class TextItem implements Item {

    public int textColor = 0;
    public int backgroundColor = 16777215;
    private int font;
    private volatile boolean dirty;
    public char[] text;
    public char[] secondaryText;
    /**
     * Frame set used for both soft-key icons; -1 turns both off.
     */
    public static int softKeyIcon = -1;
    public static int iconIndex;
    public static int leftSoftKey = -1;
    public static int rightSoftKey = -1;
    /**
     * 3 hides the scroll icon; CellList uses 0 for up only, 1 for down only and 2 for both
     * directions.
     */
    private int iconState = 3;

    public int menuKey = 268435455;
    public int backKey;
    public int selectKey;
    public EventListener listener;
    public static String backLabel = "Back";
    private int top;
    private int height;
    private int width;
    private int iconX;
    private int secondaryTextWidth;

    /**
     * Sets the layout properties for this item.
     *
     * @param iconIdx  index of the icon to display, or -1 for none
     * @param fontIdx  font index
     * @param w        width in pixels
     * @param h        minimum height, or -1 for auto
     */
    public final void setLayout(int iconIdx, int fontIdx, int w, int h) {
        // Static, so the last call sets the icon for every TextItem.
        iconIndex = iconIdx;
        font = fontIdx;
        width = w;

        int lineH = TextRenderer.getLineHeight(font);
        height = lineH;
        if (iconIndex >= 0) {
            // Height is the larger of the line height and the icon frame plus one pixel above and
            // below.
            height = lineH > TextRenderer.frameHeights[iconIdx] + 2
                    ? lineH
                    : TextRenderer.frameHeights[iconIdx] + 2;
            // Subtraction binds tighter than the shift, so this centres the icon: width 240 and
            // frame width 16 give iconX 112.
            iconX = width - TextRenderer.frameWidths[iconIdx] >> 1;
        }
        // A given h only raises the height, to h + 2.
        if (h != -1) {
            int minH = h + 2;
            if (minH > height) {
                height = minH;
            }
        }
        text = secondaryText;
    }

    /**
     * Sets the icon state (0-2 for navigation states, 3 = default/none).
     */
    public final void setIconState(int state) {
        iconState = state;
        dirty = true;
    }

    /**
     * Sets the two text strings for display (left-aligned text and right-aligned label).
     */
    public final void setTexts(char[] primary, char[] secondary) {
        text = primary;
        secondaryText = secondary;
        if (secondaryText != null) {
            // Kept for paint, which adds this offset to the right edge when drawing the label.
            secondaryTextWidth = TextRenderer.getAlignOffset(font, secondaryText, 0, secondaryText.length, 8);
        }
        dirty = true;
    }

    /**
     * Sets the primary display text (left-aligned) and uses the default back label on the right.
     */
    public final void setText(char[] str) {
        text = str;
        // The label comes from the static backLabel, so changing it affects later calls on every
        // instance.
        secondaryText = backLabel.toCharArray();
        if (secondaryText != null) {
            secondaryTextWidth = TextRenderer.getAlignOffset(font, secondaryText, 0, secondaryText.length, 8);
        }
        dirty = true;
    }

    /**
     * Width and maxHeight are ignored; the item always claims the height set in setLayout.
     */
    public final int arrange(int containerWidth, int maxHeight, int xOffset, int yOffset,
                             boolean topSelectable, boolean bottomSelectable, boolean needsRedraw) {
        top = yOffset;
        dirty = true;
        return height;
    }

    public final void paint(Graphics gfx, int state) {
        if (dirty) {
            gfx.setColor(backgroundColor);
            gfx.fillRect(0, top, width, height);
            gfx.setColor(textColor);

            // Centres the line vertically: height 20 and line height 14 give top + 3.
            int textY = top + (height - TextRenderer.getLineHeight(font) >> 1);
            int padding = 3;
            int left = padding;
            int right = width - padding;

            if (softKeyIcon != -1) {
                if (leftSoftKey != -1) {
                    int iconW = TextRenderer.frameWidths[softKeyIcon];
                    int iconH = TextRenderer.frameHeights[softKeyIcon];
                    // Relative to top; a frame as tall as the bar or taller still starts one pixel
                    // down.
                    int iconY = (height - iconH) / 2;
                    if (iconY <= 0) {
                        iconY = 1;
                    }
                    TextRenderer.drawFrame(gfx, left, top + iconY, softKeyIcon, leftSoftKey);
                    left += iconW + padding;
                }
                if (rightSoftKey != -1) {
                    int iconW = TextRenderer.frameWidths[softKeyIcon];
                    int iconH = TextRenderer.frameHeights[softKeyIcon];
                    int iconY = (height - iconH) / 2;
                    if (iconY <= 0) {
                        iconY = 1;
                    }
                    TextRenderer.drawFrame(gfx, right - iconW - 1, top + iconY, softKeyIcon, rightSoftKey);
                    // Right text ends before the right soft-key icon and its padding.
                    right -= iconW + padding;
                }
            }

            if (text != null) {
                TextRenderer.drawChars(gfx, font, text, 0, text.length, left, textY);
            }
            if (secondaryText != null) {
                TextRenderer.drawChars(gfx, font, secondaryText, 0, secondaryText.length, 
                        right + secondaryTextWidth, textY);
            }

            if (iconIndex >= 0 && iconState < 3) {
                int iconY = top + (height - TextRenderer.frameHeights[iconIndex] >> 1);
                TextRenderer.drawFrame(gfx, iconX, iconY, iconIndex, iconState);
            }

            dirty = false;
        }
    }

    public final boolean moveUp(boolean horizontal, boolean toEnd) {
        return false;
    }

    public final boolean moveDown(boolean horizontal, boolean toEnd) {
        // Asks the canvas to move focus but never reports leaving the item.
        GameCanvas.instance.navigate(horizontal, true);
        return false;
    }

    public final void onFire() {
    }

    public final boolean handleKeyRepeat(int keyCode, int gameAction) {
        return false;
    }

    public final boolean handleKey(int keyCode) {
        if (listener != null) {
            // Checked in this order, so if two keys share a code, select wins over back and back
            // over menu; with no listener nothing is consumed.
            if (selectKey == keyCode) {
                listener.handleEvent(10000, null);
                return true;
            } else if (backKey == keyCode) {
                listener.handleEvent(10002, null);
                return true;
            } else if (menuKey == keyCode) {
                listener.handleEvent(10001, null);
                return true;
            }
        }
        return false;
    }

    public final void invalidate() {
        dirty = true;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final void onFocusChanged(boolean focused) {
    }

    public final void onFailure() {
    }

    public final int getHeight() {
        return height;
    }
}
