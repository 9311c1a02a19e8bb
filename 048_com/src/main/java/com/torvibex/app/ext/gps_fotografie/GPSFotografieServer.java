/*
 * Handles the requests of a photo module by number: slot 0 of the incoming DataObject selects an
 * operation, and processRequest either works with files in a configured photo directory or with
 * rows of a database table. The operations write image bytes into a subfolder, list image names by
 * theme, delete a row and its file, change a photo's theme, insert photo metadata, or report a
 * template path. Every file operation goes through makeFolderWithPhotos, which reads the
 * parameters stored by openModule, so openModule must run first and closeModule ends that use.
 * Each database operation opens its own SQLTable from a connection code and table name carried in
 * the request.
 */
package com.torvibex.app.ext.gps_fotografie;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.module.server.AbstractModuleServer;
import com.torvibex.app.edl.module.server.I_ModuleContext;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.gps_fotografie.client.RequiredAttributes;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.sql.SQLTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GPSFotografieServer extends AbstractModuleServer {

    private I_ModuleContext moduleContext;
    /**
     * Set by openModule and cleared by closeModule; makeFolderWithPhotos dereferences it, so
     * request types 0, 1 and 3 throw NullPointerException outside that window.
     */
    private DataObjectMap parameters;

    public GPSFotografieServer() {
    }

    public void openModule(I_ModuleContext context,
                           DataObjectMap parameters) throws Exception {
        this.moduleContext = context;
        this.parameters = parameters;
    }

    /**
     * Builds a new SQLTable over the connection that ConnectionManager.openShared returns for the
     * code, on every call; the callers take both arguments straight from the request.
     */
    private static I_Table openSqlTable(String connectionCode,
                                        String tableName) throws Exception {
        DatabaseConnection connection = ConnectionManager.openShared(connectionCode);
        return new SQLTable(connection, tableName);
    }

    public void closeModule() throws Exception {
        parameters = null;
        moduleContext = null;
    }

    /**
     * Returns a short description of this module.
     */
    public String getModuleDescription() {
        String REPLY="De module die de gps-fotografie gegevens beheert.";
        return REPLY;
    }

    public String getModuleName() {
        return "GPS_Photography";
    }

    public static final String PATH_MAP_PHOTOS = "PATH.MAP.PHOTOS";

    /**
     * Resolves the configured path through Settings.replaceMetaMappings, creates the folder with
     * mkdir if it is missing, and returns its absolute path. A null resolved path ends in a
     * RuntimeException. mkdir creates only the last path level.
     */
    public String makeFolderWithPhotos() {
        String path = Settings.replaceMetaMappings(
                parameters.getString(PATH_MAP_PHOTOS));
        if(path!=null){
            Message.print("GPSFotografieServer", "Path naar map foto's : "+path);
            File f = new File(path);
            if(!f.exists())
                f.mkdir();
            return f.getAbsolutePath();
        }
        else
            throw new RuntimeException("GPSFotografieServer : Geen path naar map gevonden!!!");
    }

    /**
     * Passed as the third argument of insert2 in request 5, whose values array holds no photo id.
     */
    public static final String[] GENERATED_COLUMNS = {RequiredAttributes.GPS_PHOTO_ID};

    /**
     * Compares canonical paths, so ".." segments and links are resolved first. The appended
     * separator keeps base "/data/photos" from accepting "/data/photos2/a.jpg". A candidate equal
     * to the base itself is rejected, because "/data/photos" does not start with "/data/photos/".
     */
    private static boolean isInsideFolder(File base, File candidate) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return candidate.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Request layout: slot 1 theme, slot 2 connection code, slot 3 table. Only the Image column is
     * selected, so index 1 reads it. The reply's slot 0 holds the names as a String array, which
     * is empty when no row matches.
     */
    private static DataObject getImagesByTheme(DataObject request) throws Exception {
        String theme = request.getString(1);
        String connectioncode = request.getString(2);
        String table = request.getString(3);
        ArrayList<String> imageNames = new ArrayList<String>();

        RowFilter filter = new RowFilter();
        filter.addRestriction("Theme", new String[]{theme});
        ColumnFilter columnFilter = new ColumnFilter(new String[]{"Image"});
        I_Table gpsTable = openSqlTable(connectioncode, table);
        I_QueryResult result = gpsTable.query(0, columnFilter, filter, null);
        while (result.next()){
            imageNames.add(result.getString(1));
        }
        result.close();

        String[] array = imageNames.toArray(new String[0]);
        DataObject reply = new DataObject(1);
        reply.setArray(0, array);
        return reply;
    }




    /**
     * Request layout: slots 1 to 3 are the name, old theme and created values that identify the
     * photo, slot 4 is the new theme, and slots 5 and 6 are the connection code and table. The
     * query only detects whether any row matches. The update then reuses the same filter, so every
     * matching row gets the new theme. Reply slot 0 is true when a match existed.
     */
    private static DataObject updatePhotoTheme(DataObject request) throws Exception {
        String name = request.getString(1);
        String oldTheme = request.getString(2);
        String created = request.getString(3);
        String newTheme = request.getString(4);

        String connectioncode = request.getString(5);
        String table = request.getString(6);

        RowFilter filter = new RowFilter();
        filter.addRestriction("Name", new String[]{name});
        filter.addRestriction("Theme", new String[]{oldTheme});
        filter.addRestriction("Created", new String[]{created});

        boolean photoExistsInDatabase = false;
        I_Table gpsTable = openSqlTable(connectioncode, table);
        I_QueryResult result = gpsTable.query(0, null, filter, null);
        while (result.next()){
            photoExistsInDatabase = true;
        }result.close();

        if(photoExistsInDatabase){
            gpsTable.update(new String[] {"Theme"},
                            new Object[] {newTheme},
                            filter);
        }

        DataObject reply = new DataObject(1);
        reply.setBoolean(0, photoExistsInDatabase);
        return reply;
    }

    /**
     * Each case reads its own slot layout from the same DataObject. A type outside 0 to 6 leaves
     * the switch and reaches the exception at the end.
     */
    public ModuleReply processRequest(ModuleRequest moduleRequest) throws Exception {
        DataObject request = moduleRequest.getDataObject();
        int requestType = request.getInt(0);
        switch(requestType) {
            case 0: { // save photo bytes to the photo directory
                Message.print("GPSFotografieServer", "Import photo in directory");
                // Slot 1 holds the image bytes, slot 2 the file name and slot 3 the created value.
                // A null created value is stored under the folder "noCreated".
                byte[] image = (byte[]) request.getArray(1);
                String file = request.getString(2);
                String created = request.getString(3);
                if(created==null)
                    created = "noCreated";

                // MetaMappings.replace is given "." and "" to turn the created value into the
                // subfolder name.
                String createdFolder = MetaMappings.replace(created, ".", "");
                // This relative path is the reply on success. It is set to null when the file
                // already exists, so a null reply means nothing was written.
                String destination = "/" + createdFolder + "/" + file;
                String directory = makeFolderWithPhotos();

                File dir = new File(directory + "/" + createdFolder);
                if(!dir.exists())
                    dir.mkdir();

                File destinationFile = new File(directory + destination);
                // Rejects names such as "../x.jpg" that would resolve outside the photo directory,
                // before anything is written.
                if(!isInsideFolder(new File(directory), destinationFile))
                    throw new RuntimeException("GPSFotografieServer : Ongeldige bestandsnaam : " + file);
                boolean alreadyExistsSaved = destinationFile.exists();
                // An existing file is never overwritten.
                if(alreadyExistsSaved){
                    destination = null;
                }else{
                    Message.print("GPSFotografieServer", "Write bytes to location " + destinationFile.getPath());
                    FileOutputStream fos = new FileOutputStream(destinationFile);
                    // If write or flush throws, written stays false, and the partial file is
                    // deleted after close. The nested finally runs the delete even when close
                    // itself throws.
                    boolean written = false;
                    try {
                        fos.write(image);
                        fos.flush();
                        written = true;
                    } finally {
                        try {
                            fos.close();
                        } finally {
                            if(!written)
                                destinationFile.delete();
                        }
                    }
                    Message.print("GPSFotografieServer", "Bytes are written");
                }

                DataObject reply = new DataObject(1);
                reply.setString(0, destination);
                return new ModuleReply(reply);
            }case 1: { // photo directory path
                // Returns the absolute photo directory path, creating the folder if needed.
                String path = makeFolderWithPhotos();
                DataObject reply = new DataObject(1);
                reply.setString(0, path);
                return new ModuleReply(reply);
            }case 2: { // images by theme
                DataObject photosInName = getImagesByTheme(request);
                return new ModuleReply(photosInName);
            }case 3: { // delete photo from table and directory
                // Slot 1 is the name, slot 2 the file path, slots 3 and 4 the theme and created
                // values, and slots 5 and 6 the connection code and table.
                String name = request.getString(1);
                Message.print("GPSFotografieServer", "Delete photo : " + name);
                String path = request.getString(2);
                String theme = request.getString(3);
                String created = request.getString(4);

                String connectioncode = request.getString(5);
                String table = request.getString(6);

                RowFilter filter = new RowFilter();
                filter.addRestriction("Name", new String[]{name});
                filter.addRestriction("Theme", new String[]{theme});
                filter.addRestriction("Created", new String[]{created});

                I_Table gpsTable = openSqlTable(connectioncode, table);
                // Rows are removed whatever happens to the file afterwards.
                gpsTable.remove(filter);

                File f = new File(path);
                boolean fDeleted = false;
                // The file is deleted only if it exists and lies under the photo directory. The
                // reply is true only when the delete succeeded.
                if (f.exists() && isInsideFolder(new File(makeFolderWithPhotos()), f)){
                    fDeleted = f.delete();
                }

                DataObject reply = new DataObject(1);
                reply.setBoolean(0, fDeleted);
                return new ModuleReply(reply);
            }case 4: { // update photo theme
                DataObject reply = updatePhotoTheme(request);
                return new ModuleReply(reply);
            }case 5:{ // insert photo info in table
                // Slots 1 and 2 pick the table, and slots 3 to 10 carry the metadata. The values
                // are passed positionally alongside RequiredAttributes.COLUMNS_GPS_PHOTOS, so
                // their order must follow that array.
                String connectioncode = request.getString(1);
                String table = request.getString(2);

                String photoName = request.getString(3);
                String theme = request.getString(4);
                double accuracy = request.getDouble(5);
                int orientation = request.getInt(6);
                String cameraMaker = request.getString(7);
                String cameraModel = request.getString(8);
                double latitude = request.getDouble(9);
                double longitude = request.getDouble(10);
                Object[] values = {photoName, theme, accuracy, orientation, cameraMaker, cameraModel, latitude, longitude};

                I_Table gpsTable = openSqlTable(connectioncode, table);
                gpsTable.insert2(RequiredAttributes.COLUMNS_GPS_PHOTOS, values, GENERATED_COLUMNS);

                DataObject reply = new DataObject(1);
                // Slot 0 is always null here. A failed insert surfaces as an exception rather than
                // through the reply.
                reply.setString(0, null);
                return new ModuleReply(reply);
            }case 6:{ // template location
                // Replies with the "templates" folder under the service's home directory, with
                // meta mappings resolved. The folder is neither checked nor created.
                File file = getServiceDeclaration().getHomeDirectory();
                File templateFile = new File(file, "templates");
                String path = Settings.replaceMetaMappings(templateFile.getPath());
                DataObject reply = new DataObject(1);
                reply.setString(0, path);
                return new ModuleReply(reply);
            }
        }
        throw new RuntimeException("GPSFotografieServer : Unsupported request type "+requestType);
    }
}
