package com.torvibex.app.ext.mapping.client;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The detached views window: while the "rearrange views" preference is on, the mapping extensions
 * hand their views here (per mapping type) and the window shows all of them tiled, or one of them
 * maximized. The reattach button (and closing the window) gives the views back to their tabs.
 */
public final class RearrangeViewsManager implements ActionListener {

    /** The mapping extension, whose rearrange toggle the reattach button switches off. */
    private final MappingExtension extension;
    /** The views of each mapping type, in the order the types first handed views. */
    private final LinkedHashMap<String, ArrayList<RearrangeView>> viewsByType = new LinkedHashMap<String, ArrayList<RearrangeView>>();
    /** The view component shown alone, null when all views are shown. */
    private Component maximizedView;
    /** The panel holding the view containers. */
    private final JPanel viewsPanel;
    /** The button that reattaches the views to their tabs. */
    private final JButton reattachButton;
    /** The window, made the first time it is shown. */
    private JFrame window;

    /**
     * Creates the manager of the detached views window.
     * @param extension the mapping extension
     */
    public RearrangeViewsManager(MappingExtension extension) {
        this.extension = extension;
        this.viewsPanel = OrbitComponents.createPanel(new GridLayout(1, 1, 4, 4));
        this.reattachButton = OrbitComponents.createButton(Settings.getLanguage("mapping.rearrange_views.button.reattach", "Reattach"));
        this.reattachButton.addActionListener(this);
    }

    /**
     * Set the views of a mapping type, replacing its earlier views, and lay out the window again.
     * A maximized view that is no longer among the views is restored.
     * @param mappingType the mapping type
     * @param rearrangeViews the views, null or empty to remove the type's views
     */
    public void setRearrangeViews(String mappingType, ArrayList<RearrangeView> rearrangeViews) {
        /* Store the views of the type. */
        if ((rearrangeViews == null) || rearrangeViews.isEmpty()) {
            viewsByType.remove(mappingType);
        }
        else {
            viewsByType.put(mappingType, new ArrayList<RearrangeView>(rearrangeViews));
        }
        /* A maximized view that left is restored. */
        if ((maximizedView != null) && (findView(maximizedView) == null)) {
            maximizedView = null;
            MappingPreferencesManager.fireMappingPreferencesListeners(MappingPreferencesManager.MAXIMIZE_RESTORE_VIEWS);
        }
        layoutViews();
    }

    /**
     * Maximize a view (show it alone in the window) or, with null, restore all views. The mapping
     * preference listeners are told "MaximizeRestoreViews" when the state changes.
     * @param viewComponent the view component of the view to maximize, null to restore
     */
    public void setMaximizeOrRestoreView(Component viewComponent) {
        Component view = viewComponent;
        /* A component that is not one of the views restores. */
        if ((view != null) && (findView(view) == null)) {
            Message.printWarning("RearrangeViewsManager", "The view to maximize is not one of the rearranged views");
            view = null;
        }
        if (view == maximizedView) {
            return;
        }
        maximizedView = view;
        layoutViews();
        MappingPreferencesManager.fireMappingPreferencesListeners(MappingPreferencesManager.MAXIMIZE_RESTORE_VIEWS);
    }

    /**
     * Get if a view is maximized.
     * @return true while one view is shown alone
     */
    public boolean isRearrangeViewsMaximized() {
        return maximizedView != null;
    }

    /**
     * Get the button that reattaches the views to their tabs.
     * @return the reattach button
     */
    public JButton getReattachButton() {
        return reattachButton;
    }

    /**
     * Show or hide the detached views window.
     * @param visible true to show it
     */
    public void showWindow(boolean visible) {
        if (visible) {
            if (window == null) {
                /* Make the window. */
                window = new JFrame(Settings.getLanguage("mapping.rearrange_views.title", "Mapping Views"));
                window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                window.getContentPane().setLayout(new BorderLayout());
                window.getContentPane().add(viewsPanel, BorderLayout.CENTER);
                window.setSize(1024, 768);
                window.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        reattachButton.doClick();
                    }
                });
            }
            layoutViews();
            window.setVisible(true);
            window.toFront();
        }
        else if (window != null) {
            window.setVisible(false);
        }
    }

    /**
     * The reattach button: hide the window and switch the rearrange preference off, which gives
     * the views back to their tabs.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == reattachButton) {
            showWindow(false);
            viewsByType.clear();
            maximizedView = null;
            layoutViews();
            extension.deselectToggleRearrangeViews();
        }
    }

    /**
     * Find the view of a view component.
     * @param viewComponent the view component
     * @return the view, null when none has this component
     */
    private RearrangeView findView(Component viewComponent) {
        for (ArrayList<RearrangeView> views : viewsByType.values()) {
            for (RearrangeView view : views) {
                if (view.getViewComponent() == viewComponent) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Place the view containers in the panel: the maximized one alone, else all of them in a grid
     * of about as many columns as rows.
     */
    private void layoutViews() {
        viewsPanel.removeAll();
        ArrayList<Component> containers = new ArrayList<Component>();
        RearrangeView maximized = (maximizedView != null) ? findView(maximizedView) : null;
        if (maximized != null) {
            containers.add(maximized.getContainerComponent());
        }
        else {
            for (ArrayList<RearrangeView> views : viewsByType.values()) {
                for (RearrangeView view : views) {
                    containers.add(view.getContainerComponent());
                }
            }
        }
        /* Columns: the square root rounded up, rows as needed (5 views give 3 x 2). */
        int count = Math.max(1, containers.size());
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = (count + columns - 1) / columns;
        viewsPanel.setLayout(new GridLayout(rows, columns, 4, 4));
        for (Component container : containers) {
            viewsPanel.add(container);
        }
        viewsPanel.revalidate();
        viewsPanel.repaint();
    }
}
