package com.torvibex.orbitx.uif.util;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedModel;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.rendergl.layer.DataSetGL;
import com.torvibex.orbit.core.rendergl.layer.DriverFactoryGL;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.engine.client.DefaultDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Collection of Utility routines for easier handling with resources
 */
public final class ResourceUtils {

    /**
     * Returns true if the given resource instance is a point cloud dataset
     *
     * @param dataset Data set instance
     * @return True if the dataset is point cloud, else false
     * @throws Exception In case of an error
     */
    public static boolean isPointCloudDataSet(DataSet dataset) throws Exception {
        if(dataset == null) return false;
        if(dataset.isClosed()) return false;
        if(dataset.getDataSetDescription() != null) {
            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            // This overload propagates exceptions from the description to the caller. The type
            // match is case-sensitive.
            return type.equals("PointCloud");
        } else {
            return false;
        }
    }


    /**
     * Returns true if the instance allows to apply changes (save changes). This
     * one is executed for local resources only.
     * @param instance              Resource instance
     * @return                      Can apply changes?
     * @throws Exception            In case of an error
     */
    public static boolean canApplyChanges(I_DataSet instance) throws Exception {
        if(instance == null) return false;
        if(instance.isClosed()) return false;
        return instance.canApplyChanges();
    }


    /**
     * Returns true if content of instance can be changed
     * @param instance              Resource instance
     * @return                      Can set content
     * @throws Exception            In case of an error
     */
    public static boolean canSetContent(I_DataSet instance) throws Exception {
        if(instance == null) return false;
        if(instance.isClosed()) return false;
        return instance.canSetContent();
    }


    /**
     * Returns true if the instance allows to modify its content
     *
     * @param instance          Instance
     * @return                  True if content modification is allowed
     * @throws Exception        In case of an error
     */
    public static boolean isContentEditable(I_DataSet instance) throws Exception {
        if(instance == null) return false;
        if(instance.isClosed()) return false;
        return instance.isContentEditable();
    }


    /**
     * Return true if the given instance supports dynamic reading of resources
     * @param instance          Instance
     * @return                  True if dynamic reading is supported
     * @throws Exception        In case of an error
     */
    public static boolean hasDynamicReading(I_DataSet instance) throws Exception {
        if(instance == null) return false;
        if(instance.isClosed()) return false;

        final Properties info = instance.getResourceInfo();
        if(info == null) return false;
        // A missing property defaults to "false". The value is compared case-insensitively, so
        // "TRUE" counts and any other text means no dynamic reading.
        return info.getProperty("SupportsAutoRead", "false")
                .equalsIgnoreCase("true");
    }


    /**
     * Returns true if a resource is a recordable candidate. It checks if we are
     * allowed to record a resource as object (following the chosen license)
     * @param instance                  Instance
     * @return                          True if the item could be added to object
     * @throws Exception                In case of error
     */
    public static boolean isRecordableCandidate(I_DataSet instance) throws Exception {
        if(instance == null) return false;
        if(instance.isClosed()) return false;
        if(!isContentEditable(instance)) return false;

        // Following the license type
        if(Resources.hasExportRestrictions(Resources.getLicenseType())) {
            String sourceFormat = instance.getDataSetDescription().getStorageFormat();
            if(sourceFormat == null || !sourceFormat.equalsIgnoreCase("ovf")) {
                // Export of non-OVF resources not allowed
                return false;
            }

        }

        // Under an export restriction, the OVF check above already applies to remote resources
        // too. Past it, remote resources skip the local write checks below.
        if(!instance.isLocal()) return true; // Remote resources allowed in any case
        // Local resources with dynamic reading must be able to apply changes. All other local
        // resources must allow their content to be set.
        if(hasDynamicReading(instance)) {
            return canApplyChanges(instance);
        } else {
            return canSetContent(instance);
        }
    }


