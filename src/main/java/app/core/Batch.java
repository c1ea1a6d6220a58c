package app.core;

import base.Glyph;

/**
 * A list layout: the column specs and the table width they are laid out in.
 */
public class Batch {
    public Glyph[] glyphs;
    /**
     * offset holds the table width the glyph columns are laid out in.
     */
    public int offset;
}
