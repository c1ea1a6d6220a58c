/*
 * Drives the account area of a betting client as a single list screen that swaps in a series of
 * forms: a funds-transfer form, a request form for bet history or account statements, a bet
 * summary, a bet slip, and two search-style forms. Each show method builds its rows of ChoiceItem
 * once, sets mode, the pinned cells and the separator colour, then calls setCells and invalidate.
 * The screen is also a Cell, so it can be pinned above a form as a header that paints the account
 * balance. To place a bet, call readBetInfo first so its each-way, place and starting-price flags
 * are set, then setupBet, then confirmStake, and then the Yes command, which runs placeBet and
 * writes the slip through ReplyWriter. columnWidths is shared by every form and points at
 * defaultWidths until a search form moves it to searchWidths.
 */
package app.betting;

import app.news.CycleCell;
import app.news.FieldEditor;
import app.news.FormItem;
import app.news.GuideScreen;
import app.news.NumberField;
import app.news.Table;
import app.news.ChoiceItem;

import app.betting2.AccountStatement;
import app.betting2.ReplyWriter;
import app.betting2.BetHistory;

import app.ui.Cell;
import app.ui.CellList;
import app.ui.GameCanvas;
import app.ui.TextItem;

import codec.ByteReader;
import codec.CompactNumber;
import codec.TaggedRecord;

import app.event.EventListener;

import app.layout.TextRenderer;
import app.layout.BaseListView;

import java.util.Date;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Through the Cell methods below, this screen can be listed in pinnedCells ({this}) and draws
 * itself as a one-line header holding the balance text.
 */
class AccountScreen extends CellList implements EventListener, Cell, CommandListener {
  /**
   * These colours are static, so a change applies to every instance: paint uses textColor and
   * headerColor, and showBetList uses listColor as the cell background.
   */
  static int textColor = 0x00000000;
  static int headerColor = 0x00ffffff;
  static int listColor = 0x00707070;
  private static final char[] accountBalanceLabel = "Account Balance".toCharArray();
  private static final char[] depositLabel = "Deposit".toCharArray();
  private static final char[] withdrawalLabel = "Withdrawal".toCharArray();
  /**
   * Each form array is built on its first showing and reused after that, so its rows keep the
   * column widths that were current when it was built.
   */
  private ChoiceItem[] requestItems;
  private ChoiceItem[] betItems;
  private ChoiceItem[] summaryItems;
  private ChoiceItem[] detailItems;
  private ChoiceItem[] transferItems;
  /**
   * These label rows are shared by summaryItems, detailItems and betItems, and ensureLabels
   * creates them, so laying out text in one row changes every form that holds it.
   */
  private ChoiceItem eventItem;
  private ChoiceItem marketItem;
  private ChoiceItem selectionItem;
  private ChoiceItem receiptItem;
  private ChoiceItem placedAtItem;
  private ChoiceItem betTypeItem;
  private ChoiceItem totalPaidItem;
  /**
   * Starts at -1, which the search forms also set; showItem sets 0, and 1001 to 1004 mark the
   * other forms. onFire and setUserData branch on this value.
   */
  private int mode;
  /**
   * paint draws this on every frame; it is package-visible so the real balance can be written in
   * from outside this class.
   */
  char[] balanceText;
  private Date currentDate;
  private int lineHeight;
  private CycleCell periodChoice;
  private FieldEditor fromDateField;
  private FieldEditor toDateField;
  /**
   * readBetInfo sets this flag and the five below it; setupBet, setUserData and placeBet read
   * them, so they must be set before setupBet builds the option lists.
   */
  private boolean eachWay;
  private int placeEnabled;
  private int hasSp;
  private int marketStatus;
  private int oddsNumerator;
  private int oddsDenominator;
  private int firstPlaces;
  /**
   * Two separate arrays let the search forms change their widths without losing the default split.
   */
  private int[] defaultWidths;
  private int[] searchWidths;
  private String betDescription;
  private MainScreen navigator;
  private ReplyWriter writer;
  CycleCell betTypeChoice;
  CycleCell selectionChoice;
  private NumberField stakeField;
  private NumberField totalField;
  public FieldEditor dateField;
  public FieldEditor timeField;
  public FieldEditor channelNameField;
  public FieldEditor nameField;
  public NumberField channelNumberField;
  private Command yesCommand;
  private Command noCommand;
  /**
   * confirmStake fills this from the stake field's text, and placeBet sends the same object, so
   * placeBet relies on confirmStake having run first.
   */
  private CompactNumber stakeInput;
  /**
   * setupBet points this at the event's cells[5] number, and confirmStake reads it as the upper
   * stake bound.
   */
  private CompactNumber maxStakeInput;
  private Table selectedEvent;

  /**
   * Ignores every tagged record by always returning false.
   */
  public final boolean handleInput(int tag, TaggedRecord record, int[] values) {
    return false;
  }

