package core;

import app.core.Scrollable;
import base.BaseItem;

import codec.TaggedRecord;

public final class Pools implements SceneHost {

	public static Pools instance ;

	public BaseItem[] items ;

	public int count ;

	public Pools(Scrollable list, Scrollable list2, Scrollable list3) {
		instance = this ;
	}

	public final byte getId() {
		return 4 ;
	}

	public final void bind(int layoutId, Scrollable list) {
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
