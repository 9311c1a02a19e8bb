package com.torvibex.app.ext.mapping.util;

import java.io.File;

/**
 * Listener told when a georeference file of a mapping resource was made (see
 * {@link CreateGeoreferenceFile#fireGeoreferenceMappingListeners(File)}).
 */
public interface GeoreferenceMappingListener {

    /**
     * A georeference was made for a project file.
     * @param file the project file
     */
    void setGeoreferenceProjectFile(File file);
}
