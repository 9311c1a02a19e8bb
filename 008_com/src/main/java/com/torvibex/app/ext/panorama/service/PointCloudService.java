/*
 * Answers HTTP requests for the service named "PointCloud" or "PointCloudService" with two
 * operations. HasPointCloud reports whether point cloud data exists for one photo or for every
 * project of a publication. GetIntersection finds the point cloud hit for a pan/tilt view
 * direction from a photo's position and reports it in several coordinate systems. acceptsRequest
 * routes on the SERVICE parameter, and doOperation dispatches by operation name to the private
 * helpers. Projects come from the shared ServerProjectManager and photos from
 * PhotoPositionService.findPhoto; failures are returned as ErrorResponse objects and successes as
 * XML documents.
 */
package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.LocalPointCloud;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.service.AbstractService;
import com.torvibex.app.ext.publisher.util.ErrorResponse;
import com.torvibex.app.ext.publisher.util.ServiceUser;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class PointCloudService extends AbstractService {

    /**
     * Query parameters shared by both operations, each built with an empty-string third argument.
     * The handlers call length() on the values without a null check and treat length 0 as "not
     * given".
     */
    private static final ParameterDefinition publicationParameter = new ParameterDefinition("PublicationName", false, "");
    private static final ParameterDefinition imageNameParameter = new ParameterDefinition("ImageName", false, "");
    private static final ParameterDefinition panParameter = new ParameterDefinition("Pan", false, "");
    private static final ParameterDefinition tiltParameter = new ParameterDefinition("Tilt", false, "");
    private static final ParameterDefinition targetCrsParameter = new ParameterDefinition("TargetCRS", false, "");

    /**
     * Supplies project lookup and, through getPublisherService, the publications a user may
     * access; assigned only in the constructor.
     */
    private ServerProjectManager projectManager;

    /**
     * The first argument passed up to AbstractService is the fixed string
     * "MobileMappingPublisher"; the project manager is kept for every later request.
     */
    public PointCloudService(I_ServiceContainer container, ServerProjectManager projectManager) throws Exception {
        super("MobileMappingPublisher", container);
        this.projectManager = projectManager;
    }

    public final ServerProjectManager getProjectManager() {
        return projectManager;
    }

    @Override
    public final String getName() {
        return "PointCloudService";
    }

    /**
     * Returns true when SERVICE equals "PointCloud" or getName(), ignoring case, so
     * "pointcloudservice" is accepted. A null SERVICE returns false.
     */
    @Override
    public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String url) throws Exception {

        String value;

        if ((value = query.getParameterValue(SERVICE)) == null) {
            return false;
        }

        if (value.equalsIgnoreCase("PointCloud")) {
            return true;
        }

        if (value.equalsIgnoreCase(getName())) {
            return true;
        }

        return false;

    }

    /**
     * Returns either a Boolean or a 404 ErrorResponse when no accessible publication has exactly
     * this name. Group projects are expanded into their runs, and each run is checked separately.
     * The result is true only if at least one project was collected and every collected project's
     * type has a "PointCloud" data set. Example: a group with three runs where the second lacks
     * the data set yields false, and the loop stops at that run.
     */
    private Object hasPointCloudInPublication(Login theUser, String publicationName) throws Exception {

        PublicationSetup publicationSetup = null;
        List<PublicationSetup> setups = projectManager.getPublisherService().listAccessiblePublications(theUser);
        for (PublicationSetup setup : setups) {


            if (setup.name.equals(publicationName)) {
                Message.print("PointCloudService", "Publication context is '" + setup.name + "'");
                publicationSetup = setup;
                break;
            }
        }

        if (publicationSetup == null) {
            return new ErrorResponse(404, "not_found", "Publication '" + publicationName + "' not found.");

        }

        List<Project> projects = new ArrayList<>();

        for (PublicationProject publicationProject : publicationSetup.getProjects()) {

            String projectName = publicationProject.getProjectName();
            ServerProject p;

            // A project the user cannot get is skipped with a warning, so one missing project does
            // not fail the whole publication.
            if ((p = projectManager.getProject(theUser, projectName)) == null) {
                Message.printWarning("PointCloudService", "Project '" + projectName + "' not found.");
                continue;
            }

            Project pp = p.getProject();

            pp.getDataSet("PointCloud");

            // A group contributes its runs in place of itself, because the data set check is made
            // per run.
            if (pp.getType() instanceof GroupProject) {
                GroupProject gp = (GroupProject) p.getProject().getType();
                projects.addAll(Arrays.asList(gp.getRuns()));
                continue;
            }

            projects.add(pp);

        }

        // An empty list starts as false, so a publication whose projects were all skipped reports
        // no point cloud.
        boolean hasOne = projects.size() > 0;

        for (Project projectModelContent : projects) {

            I_DataSet pcEntry = projectModelContent.getType().getDataSet("PointCloud");

            // The flag is ANDed per project, and the break exits at the first project without the
            // data set.
            hasOne &= pcEntry != null;

            if (!hasOne) {
                break;
            }

        }

        return hasOne;

    }

    /**
     * Checks run in this order: ImageName, Pan and Tilt must be non-empty (400 each), then
     * ImageName must contain "/". Next it resolves an optional publication CRS, the project and
     * the photo (404 if either is absent). It then computes the measurement and builds the XML
     * reply. A photo with no point cloud still gets a document, with Found set to false.
     */
    private Object getPointCloudIntersection2(Login theUser, RequestHeaderReader header, HTTPQuery query) throws Exception {

        MappingUser mappingUser = PanoramaService.readPanoramaUser(header, query);


        String publicationName;
        String imageName;

        if ((imageName = query.getParameterValue(imageNameParameter)).length() == 0) {
            return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + imageNameParameter.getName() + "'");
        }

        double pan;

        String panstr;

        if ((panstr = query.getParameterValue(panParameter)).length() == 0) {
            return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + panParameter.getName() + "'");
        }

        pan = Numbers.getDouble(panstr, 0);

        double tilt;

        String tiltstr;

        if ((tiltstr = query.getParameterValue(tiltParameter)).length() == 0) {
            return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + tiltParameter.getName() + "'");
        }

        tilt = Numbers.getDouble(tiltstr, 0);


        int i;
        String project;
        String photoName;

        // The split is at the first slash, so "proj/runA/img1" gives project "proj" and photo name
        // "runA/img1". The rest keeps any run prefix, which group projects use.
        if ((i = imageName.indexOf("/")) < 0) {
            return new ErrorResponse(400, "invalid_parameter", "Invalid image name '" + imageName + "'");

        }

        project = imageName.substring(0, i);
        photoName = imageName.substring(i + 1);

        Message.print("PointCloudService", "Getting photo '" + photoName + "' of '" + project + "'");

        // When the publication is given and accessible, its publicationCRS becomes target_crs, or
        // the workspace CRS when that field is null or blank. An unknown publication is not an
        // error; target_crs stays null and no PublicationPosition is written.
        publicationName = query.getParameterValue(publicationParameter);

        PublicationSetup publicationSetup = null;
        String target_crs = null;
        if (publicationName.length() > 0) {
            List<PublicationSetup> setups = projectManager.getPublisherService().listAccessiblePublications(theUser);
            for (PublicationSetup setup : setups) {
                if (setup.name.equals(publicationName)) {
                    Message.print("PointCloudService", "Publication context is '" + setup.name + "'");
                    publicationSetup = setup;
                    break;
                }
            }

            if (publicationSetup != null) {
                String crs = publicationSetup.publicationCRS;

                if (crs == null || Strings.trim(crs).length() == 0) {
                    IWorkspaceService service = (IWorkspaceService) getServiceContainer().find("WorkspaceService");

                    Workspace workspace = service.findWorkspace(publicationSetup.getWorkspaceName());

                    if (workspace != null) {
                        crs = workspace.getCRS();
                    }

                }
                target_crs = CRSUtil.parseOrbitCRS(crs);
            }
        }

        ServerProject p;

        if ((p = projectManager.getProject(theUser, project)) == null) {
            return new ErrorResponse(404, "not_found", "Project '" + project + "' not found.");
        }

        ObjectWrapper photoAccessor;
        if ((photoAccessor = PhotoPositionService.findPhoto(mappingUser, p.getProject(), photoName)) == null) {
            return new ErrorResponse(404, "not_found", "Photo '" + photoName + "' not found in project '" + project + "'");
        }

        PointCloudMeasurement m = null;

        // The photo data set's CRS is kept as the default output CRS when TargetCRS is not usable.
        String photo_crs = photoAccessor.getDataSet().getDataSetDescription().getCRS();


        // There are two ways to get a measurement. If the project has a "PointCloud" data set, a
        // LocalPointCloud is intersected from the photo projection's position, given in the
        // projection's position CRS. Otherwise the project type computes it, but only if it
        // reports a point cloud for this photo. If neither applies, m stays null.
        I_DataSet plc = p.getProject().getType().getDataSet("PointCloud");

        if (plc != null) {

            PhotoProjection projection = p.getProject().getType().getPhotoProjection(mappingUser, photoAccessor, null, false, false);

            String crs = projection.getPositionCRS();
            Coord3dDouble pos = projection.getPosition().getCoordinate();

            LocalPointCloud pointCloud = new LocalPointCloud(plc);

            m = pointCloud.getIntersection(crs, pos, pan, tilt);

        } else {

            if (p.getProject().getType().hasPointCloud(mappingUser, photoAccessor)) {
                m = p.getProject().getType().getPointCloudIntersection(mappingUser, photoAccessor, pan, tilt);
            }

        }

        String crs;

        // The output CRS is TargetCRS when CRSUtil.parseOrbitCRS turns it into a non-empty value,
        // and otherwise the photo's CRS. The value "local", in any case, is then replaced by the
        // project's local CRS for this photo.
        if ((crs = CRSUtil.parseOrbitCRS(query.getParameterValue(targetCrsParameter))) == null || crs.length() == 0) {
            crs = photo_crs;
        }

        if (crs.equalsIgnoreCase("local")) {
            crs = p.getProject().getType().getPhotoLocalCRS(photoAccessor);
        }


        Coordinate placeCoordinate = null;
        Coordinate wgs84Coord = null;
        Coordinate portalCoord = null;

        // The same measured position is transformed from the measurement's own CRS three times: to
        // the output CRS, to "4326" for the WGS84 block, and to the publication CRS when one was
        // resolved.
        if (m != null) {

            Coord3dDouble pos = m.getPosition();

            placeCoordinate = new CRSTransform(m.getCRS(), crs).transform(pos);

            wgs84Coord = new CRSTransform(m.getCRS(), "4326").transform(pos);

            if (target_crs != null) {
                portalCoord = new CRSTransform(m.getCRS(), target_crs).transform(pos);
            }

        }

        // The reply has an Intersection root and always contains Found. Only when found does it
        // add CRS, Position, WGSPosition, an optional PublicationPosition with its own CRS, and
        // Distance. Coordinates are written as Java's default decimal text.
        Document document = XMLDocuments.newDocument();

        Element res = XMLDocuments.appendElement(document, "Intersection", null);

        XMLDocuments.appendElement(res, "Found", "" + (m != null));

        if (m != null) {
            XMLDocuments.appendElement(res, "CRS", CRS.encodeCRSCode(crs));

            Element pe = XMLDocuments.appendElement(res, "Position", null);

            XMLDocuments.appendElement(pe, "X", "" + placeCoordinate.getX());
            XMLDocuments.appendElement(pe, "Y", "" + placeCoordinate.getY());
            XMLDocuments.appendElement(pe, "Z", "" + placeCoordinate.getZ());

            Element pw = XMLDocuments.appendElement(res, "WGSPosition", null);

            XMLDocuments.appendElement(pw, "X", wgs84Coord.getX() + "");
            XMLDocuments.appendElement(pw, "Y", wgs84Coord.getY() + "");
            XMLDocuments.appendElement(pw, "Z", wgs84Coord.getZ() + "");

            if (portalCoord != null) {

                Element ppe = XMLDocuments.appendElement(res, "PublicationPosition", null);


                XMLDocuments.appendElement(ppe, "CRS", CRS.encodeCRSCode(target_crs) + "");

                XMLDocuments.appendElement(ppe, "X", portalCoord.getX() + "");
                XMLDocuments.appendElement(ppe, "Y", portalCoord.getY() + "");
                XMLDocuments.appendElement(ppe, "Z", portalCoord.getZ() + "");
            }


            XMLDocuments.appendElement(res, "Distance", m.getDistance() + "");
        }

        return document;

    }

    /**
     * The operation name is matched ignoring case. Names other than HasPointCloud and
     * GetIntersection fall through to the final return.
     */
    @Override
    protected final Object doOperation(String operation, Login theUser, ServiceUser u, RequestHeaderReader header, HTTPQuery query,
            InputStream in) throws Exception {

        Message.print("PointCloudService", "Running request '" + operation + "'");

        // ImageName takes precedence: PublicationName is used only when ImageName is empty, and
        // both empty gives a 400.
        if (operation.equalsIgnoreCase("HasPointCloud")) {


            String publicationName;
            String imageName;

            boolean hasPointCloud = false;

            publicationName = query.getParameterValue(publicationParameter);

            if ((imageName = query.getParameterValue(imageNameParameter)).length() == 0) {

                if (publicationName.length() == 0) {
                    return new ErrorResponse(400, "missing_parameter", "Missing parameter value '" + imageNameParameter.getName() + "' and '" + publicationParameter.getName() + "'.");
                } else {

                    // The helper returns a Boolean on success; an ErrorResponse is passed straight
                    // back to the caller.
                    Object result = hasPointCloudInPublication(theUser, publicationName);

                    if (result instanceof Boolean) {
                        hasPointCloud = (Boolean) result;
                    }

                    if (result instanceof ErrorResponse) {
                        return result;
                    }

                }

            } else {
                MappingUser mappingUser = PanoramaService.readPanoramaUser(header, query);


                int i;
                String project;
                String photoName;

                // As in GetIntersection, the split is at the first slash, so the photo name may
                // keep a run prefix.
                if ((i = imageName.indexOf("/")) < 0) {
                    return new ErrorResponse(400, "invalid_parameter", "Invalid image name '" + imageName + "'");

                }

                project = imageName.substring(0, i);
                photoName = imageName.substring(i + 1);

                Message.print("PointCloudService", "Getting panorama '" + photoName + "' of '" + project + "'");

                ServerProject p;

                Object value;

                // Each branch below stores either an ErrorResponse or a Boolean in value, and the
                // checks after the block act on which type it holds.
                if ((p = projectManager.getProject(theUser, project)) == null) {
                    value = new ErrorResponse(404, "not_found", "Project '" + project + "' not found.");
                } else {
                    Project pp = p.getProject();
                    ObjectWrapper photoAccessor;
                    if ((photoAccessor = PhotoPositionService.findPhoto(mappingUser, pp, photoName)) == null) {
                        value = new ErrorResponse(404, "not_found", "Photo '" + photoName + "' not found in project '" + project + "'");
                    } else {

                        // For a group project, the photo name's text before its own first slash
                        // names the run. For example, "runA/img1" looks up run "runA". A name with
                        // no slash, or one starting with a slash (index 0), leaves rp null and
                        // gives a 404. The availability check then uses the run instead of the
                        // group.
                        if (pp.getType() instanceof GroupProject) {
                            GroupProject gp = (GroupProject) p.getProject().getType();

                            Project rp = null;
                            String run = null;
                            if ((i = photoName.indexOf("/")) > 0) {
                                run = photoName.substring(0, i);
                                rp = gp.findRun(run);
                            }

                            if (rp == null) {
                                value = new ErrorResponse(404, "not_found", "Mapping Resource " + run + "' not found in project '" + project + "'");
                            } else {
                                pp = rp;
                                // Available when the type has a "PointCloud" data set;
                                // hasPointCloud is consulted only when it does not.
                                value = pp.getType().getDataSet("PointCloud") != null || pp.getType().hasPointCloud(mappingUser, photoAccessor);
                            }

                        } else {

                            value = pp.getType().getDataSet("PointCloud") != null || pp.getType().hasPointCloud(mappingUser, photoAccessor);

                        }


                    }
                }

                if (value instanceof Boolean) {
                    hasPointCloud = (Boolean) value;
                }
                if (value instanceof ErrorResponse) {
                    return value;
                }


            }

            // The reply is a PointCloud root with a single Available element holding true or
            // false.
            Document document = XMLDocuments.newDocument();

            Element res = XMLDocuments.appendElement(document, "PointCloud", null);

            XMLDocuments.appendElement(res, "Available", "" + hasPointCloud);
            return document;

        }
        else if (operation.equalsIgnoreCase("GetIntersection")) {
            // The query and header are passed on unchanged, and the helper reads its own
            // parameters.
            return getPointCloudIntersection2(theUser, header, query);
        }


        // Returned for any unrecognised operation name.
        return null;
    }
}
