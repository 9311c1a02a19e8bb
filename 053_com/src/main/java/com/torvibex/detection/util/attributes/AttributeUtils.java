package com.torvibex.detection.util.attributes;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;

public class AttributeUtils {

    /**
     * Check if the attribute name is for an identifier
     * @param name
     * @return
     */
    public static boolean isIdAttribute(String name){
        // The comparison is case-insensitive, so "ID" and "id" match too. A null name throws
        // NullPointerException.
        return name.equalsIgnoreCase("Id");
    }


    /**
     * Get the Sequence or Id attributes definition
     * @param def
     * @return
     */
    public static String getSequenceAttribute(AttributeSetDefinition def){
        String found = null;


        //Search on definiton attribute
        if(def!=null&&def.indexOf("Sequence")>=0){
            found = "Sequence";
        }else if(def!=null&&def.indexOf("Id")>=0){
            found = "Id";
        }


        //Print the name if find
        Message.print("AttributeUtils", "Sequence attribute : "+found);
        return found;
    }


    /**
     * Get the Roll attributes definition
     * @param def
     * @return
     */
    public static String getRollAttribute(AttributeSetDefinition def){
        String found = null;


        //Search on definiton attribute
        if(def!=null&&def.indexOf(DetectionAttributes.getFD(FeatureAttributes.ORBIT_ORIENTATION_ROLL))>=0){
            found = DetectionAttributes.getFD(FeatureAttributes.ORBIT_ORIENTATION_ROLL);
        }else if(def!=null&&def.indexOf(PhotoAttributes.ORIENTATION_ROLL.getName())>=0){
            found = PhotoAttributes.ORIENTATION_ROLL.getName();
        }else if(def!=null&&def.indexOf("OrientationRoll")>=0){
            found = "OrientationRoll";
        }else if(def!=null&&def.indexOf("Roll")>=0){
            found = "Roll";
        }


        //Print the name if find
        Message.print("AttributeUtils", "Roll attribute : "+found);
        return found;
    }


    /**
     * Get the id values
     * @param definition
     * @param objectStyle
     * @return
     */
    public static String getIdValue(ModelDefinition definition,SpatialInformationObject objectStyle){
        String result;


        //Get id value
        Object idValue = objectStyle.getAttribute(definition, "Attributes", "Id");
        if(idValue!=null){
            result = idValue.toString();
            if(Strings.hasText(result)){
                return result;
            }
        }


        //Get name value
        Object nameValue = objectStyle.getAttribute(definition, "Attributes", "Name");
        if(nameValue!=null){
            result = nameValue.toString();
            if(Strings.hasText(result)){
                return result;
            }
        }


        //Get object id
        result = objectStyle.getObjectId()+"";


        //End
        return result;
    }

    /**
     * Get the id attribute
     * @param dataSet
     * @return
     */
    public static String getAttributeName(DataSet dataSet,String defaultName) throws Exception{
        String attributeName = defaultName;


        //Get model definition
        ModelDefinition modelDef = dataSet.getModelDefinition(1L);
        if(modelDef==null){
            return attributeName;
        }


        //Get attributeSet definition
        AttributeSetDefinition attributesDef = modelDef.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        if(attributesDef==null){
            return attributeName;
        }


        //Get id attribute
        if(attributesDef.indexOf("Id")>=0){
            attributeName = "Id";
        }else if(attributesDef.indexOf("Name")>=0){
            attributeName = "Name";
        }


        //End
        return attributeName;
    }
    

    /**
     * Get the attribute id
     * @param modelDef
     * @return
     */
    public static AttributeDefinition getIdAttributeDefinition(ModelDefinition modelDef){
        AttributeDefinition idDef = null;


        //Get id attribute definition
        AttributeSetDefinition defaultfefinition = modelDef.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
        if(defaultfefinition!=null){
            idDef = defaultfefinition.find("Id");
            if(idDef==null){
                idDef = defaultfefinition.find("Name");
            }
        }


        //End
        return idDef;
    }



