/*
 * Offers copy and cut of the objects held in an ObjectList as two ToolActions registered with the
 * group's keyboard manager. Both actions report to actionPerformed, which dispatches by identity
 * to copy or cut. Copy writes the objects as XML through CopyPaste, and cut does the same before
 * calling deleteObjects on the holder's current dataset editor. The function listens to the object
 * list, so both actions stay enabled only while the list holds at least one object. Toolbar,
 * popup, deactivate and close do nothing.
 */
package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.selection.CopyPaste;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import java.awt.Image;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 *This class implements a function to copy and cut selected elements
 */
public final class CopyFunction extends AbstractFunction implements ObjectListListener, ViewportFunction, ToolAction.Listener {

    /**
     * The fixed name is returned by getName and, through it, by getDisplayName.
     */
    public final static String NAME = "Copy";
    
    //Properties---------------------------------------------------------------------------
    //-------------------------------------------------------------------------------------
    /**The function group of this function*/
    private ViewportFunctionGroup group;
    /**Reference to the object list*/
    private ObjectList objects;
    /**The holder of the dataset editor that deletes the cut objects*/
    private DataSetEditor.Holder editorHolder;
    /**The copy action*/
    private ToolAction copyAction;
    /**The cut action*/
    private ToolAction cutAction;
    
    /**
     * Both actions must exist before updateEnabled reads them. updateEnabled runs before the
     * listener is added, so the initial enabled state matches the list at construction time.
     */
    public CopyFunction(final ViewportFunctionGroup group, final ObjectList objects, final DataSetEditor.Holder editorHolder) {
        this.group = group;
        this.objects = objects;
        this.editorHolder = editorHolder;
        
        // create the action

        copyAction = ToolActionFactory.create("", "function.copy", this);
        cutAction = ToolActionFactory.create("", "function.cut", this);

        // Each action was created with this function as its listener, so a keystroke handled by
        // the keyboard manager ends up in actionPerformed.
        group.getManager().getKeyboardManager().add(copyAction);
        group.getManager().getKeyboardManager().add(cutAction);

        updateEnabled();
        objects.addListener(this);
    }

    private void updateEnabled() {
        // An empty list disables both actions; with one selected object, size 1 > 0 enables copy
        // and cut together.
        boolean gotSelection = objects.size()>0;

        copyAction.setEnabled(gotSelection);
        cutAction.setEnabled(gotSelection);
    }
    
    /**
     * Returns the action
     */
    public final ToolAction getAction() {
        return copyAction;
    }
    /**
     * Returns the cut action
     */
    public final ToolAction getCutAction() {
        return cutAction;
    }

    
    // ViewportFunction's parts--------------------------------------------------------------
    // --------------------------------------------------------------------------------------

    @Override
    public final ViewportFunctionGroup getGroup() {
        return group;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final String getDisplayName() {
        return getName();
    }

    @Override
    public final Image getDisplayIcon() {
        // The function's icon is taken from the copy action only; the cut action plays no part in
        // it.
        return getDisplayIcon(copyAction);
    }
    
    @Override
    public final void addToToolBar(JToolBar toolBar) {
        //UNUSED
    }

    @Override
    public final void addToPopup(JPopupMenu popup) {
        //UNUSED
    }

    /**
     * This holds only until the next changedObjects call, which resets both actions from the list
     * size.
     */
    @Override
    public final void setEnabled(boolean enable) {
        copyAction.setEnabled(enable);
        cutAction.setEnabled(enable);
    }

    @Override
    public final void deactivate() {
        //UNUSED
    }

    
    @Override
    public final void close() {
        //UNUSED
    }
    
    // Specific functions--------------------------------------------------------------------
    // --------------------------------------------------------------------------------------
    
    /**
     * Copy the selected objects
     */
    public final void copy() {
        // Any exception is reported through Message and not rethrown, so a failure does not
        // propagate back into the action that triggered it.
        try {
            Message.print("CopyFunction", "Copying..");

            CopyPaste.copyXML(objects);
        } catch (Exception ex) {
            Message.printError("CopyFunction", ex, "Error while copying objects");
        }
    }

    /**
     * Cut the selected objects
     */
    public final void cut() {
        try {
            Message.print("CopyFunction", "Copying..");
            // The copy runs first, so if it throws, the catch skips the deletion and nothing is
            // deleted without a copy. A failure in the deletion itself is reported with the same
            // copying message.
            CopyPaste.copyXML(objects);
            editorHolder.getDataSetEditor().deleteObjects();
        } catch (Exception ex) {
            Message.printError("CopyFunction", ex, "Error while copying objects");
        }
    }


    @Override
    public final void actionPerformed(ToolAction ta) {
        // The action is compared by identity with the two actions made in the constructor; any
        // other action is ignored.
        if ( ta == copyAction) {
            copy();
        }
        if ( ta == cutAction) {
            cut();
        }
    }

    // ObjectList Part------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------

    @Override
    public final void changedObjects(ObjectList objectList) {
        // Keeps the enabled state in step with the list whenever its contents change; for example,
        // clearing the list disables both actions.
        updateEnabled();
    }

    @Override
    public final void changedActiveObject(ObjectList objectList) {
        //UNUSED
    }

}
