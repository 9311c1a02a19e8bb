package com.torvibex.app.ext.panorama.client;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.util.NavigationPlanarOption;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Panorama photo data
 */
public final class PanoramaPhotoData {

    /**
     * MoMaDataType
     */
    private MoMaDataType dataType;
    /**
     * Project
     */
    private Project project;
    /**
     * Photo type, ex. Panorama
     */
    private String photoType;
    /**
     * Panorama photo
     */
    private ObjectWrapper photo;
    /**
     * Photo id
     */
    private String photoId;
    /**
     * Photo name
     */
    private String photoName;
    /**
     * Photo image file name
     */
    private String photoImageFileName;
    /**
     * Nearby photos
     */
    private ObjectWrapper[] nearbyPhotos;
    /**
     * Nearby photo projections. The index corresponds to 'nearbyPhotos'
     */
    private PhotoProjection[] nearbyPhotoProjections;
    /**
     * Panorama image
     */
    private PhotoImage panoImage;
    /**
     * Nearby planar photos. Planar pictures with the same 'ObjectWrapper[] nearbyPhotos'
     */
    private ObjectWrapper[] nearbyPlanarPhotos;
    /**
     * Panoramic photo with the same GROUP_ID as the current frame
     */
    private ObjectWrapper panoramaPhotoWithSameGroupId;
    /**
     * Active nearby planar photo id
     */
    private String activeNearbyPlanarPhotoId;
    /**
     * Active nearby planar photo
     */
    private ObjectWrapper activeNearbyPlanarPhoto;
    /**
     * Active nearby planar photo image
     */
    private PhotoImage activeNearbyPlanarPhotoImage;
    /**
     * Start view position
     */
    private CRSCoordinate startViewPosition;
    /**
     * Start view direction
     */
    private OPoint3D startViewAngles;
    /**
     * Virtual panorama
     */
    private PhotoImage virtualPanorama;
    /**
     * Nearby virtual planar photos. Planar pictures with the same 'ObjectWrapper[] nearbyPhotos'
     */
    private ObjectWrapper[] nearbyVirtualPlanarPhotos;
    /**
     * Focus position of the panorama image display
     */
    private CRSCoordinate focusPosition;
    /**
     * Hard Focus position of the panorama image
     */
    private CRSCoordinate hardFocusPosition;
    /**
     * View pixel size
     */
    private Double viewRasterPixelSize;
    /**
     * Movement options based on the plane definition of the panorama
     */
    private HashMap<String, NavigationPlanarOption> navigationPlanarOptions;

    /**
     * Constructor
     *
     * @param dataType               MoMaDataType
     * @param project                Project
     * @param photoType              Photo type, ex. Panorama
     * @param photo                  Photo
     * @param photoId                Photo id
     * @param photoName              Photo name
     * @param photoImageFileName     Photo image file name
     * @param nearbyPhotos           Nearby photos
     * @param panoImage              Panorama image
     * @param startViewPosition      Start view position
     * @param startViewAngles        Start view direction
     * @param focusPosition          Focus position of the panorama image
     * @param hardFocusPosition      Hard Focus position of the panorama image
     * @param viewRasterPixelSize    View pixel size
     */
    public PanoramaPhotoData(MoMaDataType dataType, Project project, String photoType, ObjectWrapper photo,
                             String photoId, String photoName, String photoImageFileName,
                             ObjectWrapper[] nearbyPhotos,
                             PhotoImage panoImage, CRSCoordinate startViewPosition, OPoint3D startViewAngles,
                             CRSCoordinate focusPosition, CRSCoordinate hardFocusPosition, Double viewRasterPixelSize) {
        super();
        this.dataType = dataType;
        this.project = project;
        this.photoType = photoType;
        this.photo = photo;
        this.photoId = photoId;
        this.photoName = photoName;
        this.photoImageFileName = photoImageFileName;
        this.nearbyPhotos = nearbyPhotos;
        // Projections are filled only by createNavigationPlanarOptions. They stay null until that
        // method gets past its empty-list and missing-image checks.
        this.nearbyPhotoProjections = null;
        this.panoImage = panoImage;
        this.startViewPosition = startViewPosition;
        this.startViewAngles = startViewAngles;
        this.focusPosition = focusPosition;
        this.hardFocusPosition = hardFocusPosition;
        this.viewRasterPixelSize = viewRasterPixelSize;
    }

