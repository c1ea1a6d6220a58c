/*
 * Drives the main menu, account screens and TV guide screens of a phone betting client: it builds
 * the screen layouts, tracks the active screen in the inherited mode field, and routes soft keys,
 * list events and server replies to the right view. buildScreens must run after construction and
 * before any page is shown, because it fills the commands table of layouts that createItems,
 * showHome and handleOption swap in by mode index. Page data arrives through applyFields and
 * readField, server replies through callbacks such as onBalance, onStatement, onReceipt and
 * onError, and user input through handleEvent, handleKey and commandAction. Options and the chosen
 * news keywords persist in two record stores, each written and read by a paired save and load
 * method. The loggedIn flag gates balance and bet requests: when it is false the host is asked to
 * log in, and resumeAfterLogin later continues from the mode stored before the request.
 */
package app.betting;

import core.ScreenHost;
import core.MidletHost;
import core.Handler;
import app.model.Event;

import app.news.Banner;
import app.news.BaseScreen;
import app.news.Table;
import app.news.ChoiceItem;
import app.news.HeadlineCell;
import app.news.GuideScreen;
import app.news.FormItem;
import app.news.ScrollingTicker;
import app.news.ScrollPanel;
import app.news.InfoView;
import app.news.NewsScreen;
import app.news.Cell;
import app.news.CycleCell;
import app.news.FieldEditor;

import app.layout.ItemCarousel;
import app.layout.TextRenderer;
import app.layout.ScrollableText;

import app.betting2.AccountStatement;
import app.betting2.BetHistory;
import app.event.EventListener;
import app.betting2.ReplyWriter;
import app.betting2.StatementRow;
import app.betting2.ReplySink;

import app.ui.GameCanvas;
import app.ui.Item;
import app.ui.ItemLayout;
import app.ui.CellList;
import app.ui.TextItem;

