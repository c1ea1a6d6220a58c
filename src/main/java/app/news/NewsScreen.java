/*
 * Lists news headlines in cells and opens a selected story in a separate layout. Records arrive
 * through handle: tags 2 and 3 fill headline cells, and tag 1 carries a story body. The body is
 * shown through the bound ScrollableText and InfoBar, and the screen pushes storyLayout. While a
 * story is open, pushScreen makes this screen the indicator listener, and handleEvent runs a small
 * state machine over the text, picture and extras views. Pictures are requested through the
 * Dispatcher and come back through onData or onError. Selection changes are written out through
 * RecordBuffer.
 */
package app.news;

import core.Dispatcher;
import core.GameSession;
import app.core.Observer;
import core.SceneHost;
import app.event.EventListener;
import app.layout.ScrollableText;
import app.ui.CellList;
import app.ui.GameCanvas;
import app.ui.ItemLayout;
import app.ui.TextItem;
import codec.ByteReader;
import codec.CacheEntry;
import codec.RecordBuffer;
import codec.TaggedRecord;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;

public class NewsScreen extends CellList implements SceneHost, Observer, EventListener {
	
	public static String ERROR =                           "Unable to download attachment, please contact technical support";
	
    /**
     * 0 while the list is showing; 1 shows story text, 2 shows a picture and 3 shows the extras
     * list.
     */
    private int state=0;
    /**
     * Set by setAttachments; a headline reply with id 0 is accepted only while this is non-null.
     */
    private Integer attachmentId;
    
    /**
     * The soft key mode last applied; in state 1, -2 opens the extras list and -1 requests the
     * picture.
     */
    private int lastMode=0;
    private int softKeyMode;
    
    private static final char[] extrasLabel =                 "Extras".toCharArray();
    private static final char[] pictureLabel =                "Picture".toCharArray();
    
    public static String noNewsMessage=                    "No news available";
    
    /**
     * True while cells[ringStart] holds a placeholder message that the next message or headline
     * reuses instead of rotating in a new cell.
     */
    private boolean pending;
    
    /**
     * Static arrays are shared by all instances, and each constructor replaces them with fresh
     * 10-slot arrays.
     */
    private static char[][] storyTitles;
    private static byte[][] storyImages;
    private int storyCount;
    public Integer selectedId;
    
    private boolean cached;
    
    public InfoBar headerBar;

    private ItemLayout storyLayout;
    private ScrollableText view;
    
    private int lastDownloadId=-1;
    private HeadlineCell story;
    private int downloadKind;
    /**
     * The listener displaced by pushScreen; while it is non-null, a second push keeps the first
     * saved listener.
     */
    private EventListener savedScreen;
    
    private FormItem[] lines;
    
    private Image image;
    private Image thumbnail;
    
    
    public NewsScreen(int textSize, TextItem indicator,boolean isCached) {
        super(textSize, indicator);
        this.cached=isCached;
        this.showGrid=false;
        createCells(new HeadlineCell(),HeadlineCell.gap,HeadlineCell.gap);
        
        this.headerBar=new InfoBar(textSize);
        
        storyTitles=new char[10][];
        storyImages=new byte[10][];
    }
    
    public final void bindViews(ScrollableText text, ItemLayout storyLayout) {
        this.view=text;
        this.storyLayout=storyLayout;
    }
    
    private void pushScreen() {
        if (savedScreen==null) {
            savedScreen=indicator.listener;
            indicator.listener=this;
        }
    }

    private void popScreen() {
        indicator.listener=savedScreen;
        savedScreen=null;
    }
    
    /**
     * Always returns false. Keys are ignored while the list is showing, and the same key values
     * mean different actions in each story state.
     */
    public final boolean handleEvent(int key, Object arg) {
        if (state==0) return false; //If our screen is not currently active then we shouldn't be trapping menu or events.
        if (state == 1) {
            if(key == 10000) {
                if(lastMode == -2) {
                    indicator.setText(null);
                    state = 3;
                    BaseScreen.instance.showItems(lines, this);
                }
                else {
                    Integer kindKey=null;
                    int kind=0;
                    if(lastMode == -1) {
                        kind=1;
                        kindKey=Dispatcher.pictureKey;
                    }
                    if(kindKey != null) {
                        // The picture key is the story key whose flag is 1.
                        int downloadId=story.keyForFlag(kind);
                        requestAttachment(kind, kindKey, new Integer(downloadId));
                    }
                }
            }
            else if(key == 10002) {
                popScreen();
                state = 0;
                BaseScreen.handler.resume();
                GameCanvas.instance.restoreScene();
            }
        }
        else if(state == 2) {
            // Leaving the picture restores the text view with the thumbnail header and the story's
            // soft key label.
            if(key == 10002) {
                state = 1;
                view.setImage(null);
                headerBar.setup(story, viewWidth, 0, thumbnail);	
                GameCanvas.instance.markDirty();
                applySoftKeys();
                view.invalidate();
            }
        }
        else if(state == 3) {
            if(key == 10002) {
                state = 1;
                applySoftKeys();
                GameCanvas.instance.swapScene(storyLayout);
            }
            else if (key != 10000) {
                Integer kindKey = new Integer(story.flags[key]);
                requestAttachment(story.flags[key], kindKey, new Integer(story.keys[key]));
            }
        }
        return false;
    }
    

