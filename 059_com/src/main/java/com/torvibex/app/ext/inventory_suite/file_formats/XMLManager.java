package com.torvibex.app.ext.inventory_suite.file_formats;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Keeps the photo/panorama records and the document records of the inventory objects in XML
 * files in the theme-files folder, for the local file-format mode (no inventory server).
 * <p>
 * Each record holds the columns of {@link RequiredAttributes#COLUMNS_PHOTOS_CYCLOS_UITSNEDES} or
 * {@link RequiredAttributes#COLUMNS_DOCUMENTS}; a row filter may name a column in either naming
 * scheme. Themes are kept by bare name (file name without ".ovf").
 */
public class XMLManager {

    /** File with the photo and panorama records. */
    public static final String PHOTOS_FILE = "photos_cyclos.xml";
    /** File with the document records. */
    public static final String DOCUMENTS_FILE = "documents.xml";

    private static final String ROOT = "Root";
    private static final String RECORD = "RECORD";
    /** Extra photo column with the remark; not part of the result rows. */
    private static final String PHOTO_REMARK = "REMARK";

    private static final String[] PHOTO_COLUMNS = RequiredAttributes.COLUMNS_PHOTOS_CYCLOS_UITSNEDES;
    private static final String[] PHOTO_COLUMNS_2 = RequiredAttributes.COLUMNS_PHOTOS_CYCLOS_UITSNEDES_2;
    private static final String[] DOCUMENT_COLUMNS = RequiredAttributes.COLUMNS_DOCUMENTS;
    private static final String[] DOCUMENT_COLUMNS_2 = RequiredAttributes.COLUMNS_DOCUMENTS_2;

    private final File folder;

    /**
     * Creates the manager for a folder.
     * @param settings the extension settings; its 'ODB.FILES' is used when no folder is given
     * @param odbFilesLocation the theme-files folder, or null
     * @throws IllegalArgumentException when neither gives a folder
     */
    public XMLManager(DataObjectMap settings, String odbFilesLocation) {
        String location = odbFilesLocation;
        if ((location == null || location.isEmpty()) && settings != null) {
            String configured = settings.getString(FileFormatsParameters.ODB_FILES, null);
            location = configured == null ? null : Settings.replaceMetaMappings(configured);
        }
        if (location == null || location.isEmpty()) {
            throw new IllegalArgumentException("XMLManager : no folder for the theme files");
        }
        this.folder = new File(location);
        if (!folder.exists() && !folder.mkdirs()) {
            Message.printWarning("XMLManager", "Cannot create folder " + folder.getPath());
        }
    }

    /** @return the folder with the XML files */
    public File getFolder() {
        return folder;
    }

    /**
     * Gives a theme by bare name: the file name without ".ovf".
     * @param theme a theme name or path
     * @return the bare name, or null
     */
    public static String bareTheme(String theme) {
        if (theme == null) {
            return null;
        }
        return new File(theme).getName().replace(".ovf", "");
    }

    // ------------------------------------------------------------------ photos and panoramas

    /**
     * Stores (or replaces) the record of a photo or panorama of an object.
     */
    public synchronized void setPhotoCycloUitsnede(String theme, String objectId, String photoName, String localFilePath,
            boolean selected, double angle, double fov, String remark, String x, String y, String photoType) throws Exception {
        List<DataKey> records = read(PHOTOS_FILE);
        removeMatching(records, PHOTO_COLUMNS, bareTheme(theme), objectId, 2, photoName);
        DataKey record = new DataKey(RECORD, "");
        Object[] values = {bareTheme(theme), objectId, photoName, localFilePath, Boolean.toString(selected),
            Double.toString(angle), Double.toString(fov), Long.toString(new Date().getTime()), x, y, photoType};
        for (int i = 0; i < PHOTO_COLUMNS.length; i++) {
            record.addChild(new DataKey(PHOTO_COLUMNS[i], values[i] == null ? "" : values[i].toString()));
        }
        record.addChild(new DataKey(PHOTO_REMARK, remark == null ? "" : remark));
        records.add(record);
        write(PHOTOS_FILE, records);
    }

    /**
     * Tells whether an object has a record of a photo or panorama.
     */
    public synchronized boolean getPhotoCycloUitsnede(String theme, String objectId, String photoName) throws Exception {
        for (DataKey record : read(PHOTOS_FILE)) {
            if (matches(record, PHOTO_COLUMNS, bareTheme(theme), objectId, 2, photoName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the record of a photo or panorama of an object; the file itself stays.
     */
    public synchronized void removePhotoCycloUitsnede(String theme, String objectId, String photoName) throws Exception {
        List<DataKey> records = read(PHOTOS_FILE);
        if (removeMatching(records, PHOTO_COLUMNS, bareTheme(theme), objectId, 2, photoName) > 0) {
            write(PHOTOS_FILE, records);
        }
    }

    /**
     * Finds photo and panorama records. Each row holds: 0 name, 1 orientation, 2 x, 3 y,
     * 4 type, 5 image path.
     * @param filter restrictions on the photo columns (either naming scheme), or null for all
     */
    public synchronized Object[][] findPhotosCyclos(RowFilter filter) throws Exception {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (DataKey record : read(PHOTOS_FILE)) {
            if (accepts(record, filter, PHOTO_COLUMNS, PHOTO_COLUMNS_2)) {
                rows.add(new Object[]{value(record, 2), value(record, 5), value(record, 8), value(record, 9),
                    value(record, 10), value(record, 3)});
            }
        }
        return rows.toArray(new Object[0][]);
    }

    /**
     * Gives the positions of photo and panorama records: each row holds 0 x, 1 y.
     * @param filter restrictions on the photo columns (either naming scheme), or null for all
     */
    public synchronized Object[][] getPosition(RowFilter filter) throws Exception {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (DataKey record : read(PHOTOS_FILE)) {
            if (accepts(record, filter, PHOTO_COLUMNS, PHOTO_COLUMNS_2)) {
                rows.add(new Object[]{value(record, 8), value(record, 9)});
            }
        }
        return rows.toArray(new Object[0][]);
    }

    /**
     * Copies a photo file over another.
     * @param sourcePath the photo to copy
     * @param targetPath the file replaced by it
     */
    public void replacePhoto(String sourcePath, String targetPath) throws IOException {
        File target = new File(targetPath);
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        Files.copy(new File(sourcePath).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // ------------------------------------------------------------------ documents

    /**
     * Adds a document record.
     * @param row the values in the order of the document columns
     */
    public synchronized void addDocument(Object[] row) throws Exception {
        List<DataKey> records = read(DOCUMENTS_FILE);
        DataKey record = new DataKey(RECORD, "");
        for (int i = 0; i < DOCUMENT_COLUMNS.length; i++) {
            Object v = i < row.length ? row[i] : null;
            String text = v == null ? "" : v.toString();
            if (i == 0) {
                text = bareTheme(text);
            }
            record.addChild(new DataKey(DOCUMENT_COLUMNS[i], text));
        }
        records.add(record);
        write(DOCUMENTS_FILE, records);
    }

    /**
     * Finds document records; rows hold the values in the order of the document columns.
     * @param filter restrictions on the document columns (either naming scheme), or null for all
     */
    public synchronized Object[][] findDocuments(RowFilter filter) throws Exception {
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (DataKey record : read(DOCUMENTS_FILE)) {
            if (accepts(record, filter, DOCUMENT_COLUMNS, DOCUMENT_COLUMNS_2)) {
                Object[] row = new Object[DOCUMENT_COLUMNS.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = record.getChildValue(DOCUMENT_COLUMNS[i], "");
                }
                rows.add(row);
            }
        }
        return rows.toArray(new Object[0][]);
    }

    /**
     * Removes one document record of an object.
     */
    public synchronized void deleteDocument(String theme, String objectId, String documentId) throws Exception {
        List<DataKey> records = read(DOCUMENTS_FILE);
        if (removeMatching(records, DOCUMENT_COLUMNS, bareTheme(theme), objectId, 2, documentId) > 0) {
            write(DOCUMENTS_FILE, records);
        }
    }

    /**
     * Removes all document records of an object.
     */
    public synchronized void deleteDocuments(String theme, String objectId) throws Exception {
        List<DataKey> records = read(DOCUMENTS_FILE);
        if (removeMatching(records, DOCUMENT_COLUMNS, bareTheme(theme), objectId, -1, null) > 0) {
            write(DOCUMENTS_FILE, records);
        }
    }

    // ------------------------------------------------------------------ themes

    /**
     * Removes all photo, panorama and document records of a theme.
     * @param theme the theme
     * @return the number of records removed
     */
    public synchronized int removeAllData(String theme) throws Exception {
        int removed = 0;
        for (String file : new String[]{PHOTOS_FILE, DOCUMENTS_FILE}) {
            List<DataKey> records = read(file);
            String[] columns = file.equals(PHOTOS_FILE) ? PHOTO_COLUMNS : DOCUMENT_COLUMNS;
            int n = removeMatching(records, columns, bareTheme(theme), null, -1, null);
            if (n > 0) {
                write(file, records);
                removed += n;
            }
        }
        return removed;
    }

    /**
     * Lists the databases: the sub-folders of the theme-files folder, sorted.
     */
    public String[] getListDatabases() {
        File[] dirs = folder.listFiles(File::isDirectory);
        if (dirs == null) {
            return new String[0];
        }
        String[] names = new String[dirs.length];
        for (int i = 0; i < dirs.length; i++) {
            names[i] = dirs[i].getName();
        }
        Arrays.sort(names);
        return names;
    }

    // ------------------------------------------------------------------ storage

    /* Records of a file; none when it does not exist yet. */
    private List<DataKey> read(String fileName) throws Exception {
        ArrayList<DataKey> records = new ArrayList<DataKey>();
        File file = new File(folder, fileName);
        if (!file.exists()) {
            return records;
        }
        DataKey root = DataKeyStore.readFile2(file.getPath());
        if (root == null) {
            throw new IOException("Cannot read " + file.getPath());
        }
        records.addAll(Arrays.asList(root.getChildren(RECORD)));
        return records;
    }

    /* Replaces a file by the records. */
    private void write(String fileName, List<DataKey> records) throws Exception {
        DataKey root = new DataKey(ROOT, "");
        for (DataKey record : records) {
            DataKey copy = new DataKey(RECORD, "");
            for (DataKey field : record.listChildren()) {
                copy.addChild(new DataKey(field.getName(), field.getValue()));
            }
            root.addChild(copy);
        }
        DataKeyStore.writeFile2(new File(folder, fileName).getPath(), "Inventory Suite", root);
    }

    private static String value(DataKey record, int column) {
        return record.getChildValue(PHOTO_COLUMNS[column], "");
    }

    /* Theme (column 0) and object id (column 1) match; keyColumn < 0 skips the key. A null object id matches all. */
    private static boolean matches(DataKey record, String[] columns, String theme, String objectId, int keyColumn, String key) {
        if (!same(record.getChildValue(columns[0], ""), theme)) {
            return false;
        }
        if (objectId != null && !same(record.getChildValue(columns[1], ""), objectId)) {
            return false;
        }
        return keyColumn < 0 || same(record.getChildValue(columns[keyColumn], ""), key);
    }

    private static int removeMatching(List<DataKey> records, String[] columns, String theme, String objectId, int keyColumn, String key) {
        int before = records.size();
        records.removeIf(r -> matches(r, columns, theme, objectId, keyColumn, key));
        return before - records.size();
    }

    /* Every restriction of the filter holds; restrictions on unknown columns fail. */
    private static boolean accepts(DataKey record, RowFilter filter, String[] columns, String[] columns2) {
        if (filter == null) {
            return true;
        }
        for (int i = 0; i < filter.getRestrictionCount(); i++) {
            RowFilterRestriction restriction = filter.getRestriction(i);
            int column = indexOf(columns, restriction.getColumnName());
            if (column < 0) {
                column = indexOf(columns2, restriction.getColumnName());
            }
            if (column < 0) {
                return false;
            }
            String stored = record.getChildValue(columns[column], "");
            boolean found = false;
            Object[] allowed = restriction.getAllowedValues();
            if (allowed != null) {
                for (Object value : allowed) {
                    String text = value == null ? "" : value.toString();
                    if (column == 0) {
                        text = bareTheme(text);
                    }
                    if (same(stored, text)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(String[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /* Equal as text, or as numbers ("7" and "7.0"). */
    private static boolean same(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        try {
            return Double.parseDouble(a) == Double.parseDouble(b);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
