/*
 * Builds one slice-view tab: a combo box of slice options with Start, Clear and Export buttons,
 * plus slots filled by at most one SliceViewer at a time. Choosing an option, or pressing Start,
 * runs that option's ToolAction. The action closes any current slice viewer and keeps its state
 * properties. It then creates a new viewer of the matching type, starts its point-placing mode and
 * tells the viewing manager. After each change, updateEnabledStates and then refreshPanels
 * recompute the buttons and panels from two things: whether the 3D viewer has a view CRS, and
 * whether a slice viewer exists. Listeners registered through setInterfaceSliceView receive clip
 * heights and changed components.
 */
package com.torvibex.orbitx.uif.viewer.clip;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.slice.SliceViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Create a Slice View from 3D View by choosing the slice Type
 */
public final class SliceView implements ViewportFunctionManager.FunctionListener, ToolAction.Listener, ActionListener {
 // The desktop holding the 3D viewer and the managers.
    private UIFDesktop desktop;
    private String tabName;
    
    private JPanel component;
    private JPanel clipPanel;
    private JPanel northPanel;
    private JPanel centerPanel;
    private JPanel noParentPanel;
    private ToolAction startAction;
    private ToolAction clearAction;
    private ToolAction exportAction;
    private ToolAction horizontalAction;
    private ToolAction verticalAction;
    private ToolAction otherAction;
    private ToolAction hoverAction;
    private ToolAction perpendicularAction;
    private ToolAction horizontal3ClicksAction;
    /**
     * Every entry is an ItemHolder; the first one wraps a null action and stands for "no option
     * chosen".
     */
    private JComboBox optionComboBox;
    /**
     * Null whenever no slice exists; updateEnabledStates, refreshPanels and every forwarding
     * method test it before use.
     */
    private SliceViewer currentSliceViewer;
    /**
     * Captured from the viewer being closed and handed to the next one created, so settings carry
     * over from one slice to the next; null until the first close.
     */
    private Properties stateProperties;
    /**
     * Listeners informed of the changes of this slice view.
     */
    private ArrayList<ISliceView> sliceViewListeners;

