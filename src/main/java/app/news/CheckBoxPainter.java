package app.news;

import javax.microedition.lcdui.Graphics;

import app.layout.TextRenderer;
import app.ui.CellList;

/**
 * Draws the check boxes of ChoiceItem rows: a frame of the check box frame set (0 clear, 1
 * ticked), centred in the column that ends at x, with its outline and tick drawn over it.
 */
public final class CheckBoxPainter {

	public static int boxFrameSet ;

	// the least row height that fits a check box
	public static int minRowHeight ;

	public static final void setFrameSet(int frameSet, int lineHeight) {
		boxFrameSet = frameSet ;
		minRowHeight = lineHeight ;
	}

	// Fills the column in the colour already set; the box is always drawn after it.
	public static final boolean fillBackground(Graphics g, int x, int y, int width, int height, boolean fill) {
		if (fill) {
			// x is the column's right edge, so the fill starts width pixels to its left.
			g.fillRect(x - width, y, width, height) ;
		}
		return true ;
	}

	public static final void drawCheckBox(Graphics g, boolean checked, int x, int y, int width, int height, boolean focused) {
		int size = TextRenderer.frameHeights[boxFrameSet] ;
		// Centres the box in the column ending at x: x 100, width 30, box 10 gives left 80, 10
		// pixels in from each side.
		int left = x - ((width + size) >> 1) ;
		int top = y + ((height - size) >> 1) ;
		TextRenderer.drawFrame(g, left, top, boxFrameSet, checked ? 1 : 0) ;
		g.setColor(focused ? CellList.defaultBackground : FormItem.textColor) ;
		g.drawRect(left, top, size - 1, size - 1) ;
		if (checked) {
			// The tick runs from two pixels inside the left edge down to the lower middle, then up
			// to the top right.
			g.drawLine(left + 2, top + (size >> 1), left + (size >> 1) - 1, top + size - 3) ;
			g.drawLine(left + (size >> 1) - 1, top + size - 3, left + size - 3, top + 2) ;
		}
	}
}
