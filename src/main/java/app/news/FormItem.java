/*
 * Draws a list row with an optional shortcut digit box, an optional icon or animation frame, and
 * word-wrapped text. init should run before rows are built, because the constructor copies theme
 * into config and the width sums use labelWidth. loadFrom or setItem fill a row, setText wraps its
 * text and marks it dirty, and paint redraws it only while dirty or when asked to. activate either
 * reports the row's id to the shared listener or hands the row's event to the shared resolver.
 */
package app.news;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.model.Event;
import core.Handler;
import app.event.EventListener;
import app.layout.TextRenderer;
import app.ui.CellList;
import app.ui.GameCanvas;
import codec.TaggedRecord;

public class FormItem implements app.ui.Cell {

  public static int highlightColor = 0x555555;
  public static int textColor = 0;
  /**
   * When 0 or more, paint uses it as the left edge instead of the list's topPadding.
   */
  public static int leftOverride = -1;
  public static int labelGap = 2;
  /**
   * Set by setText and by a redraw request, cleared once paint has drawn the row.
   */
  protected boolean dirty;
  // width of the shortcut label box, three 'W' characters wide
  protected static int labelWidth;
  /**
   * layoutLines resets it to 0, so text starts at the row's top.
   */
  protected int lineOffset = 0;
  protected static BaseScreen theme;
  protected static Handler stateResolver;
  /**
   * The owning list, source of padding, column widths and colors; set from theme in the
   * constructor or by attach.
   */
  protected CellList config;
  protected int extraPad = 0;
  /**
   * Shared by all rows; activate calls it when a row has no event.
   */
  public static EventListener listener;
  protected int itemId;
  protected int height;
  protected char[] text;
  protected Image icon;
  public static int frameSet = -1;
  protected int iconFrame = -1;
  protected char[][] lines;
  /**
   * 0 means no label box is drawn.
   */
  protected int shortcutKey;
  protected char charCode;
  public boolean enabled;
  /**
   * The event this row was loaded from; activate passes it to the resolver.
   */
  public Event state;

  /**
   * labelWidth is three times the menu font's width of 'W'.
   */
  protected static final void init(BaseScreen screen, Handler resolver) {
    labelWidth = TextRenderer.getCharWidth( BaseScreen.menuFontId, 'W') * 3;
    theme = screen;
    stateResolver = resolver;
  }


  /**
   * Starts one menu-font line tall; config stays null when init has not run, until attach sets it.
   */
  public FormItem() {
    height = TextRenderer.getLineHeight( BaseScreen.menuFontId );
    if ( theme != null ) {
      config = theme;
    }
  }


  public final void setItem( int ordinal, char[] label, int index, boolean fullWidth, int width) {
    // shortcutKey and charCode both come from the ordinal; ordinal 0 gives the character '0'.
    shortcutKey = ordinal + 48;
    charCode = (char) (48 + ordinal);
    itemId = index;
    if ( fullWidth ) {
      // Leaves room for padding plus one pixel on each side, the gap, the label box and half a
      // box: topPadding 2, labelGap 2 and labelWidth 24 take 6 + 2 + 24 + 12 = 44 pixels.
      width -= 2 * ( config.topPadding + 1 ) + labelGap + labelWidth + (labelWidth >> 1);
    }
    setText( label, width );
  }


  protected final void setText( char[] text, int width ) {
    this.text = text;
    layoutLines( width );
    dirty = true;
  }


  /**
   * Draws the label box after labelGap, coloured by focus and enabled state, and returns the x
   * just past the box.
   */
  protected final int drawLabel( Graphics g, int x, int y, boolean focused ) {
    x += labelGap;

    if ( focused ) {
      g.setColor( theme.itemCount );
    } else {
      if ( enabled ) {
        g.setColor( CellList.disabledColor );
      } else {
        g.setColor( theme.selectedRow );
      }
    }
    g.fillRect( x, y, labelWidth, height );

    if ( focused ) {
      if ( enabled ) {
        g.setColor( CellList.scrollbarColor );
      } else {
        g.setColor( CellList.defaultBackground );
      }
    } else {
      if ( enabled ) {
        g.setColor( CellList.highlightColor );
      } else {
        g.setColor( textColor );
      }
    }

    // The digit is centred in the box: labelWidth 24 and a 6-pixel character put it at x + 12 - 1
    // - 3 = x + 8.
    int charX = x + ( labelWidth / 2 ) - 1;
    charX -= TextRenderer.getCharWidth( BaseScreen.menuFontId, charCode) / 2;
    TextRenderer.drawChar( g, BaseScreen.menuFontId, charCode, charX, y + lineOffset );


    return x + labelWidth;
  }




  /**
   * A null text gives no lines and one line height; otherwise the height is the line count times
   * the line height, and zero or one line gives one line height.
   */
  protected final void layoutLines( int width ) {
    if ( text == null ) {
      lines = null;
      height = TextRenderer.getLineHeight( CellList.fontId );
      return;
    }
    width -= labelGap;
    lines = TextRenderer.wrapChars( text, text.length, CellList.fontId, width );
    if ( 1 < lines.length ) {
      height = lines.length * TextRenderer.getLineHeight( CellList.fontId );
      lineOffset = 0;
    } else {
      height = TextRenderer.getLineHeight( CellList.fontId );
      lineOffset = 0;
    }
  }