    /**
     * Create an instance.
     * @param desktop The desktop holding the 3D viewer.
     * @param tabName The name of the tab of this slice view.
     */
    public SliceView(final UIFDesktop desktop,final String tabName) {
        this.desktop = desktop;
        this.tabName = tabName;
        sliceViewListeners = new ArrayList<ISliceView>();
        // Each action is created with this object as its listener, and actionPerformed(ToolAction)
        // tells them apart by identity.
        startAction = ToolAction.create("", "torvibex.tools.clip.start", "Start", null, SliceView.this);
        clearAction = ToolAction.create("", "torvibex.tools.clip.clear", "Clear", null, SliceView.this);
        exportAction = ToolAction.create("", "torvibex.tools.clip.export", "Export", null, SliceView.this);
        horizontalAction = ToolAction.create("", "torvibex.tools.clip.slice_horizontal", "Horizontal", null,
                SliceView.this);
        verticalAction = ToolAction.create("", "torvibex.tools.clip.slice_vertical", "Vertical", null,
                SliceView.this);
        otherAction = ToolAction.create("", "torvibex.tools.clip.slice_other", "Other", null, SliceView.this);
        hoverAction = ToolAction.create("", "torvibex.tools.clip.slice_hover", "Hover", null, SliceView.this);
        perpendicularAction = ToolAction.create("", "torvibex.tools.clip.slice_perpendicular", "Perpendicular", null,
                SliceView.this);
        horizontal3ClicksAction = ToolAction.create("", "torvibex.tools.clip.slice_horizontal_3clicks",
                "Horizontal 3 clicks", null, SliceView.this);
        
        // Initialize all primary variables.
     clipPanel = OrbitComponents.createPanel(new BorderLayout());
     clipPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
     northPanel = OrbitComponents.createPanel(new BorderLayout());
     northPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
     
     DefaultComboBoxModel model = new DefaultComboBoxModel();
     // hasSelectedOption and doSelectedOption treat this null-action placeholder as no choice;
     // selecting it again resets the slice view.
     model.addElement(new ItemHolder(null, Settings.getLanguage(
                "uif.slice.viewer.option.choose",
                "Choose slice option")));
     model.addElement(new ItemHolder(verticalAction, Settings.getLanguage(
                "uif.slice.viewer.option.vertical_2clicks",
                "Vertical slice by 2 coordinates")));
     model.addElement(new ItemHolder(perpendicularAction, Settings.getLanguage(
                "uif.slice.viewer.option.perpendicular_3clicks",
                "Vertical slice perpendicular to reference")));
     model.addElement(new ItemHolder(horizontalAction, Settings.getLanguage(
                "uif.slice.viewer.option.horizontal_1click",
                "Horizontal slice by 1 coordinate")));
     model.addElement(new ItemHolder(horizontal3ClicksAction, Settings.getLanguage(
                "uif.slice.viewer.option.horizontal_3clicks",
                "Horizontal slice by 3 coordinates")));
     model.addElement(new ItemHolder(hoverAction, Settings.getLanguage(
                "uif.slice.viewer.option.free_1click",
                "Free slice with 1 coordinate")));
     model.addElement(new ItemHolder(otherAction, Settings.getLanguage(
                "uif.slice.viewer.option.free_3clicks",
                "Free slice with 3 coordinates")));
     optionComboBox = OrbitComponents.createComboBox(model);
     // Selecting an entry runs it at once through actionPerformed(ActionEvent), not only when
     // Start is pressed.
     optionComboBox.addActionListener(SliceView.this);
     
     JLabel lab = OrbitComponents.createLabel(Settings.getLanguage(
                "uif.slice.viewer.label.no_parent",
                "Initialize Map 3D View to use slice view."));
     lab.setBorder(new EmptyBorder(20, 0, 0, 0));
     
     // Shown in the center only while there is no slice viewer and the 3D viewer has no view CRS.
     noParentPanel = OrbitComponents.createPanel(new FlowLayout());
     noParentPanel.add(lab);
     

     JPanel comboOptionPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.0F));
     comboOptionPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
     comboOptionPanel.add(optionComboBox,HorizontalLayout.place(0));
     comboOptionPanel.add(startAction.createButton(),HorizontalLayout.place(5));
     comboOptionPanel.add(clearAction.createButton(),HorizontalLayout.place(2));
     comboOptionPanel.add(exportAction.createButton(),HorizontalLayout.place(2));
     
     //northPanel
     JPanel parentNorthPanel = OrbitComponents.createPanel(new BorderLayout());
     // The combo box and buttons sit on the west; refreshPanels fills the center and east slots
     // with the slice viewer's north and clip panels.
     parentNorthPanel.add(comboOptionPanel,BorderLayout.WEST);
     parentNorthPanel.add(northPanel,BorderLayout.CENTER);
     parentNorthPanel.add(clipPanel,BorderLayout.EAST);
     
     centerPanel = OrbitComponents.createPanel(new BorderLayout());
     component = OrbitComponents.createPanel(new BorderLayout());
     component.add(parentNorthPanel,BorderLayout.NORTH);
      component.add(centerPanel,BorderLayout.CENTER);

      
      // Must run after every panel and action above exists, because both steps read them.
      setThisPanel();
      
      //add listener always on ViewFunctionManager (Function Control)
      getViewer2().getViewFunctionManager().addListener(this);
        
    }
    
