package core;

import java.util.Hashtable;
import java.util.Vector;

import app.model.Event;
import app.news.BaseScreen;
import app.ui.GameCanvas;

import codec.ByteReader;
import codec.CacheEntry;
import codec.RecordBuffer;
import codec.TaggedRecord;

/**
 * The menu engine: asks the server (marker 2) for pages and shows them through the screen's
 * callbacks, keeping the ids of the pages behind the current one for Back, and the pages the
 * screen lets it keep (applyFields true, no field left holding a part of the record) for showing
 * again without asking.
 *
 * (2,1) page request: key 1 the page key (string), or key 2 the page id (int32).
 * (2,2) page: key 2 its id; key 3, repeated, a field (nested): key 1 hash (1 title or text, 4 and
 * 6 numbers that fill the screen's indices in order: mode, colour scheme, title colours; 5 a list,
 * 8 a record), key 2 number, key 3 text, key 4 the list or record (nested); key 4, repeated, a node
 * (nested): key 1 text, key 2 kind, key 3 type, key 4 flags, key 5 id of the page it links to
 * (0 for a command), key 6 value, key 7, repeated, an attribute (nested): key 1 hash, key 2
 * number, key 3 text, key 4 image bytes.
 * (2,5) event for the screen: key 1 event code, key 2, repeated, its texts.
 */
public final class Handler implements SceneHost {

	public static String serverError ;

	private static Handler instance ;

	private final BaseScreen screen ;

	private final RecordBuffer records ;

	// id -> Page, the pages that may be shown again without asking
	private final Hashtable pages = new Hashtable() ;

	// ids (Integer) of the pages Back returns to, the last one first
	private final Vector history = new Vector() ;

	// the page shown or asked for; -1 while one asked for by key has not come
	private int current = -1 ;

	/**
	 * The first page shown after a login; Home opens it.
	 */
	private int home = -1 ;

	// the page last shown
	private Page shown ;

	private static final class Page {
		int id ;
		CacheEntry[] fields ;
		// one null after the nodes: the screen looks one past the arguments it takes
		Event[] nodes ;
		int count ;
	}

	public Handler(BaseScreen screen, RecordBuffer records, int frameTime) {
		this.screen = screen ;
		this.records = records ;
		instance = this ;
	}

	public final byte getId() {
		return 2 ;
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
		switch (tag) {
		case 2:
			int id = record.getIntByKey((short) 2) ;
			// A page asked for by key takes the id of the first page that arrives.
			if (current == -1) {
				current = id ;
			}
			// A page other than current is a late reply after moving on and is dropped.
			if (id == current) {
				if (home == -1) {
					home = id ;
				}
				show(read(record, id)) ;
			}
			break ;
		case 5:
			char[][] texts = new char[record.countKeys(1, 2)][] ;
			CacheEntry next = new CacheEntry() ;
			for (int i = 0 ; i < texts.length ; i++) {
				texts[i] = (char[]) record.getValue(1, 2, next) ;
			}
			screen.handleEvent(record.getIntByKey((short) 1), texts) ;
			break ;
		}
		return true ;
	}

	// A node picked: a link opens its page, any other node is the screen's command.
	public final boolean dispatch(Event event) {
		if (event.id == 0) {
			screen.onCommand(event) ;
			return false ;
		}
		// Example: history 3, 7, 9 and a link to 7 make history 3 and open page 7; Back then gives
		// 3.
		int back = history.indexOf(new Integer(event.id)) ;
		if (back >= 0) {
			// a link to a page behind this one goes back to it
			history.setSize(back) ;
		}
		else if (event.id != current) {
			history.addElement(new Integer(current)) ;
		}
		return open(event.id) ;
	}

	// Home
	public final boolean close() {
		// Home forgets the way back.
		history.removeAllElements() ;
		return open(home) ;
	}

	// Back
	public final boolean next() {
		if (history.isEmpty()) {
			return false ;
		}
		int id = ((Integer) history.lastElement()).intValue() ;
		history.removeElementAt(history.size() - 1) ;
		return open(id) ;
	}

	// Shows the page on screen again (after a view over it), without the lists and records its
	// fields still hold: they are parts of a record gone, and what they set up stays as it is.
	public final boolean resume() {
		// Two passes from the end keep the kept fields in their order. shown must already have
		// been set by show.
		int kept = 0 ;
		for (int i = shown.fields.length ; --i >= 0 ; ) {
			if (!(shown.fields[i].value instanceof TaggedRecord)) {
				kept++ ;
			}
		}
		CacheEntry[] fields = new CacheEntry[kept] ;
		for (int i = shown.fields.length ; --i >= 0 ; ) {
			if (!(shown.fields[i].value instanceof TaggedRecord)) {
				fields[--kept] = shown.fields[i] ;
			}
		}
		screen.applyFields(shown.id, shown.count, fields, fields.length, false) ;
		screen.createItems(shown.nodes, shown.count, 0) ;
		return false ;
	}

