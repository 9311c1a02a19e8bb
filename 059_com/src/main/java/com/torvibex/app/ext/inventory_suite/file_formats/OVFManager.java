/*
 * Keeps a themes XML file that lists OVF datasets, and creates, archives and removes those
 * datasets together with their descriptor (.ord) and legend (.olg) files. Each method that
 * rewrites the themes file reads it through DataKeyStore, keeps or edits the entries, and writes
 * the whole tree back as Root > themes > entries. Entries are matched by the canonical path of
 * their dataset value, compared ignoring case. New OVF files go into the files folder fixed at
 * construction, but the themes entry stores the ODB files location instead. The row methods look
 * up a dataset through the extension's Orbit client, scan the model under
 * InventorySuiteClient.MODEL_ID and either read attribute values or change them, the two update
 * methods doing so through a dataset-editor transaction they commit.
 */
package com.torvibex.app.ext.inventory_suite.file_formats;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.client.XMLParameters;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.legend.DefaultLegends;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbitx.uif.dataseteditor.transaction.Transaction;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateList;
import com.torvibex.orbitx.uif.dataseteditor.transaction.UpdateObject;
import com.torvibex.orbitx.uif.datasetproperties.create.SymbolPreparation;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

import java.io.File;
import java.util.ArrayList;

/**
 * Manages the themes in the themes file and the OVF datasets they refer to.
 *
 */
public class OVFManager {
    /** Main extension instance. */
    private InventorySuiteClient inventorySuiteClient;
    /**
     * Folder for new OVF files, taken from the client with a null argument at construction;
     * getOVFFile joins names onto it, so every created theme lands here.
     */
    private String filesPath;

    /**
     * Constructor.
     * @param keep main extension instance
     */
    public OVFManager(final InventorySuiteClient keep) {
        inventorySuiteClient = keep;
        // The folder must already exist when the manager is built; otherwise construction ends
        // with a RuntimeException and no manager is returned.
        filesPath = inventorySuiteClient.getPathFiles(null);
        File f = new File(filesPath);
        if(!f.exists()) {
            throw new RuntimeException("OVFManager : No path to files found!");
        }

        f = new File(filesPath);
        if(!f.exists()) {
            f.mkdir();
        }
    }

    /**
     * Get all themes.
     * @return theme per value
     * @throws Exception somethings went wrong
     */
    public DataObject getAllThemes() throws Exception {
        // Get 'themes' file and read, store it in data-object
        String xmlPath = inventorySuiteClient.getPathThemesFileLocation();
        Message.print("OVFManager", "Location File 'themes.xml' : " + xmlPath);

        // When the location is null no file is read or written and the result is an empty
        // DataObject of size 0.
        String filePath = xmlPath;

        // Read file and parse
        ArrayList<Object> themen = new ArrayList<Object>();

        if ((filePath != null)) {
            File f = new File(filePath);

            // A missing themes file is created with an empty Root > themes tree, so later calls
            // find a file to read; the result for this call stays empty.
            if (!f.exists()) {
                // Make XML-file
                DataKey[] themPut = themen.toArray(new DataKey[0]);
                DataKey name = new DataKey(XMLParameters.XML_THEMES, "");

                name.addChildren(themPut);

                DataKey root = new DataKey("Root", "");
                root.addChild(name);

                DataKey[] data = new DataKey[]{root};

                // Write data
                DataKeyStore.getWriteInstance(filePath).writeToFile(f.getPath(),
                        filePath, data);
            } else {
                String fileName = f.getName();

                // The reader is chosen by the file name, and the first top-level key returned is
                // taken as the root.
                DataKey[] paramKeysDef = DataKeyStore.getReadInstance(fileName).readFromFile(f.getPath(), fileName);

                // -- Read settings --
                DataKey root = paramKeysDef[0];
                int subs = root.getChildCount();

                // Each direct child of the root becomes one DataObjectMap, kept in file order.
                for (int i = 0; i < subs; i++) {
                    DataKey dataKey = root.getChildAt(i);
                    themen.add(new DataObjectMap(dataKey));
                }
            }
        }

        // The list only ever receives DataObjectMap instances, so the typed copy succeeds; index i
        // of the result holds the i-th child read above.
        DataObjectMap[] dataObjectMaps = themen.toArray(new DataObjectMap[0]);
        DataObject dataObject = new DataObject(dataObjectMaps.length);
        for (int i = 0; i < dataObjectMaps.length; i++) {
            dataObject.setDataObjectMap(i, dataObjectMaps[i]);
        }
        return dataObject;
    }

