/*
 * Wraps one numbered project declaration for a map overlay. It can carry a generic, an asset and a
 * mapping resource, each nullable and set independently. Most queries delegate to whichever
 * resource is present, checking them in a fixed order per method and falling back to a default,
 * null, false or "" when none applies. Mapping resources also feed the status, consolidation and
 * export labels and texts, built from their state name and log objects. A pixel rectangle taken
 * from a path supports hit tests for screen positions.
 */
package com.torvibex.app.ext.catalog.overlay;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

public final class MapOverlayObject
{
	/**
	 * Set once in the constructor; no setter changes it.
	 */
	private int number;
	private ProjectDeclaration projectDeclaration;
	private MappingResource mappingResource;
	private GenericResource genericResource;
	private AssetResource assetResource;
	
	/**
	 * Null means there is no hit-test area, so insideArea answers false.
	 */
	private Rectangle pixelOverlay;
	
	public MapOverlayObject (int number, ProjectDeclaration projectDeclaration) 
	{
		this.number = number;
		this.projectDeclaration = projectDeclaration;
		this.mappingResource = null;
		this.genericResource = null;
		this.assetResource = null;
		
		pixelOverlay = null;
		
		
		
	}
	
	public final void setGenericResource (GenericResource genericResource) 
	{
		this.genericResource = genericResource;
	}
	
	public final GenericResource getGenericResource () 
	{
		return this.genericResource;
	}
	
	/**
	 * Each is* method checks only its own resource. Several can be true at once, because the
	 * setters do not clear each other.
	 */
	public final boolean isGenericResource () 
	{
		if (this.genericResource != null) {
			return true;
		}
		return false;
	}
	
	public final void setAssetResource (AssetResource assetResource) 
	{
		this.assetResource = assetResource;
	}
	
	public final AssetResource getAssetResource () 
	{
		return this.assetResource;
	}
	
	public final boolean isAssetResource () 
	{
		if (this.assetResource != null) {
			return true;
		}
		return false;
	}
	
	
	public final void setMappingResource (MappingResource mappingResource) 
	{
		this.mappingResource = mappingResource;
	}
	
	public final MappingResource getMappingResource () 
	{
		return mappingResource;
	}
	
	public final boolean isMappingResource () 
	{
		if (mappingResource != null) {
			return true;
		}
		return false;
		
	}
	
	public final int getNumber() 
	{
		return number;
	}
	
	public final ProjectDeclaration getProjectDeclaration() 
	{
		return projectDeclaration;
	}
	
	

	
	/**
	 * Only a mapping resource supplies a catalog type. When a generic or asset resource is set,
	 * the result is null even if a mapping resource is also present.
	 */
	public final String getCatalogType () 
	{
		
		String type = null;
		
		if (genericResource != null) {
			return type;
		}
		
		if (assetResource != null) {
			return type;
		}
		
		if (mappingResource != null) {
			return mappingResource.getCatalogType();
		}
		return type;
		
	}
	
	/**
	 * Priority is generic, then asset, then mapping; for example, with both generic and mapping
	 * set, the generic color wins. defaultColor is returned only when none of the three is set.
	 */
	public final Color getColor (Color defaultColor) 
	{
		if (genericResource != null) {
			return genericResource.getColor();
		}
		
		if (assetResource != null) {
			return assetResource.getColor();
		}
		
		if (mappingResource != null) {
			return mappingResource.getColor();
		}
		return defaultColor;
		
	}

	public final ContentMappingResourceObject getContentMappingResourceObject () 
	{
		if (mappingResource == null) {
			return null;
		}
		return mappingResource.getContentObject();	
	}
	
	public final boolean isArchive () 
	{
		if (mappingResource != null) {
			return mappingResource.isArchive();	
		}
		return false;
	}
	
	/**
	 * The priority here differs from getColor: mapping first, then generic, then asset.
	 */
	public final boolean isAvailable () 
	{
		if (mappingResource != null) {
			return mappingResource.isAvailable();	
		}
		if (genericResource != null) {
			return genericResource.isAvailable();	
		}
		if (assetResource != null) {
			return assetResource.isAvailable();	
		}
		return false;
	}
	
	/**
	 * The state name picks the label. "red" and "orange" share the "yes" text and "grey" gives
	 * "already". "green" gives "from" when consolidated logs exist and "no" otherwise, and any
	 * other state also gives "no". Without a mapping resource the result is "". The state must be
	 * non-null, since equals is called on it.
	 */
	public final String getConsolidateLabel () 
	{
		if (mappingResource != null) {
			String state = mappingResource.getState();
			
			if (state.equals("red")) {
				return Settings.getLanguage("catalog.panel.inspector.consolidate.yes", "we can consolidate this Mapping Resource");
			}
			if (state.equals("orange")) {
				return Settings.getLanguage("catalog.panel.inspector.consolidate.yes", "we can consolidate this Mapping Resource");
			}
			if (state.equals("grey")) {
				return Settings.getLanguage("catalog.panel.inspector.consolidate.already", "Mapping Resource is already consolidated to");
			}
			if (state.equals("green")) {
				ConsolidatedLogObject[] consolidatedLogObjects = null;
				if ((consolidatedLogObjects = mappingResource.getConsolidatedLogObjects()) == null) {
					return Settings.getLanguage("catalog.panel.inspector.consolidate.no", "no consolidation");
				}
				return Settings.getLanguage("catalog.panel.inspector.consolidate.from", "Mapping Resource was consolidated from");
				
			}
			return Settings.getLanguage("catalog.panel.inspector.consolidate.no", "no consolidation");
		}
		return "";
	}
	
