package core;

import app.core.Observer;

import codec.RecordBuffer;
import codec.TaggedRecord;

public final class Dispatcher implements SceneHost {

	public static Dispatcher instance ;

	public static Integer IMAGE_REQUEST = new Integer(0) ;

	public static Integer pictureKey = new Integer(1) ;

	public Dispatcher(RecordBuffer records, int maxBytes) {
		instance = this ;
	}

	public final byte getId() {
		return 5 ;
	}

	public final boolean request(boolean b, Integer id, Observer observer, Integer kind, Integer param) {
		return false ;
	}

	public final void cancel(boolean b) {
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
