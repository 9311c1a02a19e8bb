package com.torvibex.orbitx.photo.project;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

/**
 * The photo project type of a photo dataset file, as written by PhotoProject.writeToFile.
 */
public final class FileType implements PhotoProject.Type {

    /**
     * @return True when the file exists.
     */
    @Override
    public boolean canRead(String fileName) {
        return (fileName != null) && FileSystem.fileExists(fileName);
    }

    /**
     * Reads the photo dataset into the project, with its CRS.
     */
    @Override
    public void read(String fileName, PhotoProject project) throws Exception {
        Message.print("FileType", "Reading photo project '" + fileName + "'");
        project.setContent(PhotoProject.readFromFile(fileName));
    }
}