	/**
	 * True as soon as any entry has a non-blank runFrom; an empty array gives false.
	 */
	private static boolean hasRunFrom (ExportLogObject[] exportLogObjects) 
	{
		for (int i = 0; i < exportLogObjects.length; i++) {
			ExportLogObject exportLogObject = exportLogObjects [i];
			String runFrom = exportLogObject.getRunFrom();
			if ((runFrom != null) && (runFrom.trim().length() !=0)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null log array means no export. Any entry with a runFrom marks the resource as exported
	 * from a source; otherwise it is labelled as exported to a target.
	 */
	public final String getExportLabel () 
	{
		if (mappingResource != null) {
			
			ExportLogObject[] exportLogObjects = null;
			if ((exportLogObjects = mappingResource.getExportLogObjects()) == null) {
				return Settings.getLanguage("catalog.panel.inspector.export.no", "no export");
			}
			if (hasRunFrom (exportLogObjects)) {
				return Settings.getLanguage("catalog.panel.inspector.export.from", "this Mapping Resource was exported from");
			}
			
			return Settings.getLanguage("catalog.panel.inspector.export.to", "this Mapping Resource is already exported to");
		}
		return "";
	}

	/**
	 * Mirrors getConsolidateLabel: true exactly for the cases whose label is not the "no
	 * consolidation" text.
	 */
	public final boolean isConsolidate () 
	{
		if (mappingResource != null) {
			String state = mappingResource.getState();
			
			if (state.equals("red")) {
				return true;
			}
			if (state.equals("orange")) {
				return true;
			}
			if (state.equals("grey")) {
				return true;
			}
			if (state.equals("green")) {
				ConsolidatedLogObject[] consolidatedLogObjects = null;
				if ((consolidatedLogObjects = mappingResource.getConsolidatedLogObjects()) == null) {
					return false;
				}
				return true;
				
			}
			return false;
		}
		return false;
	}
	
	/**
	 * True whenever the export log array is non-null, even if that array is empty.
	 */
	public final boolean isExport () 
	{
		if (mappingResource != null) {
			ExportLogObject[] exportLogObjects = null;
			if ((exportLogObjects = mappingResource.getExportLogObjects()) == null) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * For "grey" it lists processed runs, and for "green" it lists consolidated runs. Each entry
	 * shows the name of the run path's parent folder, followed by a date-time on an indented line.
	 * For example, a run of "x/runA/file" gives "- runA". Other states, or a null log array, give
	 * "".
	 */
	public final String getConsolidateTexts () 
	{
		if (mappingResource != null) {
			String state = mappingResource.getState();
			
			if (state.equals("grey")) {
				ProcessedLogObject[] processedLogObjects = null;
				if ((processedLogObjects =mappingResource.getProcessedLogObjects()) == null) {
					return "";
				}
				
				String str = "";
				for (int i = 0; i < processedLogObjects.length; i++) {
					ProcessedLogObject processedLogObject = processedLogObjects [i];
					String run = processedLogObject.getRun();
					File dir = new File (run);
					File parent = dir.getParentFile();
					String fileName = parent.getName();
					if (str.length () == 0) {
						str = "- " + fileName + "\n   " + AccessLog.getDateTime(processedLogObject.getInfo());
					} else {
						// Later entries carry a space before the line break that the first entry
						// does not.
						str = str + "\n- " + fileName + " \n   " + AccessLog.getDateTime(processedLogObject.getInfo());
					}
					
				}
				return str;
			}
			if (state.equals("green")) {
				ConsolidatedLogObject[] consolidatedLogObjects = null;
				if ((consolidatedLogObjects = mappingResource.getConsolidatedLogObjects()) == null) {
					return "";
				}
				String str = "";
				for (int i = 0; i < consolidatedLogObjects.length; i++) {
					ConsolidatedLogObject consolidatedLogObject = consolidatedLogObjects [i];
					String run = consolidatedLogObject.getRun();
					File dir = new File (run);
					File parent = dir.getParentFile();
					String fileName = parent.getName();
					if (str.length () == 0) {
						str = "- " + fileName + "\n   " + AccessLog.getDateTime(consolidatedLogObject.getInfo());
					} else {
						str = str + "\n- " + fileName + " \n   " + AccessLog.getDateTime(consolidatedLogObject.getInfo());
					}
					
				}
				return str;
			}
			return "";
		}
		return "";
	}
	
	
	public final String getExportTexts () 
	{
		if (mappingResource != null) {
			ExportLogObject[] exportLogObjects = null;
			if ((exportLogObjects = mappingResource.getExportLogObjects()) == null) {
				return "";
			}
			
			// When any entry has a runFrom, only the first such entry is shown. Otherwise every
			// entry with a non-blank runTo is listed, the entries joined by line breaks.
			if (hasRunFrom (exportLogObjects)) {
				for (int i = 0; i < exportLogObjects.length; i++) {
					ExportLogObject exportLogObject = exportLogObjects [i];
					String runFrom = exportLogObject.getRunFrom();
					if ((runFrom != null) && (runFrom.trim().length() !=0)) {
						File dir = new File (runFrom);
						File parent = dir.getParentFile();
						String fileName = parent.getName();
						return "- " + fileName + "\n  " + AccessLog.getDateTime(exportLogObject.getInfo());
					}
				}
				return "";
			} else {
				String str = "";
				for (int i = 0; i < exportLogObjects.length; i++) {
					ExportLogObject exportLogObject = exportLogObjects [i];
					String runTo = exportLogObject.getRunTo();
					if ((runTo != null) && (runTo.trim().length() !=0)) {
						File dir = new File (runTo);
						File parent = dir.getParentFile();
						String fileName = parent.getName();
						String strTxt = "- " + fileName + "\n  " + AccessLog.getDateTime(exportLogObject.getInfo());
						if (str.length () == 0) {
							str = strTxt;
						} else {
							str = str + "\n" + strTxt;
						}
					}
				}
				return str;
			}
		}
		return "";
	}
	
	

	public final String getName () 
	{
		return projectDeclaration.getName();	
	}

	public final String getProjectFile () 
	{
		return projectDeclaration.getProjectFile();	
	}
	
	public final File getProjectFile2 () 
	{
		String projectFile = getProjectFile();
		return new File (projectFile);
	}

	/**
	 * File.getParent returns null when the project path has no parent part.
	 */
	public final String getParentName () 
	{
		File file = getProjectFile2();
		return file.getParent();
	}
	
	
	public final void clearPixelOverlay() 
	{
		pixelOverlay = null;
	}
	
	public final void setPixelOverlay(SPath pixelOverlayps) 
	{
		// Only the bounding Rectangle of a copy of the path is kept, so hit tests cover that whole
		// rectangle rather than the path's outline.
		pixelOverlay = pixelOverlayps.copy(true).getBounds();
	}
	
	/**
	 * Uses Rectangle.contains on the double coordinates. It is false until setPixelOverlay is
	 * called, and false again after clearPixelOverlay.
	 */
	public final boolean insideArea (Point2D.Double pos) 
	{
		if (pixelOverlay == null) {
			return false;
		}
		return pixelOverlay.contains (pos.getX(), pos.getY());
	}
	

	public final String getMetaData (String metaDataName, String defaultString) 
	{
		if (mappingResource != null) {
			return mappingResource.getMetaData(metaDataName, defaultString);
		}
		return defaultString;
	}
	


	public final CRSSpatialBounds getBoundsEnvelope() 
	{
		if (mappingResource != null) {
			return mappingResource.getBoundsEnvelope();
		}
		return null;
	}

	/**
	 * Only generic and asset resources answer here; a mapping resource's extent comes from
	 * getBoundsEnvelope or getAreaEnvelope instead.
	 */
	public final CRSSpatialObject getBounds() 
	{
		if (genericResource != null) {
			return genericResource.getBounds();
		}
		
		if (assetResource != null) {
			return assetResource.getBounds();
		}
		
		return null;
	}
	
	public final CRSSpatialObject getAreaEnvelope() 
	{
		if (mappingResource != null) {
			return mappingResource.getAreaEnvelope();
		}
		return null;
	}
	
	
	
	
	
	public final String getStatus () 
	{
		if (mappingResource != null) {
			return mappingResource.getStatus();
		}
		return null;
	}

	public final Color getColorStatus () 
	{
		if (mappingResource != null) {
			return mappingResource.getColorStatus();
		}
		return null;
	}
	
	/**
	 * Derived from getImportLogObject, so it is false whenever there is no mapping resource.
	 */
	public final boolean isImport () 
	{
		ImportLogObject importLogObject = getImportLogObject ();
		if (importLogObject == null) {
			return false;
		}
		return true;
	}

	public final ImportLogObject getImportLogObject () 
	{
		if (mappingResource != null) {
			return mappingResource.getImportLogObject();
		}
		return null;
		
	}
	
	/**
	 * Null when a generic or asset resource is set. Otherwise it returns a new list holding the
	 * mapping resource's content entry, or an empty list when there is no mapping resource.
	 */
	public final ArrayList<ContentMappingResourceObject> getListContentMappingResourceObject () {
		if ((genericResource != null) || (assetResource != null)) {
			return null;
		} 
		
		ArrayList<ContentMappingResourceObject> list = new ArrayList<ContentMappingResourceObject> ();
		if (mappingResource != null) {
			list.add (mappingResource.getContentObject());
		}
		return list;
		
	}
	
	public final LogObject getLogObject () 
	{
		if (mappingResource != null) {
			return mappingResource.getLogObject();
		}
		return null;
	}
	
	
}
