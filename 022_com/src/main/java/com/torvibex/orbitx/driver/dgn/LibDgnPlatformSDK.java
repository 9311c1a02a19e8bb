package com.torvibex.orbitx.driver.dgn;

import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.WString;

/**
 * JNA interface to the native DGN platform SDK wrapper library.<br/>
 * This interface simply contains the public methods of the wrapper.
 */
@SuppressWarnings("UnusedDeclaration")
public interface LibDgnPlatformSDK extends Library {

    /** Get the version of the DGN library wrapper.<br/>
     * @return The version of the loaded library wrapper. */
    WString GetWrapperVersion();

    /**
     * Initialize the thread host of the SDK.
     * @return The result of the call.
     */
    WString InitializeThreadHost();

    /**
     * Open a DGN file.
     * @param filePath The DGN file path.
     * @return A file-handle.
     */
    long OpenDgnFile(WString filePath);

    /**
     * Close an opened DGN file.
     * @param fileHandle The handle of the DGN file.
     * @return The result of the call.
     */
    WString CloseDgnFile(long fileHandle);

    /**
     * Save a DGN file.
     * @param fileHandle The handle of the DGN file.
     * @return The result of the call.
     */
    WString SaveDgnFile(long fileHandle);

    /**
     * Save as a DGN file.
     * @param fileHandle The handle of the DGN file.
     * @param filePath The path where the new DGN file should be saved.
     * @return The result of the call.
     */
    WString SaveAsDgnFile(long fileHandle, WString filePath);

    /**
     * List models in a DGN file.
     * @param fileHandle The handle of the DGN file.
     * @return A JSON string of model descriptions.
     */
    WString ListDgnModels(long fileHandle);

    /**
     * List schemas in a DGN file.
     * @param fileHandle The handle of the DGN file.
     * @return A JSON string of schemas and their classes.
     */
    WString ListDgnSchemas(long fileHandle);

    /**
     * Import a schema in an opened DGN file.
     * @param fileHandle The handle of the DGN file.
     * @param namespacePrefix The namespace prefix.
     * @param schemaName The schema name.
     * @param inputFile The input file to import.
     * @return The result of the call.
     */
    WString ImportDgnSchema(long fileHandle, WString namespacePrefix, WString schemaName, WString inputFile);

    /**
     * Add an element (typically a point or a line or an area) in the opened DGN file.
     * @param fileHandle The handle of the DGN file.
     * @param modelName The name of the model where to put the element.
     * @param schemaName The name of the DGN schema holding the class.
     * @param className The name of the DGN class for the attached attributes.
     * @param geometryJson The json (point/line/area) describing the geometry.
     * @param geometryName The DGN geometry type of the element.
     * @param attributesJson The json describing the attributes.
     * @return The result of the call.
     */
    WString AddDgnElement(long fileHandle, WString modelName, WString schemaName, WString className, WString geometryJson, WString geometryName, WString attributesJson);

    /**
     * List all elements in one model.
     * @param fileHandle The handle of the DGN file.
     * @param modelName The name of the model to list.
     * @param mode This value should be 0 for 'EC' elements or 1 for basic elements.
     * @param callback The callback to execute for each element found in the model.
     * @return The result of the call.
     */
    WString ListDgnElements(long fileHandle, WString modelName, int mode, ListDgnElementsCallback callback);

    /**
     * JNA callback interface for 'ListDgnElements'.
     */
    public static interface ListDgnElementsCallback extends Callback {
        /**
         * The callback executed when a DGN element is found.
         * @param elementInfo The complete element-info, in JSON format.
         */
        void elementInfoCallback(WString elementInfo);
    }

}
