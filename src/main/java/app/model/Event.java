package app.model;

import codec.CacheEntry;

/**
 * A node of a server-driven menu page, as the menu engine (core.Handler) builds it.
 */
public final class Event {

	public static int maxSize ;

	public int flags ;

	public int kind ;

	public int type ;

	public int id ;

	public int value ;

	public char[] text ;

	public Object source ;

	public CacheEntry[] attributes ;

	public final boolean isEnabled() {
		return false ;
	}

	public final boolean isText() {
		return false ;
	}

	public final boolean isMessage() {
		return false ;
	}

	public final Object getValue(int key) {
		return null ;
	}

	public final int getInt(int key) {
		return -1 ;
	}
}
