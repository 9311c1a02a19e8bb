/*
 * Stores inventory data on the server in three places that its methods keep in step. Theme rows
 * and an optional '<theme>_LINKS' table live in a database connection, photo and document records
 * are handled by an XMLManager beside the themes file, and the theme list is an XML file. SQL is
 * assembled from names checked by identifier() or from constants, and values are bound through
 * bind(), while query() and update() take a JDBC connection from the DatabaseConnection and return
 * it with a success flag. where() appends its values to the same parameter list after any SET or
 * ordinal values, so list order must follow placeholder order. Photo and document calls change the
 * XML record first and then add or remove the matching link row when the link table exists.
 */
package com.torvibex.app.ext.inventory_suite.server;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Server side storage of the inventory suite. The inventory data and the link tables of a theme live in the
 * database of a connection (JDBC, values always bound as parameters); the theme list lives in 'themes.xml'
 * and the photo and document records in the XML files of {@link XMLManager}.
 */
public class TableManager {

    /** Usual name of the theme list file ('PATH.THEMES' names the file itself). */
    public static final String THEMES_FILE = "themes.xml";
    /** Suffix of the link table of a theme (photos and documents of its objects). */
    public static final String LINK_SUFFIX = "_LINKS";
    /** Column that holds the attribute-set ordinal of a row, when the table has one. */
    public static final String ORDINAL_COLUMN = "ATTRIBUTE_ORDINAL";
    /** Columns of the verify step. */
    public static final String VERIFY_USER = "AIM_VERIFY_USER", VERIFY_ID = "AIM_VERIFY_ID", VERIFY_POSITION = "AIM_VERIFY_STATUS";
    /** Column with the user of the last change. */
    public static final String LAST_MOD_USER = "AIM_LAST_MOD_USER";

    /**
     * Accepts a letter or underscore followed by letters, digits, underscore, dot or dollar.
     * 'SCHEMA.TREES' and 'TREES_LINKS' pass, while a name with a space, quote, dash or semicolon
     * fails. This check is what lets names be concatenated into SQL.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_.$]*");
    /**
     * Columns of every link table, created in createLinkTables as VARCHAR 64, 16 and 1024 and
     * filled by link() in this order.
     */
    private static final String[] LINK_COLUMNS = {"OBJECT_ID", "LINK_TYPE", "LINK_PATH"};

    /**
     * Passed to each XMLManager that xml() creates.
     */
    private final DataObjectMap settings;
    /** database name -> {connection id, theme table} of link tables made by this manager */
    private final Map<String, String[]> linkTables = new HashMap<>();

    public TableManager(DataObjectMap settings) {
        this.settings = settings;
    }

    // ------------------------------------------------------------------ SQL helpers

