/*
 * Extends the base row with extra columns to the right of the label: text cells held in items and
 * check boxes held in checked, each drawn in one entry of the owning list's columnWidths. mode
 * picks the behaviour: 1 is a plain row handled by the base class, 2 is a check-box row set up by
 * setItems, and 3 is a row whose focused cell takes keys and activation. focusIndex tracks the
 * focused cell within the row; moveLeft and moveRight change it, and paint, toggleChecked,
 * activate and handleCellKey read it. A pinned row paints the static labels as a column header
 * instead of its own content.
 */
package app.news;

import javax.microedition.lcdui.Graphics;

import app.model.Event;
import app.layout.TextRenderer;
import app.ui.CellList;

public class ChoiceItem extends FormItem {

  /**
   * Compared with event.kind in loadFrom: a typeChoice event gives a row with one check box and a
   * typeList event gives one text cell plus one check box; typeText is the value key read for a
   * choice row.
   */
  public static int typeChoice = 2;
  public static int typeList = 4;
  public static int typeText = 1;
  public static int bgColor = 0;
  public static int whiteColor = 0xFFFFFF;
  public static int defaultSpacing = 5;
  public static int focusRectColor = 0xFF0000;
  // when set, only the focused cell is highlighted and framed
  public static boolean singleCellFocus = false;
  /**
   * Header text, one entry per column, drawn only by paintBackground for pinned rows.
   */
  public static char[][] labels;
  public Object value;
  public Cell[] items;
  public int mode;
  public boolean[] checked;
  /**
   * Number of check boxes paint draws; setItems sets it to checked.length and a plain loadFrom
   * sets it to 0.
   */
  public int optionCount;
  /**
   * Height of the wrapped label alone, kept so layout and activate can shrink the row back before
   * growing it to fit a cell.
   */
  private int labelHeight;
  /**
   * Each row keeps its own focused cell, so rows with fewer cells never see a larger index;
   * setItems resets it to 0.
   */
  private int focusIndex = 0;

  /**
   * itemId -1 marks the id as unset, so loadFrom takes event.id for a choice row.
   */
  public ChoiceItem() {
    mode = 1;
    itemId = -1;
  }


  /**
   * mode stays 0, so the switches in moveLeft, moveRight and activate match no case.
   */
  public ChoiceItem( CellList screen, int index ) {
    attach( screen );
    itemId = index;
  }


  /**
   * With a check box the row becomes mode 2 with one box; otherwise it holds one empty cell in
   * mode 3.
   */
  public ChoiceItem( CellList screen, String text, int width, boolean withCheckBox ) {
    attach( screen );
    if ( withCheckBox ) {
      setItems( null, new boolean[1] );
    } else {
      items = new Cell[1];
      items[0] = new Cell();
      mode = 3;
    }
    setText( text.toCharArray(), width );
    labelHeight = height;
  }




  /**
   * The caller's mode is used as given, and a CycleCell can make the row taller than its label.
   */
  public ChoiceItem( CellList screen, String text, Cell cell, int width, int cellMode )
  {
    attach( screen );
    items = new Cell[1];
    items[ 0 ] = cell;
    setText( text.toCharArray(), width );
    labelHeight = height;
    mode = cellMode;

    if ( cell instanceof CycleCell) {
      CycleCell cycle = ( CycleCell ) cell;
      if ( height < cycle.textHeight ) {
        height = cycle.textHeight;
      }
    }
  }




  /**
   * Height becomes the larger of labelHeight and the first cell's laid-out text height; later
   * cells are not measured.
   */
  public final void layout( char[] text, int align, int width ) {

    height = labelHeight;
    if ( items != null ) {
      int h = items[0].layoutText( text, align, width );
      if ( h > height ) {
        height = h;
      }
    }
  }

  public final void fitHeight( CycleCell cycle ) {
    if ( height < cycle.textHeight ) {
      height = cycle.textHeight;
    }
  }


  /**
   * Flips the focused box without invalidating the list or notifying the listener, unlike activate
   * in mode 2.
   */
  public final void toggleChecked() {
    checked[focusIndex] = ! checked[focusIndex];
  }




