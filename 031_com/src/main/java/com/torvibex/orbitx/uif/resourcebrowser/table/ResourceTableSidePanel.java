package com.torvibex.orbitx.uif.resourcebrowser.table;

import com.torvibex.orbitx.uif.resourcebrowser.browser.BrowserSidePanel;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The resource table of a side panel browser: rows may be selected together and dragged onto
 * the data set list; a double click adds the resource to the workspace.
 */
public class ResourceTableSidePanel extends JTable {

    private static final long serialVersionUID = 1L;

    private final BrowserSidePanel browser;
    private final ResourceTableModel model = new ResourceTableModel();
    private JPopupMenu popupMenu;

    /**
     * @param browser the side panel browser showing the table
     */
    public ResourceTableSidePanel(BrowserSidePanel browser) {
        super();
        this.browser = browser;
        setModel(model);
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                int row = getSelectedRow();
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event) && row >= 0) {
                    ResourceTableSidePanel.this.browser.addToWorkspace(model.getResource(convertRowIndexToModel(row)));
                }
            }

            @Override
            public void mousePressed(MouseEvent event) {
                popup(event);
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                popup(event);
            }
        });
    }

    /* Selects the row under the mouse (keeping a selection holding it) and shows the popup menu. */
    private void popup(MouseEvent event) {
        if (!event.isPopupTrigger() || popupMenu == null) {
            return;
        }
        int row = rowAtPoint(event.getPoint());
        if (row >= 0) {
            if (!isRowSelected(row)) {
                setRowSelectionInterval(row, row);
            }
            popupMenu.show(this, event.getX(), event.getY());
        }
    }

    /**
     * @return the model of the table
     */
    public ResourceTableModel getResourceTableModel() {
        return model;
    }

    /**
     * @return the selected resources
     */
    public Resource[] getSelectedResources() {
        int[] rows = getSelectedRows();
        Resource[] resources = new Resource[rows.length];
        for (int i = 0; i < rows.length; i++) {
            resources[i] = model.getResource(convertRowIndexToModel(rows[i]));
        }
        return resources;
    }

    /**
     * @return the scroll pane showing the table, or null when it is not in one
     */
    protected JScrollPane getEnclosingScrollPane() {
        return (getParent() instanceof JViewport && getParent().getParent() instanceof JScrollPane)
                ? (JScrollPane) getParent().getParent() : null;
    }

    /**
     * @param menu the popup menu of the resources (null for none)
     */
    public void setPopupMenu(JPopupMenu menu) {
        popupMenu = menu;
    }
}
