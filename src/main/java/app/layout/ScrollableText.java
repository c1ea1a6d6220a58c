/*
 * Shows a block of wrapped text, or an image, inside a fixed rectangle that the user can scroll.
 * setText and setContent wrap the text into lines at wrapWidth. recalculate then derives the page
 * size and scroll limits from the pageHeight that arrange supplies, so those limits exist only
 * once arrange has given a positive height. moveUp and moveDown shift scrollOffset by whole lines
 * for text or by 10 pixels for an image. They report the scroll position to the host via
 * updateIconState, and paint redraws only while the dirty flag is set.
 */
package app.layout;

import app.ui.GameCanvas;
import app.ui.Item;
import app.ui.TextItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableText implements Item {

    /**
     * Margin in pixels on each side; it is subtracted twice from both the width and the height.
     */
    private static int padding=2;

    private int backColor=0xFFFFFF;
    private int foreColor=0x000000;

    /**
     * Turned on only by a toEnd move and off again when a move hits either limit; while it is off,
     * updateIconState always reports 3.
     */
    private boolean scrollEnabled;

    private int width;
    private int height;

    /**
     * Neighbour flags from arrange; when the content fits, they decide whether a move is handed to
     * the canvas navigation.
     */
    private boolean canUp;
    private boolean canDown;

    /**
     * paint draws only while this is set; arrange and invalidate set it and paint clears it.
     */
    private boolean dirty;

    private int fontIndex;
    private int lineHeight;

    private TextItem host;

    private char[][] lines=null;

    /**
     * Index of the first visible line for text, or the pixel offset from the image's top edge for
     * an image.
     */
    private int scrollOffset;
    /**
     * Largest first-line index, lines.length minus linesPerPage, clamped at 0; for example, 12
     * lines with 5 per page give 7.
     */
    private int maxScroll;
    /**
     * Image height minus the item height, clamped at 0, so a 300 pixel image in a 120 pixel item
     * can scroll 180 pixels.
     */
    private int imageMaxScroll;
    /**
     * A quarter of a page in lines, at least 1: 10 lines per page step by 2, and 3 lines per page
     * step by 1.
     */
    private int scrollStep;

    private int pageHeight;
    private int wrapWidth;

    private int linesPerPage;

    private int x;
    private int y;

    private boolean centered;
    
    /**
     * When non-null, each line is drawn from the horizontal centre using these values from
     * getLineOffsets; when null, text starts at the left padding.
     */
    private int[] lineWidths;

    private Image image=null;
     
    /**
     * The width comes from the canvas, so wrapping works before arrange runs; arrange later
     * replaces it.
     */
    public ScrollableText(int fontIndex, TextItem host) {
        this.fontIndex=fontIndex;
        lineHeight=TextRenderer.getLineHeight(this.fontIndex);
 
        this.host=host;
 
		width=((Displayable)GameCanvas.instance).getWidth();
 
        // wrapWidth is the text wrap width; it is set again in arrange, together with pageHeight,
        // the usable vertical space.
        wrapWidth=width-padding*2;
    }
     
    /**
     * Wraps at the current wrapWidth; a non-null marker is appended after a blank line and
     * followed by another, which is why the array grows by three.
     */
    public final void setText(String body,char[] marker) {
        lines=TextRenderer.wrapText(body,fontIndex,wrapWidth);
        if (marker!=null) {
        	int count=lines.length;
        	char[][] extended=new char[count+3][];
        	System.arraycopy(lines,0,extended,0,count);
        	char[] empty=new char[0];
        	extended[count++]=empty;
        	extended[count++]=marker;
        	extended[count++]=empty;
        	lines=extended;
        }
        
        lineWidths=null;
        centered=false;
         
        recalculate();
    }
     
    /**
     * content.length is passed as the count, so the whole array is wrapped; center takes effect in
     * paint only when every line fits on one page.
     */
    public final void setContent(char[] content,boolean measure,boolean center) {
    	lines=TextRenderer.wrapChars(content,content.length,fontIndex,wrapWidth);
        if (measure) {
        	lineWidths=TextRenderer.getLineOffsets(fontIndex,lines,0,lines.length,1);
        } else {
        	lineWidths=null;
        }
        centered=center;
         
        recalculate();
    }
     
    /**
     * Always returns to the top; the limits are recomputed only when height is positive, otherwise
     * the previous values stay. For example, pageHeight 100 with lineHeight 12 gives 8 lines per
     * page, and 20 lines give maxScroll 12 and scrollStep 2.
     */
    private void recalculate() {
        scrollOffset=0;
     
        if (height > 0) {
            linesPerPage=pageHeight / lineHeight;
            maxScroll=(lines.length - linesPerPage);
            if (maxScroll < 0) {
            	maxScroll=0;
            }
            scrollStep=Math.max(1,linesPerPage / 4);
        }
         
        updateIconState();
    }
     
    /**
     * A null image keeps the old imageMaxScroll, but updateIconState and the moves then use the
     * text limit because they test image for null.
     */
    public final void setImage(Image img) {
        image=img;
        scrollOffset=0;
        if (image != null) {
            imageMaxScroll=Math.max(image.getHeight() - height,0);
        }
         
        invalidate();
         
        updateIconState();
    }
     
    public final void setColors(int fore,int back) {
        foreColor=fore;
        backColor=back;
    }

    /**
     * Reports 2 when the view can move both ways, 0 when the offset is past zero and at the limit,
     * 1 when it is at the top with more below, and 3 otherwise, including when nothing can scroll.
     */
    private void updateIconState() {
        int iconState=3;
        if (scrollEnabled) {
        	int limit=image == null?maxScroll:imageMaxScroll;
             
        	if (scrollOffset > 0) {
        		if (scrollOffset < limit) {
                    iconState=2;
                } else {
                    iconState=0;
                }
            } else if (scrollOffset < limit) {
            	iconState=1;
            }
        }
         
        host.setIconState(iconState);
    }
     
    /**
     * Returns true only when scrolling ends at the top, so the caller can move focus; every other
     * outcome consumes the key and returns false.
     */
    public final boolean moveUp(boolean horizontal,boolean toEnd) {
        if ((lines == null && image==null)
        	|| (lines!=null && lines.length <= linesPerPage)
            || (image != null && image.getHeight() <= height)) {
               
            // When the content fits and a neighbour exists, the move goes to the canvas instead;
            // with no neighbour, control falls through to the scrolling logic.
            if (canUp || canDown) {
            	GameCanvas.instance.navigate(horizontal,canUp);
                return false;
            }
        }
         
        // toEnd turns scrolling on without moving, so the first key press only switches on the
        // arrows.
        if (toEnd) {
            scrollEnabled=true;
            updateIconState();
            return false;
        }
         
        // At the top, a further up press switches scrolling off and gives the key back.
        if (scrollOffset == 0) {
            scrollEnabled=false;
            updateIconState();
            return true;
        }
        // Text moves by scrollStep lines and an image by 10 pixels, then the offset is clamped at
        // 0.
        scrollOffset-=image == null?scrollStep:10;
         
        if (scrollOffset < 0) {
            scrollOffset=0;
        }
         
        invalidate();

        updateIconState();

        return false;
    }

    /**
     * Mirrors moveUp for the lower limit, passing the negated canDown to the canvas navigation.
     */
    public final boolean moveDown(boolean horizontal,boolean toEnd) {
         
        if ((lines == null && image==null)
        	|| (lines != null && lines.length <= linesPerPage)
            || (image != null && image.getHeight() <= height)) {
               
            if (canUp || canDown) {
                GameCanvas.instance.navigate(horizontal,!canDown);
                return false;
            }
        }
         
        if (toEnd) {
            scrollEnabled=true;
            updateIconState();
            return false;
        }
         
        // The limit depends on whether an image is set, matching the one updateIconState uses.
        if (scrollOffset == (image == null?maxScroll:imageMaxScroll)) {
            scrollEnabled=false;
            updateIconState();
            return true;
        }
        if (image == null) {
            scrollOffset+=scrollStep;
            if (scrollOffset > maxScroll) {
            	scrollOffset =maxScroll;
            }
        } else {
            scrollOffset+=10;
            if (scrollOffset > imageMaxScroll) {
                scrollOffset =imageMaxScroll;
            }
        }
         
        invalidate();
 
        updateIconState();
        return false;
    }
     
    public final void onFire() {}
     
    public final boolean handleKeyRepeat(int keyCode,int gameAction) {
        return false;
    }
     
    public final boolean handleKey(int keyCode) {
        return false;
    }
     
    /**
     * Clears the whole rectangle before drawing, so a scroll never leaves stale pixels; the image
     * is centred horizontally and shifted up by scrollOffset.
     */
    public final void paint(Graphics g,int scrollPos) {
        if (dirty) {
            g.setColor(backColor);
            g.fillRect(x,y,width,height);
             
            g.setClip(x,y,width,height);
             
				if (image != null) {
					g.drawImage(image,x + (width - image.getWidth()) / 2,y - scrollOffset,20);
				} else if (lines!=null) {
           		 	g.setColor(foreColor);
                    // Draws at most one page: 20 lines at offset 15 with 8 per page draw 5.
                    int count=Math.min(lines.length - scrollOffset,linesPerPage);
                     
                    int left=lineWidths != null?x + width / 2:x + padding;
                    int top;

                    // Centring needs count to equal lines.length, which holds only at offset 0
                    // with every line fitting; for example, height 100 and 3 lines of 12 give top
                    // = y + 32.
                    if (centered && count == lines.length) {
                        top=y + (height - (count * TextRenderer.getLineHeight(fontIndex))) / 2;
                    } else {
                        top=y + padding;
                    }
         
                    TextRenderer.drawLines(g,fontIndex,lines,scrollOffset,count,left,top,lineWidths);
 }

            dirty=false;

            GameCanvas.instance.clipToBounds(g);
        }
    }
     
    /**
     * Stores the geometry and forces a repaint; existing lines are not rewrapped at the new
     * wrapWidth, only their limits are recomputed, and the given height is returned unchanged.
     */
    public final int arrange(int width,int height,int x,int y,boolean up,boolean down,boolean needsRedraw) {
    	this.width=width;
        this.height=height;
        this.x=x;
        this.y=y;
        canUp=up;
        canDown=down;
        dirty=true;
         
        wrapWidth=this.width - (padding * 2);
        pageHeight=this.height - (padding * 2);
 
        // The image limit follows the new height; the text scroll limits are recalculated only if
        // text exists, because recalculate reads lines.length.
        if (image != null) {
            imageMaxScroll=Math.max(image.getHeight() - height,0);
        }
        if (lines != null) {
            recalculate();
        }
         
        return height;
    }

    public final void invalidate() {
        dirty=true;
    }

    public final void onFocusChanged(boolean focused) {}

	public final void onFailure() {}

	/**
	 * Returns the height from the last arrange, or 0 before the first one.
	 */
	public final int getHeight() {
		return height;
	}

	public final void onHide() {}
	public final void onShow() {}
}
