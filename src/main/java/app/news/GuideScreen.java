/*
 * Shows a TV programme guide as a list of channel rows set against a header of half-hour time
 * slots, and drives the requests behind it. Key presses and focus moves page the channels, change
 * the day or scroll the time window. Each sends a request through the host and sets the shared
 * static mode to a waiting value. The matching reply method (loadGuideData, loadSearchResults,
 * showProgramme and others) then fills the rows or the message panel, and loadGuideData returns
 * the loading modes to 0. Layout metrics, the current day and minute, and the mode are static, so
 * every instance and the static helpers read the same values. The constructor sets mode 14 so the
 * first arrange measures the screen and builds the rows, and the first guide reply fixes the base
 * day and earliest minute that later navigation is bounded by.
 */
package app.news;

import java.util.Date;

import javax.microedition.lcdui.Graphics;

import app.control.GuideListener;
import core.ScreenHost;
import app.layout.TextRenderer;
import app.ui.CellList;
import app.ui.GameCanvas;
import app.ui.ItemLayout;
import app.ui.TextItem;
import codec.CacheEntry;
import codec.TaggedRecord;

public class GuideScreen extends CellList implements GuideListener {
   /**
    * Drawn between columns; measureLayout stores its pixel width in separatorWidth.
    */
   public static final char[] separator = "..".toCharArray();
   public static int gridColor;
   public static int selectedColor;
   public static int darkColor;
   public static int focusedLabelColor;
   public static int lightTextColor;
   public static int borderColor;
   /**
    * Indexed by weekday, with 0 as Sunday; adjustTime uses it for the header label on any day
    * other than the base day.
    */
   public static final String[] weekdayNames = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
   /**
    * Shared mode value for every instance. Most guide key actions in handleKey run only at 0,
    * loading requests set 10 to 13, 7 marks search results, and 14 or 6 make arrange rebuild the
    * rows.
    */
   private static int mode = 0;
   public static int bannerColor;
   public static int panelColor;
   /**
    * Passed as the last argument of messageBox.setContent for the help screens.
    */
   public static int noIconIndex = -1;
   /**
    * Set by showProgramme to "tel:" followed by the number in reply field 34.
    */
   public char[] dialingUrl;
   public int pendingChannel;
   /**
    * Rows that fit the view, computed in measureLayout; also the page size sent with channel and
    * search requests.
    */
   private int visibleRows;
   /**
    * Splits the labels width so the first column gets 10 of 11 parts and the second gets 1.
    */
   private int[] columnWeights = new int[]{10, 1};
   /**
    * Focus index to restore on the next paint after a reload; -1 means none is pending.
    */
   private int pendingFocus = -1;
   /**
    * labelColumnWidth through columnCount are derived together in measureLayout and read by all
    * rows.
    */
   public static int labelColumnWidth;
   public static int channelColumnWidth;
   public static int halfHourWidth;
   public static int lineHeight;
   public static int columnsWidth;
   public static int gridRight;
   public static int separatorWidth;
   public static int columnCount;
   /**
    * Day of the guide on screen, from reply field 20. Day changes stay within baseDayIndex to
    * baseDayIndex + 7, where baseDayIndex is the day of the first reply.
    */
   static int dayIndex;
   static int baseDayIndex;
   /**
    * Time of the first reply; on the base day the window cannot scroll earlier than this.
    */
   static int firstMinute;
   /**
    * Kept in 0 to 6 by the modulo in adjustTime.
    */
   private int weekday;
   /**
    * Minutes moved per time scroll: windowMinutes rounded down to a multiple of 30.
    */
   private static int scrollStep;
   /**
    * Time of the latest startScroll; 0 means no scroll is waiting for its reload in paint.
    */
   private long pendingSince;
   /**
    * Minute that seekSelectedMinute moves a row's segment to; -1 until set.
    */
   static int selectedMinute = -1;
   static int windowMinutes;
   static int pixelsPerMinute;
   /**
    * Start of the time window in minutes since midnight. timeOfDay / 30 picks the header slot, so
    * it must stay within 0 to 1439.
    */
   public static int timeOfDay;
   public static int lastTime;
   /**
    * Direction of the pending time scroll (-1, 0 or 1), multiplied by scrollStep in adjustTime.
    */
   private int scrollDelta;
   public static boolean helpEnabled;
   public boolean hasScrollbar;
   private ScreenHost host;
   private ItemLayout alertItem;
   private ItemLayout parentPanel;
   private InfoView messageBox;
   private Banner menu;
   /**
    * The 48 half-hour slots of one day, used by the header row and replaced on each createSlots
    * call.
    */
   private static ListNode[] slots;
   /**
    * Banner text saved when '#' opens the go-to-channel prompt.
    */
   private char[] selectedText;
   static ScrollingTicker scrollModel;

