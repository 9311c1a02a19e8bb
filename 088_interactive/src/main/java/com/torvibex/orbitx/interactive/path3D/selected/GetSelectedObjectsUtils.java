/*
 * Holds the three mode codes and maps each one to a file under a "selected_objects" subfolder;
 * both line modes share one lines file and the area mode has its own. The save methods write a
 * one-model 3D data set through an Orbit client and then record the CRS on the file. A null CRS
 * deletes the file and its companion ".ord" file instead. getSpatialObjects reads a file back with
 * MemoryDataSet and pairs every spatial object with the data set's CRS. Every method logs its
 * exceptions and does not rethrow them.
 */
package com.torvibex.orbitx.interactive.path3D.selected;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is to get selected objects
 */
public class GetSelectedObjectsUtils {
    
    /** Mode of 2 lines selected */
    public static final int MODE_2_LINES = 0;
    /** Mode of 1 area selected */
    public static final int MODE_1_AREA = 1;
    /** Mode of 1 line selected */
    public static final int MODE_1_LINE = 2;

    /**
     * Get the file where the objects of the mode are saved
     * @param selectedObjectsPath Path of the select objects files
     * @param mode mode
     * @return The file if mode ok, else null
     */
    public static File getFilePath(
            File selectedObjectsPath,
            int mode)
    {
        // For base folder B, modes 0 and 2 both give B/selected_objects/lines.ovf and mode 1 gives
        // B/selected_objects/areas.ovf.
        File ret = new File(selectedObjectsPath, "selected_objects");
        if(mode == MODE_2_LINES || mode == MODE_1_LINE) {
            return new File(ret, "lines.ovf");
        }
        else if(mode == MODE_1_AREA) {
            return new File(ret, "areas.ovf");
        }
        // An unknown mode gives null. The save methods always pass a fixed valid mode, so they
        // never see null here.
        return null;
    }

    /**
     * To save 2 line objects in the folder
     * @param selectedObjectsPath Path of the select objects files
     * @param crs The coordinate system reference (or null to remove it)
     * @param line1 First line
     * @param line2 Second line
     */
    public static void save2LineObjectsToFile(
            File selectedObjectsPath,
            String crs,
            SpatialLine line1,
            SpatialLine line2)
    {
        try {
            // The path of MODE_2_LINES is the same lines.ovf that MODE_1_LINE reads, so one save
            // replaces the other mode's file.
            File file = getFilePath(
                    selectedObjectsPath,
                    MODE_2_LINES);

            if(crs != null) {
                
                // The client is closed in the finally block, so it closes even when opening or
                // saving the data set throws.
                I_OrbitClient client = OrbitClientFactory.create();
                client.open();
                try {
                I_DataSet dataSet = client.openDataSet(file.getAbsolutePath());

                ModelDefinition definitionDest = ModelDefinition.create(
                        1L, "Model", CoordinateModel.CM_3D, 5, 1, null);
                Model model = Model.create(definitionDest);

                // Each path is copied with copy(true) and checked against the 3D definition. New
                // SpatialLine objects are then built from the copies, rather than adding line1 and
                // line2 themselves.
                SPath path1 = line1.getPath().copy(true);
                ControlManager.checkCoordinateModel(definitionDest, path1);

                SPath path2 = line2.getPath().copy(true);
                ControlManager.checkCoordinateModel(definitionDest, path2);

                // The lines get object ids 1 and 2 in argument order. A null line2 makes getPath
                // throw before saving, and the error is logged.
                model.addObject(
                        SpatialInformationObject.create(1L, new SpatialLine(path1), null),
                        false);
                model.addObject(
                        SpatialInformationObject.create(2L, new SpatialLine(path2), null),
                        false);

                dataSet.setModels(new Model[]{model});

                dataSet.save();
                } finally {
                    client.close();
                }
                // The CRS is written only after the client is closed and only if saving threw
                // nothing.
                DataSetCRS.setResourceCRS(file.getAbsolutePath(), crs);
            } else {
                // Removal branch: if the .ovf file is absent nothing happens. Otherwise it is
                // deleted, and then the same name with the extension replaced is deleted, e.g.
                // lines.ovf then lines.ord.
                if(!file.exists())
                    return;
                file.delete();
                file = new File(Files.replaceExtension(file.getAbsolutePath(), "ord"));
                if(file.exists())
                    file.delete();
            }
        }
        catch(Exception e) {
            Message.printError("GetSelectedObjectsUtils",
                    e, "Error while saving 2 line-objects.");
        }
    }