	/**
	 * Acts only on a ready cell; the story body arrives later in handle under tag 1, which hides
	 * this progress display.
	 */
	public final void onFire() {
        story=(HeadlineCell)currentCell();
        if (story!=null && story.ready)
        {
	        story.saveState();
	        GameCanvas.instance.showProgress("Fetching news story");
        }
    }
    
    /**
     * With wrapUp set, focus is cleared and leaving is allowed.
     */
    protected final boolean canLeaveLeft() {
        if (wrapUp) {
            focusIndex=-1;
            return true;
        }
        
        return super.canLeaveLeft();
    }
    
    /**
     * With wrapUp set, focus moves through the canvas navigation and the cell list keeps the key.
     */
    protected final boolean canLeaveRight() {
        if (wrapUp) {
            focusIndex=-1;
            GameCanvas.instance.navigate(false,true);
            return false;
        }
        return super.canLeaveRight();
    }
    
    public final void onFailure() {
        Dispatcher.instance.cancel(true);
    }
    
    public final void resetState(boolean fullReset) {
        super.resetState(fullReset);
        pending=false;
    }
    
    /**
     * Only a real change writes the new id under tag 215, followed by a tag 1 record; the previous
     * id is closed in selectionChanged.
     */
    public final void selectStory(int index) {
		if (selectionChanged(index)) {
			selectedId=new Integer(index);
			RecordBuffer.write(4, (short)215, selectedId);
			RecordBuffer.write(1, (short)1);
		}
    }
    
    /**
     * Returns false for the current index; otherwise it closes the old id with a tag 2 record,
     * clears the cells and shows a placeholder.
     */
    private boolean selectionChanged(int index) {
    	if (selectedId!=null) {
    		if (selectedId.intValue()==index) return false;
    		RecordBuffer.write(4, (short)215, selectedId);
    		RecordBuffer.write(1, (short)2);
    		selectedId=null;
    	}
    	
    	resetState(false);
    	
    	attachmentId=null;
    	
    	showMessage("Please Wait");
    	return true;
    } 
    
    /**
     * Repeated messages reuse the same placeholder cell, so only one message cell exists at a
     * time.
     */
    private void showMessage(String msg) {
        
        HeadlineCell field;
        
        if (pending) {
            field=(HeadlineCell)cells[ringStart];
        } else {
            field=(HeadlineCell)rotateCell(null,false);
        }
        pending=true;
        
        field.setText(msg);
    }

    /**
     * Accepts a record only when its key 3 id matches selectedId, or when the id is 0 and
     * attachmentId is set; for example, selectedId 5 with id 5 is kept, and id 7 is dropped.
     */
    private void handleStoryData(TaggedRecord attachment) {
    	
    	int id=attachment.getIntByKey((short)3);
    	boolean unrelated=(selectedId!=null && id==selectedId.intValue())?false:true;
    	
    	unrelated&=id==0 && attachmentId!=null?false:true;

    	//If this is not a response to anything we've requested, just ignore it
    	if (unrelated) return;

    	int cacheId;
    	HeadlineCell field;
        
    	// The cell choice, its filling and the layout update all run while holding the canvas
    	// lock.
    	synchronized(GameCanvas.instance) {
    		cacheId=attachment.getIntByKey((short)223);
    		
	        // The first real headline takes over the placeholder cell.
	        if (pending) {
	            pending=false;
	            field=(HeadlineCell)cells[ringStart];
	        }
	        else {
	            // In cached mode, a cell with the same cache id is refilled in place rather than
	            // adding a duplicate.
	            if (cached && null!=(field = (HeadlineCell)findCell(cacheId))) {
	            	field.detach();
	            }
	            else {
	                field=(HeadlineCell)rotateCell(null,false);
	                field.detach();
	            }
	        }

	        // If the cell rejects the data, it becomes the placeholder showing noNewsMessage.
	        if (!field.handleInput(cacheId,attachment,null)) {
	            pending=true;
	            field.setText(noNewsMessage);
	        }
	        
	        recalcLayout();
	        dirty=true;
    	}
    }
    
