/*
 * Hosts a PreferencesView in a dialog that is hidden, not disposed, when closed, so the same view
 * and its listeners are reused each time it is shown. The constructor builds the view with this
 * window as its DefaultPreferencePanel context, then wraps it in a panel and a 680×600 dialog
 * whose resizability comes from a debug setting. setWindowVisible refreshes the beta tooltip and
 * the storage-unit panel before each showing. openPreferenceWindow goes through the supplied
 * action instead.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.orbitx.interactive.construction.preference.ConstructionPreferenceManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewport.SnapPreferences;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONavigator;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.WindowConstants;

/**
 * Window containing components of management of preferences, with title,
 * resizable or not,
 */
public class PreferencesWindow implements
        DefaultPreferencePanel.Context, ONavigator.Listener {
    private UIFDesktop desktop;
    private JDialog dialog;
    private JPanel panel;
    private PreferencesView view;
    private ToolAction openAction;

    //No closing operation is needed because the dialog window is hidden instead.
    /**
     * Constructor of the preference window. 
     * @param aPreferenceManager
     * @param snapPreferences
     * @param constructionPreferenceManager
     * @param parent
     *            If not present, a MessageDialog's default JFrame is taken as
     *            parent.
     */

    public PreferencesWindow(UIFDesktop desktop,
                             ToolAction openAction,
                             SnapPreferences snapPreferences,
                             UIFPreferenceManager aPreferenceManager,
                             ConstructionPreferenceManager constructionPreferenceManager,
                             Frame parent) {
        this.desktop = desktop;
        this.openAction = openAction;
        view = new PreferencesView(this.desktop,
                this, aPreferenceManager, snapPreferences, constructionPreferenceManager);
        panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(view.getComponent(), BorderLayout.CENTER);
        // If the dialog has not a parent -> recover MessageDialog's default
        // JFrame.
        if (parent == null) {
            parent = MessageDialog.getDefaultFrame();
        }
        // The dialog gets an empty title here. The localized title is set as the last step of the
        // constructor.
        dialog = OrbitComponents.createDialog(parent, "", false);
        dialog.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

        // The setting defaults to false, so the dialog normally has a fixed size. Only a true
        // value makes it resizable.
        boolean forcePreferencesDialogResize = Numbers.getBoolean(
                Settings.get(Settings.DEBUG_KAREN, String.valueOf(false)), false);
        if (forcePreferencesDialogResize) {
            dialog.setResizable(true);
        } else {
            dialog.setResizable(false);
        }


        dialog.getContentPane().add(panel);
        dialog.setSize(680, 600);
        Object oo = null;
        dialog.setTitle(Settings.getLanguage("torvibex.preferences.title", "Preferences"));
    }

    public PreferencesView getView() {
        return view;
    }

    public JPopupMenu getPopupMenu() {
        return view.getPopupMenu();
    }

    public void setFontPopupMenu(JPopupMenu fontPopup) {
        view.setFontPopupMenu(fontPopup);
    }

    public void setWindowVisible(boolean visible) {
        // The refresh runs only when showing. The storage-unit panel follows whether the catalog
        // manager currently has a catalog listener, so it can change between openings.
        if(visible) {
            view.setTooltipBeta();
            view.setStorageUnitPanelVisible(
                    desktop.getCatalogManager().hasCatalogListener());
        }
        dialog.setVisible(visible);
    }
    
    public boolean isWindowVisible() {
        return dialog.isVisible();
    }
    
    public void centerOnWindow(JFrame parent) {
        Components.centerOn(parent, dialog);
    }

    /**
     * Both navigator callbacks are intentionally empty in this window.
     */
    @Override
    public void preferenceHomeOpen(ONavigator navigator) {
    }

    @Override
    public void preferenceItemOpen(ONavigator navigator, String group, String com_function) {
    }

    /**
     * Open the Preferences dialog.
     */
    public void openPreferenceWindow() {
        // Opening is delegated to the action given at construction, not done by calling
        // setWindowVisible directly.
        openAction.doAction();
    }
}