  AccountScreen(MainScreen navigator, ReplyWriter writer, int layoutId, TextItem titleItem) {
    super(layoutId, titleItem);
    this.mode = -1;
    this.currentDate = new Date();
    this.yesCommand = new Command("Yes", 4, 1);
    this.noCommand = new Command("No", 2, 10);
    this.stakeInput = new CompactNumber(40, false);
    // Starts the balance as the currency symbol followed by "0.00" until a real balance is written
    // into balanceText.
    StringBuffer balance = new StringBuffer(String.valueOf(ReplyWriter.currencySymbol));
    balance.append("0.00");
    this.balanceText = balance.toString().toCharArray();
    this.lineHeight = TextRenderer.getLineHeight(fontId);
    this.navigator = navigator;
    this.writer = writer;
    this.allocateCells(true);
    this.defaultWidths = new int[2];
    // The label column takes 45% of the canvas width, with integer division: a 240-pixel canvas
    // gives 240*45/100 = 108.
    this.defaultWidths[0] = (GameCanvas.instance.getWidth() * 45) / 100;
    // The value column takes whatever the label column leaves.
    this.defaultWidths[1] = this.cellWidth - this.defaultWidths[0];
    this.searchWidths = new int[2];
    this.searchWidths[0] = (GameCanvas.instance.getWidth() * 45) / 100;
    this.searchWidths[1] = this.cellWidth - this.searchWidths[0];
    // columnWidths holds the two column widths (label, value); it starts as defaultWidths, and
    // resetLayout restores it after a search form has pointed it at searchWidths.
    this.columnWidths = this.defaultWidths;
  }

  /**
   * Lays out through the base list and then makes sure something has focus.
   */
  public final int arrange(int width, int height, int x, int y, boolean topSelectable, boolean bottomSelectable, boolean needsRedraw) {
    int result = super.arrange(width, height, x, y, topSelectable, bottomSelectable, needsRedraw);
    // With nothing focused after layout, moveDown picks a cell so key input has a target.
    if(this.focusIndex == -1) {
      this.moveDown(false, true);
    }

    return result;
  }

  /**
   * Shows one cell on its own: viewHeight fits exactly that cell plus a separator, and
   * layoutFrozen is set. Mode 0 makes onFire go back to the highlights screen.
   */
  final void showItem(Cell cell) {
    this.mode = 0;
    Cell[] single = new Cell[1];
    single[0] = cell;
    this.pinnedCells = null;
    this.viewHeight = cell.getCellHeight() + this.separatorHeight;
    this.setCells(single, true, true);
    this.layoutFrozen = true;
  }

  final void showTransferForm() {
    if(this.transferItems == null) {
      int labelWidth = this.columnWidths[0];
      int valueWidth = this.columnWidths[1];
      CycleCell direction = new CycleCell();
      // Option 0 is deposit and option 1 is withdrawal; submitTransfer turns these into direction
      // codes 1 and 2.
      direction.setOptions(new char[][]{depositLabel, withdrawalLabel}, valueWidth, 1, null);
      NumberField amount = new NumberField(2, ReplyWriter.currencySymbol);
      FieldEditor code = new FieldEditor(4, false, " Enter 3 Digit Code");
      FieldEditor pin = new FieldEditor(4, true, " Enter PIN");
      ChoiceItem[] items = new ChoiceItem[4];
      items[0] = new ChoiceItem(this, "I Want to", direction, labelWidth, 3);
      items[1] = new ChoiceItem(this, "Amount", amount, labelWidth, 3);
      items[2] = new ChoiceItem(this, "3 Digit Code", code, labelWidth, 3);
      items[3] = new ChoiceItem(this, "PIN", pin, labelWidth, 3);
      this.transferItems = items;
    }

    this.mode = 1003;
    this.indicator.setText("Submit".toCharArray());
    // Pins this screen above the rows as the balance header.
    this.pinnedCells = new Cell[]{this};
    this.separatorColor = this.clearColor;
    this.setCells(this.transferItems, true, true);
    this.invalidate();
  }

  /**
   * Reuses the cells already loaded into the list: it pins the header and cells[0], recolours and
   * re-lays out, then moves focus down to the first selectable row. cells must not be empty at
   * this point.
   */
  final void showBetList() {
    this.mode = 1001;
    this.cellBackground = listColor;
    this.separatorColor = 0;
    this.pinnedCells = new Cell[]{this, this.cells[0]};
    this.invalidate();
    this.recalcLayout();
    this.moveDown(false, true);
  }

