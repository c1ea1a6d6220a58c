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

/**
 * Header that shows an image with wrapped text. alignMode 0 places text beside the image, 1 and 2
 * place centred text below it with 2 also centring the image, and 3 shows the image only. Images
 * are cached in memory and in a record store.
 */
public class Banner implements Item, Observer
{
    private final String recordStoreName;
    public int alignMode;
    private int requestedId;
    private int savedId;
    private int savedImageId;
    private Hashtable imageCache;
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
    private boolean dirty;
    private boolean textDirty;
    private boolean upEnabled;
    private boolean downEnabled;
    private int fontId;
    private char[][] lines;
    private int scrollState;
    private boolean blinkOn;
    private int scrollPhase;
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
        this(((Displayable)GameCanvas.instance).getWidth(), defaultImage.getHeight(), fontId);
        this.defaultImage = defaultImage;
        this.currentImage = defaultImage;
        this.minHeight = minHeight;
    }

    public Banner(final int width, final int imageHeight, final int fontId) {
        this.recordStoreName = "_skyBannerRS2";
        this.alignMode = 2;
        // -2 matches no id passed in, so the first call to showImage is never skipped.
        this.requestedId = -2;
        this.imageCache = new Hashtable();
        this.scrollState = 0;
        this.scrollPhase = 0;
        this.width = width;
        this.imageHeight = imageHeight;
        this.fontId = fontId;
        this.lineHeight = TextRenderer.getLineHeight(this.fontId);
        this.totalHeight = (this.textHeight = this.lineHeight) + this.imageHeight;
    }

    public final void setImage(final Image image) {
        this.applyImage(image);
        this.requestedId = 0;
    }

    private void applyImage(final Image currentImage) {
        this.currentImage = currentImage;
        this.recalcHeight();
        this.invalidate();
    }

    /**
     * Joins the lines with '\n' between them but not after the last. For example, lines "AB" and
     * "C" give 4 chars. lines must not be null.
     */
    public final char[] getText() {
        int i = 0;
        int n = this.lines.length;
        while (--n >= 0) {
            i += this.lines[n].length;
            if (n > 0) {
                ++i;
            }
        }
        final char[] array = new char[i];
        int n2 = 0;
        for (int j = 0; j < this.lines.length; ++j) {
            for (int k = 0; k < this.lines[j].length; ++k) {
                array[n2++] = this.lines[j][k];
            }
            if (j < this.lines.length - 1) {
                array[n2++] = '\n';
            }
        }
        return array;
    }

    public final void setText(final char[] array, final int alignMode) {
        if (alignMode != -1) {
            this.alignMode = alignMode;
        }
        int width = this.width;
        if (this.alignMode == 0) {
            width -= this.currentImage.getWidth();
        }
        if (array != null) {
            // In mode 0 the text wraps to the width left over beside the image.
            this.lines = TextRenderer.wrapChars(array, array.length, this.fontId, width);
            this.textHeight = this.lines.length * this.lineHeight;
        }
        else if (this.alignMode != 3) {
            this.lines = null;
            this.textHeight = 0;
        }
        final int totalHeight = this.totalHeight;
        this.recalcHeight();
        // The canvas is only re-laid out when the height actually changed.
        if (totalHeight != this.totalHeight) {
            GameCanvas.instance.markDirty();
        }
        this.dirty = true;
        this.invalidate();
    }

    private void recalcHeight() {
        // Mode 0 uses the taller of the image and the text. Other non-3 modes stack the text under
        // the larger of minHeight and the image height.
        this.imageHeight = this.currentImage.getHeight();
        if (this.alignMode == 0) {
            int n2;
            final int n = n2 = this.imageHeight;
            if (this.textHeight > n) {
                n2 = this.textHeight + 1;
            }
            this.totalHeight = n2;
        }
        else if (this.alignMode == 3) {
            this.totalHeight = this.imageHeight;
        }
        else {
            this.totalHeight = ((this.minHeight > this.imageHeight) ? this.minHeight : this.imageHeight) + this.textHeight;
        }
    }

    public final void resetImage() {
        this.applyImage(this.defaultImage);
    }

    /**
     * A repeated request id is ignored, and so is an imageId of 0 or less. A requestedId of 0 or
     * less means any cached version will do.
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
        final Integer value = new Integer(imageId);
        // Cache entries hold { version, image }
        final Object[] array2 = (Object[])this.imageCache.get(value);
        if (array2 != null) {
            // A cached image whose version differs from the one asked for is fetched again. The
            // default image shows in the meantime.
            if (requestedId > 0 && ((Integer)array2[0]).intValue() != requestedId) {
                this.requestImage(requestedId, imageId);
            }
            else {
                this.applyImage((Image)array2[1]);
            }
            return;
        }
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
            // The cache stores this.requestedId, which is 0 when requestedId was 0 or less.
            final Object[] array3 = { new Integer(this.requestedId), image };
            this.imageCache.put(new Integer(imageId), array3);
        }
    }

    private void requestImage(final int savedId, final int savedImageId) {
        this.resetImage();
        // savedId and savedImageId are set only when the dispatcher accepts the request, so
        // onData files the reply under them.
        if (Dispatcher.instance.request(true, new Integer(savedId), this, Dispatcher.IMAGE_REQUEST, new Integer(this.imageHeight))) {
            this.savedImageId = savedImageId;
            this.savedId = savedId;
        }
    }

    public final int arrange(final int width, final int n, final int n2, final int y, final boolean upEnabled, final boolean downEnabled, final boolean b) {
        this.y = y;
        this.width = width;
        this.upEnabled = upEnabled;
        this.downEnabled = downEnabled;
        this.invalidate();
        int totalHeight;
        if (this.alignMode == 0) {
            int imageHeight2;
            final int imageHeight = imageHeight2 = this.imageHeight;
            if (this.textHeight > imageHeight) {
                imageHeight2 = this.textHeight;
            }
            totalHeight = imageHeight2;
        }
        else if (this.alignMode == 3) {
            totalHeight = this.imageHeight;
        }
        else {
            totalHeight = ((this.minHeight > this.imageHeight) ? this.minHeight : this.imageHeight) + this.textHeight;
        }
        return this.totalHeight = totalHeight;
    }

    public final void paint(final Graphics graphics, final int n) {
        // A negative value marks a stalled connection; show and blink a status line
        if (GameCanvas.instance.loaded) {
            if (n < 0 && this.scrollPhase >= 0) {
                this.currentStatus = Banner.stalledText;
                this.scrollState = 1;
                this.dirty = true;
                this.scrollPhase = n;
            }
            else if (n >= 0 && this.scrollPhase < 0) {
                this.currentStatus = Banner.connectedText;
                // Starting at -5, the connected text shows for five frames before the count
                // reaches 0 and normal lines return.
                this.scrollState = -5;
                this.dirty = true;
                this.scrollPhase = n;
            }
            if (this.scrollState != 0) {
                ++this.scrollState;
                if (this.scrollState == 10) {
                    this.currentStatus = Banner.reconnectingText;
                }
                else if (this.scrollState >= 10 && this.scrollState % 2 == 0) {
                    this.blinkOn = !this.blinkOn;
                    this.dirty = true;
                }
                else if (this.scrollState == 0) {
                    this.dirty = true;
                }
            }
        }
        // 20 is TOP|LEFT; 17 below is TOP|HCENTER, so n3 then marks the centre of the text area.
        int n2 = 20;
        if (this.dirty) {
            int totalHeight = this.totalHeight;
            if (this.alignMode == 1) {
                totalHeight = this.imageHeight;
                graphics.setColor(Banner.fillColor);
                // In mode 1 only the image band gets backColor. The text area below it is cleared
                // with fillColor.
                graphics.fillRect(0, this.y + totalHeight, this.width, this.totalHeight - totalHeight);
            }
            else if (this.alignMode == 3) {
                totalHeight = this.imageHeight;
            }
            graphics.setColor(Banner.backColor);
            graphics.fillRect(0, this.y, this.width, totalHeight);
            int width = 0;
            if (this.alignMode == 2) {
                width = (this.width >> 1) - (this.currentImage.getWidth() >> 1);
            }
            graphics.drawImage(this.currentImage, width, this.y, 20);
            this.dirty = false;
            // A full repaint always forces the text to be drawn again on top of it.
            this.textDirty = true;
        }
        if (this.textDirty && this.lines != null && this.alignMode != 3) {
            int width = this.width;
            int y = this.y;
            int n3 = 2;
            if (this.alignMode == 0) {
                width -= this.currentImage.getWidth();
                n3 += this.currentImage.getWidth();
                ++n3;
            }
            else {
                y += this.imageHeight;
            }
            graphics.setColor(Banner.textColor);
            if (this.alignMode == 1 || this.alignMode == 2) {
                n2 = 17;
                n3 -= 2;
                n3 += width >> 1;
            }
            if (this.scrollState != 0) {
                if (this.scrollState < 10 || this.blinkOn) {
                    final int n4 = TextRenderer.getAlignOffset(this.fontId, this.currentStatus, 0, this.currentStatus.length, n2);
                    TextRenderer.drawChars(graphics, this.fontId, this.currentStatus, 0, this.currentStatus.length, n3 + n4, y);
                }
            }
            else {
                for (int i = 0; i < this.lines.length; ++i) {
                    final int n5 = TextRenderer.getAlignOffset(this.fontId, this.lines[i], 0, this.lines[i].length, n2);
                    TextRenderer.drawChars(graphics, this.fontId, this.lines[i], 0, this.lines[i].length, n3 + n5, y);
                    y += TextRenderer.getLineHeight(this.fontId);
                }
            }
            this.textDirty = false;
        }
    }

    public final void onShow() {
    }

    public final void onHide() {
    }

    public final int getHeight() {
        return this.totalHeight;
    }

    public final void invalidate() {
        this.dirty = true;
    }

    public final void onFocusChanged(final boolean b) {
    }

    public final void onAttach() {
    }

    public final boolean handleMove(final boolean b, final boolean b2) {
        GameCanvas.instance.navigate(b, this.upEnabled);
        return false;
    }

    public final boolean handleSelect(final boolean b, final boolean b2) {
        GameCanvas.instance.navigate(b, !this.downEnabled);
        return false;
    }

    public final void reset() {
    }

    public final boolean handlePointer(final int n, final int n2) {
        return false;
    }

    public final boolean handleKey(final int n) {
        return false;
    }

    /**
     * Little-endian, low byte first. For example, 258 is stored as 2, 1, 0, 0.
     */
    private static int writeInt(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)(n2 >>> 8 & 0xFF);
        array[n++] = (byte)(n2 >>> 16 & 0xFF);
        array[n++] = (byte)(n2 >>> 24 & 0xFF);
        return n;
    }

    private static int readInt(final byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 24;
    }

    // Records come in triples: image id, version, image data
    public final void saveRecord(final int n, final int n2, final byte[] array, final int n3, final int n4) {
        try {
            final RecordStore open = RecordStore.openRecordStore(this.recordStoreName, true);
            final int numRecords = open.getNumRecords();
            if (numRecords > 0) {
                for (int n5 = 1; n5 <= numRecords; n5 += 3) {
                    final byte[] record = open.getRecord(n5);
                    if (readInt(record, 0) == n) {
                        ++n5;
                        writeInt(record, 0, n2);
                        open.setRecord(n5, record, 0, record.length);
                        ++n5;
                        // The version buffer is reused as the first record's bytes, so that record
                        // must be at least 4 bytes long.
                        open.setRecord(n5, array, n3, n4);
                        open.closeRecordStore();
                        return;
                    }
                }
            }
            final byte[] array2 = new byte[4];
            writeInt(array2, 0, n);
            open.addRecord(array2, 0, array2.length);
            writeInt(array2, 0, n2);
            open.addRecord(array2, 0, array2.length);
            open.addRecord(array, n3, n4);
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns null when the store is missing, the id is absent, the stored version differs from
     * n2, or any step throws.
     */
    public final Image loadImage(final int n, final int n2) {
        Image image = null;
        try {
            final RecordStore open = RecordStore.openRecordStore(this.recordStoreName, false);
            if (open != null) {
                final int numRecords = open.getNumRecords();
                int n3 = 1;
                while (n3 <= numRecords) {
                    if (readInt(open.getRecord(n3), 0) != n) {
                        n3 += 3;
                    }
                    else {
                        ++n3;
                        if (readInt(open.getRecord(n3), 0) == n2) {
                            ++n3;
                            final byte[] record = open.getRecord(n3);
                            image = Image.createImage(record, 0, record.length);
                            break;
                        }
                        break;
                    }
                }
                open.closeRecordStore();
            }
        }
        catch (Exception ex) {}
        return image;
    }

    public final void onData(final byte[] array, final int n, final int n2) {
        final Image image = Image.createImage(array, n, n2);
        // The image is shown only if no newer request has replaced this one, but it is always
        // cached and saved.
        if (this.savedId == this.requestedId) {
            this.applyImage(image);
        }
        final Object[] array2 = { new Integer(this.savedId), image };
        this.imageCache.put(new Integer(this.savedImageId), array2);
        this.saveRecord(this.savedImageId, this.savedId, array, n, n2);
    }

    public final void onError(final String s) {
    }

    public final void onDataChunk(final byte[] array, final int n, final int n2) {
    }
}
