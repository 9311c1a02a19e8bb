/*
 * Shows one group of tools in the sidebar, chosen by the integer type held in the shared
 * ToolsTypes object, under a title panel. Callers get the panel through getComponent or one of the
 * navigate methods; each sets or keeps the type and calls refreshPanel, which rebuilds the panel
 * from that type. The popup menu carries action commands "0" to "5" for its own groups and feeds
 * them back to actionPerformed, while the other-tools entries are added and handled by ToolsOther.
 * ToolsView is the scrollable content shared by both classes, so tools only ever scroll
 * vertically.
 */
package com.torvibex.app.torvibex.sidebar;

import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * This is the sidebar panel with the 2D tools.
 */
public class ToolsSideBar2D implements ActionListener {
    /**
     * The types manager.
     */
    private ToolsTypes types;

    /**
     * The main panel.
     */
    private JPanel panel;

    /**
     * The popup menu to select the tools.
     */
    private JPopupMenu popupMenu;

    /**
     * The view of the tools in the scroll pane.
     */
    private ToolsView view;

    /**
     * The scroll pane of the tools, vertical only.
     */
    private JScrollPane scrollPane;

    /**
     * The 2D tools panel.
     *
     * @param types The types manager.
     */
    public ToolsSideBar2D(ToolsTypes types) {
        this.types = types;

        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.view = new ToolsView();
        // The scroll pane is not added to the panel here; refreshPanel adds it through scrolled
        // each time a scrollable group is shown.
        this.scrollPane = OrbitComponents.createScrollPane(this.view, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * Put the tools in the scroll pane, so that tools higher than the sidebar scroll vertically.
     * Other tools than those shown open at their top.
     *
     * @param tools The component of the tools.
     * @return The scroll pane.
     */
    private JScrollPane scrolled(Component tools) {
        // The scroll position is reset only when a different component is put in, so the same
        // group keeps its offset across refreshes; the count check comes first because
        // getComponent(0) on an empty view would throw.
        if (this.view.getComponentCount() == 0 || this.view.getComponent(0) != tools) {
            this.scrollPane.getViewport().setViewPosition(new Point());
        }
        // The view holds exactly one component, so the old tools are removed before the new ones
        // are added.
        this.view.removeAll();
        this.view.add(tools, BorderLayout.CENTER);
        return this.scrollPane;
    }

    /**
     * Refresh the panel.
     */
    private void refreshPanel() {
        // The panel is emptied and rebuilt on every call, so the type alone decides what is shown.
        this.panel.removeAll();
        if (this.types.getType() == 0) {
            this.panel.add(scrolled(this.types.get2DEdits().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.2d_edit.label", "2D Edits")), BorderLayout.NORTH);
        } else if (this.types.getType() == 1) {
            this.panel.add(scrolled(this.types.get2DConstructions().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.constructions.label", "2D Constructions")), BorderLayout.NORTH);
        } else if (this.types.getType() == 2) {
            this.panel.add(scrolled(this.types.get2DAnnotations().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.annotations.label", "2D Annotations")), BorderLayout.NORTH);
        } else if (this.types.getType() == 3) {
            this.panel.add(scrolled(this.types.getPointCloudSelection().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.3d_pointcloud.selection.label", "3D Point Cloud Selection")), BorderLayout.NORTH);
        } else if (this.types.getType() == 5) {
            this.panel.add(scrolled(this.types.getAnnotationControlPanel().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations")), BorderLayout.NORTH);
        } else if (this.types.getType() == 7) {
            // The other tools are not wrapped in scrolled because ToolsOther has its own scroll
            // pane; false keeps getComponent from switching the tool it currently shows.
            this.panel.add(this.types.getOtherTools().getComponent(false), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(this.types.getOtherTools().getTitle()), BorderLayout.NORTH);
        } else if (this.types.getType() == 6) {
            this.panel.add(scrolled(this.types.get3DEdits().getComponent()), BorderLayout.CENTER);
            this.panel.add(OrbitLookAndFeel.getTitlePanel(this.types.get3DEdits().getTitle()), BorderLayout.NORTH);
        } else {
            // Any type without a branch above, such as 4, is reset: to 0 (2D Edits) normally, or
            // to 7 in import/upload mode, where only the other tools exist; the new type is then
            // stored in ToolsTypes for later calls.
            if (!this.types.isImportUpload()) {
                this.types.setType(0);
            } else {
                this.types.setType(7);
            }
            if (this.types.getType() == 0) {
                this.panel.add(scrolled(this.types.get2DEdits().getComponent()), BorderLayout.CENTER);
                this.panel.add(OrbitLookAndFeel.getTitlePanel(Settings.getLanguage("torvibex.tools.2d_edit.label", "2D Edits")), BorderLayout.NORTH);
            } else if (this.types.getType() == 7) {
                this.panel.add(this.types.getOtherTools().getComponent(false), BorderLayout.CENTER);
                this.panel.add(OrbitLookAndFeel.getTitlePanel(this.types.getOtherTools().getTitle()), BorderLayout.NORTH);
            }
        }
        // Components were swapped after the panel may already be shown, so layout and painting
        // must be redone.
        this.panel.revalidate();
        this.panel.repaint();
    }

    /**
     * Update the popup menu.
     *
     * @param popupMenu The popup menu.
     */
    public void setFontPopupMenu(JPopupMenu popupMenu) {
        // Nothing happens until this class has built its popup menu, and only that menu is
        // restyled. The item whose command equals the type is bolded, for example "2" when 2D
        // Annotations is shown; with type 7 the other-tools entry whose command matches the
        // current title is bolded instead.
        if (this.popupMenu != null) {
            if (popupMenu == this.popupMenu) {
                ToolsOther.setFontPopupMenu(this.popupMenu, this.types.getType(), this.types.getOtherTools().getTitle(), 7);
            }
        }
    }

    /**
     * Returns the popup menu to select the tools.
     *
     * @return The popup menu.
     */
    public JPopupMenu getPopupMenu() {
        // The menu is built once on first call and reused, so its entries reflect the state at
        // that moment; in import/upload mode it gets no group entries at all.
        if (this.popupMenu == null) {
            this.popupMenu = OrbitComponents.createPopupMenu();
            if (!this.types.isImportUpload()) {
                JMenuItem item0 = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.2d_edit.label", "2D Edits"));
                item0.setActionCommand("0");
                item0.addActionListener(this);
                this.popupMenu.add(item0);

                JMenuItem item1 = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.constructions.label", "2D Constructions"));
                item1.setActionCommand("1");
                item1.addActionListener(this);
                this.popupMenu.add(item1);

                JMenuItem item2 = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.annotations.label", "2D Annotations"));
                item2.setActionCommand("2");
                item2.addActionListener(this);
                this.popupMenu.add(item2);

                JMenuItem item3 = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_pointcloud.selection.label", "3D Point Cloud Selection"));
                item3.setActionCommand("3");
                item3.addActionListener(this);
                this.popupMenu.add(item3);

                JMenuItem item5 = OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.tools.3d_annotations.label", "3D Annotations"));
                item5.setActionCommand("5");
                item5.addActionListener(this);
                this.popupMenu.add(item5);
                // This entry is built by the 3D edits panel itself but reports to this listener.
                this.popupMenu.add(this.types.get3DEdits().getMenuItem(ToolsTypes.TYPE_3D_EDIT, this));

                this.popupMenu.addSeparator();
            }
            // False adds every other-tools entry, not only the import tools; those entries report
            // to ToolsOther, not to this class.
            this.types.getOtherTools().setPopupMenu(this.popupMenu, false);
        }
        return this.popupMenu;
    }

    /**
     * Refreshes and returns the main panel.
     *
     * @return The panel.
     */
    public JComponent getComponent() {
        // Refreshing before returning makes sure a caller never gets a panel built for an older
        // type.
        refreshPanel();
        return this.panel;
    }

    /**
     * Navigate to the 2D annotations.
     */
    public void navigateTo2DAnnotations() {
        this.types.setType(2);
        refreshPanel();
    }

    /**
     * Navigate to the 3D point cloud selections.
     */
    public void navigateToPointCloudSelection() {
        this.types.setType(3);
        refreshPanel();
    }

    /**
     * Navigate to the 3D annotation manipulation.
     */
    public void navigateTo3DAnnotations() {
        this.types.setType(5);
        refreshPanel();
    }

    /**
     * Navigate to the 2D constructions.
     */
    public void navigateTo2DConstructions() {
        this.types.setType(1);
        refreshPanel();
    }

    /**
     * Navigate to the 2D constructions.
     */
    public void navigateTo2DFence() {
        // Uses the same type as navigateTo2DConstructions, so the fence tools are shown within 2D
        // Constructions.
        this.types.setType(1);
        refreshPanel();
    }

    /**
     * Navigate to the 2D edits.
     */
    public void navigateTo2DEditing() {
        this.types.setType(0);
        refreshPanel();
    }

    /**
     * Navigate to the 3D edits.
     */
    public void navigateTo3DEditing() {
        this.types.setType(6);
        refreshPanel();
    }

    /**
     * Navigate to the other tools.
     */
    public void navigateToTools() {
        this.types.setType(7);
        refreshPanel();
    }

    /**
     * The map canvas is switched.
     */
    public void switchedMapCanvas() {
        // Only the three 2D groups are told of the canvas switch.
        this.types.get2DAnnotations().updateEnabledForView();
        this.types.get2DEdits().switchedMapCanvas();
        this.types.get2DConstructions().updateEnabledState();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o instanceof JMenuItem) {
            JMenuItem item = (JMenuItem) o;
            String command = item.getActionCommand();
            if (command == null) {
                return;
            }
            // The sidebar is made visible before the type changes, for every non-null command,
            // even one that matches no branch below.
            this.types.showSidebarWithTools();
            if (command.equals("0")) {
                // 2D Edits.
                navigateTo2DEditing();
            } else if (command.equals("1")) {
                // 2D constructions.
                navigateTo2DConstructions();
            } else if (command.equals("2")) {
                navigateTo2DAnnotations();
            } else if (command.equals("3")) {
                navigateToPointCloudSelection();
            } else if (command.equals("5")) {
                navigateTo3DAnnotations();
            } else if (command.equals("6")) {
                navigateTo3DEditing();
            }
            // Called after every command, including one that matched nothing, so the annotation
            // panel can react to the sidebar change.
            this.types.getAnnotationControlPanel().changeVisibleSidebarPanel();
        }
    }

    /**
     * The view of the tools: as wide as the sidebar, and as high as it where the tools fit.
     */
    static final class ToolsView extends JPanel implements Scrollable {

        ToolsView() {
            super(new BorderLayout());
            // Not opaque, so the scroll pane's background shows around the tools.
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The viewport asks for the tools' own preferred size, with no extra limit.
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Each unit scroll moves 16 pixels, whatever the orientation or direction.
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            // A block scroll moves one full visible height vertically, or one width horizontally.
            return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // The view is always laid out at the viewport width, so the tools wrap to the sidebar
            // and never need horizontal scrolling.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // The view stretches to the viewport only while it fits: with a viewport 600 high and
            // tools preferring 400 it becomes 600 high, but with tools preferring 900 it keeps 900
            // and the vertical scrollbar appears.
            return getParent().getHeight() >= getPreferredSize().height;
        }
    }
}
