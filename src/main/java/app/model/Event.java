package app.model;

import codec.CacheEntry;

/**
 * A node of a server-driven menu page, as the menu engine (core.Handler) builds it from a page
 * record. kind 0 is a menu row, 1 a text argument (a soft key label), 2 a check box, 3 a message
 * (its keyword lines in the attributes). A node with an id links to the page of that id; one
 * without is a command of its type (MainScreen.onCommand).
 */
public final class Event {

	public static int maxSize ;

	// bit 0: the row is drawn in the group colours; bits 8 to 17: the digit shortcut
	public int flags ;

	public int kind ;

	public int type ;

	public int id ;

	public int value ;

	public char[] text ;

	public Object source ;

	// hash 1 a text (keyword), 2 an image, 3 an icon frame (in index)
	public CacheEntry[] attributes ;

	/**
	 * Tests bit 0 only; the digit shortcut in bits 8 to 17 does not affect it.
	 */
	public final boolean isEnabled() {
		return (flags & 1) != 0 ;
	}

	public final boolean isText() {
		return kind == 1 ;
	}

	public final boolean isMessage() {
		return kind == 3 ;
	}

	/**
	 * Scans backward, so with duplicate hashes the last attribute wins; attributes must not be
	 * null.
	 */
	public final Object getValue(int key) {
		int i = attributes.length ;
		while (--i >= 0) {
			if (attributes[i].hash == key) {
				return attributes[i].value ;
			}
		}
		return null ;
	}

	public final int getInt(int key) {
		int i = attributes.length ;
		while (--i >= 0) {
			if (attributes[i].hash == key) {
				return attributes[i].index ;
			}
		}
		// An attribute whose index is -1 cannot be told apart from a missing one.
		return -1 ;
	}
}