    /**
     * Get MoMaDataType
     *
     * @return MoMaDataType
     */
    public final MoMaDataType getDataType() {
        return dataType;
    }

    /**
     * Get Project
     *
     * @return Project
     */
    public final Project getProject() {
        return project;
    }

    /**
     * Get Photo type
     *
     * @return 'Panorama', ...
     */
    public final String getPhotoType() {
        return photoType;
    }

    /**
     * Get Panorama photo
     *
     * @return Photo
     */
    public final ObjectWrapper getPhoto() {
        return photo;
    }

    /**
     * Get photo id
     *
     * @return Photo id
     */
    public final String getPhotoId() {
        return photoId;
    }

    /**
     * Get photo name
     *
     * @return Photo name
     */
    public final String getPhotoName() {
        return photoName;
    }

    /**
     * Get photo image file name
     *
     * @return Photo image file name
     */
    public final String getPhotoImageFileName() {
        return photoImageFileName;
    }

    /**
     * Get nearby photos
     *
     * @return Nearby photos. If no nearby photos then the result is an empty array
     */
    public final ObjectWrapper[] getNearbyPhotos() {
        // A null array is reported as a new empty array. Otherwise the stored array itself is
        // returned, so index correspondence with the projections is kept.
        if (nearbyPhotos == null) {
            return new ObjectWrapper[0];
        }
        return nearbyPhotos;
    }

    /**
     * Set nearby photos
     *
     * @param nearbyPhotos Nearby photos
     */
    public final void setNearbyPhotos(ObjectWrapper[] nearbyPhotos) {
        this.nearbyPhotos = nearbyPhotos;
        // Projections are matched to nearbyPhotos by index, so replacing the photos must drop the
        // old projections.
        this.nearbyPhotoProjections = null;
    }

    /**
     * Get nearby photo projections
     *
     * @return Nearby photo projections  (the index corresponds to 'nearbyPhotos')
     */
    public final PhotoProjection[] getNearbyPhotoProjections() {
        // This may be null, either before createNavigationPlanarOptions has run or when it
        // returned early. When not null, it has the same length as nearbyPhotos.
        return nearbyPhotoProjections;
    }

    /**
     * Get panorama image
     *
     * @return Panorama image
     */
    public final PhotoImage getPanoImage() {
        return panoImage;
    }

    /**
     * Get nearby planar photos.
     *
     * @return Planar pictures with the same 'ObjectWrapper[] nearbyPhotos'
     */
    public final ObjectWrapper[] getNearbyPlanarPhotos() {
        return nearbyPlanarPhotos;
    }

    /**
     * Set nearby planar photos.
     *
     * @param nearbyPlanarPhotos nearby planar photos
     */
    public final void setNearbyPlanarPhotos(ObjectWrapper[] nearbyPlanarPhotos) {
        this.nearbyPlanarPhotos = nearbyPlanarPhotos;
    }

    /**
     * Get panoramic photo with the same GROUP_ID as the current frame
     *
     * @return panoramic photo with the same GROUP_ID as the current frame
     */
    public final ObjectWrapper getPanoramaPhotoWithSameGroupId() {
        return panoramaPhotoWithSameGroupId;
    }

    /**
     * Set panoramic photo with the same GROUP_ID as the current frame
     *
     * @param panoramaPhotoWithSameGroupId panoramic photo with the same GROUP_ID as the current frame
     */
    public final void setPanoramaPhotoWithSameGroupId(ObjectWrapper panoramaPhotoWithSameGroupId) {
        this.panoramaPhotoWithSameGroupId = panoramaPhotoWithSameGroupId;
    }

    /**
     * Get active nearby planar photo id
     *
     * @return active nearby planar photo id
     */
    public final String getActiveNearbyPlanarPhotoId() {
        return activeNearbyPlanarPhotoId;
    }

