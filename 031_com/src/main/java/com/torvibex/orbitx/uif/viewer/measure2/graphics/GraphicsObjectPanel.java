package com.torvibex.orbitx.uif.viewer.measure2.graphics;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxPanel;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor for 3D objects: the 3D model placed in the box, shown with its thumbnail.
 */
public class GraphicsObjectPanel implements ItemListener {

    private GraphicsPanel graphicsPanel;
    private JPanel container;

    private JComboBox<Measure3DModel> modelCombo;
    private JLabel thumbnailLabel;
    private JLabel modelLabel;

    public GraphicsObjectPanel(GraphicsPanel graphicsPanel) {
        this.graphicsPanel = graphicsPanel;

        DefaultComboBoxModel<Measure3DModel> models = new DefaultComboBoxModel<Measure3DModel>();
        for (Measure3DModel model : graphicsPanel.get3DModels()) {
            models.addElement(model);
        }
        modelCombo = OrbitComponents.createComboBox(models);
        modelCombo.addItemListener(this);
        thumbnailLabel = OrbitComponents.createLabel();
        modelLabel = OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.object.model", "Model"));

        JPanel table = OrbitComponents.createPanel(new TableLayout(2));
        table.add(modelLabel);
        table.add(modelCombo);
        table.add(OrbitComponents.createLabel(""));
        table.add(thumbnailLabel);

        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(table);
        container = OrbitComponents.createPanel(new VerticalLayout());
        container.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.object_appearance", "3D Object")),
                VerticalLayout.place(0, true));
        container.add(sideBar, VerticalLayout.place(5, true));
        enabledComponents(false);
    }

    /**
     * The size editor of the box of the object, under its heading.
     * @param dragBoxPanel the drag box panel of the measure function
     * @return the component
     */
    public static JComponent getSizeComponent(DragBoxPanel dragBoxPanel) {
        JPanel sideBar = OrbitLookAndFeel.createSideBarPanel();
        sideBar.add(dragBoxPanel.getComponent(), VerticalLayout.place(0, true));
        JPanel panel = OrbitComponents.createPanel(new VerticalLayout());
        panel.add(OrbitComponents.createLabel(Settings.getLanguage("core_uif.measure.panel.object_size", "Size")),
                VerticalLayout.place(0, true));
        panel.add(sideBar, VerticalLayout.place(5, true));
        return panel;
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
        return "object";
    }

    /**
     * Enabled or not the components of the graphics panel.
     * @param enabled the components
     */
    public void enabledComponents(boolean enabled) {
        modelCombo.setEnabled(enabled && modelCombo.getItemCount() > 0);
        modelLabel.setEnabled(enabled);
        thumbnailLabel.setEnabled(enabled);
    }

    /**
     * Updates all the components.
     */
    public void setComponents(GraphicAttributes attributes) {
        String id = attributes.getModelResourceId();
        for (int i = 0; i < modelCombo.getItemCount(); i++) {
            if (modelCombo.getItemAt(i).getId().equals(id)) {
                modelCombo.setSelectedIndex(i);
                break;
            }
        }
        showThumbnail();
    }

    /**
     * Sets the focus for the first component in the panel.
     */
    public void setFocus() {
        if (modelCombo.isShowing()) {
            modelCombo.requestFocus();
        }
    }

    /**
     * Graphic attribute changed into the components.
     */
    public void graphicAttributeChanged(GraphicAttributes attributes) {
        Measure3DModel model = (Measure3DModel) modelCombo.getSelectedItem();
        attributes.setModelResourceId(model == null ? null : model.getId(), graphicsPanel.getMeasureModelManager());
    }

    @Override
    public void itemStateChanged(ItemEvent event) {
        if (event.getStateChange() == ItemEvent.SELECTED) {
            showThumbnail();
            graphicsPanel.changeGraphicAttribute();
        }
    }

    private void showThumbnail() {
        Measure3DModel model = (Measure3DModel) modelCombo.getSelectedItem();
        Image image = model == null ? null : graphicsPanel.getMeasureModelManager().get3DModelThumbnail(model.getThumbnail());
        thumbnailLabel.setIcon(image == null ? null : new ImageIcon(image.getScaledInstance(64, 64, Image.SCALE_SMOOTH)));
    }
}
