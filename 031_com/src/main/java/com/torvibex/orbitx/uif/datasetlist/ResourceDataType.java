/*
 * Turns data sets and single model definitions into numeric spatial type codes and into localized
 * labels for the data set list and property panels. determineType and determineDefinitionType
 * compute a code through DataSetDescription.getSpatialType, and describeType maps a code to a
 * translated name via Settings.getLanguage with an English fallback. getDataSetContentType and
 * getDataSetType combine these with raster and detector checks to build display strings. Failures
 * are caught and logged, and the methods return fixed defaults instead.
 */
package com.torvibex.orbitx.uif.datasetlist;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Dimension;
import java.io.File;

/**
 * Dataset type indicators
 * 
 */
public class ResourceDataType {
    
    /**
     * Codes compared only for equality in describeType and the checks below; their declaration
     * order does not follow their numeric order.
     */
    public static final int TYPE_POINT          = 10;

    public static final int TYPE_POINTCLOUD     = 70;

    public static final int TYPE_IMAGE          = 20;

    public static final int TYPE_AREA           = 30;

    public static final int TYPE_LINE           = 40;

    public static final int TYPE_HYBRID         = 50;

    public static final int TYPE_UNKNOWN        = 60;
    
    public static final int TYPE_TIN3D          = 80;
    
    public static final int TYPE_TIN2D          = 90;
    
    public static final int TYPE_DEM            = 100;
    
    public static final int TYPE_RASTER         = 110;
    
    public static final int TYPE_MESH         = 120;

    /**
     * Shows a string describing a type as a String
     * 
     * @param type Int identifying the type
     * @return Name of the type as a String
     */
    public static String describeType(int type) {
        
        String describe;
        
        // Each known code is looked up under its own language key, and the quoted English text is
        // used when no translation exists.
        switch (type) {
            
            case TYPE_POINT:
                describe = Settings.getLanguage("uif.datatype.point.name", "Point");
                break;
            case TYPE_IMAGE:
                describe = Settings.getLanguage("uif.datatype.image.name", "Image");
                break;
            case TYPE_AREA:
                describe = Settings.getLanguage("uif.datatype.area.name", "Area");
                break;
            case TYPE_LINE:
                describe = Settings.getLanguage("uif.datatype.line.name", "Line");
                break;
            case TYPE_HYBRID:
                describe = Settings.getLanguage("uif.datatype.hybrid.name", "Mixed Types");
                break;
            case TYPE_POINTCLOUD:
                describe = Settings.getLanguage("uif.datatype.pointcloud.name", "Pointcloud");
                break;                
            // TIN3D and TIN2D both fall back to "TIN", but their separate keys let translations
            // tell them apart.
            case TYPE_TIN3D:
                describe = Settings.getLanguage("uif.datatype.tin3d.name", "TIN");
                break;
           case TYPE_TIN2D:
                describe = Settings.getLanguage("uif.datatype.tin2d.name", "TIN");
                break;                          
           case TYPE_DEM:
                describe = Settings.getLanguage("uif.datatype.dem.name", "DEM");
                break; 
           case TYPE_RASTER:
                describe = Settings.getLanguage("uif.datatype.raster.name", "Raster");
                break; 
           case TYPE_MESH:
                describe = Settings.getLanguage("uif.datatype.mesh.name", "Mesh");
                break;                
            case TYPE_UNKNOWN:
                describe = Settings.getLanguage("uif.datatype.unknown.name", "Unknown Type");
                break;
            // Any code not listed above, for example 0, gets the "None" label rather than "Unknown
            // Type".
            default:
                describe = Settings.getLanguage("uif.datatype.none.name", "None");
        }
        
        return describe;
    }
    
    /**
     * Determines the spatial type of the data set
     * 
     * @param is The I_DataSet on which to obtain type
     * @return The type of the data set
     */
    public static int determineType(I_DataSet is) {

        int type;

        // A null or closed data set is classified as TYPE_UNKNOWN without reading its description
        // or model definitions.
        if (is == null) {
            type = ResourceDataType.TYPE_UNKNOWN;
            
        } else if (is.isClosed() == true) {
            type = ResourceDataType.TYPE_UNKNOWN;
            
        } else {
            try {
                // The data set's description and all of its model definitions are classified
                // together, so a data set holding several kinds of models can get a combined code.
                type = DataSetDescription.getSpatialType(
                        is.getDataSetDescription(),
                        is.getModelDefinitions()
                        );
                
            } catch (Exception e) {
                // Any failure while reading the definitions gives TYPE_UNKNOWN and logs the data
                // set's name, so callers always get a code back.
                type = ResourceDataType.TYPE_UNKNOWN;
                
                Message.printError("ResourceDataType", "Failed to read model definitions for '" + is.getDataSetName() + "'.");
            }
            
        }

        return type;
    }