    /**
     * Get active nearby planar photo
     *
     * @return active nearby planar photo
     */
    public final ObjectWrapper getActiveNearbyPlanarPhoto() {
        return activeNearbyPlanarPhoto;
    }

    /**
     * Get active nearby planar photo image
     *
     * @return active nearby planar photo image
     */
    public final PhotoImage getActiveNearbyPlanarPhotoImage() {
        return activeNearbyPlanarPhotoImage;
    }

    /**
     * Set active nearby planar photo data
     *
     * @param activeNearbyPlanarPhotoId active nearby planar photo id
     * @param activeNearbyPlanarPhoto active nearby planar photo
     * @param activeNearbyPlanarPhotoImage active nearby planar photo image
     */
    public final void setActiveNearbyPlanarPhoto(String activeNearbyPlanarPhotoId,
                                                 ObjectWrapper activeNearbyPlanarPhoto,
                                                 PhotoImage activeNearbyPlanarPhotoImage) {
        this.activeNearbyPlanarPhotoId = activeNearbyPlanarPhotoId;
        this.activeNearbyPlanarPhoto = activeNearbyPlanarPhoto;
        this.activeNearbyPlanarPhotoImage = activeNearbyPlanarPhotoImage;
    }

    /**
     * Get start view position
     *
     * @return start view position
     */
    public final CRSCoordinate getStartViewPosition() {
        return startViewPosition;
    }

    /**
     * Get start view direction
     *
     * @return start view direction
     */
    public final OPoint3D getStartViewAngles() {
        return startViewAngles;
    }

    /**
     * Get Focus position of the panorama image display
     *
     * @return Focus position
     */
    public final CRSCoordinate getFocusPosition() {
        return focusPosition;
    }

    /**
     * Get Hard Focus position of the panorama image
     *
     * @return Hard Focus position
     */
    public final CRSCoordinate getHardFocusPosition() {
        return hardFocusPosition;
    }

    /**
     * Get view pixel size
     *
     * @return view pixel size
     */
    public final Double getViewRasterPixelSize() {
        return viewRasterPixelSize;
    }

    /**
     * Get virtual panorama
     *
     * @return virtual panorama
     */
    public final PhotoImage getVirtualPanorama() {
        return virtualPanorama;
    }

    /**
     * Set virtual panorama
     *
     * @param virtualPanorama virtual panorama
     */
    public final void setVirtualPanorama(PhotoImage virtualPanorama) {
        this.virtualPanorama = virtualPanorama;
    }

    /**
     * Get nearby virtual planar photos.
     *
     * @return Planar virtual pictures with the same 'ObjectWrapper[] nearbyPhotos'
     */
    public final ObjectWrapper[] getNearbyVirtualPlanarPhotos() {
        // A null array, before the search or after it returned early, is reported as a new empty
        // array.
        if (nearbyVirtualPlanarPhotos == null) {
            return new ObjectWrapper[0];
        }
        return nearbyVirtualPlanarPhotos;
    }

    /**
     * Search for nearby virtual planar frames based on value set in attribute GROUP_ID
     */
    public final void setNearbyVirtualPlanarPhotos() throws Exception {
        // The field is reset first, so every early return leaves it null and the getter then
        // returns an empty array, never a stale result.
        this.nearbyVirtualPlanarPhotos = null;
        if (photo == null) {
            return;
        }
        if (nearbyPhotos == null) {
            return;
        }
        Object o = photo.getObject().getAttribute(photo.getModelDefinition(), "Attributes",
                PhotoAttributes.PHOTO_GROUP_ID.getName());
        // The group id is compared as text. An empty text, here or for a nearby photo, means no
        // group and yields no match.
        String photoGroupId = (o == null) ? "" : "" + o;
        if (photoGroupId.length() == 0) {
            return;
        }
        ArrayList<ObjectWrapper> virtualPlanarPhotoList = new ArrayList<>();
        for (ObjectWrapper planarPhoto : nearbyPhotos) {
            SpatialInformationObject soPlanar = planarPhoto.getObject();
            String planarPhotoId = project.getPhotoId(planarPhoto);
            // The current photo is skipped by id, so it is never listed as its own virtual planar
            // neighbour.
            if (photoId.equals(planarPhotoId)) {
                continue;
            }
            o = soPlanar.getAttribute(planarPhoto.getModelDefinition(), "Attributes",
                    PhotoAttributes.PHOTO_GROUP_ID.getName());
            String photoGroupIdPlanar = (o == null) ? "" : "" + o;
            if (photoGroupIdPlanar.length() == 0) {
                continue;
            }
            // Only nearby photos whose group id text equals the current photo's are kept. Their
            // order follows nearbyPhotos.
            if (photoGroupIdPlanar.equals(photoGroupId)) {
                virtualPlanarPhotoList.add(planarPhoto);
            }
        }
        this.nearbyVirtualPlanarPhotos = virtualPlanarPhotoList.toArray(new ObjectWrapper[0]);
    }