    /**
     * Without the attachment list, only the picture key counts, and a positive key gives mode -1.
     * With the list, more than one entry builds one row per title and sets -2, and a single entry
     * sets -1.
     */
    private void chooseMode() {
    	softKeyMode=0;
    	
        if(HeadlineCell.attachmentList==false) {
            int mode=0;
            int pictureId=story.keyForFlag(1);
            if(pictureId>0) mode++;
            if(mode == 1) {
                if(pictureId>0)
                    softKeyMode=-1;
            }
            else if(mode > 1) {
                this.lines=new FormItem[mode];
                if(pictureId>0) {
                    lines[--mode]=new FormItem();
                    int index=story.indexOfFlag(1);
                    lines[mode].setItem(mode + 1, pictureLabel, index, true, viewWidth);
                    lines[mode].frameSet = HeadlineCell.frameSet;
                    lines[mode].iconFrame = 1;
                }
                softKeyMode=-2;
            }
        }
        else {
            // Each list row keeps its index in tag, and flag 1 selects icon frame 1.
            if(storyCount > 1) {
                lines=new FormItem[storyCount];
                for(int i=0;i<storyCount;i++) {
                    lines[i]=new FormItem();
                    lines[i].setItem(i + 1, storyTitles[ i ], i, true, viewWidth);
                    lines[i].frameSet = HeadlineCell.frameSet;
                    if(story.flags[ i ] == 1) {
                        lines[i].iconFrame = 1;
                    }
                    else {
                        lines[i].iconFrame = 2;
                    }
                    lines[i].itemId = i;
                }
                softKeyMode=-2;
            }
			else if(storyCount == 1) {
                softKeyMode=-1;
            }
        }
        
        applySoftKeys();
    }
    
    /**
     * Also records the mode in lastMode, which is what handleEvent acts on.
     */
    private void applySoftKeys() {
        switch(softKeyMode) {
	        case -2:
	        	indicator.setText(extrasLabel);
	        	break;
	        case -1:
	        	indicator.setText(pictureLabel);
	        	break;
	        default:
	        	indicator.setText(null);
	        	break;
        }
        lastMode=softKeyMode;
    }
    
    /**
     * The body bytes are decoded with the platform default charset, and the story timestamp
     * becomes the marker under the text.
     */
    private void showStory(byte[] body, int offset, int length) {
        
        String text=new String(body,offset,length);
        
        headerBar.setup(story,viewWidth,0,thumbnail);
        view.setText(text,story.timestamp);
        
        view.setColors(HeadlineCell.textColor,clearColor);
        
        pushScreen();
        
        chooseMode();
        
        this.state=1;
        BaseScreen.instance.mode = 3;
        GameCanvas.instance.pushScene(storyLayout);
        GameCanvas.instance.hideProgress();
    }
    
    /**
     * Always returns true; tag 1 also rebuilds the story entries when the list mode or
     * HeadlineCell.dirty is set.
     */
    public final boolean handle(TaggedRecord record, byte type, short tag) {
        switch (tag) {
        case 3:
        case 2:
            handleStoryData(record);
            break;
        case 1: //Story text
            ByteReader imageReader=null;

            thumbnail=null;
            // The thumbnail is optional; a decode failure leaves it null and the story still
            // opens.
            imageReader=(ByteReader)record.getValue(2,6,null);
            if (imageReader!=null) {
                int imageLength=imageReader.getLimit();
                try {
                    thumbnail=Image.createImage(imageReader.source,imageReader.cursor,imageLength);
                }
                catch(Exception e)
                {
                
              }
            }
            
            // A reply to HeadlineCell.store (dirty, e.g. the weather summary) brings its own header.
            if(HeadlineCell.attachmentList==true || HeadlineCell.dirty) {
                this.story=new HeadlineCell();
                this.story.readFrom(record);
                // storyTitles and storyImages are static and allocated with 10 slots, and the story's
                // keys and flags hold HeadlineCell.capacity, so entries past the smaller are dropped.
                storyCount=Math.min(record.countKeys(0,221),Math.min(storyTitles.length,story.keys.length));
                if(storyCount > 0) {
                    CacheEntry key=new CacheEntry();
                    CacheEntry title=new CacheEntry();
                    CacheEntry iconAndAttr=new CacheEntry();
                    CacheEntry image=new CacheEntry();
                    for(int i=0;i<storyCount;i++) {
                        record.getValue(0,221,key);
                        this.story.keys[i]=key.index;
                        this.storyTitles[i]=(char[])record.getValue(1,9,title);
                        record.getValue(0,236,iconAndAttr);
                        this.story.flags[i]=iconAndAttr.index;
                        this.storyImages[i]=(byte[]) record.getValue(2,8,image);
                    }
                }
            }
            
            // The body is located through the record's string offset and length tables and read
            // from its raw bytes.
            int keyIndex=record.indexOfKey(1, (short)1,0);
            int offset=record.stringOffsets[keyIndex];
            int length=record.stringLengths[keyIndex];
            
            showStory(record.rawBytes(),offset,length);
            
            break;
        }
        return true;
    }
    
