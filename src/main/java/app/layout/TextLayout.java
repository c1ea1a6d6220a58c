/*
 * Draws a single row of text cells and computes their widths, using static fields shared by every
 * caller. setBounds sets the font, per-item alignments, row height and available extent.
 * measureItems and distributeExtent fill the width array that drawItems uses. drawItems also
 * records endIndex, which selectNext reads, so a row must be drawn before selection can move
 * forward. selectPrevious and selectNext move selectedIndex and return an adjusted first visible
 * index.
 */
package app.layout;

import app.ui.GameCanvas;
import javax.microedition.lcdui.Graphics;

public final class TextLayout {
	/**
	 * Alignment codes in alignments are read by drawText: 1 is left, 0 is right and any other
	 * value is centre.
	 */
	public static int padding = 1,rightPad = 1,fontIndex,height, selectedIndex = 0, maxExtent,originX,gap=1,highlightColor = 0xFFFF00,selectedTextColor =0;
	public static int[] alignments;
	/**
	 * One past the last item drawn by the latest drawItems call; selectNext uses it to tell when
	 * the selection reaches the right edge.
	 */
	private static int endIndex;
	
	public static final void setBounds(int font, int[] aligns, int rowHeight, int width) {
		fontIndex=font;
		alignments=aligns;
		height=rowHeight;
		maxExtent = width;
	}
	
	/**
	 * Each item fills its own width and is followed by a gap-sized step; only when
	 * selectionEnabled is true does the selected item use the highlight colours.
	 */
	public static final void drawItems(Graphics g, char[][] items, int y, int[] extent, int start, int backColor, int textColor, boolean selectionEnabled) {
		int i;
		g.setClip(originX, y, maxExtent ,height );
		i = originX;
		endIndex = start;
        // endIndex ends one past the last item whose start lies inside maxExtent, so the item that
        // only partly fits is drawn too; the gap is not counted here.
        while (endIndex<items.length && i<originX+maxExtent) {
        	// With originX 0, maxExtent 100 and extents of 40, the running total goes 40, 80, 120,
        	// so endIndex ends at start plus 3.
        	i+=extent[endIndex++];
        }
	    
	    //draw field
	    int left = originX;
	    for (i=start;i<endIndex;i++) {
	        int w=extent[i];
	        
	        g.setColor(selectionEnabled && i==selectedIndex?highlightColor:backColor);
	        g.fillRect(left,y,w,height);
	        
	        g.setColor(selectionEnabled && i==selectedIndex?selectedTextColor:textColor);
	        drawText(g,items[i],items[i].length,left,y,w,alignments[i]);
	        
            left+=w+gap;
	    } 
	    GameCanvas.instance.clipToBounds(g);
	}
	
	 /**
	  * Anchors x at the left plus padding, the right minus rightPad, or the centre, and
	  * getAlignOffset turns that anchor into the offset that drawChars needs.
	  */
	 public static final void drawText(Graphics g, char[] label, int labelLen,int left, int y, int width, int align) {
	     int x = left;
	     int alignFlag=0;
	     
	    if (align==1)
        {
            x+=padding;
            alignFlag=Graphics.TOP | Graphics.LEFT;
        }
        else if (align==0)
        {
            x+=width-rightPad;
            alignFlag=Graphics.TOP | Graphics.RIGHT;
        }
        else
        {
            x+=width/2;
            alignFlag=Graphics.TOP | Graphics.HCENTER;
        }
	    
	    int xOffset=TextRenderer.getAlignOffset(fontIndex, label, 0, labelLen, alignFlag);
	    TextRenderer.drawChars(g, fontIndex, label, 0, labelLen, x+xOffset, y);
	 }
	 
	 /**
	  * index is the first visible item; it follows the selection back when the selection moves
	  * above it, so selected 3 with index 3 becomes 2 and 2.
	  */
	 public static final int selectPrevious(int index) {
		if(selectedIndex > 0) {
            selectedIndex--;
           	if(selectedIndex < index) {
            	index--;
            }
        }
		return index;
	 }
	 
	 /**
	  * The item count is taken from alignments.length; with endIndex 4, moving the selection from
	  * 2 to 3 reaches endIndex minus 1 and advances index.
	  */
	 public static final int selectNext(int index) {
		if(selectedIndex < alignments.length-1) {
            selectedIndex++;
            if(selectedIndex >= endIndex-1) {
                index++;
            }
        }
		return index;
	 }
	 
	 /**
	  * Each width is the text width plus both paddings; widths only grow unless relax is set, and
	  * the result says whether any width changed.
	  */
	 public static final boolean measureItems(char[][] items, int[] itemWidths, boolean relax) {
		 boolean newLayout = false;
		 
		 int index = items.length;
		 while(--index >= 0) {
			 int width = TextRenderer.getCharsWidth(TextLayout.fontIndex, items[index], 0, items[index].length) + (TextLayout.rightPad + TextLayout.padding);
			 if(relax || width > itemWidths[index]) {
				 itemWidths[index] = width;
				 newLayout = true;
			 }
		 }
		 
		 return newLayout;
	 }
	 
	 /**
	  * The spare space is split evenly and any remainder is dropped: with maxExtent 100 and a sum
	  * of 71 over 3 items, each gains 9 and the total reaches 98.
	  */
	 public static final void distributeExtent(int nItems, int[] itemWidths) {
		 int sum = 0;
		 int i = nItems;
		 while(--i >= 0) {
			 sum+=itemWidths[i];
		 }
		 if(sum < TextLayout.maxExtent) {
			 int spare = (TextLayout.maxExtent - sum) / nItems;
			 i = nItems;
			 while(--i >= 0) {
				 itemWidths[i]+=spare;
			 }
		 }
	 }
}
