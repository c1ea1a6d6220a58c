package app.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Interface for form provider that manages UI dialog forms.
 */
public interface FormProvider {
    Form createForm(String message);
    boolean paintBackground(Graphics gfx);
    Form openForm(String text);
    /**
     * Returns the user's answer.
     */
    boolean confirm(String url, boolean customizeLayout);
}