   /**
    * Registers itself with the host. Mode 14 makes the first arrange measure the screen and create
    * the rows.
    */
   public GuideScreen(ScreenHost host, int size, TextItem textItem) {
      super(size, textItem);
      scrollModel = new ScrollingTicker(size, 5, -1);
      this.host = host;
      this.host.attachScreen(this);
      this.scrollDelta = 0;
      setMode(14);
   }

   public final void applyColors() {
      // Separators and cleared areas both take the grid colour.
      separatorColor = gridColor;
      clearColor = gridColor;
   }

   public final void init(Banner menu, InfoView messageBox, ItemLayout parentPanel) {
      this.menu = menu;
      this.messageBox = messageBox;
      this.parentPanel = parentPanel;
   }

   public final void setAlertItem(ItemLayout alertItem) {
      this.alertItem = alertItem;
   }

   public final void showRow(int row) {
      // Passes the row together with the page size and the window width in minutes.
      this.host.openChannel(row, this.visibleRows, windowMinutes);
   }

   public final boolean handleKeyRepeat(int keyCode, int action) {
      boolean handled = false;
      // Repeats of '4' and '6' (key codes 52 and 54) are left alone because those keys change the
      // day. Other repeats scroll only while isWithinWindow holds.
      if(keyCode != 54 && keyCode != 52 && isWithinWindow()) {
         // Action 5 moves the window forward one step and action 2 moves it back one step.
         if(action == 5) {
            this.startScroll(1);
            handled = true;
         } else if(action == 2) {
            this.startScroll(-1);
            handled = true;
         }

         if(handled) {
            // Mode 10 lets paint send the reload once the repeats pause, and lets moveUp and
            // moveDown keep scrolling.
            setMode(10);
         }
      }

      return handled;
   }

   public final boolean handleKey(int keyCode) {
      boolean handled = false;
      // In mode 0, '#' (35) opens the go-to-channel prompt. It saves the banner text for
      // getSelectedText, sets the soft keys to Ok and Cancel, and sets the mode to 15.
      if(keyCode == 35) {
         if(mode == 0) {
            indicator.setTexts("Ok".toCharArray(), "Cancel".toCharArray());
            TextItem.leftSoftKey = -1;
            Banner.fillColor = panelColor;
            this.selectedText = this.menu.getText();
            this.menu.setText("Go to channel".toCharArray(), 1);
            Banner.backColor = bannerColor;
            GameCanvas.instance.swapScene(this.alertItem);
            setMode(15);
            handled = true;
         }
      } else if(keyCode == 54) {
         if(mode == 0) {
            if(dayIndex < baseDayIndex + 7) {
               this.pendingFocus = this.getFocusIndex();
               GameCanvas.instance.showProgress(null);
               setMode(11);
               this.host.loadGuide(timeOfDay, dayIndex + 1, 0);
            }

            handled = true;
         }
      } else if(keyCode == 52) {
         if(mode == 0 && dayIndex > baseDayIndex) {
            this.pendingFocus = this.getFocusIndex();
            GameCanvas.instance.showProgress(null);
            setMode(11);
            this.host.loadGuide(timeOfDay, dayIndex - 1, 0);
         }

         handled = true;
      } else if(keyCode == 50) {
         if(mode == 0) {
            GameCanvas.instance.showProgress(null);
            this.host.pageChannels(0);
            setMode(13);
            handled = true;
         } else if(mode == 7) {
            GameCanvas.instance.showProgress(null);
            this.host.pageSearchResults(1);
            handled = true;
         }
      } else if(keyCode == 56) {
         if(mode == 0) {
            GameCanvas.instance.showProgress(null);
            this.host.pageChannels(1);
            handled = true;
         } else if(mode == 7) {
            GameCanvas.instance.showProgress(null);
            this.host.pageSearchResults(-1);
            handled = true;
         }
      }

      if(!handled) {
         // Keys not handled above go to every cell, last to first.
         int index = cells.length;

         while(--index >= 0) {
            cells[index].handleCellKey(keyCode);
         }
      }

      return handled;
   }

