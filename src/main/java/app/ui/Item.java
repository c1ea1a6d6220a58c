package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Interface for items in a layout container, supporting rendering,
 * event handling, navigation, and selection.
 */
public interface Item {

    /**
     * Renders the item.
     */
    void paint(Graphics gfx, int state);

    /**
     * Processes a key event. Returns true if consumed.
     */
    boolean handleKey(int keyCode);

    /**
     * Moves the focus up. Returns true if the focus leaves the item.
     */
    boolean moveUp(boolean horizontal, boolean toEnd);

    /**
     * Processes a repeated key (its code and game action). Returns true if consumed.
     */
    boolean handleKeyRepeat(int keyCode, int gameAction);

    /**
     * Moves the focus down. Returns true if the focus leaves the item.
     */
    boolean moveDown(boolean horizontal, boolean toEnd);

    /**
     * Activates the item's current content (the FIRE key).
     */
    void onFire();

    /**
     * Marks the item for a full repaint.
     */
    void invalidate();

    void onHide();

    void onShow();

    /**
     * Called when the item gains or loses focus.
     */
    void onFocusChanged(boolean focused);

    void onFailure();

    /**
     * Computes the item's dimensions and layout within the given container width.
     * Returns the assigned height.
     */
    int arrange(int containerWidth, int maxHeight, int xOffset, int yOffset,
                 boolean topSelectable, boolean bottomSelectable, boolean needsRedraw);

    /**
     * Returns the height of the item.
     */
    int getHeight();
}
