package com.torvibex.orbitx.interactive.edit.function;

import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.setting.Settings;

import java.awt.BorderLayout;

import javax.swing.JToolBar;

/**
 * A small window holding a tool bar with the buttons of the functions of an edit function group.
 */
public final class EditFunctionToolbar {

    private final ChildWindow window;

    /**
     * @param group the group whose functions get buttons
     */
    public EditFunctionToolbar(EditFunctionGroup group) {
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        for (ViewportFunction function : group.getFunctions()) {
            function.addToToolBar(toolBar);
        }
        window = new ChildWindow(null, Settings.getLanguage("interactive.editeditor.toolbar.title",
                EditFunctionGroup.TOOLBAR_NAME));
        window.getContentPane().add(toolBar, BorderLayout.CENTER);
        window.pack();
    }

    /** @return the window */
    public ChildWindow getWindow() {
        return window;
    }
}