  /**
   * The label is re-wrapped at column 0's width, and the caller's checks array is kept, so later
   * changes to it show in the row. With two texts and three boxes, columns 1 and 2 hold the text
   * cells and columns 3 to 5 the boxes.
   */
  public final void setItems( char[][] text, boolean[] checks ) {


    layoutLines( config.columnWidths[0] );

    if ( text != null ) {
      items = new Cell[text.length];
      for ( int j = 0; j < text.length; j++ ) {
        items[j] = new Cell();
        // Text cell j is laid out with columnWidths[j], so columnWidths needs at least text.length
        // entries.
        int h = items[j].layoutText( text[j], 1, config.columnWidths[j] );
        if ( height < h ) {
          height = h;
        }
      }
    }
    optionCount = checks.length;
    checked = checks;

    if (height < CheckBoxPainter.minRowHeight) {
      height = CheckBoxPainter.minRowHeight;
    }
    mode = 2;
    focusIndex = 0;
    config.recalcLayout();
  }





  public final boolean isChecked( int index ) {
    if ( mode == 2 ) {
      return checked[index];
    }
    return false;
  }





  /**
   * A choice or list event with add set becomes a disabled check-box row; any other event resets
   * the row to a plain mode 1 row without cells.
   */
  public final void loadFrom( Event event, CellList list, int width, boolean add ) {
    value = null;

    if ( add && event.kind == typeChoice) {
      super.loadFrom( event, list, width, false );
      // setItems re-wraps the label at columnWidths[0], replacing the wrap the base load made at
      // the reduced row width.
      setItems( null, new boolean[1] );
      enabled = false;
      value = event.getValue( typeText );
      if ( itemId == -1 ) {
        itemId = event.id;
      }
      return;
    }

    if ( add && event.kind == typeList ) {
      super.loadFrom( event, list, width, false );
      setItems( new char[][] { ( char[] ) event.getValue( 1 ) }, new boolean[1] );
      enabled = false;
      return;
    }

    mode = 1;
    items = null;
    optionCount = 0;
    super.loadFrom( event, list, width, false );
  }




  /**
   * x starts at -1 and column 0 is one pixel wider, so with widths {40, 30} the fills cover x 0 to
   * 39 and 41 to 69, leaving a one-pixel gap between columns.
   */
  private void paintBackground( Graphics g, int y ) {
    int x = -1;
    int[] cellWidths = config.columnWidths;

    // Needs labels set and columnWidths at least labels.length long.
    for ( int i = 0; i < labels.length; i++ ) {
      g.setColor( bgColor );
      int cellWidth = cellWidths[i];
      if ( i == 0 ) {
        cellWidth++;
      }
      g.fillRect( x + 1, y, cellWidth - 1, height );

      g.setColor( whiteColor );
      TextRenderer.drawChars( g, CellList.fontId, labels[i],
       0, labels[i].length, x + 3, y );
      x += cellWidth;
    }
  }





