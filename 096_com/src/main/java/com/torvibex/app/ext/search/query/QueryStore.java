/*
 * Builds QueryConfiguration objects from a file read through DataKeyStore. The top-level keys are
 * placed under a synthetic root node so that every child named query can be fetched in one call.
 * Each query's eight child values are then read and converted to build one configuration. A query
 * that fails to read is logged and left out, so the returned array can be shorter than the number
 * of query entries, or empty.
 */
package com.torvibex.app.ext.search.query;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * The QueryStore class is used to read query configurations from files.
 */
public final class QueryStore {

    /**
     * Private constructor.
     */
    private QueryStore() {
    }

    /**
     * Reads query configurations from a specified file.
     */
    public static QueryConfiguration[] read(String fileName) throws Exception {
        ArrayList list = new ArrayList();
        DataKeyStore store = DataKeyStore.getReadInstance(fileName);
        DataKey[] keys = store.readFromFile(fileName, fileName);
        DataKey root = new DataKey("_ROOT_", "");
        root.addChildren(keys);
        DataKey[] queryKeys = root.getChildren("query");
        for (int i = 0; i < queryKeys.length; i++) {
            // Any failure inside this block, such as a maxrecords value of "abc" throwing
            // NumberFormatException, skips only this query.
            try {
                DataKey query = queryKeys[i];
                String label = query.getChild("label").getValue();
                String dataSetName = query.getChild("dataset").getValue();
                // parseShort rejects values outside -32768 to 32767, so a model of 40000 also
                // skips the query.
                short model = Short.parseShort(
                        query.getChild("model").getValue());
                String attributeSetName = query.getChild("attributeset").getValue();
                int maxRecords = Integer.parseInt(
                        query.getChild("maxrecords").getValue());
                String visible = query.getChild("visible").getValue();
                String restrictable = query.getChild("restrictable").getValue();
                String widths = query.getChild("widths").getValue();
                list.add(new QueryConfiguration(label, dataSetName, model,
                        attributeSetName, maxRecords, visible, restrictable, widths));
            } catch (Exception e) {
                //We log the exception but we don't forward it; the invalid
                //entry is skipped.
                Message.printError("QueryStore", e, "Error while reading query configuration");
            }
        }
        return (QueryConfiguration[]) list.toArray(new QueryConfiguration[0]);
    }
}