   public final void paint(Graphics graphics, int state) {
      // The focus saved before a request is applied here, after the reply has refilled the rows.
      if(this.pendingFocus != -1) {
         this.focusIndex = this.pendingFocus;
         this.pendingFocus = -1;
      }

      // once scrolling has paused for a second, request the guide for the new time
      if(mode == 10 && this.pendingSince != 0L && System.currentTimeMillis() >= this.pendingSince + 1000L) {
         // pendingSince is cleared first so the reload is sent once. Each startScroll restarts the
         // one-second wait, so a burst of scrolls sends a single request. Resetting scrollDelta
         // stops a later adjustTime(-1) from shifting the time again.
         this.pendingSince = 0L;
         GameCanvas.instance.showProgress(null);
         this.pendingFocus = this.getFocusIndex();
         this.host.loadGuide(timeOfDay, dayIndex, 0);
         this.scrollDelta = 0;
         this.invalidate();
      }

      super.paint(graphics, state);
   }

   public final boolean moveUp(boolean horizontal, boolean toEnd) {
      int previousFocus = this.getFocusIndex();
      boolean moved = super.moveUp(horizontal, toEnd);
      // Horizontal moves scroll the window back only in mode 10, and only while it is not already
      // at or before firstMinute on the base day.
      if(horizontal && mode == 10) {
         if(timeOfDay > firstMinute || dayIndex > baseDayIndex) {
            this.startScroll(-1);
         }
      } else if(!horizontal && previousFocus == 0 && mode == 0) {
         GameCanvas.instance.showProgress(null);
         setMode(13);
         this.host.pageChannels(0);
      }

      return moved;
   }

   public final boolean moveDown(boolean horizontal, boolean toEnd) {
      int previousFocus = this.getFocusIndex();
      boolean moved = super.moveDown(horizontal, toEnd);
      if(horizontal && mode == 10) {
         this.startScroll(1);
      } else if(!horizontal && previousFocus == this.cellCount - 1 && this.getFocusIndex() == this.cellCount - 1 && mode == 0) {
         GameCanvas.instance.showProgress(null);
         setMode(12);
         this.host.pageChannels(1);
      }

      return moved;
   }

   public final void onFire() {
      // Rows without a current segment are ignored. Otherwise the details panel opens at once with
      // the title and start time, and the details are requested by row and programme id.
      TimelineRow row = (TimelineRow)this.currentCell();
      if(row.currentSegment != null) {
         GameCanvas.instance.openForm(this.parentPanel, null, 1);
         this.host.requestDetails(row.rowIndex, row.currentSegment.programmeId);
         char[] time = this.timeLabel(row.currentSegment.startMinute);
         this.messageBox.setContent(row.currentSegment.label, time, -1, -1);
         this.pendingFocus = this.getFocusIndex();
      }

   }

   public final int arrange(int width, int height, int x, int top, boolean topSelectable, boolean bottomSelectable, boolean needsRedraw) {
      // The time-slot header is built once, and not while search results are shown.
      if(slots == null && mode != 7) {
         this.setPinnedCell(createSlots());
      }

      this.viewHeight = height;
      this.viewTop = top;
      // Modes 14 and 6 rebuild the rows. viewHeight is saved around createCells so the height
      // passed in is the one returned, and cellCount follows the new cells.
      if(mode == 14 || mode == 6) {
         this.measureLayout();
         int savedHeight = this.viewHeight;
         this.createCells(new TimelineRow(), this.visibleRows, this.visibleRows);
         this.viewHeight = savedHeight;
         this.cellCount = this.cells.length;
         this.recalcLayout();
      }

      return this.viewHeight;
   }