  public final void paint( Graphics g, int y, int rowWidth, boolean redraw,
                           int background, int scrollPos, boolean focused,
                           boolean pinned )
  {
    if ( pinned ) {
      paintBackground( g, y );
      return;
    }

    int[] cellWidths = config.columnWidths;
    // A plain row spans the whole width minus padding on both sides; a row with columns keeps its
    // label inside column 0.
    int width = mode == 1 ? rowWidth - ( config.topPadding << 1 ) : cellWidths[0];
    super.paint( g, y, width, redraw,
                 config.columnColors != null ? config.columnColors[0] : background, scrollPos,
                 focused, pinned );
    int x = config.topPadding + cellWidths[0];
    if ( items != null ) {
      for ( int i = 0; i < items.length; i++ ) {
        if ( focused && ! singleCellFocus ) {
          if ( config.focusColumnColors != null ) {
            g.setColor( config.focusColumnColors[ i + 1 ] );
          } else {
            g.setColor( config.focusBorderColor );
          }
        } else if ( config.columnColors != null ) {
          g.setColor( config.columnColors[ i + 1 ] );
        } else {
          g.setColor( background );
        }
        int cellWidth = cellWidths[i + 1] - 1;
        // x grows by the cell's full column width before drawing, so with topPadding 2 and widths
        // {40, 30} the first cell is drawn at x 72 with width 29.
        x += cellWidth + 1;
        boolean active = focused;
        if ( singleCellFocus ) {
          active &= i == focusIndex;
        }

        // The cell's paintBackground result decides whether its content is drawn on this pass.
        if ( items[i].paintBackground( g, x, y, cellWidth, height, active, redraw ) ) {
          items[i].paint( g, x, y, cellWidth, active, false );
        }
      }
    }

    if ( ! redraw ) {
      return;
    }
    // Check boxes use the columns after the text cells, so columnWidths needs items.length +
    // optionCount + 1 entries.
    int startGroup = items != null ? items.length : 0;

    for ( int i = 0; i < optionCount; i++ ) {
      if ( focused && ! singleCellFocus ) {
        g.setColor( highlightColor );
      } else {
        g.setColor( background );
      }

      int cellWidth = cellWidths[startGroup + i + 1] - 1;
      x += cellWidth + 1;

      if ( CheckBoxPainter.fillBackground( g, x, y, cellWidth, height + 1, true ) ) {
        boolean boxFocused = focused;
        if ( singleCellFocus ) {
          boxFocused &= i == focusIndex;
        }
        CheckBoxPainter.drawCheckBox( g, this.checked[ i ], x, y, cellWidth, height, boxFocused );
      }
    }

    if ( focused && singleCellFocus ) {
      g.setColor( focusRectColor );
      x = config.topPadding;
      // The focus frame is placed by summing the widths of the label column and the cell columns
      // before focusIndex; cell i sits in column i + 1.
      for ( int i = 0; i <= focusIndex; i++ ) {
        x += cellWidths[i];
      }
      // The frame is inset by one pixel on every side of the column.
      g.drawRect( x + 1, y + 1, cellWidths[focusIndex + 1] - 2, height - 2 );
    }
  }




  /**
   * Modes 2 and 3 move focus one cell left; mode 1 defers to the base class,
   * which returns 0.
   */
  public final int moveLeft( int previous ) {

    switch ( mode ) {
      case 1:
        focusIndex = super.moveLeft( previous );
        break;

      case 2:
        if ( focusIndex > 0 ) {
          focusIndex--;
        }
        break;

      case 3:
        if ( focusIndex > 0 ) {
          focusIndex--;
        }
    }
    return focusIndex;
  }





  /**
   * Modes 2 and 3 move focus one cell right and stop at the last cell; mode 1 calls the base
   * moveLeft, not moveRight.
   */
  public final int moveRight( int current ) {
    switch ( mode ) {
      case 1:
        focusIndex = super.moveLeft( current );
        break;

      case 2:
        // Mode 2 is bounded by the number of check boxes, mode 3 by the number of cells.
        if ( focusIndex < checked.length - 1 ) {
          focusIndex++;
        }
        break;

      case 3:
        if ( focusIndex < items.length - 1 ) {
          focusIndex++;
        }
        break;
    }
    return focusIndex;
  }




  /**
   * Mode 2 flips the focused box, invalidates the list and reports the change; mode 3 activates
   * the focused cell; other modes run the base action.
   */
  public final void activate() {

    switch ( mode ) {
      case 2:
        checked[ focusIndex ] = ! checked[ focusIndex ];
        config.invalidate();
        if ( FormItem.listener != null ) {
          FormItem.listener.handleEvent( itemId, this );
        }
        return;

      case 3:
        if ( items[ focusIndex ] != null ) {
          items[focusIndex].activate();
          if ( items[ focusIndex ] instanceof CycleCell ) {
            // The row height goes back to the label height and grows to the cycle cell's when it is
            // activated.
            height = labelHeight;
            fitHeight( ( CycleCell ) items[ focusIndex ] );
          }
        }

        // The listener is told even when the focused cell is null.
        if ( FormItem.listener != null ) {
          FormItem.listener.handleEvent( itemId, this );
        }
        return;
    }
    super.activate();
  }




  /**
   * Only mode 3 forwards keys, to the focused cell, whose result says whether the key was used.
   */
  public final boolean handleCellKey( int key ) {
    if ( mode == 3 ) {
      return items[ focusIndex ].handleKey( key );
    }
    return super.handleCellKey( key );


  }


  public final void setPadding( int padding ) {
    // extraPad is added to the indent before the icon and text in the base paint.
    extraPad = padding;
  }
}
