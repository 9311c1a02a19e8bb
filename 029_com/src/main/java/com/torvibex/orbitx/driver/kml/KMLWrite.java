/*
 * Converts models of spatial objects, and the legend that styles them, into a KML or KMZ file.
 * writeModels walks each model and builds one folder per model. Each folder gets a style derived
 * from the legend through the createStyle overloads, plus one placemark per object whose geometry
 * comes from createGeometry after optional reprojection to 4326. Point symbol images collected in
 * a ResourcesList while styling are written only when the target is a .kmz archive. Output goes to
 * a .part file first, which is then renamed over the target.
 */
package com.torvibex.orbitx.driver.kml;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.KMLDocument;
import com.torvibex.orbitx.kml.KMLFile;
import com.torvibex.orbitx.kml.KMLStorage;
import com.torvibex.orbitx.kml.feature.Folder;
import com.torvibex.orbitx.kml.feature.Placemark;
import com.torvibex.orbitx.kml.geometry.Geometry;
import com.torvibex.orbitx.kml.geometry.LineString;
import com.torvibex.orbitx.kml.geometry.LinearRing;
import com.torvibex.orbitx.kml.geometry.MultiGeometry;
import com.torvibex.orbitx.kml.geometry.Point;
import com.torvibex.orbitx.kml.geometry.Polygon;
import com.torvibex.orbitx.kml.style.Icon;
import com.torvibex.orbitx.kml.style.IconStyle;
import com.torvibex.orbitx.kml.style.LabelStyle;
import com.torvibex.orbitx.kml.style.LineStyle;
import com.torvibex.orbitx.kml.style.PolyStyle;
import com.torvibex.orbitx.kml.styleselector.Style;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

public class KMLWrite
{
	/**
	 * Every point, line string and polygon gets this mode first. A non-null mode passed to
	 * createGeometry replaces it, so writeModels, which passes null, always yields absolute.
	 */
	private static final com.torvibex.orbitx.kml.AltitudeMode	defaultAltitudeMode	= com.torvibex.orbitx.kml.AltitudeMode.absolute;

