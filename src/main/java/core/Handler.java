package core;

import app.model.Event;
import app.news.BaseScreen;

import codec.RecordBuffer;
import codec.TaggedRecord;

public final class Handler implements SceneHost {

	public static String serverError ;

	public Handler(BaseScreen screen, RecordBuffer records, int frameTime) {
	}

	public final byte getId() {
		return 2 ;
	}

	public final boolean handle(TaggedRecord record, byte type, short tag) {
		return true ;
	}

	public final boolean dispatch(Event event) {
		return false ;
	}

	public final boolean close() {
		return false ;
	}

	public final boolean next() {
		return false ;
	}

	public final boolean resume() {
		return false ;
	}

	public static final void showHelp(String key) {
	}

	public final int getCode(GameSession session) {
		return 0 ;
	}

	public final void onPause() {
	}

	public final void onResume() {
	}
}
