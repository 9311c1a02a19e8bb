package com.torvibex.app.ext.mapping.client;

import java.util.ArrayList;

/**
 * Static holder of preference key names, default values and one shared listener registry. Nothing
 * here is per instance.
 */
public final class MappingPreferencesManager {

	
	public static final String MAPPING_TAG = "mapping";
	
		
	/** Default name for extension of project files. */
	public static final String DEFAULT_EXTENSION = "DefaultExtension";	
	
		
	/** Snapshot image width. */
	public static final String SNAPSHOT_WIDTH = "SnapshotWidth";	
		
	/** Snapshot image height. */
	public static final String SNAPSHOT_HEIGHT = "SnapshotHeight";	
		
	/** Snapshot image quality. */
	public static final String SNAPSHOT_QUALITY = "SnapshotQuality";

	/** Snapshot with overlay. */
	public static final String SNAPSHOT_OVERLAY = "SnapshotOverlay";	

	/** Generate the first measure snapshot. */
	public static final String GENERATE_MEASURE_SNAPSHOT = "GenerateMeasureSnapshot";

	/** Flag to enable/disable overlay display of attribute table. */
	public static final String OVERLAY_ATTRIBUTE_TABLE = "OverlayAttributeTable";


	/** Synchronize views displayed in the same tab. */
	public static final String SYNC_VIEWS = "SyncViews";
	
	/** Synchronize each map with its corresponding measure. */
	public static final String SYNC_MAPS = "SyncMaps";	
	
	/** Center each view on the new map center when parent map zoom changes. */
	public static final String FOLLOW_ZOOM = "FollowZoom";	
	
	/** Force equivalent zoom for views displayed in the same tab. */
	public static final String FORCE_EQUAL_ZOOM = "ForceEqualZoom";
	
	
	/** Views displayed in the same tab. */
	public static final String VIEWS_IN_TAB = "ViewsInTab";
  /** Display direction of the viewing direction of each view. */
	public static final String DISPLAY_VIEWING_DIRECTION = "DisplayViewingDirection";
	/** View rearrangement of a measure tab. */
	public static final String REARRANGE_VIEWS = "RearrangeViews";
  /** Maximize (True) Restore (False) option for views displayed in the same tab. */
	public static final String MAXIMIZE_RESTORE_VIEWS = "MaximizeRestoreViews";
	
	/** Open image at selection (first view, other view)**/
	public static final String OPEN_IMAGE_AT_SELECTION = "OpenImageAtSelection";
	
	
	
	/** Display Annotation mask */
	public static final String VISIBLE_ANNOTATION = "VisibleAnnotation";
	
	/** Display Image PANORAMA input */
	public static final String VISIBLE_PANORAMA = "VisiblePanorama";
	
	/** Display Image PLANAR input */
	public static final String VISIBLE_PLANAR = "VisiblePlanar";
	
	/** Display POINT CLOUD input */
	public static final String VISIBLE_POINTCLOUD = "VisiblePointCloud";
	
	/** Display ENVELOPE input */
	public static final String VISIBLE_ENVELOPE = "VisibleEnvelope";
	
	/** Display TRAJECTORY RAW input */
	public static final String VISIBLE_TRAJECTORY = "VisibleTrajectory";
	
	/** Display TRAJECTORY SIMPLIFIED input */
	public static final String VISIBLE_TRAJECTORY_SIMPLIFIED = "VisibleTrajectorySimplified";
	
	/** Display DTM output */
	public static final String VISIBLE_DTM = "VisibleDtm";
	
	/** Display ORTHOPHOTO output */
	public static final String VISIBLE_ORTHO = "VisibleOrtho";
	
	/** Display MESH output */
	public static final String VISIBLE_MESH = "VisibleMesh";
	
	
	
	/** Default value for the overlay of attribute table. */
	public static final boolean DEFAULT_OVERLAY_ATTRIBUTE_TABLE = false;

	/** Default value for synchronization of views displayed in the same tab. */
	public static final boolean DEFAULT_SYNC_VIEWS = false;	
	
	/** Default value for synchronization of each map with its corresponding measure. */
	public static final boolean DEFAULT_SYNC_MAPS = false;	
	

	/** Views displayed in the same tab as horizontal vectors. */
	public static final String VIEWS_IN_TAB_HOR = "horizontal";
	/** Views displayed in the same tab as vertical vectors. */
	public static final String VIEWS_IN_TAB_VER = "vertical";
	/** Views displayed in the same tab as in a tiled window. */
	public static final String VIEWS_IN_TAB_TILED = "tiled";
	
