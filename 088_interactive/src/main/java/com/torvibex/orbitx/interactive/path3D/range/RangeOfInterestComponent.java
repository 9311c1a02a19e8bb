/*
 * Builds a Swing panel where the user picks a range-of-interest method and a reference mode, plus
 * three view-setting checkboxes, all driven by the flags of a RangeOfInterestObject. Method items
 * carry integer codes 0 to 4, and the reference items come from createReferenceOptions. Selecting
 * a method rebuilds the reference list and swaps in the matching caller-supplied reference panel,
 * either inside a sidebar or straight into the main panel when only the reference panel is used.
 * Changes are reported to the IRangeOfInterest listener, which also decides whether reference
 * panels are shown and whether the reference combo may be enabled. The suppressEvents flag keeps
 * programmatic method selection from echoing back as methodOptionChanged callbacks.
 */
package com.torvibex.orbitx.interactive.path3D.range;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Acts as the item listener for both combo boxes and as the action listener passed to the three
 * checkbox factories, telling event sources apart by identity.
 */
public class RangeOfInterestComponent implements ActionListener, ItemListener {
    private RangeOfInterestObject rangeOfInterest;
    /**
     * May be null, and every callback site checks for that, so the component also works without a
     * listener.
     */
    private IRangeOfInterest rangeListener;
    private JPanel mainPanel;
    private JPanel sideBarPanel;
    private JLabel methodLabel;
    private JLabel referenceLabel;
    private JComboBox methodComboBox;
    private JLabel noOptionsLabel;
    private JComboBox referenceComboBox;
    /**
     * Holds the optional reference label and the reference combo, and is placed at the top of
     * referenceContainerPanel whenever reference panels are displayed.
     */
    private JPanel referenceTopPanel;
    private JPanel methodPanel;
    private JPanel pathReferencePanel;
    private JPanel seedPointsReferencePanel;
    private JPanel areaReferencePanel;
    private JPanel multipleAreasReferencePanel;
    private JPanel multiplePathsReferencePanel;
    /**
     * Emptied and refilled on each updateReferencePanels call; it sits in the sidebar when one
     * exists, otherwise directly in mainPanel.
     */
    private JPanel referenceContainerPanel;
    private JCheckBox pathsCheckBox;
    private JCheckBox seedPointsCheckBox;
    private JCheckBox areasCheckBox;
    private JPanel viewSettingPanel;
    /**
     * Set only for the duration of selectMethodOption, so item events fired by its
     * setSelectedIndex call are dropped in itemStateChanged.
     */
    private boolean suppressEvents;

