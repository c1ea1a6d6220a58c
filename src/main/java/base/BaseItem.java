package base;

import app.ui.CellList;

/**
 * A list row the shared pool hands out; Table rows extend it.
 */
public abstract class BaseItem {
    /**
     * Pools matches this against a changed row's index (key 212) to refresh that row.
     */
    public int currentIndex;
    public char[] label;
    public int width;

    public abstract void attach(CellList owner);
}
