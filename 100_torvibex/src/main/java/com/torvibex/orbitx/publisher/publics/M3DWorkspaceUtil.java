package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.uif.viewer.MapViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that collect tag identifiers across a workspace.
 */
public class M3DWorkspaceUtil {
  public static final String MODULE="M3DWorkspaceUtil";

  /**
   * Gets the tag identifiers of the resources of the workspace, without duplicates.
   * When a view distance is given, only resources whose bounds lie within that distance (in 2D, in
   * the view CRS) of the position of a view count; a resource without bounds is then left out.
   *
   * @param workspace the workspace.
   * @param tagFilter the filtered tag.
   * @param cascadeGroup passed on to the tag lookup of each resource.
   * @param excludedTags the tag identifiers of tags that are not allowed.
   * @param viewDistance the view distance limit, or null.
   * @return arraylist containing the tag identifiers.
   */
  public static ArrayList<String> getTagsWithinViewDistance(M3DWorkspace workspace,String tagFilter,boolean cascadeGroup,String[] excludedTags,Double viewDistance) {
    // find view positions
    List<CRSCoordinate> viewPositions=new ArrayList<CRSCoordinate>();
    if(viewDistance!=null){
      for(M3DView view:workspace.getViews()){
        if(view.hasViewPosition()){
          MapViewer mapViewer=view.getMapViewer();
          viewPositions.add(new CRSCoordinate(mapViewer.getViewCRS(),mapViewer.getViewPosition().getCoordinate()));
        }
      }
    }

    // Duplicates are dropped with a linear contains check. The list keeps first-appearance order
    // across resources, and the cost grows with the square of the tag count.
    ArrayList<String> tagIdentifiers=new ArrayList<String>();
    for(M3DResource resource:workspace.getResources()){
      if(viewDistance!=null){
        // Some resources give their bounds in their own CRS, so they are transformed to the view's.
        boolean withinViewDistance=false;
        for(CRSCoordinate viewPosition:viewPositions){
          CRSSpatialBounds bounds=resource.getBoundingBox(viewPosition.getCRS());
          withinViewDistance=withinViewDistance||((bounds!=null)&&(bounds.transformTo(viewPosition.getCRS()).getBounds()
              .getDistance2D(viewPosition.getCoordinate())<=viewDistance.doubleValue()));
        }
        if(!withinViewDistance){
          continue;
        }
      }
      for(String tagIdentifier:resource.getTags(tagFilter,cascadeGroup,excludedTags,false)){
        if(!tagIdentifiers.contains(tagIdentifier)){
          tagIdentifiers.add(tagIdentifier);
        }
      }
    }

    return tagIdentifiers;
  }

  /**
   * Gets the tag identifiers of the active resources of the views that have a view position,
   * without duplicates.
   *
   * @param workspace the workspace.
   * @param tagFilter the filtered tag.
   * @param cascadeGroup passed on to the tag lookup of each resource.
   * @param excludedTags the tag identifiers of tags that are not allowed.
   * @return arraylist containing the tag identifiers.
   */
  public static ArrayList<String> getTagsOfViews(M3DWorkspace workspace,String tagFilter,boolean cascadeGroup,String[] excludedTags) {
    // find view positions
    List<CRSCoordinate> viewPositions=new ArrayList<CRSCoordinate>();
    // An empty workspace gives an empty list, never null.
    ArrayList<String> tagIdentifiers=new ArrayList<String>();

    // Only views with both a view position and an active resource contribute; a position without a
    // resource adds no tags.
    for(M3DView view:workspace.getViews()){
      if(view.hasViewPosition()){
        M3DResource resource=view.getActiveResource();
        if(resource!=null){
          MapViewer mapViewer=view.getMapViewer();
          viewPositions.add(new CRSCoordinate(mapViewer.getViewCRS(),mapViewer.getViewPosition().getCoordinate()));

          for(String tagIdentifier:resource.getTags(tagFilter,cascadeGroup,excludedTags,false)){
            // Tags shared by several views appear once, in the order of the first view that has
            // them.
            if(!tagIdentifiers.contains(tagIdentifier)){
              tagIdentifiers.add(tagIdentifier);
            }
          }
        }
      }
    }

    return tagIdentifiers;
  }
}
