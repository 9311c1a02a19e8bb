package com.torvibex.app.ext.photolocator.function;

import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Base of the photo functions of the photo locator: an action whose listener runs the function on
 * the selected photo, added to popups and toolbars.
 */
public abstract class AbstractPhotoFunction implements I_PhotoFunction, ToolAction.Listener {

    /** The group of the function. */
    protected final PhotoFunctionGroup group;

    private final String name;
    private final ToolAction action;

    /**
     * @param group   The group of the function.
     * @param name    The name of the function.
     * @param id      The language identifier of the action.
     * @param label   The default label.
     * @param toolTip The default tool tip.
     */
    protected AbstractPhotoFunction(PhotoFunctionGroup group, String name, String id, String label, String toolTip) {
        this.group = group;
        this.name = name;
        this.action = ToolActionFactory.create("", id, label, toolTip, this);
        this.action.setEnabled(false);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ToolAction getAction() {
        return this.action;
    }

    @Override
    public void addToToolbar(JToolBar toolbar, boolean small) {
        toolbar.add(this.action.createButton(!small || this.action.getIcon() == null, true, true));
    }

    @Override
    public void addToPopup(JPopupMenu menu) {
        this.action.addTo(menu);
    }

    @Override
    public void updateEnabled() {
        this.action.setEnabled(isEnabled(this.group.getPhotoBrowser().getSelectedPhoto()));
    }

    /**
     * @param selected The selected photo, or null.
     * @return True when the function can run now.
     */
    protected abstract boolean isEnabled(Photo selected);

    /**
     * Runs the function.
     *
     * @param selected The selected photo, or null.
     */
    protected abstract void run(Photo selected) throws Exception;

    @Override
    public void actionPerformed(ToolAction receiver) {
        if (receiver != this.action) {
            return;
        }
        try {
            run(this.group.getPhotoBrowser().getSelectedPhoto());
        } catch (Exception e) {
            Message.printError(getClass().getSimpleName(), e, "Error while running the photo function " + this.name);
        }
        this.group.updateEnabled();
    }
}
