package com.torvibex.orbitx.interactive.edit.function.object;

import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionContext;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * This class delete a selected object.
 */
public final class DeleteFunction extends AbstractFunction implements ToolAction.Listener {

    private String name = "DeleteFunction";

    private EditFunctionContext context;

    /**
     * action
     */
    private ToolAction startAction;

    /**
     * Button used to deleted an object
     */
    private JButton button;

    /**
     * Contructor
     *
     * @param context The context of the function : all necessary object to work
     */
    public DeleteFunction(EditFunctionContext context) {
        this.context = context;
        // The action is created with this object as listener, so both the button and the keyboard
        // shortcut registered below reach actionPerformed.
        startAction = ToolActionFactory.create("objecteditor_delete_object",
                "interactive.objecteditor.delete.object", "Delete object", "Delete object(s)", this);

        // The button is built from the start action, so enabling or disabling the action also
        // applies to the button.
        button = startAction.createButton(false, true, true);
        button.setMargin(new Insets(0, 0, 0, 0));
        
        this.context.getManager().getKeyboardManager().add(startAction);
    }

    public ToolAction getStartAction() {
        return startAction;
    }

    public void addToToolBar(JToolBar toolBar) {
        startAction.addTo(toolBar);
    }

    public JButton getButton() {
        return button;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return startAction.getLabel();
    }

    public Image getDisplayIcon() {
        return getDisplayIcon(startAction);
    }

    /**
     * Set the name of the function
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        return context;
    }

    /**
     * Is this function a selection one ?
     *
     * @return Always false
     */
    public boolean isSelectFunction() {
        return false;
    }

    public boolean isEditFunction() {
        return true;
    }

    /**
     * Enable or disable the function
     *
     * @param b True to enable the function
     */
    @Override
    public void setEnabled(boolean b) {
        startAction.setEnabled(b);
    }

    public Cursor getActiveCursor() {
        return new Cursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void deactivate() {
        // Nothing to do

    }

    /**
     * Call with the delete button
     *
     * @param action The action
     */
    public void actionPerformed(ToolAction action) {

        // Only the start action triggers a delete; any other action reaching this listener is
        // ignored.
        if (action == startAction) {
            // Whatever the outcome, the finally block switches back to the default mouse click, so
            // the user is never left in this function.
            try {
                context.getDataSetEditor().deleteObjects();
                // Handle boxes are reset after the delete so none stays attached to objects that
                // were just removed.
                context.getHandleBoxManager().resetHandleBoxes();
                I_Viewport viewport = context.getDataSetEditor().getUIManager().getViewport();
                // The viewport is invalidated before the component is repainted, so the deleted
                // objects disappear from the screen.
                viewport.invalidate();
                context.getDataSetEditor().getUIManager().getViewportComponent().getComponent().repaint();

            } catch (Exception ex) {
                // A failure is both logged and shown to the user as a warning; it is not rethrown.
                Message.printError("DeleteFunction", ex, "Error while deleting object.");
                MessageDialog.showWarningDialog(null, "Can't delete objects ", "Warning");
            } finally {
                // Come back to the selection function
                context.setDefaultMouseClick(true);                
            }

        } 
    }
}
