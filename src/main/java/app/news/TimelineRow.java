package app.news;

import javax.microedition.lcdui.Graphics;

import app.layout.TextRenderer;
import app.ui.CellList;
import codec.CacheEntry;
import codec.TaggedRecord;

/**
 * One row of the programme guide: a label column (channel name, or the day in the time header)
 * followed by its segments (programmes, or the half-hour slots) laid out against the shared
 * time window that starts at GuideScreen.timeOfDay, GuideScreen.pixelsPerMinute pixels a minute.
 * Search results (a list without the time header) show the channel and the programme with its
 * start time instead.
 */
public class TimelineRow implements app.ui.Cell {
   public int rowIndex = -1;
   public char[] labelText;
   public int labelWidth;
   public ListNode firstSegment;
   public ListNode currentSegment;
   public boolean scrolling;
   public boolean needsRedraw;
   private CellList list;

   public TimelineRow() {
   }

   public final void setLabel(char[] label) {
      this.labelText = label;
      // The width is cached here; a row without a label has width 0.
      this.labelWidth = label != null ? GuideScreen.textWidth(label) : 0;
      this.needsRedraw = true;
   }

   public final void setSegments(ListNode first) {
      this.firstSegment = first;
      this.currentSegment = first;
      this.needsRedraw = true;
   }

   /**
    * Reads one row entry: key 1 row index (passed as rowIndex), key 2 channel name, and a nested
    * key 3 entry per programme with key 4 the programme id, key 5 its start and key 6 its end
    * (minutes of the day), key 7 its title.
    */
   public final boolean handleInput(int rowIndex, TaggedRecord entry, int[] xy) {
      this.rowIndex = rowIndex;
      this.setLabel((char[])entry.getValue(1, 2, null));
      CacheEntry cache = new CacheEntry();
      ListNode first = null;
      ListNode last = null;
      TaggedRecord item;

      // Programmes are linked both ways in record order, which paint relies on to detect the day
      // change.
      while((item = (TaggedRecord)entry.getValue(4, 3, cache)) != null) {
         ListNode node = new ListNode();
         node.programmeId = item.getIntByKey((short)4);
         node.startMinute = item.getIntByKey((short)5);
         node.endMinute = item.getIntByKey((short)6);
         node.durationMinutes = node.endMinute - node.startMinute;
         node.label = (char[])item.getValue(1, 7, null);
         if(node.label == null) {
            // A missing title becomes empty so the width and drawing calls always get an array.
            node.label = new char[0];
         }

         if(last == null) {
            first = node;
         } else {
            last.setNext(node);
            node.setPrev(last);
         }

         last = node;
      }

      this.setSegments(first);
      // The selection stays in the same minute as on the other rows, kept inside the window.
      if(GuideScreen.selectedMinute < GuideScreen.timeOfDay || GuideScreen.selectedMinute >= GuideScreen.timeOfDay + GuideScreen.windowMinutes) {
         GuideScreen.selectedMinute = GuideScreen.timeOfDay;
      }

      if(first != null) {
         // visited marks the selected segment; select moves the mark.
         first.visited = true;
         GuideScreen.seekSelectedMinute(this);
      }

      return true;
   }

   public final int getCellHeight() {
      return GuideScreen.lineHeight;
   }

