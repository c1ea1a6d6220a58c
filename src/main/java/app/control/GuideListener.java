package app.control;

import codec.TaggedRecord;

/**
 * What the TV-guide service (core.ScreenHost) calls back on the guide screen when a reply or a
 * timeout arrives. GuideScreen is the only implementer.
 */
public interface GuideListener {

	void loadGuideData(TaggedRecord record);

	void loadSearchResults(TaggedRecord record);

	void onRequestReply(TaggedRecord record);

	void showProgramme(char[] message, TaggedRecord record);

	void showError(char[] message, int code);

	void showGuideHelp(TaggedRecord record);

	void showSearchHelp(TaggedRecord record);

	/**
	 * onFailure carries no record, message or code, unlike the other callbacks.
	 */
	void onFailure();
}
