package com.torvibex.orbit.core.dataset;

import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;

import java.util.TreeMap;

/**
 * A group of datasets at one location (a folder, a server), opened and closed by name, that
 * runs operations and draws layers of its datasets.
 */
public interface DataSetGroup {
    /** @return the location of the group */
    DataSetLocation getLocation();

    /** @return the open datasets */
    DataSet[] listDataSets() throws Exception;

    /** @return the open dataset with a name, or null */
    DataSet findDataSet(String name) throws Exception;

    /** @return the open dataset with a name; throws when it is not open */
    DataSet getDataSet(String name) throws Exception;

    /** @return the dataset with a name, opened when needed */
    DataSet openDataSet(String name) throws Exception;

    /** @return the dataset with a name, opened with the given permissions when needed */
    DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) throws Exception;

    /** Closes the dataset with a name. */
    void closeDataSet(String name) throws Exception;

    /** Closes the group and its datasets. */
    void closeGroup() throws Exception;

    /** @return the result of an operation on datasets of the group */
    DataSetOperationResult runOperation(DataSetOperation operation) throws Exception;

    /** Draws layers of datasets of the group in a view, in a coordinate reference system. */
    void render(String crs, ViewDefinition view, LayerList layers, ViewGraphics graphics) throws Exception;

    /** Draws layers of datasets of the group into a display buffer. */
    void renderDisplayBuffer(String crs, RenderManager renderManager, ViewDefinition view, LayerList layers,
            DisplayBuffer displayBuffer, TreeMap<String, Object> shared) throws Exception;

    /** @return the descriptions of all datasets available in the group */
    DataSetDescription[] listAllDescriptions() throws Exception;

    /** @return the permissions of all datasets available in the group, in the order of their descriptions */
    DataSetPermissions[] listAllPermissions() throws Exception;
}
