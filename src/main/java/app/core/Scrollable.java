package app.core;

import codec.TaggedRecord;

/**
 * What a list panel offers the list pool: its column layout and the rows as they arrive.
 */
public interface Scrollable {
    void setContent(Batch batch);
    /**
     * Rows are handed over one at a time, as they arrive.
     */
    boolean addEntry(TaggedRecord record);
    void invalidate();
}
