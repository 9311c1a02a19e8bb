/*
 * Mirrors the native metadata block that LibNCSFileInfo references, and logs its text fields. The
 * constructor lays the structure over the given pointer and copies every member at once. printInfo
 * prints the copies with each value in quotes.
 */
package com.torvibex.toolx.image.ext.ecw;

import com.torvibex.tool.message.Message;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;

import java.util.Arrays;
import java.util.List;

/**
 * MetaData definition in JNA
 */
public class LibNCSFileMetaData extends Structure {

    /**
     * Each member is a pointer to a wide-character string, which JNA reads as a WString; a null
     * pointer becomes null and prints as 'null'.
     */
    public WString sClassification;
    public WString sAcquisitionDate;
    public WString sAcquisitionSensorName;
    public WString sCompressionSoftware;
    public WString sAuthor;
    public WString sCopyright;
    public WString sCompany;
    public WString sEmail;
    public WString sAddress;
    public WString sTelephone;

    /***
     * Constructor
     * @param pointer NCSFILEMETADATA*
     */
    LibNCSFileMetaData(Pointer pointer) {
        super();
        // The structure must point at the native block before read copies the strings out of it.
        useMemory(pointer);
        read();
    }

    void printInfo() {
        Message.print("LibNCSFileMetaData", "NCS File MetaData:");
        Message.print("LibNCSFileMetaData", " Classification = '" + sClassification + "'");
        Message.print("LibNCSFileMetaData", " AcquisitionDate = '" + sAcquisitionDate + "'");
        Message.print("LibNCSFileMetaData", " AcquisitionSensorName = '" + sAcquisitionSensorName + "'");
        Message.print("LibNCSFileMetaData", " CompressionSoftware = '" + sCompressionSoftware + "'");
        Message.print("LibNCSFileMetaData", " Author = '" + sAuthor + "'");
        Message.print("LibNCSFileMetaData", " Copyright = '" + sCopyright + "'");
        Message.print("LibNCSFileMetaData", " Company = '" + sCompany + "'");
        Message.print("LibNCSFileMetaData", " Email = '" + sEmail + "'");
        Message.print("LibNCSFileMetaData", " Address = '" + sAddress + "'");
        Message.print("LibNCSFileMetaData", " Telephone = '" + sTelephone + "'");
    }

    @Override
    protected List<String> getFieldOrder() {
        // The names must match the fields and follow the native member order, because JNA reads
        // the members in this sequence.
        return Arrays.asList(
            "sClassification",
            "sAcquisitionDate",
            "sAcquisitionSensorName",
            "sCompressionSoftware",
            "sAuthor",
            "sCopyright",
            "sCompany",
            "sEmail",
            "sAddress",
            "sTelephone"
        );
    }
}
