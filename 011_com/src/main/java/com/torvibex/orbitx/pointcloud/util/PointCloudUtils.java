/*
 * Static helpers for point cloud conversion, mostly built around classification codes. They keep a
 * plain-text ".classifications.txt" count file beside a data file, which is written, read back and
 * deleted by name. They check source and target formats to decide which options the write-options
 * panel enables. They build a provider for a source file, wrap it for CRS transformation or
 * per-class filtering, and write the result. They also locate or copy the classification color
 * legend file. No state is held in the class; the methods share only files on disk and Settings,
 * and processFile relies on rewinding the provider between passes over the same data.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClass;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.formula.ClassificationSelection;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.classification.ClassificationProvider;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.formats.GeoDataFormats;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.text_import.TextImport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Final class with only static members; it is used without creating instances.
 */
public final class PointCloudUtils {

    /**
     * Source tag passed to every Message call so log lines can be traced to these helpers.
     */
    private static final String UTILITY_NAME = "PointCloudUtils";

    public static String getClassTitle(String s) {
        return "Class " + s;
    }

    /**
     * Prefers the stored label; with no label the numeric code is used, so code 6 gives "Class 6".
     */
    public static String getClassTitle(ClassificationClass cc) {
        String s;
        if ((s=cc.getClassLabel())!=null) {
            return s;
        } else {
            return getClassTitle(""+cc.getClassCode());
        }
    }
    
    /**
     * Pads the class index to three digits: name "scan", index 7 and ".opc" give
     * "scan_class007.opc", index 42 gives "scan_class042.opc", and 100 or more is appended
     * unpadded.
     */
    public static String getClassFileName(String name, int classIndex, String ext) {
        return name + "_class" + (classIndex<10 ? "00" + classIndex : 
               (classIndex<100 ? "0" + classIndex : classIndex+"")) + ext;
    }

    /**
     * The array index is the class code. Only codes with a count above zero are written, one "code
     * count" line each, into a file named by swapping the data file's extension. Any exception is
     * logged and swallowed, so callers get no failure signal.
     */
    public static void writeClassificationCounts(String fileName, long[] classificationCounts) {
        try {
            ArrayList<String> lines = new ArrayList<String>();
            for (int i=0; i<classificationCounts.length; i++) {
                if (classificationCounts[i] > 0) {
                    lines.add(i+" "+classificationCounts[i]);
                }
            }
            fileName = Files.replaceExtension(fileName,".classifications.txt");
            FileSystem.writeWholeTextFile(fileName,lines);
            Message.print(UTILITY_NAME,"Written classification file '"+fileName+"'");
            // Second pass over the same counts only logs them, after the file has been written.
            for (int i=0; i<classificationCounts.length; i++) {
                if (classificationCounts[i] > 0) {
                    Message.print(UTILITY_NAME,"Class "+i+" size "+classificationCounts[i]);
                }
            }
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while write the classification counts.");
        }        
    }

    /**
     * Reverses writeClassificationCounts: the line "6 1200" becomes the entry 6 to 1200. A null
     * name, a missing file or an exception all yield a map rather than an error, which may be
     * empty or partly filled. Lines that do not split into exactly two tokens are skipped. Lines
     * where either value comes back negative are also skipped; the parse fallback is -1.
     */
    public static HashMap<Integer, Long> readClassificationCounts(String fileName) {
        HashMap<Integer, Long> map = new HashMap<Integer, Long>();
        if (fileName==null) {
            return map;
        }
        try {
            fileName = Files.replaceExtension(fileName,".classifications.txt");
            if (FileSystem.exists(fileName)) {
                Message.print(UTILITY_NAME,"Read classification file '"+fileName+"'");
                ArrayList<String> lines = FileSystem.readWholeTextFile(fileName);
                for (int i=0; i<lines.size(); i++) {
                    String line = lines.get(i);
                    String[] values = Strings.split(line," ");
                    if (values!=null && values.length==2) {
                        int index = Numbers.getInteger(values[0], -1);
                        if (index >= 0) {
                            long n = Numbers.getLong(values[1], -1L);
                            if (n >= 0) {
                                map.put(index,n);
                            }
                        }
                    }
                }
            }
            Message.print(UTILITY_NAME,"Number of classification counts = "+map.size());
            return map;
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while read the classification counts.");
        }
        return map;
    }

