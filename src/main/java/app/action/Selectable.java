package app.action;

/**
 * Marks a screen whose items the menu engine selects (BaseScreen).
 */
public interface Selectable {
}
