package com.torvibex.mapping3d.session.request;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.ArrayList;

/**
 * The answer to a {@link ListFilesRequest}: the declaration names of the files, sorted.
 */
public final class ListFilesResponse extends SessionResponse {

    /** The declaration names of the files. */
    private final String[] files;

    /**
     * @param status the status
     * @param statusDescription its description
     * @param files the declaration names of the files
     */
    public ListFilesResponse(int status, String statusDescription, String[] files) {
        super(status, statusDescription);
        this.files = files;
    }

    /**
     * Reads a response key.
     *
     * @param key the response key
     */
    ListFilesResponse(DataKey key) {
        super(key);
        DataKey[] fileKeys = JSON.getArrayValueLegacy(key, "file");
        this.files = new String[(fileKeys == null) ? 0 : fileKeys.length];
        for (int i = 0; i < this.files.length; i++) this.files[i] = fileKeys[i].getValue();
    }

    /**
     * @return the declaration names of the files
     */
    public final String[] getFiles() {
        return this.files;
    }

    @Override
    protected void writeFields(DataKey key) {
        ArrayList<DataKey> fileKeys = new ArrayList<DataKey>();
        for (String file : this.files) fileKeys.add(new DataKey("file", file));
        JSON.setArrayListValue(key, "file", fileKeys);
    }
}
