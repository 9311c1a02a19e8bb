package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Point cloud of a structure attached to a pole, built from horizontal slices.
 */
public  class PoleAttachment {

    /**
     * Kept as passed in, not copied, so merge() also grows the caller's list.
     */
    private List<Coord3dDouble> coordinates;

    public PoleAttachment(List<Coord3dDouble> coordinates) {
        this.coordinates = coordinates;
    }

    protected SpatialBounds getBounds() {
        return Utils.getBounds(coordinates);
    }

    protected List<Coord3dDouble> getCoordinates() {
        return coordinates;
    }

    protected List<List<Coord3dDouble>> getSlices(double sliceHeight, PoleDetector poleDetector) {
        return sliceByHeight(coordinates, sliceHeight, poleDetector);
    }

    /**
     * Merge with the point cloud from the specified attachment
     * @param attachment
     */
    protected void merge(PoleAttachment attachment) {
        // The other attachment keeps its own list; duplicate points are not filtered out.
        coordinates.addAll(attachment.getCoordinates());
    }

    /**
     * Split a collection a points into a list of attachment
     * @param points
     * @param pointHeightSeparationThreshold height of the horizontal slices; an empty slice separates two
     * Pole Attachments.
     * @param poleDetector
     * @return Split Point Cloud
     */
    protected static List<PoleAttachment> createPoleAttachmentsSAVE(List<Coord3dDouble> points, double pointHeightSeparationThreshold, PoleDetector poleDetector) {
        List<List<Coord3dDouble>> pointsTierOrdered = sliceByHeight(points, pointHeightSeparationThreshold, poleDetector);
        List<PoleAttachment> treated = new ArrayList<>();
        List<Coord3dDouble> treatedCoordinates = new ArrayList<>();
        for (int i = 0; i < pointsTierOrdered.size(); i++) {
            if (poleDetector.monitorStopOrCancel()) {
                break;
            }
            if (pointsTierOrdered.get(i).isEmpty()) {
                if (!treatedCoordinates.isEmpty()) {
                    // The attachment is over, so save it
                    treated.add(new PoleAttachment(treatedCoordinates));
                    // A fresh list is needed because the saved attachment keeps a reference to the
                    // old one.
                    treatedCoordinates = new ArrayList<>();
                }
            } else {
                treatedCoordinates.addAll(pointsTierOrdered.get(i));
            }
        }
        // The topmost group has no empty slice above it, so it is saved here.
        if (!treatedCoordinates.isEmpty()) {
            treated.add(new PoleAttachment(treatedCoordinates));
        }
        return treated;
    }
    /**
     * Split a collection a points into a list of attachment
     * @param points
     * @param pointHeightSeparationThreshold height of the horizontal slices; an empty slice separates two
     * Pole Attachments.
     * @param poleDetector
     * @return Split Point Cloud
     */
    protected static List<PoleAttachment> createPoleAttachments(List<Coord3dDouble> points, double pointHeightSeparationThreshold, PoleDetector poleDetector) {
        // Slices run bottom-up from the lowest Z, so attachments come out ordered by height.
        List<List<Coord3dDouble>> pointsTierOrdered = sliceByHeight(points, pointHeightSeparationThreshold, poleDetector);
        List<PoleAttachment> treated = new ArrayList<>();
        List<Coord3dDouble> treatedCoordinates = new ArrayList<>();
        for (int i = 0; i < pointsTierOrdered.size(); i++) {
            if (poleDetector.monitorStopOrCancel()) {
                break;
            }
            // Several empty slices in a row close at most one attachment, and empty slices below
            // the first points close none.
            if (pointsTierOrdered.get(i).isEmpty()) {
                if (!treatedCoordinates.isEmpty()) {
                    // The attachment is over, so save it
                    treated.add(new PoleAttachment(treatedCoordinates));
                    treatedCoordinates = new ArrayList<>();
                }
            } else {
                treatedCoordinates.addAll(pointsTierOrdered.get(i));
            }
        }
        if (!treatedCoordinates.isEmpty()) {
            treated.add(new PoleAttachment(treatedCoordinates));
        }
        // Now check if top structures should be merged with bottom
        // structures
        if (treated.size() <= 1) {
            return treated;
        }
        List<PoleAttachment> toRemove = new ArrayList<>();
        for (int i = 0; i < treated.size() - 1; i++) {
            if (poleDetector.monitorStopOrCancel()) {
                break;
            }
            SpatialBounds bbox = treated.get(i).getBounds();
            SpatialBounds bbox2 = treated.get(i + 1).getBounds();
            // Two structures 
            if ((bbox2.getMinZ() - bbox.getMaxZ()) < pointHeightSeparationThreshold * 3) {
                // Merge to this existing attachment
                treated.get(i + 1).merge(treated.get(i));
                toRemove.add(treated.get(i));
            }
        }
        // Removal waits until after the loop so that indices into treated stay stable while it
        // runs.
        treated.removeAll(toRemove);
        return treated;
    }

    private static List<List<Coord3dDouble>> sliceByHeight(List<Coord3dDouble> points, double heightIncrement, PoleDetector poleDetector) {
        List<List<Coord3dDouble>> queue = new ArrayList<>();
        // Points are removed from a copy as they are sliced, so the caller's list is untouched and
        // a point taken by a lower slice is not taken again.
        List<Coord3dDouble> points2 = new ArrayList<>(points);
        SpatialBounds bbox = Utils.getBounds(points2);
        if (bbox.isInvalid()) {
            return queue;
        }
        // E.g. min Z 0, max Z 1, increment 0.3 gives slices from 0, 0.3, 0.6 and 0.9, the last
        // reaching 1.2. If every point has the same Z, no slice is made. The increment must be
        // positive for the loop to end.
        for (double i = bbox.getMinZ(); i < bbox.getMaxZ(); i += heightIncrement) {
            if (poleDetector.monitorStopOrCancel()) {
                break;
            }
            List<Coord3dDouble> pts = Utils.getHorizontalSlice(points2, i, i + heightIncrement, poleDetector);
            points2.removeAll(pts);
            queue.add(pts);
        }
        return queue;
    }
    
    /**
     * Detect the poleAttachment that possibly is part of the PoleAttachment crown
     * @param attachmentList
     * @param pole
     * @return 
     */
    protected static PoleAttachment selectPoleAttachmentToBeTreeCrown(List<PoleAttachment> attachmentList,
           Pole pole, PoleDetector poleDetector) {
        // An empty list goes on to the loop and gives null, as does a cancel before the first
        // item.
        if (attachmentList.size() == 1) {
            return attachmentList.get(0);
        } else {
            SpatialBounds poleBBox = pole.getBounds();
            PoleAttachment bestNear = null;
            double lastMinDistance = 0;
            for (PoleAttachment poleAttachment : attachmentList) {
                                if (poleDetector.monitorStopOrCancel()) {
                    // End process 
                    break;
                }
                SpatialBounds bbox = poleAttachment.getBounds();
                double distance = Math.abs(bbox.getMaxZ() - poleBBox.getMaxZ());
                // Keep the one whose top is closest to the pole top
                if (bestNear == null || distance < lastMinDistance) {
                    lastMinDistance = distance;
                    bestNear = poleAttachment;
                }
            }
            return bestNear;
        }
    }
}
