package app.ui;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Interface for form provider that manages UI dialog forms.
 */
public interface FormProvider {
    Form createForm(String formId);
    boolean paintBackground(Graphics gfx);
    Form openForm(String formId);
    /**
     * Returns the user's answer.
     */
    boolean confirm(String text, boolean customizeLayout);
}
