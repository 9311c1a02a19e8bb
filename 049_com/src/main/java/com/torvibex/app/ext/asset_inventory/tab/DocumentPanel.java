package com.torvibex.app.ext.asset_inventory.tab;

import com.torvibex.app.ext.asset_inventory.AssetInventoryClient;
import com.torvibex.app.ext.asset_inventory.document.ContainerDocumentViewer;
import com.torvibex.app.ext.asset_inventory.document.DocumentViewer;
import com.torvibex.app.ext.asset_inventory.document.PopupDocumentTable;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.model.LinkDocument;
import com.torvibex.app.ext.asset_inventory.table_model.DocumentTableModel;
import com.torvibex.tool.Components;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * This panel shows the document associated to the selected AssetObject.
 *
 */
public class DocumentPanel implements MouseListener {

    /**
     * Reference to the client.
     */
    private AssetInventoryClient client;

    /**
     * Main panel.
     */
    private JPanel mainPanel;

    /**
     * Table model using to manage the document table.
     */
    private DocumentTableModel tableModel;

    /**
     * Table which displays the LinkDocument of the selected AssetObject.
     */
    private JTable table;

    /**
     * Pop-up menu aimed to be used when the user right click on the table row.
     */
    private PopupDocumentTable popupTable;

    /**
     * Container of DocumentViewer.
     */
    private ContainerDocumentViewer viewerContainer;

    /**
     * List of the document-links.
     */
    private ArrayList<LinkDocument> linkDocuments;

    /**
     * Constructor.
     * @param client Reference to the client.
     */
    public DocumentPanel(AssetInventoryClient client) {
        this.client = client;
        this.linkDocuments = new ArrayList<>();
        this.popupTable = new PopupDocumentTable(this);
        this.viewerContainer = new ContainerDocumentViewer();

        //Creates the top panel.
        JPanel topPanel = InspectorTab.createTopPanel(null);

        //Creates the table.
        tableModel = new DocumentTableModel(this);
        table = OrbitComponents.createTable();
        // With column reordering off, the columns stay in model order.
        table.getTableHeader().setReorderingAllowed(false);
        table.setModel(tableModel);
        // This panel handles the table's mouse events itself; each handler below ignores events
        // from any other component.
        table.addMouseListener(this);

        //Creates the column headers.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        Components.setColumnNameTooltips(table);
        table.setToolTipText(AssetInventoryClient.TABLE_OPTIONS);
        JScrollPane tableScrollPane =  OrbitComponents.createScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        //Creates the document panel.
        mainPanel = OrbitComponents.createPanel(new BorderLayout(5, 0));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(tableScrollPane, BorderLayout.CENTER);
    }

    /**
     * Returns the component representing the document panel.
     * @return Component representing the document panel.
     */
    public JComponent getComponent() {
        return mainPanel;
    }

    /**
     * Not implemented.
     * Set the buttons and the menu actions enabled or disabled depending on the selected object.
     */
    public void enabledComponents() {
    }

    /**
     * Updates the document panel when the selected AssetObject is changed.
     */
    public void updatePanel() {
        AssetObject selectedAssetObject = client.getSelectedAssetObject();
        if(selectedAssetObject == null) {
            // No selected AssetObject gives an empty list, so the table shows zero rows instead of
            // reading a null list.
            this.linkDocuments = new ArrayList<>();
        } else {
            // This panel keeps the list the AssetObject returns; no copy is made here.
            this.linkDocuments = selectedAssetObject.getLinkDocuments();
        }
        // The selection is cleared before the data-changed event, so a row index chosen in the
        // previous AssetObject's list is not applied to the new one.
        table.clearSelection();
        // The list reference was replaced, so the model must tell the table to read the row count
        // and values again.
        tableModel.fireTableDataChanged();
        table.repaint();
    }

    /**
     * Not implemented.
     * Updates the document panel when the content of the selected AssetObject is updated and not changed.
     */
    protected void updateDisplay() {
    }

    /**
     * Not implemented.
     * Updates the document panel when an object has been added to the AssetObject.
     */
    protected void setPanelAfterAddingObject() {
    }

    /**
     * Returns the list of LinkDocument.
     * @return List of LinkDocument.
     */
    public ArrayList<LinkDocument> getLinkDocuments() {
        return linkDocuments;
    }

