/*
 * Builds a publication description as a DOM document in four format versions, each produced by one
 * static generate method. Every method first resolves a CRS: the setup's publication CRS, else the
 * workspace CRS, else it throws. It then appends sections to one root element in a fixed order:
 * data sets, visibility lists, legends, basemaps, projects and the startup view. For each data
 * set, a custom legend from the setup takes precedence over one extracted from the supplied legend
 * and model pair. generatev5 calls generatev4 and appends settings to the root it returns, and the
 * methods share no state between calls.
 */
package com.torvibex.app.ext.publisher.service;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.PublisherService;
import com.torvibex.app.ext.publisher.model.PublicationModelLegend;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.DisplayList;
import com.torvibex.services.workspace.model.DisplayListItem;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dataobject.standard.PropertyDataObject;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Generates a publication description as an XML document readable by MoMa.
 *
 */
public class PublicationGenerator {

    /**
     * Appends the value as a text-child of the parent, but only if the value
     * exists (non-null).
     *
     *
     * @param xmlParent The node to append the child to
     * @param elementName This is the element name to append the value under
     * @param value Will only add the value if it's not null
     */
    private static void appendOptionalElement(Node xmlParent, String elementName, Object value) {

        // A null value produces no element at all, rather than an empty element or the text
        // "null", so callers can pass optional legend fields straight through without checking
        // each one.
        if (value == null) {
            return;
        }

        // toString lets any field type be written; for example, a Double of 12.0 becomes the text
        // "12.0" under the given element name.
        XMLDocuments.appendElement(xmlParent, elementName, value.toString());
    }


    /**
     * Writes the version 2 layout. The resolved source CRS fixes the startup coordinate's default
     * CRS, and a non-null outputCRS replaces it as the target CRS. Visibility lists and legends
     * are written only when a data set list is given, but Basemaps, Projects and the startup view
     * are always written.
     */
    public static Document generatev2(PublicationSetup setup, Workspace sourceWorkspace,
            String outputCRS, DisplayList publicationDataSetList, Map<String, Pair<Legend, ModelDefinition>> dataSetModels,
            List<Pair<String, DisplayList>> basemaps) throws Exception {

        // parseOrbitCRS normalises the setup's CRS string, and the result may be null or blank,
        // which the next checks treat as unset.
        final String publicationCRS = CRSUtil.parseOrbitCRS(setup.getPublicationCRS());

        Message.print("PublicationGenerator", "CRS (publication) : " + publicationCRS );

        // sourceCRS starts as the publication CRS and is replaced only by the workspace fallback
        // below.
        String sourceCRS = publicationCRS;

        // The workspace is consulted only when the publication CRS is blank and a workspace was
        // passed; a null workspace with a blank publication CRS goes straight to the exception.
        if ((sourceCRS == null || Strings.trim(sourceCRS).length() == 0) && sourceWorkspace != null ) {
            sourceCRS = CRSUtil.parseOrbitCRS(sourceWorkspace.getCRS());
            Message.print("PublicationGenerator", "CRS (workspace) : " + sourceCRS );
        }

        // After this check sourceCRS is non-blank, which the startup-coordinate default further
        // down relies on.
        if (sourceCRS == null || Strings.trim(sourceCRS).length() == 0) {
            throw new Exception("Cannot create publication : unable to determine CRS.");
        }

        Message.printDebug("PublicationGenerator", "CRS: " + sourceCRS);
        // targetCRS is the CRS the startup coordinate is written in; any non-null outputCRS
        // replaces the source CRS here.
        String targetCRS = sourceCRS;
        if (outputCRS != null) {
            targetCRS = outputCRS;
        }

        // All later elements are appended under the single root element created next on this new
        // document.
        final Document xmlDoc = XMLDocuments.newDocument();

        // A null text argument is used throughout for pure container elements that only hold
        // children.
        final Node xmlMainNode = XMLDocuments.appendElement(xmlDoc, "MoMaPublication", null);
        XMLDocuments.appendElement(xmlMainNode, "Version", "2");

        // DataSets is appended before the null check, so it always exists and is empty when no
        // data set list is given.
        final Node xmlDataSets = XMLDocuments.appendElement(xmlMainNode, "DataSets",
                null);

        // With a null list, the visibility lists and DataSetLegends sections are left out
        // entirely, not written empty.
        if (publicationDataSetList != null) {
            for (DisplayListItem dli : publicationDataSetList.getItemList()) {
                XMLDocuments.appendElement(xmlDataSets, "DataSet",
                        dli.getDataSetName());
            }

            // data sets visible on map and panorama
            final Node xmlDataSetsVisibleOnMap = XMLDocuments.appendElement(
                    xmlMainNode, "DataSetsVisibleOnMap", null);

            // The visibility lists come straight from the setup and are not checked against the
            // DataSet entries above, so they can name data sets that are not listed there.
            for (final String display : setup.dataSetsVisibleOnMap) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnMap, "DataSet",
                        display);
            }

            final Node xmlDataSetsVisibleOnPanorama = XMLDocuments.appendElement(
                    xmlMainNode, "DataSetsVisibleOnPanorama", null);

