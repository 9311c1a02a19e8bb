package com.torvibex.tool.ui.combobox;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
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
public class SearchableComboBoxInTable extends JTextField implements ActionListener, KeyListener, MouseListener, MouseMotionListener{

        private SearchableComboBoxInTableListener listener;
        /**
         * Must be non-null and is used by reference; every holder's object must be a String.
         */
        private Vector<ItemHolder> items;
        private JWindow popupWindow;
        private JList list;
        private JScrollPane scrollPane;
        private JScrollBar scrollBar;
        /**
         * Holds a holder's object string, not its title, so it matches what the renderer compares.
         */
        private String hoverValue; // Currently hovered over item in list
        /**
         * All three timers report to this object's actionPerformed, which tells them apart by
         * event source.
         */
        private Timer searchTimer, hideTimer, showTimer;

        /**
         * Construct a new SearchableComboBox.
         * @param listener Listener which responds to the searchable combo box being changed.
         * @param items Items to display.
         */
        public SearchableComboBoxInTable(SearchableComboBoxInTableListener listener, Vector<ItemHolder> items) {
                super();
                
                this.listener = listener;
                this.items = items;

                // Create all components...
                
                list = OrbitComponents.createList();
                list.addMouseMotionListener(this);
                list.addMouseListener(this);
                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                // The renderer reads getHoverItem to highlight the row under the pointer.
                list.setCellRenderer(new SearchListRendererInTable(this));
 
                scrollPane = OrbitComponents.createScrollPane(list);
                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                scrollBar = scrollPane.getVerticalScrollBar();
                scrollBar.addMouseListener(this);
         
         		// Create the popup window immediately.
        		 popupWindow = new JWindow(MessageDialog.getDefaultFrame());
                 JComponent contentPane = (JComponent)popupWindow.getContentPane(); 
                 contentPane.setOpaque(true); 
                 contentPane.setBackground(OrbitColor.GRAY_7);
                 JPanel panel = OrbitComponents.createPanel(new BorderLayout());
                 panel.setBorder(BorderFactory.createLineBorder (Color.BLACK));
                 panel.add(scrollPane, BorderLayout.CENTER);
                 popupWindow.add(panel);

                // The field listens to its own keys and mouse events, as well as those of the list
                // and scroll bar.
                this.addKeyListener(this);
                this.addMouseListener(this);
                
                // keyReleased filters immediately, so this 500 ms timer only runs when
                // debounceTimer1 is called.
                searchTimer = new Timer(500, this); // Search timer
                hideTimer = new Timer(1200, this); // Hide list of items timer
                // The list appears only after the pointer rests 500 ms over the field.
                showTimer = new Timer(500, this); // Show list of items timer
        }

        /**
         * Get the item currently being hovered over by the list.
         * @return The currently hovered item.
         */
        protected String getHoverItem(){
                return hoverValue;
        }
        
        /**
         * Get the selected label given a string value.
         */
        public String getSelectedLabel(String value) {
        	if (value == null) {
        		return null;
        	}
               	Iterator<ItemHolder> enumList = items.iterator();
               	while (enumList.hasNext()){
                    ItemHolder holder = enumList.next();
                    // Returns the tooltip, not the title, of the first holder whose object equals
                    // the value; returns null for a null value or no match.
                    String text = (String) holder.getObject();
                    if (value.equals(text)){
                            return holder.getTooltip();
                    }
               	}
               	return null;
        }

        /**
         * Get the selected value from the list (will be the Object object in the ItemHolder set for the list).
         * @return The selected value.
         */
        public String getSelectedValue() {
                // Cleared when the pointer leaves the list, so it is reliable mainly inside the
                // listener callback from mouseReleased.
                return hoverValue;
        }

