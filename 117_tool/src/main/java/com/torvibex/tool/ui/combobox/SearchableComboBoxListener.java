package com.torvibex.tool.ui.combobox;

import com.torvibex.tool.layout.ItemHolder;

/**
 * Called when the item of a SearchableComboBox changes.
 */
public interface SearchableComboBoxListener {

        /**
         * Called when the text of the combo box has been committed.
         *
         * @param holder The holder whose title matches the text, or null when none matches (only
         *               reported when the combo box notifies empty selections).
         */
        public void itemHolderStateChanged(ItemHolder holder);
}