	/**
	 * Returns a point, line string, polygon or MultiGeometry according to the object's type. It
	 * returns null for any other type and for a point object with no coordinates. The optional
	 * transform is applied before the KML geometry is built.
	 */
	public static Geometry createGeometry(SpatialObject spatialObject, CRSTransform trans, AltitudeMode altitudeMode)
	{
		if (spatialObject instanceof SpatialPoint)
		{
			SpatialPoint spoint = (SpatialPoint) spatialObject;
			int count = spoint.getCoordinateCount();
			// Several coordinates become a MultiGeometry holding one Point per coordinate; a
			// single coordinate becomes a plain Point.
			if (count > 1)
			{
				MultiGeometry mg = new MultiGeometry();
				for (int i = 0; i < spoint.getCoordinateCount(); i++)
				{
					Coordinate coordinate = ((SpatialPoint) spatialObject).getCoordinate(i);

					if (trans != null)
					{
						coordinate = trans.transform(coordinate);
					}

					mg.geometry(createPoint(coordinate, altitudeMode));
				}
				return mg;
			}
			else if (count == 1)
			{
				Coordinate coordinate = ((SpatialPoint) spatialObject).getCoordinate(0);

				if (trans != null)
				{
					coordinate = trans.transform(coordinate);
				}

				return createPoint(coordinate, altitudeMode);
			}
		}
		else if (spatialObject instanceof SpatialLine)
		{
			List<Coordinate> coordinates = new ArrayList<Coordinate>();

			MultiGeometry multiGeometry = null;

			// The transform works on the path returned by copy(true), not on the object's own
			// path, so the object keeps its source coordinates.
			SPath spath = spatialObject.getPath().copy(true);
			if (trans != null)
			{
				spath.transform(trans, false);
			}

			// With more than one part, each part becomes its own line string inside a
			// MultiGeometry. With one part, its coordinates form a single line string returned
			// directly.
			if (spath.getPartCount() > 1)
			{
				multiGeometry = new MultiGeometry();
			}

			for (int pid = 0; pid < spath.getPartCount(); pid++)
			{
				SPart spart = spath.getPart(pid);
				for (LineSegmentIterator it = LineSegmentIterator.fromPart(spart, 0f); it.hasNext();)
				{
					LineSegment segment = it.next();
					// Consecutive segments share an endpoint, so only the first segment adds its
					// start point; segments A-B and B-C give the list A, B, C rather than A, B, B,
					// C.
					if (coordinates.size() == 0)
					{
						coordinates.add(segment.getPoint0());
						coordinates.add(segment.getPoint1());
					}
					else
					{
						coordinates.add(segment.getPoint1());
					}
				}

				if (multiGeometry != null)
				{
					multiGeometry.geometry(createLineString(coordinates, altitudeMode));
					// Clearing after each part keeps parts from running into each other. In the
					// single-part case the list is kept for the return below.
					coordinates.clear();
				}
			}

			if (multiGeometry != null)
			{
				return multiGeometry;
			}
			else
			{
				return createLineString(coordinates, altitudeMode);
			}
		}
		else if (spatialObject instanceof SpatialArea)
		{
			List<Coordinate> coordinates = new ArrayList<Coordinate>();

			SPath spath = spatialObject.getPath().copy(true);
			if (trans != null)
			{
				spath.transform(trans, false);
			}

			LinearRing outerBoundary = null;
			ArrayList<LinearRing> innerBoundaries = null;

			for (int pid = 0; pid < spath.getPartCount(); pid++)
			{
				SPart spart = spath.getPart(pid);
				for (LineSegmentIterator it = LineSegmentIterator.fromPart(spart, 0f); it.hasNext();)
				{
					LineSegment segment = it.next();
					if (coordinates.size() == 0)
					{
						coordinates.add(segment.getPoint0());
						coordinates.add(segment.getPoint1());
					}
					else
					{
						coordinates.add(segment.getPoint1());
					}
				}

				// The first part is taken as the outer boundary and every later part as a hole, so
				// the part order in the path decides which ring is outer.
				if (outerBoundary == null)
				{
					outerBoundary = LinearRing.createFromCoordinates(coordinates.toArray(new Coordinate[0]));
				}
				else
				{
					if (innerBoundaries == null)
					{
						innerBoundaries = new ArrayList<LinearRing>();
					}
					innerBoundaries.add(LinearRing.createFromCoordinates(coordinates.toArray(new Coordinate[0])));
				}
				// Cleared so the next ring starts empty and the first-segment rule above applies
				// to it again.
				coordinates.clear();
			}

			// innerBoundaries stays null when the area has only one part.
			Polygon polygon = Polygon.create(outerBoundary, innerBoundaries);
			polygon.altitudeMode(defaultAltitudeMode);

			if (altitudeMode != null)
			{
				polygon.altitudeMode(altitudeMode);
			}

			return polygon;
		}
		return null;
	}

	private static LineString createLineString(List<Coordinate> coordinates, AltitudeMode altitudeMode)
	{
		LineString ls = LineString.createFromCoordinates(coordinates.toArray(new Coordinate[0]));
		ls.altitudeMode(defaultAltitudeMode);
		if (altitudeMode != null)
		{
			ls.altitudeMode(altitudeMode);
		}
		return ls;
	}

	private static Point createPoint(Coordinate coordinate, AltitudeMode altitudeMode)
	{
		Point p = Point.createFromCoordinate(coordinate);
		p.altitudeMode(defaultAltitudeMode);
		if (altitudeMode != null)
		{
			p.altitudeMode(altitudeMode);
		}
		return p;
	}

