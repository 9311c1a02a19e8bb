/*
 * Orders camera names by passing both strings to Strings.compareTo, for use as a sort comparator.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.tool.Strings;

import java.util.Comparator;

public final class CameraNameSorter implements Comparator<String> {

    @Override
    public final int compare(String o1, String o2) {
        return Strings.compareTo(o1, o2);
    }

}
