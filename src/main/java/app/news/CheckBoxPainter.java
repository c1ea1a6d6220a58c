package app.news;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the check boxes of ChoiceItem rows.
 */
public final class CheckBoxPainter {

	public static int icon ;

	public static int checkY ;

	public static final void setIcon(int frameSet, int lineHeight) {
		icon = frameSet ;
		checkY = lineHeight ;
	}

	public static final boolean fillBackground(Graphics g, int x, int y, int width, int height, boolean fill) {
		return true ;
	}

	public static final void drawCheckBox(Graphics g, boolean checked, int x, int y, int width, int height, boolean focused) {
	}
}
