package com.torvibex.tool.ui.combobox;

import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;

/**
 * A searchable combo box.
 */
public class SearchableComboBox implements ActionListener, FocusListener, KeyListener, MouseListener, MouseMotionListener{

         /**
          * May be null; notifyListener then does nothing.
          */
         private SearchableComboBoxListener listener;
         private JPanel panel;
         private JTextField textField;
         private SearchTextField searchTextField;
         private JButton arrowButton;
         private JWindow popupWindow;
         private JList list;
         private JScrollPane scrollPane;
         private JScrollBar scrollBar;
         private List<ItemHolder> holders;
         private List<String> titles;
         /**
          * Holds a title string taken from the list model, not a holder object. Null means nothing
          * is hovered, and Enter then leaves the typed text unchanged.
          */
         private String hoverItem; // Currently hovered item
         /**
          * Both timers report to this object's actionPerformed, which tells them apart by event
          * source.
          */
         private Timer hideTimer, searchTimer;
         /**
          * When false, the listener is called only when the text matches a title; otherwise it
          * also receives null for blank text, no holders or no match.
          */
         private boolean notifyWhenEmpty;

         /**
         * Construct a new SearchableComboBox.
         * @param listener Listener which responds to the searchable combo box being changed.
         * @param notifyWhenEmpty If set to true, notify the listener with null when no item matches
         * the text (e.g., because the user deleted the text).
         * @param width Width in pixels of the text field.
         */
        public SearchableComboBox(SearchableComboBoxListener listener, boolean notifyWhenEmpty, int width) {
                super();
                
                this.listener = listener;
                this.notifyWhenEmpty = notifyWhenEmpty;

                // Create all components...
                
                textField = OrbitComponents.createTextField();
                searchTextField = new SearchTextField();
                // setSearchText passes the hint text to this UI delegate, so the delegate must
                // stay installed on the field.
                textField.setUI(searchTextField);
                textField.setPreferredSize(new Dimension(width, 22));
                // Key releases drive arrow-key hover movement, Enter commits, and all other keys
                // restart the search timer.
                textField.addKeyListener(this);
                textField.addMouseListener(this);
                textField.addFocusListener(this);
           
                arrowButton = OrbitComponents.createButton(Resources.getImageIcon("arrow_down.png"));
                arrowButton.setPreferredSize(new Dimension(20, 22));
                arrowButton.addActionListener(this);
                // Mouse events on the button start or stop the hide timer, the same as for the
                // field, list and scroll bar.
                arrowButton.addMouseListener(this);
 
                list = OrbitComponents.createList();
                list.addMouseMotionListener(this);
                list.addMouseListener(this);
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                list.setCellRenderer(new SearchListRenderer(this));
 
                scrollPane = OrbitComponents.createScrollPane(list);
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollBar = scrollPane.getVerticalScrollBar();
                // Listening on the scroll bar too means dragging it does not count as leaving the
                // popup, which would otherwise hide it after 1200 ms.
                scrollBar.addMouseListener(this);
         
                // Construct panel without sizing information
                
                panel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0) {
                        @Override
                        public void layoutContainer(Container target) {
                                super.layoutContainer(target);
                                // In a row narrower than the field and the button, the button keeps
                                // its width at the right and the field takes the rest, instead of the
                                // button going onto a second line below the row.
                                Insets insets = target.getInsets();
                                int width = target.getWidth() - insets.left - insets.right;
                                int buttonWidth = arrowButton.getPreferredSize().width;
                                int fieldWidth = Math.max(0, width - buttonWidth);
                                if (width < textField.getPreferredSize().width + buttonWidth) {
                                        textField.setBounds(insets.left, insets.top, fieldWidth, textField.getHeight());
                                        arrowButton.setBounds(insets.left + fieldWidth, insets.top, buttonWidth, arrowButton.getHeight());
                                }
                        }
                });
                panel.add(textField);
                panel.add(arrowButton);

                // Kept parallel to holders, in the same order; searches filter these titles, never
                // the holders.
                titles = new ArrayList<String>();

                // The 1200 ms grace period lets the pointer cross the gap between the field and
                // the popup; re-entering any component stops the timer.
                hideTimer = new Timer(1200, this); // Hide list of items timer
                // A 600 ms debounce, so the list is filtered once typing pauses rather than on
                // every key.
                searchTimer = new Timer(600, this); // Search timer
        }
        
        /**
         * Create the popup window.
         * @param owner The owner window (JFrame or JDialog).
         */
        public void createWindow(Window owner) {
        		// This must be called before the first key release or arrow click, because
        		// actionPerformed and commitSelection use popupWindow without a null check.
        		popupWindow = new JWindow(owner);
                JComponent contentPane = (JComponent)popupWindow.getContentPane(); 
                contentPane.setOpaque(true); 
                contentPane.setBackground(OrbitColor.GRAY_7);
                // This local panel shadows the field; it is only the popup's bordered container.
                JPanel panel = OrbitComponents.createPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createLineBorder (Color.BLACK));
                panel.add(scrollPane, BorderLayout.CENTER);
                popupWindow.add(panel);
        }

        /**
         * Set the list of search items.
         * @param holders List of ItemHolder (item data for each item).
         */
        public void setHolders(List<ItemHolder> holders) {
                // Null is ignored, so the previous holders and titles stay in place.
                if (holders == null) {
                        return;
                }
                // The list is kept by reference, but titles is a snapshot taken now; later changes
                // to the list are not searched until setHolders is called again.
                this.holders = holders;
                titles.clear();
                int size = this.holders.size();
                for (int i = 0; i < size; i++){
                        ItemHolder holder = this.holders.get(i);
                        titles.add(holder.getTitle());
                }
        }
        
        /**
         * Clears the contents of the SearchableComboBox - removes all holder data.
         */
        public void clearHolders() {
        	// Afterwards getSelectedItem returns null, and notifyListener reports null if
        	// notifyWhenEmpty is set.
        	this.textField.setText("");
        	this.holders = null;
        	this.titles.clear();
        }
        
        /**
         * Get an item from the contents of the SearchableComboBox.
         * @param searchValue The string value of the item to search for, based on the value of the items in the holder.
         */
        public ItemHolder getHolder(String searchValue) {
        	if (searchValue == null) {
        		return null;
        	}
        	if (holders != null) {
        		ItemHolder holder;
        		Object o;
        		String objs;
        		// Matches on the object's toString, not on the title; the first match wins and
        		// holders with a null object are skipped.
        		for(int i = 0; i < holders.size(); i++){
        			holder = holders.get(i);
        			o = holder.getObject();
        			if (o == null) {
        				continue;
        			}
        			objs = o.toString();
        			if (objs.equals(searchValue)) {
        				return holder;
        			}
        		}
        	}
        	return null;
        }

        /**
         * Get the JPanel containing the entire SearchableComboBox.
         * @return SearchableComboBox JPanel
         */
        public JPanel getComponent(){
                return panel;
        }
        
        /**
         * Enable or disable the SearchableComboBox (sets both the textField and arrowButton).
         * @param enabled Set the enabled state of the components.
         */
        public void setEnabled(boolean enabled) {
        	textField.setEnabled(enabled);
        	arrowButton.setEnabled(enabled);
        }
        
        /**
         * Set the tool tip for the SearchableComboBox (sets both the textField and arrowButton).
         * @param toolTipText Tool tip to set for components.
         */
        public void setToolTipText(String toolTipText) {
        	textField.setToolTipText(toolTipText);
        	arrowButton.setToolTipText(toolTipText);
        }

        /**
         * Set the hint text in the search text field.
         * @param hintText Hint text for the combo box.
         */
        public void setSearchText(String hintText) {
                searchTextField.setText(hintText);
        }

        /**
         * Get the selected item from the list based on a value that may currently be in the internal
         * text field (rather than the user explicitly choosing the item from the list).
         * @return The list item based on the text in the combo box.
         */
        public String getSelectedItem() {
                //Check if items is null
                if (holders == null){
                        return null;
                }
                ItemHolder holder = null;
                // This is an exact, case-sensitive title match. The holder's object is cast, so it
                // must be a String.
                String text = textField.getText();
                if (text == null || text.trim().length() == 0){
                        return null;
                }
                int size = holders.size();
                String tooltip;
                for (int i=0; i < size; i++){
                        holder = holders.get(i);
                        tooltip = holder.getTitle();
                        if (tooltip.equals(text)){
                                return (String)holder.getObject();
                        }
                }
                return null;
        }

        /**
         * Get the selected item text from the list.  This returns the selected item, or "" if no
         * item is selected.
         * @return The list item text based on the text in the combo box.
         */
        public String getSelectedText() {
                // Get the value for the selected item...
                String selectedItem = getSelectedItem();
                if (selectedItem == null){
                        return "";
                }
                return selectedItem;
        }
        
        /**
         * Select the item based on an internal value (e.g., a full path to a file).
         * @param value Value being searched, matched with the objects in the item holder.
         */
        public void setSelectedItem(String value) {
                // The text is cleared first, so an unknown, null or blank value leaves the field
                // empty.
                textField.setText("");
                if (holders == null) {
                        return;
                }
                if (value == null || value.trim().length() == 0) {
                        return;
                }
                // Search all holders until a match is found.
                int size = holders.size();
                ItemHolder holder;
                String selectedValue;
                for (int i = 0; i < size; i++){
                        holder = holders.get(i);
                        // The holder's object is cast, so every object scanned before a match must
                        // be a String.
                        selectedValue = (String)holder.getObject();
                        if (selectedValue.equals(value)){
                                textField.setText(holder.getTitle());
                                return;
                        }
                }
                return;
        }

        /**
         * Notify the listener for the current ItemHolder being selected.
         */
        private void notifyListener() {
                if(listener == null){
                        return;
                }
                if (holders == null){
                    if ( notifyWhenEmpty ) {
                        listener.itemHolderStateChanged(null);
                    }
                    return;
                }
                String text = textField.getText();
                if (text == null || text.trim().length() == 0){
                    if ( notifyWhenEmpty ) {
                        listener.itemHolderStateChanged(null);
                    }
                    return;
                }
                ItemHolder holder;
                String tooltip;
                int size = holders.size();
                for (int i = 0; i < size; i++) {
                        holder = holders.get(i);
                        tooltip = holder.getTitle();
                        // The match here ignores case, and the first holder whose title matches is
                        // reported.
                        if (tooltip.equalsIgnoreCase(text)){
                                listener.itemHolderStateChanged(holder);
                                return;
                        }
                }
                if ( notifyWhenEmpty ) {
                    listener.itemHolderStateChanged(null);
                }
        }

        /**
         * Get the item currently being hovered over by the list.
         * @return The currently hovered item.
         */
        protected String getHoverItem(){
                return hoverItem;
        }

        /**
         * Search for items in the list which match the text in the combo box.
         * A leading % matches the end of titles, a trailing % matches the start.
         * @param text Text to search for.
         */
        private void updateSearchResults(String text) {
                DefaultListModel rval = new DefaultListModel();
                 if (text == null || text.trim().length() == 0) {
                        int size = titles.size();
                        for (int i = 0; i < size; i++){
                                    rval.addElement(titles.get(i));
                        }
                } 
                else {
                        // The % markers are honoured only for text of at least two characters; a
                        // lone "%" is searched as a literal substring.
                        boolean prepend = false;
                        boolean append = false;
                        if (text.length() >= 2) {
                                prepend = text.startsWith("%");
                                // Only one marker is stripped. "%ville" matches titles ending in
                                // "ville", "North%" matches titles starting with "North", and
                                // "%a%" keeps its trailing % and searches for titles ending in
                                // "a%".
                                append = (!prepend) && (text.endsWith("%"));
                                if (prepend) {
                                        text = text.substring(1, text.length());
                                }
                                else if (append) {
                                        text = text.substring(0, text.length() - 1);
                                }
                        }

                        text = text.toLowerCase();
                        for (String title : titles) {
                                if (prepend) {
                                        if (title.toLowerCase().endsWith(text)) {
                                                rval.addElement(title);
                                        }
                                }
                                else if (append) {
                                        if (title.toLowerCase().startsWith(text)) {
                                                rval.addElement(title);
                                        }
                                }
                                else {
                                        if (title.toLowerCase().indexOf(text) >= 0) {
                                                rval.addElement(title);
                                        }
                                }
                        }
                }
                Message.print("SearchableComboBox", "Number of items in search list = " + rval.getSize() );

                // moveHover casts the model to DefaultListModel, so any model set on the list must
                // be one.
                list.setModel(rval);
        }

        /**
         * Set the size of the popup, given the current list contents.
         * @return The width in pixels of the popup beyond the text field and button (used to move the popup to the left).
         */
        private int resizePopup() {
                // Size of text field plus arrow button is minimum size of popup window.
                int textAreaWidth = textField.getPreferredSize().width + arrowButton.getPreferredSize().width;

                // The popup is at least as wide as the field plus the button, and at most 300 by
                // 300 pixels.
                Dimension preferredSize = list.getPreferredSize();
                //Check width
                int width = preferredSize.width;
                
                if (width > 0 ) {
                        if ( scrollBar.isVisible() ) {
                            // For example, with a 150 px field and a 20 px button, a 260 px list
                            // plus a 15 px scroll bar gives a 275 px width and returns 105.
                            width += scrollBar.getPreferredSize().width;
                        }
                        if ( width < textAreaWidth ) {
                                width = textAreaWidth;
                        }
                }
                
                //Check height
                int height = preferredSize.height;
                if(height>0){
                        // The extra 2 px covers the 1 px line border at the top and bottom.
                        height += 2;
                }
                // Don't allow list to be wider or higher than 300 pixels.
                if (width > 300) {
                        width = 300;
                }
                if (height > 300) {
                        height = 300;
                }
                popupWindow.setSize(width, height);
                // This is the distance to move the popup left so that its right edge lines up with
                // the arrow button's right edge. It is negative when the list is empty and the
                // width stays 0.
                return width - textAreaWidth;
        }

        /**
         * Position the popup in the correct location.
         * @param pixelXOffset pixels to shift to the left for popup to be visible on the screen.
         */
        private void positionPopup(int pixelXOffset) {
                // This requires the text field to be showing on screen, or Swing throws
                // IllegalComponentStateException.
                Point point = textField.getLocationOnScreen();
                //Get x axis
                int x = point.x - pixelXOffset;
                //Get y axis
                int y = point.y + textField.getHeight();
                popupWindow.setLocation(x, y);
        }

        /**
         * Move the hover highlight up or down in the list in response to arrow keys.
         * @param down Indicates the direction of movement (down = true, up = false)
         */
        private void moveHover(boolean down) {
                DefaultListModel model;
                model = (DefaultListModel)list.getModel();
                if (model.getSize() <= 0) {
                        return;
                }

                // The index stays -1 when nothing is hovered or the hovered title is not in the
                // current results. Down then goes to row 0, and up does nothing.
                int index = -1;
                if (hoverItem != null) {
                        index = model.indexOf(hoverItem);
                }

                // Movement stops at either end of the list; there is no wrap-around.
                if (down) {
                        int i = index + 1;
                        if (i < model.getSize()) {
                                hoverItem = (String)list.getModel().getElementAt(i);
                                list.ensureIndexIsVisible(i);
                                list.repaint();
                        }
                }
                else {
                        int i = index - 1;
                        if (i >= 0) {
                                hoverItem = (String)list.getModel().getElementAt(i);
                                list.ensureIndexIsVisible(i);
                                list.repaint();
                        }
                }
        }

        /**
         * Commit the selection of a value in the list (e.g., from a keypress or mouse click).
         */
        private void commitSelection() {
                // Emptying the model as well as hiding the popup keeps stale results from showing
                // when the popup next opens.
                DefaultListModel model = new DefaultListModel();
                list.setModel(model);
                popupWindow.setVisible(false);
                // Only replace the text if an item is hovered.
                if (hoverItem != null) {
                        textField.setText(hoverItem);
                        hoverItem = null;
                }
                // The listener is notified even when nothing was hovered, using whatever text was
                // typed.
                notifyListener();
        }

        /**
         * Don't hide the popup right away but rather start a timer.  The timer is stopped
         * when the cursor moves back over the components.
         */
        private void scheduleHide(){
                if (hideTimer.isRunning()){
                        // Restarting resets the full 1200 ms delay from the latest exit.
                        hideTimer.restart();
                        return;
                }
                hideTimer.start();
        }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    @Override
    public void keyPressed(KeyEvent event) {
    }

    @Override
    public void keyReleased(KeyEvent event) {
            // Arrows and Enter act on release. Any other key, including modifiers such as Shift,
            // restarts the search.
            if (textField == event.getSource()){
                    int keyCode = event.getKeyCode();
                    if (keyCode == KeyEvent.VK_DOWN){
                            moveHover(true);
                            return;
                    }
                    else if (keyCode == KeyEvent.VK_UP){
                            moveHover(false);
                            return;
                    }
                    else if (keyCode == KeyEvent.VK_ENTER){
                            commitSelection();
                            return;
                    }
                // Otherwise restart the text search timer...
                if (searchTimer.isRunning()) {
                    searchTimer.restart();
                }
                else {
                    searchTimer.start();
                }
            }
    }
    
    @Override
    public void mouseDragged(MouseEvent event) {
    }
    
    @Override
    public void mouseMoved(MouseEvent event) {
            if (list != event.getSource()){
                    return;
            }
            // Get the item from the point under the cursor.
            int index = list.locationToIndex(event.getPoint());
            // The index is -1 only when the list is empty.
            if (index < 0){
                    return;
            }
            hoverItem = (String)list.getModel().getElementAt(index);
            list.repaint();
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }
    
    @Override
    public void mousePressed(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
            // A click commits only while a row is hovered; hover is cleared when the pointer
            // leaves the list.
            if (list != event.getSource() || hoverItem == null){
                    return;
            }
            commitSelection();
    }
    
    @Override
    public void mouseEntered(MouseEvent event) {
    		//Stop the hide if the user gets back over the components.
            if (textField == event.getSource() || arrowButton == event.getSource() || list == event.getSource() || scrollBar == event.getSource() ) {
                    // Stops a pending hide when the pointer returns to any of the four components.
                    hideTimer.stop();
            }
    }
    
    @Override
    public void mouseExited(MouseEvent event) {
            if (list == event.getSource()){
                    // Clearing the hover means a later Enter commits only the typed text, not a
                    // row the pointer has left.
                    hoverItem = null;
                    list.repaint();
                    scheduleHide();
            }
            else if (textField == event.getSource()){
                    scheduleHide();
            }
            else if (arrowButton == event.getSource()){
                    scheduleHide();
            }
            else if (scrollBar == event.getSource()) {
                scheduleHide();
            }
    }

    @Override
    public void focusGained(FocusEvent event) {
            if(textField == event.getSource()) {
                    // Repaints so the UI delegate redraws the field for its new focus state.
                    textField.repaint();
            }
    }
    
    @Override
    public void focusLost(FocusEvent event) {
            if(textField == event.getSource()) {
                    textField.repaint();
            }
    }
    
    @Override
    public void actionPerformed(ActionEvent event) {
            if (hideTimer == event.getSource()) {
                    hideTimer.stop();
                    DefaultListModel model = new DefaultListModel();
                    list.setModel(model);
                    popupWindow.setVisible(false);
            }
            else if(searchTimer == event.getSource()) {
                searchTimer.stop();
                // The model is about to be replaced, so the old hover title may no longer be a
                // row.
                hoverItem = null;
                updateSearchResults(textField.getText());
                if (list.getModel().getSize() > 0) {
                    // The window is shown before sizing and positioning; an empty result set hides
                    // it instead.
                    popupWindow.setVisible(true);
                    int pixelXOffset = resizePopup();
                    positionPopup(pixelXOffset);
                }
                else {
                    popupWindow.setVisible(false);
                }
                // Returns focus to the field so typing continues after the popup window appears.
                textField.requestFocus();
            }
            else if (arrowButton == event.getSource()) {
                // The button toggles the popup. With no matching results the popup stays hidden,
                // but the field still takes focus.
                if (!popupWindow.isVisible()) {
                    hoverItem = null;
                    updateSearchResults(textField.getText());
                    if (list.getModel().getSize() > 0) {
                        popupWindow.setVisible(true);
                        int i = resizePopup();
                        positionPopup(i);
                    }
                    textField.requestFocus();
                }
                else {
                    DefaultListModel model = new DefaultListModel();
                    list.setModel(model);
                    popupWindow.setVisible(false);
                }
            }
    }
}