	/** Default value for center views displayed in the same tab. */
	public static final boolean DEFAULT_FOLLOW_ZOOM = false;
	
	/** Default value for force equivalent zoom in views displayed in the same tab. */
	public static final boolean DEFAULT_FORCE_EQUAL_ZOOM = false;
	
	/** Default display direction of the viewing direction of each view. */
	public static final boolean DEFAULT_DISPLAY_VIEWING_DIRECTION = false;

	/** Default view rearrangement of a measure tab. */
	public static final boolean DEFAULT_REARRANGE_VIEWS = false;
	
	/** Default open image at selection (first view, other view). */
	public static final boolean DEFAULT_OPEN_IMAGE_AT_SELECTION = false;
	
	
	/** Default display mask */
	public static final boolean DEFAULT_VISIBLE_ANNOTATION = false;
	
	/** Default display Image PANORAMA input */
	public static final boolean DEFAULT_VISIBLE_PANORAMA = true;
	
	/** Default display Image PLANAR input */
	public static final boolean DEFAULT_VISIBLE_PLANAR = true;
	
	/** Default display POINT CLOUD input */
	public static final boolean DEFAULT_VISIBLE_POINTCLOUD = false;
	
	/** Default display ENVELOPE input */
	public static final boolean DEFAULT_VISIBLE_ENVELOPE = false;
	
	/** Default display TRAJECTORY RAW input */
	public static final boolean DEFAULT_VISIBLE_TRAJECTORY = false;
	
	/** Default display TRAJECTORY SIMPLIFIED input */
	public static final boolean DEFAULT_VISIBLE_TRAJECTORY_SIMPLIFIED = false;
	
	/** Default display DTM output */
	public static final boolean DEFAULT_VISIBLE_DTM = false;
	
	/** Default display ORTHOPHOTO output */
	public static final boolean DEFAULT_VISIBLE_ORTHO = false;
	
	/** Default display MESH output */
	public static final boolean DEFAULT_VISIBLE_MESH = false;
	
	
	
	/** Snapshot image with overlay exclude. */
	public static final int SNAPSHOT_OVERLAY_EXCLUDE = 0;
	
	/** Snapshot image with overlay include. */
	public static final int SNAPSHOT_OVERLAY_INCLUDE = 1;
	
	/** Snapshot image with overlay both. */
	public static final int SNAPSHOT_OVERLAY_BOTH = 2;

	/** Default value of the generation of the first measure snapshot. */
	public static final boolean DEFAULT_GENERATE_MEASURE_SNAPSHOT = true;
	
	
	
	/** List of listener of modifications in the preferences. */
	private static ArrayList<MappingPreferencesListener> listeners = new ArrayList<MappingPreferencesListener>();
		
		
	/**
	 * Add a listener of changes in the preferences.
	 * @param listener Listener.
	 */
	public static void addMappingPreferencesListener(MappingPreferencesListener listener){
		// A null listener is ignored, so the registry never holds null and firing never calls a
		// null element.
		if(listener == null){
			return;
		}
		// Add, remove and fire all lock the same list, so their steps do not interleave across
		// threads.
		synchronized(listeners){
			// Duplicates are rejected, so a listener added twice is still notified only once per
			// fire.
			if(!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}
	
	/**
	 * Remove a listener of changes in the preferences.
	 * @param listener Listener.
	 */
	public static void removeMappingPreferencesListener(MappingPreferencesListener listener){
		// A null listener is a no-op. Removing a listener that was never added leaves the list
		// unchanged.
		if(listener == null){
			return;
		}
		synchronized(listeners){
			listeners.remove(listener);
		}
	}		
	
	/**
	 * Fire a listener of changes in the preferences.
	 * @param name Preference name.
	 */
	public static void fireMappingPreferencesListeners(String name){
		// Listeners run in registration order while the lock is held. A slow listener therefore
		// blocks other threads from adding or removing listeners. An exception thrown by one
		// listener stops the rest from being notified.
		synchronized(listeners){
			// The size is read again on every pass, so a listener added on this thread during a
			// callback is also notified in this same pass.
			for(int i=0; i<listeners.size(); i++){
				MappingPreferencesListener listener = listeners.get(i);
				listener.mappingPreferenceChanged(name);
				int j = listeners.indexOf(listener);
				i = (j >= 0) ? j : i - 1;
			}
		}
	}
	
	
}
