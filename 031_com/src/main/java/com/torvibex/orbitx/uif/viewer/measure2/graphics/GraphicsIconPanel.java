package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbit.core.render.symbol.image.ImageSymbol;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Icon part of the panel.
 */
public class GraphicsIconPanel implements GraphicsSymbolPicker.Listener,ActionListener,ItemListener,KeyListener,MouseListener {

    private GraphicsPanel graphicsPanel;
    
    // components of the graphics information panel for the icon part
    private JPanel component;
    private JComboBox libraryComboBox;
    private JLabel iconLabel;
    private JButton selectButton;
    private JTextField sizeField;
    private JTextField urlField;
    private JCheckBox pinCheckBox;
    private JCheckBox coordinateCheckBox;
    private JLabel libraryLabel;
    private JLabel symbolLabel;
    private JLabel sizeLabel;
    private JLabel urlLabel;
    private JLabel pinLabel;
    private JLabel coordinateLabel;

    /**
     * Constructor that initializing all the attributes.
     */
    public GraphicsIconPanel(GraphicsPanel graphicsPanel) {
        
        this.graphicsPanel = graphicsPanel;
        GraphicsIconPanel panel = this;

        // components
        panel.libraryComboBox = OrbitComponents.createComboBox(panel.graphicsPanel.getLibraryNames());
        // The standard library is preselected before the item listener is added, so this selection
        // does not fire itemStateChanged.
        GraphicsPanel.selectStandardLibraryName(panel.libraryComboBox);
        panel.libraryComboBox.addItemListener(panel);
        panel.iconLabel = OrbitComponents.createLabel();
        panel.iconLabel.addMouseListener(panel);
        panel.selectButton = OrbitComponents.createButton(Settings.getLanguage("core_uif.measure.panel.icon.select", "Select..."));
        panel.selectButton.addActionListener(panel);
        panel.sizeField = OrbitComponents.createTextField(4);
        panel.sizeField.addKeyListener(panel);
        panel.urlField = OrbitComponents.createTextField(14);
        panel.urlField.addKeyListener(panel);
        panel.pinCheckBox = OrbitComponents.createCheckBox();
        panel.pinCheckBox.addActionListener(panel);
        panel.coordinateCheckBox = OrbitComponents.createCheckBox();
        panel.coordinateCheckBox.addActionListener(panel);

        // labels
        panel.libraryLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.library", "Library"));
        panel.symbolLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.symbol", "Symbol"));
        panel.sizeLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.size", "Size"));
        panel.urlLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.url", "URL"));
        panel.pinLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.pin", "Pin"));
        panel.coordinateLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon.show_coord", "Coordinate"));

        // layout
        JPanel lineIconPanel = OrbitComponents.createPanel(new HorizontalLayout());
        lineIconPanel.add(panel.iconLabel, HorizontalLayout.place(0));
        lineIconPanel.add(panel.selectButton, HorizontalLayout.place(4));
        JPanel subPanel = OrbitComponents.createPanel(new TableLayout(2));
        subPanel.add(panel.libraryLabel);
        subPanel.add(panel.libraryComboBox);
        subPanel.add(panel.symbolLabel);
        subPanel.add(lineIconPanel);
        subPanel.add(panel.sizeLabel);
        subPanel.add(panel.sizeField);
        subPanel.add(panel.urlLabel);
        subPanel.add(panel.urlField);
        subPanel.add(panel.pinLabel);
        subPanel.add(panel.pinCheckBox);
        subPanel.add(panel.coordinateLabel);
        subPanel.add(panel.coordinateCheckBox);
        JPanel lineFillPanel = OrbitLookAndFeel.createSideBarPanel();
        lineFillPanel.add(subPanel);
        panel.component = OrbitComponents.createPanel(new VerticalLayout());
        panel.component.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.icon_appearance", "Icon Appearance")), VerticalLayout.place(0, true));
        panel.component.add(lineFillPanel, VerticalLayout.place(5, true));
        
        // components enabled
        enabledComponents(false);
    }

