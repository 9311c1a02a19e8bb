package com.torvibex.mapping3d.session;

import com.torvibex.tool.io.FileStore;
import com.torvibex.tool.io.FileSystem;

/**
 * A reality data of a context-share project opened in a session: its files are reached through a
 * file store added to the FileSystem while it is open.
 */
public final class ContextShareResource {

    /** The start of context-share resource names ("context-share://PROJECT/ID"). */
    public static final String PREFIX = "context-share://";

    /** The project id. */
    private final String projectId;

    /** The reality data id. */
    private final String realityDataId;

    /** The file store of the reality data. */
    private final FileStore fileStore;

    /** The full name of the main file in the file store. */
    private final String absoluteMainFileName;

    /**
     * @param projectId the project id
     * @param realityDataId the reality data id
     * @param fileStore the file store of the reality data (added to the FileSystem by the caller)
     * @param absoluteMainFileName the full name of the main file in the file store
     */
    ContextShareResource(String projectId, String realityDataId, FileStore fileStore, String absoluteMainFileName) {
        this.projectId = projectId;
        this.realityDataId = realityDataId;
        this.fileStore = fileStore;
        this.absoluteMainFileName = absoluteMainFileName;
    }

    /**
     * @return the reality data id
     */
    final String getRealityDataId() {
        return this.realityDataId;
    }

    /**
     * @return the resource name ("context-share://PROJECT/ID")
     */
    final String getResourceName() {
        return PREFIX + this.projectId + "/" + this.realityDataId;
    }

    /**
     * @return the full name of the main file, to open through the FileSystem
     */
    public final String getAbsoluteMainFileName() {
        return this.absoluteMainFileName;
    }

    /**
     * Removes the file store from the FileSystem and closes it.
     */
    final void close() {
        FileSystem.removeStore(this.fileStore);
        this.fileStore.close();
    }
}