  final void showRequestForm() {
    if(this.requestItems == null) {
      int labelWidth = this.columnWidths[0];
      int valueWidth = this.columnWidths[1];
      this.periodChoice = new CycleCell();
      // The order of these options matches cases 0 to 3 in handleEvent.
      char[][] periods = new char[][]{"Week".toCharArray(), "2 Weeks".toCharArray(), "Month".toCharArray(), "3 Months".toCharArray()};
      this.periodChoice.setOptions(periods, valueWidth, 1, null);
      // Registers this screen so that picking a period reaches handleEvent and moves the From
      // date.
      this.periodChoice.changeListener = this;
      this.fromDateField = new FieldEditor(2, false, " Enter \"From\" Date");
      this.toDateField = new FieldEditor(2, false, " Enter \"To\" Date");
      // 604800000 ms is 7 days, so From starts one week before the current time.
      this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 604800000L));
      this.toDateField.applyDate(this.currentDate);
      CycleCell channelChoice = new CycleCell();
      // The first channel entry is skipped
      char[][] channels = new char[ReplyWriter.CHANNELS.length - 1][];
      int index = channels.length;

      while(true) {
        --index;
        if(index < 0) {
          channelChoice.setOptions(channels, valueWidth, 1, null);
          CycleCell showChoice = new CycleCell();
          // The order of these options decides the request type in requestDetails: index 0 gives
          // 3, index 1 gives 4, and index 2 gives 5, which is sent as a statement.
          showChoice.setOptions(new char[][]{"Unsettled".toCharArray(), "Settled".toCharArray(), "Deposits & Withdrawals".toCharArray()}, valueWidth, 1, null);
          ChoiceItem[] items = new ChoiceItem[5];
          items[0] = new ChoiceItem(this, "Show me", showChoice, labelWidth, 3);
          items[1] = new ChoiceItem(this, "Channel", channelChoice, labelWidth, 3);
          items[2] = new ChoiceItem(this, "For the last", this.periodChoice, labelWidth, 3);
          items[3] = new ChoiceItem(this, "From", this.fromDateField, labelWidth, 3);
          items[4] = new ChoiceItem(this, "To", this.toDateField, labelWidth, 3);
          this.requestItems = items;
          break;
        }

        channels[index] = ReplyWriter.CHANNELS[index + 1];
      }
    }

    this.mode = 1002;
    this.indicator.setText("Request".toCharArray());
    // The dates are reset from the current time on every showing, not only on first build, so a
    // reopened form does not keep an old range.
    this.currentDate = new Date();
    this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 604800000L));
    this.toDateField.applyDate(this.currentDate);
    this.pinnedCells = new Cell[]{this};
    this.setCells(this.requestItems, true, true);
    this.invalidate();
  }

  /**
   * Reads the four transfer rows by position, so the order of rows set in showTransferForm must
   * not change.
   */
  public final void submitTransfer() {
    ChoiceItem[] items = this.transferItems;
    int direction = 2;
    if(((CycleCell)items[0].items[0]).index == 0) {
      direction = 1;
    }

    // The amount goes through buildText(false), while the code and PIN are the editors' raw text
    // arrays.
    char[] amount = ((NumberField)items[1].items[0]).buildText(false);
    char[] code = ((FieldEditor)items[2].items[0]).text;
    char[] pin = ((FieldEditor)items[3].items[0]).text;
    char[] description = "No description".toCharArray();
    this.writer.writeTransfer(amount, direction, description, pin, code);
    GameCanvas.instance.showProgress("Processing Funds Transfer");
  }

  /**
   * Turns the request form into a call: options 0 and 1 open BetHistory, and option 2 sets
   * statement and opens AccountStatement. Any other index gives request type 0.
   */
  final void requestDetails() {
    ChoiceItem[] items = this.requestItems;
    int shown = ((CycleCell)items[0].items[0]).getIndex();
    int statement = 0;
    int requestType;
    if(shown == 0) {
      requestType = 3;
    } else if(shown == 1) {
      requestType = 4;
    } else if(shown == 2) {
      requestType = 5;
      statement = 1;
    } else {
      requestType = 0;
    }

    // The + 1 maps the option back to its place in ReplyWriter.CHANNELS, whose first entry is
    // skipped in the form.
    int channel = ((CycleCell)items[1].items[0]).getIndex() + 1;
    Date picked = ((FieldEditor)items[3].items[0]).getDateValue();
    // From is copied into its own Date from the editor's value.
    Date from = new Date(picked.getTime());
    picked = ((FieldEditor)items[4].items[0]).getDateValue();
    long toTime = picked.getTime();
    // One hour past the chosen end date
    Date to = new Date(toTime + 3600000L);
    if(statement == 0) {
      BetHistory.open(requestType, from, to, channel, null, null, this);
      GameCanvas.instance.showProgress("Requesting Bet Details");
    } else {
      AccountStatement.open(-1, channel, requestType, null, from, to, this);
      GameCanvas.instance.showProgress("Requesting Transaction Details");
    }
  }

  /**
   * Creates the shared label rows once, using the label width current at the first call.
   */
  private void ensureLabels() {
    if(this.eventItem == null) {
      int labelWidth = this.columnWidths[0];
      this.eventItem = new ChoiceItem(this, "Event", labelWidth, false);
      this.marketItem = new ChoiceItem(this, "Market", labelWidth, false);
      this.selectionItem = new ChoiceItem(this, "Selection", labelWidth, false);
      this.receiptItem = new ChoiceItem(this, "Receipt No", labelWidth, false);
      this.placedAtItem = new ChoiceItem(this, "Placed At", labelWidth, false);
      this.betTypeItem = new ChoiceItem(this, "Bet Type", labelWidth, false);
      this.totalPaidItem = new ChoiceItem(this, "Total Paid:", labelWidth, false);
    }
  }

  /**
   * result and returns both null means an unsettled bet, shown as seven rows; otherwise nine rows
   * are shown, adding Result and Returns.
   */
  final void showSummary(char[] event, char[] market, char[] selection, char[] placedAt, char[] receipt, char[] betType, char[] totalPaid, char[] description, char[] result, char[] returns) {
    ChoiceItem[] shownItems = null;
    int valueWidth = this.columnWidths[1];
    boolean unsettled = false;
    if(result == null && returns == null) {
      unsettled = true;
    }

    if(this.summaryItems == null) {
      this.ensureLabels();
      this.summaryItems = new ChoiceItem[7];
      this.summaryItems[0] = this.eventItem;
      this.summaryItems[1] = this.marketItem;
      this.summaryItems[2] = this.selectionItem;
      this.summaryItems[3] = this.betTypeItem;
      this.summaryItems[4] = this.totalPaidItem;
      this.summaryItems[5] = this.placedAtItem;
      this.summaryItems[6] = this.receiptItem;
      int labelWidth = this.columnWidths[0];
      this.detailItems = new ChoiceItem[9];
      this.detailItems[0] = this.eventItem;
      this.detailItems[1] = this.marketItem;
      this.detailItems[2] = this.selectionItem;
      this.detailItems[3] = this.betTypeItem;
      this.detailItems[4] = this.totalPaidItem;
      this.detailItems[5] = new ChoiceItem(this, "Result", labelWidth, false);
      this.detailItems[6] = this.placedAtItem;
      this.detailItems[7] = this.receiptItem;
      this.detailItems[8] = new ChoiceItem(this, "Returns", labelWidth, false);
    }

    if(unsettled) {
      shownItems = this.summaryItems;
    } else {
      // Only the two rows unique to detailItems are laid out here; the seven shared rows are
      // filled below for either array.
      this.detailItems[5].layout(result, 1, valueWidth);
      this.detailItems[8].layout(returns, 1, valueWidth);
      shownItems = this.detailItems;
    }

    this.pinnedCells = null;
    this.mode = 1004;
    this.eventItem.layout(event, 1, valueWidth);
    this.marketItem.layout(market, 1, valueWidth);
    this.selectionItem.layout(selection, 1, valueWidth);
    this.betTypeItem.layout(betType, 1, valueWidth);
    this.totalPaidItem.layout(totalPaid, 1, valueWidth);
    this.placedAtItem.layout(placedAt, 1, valueWidth);
    this.receiptItem.layout(receipt, 1, valueWidth);
    this.separatorColor = this.clearColor;
    this.setCells(shownItems, true, true);
    this.invalidate();
  }

  /**
   * Builds the bet slip from one event table: cells[1] is the selection name, cells[2] the price,
   * cells[5] the maximum stake and cells[7] the market status. The title is split at '|' into
   * event and market.
   */
  public final void setupBet(char[] title, Table event) {
    this.selectedEvent = event;
    app.news.Cell[] cells = event.cells;
    app.news.Cell nameCell = cells[1];
    app.news.Cell priceCell = cells[2];
    app.news.Cell statusCell = cells[7];
    this.maxStakeInput = cells[5].wrapped;
    this.maxStakeInput.readNumber('a', true);
    // The stake field's limit is the parsed maximum divided by ten with integer division, so 5000
    // gives 500 and 59 gives 5.
    int stakeLimit = this.maxStakeInput.value / 10;
    // With no '|' in the title both parts are null, and only the market gets the UNKNOWN fallback
    // below.
    char[][] parts = splitText('|', title);
    char[] eventName = parts[0];
    char[] marketName = parts[1];
    if(marketName == null) {
      marketName = "UNKNOWN".toCharArray();
    }

    // Price updates now reach setUserData, and the event table reports changes to onCellChanged;
    // placeBet removes the price listener again.
    priceCell.listener = this;
    event.focusListener = this;
    this.marketStatus = statusCell.value;
    int labelWidth = this.columnWidths[0];
    int valueWidth = this.columnWidths[1];
    if(this.betItems == null) {
      this.ensureLabels();
      this.betItems = new ChoiceItem[6];
      this.betItems[0] = this.eventItem;
      this.betItems[1] = this.marketItem;
      this.selectionChoice = new CycleCell();
      this.betItems[2] = new ChoiceItem(this, "Selection", this.selectionChoice, labelWidth, 3);
      this.betTypeChoice = new CycleCell();
      this.betItems[3] = new ChoiceItem(this, "Bet Type", this.betTypeChoice, labelWidth, 3);
      char marker = ReplyWriter.currencySymbol;
      this.stakeField = new NumberField(2, marker);
      // With this listener set, stake edits reach setUserData with the stake field as data, and
      // the total is recomputed.
      this.stakeField.listener = this;
      this.betItems[4] = new ChoiceItem(this, "Stake", this.stakeField, labelWidth, 3);
      this.totalField = new NumberField(2, marker);
      this.totalField.showCaret = false;
      this.betItems[5] = new ChoiceItem(this, "Total", this.totalField, labelWidth, 3);
    }

    this.pinnedCells = null;
    this.mode = 1004;
    this.eventItem.layout(eventName, 1, valueWidth);
    this.marketItem.layout(marketName, 1, valueWidth);
    char[][] selectionOptions = null;
    StringBuffer priced = new StringBuffer();
    priced.append(nameCell);
    priced.append(" @ ");
    priced.append(priceCell);
    this.betDescription = priced.toString();
    StringBuffer startingPrice = new StringBuffer();
    startingPrice.append(nameCell);
    startingPrice.append(" @ SP");
    // With a nonzero status and a starting price, index 0 is the priced option and index 1 is "@
    // SP", which placeBet reads as price type 2. With status 0 only the SP option is offered.
    if(this.marketStatus != 0 && this.hasSp != 0) {
      selectionOptions = new char[][]{this.betDescription.toCharArray(), startingPrice.toString().toCharArray()};
    } else if(this.marketStatus != 0 && this.hasSp == 0) {
      selectionOptions = new char[][]{this.betDescription.toCharArray()};
    } else {
      selectionOptions = new char[][]{startingPrice.toString().toCharArray()};
    }

    this.selectionChoice.index = 0;
    this.selectionChoice.setOptions(selectionOptions, valueWidth, 1, null);
    // With odds 1/4 and 3 places, for example, the text becomes "Each Way(Odds :1/4 First 3)".
    StringBuffer eachWayText = new StringBuffer("Each Way");
    if(this.eachWay) {
      eachWayText.append("(Odds :");
      eachWayText.append(this.oddsNumerator);
      eachWayText.append('/');
      eachWayText.append(this.oddsDenominator);
      eachWayText.append(" First ");
      eachWayText.append(this.firstPlaces);
      eachWayText.append(')');
    }

    char[][] betTypeOptions = null;
    char[] toWin = "To Win".toCharArray();
    // "To Win" is always index 0, and each-way, when offered, is always index 1; placeBet and
    // setUserData both depend on this order.
    if(this.eachWay && this.placeEnabled != 0) {
      betTypeOptions = new char[][]{toWin, eachWayText.toString().toCharArray(), "Place".toCharArray()};
    } else if(!this.eachWay && this.placeEnabled != 0) {
      betTypeOptions = new char[][]{toWin, "Place".toCharArray()};
    } else if(this.eachWay && this.placeEnabled == 0) {
      betTypeOptions = new char[][]{toWin, eachWayText.toString().toCharArray()};
    } else {
      betTypeOptions = new char[][]{toWin};
    }

    this.betTypeChoice.index = 0;
    // Passing this as listener makes a change of bet type call setUserData, which redoubles or
    // halves the total.
    this.betTypeChoice.setOptions(betTypeOptions, valueWidth, 1, this);
    // The stake starts empty and is capped at stakeLimit; the total is cleared to match.
    this.stakeField.reset();
    this.stakeField.setMaxValue(stakeLimit);
    this.totalField.reset();
    this.separatorColor = this.clearColor;
    this.setCells(this.betItems, true, true);
    this.invalidate();
  }

  /**
   * Resets To to currentDate and moves From back by the chosen period: 7, 14, 28 or 84 days.
   * currentDate is refreshed only in showRequestForm, so both dates count from the last time the
   * form was shown.
   */
  public final boolean handleEvent(int index, Object source) {
    this.toDateField.applyDate(this.currentDate);
    if(source == this.periodChoice) {
      switch(index) {
      case 0:
        this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 604800000L));
        break;
      case 1:
        this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 1209600000L));
        break;
      case 2:
        this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 2419200000L));
        break;
      case 3:
        this.fromDateField.applyDate(new Date(this.currentDate.getTime() - 7257600000L));
      }
    }

    return false;
  }

  // Tag 29 carries the each-way terms and the price flags of the market; any other tag offers none
  final int readBetInfo(int tag, ByteReader reader) {
    // The three flags are cleared first, so any tag other than 29 leaves no each-way, no place and
    // no SP. The odds and places keep their old values but are only read when eachWay is true.
    int result = 0;
    this.eachWay = false;
    this.placeEnabled = 0;
    this.hasSp = 0;
    switch(tag) {
    case 29:
      // Record 29 is 12 bytes: a leading short (returned), four flag bytes of which the fourth is
      // skipped, then the odds numerator, odds denominator and number of places as shorts.
      result = reader.readUnsignedShort();
      this.eachWay = reader.readUnsignedByte() != 0;
      this.placeEnabled = reader.readUnsignedByte();
      this.hasSp = reader.readUnsignedByte();
      reader.readUnsignedByte();
      this.oddsNumerator = reader.readUnsignedShort();
      this.oddsDenominator = reader.readUnsignedShort();
      this.firstPlaces = reader.readUnsignedShort();
    // Case 29 falls through to here, so it returns the leading short, while other tags return 0.
    default:
      return result;
    }
  }

  public final void attach(CellList list) {
  }

  public final boolean handleCellKey(int key) {
    return false;
  }

  public final void activate() {
  }

  /**
   * One pixel taller than a text line.
   */
  public final int getCellHeight() {
    return TextRenderer.getLineHeight(fontId) + 1;
  }

  public final void detach() {
  }

  public final int moveLeft(int step) {
    return 0;
  }

  public final int moveRight(int step) {
    return 0;
  }

  public final boolean accepts(int key) {
    return false;
  }

  /**
   * Fills a band one line high, draws the label at x = 2, then centres the balance in the
   * remaining width. For a 240-pixel cell with a 100-pixel label and a 60-pixel balance, labelEnd
   * is 102, remaining is 138, offset is 39 and the balance starts at x = 141.
   */
  public final void paint(Graphics g, int top, int width, boolean redraw, int bgColor, int scrollPos, boolean focused, boolean pinned) {
    g.setColor(headerColor);
    g.fillRect(0, top, this.cellWidth, this.lineHeight);
    int margin = 2;
    g.setColor(textColor);
    TextRenderer.drawChars(g, fontId, accountBalanceLabel, 0, accountBalanceLabel.length, margin, top);
    int labelWidth = TextRenderer.getCharsWidth(fontId, accountBalanceLabel, 0, accountBalanceLabel.length);
    int labelEnd = margin + labelWidth;
    int remaining = this.cellWidth - labelEnd;
    int balanceWidth = TextRenderer.getCharsWidth(fontId, this.balanceText, 0, this.balanceText.length);
    int offset = (remaining - balanceWidth) / 2;
    int balanceX = labelEnd + offset;
    TextRenderer.drawChars(g, fontId, this.balanceText, 0, this.balanceText.length, balanceX, top);
  }

  /**
   * Marks the screen dirty after every key, whether or not the base list handled it.
   */
  public final boolean handleKey(int key) {
    boolean handled = super.handleKey(key);
    this.dirty = true;
    return handled;
  }

  /**
   * In mode 0 the fire key returns to the highlights screen. Otherwise the base list acts on the
   * key and is re-laid out, and in modes 1001 and 1005 a focused list that is not showing its
   * empty state is passed to the navigator with event -1109.
   */
  public final void onFire() {
    if(this.mode == 0) {
      this.navigator.showHighlights(null);
    } else {
      super.onFire();
      this.recalcLayout();
      this.dirty = true;
      switch(this.mode) {
      case 1001:
      case 1005:
        // The cast requires the focused cell in these modes to be a BaseListView.
        BaseListView view = (BaseListView)this.currentCell();
        if(!view.showEmpty) {
          this.navigator.handleEvent(-1109, view);
        }
      }
    }

  }

  // Stake and bet type changes update the total; a new price updates the selection text
  public final void setUserData(Object data) {
    // Any data other than the bet-type choice or the stake field is treated as a new price, and it
    // is applied only on the bet slip with a nonzero market status, where option 0 carries a
    // price.
    if(data != this.betTypeChoice && data != this.stakeField) {
      if(this.mode == 1004 && this.marketStatus != 0) {
        // (char)64 is '@'. The text up to and including '@' is kept and the new price is appended,
        // so "Red @ 5/1" with data 6/1 becomes "Red @ 6/1".
        int at = this.betDescription.indexOf((char)64);
        StringBuffer description = new StringBuffer(this.betDescription.substring(0, at + 1));
        description.append(' ');
        description.append(data);
        this.betDescription = description.toString();
        this.selectionChoice.setOption(0, this.betDescription.toCharArray());
        // The selection row is resized because the new price text can change its height.
        this.betItems[2].fitHeight(this.selectionChoice);
        this.invalidate();
      }
    } else {
      // An each-way bet, which is bet type index 1 whenever each-way is offered, doubles both the
      // total and its limit: a stake of 500 shows a total of 1000.
      int total = this.stakeField.enteredValue;
      int maxTotal = this.stakeField.maxValue;
      if(this.eachWay && this.betTypeChoice.index == 1) {
        total *= 2;
        maxTotal *= 2;
      }

      this.totalField.setMaxValue(maxTotal);
      this.totalField.setValue(total);
    }

  }

  /**
   * When the selected event table reports a change, the current screen is restored and a "Market
   * Suspended" alert is shown.
   */
  public final void onCellChanged(Cell cell, boolean changed) {
    if(this.selectedEvent == cell && changed) {
      GameCanvas.showCurrent();
      GameCanvas.showAlert("Market Suspended", null, AlertType.INFO);
    }

  }

  /**
   * Yes places the bet; No just returns to the current screen.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if(command == this.yesCommand) {
      this.placeBet();
    } else if(command == this.noCommand) {
      GameCanvas.showCurrent();
    }

  }

  /**
   * Checks the stake against the bounds of the event, both inclusive: the minimum comes from
   * cells[4] and the maximum from the number setupBet stored. With a minimum of 100 and a maximum
   * of 5000, stakes from 100 to 5000 open the Yes/No confirmation, and anything else shows an
   * error with the range.
   */
  public final void confirmStake(Table event) {
    this.selectedEvent = event;
    CompactNumber minStake = this.selectedEvent.cells[4].wrapped;
    minStake.readNumber('a', true);
    // The stake text is parsed into stakeInput here, and placeBet later sends that same parsed
    // value.
    this.stakeInput.setDigits(this.stakeField.buildText(false));
    this.stakeInput.readNumber('a', true);
    int maxValue = this.maxStakeInput.value;
    int minValue = minStake.value;
    int stake = this.stakeInput.value;
    if(stake <= maxValue && stake >= minValue) {
      Form form = GameCanvas.instance.dataSource.openForm("Confirm Bet");
      form.append("Please confirm that you wish to place this bet?");
      form.addCommand(this.yesCommand);
      form.addCommand(this.noCommand);
      form.setCommandListener(this);
      GameCanvas.setScreen(form);
    } else {
      StringBuffer message = new StringBuffer("Your stake is not in a valid range.  Please amend it \n the valid range is: \n Max:");
      message.append(ReplyWriter.currencySymbol);
      // The limits are appended as objects, so their own string forms appear in the message.
      message.append(this.maxStakeInput);
      message.append("\n Min :");
      message.append(ReplyWriter.currencySymbol);
      message.append(minStake);
      GameCanvas.showAlert(message.toString(), null, AlertType.ERROR);
    }

  }

  /**
   * Maps the slip to codes: price type 1 is the quoted price and 2 is the starting price, which is
   * forced when the market status is 0. The leg type is 1 for To Win, 2 for Place and 3 for
   * each-way, following the option order that setupBet built.
   */
  private void placeBet() {
    CycleCell selection = this.selectionChoice;
    CycleCell betType = this.betTypeChoice;
    app.news.Cell[] cells = this.selectedEvent.cells;
    app.news.Cell priceCell = cells[2];
    app.news.Cell idCell = cells[6];
    // Detaches the price listener so later price updates no longer rewrite the selection text.
    priceCell.listener = null;
    int priceType = 1;
    if(this.marketStatus != 0) {
      if(this.hasSp != 0 && selection.index == 1) {
        priceType = 2;
      }
    } else {
      priceType = 2;
    }

    int legType = 1;
    boolean placeAllowed = this.placeEnabled != 0;

    // With both each-way and place offered, index 1 gives leg type 3 and index 2 gives leg type 2;
    // with only one of them offered, index 1 gives its own leg type (Place 2, each-way 3); index 0
    // (To Win) always stays 1.
    if(this.eachWay && placeAllowed) {
      switch(betType.index) {
      case 1:
        legType = 3;
        break;
      case 2:
        legType = 2;
        break;
      default:
        break;
      }
    } else if(betType.index == 1) {
      if(!this.eachWay && placeAllowed) {
        legType = 2;
      } else if(this.eachWay && !placeAllowed) {
        legType = 3;
      }
    }

    Integer legValue = new Integer(legType);
    Integer priceValue = new Integer(priceType);
    Integer one = new Integer(1);
    // Sends a single ("SGL") slip holding the confirmed stake and the selection id from cells[6].
    this.writer.writeBetSlip(null, this.stakeInput, "SGL".toCharArray(), legValue, one, "--".toCharArray(), one, idCell.chars, priceValue);
    GameCanvas.instance.showProgress("Placing Bet");
  }

  /**
   * Splits at the first separator only and trims both halves: "A | B | C" gives "A" and "B | C".
   * Without a separator both entries stay null.
   */
  public static final char[][] splitText(char separator, char[] text) {
    String value = new String(text);
    int index = value.indexOf(separator);
    char[][] parts = new char[2][];
    if(index != -1) {
      int length = value.length();
      parts[0] = value.substring(0, index).trim().toCharArray();
      parts[1] = value.substring(index + 1, length).trim().toCharArray();
    }

    return parts;
  }

  /**
   * Shows the four search fields, creating them on the first call and clearing them on later
   * calls. The rows are rebuilt on every call, and columnWidths stays on searchWidths until
   * resetLayout.
   */
  public final void showSearchForm() {
    this.pinnedCells = null;
    this.mode = -1;
    if(this.dateField == null) {
      FieldEditor.setStatusBar(MainScreen.titleBar);
      String hint = "Please scroll down to\n enable text entry\n ";
      this.dateField = new FieldEditor(2, false, hint);
      this.timeField = new FieldEditor(3, false, hint);
      this.channelNameField = new FieldEditor(0, false, hint);
      this.nameField = new FieldEditor(0, false, hint);
    } else {
      this.dateField.reset();
      this.timeField.reset();
      this.channelNameField.reset();
      this.nameField.reset();
    }

    char[] label = "Channel Name".toCharArray();
    int labelWidth = TextRenderer.getCharsWidth(fontId, label, 0, label.length);
    int firstWidth = this.columnWidths[0];
    // The label column is widened when it cannot fit "Channel Name" plus 4 pixels: a 108-pixel
    // column with a 110-pixel label becomes 114.
    if(this.columnWidths[0] <= labelWidth + 4) {
      firstWidth = labelWidth + 4;
    }

    this.searchWidths[0] = firstWidth;
    this.searchWidths[1] = this.cellWidth - this.searchWidths[0];
    this.columnWidths = this.searchWidths;
    ChoiceItem[] items = new ChoiceItem[4];
    items[0] = new ChoiceItem(this, "Name", this.nameField, this.columnWidths[0], 3);
    items[1] = new ChoiceItem(this, "Channel Name", this.channelNameField, this.columnWidths[0], 3);
    items[2] = new ChoiceItem(this, "Date", this.dateField, this.columnWidths[0], 3);
    items[3] = new ChoiceItem(this, "Time", this.timeField, this.columnWidths[0], 3);

    int index = items.length;
    while(--index >= 0) {
      // Every search row gets the same padding of -4.
      items[index].setPadding(-4);
    }

    this.indicator.setText("Search".toCharArray());
    this.clearColor = GuideScreen.gridColor;
    this.separatorColor = GuideScreen.gridColor;
    this.columnColors[0] = 529228;
    this.columnColors[1] = GuideScreen.lightTextColor;
    this.focusColumnColors[0] = 16762398;
    this.focusColumnColors[1] = GuideScreen.selectedColor;
    // These colours are static on FormItem and Table, so they also change how other forms and
    // tables using those classes are drawn.
    FormItem.highlightColor = 16762398;
    Table.highlightTextColor = 529228;
    this.setCells(items, true, true);
    this.invalidate();
  }

  /**
   * Shows one channel-number row, with the number capped at 999. The field is created once and
   * keeps its value between showings until clearChannelNumber resets it.
   */
  public final void showChannelNumberForm() {
    this.pinnedCells = null;
    this.mode = -1;
    if(this.channelNumberField == null) {
      this.channelNumberField = new NumberField(2, ' ');
      this.channelNumberField.setMaxValue(999);
      this.channelNumberField.setFormat(0, ' ');
    }

    int padding = 4;
    ChoiceItem[] items = new ChoiceItem[1];
    char[] label = "Channel Number".toCharArray();
    int labelWidth = TextRenderer.getCharsWidth(fontId, label, 0, label.length);
    // Here the label column is exactly the label width plus 4, with no minimum taken from the
    // default width.
    this.searchWidths[0] = labelWidth + padding;
    this.searchWidths[1] = this.cellWidth - this.searchWidths[0];
    this.columnWidths = this.searchWidths;
    items[0] = new ChoiceItem(this, new String(label), this.channelNumberField, labelWidth + padding, 3);
    items[0].setPadding(-4);
    this.indicator.setTexts("Ok".toCharArray(), "Cancel".toCharArray());
    this.clearColor = GuideScreen.gridColor;
    this.separatorColor = GuideScreen.gridColor;
    this.columnColors[0] = 529228;
    this.columnColors[1] = GuideScreen.lightTextColor;
    this.focusColumnColors[0] = 16762398;
    this.focusColumnColors[1] = GuideScreen.selectedColor;
    FormItem.highlightColor = 16762398;
    Table.highlightTextColor = 529228;
    this.setCells(items, true, true);
    this.invalidate();
  }

  /**
   * Puts the default column split back after a search or channel-number form.
   */
  public final void resetLayout() {
    this.columnWidths = this.defaultWidths;
  }

  /**
   * Returns -1 if the channel-number form was never shown. Integer.parseInt throws
   * NumberFormatException if the built text is not a plain decimal integer.
   */
  public final int readChannelNumber() {
    int number = -1;
    if(this.channelNumberField != null) {
      number = Integer.parseInt(new String(this.channelNumberField.buildText(false)));
    }

    return number;
  }

  public final void clearChannelNumber() {
    // Requires that showChannelNumberForm has already created the field.
    this.channelNumberField.reset();
  }

  /**
   * Resets the date, time and channel-name fields, while nameField keeps its text; it requires
   * that showSearchForm has already run.
   */
  public final void clearSearchFields() {
    this.dateField.reset();
    this.timeField.reset();
    this.channelNameField.reset();
  }
}