    /**
     * Return true if the given instance qualifies as a primary candidate (currently
     * point cloud datasets only)
     *
     * @param instance Instance
     * @return True if the instance is a primary candidate, else false
     */
    public static boolean isPrimaryCandidate(I_DataSet instance) {
        if(instance == null) return false;
        if(instance.isClosed()) return false;

        // The I_DataSet overload is chosen here, so description errors yield false instead of an
        // exception.
        if(isPointCloudDataSet(instance)) return true;
        return false;
    }


    /**
     * Returns the first point cloud dataset from list or null
     *
     * @param list DataSetList instance
     * @return Dataset instance which represents the first point cloud dataset either entry from list or null
     * @throws Exception In case of an error
     */
    public static I_DataSet getFirstPointCloudDataSet(DataSetList list) throws Exception {
        if(list == null) return null;
        if(list.size() == 0) return null;

        // Only the first selected item decides. Unselected items are skipped, and if the first
        // selected one is not a point cloud the loop stops and the fallback search takes over. For
        // example, with [A point cloud unselected, B raster selected, C point cloud], B ends the
        // loop and C is returned by the backward search.
        for(int i = 0; i < list.size(); i++) {
            DataSetItem item = list.get(i);
            I_DataSet dataset = item.getDataSet();

            // First check if item is selected
            if(!item.isSelected()) {
                continue;
            }

            if(isPointCloudDataSet(dataset)) {
                return dataset;
            } else {
                break;
            }
        }

        // No selected point cloud dataset -> we simply search from the latest item backwards
        for( int i = (list.size() - 1); i >= 0; i--) {
            DataSetItem item = list.get(i);
            I_DataSet applicant = item.getDataSet();
            if(isPointCloudDataSet(applicant)) return applicant;
        }

        // Nothing found
        return null;
    }



    /**
     * Return true if the given dataset description represents a point cloud dataset
     * @param desc Dataset description
     * @return True if the description represents a point cloud, else false
     */
    public static boolean isPointCloudDataSet(DataSetDescription desc) {
        if(desc == null) return false;

        // Errors while reading the type are logged and reported as false instead of being
        // propagated.
        try {
            String type = desc.getDataType();
            if(type == null) return false;
            return type.equals("PointCloud");
        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while check point cloud dataset.");
            return false;
        }
    }


    /**
     * Return true if the given dataset instance is a point cloud
     */
    public static boolean isPointCloudDataSet(I_DataSet dataset) {
        if(dataset == null) return false;

        // Unlike the DataSet overload, this one never throws and logs nothing. Any exception while
        // reading the description is reported as "not a point cloud".
        try {
            if(dataset.isClosed()) return false;
            if(dataset.getDataSetDescription() == null) return false;

            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            // The match is case-sensitive, so "pointcloud" is rejected here but accepted by
            // isDataTypePointCloud.
            return type.equals("PointCloud");
        } catch(Exception except) {
            return false;
        }
    }