   public final void measureLayout() {
      int width = GameCanvas.instance.getWidth();
      int narrowWidth = 128;
      int minCharsPerLine = 30;
      // The width of 'X' tests whether at least 30 wide characters fit. Such screens wider than
      // 128 pixels give a quarter of the width to the label columns; all others give a third.
      int wideCharWidth = TextRenderer.getCharWidth(fontId, 'X');
      int labelsWidth;
      if(width > narrowWidth && width / wideCharWidth >= minCharsPerLine) {
         labelsWidth = width / 4 << 8;
      } else {
         labelsWidth = width / 3 << 8;
      }

      int weightSum = 0;
      int index = this.columnWeights.length;

      while(--index >= 0) {
         weightSum += this.columnWeights[index];
      }

      int[] widths = new int[2];
      widths[0] = 0;
      widths[1] = 0;

      // widths are kept in 8.8 fixed point until the shift
      for(int column = 0; column < this.columnWeights.length; ++column) {
         // Example: width 176 with a quarter gives 44 << 8 = 11264, and 11264 / 11 = 1024, so the
         // widths are 10240 >> 8 = 40 and 1024 >> 8 = 4.
         widths[column] = this.columnWeights[column] * (labelsWidth / weightSum) >> 8;
      }

      labelColumnWidth = widths[0];
      channelColumnWidth = widths[1];
      separatorWidth = TextRenderer.getCharsWidth(fontId, separator, 0, separator.length);
      lineHeight = TextRenderer.getLineHeight(fontId);
      // Each half hour gets room for ten 'x' characters plus 2 pixels.
      halfHourWidth = TextRenderer.getCharWidth(fontId, 'x') * 10 + 2;
      columnsWidth = labelColumnWidth + channelColumnWidth;
      int gridWidth = width - columnsWidth;
      // windowMinutes is counted in minutes. Example: grid 132 and halfHourWidth 62 give
      // (2+1)*30 = 90 minutes.
      windowMinutes = (gridWidth / halfHourWidth + 1) * 30;
      int scaledGrid = gridWidth << 8;
      windowMinutes <<= 8;
      // pixelsPerMinute is computed in 8.8 fixed point, truncated, then incremented. With grid 132
      // and 90 minutes it is 375/256, about 1.46, which becomes 2.
      pixelsPerMinute = (scaledGrid << 8) / windowMinutes;
      int restoredGrid = scaledGrid >> 8;
      pixelsPerMinute >>= 8;
      ++pixelsPerMinute;
      windowMinutes >>= 8;
      int totalWidth = windowMinutes * pixelsPerMinute + columnsWidth;
      // If the slots overflow the screen, the surplus is spread over the visible slots. Example:
      // 90*2+44 = 224 > 176, so windowMinutes loses (48+4)/2 = 26 and becomes 64.
      if(totalWidth > width) {
         windowMinutes -= (totalWidth - width + channelColumnWidth) / pixelsPerMinute;
      }

      // In the 64-minute example scrollStep is 64 - 4 = 60, so each scroll moves a whole number of
      // half hours.
      scrollStep = windowMinutes;
      int remainder = windowMinutes % 30;
      scrollStep -= remainder;
      // Example: 44 + 132 - 4 = 172.
      gridRight = columnsWidth + restoredGrid - channelColumnWidth;
      // Without a scrollbar, two rows of the view are held back from the list.
      this.visibleRows = this.viewHeight / lineHeight;
      if(!this.hasScrollbar) {
         this.visibleRows -= 2;
      }

      // One header column per started half hour: 64 / 30 + 1 = 3.
      columnCount = windowMinutes / 30 + 1;
   }

