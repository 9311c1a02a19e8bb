package com.torvibex.orbitx.uif.viewport.standard;

import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

/**
 * Exports the view as shown to an image file chosen by the user.
 */
public final class ExportViewFunction extends AbstractFunction implements ViewportFunction, ToolAction.Listener {

    /** The name of this function */
    public static final String NAME = "ExportView";

    private ViewportFunctionGroup group;
    private I_ViewportComponent viewportComponent;
    private ToolAction action;

    /**
     * Create the export function.
     * @param group - the group of the function
     * @param viewportComponent - the viewport component to export
     */
    public ExportViewFunction(ViewportFunctionGroup group, I_ViewportComponent viewportComponent) {
        this.group = group;
        this.viewportComponent = viewportComponent;
        action = ToolActionFactory.create("", "function.exportview", this);
    }

    /** Get the action that exports the view. */
    @Override
    public ToolAction getAction() {
        return action;
    }

    /** See {@link ViewportFunction#getGroup()} */
    @Override
    public ViewportFunctionGroup getGroup() {
        return group;
    }

    /** See {@link ViewportFunction#getName()} */
    @Override
    public String getName() {
        return NAME;
    }

    /** See {@link ViewportFunction#setEnabled(boolean)} */
    @Override
    public void setEnabled(boolean enabled) {
        action.setEnabled(enabled);
    }

    /** Ask for an image file and export the view to it. */
    @Override
    public void actionPerformed(ToolAction toolAction) {
        if (toolAction != action) {
            return;
        }
        String fileName = FileSelection.selectWriteImage(Settings.getLanguage("function.exportview.title", "Export view"),
                viewportComponent.getComponent(), null, null);
        if (fileName == null) {
            return;
        }
        try {
            ExportView.export(fileName, false, viewportComponent, null, null, false);
        } catch (Exception e) {
            Message.printError("ExportViewFunction", e, "Error while exporting the view to '" + fileName + "'");
        }
    }
}
