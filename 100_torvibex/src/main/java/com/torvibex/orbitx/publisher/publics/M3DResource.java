/*
 * Declares the contract for a data resource shown in the 3D workspace. A resource is opened, can
 * open, find and close a per-view companion (M3DResourceView) for each M3DView, and is finally
 * closed. The other methods expose tags, time periods, bounds, attributes, legends, state checks
 * and data sets that callers query or set on that resource.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.publisher.publics.model.StateWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendState;

import java.util.ArrayList;

/**
 * Resource interface.
 *
 */
public interface M3DResource {

    // life cycle
    public M3DResource open() throws Exception;
    /**
     * openView creates the per-view object for an M3DView, and findView looks up an existing one.
     * closeView releases it, keyed by the same M3DView.
     */
    public M3DResourceView openView(M3DView m3DView) throws Exception;
    public M3DResourceView findView(M3DView m3DView);
    public void closeView(M3DView m3DView);
    public void close();

    // resource id
    public Long getResourceId();
    /**
     * The file name and location list sit next to the numeric resource id for identification.
     * hasResourceId below compares an id against this resource.
     */
    public String getResourceFileName();
    public ArrayList<String> getResourceLocations();

    // photo resource tags
    public ArrayList<String> getPhotoResourceTags(String filter, String exclude);
    /**
     * getTags takes a type, a sort flag and a list of strings with a boolean that selects whether
     * they are treated as inclusions.
     */
    public ArrayList<String> getTags(String type, boolean sorted, String[] inclusions, boolean inclusion);
    public void setTagFilter(String tag, boolean useChildren);

    // photo resource times
    public ArrayList<TimePeriod> getTimePeriods(boolean sorted);
    /**
     * Time and tag filters carry a useChildren flag, which M3DResourceView also reports back per
     * view.
     */
    public void setTimeFilter(String type, TimePeriod timePeriod, boolean useChildren);

    // readiness
    public M3DResource waitForReady();
    /**
     * The readiness waits return the resource itself, so a call can be chained.
     */
    public M3DResource waitForViewerReady(M3DView m3DView);

    // properties
    public void setQueryPosition(CRSCoordinate queryPosition);
    public double getSuggestedGroundHeight(M3DView m3DView);
    public void showTopViewFor(M3DView m3DView);
    public String getResourceCRS();
    /**
     * Bounds are requested in the CRS given by code, while getResourceCRS reports the resource's
     * own CRS.
     */
    public CRSSpatialBounds getBoundingBox(String code);
    public boolean hasVectorData(boolean linearReferencing);
    public boolean getCanEditSpatialObjectType(int type);

    // attributes
    public ArrayList<String> findAttributeDefinitions();
    public ArrayList<DataSetObject> searchAttributes(String attribute, String[] filter, String stamp);

    // legends
    public LegendState getClientGlobalLegend();
    /**
     * Each legend setter targets one kind of content for one view, while the global legend getter
     * takes no view.
     */
    public void setClientGlobalLegend(M3DView m3DView, LegendState legendState);
    public void setClientImageLegend(M3DView m3DView, LegendState legendState);
    public void setClientPhotoLegend(M3DView m3DView, LegendState legendState);
    public void setClientMeshLegend(M3DView m3DView, LegendState legendState);
    public void setClientVectorPointLegend(M3DView m3DView, LegendState legendState);
    public void setClientVectorLineLegend(M3DView m3DView, LegendState legendState);
    public void setClientVectorAreaLegend(M3DView m3DView, LegendState legendState);
    public void setClientPointCloudLegend(M3DView m3DView, LegendState legendState);
    public void setClientCoverageLegend(M3DView m3DView, LegendState legendState);
    public void setReferenceVisibilities(boolean showImagery, boolean showLinear, boolean showVectors, boolean showMesh);

    // render
    public void renderViewers();

    // state
    public void checkState(StateWorkspace state);
    /**
     * This returns a boolean after checking a view's metadata against a resource location string.
     */
    public boolean checkViewMetadata(M3DView m3DView, ViewMetadata view, String setResourceLocation);
    public void checkPlayFunction(M3DView m3DView);

    // linear referencing
    public ArrayList<DataSet> getLinearReferencingDataSets();

    // data sets
    public DataSet findDataSetByName(String name);

    // id check
    public boolean hasResourceId(Long id);
    public boolean isEditable();
    public ClassificationClasses getPointCloudClassificationClasses();
}