    /**
     * Check if the given dataset instance represents a merged dataset
     *
     * @param dataset       DataSet
     * @return              True if the given instance is a merged dataset
     */
    public static boolean isMergedDataSet(I_DataSet dataset) {
        try {
            if(dataset instanceof DefaultDataSet) {
                DefaultDataSet castedDataSet = (DefaultDataSet) dataset;
                // A dataset counts as merged when its group holds a MergedDataSet under the same
                // name. Only DefaultDataSet instances can qualify, and null fails the instanceof
                // test and returns false.
                DataSet set = castedDataSet.getDataSetGroup().findDataSet(dataset.getDataSetName());
                if(set instanceof MergedDataSet) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while check merged dataset.");
            return false;
        }
    }


    /**
     * Track all child dataset of instance, in case the instance is a merged dataset.
     * In any other case, if instance is not a merged dataset, nothing is executed.
     *
     * @param children      List receiving the names of the merged source datasets
     * @param instance      Instance
     * @throws Exception    In case of an error
     */
    public static void addMergedDataSets(ArrayList<String> children,
                                         I_DataSet instance) throws Exception {
        // A null or non-DefaultDataSet instance, or a non-merged one, adds nothing. Names are
        // appended to the caller's list without clearing or de-duplication.
        if(instance instanceof DefaultDataSet) {
            DefaultDataSet castedDataSet = (DefaultDataSet) instance;
            DataSet set = castedDataSet.getDataSetGroup().findDataSet(instance.getDataSetName());
            if(set instanceof MergedDataSet) {
                // --> merged dataset, so we have some work todo here
                MergedDataSet mergedDataSet = (MergedDataSet) set;
                MergedModel[] models = mergedDataSet.getMergedModels();
                if(models != null) {
                    for(int i = 0; i < models.length; i++) {
                        DataSet[] datasets = models[i].getSourceDataSets();
                        if(datasets != null) {
                            for(int d = 0; d < datasets.length; d++) {
                                DataSet resource = datasets[d];
                                // Only ResourceDataSet sources contribute a name. Null model or
                                // source arrays are skipped.
                                if(resource instanceof ResourceDataSet) {
                                    ResourceDataSet resourceSet = (ResourceDataSet) resource;
                                    children.add(resourceSet.getDataSetName());
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects the point cloud datasets of the given instance. For a merged dataset
     * its source datasets are added, otherwise the instance itself.
     *
     * @param datasets      List receiving the point cloud datasets
     * @param dataset       Instance
     * @throws Exception    In case of an error
     */
    public static void getPointCloudDataSets(ArrayList<I_DataSet> datasets,
                                             I_DataSet dataset) throws Exception {
        // The I_DataSet overload is used here, so lookup errors count as "not a point cloud" and
        // nothing is added. The list is appended to, never cleared, and duplicates are not
        // filtered.
        if(isPointCloudDataSet(dataset)) {
            if(dataset instanceof DefaultDataSet) {
                DefaultDataSet castedDataSet = (DefaultDataSet) dataset;
                DataSet set = castedDataSet.getDataSetGroup().findDataSet(dataset.getDataSetName());
                // A merged dataset is not added itself. Its source datasets are added in its
                // place.
                if(!(set instanceof MergedDataSet)) {
                    datasets.add(dataset);
                } else {
                    // --> merged dataset, so we have some work todo here
                    MergedDataSet mergedDataSet = (MergedDataSet) set;
                    MergedModel[] models = mergedDataSet.getMergedModels();
                    if(models != null) {
                        for(int i = 0; i < models.length; i++) {
                            DataSet[] sourceDataset = models[i].getSourceDataSets();
                            if(sourceDataset != null) {
                                for(int d = 0; d < sourceDataset.length; d++) {
                                    DataSet pointCloud = sourceDataset[d];
                                    // Sources are taken by Java type only: every DefaultDataSet
                                    // source is added without its own point cloud check, and other
                                    // source types are dropped.
                                    if(pointCloud instanceof DefaultDataSet) {
                                        DefaultDataSet pointCloudDS = (DefaultDataSet) pointCloud;
                                        datasets.add(pointCloudDS);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                datasets.add(dataset);
            }
        }
    }



    /**
     * Goes in detail through the dataset-list to find the given resource instance.
     * @param desktop       Current desktop
     * @param dataSetName   Name of the dataset instance to find via dataset list
     * @return              Matching dataset instance or null
     */
    public static I_DataSet findDataSetViaDataSetList(UIFDesktop desktop, String dataSetName) {
        try {
            // A null desktop or list raises an exception here. It is logged and turned into a null
            // result.
            final DataSetList list = desktop.getDataSetList();
            for(int i = 0; i < list.size(); i++) {
                final I_DataSet loopInstance = list.get(i).getDataSet();
                final String loopName = loopInstance.getDataSetName();
                // The first exact, case-sensitive name match wins. Later items with the same name
                // are never returned.
                if(loopName.equals(dataSetName)) {
                    return loopInstance;
                }
            }
            return null;
        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while find a dataset via datasetlist.");
            return null;
        }
    }


    /**
     * Return true if the given dataset instance is a raster candidate
     * @param dataset Data set instance
     * @return True if dataset represents a raster type object, else false
     */
    public static boolean isRasterDataSet(I_DataSet dataset) {
        if(dataset == null) return false;
        if(dataset.isClosed()) return false;

        int type = DataSetDescription.getSpatialType(dataset);
        // Only spatial type code 110 counts as raster.
        if(type == 110) return true;
        return false;
    }


    /**
     * Return true if the given dataset instance is a vector candidate
     * @param dataset Data set instance
     * @return True if dataset represents a vector dataset, else false
     */
    public static boolean isVectorDataSet(I_DataSet dataset) {
        if(dataset == null) return false;
        if(dataset.isClosed()) return false;

        int type = DataSetDescription.getSpatialType(dataset);
        // Spatial type codes 10, 30, 40 and 50 are all accepted as vector, and every other code is
        // rejected.
        if(type == 10) {
            return true;
        } else if(type == 40) {
            return true;
        } else if(type == 30) {
            return true;
        } else if(type == 50) {
            return true;
        } else {
            return false;
        }
    }



    /**
     * Return true if the given dataset instance is a DEM
     * @param dataset Data set instance
     * @return True if dataset represents a DEM, else false
     */
    public static boolean isDemDataSet(I_DataSet dataset) throws Exception {
        if(dataset == null) return false;
        if(dataset.isClosed()) return false;

        if(dataset.getDataSetDescription() != null) {
            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            // The "DEM" match is case-sensitive, and exceptions from the description reach the
            // caller.
            return type.equals("DEM");
        } else {
            return false;
        }
    }


    /**
     * Return true if the given dataset is a TIN
     * @param dataset Data set instance
     * @return True if dataset represents a TIN, else false
     */
    public static boolean isTinDataSet(I_DataSet dataset) throws Exception {
        if(dataset == null) return false;
        if(dataset.isClosed()) return false;

        if(dataset.getDataSetDescription() != null) {
            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            // Both "TIN3D" and "TIN" match, case-sensitively. Exceptions propagate, unlike in
            // isTinDemDataSet.
            if(type.equals("TIN3D")) return true;
            if(type.equals("TIN")) return true;
            return false;
        } else {
            return false;
        }
    }


    /**
     * Return true if the given dataset can be interpreted as a TIN or DEM
     * @param dataset               Data set instance
     * @return                      True if dataset represents a TIN or DEM, else false
     */
    public static boolean isTinDemDataSet(I_DataSet dataset) {
        if(dataset == null) return false;

        // Combines the TIN and DEM checks but swallows every exception and returns false.
        try {
            if(dataset.isClosed()) return false;

            if(dataset.getDataSetDescription() == null) return false;
            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            if(type.equals("TIN3D")) return true;
            if(type.equals("TIN")) return true;
            if(type.equals("DEM")) return true;
            return false;

        } catch(Exception except) {
            return false;
        }
    }


    /**
     * Return true if dataset instance can be interpreted as a box candidate
     *
     * @param dataset   Data set instance
     * @return          True if the given dataset instance is a box, else false
     */
    public static boolean isBoxDataSet(I_DataSet dataset) {
        if(dataset == null) return false;

        try {
            if(dataset.isClosed()) return false;

            if(dataset.getDataSetDescription() == null) return false;
            String type = dataset.getDataSetDescription().getDataType();
            if(type == null) return false;
            else if(type.equals(DetectorManager.FEATURETYPE_VOLUME)) return true;
            else if(type.equals(DetectorManager.FEATURETYPE_BOX)) return true;
            return false;

        } catch(Exception except) {
            return false;
        }
    }


    /**
     * Return true if the given datatype (usually queried from the dataset type)
     * represents a point cloud
     *
     * @param dataType  Data type string
     * @return          True if type represents the data type point cloud
     */
    public static boolean isDataTypePointCloud(String dataType) {
        if(dataType == null) return false;
        // Unlike the dataset checks, this comparison ignores case. The other isDataType methods
        // below do the same.
        return dataType.equalsIgnoreCase("PointCloud");
    }


    /**
     * Return true if the given datatype (usually queried from the dataset type)
     * represents a TIN 3D dataset
     *
     * @param dataType  Data type string
     * @return          True if type represents the data type TIN 3D
     */
    public static boolean isDataTypeTIN3D(String dataType) {
        if(dataType == null) return false;
        return dataType.equalsIgnoreCase("TIN3D");
    }

    /**
     * Return true if the given datatype (usually queried from the dataset type)
     * represents a TIN 2D dataset
     *
     * @param dataType  Data type string
     * @return          True if type represents the data type TIN
     */
    public static boolean isDataTypeTIN2D(String dataType) {
        if(dataType == null) return false;
        return dataType.equalsIgnoreCase("TIN");
    }

    /**
     * Return true if the given datatype (usually queried from the dataset type)
     * represents a DEM dataset
     *
     * @param dataType  Data type string
     * @return          True if type represents the data type DEM
     */
    public static boolean isDataTypeDEM(String dataType) {
        if(dataType == null) return false;
        return dataType.equalsIgnoreCase("DEM");
    }


    /**
     * Tells if the given resource instance is a remote resource, i.e. its
     * description reports the use of remote resources
     *
     * @param instance      Dataset item
     * @return              True if the given instance is a remote resource, else false
     */
    public static boolean isRemoteResource(I_DataSet instance) {
        if(instance == null) return false;

        try {
            if(instance.isClosed()) return false;
            if(instance.getDataSetDescription() == null) return false;
            // The description's own flag decides. Errors are logged and reported as false.
            return instance.getDataSetDescription().getUsesRemoteResources();

        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while check remote resource.");
            return false;
        }
    }


    /**
     * Return true if the given dataset can be interpreted/represented as an
     * image or image mosaic
     *
     * @param instance   Data set instance
     * @return           True if dataset represents an image or image mosaic dataset, else false
     */
    public static boolean isImageDataSet(I_DataSet instance) {
        if(instance == null) return false;
        if(instance.isClosed()) return false;

        // Only the resource type code 20 counts as an image.
        if(ResourceDataType.determineType(instance) == 20) return true;
        return false;
    }


    /**
     * Return true if the given dataset item has a placeholder name and at least one
     * GL dataset whose file is accepted by a GL driver
     *
     * @param item  Data set item
     * @return True if source is a rendering candidate
     */
    public static boolean isGLDataSet(DataSetItem item) {
        if(item == null) return false;
        if(!item.hasGLDataSets()) return false;

        String value = item.getDataSetName();
        // Only names ending in a placeholder are examined. The first GL dataset whose file a GL
        // driver accepts is enough.
        if(GLUtils.endsWithPlaceholder(value)) {
            ArrayList dataSets = item.getDataSetsGL();
            for(int i = 0; i < dataSets.size(); i++) {
                // The raw list is cast element by element, so every entry must be a DataSetGL or a
                // ClassCastException results.
                DataSetGL gl = (DataSetGL) dataSets.get(i);
                if(DriverFactoryGL.acceptsFile(gl.getFileName())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Checks whether the given dataset instance can be rendered inside the map widget.
     * @param type          Type of resource (ResourceDataType.xxx)
     * @param item          Dataset item
     * @return              True if it can be rendered inside map, else false
     */
    public static boolean canRenderInMapGL(int type, DataSetItem item) {
        if(item == null) return false;

        // Merged datasets are always accepted
        if(isMergedDataSet(item.getDataSet())) return true;

        String path = item.getDataSetName();
        // For non-merged items the dataset name is used as the path for both the GL check and the
        // OSL lookup.
        if(!GLUtils.canRenderInMapGL(path)) return false;

        // Vector resources additionally require an OSL file
        if(type == 10) return SymbolLibraryManager.oslFileExists(path);
        return true;
    }


    /**
     * Return true, if the given dataset instance is a vector resource whose
     * OSL file is missing
     *
     * @param instance          Resource instance
     * @param path              Path to dataset, if null dataset instance path is used instead
     * @return                  True if condition is met
     */
    public static boolean checkOslFile(I_DataSet instance, String path) {
        // The result is inverted: true means a type-10 resource whose OSL file is absent. Every
        // other type returns false.
        if(ResourceDataType.determineType(instance) == 10) {
            // A caller-supplied path overrides the dataset name for the OSL lookup.
            if(path == null) path = instance.getDataSetName();
            return !SymbolLibraryManager.oslFileExists(path);
        } else {
            return false;
        }
    }


    /**
     * Returns true if the given dataset instance has exactly one model definition
     *
     * @param instance          Resource instance
     * @return                  True if the dataset holds a single model
     */
    public static boolean isSingleModelDataSet(I_DataSet instance) {
        if(instance == null) return false;

        try {

            // Exactly one model definition is required. A null array, an empty one, or more than
            // one all yield false.
            if(instance.getModelDefinitions() == null) return false;
            if(instance.getModelDefinitions().length != 1) return false;
            return true;

        } catch(Exception except) {
            return false;
        }
    }


    /**
     * Returns true if the given dataset instance represents
     * a classification object
     *
     * @param instance          Resource instance
     * @return                  True if the given dataset represents a classification object
     */
    public static boolean isClassificationDataSet(I_DataSet instance) {
        if(instance == null) return false;

        try {
            DataSetDescription desc = instance.getDataSetDescription();
            if(desc == null) return false;
            // A non-null description reporting classification classes is required. Exceptions
            // yield false.
            if(!desc.hasClassificationClasses()) return false;
            return true;
        } catch(Exception except) {
            return false;
        }
    }


    /**
     * Returns true if the given dataset description represents a mesh dataset
     *
     * @param desc                      Dataset description
     * @return                          True if resolved type is mesh
     */
    public static boolean isMeshDataSet(DataSetDescription desc) {
        if(desc == null) return false;

        try {
            String type = desc.getDataType();
            if(type == null) return false;
            // The "MESH" match is case-sensitive.
            return type.equals("MESH");

        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while check mesh dataset.");
            return false;
        }
    }


    /**
     * Returns true if the given dataset instance is classified as a mesh dataset
     *
     * @param dataset   DataSet instance
     * @return          True if the given instance is classified as a mesh dataset, else false
     */
    public static boolean isMeshDataSet(I_DataSet dataset) {
        if(dataset == null) return false;

        try {
            if(dataset.isClosed()) return false;
            DataSetDescription desc = dataset.getDataSetDescription();
            // A null description is passed on and rejected by the description overload.
            if(!isMeshDataSet(desc))  return false;
            return true;
        } catch(Exception except) {
            Message.printError("ResourceUtils", except,
                               "Error while check mesh dataset.");
            return false;
        }
    }


    /**
     * Returns true if the given dataset instance represents a mixed-reality mesh type.
     * This means:
     *
     *  -   dataset instance is a point cloud with I3S format
     *  -   dataset instance is a mesh dataset
     *
     * @param dataset       DataSet candidate
     * @return              True if dataset could be rendered as mixed reality mesh
     */
    public static boolean isMixedRealityMesh(I_DataSet dataset) {
        if(dataset == null) return false;

        // The mesh check runs first. The I3S test is reached only for point cloud datasets.
        if(isMeshDataSet(dataset)) {
            return true;
        } else if(isPointCloudDataSet(dataset)) {
            String dataSetName = dataset.getDataSetName();
            // A trailing placeholder is replaced before the I3S test, so the format is judged on
            // the resolved name.
            if(GLUtils.endsWithPlaceholder(dataSetName)) {
                dataSetName = GLUtils.replacePlaceHolder(dataSetName);
            }
            return MeshUtils.isI3SFormat(dataSetName);
        }
        return false;
    }
}
