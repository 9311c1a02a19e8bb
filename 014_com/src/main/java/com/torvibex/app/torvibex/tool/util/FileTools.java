package com.torvibex.app.torvibex.tool.util;

import com.torvibex.tool.layout.ItemHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * File list helpers of the tool side panels: the file names found in a source directory (with its
 * subfolders) are offered as a filter, and the source list is reduced to one of those names.
 */
public final class FileTools {

    private FileTools() {
    }

    /**
     * Give each file name (name and extension, without directory) of a list once, in list order.
     *
     * @param files the paths of the files
     * @return the distinct file names
     */
    public static ArrayList<String> getUniqueListWithFilenames(ArrayList<String> files) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (String file : files) {
            names.add(new File(file).getName());
        }
        return new ArrayList<String>(names);
    }

    /**
     * Make the items of a filter combo box, sorted by name (case ignored): each item holds the
     * name and shows it.
     *
     * @param fileNames the file names
     * @return the sorted items
     */
    public static List<ItemHolder> getSortedList(ArrayList<String> fileNames) {
        List<ItemHolder> holders = new ArrayList<ItemHolder>();
        for (String name : fileNames) {
            holders.add(new ItemHolder(name, name));
        }
        Collections.sort(holders, new Comparator<ItemHolder>() {
            @Override
            public int compare(ItemHolder a, ItemHolder b) {
                return a.getTitle().compareToIgnoreCase(b.getTitle());
            }
        });
        return holders;
    }

    /**
     * Keep the files of a list that have a given file name.
     *
     * @param files the paths of the files
     * @param fileName the file name (name and extension) to keep
     * @return the paths of the files with that name, in list order
     */
    public static String[] filterListByFilename(String[] files, String fileName) {
        ArrayList<String> kept = new ArrayList<String>();
        for (String file : files) {
            if (new File(file).getName().equals(fileName)) {
                kept.add(file);
            }
        }
        return kept.toArray(new String[0]);
    }
}