    /**
     * Close
     */
    public final void close() {
        // Only the panorama image is released here. The field is set to null, so a second call
        // does nothing.
        if (panoImage != null) {
            panoImage.close();
            panoImage = null;
        }
    }

    /**
     * Get navigation option
     *
     * @param option option, for example 'Up', 'Down', 'Left', 'Right'
     *
     * @return navigation option
     */
    public final NavigationPlanarOption getNavigationPlanarOption(String option) {
        // Null is returned both before the options are built and when no nearby photo fell in the
        // requested sector. Keys are exactly "Up", "Down", "Left" and "Right".
        if (navigationPlanarOptions == null) {
            return null;
        }
        return navigationPlanarOptions.get(option);
    }

    /**
     * Create 3D coordinate
     *
     * @param pixelProjection photo projection
     * @param x pixel x coordinate
     * @param y pixel y coordinate
     * @param z CRS z coordinate
     *
     * @return 3D coordinate
     */
    private static OPoint3D pixelPointAtZ(PhotoProjection pixelProjection, int x, int y, double z) {
        // The ray runs from the projection centre through pixel (x, y) and is cut at height z.
        // Adding the position turns the world direction into a second point on the ray.
        OPoint3D ptProjection = OPoint3D.create();
        pixelProjection.getDirectionWorld(0, x, y, ptProjection);
        ptProjection._add(pixelProjection.getPosition());
        OLine3D lineProjectionPeak = new OLine3D(pixelProjection.getPosition(), ptProjection, false);
        // The result is the distance along the line at which it reaches height z. getPoint turns
        // that distance back into a point.
        double distance = lineProjectionPeak.getPointAtZ(z);
        OPoint3D pointAtZ = lineProjectionPeak.getPoint(distance);
        return pointAtZ;
    }

