/*
 * Builds the entry list for a file browser. A null or empty path lists the file-system roots, and
 * any other path lists that directory's children. Two passes over the same listing put all
 * directories first, then the regular files that a read driver accepts, so callers get folders
 * ahead of files.
 */
package com.torvibex.orbitx.publisher.service.filebrowser;

import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

public final class ListFiles {

    private ListFiles() {
    }

    static FileDescription[] listEntries(String path, ResourceDriverInfo[] resourceDriverInfoList) {
        Message.print("ListFiles", "Listing files in '"+path+"'");
        File[] fileList;
        boolean listRoots = false;
        // Roots are all reported as directories with length 0, using their absolute path as the
        // name.
        if (path == null || path.length() <= 0) {
            listRoots = true;
            fileList = File.listRoots();
        }
        else {
            File f = new File(path);
            if (!f.exists() || !f.isDirectory()) {
                // Null, not an empty array, signals a path that does not exist or is not a
                // directory.
                return null;
            }
            fileList = f.listFiles();
        }
        // listFiles can return null on an I/O error, and that null is passed on to the caller.
        if (fileList == null) {
            return null;
        }
        ArrayList<FileDescription> result = new ArrayList<FileDescription>();
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            // Hidden entries are dropped, but for roots the hidden flag is not consulted.
            if (!listRoots && file.isHidden()) {
                continue;
            }
            // A trailing separator marks directory names, e.g. 'maps' becomes 'maps/' where the
            // separator is a slash.
            String name = (listRoots ? file.getAbsolutePath() : file.getName() + File.separator);
            long length = (listRoots ? 0 : file.length());
            boolean isDirectory = (listRoots ? true : file.isDirectory());
            if (isDirectory) {
                result.add(new FileDescription(name, length, isDirectory, file.getPath()));
            }
        }
        for (int i = 0; i < fileList.length; i++) {
            File file = fileList[i];
            if (!listRoots && file.isHidden()) {
                continue;
            }
            String filePath = file.getPath();
            boolean accept = true;
            // With a null driver list every file is accepted. Otherwise a file stays only if
            // findReadDriver finds a driver for its path.
            if (resourceDriverInfoList != null) {
                ResourceDriverInfo resourceDriverInfo = ResourceDriverManager.findReadDriver(resourceDriverInfoList, filePath);
                accept = (resourceDriverInfo != null);
            }
            if (accept) {
                String name = (listRoots ? file.getAbsolutePath() : file.getName());
                long length = (listRoots ? 0 : file.length());
                boolean isDirectory = (listRoots ? true : file.isDirectory());
                // Directories were already added in the first pass, so this pass keeps only
                // non-directories. When listing roots, nothing is added here.
                if (!isDirectory) {
                    result.add(new FileDescription(name, length, isDirectory, file.getPath()));
                }
            }
        }
        return result.toArray(new FileDescription[0]);
    }

}