        /**
         * Search for items in the list which match the text in the combo box.
         * @param text Text to search for.
         */
        private void updateSearchResults(String text) {
                // The model holds ItemHolders rather than strings, so the renderer can compare
                // holder objects.
                DefaultListModel model = new DefaultListModel();
                 if (text == null || text.trim().length() == 0) {
                        for (int i = 0; i < items.size(); i++){
                                model.addElement(items.get(i));
                        }
                } 
                else {
                	// Match against the tooltip first, if there is one, then against the item value.
                    boolean prepend = false;
                    boolean append = false;
                    if (text.length() >= 2) {
                            prepend = text.startsWith("%");
                            // Unlike SearchableComboBox, prepend does not exclude append, but only
                            // the leading % is stripped when both are present.
                            append = text.endsWith("%");
                            if (prepend) {
                                    text = text.substring(1, text.length());
                            }
                            else if(append) {
                                    text = text.substring(0, text.length() - 1);
                            }
                    }
                    text = text.toLowerCase();
                    // Each holder is added at most once because every match continues to the next
                    // holder.
                    for (ItemHolder holder: items) {
                            String tooltip = holder.getTooltip();
                            if (tooltip != null) {
                                if (prepend && tooltip.toLowerCase().endsWith(text)) {
                                    model.addElement(holder);
                                    continue;
                                }
                                if (append && tooltip.toLowerCase().startsWith(text)) {
                                    model.addElement(holder);
                                    continue;
                                }
                                if (tooltip.toLowerCase().indexOf(text) >= 0) {
                                    model.addElement(holder);
                                    continue;
                                }
                            }
                            String value = (String)holder.getObject();
                            if (prepend && value.toLowerCase().endsWith(text)) {
                                model.addElement(holder);
                                continue;
                            }
                            if (append && value.toLowerCase().startsWith(text)) {
                                model.addElement(holder);
                                continue;
                            }
                            if (value.toLowerCase().indexOf(text) >= 0) {
                                model.addElement(holder);
                            }
                    }
                }
                Message.print("SearchableComboBoxInTable", "Number of items in search list = " + model.getSize() );
                list.setModel(model);
        }

        /**
         * Size the popup.  Allow up to 150 vertical pixels but size horizontally to the combo box.
         */
        private void resizePopup() {
        	// Set the JWindow size to be the same as the text field.
            int width = this.getSize().width;
            // Get the ideal height of the list.
        	Dimension preferredSize = list.getPreferredSize();
            //Check height
            int height = preferredSize.height;
            if (height > 0 ) {
                // For example, 10 rows of 18 px give 182 px, which is then capped at 150.
                height += 2; // Just to give some padding...
            }
            // Don't allow list to be higher than 150 pixels.
            if (height > 150) {
                height = 150;
            }
    		popupWindow.setSize(width, height);
    	}

        /**
         * Position the popup below the text field.
         */
        private void positionPopup() {
                // Left-aligned with the field and directly below it. This requires the field to be
                // showing on screen.
                Point point = this.getLocationOnScreen();
                //Get x axis
                int x = point.x;
                //Get y axis
                int y = point.y + this.getHeight();
                popupWindow.setLocation(x, y);
        }

        /**
         * Start the search timer, or restart it if it is already running.
         */
        public void debounceTimer1(){
                // Restarting resets the full 500 ms delay from the latest call.
                if (searchTimer.isRunning()){
                        searchTimer.restart();
                        return;
                }
                searchTimer.start();
        }
        
        /**
         * Don't hide the popup right away but rather start a timer.  The timer is stopped
         * when the cursor moves back over the components.
         */
        private void scheduleHide(){
                if (hideTimer.isRunning()){
                        hideTimer.restart();
                        return;
                }
                hideTimer.start();
        }
        
        /**
         * Check to see if a string matches the label for an item in the internal list.
         * @param text Value to compare to internal list labels.
         * @return The value for the matching list item or null if no match exists.
         */
        public String checkInput(String text){
                // Hides the popup whatever the outcome.
                popupWindow.setVisible(false);
                if (text == null || text.trim().length() == 0){
                        // Blank or null input is returned unchanged rather than as null.
                        return text;
                }
                int size = items.size();
                ItemHolder holder = null;
                String tooltip;
                for (int i = 0; i < size; i++){
                        holder = items.get(i);
                        tooltip = holder.getTooltip();
                        if (tooltip == null){
                                continue;
                        }
                        // The match ignores case, and holders with no tooltip are skipped.
                        if (tooltip.equalsIgnoreCase(text)){
                                return (String)holder.getObject();
                        }
                }
                // If there is no exact match, a single remaining result from the last search is
                // accepted as the choice.
                if (list.getModel().getSize() == 1){
                        holder = (ItemHolder)list.getModel().getElementAt(0);
                        return (String)holder.getObject();
                }
                return null;
        }

