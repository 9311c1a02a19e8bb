/*
 * Assembles the compare screen from a left and a right data set list, a CompareView with a toolbar
 * of view functions, and a sidebar holding the compare options. A change in either list rebuilds
 * the layers of both sides in the view. The options panel reports mode and alpha through the
 * Listener methods, which pass them on to the view and the function group. The constructor wires
 * all of this and then pushes the initial mode and layers, so the view is filled before it is
 * shown.
 */
package com.torvibex.app.ext.compare.panel;

import com.torvibex.app.ext.compare.function.ViewFunctionGroup;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.datasetlist.AbstractDataSetListListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.datasetlist.state.DataSetListState;
import com.torvibex.orbitx.uif.legenddisplay.LegendRenderer;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Components;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * The comparator panel.
 */
public class ComparePanel implements CompareOptionsPanel.Listener {

    /**
     * Labels the message printed by setListState.
     */
    private static String TAG = "ComparePanel";

    private JPanel                   sideBarPanel;

    private JPanel                   viewPanel;

    private OToolBar                 toolBar;
    
    private DataSetList              leftList;

    private DataSetList              rightList;

    private CompareOptionsPanel      compareOptionsPanel;

    private CompareView              compareView;

    private ViewFunctionGroup        viewFunctionGroup;

    private JSplitPane               splitPane;

    /**
     * Create a new comparator panel.
     * @param application The client application.
     * @throws Exception
     */
    public ComparePanel(Application application) throws Exception {

        // Both lists share this one listener, so a change in either list refreshes both sides.
        // changedItem reacts only to the item at index 0, while changedItems always refreshes.
        AbstractDataSetListListener listener = new AbstractDataSetListListener() {
            @Override
            public void changedItem(DataSetList dataSetList, int index, DataSetListItem item) {
                if ( index == 0 ) {
                    updateLeftLayers();
                    updateRightLayers();
                }
            }

            @Override
            public void changedItems(DataSetList dataSetList) {
                updateLeftLayers();
                updateRightLayers();
            }
        };

        // Taken from the application's main viewport, and CompareView copies it for each of its
        // two viewports.
        ViewDefinition viewDefinition = application.getViewManager().getViewport().getViewDefinition();

        // Both lists are built with the same flags and renderer setup, so they look and behave
        // alike.
        leftList = new DataSetList(application.getOrbitClient(),true,false);
        leftList.addListener(listener);
        leftList.setItemRenderer(new LegendRenderer(application.getOrbitClient(), false, true));

        rightList = new DataSetList(application.getOrbitClient(),true,false);
        rightList.addListener(listener);
        rightList.setItemRenderer(new LegendRenderer(application.getOrbitClient(), false, true));

        compareView  = new CompareView(application.getOrbitClient(),viewDefinition);

        compareOptionsPanel = new CompareOptionsPanel(leftList);

        toolBar = OrbitComponents.createToolBar();
        // The function group acts on compareView and the left list, and modeSelected keeps it
        // informed of later mode changes.
        viewFunctionGroup = new ViewFunctionGroup(compareView,leftList);
        viewFunctionGroup.addToContainer(toolBar);

        sideBarPanel = OrbitComponents.createPanel(new VerticalLayout(0,0.0f));
        JPanel optionsPanel = compareOptionsPanel.getOptionsPanel();
        JPanel optionsTitledPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings.getLanguage(
                "ext.compare.mode.title","Compare Options"),optionsPanel);
        sideBarPanel.add(optionsTitledPanel,VerticalLayout.place(2,true));

        viewPanel = OrbitComponents.createPanel(new BorderLayout());
        JPanel viewport  = OrbitComponents.createPanel(new BorderLayout());
        viewport.add(toolBar,BorderLayout.NORTH);
        viewport.add(compareView,BorderLayout.CENTER);
        // Only the left list sits beside the viewport, and the right list's component is handed
        // out through getDataSetListRight.
        splitPane = OrbitComponents.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, false,leftList.getComponent(),viewport);
        Components.adjustToPlatform(splitPane);
        // The list side starts at about 15% of the width. A resize weight of 0.0 gives all extra
        // space to the viewport side.
        splitPane.setDividerLocation(0.150000005960464477539f);
        splitPane.setResizeWeight(0.0);
        splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        viewPanel.add(splitPane,BorderLayout.CENTER);

        viewPanel.setBorder(new RoundLineBorder(10f,
                OrbitColor.GRAY_7,
                OrbitColor.GRAY_2,
                new Insets(0,0,0,0),
                new Insets(5,5,5,5)));

        // Must come after compareView, viewFunctionGroup and splitPane exist, because addListener
        // calls modeSelected at once with the current mode, which starts as overlay.
        compareOptionsPanel.addListener(this);

        // Pushes the lists' current layers into the view, since the list listener fires only on
        // later changes. This also needs splitPane, which updateLeftLayers resets.
        updateLeftLayers();
        updateRightLayers();
    }

    /**
     * Get the side bar panel for this comparator.
     * @return The side bar panel.
     */
    public JPanel getSideBarPanel() {
        return sideBarPanel;
    }

    /**
     * Get the view panel for this comparator.
     * @return The view panel.
     */
    public JPanel getViewPanel() {
        return viewPanel;
    }

    /**
     * Get the component of the right data set list.
     * @return The right data set list component.
     */
    public JComponent getDataSetListRight() {
        // The right list is not placed in either panel built here, so a caller must add this
        // component for the right side to be seen.
        return rightList.getComponent();
    }

    /**
     * Show an area in the compare views.
     *
     * @param viewDefinition The view whose area is shown.
     */
    public void showArea(ViewDefinition viewDefinition) {
        // The view sets both viewports to a copy of the given view, and each keeps its own size
        // once that size has a positive width and height.
        compareView.showArea(viewDefinition);
    }

    /**
     * Update the left layers.
     */
    protected void updateLeftLayers() {
        // The split pane is laid out again from preferred sizes because its left side is the left
        // list, whose content has just changed.
        compareView.setLeftLayers(leftList.getLayerList());
        splitPane.resetToPreferredSizes();
    }

    /**
     * Update the right layers.
     */
    protected void updateRightLayers() {
        compareView.setRightLayers(rightList.getLayerList());
    }

    @Override
    public void modeSelected(int mode) {
        // The view switches its displayed component only when the mode differs from its current
        // one, while the function group is told on every call.
        compareView.setMode(mode);
        viewFunctionGroup.modeSelected(mode);
    }

    @Override
    public void alphaUpdated(float newAlpha) {
        compareView.setAlpha(newAlpha);
    }

    /**
     * Set the data set list state.
     * @param state The data set list state.
     */
    public void setListState(DataSetListState state) {
        // The same state is applied to both lists so that the two sides start alike.
        state.apply(leftList);
        state.apply(rightList);

        Message.print(TAG, "State applied.");
    }
}