  public void loadFrom( Event event, CellList list, int width, boolean countCells ) {

    int flags = event.flags;
    // The event is linked back to this row through event.source.
    state = event;
    event.source = this;
    enabled = event.isEnabled();
    shortcutKey = 0;

    // Needs bits 8 to 17 in range. For flags 0x400, bits is 4, its lowest set bit is bit 2, and the
    // label becomes '2'.
    if ( flags != -1  &&
     (   ( flags & 0x3ff00 )  >= 256  &&  ( flags & 0x3ff00 ) <= 0x20000 ) ) {

      // the lowest set flag bit selects the label digit
      int bits = flags / 256;
      char code = 0x30;
      // Stays a space with shortcutKey 0 when no bit is found, so no label box is drawn.
      charCode = 0x20;
      int ordinal = 0x30;
      for (; 0 != bits; bits >>= 1 ) {
        if ( ( bits & 1 ) != 0 ) {
          shortcutKey = ordinal;
          charCode = code;
          break;
        }
        ordinal++;
        code++;
      }
    }

    width -= 2 * ( list.topPadding + 1 ) + labelGap + labelWidth + ( labelWidth >> 1 );
    // Event value 2 is the icon image; value 3 is the animation frame index, read only when
    // frameSet is set, with -1 meaning no frame.
    icon = ( Image ) event.getValue( 2 );

    if ( icon != null &&
         height < icon.getHeight() ) {
      height = icon.getHeight();
    }
    if ( frameSet != -1 ) {
      iconFrame = event.getInt( 3 );
      if ( iconFrame != -1 &&
           height < TextRenderer.frameHeights[ frameSet ] ) {
        height = TextRenderer.frameHeights[ frameSet ];
      }
    }
    setText( event.text, width );
  }
  /**
   * Rows take no typed input.
   */
  public boolean handleInput( int key, TaggedRecord data, int[] index ) {
    return false;
  }


  public void attach( CellList list ) {
    config = list;
  }

  public int getCellHeight() {
    return height;
  }


  public void paint( Graphics g,
                     int y,
                     int width,
                     boolean redraw,
                     int background,
                     int scrollPos,
                     boolean focused,
                     boolean pinned )
  {
    int drawAt = config.topPadding;
    if ( leftOverride >= 0 ) {
      drawAt = leftOverride;
    }
    // Rows are redrawn only when marked dirty by setText or when redraw is set.
    dirty |= redraw;

    if ( dirty ) {
      // A focused row is highlighted only when the list has more than one cell or the row is
      // disabled.
      focused &= config.getCellCount() > 1  ||  ! enabled;
      if ( focused ) {
        g.setColor( highlightColor );
      } else {
         if ( enabled ) {
           g.setColor( CellList.focusColor );
         } else {
           g.setColor( background );
         }
      }
      g.fillRect( drawAt, y, width, height );

      if ( shortcutKey != 0 ) {
        drawAt = drawLabel( g, drawAt, y, focused );
      }

      if ( enabled ) {
        g.setColor( CellList.scrollbarColor );
      } else if ( focused ) {
        g.setColor( CellList.defaultBackground );
      } else {
        g.setColor( textColor );
      }

      // The content starts a quarter of a label box past the label, plus extraPad; with labelWidth
      // 24 that is 6 pixels. An icon or frame is centred vertically and followed by a 2-pixel gap.
      drawAt += (labelWidth >> 2) + extraPad;
      if ( icon != null ) {
        g.drawImage( icon, drawAt, y +
                     ( height - icon.getHeight() )/2, Graphics.LEFT | Graphics.TOP );
        drawAt += ( icon.getWidth() + 2 );
      } else if ( iconFrame >= 0 ) {
        TextRenderer.drawFrame( g, drawAt, y +
                         ( height - TextRenderer.frameHeights[frameSet] )/2, frameSet, iconFrame );
        drawAt += ( TextRenderer.frameWidths[frameSet] + 2 );
      }

      if ( lines != null ) {
        for ( int i = 0; i < lines.length; i++ ) {
          TextRenderer.drawChars( g, CellList.fontId, lines[i], 0,
                                   lines[i].length, drawAt, y + lineOffset );
          // Each wrapped line moves down by one line height; y is a local copy, so the
          // caller is unaffected.
          y += TextRenderer.getLineHeight( CellList.fontId );
        }
      } else if ( text != null ) {
        TextRenderer.drawChars( g, CellList.fontId, text, 0,
                                 text.length, drawAt, y + lineOffset );
      }
      dirty = false;
    }
  }


  public void detach() {
  }

  /**
   * Plain rows have no cells, so focus stays at 0 either way.
   */
  public int moveLeft( int windowSize ) {
    return 0;
  }


  public int moveRight( int windowSize ) {
    return 0;
  }


  public boolean accepts( int key ) {
    return false;
  }

  public boolean handleCellKey( int key ) {
    return false;
  }

  /**
   * Without an event the listener must be set, since it is called directly with itemId and null; a
   * resolver that returns true triggers the canvas progress display.
   */
  public void activate() {
    if ( state == null ) {
      listener.handleEvent( itemId, null );
    } else {
      if ( stateResolver.dispatch( state ) ) {
        GameCanvas.instance.showProgress( null );
      }
    }
  }

  /**
   * The hash is the shortcut key, so rows without a label digit all hash to 0.
   */
  public final int hashCode() {
    return shortcutKey;
  }


  public final boolean equals( Object obj ) {
    // Rows compare equal by shortcutKey only, so two rows with the same label digit are equal, and
    // every row with shortcutKey 0 is too. Throws on null.
    return obj.hashCode() == shortcutKey;
  }

}
