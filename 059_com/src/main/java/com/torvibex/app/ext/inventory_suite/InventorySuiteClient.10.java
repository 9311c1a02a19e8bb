package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.panels.Inventarisatie;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatieModel;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.project.InventoryDocument;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectedGroup;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.detection.detector.function.DetectorAttributeFunction;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.detection.util.snapshots.DetectedSnapshot;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.RowFilter;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Application-extension to group functionalities around inventory-themes in one 
 * central place.
 * 
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite,I_InventorySuiteAddInventory,AppExtension,I_ThemeProvider,DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener
{
    // Global constants
    public static String WIZARD_EDIT_INVENTORY_ITEM = "edit_inventory_item";
    public static String WIZARD_NEW_THEME = "new_theme";
    public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;
    /**
     * These name lists and the document extensions are not read by any code in this class.
     */
    private static String [] aimAttributeNames = {RequiredAttributes.AIM_CREATE_DATE_TIME,RequiredAttributes.AIM_LAST_MOD_DATE_TIME,RequiredAttributes.AIM_LAST_MOD_USER,RequiredAttributes.AIM_CREATE_USER,RequiredAttributes.AIM_REF_ID};
    private static String [] objectIdAttributeNames = {RequiredAttributes.OG_OBJ_ID};
    /**
     * These values are compared with the snapshot type column in getInventoryDocuments and written
     * as the photo type in copySnapshots.
     */
    public static String GPS_PHOTO = "gps_foto";
    public static String PANORAMA = "panorama";
    private static String [] documentExtensions = {"ovf","shp","gpx","kml","kmz","ovt","odb","oxf"};
    // Extension handling
    private String extensionName;
    private ModuleServer moduleServer;
    // Working attributes
    private String objectId;
    private String dataSetName;
    private String activeDataSetName;
    private String objectTheme;
    // Inventory panel
    private InventarisatiePanel inventarisatiePanel;
    // Extra
    private boolean adminRightsChecked;

    private void refreshThemeComboBoxes()
    {
        try
        {
            // Resets the theme search selection to its first entry. Failures are logged and not
            // rethrown.
            inventarisatiePanel.getZoekPanel().setFirstItem();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    public void setIgnoreDataSetList(boolean adminRights)
    {
        adminRightsChecked = adminRights;
    }

    @Override
    public void changedDataSet(I_DataSet dataSet)
    {
        // nothing to do
    }

    @Override
    public void closedDataSet(String name)
    {
        // nothing to do
    }

    /**
     * Exceptions are logged and never passed back to the code that fires the dataset event.
     */
    @Override
    public void closingDataSet(I_DataSet dataSet)
    {
        try
        {
            // setIgnoreDataSetList(true) turns off the theme refresh for dataset open and close
            // events.
            if(adminRightsChecked)
                return;
            String datasetName = dataSet.getDataSetName();
            if(datasetName == null)
                return;
            // A name that isUniqueTheme accepts is not a theme in use, so closing it cannot change
            // the theme list and the refresh is skipped.
            boolean checkUniqueName = isUniqueTheme(datasetName);
            if(checkUniqueName)
                return; // internal function, not real themename
            // The theme list is rebuilt before the combo boxes are reset, so the first item shown
            // comes from the new list.
            setThemes();
            // Refresh gui
            Message.print("InventorySuiteClient","Closing dataset : Refresh combobox themes");
            refreshThemeComboBoxes();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    @Override
    public void copiedDataSet(I_DataSet db1, I_DataSet db2)
    {
        // nothing to do
    }

    @Override
    public void openedDataSet(I_DataSet dataSet)
    {
        try
        {
            if(adminRightsChecked)
                return;
            String datasetName = dataSet.getDataSetName();
            if(datasetName == null)
                return;
            setThemes();
            // Refresh gui
            Message.print("InventorySuiteClient","Opened dataset : Refresh combobox themes");
            refreshThemeComboBoxes();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    /**
     * Converts an integer value of an attribute type, to an attribute type string.
     *
     * @param SQL_type The attributetype as integer.
     * @return The attribute type as string.
     */
    public static String getDataTypeAttribute(int SQL_type)
    {
        // Several codes fold into one type string, so getTypeAttribute cannot restore them. For
        // example, 3 gives the integer string, which maps back to 4, and 6 gives the double
        // string, which maps back to 7. Only 1, 4, 7 and 8 survive the round trip unchanged.
        switch (SQL_type)
        {
            case 1: return RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN;
            case 2: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 3: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 4: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 5: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 6: return RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE;
            case 7: return RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE;
            case 8: return RequiredAttributes.ATTRIBUTE_TYPES_STRING;
            default:
                // Callers in this class either catch this, so makeTheme returns false after its
                // wizard is already open, or let it propagate out of themaAttributesFromGroups.
                throw new IllegalArgumentException("InventorySuiteClient : Unsupported data type " + SQL_type);
        }
    }

    /**
     * Converts an attribute type string, to an integer value.
     *
     * @param ODBC The attribute type as string.
     * @return The attributetype as integer.
     */
    public static int getTypeAttribute(String ODBC)
    {
        if(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE.equals(ODBC))
            return 7;
        if(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER.equals(ODBC))
            return 4;
        if(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN.equals(ODBC))
            return 1;
        // Any string not matched above, including null, maps to 8. That code is the string type in
        // getDataTypeAttribute.
        return 8; // default string
    }

    /**
     * Make inventory-model based on an existing inventory-theme.
     *
     * @param theme The name of the theme.
     * @param notShowing The hidden attributes of the theme.
     * @param columnWidths The column widths of the theme.
     * @return The model, or null when it could not be made.
     */
    public InventarisatieModel maakModelInventaris(String theme, String notShowing, Integer [] columnWidths)
    {
        // Returns null when the theme has no dataset name, when its dataset is not found, or when
        // any step throws.
        InventarisatieModel model = null;
        try
        {
            // Retrieve the dataset
            String datasetName = getDataSetNameByTheme(theme);
            if(datasetName == null)
            {
                Message.print("InventorySuiteClient","No dataset-name for theme '"+theme+"'");
                return null;
            }
            I_DataSet dataset = getOrbitClient().findDataSet(datasetName);
            if(dataset == null)
            {
                Message.print("InventorySuiteClient","Dataset '"+datasetName+"' for theme '"+theme+"' is not found.");
                return null; // Dataset not found
            }
            //Get the model definition
            ModelDefinition modelDefinition=dataset.getModelDefinition(ATTRIBUTESET_ID);
            //Get the desired attribute set in the model
            AttributeSetDefinition attributeSet = modelDefinition.getAttributeSet(0);
            // Make model
            Message.print("InventorySuiteClient","Make model (1)");
            model = new InventarisatieModel(theme,attributeSet,notShowing,columnWidths);
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error bij het aanmaken van een inventaris-model.");
        }
        return model;
    }
    
    /**
     * Sets a new inventory-item in memory. The content of the item has to fullfill
     * the parameters.
     *
     * @param selectedTheme The theme we want to add a new item.
     * @param compressedCyclo The cyclo-file with the photo or panoramic photo.
     * @param coordinate The m(etric) coordinate of the new item.
     * @param directImage The panoramic/camera frustrum projected image. 
     * @param mappingKey The mappings of the cyclo-file to the theme-attributes. 
     * @param mappingValue The values of the cyclo-file to be mapped to the theme.
     * @return If the item could be added.
     */
    @Override
    public boolean newInventory(String selectedTheme, 
            String compressedCyclo, 
            Coordinate coordinate, 
            File directImage, 
            String [] mappingKey, 
            Object [] mappingValue)
    {
        try
        {
            Message.print("InventorySuiteClient","--NEW INVENTORY OBJECT--");
            // Argument-checking
            if (selectedTheme == null)
                return false;
            if ((compressedCyclo == null))
                return false;
            if (coordinate == null)
                return false;
            if (mappingKey == null)
                return false;
            if (mappingValue == null)
                return false;
            // Set theme
            setObjectTheme(selectedTheme);
            // Handle theme type
            int dataType = getSpatialObjectTypeByDataSetName(dataSetName);
            // Only type 1 goes on to create an item, and always as a single point. Type 6 (the
            // 'Area' message), type 5 (the 'Line' message) and every other value return false
            // before anything is written.
            if (dataType == 1)
            {
                // Continu the process to make a new inventory-object
            }
            else if (dataType == 6)
            {
                Message.print("InventorySuiteClient","Theme '"+selectedTheme+"' can not be type 'Area'");
                return false; // not yet supported
            }
            else if (dataType == 5)
            {
                Message.print("InventorySuiteClient","Theme '"+selectedTheme+"' can not be type 'Line'");
                return false; // not yet supported
            }
            else
            {
                return false; // unknown type
            }
            // Add item
            Coordinate [] coordArray = new Coordinate[]{coordinate};
            createItemPoint(compressedCyclo,coordArray,null);
            // Add direct image
            Date nowDate = new Date();
            String nowDateString = AttributeContentTypes.getDateFormat().format(nowDate);
            // createItemPoint must run before this line, because it is what the later steps read
            // objectId from: this photo, the attribute row and the OBJ_ID lookup below all use
            // that field.
            File dbf = setFotoUitsnede(objectTheme, objectId, directImage.getName(), true, 90, 90, nowDateString,coordinate, directImage.getPath());
            Message.print("InventorySuiteClient","- File : "+ dbf.getPath());
            // Set inventory model
            String tableName = getTableNameByDataSetName(dataSetName);
            updateAttributenRij(tableName, objectTheme, objectId, mappingKey, mappingValue);
            String notShowing = getAttributesHiddenByTheme(objectTheme);
            Integer [] columnWidths = getWidthsByTheme(objectTheme);
            InventarisatieModel modelInventaris = maakModelInventaris(objectTheme,notShowing,columnWidths);
            // Get object data
            int orbitIdValue = Integer.parseInt(objectId);
            Message.print("InventorySuiteClient","- OBJ_ID : "+ orbitIdValue);
            RowFilter rowFilter = getRowFilter(new Integer []{orbitIdValue});
            int [] excludeColumnIndex = {};
            Object [][] data = zoekData(objectTheme,rowFilter,tableName,excludeColumnIndex,modelInventaris.getKolomNamen());
            Message.print("InventorySuiteClient","- Number of objects : "+ data.length);
            // Only one object
            Inventarisatie inventarisatie = new Inventarisatie(modelInventaris, data[0]);
            // Set inventarisatie to wizard
            setInventarisatie(objectTheme, inventarisatie,true); // new inventory-item, use attribute-names
            // Open wizard
            activateWizard(WIZARD_EDIT_INVENTORY_ITEM);
            // End ok    
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while creating new inventory-object.");
        }
        return true;
    }

    /**
     * Make a theme based on attributes.
     *
     * @param selectedTheme The theme to create.
     * @param pointType A string indicating the point-type of the theme.
     * @param crs The CRS "URN" of the theme.
     * @param attributes The ThemaAttribuut array with details of the new theme.
     * @return If successfully created.
     */
    @Override
    public boolean makeTheme(String selectedTheme,String pointType,String crs,ThemaAttribuut [] attributes)
    {
        try
        {
            Message.print("InventorySuiteClient","--MAKE THEME with name '"+selectedTheme+"' and spatial type '"+pointType+"'");
            // Open the new theme wizard
            activateWizard(WIZARD_NEW_THEME);
            // The wizard is activated first, so that its steps are available before they are
            // filled in.
            getNewThemeWizard().getDataStap().setTextInThemeTextField(selectedTheme,true);
            getNewThemeWizard().getDataStap().setCRS(crs);
            getNewThemeWizard().getDataStap().selectRadioButton(pointType);
            // Set addtional attribute to the wizard
            if (attributes != null)
            {
                Message.print("InventorySuiteClient","Number of theme attributes to added : " + attributes.length);
                for (int i = 0; i < attributes.length; i++)
                {
                    ThemaAttribuut ta = attributes[i];
                    getNewThemeWizard().getAttribuutStap().addAttribute(ta);
                }
                // setMemoryAttributes runs once after all attributes are added. Without it the
                // added attributes are not kept. With null attributes only the name, CRS and point
                // type are set.
                getNewThemeWizard().getAttribuutStap().setMemoryAttributes(); // IMPORTANT to save changes
            }
            // End ok    
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while create a new theme.");
        }
        return false;
    }
    
    /**
     * Make a theme based on attributes.
     *
     * @param selectedTheme The theme to create.
     * @param attributes The Attribuut arrry with details of the new theme.
     * @return If successfully created.
     */
    @Override
    public boolean makeTheme(String selectedTheme,Attribuut[] attributes)
    {
        try
        {
            Message.print("InventorySuiteClient","--MAKE THEME--");
            // Open the new theme wizard
            activateWizard(WIZARD_NEW_THEME);
            getNewThemeWizard().getDataStap().setTextInThemeTextField(selectedTheme,false);
            // Only the first radio button stays enabled for themes made from Attribuut arrays.
            getNewThemeWizard().getDataStap().enabledRadioButtons(true, false, false);
            // Set addtional attribute to the wizard
            if (attributes != null)
            {
                Message.print("InventorySuiteClient","Number of attributes to added : "+attributes.length);
                for (int i = 0; i < attributes.length; i++)
                {
                    Attribuut a = attributes[i];
                    String name = a.getNaam();
                    String title = a.getTitel();
                    int type = a.getType();
                    // Each attribute type code is converted to a type string here. An unsupported
                    // code throws and makes this method return false, with the wizard already
                    // open.
                    String typeName = getDataTypeAttribute(type);
                    ThemaAttribuut inv_attr = new ThemaAttribuut(name,title,typeName,true,null,null,null,"add");
                    getNewThemeWizard().getAttribuutStap().addAttribute(inv_attr);
                }
                getNewThemeWizard().getAttribuutStap().setMemoryAttributes(); // IMPORTANT to save changes
            }
            // End ok
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while create a new theme.");
        }
        return false;
    }

    /**
     * Get all available inventory-themes.
     *
     * @return the List with all themenames
     */
    @Override
    public List<String> getAvailableThemes()
    {
        return getThemes();
    }

    /**
     * Get all available inventory-documents of the selected object in a mapviewer.
     *
     * @param wrapper The wrapper of the selected object.
     * @return the array with all available documents.
     */
    @Override
    public InventoryDocument[] getInventoryDocuments(ObjectWrapper wrapper)
    {
        // An empty array, never null, is returned when there are no snapshots.
        InventoryDocument [] result = new InventoryDocument[0];
        try
        {
            Object [][] data = getSnapshots(wrapper);
            if(data == null)
                return result; // nothing found
            if(data.length == 0)
                return result; // nothing found
            // Get root hierarchy
            String root = getPathDocumentenInventarisaties();
            // Prepare result
            result = new InventoryDocument[data.length];
            // Process the data
            for(int i=0;i<data.length;i++)
            {
                // Column 4 holds the snapshot type and column 5 the object folder name. Any type
                // other than GPS_PHOTO is reported as "Panorama".
                String type = data[i][4].toString(); // gps_foto OR panorama
                String folderObjectId = data[i][5].toString();

                // The root path is joined without a separator, so getPathDocumentenInventarisaties
                // must already end with one.
                String document = root + folderObjectId;
                File file = new File(document);
                String absolutePath = file.getPath();
                String documentType = "Panorama";
                if (type.equals(GPS_PHOTO))
                {
                    documentType = "Photo";
                }
                // Fill the result
                result[i] = new InventoryDocument(documentType, absolutePath);
            }
            return result;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e,"Error while get list of inventory documents");
        }
        return result;
    }

    /**
     * Get the dataset for this theme.
     *
     * @param theme The name of the theme.
     * @return The dataset of the selected theme, or null when missing or closed.
     */
    @Override
    public I_DataSet getThemeDataSet(String theme)
    {
        // Returns null when the theme is null, has no dataset name, has no open dataset or its
        // dataset is closed. Callers therefore only ever get an open dataset.
        if(theme == null)
        {
            return null;
        }
        String datasetName = getDataSetNameByTheme(theme);
        if(datasetName == null)
        {
            return null;
        }
        I_DataSet dataset = getOrbitClient().findDataSet(datasetName);
        if(dataset == null) 
        {
            return null;
        }
        boolean closed = dataset.isClosed();
        if(closed)
        {
            return null;
        }
        return dataset;
    }

    /**
     * Get the description of the theme.
     *
     * @param theme The name of the theme.
     * @return The description of the theme.
     */
    @Override
    public String getThemeDescription(String theme)
    {
        return getDescriptionByTheme(theme);
    }

    /**
     * Get the name of the theme of the selected object.
     *
     * @param wrapper The wrapper of the selected object.
     * @return The name of the theme.
     */
    @Override
    public String getThemeName(ObjectWrapper wrapper)
    {
        return getThemeByObject(wrapper);
    }

    /**
     * Apply the CRS to the description, when the CRS is known.
     *
     * @param description The dataset description.
     * @param crsNumber The CRS code.
     */
    public static void setDataSetCRS(DataSetDescription description, String crsNumber)
    {
        // An unknown CRS code leaves the description unchanged without any message.
        CRS crs = CRSFactory.findCRS(crsNumber);
        if(crs != null)
        {
            description.setCRS(crsNumber);
        }
    }

    /**
     * Test routine
     *
     * @param wrapper The wrapper of the selected object.
     * @param theme The name of the theme.
     */
    public void testInterface(ObjectWrapper wrapper,String theme)
    {
        Message.print("InventorySuiteClient","TEST with theme : "+theme);
        String description = getThemeDescription(theme);
        Message.print("InventorySuiteClient","Get theme description : "+ description);
        I_DataSet dataset = getThemeDataSet(theme);
        Message.print("InventorySuiteClient","Get theme dataset : "+ dataset);
        List thema = getAvailableThemes();
        Message.print("InventorySuiteClient","Get available themes : "+ thema.size());
        String themeActual = getThemeName(wrapper);
        Message.print("InventorySuiteClient","Get theme name : "+ themeActual);
        InventoryDocument [] objects = getInventoryDocuments(wrapper);
        Message.print("InventorySuiteClient","Get inventory-documents : "+ objects.length);
    }

    /**
     * Make a valid, new theme name.
     * @param themeSuggestion The suggested theme name.
     * @return A theme name that is not in use yet.
     */
    private String uniqueThemeName(String themeSuggestion)
    {
        // The base name is tried as it is first, then numbered from 0. For example, "Road Signs"
        // gives "Road_Signs", then "Road_Signs_0", then "Road_Signs_1", until isUniqueTheme
        // accepts one.
        int count = 0;
        String base = themeSuggestion.replace(" ", "_");
        String result = base;
        boolean check = false;
        while(!(check = isUniqueTheme(result)))
        {
            result = base+"_"+count;
            count++;
        }
        return result;
    }

   /**
    * Get distinct theme attributes for a inventory-theme based on group name
    * and check also the group-attribute-functions.
    *
    * @param availableGroups The available detection-groups.
    * @return Theme attributes from group-attribute and group-attribute-functions.
    */
    private static ArrayList<ThemaAttribuut> themaAttributesFromGroups(ArrayList<DetectedGroup> availableGroups)
    {
       // Name check
       ArrayList<String> distinctAttributes = new ArrayList<String>();
       // Names are made distinct across all groups, keeping the order in which they are first
       // seen.
       for(int k=0;k<availableGroups.size();k++)
       {
           DetectedGroup group = availableGroups.get(k);
           String [] attributes = group.getAttributeNames();
           for(int i=0;i<attributes.length;i++)
           {
               String name = attributes[i];
               if(!isRequiredAttribute(name))
               {
                   Message.printWarning("InventorySuiteClient","Attribute name '"+name+"' is required attribute!");
               }
               else if(!distinctAttributes.contains(name))
                   distinctAttributes.add(name);
           }
       }
       // Add functions
       ArrayList<ThemaAttribuut> result = new ArrayList<ThemaAttribuut>();
       for(int i=0;i<distinctAttributes.size(); i++)
       {
           String groupAttribute = distinctAttributes.get(i);
           // Check the attributefunction (with expression)
           DetectorAttributeFunction daf = DetectorAttributeFunctionLibrary.getFunction(groupAttribute);
           if(daf != null)
           {
               AttributeDefinition ad = daf.getAttributeDefinition();
               String name = ad.getName();
               // Spaces become underscores in the attribute name only. The title keeps the
               // original text.
               name = name.replace(" ", "_");
               String title = ad.getUserName();
               String type = getDataTypeAttribute(ad.getType());
               boolean isNullable = true;
               String sourceTypeNumberStr = ad.getExpression();
               String constraint = null;
               String defaultValue = null;
               String transformation_type = "add";
               ThemaAttribuut ta = new ThemaAttribuut(name,title,type,isNullable,sourceTypeNumberStr,constraint,defaultValue,transformation_type);
               result.add(ta);
           }
           else
           {
               // Just add the name
               String name = groupAttribute;
               name = name.replace(" ", "_");
               String title = groupAttribute;
               // Attributes without a function always get the string type.
               String type = getDataTypeAttribute(8); // todo see if attribute is double or integer
               boolean isNullable = true;
               String sourceTypeNumberStr = null;
               String constraint = null;
               String defaultValue = null;
               String transformation_type = "add";
               result.add(new ThemaAttribuut(name,title,type,isNullable,sourceTypeNumberStr,constraint,defaultValue,transformation_type));
           }
       }
       return result;
    }
    
    /**
     * Copy the snapshots of a detected item to a inventory-item.
     */
    public void copySnapshots(String themeName, File directoryWithDetectedSnapshots, ArrayList<DetectedSnapshot> detectedSnapshots, Object sourceIdValue, int targetIdValue) throws Exception
    {
        if(directoryWithDetectedSnapshots == null)
            return; // no source directory
        if(detectedSnapshots.size() == 0)
            return; // no detected snapshots in source
        // A source id that is not numeric becomes -1. Only snapshots whose id equals this value
        // are copied.
        int sourceIdValueInt = Numbers.getInteger(sourceIdValue.toString(), -1);
        Message.print("InventorySuiteClient", "Copy snapshots for id '" + sourceIdValueInt + "'");
        // Do for each event
        for (int i = 0; i < detectedSnapshots.size(); i++)
        {
            DetectedSnapshot dsp = detectedSnapshots.get(i);
            // Check detected item with id in source
            int eventId = dsp.getId();
            if (eventId == sourceIdValueInt)
            {
                // Source directory with id
                File sourceIdDirectory = new File(directoryWithDetectedSnapshots, sourceIdValueInt + "");
                // A missing source directory or snapshot file skips only that snapshot. The loop
                // goes on with the rest.
                if (!sourceIdDirectory.exists())
                {
                    Message.printWarning("InventorySuiteClient", "No source 'object-id' directory : " + sourceIdDirectory);
                    continue;
                }
                // Get the source snapshot file
                String snapName = dsp.getName();
                File snapshotSourceFile = new File(sourceIdDirectory,snapName);
                if(!snapshotSourceFile.exists())
                {
                    Message.printWarning("InventorySuiteClient", "No source 'snapshot' file : "+snapshotSourceFile);
                    continue;
                }
                String source = snapshotSourceFile.getAbsolutePath();

                // Get fullpath for this theme
                String fullpath = getPathFile(themeName);
                // Make theme dir on the respective location
                File themeFolder = new File(fullpath);
                if(!themeFolder.exists())
                {
                    Message.print("InventorySuiteClient", "Create theme directory : "+themeFolder);
                    // mkdir creates only the last directory level, so the parent of the theme path
                    // must already exist.
                    themeFolder.mkdir();
                }
                // Make object directory on the respective location
                String objIdInt = ""+targetIdValue;
                // Target layout is theme folder, then target id, then the snapshot name. The file
                // keeps its source name.
                File objectFolder = new File(themeFolder,objIdInt);
                if(!objectFolder.exists())
                {
                    Message.print("InventorySuiteClient", "Create object directory : "+objectFolder);
                    objectFolder.mkdir();
                }
                File snapshotTargetFile = new File(objectFolder,snapName);

                // Copy snapshot-file to snapshot new folder (NEW/TARGET)
                String target = snapshotTargetFile.getAbsolutePath();
                Message.print("InventorySuiteClient", "Copy snapshot : from source '"+source+"' to target '"+target+"'");
                Files.copyFile(snapshotSourceFile, snapshotTargetFile, null);

                // Handle administration of theme
                String imagePath = getImagePath(target);
                double hoek = dsp.getPan();
                double hoekOpening = dsp.getFOV();
                String datum_invoer = AttributeContentTypes.getDateFormat().format(new Date());
                String crsInfo = dsp.getCoordCRS();
                Coordinate eventPointMetric = dsp.getCoord();
                // The stored coordinate is converted to WGS from the snapshot's own CRS, not taken
                // from the metric value as it is.
                Coordinate eventPointWGS = coordToWGS(crsInfo, eventPointMetric);

                Message.print("InventorySuiteClient", "Save to linked_photos : "+imagePath);
                // Copied snapshots are always recorded with type PANORAMA.
                setPhotoCyclo(themeName, objIdInt, snapName, imagePath, true, hoek, hoekOpening, datum_invoer, eventPointWGS, PANORAMA);
            }
        }
    }
}
