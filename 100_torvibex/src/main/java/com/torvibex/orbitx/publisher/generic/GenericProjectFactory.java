package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.Session;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbitx.publisher.dataset.DataSetFactory;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.publisher.dataset.ImageLayer;
import com.torvibex.orbitx.publisher.dataset.MeshLayer;
import com.torvibex.tool.Strings;

import java.util.Properties;

/**
 * Information on generic project resources.
 */
public class GenericProjectFactory {

    /**
     * Test the resource file name to know if it's a generic project or not.
     *
     * @param fileName The resource fol name.
     * @return True if the file can be load as a generic project.
     */
    public static boolean isGenericResource(String fileName) {
        // Tests run in order and stop at the first match. Names ending in .odb or .ogp are
        // accepted by extension alone, even when no layer test matches them.
        if (MeshLayer.isMeshLayer(fileName)) {
            return true;
        }
        if (ImageLayer.isImageResource(fileName)) {
            return true;
        }
        if (PointCloudLayer.isPointCloudResource(fileName)) {
            return true;
        }
        if (DataSetFactory.isDataSetResource(fileName)) {
            return true;
        }
        if (VectorDataSet.isVectorResource(fileName)) {
            return true;
        }
        // String.endsWith is case-sensitive, so an upper-case extension does not pass these two
        // tests.
        if (fileName.endsWith(".odb")) {
            return true;
        }
        if (fileName.endsWith(".ogp")) {
            return true;
        }
        return false;
    }

    /**
     * Open a generic project.
     *
     * @param resource   The project resource
     * @param location   The project file name.
     * @param options    The project open options.
     * @param session    A session on the Mapping3D server. You can set it to
     *                   {@code null} if you don't wan't to use a server.
     * @param linkFilter The link filter passed on to project groups.
     * @return The project.
     * @throws Exception An exception is the project cannot be opened.
     */
    public static GenericProject openResource(Resource resource, String location,
                                              Properties options, Session session, Long linkFilter) throws Exception {
        // Only .ogp locations become groups; everything else, .odb included, opens as a single
        // file project. The options argument is not read, and linkFilter reaches groups only.
        if (Strings.endsWith(location, ".ogp")) {
            return new GenericProjectGroup(resource, location, session, linkFilter);
        }
        return new GenericProjectFile(resource, location, session);
    }
}
