package com.torvibex.tool.ui.combobox;

import com.torvibex.tool.ui.plaf.OPaintingUtils;
import com.torvibex.tool.ui.plaf.OTextFieldUI;

import java.awt.Graphics;

/**
 * The text field delegate of a SearchableComboBox: a flat field showing a hint text while it is
 * empty and not focused.
 */
public class SearchTextField extends OTextFieldUI {

        /** The hint, or null. */
        private String hintText;

        /**
         * Sets the hint shown while the field is empty.
         *
         * @param hintText The hint, null for none.
         */
        public void setText(String hintText) {
                this.hintText = hintText;
                if (getComponent() != null) {
                        getComponent().repaint();
                }
        }

        @Override
        protected void paintSafely(Graphics g) {
                super.paintSafely(g);
                if (!getComponent().hasFocus()) {
                        OPaintingUtils.paintPlaceholder(g, getComponent(), hintText);
                }
        }
}
