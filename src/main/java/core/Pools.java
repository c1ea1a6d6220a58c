package core;

import app.core.Batch;
import app.core.Scrollable;
import app.news.Table;
import base.BaseItem;
import base.Glyph;

import codec.CacheEntry;
import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * The lists' service (4): the column layout of a list panel and the rows of the page it shows.
 * The panel subscribes to a page and releases it itself (marker 1, ScrollPanel); the rows come
 * here.
 *
 * (4,1) layout request: int32 216 the layout id (bind). Replies: (4,1) the layout: key 218,
 * repeated, a column (nested, base.Glyph): int32 1 kind, 2 index, 4 value, 5 region, 6 align,
 * 7 background colour (absent: the row's), 8 selected (1), 9 enabled (1), string 3 the header
 * text. (4,2) a row of the page subscribed to: int32 212 the row index, blob 213 its cells (a
 * count byte, then per cell its index byte, a length byte and the data: Table.handleInput).
 * (4,3) a row that changed: the same, read into the rows shown with that index, whose changed
 * cells then flash (Table.readCells).
 */
public final class Pools implements SceneHost {

	public static Pools instance ;

	/**
	 * Only the first count entries are in use, and each must be a Table.
	 */
	public BaseItem[] items ;

	public int count ;

	// the panel bound last: the layout and the rows go to it
	private Scrollable list ;

	// numbers the changes, each newer than the one before (Cell.readFrom)
	private int state ;

	public Pools(Scrollable list, Scrollable list2, Scrollable list3) {
		instance = this ;
	}

	public final byte getId() {
		return 4 ;
	}

	/**
	 * Replaces the panel bound before; later replies go to this one. No reply may arrive before
	 * the first bind.
	 */
	public final void bind(int layoutId, Scrollable list) {
		this.list = list ;
		RecordBuffer.write(4, (short) 216, new Integer(layoutId)) ;
		RecordBuffer.write(getId(), (short) 1) ;
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
		switch (tag) {
		case 1:
			list.setContent(read(record)) ;
			break ;
		case 2:
			list.addEntry(record) ;
			break ;
		case 3:
			int row = record.getIntByKey((short) 212) ;
			// Raised once per change, so each refreshed row sees a number newer than its last.
			state++ ;
			// Every shown row with that index is refreshed, not only the first.
			for (int i = count ; --i >= 0 ; ) {
				if (items[i].currentIndex == row) {
					((Table) items[i]).readCells(record.seekReader(0), state) ;
				}
			}
			list.invalidate() ;
			break ;
		}
		return true ;
	}

	// Copies the columns out of the record, which is reused for the next one.
	private Batch read(TaggedRecord record) {
		Batch batch = new Batch() ;
		batch.glyphs = new Glyph[record.countKeys(4, 218)] ;
		CacheEntry next = new CacheEntry() ;
		for (int i = 0 ; i < batch.glyphs.length ; i++) {
			TaggedRecord column = (TaggedRecord) record.getValue(4, 218, next) ;
			Glyph glyph = new Glyph() ;
			glyph.kind = column.getIntByKey((short) 1) ;
			glyph.index = column.getIntByKey((short) 2) ;
			glyph.text = (char[]) column.getValue(1, 3, null) ;
			glyph.value = column.getIntByKey((short) 4) ;
			glyph.region = column.getIntByKey((short) 5) ;
			glyph.align = column.getIntByKey((short) 6) ;
			glyph.left = column.getIntByKey((short) 7) ;
			// Only the value 1 counts as set.
			glyph.selected = column.getIntByKey((short) 8) == 1 ;
			glyph.enabled = column.getIntByKey((short) 9) == 1 ;
			batch.glyphs[i] = glyph ;
		}
		return batch ;
	}

	public final int getCode(GameSession session) {
		return 0 ;
	}

	public final void onPause() {
	}

	public final void onResume() {
	}
}
