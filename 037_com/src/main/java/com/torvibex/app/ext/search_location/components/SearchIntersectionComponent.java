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

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI of the intersection search. Manages the
 * autocompletion and calls the corresponding search
 */
public class SearchIntersectionComponent extends BasicTextFieldUI implements
        ActionListener, FocusListener, KeyListener {

    // Search control this component is linked to
    private SearchControl control;
    // Pixel width of the text in the search field
    private int textWidth;
    // Is text present in the search field
    private boolean textPresent = false;
    // Number of fields entered by the user
    private int fieldCount;
    // Arraylist to hold the autocomplete values for the popup
    private ArrayList<String> autocompleteValues = new ArrayList<String>();
    // Popup menu of autocompletion
    private JPopupMenu popupMenu = new JPopupMenu();


    /**
     * The popup gets this key listener too, so Enter on a selected popup item reaches keyReleased.
     */
    public SearchIntersectionComponent(SearchControl control) {
        this.control = control;
        // Add the keylistener popupmenu
        popupMenu.addKeyListener(this);
        popupMenu.setVisible(false);
        // Initialization of the number of fields, when empty standard is 1
        fieldCount = 1;

    }

    /**
     * @return Text in the searchfield
     */
    public String getText() {
        // Returns the raw text with all fields, not split.
        return getComponent().getText();
    }

    /**
     * Hide popup menu if it is visible
     */
    public void checkPopup() {
        if (popupMenu.isVisible()) {
            popupMenu.setVisible(false);
        }
    }

    /**
     * Split the input string into the search fields
     *
     * @return String array with the search fields
     */
    private String[] getTextFields() {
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
        if (type.length() == 0) {
            // Is empty, so the field count is 1
            fieldCount = 1;
            // An empty field resets the control to the one-field state that matches fieldCount =
            // 1.
            control.clearSearchValues(1);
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
                    // Every non-empty field is rebuilt, not only the added ones. The index i keeps
                    // each item at its field position even when an earlier field is empty.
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
                // Set the current number of fields
                fieldCount = number;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusLost(FocusEvent e) {
        // Repainting on focus change lets drawStartText redraw the hint, since it depends on
        // hasFocus.
        repaintText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void focusGained(FocusEvent e) {
        // If the focus enters in this component, clear the second component
        control.clearSecondComponent();
        // Clear the location, deleting all objects of the position
        control.clearLocation();
        // Request the focus for the search field
        getComponent().requestFocus();
        // Draw the content
        repaintText();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void installListeners() {
        super.installListeners();
        // Added to the text component so focus changes and key releases drive the hint, the search
        // and the autocompletion.
        getComponent().addFocusListener(this);
        getComponent().addKeyListener(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void uninstallListeners() {
        // Removed to match installListeners, so a replaced UI no longer reacts to this field.
        super.uninstallListeners();
        getComponent().removeFocusListener(this);
        getComponent().removeKeyListener(this);
    }

    /**
     *
     * Get the filled search field and replace the last field with the given value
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
    public void keyPressed(KeyEvent event) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {

        // This listener is on both the text field and the popup, so the event source decides which
        // branch runs.
        if (e.getSource() == getComponent()) {
            // Enter searches with the raw text, and the result of doSearch is not used here.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Do the search for the search terms of the user search
                control.doSearch(getComponent().getText());

            } else if (e.getKeyCode() == KeyEvent.VK_TAB) {
                // Move the focus to the second component
                control.focusSecondComponent();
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
                // textPresent and textWidth come from paintSafely, so this branch uses the values
                // of the last paint.
                if (textPresent) {
                    JTextComponent comp = getComponent();
                    // Array of search fields
                    String[] fields = getTextFields();
                    int number = fields.length;
                    // Refill the autocomplete values
                    autocompleteValues.clear();
                    // number - 1 is the zero-based index of the field being typed. Here every
                    // field index is asked for autocomplete values, not only the first two.
                    autocompleteValues.addAll(control.getAutocompleteValues(number - 1));
                    // Check the field number indicated and fill the popup for autocompletion
                    int lastFieldIndex = fields.length - 1;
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
                    // Check the number of items in the popupMenu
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
                        // The popup opens at the end of the typed text, 2 pixels below the field.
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
                // Close the popup
                popupMenu.setVisible(false);
                // Give the focus back to the search field
                getComponent().requestFocus();
            }
        }

    }

}
