package base;

/**
 * One column spec of a list layout: what the column holds and how it is drawn.
 */
public class Glyph {
    public int kind;
    public int index;
    public char[] text;
    public int value;
    public int region;
    public int align;
    /**
     * Filled from the column's key 7, its background colour.
     */
    public int left;
    public boolean selected;
    public boolean enabled;
}