	/**
	 * Builds the whole KML tree in memory and writes it once at the end. When definitionCRS is
	 * given it is the source system for reprojection to EPSG 4326, the system KML coordinates use;
	 * with null, coordinates are written as stored.
	 */
	public static void writeModels(DataSet dataSet, String fileName, Legend legend, Model[] models, String definitionCRS) throws Exception
	{
		String filePath = fileName;
		// The lower-cased extension decides the output form below, so .KMZ and .kmz both produce
		// an archive.
		String extension = FileSystem.getExtension(fileName).toLowerCase();

		// Writing to a side file leaves an existing target untouched until the new content has
		// been fully saved.
		String tempFileName = fileName + ".part";

		KMLFile kmlFile = new KMLFile();
		KMLDocument doc = new KMLDocument();
		kmlFile.feature(doc);

		CRSTransform trans = null;
		if (definitionCRS != null)
		{
			trans = new CRSTransform(definitionCRS, "4326");
			Message.print("Write", "Transforming geometry data from '" + definitionCRS + "' to '4326'");
		}

		// Collects symbol images from point renderers across all models; they are only used in the
		// KMZ branch.
		ResourcesList resources = new ResourcesList();

		// Advances only for models that get a style, so ids run Style1, Style2 in model order and
		// placemarks refer to them as #Style1 and so on.
		int styleCount = 1;

		for (Model model : models)
		{
			Folder modelFolder = new Folder();
			doc.feature(modelFolder);

			modelFolder.name("Model " + model.getId() + " (" + model.getDefinition().getName() + ")");

			// A model without a legend setup gets no style, and its placemarks carry no styleUrl.
			LegendSetup ls = legend.getForModel(model.getId());
			Style style = null;

			if (ls != null)
			{
				style = createStyle(resources, modelFolder, null, ls);

				if (style != null)
				{
					Message.print("Write", "Found style for model " + model.getId());
					// Create a unique style id
					style.id("Style" + styleCount++);
					doc.style(style);
				}
			}
			else
			{
				Message.print("Write", "No legend found for model '" + model.getId() + "'");
			}

			for (SpatialInformationObject sio : model.getObjects())
			{
				Placemark placeMark = new Placemark();
				if (style != null)
				{
					placeMark.styleUrl("#" + style.getId());
				}
				modelFolder.feature(placeMark);

				// Placemark fields come from the attribute set named Attributes through kml_id,
				// kml_name, kml_description and kml_snippet; only the first matching set is read.
				AttributeSetDefinition def = model.getDefinition().findAttributeSet("Attributes");

				AttributeSet[] attributeSets = sio.getNamedAttributeSets(null, model.getDefinition(), "Attributes");
				if (attributeSets.length > 0)
				{
					AttributeSet as = attributeSets[0];

					placeMark.id(as.getString(sio, def, "kml_id", null));

					// When the legend holds a text renderer, the value of the label's source
					// attribute replaces kml_name as the placemark name.
					if (style != null && style.getLabelStyle() != null)
					{
						String sourceAttributeSetName = style.getLabelStyle()._labelAttributeSetName;
						String sourceAttributeName = style.getLabelStyle()._labelAttributeName;

						Object sourceValue = sio.getNamedAttributeValue(dataSet, model.getDefinition(), sourceAttributeSetName, sourceAttributeName);

						placeMark.name("" + sourceValue);
					}
					else
					{
						placeMark.name(as.getString(sio, def, "kml_name", null));
					}
					placeMark.description(as.getString(sio, def, "kml_description", null));
					placeMark.snippet(as.getString(sio, def, "kml_snippet", null));
				}
				else
				{
					// Without that attribute set the id is joined from model and object ids, so
					// model 7 and object 42 give 7/42.
					placeMark.id(model.getId() + "/" + sio.getObjectId());
				}

				// A null altitude mode means the default absolute mode applies to this geometry.
				Geometry geometry = createGeometry(sio.getSpatialObject(), trans, null);
				placeMark.geometry(geometry);
			}
		}

		// Any extension other than kmz, including kml or none, writes plain KML and leaves the
		// collected resources unused.
		if (!extension.equals("kml") && extension.equals("kmz"))
		{
			// The symbol images that the styles link to go into the archive next to doc.kml.
			ZipOutputStream zipStream = KMLStorage.saveKMZ(kmlFile, tempFileName, true);
			try
			{
				// The stream is closed in finally, so the archive is closed even if writing a
				// resource throws.
				resources.write(zipStream);
			}
			finally
			{
				zipStream.close();
			}
		}
		else
		{
			KMLStorage.saveKML(kmlFile, tempFileName);
		}

		File originalFile = new File(filePath);

		// The old file is removed before the rename. A failed rename leaves the .part file on disk
		// and raises an exception.
		if (originalFile.exists())
		{
			originalFile.delete();
		}

		if (!new File(tempFileName).renameTo(originalFile))
		{
			throw new RuntimeException("Write : Failed to rename file '" + tempFileName + "' to '" + filePath + "'");
		}
	}

