package com.torvibex.tool.ui.search;

import com.torvibex.tool.ui.plaf.RoundTextFieldUI;

import javax.swing.text.JTextComponent;

/**
 * The delegate of the distance field beside the geocode search field: a rounded field with a
 * clear cross on the right and a placeholder that is shown on demand.
 */
public class SearchTextField2 extends RoundTextFieldUI {

    /** True while the placeholder is to be shown. */
    private boolean placeHolderShown = true;

    /**
     * Creates the delegate.
     *
     * @param placeHolder The placeholder text.
     */
    public SearchTextField2(String placeHolder) {
        includeSearchPlaceholder(placeHolder);
    }

    /**
     * Replaces the placeholder text.
     *
     * @param placeHolder The new text.
     */
    public void changePlaceHolder(String placeHolder) {
        includeSearchPlaceholder(placeHolder);
    }

    /**
     * Shows or hides the placeholder; it is only ever painted while the field is empty.
     *
     * @param show True to show it.
     */
    public void setPlaceHolder(boolean show) {
        this.placeHolderShown = show;
        JTextComponent c = getComponent();
        if (c != null) {
            c.repaint();
        }
    }

    @Override
    protected boolean hasClearIcon(JTextComponent c) {
        return true;
    }

    @Override
    protected boolean isPlaceholderShown(JTextComponent c) {
        return placeHolderShown && c.getDocument().getLength() == 0;
    }
}