    /**
     * Create movement options based on the plane definition of the panorama
     */
    public final void createNavigationPlanarOptions(OPoint3D focusPoint) throws Exception {
        // Navigation options are built only once per instance. The first focusPoint decides the
        // sector corners, and later calls return at once, even with another focus point or after
        // setNearbyPhotos has replaced the nearby photos.
        if (navigationPlanarOptions != null) {
            return;
        }
        nearbyPhotoProjections = null;
        // The map is created before any early return, so an empty nearby list, a missing panorama
        // image or an exception thrown in the loop below all leave an empty map that later calls
        // never rebuild.
        navigationPlanarOptions = new HashMap<>();
        if ((nearbyPhotos == null) || (nearbyPhotos.length == 0)) {
            return;
        }
        // This count is printed before the panorama image is checked, so it also appears when no
        // options can be built.
        Message.print("PanoramaPhotoData", "Nearby photos to calculating navigation planar options = "+
                nearbyPhotos.length);
        // After close() has released the image, this branch is taken, and the empty map created
        // above stays in place.
        if (panoImage == null) {
            Message.printError("PanoramaPhotoData", "No panorama pixel buffer!");
            return;
        }
        PhotoProjection panoramaProjection = panoImage.getProjection();
        // Panorama projection center
        OPoint3D prj = panoramaProjection.getPosition();
        // Direction vector of panorama projection
        OPoint3D projectionVectorFront = panoramaProjection.getForwardVector();
        // Right vector of panorama projection
        OPoint3D projectionVectorRight = panoramaProjection.getRightVector();
        // Up vector of panorama projection
        OPoint3D projectionVectorTop = panoramaProjection.getUpVector();
        // Panorama projection plane
        OPlane3D planeProjection = new OPlane3D(prj, prj.add(projectionVectorRight), prj.add(projectionVectorTop));
        ObjectWrapper nearbyPhotoTop = null;
        // A null Double means no photo has been found in that sector yet. The first candidate
        // always replaces it.
        Double nearbyTop = null;
        OPoint3D nearbyPositionTop = null;
        ObjectWrapper nearbyPhotoBottom = null;
        Double nearbyBottom = null;
        OPoint3D nearbyPositionBottom = null;
        ObjectWrapper nearbyPhotoLeft = null;
        Double nearbyLeft = null;
        OPoint3D nearbyPositionLeft = null;
        ObjectWrapper nearbyPhotoRight = null;
        Double nearbyRight = null;
        OPoint3D nearbyPositionRight = null;
        int h = panoImage.getHeight();
        int w = panoImage.getWidth();
        // All four corners are placed at the height of the focus point, so the sector boundaries
        // depend on the focus point passed in.
        double sourcez = focusPoint.getZ();

        // Corner of the panorama image in the crs system
        OPoint3D ptCornerLU = pixelPointAtZ(panoramaProjection, 0, 0, sourcez);

        // Corner of the panorama image in the crs system
        OPoint3D ptCornerRU = pixelPointAtZ(panoramaProjection, w, 0, sourcez);

        // Corner of the panorama image in the crs system
        OPoint3D ptCornerRB = pixelPointAtZ(panoramaProjection, w, h, sourcez);

        // Corner of the panorama image in the crs system
        OPoint3D ptCornerLB = pixelPointAtZ(panoramaProjection, 0, h, sourcez);

        // Exports corner points to the panorama plane
        OPoint3D projectionLU = OPoint3D.create();
        planeProjection.getProjectionTo(ptCornerLU, projectionLU);
        OPoint3D projectionRU = OPoint3D.create();
        planeProjection.getProjectionTo(ptCornerRU, projectionRU);
        OPoint3D projectionRB = OPoint3D.create();
        planeProjection.getProjectionTo(ptCornerRB, projectionRB);
        OPoint3D projectionLB = OPoint3D.create();
        planeProjection.getProjectionTo(ptCornerLB, projectionLB);
        // Exported corner points on the plane of the panoramic image
        OPoint2D projCornerLU = projectionLU.to2D();
        OPoint2D projCornerRU = projectionRU.to2D();
        OPoint2D projCornerRB = projectionRB.to2D();
        OPoint2D projCornerLB = projectionLB.to2D();
        // Diagonal lines of the panoramic image on the plane
        OLine2D lineDiagonalRU = OLine2D.fromPoints(projCornerLB, projCornerRU);
        // The diagonal runs from the left upper corner to the right bottom corner.
        OLine2D lineDiagonalLU = OLine2D.fromPoints(projCornerLU, projCornerRB);
        // Maximum difference orientation
        double maxDiffOrientation = dataType.getMaximumDifferenceOrientation();
        Message.print("PanoramaPhotoData", "Maximum Difference Orientation = "+ maxDiffOrientation);
        // Nearby pictures
        nearbyPhotoProjections = new PhotoProjection[nearbyPhotos.length];
        for (int i = 0; i < nearbyPhotos.length; i++) {
            ObjectWrapper nearbyPhoto = nearbyPhotos[i];
            PhotoProjection nearbyPhotoProjection = project.getType().getPhotoProjection(null, nearbyPhoto,
                    null, false, true);
            // The projection is stored before the orientation filter, so every index of
            // nearbyPhotoProjections is filled, including photos that are skipped for their
            // direction.
            nearbyPhotoProjections[i] = nearbyPhotoProjection;
            // The angle between the two forward vectors is converted from radians to degrees, so
            // it can be compared with the maximum orientation difference. For example, π/4 gives
            // 45.0, which is rejected when the maximum is 30.
            double oAngle = OPoint3D.getAngle(projectionVectorFront, nearbyPhotoProjection.getForwardVector()) *
                    (180.0 / Math.PI);
            if (Math.abs(oAngle) > maxDiffOrientation) {
                continue;
            }
            // Exports the nearby pictures position to the panorama plane
            OPoint3D projectionNearbyPosition = OPoint3D.create();
            planeProjection.getProjectionTo(nearbyPhotoProjection.getPosition(), projectionNearbyPosition);
            OPoint2D projNearbyPosition = projectionNearbyPosition.to2D();
            // The two diagonals split the image plane into four triangular sectors. A position
            // left of both diagonals is "top", right of both is "bottom", and the mixed cases are
            // "right" and "left". At most one flag can hold, and a position on a diagonal may fall
            // in no sector.
            boolean top = (lineDiagonalRU.isLeft(projNearbyPosition) && (lineDiagonalLU.isLeft(projNearbyPosition)));
            boolean bottom = (lineDiagonalRU.isRight(projNearbyPosition) && (lineDiagonalLU.isRight(projNearbyPosition)));
            boolean right = (lineDiagonalRU.isRight(projNearbyPosition) && (lineDiagonalLU.isLeft(
                    projNearbyPosition)));
            boolean left = (lineDiagonalRU.isLeft(projNearbyPosition) && (lineDiagonalLU.isRight(projNearbyPosition)));
            if (top) {
                double dy = projNearbyPosition.getY();
                // Per sector, the photo kept is the one closest to the centre along that axis: the
                // smallest Y for top, the largest Y for bottom, the smallest X for right and the
                // largest X for left. The comparisons are strict, so on a tie the earlier photo in
                // nearbyPhotos wins.
                if ((nearbyTop == null) || (nearbyTop > dy)) {
                    nearbyTop = dy;
                    nearbyPhotoTop = nearbyPhoto;
                    nearbyPositionTop = nearbyPhotoProjection.getPosition();
                }
            }
            if (bottom) {
                double dy = projNearbyPosition.getY();
                if ((nearbyBottom == null) || (nearbyBottom < dy)) {
                    nearbyBottom = dy;
                    nearbyPhotoBottom = nearbyPhoto;
                    nearbyPositionBottom = nearbyPhotoProjection.getPosition();
                }
            }
            if (right) {
                double dx = projNearbyPosition.getX();
                if ((nearbyRight == null) || (nearbyRight > dx)) {
                    nearbyRight = dx;
                    nearbyPhotoRight = nearbyPhoto;
                    nearbyPositionRight = nearbyPhotoProjection.getPosition();
                }
            }
            if (left) {
                double dx = projNearbyPosition.getX();
                if ((nearbyLeft == null) || (nearbyLeft < dx)) {
                    nearbyLeft = dx;
                    nearbyPhotoLeft = nearbyPhoto;
                    nearbyPositionLeft = nearbyPhotoProjection.getPosition();
                }
            }
        }
        if (nearbyPhotoTop != null) {
            String id = project.getPhotoId(nearbyPhotoTop);
            NavigationPlanarOption navigationPlanarOption = new NavigationPlanarOption(id, nearbyPhotoTop,
                    nearbyPositionTop.copy(true));
            // The keys written here must match the option strings passed to
            // getNavigationPlanarOption.
            navigationPlanarOptions.put("Up", navigationPlanarOption);
        }
        if (nearbyPhotoBottom != null) {
            String id = project.getPhotoId(nearbyPhotoBottom);
            NavigationPlanarOption navigationPlanarOption = new NavigationPlanarOption(id, nearbyPhotoBottom,
                    nearbyPositionBottom.copy(true));
            navigationPlanarOptions.put("Down", navigationPlanarOption);
        }
        if (nearbyPhotoLeft != null) {
            String id = project.getPhotoId(nearbyPhotoLeft);
            NavigationPlanarOption navigationPlanarOption = new NavigationPlanarOption(id, nearbyPhotoLeft,
                    nearbyPositionLeft.copy(true));
            navigationPlanarOptions.put("Left", navigationPlanarOption);
        }
        if (nearbyPhotoRight != null) {
            String id = project.getPhotoId(nearbyPhotoRight);
            NavigationPlanarOption navigationPlanarOption = new NavigationPlanarOption(id, nearbyPhotoRight,
                    nearbyPositionRight.copy(true));
            navigationPlanarOptions.put("Right", navigationPlanarOption);
        }
    }

