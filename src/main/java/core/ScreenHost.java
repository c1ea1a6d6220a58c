package core;

import app.control.GuideListener;
import app.ui.GameCanvas;

import codec.RecordBuffer;
import codec.TaggedRecord;

import java.util.Date;

/**
 * The TV-guide service: GuideScreen sends its requests through it and it hands the replies back
 * to the attached GuideListener. A guide page or search results reply also ends the wait form the
 * request put up (the listener's other callbacks show their page themselves).
 *
 * Requests (marker 6): 1 guide page: key 1 channel number (0 the first channel) or key 2 top row,
 * 3 rows, 4 minutes shown, 5 day (0 today), 6 minute of the day (without 2: today, now);
 * 2 programme details and 3 record: key 2 row, 7 programme id; 4 programme search: 8 name,
 * 9 channel, 10 date, 6 minute of the day (each but 8 optional), 3 rows, 11 offset;
 * 5 guide help page; 6 programme search help page.
 * Replies: 1 guide page (key 1 top row, the rest as loadGuideData reads it), 2 search results,
 * 3 programme (optional 27 answer, 33 details, optional 34 phone number), 4 refusal (27 text,
 * 23 code), 5 request reply (27), 6 guide help (33), 7 programme search help (33).
 */
public final class ScreenHost implements SceneHost {

	// set when the guide is opened; the first guide reply clears it and fixes the scroll limits
	public static boolean firstReplyPending ;

	private GuideListener listener ;

	private RecordBuffer records ;

	// the page shown: its first row, size, span, day and minute, as the last guide reply gave them
	private int topRow ;

	private int rows ;

	private int span ;

	private int day ;

	private int minute ;

	// the last programme search and the offset of the results page shown
	private char[] title ;

	private char[] channel ;

	private Date date ;

	private Integer time ;

	private int offset ;

	public ScreenHost(RecordBuffer records) {
		this.records = records ;
	}

	public final byte getId() {
		return 6 ;
	}

	public final void attachScreen(GuideListener listener) {
		this.listener = listener ;
	}

	public final void openChannel(int row, int visibleRows, int windowMinutes) {
		// Set before the request goes out, so the reply to this request is the one that fixes the
		// scroll limits.
		firstReplyPending = true ;
		// rows and span are kept because every later guide request sends these stored values, not
		// new ones.
		rows = visibleRows ;
		span = windowMinutes ;
		// Key 1 asks by channel number and sends no day or minute, which means today, now.
		requestGuide(1, row, 0, 0) ;
	}

	public final void loadGuide(int minute, int day, int rowDelta) {
		// rowDelta is relative to the top row of the last reply: with topRow 10 and rowDelta 3,
		// row 13 is asked for.
		requestGuide(2, topRow + rowDelta, day, minute) ;
	}

	// 0: the page of channels above, 1: the page below
	public final void pageChannels(int direction) {
		// With topRow 10 and 5 rows, 0 asks for row 5 and 1 asks for row 15.
		requestGuide(2, direction == 0 ? topRow - rows : topRow + rows, day, minute) ;
	}

	// 1: the page of results above, -1: the page below
	public final void pageSearchResults(int direction) {
		// With 5 rows and offset 10, direction 1 asks for offset 5 and -1 for offset 15; the
		// reply's key 42 then replaces the offset.
		offset -= direction * rows ;
		requestSearch() ;
	}

	public final void requestDetails(int row, int start) {
		requestProgramme(2, row, start) ;
	}

	public final void requestSearchHelp() {
		records.flush(6, (short) 6) ;
	}

	public final void requestRecording(int start, int row) {
		requestProgramme(3, row, start) ;
	}

	public final void requestGuideHelp() {
		records.flush(6, (short) 5) ;
	}

	public final void searchProgrammes(int rows, char[] title, char[] channel, Date date, Integer time) {
		this.rows = rows ;
		this.title = title ;
		this.channel = channel ;
		this.date = date ;
		this.time = time ;
		// A new search always starts again from the first results page.
		offset = 0 ;
		requestSearch() ;
	}

	private void requestGuide(int key, int row, int day, int minute) {
		records.add(4, (short) key, new Integer(row)) ;
		records.add(4, (short) 3, new Integer(rows)) ;
		records.add(4, (short) 4, new Integer(span)) ;
		// Only key 2 requests carry day and minute; key 1 requests go without them.
		if (key == 2) {
			records.add(4, (short) 5, new Integer(day)) ;
			records.add(4, (short) 6, new Integer(minute)) ;
		}
		// The fields added above are sent together as request 1 under this host's marker 6.
		records.flush(6, (short) 1) ;
	}

	private void requestProgramme(int tag, int row, int programme) {
		records.add(4, (short) 2, new Integer(row)) ;
		records.add(4, (short) 7, new Integer(programme)) ;
		records.flush(6, (short) tag) ;
	}

	private void requestSearch() {
		records.add(1, (short) 8, title) ;
		// An empty channel is left out, just as a null one is.
		if (channel != null && channel.length > 0) {
			records.add(1, (short) 9, channel) ;
		}
		if (date != null) {
			records.add(8, (short) 10, date) ;
		}
		if (time != null) {
			records.add(4, (short) 6, time) ;
		}
		records.add(4, (short) 3, new Integer(rows)) ;
		records.add(4, (short) 11, new Integer(offset)) ;
		records.flush(6, (short) 4) ;
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
		// Key 27 is read once, for the replies that use it (3 and 4).
		char[] text = (char[]) record.getValue(1, 27, null) ;
		switch (tag) {
		case 1:
			// The page position comes from the reply rather than the request, so later relative
			// requests start from what is actually shown.
			topRow = record.getIntByKey((short) 1) ;
			day = record.getIntByKey((short) 20) ;
			minute = record.getIntByKey((short) 19) ;
			listener.loadGuideData(record) ;
			GameCanvas.instance.hideProgress() ;
			break ;
		case 2:
			// Offset follows the reply, so the next page of results is counted from the page
			// actually shown.
			offset = record.getIntByKey((short) 42) ;
			listener.loadSearchResults(record) ;
			GameCanvas.instance.hideProgress() ;
			break ;
		case 3:
			listener.showProgramme(text, record) ;
			break ;
		case 4:
			listener.showError(text, record.getIntByKey((short) 23)) ;
			break ;
		case 5:
			listener.onRequestReply(record) ;
			break ;
		case 6:
			listener.showGuideHelp(record) ;
			break ;
		case 7:
			listener.showSearchHelp(record) ;
			break ;
		default:
			return false ;
		}
		return true ;
	}

	public final int getCode(GameSession session) {
		return 0 ;
	}

	public final void onPause() {
	}

	public final void onResume() {
	}
}
