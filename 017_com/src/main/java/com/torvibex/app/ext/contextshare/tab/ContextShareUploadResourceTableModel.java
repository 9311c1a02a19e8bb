/*
 * Defines the eight-column, read-only table model behind the resource table, with localized column
 * headers and public index constants shared by the tab and its cell renderer. Each INDEX_ constant
 * must match the position of its header in COLUMN_NAMES, since rows added by the tab are read back
 * through these indexes. NOTHING is the root-column placeholder that the renderer compares against
 * to draw a row as not editable.
 */
package com.torvibex.app.ext.contextshare.tab;

import com.torvibex.tool.setting.Settings;

import javax.swing.table.DefaultTableModel;

/**
 * {@link DefaultTableModel} for {@link ContextShareUploadResourceTab}.
 * 
 */
public final class ContextShareUploadResourceTableModel extends DefaultTableModel
{
        
    /**
     * Headers are read from Settings once, at class initialization, with English defaults.
     */
    private final static String NAME_COLUMN = Settings.getLanguage("contextshare_upload.model.name", "Name");
    private final static String DATA_TYPE_COLUMN = Settings.getLanguage("contextshare_upload.model.data_type", "Data Type");
    private final static String CONTENT_TYPE_COLUMN = Settings.getLanguage("contextshare_upload.model.content_type", "Content Type");
    private final static String SIZE_COLUMN = Settings.getLanguage("contextshare_upload.model.size", "Size");
    private final static String ROOT_COLUMN = Settings.getLanguage("contextshare_upload.model.root", "Root");
    private final static String OWNER_COLUMN = Settings.getLanguage("contextshare_upload.model.owner", "Owner");
    private final static String CREATED_COLUMN = Settings.getLanguage("contextshare_upload.model.created", "Created");
    private final static String MODIFIED_COLUMN = Settings.getLanguage("contextshare_upload.model.modified", "Modified");
    
    /**
     * Order here fixes the column positions that the INDEX_ constants below refer to.
     */
    private final static String [] COLUMN_NAMES = 
        { NAME_COLUMN, DATA_TYPE_COLUMN, CONTENT_TYPE_COLUMN, SIZE_COLUMN, ROOT_COLUMN, OWNER_COLUMN, CREATED_COLUMN, MODIFIED_COLUMN };

    public final static int INDEX_NAME = 0;
    public final static int INDEX_DATA_TYPE = 1;
    public final static int INDEX_CONTENT_TYPE = 2;
    public final static int INDEX_SIZE = 3;
    public final static int INDEX_ROOT = 4;
    public final static int INDEX_OWNER = 5;
    public final static int INDEX_CREATED = 6;
    public final static int INDEX_MODIFIED = 7;
    
    /**
     * Root-column placeholder; the renderer treats a row whose root text equals it as not
     * editable.
     */
    public final static String NOTHING = "-";
    
    

    /**
     * Constructor.
     */
    public ContextShareUploadResourceTableModel() {
        // Starts with these headers and zero rows; the tab adds and removes rows.
        super(COLUMN_NAMES, 0);
    }
    
    
    /*************************************************************************
     *                             CELL EDITABLE                             *
     *************************************************************************/

    
    /**
     * {@inheritDoc}
     * No cell is editable.
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        // Returns false for every cell, so nothing is edited in place; the renderer's editability
        // only changes the text colour.
        return false;
    }
    
    
    /*************************************************************************
     *                               ON SET VALUE                            *
     *************************************************************************/

    
    /**
     * {@inheritDoc}
     */
    @Override
    public final void setValueAt(Object aValue, int row, int column) {
        // Delegates unchanged to DefaultTableModel.
        super.setValueAt(aValue, row, column);
    }
    
}