    /**
     * Class codes come from a TreeMap keyed by strings, so they follow string order. Keys "10" and
     * "2" therefore come out as 10 then 2. Each class is created with a null label, so
     * getClassTitle later falls back to "Class n".
     */
    public static Integer[] readAndSetClassificationClasses(String fileName, DataSetDescription dsd, boolean writeDataSetDescription, ProgressMonitor pm) {
        try {
            TreeMap<String,Long> countMap = ListClassifications.readClassCounts(fileName, pm);
            ArrayList<Integer> codes = new ArrayList<Integer>();
            ArrayList<ClassificationClass> classes = new ArrayList<ClassificationClass>();
            for (String key : countMap.keySet()) {
                int code;
                // Keys that are not non-negative integers are logged and dropped, so the returned
                // codes and the stored classes stay the same length and order.
                if ((code=Numbers.getInteger(key,-1))>=0) {
                    Long count = countMap.get(key);
                    codes.add(code);
                    classes.add(new ClassificationClass(code,null,count));
                } else {
                    Message.printError(UTILITY_NAME,"Wrong class code : "+key);
                }
            }
            ClassificationClass[] classificationArray = classes.toArray(new ClassificationClass[] {});
            // Replaces whatever classes the description held before with the list just built.
            dsd.getClassificationClasses().setClassificationClasses(classificationArray);
            if (writeDataSetDescription) {
                Message.print(UTILITY_NAME,"Write point cloud description");
                ResourceDescriptor.writeFile(Files.replaceExtension(fileName, "ord"), dsd, new ModelDefinition[0]);
            }
            // Returns the codes in the order of the stored classes, or null when reading or
            // writing failed.
            return codes.toArray(new Integer[]{});
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while reading classification classes");
        }
        return null;
    }

    /**
     * Removes the count file beside the given data file if present; a null name does nothing and
     * errors are only logged.
     */
    public static void deleteFileWithClassificationCounts(String fileName) {
        if (fileName==null) {
            return;
        }
        try {
            fileName = Files.replaceExtension(fileName,".classifications.txt");
            if (FileSystem.exists(fileName)) {
                FileSystem.deleteFile(fileName);
            }
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while delete the file with classification counts.");
        }
    }
    
