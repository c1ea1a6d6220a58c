package core;

import codec.TaggedRecord;

/**
 * A service the session hands records to: screens[id] receives every record whose marker is id.
 */
public interface SceneHost {

	/**
	 * False when the tag is not one this host handles.
	 */
	boolean handle(TaggedRecord record, byte type, short tag);

	int getCode(GameSession session);

	void onPause();

	void onResume();
}