    public void keyTyped(KeyEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
        // Every key release, arrows included, refilters and resizes at once without a debounce.
        updateSearchResults(this.getText());
        if (!popupWindow.isVisible()) {
                popupWindow.setVisible(true);
                this.requestFocus();
        }

        //Resize popup window
        resizePopup();
        //Reposition the combo box
        positionPopup();
    }
    
        public void mouseDragged(MouseEvent e){
        }
        
        public void mouseMoved(MouseEvent e){
                if (list != e.getSource()){
                        return;
                }
                // Get the item from the point under the cursor.
                int index = list.locationToIndex(e.getPoint());
                if (index < 0){
                        return;
                }
                ItemHolder holder = (ItemHolder)list.getModel().getElementAt(index);
                // Stores the holder's object rather than its title, matching what getSelectedValue
                // returns.
                hoverValue = (String)holder.getObject();
                list.repaint();
        }

        public void mouseClicked(MouseEvent e){
        }
        
        public void mousePressed(MouseEvent e){
        }

        public void mouseReleased(MouseEvent event) {
                if (list != event.getSource() || hoverValue == null){
                        return;
                }
                // Sets the field to the tooltip of the first holder whose object equals the hover
                // value; if none match, the text is left as is.
                for(int i = 0; i < items.size(); i++){
                        ItemHolder holder = items.get(i);
                        String value  = (String)holder.getObject();
                        if (value == null){
                                continue;
                        }
                        if (value.equals(hoverValue)){
                                setText(holder.getTooltip());
                                break;
                        }
                }
                // Call back to the listener to process the selected value.
                listener.selectItemFromSearchableComboBox(this);
                if (popupWindow.isVisible()){
                   popupWindow.setVisible(false);
                }
        }
        
        public void mouseEntered(MouseEvent event){
                if (this == event.getSource()) {
                	// Mouse has entered the combo box.  Cancel the hide timer and restart the show timer,
                	// so the list pops up only once the cursor settles over the field.
                    hideTimer.stop();
                    if (!showTimer.isRunning()) {
                       showTimer.start();
                    }
                    else {
                       showTimer.restart();
                    }
                }
                else if (list == event.getSource() || scrollBar == event.getSource()) {
                    //Cancel hide timer
                    hideTimer.stop();
                }
        }
        
        public void mouseExited(MouseEvent event){
                if (list == event.getSource()){
                        hoverValue = null;
                        list.repaint();
                        scheduleHide();
                }
                else if (this == event.getSource()){
                        // Stopping the show timer here means a brief pass over the field does not
                        // open the list.
                        showTimer.stop();
                        scheduleHide();
                }
                else if (scrollBar == event.getSource()) {
                    scheduleHide();
                }
        }

    public void actionPerformed(ActionEvent event) {
            if (searchTimer == event.getSource()){
                    searchTimer.stop();
                    updateSearchResults(this.getText());
                    if (list.getModel().getSize() > 0) {
                            popupWindow.setVisible(true);
                            resizePopup();
                            positionPopup();
                    }
                    else {
                            popupWindow.setVisible(false);
                    }
                    this.requestFocus();
            }
            else if (hideTimer == event.getSource()) {
                hideTimer.stop();
                if (popupWindow.isVisible()){
                    popupWindow.setVisible(false);
                }
           }
           else if(showTimer == event.getSource()){
                    // The list is not refreshed here; it shows the results of the last search.
                    showTimer.stop();
                    //Show the window only if it is not already visible
                    if(!popupWindow.isVisible()){
                            popupWindow.setVisible(true);
                            this.requestFocus();
                            resizePopup();
                            positionPopup();
                    }
           }
    }
}
