package com.torvibex.orbitx.uif.resourcebrowser.table;

import com.torvibex.orbitx.uif.resourcebrowser.browser.Browser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * The resource table of the resource browser window: one resource a row. A double click adds the
 * resource to the workspace; the popup menu is the one of the selected location node.
 */
public final class ResourceTable extends JTable implements ResourceList.Listener {

    private static final long serialVersionUID = 1L;

    private final Browser browser;
    private final ResourceTableModel model = new ResourceTableModel();
    private JPopupMenu popupMenu;

    /**
     * @param browser the browser showing the table
     */
    public ResourceTable(Browser browser) {
        super();
        this.browser = browser;
        setModel(model);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getSelectionModel().addListSelectionListener(event -> this.browser.setSelectedResource(getSelectedResource()));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                Resource resource = getSelectedResource();
                if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event) && resource != null) {
                    ResourceTable.this.browser.addToWorkspace(resource);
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

    /* Selects the row under the mouse and shows the popup menu. */
    private void popup(MouseEvent event) {
        if (!event.isPopupTrigger() || popupMenu == null) {
            return;
        }
        int row = rowAtPoint(event.getPoint());
        if (row >= 0) {
            setRowSelectionInterval(row, row);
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
     * @return the selected resource, or null
     */
    public Resource getSelectedResource() {
        int row = getSelectedRow();
        return (row < 0) ? null : model.getResource(convertRowIndexToModel(row));
    }

    /**
     * @param menu the popup menu of the resources (null for none)
     */
    public void setPopupMenu(JPopupMenu menu) {
        popupMenu = menu;
    }

    /**
     * A list shown changed: the rows are read again.
     */
    @Override
    public void resourceListChanged(ResourceList list) {
        SwingUtilities.invokeLater(model::fireRowCountUpdate);
    }
}