    /**
     * Check if theme name is unique.
     * @param name theme name
     * @return <code>true</code> if theme name is unique
     */
    public boolean isUniqueTheme(String name){
        // Each theme's dataset parameter is turned into a file; entries with a null parameter or a
        // file that no longer exists are skipped and cannot make the name a duplicate.
        try {
            // Check theme name
            String themeName = name;
            DataObject allThemes = getAllThemes();
            for (int index = 0; index < allThemes.size(); index++) {
                DataObjectMap dataObjectMap = allThemes.getDataObjectMap(index);
                String dataSet = inventorySuiteClient.getParameterDataSet(dataObjectMap);
                if ((dataSet != null)) {
                    File ovfFile = new File(dataSet);
                    if (ovfFile.exists()) {
                        // Element 1 of the Files.split3 result is compared with the name by exact,
                        // case-sensitive equals; the first match returns false at once.
                        String[] splits = Files.split3(ovfFile.getPath());
                        String fileName = splits[1];
                        if(fileName.equals(themeName)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // A failure while reading the themes, for example an unreadable file, is logged and
            // the name is then reported as unique.
            Message.printError("OVFManager", e,
                    "Error while check unique theme name");
        }

        return true;
    }

    /**
     * Check if table name is unique.
     * @param name table name
     * @return <code>true</code> if table name is unique
     */
    public boolean isUniqueTableByDataSetName(String name){
        // Runs the same test as isUniqueTheme: element 1 of the Files.split3 result of each
        // existing dataset file is compared case-sensitively with the name.
        try {
            // Check theme name
            String themeName = name;
            DataObject allThemes = getAllThemes();
            for (int index = 0; index < allThemes.size(); index++) {
                DataObjectMap dataObjectMap = allThemes.getDataObjectMap(index);
                String dataSet = inventorySuiteClient.getParameterDataSet(dataObjectMap);
                if ((dataSet != null)) {
                    File ovfFile = new File(dataSet);
                    if (ovfFile.exists()) {
                        String[] splits = Files.split3(ovfFile.getPath());
                        String fileName = splits[1];
                        if(fileName.equals(themeName)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // On any exception the error is logged and true is returned, as if no table with that
            // name existed.
            Message.printError("OVFManager", e,
                    "Error while check unique table name");
        }

        return true;
    }

    /**
     * Theme is archived?
     * @param dataSet dataset path
     * @return <code>true</code> if theme is archived
     */
    public boolean isArchivedTheme(String dataSet){
        // The scan stops at the first entry whose dataset parameter matches; when none matches,
        // archived keeps its initial false.
        try {
            boolean archived = false;
            DataObject allThemes = getAllThemes();
            for (int index = 0; index < allThemes.size(); index++) {
                DataObjectMap dataObjectMap = allThemes.getDataObjectMap(index);
                String currentDataSet = inventorySuiteClient.getParameterDataSet(dataObjectMap);

                if ((currentDataSet != null)) {
                    // This is an exact, case-sensitive string match on the stored value, not the
                    // canonical-path match used when the themes file is rewritten.
                    if (currentDataSet.equals(dataSet)) {
                        // An entry without an archive child reads as the string 'false', and
                        // Numbers.getBoolean is given false as its fallback.
                        String archive = dataObjectMap.getString(XMLParameters.XML_ARCHIVE, "false");
                        archived = Numbers.getBoolean(archive, false);
                        return archived;
                    }
                }
            }
            return archived;
        } catch (Exception e) {
            // Reading errors are logged and the theme is reported as not archived.
            Message.printError("OVFManager", e,
                    "Error while check archived theme");
        }

        return false;
    }

    /**
     * Get OVF-file path.
     * @param ovfFileNameWithExt OVF-file name without extension
     * @return OVF-file path
     */
    public String getOVFFile(String ovfFileNameWithExt) {
        String ovfFile = null;

        try {
            // Example: files folder /data/files and name roads give /data/files/roads.ovf, which
            // is then made canonical.
            ovfFile = filesPath + "/" + ovfFileNameWithExt + ".ovf";
            File ovf = new File(ovfFile);

            // The canonical form lets addTheme compare this path with the canonical paths it
            // derives from the themes file.
            ovfFile = ovf.getCanonicalPath();
        } catch (Exception e) {
            // When canonicalisation fails the joined path from above is still held and returned,
            // only without being made canonical.
            Message.printError("OVFManager", e,
                    "Error while get OVF-file");
        }

        return ovfFile;
    }

    /**
     * Return canonical path of dataset from themes-file. Meta mappings
     * in the path-value are replaced first.
     * @param dataSet relative path of dataset
     * @return Dataset-path (canonical), or <code>null</code> if not found
     */
    public String getCanonicalPathDataSet(final String dataSet) {
        String returnValue = null;

        try {
            String oldValue = dataSet;
            // Meta mappings in the stored value are expanded by Settings first, so the existence
            // check and canonical path refer to the resolved location.
            String newValue = Settings.replaceMetaMappings(oldValue);

            File newFile = new File(newValue);
            // A path that does not exist yields null; the rewriting methods then leave that entry
            // out of the file they write back.
            if (!newFile.exists()) {
                Message.printError("OVFManager",
                        "Unable to found theme-file '"
                        + newFile.getPath() + "'");
                return null;
            }

            newValue = newFile.getCanonicalPath();
            returnValue = newValue;
        } catch (Exception e) {
            // Any exception is logged and null is returned, the same result as a missing file.
            Message.printError("OVFManager", e,
                    "Error while get canonical path");
        }

        return returnValue;
    }

    /**
     * Add theme to XML-file [themes.xml] and create its OVF-file,
     * descriptor file and legend file.
     * @param name The name of the theme (not used)
     * @param description The description of theme (not used)
     * @param dataSet The name of the OVF-file (without extension)
     * @param userName User name of the dataset description
     * @param notes Notes to this theme (not used)
     * @param geometry POINT LINE AREA
     * @param dataSetDescription Descriptor, created when <code>null</code>
     * @param dataSetCRS CRS of the dataset
     * @param dataType Data type of the dataset, or <code>null</code>
     * @param legendTypeAttr Passed to the default legend
     * @param legendNameAttr Passed to the default legend
     * @param legendLabelAttr Passed to the default legend
     * @param legendColorAttr Passed to the default legend
     * @param legendUSLFile Legend file to copy, or <code>null</code>
     * @param attributeDefinitions The attribute definitions to use for model
     * @param attributeSetName Not used
     * @param attributeSetCRS Not used
     * @param dynamicLegendLibrary Not used
     * @param dynamicSymbolLibrary Symbol library to use, or <code>null</code>
     * @return If successfully
     * @throws Exception Something went wrong
     */
    public boolean addTheme(final String name,
            final String description,
            String dataSet,
            final String userName,
            final String notes,
            final String geometry,
            final DataSetDescription dataSetDescription,
            final String dataSetCRS,
            final String dataType,
            final String legendTypeAttr,
            final String legendNameAttr,
            final String legendLabelAttr,
            final String legendColorAttr,
            final String legendUSLFile,
            final ArrayList<ThemaAttribuut> attributeDefinitions,
            final String attributeSetName,
            final String attributeSetCRS,
            final String dynamicLegendLibrary,
            final SymbolLibrary dynamicSymbolLibrary
    ) throws Exception {
        // Get folder templates
        String templatesPath = inventorySuiteClient.getTemplateFolder();
        // The templates folder is needed later for the default legend; without it nothing is read
        // or written and false is returned.
        if (templatesPath == null) {
            Message.printError("OVFManager",
                    "No Location found for File 'templates'");

            return false;
        }

        // Get 'themes' file and read, store it in data-object
        String xmlPath = inventorySuiteClient.getPathThemesFileLocation();
        Message.print("OVFManager", "Location File 'themes.xml' : " + xmlPath);
        // A null themes location also aborts before any file is touched.
        if (xmlPath == null) {
            Message.printError("OVFManager",
                    "No Location found for File 'themes.xml'");

            return false;
        }

        // Canonical target path of the new OVF file, used both to spot an existing theme and as
        // the file to create.
        String ovfFile = getOVFFile(dataSet);

        String filePath = xmlPath;

        // Read file and parse
        ArrayList<DataKey> themen = new ArrayList<DataKey>();
        boolean themeExists = false;

        if ((filePath != null)) {
            File f = new File(filePath);

            if (!f.exists()) {
                // Without a themes file no theme is added
                return false;
            } else {
                String fileName = f.getName();

                // Reads the current themes tree; the first returned key is treated as the root
                // whose children are the entries.
                DataKey[] paramKeysDef = DataKeyStore.getReadInstance(fileName).readFromFile(f.getPath(), fileName);

                // -- Read settings --
                DataKey root = paramKeysDef[0];

                int subs = root.getChildCount();

                // Children with a dataset value whose canonical path exists are collected for
                // rewriting; a child matching the new OVF path ignoring case sets themeExists and
                // stops the scan.
                for (int i = 0; i < subs; i++) {
                    DataKey dataKey = root.getChildAt(i);

                    String valueEntry = dataKey.getChildValue(XMLParameters.XML_DATASET,
                            null);
                    // Children without a dataset value or whose dataset file is missing are not
                    // collected, so the rewrite below leaves them out.
                    if ((valueEntry != null)) {
                        String canonicalPath = getCanonicalPathDataSet(
                                valueEntry);

                        if ((canonicalPath != null)) {
                            if (canonicalPath.equalsIgnoreCase(ovfFile)) {
                                themeExists = true;
                                break;
                            } else {
                                themen.add(dataKey);
                            }
                        }
                    }
                }

                // The new entry stores the ODB files location joined with the OVF file name, e.g.
                // ODB location /odb and /data/files/roads.ovf give /odb/roads.ovf.
                if (!themeExists) {
                    // New entry first, followed by the existing entries
                    ArrayList<DataKey> newThemen = new ArrayList<DataKey>();
                    DataKey theme = new DataKey(XMLParameters.XML_THEME, "");
                    String odbPath = inventorySuiteClient.getPathODBFilesLocation() + "/"
                            + new File(ovfFile).getName();
                    theme.addChild(new DataKey(XMLParameters.XML_DATASET, odbPath));
                    newThemen.add(theme);
                    // Existing entries follow the new one in their original order.
                    for (int i = 0; i < themen.size(); i++) {
                        newThemen.add(themen.get(i));
                    }

                    // The whole file is written back as Root > themes > entries, replacing its
                    // previous content.
                    DataKey[] themPut = newThemen.toArray(new DataKey[0]);
                    DataKey themesKey = new DataKey(XMLParameters.XML_THEMES, "");
                    themesKey.addChildren(themPut);

                    DataKey root2 = new DataKey("Root", "");
                    root2.addChild(themesKey);

                    // Write data
                    DataKeyStore.getWriteInstance(fileName).writeToFile(f.getPath(),
                            fileName, new DataKey[] { root2 });
                }
            }
        }

        // For a duplicate the themes file is not rewritten and no dataset files are created.
        if (themeExists) {
            return false;
        }

        // One slot per requested attribute; the same index i is used for the definition and for
        // wikiSelAttr.
        int amountRegat = attributeDefinitions.size();
        int[] wikiSelAttr = new int[amountRegat];
        ModelDefinition itemDef = null;

        // The three geometry branches build the same attribute set and differ only in the two
        // numeric arguments to ModelDefinition; geometry must be non-null, and any other value
        // leaves itemDef null.
        if (geometry.equals("POINT")) {
            CoordinateModel coordModel = CoordinateModel.CM_3D;

            // Create model (point geometry)
            itemDef = new ModelDefinition(InventorySuiteClient.MODEL_ID, InventorySuiteClient.MODEL_NAME,
                    coordModel, 1, 0);

            // Create attribute-set definition
            AttributeSetDefinition attributeSetDef = new AttributeSetDefinition(
                    InventorySuiteClient.ATTRIBUTESET_ID,
                    "Attributes");
            // Points, areas and lines all get one attribute set with id ATTRIBUTESET_ID named
            // 'Attributes', the name writeDynamicLegend later looks up.
            attributeSetDef.setShouldHaveAttributeSets(true);

            // Builds one AttributeDefinition per ThemaAttribuut in list order, so attribute
            // positions follow the caller's list.
            for (int i = 0; i < amountRegat; i++) {
                // Get attribute definition
                ThemaAttribuut attributeDef = attributeDefinitions.get(i);

                // Add attribute defintion
                AttributeDefinition item = null;

                String aName = attributeDef.getName();
                String aUserName = attributeDef.getUsername();
                String aExpression = attributeDef.getExpression();
                AttributeValueList aAllowedValues = attributeDef.getAttributeValueList();
                AttributeValueListProvider avListProvider = attributeDef.getAllowedValuesProvider();

                int aType;
                String attributeType = attributeDef.getType();

                // Double, integer and boolean type strings get type codes 7, 4 and 1; any other
                // type string gets code 8, and for those wikiSelAttr holds 0 only for the
                // annotation attribute and 0xff otherwise.
                if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                    aType = 7;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                    aType = 4;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                    aType = 1;
                    wikiSelAttr[i] = 0;
                } else {
                    aType = 8;

                    if (aName.equals(RequiredAttributes.AIM_ANNOTATION)) {
                        wikiSelAttr[i] = 0;
                    } else {
                        wikiSelAttr[i] = 0xff;
                    }
                }

                Message.print("OVFManager", i + ". Type attribute : " + aType);
                Message.print("OVFManager", i + ". Name attribute : " + aName);
                item = new AttributeDefinition(aName, null, aType, null);

                // The annotation attribute is recognised by its name and additionally gets the
                // content type 'annotations'.
                if (RequiredAttributes.AIM_ANNOTATION.equals(aName)) {
                    item.setContentType("annotations");
                }

                // User name, allowed values and their provider are copied from the ThemaAttribuut
                // as given, null included.
                item.setUserName(aUserName);
                item.setAllowedValues(aAllowedValues);
                item.setAllowedValuesProvider(avListProvider);

                // Check if it is an expression or a value
                if (aExpression != null) {
                    // Expressions are stored with a trailing '()': 'calcLength' becomes
                    // 'calcLength()', while 'calcLength()' is left as is.
                    if (!aExpression.endsWith("()")) {
                        aExpression += "()";
                    }

                    item.setExpression(aExpression);
                }

                // Add attribute
                attributeSetDef.add(item);
            }

            itemDef.addAttributeSet(attributeSetDef);
        } else if (geometry.equals("AREA")) {
            // Area geometry: same attribute mapping as for points, with ModelDefinition arguments
            // 6 and 2.
            CoordinateModel coordModel = CoordinateModel.CM_3D;

            // Create model (area geometry)
            itemDef = new ModelDefinition(InventorySuiteClient.MODEL_ID, InventorySuiteClient.MODEL_NAME,
                    coordModel, 6, 2);

            // Create attribute-set definition
            AttributeSetDefinition attributeSetDef = new AttributeSetDefinition(
                    InventorySuiteClient.ATTRIBUTESET_ID,
                    "Attributes");
            attributeSetDef.setShouldHaveAttributeSets(true);

            for (int i = 0; i < amountRegat; i++) {
                // Get attribute definition
                ThemaAttribuut attributeDef = attributeDefinitions.get(i);

                // Add attribute defintion
                AttributeDefinition item = null;

                String aName = attributeDef.getName();
                String aUserName = attributeDef.getUsername();
                String aExpression = attributeDef.getExpression();
                AttributeValueList aAllowedValues = attributeDef.getAttributeValueList();
                AttributeValueListProvider avListProvider = attributeDef.getAllowedValuesProvider();

                int aType;
                String attributeType = attributeDef.getType();

                // Same type mapping as the point branch: double 7, integer 4, boolean 1, anything
                // else 8.
                if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                    aType = 7;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                    aType = 4;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                    aType = 1;
                    wikiSelAttr[i] = 0;
                } else {
                    aType = 8;

                    if (aName.equals(RequiredAttributes.AIM_ANNOTATION)) {
                        wikiSelAttr[i] = 0;
                    } else {
                        wikiSelAttr[i] = 0xff;
                    }
                }

                Message.print("OVFManager", i + ". Type attribute : " + aType);
                Message.print("OVFManager", i + ". Name attribute : " + aName);
                item = new AttributeDefinition(aName, null, aType, null);

                if (RequiredAttributes.AIM_ANNOTATION.equals(aName)) {
                    item.setContentType("annotations");
                }

                item.setUserName(aUserName);
                item.setAllowedValues(aAllowedValues);
                item.setAllowedValuesProvider(avListProvider);

                // Check if it is an expression or a value
                if (aExpression != null) {
                    // Same rule as for points: a missing trailing '()' is appended before the
                    // expression is set.
                    if (!aExpression.endsWith("()")) {
                        aExpression += "()";
                    }

                    item.setExpression(aExpression);
                }

                // Add attribute
                attributeSetDef.add(item);
            }

            itemDef.addAttributeSet(attributeSetDef);
        } else if (geometry.equals("LINE")) {
            // Line geometry: same attribute mapping as for points, with ModelDefinition arguments
            // 5 and 1.
            CoordinateModel coordModel = CoordinateModel.CM_3D;

            // Create model (line geometry)
            itemDef = new ModelDefinition(InventorySuiteClient.MODEL_ID, InventorySuiteClient.MODEL_NAME,
                    coordModel, 5, 1);

            // Create attribute-set definition
            AttributeSetDefinition attributeSetDef = new AttributeSetDefinition(
                    InventorySuiteClient.ATTRIBUTESET_ID,
                    "Attributes");
            attributeSetDef.setShouldHaveAttributeSets(true);

            for (int i = 0; i < amountRegat; i++) {
                // Get attribute definition
                ThemaAttribuut attributeDef = attributeDefinitions.get(i);

                // Add attribute defintion
                AttributeDefinition item = null;

                String aName = attributeDef.getName();
                String aUserName = attributeDef.getUsername();
                String aExpression = attributeDef.getExpression();
                AttributeValueList aAllowedValues = attributeDef.getAttributeValueList();
                AttributeValueListProvider avListProvider = attributeDef.getAllowedValuesProvider();

                int aType;
                String attributeType = attributeDef.getType();

                // Same type mapping as the other branches: double 7, integer 4, boolean 1,
                // anything else 8.
                if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE)) {
                    aType = 7;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_INTEGER)) {
                    aType = 4;
                    wikiSelAttr[i] = 0;
                } else if (attributeType.equals(
                            RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN)) {
                    aType = 1;
                    wikiSelAttr[i] = 0;
                } else {
                    aType = 8;

                    if (aName.equals(RequiredAttributes.AIM_ANNOTATION)) {
                        wikiSelAttr[i] = 0;
                    } else {
                        wikiSelAttr[i] = 0xff;
                    }
                }

                Message.print("OVFManager", i + ". Type attribute : " + aType);
                Message.print("OVFManager", i + ". Name attribute : " + aName);
                item = new AttributeDefinition(aName, null, aType, null);

                if (RequiredAttributes.AIM_ANNOTATION.equals(aName)) {
                    item.setContentType("annotations");
                }

                item.setUserName(aUserName);
                item.setAllowedValues(aAllowedValues);
                item.setAllowedValuesProvider(avListProvider);

                // Check if it is an expression or a value
                if (aExpression != null) {
                    // A missing trailing '()' is appended here as well before the expression is
                    // set.
                    if (!aExpression.endsWith("()")) {
                        aExpression += "()";
                    }

                    item.setExpression(aExpression);
                }

                // Add attribute
                attributeSetDef.add(item);
            }

            itemDef.addAttributeSet(attributeSetDef);
        }

        // Create file and write
        Message.print("OVFManager", "Adding OVF-file '" + ovfFile + "'");
        File file = new File(ovfFile);

        Message.print("OVFManager", "Set DataSet");
        // A fresh client opens the OVF path, the single model built from itemDef is set and saved,
        // and dataset and client are closed again before the descriptor and legend steps.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        I_DataSet set = client.openDataSet(file.getPath());
        Model model = Model.create(itemDef);
        set.setModels(new Model[] { model });
        set.save();
        set.close();
        client.close();

        // Descriptor file
        Message.print("OVFManager", "Creating descriptor file");
        // A descriptor passed in is changed in place; with null a new one is created for the OVF
        // path.
        DataSetDescription setDescription = dataSetDescription;
        if (setDescription == null) {
            setDescription = new DataSetDescription(ovfFile);
        }
        setDescription.setUserName(userName);
        Message.print("OVFManager", "CRS is '" + dataSetCRS + "'");
        InventorySuiteClient.setDataSetCRS(setDescription, dataSetCRS);
        // The data type is only set when one is given, so a passed descriptor keeps its own type
        // otherwise.
        if (dataType != null) {
            setDescription.setDataType(dataType);
        }
        // The descriptor goes next to the OVF file with extension ord, e.g. roads.ovf gives
        // roads.ord, and carries the model definition built above.
        ResourceDescriptor.writeFile(Files.replaceExtension(ovfFile, "ord"), setDescription,
                new ModelDefinition[] { itemDef });

        // Legend file
        Message.print("OVFManager", "Creating legend file");
        // Legend choice: a given legend file is copied to the .olg path; otherwise a symbol
        // library leads to a dynamic legend; otherwise a default legend is copied from the
        // templates folder.
        if (legendUSLFile == null) {
            if (dynamicSymbolLibrary != null) {
                if (!writeDynamicLegend(inventorySuiteClient.getDesktop(), ovfFile, itemDef,
                        dynamicSymbolLibrary)) {
                    // Legend failures are only logged; the theme entry, dataset and descriptor
                    // stay in place and the method still returns true.
                    Message.printError("OVFManager", "No legend is saved!");
                }
            } else {
                Legend legend = DefaultLegends.copyDefaultLegend(itemDef, templatesPath, ovfFile,
                        legendTypeAttr, legendNameAttr, legendLabelAttr, legendColorAttr);
                if (legend == null) {
                    Message.printError("OVFManager", "No legend is saved!");
                }
            }
        } else {
            String legendFile = Files.replaceExtension(ovfFile, "olg");
            // The given file is copied to the OVF path with extension olg, e.g. roads.ovf gives
            // roads.olg.
            Files.copyFile(new File(legendUSLFile), new File(legendFile), null);
        }

        Message.print("OVFManager", "Added theme");

        return true;
    }

    /**
     * Write dynamic legend file.
     * @param desktop Desktop whose dataset editor is used
     * @param dataSetPath Path to dataset
     * @param modelDefinition Model definition
     * @param library SymbolLibrary
     * @return If successfully
     */
    private static boolean writeDynamicLegend(UIFDesktop desktop,
            final String dataSetPath,
            final ModelDefinition modelDefinition,
            final SymbolLibrary library) {
        // Opens the dataset again through its own client, attaches a legend with one default
        // setup, lets SymbolPreparation add the symbol, saves the dataset and writes the legend to
        // the .olg file.
        try {
            // Get client
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();

            // Open dataset
            I_DataSet dataSet = client.openDataSet(dataSetPath);

            // Store linear style
            LegendSetup setup = LegendSetup.createDefault(
                    dataSet.getDataSetDescription(), modelDefinition);
            // The legend starts with an empty setup array and then receives the default setup
            // built from the dataset description and model.
            final Legend legend = new Legend("Default Legend", false,
                    new LegendSetup[] { });
            legend.add(setup);
            dataSet.setLegend(legend);

            // Get attribute-set
            AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");

            // Create dynamic symbol
            SymbolPreparation.prepare(desktop.getDataSetEditor(),
                    library,
                    dataSet,
                    modelDefinition,
                    attributeSetDefinition,
                    "UNSCALED",
                    "POINT", "DEG");

            // Save dataset
            dataSet.save();

            // Store legend file
            String builtIn = Files.replaceExtension(dataSetPath, "olg");
            Message.print("OVFManager", "Saving legend file '" + builtIn + "'");
            LegendStore.writeLegend(builtIn, "Orbit Legend file", legend,
                    false);

            // Close client
            client.close();

            return true;
        } catch (Exception exp) {
            // Any failure in these steps is logged and reported as false, which addTheme turns
            // into a log message only.
            Message.printError("OVFManager", exp,
                                "Error while write legend dynamic symbol dataset.");
        }

        return false;
    }

    /**
     * Remove theme entries.
     * @param fileLocation filepath
     * @param pad path of filepath
     * @return If successfully
     * @throws Exception Something went wrong
     */
    private boolean removeThemeEntries(String fileLocation, String pad) throws Exception {
        ArrayList<DataKey> themen = new ArrayList<DataKey>();

        File f = new File(fileLocation);
        // Without a themes file a warning is logged and false is returned, so removeTheme deletes
        // no dataset files.
        if (!f.exists()) {
            Message.printWarning("OVFManager",
                    "Remove theme failed because file '" + fileLocation + "' not found.");

            return false;
        }

        // Read file and parse
        String fileName = f.getName();
        DataKey[] paramKeysDef = DataKeyStore.getReadInstance(fileName).readFromFile(f.getPath(), fileName);

        // -- Read settings --
        DataKey root = paramKeysDef[0];

        int subs = root.getChildCount();

        // Every entry whose canonical dataset path differs from pad, ignoring case, is kept; pad
        // itself is not made canonical, so it must already be canonical to match.
        for (int i = 0; i < subs; i++) {
            DataKey dataKey = root.getChildAt(i);

            String valueEntry = dataKey.getChildValue(XMLParameters.XML_DATASET, null);
            // Entries without a dataset value or whose dataset file is missing are not kept and
            // disappear from the rewritten file.
            if ((valueEntry != null)) {
                String canonicalPath = getCanonicalPathDataSet(valueEntry);

                if ((canonicalPath != null)) {
                    if (!canonicalPath.equalsIgnoreCase(pad)) {
                        themen.add(dataKey);
                    }
                }
            }
        }

        // Write data
        DataKey[] themPut = themen.toArray(new DataKey[0]);
        // Rewrites the file as Root > themes > kept entries; true is returned whether or not any
        // entry matched pad.
        DataKey name = new DataKey(XMLParameters.XML_THEMES, "");

        name.addChildren(themPut);

        DataKey root2 = new DataKey("Root", "");
        root2.addChild(name);

        DataKey[] data = new DataKey[] { root2 };

        // Write data
        DataKeyStore.getWriteInstance(fileName).writeToFile(f.getPath(),
                fileName, data);

        return true;
    }

    /**
     * Remove theme.
     * @param dataSet dataset path
     * @return If successfully
     * @throws Exception Something went wrong
     */
    public boolean removeTheme(String dataSet) throws Exception {
        Message.print("OVFManager", "Remove dataset : " + dataSet);

        // Get 'themes' file and read, store it in data-object
        String filePath = inventorySuiteClient.getPathThemesFileLocation();
        Message.print("OVFManager", "Location File 'themes.xml' : " + filePath);

        // A null themes location is reported with an IllegalArgumentException instead of a false
        // result.
        if (filePath == null) {
            throw new IllegalArgumentException(
                "No Location found for File 'themes.xml'");
        }

        boolean returnValue = removeThemeEntries(filePath, dataSet);

        // The files are deleted only after the themes file was rewritten; dataSet is taken as the
        // OVF path and the .olg and .ord paths are derived from it by replacing the extension.
        if (returnValue) {
            // Also remove file
            String ovfFile = dataSet;
            Message.print("OVFManager", "Removing ovf-file " + ovfFile);
            // File.delete only returns false for a file that is missing or cannot be removed, and
            // that result is not checked, so the remaining deletions still run.
            new File(ovfFile).delete();

            // Delete also .olg and .ord file
            String fileName = Files.replaceExtension(ovfFile,
                    "olg");
            Message.print("OVFManager", "Removing olg-file " + fileName);
            new File(fileName).delete();

            fileName = Files.replaceExtension(ovfFile,
                    "ord");
            Message.print("OVFManager", "Removing ord-file " + fileName);
            new File(fileName).delete();

            Message.print("OVFManager", "Removed theme");
        }

        return returnValue;
    }

    /**
     * Archive theme entry.
     * @param fileLocation filepath
     * @param pad path of filepath
     * @param archive if to archive
     * @throws Exception Something went wrong
     */
    private void archiveThemeEntry(String fileLocation, String pad, boolean archive) throws Exception {
        ArrayList<DataKey> themen = new ArrayList<DataKey>();

        File f = new File(fileLocation);
        // Without a themes file a warning is logged and nothing is written.
        if (!f.exists()) {
            Message.printWarning("OVFManager",
                    "Archive theme failed because file '" + fileLocation + "' not found.");

            return;
        }

        // Read file and parse
        String fileName = f.getName();
        DataKey[] paramKeysDef = DataKeyStore.getReadInstance(fileName).readFromFile(f.getPath(), fileName);

        // -- Read settings --
        DataKey root = paramKeysDef[0];

        int subs = root.getChildCount();

        // Every entry with a dataset value whose file exists is kept, matched or not; entries
        // without one or whose file is missing are left out of the rewrite.
        for (int i = 0; i < subs; i++) {
            DataKey dataKey = root.getChildAt(i);

            String valueEntry = dataKey.getChildValue(
                    XMLParameters.XML_DATASET, null);
            if ((valueEntry != null)) {
                String canonicalPath = getCanonicalPathDataSet(valueEntry);

                if ((canonicalPath != null)) {
                    // The matching entry gets its archive child set to 'true' or 'false', added
                    // when absent and overwritten when present.
                    if (canonicalPath.equalsIgnoreCase(pad)) {
                        // Enhance entry
                        DataKey dataSubEntry = dataKey.getChild(
                                XMLParameters.XML_ARCHIVE);
                        if (dataSubEntry == null) {
                            dataKey.addChild(new DataKey(
                                    XMLParameters.XML_ARCHIVE, "" + archive));
                        } else {
                            dataSubEntry.setValue("" + archive);
                        }
                    }

                    themen.add(dataKey);
                }
            }
        }

        // Write data
        DataKey[] themPut = themen.toArray(new DataKey[0]);
        // Rewrites the file as Root > themes > kept entries, with the changed archive flag
        // included.
        DataKey name = new DataKey(XMLParameters.XML_THEMES, "");

        name.addChildren(themPut);

        DataKey root2 = new DataKey("Root", "");
        root2.addChild(name);

        DataKey[] data = new DataKey[] { root2 };

        // Write data
        DataKeyStore.getWriteInstance(fileName).writeToFile(f.getPath(),
                fileName, data);
    }

    /**
     * Archive theme.
     * @param dataSet dataset path
     * @param archive if to archive
     * @throws Exception Something went wrong
     */
    public void archiveTheme(String dataSet, boolean archive)
        throws Exception {
        Message.print("OVFManager", "Archive dataset : " + dataSet);

        // Get 'themes' file and read, store it in data-object
        String filePath = inventorySuiteClient.getPathThemesFileLocation();
        Message.print("OVFManager", "Location File 'themes.xml' : " + filePath);

        // As in removeTheme, a null themes location throws IllegalArgumentException.
        if (filePath == null) {
            throw new IllegalArgumentException(
                "No Location found for File 'themes.xml'");
        }

        archiveThemeEntry(filePath, dataSet, archive);
    }

    /**
     * Get dataset from OVF-file [if exists].
     *
     * @param dataSet Pad naar OVF-bestand
     *
     * @return I_DataSet
     *
     * @throws Exception Something went wrong
     */
    public I_DataSet getDataSet(String dataSet)
        throws Exception {
        // Lookup goes through the extension's Orbit client; the callers in this class treat a null
        // result as no dataset to work on.
        return inventorySuiteClient.getOrbitClient().findDataSet(dataSet);
    }


    /**
     * Get attribute values from non-active Model.
     * This is a very expansive method.
     *
     * @param dataSet        dataset
     * @param filter A filter to get attribute row.
     * @param attributeNames Attribute-names to get values from
     *
     * @return Attribute values per row
     *
     * @throws Exception Something went wrong
     */
    @SuppressWarnings("unchecked")
    public Object[][] getAttributeRow(String dataSet, RowFilter filter, String[] attributeNames)
        throws Exception {
        Message.print("OVFManager", "Get attribute row");

        // The object id is the first allowed value of the filter's OG_OBJ_ID restriction, which
        // must be present and hold an Integer; other restrictions are ignored.
        Integer internalID = (Integer) filter.findRestriction(RequiredAttributes.OG_OBJ_ID).getAllowedValues()[0];
        Message.print("OVFManager", "Object-ID : " + internalID);

        ArrayList<Object[]> data = new ArrayList<Object[]>();

        // Get dataset
        I_DataSet dset = getDataSet(dataSet);
        if (dset != null) {
            // Create model-definition
            Model model = dset.getModel(InventorySuiteClient.MODEL_ID);

            // Find row
            for (int i = 0; i < model.getObjectCount(); i++) {
                // Linear scan over all objects of the model; the loop stops at the first object
                // whose OG_OBJ_ID equals the id, so at most one row is returned.
                SpatialInformationObject object = model.getObject(i);
                Integer internalID2 = (Integer) InventorySuiteClient.getOG_OBJ_ID(model.getDefinition(), object);

                if (internalID2.equals(internalID)) {
                    Object[] objects = new Object[attributeNames.length];

                    // Values are placed in the order of attributeNames, one column per name.
                    for (int j = 0; j < attributeNames.length; j++) {
                        String attributeName = attributeNames[j];
                        Object value = InventorySuiteClient.getAttributeValue(model.getDefinition(), object, attributeName);
                        objects[j] = value;
                    }

                    data.add(objects);

                    // Leave
                    break;
                }
            }
        }

        Message.print("OVFManager", data.size() + " rows found.");

        // An empty array is returned when the dataset is not found or no object matches.
        return data.toArray(new Object[0][]);
    }

    /**
     * Get Z-component of geometry.
     * This method is quite heavy so it's best not to use this method
     * in a loop operation.
     *
     * @param requestDataSet        dataset
     * @param pOgObjId object id
     *
     * @return Z-component geometry
     */
    @SuppressWarnings("unchecked")
    public static double getZComponent(I_DataSet requestDataSet,
        long pOgObjId) {
        double returnZ = 0;

        try {
            Message.print(
                "OVFManager", "Get Z-component");

            // Create model
            Model model = requestDataSet.getModel(InventorySuiteClient.MODEL_ID);

            // Foind row
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                // Objects are matched on the model's object id, not on the OG_OBJ_ID attribute
                // used by the other row methods.
                long internalID = object.getObjectId();

                if (pOgObjId == internalID) {
                    // The matched object must have point geometry; the Z of its first coordinate
                    // is returned.
                    SpatialPoint spatialObject = (SpatialPoint) object.getSpatialObject();
                    Coordinate coord = spatialObject.getCoordinate(0);

                    returnZ = coord.getZ();

                    break;
                }
            }
        } catch (Exception exp) {
            // Any failure, including an object without point geometry, is logged and 0 is
            // returned, the same value as for no match.
            Message.printError("OVFManager", exp,
                "Error while get Z-component.");
        }

        return returnZ;
    }

    /**
     * Save dataset.
     *
     * @param dataSetString Dataset full pad
     *
     * @throws Exception Something went wrong
     */
    public void saveDataSet(String dataSetString)
        throws Exception {

        // Get dataset
        I_DataSet dset = getDataSet(dataSetString);
        // A dataset that is not found is skipped without an error.
        if (dset != null) {
            // Save dataset
            dset.save();
        }
    }

    /**
     * Update last modified date and user.
     * Geometry data NOT used.
     * The changes are committed in a transaction.
     *
     * @param dataSet        dataset
     * @param filter A filter to get attribute row.
     * @param dateTimeString Date-time-string to use for update
     * @param userString User string to use
     *
     * @throws Exception Something went wrong
     */
    public void updateLastModifiedDateAndUser(String dataSet,
        RowFilter filter,
        String dateTimeString,
        String userString) throws Exception {

        // The object id comes from the first allowed value of the filter's OG_OBJ_ID restriction
        // and must be an Integer.
        Integer internalID = (Integer) filter.findRestriction(RequiredAttributes.OG_OBJ_ID).getAllowedValues()[0];
        Message.print("OVFManager", "Update last modified for object-ID : " + internalID);

        // Get dataset
        I_DataSet dset = getDataSet(dataSet);
        if (dset != null) {
            // Create model-definition
            Model model = dset.getModel(InventorySuiteClient.MODEL_ID);

            if (model == null) {
                Message.print("OVFManager", "No model found");
                return;
            }

            // The object is found by dataset path and id text, then wrapped as the only object of
            // a dataset-editor transaction named 'Change last modified'.
            ObjectWrapper object = inventorySuiteClient.findObject(dataSet, internalID.toString());
            ObjectWrapper[] objects = new ObjectWrapper[] {object};

            Transaction transaction = new Transaction(
                    inventorySuiteClient.getDesktop().getDataSetEditor(), "Change last modified",
                    objects);
            UpdateList updateList = transaction.getUpdateList();

            Message.print("OVFManager", "Number of updated objects : " + updateList.size());

            // Find row
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject updateObject = updateList.get(i);
                SpatialInformationObject object2 = updateObject.getUpdateableObject();
                Integer internalID2 = (Integer) InventorySuiteClient.getOG_OBJ_ID(model.getDefinition(), object2);

                // Only the update object whose OG_OBJ_ID equals the id is changed; both attributes
                // are written into its first attribute set at their index in the attribute-set
                // definition.
                if (internalID2.equals(internalID)) {
                    AttributeSet attributeSet = object2.getAttributeSetAt(0);

                    // Find attribute definition
                    AttributeSetDefinition attributeSetDef = model.getDefinition()
                                                                  .findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);
                    int attributeIndex = attributeSetDef.indexOf(RequiredAttributes.AIM_LAST_MOD_DATE_TIME);
                    attributeSet.setObject(attributeSetDef,
                        attributeIndex, dateTimeString);

                    attributeIndex = attributeSetDef.indexOf(RequiredAttributes.AIM_LAST_MOD_USER);
                    attributeSet.setObject(attributeSetDef,
                        attributeIndex, userString);

                    // Markeren als aangepast
                    updateObject.setUpdated();
                }
            }

            // The transaction is committed even when no update object matched.
            transaction.commit();
        } else {
            Message.print("OVFManager", "No dataset found");
        }
    }

