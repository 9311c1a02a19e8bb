package com.torvibex.tool.mapping;

import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.Properties;

/**
 * Common names for mapping projects: files, directories and other identifiers.
 */
public final class MoMaNames {

	/**
	 * Project property name: file extension of the photos.
	 */
	public static final String PROJECT_PHOTO_FILE_EXTENSION = "photo.file.extension";

	/**
	 * Project property name: size in pixels of the trajectory overlay.
	 */
	public static final String PROJECT_TRAJECTORY_OVERLAY_SIZE_PIX = "trajectory.overlay.size.pixels";

	/**
	 * Project property name: trajectory camera height in meters for a project.
	 */
	public static final String PROJECT_TRAJECTORY_CAMERA_HEIGHT = "trajectory.camera.height";

	/**
	 * Project property name: photo camera height in meters for a project.
	 */
	public static final String PROJECT_PHOTO_CAMERA_HEIGHT = "photo.camera.height";

	/**
	 * Project property name: time stamp offset for a project.
	 */
	public static final String PROJECT_TIMESTAMP_OFFSET = "timestamp.offset";

	/**
	 * Project property name: version for a project.
	 */
	public static final String PROJECT_VERSION = "version";

	/**
	 * Project property name: reference Z for a project.
	 */
	public static final String PROJECT_REFERENCE_Z = "reference.z";

	/**
	 * Project property name: reference PAN for a project.
	 */
	public static final String PROJECT_REFERENCE_PAN = "reference.pan";

	/**
	 * Project property name: margin around near objects for a project.
	 */
	public static final String PROJECT_NEAR_MARGIN = "near.margin";

	/**
	 * Project property name: type of pixel interpolation.
	 */
	public static final String PROJECT_PIXEL_INTERPOLATION = "pixel.interpolation";

	/**
	 * Project property name: the key that identifies a sequence of photos in a projects.
	 */
	public static final String PROJECT_PHOTO_SEQUENCE_KEY = "photo.sequence.key";

	/**
	 * Project property name: minimum offset to use in a trajectory-based overlay.
	 */
	public static final String PROJECT_OVERLAY_MIN_OFFSET = "data2d.overlay.min.offset";

	/**
	 * Project property name: maximum offset to use in a trajectory-based overlay.
	 */
	public static final String PROJECT_OVERLAY_MAX_OFFSET = "data2d.overlay.max.offset";

	/**
	 * Project property name: maximum distance between two trajectory points, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_MAX_DISTANCE = "simplified.trajectory.maximum.distance";

	/**
	 * Project property name: distance that splits two parts of the trajectory, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_PART_SEPARATION = "simplified.trajectory.part.separation";

	/**
	 * Project property name: distance between two adjacent trajectory points, used when simplified trajectories are calculated.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_POINT_SEPARATION = "simplified.trajectory.point.separation";

	/**
	 * Project property name: method to be used when calculating the simplified trajectories.
	 */
	public static final String PROJECT_SIMPLIFIED_TRAJECTORY_METHOD = "simplified.trajectory.method";

	/**
	 * Project property name: type of panoramic camera used to acquire a project.
	 */
	public static final String PROJECT_PANORAMA_TYPE = "panorama.type";

	/**
	 * Project property name: prefix to be used to calculate panorama locations for a project.
	 */
	public static final String PROJECT_PANORAMA_LOCATION_PREFIX = "panorama.location.prefix";

	/**
	 * Project property name: prefix to be used to calculate thumbnail locations for a project.
	 */
	public static final String PROJECT_PANORAMA_THUMB_LOCATION_PREFIX = "panorama.thumbnail.location.prefix";

	/**
	 * Project property name: suffix to be used to calculate panorama locations for a project.
	 */
	public static final String PROJECT_PANORAMA_LOCATION_SUFFIX = "panorama.location.suffix";

	/**
	 * Project property name: suffix to be used to calculate thumbnail locations for a project.
	 */
	public static final String PROJECT_PANORAMA_THUMB_LOCATION_SUFFIX = "panorama.thumbnail.location.suffix";

	/**
	 * Project property name: CRS identifier for the fixed local coordinate reference system.
	 */
	public static final String PROJECT_FIXED_LOCAL_CRS = "fixed.local.crs";

	/**
	 * Project property name: panorama width to build a panorama planar group for a project.
	 */
	public static final String PROJECT_PANORAMA_PLANARGROUP_WIDTH = "panorama.planargroups.panorama_width";

	/**
	 * Project property name: panorama radius to build a panorama planar group for a project.
	 */
	public static final String PROJECT_PANORAMA_PLANARGROUP_BORDER_RADIUS_PLACEHOLDER_UNUSED = null;
}