    /**
     * Create PanoramaPhotoData
     *
     * @param dataType               MoMaDataType
     * @param project                Project
     * @param selectedPhoto          selected photo
     * @param startViewPosition      Start view position
     * @param startViewAngles        Start view direction
     * @param focusPosition          Focus position of the panorama image
     * @param hardFocusPosition      Hard Focus position of the panorama image
     * @param viewRasterPixelSize    View pixel size
     * @param panoImage              Panorama image
     *
     * @return new instance of PanoramaPhotoData
     */
    public static PanoramaPhotoData create(MoMaDataType dataType, Project project, ObjectWrapper selectedPhoto,
                                           PhotoImage panoImage, CRSCoordinate startViewPosition,
                                           OPoint3D startViewAngles, CRSCoordinate focusPosition,
                                           CRSCoordinate hardFocusPosition, Double viewRasterPixelSize)
            throws Exception {
        String selectedPhotoId = null;
        if (selectedPhoto != null) {
            selectedPhotoId = project.getPhotoId(selectedPhoto);
        }
        String selectedPhotoName = null;
        if (selectedPhoto != null) {
            selectedPhotoName = project.getPhotoName(selectedPhoto);
        }
        String photoType = null;
        if (selectedPhoto != null) {
            photoType = Project.getPhotoType(project, selectedPhoto);
        }
        String photoImageFileName = null;
        // The file names are looked up even when no photo is selected, with a null photo type.
        // Only the first name is kept.
        String[] photoImageFileList = project.getType().getPhotoImageFileNames(selectedPhoto, photoType);
        if ((photoImageFileList != null) && (photoImageFileList.length > 0)) {
            photoImageFileName = photoImageFileList[0];
        }
        // Without a selected photo, the id, name and type stay null, and the nearby list is an
        // empty array instead of null.
        ObjectWrapper[] nearbyPhotos = new ObjectWrapper[0];
        if (selectedPhoto != null) {
            nearbyPhotos = project.getNearbyPhotos(photoType, selectedPhoto,
                    dataType.getMaximumSearchDistancePhotoPositions());
        }
        PanoramaPhotoData panoramaPhotoData = new PanoramaPhotoData(dataType, project, photoType, selectedPhoto,
                selectedPhotoId, selectedPhotoName, photoImageFileName, nearbyPhotos, panoImage,
                startViewPosition, startViewAngles, focusPosition, hardFocusPosition, viewRasterPixelSize);
        return panoramaPhotoData;
    }

