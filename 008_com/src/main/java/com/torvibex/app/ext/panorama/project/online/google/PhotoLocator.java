package com.torvibex.app.ext.panorama.project.online.google;

import com.torvibex.tool.cache.Cache;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Finds the panoramas around a panorama of a street panorama service by following its links.
 */
public final class PhotoLocator {

    private PhotoLocator() {
    }

    /**
     * The panoramas linked to a panorama, and the ones linked to them up to a number of steps,
     * without the panorama itself and without repeats, nearest (fewest steps) first.
     *
     * @param cache     The cache of panorama details by id (reads missing ones from the service).
     * @param panorama  The panorama.
     * @param direction The number of link steps to follow.
     * @return The panoramas found.
     * @throws Exception If the details of a panorama cannot be read.
     */
    public static PanoramaDetails[] a(Cache<String, PanoramaDetails> cache, PanoramaDetails panorama, int direction) throws Exception {
        ArrayList<PanoramaDetails> found = new ArrayList<PanoramaDetails>();
        ArrayList<String> seen = new ArrayList<String>();
        seen.add(panorama.a());
        ArrayList<PanoramaDetails> front = new ArrayList<PanoramaDetails>();
        front.add(panorama);
        for (int step = 0; step < direction && !front.isEmpty(); step++) {
            ArrayList<PanoramaDetails> next = new ArrayList<PanoramaDetails>();
            for (PanoramaDetails details : front) {
                for (int i = 0; i < details.getLinkCount(); i++) {
                    String id = details.getLinkId(i);
                    if (seen.contains(id)) {
                        continue;
                    }
                    seen.add(id);
                    PanoramaDetails linked = cache.get(id);
                    if (linked == null) {
                        Message.printWarning("PhotoLocator", "Linked panorama '" + id + "' not found");
                        continue;
                    }
                    found.add(linked);
                    next.add(linked);
                }
            }
            front = next;
        }
        return found.toArray(new PanoramaDetails[0]);
    }
}