    /**
     * Get the component.
     * @return the panel.
     */
    public JPanel getComponent() {
        return component;
    }

    /**
     * Get the name attached to the selection.
     * @return the name of the selected part.
     */
    public String getName() {
        return "icon";
    }

    /**
     * Enable/disable components of the panel.
     * @param enabled true to enable the components.
     */
    public void enabledComponents(boolean enabled) {
        libraryComboBox.setEnabled(enabled);
        // The icon label and select button follow both the flag and whether the selected library
        // contains icons. All other components follow the flag alone.
        if( enabled == false ) {
            iconLabel.setEnabled(false);
            selectButton.setEnabled(false);
        }
        else {
            boolean exist = graphicsPanel.hasListWithIcons(GraphicsPanel.getSelectedLibraryName(libraryComboBox));
            iconLabel.setEnabled(exist);
            selectButton.setEnabled(exist);
        }
        sizeField.setEnabled(enabled);
        urlField.setEnabled(enabled);
        pinCheckBox.setEnabled(enabled);
        coordinateCheckBox.setEnabled(enabled);
        libraryLabel.setEnabled(enabled);
        symbolLabel.setEnabled(enabled);
        sizeLabel.setEnabled(enabled);
        urlLabel.setEnabled(enabled);
        pinLabel.setEnabled(enabled);
        coordinateLabel.setEnabled(enabled);
    }

    /**
     * Show the icon coming from the specific URL.
     * @param url url used to access the icon.
     */
    private void showIconFromUrl(String url) {
        Image image = graphicsPanel.getUrlImage(url);
        if( image != null ) {
            // The preview is always 25 by 25 pixels, whatever the size field says. An image that
            // is not square is stretched to fit.
            Image scaledImage = image.getScaledInstance(25, 25, 0);
            iconLabel.setIcon(new ImageIcon(scaledImage));
        }
        else {
            // When no image is available for the URL, the preview is cleared instead of keeping
            // the previous icon.
            iconLabel.setIcon(null);
        }
    }
    
    /**
     * Set the panel with the specific attributes.
     * @param attributes graphics attributes.
     */
    public void setComponents(GraphicAttributes attributes) {
        String url = attributes.getImageIconUrl();
        showIconFromUrl(url);
        String libraryName = graphicsPanel.getLibraryName(url);
        GraphicsPanel.selectLibraryName(libraryComboBox, libraryName);
        sizeField.setText(""+attributes.getImageIconSize());
        urlField.setText(url);
        urlField.setToolTipText(url);
        pinCheckBox.setSelected(attributes.getImageIconPin());
        coordinateCheckBox.setSelected(attributes.getShowCoordinateValue());
    }

    /**
     * Set the focus to a specific component.
     */
    public void setFocus() {
    }

    /**
     * Set the graphics attributes corresponding to this panel.
     * @param attributes graphics attributes.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        // The size field is rewritten with the text returned by setImageIconSize, so it shows what
        // the attributes hold after the change.
        sizeField.setText(attributes.setImageIconSize(sizeField.getText()));
        attributes.setImageIconUrl(urlField.getText());
        attributes.setImageIconPin(pinCheckBox.isSelected());
        attributes.setShowCoordinateValue(coordinateCheckBox.isSelected());
        boolean added = graphicsPanel.addNewUrlLink("icon",urlField.getText());
        // Re-enabling recomputes whether the selected library has icons, which a newly added link
        // may have changed.
        if( added ) {
            enabledComponents(true);
        }
    }

    /**
     * Valid the choice of the user.
     * @param event event of the action done by the user.
     */
    public void itemStateChanged(ItemEvent event) {
        // ignore deselection events
        if( event.getStateChange() == ItemEvent.DESELECTED ) {
            return;
        }
        if( libraryComboBox == event.getSource() ) {
            // set icon list of the selected library
            enabledComponents(true);
        }
    }
    