    /**
     * Create PanoramaPhotoData
     *
     * @param dataType               MoMaDataType
     * @param project                Project
     * @param panoramaPhoto          Panorama photo
     * @param panoImage              Panorama image
     * @param startViewAngles        Start view direction
     *
     * @return new instance of PanoramaPhotoData
     */
    public static PanoramaPhotoData createPanoramaData(MoMaDataType dataType, Project project,
                                           ObjectWrapper panoramaPhoto, PhotoImage panoImage,
                                           OPoint3D startViewAngles) throws Exception {
        String selectedPhotoId = project.getPhotoId(panoramaPhoto);
        String photoName = project.getPhotoName(panoramaPhoto);
        // The type is fixed to "Panorama" here. File name, start position, focus positions and
        // pixel size are left null.
        String photoType = "Panorama";
        ObjectWrapper[] nearbyPhotos = project.getNearbyPhotos(photoType, panoramaPhoto,
                dataType.getMaximumSearchDistancePhotoPositions());
        PanoramaPhotoData panoramaPhotoData = new PanoramaPhotoData(dataType, project, photoType, panoramaPhoto,
                selectedPhotoId, photoName, null, nearbyPhotos, panoImage,
                null, startViewAngles, null, null, null);
        return panoramaPhotoData;
    }
}
