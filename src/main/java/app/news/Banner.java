/*
 * Draws a banner made of an image and wrapped text, placed according to alignMode. While the
 * canvas is loaded, a status line replaces the text whenever paint gets a negative state. setText
 * wraps the text and recalculates the height. showImage looks for an image by id and version,
 * first in an in-memory cache and then in a record store. If both miss, it asks the Dispatcher and
 * shows the default image until onData delivers the bytes, which are then shown, cached and saved.
 * paint redraws the background and image only when dirty is set, and redraws the text only after
 * such a redraw.
 */
package app.news;

import core.Dispatcher;
import app.core.Observer;
import app.layout.TextRenderer;
import app.ui.GameCanvas;
import app.ui.Item;
import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Banner implements Item, Observer
{
    private final String recordStoreName;
    /**
     * Layout mode: 0 puts the text to the right of the image, and 1 and 2 put it below the image.
     * Mode 1 fills the text area with fillColor and mode 2 centres the image. Mode 3 shows the
     * image alone.
     */
    public int alignMode;
    /**
     * Version most recently asked for through showImage, or 0 for an unversioned or directly set
     * image. It starts at -2, which showImage never stores, so the first call is skipped only if
     * it also passes -2.
     */
    private int requestedId;
    /**
     * onData compares this with requestedId, so a reply that arrives after a newer showImage call
     * is stored but not shown.
     */
    private int savedId;
    private int savedImageId;
    /**
     * Maps an Integer image id to an Object[] of { Integer version, Image }; showImage and onData
     * add entries and nothing here removes them.
     */
    private Hashtable imageCache;
    /**
     * Shared by every banner: backColor (black) goes behind the image, textColor (white) is used
     * for text, and fillColor (white) fills under the image in mode 1.
     */
    public static int backColor;
    public static int textColor;
    public static int fillColor;
    private Image currentImage;
    private Image defaultImage;
    private int minHeight;
    private int y;
    private int width;
    private int totalHeight;
    private int textHeight;
    private int lineHeight;
    public int imageHeight;
    /**
     * dirty asks paint to redraw the background and image; paint then sets textDirty so the text
     * is drawn over them in the same call.
     */
    private boolean dirty;
    private boolean textDirty;
    private boolean upEnabled;
    private boolean downEnabled;
    private int fontId;
    private char[][] lines;
    /**
     * Counts paints of the status line. It is positive from the start of a stall, negative while
     * counting up to 0 after reconnecting, and 0 when no status is shown.
     */
    private int statusFrame;
    private boolean blinkOn;
    /**
     * Only a change of sign between this and the new state starts a status sequence.
     */
    private int lastState;
    private static final char[] stalledText;
    private static final char[] reconnectingText;
    private static final char[] connectedText;
    private char[] currentStatus;

    static {
        Banner.backColor = 0;
        Banner.textColor = 16777215;
        Banner.fillColor = 16777215;
        stalledText = "STALLED".toCharArray();
        reconnectingText = "TRYING TO RECONNECT".toCharArray();
        connectedText = "CONNECTED".toCharArray();
    }

    public Banner(final Image defaultImage, final int fontId, final int minHeight) {
        // Width comes from the canvas and height from the default image, which resetImage and
        // failed lookups go back to.
        this(((Displayable)GameCanvas.instance).getWidth(), defaultImage.getHeight(), fontId);
        this.defaultImage = defaultImage;
        this.currentImage = defaultImage;
        this.minHeight = minHeight;
    }

    /**
     * Starts in mode 2 with room for one line of text, so totalHeight is lineHeight plus
     * imageHeight.
     */
    public Banner(final int width, final int imageHeight, final int fontId) {
        this.recordStoreName = "_skyBannerRS2";
        this.alignMode = 2;
        this.requestedId = -2;
        this.imageCache = new Hashtable();
        this.statusFrame = 0;
        this.lastState = 0;
        this.width = width;
        this.imageHeight = imageHeight;
        this.fontId = fontId;
        this.lineHeight = TextRenderer.getLineHeight(this.fontId);
        this.totalHeight = (this.textHeight = this.lineHeight) + this.imageHeight;
    }

    /**
     * Sets requestedId to 0, so a later showImage with version 0 is skipped until another version
     * has been asked for.
     */
    public final void setImage(final Image image) {
        this.applyImage(image);
        this.requestedId = 0;
    }

    /**
     * Every image change goes through here, so the height follows the new image and the next paint
     * redraws it.
     */
    private void applyImage(final Image image) {
        this.currentImage = image;
        this.recalcHeight();
        this.invalidate();
    }

    /**
     * Joins the wrapped lines with '\n' between them: lines "AB" and "C" give 2 + 1 + 1 = 4 chars,
     * "AB\nC". lines must already have been set by setText.
     */
    public final char[] getText() {
        int length = 0;
        int line = this.lines.length;
        while (--line >= 0) {
            length += this.lines[line].length;
            if (line > 0) {
                ++length;
            }
        }
        final char[] text = new char[length];
        int pos = 0;
        for (int j = 0; j < this.lines.length; ++j) {
            for (int k = 0; k < this.lines[j].length; ++k) {
                text[pos++] = this.lines[j][k];
            }
            if (j < this.lines.length - 1) {
                text[pos++] = '\n';
            }
        }
        return text;
    }

    /**
     * An alignMode of -1 keeps the current mode. In mode 0 the wrap width is the banner width less
     * the image width, e.g. 176 - 40 = 136 pixels. A null text clears the lines, except in mode 3,
     * where the old lines are kept. The canvas is told through markDirty only when the total
     * height changes.
     */
    public final void setText(final char[] text, final int alignMode) {
        if (alignMode != -1) {
            this.alignMode = alignMode;
        }
        int width = this.width;
        if (this.alignMode == 0) {
            width -= this.currentImage.getWidth();
        }
        if (text != null) {
            this.lines = TextRenderer.wrapChars(text, text.length, this.fontId, width);
            this.textHeight = this.lines.length * this.lineHeight;
        }
        else if (this.alignMode != 3) {
            this.lines = null;
            this.textHeight = 0;
        }
        final int oldHeight = this.totalHeight;
        this.recalcHeight();
        if (oldHeight != this.totalHeight) {
            GameCanvas.instance.markDirty();
        }
        this.dirty = true;
        this.invalidate();
    }

    /**
     * Mode 0 takes the taller of image and text, adding 1 when the text is taller. Mode 3 uses the
     * image alone. Modes 1 and 2 stack the text under max(minHeight, imageHeight): minHeight 30,
     * image 20 and two 12-pixel lines give 30 + 24 = 54.
     */
    private void recalcHeight() {
        this.imageHeight = this.currentImage.getHeight();
        if (this.alignMode == 0) {
            int taller = this.imageHeight;
            if (this.textHeight > taller) {
                taller = this.textHeight + 1;
            }
            this.totalHeight = taller;
        }
        else if (this.alignMode == 3) {
            this.totalHeight = this.imageHeight;
        }
        else {
            this.totalHeight = ((this.minHeight > this.imageHeight) ? this.minHeight : this.imageHeight) + this.textHeight;
        }
    }

    /**
     * Leaves requestedId unchanged, so the version last asked for still counts as current.
     */
    public final void resetImage() {
        this.applyImage(this.defaultImage);
    }

    /**
     * Does nothing when the version repeats the last one or the image id is 0 or less. For a
     * version above 0, a cached entry must carry that version, or the image is requested again.
     * For a version of 0 or below, any cached entry is accepted, and a miss in both cache and
     * store falls back to the default image instead of a request.
     */
    public final void showImage(final int imageId, final int requestedId) {
        if (requestedId == this.requestedId) {
            return;
        }
        if (imageId <= 0) {
            return;
        }
        if (requestedId <= 0) {
            this.requestedId = 0;
        }
        else {
            this.requestedId = requestedId;
        }
        final Integer key = new Integer(imageId);
        // Cache entries hold { version, image }
        final Object[] cached = (Object[])this.imageCache.get(key);
        if (cached != null) {
            // Example: the cache holds version 3 and version 4 is asked for, so the default image
            // shows while version 4 is requested.
            if (requestedId > 0 && ((Integer)cached[0]).intValue() != requestedId) {
                this.requestImage(requestedId, imageId);
            }
            else {
                this.applyImage((Image)cached[1]);
            }
            return;
        }
        // The record store must hold exactly the version passed in; anything else returns null.
        final Image image = this.loadImage(imageId, requestedId);
        if (image == null) {
            if (requestedId <= 0) {
                this.resetImage();
            }
            else {
                this.requestImage(requestedId, imageId);
            }
        }
        else {
            this.applyImage(image);
            // The entry is stored under this.requestedId, which is 0 when the version passed in
            // was 0 or below.
            final Object[] entry = { new Integer(this.requestedId), image };
            this.imageCache.put(new Integer(imageId), entry);
        }
    }

    /**
     * The request is keyed by the version and carries the default image's height, because
     * resetImage has just run. If the dispatcher refuses the request, the default image stays.
     */
    private void requestImage(final int savedId, final int savedImageId) {
        this.resetImage();
        // savedId and savedImageId are set only when the dispatcher accepts the request, so
        // onData files the reply under them.
        if (Dispatcher.instance.request(true, new Integer(savedId), this, Dispatcher.IMAGE_REQUEST, new Integer(this.imageHeight))) {
            this.savedImageId = savedImageId;
            this.savedId = savedId;
        }
    }

    /**
     * Stores the position, width and navigation flags and forces a full redraw. The height matches
     * recalcHeight, except that mode 0 adds no extra pixel and imageHeight is not re-read from the
     * image.
     */
    public final int arrange(final int width, final int maxHeight, final int xOffset, final int y, final boolean upEnabled, final boolean downEnabled, final boolean needsRedraw) {
        this.y = y;
        this.width = width;
        this.upEnabled = upEnabled;
        this.downEnabled = downEnabled;
        this.invalidate();
        int totalHeight;
        if (this.alignMode == 0) {
            int taller = this.imageHeight;
            if (this.textHeight > taller) {
                taller = this.textHeight;
            }
            totalHeight = taller;
        }
        else if (this.alignMode == 3) {
            totalHeight = this.imageHeight;
        }
        else {
            totalHeight = ((this.minHeight > this.imageHeight) ? this.minHeight : this.imageHeight) + this.textHeight;
        }
        return this.totalHeight = totalHeight;
    }

    public final void paint(final Graphics graphics, final int state) {
        // A negative value marks a stalled connection; show and blink a status line
        if (GameCanvas.instance.loaded) {
            // Going negative shows "STALLED" from frame 1. At frame 10 the text switches to the
            // reconnect message, and from frame 12 on, each even frame toggles whether it is
            // shown.
            if (state < 0 && this.lastState >= 0) {
                this.currentStatus = Banner.stalledText;
                this.statusFrame = 1;
                this.dirty = true;
                this.lastState = state;
            }
            else if (state >= 0 && this.lastState < 0) {
                // Back at 0 or above, "CONNECTED" counts frames -4 to -1. Reaching 0 sets dirty,
                // so the wrapped lines come back.
                this.currentStatus = Banner.connectedText;
                this.statusFrame = -5;
                this.dirty = true;
                this.lastState = state;
            }
            if (this.statusFrame != 0) {
                ++this.statusFrame;
                if (this.statusFrame == 10) {
                    this.currentStatus = Banner.reconnectingText;
                }
                else if (this.statusFrame >= 10 && this.statusFrame % 2 == 0) {
                    this.blinkOn = !this.blinkOn;
                    this.dirty = true;
                }
                else if (this.statusFrame == 0) {
                    this.dirty = true;
                }
            }
        }
        // 20 is TOP|LEFT; 17 below is TOP|HCENTER, so textX then marks the centre of the text area.
        int anchor = 20;
        if (this.dirty) {
            // Modes 1 and 3 limit the back colour to the image height, and mode 1 fills the rest
            // with fillColor. Modes 0 and 2 clear the full height.
            int backHeight = this.totalHeight;
            if (this.alignMode == 1) {
                backHeight = this.imageHeight;
                graphics.setColor(Banner.fillColor);
                graphics.fillRect(0, this.y + backHeight, this.width, this.totalHeight - backHeight);
            }
            else if (this.alignMode == 3) {
                backHeight = this.imageHeight;
            }
            graphics.setColor(Banner.backColor);
            graphics.fillRect(0, this.y, this.width, backHeight);
            int imageX = 0;
            if (this.alignMode == 2) {
                // Mode 2 centres the image: width 176 and an image 40 wide give x = 88 - 20 = 68.
                imageX = (this.width >> 1) - (this.currentImage.getWidth() >> 1);
            }
            graphics.drawImage(this.currentImage, imageX, this.y, 20);
            this.dirty = false;
            this.textDirty = true;
        }
        // Mode 3 never draws text, and the status text replaces the lines only while statusFrame
        // is not 0.
        if (this.textDirty && this.lines != null && this.alignMode != 3) {
            int width = this.width;
            int y = this.y;
            int textX = 2;
            // In mode 0 the text starts one pixel past the image plus the 2-pixel margin, so a
            // 40-pixel image gives x 43. The other modes start the text below the image.
            if (this.alignMode == 0) {
                width -= this.currentImage.getWidth();
                textX += this.currentImage.getWidth();
                ++textX;
            }
            else {
                y += this.imageHeight;
            }
            graphics.setColor(Banner.textColor);
            // In the centred modes textX becomes the middle of the area (width 176 gives 88), and
            // each line is placed with getAlignOffset for that anchor.
            if (this.alignMode == 1 || this.alignMode == 2) {
                anchor = 17;
                textX -= 2;
                textX += width >> 1;
            }
            if (this.statusFrame != 0) {
                // Before frame 10 the status shows steadily; after that it shows only while
                // blinkOn is set.
                if (this.statusFrame < 10 || this.blinkOn) {
                    final int alignOffset = TextRenderer.getAlignOffset(this.fontId, this.currentStatus, 0, this.currentStatus.length, anchor);
                    TextRenderer.drawChars(graphics, this.fontId, this.currentStatus, 0, this.currentStatus.length, textX + alignOffset, y);
                }
            }
            else {
                for (int i = 0; i < this.lines.length; ++i) {
                    final int alignOffset = TextRenderer.getAlignOffset(this.fontId, this.lines[i], 0, this.lines[i].length, anchor);
                    TextRenderer.drawChars(graphics, this.fontId, this.lines[i], 0, this.lines[i].length, textX + alignOffset, y);
                    y += TextRenderer.getLineHeight(this.fontId);
                }
            }
            this.textDirty = false;
        }
    }

    public final void onHide() {
    }

    public final void onShow() {
    }

    public final int getHeight() {
        return this.totalHeight;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    public final void onFocusChanged(final boolean focused) {
    }

    public final void onFailure() {
    }

    /**
     * Never consumes the move: navigation goes to the canvas with upEnabled here, and with the
     * inverse of downEnabled in moveDown.
     */
    public final boolean moveUp(final boolean horizontal, final boolean toEnd) {
        GameCanvas.instance.navigate(horizontal, this.upEnabled);
        return false;
    }

    public final boolean moveDown(final boolean horizontal, final boolean toEnd) {
        GameCanvas.instance.navigate(horizontal, !this.downEnabled);
        return false;
    }

    public final void onFire() {
    }

    public final boolean handleKeyRepeat(final int keyCode, final int gameAction) {
        return false;
    }

    public final boolean handleKey(final int keyCode) {
        return false;
    }

    /**
     * Little-endian: 0x01020304 is written as bytes 04 03 02 01. Returns the offset just past the
     * four bytes.
     */
    private static int writeInt(final byte[] buffer, int offset, final int value) {
        buffer[offset++] = (byte)(value & 0xFF);
        buffer[offset++] = (byte)(value >>> 8 & 0xFF);
        buffer[offset++] = (byte)(value >>> 16 & 0xFF);
        buffer[offset++] = (byte)(value >>> 24 & 0xFF);
        return offset;
    }

    /**
     * Reverses writeInt. Each byte is masked with 0xFF, so the sign of a negative byte does not
     * spread into the higher bits.
     */
    private static int readInt(final byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF) | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 | (buffer[offset++] & 0xFF) << 24;
    }

    // Records come in triples: image id, version, image data
    public final void saveRecord(final int imageId, final int version, final byte[] data, final int offset, final int length) {
        try {
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            final int numRecords = store.getNumRecords();
            if (numRecords > 0) {
                // Ids 1, 4, 7, ... are taken to hold image ids, which holds only while records are
                // added in threes and never deleted.
                for (int recordId = 1; recordId <= numRecords; recordId += 3) {
                    final byte[] record = store.getRecord(recordId);
                    if (readInt(record, 0) == imageId) {
                        // The id record's 4-byte array is reused as the buffer for the new
                        // version, which goes into the second record of the triple.
                        ++recordId;
                        writeInt(record, 0, version);
                        store.setRecord(recordId, record, 0, record.length);
                        ++recordId;
                        store.setRecord(recordId, data, offset, length);
                        store.closeRecordStore();
                        return;
                    }
                }
            }
            // No triple has this id, so a new one is appended: the id, the version, then the image
            // bytes.
            final byte[] buffer = new byte[4];
            writeInt(buffer, 0, imageId);
            store.addRecord(buffer, 0, buffer.length);
            writeInt(buffer, 0, version);
            store.addRecord(buffer, 0, buffer.length);
            store.addRecord(data, offset, length);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns null when the store is missing, the id is absent, the stored version differs from
     * version, or any step throws.
     */
    public final Image loadImage(final int imageId, final int version) {
        Image image = null;
        try {
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, false);
            if (store != null) {
                final int numRecords = store.getNumRecords();
                int recordId = 1;
                while (recordId <= numRecords) {
                    // Not this id, so the scan jumps to the id record of the next triple.
                    if (readInt(store.getRecord(recordId), 0) != imageId) {
                        recordId += 3;
                    }
                    else {
                        ++recordId;
                        if (readInt(store.getRecord(recordId), 0) == version) {
                            ++recordId;
                            final byte[] record = store.getRecord(recordId);
                            image = Image.createImage(record, 0, record.length);
                            break;
                        }
                        // The id was found with another version, so the search ends with null
                        // instead of looking further.
                        break;
                    }
                }
                store.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return image;
    }

    /**
     * Receives the bytes for the request saved by requestImage. If createImage throws on the
     * bytes, nothing is cached or saved.
     */
    public final void onData(final byte[] data, final int offset, final int length) {
        final Image image = Image.createImage(data, offset, length);
        if (this.savedId == this.requestedId) {
            this.applyImage(image);
        }
        final Object[] entry = { new Integer(this.savedId), image };
        this.imageCache.put(new Integer(this.savedImageId), entry);
        this.saveRecord(this.savedImageId, this.savedId, data, offset, length);
    }

    public final void onError(final String msg) {
    }

    public final void onDataChunk(final byte[] data, final int offset, final int length) {
    }
}