	/**
	 * Passes one Style through the base renderer and then through each layout renderer in order. A
	 * later renderer of the same kind sets its part of the style again. The result is null when
	 * none of the renderers is supported.
	 */
	public static Style createStyle(ResourcesList resources, Folder modelFolder, Style style, LegendSetup ls)
	{
		style = createStyle(resources, modelFolder, style, ls.getRenderer(), ls.getModifierSet());

		for (int i = 0; i < ls.getLayoutSetupCount(); ++i)
		{
			LayoutSetup lset = ls.getLayoutSetup(i);
			style = createStyle(resources, modelFolder, style, lset.getRenderer(), lset.getModifierSet());
		}

		return style;
	}

	/**
	 * Adds the style part that matches the renderer's kind, creating the Style when first needed.
	 * An unsupported renderer or a failed symbol render returns the given style unchanged, which
	 * may be null.
	 */
	public static Style createStyle(ResourcesList resources, Folder modelFolder, Style style, Renderer renderer, ModifierSet ms)
	{
		if (LegendUtil.isPathRenderer(renderer))
		{
			if (style == null)
			{
				style = new Style();
			}

			// Each path renderer sets the folder's visibility, so when there are several, the last
			// one wins.
			modelFolder.visibility(LegendUtil.getBasicVisibility(renderer, ms));

			Boolean outlineVisibility = LegendUtil.getOutlineVisibility(renderer, ms);
			// The Boolean is unboxed here; LegendUtil builds it from a comparison, so it is never
			// null.
			if (outlineVisibility)
			{
				LineStyle ls = new LineStyle();
				ls.color(LegendUtil.getOutlineColor(renderer, ms));
				ls.width(LegendUtil.getOutlineWidth(renderer, ms).floatValue());
				style.lineStyle(ls);
			}

			Boolean fillVisibility = LegendUtil.getFillVisibility(renderer, ms);
			if (fillVisibility)
			{
				PolyStyle ps = new PolyStyle();
				// The polygon outline follows the outline visibility, so an area with fill but no
				// outline shows fill only.
				ps.outline(outlineVisibility);
				ps.fill(true);
				ps.color(LegendUtil.getFillColor(renderer, ms));
				style.polyStyle(ps);
			}
		}
		else if (LegendUtil.isTextRenderer(renderer))
		{
			if (style == null)
			{
				style = new Style();
			}
			LabelStyle ls = new LabelStyle();
			ls.scale(1f);
			// The label source names are kept on the LabelStyle so writeModels can look up each
			// object's value and use it as the placemark name.
			ls._labelAttributeSetName = LegendUtil.getTextAttributeSetName(renderer, ms);
			ls._labelAttributeName = LegendUtil.getTextAttributeName(renderer, ms);
			style.labelStyle(ls);
		}
		else if (LegendUtil.isPointRenderer(renderer))
		{
			String library = LegendUtil.getPointSymbolLibrary(renderer, ms);
			String name = LegendUtil.getPointSymbolName(renderer, ms);
			// Every point symbol is rendered at 32 pixels, black on white.
			Integer size = 32;
			Color fgc = Color.BLACK;
			Color bgc = Color.WHITE;
			try
			{
				byte[] imageData = LegendUtil.getSymbol(library, name, size, fgc, bgc);
				// The same relative path serves as the archive entry name and the icon href, so
				// the icon resolves inside the KMZ. getSymbol can return null data, and
				// ResourcesList.write skips such items.
				String resourceName = "files/" + name + ".png";
				resources.addResource(resourceName, imageData);

				if (style == null)
				{
					style = new Style();
				}
				IconStyle is = new IconStyle();
				is.scale(1f);
				is.icon(Icon.createHref(resourceName));
				style.iconStyle(is);
			}
			catch (Exception e)
			{
				Message.printError("Write", e, "Error while rendering symbol.");
			}

		}
		else
		{
			Message.print("Write", "Renderer not supported : " + renderer);
		}
		return style;
	}
}
