package app.layout;

import app.ui.GameCanvas;
import app.ui.Item;
import app.ui.TextItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableText implements Item {

    private static int padding=2;

    private int backColor=0xFFFFFF;
    private int foreColor=0x000000;

    private boolean scrollEnabled;

    private int width;
    private int height;

    private boolean canUp;
    private boolean canDown;

    private boolean dirty;

    private int fontSize;
    private int charWidth;

    private TextItem host;

    private char[][] lines=null;

    private int scrollOffset;
    private int maxScroll;
    private int imageMaxScroll;
    private int scrollStep;

    private int innerWidth;
    private int innerHeight;

    private int linesPerPage;

    private int x;
    private int y;

    private boolean centered;
    
    private int[] lineWidths;

    private Image image=null;
     
    public ScrollableText(int fontSize, TextItem host) {
        this.fontSize=fontSize;
        charWidth=TextRenderer.getLineHeight(this.fontSize);
 
        this.host=host;
 
		width=((Displayable)GameCanvas.instance).getWidth();
 
        // The names are swapped here: innerHeight is the text wrap width and innerWidth is the
        // usable vertical space, as set again in arrange.
        innerHeight=width-padding*2;
    }
     
    public final void setText(String body,char[] marker) {
        lines=TextRenderer.wrapText(body,fontSize,innerHeight);
        if (marker!=null) {
        	int count=lines.length;
        	char[][] tmp=new char[count+3][];
        	System.arraycopy(lines,0,tmp,0,count);
        	char[] empty=new char[0];
        	tmp[count++]=empty;
        	tmp[count++]=marker;
        	tmp[count++]=empty;
        	lines=tmp;
        }
        
        lineWidths=null;
        centered=false;
         
        recalculate();
    }
     
    public final void setContent(char[] content,boolean measure,boolean center) {
    	lines=TextRenderer.wrapChars(content,content.length,fontSize,innerHeight);
        if (measure) {
        	lineWidths=TextRenderer.getLineOffsets(fontSize,lines,0,lines.length,1);
        } else {
        	lineWidths=null;
        }
        centered=center;
         
        recalculate();
    }
     
    private void recalculate() {
        scrollOffset=0;
     
        if (height > 0) {
            // The page size comes from the vertical space divided by line height; for example 120
            // / 12 gives 10 lines.
            linesPerPage=innerWidth / charWidth;
            maxScroll=(lines.length - linesPerPage);
            if (maxScroll < 0) {
            	maxScroll=0;
            }
            // Text scrolls a quarter page per step, with a minimum of one line; images scroll 10
            // pixels.
            scrollStep=Math.max(1,linesPerPage / 4);
        }
         
        updateIconState();
    }
     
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

    private void updateIconState() {
        // Icon state: 3 means no arrows, 1 means down only, 2 means both, 0 means up only.
        int index=3;
        if (scrollEnabled) {
        	int steps=image == null?maxScroll:imageMaxScroll;
             
        	if (scrollOffset > 0) {
        		if (scrollOffset < steps) {
                    index=2;
                } else {
                    index=0;
                }
            } else if (scrollOffset < steps) {
            	index=1;
            }
        }
         
        host.setIconState(index);
    }
     
    public final boolean handleMove(boolean reset,boolean flag) {
        // When the content fits on one page, moving passes on to the neighbouring item, if there
        // is one, in place of scrolling.
        if ((lines == null && image==null)
        	|| (lines!=null && lines.length <= linesPerPage)
            || (image != null && image.getHeight() <= height)) {
               
            if (canUp || canDown) {
            	GameCanvas.instance.navigate(reset,canUp);
                return false;
            }
        }
         
        // flag turns scrolling on without moving, so the first key press only switches on the
        // arrows.
        if (flag) {
            scrollEnabled=true;
            updateIconState();
            return false;
        }
         
        // At the top, scrolling is switched off and true is returned, so focus can leave the item.
        if (scrollOffset == 0) {
            scrollEnabled=false;
            updateIconState();
            return true;
        }
        scrollOffset-=image == null?scrollStep:10;
         
        if (scrollOffset < 0) {
            scrollOffset=0;
        }
         
        invalidate();

        updateIconState();

        return false;
    }

    public final boolean handleSelect(boolean reset,boolean flag) {
         
        if ((lines == null && image==null)
        	|| (lines != null && lines.length <= linesPerPage)
            || (image != null && image.getHeight() <= height)) {
               
            if (canUp || canDown) {
                GameCanvas.instance.navigate(reset,!canDown);
                return false;
            }
        }
         
        if (flag) {
            scrollEnabled=true;
            updateIconState();
            return false;
        }
         
        // At the end, scrolling is switched off and true is returned, so focus can leave downward.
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
     
    public final void reset() {}
     
    public final boolean handlePointer(int dir,int key) {
        return false;
    }
     
    public final boolean handleKey(int keyCode) {
        return false;
    }
     
    public final void paint(Graphics g,int scene) {
        if (dirty) {
            g.setColor(backColor);
            g.fillRect(x,y,width,height);
             
            g.setClip(x,y,width,height);
             
				if (image != null) {
					// Anchor 20 is TOP|LEFT; the image is centred horizontally and moved up by the
					// scroll offset.
					g.drawImage(image,x + (width - image.getWidth()) / 2,y - scrollOffset,20);
				} else if (lines!=null) {
           		 	g.setColor(foreColor);
                    int count=Math.min(lines.length - scrollOffset,linesPerPage);
                     
                    int left=lineWidths != null?x + width / 2:x + padding;
                    int top;

                    // Text is centred vertically only when every line fits on the page.
                    if (centered && count == lines.length) {
                        top=y + (height - (count * TextRenderer.getLineHeight(fontSize))) / 2;
                    } else {
                        top=y + padding;
                    }
         
                    TextRenderer.drawLines(g,fontSize,lines,scrollOffset,count,left,top,lineWidths);
 }

            dirty=false;

            GameCanvas.instance.clipToBounds(g);
        }
    }
     
    public final int arrange(int width,int height,int x,int y,boolean up,boolean down,boolean flag) {
    	this.width=width;
        this.height=height;
        this.x=x;
        this.y=y;
        canUp=up;
        canDown=down;
        dirty=true;
         
        innerHeight=this.width - (padding * 2);
        innerWidth=this.height - (padding * 2);
 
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

    public final void onFocusChanged(boolean flag) {}

	public final void onAttach() {}

	public final int getHeight() {
		return height;
	}

	public final void onShow() {}
	public final void onHide() {}
}