    /**
     * Determines the spatial type of the model map
     * 
     * @param model The model on which to obtain type
     * @return The type of the model map
     */
     static int determineDefinitionType(ModelDefinition model) {

        int type;

        // Package-private; ModelItem.getDataType calls it with its own model, which may be null
        // and then gives TYPE_UNKNOWN.
        if (model == null) {
            type = ResourceDataType.TYPE_UNKNOWN;
       
        } else {
            // A fresh description with a fixed name and a one-element model array let a single
            // model be classified by the same routine used for whole data sets.
            DataSetDescription ds = new DataSetDescription("dummy");
            type = DataSetDescription.getSpatialType(ds, new ModelDefinition[] {model});
            
        }

        return type;
    }

    /**
     * Gets a description of the content of the data set
     * 
     * @param is The I_DataSet on which to describe
     * @return Content description
     */
    public static String getDataSetContentType(I_DataSet is) {

        // Stays empty when the data set is null or closed, or when an exception interrupts the
        // branches below.
        String content = "", content2;

        try {
            if ((is != null) && (is.isClosed() == false)) {
  
                // Rasters are checked first, so they are labelled "Raster" whatever their
                // description reports.
                if (ResourceUtils.isRasterDataSet(is)) {
                    content = describeType(TYPE_RASTER);
                
                } else if (DataSetDescription.hasCorrectDataType(is.getDataSetDescription()) == false) {
                    // When the description lacks a proper data type, the detector's content name
                    // is used as the label; a null name becomes an empty string.
                    content2 = DetectorManager.getNameContentType(is);
                    
                    if (content2 == null) {
                        content2 = "";
                    }
                    
                    content = content2;
                    
                } else {
                    content = describeType(determineType(is));
                    
                }
            }
            
        } catch (Exception e) {
            Message.printError("ResourceDataType", "Failed to get dataset content type");
        }

        return content;
    }

    /**
     * Gets a description of the data type of the data set
     * 
     * @param is The I_DataSet on which to describe
     * @return Type description
     */
    public static String getDataSetType(I_DataSet is) {

        // " - " is the result for a null or closed data set and is restored on any exception.
        String content = " - ", content2;

        try {
            if ((is != null) && (is.isClosed() == false)) {
                if (ResourceUtils.isRasterDataSet(is)) {
                    content = describeType(TYPE_RASTER);
                    
                } else {
                    DataSetDescription ds = is.getDataSetDescription();
                    int type = determineType(is);
                    
                    // Only image data sets get extra detail: with exactly one object, the data set
                    // name is treated as a file path and, when that file exists, its pixel size is
                    // appended.
                    if (type == TYPE_IMAGE) {
                        
                        content = describeType(type);
                        
                        if (is.getObjectCount() == 1) {
                            
                            File imageFile = new File(ds.getDataSetName());
                            
                            if (imageFile.exists()) {
                                Message.print("ResourceDataType", "Get width and height of the image");
 
                                CursorManager.setBusyCursor();
                                Dimension dim = ImageUtil.getImageSize(imageFile.getPath());
                                
                                if (dim != null) {
                                    // A 640 by 480 image gives "Image\t (640 x 480)", with the
                                    // label translated.
                                    content += "\t (" + dim.width + " x " + dim.height + ")";
                                }
                                
                                // The busy cursor covers only the image size read.
                                CursorManager.clearBusyCursor();
                                
                            }
                        }
                        
                    } else if (DataSetDescription.hasCorrectDataType(ds) == false) {
                        // Data sets without a proper data type are labelled "Vector", plus the
                        // detector's content name in parentheses when one is found, e.g. "Vector
                        // (name)".
                        content = Settings.getLanguage("uif.datatype.vector.name", "Vector");

                        if ((content2 = DetectorManager.getNameContentType(is)) != null) {
                            content += " (" + content2 + ")";
                            
                        }
                    
                    } else {
                      content = describeType(type);
                        
                    }
                }
            }
            
        } catch (Exception e) {
            content = " - ";
            Message.printError("ResourceDataType", e, "Error while get dataset type");
        }

        return content;
    }
}