    /**
     * To save 1 area object in the folder
     * @param selectedObjectsPath Path of the select objects files
     * @param crs The coordinate system reference (or null to remove it)
     * @param area Area
     */
    public static void save1AreaObjectToFile(
            File selectedObjectsPath,
            String crs,
            SpatialArea area)
    {
        try {
            File file = getFilePath(
                    selectedObjectsPath,
                    MODE_1_AREA);

            if(crs != null) {
                
                I_OrbitClient client = OrbitClientFactory.create();
                client.open();
                try {
                I_DataSet dataSet = client.openDataSet(file.getAbsolutePath());

                ModelDefinition definitionDest = ModelDefinition.create(
                        1L, "Model", CoordinateModel.CM_3D, 6, 2, null);
                Model model = Model.create(definitionDest);

                // As for lines, a new SpatialArea is built from a checked copy of the path rather
                // than storing the given area.
                SPath path = area.getPath().copy(true);
                ControlManager.checkCoordinateModel(definitionDest, path);

                model.addObject(
                        SpatialInformationObject.create(1L, new SpatialArea(path), null),
                        false);

                dataSet.setModels(new Model[]{model});

                dataSet.save();
                } finally {
                    client.close();
                }
                DataSetCRS.setResourceCRS(file.getAbsolutePath(), crs);
            } else {
                if(!file.exists())
                    return;
                // Same removal as for lines, applied to areas.ovf and areas.ord.
                file.delete();
                file = new File(Files.replaceExtension(file.getAbsolutePath(), "ord"));
                if(file.exists())
                    file.delete();
            }
        }
        catch(Exception e) {
            Message.printError("GetSelectedObjectsUtils",
                    e, "Error while saving 1 area-object.");
        }
    }
    
    /**
     * Get the spatial objects saved in the file
     * @param selectedObjectsPath Path of the select objects files
     * @param mode to know which file to open
     * @return List or null
     */
    public static ArrayList<CRSSpatialObject> getSpatialObjects(
            File selectedObjectsPath,
            int mode)
    {
        try {
            File file = getFilePath(
                    selectedObjectsPath,
                    mode);
            // Gives null for an unknown mode or when nothing has been saved yet.
            if(file == null || !file.exists())
                return null;

            MemoryDataSet dataSet = MemoryDataSet.loadFile(file.getPath());

            if(dataSet == null)
                return null;
            
            // A data set without a CRS gives null even when it holds objects, because each result
            // needs a CRS.
            String crsLine = dataSet.getDataSetDescription().getCRS();

            if(crsLine == null)
                return null;

            Model[] models = dataSet.getModels();
            if(models == null || models.length == 0)
                return null;

            ArrayList<CRSSpatialObject> ret = new ArrayList<CRSSpatialObject>();
            
            // Objects from every model are collected and objects without spatial data are skipped.
            // This can give an empty list when no model holds any.
            for(Model md : models) {
                // The double cast through a raw List lets the loop treat the entries of
                // listObjects() as SpatialInformationObject.
                for(SpatialInformationObject siObject : (List<SpatialInformationObject>) (List) md.listObjects()) {
                    SpatialObject sObject = siObject.getSpatialObject();
                    if(sObject != null) {
                        ret.add(new CRSSpatialObject(crsLine, sObject));
                    }
                }
            }

            return ret;
        }
        catch(Exception e) {
            // Any read error is logged and reported as null, the same result as a missing file.
            Message.printError("GetSelectedObjectsUtils",
                    e, "Error while get spatial objects.");
            return null;
        }
    }
}
