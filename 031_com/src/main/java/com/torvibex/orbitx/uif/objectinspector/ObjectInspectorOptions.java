/*
 * Holds the object inspector's display and editing flags. Most setters only store a value, but
 * setEditingAllowed also pushes the change into the viewer and the list viewer, so setContext must
 * be called before it. setContext re-applies the stored editing flag once the viewer is known.
 * Both constructors set the same defaults, apart from the editing flag and the system-attribute
 * flag.
 */
package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbitx.uif.objectinspector.function.EditACFunctionGroup;
import com.torvibex.tool.message.Message;

public class ObjectInspectorOptions {
    private ObjectViewer viewer;
    private EditACFunctionGroup functionGroup;
    /**
     * Initialized at its declaration, so both constructors start with two panels; it changes only
     * through switchShowLeftAndRightPanel.
     */
    private boolean showLeftAndRightPanel = true;
    private boolean editingAllowed;
    private boolean allowSimultaneousViewing;
    private boolean displaySystemAttributes;
    private boolean nameColVisible;
    private boolean userNameColVisible;
    private boolean typeColVisible;
    private boolean toggleButtonsVisible;
    private boolean clipboardVisible;

    /**
     * Defaults: editing is off, system attributes are shown, and of the name, user-name and type
     * columns only the user-name column is visible.
     */
    public ObjectInspectorOptions() {
        editingAllowed = false;
        allowSimultaneousViewing = false;
        displaySystemAttributes = true;
        nameColVisible = false;
        userNameColVisible = true;
        typeColVisible = false;
        toggleButtonsVisible = false;
        clipboardVisible = false;
    }

    /**
     * Same defaults as the no-argument constructor, except that the caller chooses the editing and
     * system-attribute flags.
     */
    public ObjectInspectorOptions(boolean editingAllowed,
                                  boolean displaySystemAttributes) {
        this.editingAllowed = editingAllowed;
        allowSimultaneousViewing = false;
        this.displaySystemAttributes = displaySystemAttributes;
        nameColVisible = false;
        userNameColVisible = true;
        typeColVisible = false;
        toggleButtonsVisible = false;
        clipboardVisible = false;
    }

    /**
     * Calling setEditingAllowed with the stored value pushes it to the views, which cannot happen
     * before the viewer is known.
     */
    public void setContext(ObjectViewer viewer,
                           EditACFunctionGroup functionGroup) {
        this.viewer = viewer;
        this.functionGroup = functionGroup;

        setEditingAllowed(editingAllowed);
    }

    public void switchShowLeftAndRightPanel() {
        showLeftAndRightPanel = !showLeftAndRightPanel;
    }

    public boolean getShowLeftAndRightPanel() {
        return showLeftAndRightPanel;
    }

    /**
     * Requires setContext first, because viewer is dereferenced and the list viewer is reached
     * through the viewer's inspector.
     */
    public void setEditingAllowed(boolean editingAllowed) {
        this.editingAllowed = editingAllowed;
        viewer.updateEditingAllowed();
        viewer.getInspector().getObjectListViewer().updateEditingAllowed();
    }

    public boolean isEditingAllowed() {
        return editingAllowed;
    }

    /**
     * Returns a constant false; the allowSimultaneousViewing field is not consulted.
     */
    public boolean getIgnoreAllowSimultaneousViewing() {
        return false;
    }

    /**
     * Only stores and logs the value; the viewer is not refreshed here, so
     * ObjectInspector.applyPreferences reloads the attribute component afterwards.
     */
    public void setDisplaySystemAttributes(boolean displaySystemAttributes) {
        this.displaySystemAttributes = displaySystemAttributes;
        Message.print("ObjectInspectorOptions",
                "Display system attributes? " + this.displaySystemAttributes);
    }

    public boolean getDisplaySystemAttributes() {
        return displaySystemAttributes;
    }

    public boolean isNameColVisible() {
        return nameColVisible;
    }

    public void setNameColVisible(boolean nameColVisible) {
        this.nameColVisible = nameColVisible;
    }

    public boolean isUserNameColVisible() {
        return userNameColVisible;
    }

    public void setUserNameColVisible(boolean userNameColVisible) {
        this.userNameColVisible = userNameColVisible;
    }

    public boolean isTypeColVisible() {
        return typeColVisible;
    }

    public void setTypeColVisible(boolean typeColVisible) {
        this.typeColVisible = typeColVisible;
    }

    public boolean isToggleButtonsVisible() {
        return toggleButtonsVisible;
    }

    public void setToggleButtonsVisible(boolean toggleButtonsVisible) {
        this.toggleButtonsVisible = toggleButtonsVisible;
    }

    public boolean isClipboardVisible() {
        return clipboardVisible;
    }

    public void setClipboardOptionVisible(boolean clipboardVisible) {
        this.clipboardVisible = clipboardVisible;
    }
}
