package core;

/**
 * The MIDlet as the session and the screens see it.
 */
public interface MidletHost {

	void showScreen(String msg, boolean loggedIn, boolean searchEnabled, boolean listEnabled);

	/**
	 * GameSession calls this with the service marker when an open is accepted.
	 */
	boolean onSoftKey(int itemId, boolean fromOtherWindowEvent);

	/**
	 * GameSession passes the refusal reason (key 23) when an open fails.
	 */
	boolean onCommand(int command);
}
