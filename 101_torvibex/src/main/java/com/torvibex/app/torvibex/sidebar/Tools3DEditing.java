/*
 * Builds the sidebar panel for 3D editing: a toolbar of select, clear-selection, delete, undo and
 * redo buttons, plus a row whose button opens the editing preferences. The constructor takes these
 * actions from the edit and standard function groups of the desktop's 2D function manager. Apart
 * from the preferences button, the panel holds no state of its own. getTitle and getMenuItem
 * expose the localized title for menus.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.torvibex.application.TorviBexApplication;
import com.torvibex.orbitx.interactive.edit.function.EditFunctionGroup;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitNaming;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class Tools3DEditing implements ToolAction.Listener {

    private TorviBexApplication application;
    private UIFDesktop desktop;
    private EditFunctionGroup editFunctionGroup;
    private ToolAction preferencesAction;

    private JPanel mainPanel;

    public Tools3DEditing(TorviBexApplication application) {
        this.application = application;
        this.desktop = this.application.getDesktop();

        // This object is the action's listener, so clicks reach actionPerformed below.
        preferencesAction = ToolActionFactory.create("", "torvibex.menu.preferences", "Preferences", "", this);

        // The 2D function manager is used here too. The casts need groups registered under these
        // exact names with these types.
        ViewportFunctionManager functionManager = desktop.getViewportFunctionManager2D();
        editFunctionGroup = (EditFunctionGroup) functionManager.findFunctionGroup("EditFunctionGroup");
        StandardFunctionGroup standardGroup = (StandardFunctionGroup) functionManager.findFunctionGroup("StandardFunctionGroup");

        JPanel snapLabel = OrbitComponents.createPanel(new HorizontalLayout());
        // The row holds the preferences button at the left and the localized "Editing Preferences"
        // label.
        snapLabel.add(OrbitLookAndFeel.createSideBarPanelButton(preferencesAction), HorizontalLayout.place(0));
        snapLabel.add(OrbitComponents.createLabel(Settings.getLanguage("torvibex.preferences.editing", "Editing Preferences")), HorizontalLayout.place(2));

        JPanel canvas = OrbitLookAndFeel.createSideBarPanel(new VerticalLayout());
        canvas.add(snapLabel, VerticalLayout.place(0));

        OToolBar mainToolBar = OrbitComponents.createToolBar();
        // Wraps the main toolbar's activate-select action in a sidebar button and swaps in the
        // select function's icon.
        JButton activateSelect = application.getMainModule().getActionCenter().getMainToolBar().getActivateSelect().createButton();
        activateSelect = OrbitLookAndFeel.createSideBarPanelButton(activateSelect);
        activateSelect.setIcon(standardGroup.getSelectFunction().getAction().getIcon());
        mainToolBar.add(activateSelect);
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(standardGroup.getSelectFunction().getClearAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getDelete().getStartAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getUndo().getAction().createButton()));
        mainToolBar.add(OrbitLookAndFeel.createSideBarPanelButton(editFunctionGroup.getRedo().getAction().createButton()));

        // The toolbar goes first, then the titled section holding the preferences row.
        mainPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        mainPanel.add(mainToolBar, VerticalLayout.place(0, true));
        mainPanel.add(OrbitLookAndFeel.createSideBarTitledPanel(OrbitNaming.getTextAppearance(), new JComponent[]{canvas}), VerticalLayout.place(2, true));
    }

    public JComponent getComponent() {
        return mainPanel;
    }

    public String getTitle() {
        return Settings.getLanguage("torvibex.tools.3d_edits.label", "3D Edits");
    }

    public JMenuItem getMenuItem(int id, ActionListener listener) {
        JMenuItem menuItem = OrbitComponents.createMenuItem(getTitle());
        // The action command is the id as decimal text, so id 3 gives "3". This lets one shared
        // listener tell menu items apart.
        menuItem.setActionCommand("" + id);
        menuItem.addActionListener(listener);
        return menuItem;
    }

    @Override
    public void actionPerformed(ToolAction toolAction) {
        // Only the preferences action triggers anything; it opens the "editing" item in the
        // extract preference group.
        if (preferencesAction == toolAction) {
            application.openPreferenceItem(DefaultPreferencePanel.PREFERENCE_GROUP_EXTRACT, "editing"); //NOI18N
        }
    }
}