   public static final TimelineRow createSlots() {
      // Each call replaces the shared slot array.
      slots = new ListNode[48];
      int slotMinutes = 30;
      int[] hours = new int[]{12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
      String[] minutes = new String[]{"00", "30"};
      String[] suffixes = new String[]{"am", "pm"};
      StringBuffer buffer = new StringBuffer();
      int hourIndex = 0;
      int count = 0;

      // Builds the labels 12.00am, 12.30am, 1.00am up to 11.30pm. On even slots, hourIndex = slot
      // - count / 2 equals slot / 2 because count is slot + 1; odd slots reuse it with ".30".
      for(int slot = 0; slot < slots.length; ++slot) {
         ++count;
         slots[slot] = new ListNode();
         slots[slot].durationMinutes = slotMinutes;
         if(slot % 2 == 0) {
            hourIndex = slot - count / 2;
            // Slots 24 to 47 take hours[hourIndex - 12] with "pm": slot 26 gives hourIndex 13 and
            // hours[1] = 1, so the label is "1.00pm".
            if(slot >= hours.length * 2) {
               buffer.append(hours[hourIndex - hours.length]);
               buffer.append('.');
               buffer.append(minutes[0]);
               buffer.append(suffixes[1]);
            } else {
               buffer.append(hours[hourIndex]);
               buffer.append('.');
               buffer.append(minutes[0]);
               buffer.append(suffixes[0]);
            }
         } else if(slot >= hours.length * 2) {
            buffer.append(hours[hourIndex - hours.length]);
            buffer.append('.');
            buffer.append(minutes[1]);
            buffer.append(suffixes[1]);
         } else {
            buffer.append(hours[hourIndex]);
            buffer.append('.');
            buffer.append(minutes[1]);
            buffer.append(suffixes[0]);
         }

         slots[slot].label = buffer.toString().toCharArray();
         buffer.setLength(0);
         if(slot > 0) {
            // Slots are back to back in minutes: slot k starts at 30k and ends (endMinute) at
            // 30k+30.
            slots[slot].startMinute = slots[slot - 1].endMinute;
         } else {
            slots[slot].startMinute = 0;
         }

         slots[slot].endMinute = slots[slot].startMinute + slots[slot].durationMinutes;
      }

      // link the half-hour slots into a ring
      int index = slots.length;

      // Every slot gets both a next and a previous link, with slot 47 and slot 0 joined to each
      // other.
      while(--index >= 0) {
         if(index != slots.length - 1) {
            slots[index].setNext(slots[index + 1]);
         } else {
            slots[index].setNext(slots[0]);
            slots[0].setPrev(slots[index]);
         }

         if(index > 0) {
            slots[index].setPrev(slots[index - 1]);
         }
      }

      TimelineRow row = new TimelineRow();

      // The header starts at the slot that holds timeOfDay. If that index is out of range, the row
      // comes back with no segments and no label.
      try {
         int current = timeOfDay / 30;
         row.setSegments(slots[current]);
         row.labelText = "Today".toCharArray();
      } catch (Exception e) {
      }

      return row;
   }

   /**
    * Counts how many characters to drop so a text fits. Returns 0 when available is below limit
    * and 2 when the two are equal.
    */
   public static final int charsToCut(int available, int limit, char[] text, ListNode node) {
      int count = 0;
      // With no text or node, the overflow is measured in 'x' widths plus one: 100 against 80 with
      // 'x' at 6 gives 20 / 6 + 1 = 4.
      if(available > limit) {
         if(node == null && text == null) {
            count = (available - limit) / TextRenderer.getCharWidth(fontId, 'x');
            ++count;
         } else {
            if(node != null) {
               text = node.label;
            }

            int remaining;
            // Each pass measures the last count characters and subtracts them from available,
            // stopping once the result falls below limit. The start index uses count before the
            // increment and the length uses it after.
            for(remaining = available; remaining >= limit; remaining = available - TextRenderer.getCharsWidth(fontId, text, text.length - 1 - count++, count)) {
            }

            if(node != null) {
               // The width left after the cut is kept on the node.
               node.remainingWidth = remaining;
            }
         }
      } else if(available == limit) {
         count = 2;
      }

      return count;
   }

   public static final int textWidth(char[] text) {
      return TextRenderer.getCharsWidth(fontId, text, 0, text.length);
   }

   /**
    * Moves the row's current segment back or forward until it covers selectedMinute. The visited
    * flag moves with it.
    */
   public static final void seekSelectedMinute(TimelineRow row) {
      try {
         ListNode node = row.currentSegment;
         int target = selectedMinute;
         if(node != null) {
            // Moving back stops at a segment whose predecessor ends at or before timeOfDay, so the
            // seek never leaves the visible window on the left.
            while(target < node.startMinute && node.getPrev() != null && node.getPrev().endMinute > timeOfDay) {
               node = node.getPrev();
               if(target >= node.startMinute) {
                  break;
               }
            }

            // Moving forward stops at the last segment when no later one covers the target.
            while(target >= node.endMinute && node.getNext() != null) {
               node = node.getNext();
               if(target < node.endMinute) {
                  break;
               }
            }

            // The old and new segments swap the visited flag. A null row ends the method silently
            // through the catch.
            row.currentSegment.visited = false;
            node.visited = true;
            row.currentSegment = node;
            return;
         }
      } catch (Exception e) {
      }

   }

   public final void adjustTime(int minute) {
      if(minute != -1) {
         // An explicit minute is rounded down to the half hour, so 95 becomes 90.
         int offset = minute % 30;
         if(offset > 0) {
            minute -= offset;
         }

         timeOfDay = minute;
      } else if(this.scrollDelta != 0) {
         int minutesPerDay = 60 * 24;
         // Forward example: 1410 + 60 = 1470 gives days 1 and time 30, which moves to the next day
         // and the next weekday.
         int time = timeOfDay + this.scrollDelta * scrollStep;
         int days = time / minutesPerDay;
         // On the base day a backward scroll stops at firstMinute, and days stays 0 so the weekday
         // does not change.
         if(time < firstMinute && dayIndex == baseDayIndex) {
            time = firstMinute;
         } else if(time >= minutesPerDay) {
            time %= minutesPerDay;
            dayIndex += days;
         } else if(time < 0) {
            time = minutesPerDay + (time - days * minutesPerDay);
            --days;
            dayIndex += days;
         }

         timeOfDay = time;
         // Adding 7 keeps the result in 0 to 6 when days is -1.
         this.weekday = (this.weekday + days + 7) % 7;
      }

      // The header is rebuilt if it was dropped, as loadSearchResults does.
      if(this.pinnedCells == null) {
         this.setPinnedCell(createSlots());
      }

      TimelineRow header = (TimelineRow)this.pinnedCells[0];
      // Days other than the base day show the weekday name; the base day shows "Today" with its
      // label width reset.
      if(dayIndex != baseDayIndex) {
         header.setLabel(weekdayNames[this.weekday].toCharArray());
      } else {
         header.labelWidth = 0;
         header.labelText = "Today".toCharArray();
      }

      // The header's first visible slot follows the new time.
      header.firstSegment = slots[timeOfDay / 30];
   }

   public final char[] timeLabel(int minutes) {
      // Times that are not on a whole hour are formatted here; whole hours reuse the slot labels.
      int minute = minutes % 60;
      int half = 0;
      if(minute != 0) {
         StringBuffer buffer = new StringBuffer();
         // Example: 810 minutes is hour 13, giving "1.30pm", and 75 minutes gives "1.15am". Hour 0
         // prints as 12.
         int hour = minutes / 60;
         if(hour < 12) {
            half = 0;
         } else if(hour >= 12) {
            half = 1;
            hour %= 12;
         }

         if(hour == 0) {
            hour = 12;
         }

         buffer.append(Integer.toString(hour));
         buffer.append('.');
         if(minute < 10) {
            buffer.append('0');
         }

         buffer.append(minute);
         if(half != 0) {
            buffer.append("pm");
         } else {
            buffer.append("am");
         }

         return buffer.toString().toCharArray();
      } else {
         // Whole hours map to even slots and wrap after a day: 780 gives slot 26, "1.00pm".
         int slot = minutes / 30 % slots.length;
         return slots[slot].label;
      }
   }

   public final void loadGuideData(TaggedRecord record) {
      // Any failure while reading the reply is swallowed, so a bad reply can leave the rows partly
      // refilled and the mode unchanged.
      try {
         // Reply fields: 20 is the day, 19 the time and 32 the weekday.
         dayIndex = record.getIntByKey((short)20);
         int time = record.getIntByKey((short)19);
         this.weekday = record.getIntByKey((short)32);
         // Only the first reply after the host sets the flag fixes the base day and the earliest
         // minute. Clearing the flag stops later replies from moving them.
         if(ScreenHost.firstReplyPending) {
            baseDayIndex = dayIndex;
            firstMinute = time;
            ScreenHost.firstReplyPending = false;
         }

         // adjustTime rounds the time to the half hour and sets the header label and first slot.
         this.adjustTime(time);
         lastTime = time;
         char[] dayLabel = (char[])record.getValue(1, 22, null);
         TimelineRow header = (TimelineRow)this.pinnedCells[0];
         // The reply's day label (field 22) replaces the header label, except when the guide is
         // for the day right after the base day.
         if(dayIndex - 1 != baseDayIndex) {
            header.setLabel(dayLabel);
         }

         char[] firstLine = (char[])record.getValue(1, 29, null);
         char[] secondLine = (char[])record.getValue(1, 28, null);
         // Fields 29 and 28 become a two-line banner title, but only when both are present.
         if(firstLine != null && secondLine != null) {
            char[] title = new char[firstLine.length + secondLine.length + 1];
            System.arraycopy(firstLine, 0, title, 0, firstLine.length);
            title[firstLine.length] = '\n';
            System.arraycopy(secondLine, 0, title, firstLine.length + 1, secondLine.length);
            Banner.backColor = bannerColor;
            this.menu.setText(title, 0);
         }

         CacheEntry cache = new CacheEntry();
         TimelineRow selected = (TimelineRow)this.currentCell();
         // The previously focused row stops scrolling and is marked for redraw before the rows are
         // cleared.
         if(selected != null) {
            selected.scrolling = false;
            selected.needsRedraw = true;
         }

         // All rows are reset and detached before the reply's channel entries (field 26) are read.
         super.resetState(true);
         int index = this.cells.length;

         while(--index >= 0) {
            this.cells[index].detach();
         }

         int loaded = 0;

         // Up to visibleRows entries are read through one shared CacheEntry. Each fills the next
         // rotated cell, with the entry's key 1 as the first argument.
         for(int row = 0; row < this.visibleRows; ++row) {
            TaggedRecord entry = (TaggedRecord)record.getValue(4, 26, cache);
            if(entry != null) {
               ((TimelineRow)this.rotateCell(null, true)).handleInput(entry.getIntByKey((short)1), entry, null);
               ++loaded;
            }
         }

         // The ring start moves back by one less than the rows shown: 5 rows move it by 4.
         int shown = loaded < this.visibleRows ? loaded : this.visibleRows;
         this.ringStart -= shown - 1;
         this.focusIndex = 0;
         // After paging up (mode 13) the focus lands on the last row, next to where the user came
         // from.
         if(mode == 13) {
            this.focusIndex = this.visibleRows - 1;
         }

         // Only these loading modes return to 0 and restore the Record soft key; other modes are
         // kept.
         if(mode == 10 || mode == 11 || mode == 13 || mode == 12 || mode == 15) {
            TextItem.leftSoftKey = 1;
            indicator.setText("Record".toCharArray());
            setMode(0);
         }

         GameCanvas.instance.markDirty();
      } catch (Exception e) {
      }

   }

   public final void onRequestReply(TaggedRecord record) {
      // Field 27 holds the text to show.
      char[] text = (char[])record.getValue(1, 27, null);
      if(text != null) {
         this.messageBox.showText(text);
      }

      // A reply during search (mode 7) moves to 9 and clears banner slot 3; any other reply moves
      // to 1.
      if(mode == 7) {
         setMode(9);
         this.menu.setText(null, 3);
      } else {
         setMode(1);
      }

      GameCanvas.instance.markDirty();
   }

   public final void showProgramme(char[] message, TaggedRecord record) {
      try {
         TimelineRow row = (TimelineRow)this.currentCell();
         // Field 34 holds a phone number and field 33 the details text.
         char[] phoneNumber = (char[])record.getValue(1, 34, null);
         char[] details = (char[])record.getValue(1, 33, null);
         // The panel heading is the focused programme's title and start time, or a fixed notice
         // when no programme is focused.
         if(row != null && row.currentSegment != null && row.currentSegment.label != null) {
            char[] time = this.timeLabel(row.currentSegment.startMinute);
            this.messageBox.setContent(row.currentSegment.label, time, -1, -1);
         } else {
            this.messageBox.setContent("No valid program Selected".toCharArray(), null, -1, -1);
         }

         // With a number, the soft key offers a call to dialingUrl; mode 2 shows the given message
         // and mode 5 shows the details.
         if(phoneNumber != null) {
            StringBuffer buffer = (new StringBuffer("tel:")).append(phoneNumber);
            this.dialingUrl = buffer.toString().toCharArray();
            indicator.setText("Call Now".toCharArray());
            if(message != null) {
               setMode(2);
               this.messageBox.showText(message);
            } else {
               setMode(5);
               this.messageBox.showText(details);
            }
         } else if(message != null) {
            indicator.setText(null);
            setMode(3);
            this.messageBox.showText(message);
            this.menu.setText(null, 3);
         } else {
            if(mode != 9 && mode != 7) {
               setMode(4);
            } else {
               this.menu.setText(null, 3);
               setMode(8);
            }

            indicator.setText(null);
            this.messageBox.showText(details);
         }

         TextItem.leftSoftKey = -1;
         GameCanvas.instance.showScene(this.parentPanel);
      } catch (Exception e) {
      }

   }

   public final void showError(char[] message, int code) {
      // A null message becomes empty so showText always gets an array.
      if(message == null) {
         message = "".toCharArray();
      }

      this.messageBox.setContent("No information for this Northstar TV Guide Request".toCharArray(), null, -1, -1);
      this.messageBox.showText(message);
      this.menu.setText(null, 0);
      GameCanvas.instance.markDirty();
      TextItem.leftSoftKey = -1;
      // Mode 17 keeps the indicator text set by the zero-result search path.
      if(mode != 17) {
         indicator.setText(null);
      }

      GameCanvas.instance.showScene(this.parentPanel);
   }

   public final void showGuideHelp(TaggedRecord record) {
      // Field 33 holds the help text.
      char[] text = (char[])record.getValue(1, 33, null);
      this.messageBox.showText(text);
      this.messageBox.setContent("Remote Record".toCharArray(), null, 0, noIconIndex);
      GameCanvas.instance.showScene(this.parentPanel);
      GameCanvas.instance.markDirty();
   }

   public final void requestSearchHelp() {
      this.host.requestSearchHelp();
      GameCanvas.instance.showProgress(null);
   }

   public final void showSearchHelp(TaggedRecord record) {
      // Shows the search help with Options and OK soft keys, then sets mode 16.
      char[] text = (char[])record.getValue(1, 33, null);
      this.messageBox.showText(text);
      this.messageBox.setContent("Programme Search".toCharArray(), null, 0, noIconIndex);
      indicator.setTexts("Options".toCharArray(), "OK".toCharArray());
      setMode(16);
      GameCanvas.instance.markDirty();
      GameCanvas.instance.showScene(this.parentPanel);
   }

   public final void scrollRows(int count) {
      // A count of zero or less sends nothing. Otherwise rows are requested with time and day 0,
      // and the mode becomes 10.
      if(count > 0) {
         this.host.loadGuide(0, 0, count);
         setMode(10);
      }

   }

   public final void recordSelected() {
      TimelineRow row = (TimelineRow)this.currentCell();
      // Needs a focused programme. The focus is saved so it can be restored after the reply.
      if(row != null && row.currentSegment != null) {
         this.host.requestRecording(row.currentSegment.programmeId, row.rowIndex);
         this.pendingFocus = this.getFocusIndex();
         GameCanvas.instance.showProgress(null);
      }

   }

   public final void requestGuideHelp() {
      this.host.requestGuideHelp();
   }

   public final void searchProgrammes(char[] title, char[] channel, Date date, Integer time) {
      // Results are requested one page of visibleRows at a time.
      this.host.searchProgrammes(this.visibleRows, title, channel, date, time);
   }

   public final void loadSearchResults(TaggedRecord record) {
      try {
         // Field 48 is the total number of results and field 42 is the offset of this page.
         int total = record.getIntByKey((short)48);
         // With no results, the Help soft key and mode 17 are set before showError so that it
         // keeps that text.
         if(total == 0) {
            indicator.setText("Help".toCharArray());
            setMode(17);
            this.showError("Your search returned zero results".toCharArray(), 0);
            return;
         }

         int offset = record.getIntByKey((short)42);
         CacheEntry cache = new CacheEntry();
         super.resetState(true);
         int index = this.visibleRows;

         while(--index >= 0) {
            this.cells[index].detach();
         }

         setMode(7);
         // Only the rows left after offset are read, at most one page: 23 results at offset 20
         // with 5 rows shows 3.
         int shown = total - offset < this.visibleRows ? total - offset : this.visibleRows;

         for(int row = 0; row < shown; ++row) {
            TaggedRecord entry = (TaggedRecord)record.getValue(4, 49, cache);
            if(entry != null) {
               ((TimelineRow)this.rotateCell(null, true)).handleInput(entry.getIntByKey((short)1), entry, null);
            }
         }

         this.ringStart -= shown - 1;
         this.focusIndex = 0;
         // Dropping the pinned header hides the time slots while results are shown.
         this.pinnedCells = null;
         StringBuffer buffer = new StringBuffer("Search Results(");
         // Pages are rounded up and the page number counts from 1: 23 results, 5 rows and offset
         // 10 give "Search Results(3 of 5)".
         int pages = (total + this.visibleRows - 1) / this.visibleRows;
         int page = offset / this.visibleRows;
         ++page;
         buffer.append(Integer.toString(page));
         buffer.append(" of ");
         buffer.append(Integer.toString(pages));
         buffer.append(')');
         this.menu.setText((new String(buffer)).toCharArray(), 1);
         GameCanvas.instance.markDirty();
         this.invalidate();
      } catch (Exception e) {
      }

   }

   public final void startScroll(int delta) {
      // The timestamp starts the one-second wait in paint, while the time and header move at once,
      // before any data arrives.
      this.pendingSince = System.currentTimeMillis();
      this.scrollDelta = delta;
      this.adjustTime(-1);
      this.invalidate();
   }

   public static final boolean isWithinWindow() {
      boolean within = false;
      // && binds tighter than ||. The result is true when the window starts at or after
      // firstMinute, or when the day is after the base day and within seven days of it.
      if(timeOfDay >= firstMinute || dayIndex > baseDayIndex && dayIndex <= baseDayIndex + 7) {
         within = true;
         // On the last allowed day the window must end by midnight: 1380 + 64 = 1444 > 1440 gives
         // false.
         if(dayIndex == baseDayIndex + 7 && timeOfDay + windowMinutes > 1440) {
            within = false;
         }
      }

      return within;
   }

   public final void onFailure() {
      // On a timeout it shows a fixed message, clears the soft key text and banner image, and sets
      // the banner colour to panelColor.
      char[] text = "Northstar TV Guide Request has timed out, please contact Northstar if this problem persists".toCharArray();
      this.messageBox.setContent("No information for this Northstar TV Guide Request".toCharArray(), null, -1, -1);
      this.messageBox.showText(text);
      GameCanvas.instance.markDirty();
      TextItem.leftSoftKey = -1;
      indicator.setText("".toCharArray());
      this.menu.resetImage();
      Banner.backColor = panelColor;
      GameCanvas.instance.showScene(this.parentPanel);
   }

   public final char[] getSelectedText() {
      // Returns the banner text saved by '#', or null before that.
      return this.selectedText;
   }

   public static final int getMode() {
      return mode;
   }

   public static final void setMode(int newMode) {
      // The field is static, so the change applies to every instance.
      mode = newMode;
   }
}
