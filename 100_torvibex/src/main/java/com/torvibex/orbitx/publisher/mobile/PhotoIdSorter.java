/*
 * Orders photo id strings through Strings.compareTo for sorting nearby photo ids.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.tool.Strings;

import java.util.Comparator;

public final class PhotoIdSorter implements Comparator<String> {
    @Override
    public final int compare(String a, String b) {
        return Strings.compareTo(a, b);
    }
}