    /**
     * True as soon as any source name ends in ".las"; a null list counts as none.
     */
    public static boolean hasSourceLasFile(ArrayList<String> sourceFileNames) {
        if (sourceFileNames==null) {
            return false;
        }
        for (int i=0; i<sourceFileNames.size(); i++) {
            String fileName = sourceFileNames.get(i);
            if (Strings.endsWith(fileName, ".las")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same scan as hasSourceLasFile, but each name is tested with GLUtils.isOrbitUsedMesh.
     */
    public static boolean hasSourceOrbitUsedMeshFile(ArrayList<String> sourceFileNames) {
        if (sourceFileNames==null) {
            return false;
        }
        for (int i=0; i<sourceFileNames.size(); i++) {
            String fileName = sourceFileNames.get(i);
            if (GLUtils.isOrbitUsedMesh(fileName)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * String.endsWith is case-sensitive, so "scan.OPC" returns false here.
     */
    public static boolean isOPCFile(String fileName) {
        if ((fileName==null) || (fileName.trim().length()==0)) {
            return false;
        }
        return fileName.endsWith(".opc");
    }

    /**
     * RGB colorizing needs an OPC source plus either an ".olg" legend beside it or a
     * classification color file, which may be the file beside it or the system default.
     */
    public static boolean canColorizeRGB(String sourceFile) {
        if ((sourceFile==null) || (sourceFile.trim().length()==0)) {
            return false;
        }
        if (!PointCloudUtils.isOPCFile(sourceFile)) {
            return false;
        }
        String oldLegendFileName = FileSystem.replaceExtension(sourceFile, ".olg");
        if (!FileSystem.exists(oldLegendFileName)) {
            if (!PointCloudUtils.canUseClassificationOption(sourceFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Classification output is offered for the opc, las, laz and pod targets only, compared
     * ignoring case.
     */
    public static boolean canClassification(String outputFileFormat) {
        if ((outputFileFormat==null) || (outputFileFormat.trim().length()==0)) {
            return false;
        }
        if (outputFileFormat.equalsIgnoreCase("opc")) {
            return true;
        }
        if (outputFileFormat.equalsIgnoreCase("las")) {
            return true;
        }
        if (outputFileFormat.equalsIgnoreCase("laz")) {
            return true;
        }
        if (outputFileFormat.equalsIgnoreCase("pod")) {
            return true;
        }
        return false;
    }

    /**
     * The list must be non-null because its size is read directly. RGB is considered only when
     * there is exactly one source. The bare option is always enabled. When classification or RGB
     * is unavailable, the panel is switched to its fallback option before components are enabled.
     */
    public static void setWriteOptionsPanel(PointCloudWriteOptionsPanel writeOptionsPanel, ArrayList<String> sourceFileNames, String targetFormat) {
        boolean bare = true;
        boolean classify = canClassification(targetFormat);
        boolean rgb;
        if (sourceFileNames.size()==1) {
            rgb = canColorizeRGB(sourceFileNames.get(0));
        } else {
            rgb = false;
        }
        if (!classify) {
            writeOptionsPanel.setClassificationIgnoreOption();
        }
        if (!rgb) {
            writeOptionsPanel.setColorizeFromSourceOption();
        }
        writeOptionsPanel.enabledComponents(bare, classify, rgb);
    }

    /**
     * Tries providers in order: a registered reader, then the ".ovt" data set provider, then text
     * import; otherwise it logs an error and returns null. The read level comes from a setting
     * with default "0", and Integer.parseInt throws if that setting is not a number.
     */
    public static PointCloudProvider createProvider(String fileName, String zCategory, SpatialBox clipBox, String constantRGB, Properties importOptions) throws Exception {
        ReadRequest rr = new ReadRequest();
        rr.setReadLevel(Integer.parseInt(Settings.get("convert.pointcloud.source.level", "0")));
        PointCloudProvider pcp = StandardReaders.findProvider(fileName, rr);
        if (pcp!=null) {
            // A clip box takes precedence: when one is given, constantRGB is ignored and the
            // provider is wrapped to keep points inside the box.
            if (clipBox == null) {
                // constantRGB is used as the path of a file whose colors are merged into the OPC
                // source; it applies only when that file exists and the source is OPC.
                if ((constantRGB != null) && (FileSystem.exists(constantRGB) && isOPCFile(fileName))) {
                    //append RGB from an opc file
                    PointCloudReader rgbReader = OPCFile.createReader(fileName, constantRGB);
                    pcp = StandardProvider.create(rgbReader,true, rr);
                }
                //no clipping
                return pcp;
            } else {
                BoxClipProvider bcp = new BoxClipProvider(pcp, zCategory, clipBox);
                return bcp;
            }
        }
        // The extension check lowercases the name, so ".OVT" matches too.
        if (fileName.toLowerCase().endsWith(".ovt")) {
            DataSetProvider dataSetProvider = new DataSetProvider(fileName, "RGB", "I");
            return dataSetProvider;
        }
        //try for text file
        if (TextImport.checkTextImportFile(fileName)) {
            String[] columnNames = TextImport.getColumnNames(importOptions);
            String separator = TextImport.getSeparator(importOptions);
            boolean skip = TextImport.getSkipFirstLine(importOptions);
            //create a provider
            TextFileProvider tfp = new TextFileProvider(fileName,columnNames,separator,skip);
            return tfp;
        } else {
            Message.printError(UTILITY_NAME,"Unable to process point cloud file '"+fileName+"'");
        }
        return null;
    }
    
    /**
     * A selected transformation wraps the provider, and its target CRS becomes the CRS written to
     * the output. Per-class export makes one pass to list codes and then one filtered pass per
     * code. It returns the last error recorded, or null if every class succeeded. Otherwise a
     * single file is written through Export or as OPC.
     */
    public static Code processFile(boolean exportMode, PointCloudProvider pcp, CRSTransform crsTransform, String pointCloudCRS,
                                   String categoryName, String targetFileName, Properties writeOptions, 
                                   boolean exportClassification, boolean exportByClassification, 
                                   I_OrbitClient client, ProgressMonitor pm) throws Exception {
        //If a coordinate transformation has been selected...
        if (crsTransform != null) {
            //create transformation
            pcp = new TransformationProvider(pcp, crsTransform);
            pointCloudCRS = crsTransform.getTargetCRS(); //new source CRS
        }
        if (exportByClassification==true) {
            //create a list
            ArrayList<Integer> categories = ListClassifications.listClassifications(pcp, pm);
            // Rewinding after the listing pass lets the first class filter read from the first
            // point.
            pcp.rewind();
            Message.print(UTILITY_NAME,"Found "+categories.size()+" categories");
            if ((pm != null) && (pm.shouldCancel())) {
                return OPCFile.CANCELLED_BY_USER;
            }
            //export categories
            Code error = null;
            for (int i : categories) {
                // The three parts of the target name are joined back with the class suffix placed
                // before the third part, so each class gets its own output file.
                String[] names = Files.split3(targetFileName);
                String fileNameForClass = names[0]+PointCloudUtils.getClassFileName(names[1],i,names[2]);
                Message.print(UTILITY_NAME,"Classification filename = "+fileNameForClass);
                ClassificationProvider cp = new ClassificationProvider(pcp, i);
                Code err = OPCFile.writeFile(fileNameForClass, pointCloudCRS, cp, writeOptions, pm);
                //restart provider if possible
                pcp.rewind();
                Message.print(UTILITY_NAME,"Classification error? "+err);
                if (err==null) {
                    // On success a legend and description are written for the class file, and the
                    // file is opened in the client unless a data set with that name is already
                    // open.
                    PointCloudStyle.writeOrdAndOlg(null, fileNameForClass, categoryName, "Point Cloud Class " + i, null, GeoDataFormats.isOrbitStorageFormat(Files.getExtension(fileNameForClass)), false);
                    if (client != null && client.findDataSet(fileNameForClass) == null) {
                        client.openDataSet(fileNameForClass);
                    }
                } else {
                    // A later success does not clear this, so one failed class makes the whole
                    // call report an error.
                    error = err;
                }
                // Only cancellation stops the loop; other errors leave the remaining classes to be
                // written.
                if (error == OPCFile.CANCELLED_BY_USER) {
                    break;
                }
            }
            return error;
        }
        if (exportClassification==true) {
            // Enables the classification attribute in the caller's write options, which are then
            // logged and passed to the writer.
            StandardWriters.setWriteAttributeOption(writeOptions, StandardAttributes.CLASSIFICATION.getName(), true);
        }
        Message.print(UTILITY_NAME,"Write options = "+writeOptions.toString());
        Code error;
        if (exportMode==true) {
            error = Export.export(pcp, pointCloudCRS, targetFileName, writeOptions, pm);
        } else {
            error = OPCFile.writeFile(targetFileName, pointCloudCRS, pcp, writeOptions, pm);
        }
        // The provider is closed here, after the single-output write; the per-class branch returns
        // before reaching this line.
        pcp.close();
        return error;
    }
    
    /**
     * The color legend sits beside the data file, named by swapping its extension.
     */
    public static String getClassificationFileName(String fileName) {
        return FileSystem.replaceExtension(fileName, ".classification.colors.ini");
    }

    /**
     * Settings resolves the <SYSTEMPATH> placeholder to the installation's system folder.
     */
    public static String getClassificationSystemFileName() {
        return Settings.replaceMetaMappings("<SYSTEMPATH>/system/legend/classification.colors.ini");
    }

    public static boolean existsClassificationFile(String targetFileName) {
        File file = new File(getClassificationFileName(targetFileName));
        return FileSystem.exists(file.getPath());
    }

    /**
     * Copies the system default legend beside the target. It returns false if that default is
     * missing or the copy throws.
     */
    public static boolean copyClassificationFileFromSystemDirectory(String targetFileName) {
        try {
            File source = new File(getClassificationSystemFileName());
            if (!FileSystem.exists(source.getPath())) {
                return false;
            }
            String fileName = getClassificationFileName(targetFileName);
            return FileSystem.copyFile(source.getPath(), fileName);
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while copy classification file from system directory.");
        }
        return false;
    }

    /**
     * True if either the target's own legend or the system default exists; the two are checked in
     * that order.
     */
    public static boolean canUseClassificationOption(String targetFileName) {
        File file = new File(getClassificationFileName(targetFileName));
        if (FileSystem.exists(file.getPath())) {
            return true;
        }
        File systemFile = new File(getClassificationSystemFileName());
        if (FileSystem.exists(systemFile.getPath())) {
            return true;
        }
        return false;
    }

    /**
     * Returns null unless the file exists, is OPC and opens as a multi-resolution reader. The
     * "metricCellSize" property is cast to Double, so any other type throws and is caught, also
     * giving null.
     */
    public static Double getMetricCellSize(String fileName) {
        try {
            if (fileName == null) {
                return null;
            }
            if (!FileSystem.exists(fileName)) {
                return null;
            }
            if (!isOPCFile(fileName)) {
                return null;
            }
            PointCloudReader pcr = StandardReaders.getReader(fileName);
            if (!(pcr instanceof PointCloudReaderMR)) {
                return null;
            }
            PointCloudReaderMR pcrMR = (PointCloudReaderMR) pcr;
            Double metricCellSize = (Double) pcrMR.getProperty("metricCellSize");
            Message.print(UTILITY_NAME,"OPC metric cell size "+metricCellSize);
            return metricCellSize;
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while get metric cell size.");
        }
        return null;
    }
    
    /**
     * Does nothing for a null or missing name; the delete result is only logged, and exceptions
     * reach the caller.
     */
    public static void deleteColorAttributeFile(String oldColorAttributeFileName) throws Exception {
        if (oldColorAttributeFileName!=null && FileSystem.exists(oldColorAttributeFileName)) {
            Message.print(UTILITY_NAME,"Delete color attribute file : "+oldColorAttributeFileName);
            Message.print(UTILITY_NAME,"Color attribute file deleted? "+FileSystem.deleteFile(oldColorAttributeFileName));
        }
    }

    /**
     * Returns the CRS from the OPC header, or null when the header has none or reading fails.
     */
    public static String getCRSHeader(String fileName) {
        try {
            OPCReader opcr = new OPCReader(fileName);
            String pointCloudCRS = opcr.getCRS();
            if (pointCloudCRS==null) {
                Message.print(UTILITY_NAME,"We have 'Empty Header CRS'!");
            }
            return pointCloudCRS;
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while get crs header.");
        }
        return null;
    }

    /**
     * Writes one ".ops" selection file per class into the directory, named from the source base
     * name, such as "scan_class002.ops". An exception on any class is logged and skips the classes
     * after it.
     */
    public static void createSelectionFilesFromClassifications(String pointCloudFileName, File directory, Integer[] classList, ProgressMonitor pm) {
        try {
            String baseName = FileSystem.getName(pointCloudFileName, false);
            for (int i=0; i<classList.length; i++) {
                String fileName = getClassFileName(baseName, classList[i], ".ops");
                File outputFile = new File(directory, fileName);
                ClassificationSelection.createSelectionFile(pointCloudFileName, classList[i], outputFile.getPath(), pm);
            }
        } catch(Exception e) {
            Message.printError(UTILITY_NAME,e,"Error while creating selection files from classifications.");
        }
    }

}
