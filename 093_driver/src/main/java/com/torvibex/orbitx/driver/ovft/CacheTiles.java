/*
 * Keeps an LRU cache of data set units, keyed by a pair of a file name and a data set name. The
 * list is ordered from least to most recently used, and each hit moves its entry to the end. Every
 * access to the list is made while holding its lock. A miss reads the data set outside the lock,
 * so other callers are not blocked while the file loads.
 */
package com.torvibex.orbitx.driver.ovft;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

final class CacheTiles {

    private ArrayList<Object[]> entries;
    /**
     * Taken from the "ovft.tilecache.size" setting, with 10 as the default.
     */
    private int capacity = Numbers.getInteger(Settings.get("ovft.tilecache.size"), 10);
    /**
     * Both counters are updated only by get, under the lock.
     */
    private int requests;
    private int hits;

    CacheTiles() {
        this.entries = new ArrayList<>(capacity + 1);
    }

    final void clear() {
        synchronized(entries) {
            entries.clear();
        }
    }

    // Has to be called while holding the lock on entries. Returns -1 if not found

    private int indexOf(String fileName, String datasetName) {
        int size = entries.size();

        // The search runs from the end, so recently used entries are found first.
        for (int i = size - 1; i >= 0; i--) {
            Object[] elt = entries.get(i);
            String dname = (String) elt[0];
            String fname = (String) elt[1];
            
            if (dname.equals(fileName) && fname.equals(datasetName)) {
                return i;
            }
        }

        return -1;
    }

    final DataSetUnit get(String fileName, String datasetName) throws Exception {
        synchronized(entries) {
            requests++;
            int i = indexOf(fileName, datasetName);

            if (i >= 0) {
                hits++;
                Object[] elt = entries.get(i);
                DataSetUnit unit = (DataSetUnit) elt[2];
                entries.remove(i);
                entries.add(elt);
                
                return unit;
            }
        }

        Model[] models;
        DataSetUnit unit;

        // The data set name is used as the path to read; a null result is returned without being
        // cached.
        if ((models = OVFFile.readFile(datasetName)) == null) {
            return null;
        }

        unit = DataSetUnit.fromName("dataset", models, null);

        synchronized(entries) {
            // Another thread may have loaded and added the same key while the lock was released,
            // so the entry is added only if it is still missing; in that case this caller still
            // returns its own unit.
            int i = indexOf(fileName, datasetName);
            
            if (i < 0) {
                Object[] elt = new Object[]{ fileName, datasetName, unit };
                entries.add(elt);
                // Drops the least recently used entries beyond the capacity
                int excess = entries.size() - capacity;
                
                if (excess > 0) {
                    // Removes the oldest entries at the front; with capacity 10 and 11 entries,
                    // excess is 1 and only index 0 is dropped.
                    entries.subList(0, excess).clear();
                }
            }
        }

        return unit;
    }

    /**
     * Unlike get, this never reads a file and leaves the counters alone.
     */
    final DataSetUnit getCached(String fileName, String datasetName) {
        synchronized(entries) {
            int i = indexOf(fileName, datasetName);

            if (i >= 0) {
                Object[] elt = entries.get(i);
                DataSetUnit unit = (DataSetUnit) elt[2];
                entries.remove(i);
                entries.add(elt);
                
                return unit;
            }
        }
        
        return null;
    }

    /**
     * Matches on the file name only and returns the units from oldest to newest use.
     */
    final DataSetUnit[] getUnits(String fileName) {
        ArrayList list = new ArrayList();

        synchronized(entries) {
            int size = entries.size();

            for (int i = 0; i < size; i++) {
                Object[] elt = entries.get(i);
                String dname = (String) elt[0];
                DataSetUnit unit = (DataSetUnit) elt[2];

                if (dname.equals(fileName)) {
                    list.add(unit);
                }
            }
        }

        return (DataSetUnit[]) list.toArray(new DataSetUnit[0]);
    }
}
