/*
 * Wraps an app Item as an lcdui CustomItem so that a Form can hold it, as openForm does with the
 * banner. The size is fixed at construction to the canvas width and the item's height, and is
 * reported as both minimum and preferred.
 */
package app.login;

import app.ui.GameCanvas;
import app.ui.Item;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ContentItem extends CustomItem {

	private Item content ;
	private int contentHeight, contentWidth ;
	
	public ContentItem(Item contentItem) {
		super(null) ;
		
		this.content = contentItem ;
		contentWidth = ((Displayable)GameCanvas.instance).getWidth() ;
		contentHeight = contentItem.getHeight() ;
	}
	protected final int getMinContentWidth() {
		return contentWidth ;
	}
	protected final int getMinContentHeight() {
		return contentHeight ;
	}
	protected final int getPrefContentWidth(int width) {
		return contentWidth ;
	}
	protected final int getPrefContentHeight(int height) {
		return contentHeight ;
	}
	protected final void paint(Graphics g, int width, int height) {
		content.invalidate() ;
		content.paint(g, 0) ;
	}
	
}