   public final void paint(Graphics g, int y, int width, boolean redraw, int bgColor, int scrollPos, boolean focused, boolean pinned) {
      // Nothing is drawn unless the list asks for it or the row changed.
      if(!redraw && !this.needsRedraw) {
         return;
      }

      this.needsRedraw = false;
      // The focused row follows the minute selected on the other rows.
      if(focused && !pinned && this.currentSegment != null) {
         GuideScreen.seekSelectedMinute(this);
      }

      int height = GuideScreen.lineHeight;
      int labelRight = GuideScreen.labelColumnWidth;
      // label column: white on the border colour, or navy on the highlight colour when focused
      g.setColor(focused ? GuideScreen.focusedLabelColor : GuideScreen.borderColor);
      g.fillRect(0, y, labelRight, height);
      g.setColor(focused ? GuideScreen.darkColor : GuideScreen.lightTextColor);
      if(this.labelText != null) {
         this.drawText(g, this.labelText, 1, y, labelRight - 2);
      }

      g.setColor(pinned ? GuideScreen.darkColor : GuideScreen.gridColor);
      g.fillRect(labelRight, y, width - labelRight, height);
      if(!pinned && this.list != null && this.list.pinnedCells == null) {
         // search result: the programme's start time and title across the whole grid
         if(this.firstSegment != null) {
            g.setColor(focused ? GuideScreen.selectedColor : GuideScreen.gridColor);
            g.fillRect(labelRight, y, width - labelRight, height);
            g.setColor(GuideScreen.darkColor);
            char[] time = this.timeText(this.firstSegment);
            // Three pixels separate the time from the title.
            int timeWidth = GuideScreen.textWidth(time) + 3;
            TextRenderer.drawChars(g, CellList.fontId, time, 0, time.length, labelRight + 2, y);
            this.drawText(g, this.firstSegment.label, labelRight + 2 + timeWidth, y, width - labelRight - 4 - timeWidth);
         }

         return;
      }

      int start = GuideScreen.timeOfDay;
      int end = start + GuideScreen.windowMinutes;
      int scale = GuideScreen.pixelsPerMinute;
      // Segments are cut at gridRight or at the row width, whichever is smaller.
      int right = GuideScreen.gridRight < width ? GuideScreen.gridRight : width;
      ListNode node = this.firstSegment;
      int dayOffset = 0;
      int previousStart = -1;

      // The header's slots form a ring, so at most 48 steps are taken; a start that goes back
      // marks the next day.
      for(int steps = 0; node != null && steps < 48; ++steps) {
         if(node.startMinute < previousStart) {
            // Slots 1380, 1410, 0: the start 0 is below 1410, so it becomes 1440 and follows 1410.
            dayOffset += 1440;
         }

         previousStart = node.startMinute;
         int from = node.startMinute + dayOffset;
         int to = node.endMinute + dayOffset;
         // Later segments start later still, so the rest lie past the window.
         if(from >= end) {
            break;
         }

         if(to > start) {
            // Clamped to the window: start 1200, from 1185, to 1230, scale 2, labelRight 40 give
            // x1 40 and x2 100.
            int x1 = labelRight + ((from > start ? from : start) - start) * scale;
            int x2 = labelRight + ((to < end ? to : end) - start) * scale;
            if(x2 > right) {
               x2 = right;
            }

            // A segment cut to zero width is not drawn.
            if(x2 > x1) {
               boolean selected = focused && !pinned && node == this.currentSegment;
               if(selected) {
                  g.setColor(GuideScreen.selectedColor);
                  g.fillRect(x1, y, x2 - x1, height);
               }

               g.setColor(GuideScreen.borderColor);
               g.drawLine(x1, y, x1, y + height - 1);
               g.setColor(pinned ? GuideScreen.lightTextColor : GuideScreen.darkColor);
               // Three pixels go to the border line and the gap before the text.
               this.drawText(g, node.label, x1 + 2, y, x2 - x1 - 3);
            }
         }

         node = node.getNext();
      }

   }

   /**
    * Draws the text from x, cut to the width with the ".." separator when it does not fit.
    */
   private void drawText(Graphics g, char[] text, int x, int y, int width) {
      if(text == null || width <= 0) {
         return;
      }

      int length = text.length;
      int textWidth = GuideScreen.textWidth(text);
      if(textWidth > width) {
         // Room is kept for the separator; when there is none, nothing is drawn.
         int limit = width - GuideScreen.separatorWidth;
         if(limit <= 0) {
            return;
         }

         // The count charsToCut returns is taken off the end, never below zero characters.
         length -= GuideScreen.charsToCut(textWidth, limit, text, null);
         if(length < 0) {
            length = 0;
         }

         int cutWidth = TextRenderer.getCharsWidth(CellList.fontId, text, 0, length);
         // The separator is drawn right after the kept characters.
         TextRenderer.drawChars(g, CellList.fontId, GuideScreen.separator, 0, GuideScreen.separator.length, x + cutWidth, y);
      }

      TextRenderer.drawChars(g, CellList.fontId, text, 0, length, x, y);
   }

   private char[] timeText(ListNode node) {
      try {
         // A list that is not a GuideScreen, or none attached, gives an empty time.
         return ((GuideScreen)this.list).timeLabel(node.startMinute);
      } catch (Exception e) {
         return new char[0];
      }
   }

   public final void activate() {
   }

   public final boolean handleCellKey(int keyCode) {
      return false;
   }

   public final void attach(CellList list) {
      this.list = list;
   }

   /**
    * Left: selects the previous programme that is still in the window; the return is the new
    * selected minute, or the same value when the selection cannot move.
    */
   public final int moveLeft(int position) {
      ListNode node = this.currentSegment;
      // The previous programme is chosen only if it ends after the window's start.
      if(node != null && node.getPrev() != null && node.getPrev().endMinute > GuideScreen.timeOfDay) {
         this.select(node.getPrev());
         return GuideScreen.selectedMinute;
      }

      return position;
   }

   /**
    * Right: selects the next programme that starts inside the window.
    */
   public final int moveRight(int position) {
      ListNode node = this.currentSegment;
      // The next programme is chosen only if it starts before the window's end.
      if(node != null && node.getNext() != null && node.getNext().startMinute < GuideScreen.timeOfDay + GuideScreen.windowMinutes) {
         this.select(node.getNext());
         return GuideScreen.selectedMinute;
      }

      return position;
   }

   private void select(ListNode node) {
      // currentSegment must be set; both callers check it before calling.
      this.currentSegment.visited = false;
      node.visited = true;
      this.currentSegment = node;
      // A programme starting before the window selects the window's first minute.
      GuideScreen.selectedMinute = node.startMinute > GuideScreen.timeOfDay ? node.startMinute : GuideScreen.timeOfDay;
      this.needsRedraw = true;
   }

   public final boolean accepts(int value) {
      return this.rowIndex == value;
   }

   public final void detach() {
      this.rowIndex = -1;
      this.labelText = null;
      this.labelWidth = 0;
      this.firstSegment = null;
      this.currentSegment = null;
      this.scrolling = false;
      this.needsRedraw = true;
   }
}