    /**
     * Set the correct graphics attributes.
     * @param event event of the action done by the user.
     */
    public void keyPressed(KeyEvent event) {
        int code = event.getKeyCode();
        // Only Enter commits a typed value. Every other key just edits the field.
        if( code != KeyEvent.VK_ENTER ) {
            return;
        }
        if( sizeField == event.getSource() ) {
            graphicsPanel.changeGraphicAttribute();
        }
        else if( urlField == event.getSource() ) {
            graphicsPanel.changeGraphicAttribute();
            // The attributes are updated first, and then the preview is refreshed. Only the URL
            // field changes the preview.
            showIconFromUrl(urlField.getText());
        }
    }
    
    /**
     * Do something when a key happens.
     * @param event description of the event.
     */
    public void keyReleased(KeyEvent event) {
    }
    
    /**
     * Do something when a key happens.
     * @param event description of the event.
     */
    public void keyTyped(KeyEvent event) {
    }

    /**
     * Handle the button and check box actions.
     * @param event event about the action done by the user.
     */
    public void actionPerformed(ActionEvent event) {
        if( event.getSource() == selectButton ) {
            ImageSymbol[] symbols = graphicsPanel.getListIcons(GraphicsPanel.getSelectedLibraryName(libraryComboBox));
            // An empty library opens no picker. The returned array must not be null.
            if( symbols.length == 0 ) {
                return;
            }
            // show the symbol picker at the button
            new GraphicsSymbolPicker(symbols,this,selectButton);
        }
        else if( event.getSource() == pinCheckBox ) {
            graphicsPanel.changeGraphicAttribute();
        }
        else if( event.getSource() == coordinateCheckBox ) {
            graphicsPanel.changeGraphicAttribute();
        }
    }

    /**
     * Use the GraphicsSymbolPicker to select the wanted icon.
     * @param symbol the selected image symbol by the user.
     */
    public void symbolSelected(ImageSymbol symbol) {
        if( symbol != null ) {
            String picName = symbol.getName();
            String url = graphicsPanel.getUrl(picName);
            // A symbol name with no URL is ignored completely, leaving the preview, fields and
            // attributes unchanged.
            if( url != null ) {
                showIconFromUrl(url);
                urlField.setText(url);
                urlField.setToolTipText(url);
                // get the size associated to the pic if existing
                int width = Numbers.getInteger(symbol.getProperty("image_width"), -1);
                int height = Numbers.getInteger(symbol.getProperty("image_height"), -1);
                // -1 marks a missing or unparsable property. The size field changes only when both
                // sides are known. For example, 32 by 48 gives size 48.
                if( (width >= 0) && (height >= 0) ) {
                    // use the largest side as icon size
                    int size = Math.max(width, height);
                    sizeField.setText(""+size);
                }
                // Applied even when no size was found, so the new URL is always stored in the
                // attributes.
                graphicsPanel.changeGraphicAttribute();
            }
        }
    }

    /**
     * Show the symbol picker when the icon is clicked.
     * @param event description of the event.
     */
    public void mouseClicked(MouseEvent event) {
        // Clicking the preview does the same as the select button. The picker is anchored at the
        // button, not at the label.
        if( event.getSource() == iconLabel && iconLabel.isEnabled() ) {
            ImageSymbol[] symbols = graphicsPanel.getListIcons(GraphicsPanel.getSelectedLibraryName(libraryComboBox));
            if( symbols.length == 0 ) {
                return;
            }
            // show the symbol picker at the button
            new GraphicsSymbolPicker(symbols,this,selectButton);
        }
    }
    
    /**
     * Do something when an event happens.
     * @param event description of the event.
     */
    public void mouseEntered(MouseEvent event) {
    }
    
    /**
     * Do something when an event happens.
     * @param event description of the event.
     */
    public void mouseExited(MouseEvent event) {
    }
    
    /**
     * Do something when an event happens.
     * @param event description of the event.
     */
    public void mousePressed(MouseEvent event) {
    }
    
    /**
     * Do something when an event happens.
     * @param event description of the event.
     */
    public void mouseReleased(MouseEvent event) {
    }
}
