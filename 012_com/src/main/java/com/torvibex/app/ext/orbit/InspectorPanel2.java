/*
 * Builds a Swing panel that shows an ObjectInspector over one of two desktop object lists, the
 * user's selected objects or the query results, and keeps the viewport in step with it. Two radio
 * buttons choose the list and a checkbox toggles that list's visibility. All three controls feed
 * actionPerformed, which swaps the inspector's list, syncs the checkbox and re-renders.
 * EventManager events drive the same controls through doClick, so changes made by code take the
 * same path as user clicks. The ignoreEvents flag is raised around setSelected calls so that
 * actionPerformed returns at once while the panel syncs the checkbox itself.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.ext.orbit.publics.MapObject;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspectorOptions;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class InspectorPanel2 implements EventManager.Listener, ToolAction.Listener, ActionListener {
    private ClientManager clientManager;
    private ObjectInspector inspector;
    private MapObject[] objects;
    private JRadioButton userSelectionButton, applicationSelectionButton;
    private JCheckBox highlightCheckBox;
    private JPanel panel;
    /**
     * ignoreEvents is true only while the panel itself sets the checkbox state; the show flags
     * hold the configured column visibility read in the constructor.
     */
    private boolean ignoreEvents, showAttributeName, showAttributeUsername, showAttributeType;
    /**
     * Toolbar action whose executions arrive in actionPerformed(ToolAction), which matches it by
     * identity.
     */
    private ToolAction focusAction;

    public InspectorPanel2(final ClientManager clientManager) {
        this.clientManager = clientManager;
        EventManager.addListener(this);

		// Created before the toolbar, which needs it to build its button.
		focusAction = ToolActionFactory.create("", "function.focus", this);
               
        // The inspector starts on the selected-object list; the doClick at the end of the
        // constructor assigns the same list again through actionPerformed.
        inspector = new ObjectInspector(clientManager.getDesktop().getSelectedObjectList(), clientManager.getClient().getApplication());
        inspector.getObjectViewer().setView(2);
        inspector.getOptions().setEditingAllowed(true);


        userSelectionButton

                = OrbitComponents.createRadioButton(Settings.getLanguage("orbit.inspectorpanel.userselection.label", "informatie lijst"), true);
        userSelectionButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        userSelectionButton.addActionListener(this);
        applicationSelectionButton = OrbitComponents.createRadioButton(Settings.getLanguage("orbit.inspectorpanel.applicationselection.label", "zoek resultaat"));
        applicationSelectionButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        applicationSelectionButton.addActionListener(this);
        // The ButtonGroup keeps exactly one of the two radio buttons selected, which is what
        // actionPerformed and the focus action test with isSelected.
        ButtonGroup group = new ButtonGroup();
        group.add(userSelectionButton);
        group.add(applicationSelectionButton);
        highlightCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("orbit.inspectorpanel.highlight", "zichtbaar"), true);
        highlightCheckBox.setBorder(new EmptyBorder(0, 10, 0, 0));
        highlightCheckBox.setActionCommand("orbit.inspectorpanel.highlight");
        highlightCheckBox.addActionListener(this);

        OToolBar toolBar = OrbitComponents.createToolBar();
        toolBar.add(userSelectionButton);
        toolBar.add(applicationSelectionButton);
        toolBar.add(highlightCheckBox);
        toolBar.add(focusAction.createButton());
       
        

        panel = OrbitComponents.createPanel(new BorderLayout(0, 2));
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(inspector.getComponent(), BorderLayout.CENTER);

        // Column visibility comes from the client configuration and is set on the options before
        // showColumns is called, so that call sees the configured flags.
        OrbitClientProperties configuratie = clientManager.getClient().getConfiguratie();
        showAttributeName = configuratie.getShowAttributeName();
        showAttributeUsername = configuratie.getShowAttributeUsername();
        showAttributeType = configuratie.getShowAttributeType();
        ObjectInspectorOptions options = inspector.getOptions();
        options.setTypeColVisible(showAttributeType);
        options.setNameColVisible(showAttributeName);
        options.setUserNameColVisible(showAttributeUsername);             
        inspector.getObjectViewer().getAttributeComponent().showColumns();

        // doClick fires actionPerformed even though the button is already selected, so the
        // checkbox is synced to the selected list's visibility and the viewport is rendered once
        // at start-up.
        userSelectionButton.doClick();

        
    }

    public JComponent getComponent() {
        return panel;
    }

    private void showObjects(MapObject[] objects) {
        this.objects = objects;

        // Switching to the query list through doClick loads it into the inspector and copies its
        // visibility into the checkbox; if that leaves the box clear, it is turned on and the
        // client is told to show query objects, so results shown here are made visible.
        applicationSelectionButton.doClick();
        if (highlightCheckBox.isSelected() == false) {
            ignoreEvents = true;
            highlightCheckBox.setSelected(true);
            clientManager.setShowQueryObjects(true);
            ignoreEvents = false;
        }

        // displayObjects runs under a busy cursor; an exception is logged here rather than passed
        // to the event handler, and finally restores the cursor on both paths.
        try {
            CursorManager.setBusyCursor();
            clientManager.displayObjects(objects);
              
        } catch (Exception ex) {
            Message.printError("InspectorPanel2", ex, "Error while displaying objects");
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    /**
    * Process the default event(s) from the event manager.
    */
    public void processEvent(String sender, int event, Object[] params) throws Exception {

      // Any exception thrown inside a case is logged by the catch at the end, so it does not leave
      // processEvent.
      try {
        switch (event) {
        // zoom the viewport to the active object of the inspector
        case 151809: {
           ObjectWrapper wrapper;
           // Nothing happens unless the inspector's current list has an active object.
           if ((wrapper = inspector.getObjectList().getActiveObject()) != null) {
              try {
              CursorManager.setBusyCursor();
              ViewDefinition viewDefinition = clientManager.getViewport().getViewDefinition();
              // The object is transformed from its dataset's CRS into the view's CRS, so its
              // bounds and centre are in view coordinates.
              CoordinateTransform transform = ViewTransform.create(wrapper.getDataSet().getDataSetDescription().getCRS(), viewDefinition.getCRS());
              SpatialObject spatialObject;
              // A break inside the try leaves the switch after finally clears the cursor, so an
              // object without geometry causes no render.
              if ((spatialObject = ViewTransform.dataSetToViewObject(wrapper.getObject(), transform, null).getSpatialObject()) == null) {
                 break;
              }
              SpatialBounds bounds = spatialObject.getBounds();
                 Coord2dDouble min2D = bounds.getMin2D();
                 Coord2dDouble max2D = bounds.getMax2D();
                 Coord2dDouble[] bounds2D = new Coord2dDouble[] { min2D, max2D };
                 Coord2dDouble center;
                 if ((center = ObjectFinder.computeCenter(bounds2D)) == null) {
                    break;
                 }
                 // Example: bounds from (0,0) to (100,50) give centre (50,25) and scale
                 // min(0.05/100, 0.05/50) = 0.0005; a point, or bounds with zero width or height,
                 // give 0.001.
                 double scale = ObjectFinder.computeScale(bounds2D);

                 // The view is recentred with a zero-size bounds at the centre, then the scale is
                 // set, and the changed definition is written back to the viewport.
                 viewDefinition.setBoundsSystemArea(SpatialBounds.fromCoordinate(center, 0, 0, 0));
                 viewDefinition.setScale(scale);
                 clientManager.getViewport().setViewDefinition(viewDefinition);
                 } catch (Exception ex) {
                 Message.printError("InspectorPanel2", ex, "Error while showing selected object");
                 } finally {
                 CursorManager.clearBusyCursor();
                 }
                 // The render sits after the try, so it also runs when an error was logged above.
                 clientManager.getViewportComponent().render();
                 }
                 break;
                 }

                 // the user selection changed
                 case 151810: {
                 // If the inspector shows the query list, clicking the user button switches to the
                 // selected list and renders through actionPerformed; otherwise the viewport is
                 // re-rendered only when the selection is visible.
                 if (userSelectionButton.isSelected() == false) {
                 userSelectionButton.doClick();
                 } else if (highlightCheckBox.isSelected()) {
                 clientManager.renderViewport();
                 }
                 break;
                 }

                 // show the selected query objects
                 case 151812: {
                     // A single parameter is wrapped in a one-element array and skipped when null;
                     // with more, every parameter is cast to MapObject, and a parameter of another
                     // type throws ClassCastException, which the outer catch logs.
                     if (params == null || params.length == 0) {
                         Message.printError("InspectorPanel2", "Wrong number of parameters in 'SELECTED_QUERY_OBJECT' event.");
                     } else if (params.length == 1) {
                         MapObject object;
                         if ((object = (MapObject)params[0]) != null) {
                             showObjects(new MapObject[] { object });
                         }
                     } else {
                         MapObject[] objects = new MapObject[params.length];
                         for (int i = 0; i < params.length; i++) {
                             objects[i] = (MapObject)params[i];
                         }
                         showObjects(objects);
                     }
                     break;
                 }

                 // toggle the visibility of the query objects
                 case 151819: {
                     // The toggle must act on the query list, so that list is brought into the
                     // inspector first; the checkbox doClick then flips its visibility and renders
                     // through actionPerformed.
                     if (applicationSelectionButton.isSelected() == false) {
                         applicationSelectionButton.doClick();
                     }
                     highlightCheckBox.doClick();
                     break;
                 }
                 }
                 } catch (Exception e) {
                   Message.printError("InspectorPanel2", e, "Error while processing event");
                   }

                 }


    public void actionPerformed(ActionEvent event) {
        // Returns without rendering while the panel is setting the checkbox itself.
        if (ignoreEvents) {
            return;
        }
        if (event.getSource() == userSelectionButton) {
            // Each radio branch loads its list into the inspector and copies that list's
            // visibility into the checkbox, with ignoreEvents raised for the copy.
            inspector.setObjectList(clientManager.getDesktop().getSelectedObjectList());
            ignoreEvents = true;
            highlightCheckBox.setSelected(clientManager.getDesktop().getSelectedObjectList().isVisible());
            ignoreEvents = false;
        } else if (event.getSource() == applicationSelectionButton) {
            inspector.setObjectList(clientManager.getDesktop().getQueryObjectList());
            ignoreEvents = true;
            highlightCheckBox.setSelected(clientManager.getDesktop().getQueryObjectList().isVisible());
            ignoreEvents = false;
        } else if (event.getSource() == highlightCheckBox) {
            // The checkbox state applies to whichever list the radio buttons currently show.
            if (applicationSelectionButton.isSelected()) {
                boolean isShow = highlightCheckBox.isSelected();
                clientManager.getDesktop().getQueryObjectList().setVisible(isShow);
            } else {
                boolean isShow = highlightCheckBox.isSelected();
                clientManager.getDesktop().getSelectedObjectList().setVisible(isShow);
            }
        } else {
            // Sources other than the three controls leave the viewport untouched; each handled
            // source ends in one render.
            return;
        }
        clientManager.renderViewport();
    }


    /**
    * 	Called when an ObjectList has been refreshed
    */
    public void refreshedObjects(ObjectList list) {

    }

	/**
	*   Called when a ToolAction is executed
	* 	@param action The action.
	*/
	public void actionPerformed (ToolAction action) {
		// The focus button zooms the list currently shown to its active object, passing 0.5 and
		// the configured zoom-to-focus scale to zoomToActive.
		if (action == focusAction) {
			if (applicationSelectionButton.isSelected()) {
				double scale = clientManager.getClient().getConfiguratie().getScaleZoomToFocus();
				clientManager.getDesktop().getQueryObjectList().zoomToActive(0.5, scale);
			}
			else {
				double scale = clientManager.getClient().getConfiguratie().getScaleZoomToFocus();
				clientManager.getDesktop().getSelectedObjectList().zoomToActive(0.5, scale);
			}

		}
	}

}