	// asks for the page of this key, with the wait form up
	public static final void showHelp(String key) {
		// Back from the help page returns to the page it was asked from. This needs a constructed
		// Handler.
		instance.history.addElement(new Integer(instance.current)) ;
		instance.ask(key.toCharArray()) ;
		GameCanvas.instance.showProgress(null) ;
	}

	public final int getCode(GameSession session) {
		return 0 ;
	}

	public final void onPause() {
	}

	// after each login: the first page is the one the screen names
	public final void onResume() {
		// Pages kept from an earlier login are dropped.
		pages.clear() ;
		history.removeAllElements() ;
		home = -1 ;
		screen.onLogin() ;
		ask(screen.getTitle()) ;
	}

	// Shows the page of this id, from the kept pages or by asking; true when it asked.
	private boolean open(int id) {
		// Set before the lookup, so handle drops a late reply for a page already left.
		current = id ;
		Page page = (Page) pages.get(new Integer(id)) ;
		if (page != null) {
			show(page) ;
			return false ;
		}
		records.add(4, (short) 2, new Integer(id)) ;
		records.flush(2, (short) 1) ;
		return true ;
	}

	private void ask(char[] key) {
		current = -1 ;
		records.add(1, (short) 1, key) ;
		records.flush(2, (short) 1) ;
	}

	private void show(Page page) {
		// A page is kept only if the screen accepts its fields and none holds a nested record.
		boolean keep = screen.applyFields(page.id, page.count, page.fields, page.fields.length, false) ;
		for (int i = page.fields.length ; --i >= 0 ; ) {
			// a list or record the screen left in a field is read from the record, reused for the next
			keep &= !(page.fields[i].value instanceof TaggedRecord) ;
		}
		if (keep) {
			pages.put(new Integer(page.id), page) ;
		}
		shown = page ;
		screen.createItems(page.nodes, page.count, 0) ;
	}

	// Copies the page out of the record, which is reused for the next one.
	private Page read(TaggedRecord record, int id) {
		Page page = new Page() ;
		page.id = id ;
		page.fields = new CacheEntry[record.countKeys(4, 3)] ;
		// next carries the position between getValue calls for one key; it is cleared before the
		// nodes are read.
		CacheEntry next = new CacheEntry() ;
		for (int i = 0 ; i < page.fields.length ; i++) {
			page.fields[i] = entry((TaggedRecord) record.getValue(4, 3, next)) ;
		}
		page.count = record.countKeys(4, 4) ;
		// The slot past count stays null.
		page.nodes = new Event[page.count + 1] ;
		next.clear() ;
		for (int i = 0 ; i < page.count ; i++) {
			TaggedRecord node = (TaggedRecord) record.getValue(4, 4, next) ;
			Event event = new Event() ;
			event.text = (char[]) node.getValue(1, 1, null) ;
			event.kind = node.getIntByKey((short) 2) ;
			event.type = node.getIntByKey((short) 3) ;
			event.flags = node.getIntByKey((short) 4) ;
			event.id = node.getIntByKey((short) 5) ;
			event.value = node.getIntByKey((short) 6) ;
			event.attributes = new CacheEntry[node.countKeys(4, 7)] ;
			// Each node gets a fresh position, since its attributes are read from its own record.
			CacheEntry attribute = new CacheEntry() ;
			for (int j = 0 ; j < event.attributes.length ; j++) {
				event.attributes[j] = entry((TaggedRecord) node.getValue(4, 7, attribute)) ;
			}
			page.nodes[i] = event ;
		}
		return page ;
	}

	private CacheEntry entry(TaggedRecord item) {
		CacheEntry entry = new CacheEntry() ;
		entry.hash = item.getIntByKey((short) 1) ;
		entry.index = item.getIntByKey((short) 2) ;
		entry.value = item.getValue(1, 3, null) ;
		// An image replaces the text; with neither, key 4's nested list or record becomes the
		// value.
		ByteReader image = (ByteReader) item.getValue(2, 4, null) ;
		if (image != null) {
			entry.value = screen.createImage(image.source, image.cursor, image.getLimit()) ;
		}
		else if (entry.value == null) {
			entry.value = item.getValue(4, 4, null) ;
		}
		return entry ;
	}
}