    public final int getCode(GameSession session) {
        return 0;
    }
    
    public final void onPause() {}
    
    public final void onResume() {}
    
    public final byte getId() {
        return 3;
    }
    
    /**
     * Only kind 1 is handled; any other kind just records downloadKind.
     */
    private void requestAttachment(int kind, Integer kindKey, Integer id) {
        downloadKind=kind;
        
        switch(kind){
        case 1:
            // The downloaded image is reused only if it came from the same id; any other id
            // starts a new download.
            if(image != null && lastDownloadId == id.intValue()) {
                this.showImage();
                return;
                }
            else {
			    if(Dispatcher.instance.request(true ,id ,this ,kindKey ,null)) {
			        // The id is stored as lastDownloadId only after the download has started, so
			        // a failed start never counts as cached.
			        lastDownloadId = id.intValue();
			        GameCanvas.instance.showProgress("Downloading Attachment");
                }
			    else {
			        // A request that cannot start is cancelled and reported at once.
			        Dispatcher.instance.cancel(true);
			        GameCanvas.showAlert(NewsScreen.ERROR, null, AlertType.ERROR);
			    }
            }
            break;
        }
    }
    
    /**
     * Shows the picture view with a header in mode 1 and no thumbnail; the soft key label is
     * cleared.
     */
    private void showImage() {
        GameCanvas.instance.swapScene(storyLayout);
        headerBar.setup(story, viewWidth, 1,null);
        GameCanvas.instance.markDirty();
        this.state=2;
        this.lastMode=0;
        indicator.setText(null);
        view.setImage(image);
    }



    /**
     * The previous image is released and a collection requested before decoding, and a decode
     * failure is reported through onError.
     */
    public final void onData(byte[] data, int offset, int length) {
        switch(downloadKind){
        case 1:
            try {
                image=null;
                view.setImage(null);
                System.gc();
                image = Image.createImage(data, offset,length);
                this.showImage();
                GameCanvas.instance.showScene(storyLayout);
            }
            catch(Exception e) {
                onError("Sorry the image format was not recognised by this phone");
            }
            break;
        }
    }
    
    public final void onDataChunk(byte[] data, int offset, int length) {}
    
    /**
     * Returns to the story text in state 1 and restores its soft key label.
     */
    public final void onError(String msg) {
        GameCanvas.showAlert(msg != null ? msg : NewsScreen.ERROR, null, AlertType.ERROR);
        // lastDownloadId is reset, so the next request downloads again instead of reusing a stale
        // image.
        lastDownloadId = -1;
        GameCanvas.instance.showScene(storyLayout);
        state = 1;
        applySoftKeys();
    }
    
    /**
     * Clears the selection, then writes each id in reverse order, each preceded by attachmentId
     * when set, followed by the closing fields and a tag 3 record; an empty or null list only
     * shows noNewsMessage.
     */
    public final void setAttachments(Vector dataIds, Integer id) {
    	selectionChanged(-1);
    	this.attachmentId=id;
    	
    	if (dataIds==null || dataIds.size()==0) {
    		showMessage(noNewsMessage);
    	} else {
	    	int count=dataIds.size();
	    	while (--count>=0) {
	    		String value=(String)dataIds.elementAt(count);
                if (attachmentId!=null) RecordBuffer.write(4, (short)211, attachmentId);
	    		RecordBuffer.write(1, (short)4, value.toCharArray());
	    	}
	    	
	    	RecordBuffer.write(4, (short)206, new Integer(0xF));
	    	RecordBuffer.write(8, (short)202, new Date(1010000000000L));
	    	RecordBuffer.write(8, (short)203, new Date());
	    	RecordBuffer.write(3, (short)2);
    	}
    }
    
}
