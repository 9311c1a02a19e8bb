package com.torvibex.app.ext.delivery2.model;

import com.torvibex.app.ext.delivery2.datatype.DeliveryDataType;

import java.io.File;

/**
 * 
 * This class is support functions for the opened delivery datatype xml files.
 */

public class OpenDelivery {
    private File xmlFile;
    
    public OpenDelivery(File xmlFile) {
        this.xmlFile = xmlFile;
    }

    public File getXmlFile() {
        return xmlFile;
    }

    /**
     * Returns the full path, not only the file name. getName derives the display name from this
     * path.
     */
    public String getXmlFileName(){
        return xmlFile.getPath();
    }
    
    public String getName() {
        return DeliveryDataType.getFileName(getXmlFileName());
    }

}