    /**
     * Update attribute row.
     * This is a very expansive method.
     *
     * @param dataSet        dataset
     * @param filter         A filter to get attribute row.
     * @param attributeNames Attribute-names to get values from
     * @param values         Values of attributes to update
     *
     * @throws Exception Something went wrong
     */
    @SuppressWarnings("unchecked")
    public void updateAttributeRow(String dataSet, RowFilter filter,
        String[] attributeNames,
        Object[] values) throws Exception {
        Message.print("OVFManager", "Update attribute row");

        // As in getAttributeRow, the target id is the first allowed value of the OG_OBJ_ID
        // restriction.
        Integer internalID = (Integer) filter.findRestriction(RequiredAttributes.OG_OBJ_ID).getAllowedValues()[0];
        Message.print("OVFManager", "Object-ID : " + internalID);

        // Get dataset
        I_DataSet dset = getDataSet(dataSet);
        if (dset != null) {
            // Create model-definition
            Model model = dset.getModel(InventorySuiteClient.MODEL_ID);

            if (model == null) {
                Message.print("OVFManager", "No model found");
                return;
            }

            // The object is wrapped as the only object of a transaction named 'Change attribute
            // values'.
            ObjectWrapper object = inventorySuiteClient.findObject(dataSet, internalID.toString());
            ObjectWrapper[] objects = new ObjectWrapper[] {object};

            Transaction transaction = new Transaction(
                    inventorySuiteClient.getDesktop().getDataSetEditor(), "Change attribute values",
                    objects);

            UpdateList updateList = transaction.getUpdateList();

            Message.print("OVFManager", "Number of updated objects : " + updateList.size());

            // Find row
            for (int i = 0; i < updateList.size(); i++) {
                UpdateObject updateObject = updateList.get(i);
                SpatialInformationObject object2 = updateObject.getUpdateableObject();
                Integer internalID2 = (Integer) InventorySuiteClient.getOG_OBJ_ID(model.getDefinition(), object2);

                if (internalID2.equals(internalID)) {
                    AttributeSet attributeSet = object2.getAttributeSetAt(0);

                    // Find attribute definition
                    AttributeSetDefinition attributeSetDef = model.getDefinition()
                                                                  .findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);

                    // values[j] is written to attributeNames[j], so values must be at least as
                    // long as attributeNames; each index comes from the attribute-set definition.
                    for (int j = 0; j < attributeNames.length; j++) {
                        String attributeName = attributeNames[j];
                        Object value = values[j];

                        int attributeIndex = attributeSetDef.indexOf(attributeName);

                        Message.print("OVFManager", "Update attribute '" + attributeName +
                            "' --> " + value);
                        attributeSet.setObject(attributeSetDef,
                            attributeIndex, value);
                    }

                    // Markeren als aangepast
                    updateObject.setUpdated();
                }
            }

            // Commits the transaction so the edits made on the update objects take effect through
            // the dataset editor.
            transaction.commit();
        } else {
            Message.print("OVFManager", "No dataset found");
        }
    }

    /**
     * Update internal ID.
     * This method is quite heavy so it's best not to use this method
     * in a loop operation.
     *
     * @param requestDataSet  dataset
     * @param pOldInternalID  Old internal ID
     *
     * @return New internal ID
     */
    @SuppressWarnings("unchecked")
    public long updateOG_OBJ_ID(String requestDataSet, long pOldInternalID)
        throws Exception {

        Message.print("OVFManager", "Update OBJ_ID '" + pOldInternalID + "'");

        // Create model / dataset
        I_DataSet dset = getDataSet(requestDataSet);

        if (dset != null) {
            Model model = dset.getModel(InventorySuiteClient.MODEL_ID);

            if (model != null) {
                int attributeIndex = 0;

                // Find row
                for (int i = 0; i < model.getObjectCount(); i++) {
                    SpatialInformationObject object = model.getObject(i);
                    long internalID = object.getObjectId();

                    // Matches the model's object id, then gives the object's OG_OBJ_ID attribute
                    // the current maximum plus one; example: a maximum of 41 gives 42.
                    if (internalID == pOldInternalID) {
                        // Check max value
                        AttributeSetDefinition attributeSetDef = model.getDefinition()
                                                                      .findAttributeSetId(InventorySuiteClient.ATTRIBUTESET_ID);

                        // Get OG_OBJ_ID attribute definition
                        AttributeDefinition attributeDef = attributeSetDef.find(RequiredAttributes.OG_OBJ_ID);
                        // Geef AttributeSet om attribuut in te zoeken
                        attributeIndex = attributeSetDef.indexOf(RequiredAttributes.OG_OBJ_ID);

                        // The maximum is taken over the OG_OBJ_ID attribute of the dataset and
                        // must be an Integer, since it is cast below.
                        Object maxValue = model.getMaxAttribute(dset,
                                attributeSetDef, attributeDef,
                                attributeIndex,
                                0);
                        Message.print("OVFManager", "Max value = " + maxValue);

                        // Number
                        int newInternalID = ((Integer) maxValue).intValue();
                        newInternalID++;
                        Message.print("OVFManager",
                            "Updating '" + RequiredAttributes.OG_OBJ_ID + "' with value = " +
                            newInternalID);

                        // The new id is written directly into the object's first attribute set,
                        // without a transaction and without saving the dataset here.
                        AttributeSet attributeSet = object.getAttributeSetAt(0);

                        // Write update
                        attributeSet.setObject(attributeSetDef,
                            attributeIndex, newInternalID);

                        return newInternalID;
                    }
                }
            } else {
                Message.print("OVFManager", "No model found");
            }
        } else {
            Message.print("OVFManager", "No dataset found");
        }

        // When dataset, model or object is not found, the old id is returned unchanged.
        return pOldInternalID;
    }

    /**
     * Find attribute values from non-active Model.
     * AND search
     * This is a very expansive method.
     *
     * @param dataSet        datasetname
     * @param filters        A filter to get attribute row.
     * @param attributeNames Attribute-names to get values from
     *
     * @return Attribute values per row
     *
     * @throws Exception Something went wrong
     */
    @SuppressWarnings("unchecked")
    public Object[][] findData(String dataSet, RowFilter filters,
        String[] attributeNames)
        throws Exception {

        Message.print("OVFManager", "Find data");

        ArrayList<Object[]> data = new ArrayList<Object[]>();

        // Get dataset
        I_DataSet dset = getDataSet(dataSet);
        if (dset != null) {
            // Create model-definition
            Model model = dset.getModel(InventorySuiteClient.MODEL_ID);

            // Find row
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);

                // With no restrictions every object counts as found, so all rows are returned.
                boolean found = filters.getRestrictionCount() == 0;

                if (filters.getRestrictionCount() != 0) {
                    // All restrictions must hold (AND); the first restriction that does not match
                    // ends the check for this object.
                    for (int q = 0; q < filters.getRestrictionCount(); q++) {
                        RowFilterRestriction filter = filters.getRestriction(q);

                        // Get column
                        String columnName = filter.getColumnName();
                        // Get values
                        Object[] allowedValues = filter.getAllowedValues();

                        // Create values
                        final ArrayList<String> results = new ArrayList<String>();

                        for (int j = 0; j < allowedValues.length; j++) {
                            String value = "" + allowedValues[j];
                            // '%' characters are removed, so a pattern such as '%oak%' is compared
                            // as the exact text 'oak', not as a substring search.
                            value = value.replace("%", "");
                            results.add(value);
                        }

                        // Get attribute value from 'column'
                        Object attributeValue = InventorySuiteClient.getAttributeValue(model.getDefinition(),
                                object, columnName);

                        // The comparison is on string forms: a stored Integer 5 matches an allowed
                        // value of 5 or '5', and a null attribute value matches only the text
                        // 'null'.
                        if (results.contains("" + attributeValue)) {
                            // Equal
                            found = true;
                        } else {
                            // Not equal
                            found = false;

                            break;
                        }
                    }
                }

                if (found) {
                    // List values
                    Object[] objects = new Object[attributeNames.length];

                    for (int j = 0; j < attributeNames.length; j++) {
                        String attributeName = attributeNames[j];
                        Object value = InventorySuiteClient.getAttributeValue(model.getDefinition(),
                                object, attributeName);
                        objects[j] = value;
                    }

                    data.add(objects);
                }
            }
        }

        Message.print("OVFManager", data.size() + " rows found.");

        // Rows appear in model object order, each with values in the order of attributeNames.
        return data.toArray(new Object[0][]);
    }
}