    /**
     * add roll attributes to the definition
     * @param setDef
     */
    public static void addRollAttributeDefinitions(AttributeSetDefinition setDef){
        // The names ROLL_1 and ROLL_2 must match those read by setRollValues, getRollValues and
        // hasRollAttributes.
        AttributeDefinition roll1Attribute = new AttributeDefinition("ROLL_1", null, 7,null);
        roll1Attribute.setUserName("Roll 1");
        setDef.add(roll1Attribute);

        AttributeDefinition roll2Attribute = new AttributeDefinition("ROLL_2", null, 7,null);
        roll2Attribute.setUserName("Roll 2");
        setDef.add(roll2Attribute);
    }

    /**
     * Set roll values
     * @param setDef
     * @param roll1
     * @param roll2
     */
    public static void setRollValues(AttributeSetDefinition setDef,AttributeSet attributes,double roll1,double roll2){
        // Call this only after addRollAttributeDefinitions on the same setDef, so that both
        // indexes can be found.
        attributes.setObject(setDef,setDef.indexOf("ROLL_1"), roll1);
        attributes.setObject(setDef,setDef.indexOf("ROLL_2"), roll2);
    }


    /**
     * Get the roll vaules from the spatial object attributes
     * @param definition
     * @param setDef
     * @param spatialObject
     * @return
     */
    public static Double[] getRollValues(ModelDefinition definition,AttributeSetDefinition setDef,SpatialInformationObject spatialObject){
        // A missing attribute is concatenated as the text "null" before parsing, and 0.0 is the
        // fallback given to Numbers.getDouble. The array always holds two elements: roll1, then
        // roll2.
        double roll1 = Numbers.getDouble(spatialObject.getAttribute(definition,setDef.getName(), "ROLL_1")+"", 0.0);
        double roll2 = Numbers.getDouble(spatialObject.getAttribute(definition,setDef.getName(), "ROLL_2")+"", 0.0);
        return new Double[]{roll1,roll2};
    }

    /**
     * return true if the data contains roll_X attributes
     * @param setDef
     * @return
     */
    public static boolean hasRollAttributes(AttributeSetDefinition setDef){
        if(setDef==null){
            return false;
        }


        //Get roll attributes
        int index1 = setDef.indexOf("ROLL_1");
        int index2 = setDef.indexOf("ROLL_2");
        // Both columns are required. A set with only one of them counts as having no roll data.
        if(index1>=0 && index2>=0){
            return true;
        }


        return false;
    }

    /**
     * Return true or false if the dataSet contains roll attributes and roll values.
     * @param file
     * @return
     */
    public static boolean hasRollValues(File file){
        I_OrbitClient client = null;


        try{
            // A null or missing file returns false before any client is created.
            if(file==null||!FileSystem.exists(file.getAbsolutePath())){
                return false;
            }


            //Open the client
            boolean isRoll = false;
            client = OrbitClientFactory.create();
            client.open();


            //Open dataSet
            I_DataSet dataSet = client.openDataSet(file.getAbsolutePath());
            if(dataSet!=null){


                //Get the model
                Model model = dataSet.getModel(1L);
                if(model!=null){
                    //Get the roll attributes
                    AttributeSetDefinition setDef = model.getDefinition().findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
                    isRoll = hasRollAttributes(setDef);
                }


                //Close data
                client.closeDataSet(file.getAbsolutePath());
            }


            //Close the client
            client.close();


            //End
            return isRoll;


        }catch(Exception e){
            // Any exception is logged and reported as false, the same answer given for a file
            // without roll columns.
            Message.printError("AttributeUtils",e,"Error while check roll values");
            if(client!=null){
                try{
                    client.closeDataSet(file.getAbsolutePath());
                }catch(Exception ignored){
                }
                try{
                    client.close();
                }catch(Exception ignored){
                }
            }
            return false;
        }
    }
}