            for (final String panorama : setup.dataSetsVisibleOnPanorama) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnPanorama, "DataSet",
                        panorama);
            }

            final Node xmlDataSetsLegends = XMLDocuments.appendElement(xmlMainNode,
                    "DataSetLegends", null);

            // A second pass over the same items keeps the DataSetLegend elements in the same order
            // as the DataSet entries.
            for (DisplayListItem dli : publicationDataSetList.getItemList()) {
                // A custom legend from the setup wins. Only when none exists is the model pair
                // looked up by data set name. The pair holds the Legend as element 0 and the
                // ModelDefinition as element 1, while extract takes the model before the legend,
                // hence the swapped order in the call.
                PublicationModelLegend pmle = setup.findCustomLegend(dli.getDataSetName());
                if (pmle == null) {
                    Pair<Legend, ModelDefinition> modelPair = dataSetModels.get(dli.getDataSetName());
                    if (modelPair != null) {
                        pmle = PublicationModelLegend.extract(dli.getDataSetName(), modelPair.getElement1(), modelPair.getElement0());
                    }
                }

                // A data set with neither a custom legend nor a model pair gets no DataSetLegend
                // element, so legend entries can be fewer than DataSet entries.
                if (pmle != null) {

                    final Node legendNode = XMLDocuments.appendElement(
                            xmlDataSetsLegends, "DataSetLegend", null);


                    XMLDocuments.appendElement(legendNode, "DataSetName",
                            dli.getDataSetName());
                    // Concatenating with "" turns the numeric id and type into element text.
                    XMLDocuments.appendElement(legendNode, "ModelId",
                            pmle.modelId + "");
                    XMLDocuments.appendElement(legendNode, "SpatialObjectType",
                            pmle.spatialObjectType + "");

                    // Parameters is always added, and it stays empty when the spatial object type
                    // is not 1, 5 or 6.
                    final Node parametersNode = XMLDocuments.appendElement(
                            legendNode, "Parameters", null);

                    // Type 1 writes only the symbol fields; each null field is skipped by
                    // appendOptionalElement.
                    if (pmle.spatialObjectType == 1) {
                        appendOptionalElement(parametersNode, "SymbolSize", pmle.symbolSize);
                        appendOptionalElement(parametersNode, "SymbolLibrary", pmle.symbolLibrary);
                        appendOptionalElement(parametersNode, "SymbolName", pmle.symbolName);
                        appendOptionalElement(parametersNode, "SymbolOutline", Colors.toString(pmle.symbolOutline));
                        appendOptionalElement(parametersNode, "SymbolFill", Colors.toString(pmle.symbolFill));
                        appendOptionalElement(parametersNode, "SymbolTransparency", pmle.symbolTransparency);
                        appendOptionalElement(parametersNode, "SymbolVisibility", pmle.symbolVisibility);
                        appendOptionalElement(parametersNode, "SymbolURL", pmle.symbolURL);
                    }

                    // Type 5 writes the four line fields only.
                    if (pmle.spatialObjectType == 5) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                    }

                    // Type 6 writes the same four line fields as type 5 plus three fill fields.
                    // Because spatialObjectType has one value, at most one of these three blocks
                    // runs.
                    if (pmle.spatialObjectType == 6) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                        appendOptionalElement(parametersNode, "FillColor", Colors.toString(pmle.fillColor));
                        appendOptionalElement(parametersNode, "FillTransparency", pmle.fillTransparency);
                        appendOptionalElement(parametersNode, "FillVisibility", pmle.fillVisibility);
                    }
                }
            }

        }

        {
            // The block scope keeps these locals apart from later ones. Each pair supplies the
            // basemap name as element 0 and a display list as element 1, whose items become
            // DataSet names. The basemaps list is iterated without a null check here, so callers
            // must pass a list, which may be empty.
            final Node xmlBaseMaps = XMLDocuments.appendElement(
                    xmlMainNode, "Basemaps", null);

            for (final Pair<String, DisplayList> bm : basemaps) {
                final Node xmlBaseMap = XMLDocuments.appendElement(
                        xmlBaseMaps, "Basemap", null);

                XMLDocuments.appendElement(xmlBaseMap, "Name", bm.getElement0());
                final Node xmlDataSets2 = XMLDocuments.appendElement(
                        xmlBaseMap, "DataSets", null);
                for (final DisplayListItem dli : bm.getElement1().getItemList()) {

                    XMLDocuments.appendElement(xmlDataSets2, "DataSet",
                            dli.getDataSetName());
                }
            }
        }

        final Node xmlProjectNode = XMLDocuments.appendElement(xmlMainNode,
                "Projects", null);
        // Every project in the setup is written by name only, with no filtering by type.
        for (final PublicationProject p : setup.getProjects()) {
            XMLDocuments.appendElement(xmlProjectNode, "Project",
                    p.getProjectName());
        }

        // Transform below writes its result into the same Coordinate it reads, so it works on
        // setup.startupCoordinate.copy() rather than the setup field itself.
        String publicationStartupCoordinateCRS = setup.startupCoordinateCRS;
        Coordinate publicationStartupCoordinate = setup.startupCoordinate.copy();
        // A blank startup CRS means the startup coordinate is taken to be in the source CRS
        // already, so no transform happens unless targetCRS differs.
        if ((publicationStartupCoordinateCRS == null) || (Strings.trim(publicationStartupCoordinateCRS).length() == 0)) {
            publicationStartupCoordinateCRS = sourceCRS;
        }

        // The transform runs only when the two CRS codes differ as strings. For example, a startup
        // CRS "A" with target "B" is transformed, while "A" with "A" is written unchanged.
        if (publicationStartupCoordinateCRS != null && Strings.trim(publicationStartupCoordinateCRS).length() > 0 && targetCRS != null && !publicationStartupCoordinateCRS.equals(targetCRS)) {
            // Generation fails here rather than writing a coordinate labelled with the wrong CRS.
            if (!Transform.canTransform(publicationStartupCoordinateCRS, targetCRS)) {
                throw new Exception("Cannot transform startup coordinate from '" + publicationStartupCoordinateCRS + "' to '" + targetCRS + "'.");
            }

            // Source and destination are the same object, so the coordinate is overwritten in
            // place with its value in targetCRS.
            Transform.transform(publicationStartupCoordinateCRS, publicationStartupCoordinate, targetCRS, publicationStartupCoordinate);
            Message.print("PublicationGenerator", "Transformed publication startup from '" + publicationStartupCoordinateCRS + "' to '" + targetCRS + "'.");
        }

        final Node xmlStartupCoordinate = XMLDocuments.appendElement(xmlMainNode, "StartupCoordinate", null);
        XMLDocuments.appendElement(xmlStartupCoordinate, "x",
                publicationStartupCoordinate.getX() + "");
        XMLDocuments.appendElement(xmlStartupCoordinate, "y",
                publicationStartupCoordinate.getY() + "");
        // "EPSG:" is prefixed here, so targetCRS is expected as a bare code; for example, "4326"
        // is written as "EPSG:4326".
        XMLDocuments.appendElement(xmlMainNode, "StartupCoordinateCRS", "EPSG:" + targetCRS);

        // The remaining startup view values are copied from the setup as text, without any range
        // check.
        XMLDocuments.appendElement(xmlMainNode, "StartupMapScale",
                setup.startupMapScale + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaPan",
                setup.startupPanoramaPan + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaTilt",
                setup.startupPanoramaTilt + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaFOV",
                setup.startupPanoramaFOV + "");

        return xmlDoc;
    }

    /**
     * Writes the version 3 layout. The root also carries the encoded publication CRS, the search
     * flags, the pointcloud flag and an optional geocode plugin. A null basemaps list is
     * tolerated, and only "Panorama" projects are written, each with name, label and colour. The
     * startup coordinate is written in the source CRS and again in CRS "4326".
     */
    public static Document generatev3(PublicationSetup setup, Workspace sourceWorkspace,
            String outputCRS, DisplayList dataSetList, Map<String, Pair<Legend, ModelDefinition>> dataSetModels,
            List<Pair<String, DisplayList>> basemaps) throws Exception {

        // The CRS resolution matches generatev2, except for the wording of the exception message.
        final String publicationCRS = CRSUtil.parseOrbitCRS(setup.getPublicationCRS());

        Message.print("PublicationGenerator", "CRS (publication) : " + publicationCRS );

        String sourceCRS = publicationCRS;

        if ((sourceCRS == null || Strings.trim(sourceCRS).length() == 0) && sourceWorkspace != null ) {
            sourceCRS = CRSUtil.parseOrbitCRS(sourceWorkspace.getCRS());
            Message.print("PublicationGenerator", "CRS (workspace) : " + sourceCRS );
        }

        if (sourceCRS == null || Strings.trim(sourceCRS).length() == 0) {
            throw new Exception("Cannot create publication : unable to determine publication CRS.");
        }

        final Document xmlDoc = XMLDocuments.newDocument();

        final Node xmlMainNode = XMLDocuments.appendElement(xmlDoc, "MoMaPublication", null);
        XMLDocuments.appendElement(xmlMainNode, "Version", "3");
        // Unlike the "EPSG:"-prefixed startup CRS in version 2, the publication CRS is written
        // through CRS.encodeCRSCode.
        XMLDocuments.appendElement(xmlMainNode, "PublicationCRS", CRS.encodeCRSCode(sourceCRS));
        XMLDocuments.appendElement(xmlMainNode, "AddGeocodeSearch", setup.addGeocodeSearch + "");
        XMLDocuments.appendElement(xmlMainNode, "AddObjectSearch", setup.addObjectSearch + "");
        // The flag is read from the setup's named boolean settings, and false is used when
        // "PanoramaPointcloudAvailability" is absent.
        XMLDocuments.appendElement(xmlMainNode, "EnablePointcloud", setup.getBooleanSetting("PanoramaPointcloudAvailability", false) + "");

        // GeocodePlugin is omitted when it is null or only whitespace, instead of being written
        // empty.
        if (setup.geocodePlugin != null && Strings.trim(setup.geocodePlugin).length() > 0) {
            XMLDocuments.appendElement(xmlMainNode, "GeocodePlugin", setup.geocodePlugin);
        }

        final Node xmlDataSets = XMLDocuments.appendElement(xmlMainNode, "DataSets", null);

        // As in version 2, a null data set list leaves DataSets empty and skips the visibility and
        // legend sections.
        if (dataSetList != null) {
            for (DisplayListItem dli : dataSetList.getItemList()) {
                XMLDocuments.appendElement(xmlDataSets, "DataSet", dli.getDataSetName());
            }

            // data sets visible on map and panorama
            final Node xmlDataSetsVisibleOnMap = XMLDocuments.appendElement(xmlMainNode, "DataSetsVisibleOnMap", null);

            for (final String display : setup.dataSetsVisibleOnMap) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnMap, "DataSet", display);
            }

            final Node xmlDataSetsVisibleOnPanorama = XMLDocuments.appendElement(xmlMainNode, "DataSetsVisibleOnPanorama", null);
            for (final String panorama : setup.dataSetsVisibleOnPanorama) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnPanorama, "DataSet", panorama);
            }

            final Node xmlDataSetsLegends = XMLDocuments.appendElement(xmlMainNode, "DataSetLegends", null);

            for (DisplayListItem dli : dataSetList.getItemList()) {
                // The legend choice is the same as in version 2: the custom legend first, then
                // extraction from the model pair.
                PublicationModelLegend pmle = setup.findCustomLegend(dli.getDataSetName());
                if (pmle == null) {
                    Pair<Legend, ModelDefinition> modelPair = dataSetModels.get(dli.getDataSetName());
                    if (modelPair != null) {
                        pmle = PublicationModelLegend.extract(dli.getDataSetName(), modelPair.getElement1(), modelPair.getElement0());
                    }
                }

                if (pmle != null) {
                    final Node legendNode = XMLDocuments.appendElement(xmlDataSetsLegends, "DataSetLegend", null);
                    XMLDocuments.appendElement(legendNode, "DataSetName", dli.getDataSetName());
                    XMLDocuments.appendElement(legendNode, "ModelId", pmle.modelId + "");
                    XMLDocuments.appendElement(legendNode, "SpatialObjectType", pmle.spatialObjectType + "");

                    final Node parametersNode = XMLDocuments.appendElement(legendNode, "Parameters", null);

                    // The type-specific parameter blocks match version 2; no text parameters are
                    // written in this version.
                    if (pmle.spatialObjectType == 1) {
                        appendOptionalElement(parametersNode, "SymbolSize", pmle.symbolSize);
                        appendOptionalElement(parametersNode, "SymbolLibrary", pmle.symbolLibrary);
                        appendOptionalElement(parametersNode, "SymbolName", pmle.symbolName);
                        appendOptionalElement(parametersNode, "SymbolOutline", Colors.toString(pmle.symbolOutline));
                        appendOptionalElement(parametersNode, "SymbolFill", Colors.toString(pmle.symbolFill));
                        appendOptionalElement(parametersNode, "SymbolTransparency", pmle.symbolTransparency);
                        appendOptionalElement(parametersNode, "SymbolVisibility", pmle.symbolVisibility);
                        appendOptionalElement(parametersNode, "SymbolURL", pmle.symbolURL);
                    }

                    if (pmle.spatialObjectType == 5) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                    }

                    if (pmle.spatialObjectType == 6) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                        appendOptionalElement(parametersNode, "FillColor", Colors.toString(pmle.fillColor));
                        appendOptionalElement(parametersNode, "FillTransparency", pmle.fillTransparency);
                        appendOptionalElement(parametersNode, "FillVisibility", pmle.fillVisibility);
                    }
                }
            }
        }

        {
            final Node xmlBaseMaps = XMLDocuments.appendElement(xmlMainNode, "Basemaps", null);
            // A null basemaps list yields an empty Basemaps element instead of failing.
            if (basemaps != null) {
                for (final Pair<String, DisplayList> bm : basemaps) {
                    final Node xmlBaseMap = XMLDocuments.appendElement(xmlBaseMaps, "Basemap", null);
                    XMLDocuments.appendElement(xmlBaseMap, "Name", bm.getElement0());
                    final Node xmlDataSets2 = XMLDocuments.appendElement(xmlBaseMap, "DataSets", null);
                    for (final DisplayListItem dli : bm.getElement1().getItemList()) {
                        XMLDocuments.appendElement(xmlDataSets2,
                                "DataSet", dli.getDataSetName());
                    }
                }
            }
        }

        final Node xmlProjectNode = XMLDocuments.appendElement(xmlMainNode, "Projects", null);
        for (final PublicationProject p : setup.getProjects()) {

            // Only projects whose type equals "Panorama" exactly are written. getProjectType must
            // be non-null, because equals is called on it.
            if (!p.getProjectType().equals("Panorama")) {
                continue;
            }

            // Each project becomes a container with name, label and colour children, instead of
            // the plain name text used in version 2.
            final Node xmlProject = XMLDocuments.appendElement(xmlProjectNode, "Project", null);
            XMLDocuments.appendElement(xmlProject, "ProjectName",
                    p.getProjectName());
            XMLDocuments.appendElement(xmlProject, "Label",
                    p.getLabel());
            XMLDocuments.appendElement(xmlProject, "Color",
                    Colors.toString(p.getColor()));
        }

        String publicationStartupCoordinateCRS = setup.startupCoordinateCRS;
        Coordinate publicationStartupCoordinate = setup.startupCoordinate.copy();
        if ((publicationStartupCoordinateCRS == null) || (Strings.trim(publicationStartupCoordinateCRS).length() == 0)) {
            publicationStartupCoordinateCRS = sourceCRS;
        }

        // Here the target is sourceCRS, so StartupCoordinate is expressed in the same CRS written
        // as PublicationCRS above.
        if (publicationStartupCoordinateCRS != null && Strings.trim(publicationStartupCoordinateCRS).length() > 0 && sourceCRS != null && !publicationStartupCoordinateCRS.equals(sourceCRS)) {
            if (!Transform.canTransform(publicationStartupCoordinateCRS, sourceCRS)) {
                throw new Exception("Cannot transform startup coordinate from '" + publicationStartupCoordinateCRS + "' to '" + sourceCRS + "'.");
            }

            // The coordinate is overwritten in place, as in version 2.
            Transform.transform(publicationStartupCoordinateCRS, publicationStartupCoordinate, sourceCRS, publicationStartupCoordinate);
            Message.print("PublicationGenerator", "Transformed publication startup from '" + publicationStartupCoordinateCRS + "' to '" + sourceCRS + "'.");
        }

        final Node xmlStartupCoordinate = XMLDocuments.appendElement(xmlMainNode, "StartupCoordinate", null);
        XMLDocuments.appendElement(xmlStartupCoordinate, "x", publicationStartupCoordinate.getX() + "");
        XMLDocuments.appendElement(xmlStartupCoordinate, "y", publicationStartupCoordinate.getY() + "");

        // This second copy starts again from the untransformed setup coordinate, so the 4326 value
        // is transformed directly from the startup CRS, not from the sourceCRS result above.
        Coordinate publicationStartupCoordinate4326 = setup.startupCoordinate.copy();

        // The check compares strings against exactly "4326", so only that spelling skips the
        // transform; any other code, including a prefixed one, goes through canTransform.
        if (publicationStartupCoordinateCRS != null && Strings.trim(publicationStartupCoordinateCRS).length() > 0 && !publicationStartupCoordinateCRS.equals("4326")) {
            if (!Transform.canTransform(publicationStartupCoordinateCRS, "4326")) {
                throw new Exception("Cannot transform startup coordinate from '" + publicationStartupCoordinateCRS + "' to '4326'.");
            }

            Transform.transform(publicationStartupCoordinateCRS, publicationStartupCoordinate4326, "4326", publicationStartupCoordinate4326);
            Message.print("PublicationGenerator", "Transformed publication startup from '" + publicationStartupCoordinateCRS + "' to '4326'.");
        }

        // WGSStartupCoordinate holds the same start point in CRS "4326", next to StartupCoordinate
        // in the publication CRS.
        final Node xmlStartupCoordinate4326 = XMLDocuments.appendElement(xmlMainNode, "WGSStartupCoordinate", null);
        XMLDocuments.appendElement(xmlStartupCoordinate4326, "x", publicationStartupCoordinate4326.getX() + "");
        XMLDocuments.appendElement(xmlStartupCoordinate4326, "y", publicationStartupCoordinate4326.getY() + "");

        // The scale and panorama view values are written unchanged from the setup, as in version
        // 2.
        XMLDocuments.appendElement(xmlMainNode, "StartupMapScale", setup.startupMapScale + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaPan", setup.startupPanoramaPan + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaTilt", setup.startupPanoramaTilt + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaFOV", setup.startupPanoramaFOV + "");

        return xmlDoc;
    }

    /**
     * Writes the version 4 layout; no Version element is appended. It adds AddXYSearch, a
     * DataSetDescriptions section listing model attributes, and text parameters on every legend.
     * Projects of any type are written when the plugin for their type grants the login access,
     * with type and visibility included. The service and login are used only for that access
     * check.
     */
    public static Document generatev4(PublisherService service, Login login, PublicationSetup setup, Workspace sourceWorkspace,
            String outputCRS, DisplayList publicationDataSetList, Map<String, Pair<Legend, ModelDefinition>> dataSetModels,
            List<Pair<String, DisplayList>> basemaps)
            throws Exception {

        // The CRS resolution and its exception are the same as in generatev2.
        final String publicationCRS = CRSUtil.parseOrbitCRS(setup.getPublicationCRS());

        Message.print("PublicationGenerator", "CRS (publication) : " + publicationCRS );

        String sourceCRS = publicationCRS;

        if ((sourceCRS == null || Strings.trim(sourceCRS).length() == 0) && sourceWorkspace != null ) {
            sourceCRS = CRSUtil.parseOrbitCRS(sourceWorkspace.getCRS());
            Message.print("PublicationGenerator", "CRS (workspace) : " + sourceCRS );
        }

        if (sourceCRS == null || Strings.trim(sourceCRS).length() == 0) {
            throw new Exception("Cannot create publication : unable to determine CRS.");
        }

        final Document xmlDoc = XMLDocuments.newDocument();

        final Node xmlMainNode = XMLDocuments.appendElement(xmlDoc, "MoMaPublication", null);

        XMLDocuments.appendElement(xmlMainNode, "PublicationCRS", CRS.encodeCRSCode(sourceCRS));
        XMLDocuments.appendElement(xmlMainNode, "AddGeocodeSearch", setup.addGeocodeSearch + "");
        XMLDocuments.appendElement(xmlMainNode, "AddObjectSearch", setup.addObjectSearch + "");
        // AddXYSearch is the only root flag added beyond version 3.
        XMLDocuments.appendElement(xmlMainNode, "AddXYSearch", setup.addXYSearch + "");
        XMLDocuments.appendElement(xmlMainNode, "EnablePointcloud", setup.getBooleanSetting("PanoramaPointcloudAvailability", false) + "");

        if (setup.geocodePlugin != null && Strings.trim(setup.geocodePlugin).length() > 0) {
            XMLDocuments.appendElement(xmlMainNode, "GeocodePlugin", setup.geocodePlugin);
        }

        final Node xmlDataSets = XMLDocuments.appendElement(xmlMainNode, "DataSets", null);

        if (publicationDataSetList != null) {
            for (DisplayListItem dli : publicationDataSetList.getItemList()) {
                XMLDocuments.appendElement(xmlDataSets, "DataSet", dli.getDataSetName());
            }

            // data sets visible on map and panorama
            final Node xmlDataSetsVisibleOnMap = XMLDocuments.appendElement(xmlMainNode, "DataSetsVisibleOnMap", null);

            for (final String display : setup.dataSetsVisibleOnMap) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnMap, "DataSet", display);
            }

            final Node xmlDataSetsVisibleOnPanorama = XMLDocuments.appendElement(xmlMainNode, "DataSetsVisibleOnPanorama", null);

            for (final String panorama : setup.dataSetsVisibleOnPanorama) {
                XMLDocuments.appendElement(xmlDataSetsVisibleOnPanorama, "DataSet", panorama);
            }

            final Node xmlDataSetsLegends = XMLDocuments.appendElement(xmlMainNode, "DataSetLegends", null);

            // DataSetDescriptions is created next to DataSetLegends, so both sections exist
            // whenever a data set list is given, even if empty.
            final Node xmlDataSetsDescriptions = XMLDocuments.appendElement(xmlMainNode, "DataSetDescriptions", null);

            for (DisplayListItem dli : publicationDataSetList.getItemList()) {
                PublicationModelLegend pmle = setup.findCustomLegend(dli.getDataSetName());
                // The model pair is fetched even when a custom legend exists, because the
                // description needs the model. Every listed data set name must therefore have an
                // entry in dataSetModels here, since element 0 is read from the pair directly.
                Pair<Legend, ModelDefinition> modelPair = dataSetModels.get(dli.getDataSetName());
                Legend legend = modelPair.getElement0();

                // description
                ModelDefinition modelDef = modelPair.getElement1();
                // A description is written only when the model has at least one attribute set, and
                // only the first set (index 0) is listed.
                if (modelDef != null && modelDef.getAttributeSetCount() > 0) {
                    final Node descriptionNode = XMLDocuments.appendElement(xmlDataSetsDescriptions, "DataSetDescription", null);
                    XMLDocuments.appendElement(descriptionNode, "DataSetName", dli.getDataSetName());
                    XMLDocuments.appendElement(descriptionNode, "ModelId", modelPair.getElement1().getId() + "");
                    XMLDocuments.appendElement(descriptionNode, "ModelName", modelPair.getElement1().getName() + "");

                    Node attributesNode = XMLDocuments.appendElement(descriptionNode, "Attributes", null);

                    for (AttributeDefinition ad : modelPair.getElement1().getAttributeSet(0).list()) {
                        // Each Attribute element carries the attribute name as its own text and
                        // also repeats it in an AttributeName child.
                        Node attributeNode = XMLDocuments.appendElement(attributesNode, "Attribute", ad.getName());
                        XMLDocuments.appendElement(attributeNode, "AttributeName", ad.getName());
                        // The type is turned into text by concatenation, while the content type is
                        // passed as it is.
                        XMLDocuments.appendElement(attributeNode, "AttributeType", ad.getType() + "");
                        XMLDocuments.appendElement(attributeNode, "ContentType", ad.getContentType());
                    }

                }

                // legend
                if (pmle == null && modelDef != null && legend != null) {
                    // Extraction needs both the model and the legend; if either is null and there
                    // is no custom legend, the data set gets no DataSetLegend.
                    pmle = PublicationModelLegend.extract(dli.getDataSetName(), modelDef, legend);
                }

                if (pmle != null) {
                    final Node legendNode = XMLDocuments.appendElement(xmlDataSetsLegends, "DataSetLegend", null);
                    XMLDocuments.appendElement(legendNode, "DataSetName", dli.getDataSetName());
                    XMLDocuments.appendElement(legendNode, "ModelId", pmle.modelId + "");
                    XMLDocuments.appendElement(legendNode, "SpatialObjectType", pmle.spatialObjectType + "");

                    final Node parametersNode = XMLDocuments.appendElement(legendNode, "Parameters", null);

                    // The type-specific blocks match earlier versions and are written before the
                    // shared text fields below.
                    if (pmle.spatialObjectType == 1) {
                        appendOptionalElement(parametersNode, "SymbolSize", pmle.symbolSize);
                        appendOptionalElement(parametersNode, "SymbolLibrary", pmle.symbolLibrary);
                        appendOptionalElement(parametersNode, "SymbolName", pmle.symbolName);
                        appendOptionalElement(parametersNode, "SymbolOutline", Colors.toString(pmle.symbolOutline));
                        appendOptionalElement(parametersNode, "SymbolFill", Colors.toString(pmle.symbolFill));
                        appendOptionalElement(parametersNode, "SymbolTransparency", pmle.symbolTransparency);
                        appendOptionalElement(parametersNode, "SymbolVisibility", pmle.symbolVisibility);
                        appendOptionalElement(parametersNode, "SymbolURL", pmle.symbolURL);
                    }

                    if (pmle.spatialObjectType == 5) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                    }

                    if (pmle.spatialObjectType == 6) {
                        appendOptionalElement(parametersNode, "LineColor", Colors.toString(pmle.lineColor));
                        appendOptionalElement(parametersNode, "LineTransparency", pmle.lineTransparency);
                        appendOptionalElement(parametersNode, "LineVisibility", pmle.lineVisibility);
                        appendOptionalElement(parametersNode, "LineWidth", pmle.lineWidth);
                        appendOptionalElement(parametersNode, "FillColor", Colors.toString(pmle.fillColor));
                        appendOptionalElement(parametersNode, "FillTransparency", pmle.fillTransparency);
                        appendOptionalElement(parametersNode, "FillVisibility", pmle.fillVisibility);
                    }

                    // The text fields are written for every spatial object type, including types
                    // with no block above; null fields are skipped.
                    appendOptionalElement(parametersNode, "TextVisibility", pmle.textVisibility);
                    appendOptionalElement(parametersNode, "TextTransparency", pmle.textTransparency);
                    appendOptionalElement(parametersNode, "TextText", pmle.textText);
                    appendOptionalElement(parametersNode, "TextBoxFillColor", Colors.toString(pmle.textBoxFillColor));
                    appendOptionalElement(parametersNode, "TextBoxLineColor", Colors.toString(pmle.textBoxLineColor));
                    appendOptionalElement(parametersNode, "TextBoxRounded", pmle.textBoxRounded);
                    appendOptionalElement(parametersNode, "TextColor", Colors.toString(pmle.textColor));
                    appendOptionalElement(parametersNode, "TextFontSize", pmle.textFontSize);
                    appendOptionalElement(parametersNode, "TextHotspot", pmle.textHotspot);
                    appendOptionalElement(parametersNode, "TextHotspotMargin", pmle.textHotspotMargin);
                    appendOptionalElement(parametersNode, "TextStyle", pmle.textStyle);

                }
            }

        }

        {
            // Basemaps handling, including tolerance of a null list, is the same as in version 3.
            final Node xmlBaseMaps = XMLDocuments.appendElement(xmlMainNode, "Basemaps", null);
            if (basemaps != null) {
                for (final Pair<String, DisplayList> bm : basemaps) {
                    final Node xmlBaseMap = XMLDocuments.appendElement(xmlBaseMaps, "Basemap", null);
                    XMLDocuments.appendElement(xmlBaseMap, "Name", bm.getElement0());
                    final Node xmlDataSets2 = XMLDocuments.appendElement(xmlBaseMap, "DataSets", null);
                    for (final DisplayListItem dli : bm.getElement1().getItemList()) {
                        XMLDocuments.appendElement(xmlDataSets2,
                                "DataSet", dli.getDataSetName());
                    }
                }
            }
        }

        final Node xmlProjectNode = XMLDocuments.appendElement(xmlMainNode, "Projects", null);
        for (final PublicationProject p : setup.getProjects()) {
            // call plugin for user access
            PublisherPlugin plugIn = service.findPlugin(p.getProjectType());
            // A project is written only if its plugin grants this login access, so the same setup
            // can yield different project lists for different users.
            if (plugIn.hasUserAccess(p, login)) {
                final Node xmlProject = XMLDocuments.appendElement(xmlProjectNode, "Project", null);
                XMLDocuments.appendElement(xmlProject, "ProjectType", p.getProjectType());
                XMLDocuments.appendElement(xmlProject, "ProjectName", p.getProjectName());
                XMLDocuments.appendElement(xmlProject, "Label", p.getLabel());
                XMLDocuments.appendElement(xmlProject, "Color", Colors.toString(p.getColor()));
                // Visibility is written as text through concatenation, the one project field
                // version 3 did not carry besides the type.
                XMLDocuments.appendElement(xmlProject, "Visibility", p.getVisibility() + "");
            }
        }

        // The startup coordinate handling below matches version 3: it is written once in the
        // publication CRS and once in CRS "4326".
        String publicationStartupCoordinateCRS = setup.startupCoordinateCRS;
        Coordinate publicationStartupCoordinate = setup.startupCoordinate.copy();
        if ((publicationStartupCoordinateCRS == null) || (Strings.trim(publicationStartupCoordinateCRS).length() == 0)) {
            publicationStartupCoordinateCRS = sourceCRS;
        }

        if (publicationStartupCoordinateCRS != null && Strings.trim(publicationStartupCoordinateCRS).length() > 0 && sourceCRS != null && !publicationStartupCoordinateCRS.equals(sourceCRS)) {
            if (!Transform.canTransform(publicationStartupCoordinateCRS, sourceCRS)) {
                throw new Exception("Cannot transform startup coordinate from '" + publicationStartupCoordinateCRS + "' to '" + sourceCRS + "'.");
            }

            Transform.transform(publicationStartupCoordinateCRS, publicationStartupCoordinate, sourceCRS, publicationStartupCoordinate);
            Message.print("PublicationGenerator", "Transformed publication startup from '" + publicationStartupCoordinateCRS + "' to '" + sourceCRS + "'.");
        }

        final Node xmlStartupCoordinate = XMLDocuments.appendElement(xmlMainNode, "StartupCoordinate", null);
        XMLDocuments.appendElement(xmlStartupCoordinate, "x", publicationStartupCoordinate.getX() + "");
        XMLDocuments.appendElement(xmlStartupCoordinate, "y", publicationStartupCoordinate.getY() + "");

        Coordinate publicationStartupCoordinate4326 = setup.startupCoordinate.copy();

        // As in version 3, the 4326 copy is transformed straight from the startup CRS, and only an
        // exact "4326" skips the transform.
        if (publicationStartupCoordinateCRS != null && Strings.trim(publicationStartupCoordinateCRS).length() > 0 && !publicationStartupCoordinateCRS.equals("4326")) {
            if (!Transform.canTransform(publicationStartupCoordinateCRS, "4326")) {
                throw new Exception("Cannot transform startup coordinate from '" + publicationStartupCoordinateCRS + "' to '4326'.");
            }

            Transform.transform(publicationStartupCoordinateCRS, publicationStartupCoordinate4326, "4326", publicationStartupCoordinate4326);
            Message.print("PublicationGenerator", "Transformed publication startup from '" + publicationStartupCoordinateCRS + "' to '4326'.");
        }

        final Node xmlStartupCoordinate4326 = XMLDocuments.appendElement(xmlMainNode, "WGSStartupCoordinate", null);
        XMLDocuments.appendElement(xmlStartupCoordinate4326, "x", publicationStartupCoordinate4326.getX() + "");
        XMLDocuments.appendElement(xmlStartupCoordinate4326, "y", publicationStartupCoordinate4326.getY() + "");

        // The startup view values are copied from the setup as text, as in earlier versions.
        XMLDocuments.appendElement(xmlMainNode, "StartupMapScale", setup.startupMapScale + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaPan", setup.startupPanoramaPan + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaTilt", setup.startupPanoramaTilt + "");
        XMLDocuments.appendElement(xmlMainNode, "StartupPanoramaFOV", setup.startupPanoramaFOV + "");

        return xmlDoc;
    }


    /**
     * Writes the version 5 layout by building a full version 4 document and appending Settings and
     * an optional ProblemReportServer to its root, so every precondition and exception of
     * generatev4 applies here too.
     */
    public static Document generatev5(PublisherService service, Login login, PublicationSetup setup, Workspace sourceWorkspace,
            String outputCRS, DisplayList publicationDataSetList, Map<String, Pair<Legend, ModelDefinition>> dataSetModels,
            List<Pair<String, DisplayList>> basemaps)
            throws Exception {

        // Build up from v4 as the basis
        Document xmlDoc = generatev4(service, login, setup, sourceWorkspace, outputCRS, publicationDataSetList, dataSetModels, basemaps);
        // The root is taken as the document's first child, which holds because generatev4 appends
        // the root as the first node of a new document.
        Node xmlMainNode = xmlDoc.getFirstChild();

        // add additional options
        Node xmlSettingsNode = XMLDocuments.appendElement(xmlMainNode, "Settings", null);
        // Each setup setting becomes a Setting element with its value as text and its name as the
        // "name" attribute, in the setup's order; duplicate names are written as separate
        // elements.
        for (PropertyDataObject pdo : setup.settings) {
            Element setting = XMLDocuments.appendElement(xmlSettingsNode, "Setting", pdo.getValue());
            setting.setAttribute("name", pdo.getName());
        }

        // add problem server node
        if (service.getProblemReportServer() != null) {
            // The server element is appended after Settings, and only when the service returns a
            // non-null server value.
            XMLDocuments.appendElement(xmlDoc.getFirstChild(), "ProblemReportServer", service.getProblemReportServer());
        }

        // The same document generatev4 returned is returned here, extended in place rather than
        // copied.
        return xmlDoc;
    }


}