    /**
     * Creates a new RangeOfInterestComponent object.
     * @param rangeOfInterest Range of Interest object (container of options)
     * @param rangeListener IRangeOfInterest listener
     */
    public RangeOfInterestComponent(RangeOfInterestObject rangeOfInterest,
            IRangeOfInterest rangeListener) {
        this.rangeOfInterest = rangeOfInterest;
        this.rangeListener = rangeListener;
        methodLabel = OrbitComponents.createLabel(OrbitNaming.getTextMethod() +
                " : ");
        referenceLabel = OrbitComponents.createLabel(OrbitNaming.getTextReference() +
                " : ");

        // The combo always receives every option, but it is only shown when there are at least
        // two; a DefaultComboBoxModel built from a non-empty array preselects the first item, so
        // getMethodOption then reports that item's code.
        List methodOptions = rangeOfInterest.getMethodOptions();
        methodComboBox = OrbitComponents.createComboBox(methodOptions.toArray());
        methodComboBox.addItemListener(this);
        noOptionsLabel = OrbitComponents.createLabel("<No Options>");
        methodPanel = OrbitComponents.createPanel(new HorizontalLayout());
        methodPanel.add(methodLabel, HorizontalLayout.place(0));
        // With exactly one option, updateReferenceOptions later replaces the label text with that
        // option's title; with none, the label keeps "<No Options>" and getMethodOption returns
        // -1.
        if (methodOptions.size() <= 1) {
            methodPanel.add(noOptionsLabel, HorizontalLayout.place(0));
        } else {
            methodPanel.add(methodComboBox, HorizontalLayout.place(0));
        }
        // Created empty, because its model is installed by updateReferenceOptions near the end of
        // the constructor.
        referenceComboBox = getReferenceComboBox(this, false, false, false);
        referenceTopPanel = OrbitComponents.createPanel(new HorizontalLayout());

        if (!rangeOfInterest.isOptionUseOnlyReferencePanel()) {
            referenceTopPanel.add(referenceLabel, HorizontalLayout.place(0));
        }

        referenceTopPanel.add(referenceComboBox, HorizontalLayout.place(0));
        referenceContainerPanel = OrbitComponents.createPanel(new BorderLayout());

        // Main Panel
        sideBarPanel = null;

        // In reference-only mode there is no sidebar, so methodPanel is never displayed and
        // mainPanel holds only the reference container.
        if (!rangeOfInterest.isOptionUseOnlyReferencePanel()) {
            sideBarPanel = OrbitLookAndFeel.createSideBarPanel();
        }

        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.500f));

        if (sideBarPanel != null) {
            mainPanel.add(ManageProjectUtils.getPanelRangeOfInterest(sideBarPanel),
                VerticalLayout.place(0, true));
        } else {
            mainPanel.add(referenceContainerPanel, VerticalLayout.place(0, true));
        }

        pathsCheckBox = ManageProjectUtils.getCheckBoxPaths(this);
        seedPointsCheckBox = ManageProjectUtils.getCheckBoxSeedPoints(this);
        areasCheckBox = ManageProjectUtils.getCheckBoxAreas(this);

        viewSettingPanel = OrbitComponents.createPanel(new VerticalLayout());

        if (rangeOfInterest.isOptionPathAvailable() ||
                rangeOfInterest.isOptionMultiplePathsAvailable()) {
            viewSettingPanel.add(pathsCheckBox,
                VerticalLayout.place(0, true, true));
        }

        if (rangeOfInterest.isOptionSeedPointsAvailable()) {
            viewSettingPanel.add(seedPointsCheckBox,
                VerticalLayout.place(2, true, true));
        }

        if (rangeOfInterest.isOptionAreaAvailable() ||
                rangeOfInterest.isOptionMultipleAreasAvailable()) {
            viewSettingPanel.add(areasCheckBox,
                VerticalLayout.place(2, true, true));
        }

        // This also calls referenceOptionChanged on the listener during construction.
        // updateReferencePanels is not run here, so the sidebar and container stay empty until
        // refreshReferencePanels or a method change.
        updateReferenceOptions();
        selectViewSettingCheckBoxes();
    }

    /**
     * Gets the main panel with all the components
     * @return Main panel
     */
    public JPanel getComponent() {
        return mainPanel;
    }

    public JPanel getPanelViewSettingCheckBoxes() {
        return viewSettingPanel;
    }

    /**
     * With populate false the combo is left empty for the caller to fill. The preferred width is
     * fixed at 160 so the combo does not resize with its item texts.
     */
    public static JComboBox getReferenceComboBox(ItemListener listener,
        boolean populate, boolean path, boolean area) {
        JComboBox comboBox = OrbitComponents.createComboBox();
        Components.setPreferredWidth(comboBox, 160);

        if (populate) {
            comboBox.setModel(new DefaultComboBoxModel(
                    createReferenceOptions(path, area).toArray()));
        }

        comboBox.addItemListener(listener);

        return comboBox;
    }

    public void refreshReferencePanels() {
        updateReferencePanels();
    }

    /**
     * Rebuilds the panels from scratch each time, because removeAll drops whatever the previous
     * method showed; revalidate and repaint are then needed for Swing to lay out and draw the new
     * children.
     */
    private void updateReferencePanels() {
        if (sideBarPanel != null) {
            sideBarPanel.removeAll();
            sideBarPanel.add(methodPanel, VerticalLayout.place(0, true));
        }

        referenceContainerPanel.removeAll();

        // Without a listener, or when it refuses, the container stays empty and the sidebar shows
        // only methodPanel.
        if ((rangeListener != null) && rangeListener.canDisplayReferencePanels()) {
            referenceContainerPanel.add(referenceTopPanel, BorderLayout.NORTH);

            int methodOption = getMethodOption();

            // Codes map to panels as 0 path, 1 seed points, 2 area, 3 multiple areas, 4 multiple
            // paths. If the matching panel was never set, only the top panel is shown, and the add
            // without a constraint puts the panel in BorderLayout's center.
            if ((methodOption == 0) &&
                    (pathReferencePanel != null)) {
                referenceContainerPanel.add(pathReferencePanel);
            } else if ((methodOption == 1) &&
                    (seedPointsReferencePanel != null)) {
                referenceContainerPanel.add(seedPointsReferencePanel);
            } else if ((methodOption == 2) &&
                    (areaReferencePanel != null)) {
                referenceContainerPanel.add(areaReferencePanel);
            } else if ((methodOption == 3) &&
                    (multipleAreasReferencePanel != null)) {
                referenceContainerPanel.add(multipleAreasReferencePanel);
            } else if ((methodOption == 4) &&
                    (multiplePathsReferencePanel != null)) {
                referenceContainerPanel.add(multiplePathsReferencePanel);
            }

            if (sideBarPanel != null) {
                sideBarPanel.add(referenceContainerPanel,
                    VerticalLayout.place(5, true));
            }
        }

        referenceContainerPanel.revalidate();
        referenceContainerPanel.repaint();

        if (sideBarPanel != null) {
            sideBarPanel.revalidate();
            sideBarPanel.repaint();
        }
    }

    /**
     * Enables or disables all the components.
     * @param state boolean True to enable, false to disable
     */
    public void enabledComponents(boolean state) {
        if (!state) {
            methodLabel.setEnabled(false);
            methodComboBox.setEnabled(false);
            noOptionsLabel.setEnabled(false);
            referenceLabel.setEnabled(false);
            referenceComboBox.setEnabled(false);
        } else {
            methodLabel.setEnabled(true);
            methodComboBox.setEnabled(true);
            noOptionsLabel.setEnabled(true);
            referenceLabel.setEnabled(true);

            // Enabling never overrides the listener's request, so the reference combo can stay
            // disabled while everything else is enabled.
            if ((rangeListener != null) && rangeListener.disableReferenceComboBox()) {
                referenceComboBox.setEnabled(false);
            } else {
                referenceComboBox.setEnabled(true);
            }
        }
    }

    public void disabledViewSettingCheckBoxes() {
        pathsCheckBox.setEnabled(false);
        seedPointsCheckBox.setEnabled(false);
        areasCheckBox.setEnabled(false);
    }

    public void enabledViewSettingCheckBoxes(boolean paths,
        boolean seedPoints, boolean areas, boolean multipleAreas,
        boolean multiplePaths) {
        // One checkbox covers both the single and multiple variants, so for example multiplePaths
        // alone still enables the paths box.
        pathsCheckBox.setEnabled(paths || multiplePaths);
        seedPointsCheckBox.setEnabled(seedPoints);
        areasCheckBox.setEnabled(areas || multipleAreas);
    }

    /**
     * setSelected does not fire an ActionEvent, so this does not reach viewSettingChanged.
     */
    public void selectViewSettingCheckBoxes() {
        pathsCheckBox.setSelected(true);
        seedPointsCheckBox.setSelected(true);
        areasCheckBox.setSelected(true);
    }

    /**
     * Resets the reference selection to the code-0 item ("Draw on Map"), which exists only for
     * path or area methods; otherwise no item matches and the selection is left unchanged. The
     * selection change fires item events that are not suppressed here, so the listener receives
     * referenceOptionChanged.
     */
    public void setReferenceOption() {
        int referenceOption = getReferenceOption();

        if (referenceOption == 0) {
            return;
        }

        DefaultComboBoxModel model = (DefaultComboBoxModel) referenceComboBox.getModel();
        ItemHolder rec;

        for (int k = 0; k < model.getSize(); k++) {
            rec = (ItemHolder) model.getElementAt(k);

            int value = ((Integer) rec.getObject()).intValue();

            if (value == 0) {
                referenceComboBox.setSelectedIndex(k);

                return;
            }
        }
    }

    /**
     * Codes are fixed regardless of position. Example: path true gives 0,1,2,3 with singular
     * wording, area alone gives 0,1,2, and neither gives only 1 and 2 with plural wording.
     */
    private static List<ItemHolder> createReferenceOptions(boolean path,
        boolean area) {
        List<ItemHolder> list = new ArrayList<ItemHolder>();

        if (path || area) {
            list.add(new ItemHolder(Integer.valueOf(0),
                    "Draw on Map"));
        }

        if (path || area) {
            list.add(new ItemHolder(Integer.valueOf(1),
                    "Add selected object"));
        } else {
            list.add(new ItemHolder(Integer.valueOf(1),
                    "Add selected objects"));
        }

        if (path || area) {
            list.add(new ItemHolder(Integer.valueOf(2),
                    "Add object active dataset"));
        } else {
            list.add(new ItemHolder(Integer.valueOf(2),
                    "Add objects active dataset"));
        }

        if (path) {
            list.add(new ItemHolder(Integer.valueOf(3),
                    "Select trajectory segment"));
        }

        return list;
    }

    /**
     * Only optionPath and optionArea feed the list, so seed points, multiple areas and multiple
     * paths all get the plural two-item list. Replacing the model resets the reference selection
     * to its first item, hence the notification at the end.
     */
    private void updateReferenceOptions() {
        if (methodComboBox.getModel().getSize() == 1) {
            ItemHolder holder = (ItemHolder) methodComboBox.getItemAt(0);
            noOptionsLabel.setText(holder.getTitle());
        }

        DefaultComboBoxModel model = new DefaultComboBoxModel(createReferenceOptions(optionPath(),
                    optionArea()).toArray());

        referenceComboBox.setModel(model);

        if (rangeListener != null) {
            rangeListener.referenceOptionChanged();
        }
    }

    /**
     * Returns the code stored in the selected ItemHolder, not the combo index, because
     * getMethodOptions orders items Path, Multiple Paths, Area, Multiple Areas, Seed Points.
     */
    public int getMethodOption() {
        ItemHolder item = (ItemHolder) methodComboBox.getSelectedItem();

        if (item == null) {
            return -1;
        }

        int method = ((Integer) item.getObject()).intValue();

        return method;
    }

    public void setMethodOption(int option) {
        selectMethodOption(option);
    }

    /**
     * Searches by code because the index differs. With all five options available, code 1 (seed
     * points) sits at index 4 and code 4 at index 1. If no item carries the code, nothing changes.
     * referenceOptionChanged is still sent through updateReferenceOptions, because the flag only
     * affects itemStateChanged.
     */
    private void selectMethodOption(int index) {
        suppressEvents = true;

        DefaultComboBoxModel model = (DefaultComboBoxModel) methodComboBox.getModel();
        ItemHolder rec;

        for (int k = 0; k < model.getSize(); k++) {
            rec = (ItemHolder) model.getElementAt(k);

            int value = ((Integer) rec.getObject()).intValue();

            if (value == index) {
                methodComboBox.setSelectedIndex(k);
                updateReferenceOptions();
                updateReferencePanels();

                break;
            }
        }

        suppressEvents = false;
    }

    public void setOptionPath() {
        selectMethodOption(0);
    }

    public void setOptionSeedPoints() {
        selectMethodOption(1);
    }

    public void setOptionArea() {
        selectMethodOption(2);
    }

    public void setOptionMultipleAreas() {
        selectMethodOption(3);
    }

    public void setOptionMultiplePaths() {
        selectMethodOption(4);
    }

    /**
     * This and the following predicates all return false when no method is selected, since
     * getMethodOption then returns -1.
     */
    public boolean optionPath() {
        if (getMethodOption() == 0) {
            return true;
        }

        return false;
    }

    public boolean optionSeedPoints() {
        if (getMethodOption() == 1) {
            return true;
        }

        return false;
    }

    public boolean optionArea() {
        if (getMethodOption() == 2) {
            return true;
        }

        return false;
    }

    public boolean optionMultipleAreas() {
        if (getMethodOption() == 3) {
            return true;
        }

        return false;
    }

    public boolean optionMultiplePaths() {
        if (getMethodOption() == 4) {
            return true;
        }

        return false;
    }

    /**
     * Same lookup as getMethodOption; the values are the reference codes from
     * createReferenceOptions.
     */
    public int getReferenceOption() {
        ItemHolder item = (ItemHolder) referenceComboBox.getSelectedItem();

        if (item == null) {
            return -1;
        }

        int method = ((Integer) item.getObject()).intValue();

        return method;
    }

    /**
     * These setters only store the panel, which appears once updateReferencePanels next runs and
     * the matching method is selected.
     */
    public void setReferencePanelPath(JPanel panel) {
        pathReferencePanel = panel;
    }

    public void setReferencePanelSeedPoints(JPanel panel) {
        seedPointsReferencePanel = panel;
    }

    public void setReferencePanelArea(JPanel panel) {
        areaReferencePanel = panel;
    }

    public void setReferencePanelMultipleAreas(JPanel panel) {
        multipleAreasReferencePanel = panel;
    }

    public void setReferencePanelMultiplePaths(JPanel panel) {
        multiplePathsReferencePanel = panel;
    }

    public boolean showPaths() {
        return pathsCheckBox.isSelected();
    }

    public boolean showSeedPoints() {
        return seedPointsCheckBox.isSelected();
    }

    public boolean showAreas() {
        return areasCheckBox.isSelected();
    }

    /**
     * Item state changed event
     * @param event ItemEvent to be handled
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
        if (suppressEvents) {
            return;
        }

        // A selection change fires DESELECTED for the old item and SELECTED for the new one;
        // reacting only to SELECTED keeps each change to a single round of callbacks.
        if (event.getStateChange() == ItemEvent.DESELECTED) {
            return;
        }

        // The listener hears methodOptionChanged before the reference list is rebuilt, and that
        // rebuild then also sends referenceOptionChanged.
        if (methodComboBox == event.getSource()) {
            if (rangeListener != null) {
                rangeListener.methodOptionChanged();
            }

            updateReferenceOptions();
            updateReferencePanels();

            return;
        }

        if (referenceComboBox == event.getSource()) {
            if (rangeListener != null) {
                rangeListener.referenceOptionChanged();
            }

            return;
        }
    }

    /**
     * Action performed event
     * @param event ActionEvent to be handled
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // All three checkboxes lead to the same viewSettingChanged call; their individual states
        // can be read through showPaths, showSeedPoints and showAreas.
        if (event.getSource() == pathsCheckBox) {
            if (rangeListener != null) {
                rangeListener.viewSettingChanged();
            }
        } else if (event.getSource() == seedPointsCheckBox) {
            if (rangeListener != null) {
                rangeListener.viewSettingChanged();
            }
        } else if (event.getSource() == areasCheckBox) {
            if (rangeListener != null) {
                rangeListener.viewSettingChanged();
            }
        }

        return;
    }
}
