package com.torvibex.app.ext.cloud3dm.tab;

import com.torvibex.tool.setting.Settings;

import javax.swing.table.DefaultTableModel;

/**
 * {@link DefaultTableModel} for {@link CloudUploadSymbolTab}: one row a symbol (model), in the
 * column order of {@link CloudUploadItem#getObjects()} (id, name, thumbnail flag, created,
 * modified, files, bytes, upload percentage, storage space, status).
 */
final class CloudUploadSymbolTableModel extends DefaultTableModel {

    private static final long serialVersionUID = 1L;

    /**
     * Header labels are looked up once, at class load, with English fallbacks. The order must match
     * {@link CloudUploadItem#getObjects()}.
     */
    private static final String[] COLUMN_NAMES = {
        Settings.getLanguage("cloud_upload.model.id", "Id"),
        Settings.getLanguage("cloud_upload.model.name", "Name"),
        Settings.getLanguage("cloud_upload.model.thumbnail", "Thumbnail"),
        Settings.getLanguage("cloud_upload.model.created", "Created"),
        Settings.getLanguage("cloud_upload.model.modified", "Modified"),
        Settings.getLanguage("cloud_upload.model.files", "Files"),
        Settings.getLanguage("cloud_upload.model.size", "Size"),
        Settings.getLanguage("cloud_upload.model.uploaded", "Uploaded"),
        Settings.getLanguage("cloud_upload.model.storage_space", "Storage Space"),
        Settings.getLanguage("cloud_upload.model.status", "Status")
    };

    /**
     * Constructor: the columns and no rows; the tab adds and removes the rows itself.
     */
    CloudUploadSymbolTableModel() {
        super(COLUMN_NAMES, 0);
    }

    /**
     * No cell is editable.
     */
    @Override
    public final boolean isCellEditable(int row, int column) {
        return false;
    }
}
