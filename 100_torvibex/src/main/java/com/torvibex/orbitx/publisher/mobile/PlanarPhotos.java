/*
 * Holds static helpers that relate planar (frame) photos to map locations and to each other.
 * checkVisibilityPlanarPhotos moves each photo's projection into a metric plane centred on the
 * query location, then tests it by camera pan angle or by pixel position in the frame, and stores
 * a sort distance on each photo it tests. The roll and image-type helpers turn camera tilt and
 * project settings into a display roll. The find methods look up neighbouring planar photos, or
 * the matching spherical photo, through a shared group id, a search box around the photo's
 * original position, and a sorted index that wraps at both ends.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;

public final class PlanarPhotos
{
	private PlanarPhotos()
	{
	}

	/**
	 * Casts the world ray through pixel (pixelx, pixly) from the camera position: the direction
	 * plus the position gives a second point on the ray, and that line is cut at height z to get
	 * the ground point.
	 */
	public static OPoint3D getGroundPosition(PhotoProjection photoProjection, int pixelx, int pixly, double z)
	{
		OPoint3D plus = OPoint3D.create();
		photoProjection.getDirectionWorld(0, pixelx, pixly, plus);

		plus._add(photoProjection.getPosition());

		OLine3D line = new OLine3D(photoProjection.getPosition(), plus, false);
		double t = line.getPointAtZ(z);

		return line.getPoint(t);
	}

	/**
	 * Checks whether coord projects inside the frame and outside a border margin; factor is the
	 * margin as a fraction of the image size. For example, with width 1000 and factor 0.1, px1 is
	 * 100, so only columns 100 to 899 count. On success the pixel's distance from the image centre
	 * becomes the photo's sort distance.
	 */
	private static boolean isLocationVisibleInFrame(PhotoObject photoObject, PhotoProjection photoProjection, CRSCoordinate coord, double factor)
	{
		try
		{
			// The location must be in the projection's position CRS before it can be mapped to a
			// pixel.
			coord = coord.transformTo(photoProjection.getPositionCRS());
			OPoint3D loc = OPoint3D.fromCoordinate(coord.getCoordinate(), true);
			BufferPixelPosition pixel = BufferPixelPosition.create();

			boolean inFrame = photoProjection.getPixelPositionWorld(loc, pixel, false);
			if (!inFrame)
				return false;

			PhotoCamera camera = photoProjection.getCamera();

			int pw = camera.getWidth();
			int ph = camera.getHeight();

			int px1 = (int) (factor * pw);
			int py1 = (int) (factor * ph);

			int px = pixel.ix;
			int py = pixel.iy;

			Double sortDistance = null;

			// pixels within the border margin do not count as visible
			if (px < px1)
			{
			}
			else if (py < py1)
			{
			}
			else if (px >= pw - px1)
			{
			}
			else if (py >= ph - py1)
			{
			}
			else
			{
				// The distance is measured with the fractional pixel position (fx, fy) rather than
				// the integer one.
				double cx = pw / 2;
				double cy = ph / 2;


				OPoint2D p0 = new OPoint2D(cx, cy, true);
				OPoint2D p1 = new OPoint2D(pixel.fx, pixel.fy, true);

				double dx = p0.getX() - p1.getX();
				double dy = p0.getY() - p1.getY();

				sortDistance = Math.sqrt(dx * dx + dy * dy);
			}

			if (sortDistance == null)
				return false;

			photoObject.setSortDistance(sortDistance);

			return true;
		}
		catch (Exception ex)
		{
			// Any failure during transform or projection is logged and treated as not visible.
			Message.printError("PlanarPhotos", ex, "Error while checking if location is visible");
			return false;
		}
	}

	/**
	 * Compares the camera pan with the bearing from camera to location, both in degrees. Example:
	 * pan 170 and bearing -170 give 340, which wraps to -20 and then 20; with a 60° FOV, 20·2/60 ≈
	 * 0.67 < 0.85, so the location is visible. The absolute angle difference is stored as the sort
	 * distance before the threshold is applied.
	 */
	private static boolean isLocationVisibleByAngle(PhotoObject photoObject, PhotoProjection photoProjection, CRSCoordinate coord)
	{
		try
		{
			coord = coord.transformTo(photoProjection.getPositionCRS());

			double cameraAngle = photoProjection.getPan();
			// line angle converted from radians to degrees
			double locAngle = 90 - 57.29577951308232 * OLine2D.fromPoints(photoProjection.getPosition().to2D(), OPoint2D.fromCoordinate(coord.getCoordinate(), false)).getAngle();
			cameraAngle -= locAngle;
			// Wraps the difference into [-180, 180] so that angles on either side of north compare
			// correctly.
			while (cameraAngle < -180)
				cameraAngle += 360;
			while (cameraAngle > 180)
				cameraAngle -= 360;

			cameraAngle = Math.abs(cameraAngle);
			photoObject.setSortDistance(cameraAngle);

			double photoFOV = photoProjection.getCamera().getFOV();

			// Expresses the offset as a fraction of the half field of view; locations within 85%
			// of it pass.
			double angle1 = cameraAngle * (double) 2 / photoFOV;
			double factor = 0.85;
			if (angle1 < factor)
				return true;
		}
		catch (Exception ex)
		{
			Message.printError("PlanarPhotos", ex, "Error while checking if location is visible");
			return false;
		}

		return false;
	}

	/**
	 * Returns the subset of photoObjects that see location, keeping their input order; photos with
	 * no projection are skipped. The angle test is used when bySpCamAngle is set or when the
	 * location has no z component, because the frame test needs a 3D point. autoTrigger is passed
	 * on as the border margin fraction.
	 */
	public static ArrayList<PhotoObject> checkVisibilityPlanarPhotos(MobileProject mp, CRSCoordinate location, ArrayList<PhotoObject> photoObjects, double autoTrigger, boolean bySpCamAngle) throws Exception
	{
		ArrayList<PhotoObject> photoObjects2 = new ArrayList<>();

		boolean noZ = true;
		if (location.getCoordinate().getComponent("z") != null)
			noZ = false;

		for (int i = 0; i < photoObjects.size(); i++)
		{
			PhotoObject o = photoObjects.get(i);

			PhotoProjection photoProjection = mp.getPhotoProjection(o, true);
			if (photoProjection == null)
				continue;

			// A metric local plane is built around the query location so that the distance and
			// angle tests work in metres.
			String plane = LocalGeoGraphicPlane.createMetricCRS(location.getCRS(), location.getCoordinate());
			photoProjection = photoProjection.transformToCRS(plane);

			boolean visible = false;

			if (bySpCamAngle || noZ)
			{
				visible = isLocationVisibleByAngle(o, photoProjection, location);
			}
			else
			{
				visible = isLocationVisibleInFrame(o, photoProjection, location, autoTrigger);
			}

			if (visible)
				photoObjects2.add(o);
		}

		return photoObjects2;
	}

	/**
	 * Without UAS mapping the roll is always 0. Otherwise the setting "auto" uses the pan for
	 * Nadir images and 0 for everything else. Any other value is read as a boolean: true forces
	 * north-up with the camera pan, and false gives 0. The map viewer's roll is read first but is
	 * replaced on every path.
	 */
	public static double getPlanarRoll(MobileProject mobileProject, MapViewer mapViewer, PhotoObject planarPhoto, PhotoProjection pp)
	{
		double roll = mapViewer.getViewRoll();

		double planarRoll = 0;

		if (!mobileProject.isUASMapping())
		{
			roll = 0;
		}
		else
		{
			String sRotateImageToForceNorthUp = mobileProject.getSettingRotateImageToForceNorthUp();
			if (sRotateImageToForceNorthUp.equals("auto"))
			{
				String imageType = planarPhoto.getImageType();
				if (PlanarPhotos.isNadirImage(imageType))
				{
					Message.print("PlanarPhotos", "Change view roll because image type is 'Nadir'");
					roll = PlanarPhotos.getRollByImageType(imageType, pp);
				}
				else
				{
					roll = 0;
				}
			}
			else
			{
				boolean rotateImageToForceNorthUp = Numbers.getBoolean(sRotateImageToForceNorthUp, false);
				if (rotateImageToForceNorthUp)
					roll = pp.getPan();
				else
					roll = 0;
			}
		}

		planarRoll = roll;
		Message.print("PlanarPhotos", "Planar Roll is : " + planarRoll);

		return planarRoll;
	}

	/**
	 * Maps a tilt in degrees to an image type; a negative tilt is first shifted by 360, so -90
	 * becomes 270, which is "Nadir". The ranges come in pairs of 50° or 30° bands; a tilt of 90
	 * gives "Zenit", 45 gives "Oblique Up", and any value no band matches stays "Horizon".
	 */
	public static String getImageTypeByTilt(double tilt)
	{
		if (tilt < 0)
		{
			tilt += 360;
		}

		String imageType = "Horizon";

		if (tilt >= 325 && tilt < 25)
		{
			imageType = "Horizon";
		}
		else if (tilt >= 155 && tilt < 205)
		{
			imageType = "Horizon";
		}
		else if (tilt >= 65 && tilt < 115)
		{
			imageType = "Zenit";
		}
		else if (tilt >= 250 && tilt < 280)
		{
			imageType = "Nadir";
		}
		else if (tilt >= 205 && tilt < 250)
		{
			imageType = "Oblique Down";
		}
		else if (tilt >= 280 && tilt < 325)
		{
			imageType = "Oblique Down";
		}
		else if (tilt >= 25 && tilt < 65)
		{
			imageType = "Oblique Up";
		}
		else if (tilt >= 115 && tilt < 155)
		{
			imageType = "Oblique Up";
		}

		return imageType;
	}

	/**
	 * Horizon images need no rotation, Nadir images rotate by pan, and every other type uses the
	 * camera roll.
	 */
	public static double getRollByImageType(String imageType, PhotoProjection photoProjection)
	{
		if (imageType.equals("Horizon"))
		{
			return 0;
		}
		else if (imageType.equals("Nadir"))
		{
			return photoProjection.getPan();
		}
		else
		{
			return photoProjection.getRoll();
		}
	}

	public static boolean isNadirImage(String imageType)
	{
		if (imageType == null)
			return false;

		if (imageType.equals("Nadir"))
			return true;

		return false;
	}


	public static boolean isObliqueImage(String imageType)
	{
		if (imageType == null)
			return false;

		if (imageType.equals("Oblique Down"))
			return true;
		if (imageType.equals("Oblique Up"))
			return true;

		return false;
	}


	/**
	 * Reads the photo group id from the "Attributes" group of the object; returns null when the
	 * attribute has no value.
	 */
	public static String getGroupId(DataSet dataSet, ModelDefinition model, SpatialInformationObject photoObject) throws Exception
	{
		Object value = photoObject.getNamedAttributeValue(dataSet, model, "Attributes", PhotoAttributes.PHOTO_GROUP_ID.getName());
		if (value == null)
			return null;

		return value.toString();
	}

	private static String loadGroupId(PhotoObject photoObject) throws Exception
	{
		String photoGroupId = getGroupId(photoObject.photoDataSet, photoObject.photoModel, photoObject.photoObject);

		Message.print("PlanarPhotos", "Photo Group Id = " + photoGroupId);

		if (photoGroupId == null)
			return null;

		return photoGroupId;
	}

	/**
	 * Builds a cube with half-size radius, in metres, around the photo's original position in a
	 * local metric plane, then converts it back to the project CRS so the project search can use
	 * it.
	 */
	private static CRSSpatialBounds createSearchBounds(PhotoObject photoObject, double radius)
	{
		String projectCRS = photoObject.positionOriginal.getCRS();
		String projectCRS2 = LocalGeoGraphicPlane.createMetricCRS(projectCRS, photoObject.positionOriginal.getCoordinate());
		CRSCoordinate cc = photoObject.positionOriginal.transformTo(projectCRS2);

		SpatialBounds bounds = SpatialBounds.fromCoordinate(cc.getCoordinate(), radius, radius, radius);
		bounds = bounds.transformToCRS(projectCRS2, projectCRS);
		CRSSpatialBounds searchBounds = new CRSSpatialBounds(projectCRS, bounds);

		return searchBounds;
	}

	/**
	 * For a non-planar (spherical) photo, gathers the planar photos with the same group id within
	 * 1.5 m and attaches them to it. Returns false for a planar photo, when no group id is found,
	 * on a null result or on an error.
	 */
	public static boolean findPlanarPhotosByGroupId(MobileProject project, PhotoObject photoObject)
	{
		if (project == null)
			return false;
		if (photoObject == null)
			return false;

		try
		{
			if (photoObject.isPlanarPhoto())
				return false;

			String photoGroupId = loadGroupId(photoObject);
			if (photoGroupId == null)
				return false;

			CRSSpatialBounds searchBounds = createSearchBounds(photoObject, 1.5);

			ArrayList<PhotoObject> planarPhotos = project.findPlanarPhotosByGroupId(searchBounds, photoGroupId);
			if (planarPhotos == null)
				return false;

			Message.print("PlanarPhotos", "Number of planar-photos for spherical-photo = " + planarPhotos.size());

			photoObject.setPlanarPhotos(planarPhotos.toArray(new PhotoObject[0]));

			return true;
		}
		catch (Exception ex)
		{
			Message.printError("PlanarPhotos", ex, "Error while find planar-photos by group id.");
		}

		return false;
	}

	/**
	 * Maps a step in the sorted id list back to a photo, wrapping around: an index below 0 returns
	 * the last element of photos and an index past the end returns the first, so browsing cycles.
	 * Returns null if no photo carries the id.
	 */
	private static PhotoObject findPhotoByIdIndex(int index, ArrayList<String> photoIds, ArrayList<PhotoObject> photos)
	{
		if (photos.size() == 0)
			return null;

		if (index < 0)
			return photos.get(photos.size() - 1);

		if (index >= photoIds.size())
			return photos.get(0);

		String photoId = photoIds.get(index);

		for (int i = 0; i < photos.size(); i++)
		{
			PhotoObject o = photos.get(i);
			if (o.photoId.equals(photoId))
				return o;
		}

		return null;
	}

	/**
	 * Steps to the next or previous planar photo in the same data set, ordered by photo id.
	 * Example: sorted ids [a, b, c] with c selected and forward set gives index 3, which wraps to
	 * photos.get(0).
	 */
	public static PhotoObject findForwardBackwardPlanarPhoto(MobileProject project, PhotoObject photoObject, boolean forward)
	{
		if (project == null)
			return null;
		if (photoObject == null)
			return null;

		try
		{
			if (!photoObject.isPlanarPhoto())
				return null;

			ArrayList<PhotoObject> planarPhotos = project.findPlanarPhotosByPhotoDataSet(photoObject.photoDataSet);
			if (planarPhotos == null)
				return null;

			// planar photos sort by photo id.
			// find out selected photo index in the sorted planar photos
			ArrayList<String> photoIds = new ArrayList<>();
			for (int k = 0; k < planarPhotos.size(); k++)
				photoIds.add(planarPhotos.get(k).photoId);
			// The selected id is added when it is missing so that indexOf finds it; without that
			// step indexOf would return -1 and the step would start from the wrong place.
			if (!photoIds.contains(photoObject.photoId))
				photoIds.add(photoObject.photoId);
			Collections.sort(photoIds, new PhotoIdSorter());
			int index = photoIds.indexOf(photoObject.photoId);
			if (forward)
				index = index + 1;
			else
				index = index - 1;

			// get forward/backward planar photo
			PhotoObject forwardPhoto = findPhotoByIdIndex(index, photoIds, planarPhotos);

			return forwardPhoto;
		}
		catch (Exception ex)
		{
			Message.printError("PlanarPhotos", ex, "Error while find forward/backward planar-photos.");
		}

		return null;
	}

	/**
	 * Same wrap-around lookup as findPhotoByIdIndex, but it matches on camera name.
	 */
	private static PhotoObject findPhotoByCameraNameIndex(int index, ArrayList<String> cameraNames, ArrayList<PhotoObject> photos)
	{
		if (photos.size() == 0)
			return null;

		if (index < 0)
			return photos.get(photos.size() - 1);

		if (index >= cameraNames.size())
			return photos.get(0);

		String cameraName = cameraNames.get(index);

		for (int i = 0; i < photos.size(); i++)
		{
			PhotoObject o = photos.get(i);
			if (o.cameraName.equals(cameraName))
				return o;
		}

		return null;
	}

	/**
	 * Steps to the planar photo of the neighbouring camera, sorted by camera name, within the same
	 * group and 2.5 m of the selected photo. It returns null for a non-planar photo or a missing
	 * group id.
	 */
	public static PhotoObject findLeftRightPlanarPhoto(MobileProject project, PhotoObject photoObject, boolean right)
	{
		if (project == null)
			return null;
		if (photoObject == null)
			return null;

		try
		{
			if (!photoObject.isPlanarPhoto())
				return null;

			String photoGroupId = loadGroupId(photoObject);
			if (photoGroupId == null)
				return null;

			CRSSpatialBounds searchBounds = createSearchBounds(photoObject, 2.5);

			ArrayList<PhotoObject> planarPhotos = project.findPlanarPhotosByGroupId(searchBounds, photoGroupId);
			if (planarPhotos == null)
				return null;

			// planar photos sort by camera name.
			// find out selected photo index in the sorted planar photos
			ArrayList<String> cameraNames = new ArrayList<>();
			for (int k = 0; k < planarPhotos.size(); k++)
				cameraNames.add(planarPhotos.get(k).cameraName);
			if (!cameraNames.contains(photoObject.cameraName))
				cameraNames.add(photoObject.cameraName);
			Collections.sort(cameraNames, new CameraNameSorter());
			int index = cameraNames.indexOf(photoObject.cameraName);
			if (right)
				index = index + 1;
			else
				index = index - 1;

			// get left/right planar photo
			PhotoObject photo = findPhotoByCameraNameIndex(index, cameraNames, planarPhotos);

			return photo;
		}
		catch (Exception ex)
		{
			Message.printError("PlanarPhotos", ex, "Error while find left/right planar-photos.");
		}

		return null;
	}

	/**
	 * Reverse of findPlanarPhotosByGroupId: starting from a planar photo, it finds the spherical
	 * photo with the same group id within 2.5 m.
	 */
	public static PhotoObject findSphericalPhotoByGroupId(MobileProject project, PhotoObject photoObject)
	{
		if (project == null)
			return null;
		if (photoObject == null)
			return null;

		try
		{
			if (!photoObject.isPlanarPhoto())
				return null;

			String photoGroupId = loadGroupId(photoObject);
			if (photoGroupId == null)
				return null;

			CRSSpatialBounds searchBounds = createSearchBounds(photoObject, 2.5);

			PhotoObject spPhoto = project.findSphericalPhotoByGroupId(searchBounds, photoGroupId);

			return spPhoto;
		}
		catch (Exception ex)
		{
			Message.printError("PlanarPhotos", ex, "Error while find spherical-photo by group id.");
		}

		return null;
	}
}