import codec.TaggedRecord;
import codec.ByteReader;
import codec.CacheEntry;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainScreen extends BaseScreen implements EventListener, CommandListener, ReplySink
{
   /**
    * Attachment code passed with the keyword list to myNewsTabs.setAttachments in mode 11; it
    * equals the first entry of knownCodes.
    */
   private Integer infoCode = new Integer( 29 );
   /**
    * Position of the Timer check item in menuItems, set when the options menu is first built;
    * saveOptions and the check-state sync in showOptionsMenu read the item through it.
    */
   private int timerIndex;
   /**
    * Position of the TV guide help check item in menuItems, set and used the same way as
    * timerIndex.
    */
   private int guideHelpIndex;
   /**
    * Options menu items, built on the first showOptionsMenu and reused afterwards, so their check
    * states survive between visits.
    */
   private ChoiceItem[]        menuItems;
   private ItemLayout          accountLayout;
   /**
    * Shared account panel used for bet selection, statements, receipts, the request and transfer
    * forms, and the search and channel number forms; several layouts hold this one object.
    */
   private AccountScreen       accountScreen;
   public static Banner        titleBar;
   private ScrollPanel         betList;
   private ScrollingTicker     messagePainter;
   private ItemCarousel        scrollText;
   /**
    * After buildScreens this and myNewsTabs refer to the same NewsScreen, so colour settings made
    * through one show through the other.
    */
   private NewsScreen          newsTabs;
   private NewsScreen          myNewsTabs;
   private GuideScreen         guide;
   private ItemLayout          guideLayout;
   private ItemLayout          searchLayout;
   private ItemLayout          recordLayout;

   private ReplyWriter         replyWriter;

   /**
    * Text event taken from the page arguments as the first soft key's action; while it is non-null
    * onFirstSoftKey runs its command instead of the mode switch, so screens with their own soft
    * keys set it to null.
    */
   private Event               titleArg;
   /**
    * Text event for the second soft key, used by onSecondSoftKey in the same way as titleArg.
    */
   private Event               backArg;

   /**
    * Link whose message the ticker currently shows; onCommandCallback refreshes the ticker only
    * when it receives this same object again.
    */
   private Event               keywordArg;

   private Command backCommand = new Command( "Back", Command.BACK, 10 );

   private Command doneCommand = new Command( "Done", Command.OK, 1 );

   /**
    * Added to the contact form only; commandAction dials the number chosen there.
    */
   private Command callCommand = new Command( "Call", Command.SCREEN, 0 );

   /**
    * Parallel to phoneLabels: choosing label i in the contact form dials entry i here, so both
    * arrays need the same order and length.
    */
   private String[] phoneUrls = new String[] 
   {
      "tel:+440000000001", "tel:+440000000002"
   };

   private String[] phoneLabels = new String[] 
   {
      "Customer Services +44000 000 0001", "Northwind Wager Services +44000 000 0002"
   };

   /**
    * Created again by each showContactForm; commandAction reads the selection from the most recent
    * one.
    */
   private ChoiceGroup phoneChoice;

   /**
    * Twelve keyword check items, each reporting event -109 to toggleKeyword; applyFields shows
    * them as cells and checkSavedKeywords ticks the ones already saved.
    */
   private FormItem[]          keywordItems;

   /**
    * Type of the last list page read by readField; selectBet and showAdjacentBet choose their
    * behaviour by it (17, 20 and 22 open highlights, 29 places a bet, 35 expands rows).
    */
   private int                 pageType;
   /**
    * Set after the first redirect for an empty keyword list in mode 11, so that redirect happens
    * at most once per instance.
    */
   private boolean             promptShown;
   /**
    * Colour scheme last applied by applyColourScheme; it starts at 0, so a page asking for scheme
    * 0 changes nothing until another scheme has been applied.
    */
   private int                 colourScheme;
   /**
    * Set by resumeAfterLogin and cleared by error 106; requestBalance and placeBet ask the host to
    * log in while it is false.
    */
   private boolean             loggedIn;

   private MidletHost          hostApp;

   /**
    * Codes indexOfCode maps to positions 0 to 3, in this order.
    */
   private final int[]         knownCodes = 
   {
      29, 75, 87, 90
   };
   /**
    * Chosen keyword strings, at most 10, which is both the cap in toggleKeyword and the number of
    * slots saveKeywords seeds; toggleKeyword keeps out duplicates.
    */
   private Vector      keywords = new Vector();

   /**
    * Filled, together with promptText and promptHint, from the three-part payload of event -203
    * and shown by showRegistrationPrompt.
    */
   public String userName;
   public char[] promptText;
   public char[] promptHint;
   private ItemLayout          promptLayout;
   private ScrollableText      promptRenderer;
   /**
    * True while a bet row shows its extra line; savedText holds that row's cell 3 text from before
    * expansion so collapseBet can restore it.
    */
   private boolean             rowExpanded = false;
   private char[]              savedText;

   /**
    * Banner image received through onImage and shown on the guide and search screens.
    */
   private Image logo;

   /**
    * Static sizes passed to the base constructor, so they have to be set before an instance is
    * created.
    */
   public static int viewWidth = 0;
   public static int viewHeight = 0;

   /**
    * Set when the registration reply (event -203) arrives; from then on createItems no longer
    * swaps layouts itself.
    */
   private boolean             registered;
   /**
    * Set when a mode 1 page arrives before registration, so the registration reply shows the
    * prompt at once.
    */
   private boolean             resumeOnRegister;
   /**
    * Row currently expanded on a type 35 page; showAdjacentBet collapses it before expanding the
    * neighbour.
    */
   private Table               expandedBet;
   private FormItem[]          highlightItems;
   /**
    * Row whose cells handleOption reads; a null argument to showHighlights keeps the previous row.
    */
   private Table               selectedRow;
   private ItemLayout          channelLayout;
   /**
    * True while commands[6] (list with tabs) is shown instead of commands[5]; handleOption
    * switches between the two.
    */
   private boolean             alternateView;

   /**
    * Sets the shared refresh interval and event size cap, allocates the 17-slot layout table that
    * buildScreens fills, creates the keyword items and splits the usable width into two columns,
    * then applies the stored options.
    */
   public MainScreen( MidletHost app, TextItem softkeyBar, int canvasWidth )
   {
      super( viewWidth, viewHeight, softkeyBar, 4, true );
      BaseScreen.refreshInterval = 4800;
      title = "SkyMobile.Network.NoTV".toCharArray();
      Event.maxSize = 0x800000;
      commands = new ItemLayout[17];
      hostApp = app;
      keywordItems = new FormItem[12];
      int length = keywordItems.length;
      
      // Fills the array from the end; each item reports to this screen with event -109.
      while ( --length >= 0 )
      {
         keywordItems[length] = new ChoiceItem( this, -109 );
      }
      
      int usableWidth = ( cellWidth - topPadding * 2 );
      // Column 1 gets 30 percent of the width inside the padding and column 0 the rest; for
      // example cellWidth 176 and topPadding 8 give 160 usable, column 1 48 and column 0 112, and
      // rounding down keeps the sum equal to the usable width.
      int rest = usableWidth - ( columnWidths[1] = usableWidth * 3 / 10 );
      columnWidths[0] = rest;
      // When the stored timer flag is 0, loadOptions calls GameCanvas.instance, which must already
      // exist at this point.
      loadOptions();
   }
   
   /**
    * Builds every layout and stores it in commands at the mode it serves, so createItems can swap
    * in commands[mode]; modes that share a screen share one ItemLayout object. Returns the main
    * layout used by modes 1, 9 and 12.
    */
   public final ItemLayout buildScreens( Banner titleBanner, ScrollPanel betPanel, NewsScreen tabs, ReplyWriter writer, ScreenHost screenHost )
   {
      messagePainter = new ScrollingTicker( BaseScreen.menuFontId, 5, cellWidth );
      this.betList = betPanel;
      this.scrollText = new ItemCarousel( this, 3, 4 );
      titleBar = titleBanner;
      this.replyWriter = writer;
      this.guide = new GuideScreen( screenHost, BaseScreen.menuFontId, indicator );
      NewsScreen.noNewsMessage = "Vidiprinter on - no news";
      this.newsTabs = tabs;
      myNewsTabs = this.newsTabs;
      // List events -200 (select), -201 and -202 (neighbouring rows) arrive in handleEvent, which
      // passes them to selectBet and showAdjacentBet.
      this.betList.bindListener( this, -200, -201, -202 );
      boolean[] clearFlags = 
      {
         false, false, false, false, false
      };
      int[] rows = 
      {
         1, 1, 0, 0
      };
      HeadlineCell.flashTick = 40;
      promptRenderer = new ScrollableText( BaseScreen.menuFontId, indicator );
      Item[] buyTicket = new Item[]
      {
         titleBar, this, messagePainter, indicator
      };
      // Main layout: title, this screen's menu, the message ticker and the soft key indicator.
      ItemLayout mainLayout = new ItemLayout( buyTicket, rows, 1, 1, clearFlags, clearFlags );
      commands[1] = mainLayout;
      commands[9] = mainLayout;
      commands[12] = mainLayout;
      Item[] balance = new Item[]{ titleBar, this, indicator };
      ItemLayout plainLayout = new ItemLayout( balance, rows, 1, 1, clearFlags, clearFlags );
      commands[2] = plainLayout;
      commands[10] = plainLayout;
      commands[13] = plainLayout;
      // The plain layout is also the base class back layout, which showHighlights swaps in for the
      // highlights menu.
      super.backCommand = plainLayout;
      Item[] account = new Item[]{ titleBar, textBox, indicator };
      ItemLayout textBoxLayout = new ItemLayout( account, rows, 1, 1, clearFlags, clearFlags );
      // Modes 0 and 8 show the text box; applyFields fills it for mode 8 pages.
      commands[0] = textBoxLayout;
      commands[8] = textBoxLayout;
      int[] tickerRows = 
      {
         1, 0, 1, 0, 0
      };

      Item[] transStatement = new Item[]
      {
         titleBar, scrollText, tabs, messagePainter, indicator
      };
      // Modes 3 and 11 differ only in the news tab object passed, and both names refer to the same
      // object after the assignment above.
      commands[3] = new ItemLayout( transStatement, tickerRows, 2, 1, clearFlags, clearFlags );
      Item[] pendingTrans = new Item[]
      {
         titleBar, scrollText, myNewsTabs, messagePainter, indicator
      };
      commands[11] = new ItemLayout( pendingTrans, tickerRows, 2, 1, clearFlags, clearFlags );
      Item[] matchInfo = new Item[]
      {
         titleBar, tabs, messagePainter, indicator
      };
      commands[4] = new ItemLayout( matchInfo, rows, 1, 1, clearFlags, clearFlags );
      Item[] channelBar = new Item[]
      {
         titleBar, this.betList, indicator
      };
      ItemLayout betListLayout = new ItemLayout( channelBar, rows, 1, 1, clearFlags, clearFlags );
      commands[5] = betListLayout;
      commands[7] = betListLayout;
      Item[] betListWithTabs = new Item[]
      {
         titleBar, this.betList, tabs, indicator
      };
      int[] splitRows = 
      {
         0, 2, 1, 0
      };
      // Mode 6 shows the bet list above the news tabs; channelLayout later reuses the same row
      // split for the account panel.
      commands[6] = new ItemLayout( betListWithTabs, splitRows, 1, 1, clearFlags, clearFlags );
      accountScreen = new AccountScreen( this, this.replyWriter, BaseScreen.menuFontId, indicator );
      Item[] guideItems = new Item[]{ titleBar, this.guide, indicator };
      int[] guideRows = new int[]{ 0, 1, 0 };
      guideLayout = new ItemLayout( guideItems, guideRows, 1, 1, clearFlags, clearFlags );
      commands[14] = guideLayout;
      InfoView ticker = new InfoView( textBox, viewWidth );
      Item[] infoItems = new Item[]{ titleBar, ticker, textBox, indicator };
      boolean[] redrawFlags = 
      {
         true, true, true, false
      };

      int[] infoRows = new int[4];
      infoRows[0] = 0;
      infoRows[1] = 1;
      infoRows[2] = 1;
      infoRows[3] = 0;
      ItemLayout infoLayout = new ItemLayout( infoItems, infoRows, 0, 2, redrawFlags, redrawFlags );
      // The guide gets the info view and its own layout, built with redrawFlags rather than
      // clearFlags.
      this.guide.init( titleBar, ticker, infoLayout );
      Item[] items = new Item[]{ titleBar, accountScreen, indicator };

      int[] searchRows = new int[3];
      searchRows[0] = 0;
      searchRows[1] = 1;
      searchRows[2] = 0;
      // The search form (mode 15) and the programme result list (mode 16) each get their own
      // layout, stored in fields as well as in commands so the soft key handlers can swap them in
      // directly.
      searchLayout = new ItemLayout( items, searchRows, 0, 0, redrawFlags, redrawFlags );
      commands[15] = searchLayout;
      items = new Item[]{ titleBar, this.guide, indicator };
      int[] recordRows = new int[3];
      recordRows[0] = 0;
      recordRows[1] = 1;
      recordRows[2] = 0;
      recordLayout = new ItemLayout( items, recordRows, 0, 0, redrawFlags, redrawFlags );
      commands[16] = recordLayout;
      items = new Item[]{ titleBar, accountScreen, indicator };
      int[] alertRows = new int[3];
      alertRows[0] = 0;
      alertRows[1] = 1;
      alertRows[2] = 0;
      ItemLayout alertLayout = new ItemLayout( items, searchRows, 1, 0, redrawFlags, redrawFlags );
      this.guide.setAlertItem( alertLayout );
      int[] downloadRows = 
      {
         0, 1, 0
      };
      items = new Item[]{ tabs.headerBar, textBox, indicator };
      ItemLayout downloadLayout = new ItemLayout( items, downloadRows, 1, 1, clearFlags, clearFlags );
      // The news tabs get their own text box layout under their header bar.
      tabs.bindViews( textBox, downloadLayout );
      items = new Item[]{ titleBar, accountScreen, indicator };
      accountLayout = new ItemLayout( items, rows, 1, 1, clearFlags, clearFlags );
      items = new Item[]{ titleBar, accountScreen, myNewsTabs, indicator };
      channelLayout = new ItemLayout( items, splitRows, 1, 1, clearFlags, clearFlags );
      items = new Item[]{ titleBar, promptRenderer, indicator };
      promptLayout = new ItemLayout( items, rows, 1, 1, clearFlags, clearFlags );
      // The soft key indicator is drawn as the canvas overlay over every layout.
      GameCanvas.instance.overlay = indicator;
      
      // Group Background
      focusColor = 0xFAB60D;
      
      // Group Children
      focusBorderColor = 0xFDDA26;
      CellList.scrollbarColor = 0;
      
      // Group Header
      Banner.textColor = 0xFFFFFF;
      
      // Switches
      this.newsTabs.evenRowColor = 0xFFFFFF;
      this.newsTabs.oddRowColor = 0xFFFFFF;
      this.newsTabs.separatorColor = 0xAAAAAA;
      this.newsTabs.focusBorderColor = 0xFFE508;
   
      this.newsTabs.headerBar.backgroundColor = 0x808080;
      this.newsTabs.headerBar.borderColor = 0xC0C0C0;
      this.newsTabs.headerBar.textColor = 0xFFFFFF;
      // Cell.palette is changed in place through this reference, so the new first three entries
      // apply to every Cell that reads the shared palette.
      int[] cellColours = Cell.palette;
      cellColours[0] = 0xCC0000;
      cellColours[1] = 0xCC0000;
      cellColours[2] = 0xCC0000;
      HeadlineCell.activeColor = 0xCC0000;
      
      // Match Panel
      Table.cellBackground = 0xFAB60D;
      Table.selectionColor = 0xFDDA26;
      Table.plainTextColor = 0xFFFFFF;
      Table.highlightTextColor = 0x08134C;
   
      // Main
      this.betList.cellBackground = 0xFFFFFF;
      this.betList.separatorColor = 0xFFFFFF;
      this.betList.evenRowColor = 0x0A0FAF;
      this.betList.oddRowColor = 0x05085D;
      this.betList.focusBorderColor = 0xFDDA26;
      this.betList.dimColor = 0xAAAAAA;
      this.betList.shadowColor = 0x000000;
   
      // Match Info
      accountScreen.separatorColor = 0xFFFFFF;
      accountScreen.cellBackground = 0xFFFFFF;
      accountScreen.evenRowColor = 0xFFFFFF;
      accountScreen.oddRowColor = 0xFFFFFF;
      accountScreen.focusBorderColor = 0xFDDA26;
      accountScreen.dimColor = 0xAAAAAA;
      accountScreen.shadowColor = 0x000000;
      
      accountScreen.columnColors[0] = 0x0A0FAF;
      accountScreen.columnColors[1] = 0x05085D;
      accountScreen.focusColumnColors[0] = 0xFAB60D;
      accountScreen.focusColumnColors[1] = 0xFAB60D;
      
      focusColumnColors[1] = 0xFFE508;
   
      FormItem.textColor = 0xFFFFFF;
      FormItem.highlightColor = 0xFDDA26;
      
      GuideScreen.gridColor = 0xA8CAEF;
      GuideScreen.selectedColor = 0xFDDA26;
      GuideScreen.darkColor = 0x08134C;
      GuideScreen.focusedLabelColor = 0xFFC61E;
      GuideScreen.lightTextColor = 0xFFFFFF;
      GuideScreen.borderColor = 0x01329B;
      this.guide.applyColors();
      GuideScreen.bannerColor = 0x758DA7;
      GuideScreen.panelColor = 0x08134C;
      
      // Returned so the caller can show the first screen; the other layouts are reached through
      // commands and the layout fields.
      return mainLayout;
   }
   
   /**
    * Returns the position of code in knownCodes, scanning from the end, and 0 both for code 74 and
    * for a code not in the table; for example 87 gives 2, 90 gives 3, while 29 and 50 both give 0.
    */
   public final int indexOfCode( int code )
   {
      int index = 0;
      
      if ( code != 74 )
      {
         int length = knownCodes.length;
         
         do 
         {
            // Running past the start of the table means no match, and the method returns the
            // initial 0.
            if ( --length < 0 )
            {
               return index;
            }
         } 
         while ( code != knownCodes[length] );
         
         return length;
      }
      
      return index;
   }
   
   /**
    * Reads the page's argument events from position count for the current mode, consuming an
    * optional message, title and back text in that order, then shows the mode's layout. Cases 1,
    * 9, 13 and 2 run as a chain by fall-through, each adding its own step, and case 6 runs into 5
    * and 7. Always returns null.
    */
   public final Object createItems( Event[] itemArgs, int pos, int count )
   {
      // A local copy lets mode 7 look up the layout of mode 5 without changing the mode field.
      int oldMode = mode;
      backArg = null;
      titleArg = null;
      boolean readKeywords = true;
      
      switch( oldMode )
      {
         case 1:
            // Once registered, a mode 1 page shows the registration prompt and skips the rest of
            // the chain.
            if ( registered )
            {
               showRegistrationPrompt();
               break;
            }
            // Not yet registered: the prompt is shown when the reply arrives, and the page
            // continues as a mode 9 page.
            resumeOnRegister = true;
         case 9:
         {
            // An optional message argument is consumed and shown in the ticker; without one, count
            // stays on the same event.
            Event item = itemArgs[count];
            if ( item != null && item.isMessage() )
            {
               count++;
               showKeywordMessage( item );   
            }
         }
         case 13:
            textBox.setColors( 0xFFFFFF, 0x191970 );
            // Only a real mode 13 page sets the guide title; modes 1 and 9 reaching here by
            // fall-through keep their own title.
            if ( oldMode == 13 )
            {
               BaseScreen.pendingText = "Northwind TV Guide".toCharArray();
               titleBar.setText( BaseScreen.pendingText, 2 );
            }
         case 2:
         {
            Event item = itemArgs[count];
            char[] newTitle = null;
            char[] backText = null;
            
            if ( item != null && item.isText() )
            {
               // title argument
               count++;
               newTitle = item.text;
               titleArg = item;
            }
            
            Event next = itemArgs[count];
            if ( next != null && next.isText() )
            {
               // back text argument
               count++;
               backText = next.text;
               backArg = next;
            }
            
            if ( newTitle != null )
            {
               // Only the title goes on the indicator unless the page is mode 1 or a back text of
               // a type other than 7 exists; for example a mode 2 page with a title and a type 7
               // back text shows only the title.
               if ( oldMode != 1 && ( backText == null || backArg.type == 7 ) )
               {
                  indicator.setText( newTitle );
               }
               else
               {
                  indicator.setTexts( newTitle, backText );              
               }
            }
            
            // The arguments left after the optional title and back text become menu items.
            super.createMenuItem( itemArgs, pos, count, false );
            break;
         }
         case 3:
         {
            Event item = itemArgs[count];
            if ( item != null && item.isMessage() )
            {
               count++;
               showKeywordMessage( item );
            }     
            
            // The scrolling text is set only when arguments remain after the optional message.
            if ( pos > count )
            {
               scrollText.setItems( 4, count, itemArgs );
            }
            
            break;
         }
         case 6:
            // Records that the list with tabs is shown, so handleOption's next toggle goes back to
            // commands[5].
            alternateView = true;
            betList.invalidate();
         case 5:
         case 7:
            if ( oldMode == 7 )
            {
               oldMode = 5;
            }
            // Modes 5, 6 and 7 read an optional title only when arguments exist, and leave
            // progress and the scroll indicator as they are.
            if ( pos > 0 )
            {
               readTextArg( itemArgs, count );   
            }
            readKeywords = false;
            break;
         case 10: // my news
         {
            // My news page: an optional title is consumed, the remaining arguments become menu
            // items, then the saved keywords tick their matching items among the first pos.
            super.createMenuItem( itemArgs, pos, readTextArg( itemArgs, count ), true );  
            loadKeywords();
            checkSavedKeywords( pos );
            break;
         }
         case 11:
         {
            int keywordCount = loadKeywords();
            readTextArg( itemArgs, count );
            // With no saved keywords and no earlier redirect, the title argument's command runs
            // once instead of attaching the empty list.
            if ( keywordCount <= 0 && !promptShown )
            {
               onItemCommand( titleArg );
               promptShown = true;
               break;
            }
            myNewsTabs.setAttachments( keywords, infoCode );
            break;
         }
         case 12:
         {
            if ( pos > 0 )
            {
               count = readTextArg( itemArgs, count );
            }
            super.createMenuItem( itemArgs, pos, count, false );   
            break;
         }
         default:
            break;
      }
      
      // After registration this method leaves the shown layout unchanged.
      if ( !registered )
      {
         GameCanvas.instance.swapScene( commands[oldMode] );
      }
      
      if ( readKeywords )
      {
         GameCanvas.instance.hideProgress();
         updateScrollIndicator( false );   
      }      
      
      return null;
   }   
   
   /**
    * pageInfo holds the colour scheme at [1], the mode at [0] and the title colours at [2] and
    * [3]. A null pendingText means the page failed: the error text becomes the title and the
    * method returns false.
    */
   public final boolean applyFields( int id, int offset, CacheEntry[] tokens, int count, boolean cached )
   {
      // The base class runs first because indices and pendingText come from the page it parses.
      boolean loaded = super.applyFields( id, offset, tokens, count, cached );
      applyColourScheme( indices[1] );
      mode = indices[0];
      
      if ( BaseScreen.pendingText == null )
      {
         BaseScreen.pendingText = "Sorry, page unavailable".toCharArray();
         loaded = false;
      }
      
      if ( mode == 8 )
      {
         textBox.setColors( 0, 0xFFFFFF );
         char[] text = null;
         // Scans from the end, so the last token with hash 1 supplies the text.
         int length = tokens.length;
         
         while ( --length >= 0 )
         {
            if ( tokens[length].hash == 1 )
            {
               text = (char[]) tokens[length].value;
               break;
            }
         }
         
         if ( text != null )
         {
            textBox.setContent( text, false, false );
         }
         indicator.setText( "Home".toCharArray() );
      }
      else if ( !cached )
      {
         // An uncached page shows the keyword items as cells and takes the banner colours from
         // indices 2 and 3; a cached page keeps the current ones.
         setCells( keywordItems, false, true );
         indicator.setText( "Home".toCharArray() );
         Banner.textColor = indices[2]; Banner.backColor = indices[3];
      }
      
      titleBar.setText( BaseScreen.pendingText, 2 );
      return loaded;
   }
   
   /**
    * A record field of the page names the title's banner image: key 1 its image id, key 2 its
    * version (Banner.showImage).
    */
   protected final void handleRecord( CacheEntry token )
   {
      TaggedRecord image = (TaggedRecord) token.value;
      titleBar.showImage( image.getIntByKey( (short) 1 ), image.getIntByKey( (short) 2 ) );
   }
   
   /**
    * Handles one list field token; returns true only for a story link, after rewriting the token
    * into index form, and false for every other type.
    */
   protected final boolean readField( CacheEntry token )
   {
      ByteReader node = null;
      boolean live = false;
      TaggedRecord element = null;
      int id;
      int type;
      
      // A full record gives id from key 215, type from key 207 and the payload reader; a token
      // without a value is a bare index handled as type 3.
      if ( token.value != null )
      {
         element = (TaggedRecord) token.value;
         id = element.getIntByKey( (short) 215 );
         type = element.getIntByKey( (short) 207 );
         node = (ByteReader) element.getValue( 2, 12, null );
      }
      else
      {
         id = token.index;
         type = 3;
      }
      
      switch ( type )
      {
         case -1:
            break;
         // Story types select the story in the news tabs; the token is rewritten to index form, so
         // a later read of it takes the bare-index path and lands on type 3 again.
         case 3:
         case 7:
         case 10:
         case 14:
         case 26:
            newsTabs.selectStory( id );
            token.index = id;
            token.value = null;
            return true;
         // Type 37 shows the list cursor and then continues as any other list type; every other
         // type hides it.
         case 37:
            live = true;
         default:
            // Remembered for selectBet and showAdjacentBet.
            pageType = type;
            betList.setCursorVisible( live );
            
            // A page without a payload clears the list, removes the progress screen and shows the
            // canvas error text as a warning.
            if ( node == null )
            {
               betList.resetState( false );
               GameCanvas.instance.hideProgress();
               GameCanvas.showAlert( GameCanvas.errorText, null, AlertType.WARNING );
            }
            else
            {
               int total = element.getIntByKey( (short) 208 );
               int rowCount;
               
               // For type 29 readBetInfo returns the row count and columns get at least the width
               // of four X characters; for other types the row count is the unsigned 16-bit value
               // read after the bet info, so the bet info must be read first.
               if ( type == 29 )
               {
                  rowCount = accountScreen.readBetInfo( type, node );
                  betList.minColumnWidth = TextRenderer.getStringWidth( CellList.fontId, "XXXX" );
               }
               else
               {
                  accountScreen.readBetInfo( type, node );
                  rowCount = node.readUnsignedShort();
                  betList.minColumnWidth = 0;
               }
               betList.updateRows( id, rowCount, total );
            }
            break;
      }
      
      return false;
   }
   
   /**
    * Runs the action of a menu link by its type; types not listed do nothing.
    */
   public final void onCommand( Event link )
   {
      switch ( link.type )
      {
         case 1:
            showOptionsMenu();
            break;
         case 2:
            // Modes 1001 to 1003 record which account view to show after the balance reply, in
            // onBalance.
            mode = 1001;
            requestBalance();
            break;
         case 3:
            mode = 1002;
            requestBalance();
            break;
         case 4:
            mode = 1003;
            requestBalance();
            break;
         case 5:
            showContactForm();
            break;
         case 9:
         {
            // The guide's soft keys are its own: the arguments of the page left behind go.
            titleArg = null;
            backArg = null;
            accountScreen.showChannelNumberForm();
            if ( logo != null )
            {
               titleBar.setImage( logo );
            }
            Banner.backColor = GuideScreen.bannerColor;
            titleBar.setText( null, 0 );
            guide.hasScrollbar = false;
            
            // With guide help on, the help page comes first and the channel is kept for the second
            // soft key in guide mode 6; otherwise the guide opens at once on the link's channel
            // row.
            if ( GuideScreen.helpEnabled )
            {
               GuideScreen.setMode( 6 );
               guide.requestGuideHelp();
               GameCanvas.instance.showProgress( null );
               guide.pendingChannel = link.value;
               indicator.setTexts( "Options".toCharArray(), "OK".toCharArray() );
            }
            else
            {
               // The guide is set to mode 14 while its form opens and then to mode 0, the row
               // browsing mode whose first soft key records the selection.
               GuideScreen.setMode( 14 );
               GameCanvas.instance.openForm( guideLayout, null, 1 );
               GuideScreen.setMode( 0 );
               guide.showRow( link.value );
               indicator.setText( "Record".toCharArray() );
               TextItem.leftSoftKey = 1;
            }
            // Mode 14 is set in both branches, so the soft keys take the guide paths.
            mode = 14;
            break;
         }
         case 11:
            placeBet();
            break;
         case 20:
            // Stores the weather key under code 74, which indexOfCode maps to position 0, and
            // shows progress until the reply.
            HeadlineCell.store( new Integer( 74 ), "UKWeatherSummary".toCharArray() );
            GameCanvas.instance.showProgress( null );
            break;
         case 30:
            showSearch();
            break;
         default:
            break;
      }
   }
   
   /**
    * Opens the programme search in mode 15; with guide help on the help page is requested first,
    * otherwise the search form is shown directly.
    */
   public final void showSearch()
   {
      mode = 15;
      // The search screens have their own soft keys, so the arguments of the page left behind are
      // dropped.
      titleArg = null;
      backArg = null;
      
      if ( GuideScreen.helpEnabled )
      {
         titleBar.setImage( logo );
         Banner.backColor = GuideScreen.bannerColor;
         titleBar.setText( null, 0 );
         guide.requestSearchHelp();
      }
      else
      {
         accountScreen.showSearchForm();
         titleBar.setImage( logo );
         Banner.fillColor = 0x08134C;
         titleBar.setText( "Programme Search".toCharArray(), 1 );
         Banner.backColor = GuideScreen.bannerColor;
         GameCanvas.instance.swapScene( searchLayout );
      }   
   }
   
   /**
    * Refreshes the ticker only for the link it currently shows and only when that link has text.
    */
   protected final void onCommandCallback( Event link )
   {
      if ( keywordArg == link && link.text != null )
      {
         showKeywordMessage( link );
      }
   }
   
   public final void setTitleText( char[] text )
   {
      titleBar.setText( text, 2 );
   }
   
   /**
    * Consumes one text event at count as the title argument and indicator text and returns the
    * next position; for example count 2 with a text event at 2 returns 3, and a non-text event
    * leaves 2. The event at count must not be null.
    */
   private int readTextArg( Event[] items, int count )
   {
      Event item = items[count];
      
      if ( item.isText() )
      {
         // text argument
         count++;
         titleArg = item;
         indicator.setText( item.text );
      }
      
      return count;   
   }
   
   /**
    * Shows the message of the given link together with its keyword texts.
    * @param link the link holding the message and its tokens
    */
   private void showKeywordMessage( Event link )
   {
      keywordArg = link;
      int lineCount = 1;
      CacheEntry[] tokens = link.attributes;
      
      // One line for the link text plus one per keyword token (hash 1).
      int i = tokens.length;
      
      while( --i >= 0 )
      {
         if ( tokens[i].hash == 1 )
         {
            lineCount++;
         }
      }
      
      char[][] msgKeywords = new char[lineCount][];
      int[] lineLengths = new int[lineCount];
      int[] lineIcons = new int[lineCount];
      
      msgKeywords[0] = link.text;
      lineLengths[0] = link.text.length;
      
      if ( lineCount > 1 )
      {
         int lineIndex = 1;
         int iconIndex = 0;
         
         for( int j = 0; j < tokens.length; j++ )
         {
            if ( tokens[j].hash == 1 )
            {
               msgKeywords[lineIndex] = (char[]) tokens[j].value;
               lineLengths[lineIndex] = msgKeywords[lineIndex].length;
               lineIndex++;
            }
            else if ( iconIndex < lineCount )
            {
               // Every other token gives an icon id of its index minus 1000, up to lineCount
               // icons; for example tokens keyword, index 1003, keyword give lines text, kw1, kw2
               // and icons 3, 0, 0.
               lineIcons[iconIndex] = tokens[j].index - 1000;
               iconIndex++;
            }
         }
      }
      
      messagePainter.setLines( msgKeywords, lineLengths, lineIcons, 0x1A335A, 0xFFFFFF, 5 );
   }
   
   /**
    * Without a login the host shows the login screen. resumeAfterLogin then repeats the request
    * for the mode stored before this call.
    */
   private void requestBalance()
   {
      if ( !loggedIn )
      {
         // show login again
         notifyHost();
      }
      else
      {
         replyWriter.writeBalanceRequest();
         GameCanvas.instance.showProgress( "Requesting Account Balance" );
      }      
   }
   
   /**
    * After each login the saved options apply again, over the timeouts the login sets.
    */
   public final void onLogin()
   {
      loadOptions();
   }
   
   /**
    * Applies the options record: record 1 of the options store holds the timer flag first and the
    * guide help flag last.
    */
   private void loadOptions()
   {
      // load options
      RecordStore recordStore = null;
      byte[] optionValues = null;
      
      try
      {
         recordStore = RecordStore.openRecordStore( "SkyOptionsRec2", true );
         if ( recordStore.getNumRecords() > 0 )
         {
            optionValues = recordStore.getRecord( 1 );
         }
         // Closed and nulled inside the try, so the finally block closes the store only when an
         // exception came first; a failed read leaves optionValues null and the defaults below
         // apply.
         recordStore.closeRecordStore();
         recordStore = null;
      }
      catch ( Exception ex )
      {
      }
      finally
      {
         if ( recordStore != null )
         {
            try
            {
               recordStore.closeRecordStore();
            }
            catch ( Exception ex )
            {
            }
         }
      }
      
      if ( optionValues != null )
      {
         // The help flag is read from the last byte, so a record of {0, 1} means timer off and
         // help on.
         GuideScreen.helpEnabled = optionValues[optionValues.length - 1] == 1;
         if ( optionValues[0] == 0 )
         {
            // updates off, as the Timer item sets them
            GameCanvas.instance.setTimeouts( 999999999, -1 );
         }
      }
      else
      {
         // Without a stored record guide help is on and the timeouts are left as set.
         GuideScreen.helpEnabled = true;
      }                        
   }   
   
   /**
    * Reads the options record, builds the options menu on first use, sets each check item to the
    * stored or current value and enters mode 1009.
    */
   private void showOptionsMenu()
   {
      byte[] optionValues = null;
      
      RecordStore recordStore = null;
      try
      {
         recordStore = RecordStore.openRecordStore( "SkyOptionsRec2", true );
         if ( recordStore.getNumRecords() > 0 )
         {
            optionValues = recordStore.getRecord( 1 );
         }
         
         recordStore.closeRecordStore();
         recordStore = null;
      }
      catch ( Exception ex )
      {
      }      
      finally
      {
         if ( recordStore != null )
         {
            try
            {
               recordStore.closeRecordStore();
            }
            catch ( Exception ex )
            {
            }
         }           
      }
      
      // The menu is built once and reused. timerIndex and guideHelpIndex remember where the two
      // check items sit, for saveOptions and for the sync below.
      if ( menuItems == null )
      {
         int i = 1;
         int h = 0;
         int itemCount = 5;
         itemCount++;
         menuItems = new ChoiceItem[itemCount];
         int count = 0;
         
         ChoiceItem item = new ChoiceItem();
         menuItems[count] = item;
         count++;
         // The first argument is the 1-based position after the increment, and the event id (-101
         // help, -102 contact, -105 timer, -110 guide help, -107 about, -108 log out) is what
         // handleEvent receives.
         item.setItem( count, "Help".toCharArray(), -101, true, cellWidth );
         
         item = new ChoiceItem();
         menuItems[count] = item;
         count++;
         item.setItem( count, "Contact Northwind".toCharArray(), -102, true, cellWidth );
          
         item = new ChoiceItem();
         // Makes the check items report their changes to this screen as events -105 and -110.
         FormItem.listener = this;
         menuItems[count] = item;
         timerIndex = count;
         count++;
         // Check items use the column 0 width; plain items use the full cell width.
         item.setItem( count, "Timer".toCharArray(), -105, true, columnWidths[0] );
         item.setItems( (char[][]) null, new boolean[]{ true } );
         
         item = new ChoiceItem();
         FormItem.listener = this;
         menuItems[count] = item;
         guideHelpIndex = count;
         count++;
         item.setItem( count, "TV Guide Help".toCharArray(), -110, true, columnWidths[0] );
         item.setItems( (char[][]) null, new boolean[]{ true } );
         
         item = new ChoiceItem();
         menuItems[count] = item;
         count++;
         item.setItem( count, "About".toCharArray(), -107, true, cellWidth );
         
         item = new ChoiceItem();
         menuItems[count] = item;
         count++;
         item.setItem( count, "Log Out".toCharArray(), -108, true, cellWidth );
      }
      
      backArg = null;
      titleArg = null;
      
      indicator.setText( "Home".toCharArray() );
      
      if ( optionValues != null )
      {     
         // populate options
         ChoiceItem timerItem = menuItems[timerIndex];
         // A check item is toggled only when it differs from the stored value, so reopening the
         // menu never flips a correct state.
         boolean timerOn = optionValues[0] == 1;
         
         if ( timerItem.isChecked( 0 ) != timerOn )
         {
            menuItems[timerIndex].toggleChecked();            
         }
         // The help item follows GuideScreen.helpEnabled rather than the stored byte, so a -110
         // toggle not yet saved is still shown.
         if ( menuItems[guideHelpIndex].isChecked( 0 ) != GuideScreen.helpEnabled )
         {
            menuItems[guideHelpIndex].toggleChecked();
         }
      }
         
      titleBar.setText( "Options".toCharArray(), 2 );

      // In mode 1009 the first soft key saves and confirms, and the second saves and returns to
      // guide help, search or the previous page.
      mode = 1009;
      
      setItems( menuItems );
      recalcLayout();        
   }
   
   /**
    * Restores the page title and marks the session as logged in, repeating the request stored in
    * mode.
    */
   public final void onPause()
   {
      titleBar.setText( BaseScreen.pendingText, 2 );
      resumeAfterLogin();
   }   
   
   /**
    * Negative events come from items and the bet list and return true when handled; 10000 and
    * 10002 are the first and second soft keys; any other event is handled only in the highlights
    * menu (mode 1010).
    */
   public final boolean handleEvent( int event, Object arg )
   {
      if ( event < 0 )
      {
         switch( event )
         {
            case -1109:
               requestBetDetails( arg );
               break;
            case -203:
            {
               // The reply marks registration either way; only a payload of exactly three texts
               // fills the prompt and user name, otherwise a notice is shown.
               registered = true;
               char[][] payload = (char[][]) arg;
               
               if ( payload != null && payload.length == 3 )
               {
                  promptText = payload[0];
                  promptHint = payload[1];
                  userName = new String( payload[2] );
               }
               else
               {
                  GameCanvas.instance.onNotice( "Please register online.", true, true );
               }
               
               if ( resumeOnRegister )
               {
                  showRegistrationPrompt();
               }
               break;
            }
            case -202:
               showAdjacentBet( (Table) arg, false );
               break;
            case -201:
               showAdjacentBet( (Table) arg, true );
               break;
            case -200:
               selectBet( (Table) arg );
               break;
            case -110:
               // Flips the help flag at once; saveOptions is what stores it.
               GuideScreen.helpEnabled = !GuideScreen.helpEnabled;
               break;
            case -109:
               toggleKeyword( (ChoiceItem) arg );
               break;
            case -108:
               GameCanvas.instance.onNotice( "Closing application", true, true );
               break;
            case -107:
               textBox.setColors( 0, 0xFFFFFF );
               showAbout();
               break;
            case -106:
               break;
            case -105:
               // The timer item turns periodic updates on with the shared 4800 interval, or pushes
               // the timeout out to 999999999 when unchecked.
               if ( ((ChoiceItem) arg).checked[0] )
               {
                  // periodic updates on
                  GameCanvas.instance.setTimeouts( BaseScreen.refreshInterval, -1 );
                  break;
               }
               // updates off
               GameCanvas.instance.setTimeouts( 999999999, -1 );
               break;
            case -102:
               showContactForm();
               break;
            case -101:
               Handler.showHelp( "SkyMobile.Help.HomeNode" );
               break;
            default:
               return false;
         }
         return true;
      }
      
      // soft key events
      if ( event == 10000 )
      {
         onFirstSoftKey();
      }
      else if ( event == 10002 )
      {
         onSecondSoftKey();
      }
      else
      {
         // Outside the highlights menu these events are left to the caller.
         if ( mode != 1010 )
         {
            return false;   
         }           
         
         handleOption( event );
      }
      
      return true;
   }
   
   /**
    * Only on a type 35 page with a row expanded, moves the expansion to the neighbouring row the
    * list reports.
    */
   private void showAdjacentBet( Table row, boolean next )
   {
      switch( pageType )
      {
         case 35:
            if ( rowExpanded )
            {
               collapseBet( expandedBet );
               expandBet( row );
               expandedBet = row;
            }
            break;
         default:
            break;
      }
   }
   
   /**
    * Saves cell 3's text, lays out cell 3 again as that text, a line break and cell 5 in column
    * 3's width, and sets the row height layoutText returns; for example "Stake 5" and "Odds 2/1"
    * become "Stake 5\nOdds 2/1".
    */
   private void expandBet( Table row )
   {
      Cell note = row.cells[3];
      int columnWidth = betList.getColumnWidth( 3 );
      savedText = note.toString().toCharArray();
      Cell extra = row.cells[5];
      rowExpanded = true;
      StringBuffer buffer = new StringBuffer();
      buffer.append( savedText );
      buffer.append( '\n' );
      buffer.append( extra );
      row.setRowHeight( note.layoutText( buffer.toString().toCharArray(), 1, columnWidth ) );
   }
   
   /**
    * Lays out cell 3 again from savedText, so it needs to follow an expandBet of the same row.
    */
   private void collapseBet( Table row )
   {
      Cell note = row.cells[3];
      int columnWidth = betList.getColumnWidth( 3 );
      int height = note.layoutText( savedText, 1, columnWidth );
      rowExpanded = false;
      row.setRowHeight( height );
   }
   
   /**
    * Chooses the select action by the page type readField stored.
    */
   private void selectBet( Table row )
   {
      switch( pageType )
      {
         case 17:
         case 20:
         case 22:
            showHighlights( row );
            break;
         case 29:
            placeBet();
            break;
         case 35:
         {
            if ( !rowExpanded )
            {
               // show bet details
               expandBet( row );
            }
            else
            {
               // hide details
               collapseBet( row );
            }
            // The row height changed, so the list is invalidated and laid out again before it
            // redraws.
            betList.invalidate();
            betList.recalcLayout();
            expandedBet = row;
            break;
         }
         default:
            break;
      }   
   }

   /**
    * Runs the page's title argument when present; otherwise acts by mode and, in the guide modes,
    * by the guide's own mode.
    */
   private void onFirstSoftKey()
   {
      if ( titleArg != null )
      {
         // Only a type 7 argument writes the keyword store.
         saveKeywords( titleArg );
         onItemCommand( titleArg );
      }
      else
      {
         switch( mode )
         {
            case 7:
               placeBet();
               break;
            case 14:
            {
               // Guide modes 0 and 1 record the selected programme, 2 and 5 call its number, 6
               // leaves guide help for the options menu and 15 submits the channel number form.
               switch ( GuideScreen.getMode() )
               {
                  case 0:
                  case 1:
                     guide.recordSelected();
                     break;
                  case 2:
                  case 5:
                     callProgramme();
                     break;  
                  case 6:
                     GameCanvas.instance.swapScene( getHelpCommand() );
                     titleBar.resetImage();
                     Banner.backColor = 0x08134C;
                     showOptionsMenu();
                     break;
                  case 15:
                  {
                     int channelNumber = accountScreen.readChannelNumber();
                     // A positive channel number opens the guide on that row; zero or less shows
                     // the error in the guide.
                     if ( channelNumber > 0 )
                     {
                        guide.showRow( channelNumber );
                        GameCanvas.instance.openForm( guideLayout, null, 1 );
                        accountScreen.clearChannelNumber();
                        break;
                     }
                     titleBar.setText( null, 0 );
                     guide.showError( "The Channel number you have entered is not valid. Please retry with a valid channel number".toCharArray(), -1 );
                     break;
                  }
                  default:
                     break;
               }  
               break;
            }  
            case 15:
            {   
               // Guide mode 16 here means the search help is showing, and the first soft key
               // leaves it for the options menu.
               if ( GuideScreen.getMode() == 16 )
               {
                  GameCanvas.instance.swapScene( getHelpCommand() );
                  titleBar.resetImage();
                  Banner.backColor = 0x08134C;
                  showOptionsMenu();
                  break;
               }
               
               char[] programmeTitle = ((FieldEditor) accountScreen.nameField).text;
               char[] channelName = ((FieldEditor) accountScreen.channelNameField).text;
               Date date = accountScreen.dateField.getDateValue();
               Integer duration = accountScreen.timeField.getValue();
               
               // A non-empty programme title starts the search and shows the result list in mode
               // 16; an empty title shows the search help.
               if ( programmeTitle != null && programmeTitle.length > 0 )
               {
                  setStatus( "Record".toCharArray(), 1, 14 );
                  guide.hasScrollbar = true;
                  GameCanvas.instance.openForm( recordLayout, null, 1 );
                  guide.searchProgrammes( programmeTitle, channelName, date, duration );
                  mode = 16;
                  break;
               }
               
               Banner.backColor = GuideScreen.bannerColor;
               titleBar.setText( null, 0 );
               guide.requestSearchHelp();
               break;
            }
            case 16:
               // In the result list, guide mode 17 returns to search help, 16 goes to the options
               // menu, 2 and 5 call, and any other mode records.
               if ( GuideScreen.getMode() == 17 )
               {
                  Banner.backColor = GuideScreen.bannerColor;
                  titleBar.setText( null, 0 );
                  guide.requestSearchHelp();
                  break;
               }
               if ( GuideScreen.getMode() == 16 )
               {
                  GameCanvas.instance.swapScene( getHelpCommand() );
                  titleBar.resetImage();
                  Banner.backColor = 0x08134C;
                  showOptionsMenu();
                  break;
               }
               if ( GuideScreen.getMode() == 2 || GuideScreen.getMode() == 5 )
               {
                  callProgramme();
                  break;
               }
               guide.recordSelected();
               break;
            case 1002:
               accountScreen.requestDetails();
               break;
            case 1003:
               accountScreen.submitTransfer();
               break;
            case 1004:
               showBetDetails();
               break;
            // The options menu saves its check states before confirming.
            case 1009:
               saveOptions();
               onOkAction();
               break;
            case 1014:
               // Mode 1014 is the registration prompt, whose OK only shows a notice.
               GameCanvas.instance.onNotice( "Please re-run application to register.", true, true );
               break;
            default:
               onOkAction();
               break;
         }
      }   
   }
   
   /**
    * Calls the number the selected programme gives (guide modes 2 and 5).
    */
   private void callProgramme()
   {
      try
      {
         // Any exception from starting the call is caught, so the soft key returns normally.
         GameCanvas.instance.dataSource.confirm( new String( guide.dialingUrl ), false );
      }
      catch( Exception ex )
      {
      }
   }
   
   /**
    * Runs the page's back argument when present; otherwise steps back by mode and, in the guide
    * modes, by the guide's own mode.
    */
   private void onSecondSoftKey()
   {
      if ( backArg != null )
      {
         saveKeywords( backArg );
         onItemCommand( backArg );
      }
      else
      {
         switch( mode )
         {
            case 13:
               onOkAction();
               break;
            case 14:
            {
               switch ( GuideScreen.getMode() )
               {
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  {
                     // Guide modes 1 to 5 return to browsing the guide in guide mode 0 with Record
                     // on the soft key.
                     setStatus( "Record".toCharArray(), 1, 0 );
                     GameCanvas.instance.swapScene( guideLayout );
                     break;
                  }
                  case 6:
                  {
                     // Leaving guide help opens the guide on the channel saved in onCommand.
                     GuideScreen.setMode( 14 );
                     GameCanvas.instance.openForm( guideLayout, null, 1 );
                     GuideScreen.setMode( 0 );
                     guide.showRow( guide.pendingChannel );
                     indicator.setText( "Record".toCharArray() );
                     TextItem.leftSoftKey = 1;
                     break;
                  }
                  case 15:
                  {
                     setStatus( "Record".toCharArray(), 1, 0 );
                     GameCanvas.instance.swapScene( guideLayout );
                     Banner.backColor = GuideScreen.bannerColor;
                     titleBar.setText( guide.getSelectedText(), 0 );
                     accountScreen.clearChannelNumber();
                     break;
                  }
                  default:
                  {
                     // Leaving the guide returns to mode 13 with no guide soft keys, the default
                     // banner colour and a reset account panel.
                     mode = 13;
                     TextItem.rightSoftKey = -1;
                     TextItem.leftSoftKey = -1;
                     titleBar.resetImage();
                     Banner.backColor = 0x08134C;
                     accountScreen.resetLayout();
                     onOkAction();
                     break;
                  }
               }
               break;
            }
            case 15:
               // Guide mode 16 is search help, which goes back to the search form.
               if ( GuideScreen.getMode() == 16 )
               {
                  GuideScreen.setMode( 14 );
                  accountScreen.showSearchForm();
                  Banner.fillColor = 0x08134C;
                  titleBar.setText( "Programme Search".toCharArray(), 1 );
                  GameCanvas.instance.swapScene( searchLayout );
                  break;
               }
               mode = 13;
               Banner.backColor = 0x08134C;
               accountScreen.resetLayout();
               onOkAction();
               GuideScreen.setMode( 14 );
               break;
            case 16:
               // Guide modes 2, 3, 4, 8 and 9 return to the result list in guide mode 7; any other
               // mode returns to a cleared search form in mode 15.
               switch ( GuideScreen.getMode() )
               {
                  case 2:
                  case 3:
                  case 4:
                  case 8:
                  case 9:
                  {
                     setStatus( "Record".toCharArray(), 1, 7 );
                     titleBar.alignMode = 1;
                     GameCanvas.instance.hideProgress();
                     GameCanvas.instance.swapScene( recordLayout );
                     break;
                  }
                  default:
                  {
                     mode = 15;
                     setStatus( "Search".toCharArray(), -1, 14 );
                     titleBar.setText( "Programme Search".toCharArray(), 1 );
                     titleBar.invalidate();
                     accountScreen.clearSearchFields();
                     GameCanvas.instance.swapScene( searchLayout );
                     break;
                  }
               }
               break;
            case 1001:
            case 1002:
            case 1003:
               onOkAction();
               break;
            case 1004:
               showHome();
               break;
            // From bet history (1005) and the transfer receipt (1006) the second soft key requests
            // the balance again, whose reply opens the request or transfer form.
            case 1005:
               mode = 1002;
               requestBalance();
               break;
            case 1006:
               mode = 1003;
               requestBalance();
               break;
            // Options are saved before returning, then the second soft key goes back to guide
            // help, to search, or to the previous page.
            case 1009:
            {
               saveOptions();
               if ( GuideScreen.getMode() == 6 )
               {
                  if ( logo != null )
                  {
                     titleBar.setImage( logo );
                  }
                  Banner.backColor = GuideScreen.bannerColor;
                  mode = 14;
                  titleBar.setText( null, 0 );
                  indicator.setTexts( "Options".toCharArray(), "OK".toCharArray() );
                  guide.requestGuideHelp();
                  break;
               }
               if ( GuideScreen.getMode() == 16 )
               {
                  GuideScreen.setMode( 14 );
                  showSearch();
                  break;
               }
               onOkAction();
               break;
            }
            default:
               onCancelAction();
               break;
         }
      }   
   }
   
   /**
    * Shows the registration text with Cancel and OK in mode 1014.
    */
   private void showRegistrationPrompt()
   {
      titleBar.setText( promptText, 2 );
      titleBar.invalidate();
      indicator.setTexts( "Cancel".toCharArray(), "OK".toCharArray() );
      promptRenderer.setContent( promptHint, true, true );
      mode = 1014;
      GameCanvas.instance.swapScene( promptLayout );
   }   
   
   /**
    * Sets the indicator text, the left soft key and the guide mode in one step.
    */
   private void setStatus( char[] status, int softKey, int guideMode )
   {
      indicator.setText( status );
      TextItem.leftSoftKey = softKey;
      GuideScreen.setMode( guideMode );   
   }
   
   /**
    * Handles the commands of native forms: call dials the chosen number, back returns to the
    * canvas and done closes the transfer receipt.
    */
   public final void commandAction( Command c, Displayable d )
   {
      if ( c == callCommand )
      {
         // The selected label's position picks the number at the same position in phoneUrls.
         int index = phoneChoice.getSelectedIndex();
         try
         {
            GameCanvas.instance.dataSource.confirm( phoneUrls[index], false );
         }
         catch( Exception ex )
         {
         }
      }
      else if ( c == backCommand )
      {
         GameCanvas.showCurrent();
      }
      else if ( c == doneCommand )
      {
         switch( mode )
         {
            case 1006:
            {
               // deposit receipt acknowledged
               mode = 1003;
               GameCanvas.showCurrent();
               break;
            }   
            default:
               break;
         }
      }
   }   
   
   /**
    * Builds the four highlights items once, keeps the given row for handleOption and enters mode
    * 1010, in which handleEvent passes other events to handleOption.
    */
   final void showHighlights( Table bet )
   {      
      if ( highlightItems == null )
      {
         FormItem[] items = new FormItem[4];
         
         items[0] = new FormItem();
         items[0].setItem( 1, "Highlights".toCharArray(), 10, true, cellWidth );
         
         items[1] = new FormItem();
         items[1].setItem( 2, "Full Commentary".toCharArray(), 7, true, cellWidth );
         
         items[2] = new FormItem();
         items[2].setItem( 3, "Match Reports".toCharArray(), 11, true, cellWidth );
         
         items[3] = new FormItem();
         items[3].setItem( 4, "Vidiprinter On/Off".toCharArray(), 0, true, cellWidth );
                  
         highlightItems = items;         
      }
      
      if ( bet != null )
      {
         selectedRow = bet;
      }
      
      mode = 1010;
      setItems( highlightItems );      
      GameCanvas.instance.swapScene( super.backCommand );
   }
   
   /**
    * Action 0 switches between the bet list and the list with tabs; any other action is a cell
    * index in the selected row whose text gives the channel to select.
    */
   private void handleOption( int action )
   {
      if ( action == 0 )
      {
         if ( alternateView )
         {
            GameCanvas.instance.swapScene( commands[5] );
            alternateView = false;
         }
         else
         {
            GameCanvas.instance.swapScene( commands[6] );
            alternateView = true;
            betList.invalidate();
         }
      }
      else
      {
         accountScreen.showItem( selectedRow );
         int channel = 0;
         try
         {
            // A cell whose text does not parse as a number leaves channel at 0, which leads to the
            // unavailable alert.
            channel = Integer.parseInt( selectedRow.cells[ action ].toString() );
         }
         catch ( Exception ex )
         {
         }
         
         if ( channel == 0 )
         {
            GameCanvas.showAlert( "This option is unavailable at this time", null, AlertType.INFO );
         }
         else
         {
            newsTabs.selectStory( channel );
         }
         // The channel layout is shown after both outcomes.
         GameCanvas.instance.swapScene( channelLayout );
      }     
   }
   
   /**
    * Shows the exclusive choice of phone numbers; the call command dials the selected one through
    * commandAction.
    */
   private void showContactForm()
   {
      Form contactForm = createForm( "Contact Northwind" );
         
      // show choice form
      StringItem instructions = new StringItem( null, "Please select one of the entries below to make a call to Northwind by mobile customer service\n" );
      StringItem message = new StringItem( null, "Your Northwind session will be resumed once the call has been completed" );
      phoneChoice = new ChoiceGroup( null, Choice.EXCLUSIVE, phoneLabels, null );
      contactForm.append( instructions );
      contactForm.append( phoneChoice );
      contactForm.append( message );
      contactForm.addCommand( callCommand );
      
      GameCanvas.showDisplayable( contactForm );      
   }   
   
   private void applyColourScheme( int scheme )
   {
      // Colours change only when the scheme differs from the last applied one; schemes 2, 4 and
      // any unlisted value share one set and scheme 3 has its own.
      if ( colourScheme != scheme )
      {
         int top;
         int accent;
         int text;
         
         switch( scheme )
         {
            case 2:
            case 4:
               top = 0x1A335A;
               accent = 0x08134C;
               text = 0xA8CAEF;
               break;
            case 3:
               top = 0x697583;
               accent = 0x414A49;
               text = 0xADCBEF;
               break;
            default:
               top = 0x1A335A;
               accent = 0x08134C;
               text = 0xA8CAEF;
               break;
         }
         
         clearColor = accent;
         evenRowColor = top;
         oddRowColor = top;
         columnColors[0] = top;
         columnColors[1] = accent;
         cellBackground = text;
         separatorColor = text;
         colourScheme = scheme;
      }
   }
   
   /**
    * Adds or removes the item's text in the keyword list to match its check state.
    */
   private void toggleKeyword( ChoiceItem item )
   {
      String name = new String( (char[]) item.value );
   
      if ( item.isChecked( 0 ) )
      {
         // The cap is tested first, so with 10 keywords a check shows the warning even for a name
         // already in the list.
         if ( keywords.size() == 10 )
         {
            GameCanvas.showAlert( "A maximum of 10 keywords can been chosen", null, AlertType.WARNING );
         }
         else if ( keywords.lastIndexOf( name ) == -1 )
         {
            keywords.addElement( name );
         }
      }
      else
      {
         keywords.removeElement( name );
      }   
   }   
   
   private void saveKeywords( Event item )
   {
      // Only type 7 events write the store; other types leave it unchanged.
      if ( item.type == 7 )
      {
         RecordStore recordStore = null;
         try
         {
            recordStore = RecordStore.openRecordStore( "SkyMyNewsRec2", true );
            int len = recordStore.getNumRecords();
            
            // unused keyword slots hold "*"
            byte[] emptySlot = "*".getBytes();            
            
            // First use seeds ten empty slots, so records 1 to 10 exist for setRecord.
            if ( len == 0 )
            {
               for( int i = 0; i < 10; i++ )
               {
                  recordStore.addRecord( emptySlot, 0, emptySlot.length );   
               }
            }
            
            int i = keywords.size();
            
            // Keyword i goes to record i + 1.
            while ( --i >= 0 )
            {
               byte[] name = ((String) keywords.elementAt( i )).getBytes();
               recordStore.setRecord( i + 1, name, 0, name.length );
            }
            
            len = recordStore.getNumRecords();
            
            // Every slot after the last keyword is reset to the empty marker, so loadKeywords
            // stops there; for example three keywords fill records 1 to 3 and leave 4 to 10 empty.
            for( i = keywords.size(); i < len; i++ )
            {
               recordStore.setRecord( i + 1, emptySlot, 0, emptySlot.length );
            }
            
            recordStore.closeRecordStore();
   
            recordStore = null;
         }
         catch ( Exception ex )
         {
         }
         finally
         {
            if ( recordStore != null )
            {
               try
               {
                  recordStore.closeRecordStore();
               }
               catch ( RecordStoreException ex )
               {
               }
            }
         }
      }
   }
   
   /**
    * For each saved keyword, ticks the first matching item among the first count positions passed
    * through wrapIndex, and checks no further items for that keyword.
    */
   private void checkSavedKeywords( int count )
   {
      int i = keywords.size();
      
      while ( --i >= 0 )
      {
         String name = (String) keywords.elementAt( i );
         int j = count;
         
         while ( --j >= 0 )
         {
            ChoiceItem checkBox = (ChoiceItem) keywordItems[ wrapIndex( j ) ];
            if ( checkBox.value != null && new String( (char[]) checkBox.value ).equals( name ) )
            {
               checkBox.toggleChecked();
               break;
            }
         }
      }   
   }
   
   /**
    * Reloads the keyword list from the store, stopping at the first empty marker, and returns the
    * count found.
    */
   private int loadKeywords()
   {
      keywords.removeAllElements();
      
      int i = 0;      

      RecordStore recordStore = null;
      try
      {
         recordStore = RecordStore.openRecordStore( "SkyMyNewsRec2", true );
         int len = recordStore.getNumRecords();
         
         if ( len > 0 )
         {
            for( i = 1; i <= len; i++ )
            {
               byte[] name = recordStore.getRecord( i );
               String keyword = new String( name );
               if ( keyword.equals( "*" ) )
               {
                  break;
               }
               keywords.addElement( keyword );
            }               
         }
      }
      catch ( Exception ex )
      {
      }
      finally
      {
         if ( recordStore != null )
         {
            try
            {
               recordStore.closeRecordStore();
            }
            catch ( Exception ex )
            {
            }
         }
      }
      
      // i ends one past the last keyword read, so three keywords before a marker at record 4
      // return 3, ten full records return 10 and an empty store returns -1.
      return i - 1;  
   }     
   
   private void saveOptions()
   {           
      // options record: timer flag, then guide help flag
      int count = 0;

      boolean guideHelpOn = menuItems[guideHelpIndex].isChecked( 0 );
      // The help flag applies at once as well as being stored.
      GuideScreen.helpEnabled = menuItems[guideHelpIndex].isChecked( 0 );

      boolean timerOn = menuItems[timerIndex].isChecked( 0 );

      byte[] optionValues = new byte[2];

      optionValues[count++] = (byte)( timerOn ? 1 : 0 );
      optionValues[count++] = (byte)( guideHelpOn ? 1 : 0 );

      final String OPTIONS_RECORD_STORE = "SkyOptionsRec2";

      RecordStore recordStore = null;
      try
      {
         recordStore = RecordStore.openRecordStore( OPTIONS_RECORD_STORE, true );

         // The options store holds a single record, added on first save and overwritten
         // afterwards.
         if ( recordStore.getNumRecords() == 0 )
         {
            recordStore.addRecord( optionValues, 0, optionValues.length );
         }
         else
         {
            recordStore.setRecord( 1, optionValues, 0, optionValues.length );
         }

         recordStore.closeRecordStore();
         recordStore = null;
      }
      catch ( Exception ex )
      {
      }
      finally
      {
         if ( recordStore != null )
         {
            try
            {
               recordStore.closeRecordStore();
            }
            catch ( Exception ex )
            {
            }
         }
      }      
   }
   
   /**
    * Every form built here gets the back command and this listener, so back returns to the canvas.
    */
   private Form createForm( String formTitle )
   {
      Form form = GameCanvas.instance.dataSource.openForm( formTitle );
      form.addCommand( backCommand );
      form.setCommandListener( this );
      return form;
   }

   /**
    * Asks the host to show its screen; requestBalance, placeBet and error 106 call this while not
    * logged in.
    */
   private void notifyHost()
   {
      hostApp.showScreen( "", false, true, false );
   }   
   
   public final void resumeAfterLogin()
   {
      loggedIn = true;
      
      // Mode 1004 (bet selection) goes back to bet selection; any other mode repeats the balance
      // request, whose reply acts on the mode stored earlier.
      if ( mode != 1004 )
      {
         requestBalance();
      }
      else
      {
         showBetSelection();
      }
      
      replyWriter.writeLimit( (Integer) null );
   }
   
   public final void onResume()
   {
      // Leaving bet selection returns to the bet list.
      if ( mode == 1004 )
      {
         showHome();
      }
   }

   /**
    * Shows the bet list layout in mode 7 with the page title and lays the list out again.
    */
   private void showHome()
   {
      titleBar.setText( BaseScreen.pendingText, 2 );
      GameCanvas.instance.swapScene( commands[7] );
      mode = 7;
      betList.recalcLayout();
   }
   
   public final void onReceipt( char[] placedAt, char[] receiptId, char[] ticketRef, char[] totalPaid )
   {
      mode = 1007;
      // show receipt
      CycleCell selection = accountScreen.selectionChoice;
      CycleCell betType = accountScreen.betTypeChoice;
      
      // The page text holds event and market names split at '|'; for example "Match A|Win" gives
      // "Match A" and "Win", and at least two parts are needed.
      char[][] parts = AccountScreen.splitText( '|', BaseScreen.pendingText );
      char[] eventName = parts[0];
      char[] marketName = parts[1];
      char[] selectionText = selection.getCurrentOption();
      char[] betTypeText = betType.getCurrentOption();
      
      accountScreen.showSummary( eventName, marketName, selectionText, placedAt, receiptId, betTypeText, totalPaid, null, null, null );
      
      titleBar.setText( "Bet Confirmed".toCharArray(), 2 );
      
      indicator.setText( "Home".toCharArray() );
      GameCanvas.instance.hideProgress();
   }
   
   public final void onStatement()
   {
      char[] status;
      
      // Mode 1002 labels the list as transactions; mode 1001 is then set, whose second soft key
      // returns through onOkAction.
      if ( mode == 1002 )
      {
         status = "Transactions".toCharArray();
      }
      else
      {
         status = "Account Statement".toCharArray();
      }
      
      mode = 1001;
      accountScreen.showBetList();
      titleBar.setText( status, 2 );
      indicator.setText( "Home".toCharArray() );
      GameCanvas.instance.showScene( accountLayout );
   }   

   public final void onBetHistory()
   {
      // Mode 1005 makes the second soft key request the balance and open the request form.
      mode = 1005;
      accountScreen.showBetList();
      titleBar.setText( "Transactions".toCharArray(), 2 );
      indicator.setText( "Home".toCharArray() );
      GameCanvas.instance.showScene( accountLayout );
   }
   
   public final void onRows( StatementRow[] rows, int rowCount )
   {
   }

   public final void onBetDetails( char[][] details )
   {
      // The placed-at text joins details[18] and details[17] with a space; the other fields are
      // taken from fixed positions in details.
      StringBuffer placedAt = new StringBuffer();
      placedAt.append( details[18] );
      placedAt.append( " " );
      placedAt.append( details[17] );
      
      titleBar.setText( "Details".toCharArray(), 2 );
      
      accountScreen.showSummary( 
            details[15]
            , details[14]
            , details[13]
            , placedAt.toString().toCharArray()
            , details[22]
            , details[23]
            , details[19]
            , details[4]
            , details[21]
            , details[20]
            );
      
      indicator.setText( "Home".toCharArray() );
      GameCanvas.instance.showScene( accountLayout );
   }

   public final void onTransferDone( char[] credit, char[] nonWithdrawable, char[] balance )
   {
      accountScreen.balanceText = balance;
      
      // Mode 1006 lets the done command return the account flow to mode 1003.
      mode = 1006;

      Form receiptForm = GameCanvas.instance.dataSource.openForm( "Transaction Successful" );
      
      String creditText = new String( credit );
      String nonWithdrawableText = new String( nonWithdrawable );
      String balanceText = new String( balance );
      StringItem creditItem = new StringItem( "Credit Funds:", creditText );
      StringItem nonWithdrawableItem = new StringItem( "Non Withdrawable:", nonWithdrawableText );
      StringItem balanceItem = new StringItem( "New Balance:", balanceText );
      
      receiptForm.append( creditItem );
      receiptForm.append( nonWithdrawableItem );
      receiptForm.append( balanceItem );
      
      receiptForm.addCommand( doneCommand );
      receiptForm.setCommandListener( this );
      
      GameCanvas.showDisplayable( receiptForm );
   }   

   public final void onBalance( char[] credit, char[] nonWithdrawable, char[] balance )
   {
      // The balance is stored on the panel first, then the pending mode chooses the view: 1001
      // statement, 1002 request form, 1003 deposit or withdrawal form.
      accountScreen.balanceText = balance;
      // The account views' soft keys are their own: the arguments of the page left behind go.
      titleArg = null;
      backArg = null;
      
      switch( mode )
      {
         case 1001:
            requestStatement();
            break;
         case 1002:
            titleBar.setText( "Account Request".toCharArray(), 2 );
            accountScreen.showRequestForm();
            GameCanvas.instance.showScene( accountLayout );
            break;
         case 1003:    
            // deposit/withdraw
            titleBar.setText( "Deposit/Withdrawal".toCharArray(), 2 );
            accountScreen.showTransferForm();
            GameCanvas.instance.showScene( accountLayout );
            break;
         default:
            break;
      }
   }   

   public final void onError( int code, char[] message )
   {
      // Error 106 means not logged on: the flag is cleared so the next request also asks for a
      // login.
      if ( code == 106 )
      {
         // not logged on - ask the host to log in again
         loggedIn = false;
         GameCanvas.instance.hideProgress();
         notifyHost();
         return;
      }
      
      // Any other error is shown in a native form with the server's message and a back command.
      Form errorForm = createForm( "Northwind Wager Failure" );
      errorForm.append( new StringItem( "Problem Report: ", new String( message ) ) );
      GameCanvas.showDisplayable( errorForm );
   }   

   private void requestBetDetails( Object eventData )
   {
      if ( eventData instanceof AccountStatement )
      {
         AccountStatement statement = (AccountStatement) eventData;
         // An empty statement entry sends no request and shows no progress.
         if ( statement.showEmpty )
         {
            return;
         }
         replyWriter.writeBetDetailsRequest( statement.reference );
      }
      
      if ( eventData instanceof BetHistory )
      {
         BetHistory bet = (BetHistory) eventData;
         replyWriter.writeBetDetailsRequest( bet.betId );
      }

      GameCanvas.instance.showProgress( "Requesting Bet Details" );
   }
   
   private void showBetDetails()
   {
      // In mode 1004 the first soft key confirms the stake for the list's current row.
      Table bet = (Table) betList.currentCell();
      accountScreen.confirmStake( bet );      
   }   
   
   private void requestStatement()
   {
      Date from = new Date();
      // The window ends one hour after now and starts seven days (604800000 ms) before that end.
      from.setTime( from.getTime() + 3600000l );
      
      // the last seven days
      AccountStatement.open( -1, 5, 7, null
            , new Date( from.getTime() - 7 * 24 * 60 * 60 * 1000l ), from, accountScreen );
      GameCanvas.instance.showProgress( "Requesting Statement Details" );      
   }

   private void placeBet()
   {
      Table newBet = (Table) betList.currentCell();
      if ( newBet != null )
      {
         // A focused row stands for a suspended market here, which cannot be bet on.
         if ( newBet.focused )
         {
            GameCanvas.showAlert( "Market Suspended", null, AlertType.WARNING );         
            return;
         }
         
         accountScreen.setupBet( BaseScreen.pendingText, newBet );
         // The mode is set before the login check, so resumeAfterLogin can continue to bet selection
         // after a login.
         mode = 1004;
         
         if ( !loggedIn )
         {
            notifyHost();
         }
         else
         {
            showBetSelection();
         }
      }
   }
   
   /**
    * Shows the account panel for bet selection in mode 1004 with Bet on the soft key; only the
    * title argument is cleared.
    */
   private void showBetSelection()
   {
      titleBar.setText( "Bet Selection".toCharArray(), 2 );
      indicator.setText( "Bet".toCharArray() );
      titleArg = null;
      
      mode = 1004;
      GameCanvas.instance.swapScene( accountLayout );
   }

   public final void onImage( Image logo )
   {
      this.logo = logo;
   }

   public final boolean handleKey( int key )
   {
      // '*' opens the programme search in the guide screens
      if ( key == 42 && ( mode == 13 || mode == 16 || mode == 14 ) )
      {
         showSearch();
         return true;
      }
      
      // Other keys, and '*' outside modes 13, 14 and 16, go to the base class.
      return super.handleKey( key );
   }
}
