package com.torvibex.app.ext.search_location.components;

import com.torvibex.app.ext.search_location.model.SearchUtils;
import com.torvibex.app.ext.search_location.types.SearchControl;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI of the address range search. Manages the
 * autocompletion and calls the corresponding search
 */
public class SearchAddressRangeComponent extends BasicTextFieldUI implements
        ActionListener, FocusListener, KeyListener {

    // Search control this component is linked to
    private SearchControl control;
    // Label used for Search results message
    private JLabel label;
    // Is text present in the search field
    private boolean textPresent = false;
    // Pixel width of the text in the search field
    private int textWidth;
    // Number of fields entered by the user
    private int fieldCount;
    // Arraylist to hold the autocomplete values for the popup
    private ArrayList<String> autocompleteValues = new ArrayList<String>();
    // Popup menu of autocompletion
    private JPopupMenu popupMenu = new JPopupMenu();
    // Arraylist to hold the values for the label
    private ArrayList<String> labelValues = new ArrayList<String>();


    /**
     * The popup gets this key listener too, so Enter on a selected popup item reaches keyReleased.
     */
    public SearchAddressRangeComponent(SearchControl control, JLabel label) {
        this.control = control;
        this.label = label;
        // Add the keylistener popupmenu
        popupMenu.addKeyListener(this);
        popupMenu.setVisible(false);
        // Initialization of the number of fields, when empty standard is 1
        fieldCount = 1;

    }

    /**
     * Update the labelvalues from the current number of entered fields
     *
     * @param number number of entered fields
     */
    private void updateLabelValues(int number) {
        labelValues.clear();
        // number is a field count, while the control is passed the zero-based index of the last
        // field. For example, 2 fields read the label values of index 1.
        labelValues.addAll(control.getLabelValues(number - 1));
        return;
    }

    /**
     * Split the input string into the address range parts
     *
     * @return String array with the address range fields
     */
    private String[] getTextFields() {
        // Stays empty unless the last paint found text. textPresent is set only in paintSafely, so
        // the split follows the text as of the last paint.
        String[] fields = new String[]{};
        if (textPresent) {
            JTextComponent comp = getComponent();
            String value = comp.getText();
            // Divide the value into fields delimited by ,
            fields = SearchUtils.getFields(value);
        }
        return fields;
    }

    /**
     * Redraw the control
     */
    private void repaintText() {
        if (getComponent() != null) {
            getComponent().repaint();
        }
    }

    /**
     * {@inheritDoc}.
     * For display specific text
     */
    @Override
    protected void paintSafely(Graphics g) {

        // The base text is painted first, so the hint and the gray option text are drawn over it.
        super.paintSafely(g);
        // Initialize parameters for text drawing
        textPresent = false;
        Graphics2D g2 = (Graphics2D) g;
        JTextComponent comp = getComponent();
        // Get characteristics of the font
        Font font = comp.getFont();
        int fontSize = font.getSize();
        // Invoke the functions corresponding to the width and height of the component
        int panelWidth = comp.getWidth();
        int componentHeight = comp.getHeight();
        // Get the text in the field
        String type = comp.getText();
        // Turn on Aliasing
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // Setting the drawing position in the text field
        int textXPosition = 10;
        // Puts the baseline roughly in the vertical middle. For example, height 24 and font size
        // 12 give 24 - 6 - 1 = 17.
        int textYPosition = componentHeight - ((componentHeight - fontSize) / 2) - 1;
        // Draw the gray text of the fields according to the number of commas
        if (type.length() == 0) {
            // Is empty, so the field count is 1
            fieldCount = 1;
            // An empty field resets the control to the one-field state that matches fieldCount =
            // 1.
            control.clearSearchValues(1);
            // Clear label Icon
            label.setIcon(null);
            // Draw the string showing the options in the field
            SearchUtils.drawStartText(g2, control.getOptionString(), textYPosition, comp.hasFocus());
        } else {
            // Get the text width
            FontMetrics stringMetrics = g2.getFontMetrics();
            // keyReleased reuses this width to place the popup at the end of the typed text.
            textWidth = stringMetrics.stringWidth(type);
            // TextField is filled
            textPresent = true;
            // Get array of fields
            String[] fields = getTextFields();
            // Get the string containing the possible field options
            String optionString = control.getOptionString(fields);
            // Start writing the option string after text
            textXPosition = textWidth + 10;
            // Get the number of fields
            int number = fields.length;
            // Draw the gray string showing the remaining possible fields after the text
            SearchUtils.drawGrayText(g2, optionString, textXPosition, textYPosition);
            // If the number of fields changed
            if (fieldCount != number) {
                // Fields were added
                if (fieldCount < number) {
                    // Every non-empty field is rebuilt, not only the added ones. The index i is
                    // passed so each item keeps its field position even when an earlier field is
                    // empty.
                    ArrayList<AttributeRestrictionItem> items = new ArrayList<AttributeRestrictionItem>();
                    for (int i = 0; i < number; i++) {
                        // Get the field value
                        String value = fields[i];
                        // Only non-empty fields become restrictions
                        if (value.length() != 0) {
                            items.add(control.getAttributeRestrictionItem(i, value));
                        }
                    }
                    // Set the search values from the filled fields
                    control.setSearchValues(items.toArray(new AttributeRestrictionItem[0]));
                    //If fields have been deleted, clear those fields
                } else {
                    // When fields were removed, the control is told the new field count.
                    control.clearSearchValues(number);

                }
                // Update the labelValues with the new number
                updateLabelValues(number);
                // Set the label matching the number of fields
                SearchUtils.setSearchLabel(label, labelValues);
                // Set the current number of fields
                fieldCount = number;
            }
            // Check the field number indicated and fill the popup for autocompletion if necessary
            int lastFieldIndex = number - 1;
            // Only the first two fields (index 0 and 1) can open the autocompletion popup.
            if (lastFieldIndex < 2) {
                // Get the current field
                String currentValue = fields[lastFieldIndex].trim();
                // if current popup is not visible but current text field empty
                if (!popupMenu.isVisible() && currentValue.length() == 0) {
                    boolean showLabel = SearchUtils.showPopup(labelValues);

                    if (showLabel) {
                        // Fill the popup menu
                        SearchUtils.fillPopup(popupMenu, labelValues, this);
                        // If the popup has items show it
                        int components = popupMenu.getComponentCount();
                        if (components > 0) {
                            popupMenu.setVisible(true);
                            // The popup opens at the end of the typed text, 2 pixels below the
                            // field.
                            popupMenu.show(comp, textWidth, componentHeight + 2);
                            // Keep the focus on the search field, not on the PopupMenu
                            comp.requestFocus();
                        }
                    }
                }
            }

        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusLost(FocusEvent e) {
        repaintText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusGained(FocusEvent e) {
        repaintText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners() {
        super.installListeners();
        // Added to the text component so focus changes repaint the hint and key releases drive the
        // search and autocompletion.
        getComponent().addFocusListener(this);
        getComponent().addKeyListener(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void uninstallListeners() {
        super.uninstallListeners();
        // Removed to match installListeners, so a replaced UI no longer reacts to this field.
        getComponent().removeFocusListener(this);
        getComponent().removeKeyListener(this);
    }

    /**
     *
     * Get the filled search field and replace the value of the last field with the given value
     *
     * @param value to add in last field
     * @return the new text of the search field
     */
    private String replaceLastField(String value) {
        // Array of search fields
        String[] fields = getTextFields();
        // The text String according to the filled fields
        String input = SearchUtils.getNewText(fields, value);
        // If the number of options equals the number of fields
        if (control.numberOfOptions() <= fields.length) {
            return input;
        } else {
            // else add a , for more fields
            return input + ", ";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();
        // Only popup menu items replace the last field. Other action sources are ignored.
        if (source instanceof JMenuItem) {
            JMenuItem item = ((JMenuItem) source);
            // Get the searched text as input to the last field of the searchfield
            String text = replaceLastField(item.getText());

            // Put the text in the searchfield
            getComponent().setText(text);
            // Clear the label Icon
            label.setIcon(null);
            // Display the new content
            repaintText();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped(KeyEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed(KeyEvent e) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {

        // This listener is on both the text field and the popup, so the event source decides which
        // branch runs.
        if (e.getSource() == getComponent()) {
            // When the press the return key in the search box
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Do the search for the search terms of the user search
                boolean found = control.doSearch(getComponent().getText());
                // set the corresponding label message
                SearchUtils.setSearchLabel(label, found);
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                // Give the focus to the PopupMenu
                if (popupMenu.isVisible()) {
                    popupMenu.requestFocus();

                    // firstItem is read now, when the Runnable is created. The selection is
                    // applied on a later event cycle, after the popup has taken the focus.
                    // Component 0 must be a JMenuItem.
                    SwingUtilities.invokeLater(new Runnable() {
                        private JMenuItem firstItem = (JMenuItem) popupMenu.getComponent(0);

                        public void run() {
                            MenuSelectionManager.defaultManager().setSelectedPath(new MenuElement[]{popupMenu, firstItem});
                        }
                    });
                }
            } else {
                // Reset the label Icon
                label.setIcon(null);
                // textPresent and textWidth come from paintSafely, so this branch uses the values
                // of the last paint.
                if (textPresent) {
                    JTextComponent comp = getComponent();
                    // Array of search fields
                    String[] fields = getTextFields();
                    int number = fields.length;
                    // Refill the autocomplete values
                    autocompleteValues.clear();
                    int lastFieldIndex = number - 1;
                    // Check the field options
                    if (lastFieldIndex < 2) {
                        // Autocompletion is only possible for the first two fields
                        autocompleteValues.addAll(control.getAutocompleteValues(lastFieldIndex));
                    }
                    // Update the labelvalues with the current number of fields
                    updateLabelValues(fields.length);
                    // Check the field number indicated and fill the popup for autocompletion
                    lastFieldIndex = fields.length - 1;
                    if (lastFieldIndex < 2) {
                        // Get the current field
                        String currentValue = "";
                        // With no fields, lastFieldIndex is -1 and currentValue stays empty.
                        if (fields.length > 0) {
                            currentValue = fields[lastFieldIndex];
                        }
                        // Check if the active option value is accurate
                        boolean exact = control.exactMatch(lastFieldIndex);

                        // Make the autocompletion search menu list from the existing list
                        ArrayList<String> menuList = SearchUtils.fillMenuList(autocompleteValues, currentValue, exact);
                        // Fill the popup menu
                        SearchUtils.fillPopup(popupMenu, menuList, this);
                        // Check if the label has stored entries
                        boolean lab = control.hasStoredAutocompleteValues(lastFieldIndex);

                        // A field with stored autocomplete values gets no icon. Otherwise the
                        // label shows the label values matching the current text, or all of them
                        // while the field is empty.
                        if (lab) {
                            // If so clear the search icon
                            label.setIcon(null);

                        } else {
                            //if not check construct filled list
                            ArrayList<String> labelList = SearchUtils.fillLabelList(labelValues, currentValue, exact);
                            // Set the searchlabel for calculated list
                            if (currentValue.length() != 0) {
                                SearchUtils.setSearchLabel(label, labelList);
                            }
                            // Set the searchlabel for standard option list
                            else {
                                SearchUtils.setSearchLabel(label, labelValues);
                            }
                        }
                    } else {
                        // There are three or more fields so no autocompletion
                        // Fill the popup menu with current list
                        SearchUtils.fillPopup(popupMenu, autocompleteValues, this);
                        // Set the corresponding label icon
                        SearchUtils.setSearchLabel(label, labelValues);
                    }
                    // If the popup has items show it
                    int components = popupMenu.getComponentCount();
                    // An empty popup is hidden rather than shown with no entries.
                    if (components <= 0) {
                        if (popupMenu.isVisible()) {
                            popupMenu.setVisible(false);
                        }
                    } else {
                        popupMenu.setVisible(true);
                        // Show the popup below the text field, after the text
                        int componentHeight = comp.getHeight();
                        popupMenu.show(comp, textWidth, componentHeight + 2);
                        // Keep the focus on the search field, not on the PopupMenu
                        comp.requestFocus();
                    }
                } else if (popupMenu.isVisible()) {
                    popupMenu.setVisible(false);
                }
            }
        }
        // When return in the PopupMenu is pressed
        else if ((e.getSource() == popupMenu) && (e.getKeyCode() == KeyEvent.VK_ENTER)) {
            // Get the value in the popup menu when used with the keyboard
            MenuSelectionManager manager = MenuSelectionManager.defaultManager();
            MenuElement selectedPath[] = manager.getSelectedPath();
            // Contains the popup menu and the selected item
            if (selectedPath.length == 2) {
                // The second path element is cast to JMenuItem, so popup entries must be menu
                // items.
                JMenuItem item = (JMenuItem) selectedPath[1];

                // Get the searched text as input to a field of the searchfield
                String text = replaceLastField(item.getText());
                // Put the text in the searchfield
                getComponent().setText(text);
                // Clear the label Icon
                label.setIcon(null);
                // Close the popup
                popupMenu.setVisible(false);
                // Give the focus back to the search field
                getComponent().requestFocus();
            }
        }

    }


}
