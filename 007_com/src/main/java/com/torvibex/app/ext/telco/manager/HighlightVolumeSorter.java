/*
 * Orders HighlightVolume objects by their integer id, either ascending or descending as chosen at
 * construction, and reduces the id difference to -1, 0 or 1.
 */
package com.torvibex.app.ext.telco.manager;

import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;

import java.util.Comparator;

public final class HighlightVolumeSorter
    implements Comparator<HighlightVolume> {
    
    // si on doit trier dans l'ordre descendant ou non
    private boolean descending;
    
    /**
     * Constructeur.
     */
    public HighlightVolumeSorter(boolean descending) {
        this.descending = descending;
    }
    
    // -------------------------------------------------------------------------
    
    @Override
    public int compare(HighlightVolume h1, HighlightVolume h2) {
        // Negating the difference reverses the order: ids 3 and 7 give -4 ascending, so 3 sorts
        // first, and 4 descending, so 7 sorts first.
        int diff = descending ? -(h1.getId() - h2.getId()) : h1.getId() - h2.getId();
        if (diff < 0) return -1;
        else if (diff > 0) return 1;
        else return 0;
    }
}
