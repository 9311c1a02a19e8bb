/*
 * Watches the desktop's selected object list and keeps a capture of the geometry that fits the
 * chosen mode: two lines, one area or one line, together with the CRS of their data set. Each
 * selection change first asks the listener whether new objects may be taken. If it may, the old
 * capture is cleared and a new one is tried, and the listener is notified. The button's enabled
 * state follows whether a capture exists. Pressing the button passes copies of the captured
 * geometry and its CRS to the listener and then asks it to update its state.
 */
package com.torvibex.orbitx.interactive.path3D.selected;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * This class is to manage the selected objects of the ObjectList of the desktop
 */
public class GetSelectedObjects implements ObjectListListener, ActionListener {
    /** The Desktop */
    private UIFDesktop desktop;
    /** Select mode see {@link GetSelectedObjectsUtils} */
    private int mode;
    /** The listener of this class */
    private IGetSelectedObjects listener;
    
    /** The button */
    private JButton button;
    /** The crs of the lines */
    private String lineCrs;
    /** The first line */
    private SpatialLine firstLine;
    /** The second line */
    private SpatialLine secondLine;
    /** The crs of the area */
    private String areaCrs;
    /** The area */
    private SpatialArea area;

    /**
     * Create a control of objects
     * @param desktop Desktop
     * @param mode see {@link GetSelectedObjectsUtils}
     * @param listener the listener of the select objects
     */
    public GetSelectedObjects(
            UIFDesktop desktop,
            int mode,
            IGetSelectedObjects listener)
    {
        this.desktop = desktop;
        this.mode = mode;
        this.listener = listener;
        
        // The button's only action handler is this object, so presses arrive in actionPerformed.
        this.button = OrbitComponents.createButton(
                OrbitNaming.getGetSelectedObjectsText());
        this.button.addActionListener(this);
        
        // Registering on the selected object list means changedObjects runs from construction on,
        // each time the selection changes.
        this.desktop.getSelectedObjectList().addListener(this);
    }

    /**
     * Get the button
     * @return The button
     */
    public JButton getButton() {
        return this.button;
    }

    /**
     * To change the enable of the button
     * @param enables The state
     */
    public void setEnabled(boolean enables) {
        // A true argument only turns the button on when the mode's capture exists: lineCrs for
        // both line modes, areaCrs for the area mode. False or an unknown mode value disables it.
        // For example, MODE_1_AREA with areaCrs null leaves the button disabled even after
        // setEnabled(true).
        if(enables) {
            if(this.mode == GetSelectedObjectsUtils.MODE_2_LINES) {
                this.button.setEnabled(this.lineCrs != null);
                return;
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_AREA) {
                this.button.setEnabled(this.areaCrs != null);
                return;
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_LINE) {
                this.button.setEnabled(this.lineCrs != null);
                return;
            }
        }
        this.button.setEnabled(false);
    }