    /** @return the name when it is a plain SQL identifier; an IllegalArgumentException otherwise */
    static String identifier(String name) {
        // A null or non-matching name throws, so the returned value can go straight into SQL.
        // Several callers call it only for the check and ignore the result.
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Not a valid table or column name: " + name);
        }
        return name;
    }

    static DatabaseConnection open(String connectionID) throws Exception {
        // Turns a null from openShared into an IllegalArgumentException, so callers never work
        // with a null connection.
        DatabaseConnection c = ConnectionManager.openShared(connectionID);
        if (c == null) {
            throw new IllegalArgumentException("Unknown connection: " + connectionID);
        }
        return c;
    }

    static List<Object[]> query(DatabaseConnection db, String sql, List<?> params) throws Exception {
        // Returns all rows as arrays, with index 0 holding the first selected column. The
        // statement and result set close before the connection is released in finally. ok becomes
        // true only after the rows were fully read, so any failure releases the connection with
        // false.
        Connection c = db.requestConnection();
        boolean ok = false;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            ArrayList<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            ok = true;
            return rows;
        } finally {
            db.releaseConnection(c, ok);
        }
    }

    static int update(DatabaseConnection db, String sql, List<?> params) throws Exception {
        // Returns the affected row count, which updateVerifyAttributes uses to report success. The
        // connection is released with the same ok-flag rule as in query.
        Connection c = db.requestConnection();
        boolean ok = false;
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            int n = ps.executeUpdate();
            ok = true;
            return n;
        } finally {
            db.releaseConnection(c, ok);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws Exception {
        // A null list binds nothing, for SQL without placeholders. JDBC positions are 1-based,
        // hence i + 1, and a null value is bound with setNull as VARCHAR.
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            if (v == null) {
                ps.setNull(i + 1, Types.VARCHAR);
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    /**
     * Builds a WHERE clause of a row filter, adding its values to params.
     * @param extra a first condition with one '?' (its value already in params), or null
     * @return "" or " WHERE ..."
     */
    static String where(RowFilter filter, String extra, List<Object> params) {
        // Example: extra 'ATTRIBUTE_ORDINAL = ?' with the restriction ID in [7, 9] gives ' WHERE
        // ATTRIBUTE_ORDINAL = ? AND ID IN (?,?)', and 7 and 9 are appended after the ordinal
        // already in params.
        ArrayList<String> parts = new ArrayList<>();
        if (extra != null) {
            parts.add(extra);
        }
        if (filter != null) {
            for (int i = 0; i < filter.getRestrictionCount(); i++) {
                RowFilterRestriction r = filter.getRestriction(i);
                String col = identifier(r.getColumnName());
                // A restriction without an operator counts as 'in', and null allowed values become
                // an empty array.
                String op = r.getOperator() == null ? "in" : r.getOperator();
                Object[] values = r.getAllowedValues() == null ? new Object[0] : r.getAllowedValues();
                if (op.equals("in") || op.equals("not_in")) {
                    // An empty list cannot be written as IN (). 'in' therefore becomes 1=0, which
                    // matches no row, and 'not_in' becomes 1=1, which sets no limit.
                    if (values.length == 0) {
                        parts.add(op.equals("in") ? "1=0" : "1=1");
                        continue;
                    }
                    StringBuilder sb = new StringBuilder(col).append(op.equals("in") ? " IN (" : " NOT IN (");
                    for (int k = 0; k < values.length; k++) {
                        sb.append(k == 0 ? "?" : ",?");
                        params.add(values[k]);
                    }
                    parts.add(sb.append(')').toString());
                } else if (Arrays.asList(">", ">=", "<", "<=").contains(op) && values.length > 0) {
                    parts.add(col + " " + op + " ?");
                    params.add(values[0]);
                } else {
                    throw new IllegalArgumentException("Unsupported filter operator: " + op);
                }
            }
        }
        // Conditions are joined with AND. With no conditions the result is an empty string, and
        // the statement covers every row.
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    private static String columnList(String[] names) {
        // Null or empty names select all columns with '*'. Each given name is checked by
        // identifier().
        if (names == null || names.length == 0) {
            return "*";
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() == 0 ? "" : ",").append(identifier(n));
        }
        return sb.toString();
    }

    private static Object[][] pick(List<Object[]> rows, int[] columns) {
        // Null or empty columns return each row array as it is. Otherwise the listed positions are
        // copied, and out-of-range positions give null; for example, row [A, B, C] with columns
        // {2, 5} gives [C, null].
        Object[][] out = new Object[rows.size()][];
        for (int r = 0; r < out.length; r++) {
            Object[] row = rows.get(r);
            if (columns == null || columns.length == 0) {
                out[r] = row;
            } else {
                out[r] = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    out[r][i] = columns[i] >= 0 && columns[i] < row.length ? row[columns[i]] : null;
                }
            }
        }
        return out;
    }

    private boolean hasColumn(DatabaseConnection db, String table, String column) throws Exception {
        // Asks the metadata twice, first with the names as given and then upper-cased, so a column
        // stored under an upper-case name is still found.
        return db.getColumns(null, null, table, column).length > 0
                || db.getColumns(null, null, table.toUpperCase(), column.toUpperCase()).length > 0;
    }

    /** The photo and document records beside the themes file; with no themes file, in 'ODB.FILES'. */
    private XMLManager xml(String themesXmlPath) {
        // The XMLManager folder is the absolute parent directory of the themes file.
        return new XMLManager(settings, themesXmlPath == null ? null : themesFile(themesXmlPath).getAbsoluteFile().getParent());
    }

    private static String fileName(String path) {
        // Keeps only the last path part. Photo records are looked up by this name, while link rows
        // keep the full path.
        return path == null ? null : new File(path).getName();
    }

    // ------------------------------------------------------------------ inventory data

    /**
     * Rows of a theme table. propertyNames chooses the columns (all when empty), indices the positions among
     * them to return (all when empty).
     */
    public Object[][] findData(I_ServiceContainer container, String connectionID, String tableName, RowFilter rowFilter,
                               String thema, int[] indices, String[] propertyNames) throws Exception {
        // propertyNames choose the SQL columns and indices then choose positions within them, so
        // index 0 is the first of propertyNames, not of the table.
        DatabaseConnection db = open(connectionID);
        ArrayList<Object> params = new ArrayList<>();
        String sql = "SELECT " + columnList(propertyNames) + " FROM " + identifier(tableName) + where(rowFilter, null, params);
        return pick(query(db, sql, params), indices);
    }

    /** Positions of the photos and panoramas matching the filter. */
    public Object[][] getPosition(I_ServiceContainer container, String connectionID, String tableName, RowFilter rowFilter,
                                  String themesPath) throws Exception {
        // Answered from the XML records beside the themes file, not from the database.
        return xml(themesPath).getPosition(rowFilter);
    }

    /** Rows of one attribute set of a theme table (column {@link #ORDINAL_COLUMN} when the table has it). */
    public Object[][] getAttributeRow(I_ServiceContainer container, String connectionID, String tableName, String attributeOrdinal,
                                      RowFilter rowFilter, String[] propertyNames) throws Exception {
        DatabaseConnection db = open(connectionID);
        ArrayList<Object> params = new ArrayList<>();
        // The ordinal condition is built before where(), so its value sits before the filter
        // values in params, matching the order of the placeholders.
        String extra = ordinalCondition(db, tableName, attributeOrdinal, params);
        String sql = "SELECT " + columnList(propertyNames) + " FROM " + identifier(tableName) + where(rowFilter, extra, params);
        return pick(query(db, sql, params), null);
    }

    private String ordinalCondition(DatabaseConnection db, String tableName, String attributeOrdinal, List<Object> params) throws Exception {
        // Returns null and adds nothing when no ordinal is given or the table lacks the ordinal
        // column, so the query then covers every attribute set. Otherwise it adds the ordinal as a
        // string parameter.
        if (attributeOrdinal == null || attributeOrdinal.isEmpty() || !hasColumn(db, tableName, ORDINAL_COLUMN)) {
            return null;
        }
        params.add(attributeOrdinal);
        return ORDINAL_COLUMN + " = ?";
    }

    public void updateAttributeRow(I_ServiceContainer container, String connectionID, String tableName, String attributeOrdinal,
                                   RowFilter rowFilter, String[] propertyNames, Object[] values) throws Exception {
        // Names and values are paired by position. A length mismatch throws, and zero pairs return
        // before any connection is opened.
        if (propertyNames.length != values.length) {
            throw new IllegalArgumentException("Got " + propertyNames.length + " names and " + values.length + " values");
        }
        if (propertyNames.length == 0) {
            return;
        }
        DatabaseConnection db = open(connectionID);
        ArrayList<Object> params = new ArrayList<>();
        StringBuilder set = new StringBuilder();
        // SET values go into params first, then the ordinal, then the filter values, in
        // placeholder order. For example, names [H, W] give 'H = ?,W = ?'.
        for (int i = 0; i < propertyNames.length; i++) {
            set.append(i == 0 ? "" : ",").append(identifier(propertyNames[i])).append(" = ?");
            params.add(values[i]);
        }
        String extra = ordinalCondition(db, tableName, attributeOrdinal, params);
        // With no filter and no ordinal condition, every row of the table is updated.
        update(db, "UPDATE " + identifier(tableName) + " SET " + set + where(rowFilter, extra, params), params);
    }

    public void updateLastModifiedDateAndUser(I_ServiceContainer container, String connectionID, String tableName, String label,
                                              RowFilter rowFilter, String username, String attr_date) throws Exception {
        DatabaseConnection db = open(connectionID);
        ArrayList<Object> params = new ArrayList<>();
        // The date is written as the text form of a java.sql.Timestamp for the current time, not
        // as a SQL date value. attr_date names the column and must pass identifier().
        params.add(new java.sql.Timestamp(System.currentTimeMillis()).toString());
        params.add(username);
        update(db, "UPDATE " + identifier(tableName) + " SET " + identifier(attr_date) + " = ?, " + LAST_MOD_USER + " = ?"
                + where(rowFilter, null, params), params);
    }

    /** @return true when at least one row got the verify values */
    public boolean updateVerifyAttributes(I_ServiceContainer container, String connectionID, String tableName, String attributeOrdinal,
                                          RowFilter rowFilter, String uname, String uid, String pos) throws Exception {
        DatabaseConnection db = open(connectionID);
        // The three verify values lead params, matching their SET placeholders, ahead of the
        // ordinal and filter values.
        ArrayList<Object> params = new ArrayList<>(Arrays.asList(uname, uid, pos));
        String extra = ordinalCondition(db, tableName, attributeOrdinal, params);
        return update(db, "UPDATE " + identifier(tableName) + " SET " + VERIFY_USER + " = ?, " + VERIFY_ID + " = ?, "
                + VERIFY_POSITION + " = ?" + where(rowFilter, extra, params), params) > 0;
    }

    /** @return the lowest value of the column geom (the z of the objects), or NaN when the table has none */
    public double getZComponent(I_ServiceContainer container, String connectionID, String tableName, String attributeOrdinal,
                                String geom, String label) throws Exception {
        DatabaseConnection db = open(connectionID);
        ArrayList<Object> params = new ArrayList<>();
        String extra = ordinalCondition(db, tableName, attributeOrdinal, params);
        // Takes the MIN of the chosen column, limited to one attribute set when the ordinal
        // condition applies.
        List<Object[]> rows = query(db, "SELECT MIN(" + identifier(geom) + ") FROM " + identifier(tableName) + where(null, extra, params), params);
        // An aggregate without GROUP BY returns one row, holding NULL for an empty table. A Number
        // converts directly, null gives NaN, and any other value is parsed as text, throwing
        // NumberFormatException when it is not numeric.
        Object v = rows.isEmpty() ? null : rows.get(0)[0];
        return v instanceof Number ? ((Number) v).doubleValue() : v == null ? Double.NaN : Double.parseDouble(v.toString());
    }

    /** Deletes all rows of a theme, its link rows and its photo and document records. */
    public boolean removeAllData(I_ServiceContainer container, String connectionID, String tableName, String label,
                                 String themesPath) throws Exception {
        DatabaseConnection db = open(connectionID);
        // Deletes every theme row without a filter, then the link rows when the link table exists,
        // then the XML records. A failure stops the later steps, and the method returns true
        // whenever nothing throws.
        update(db, "DELETE FROM " + identifier(tableName), null);
        if (ConnectionManager.tableExists(db, tableName + LINK_SUFFIX)) {
            update(db, "DELETE FROM " + identifier(tableName + LINK_SUFFIX), null);
        }
        xml(themesPath).removeAllData(tableName);
        return true;
    }

    // ------------------------------------------------------------------ photos and documents

    public Object[][] findPhotosCyclos(I_ServiceContainer container, String connectionID, String tableName, RowFilter rowFilter,
                                       String themesPath) throws Exception {
        // Answered from the XML records beside the themes file.
        return xml(themesPath).findPhotosCyclos(rowFilter);
    }

    public void setPhotoCycloUitsnede(I_ServiceContainer container, String photoPath, String connectionID, String tableName,
                                      String attributeOrdinal, String attributeNameObjID, String objectID, boolean isclear,
                                      double x, double y, String mirror, String angle, String passcode, String username,
                                      String themesPath) throws Exception {
        // A null or empty angle counts as 0, and any other text must parse as a double. x and y
        // are passed to the record as text, and the record is identified by the photo's file name.
        double a = angle == null || angle.isEmpty() ? 0 : Double.parseDouble(angle);
        xml(themesPath).setPhotoCycloUitsnede(tableName, objectID, fileName(photoPath), photoPath, isclear, a, 0,
                username, Double.toString(x), Double.toString(y), mirror);
        // After the XML record is written, a 'PHOTO' link row with the full path is added when the
        // link table exists.
        link(connectionID, tableName, objectID, "PHOTO", photoPath);
    }

    public boolean getPhotoCycloUitsnede(I_ServiceContainer container, String photoPath, String connectionID, String tableName,
                                         String attributeOrdinal, String objectID, String themesPath) throws Exception {
        // Looks up the record by the photo's file name, not its full path.
        return xml(themesPath).getPhotoCycloUitsnede(tableName, objectID, fileName(photoPath));
    }

    public void removePhotoCycloUitsnede(I_ServiceContainer container, String photoPath, String connectionID, String tableName,
                                         String attributeOrdinal, String objectID, String themesPath) throws Exception {
        // Removes the XML record by file name first, then the link row that matches the full path.
        xml(themesPath).removePhotoCycloUitsnede(tableName, objectID, fileName(photoPath));
        unlink(connectionID, tableName, objectID, photoPath);
    }

    public Object[][] findDocuments(I_ServiceContainer container, String connectionID, String tableName, RowFilter rowFilter,
                                    int[] indices, String themesPath) throws Exception {
        // The XML result is wrapped as a list so pick() can choose columns by indices.
        return pick(Arrays.asList(xml(themesPath).findDocuments(rowFilter)), indices);
    }

    public void addDocument(I_ServiceContainer container, String connectionID, String tableName, Object[] values) throws Exception {
        // Writes through xml(null), the record location used when no themes file is given,
        // whatever themes path the other calls use.
        xml(null).addDocument(values);
    }

    public void deleteDocument(I_ServiceContainer container, String connectionID, String tableName, String tableNameDOCS,
                               String pathDocument, String objectID, String themesPath) throws Exception {
        // Deletes the XML record first, then only the link row with this document path.
        xml(themesPath).deleteDocument(tableName, objectID, pathDocument);
        unlink(connectionID, tableName, objectID, pathDocument);
    }

    public void deleteDocuments(I_ServiceContainer container, String connectionID, String tableName, String tableNameDOCS,
                                String objectID, String themesPath) throws Exception {
        xml(themesPath).deleteDocuments(tableName, objectID);
        // A null path makes unlink delete every link row of the object, photo rows included.
        unlink(connectionID, tableName, objectID, null);
    }

    /** Adds a row to the theme's link table, when there is a connection and the table exists. */
    private void link(String connectionID, String tableName, String objectID, String type, String path) throws Exception {
        // With no connection id, an unknown connection or a missing link table, no link row is
        // written and no error is raised.
        DatabaseConnection db = connectionID == null ? null : ConnectionManager.openShared(connectionID);
        if (db != null && ConnectionManager.tableExists(db, tableName + LINK_SUFFIX)) {
            update(db, "INSERT INTO " + identifier(tableName + LINK_SUFFIX) + " (OBJECT_ID,LINK_TYPE,LINK_PATH) VALUES (?,?,?)",
                    Arrays.asList(objectID, type, path));
        }
    }

    private void unlink(String connectionID, String tableName, String objectID, String path) throws Exception {
        DatabaseConnection db = connectionID == null ? null : ConnectionManager.openShared(connectionID);
        if (db != null && ConnectionManager.tableExists(db, tableName + LINK_SUFFIX)) {
            ArrayList<Object> params = new ArrayList<>();
            params.add(objectID);
            // OBJECT_ID alone matches every link of the object; adding the path narrows the match
            // to that one link.
            String sql = "DELETE FROM " + identifier(tableName + LINK_SUFFIX) + " WHERE OBJECT_ID = ?";
            if (path != null) {
                sql += " AND LINK_PATH = ?";
                params.add(path);
            }
            update(db, sql, params);
        }
    }

    // ------------------------------------------------------------------ link tables

    public void createLinkTables(String dataBaseName, I_ServiceContainer container, String connectionID, String tableName) throws Exception {
        DatabaseConnection db = open(connectionID);
        // The link table name is the theme name plus '_LINKS', so TREES gives TREES_LINKS, and it
        // is checked as an identifier before use.
        String link = identifier(tableName + LINK_SUFFIX);
        if (!ConnectionManager.tableExists(db, link)) {
            ArrayList<String> types = new ArrayList<>();
            types.add(db.getColumnTypeName(Types.VARCHAR, 64));
            types.add(db.getColumnTypeName(Types.VARCHAR, 16));
            types.add(db.getColumnTypeName(Types.VARCHAR, 1024));
            // The table is created without a primary key, so the same object and path can be
            // linked more than once.
            db.execute(db.getCreateTable(link, Arrays.asList(LINK_COLUMNS), types, null, null), true);
        }
        // Recorded under 'database/theme' even when the table already existed, so deleteLinkTables
        // can find its connection later. The map is locked because calls can share this instance.
        synchronized (linkTables) {
            linkTables.put(dataBaseName + "/" + tableName, new String[]{connectionID, tableName});
        }
    }

    public boolean checkLinkTables(I_ServiceContainer container, String connectionID, String tableName) throws Exception {
        // Returns true only when the link table exists; an unknown connection throws from open().
        return ConnectionManager.tableExists(open(connectionID), tableName + LINK_SUFFIX);
    }

    /** Drops the link tables made for a database; label is the theme table, or null for all of the database. */
    public void deleteLinkTables(String dataBaseName, String label) throws Exception {
        // Matching entries are removed under the lock and dropped after it, so no SQL runs while
        // the map is locked. For example, key 'DB1/TREES' matches database DB1 with label TREES or
        // with a null label.
        ArrayList<String[]> todo = new ArrayList<>();
        synchronized (linkTables) {
            for (Map.Entry<String, String[]> e : new ArrayList<>(linkTables.entrySet())) {
                if (e.getKey().startsWith(dataBaseName + "/") && (label == null || label.equals(e.getValue()[1]))) {
                    todo.add(e.getValue());
                    linkTables.remove(e.getKey());
                }
            }
        }
        // When nothing was recorded here, a label together with the connection that
        // AddRemoveUpdateTheme knows for the database name still leads to a drop. With a null
        // label and no records, nothing is dropped.
        String registered = AddRemoveUpdateTheme.connectionOf(dataBaseName);
        if (todo.isEmpty() && registered != null && label != null) {
            todo.add(new String[]{registered, label});
        }
        for (String[] t : todo) {
            // An unknown connection or a missing link table is skipped rather than treated as an
            // error.
            DatabaseConnection db = ConnectionManager.openShared(t[0]);
            if (db != null && ConnectionManager.tableExists(db, t[1] + LINK_SUFFIX)) {
                db.execute(db.getDropTable(identifier(t[1] + LINK_SUFFIX)), true);
            }
        }
    }

    // ------------------------------------------------------------------ theme list (themes.xml)

    static File themesFile(String themesXmlPath) {
        // The path names the file itself, not its folder.
        return new File(themesXmlPath);
    }

    private static Document readThemes(File f) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Refuses any document that has a DOCTYPE declaration, so no DTD or entity declarations
        // are processed.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // A missing file gives an empty list with a THEMES root, so the first addTheme creates the
        // file.
        if (f.isFile()) {
            return dbf.newDocumentBuilder().parse(f);
        }
        Document d = dbf.newDocumentBuilder().newDocument();
        d.appendChild(d.createElement("THEMES"));
        return d;
    }

    private static void writeThemes(Document d, File f) throws Exception {
        // Missing parent folders are created first; if that fails, an IOException is thrown before
        // anything is written.
        File parent = f.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new java.io.IOException("Cannot create folder " + parent);
        }
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Rewrites the whole document over the file, indented.
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(d), new StreamResult(f));
    }

    private static Element findTheme(Document d, String name) {
        // getElementsByTagName searches all descendants, and the first THEME whose NAME matches is
        // returned.
        NodeList list = d.getDocumentElement().getElementsByTagName("THEME");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            if (name.equals(e.getAttribute("NAME"))) {
                return e;
            }
        }
        return null;
    }

    /** Adds a theme to the list. @return false when it is there already */
    public synchronized boolean addTheme(String themesXmlPath, String tableName) throws Exception {
        // Read, change and write form one synchronized step. The lock is this instance, so only
        // calls through the same TableManager are serialized.
        File f = themesFile(themesXmlPath);
        Document d = readThemes(f);
        if (findTheme(d, tableName) != null) {
            Message.printWarning("TableManager", "Theme exists already: " + tableName);
            return false;
        }
        Element e = d.createElement("THEME");
        e.setAttribute("NAME", tableName);
        // CREATED and MODIFIED are milliseconds since the epoch and start out equal.
        e.setAttribute("CREATED", Long.toString(System.currentTimeMillis()));
        e.setAttribute("MODIFIED", e.getAttribute("CREATED"));
        d.getDocumentElement().appendChild(e);
        writeThemes(d, f);
        return true;
    }

    /** Marks a theme as changed. @return false when it is not in the list */
    public synchronized boolean updateTheme(String themesXmlPath, String tableName) throws Exception {
        File f = themesFile(themesXmlPath);
        Document d = readThemes(f);
        Element e = findTheme(d, tableName);
        if (e == null) {
            return false;
        }
        // Only MODIFIED changes; CREATED keeps its value.
        e.setAttribute("MODIFIED", Long.toString(System.currentTimeMillis()));
        writeThemes(d, f);
        return true;
    }

    /** Removes a theme from the list. @return false when it is not in the list */
    public synchronized boolean removeTheme(String themesXmlPath, String tableName) throws Exception {
        File f = themesFile(themesXmlPath);
        Document d = readThemes(f);
        Element e = findTheme(d, tableName);
        if (e == null) {
            return false;
        }
        // Detaches the element from whatever parent holds it, then rewrites the file.
        e.getParentNode().removeChild(e);
        writeThemes(d, f);
        return true;
    }

    /**
     * The themes of the list, each with NAME, CREATED, MODIFIED and, when the connection registers the theme,
     * the registered values of {@link AddRemoveUpdateTheme} (DATABASE_NAME, GROUP_NAME, LABEL, ...).
     */
    public synchronized DataObjectMap[] getAllThemes(I_ServiceContainer container, String connectionID, String themesXmlPath) throws Exception {
        // Builds one map per THEME element, in document order.
        Document d = readThemes(themesFile(themesXmlPath));
        NodeList list = d.getDocumentElement().getElementsByTagName("THEME");
        DataObjectMap[] out = new DataObjectMap[list.getLength()];
        /* The client sends its login id: only a known database connection has a registry. */
        boolean connection = connectionID != null && Arrays.asList(ConnectionManager.list()).contains(connectionID);
        // For a known connection, each theme costs one registry query, which also records its
        // database name for connectionOf. A theme without a registration keeps only NAME, CREATED
        // and MODIFIED, and the registry column names never clash with those three.
        for (int i = 0; i < out.length; i++) {
            Element e = (Element) list.item(i);
            DataObjectMap m = new DataObjectMap();
            m.setString("NAME", e.getAttribute("NAME"));
            m.setString("CREATED", e.getAttribute("CREATED"));
            m.setString("MODIFIED", e.getAttribute("MODIFIED"));
            Map<String, String> reg = !connection ? null : AddRemoveUpdateTheme.getRegistration(connectionID, e.getAttribute("NAME"));
            if (reg != null) {
                for (Map.Entry<String, String> r : reg.entrySet()) {
                    m.setString(r.getKey(), r.getValue());
                }
            }
            out[i] = m;
        }
        return out;
    }
}