//=========================== GUI part =============================    
   public final JComponent getComponent() {
        return component;
    }
   
   public final String getTabName() {
        return tabName;
    }
   
   /**
    * Set the interface between slice view and a listener of its changes.
    * @param sliceViewListener 
    */
   public final void setInterfaceSliceView(final ISliceView sliceViewListener) {
        // A listener already in the list is ignored, so each registered listener gets exactly one
        // call per notification; contains compares with equals.
        if (sliceViewListeners.contains(sliceViewListener)) {
            return;
        }
        sliceViewListeners.add(sliceViewListener);
    }
   
   /**
    * Inform the listeners set using setInterfaceSliceView of the clip height.
    * @param height 
    */
   public final void informListenersSliceView(final Double height) {
        // Inform all listeners of this change.
        for (int i = 0; i < sliceViewListeners.size(); i++) {
            ISliceView listener = sliceViewListeners.get(i);
            // Passes this slice view as the source so the listener can tell which tab the height
            // came from; height is forwarded unchanged, including null.
            listener.updateClipByHeight(SliceView.this, height);
        }
    }
   
   public final void informListenersChangedSliceViews(Component component) {
        // Inform all listeners of this change.
        for (int i = 0; i < sliceViewListeners.size(); i++) {
            ISliceView listener = sliceViewListeners.get(i);
            // Forwards the component unchanged to every registered listener, in the order they
            // were registered.
            listener.changedSliceViews(component);
        }
    }
  
  public final void setThisPanel() {
       // Enabled states first, then panels; both read currentSliceViewer and the view CRS, so
       // callers must set those before calling.
       updateEnabledStates();
       refreshPanels();
   }
     
    /**
     * Change the enable-state of the buttons depending if the functions are already in place.
     */
    private void updateEnabledStates() {
        // If the viewer has no viewCRS it has no data.
        if (getViewer2().getViewCRS() == null) {
            // Without a view CRS every action and the combo box are disabled, so no slice can be
            // started.
            startAction.setEnabled(false);
            clearAction.setEnabled(false);
            exportAction.setEnabled(false);
            verticalAction.setEnabled(false);
            horizontalAction.setEnabled(false);
            otherAction.setEnabled(false);
            hoverAction.setEnabled(false);
            perpendicularAction.setEnabled(false);
            horizontal3ClicksAction.setEnabled(false);
            optionComboBox.setEnabled(false);
        } else {
            // Start needs a real option, not the placeholder; Clear and Export below need an
            // existing slice viewer.
            startAction.setEnabled(hasSelectedOption());
            boolean sliceEnableButtons;
            if(currentSliceViewer == null){
                sliceEnableButtons = false;
            }else{
                sliceEnableButtons = true;
            }
            clearAction.setEnabled(sliceEnableButtons);
            exportAction.setEnabled(sliceEnableButtons);
            verticalAction.setEnabled(true);
            horizontalAction.setEnabled(true);
            otherAction.setEnabled(true);
            hoverAction.setEnabled(true);
            perpendicularAction.setEnabled(true);
            horizontal3ClicksAction.setEnabled(true);
            optionComboBox.setEnabled(true);
        }
    }
    
    private void refreshPanels() {
        // All three slots are emptied first so the panels of a closed slice viewer never remain
        // visible.
        northPanel.removeAll();
        clipPanel.removeAll();
        centerPanel.removeAll();
        if (currentSliceViewer != null) {
            northPanel.add(currentSliceViewer.getNorthPanel());
            clipPanel.add(currentSliceViewer.getClipParentPanel());
            centerPanel.add(currentSliceViewer.getCenterPanel());
        }else{
            // With no slice viewer but a view CRS present, the center stays empty rather than
            // showing the "no parent" label.
            if (getViewer2().getViewCRS() == null) {
            centerPanel.add(noParentPanel);
          }
        }
        // Swing needs revalidate to lay out the new children and repaint to redraw the emptied
        // areas.
        northPanel.revalidate();
        northPanel.repaint();
        clipPanel.revalidate();
        clipPanel.repaint();
        centerPanel.revalidate();
        centerPanel.repaint();
    }
    
    public final Viewer getSliceViewer() {
        // Returns null when no slice exists; SliceViewManager relies on that null to skip this
        // view.
        if(currentSliceViewer == null){
            return null;
        }
        return currentSliceViewer.getSliceViewer();
    }
    
    /**
     * Get the 3D view from the view viewer component 3D
     */
    private Viewer getViewer2() {
        // The parent 3D viewer is looked up from the desktop on each call rather than stored.
        return desktop.getViewerComponent3D().getViewer();
    }
    
    public final void doClipByHeight(){
        // Does nothing while no slice viewer exists.
        if(currentSliceViewer != null){
            currentSliceViewer.doClipByHeight();
        }
    }
    
    public final void updateSliceAnchorOfVerticalSliceViewer(final OPoint3D pointA,final OPoint3D pointB) {
        // Calls with either anchor point null are ignored before the slice viewer is consulted.
        if(pointA == null || pointB == null){
            return;
        }
        if(currentSliceViewer != null){
            currentSliceViewer.updateSliceAnchorOfVerticalSliceViewer(pointA, pointB);
        }
    }
    
    /**
     * Close the current slice viewer
     */
    private void closeSliceViewer(){
        // No-op without a viewer. The state is read before close so it can seed the next viewer,
        // and the field is cleared before the viewing manager is told about the close.
        if(currentSliceViewer != null){
            stateProperties = currentSliceViewer.getStateProperties();
            currentSliceViewer.close();
            currentSliceViewer = null;
            desktop.getViewingManager().closedSliceViewer();
        }
    }
    /**
     * Test if the current slice viewer is the same than argument slice viewer
     * @param sliceViewer the slice viewer to be compared to 'is this the current one'
     * @return true if the argument is the current slice viewer
     */
    public final boolean isSliceViewer(SliceViewer sliceViewer){
        // Identity comparison; with no current slice viewer the answer is false, even for a null
        // argument.
        if(currentSliceViewer == null){
            return false;
        }
        if(currentSliceViewer == sliceViewer){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Is there a good selected option in the combobox?
     * @return true if a good option is selected, false otherwise
     */
    private boolean hasSelectedOption() {
        // False both when nothing is selected and when the placeholder entry is selected.
        ItemHolder itemHolder = getSelectedItemHolder();
        if (itemHolder == null || itemHolder.getObject() == null) {
            return false;
        }
        return true;
    }
    
    private ItemHolder getSelectedItemHolder() {
        Object selectedItem = optionComboBox.getSelectedItem();
        if (selectedItem == null) {
            return null;
        }
        // The cast holds because the constructor only ever puts ItemHolder entries in the model.
        ItemHolder itemHolder = (ItemHolder) selectedItem;
        return itemHolder;
    }
    
    /*
     * Do the Option selected in the combo Box, or reset the slice view if no option is selected.
     */
    private void doSelectedOption() {
        // The placeholder resets the view; any other entry runs its stored ToolAction.
        ItemHolder itemHolder = getSelectedItemHolder();
        if (itemHolder == null || itemHolder.getObject() == null) {
           resetSliceView();
        } else {
            ToolAction action = (ToolAction) itemHolder.getObject();
            action.doAction();
        }
    }
    
    /**
     * do Reset of slice view if the combo box option is not well selected
     */
    private void resetSliceView(){
        // Closes the viewer, recomputes buttons and panels from the now-null viewer, then hands
        // the desktop back to pan functions.
        closeSliceViewer();
        updateEnabledStates();
        refreshPanels();
        SliceViewUtils.activatePanFunctions(desktop);
    }
    
    /**
     * Create a slice viewer to be drawn with option Type
     * @param sliceType the clip box type of slice
     */
    private SliceViewer createSliceViewer(final String sliceType, final Properties properties){
        
        // stateProperties from the previously closed viewer arrive here as properties, so the new
        // viewer starts from them.
        SliceViewer sliceViewerCreated  = new SliceViewer(desktop, getViewer2(), true, sliceType, properties);
        
        // Rendering type and measuring are switched on for every slice viewer created here.
        sliceViewerCreated.setTypeRendering(true);
        sliceViewerCreated.setUseMeasureFunctionality(true);
        
        // get access to BackgroundColorFunction of desktop
        BackgroundColorFunction backgroundColorFunction = (BackgroundColorFunction) desktop.getViewportFunctionManager().findFunction(BackgroundColorFunction.class);
        // add the slice viewer at backgroundColorFunction to access to setTypeRendering() when bkgnd change;
        sliceViewerCreated.addSliceViewerToBackgroundFunction(backgroundColorFunction);
                
        // The caller stores the result and starts its slice mode.
        return sliceViewerCreated;
    }
    
    /**
     * Start runs the combo option, Clear resets, and Export goes to the manager's export listener.
     * Each slice action closes the old viewer, creates one of the given type, adds the measure
     * overlay, starts its mode and then refreshes. Example: "Horizontal slice by 3 coordinates"
     * gives type "horizontal" followed by doHorizontalSlice3ClicksAction.
     */
    @Override
    public final void actionPerformed(final ToolAction source) {
        if (source == startAction) {
           doSelectedOption();
        }else if (source == clearAction) {
           resetSliceView();
        }else if (source == exportAction) {
          desktop.getSliceViewManager().informListenerSliceViewExport(this);
        }else if (source == horizontalAction) {
            // Closing first keeps at most one slice viewer per tab and refreshes stateProperties
            // for the new one.
            closeSliceViewer();
            currentSliceViewer = createSliceViewer("horizontal", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doHorizontalSlice1ClickAction();
            // The viewing manager is told only after the new viewer has been created and its mode
            // started.
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }else if (source == verticalAction) {
            closeSliceViewer();
            currentSliceViewer = createSliceViewer("vertical", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doVerticalSlice2ClicksAction();
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }else if (source == otherAction) {
            closeSliceViewer();
            currentSliceViewer = createSliceViewer("other", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doOtherSlice3ClicksAction();
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }else if (source == hoverAction) {
            closeSliceViewer();
            // The hover option creates a "vertical" type viewer and differs only in the mode it
            // starts.
            currentSliceViewer = createSliceViewer("vertical", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doViewCursorSlice1ClickAction();
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }else if (source == perpendicularAction) {
            closeSliceViewer();
            // The perpendicular option also uses the "vertical" type.
            currentSliceViewer = createSliceViewer("vertical", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doPerpendicularSlice3ClicksAction();
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }else if (source == horizontal3ClicksAction) {
            closeSliceViewer();
            currentSliceViewer = createSliceViewer("horizontal", stateProperties);
            currentSliceViewer.addMeasureOverlay();
            currentSliceViewer.doHorizontalSlice3ClicksAction();
            desktop.getViewingManager().createdSliceViewer(SliceView.this);
            updateEnabledStates();
            refreshPanels();
        }
    }
    
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // Only the combo box is listened to through this overload; other sources are ignored.
        if (e.getSource() == optionComboBox) {
            doSelectedOption();
        }
    }

    /**
     * Activation needs no handling here.
     */
    @Override
    public final void activatedFunction(final ViewportFunctionManager viewportFunctionManager) throws Exception {
    }

    /**
     * Deactivation needs no handling here.
     */
    @Override
    public final void deactivatingFunction(final ViewportFunctionManager viewportFunctionManager) throws Exception {
    }

    @Override
    public final void triggeringFunction(final ViewportFunctionManager viewportFunctionManager) throws Exception {
        // If there is no slice viewer for this view, return.
        if (currentSliceViewer == null) {
            return;
        }
        // Only react to the group of Select, Pan and Measure functions that locate a point.
        final ViewportFunction function = viewportFunctionManager.getActiveFunction();
        // Set only for select, pan or measure functions; any other active function, or none,
        // leaves it false and nothing is forwarded.
        boolean allowedFunction = false;
        if (function instanceof SelectFunction3D) {
            allowedFunction = true;
        } else if (function instanceof PanFunction3D) {
            allowedFunction = true;
        } else if (function instanceof MeasureFunction3D) {
            allowedFunction = true;
        }
        if (allowedFunction) {
            // Notify the slice viewer only if one of the functions that can create this trigger is active.
            currentSliceViewer.activatedPlacePointFunction();
        }
    }

}