    /**
     * Returns the selected LinkDocument or null if no selected LinkDocument.
     * @return Selected LinkDocument or null if no selected LinkDocument.
     */
    private LinkDocument getSelectedDocument() {
        int rowIndex;
        // getSelectedRow returns -1 when no row is selected.
        if((rowIndex = table.getSelectedRow()) < 0) {
            return null;
        }
        // The view row index goes straight to the model, so view and model row order are assumed
        // to be the same.
        return tableModel.getSelectedLinkDocument(rowIndex);
    }

    /**
     * Not implemented.
     * Delete the selected LinkDocument.
     */
    public void doDeleteAction() {
    }

    /**
     * Shows the pop up menu for document panel.
     * @param invoker The component invoking the popup menu.
     * @param x The x coordinate.
     * @param y The y coordinate.
     */
    private void showPopupMenu(Component invoker, int x, int y){
        if(table.getSelectedRow() < 0) {
            // With no selected row, all three buttons are hidden and the menu is not shown at all.
            this.popupTable.setButtonVisible(false, false, false);
            return;
        }

        LinkDocument selectedDocument;
        // This can still be null if the model returns no document for the selected row.
        if((selectedDocument = getSelectedDocument()) == null) {
            return;
        }

        //Shows the buttons
        if(viewerContainer.mustDocumentShown(selectedDocument)) {
            // The first two flags are always opposite and depend on mustDocumentShown; the third
            // is always true once a row is selected.
            popupTable.setButtonVisible(true, false, true);
        } else {
            popupTable.setButtonVisible(false, true, true);
        }
        // The menu opens at the event point, in the table's coordinates.
        popupTable.show(invoker, x, y);
    }

    /**
     * Shows the selected document in a new viewer if it must be shown.
     */
    public void showDocument() {

        LinkDocument selectedDocument;
        if((selectedDocument = getSelectedDocument()) == null) {
            return;
        }

        AssetObject selectedAssetObject;
        // Both a selected document and a selected AssetObject are needed; if either is missing,
        // the call ends with no message.
        if((selectedAssetObject = client.getSelectedAssetObject()) == null) {
            return;
        }

        Message.print("DocumentPanel", "Selected link-document : "+selectedDocument);

        //Shows the document
        DocumentViewer documentViewer = new DocumentViewer(client, selectedAssetObject, selectedDocument);
        // The viewer is built before this check; when mustDocumentShown is false, it is never
        // added to the container.
        if(viewerContainer.mustDocumentShown(selectedDocument)) {
            viewerContainer.addDocumentViewer(documentViewer);
        }
    }

    /**
     * Hide the selected document.
     */
    public void hideDocument() {

        LinkDocument selectedDocument;
        if((selectedDocument = getSelectedDocument()) == null) {
            return;
        }

        //Hides the document in the viewer.
        viewerContainer.removeDocumentViewer(selectedDocument);
    }

    /**
     * Removes the selected document; currently it is only hidden from the viewer.
     */
    public void removeDocument() {
        LinkDocument selectedDocument;
        if((selectedDocument = getSelectedDocument()) == null) {
            return;
        }
        // hideDocument reads the selection again itself; the check above only returns early when
        // nothing is selected.
        hideDocument();
    }

    /**
     * Invoked when the mouse button has been clicked (pressed and released) on a component.
     * @param e All the event data.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // Right-button clicks, presses and releases all reach showPopupMenu, and each call reads
        // the current selection and uses the newest event point.
        if(SwingUtilities.isRightMouseButton(e)) { //Pop-up menu for the row selection.
            if(e.getComponent() == table) {
                showPopupMenu(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Invoked when the mouse enters a component.
     * @param e All the event data.
     */
    @Override
    public void mouseEntered(MouseEvent e) { }

    /**
     * Invoked when the mouse exits a component.
     * @param e All the event data.
     */
    @Override
    public void mouseExited(MouseEvent e) { }

    /**
     * Invoked when a mouse button has been pressed on a component.
     * @param e All the event data.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // Events from any component other than the table are ignored.
        if(e.getComponent() == table) {
            //Pop-up menu.
            if(SwingUtilities.isRightMouseButton(e)) {
                showPopupMenu(e.getComponent(), e.getX(), e.getY());
                // A right-button press never reaches the double-click check below.
                return;
            }
            //Open document.
            if(e.getClickCount() == 2) {
                // Only a count of exactly 2 opens the document. A third quick press has count 3
                // and opens nothing more.
                showDocument();
            }
        }
    }

    /**
     * Invoked when a mouse button has been released on a component.
     * @param e All the event data.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if(SwingUtilities.isRightMouseButton(e)) { //Pop-up menu for the row selection.
            if(e.getComponent() == table) {
                showPopupMenu(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
