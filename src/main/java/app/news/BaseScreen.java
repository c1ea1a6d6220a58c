/*
 * Base list screen that keeps its FormItem rows in a Hashtable keyed by each item, and routes
 * keys, commands and loaded cache entries to them. Each constructor stores the new screen in the
 * static instance. setHandler must run before onItemCommand, onOkAction, onCancelAction or
 * showUnavailable, because all four call the static handler. applyFields sorts a batch of
 * CacheEntry records by hash into index slots, a pending text, and the readField and handleRecord
 * hooks that subclasses override.
 */
package app.news;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

import app.model.Event;
import core.Handler;
import app.action.Selectable;
import app.event.EventListener;
import app.layout.ScrollableText;
import app.ui.CellList;
import app.ui.GameCanvas;
import app.ui.ItemLayout;
import app.ui.TextItem;
import codec.CacheEntry;

public abstract class BaseScreen extends CellList implements Selectable, EventListener {

    public static int refreshInterval = 2 * 60 * 60;
    protected int[] indices;
    public static String appVersion, appName, appInfo;
    protected static char[] pendingText;
    /**
     * Every constructor overwrites this, so it refers to the most recently built screen;
     * InfoBar.setup reads it for hint frames.
     */
    public static BaseScreen instance;
    /**
     * Holds the last key code given to handleKey and is what hashCode returns; it is 0 until a key
     * arrives.
     */
    private int hash;
    protected int mode;
    protected ItemLayout[] commands;
    protected Hashtable itemTable;
    public int itemCount;
    public int selectedRow;
    protected char[] title;
    protected ScrollableText textBox;
    public static Handler handler;
    protected ItemLayout backCommand;
    protected static int menuFontId;

    public BaseScreen(int fontId, int textBoxFont,
            TextItem textCell, int indexCount, boolean withColumnColors) {

        super(fontId, textCell);
        topPadding = 5;
        instance = this;
        indices = new int[indexCount];
        itemTable = new Hashtable();
        allocateCells(withColumnColors);
        menuFontId = fontId;
        columnWidths[0] = cellWidth;
        centered = true;
        textBox = new ScrollableText(textBoxFont, textCell);
    }

    public final void setHandler(Handler handler) {
        // The handler is static, so setting it through one screen changes it for every screen;
        // FormItem.init receives the same handler.
        BaseScreen.handler = handler;
        FormItem.init(this, handler);
    }

    public boolean handleKey(int key) {
        // Because hashCode returns hash, storing the key first makes the Hashtable lookup below
        // look for an entry whose hash code equals this key code.
        hash = key;
        FormItem item;
        if (null != (
                item = (FormItem) itemTable.get(this))) {
            item.activate();
            dirty = true;
            return true;
        }
        return false;
    }

    public final void setItems(FormItem[] items) {
        // The table is emptied first so items from the previous set cannot answer keys; each item
        // is its own key, so duplicates collapse into one entry.
        itemTable.clear();
        int i = items.length;
        while (--i >= 0) {
            itemTable.put(items[i], items[i]);
        }
        setCells(items, true, false);
        moveDown(false, true);
    }

    public final void showItems(FormItem[] items, EventListener listener) {
        FormItem.listener = listener;
        mode = 2;
        setItems(items);
        GameCanvas.instance.swapScene(backCommand);
    }

    public final void onItemCommand(Event event) {
        // These three callbacks hand the action to the static handler and clear the progress
        // display only when the handler returns true.
        if (handler.dispatch(event)) {
            GameCanvas.instance.showProgress(null);
        }
    }

    public final void onOkAction() {
        if (handler.close()) {
            GameCanvas.instance.showProgress(null);
        }
    }

    public final void onCancelAction() {
        if (handler.next()) {
            GameCanvas.instance.showProgress(null);
        }
    }

    public int getHintFrame(int fieldId) {
        return -1;
    }

