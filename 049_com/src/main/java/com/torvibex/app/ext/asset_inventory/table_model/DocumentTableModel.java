/*
 * Shows the LinkDocument rows held by a DocumentPanel as a read-only six-column Swing table: id,
 * state, description, type, file pointer and info. Rows are read from the panel's list on every
 * call, so the table reflects its current contents. getSelectedLinkDocument maps a view row back
 * to the same list entry. The type column turns the numeric file type code, stored as text, into
 * one of three localised names.
 */
package com.torvibex.app.ext.asset_inventory.table_model;

import com.torvibex.app.ext.asset_inventory.model.LinkDocument;
import com.torvibex.app.ext.asset_inventory.tab.DocumentPanel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for the document step.
 */
public final class DocumentTableModel
        extends AbstractTableModel
{
	/**
	 * These labels are static final, so they are resolved once at class initialisation. The order
	 * of columnNames below must match the indices used in getColumnName and getValueAt.
	 */
	private static final String idLabel = Settings.getLanguage("asset_inventory.document.model.id", "ID");
	private static final String statusLabel = Settings.getLanguage("asset_inventory.document.model.status", "Status");
	private static final String descriptionLabel = Settings.getLanguage("asset_inventory.document.model.description", "Description");
	private static final String typeLabel = Settings.getLanguage("asset_inventory.document.model.type", "Type");
	private static final String fileLabel = Settings.getLanguage("asset_inventory.document.model.file", "File");
	private static final String infoLabel = Settings.getLanguage("asset_inventory.document.model.info", "Info");

	private static final String[] columnNames = {
			idLabel,
			statusLabel,
			descriptionLabel,
			typeLabel,
			fileLabel,
			infoLabel
	};

	/**
	 * These are the file type codes as parsed from LinkDocument.getFileType; getValueAt maps each
	 * one to an entry of typeNames in reverse order.
	 */
	public static final int TYPE_DOCUMENT = 0;
	public static final int TYPE_NONE_GEOREF = 1;
	public static final int TYPE_GEOREF = 2;


    /**
     * Entry 0 is a placeholder; getValueAt picks entries 1 to 3 for codes 2, 1 and 0 respectively.
     */
    private static final String[] typeNames = { "-type-",
			Settings.getLanguage("asset_inventory.step.doc.combobox.type3", "Plan in Lambert"),
			Settings.getLanguage("asset_inventory.step.doc.combobox.type2", "Ander plan"),
			Settings.getLanguage("asset_inventory.step.doc.combobox.type1", "Overige documenten")};

    private DocumentPanel documentPanel;

    /**
     * Creates a new {@link TableModel}.
     *
     * @param documentPanel DocumentPanel
     */
    public DocumentTableModel(DocumentPanel documentPanel)
    {
        this.documentPanel = documentPanel;
    }

    /**
     * Recuperation de la ligne du tableau associe a un document.
     *
     * @param rowIndex row index
     * @return LinkDocument
     */
    public final LinkDocument getSelectedLinkDocument(int rowIndex)
    {
        // This indexes the panel's list directly, so rowIndex must be a model row within the range
        // of that list.
        return documentPanel.getLinkDocuments().get(rowIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getRowCount()
    {
        return documentPanel.getLinkDocuments().size();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final int getColumnCount()
    {
        return columnNames.length;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final String getColumnName(int columnIndex)
    {
	    if (columnIndex == 0)
	    {
		    return idLabel;
	    }
	    else if (columnIndex == 1)
	    {
		    return statusLabel;
	    }
	    else if (columnIndex == 2)
	    {
		    return descriptionLabel;
	    }
	    else if (columnIndex == 3)
	    {
		    return typeLabel;
	    }
	    else if (columnIndex == 4)
	    {
		    return fileLabel;
	    }
	    else if (columnIndex == 5)
	    {
		    return infoLabel;
	    }

	    // A column outside 0..5 gets its own index as the header text.
	    return "" + columnIndex;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final Object getValueAt(int rowIndex, int columnIndex)
    {
        // A negative row or an empty list gives a null cell rather than a list lookup.
        if (rowIndex < 0)
        {
            return null;
        }

        ArrayList<LinkDocument> linkDocuments = documentPanel.getLinkDocuments();

        if (linkDocuments.size() == 0)
        {
            return null;
        }

        LinkDocument linkDocument = linkDocuments.get(rowIndex);

        if (columnIndex == 0)
        {
            return linkDocument.getDocumentId();
        }
        else if (columnIndex == 1)
        {
            return linkDocument.getState();
        }
        else if (columnIndex == 2)
        {
            return linkDocument.getDescription();
        }
        else if (columnIndex == 3)
        {
            String type = linkDocument.getFileType();
            // The stored type is text, and -1 is passed as the fallback to getInteger. For
            // example, "2" parses to 2, which is TYPE_GEOREF, and shows typeNames[1], while "9"
            // matches no code and is shown as "9".
            int ityp = Numbers.getInteger(type, -1);
            if (ityp == TYPE_DOCUMENT)
            {
                return typeNames[3];
            }
            else if (ityp == TYPE_NONE_GEOREF)
            {
                return typeNames[2];
            }
            else if (ityp == TYPE_GEOREF)
            {
                return typeNames[1];
            }
            return "" + ityp;
        }
        else if (columnIndex == 4)
        {
            return linkDocument.getFilePointer();
        }
        else if (columnIndex == 5)
        {
            return linkDocument.getInfo();
        }

        // An unknown column gives an empty string.
        return "";
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }
}
