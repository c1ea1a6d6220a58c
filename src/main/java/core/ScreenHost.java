package core;

import app.control.GuideListener;

import codec.RecordBuffer;
import codec.TaggedRecord;

import java.util.Date;

/**
 * The TV-guide service: GuideScreen sends its requests through it and it hands the replies back
 * to the attached GuideListener. The requests and replies are placeholders until the guide
 * records are agreed with the server.
 */
public final class ScreenHost implements SceneHost {

	// set when the guide is opened; the first guide reply clears it and fixes the scroll limits
	public static boolean initialised ;

	private GuideListener listener ;

	public ScreenHost(RecordBuffer records) {
	}

	public final byte getId() {
		return 6 ;
	}

	public final void attachScreen(GuideListener listener) {
		this.listener = listener ;
	}

	public final void showRow(int row, int visibleRows, int slotWidth) {
		initialised = true ;
	}

	public final void loadGuide(int minute, int day, int rowDelta) {
	}

	public final void moveColumn(int direction) {
	}

	public final void scrollRow(int direction) {
	}

	public final void tuneTo(int row, int start) {
	}

	public final void close() {
	}

	public final void selectCell(int start, int row) {
	}

	public final void reload() {
	}

	public final void scheduleRecording(int rows, char[] title, char[] channel, Date date, Integer time) {
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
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