    /**
     * ActionListener interface
     * @param ae ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        // Only events from this instance's own button are handled; any other source is ignored.
        if(ae.getSource() == this.button) {
            if(this.mode == GetSelectedObjectsUtils.MODE_2_LINES) {
                // In this mode lineCrs is assigned only after both firstLine and secondLine are
                // set, so a non-null lineCrs means both lines exist.
                if(this.lineCrs != null) {
                    // 2 lines selected
                    String crs = this.lineCrs;
                    // The listener receives the results of copy(), not the references held in the
                    // fields.
                    SpatialLine tmp1 = this.firstLine.copy();
                    SpatialLine tmp2 = this.secondLine.copy();
                    this.listener.setNewLineObjectsGetSelectedObjects(
                            this, crs, tmp1, tmp2);
                    // The geometry is handed over first and the state refresh is requested second,
                    // the same order used in changedObjects.
                    this.listener.updateStateGetSelectedObjects(this);
                }
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_AREA) {
                if(this.areaCrs != null) {
                    // 1 area selected
                    String crs = this.areaCrs;
                    SpatialArea tmp = this.area.copy();
                    this.listener.setNewAreaObjectGetSelectedObjects(
                            this, crs, tmp);
                    this.listener.updateStateGetSelectedObjects(this);
                }
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_LINE) {
                if(this.lineCrs != null) {
                    // 1 line selected
                    String crs = this.lineCrs;
                    SpatialLine tmp1 = this.firstLine.copy();
                    // Single-line mode reuses the two-line callback and passes null as the second
                    // line.
                    this.listener.setNewLineObjectsGetSelectedObjects(
                            this, crs, tmp1, null);
                    this.listener.updateStateGetSelectedObjects(this);
                }
            }
        }
    }

    /**
     * ObjectListListener interface
     * @param list New list
     */
    @Override
    public void changedObjects(ObjectList list) {
        
        // If the listener refuses, the previous capture and its CRS stay exactly as they were.
        if(!this.listener.canSelectNewObjects(this))
            return;
        
        try {
            
            // Everything is reset before matching, so a selection that doesn't fit the mode leaves
            // no capture. A later setEnabled(true) then keeps the button disabled.
            this.lineCrs = null;
            this.firstLine = null;
            this.secondLine = null;
            
            this.areaCrs = null;
            this.area = null;
            
            if(this.mode == GetSelectedObjectsUtils.MODE_2_LINES) {
                // The selection must hold exactly two objects. The data set, the CRS and the type
                // code 5 are taken from the first object only. listDataSet for the first object's
                // data set name must then return exactly two entries, and those become the two
                // lines.
                if(list.size() == 2) {
                    ObjectWrapper firstW = list.get(0);
                    I_DataSet firstDataSet = firstW.getDataSet();
                    if(firstDataSet != null) {
                        String tmpCRS = firstDataSet.getDataSetDescription().getCRS();
                        if(tmpCRS != null) {
                            ModelDefinition firstModelD = firstW.getModelDefinition();
                            // 5: line objects
                            if(firstModelD.getSpatialObjectType() == 5) {
                                ObjectWrapper[] tmp = list.listDataSet(firstW.getDataSetName());
                                if(tmp.length == 2) {
                                    this.firstLine = (SpatialLine)tmp[0].getObject().getSpatialObject();
                                    this.secondLine = (SpatialLine)tmp[1].getObject().getSpatialObject();
                                    this.lineCrs = tmpCRS;
                                    // The listener is told about the new capture with all
                                    // arguments null; the real geometry is only passed when the
                                    // button is pressed.
                                    this.listener.setNewLineObjectsGetSelectedObjects(this,
                                            null, null, null);
                                }
                            }
                        }
                    }
                }
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_AREA) {
                // Area mode needs exactly one selected object, with a data set that has a CRS and
                // a model type code of 6.
                if(list.size() == 1) {
                    ObjectWrapper firstW = list.get(0);
                    I_DataSet firstDataSet = firstW.getDataSet();
                    if(firstDataSet != null) {
                        String tmpCRS = firstDataSet.getDataSetDescription().getCRS();
                        if(tmpCRS != null) {
                            ModelDefinition firstModelD = firstW.getModelDefinition();
                            // 6: area objects
                            if(firstModelD.getSpatialObjectType() == 6) {
                                this.areaCrs = tmpCRS;
                                // The cast assumes that type code 6 implies a SpatialArea;
                                // otherwise a ClassCastException is thrown and lands in the catch
                                // below.
                                this.area = (SpatialArea)firstW.getObject().getSpatialObject();
                                this.listener.setNewAreaObjectGetSelectedObjects(this,
                                        null, null);
                            }
                        }
                    }
                }
            }
            else if(this.mode == GetSelectedObjectsUtils.MODE_1_LINE) {
                // Single-line mode needs exactly one selected object, with a data set that has a
                // CRS and a model type code of 5.
                if(list.size() == 1) {
                    ObjectWrapper firstW = list.get(0);
                    I_DataSet firstDataSet = firstW.getDataSet();
                    if(firstDataSet != null) {
                        String tmpCRS = firstDataSet.getDataSetDescription().getCRS();
                        if(tmpCRS != null) {
                            ModelDefinition firstModelD = firstW.getModelDefinition();
                            // 5: line objects
                            if(firstModelD.getSpatialObjectType() == 5) {
                                this.lineCrs = tmpCRS;
                                this.firstLine = (SpatialLine)firstW.getObject().getSpatialObject();
                                this.listener.setNewLineObjectsGetSelectedObjects(this,
                                        null, null, null);
                            }
                        }
                    }
                }
            }
            
            // The state update runs after every permitted selection change, including ones that
            // captured nothing.
            this.listener.updateStateGetSelectedObjects(this);
        }
        catch(Exception e) {
            // Any exception, such as a failed cast or a null model definition, is only logged, and
            // the updateState call above is then skipped. Fields reset before the failure stay
            // null.
            Message.printError("GetSelectedObjects", e, "Error while updating the temp objects.");
        }
    }

    /**
     * ObjectListListener interface
     * @param list The object list
     */
    @Override
    public void changedActiveObject(ObjectList list) {}
}