    public final Object createMenuItem(Event[] items, int end, int start, boolean highlight) {
        resetState(true);
        itemTable.clear();
        FormItem item = null;
        // Builds items from index end - 1 down to start, so the item returned is the one for
        // start. It stays null when end <= start.
        for (int i = end; --i >= start; ) {
            item = (FormItem) rotateCell(null, false);
            item.loadFrom(items[i], this, cellWidth, highlight);
            itemTable.put(item, item);
        }
        recalcLayout();
        return item;
    }

    /**
     * Sorts entries by hash. Hashes 4 and 6 fill indices up to their length and drop the rest. Any
     * failed type-5 read makes the result false. The first type-1 text becomes the new title; with
     * none, the title is null (MainScreen then reports the page unavailable).
     */
    public boolean applyFields(int count, int flag, CacheEntry[] entries, int entryCount, boolean updateOwner) {
        boolean readOk = true;
        int indicesCount = 0;
        pendingText = null;

        for (int i = 0; i < entryCount; ++i) {
            final CacheEntry item = entries[i];
            switch (item.hash) {
            case 8:
                handleRecord(item);
                break;
            case 4:
            case 6:
                // Entries past indices.length are dropped: with three slots and five type-4 or
                // type-6 entries, only the first three indexes are kept, and slots beyond
                // indicesCount keep values from earlier calls.
                if (indicesCount < indices.length) {
                    indices[indicesCount] = item.index;
                    ++indicesCount;
                }
                break;
            case 5:
                boolean ok = readField(item);
                // Once one type-5 read fails readOk stays false, yet readField still runs for
                // every later type-5 entry.
                if (readOk) {
                    readOk = ok;
                }
                break;
            case 1:
                if (null == pendingText) {
                    pendingText = (char[]) item.value;
                }
                break;
            }
        }
        dirty = true;
        // When updateOwner is false this screen becomes FormItem's listener; otherwise the
        // listener set earlier, for example by showItems, stays.
        if (!updateOwner) {
            FormItem.listener = this;
        }
        return readOk;
    }

    public void dispatchCommand(Event event) {
        // Events from a FormItem reload that item in place at full cell width without highlight;
        // others go to the empty onCommandCallback hook.
        if (event.source instanceof FormItem) {
            ((FormItem) event.source).loadFrom(
                    event, this, cellWidth, false);
            dirty = true;
        } else {
            onCommandCallback(event);
        }
    }

    public void onCommand(Event event) {
    }

    public void showUnavailable() {
        GameCanvas.showDisplayable(GameCanvas.instance);
        handler.close();
        GameCanvas.showAlert(
                "Sorry, destination unavailable", null, AlertType.ERROR);

    }


    public char[] getTitle() {
        return title;
    }

    public Object createImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    public boolean handleEvent(int event, Object eventObject) {
        return false;
    }

    protected boolean readField(CacheEntry cacheEntry) {
        return true;
    }

    protected void handleRecord(CacheEntry entry) {
    }

    protected void onCommandCallback(Event event) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onLogin() {
    }

    public final void onTimer(int id) {
    }

    public abstract void setTitleText(char[] title);

    public final ItemLayout getHelpCommand() {
        // commands must hold at least two entries; slot 1 is the help command and slot 0 is the
        // scene showAbout switches to.
        return commands[1];
    }

    protected final void showAbout() {
        setTitleText("About".toCharArray());
        // For appName "News", appVersion "1.2" and appInfo "Info" the box reads "News version:
        // 1.2", then "Info" on the next line; an unset string is appended as "null".
        StringBuffer buf = new StringBuffer();
        buf.append(appName);
        buf.append(" version: ");
        buf.append(appVersion);
        buf.append('\n');
        buf.append(appInfo);
        textBox.setContent(
                buf.toString().toCharArray(), true, true);
        indicator.setTexts("Home".toCharArray(), null);
        GameCanvas.instance.swapScene(commands[0]);
    }

    public final int hashCode() {
        return hash;
    }

    public abstract Object createItems(Event[] events, int end, int start);
}
