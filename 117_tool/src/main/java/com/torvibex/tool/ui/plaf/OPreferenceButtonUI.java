package com.torvibex.tool.ui.plaf;

import javax.swing.AbstractButton;
import javax.swing.plaf.InsetsUIResource;

/**
 * A flat button with the icon above the text, as in a preference toolbar; it is shaded while the
 * mouse is over it and darker while pressed or selected.
 */
public class OPreferenceButtonUI extends OImageButtonUI {

    @Override
    protected void installDefaults(AbstractButton b) {
        super.installDefaults(b);
        b.setRolloverEnabled(true);
    }

    @Override
    protected InsetsUIResource getDefaultMargin() {
        return new InsetsUIResource(3, 8, 3, 8);
    }

    @Override
    protected boolean isShadedOnRollover() {
        return true;
    }
}
