package com.torvibex.app.ext.telco.manager;

import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;

import java.util.ArrayList;

/**
 * Callback towards the display panel: either a refresh request, or the highlight volumes to show.
 */
public interface TelcoPanelListener {
    
    /**
     * Indique à la tool bar de reactualiser son contenu.
     */
    void refresh();
    
    /**
     * Envoi les caractéristiques au panel.
     * @param list les données à envoyer au panneau d'affichage
     */
    void saveHighlightVolumes(ArrayList<HighlightVolume> list);
}
