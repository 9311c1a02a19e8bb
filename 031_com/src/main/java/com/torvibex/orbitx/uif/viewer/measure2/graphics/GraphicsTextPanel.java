package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OColorButton;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor for the text appearance: the text itself (for text annotations), its size, boldness and
 * color. The text commits on Enter; the other widgets commit at once.
 */
public class GraphicsTextPanel implements OColorButton.EditListener, ActionListener, ItemListener {

    /* Annotation mode of texts, the only one whose text is edited here. */
    private static final int TEXT_MODE = 9;

    private GraphicsPanel graphicsPanel;
    private JPanel container;

    private JTextField textField;
    private JComboBox textSizeCombo;
    private JCheckBox boldCheckBox;
    private OColorButton colorButton;
    private JLabel textLabel;
    private JLabel sizeLabel;
    private JLabel boldLabel;
    private JLabel colorLabel;

    public GraphicsTextPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        textField = OrbitComponents.createTextField(14);
        textField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                    GraphicsTextPanel.this.graphicsPanel.changeGraphicAttribute();
                }
            }
        });
        textSizeCombo = OrbitComponents.createComboBox(GraphicsPanel.getTextSizeModel());
        textSizeCombo.addItemListener(this);
        boldCheckBox = OrbitComponents.createCheckBox();
        boldCheckBox.addActionListener(this);
        colorButton = new OColorButton(this, GraphicAttributes.TEXT_COLOR_DEFAULT);

        textLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.text.text", "Text"));
        sizeLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.text.text_size", "Size"));
        boldLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.text.bold", "Bold"));
        colorLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.text.color", "Color"));

        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(textLabel);
        table.add(textField);
        table.add(sizeLabel);
        table.add(textSizeCombo);
        table.add(boldLabel);
        table.add(boldCheckBox);
        table.add(colorLabel);
        table.add(colorButton.getComponent());

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table);
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.text_appearance", "Text Appearance")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        enabledComponents(false);
    }

    /**
     * Returns the graphics panel for this option.
     * @return graphics panel
     */
    public JPanel getComponent() {
        return container;
    }

    /**
     * Returns the name of this panel.
     * @return name of this panel
     */
    public String getName() {
        return "text";
    }

    /**
     * Shows the text field only for text annotations; the style widgets are always shown.
     * @param type annotation mode
     */
    public void visibleComponents(int type) {
        boolean text = (type == TEXT_MODE);
        textLabel.setVisible(text);
        textField.setVisible(text);
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        textField.setEnabled(enabled);
        textSizeCombo.setEnabled(enabled);
        boldCheckBox.setEnabled(enabled);
        colorButton.enabled(enabled);
        textLabel.setEnabled(enabled);
        sizeLabel.setEnabled(enabled);
        boldLabel.setEnabled(enabled);
        colorLabel.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        textField.setText(attributes.getTextText());
        textSizeCombo.setSelectedItem(attributes.getTextSizeText() + "");
        boldCheckBox.setSelected((attributes.getTextStyleText() & Font.BOLD) != 0);
        colorButton.setColor(attributes.getTextColorText());
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        if (textField.isShowing()) {
            textField.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        attributes.setTextText(textField.getText());
        attributes.setTextSizeText(Integer.parseInt("" + textSizeCombo.getSelectedItem()));
        attributes.setTextStyleText(boldCheckBox.isSelected() ? Font.BOLD : Font.PLAIN);
        attributes.setTextColorText(colorButton.getColor());
    }

    @Override
    public void colorChanged(OColorButton button, Color color) {
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        graphicsPanel.changeGraphicAttribute();
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            graphicsPanel.changeGraphicAttribute();
        }
    }
}
