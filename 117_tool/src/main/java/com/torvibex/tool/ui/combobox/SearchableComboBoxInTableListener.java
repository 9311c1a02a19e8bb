package com.torvibex.tool.ui.combobox;

/**
* Called when an item in a SearchableComboBoxInTable has been selected.
*/
public interface SearchableComboBoxInTableListener {
        /**
         * Called after a mouse choice; getSelectedValue gives the chosen holder's object.
         */
        public void selectItemFromSearchableComboBox(SearchableComboBoxInTable comboBox);
}
