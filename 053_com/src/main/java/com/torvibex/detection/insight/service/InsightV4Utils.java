/*
 * Reads and writes InSight ContextScene XML documents of version 4.0. Label, photo, 2D box and
 * segmentation reading is passed on to InsightV2Utils. Import builds a map from SRS id to an
 * optional CRSTransform and a map from label id to name. It then turns Object3D or Line3D elements
 * into a 3D model, which it saves as a memory dataset at the target path. Export opens a dataset
 * through an Orbit client and moves its coordinates into a local CRS centred on the dataset
 * bounds. It appends Object3D or Line3D elements, fills the Labels element from label names
 * gathered during that pass, and writes the XML unless the monitor was cancelled.
 */
package com.torvibex.detection.insight.service;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.insight.model.Insight2DBox;
import com.torvibex.detection.insight.model.Insight2DSegmentation;
import com.torvibex.detection.insight.model.Insight3DSegmentation;
import com.torvibex.detection.insight.model.InsightLabel;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBoxUtil;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Tools to help in reading and writing the xml InSight specifications v4.0 .
 */
final class InsightV4Utils {

	/**
	 * Test whether document version is corresponding to supported version.
	 * 
	 * @param version XML document version (null will be not accepted)
	 * 
	 * @return - true if version is corresponding to supported version
	 *         <p>
	 *         - false in other cases
	 */
	protected static boolean thisVersion(final String version) {
		// A null version is rejected before equals is called, so no NullPointerException can occur
		// here.
		if (version == null) {
			return false;
		}
		// The match is exact and case-sensitive, so strings such as "4.00", "4" or " 4.0" are all
		// rejected.
		if (!version.equals("4.0")) {
			return false;
		}
		return true;
	}

	/**
	 * Return Annotations element from document element or null if not found.
	 * 
	 * @param documentElement XML document element to search in
	 * 
	 * @return Annotation element or null if not found
	 */
	protected static Element getAnnotationsElement(final Element documentElement) {
		// The Annotations lookup is the same as in version 2.0, so the call goes straight to the
		// v2 helper.
		return InsightV2Utils.getAnnotationsElement(documentElement);
	}

	/**
	 * Read images id and paths from xml file element.
	 * <p>
	 * Optional.
	 * 
	 * @param documentElement XML document element
	 * @param monitor         Progress monitor to cancel
	 * 
	 * @return Map of images paths<br>
	 *         - key: image id value: image path<br>
	 *         - null if references are not given
	 */
	protected static HashMap<String, String> readPhotos(final Element documentElement,
			final ProgressMonitor monitor) {
		// Version 4.0 lists images under References/Reference with a child Path, not in the layout
		// the v2 reader expects, so the id-to-path map is built here first.
		Element references = XMLDocuments.getChildElement(documentElement, "References");
		if (references != null) {
			// When References is missing or has no Reference children, the code falls through to
			// the v2 reader with a null map.
			Element[] xmlReferences = XMLDocuments.getChildren2(references, "Reference");
			if (xmlReferences != null && xmlReferences.length > 0) {
				// Each Reference adds one entry keyed by its id attribute, with "" as the default
				// when Path is missing. A later Reference with the same id replaces the earlier
				// path.
				HashMap<String, String> photoFiles = new HashMap<String, String>();
				for (int i = 0; i < xmlReferences.length; i++) {
					Element photoElement = xmlReferences[i];
					String photoId = photoElement.getAttribute("id");
					String photoFile = XMLDocuments.getChildValue(photoElement, "Path", "");
					photoFiles.put(photoId, photoFile);
				}
				// The photos are read by the v2 reader, which is given the path map built here.
				return InsightV2Utils.readPhotos(documentElement, photoFiles, monitor);
			}
		}
		// A null map tells the v2 reader that no reference paths were given.
		return InsightV2Utils.readPhotos(documentElement, null, monitor);
	}

	/**
	 * Read labels from xml file element.
	 * <p>
	 * Optional.
	 * 
	 * @param documentElement XML document element
	 * 
	 * @return Array list of labels or null if not found
	 */
	protected static ArrayList<InsightLabel> readLabels(final Element documentElement) {
		// Labels have the same layout as in version 2.0, so reading is passed on to the v2 reader.
		return InsightV2Utils.readLabels(documentElement);
	}

	/**
	 * Read 2D boxes from xml file element.
	 * <p>
	 * * Optional.
	 * 
	 * @param documentElement XML document element
	 * @param labelNames      Map of label names
	 *                        <p>
	 *                        - key: label id<br>
	 *                        - value: label name
	 * @param monitor         Progress monitor to cancel
	 * 
	 * @return Array list of 2D boxes or null if not found
	 */
	protected static ArrayList<Insight2DBox> read2DBoxes(final Element documentElement,
			final HashMap<String, String> labelNames, final ProgressMonitor monitor) {
		// 2D boxes are read by the v2 reader; labelNames maps label ids to the names attached to
		// each box.
		return InsightV2Utils.read2DBoxes(documentElement, labelNames, monitor);
	}

	/**
	 * Read 2D segmentations from xml file element.
	 * <p>
	 * Optional.
	 * 
	 * @param documentElement XML document element
	 * @param labelNames      Map of label names
	 *                        <p>
	 *                        - key: label id<br>
	 *                        - value: label name
	 * @param photoPath       Parent path of photos
	 * @param monitor         Progress monitor to cancel
	 * 
	 * @return Array list of 2D segmentations or null if not found
	 */
	protected static ArrayList<Insight2DSegmentation> read2DSegmentations(final Element documentElement,
			final HashMap<String, String> labelNames, final String photoPath, final ProgressMonitor monitor) {
		// 2D segmentations are read by the v2 reader, with photoPath as the parent folder for
		// their image files.
		return InsightV2Utils.read2DSegmentations(documentElement, labelNames, photoPath, monitor);
	}

	/**
	 * Read 3D segmentations from xml file element.
	 * <p>
	 * Optional.
	 * 
	 * @param documentElement XML document element
	 * @param labelNames      Map of label names
	 *                        <p>
	 *                        - key: label id<br>
	 *                        - value: label name
	 * @param photoPath       Parent path of photos
	 * @param monitor         Progress monitor to cancel
	 * 
	 * @return Array list of 3D segmentations or null if not found
	 */
	protected static ArrayList<Insight3DSegmentation> read3DSegmentations(final Element documentElement,
			final HashMap<String, String> labelNames, final String photoPath, final ProgressMonitor monitor) {
		// 3D segmentations are read by the v2 reader with the same arguments as for 2D
		// segmentations.
		return InsightV2Utils.read3DSegmentations(documentElement, labelNames, photoPath, monitor);
	}

	/**
	 * Import given object type from xml InSight file.
	 * 
	 * @param xmlFilePath Absolute path of file to be imported
	 * @param objectType  Type of objects to be imported (7: boxes 3D, 5: lines 3D,
	 *                    1: points 3D)
	 * @param targetPath  Target path of dataset
	 * @param forceUtm    Indicates if created dataset has to be created in UTM
	 * @param monitor     Progress monitor to cancel
	 * 
	 * @throws Exception - Throw an error when the scene cannot be imported
	 */
	protected static void import3DObjectsFromScene(final String xmlFilePath, final int objectType,
			final String targetPath, final boolean forceUtm, final ProgressMonitor monitor) throws Exception {

		// The whole file is parsed into memory before anything is read. The SRS map is built first
		// because both import helpers look up their SRSId in it.
		Document document = XMLDocuments.readDocument(xmlFilePath);
		Element root = XMLDocuments.getDocumentElement(document);
		// A SpatialReferenceSystems element with one or more SRS children is expected; each child
		// is keyed by its id attribute.
		Element spatialRef = XMLDocuments.getChildElement(root, "SpatialReferenceSystems");
		Element[] spatialRefsXML = XMLDocuments.getChildren2(spatialRef, "SRS");
		HashMap<String, CRSTransform> spatialRefs = new HashMap<String, CRSTransform>();
		// Each SRS gives one map entry whose value stays null unless a UTM transform is built. A
		// null value means the coordinates are kept unchanged on import.
		for (Element srs : spatialRefsXML) {
			CRSTransform transform = null;

			String id = XMLDocuments.getAttributeValue(srs, "id", "");
			String definition = XMLDocuments.getChildValue(srs, "Definition", "");
			// An SRS with an empty Definition is skipped entirely, so spatialRefs.get on its id
			// later returns null, the same as for an unknown id.
			if (!definition.isEmpty()) {
				Message.print(InsightV4Utils.class.getSimpleName(), "Found SRS '" + definition + "'");
				// Only definitions recognised as ENU can yield a transform; any other non-empty
				// definition is stored with a null value.
				if (InsightSRSUtils.startSrsDefinitionWithENU(definition)) {
					double latitude, longitude;
					// values[0] is parsed as latitude and values[1] as longitude. Non-numeric text
					// makes Double.parseDouble throw NumberFormatException, which stops the
					// import.
					String[] values = InsightSRSUtils.getLatLonValues(definition);
					latitude = Double.parseDouble(values[0]);
					longitude = Double.parseDouble(values[1]);

					// The local CRS is anchored at the parsed longitude and latitude on WGS84. It
					// is only used as the source of the UTM transform below.
					CRS sourceCrs = LocalGeoGraphicPlane.createDegLocalCRS(definition, CRS.getWGS84_2D(), longitude,
							latitude, true);
					Message.print(InsightV4Utils.class.getSimpleName(),
							"Created local crs at lon: " + longitude + ", lat: " + latitude);
					// Without forceUtm the transform stays null, so imported coordinates are saved
					// in the file's local frame and no CRS is set on the dataset.
					if (forceUtm) {
						// The UTM zone code is picked from the SRS origin, so every object under
						// this SRS goes to the zone of that origin.
						int crsCode = CRSFactory.getUTMCRSCodeAt(longitude, latitude);
						CRS targetCrs = CRSFactory.getCRS("" + crsCode);
						transform = CRSTransform.create(sourceCrs, targetCrs);
						Message.print(InsightV4Utils.class.getSimpleName(),
								"Saving to target UTM " + targetCrs.getCode());
					}
				}
				// The entry is added even when transform is null, so callers cannot tell an id
				// mapped to no transform from a missing id.
				spatialRefs.put(id, transform);
			}
		}
		Element annotations = XMLDocuments.getChildElement(root, "Annotations");
		// The label map stays null when there is no Labels element. The import helpers then store
		// an empty label name for every object.
		Element labels = XMLDocuments.getChildElement(annotations, "Labels");
		HashMap<String, String> labelNames = null;

		if (labels != null) {
			labelNames = new HashMap<String, String>();
			Element[] xmlLabels = XMLDocuments.getChildren2(labels, "Label");
			// The label loop stops early when the monitor asks to cancel or to stop, leaving a
			// partial map. A repeated label id keeps the last name read.
			for (int i = 0; i < xmlLabels.length
					&& (monitor == null || !monitor.shouldCancel() && !monitor.shouldStop()); i++) {
				Element label = xmlLabels[i];
				String id = XMLDocuments.getAttributeValue(label, "id", "");
				String labelName = XMLDocuments.getChildValue(label, "Name", "");
				labelNames.put(id, labelName);
			}
		}
		// objectType selects the branch: 7 imports boxes, 5 imports lines, and 1 only logs a
		// message. Any other value parses the file but writes nothing.
		if (objectType == 7) {
			Message.print(InsightV4Utils.class.getSimpleName(), "Import Boxes 3D from ContextScene.xml.");
			Element objects = XMLDocuments.getChildElement(annotations, "Objects3D");
			if (objects != null) {
				importObjects3D(objects, spatialRefs, labelNames, targetPath, monitor);
			} else {
				Message.print(InsightV4Utils.class.getSimpleName(), "No element Objects3D in ContextScene.xml.");
			}
		}

		// The Lines3D branch uses the same SRS and label maps as the box branch but writes a line
		// model.
		if (objectType == 5) {
			Message.print(InsightV4Utils.class.getSimpleName(), "Import Lines 3D from ContextScene.xml.");
			Element lines = XMLDocuments.getChildElement(annotations, "Lines3D");
			if (lines != null) {
				importLines3D(lines, spatialRefs, labelNames, targetPath, monitor);
			} else {
				Message.print(InsightV4Utils.class.getSimpleName(), "No element Lines3D in ContextScene.xml.");
			}
		}

		// For points no dataset is created; the method returns after the message.
		if (objectType == 1) {
			Message.print(InsightV4Utils.class.getSimpleName(), "Import Points 3D from ContextScene.xml is currently unavailable.");
		}
	}

	/**
	 * Each Object3D becomes one box in a fresh box model, and the model is saved as a single-model
	 * dataset at targetPath. The method returns without writing anything when the Objects element
	 * is missing.
	 */
	private static void importObjects3D(final Element objects3DElement, final HashMap<String, CRSTransform> spatialRefs,
			final HashMap<String, String> labelNames, final String targetPath, final ProgressMonitor monitor) {
		Message.print(InsightV4Utils.class.getSimpleName(), "Import Objects3D from ContextScene.xml.");
		// The model's attribute order must match the Object[] built for each object below: id,
		// label id, label name, then xmin, ymin, zmin, xmax, ymax, zmax.
		Model modelBox3D = createModelBox3D();
		String srsId = XMLDocuments.getChildValue(objects3DElement, "SRSId", "");
		// An SRSId that is missing or absent from the map yields null, so the boxes keep their
		// file coordinates.
		CRSTransform crsTransform = spatialRefs.get(srsId);
		Element objects = XMLDocuments.getChildElement(objects3DElement, "Objects");
		// Returning here writes no dataset at all, not even an empty one.
		if (objects == null) {
			Message.print(InsightV4Utils.class.getSimpleName(), "No element Objects found in ContextScene.xml.");
			return;
		}
		// The task length equals the object count, so positionWithMessage(i, ...) advances one
		// step per object.
		Element[] xmlObjects = XMLDocuments.getChildren2(objects, "Object3D");
		Message.print(InsightV4Utils.class.getSimpleName(), "Found " + xmlObjects.length + " objects");
		if (monitor != null) {
			monitor.newTask("Importing...", 0.0, xmlObjects.length);
		}

		// This loop checks only shouldCancel, unlike the label loop, which also checks shouldStop.
		// A cancelled import still saves the boxes read so far.
		for (int i = 0; i < xmlObjects.length && (monitor == null || !monitor.shouldCancel()); i++) {
			if (monitor != null) {
				monitor.positionWithMessage(i, "Importing " + (i + 1) + "/" + xmlObjects.length + " object(s)");
			}
			Element objectElement = xmlObjects[i];

			// Get definitions
			ModelDefinition modelDefinition = modelBox3D.getDefinition();
			// The definition, attribute set and coordinate model are fetched again on every pass;
			// they come from the same model each time.
			AttributeSetDefinition asd = modelDefinition.findAttributeSet("Attributes");
			CoordinateModel cm = modelDefinition.getCoordinateModel();

			// Read the xml object
			String id = XMLDocuments.getAttributeValue(objectElement, "id", "");

			// Labels
			String labelId = XMLDocuments.getChildValue(objectElement, "LabelInfo/LabelId", "");
			// The label name falls back to "" when there is no label map or the object's LabelId
			// is not in it.
			String labelName = "";
			if (labelNames != null) {
				if (labelNames.containsKey(labelId)) {
					labelName = labelNames.get(labelId);
				}
			}

			// Each Box3D bound is read with "0.0" as the default text, so a missing bound is
			// stored as 0.0 rather than failing.
			String sxmin = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/xmin", "0.0");
			Double xmin = Numbers.getDouble(sxmin);
			String symin = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/ymin", "0.0");
			Double ymin = Numbers.getDouble(symin);
			String szmin = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/zmin", "0.0");
			Double zmin = Numbers.getDouble(szmin);
			String sxmax = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/xmax", "0.0");
			Double xmax = Numbers.getDouble(sxmax);
			String symax = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/ymax", "0.0");
			Double ymax = Numbers.getDouble(symax);
			String szmax = XMLDocuments.getChildValue(objectElement, "RotatedBox3D/Box3D/zmax", "0.0");
			Double zmax = Numbers.getDouble(szmax);

			// Values are given by position, so adding or reordering attributes in createModelBox3D
			// must be matched in this array.
			AttributeSet attributes = AttributeSet.create(asd, 0L,
					new Object[] { id, labelId, labelName, xmin, ymin, zmin, xmax, ymax, zmax }, true);

			// The box geometry is built from the untransformed bounds; the attribute values above
			// keep the file's local numbers even after the transform below.
			SpatialArea spatial = SpatialBoxUtil.getNewSpatialBoxXYZ(cm, xmin, ymin, zmin, xmax, ymax, zmax);

			// The transform is applied to the geometry only, and only when the SRS produced a UTM
			// transform.
			if (crsTransform != null) {
				spatial.transform(crsTransform, false);
			}

			// The object id must be a decimal long: an empty or non-numeric id attribute makes
			// Long.parseLong throw NumberFormatException and aborts the import.
			SpatialInformationObject so = SpatialInformationObject.create(Long.parseLong(id), spatial, attributes);
			modelBox3D.addObject(so, true);
		}

		// Save the dataset
		DataSetDescription dsd = new DataSetDescription(targetPath);
		// The CRS and the box data type are set on the description only when a transform exists.
		// Otherwise saveFile is called with useCRS false.
		boolean useCRS = false;
		if (crsTransform != null) {
			dsd.setCRS(crsTransform.getTargetCRS());
			dsd.setDataType(DetectorManager.FEATURETYPE_BOX);
			useCRS = true;
		}

		Message.print(InsightV4Utils.class.getSimpleName(), "Writing target file '" + targetPath + "'");
		// The dataset wraps just the one box model and is saved to the same path given in its
		// description.
		MemoryDataSet dataset = new MemoryDataSet(dsd, DataSetPermissions.FULL, new Model[] { modelBox3D }, null,
				targetPath, null, null);
		// Save errors are passed on to the caller.
		try {
			// Checked save exceptions are wrapped in RuntimeException, because the method does not
			// declare throws.
			dataset.saveFile(targetPath, useCRS, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each Line3D becomes one line object in a model built here with three string attributes. The
	 * model is saved as a single-model dataset at targetPath.
	 */
	private static void importLines3D(final Element lines3DElement, final HashMap<String, CRSTransform> spatialRefs,
			final HashMap<String, String> labelNames, final String targetPath, final ProgressMonitor monitor) {

		Message.print(InsightV4Utils.class.getSimpleName(), "Import Objects3D from ContextScene.xml.");

		// The attribute order id, label id, label name must match the Object[] built in
		// readLine3D.
		AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
		
		asd.add(new AttributeDefinition("id", null, 8, null));
		asd.add(new AttributeDefinition("LabelInfo.LabelId", null, 8, null));
		asd.add(new AttributeDefinition("LabelInfo.LabelId.Name", null, 8, null));
		
		// The model is 3D, so vertex z values read from the file are kept on each line.
		CoordinateModel cm = CoordinateModel.CM_3D;
		
		// Geometry type 5: line
		ModelDefinition modelLine3D = new ModelDefinition(1L, "Model", cm, 5, 1);
				
		modelLine3D.addAttributeSet(asd);
		
		// The model starts empty; objects are added one per Line3D below.
		Model model = Model.create(modelLine3D);

		String srsId = XMLDocuments.getChildValue(lines3DElement, "SRSId", "");
		// A null result, from a missing SRSId, an unmapped id or a non-UTM SRS, leaves line
		// coordinates untransformed.
		CRSTransform crsTransform = spatialRefs.get(srsId);
		Element lines = XMLDocuments.getChildElement(lines3DElement, "Lines");
		// A missing Lines element ends the import with no dataset written.
		if (lines == null) {
			return;
		}
		Element[] xmlObjects = XMLDocuments.getChildren2(lines, "Line3D");
		Message.print(InsightV4Utils.class.getSimpleName(), "Found " + xmlObjects.length + " objects");
		
		if (monitor != null) {
			monitor.newTask("Importing...", 0.0, xmlObjects.length);
		}
		
		// Only shouldCancel stops this loop; lines read before cancellation are still saved.
		for (int i = 0; i < xmlObjects.length && (monitor == null || !monitor.shouldCancel()); i++) {
			if (monitor != null) {
				monitor.positionWithMessage(i, "Importing " + (i + 1) + "/" + xmlObjects.length + " object(s)");
			}
			Element line = xmlObjects[i];

			// Each line is built from the shared model definition so its attribute set matches the
			// model it is added to.
			SpatialInformationObject line3D = readLine3D(model.getDefinition(), line, labelNames, crsTransform);

			model.addObject(line3D, true);
		}
		
		// Save the dataset
		DataSetDescription dsd = new DataSetDescription(targetPath);
		
		boolean useCRS = false;
		// Unlike the box import, no data type is set on the description; only the target CRS is.
		if (crsTransform != null) {
			dsd.setCRS(crsTransform.getTargetCRS());
			useCRS = true;
		}

		Message.print(InsightV4Utils.class.getSimpleName(), "Writing target file '" + targetPath + "'");
		MemoryDataSet dataset = new MemoryDataSet(dsd, DataSetPermissions.FULL, new Model[] { model }, null,
				targetPath, null, null);

		// As with boxes, save failures surface as RuntimeException wrapping the original
		// exception.
		try {
			dataset.saveFile(targetPath, useCRS, false);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The line geometry is taken from the order of the Line3D's segments, not from the order of
	 * its Vertex elements. Vertices are keyed by id, and segments are chained into one vertex
	 * sequence by buildVertexChain.
	 */
	private static SpatialInformationObject readLine3D(final ModelDefinition modelDefinition, final Element lineElement,
			final HashMap<String, String> labelNames, final CRSTransform spatial) {
		AttributeSetDefinition asd = modelDefinition.findAttributeSet("Attributes");
		modelDefinition.getCoordinateModel();

		// The id attribute must be a decimal long, because it becomes the object id through
		// Long.parseLong at the end.
		String id = XMLDocuments.getAttributeValue(lineElement, "id", "");

		// The label name is "" when no label map is given or the LabelId is unknown.
		String labelId = XMLDocuments.getChildValue(lineElement, "LabelInfo/LabelId", "");
		String labelName = "";
		if (labelNames != null) {
			if (labelNames.containsKey(labelId)) {
				labelName = labelNames.get(labelId);
			}
		}

		// The Vertices and Segments children are both needed to build the line.
		Element vertices = XMLDocuments.getChildElement(lineElement, "Vertices");
		Element[] xmlVertices = XMLDocuments.getChildren2(vertices, "Vertex");
		HashMap<String, Coord3dDouble> vertexLocations = new HashMap<String, Coord3dDouble>();
		HashMap<String, Double> vertexDiameters = new HashMap<String, Double>();
		// A repeated vertex id replaces the earlier position and diameter, because both maps use
		// put.
		for (Element vertex : xmlVertices) {
			String idVertex = XMLDocuments.getAttributeValue(vertex, "id", "");
			String sx = XMLDocuments.getChildValue(vertex, "Position/x", "0.0");
			Double x = Numbers.getDouble(sx);
			String sy = XMLDocuments.getChildValue(vertex, "Position/y", "0.0");
			Double y = Numbers.getDouble(sy);
			String sz = XMLDocuments.getChildValue(vertex, "Position/z", "0.0");
			Double z = Numbers.getDouble(sz);

			String sdia = XMLDocuments.getChildValue(vertex, "Diameter", "0.0");
			Double dia = Numbers.getDouble(sdia);

			// Diameters are collected per vertex but are not stored on the resulting object.
			vertexLocations.put(idVertex, new Coord3dDouble(x, y, z));
			vertexDiameters.put(idVertex, dia);
		}

		// Each Segment gives one pair of vertex ids, with "" when VertexId1 or VertexId2 is
		// missing.
		Element segmentsElement = XMLDocuments.getChildElement(lineElement, "Segments");
		Element[] xmlSegments = XMLDocuments.getChildren2(segmentsElement, "Segment");
		List<String[]> segments = new ArrayList<>();
		for (Element segment : xmlSegments) {
			String vertexIdString1 = XMLDocuments.getChildValue(segment, "VertexId1", "");
			String vertexIdString2 = XMLDocuments.getChildValue(segment, "VertexId2", "");
			// The pairs are kept in file order, because buildVertexChain starts from the first
			// pair.
			segments.add(new String[] { vertexIdString1, vertexIdString2 });
		}
		// For segments (0,1),(1,2),(2,0) the chain is [0,1,2,0], so a closed loop repeats its
		// first vertex at the end.
		List<String> chainId = buildVertexChain(segments);
		// Each chain id is looked up in the vertex map in chain order to give the coordinate array
		// for the single part.
		Coord3dDouble[] vertices2 = new Coord3dDouble[chainId.size()];
		for (int i = 0; i < chainId.size(); i++) {
			String vertexId = chainId.get(i);
			vertices2[i] = vertexLocations.get(vertexId);
		}
		// The line has one part, made from the chained coordinates.
		SPart part = SPart.fromCoordinates(vertices2, false);
		SPath path = SPath.fromPart(part);

		SpatialLine so = new SpatialLine(path);
		// The transform is applied after the path is built, so it moves every vertex of the line.
		if (spatial != null) {
			so.transform(spatial, false);
		}
		// The attribute values follow the order of the attribute set created in importLines3D.
		AttributeSet attributes = AttributeSet.create(asd, 0L,
				new Object[] { id, labelId, labelName }, true);

		// The parsed id is used as the object id; the same id is also kept as a string attribute.
		return SpatialInformationObject.create(Long.parseLong(id), so, attributes);
	}

	/**
	 * Export from detection dataset to ContextScene.xml
	 * 
	 * @param detection               Detection dataset to export
	 * @param targetAnnotationXmlFile Target context scene xml file
	 * @param monitor                 Progress monitor to cancel
	 * 
	 * @throws Exception - Throw an error when dataset cannot be loaded
	 *                   <p>
	 *                   - Throw an error when SAVE writing has failed
	 */
	public static void exportSAVE(final String detection, final String targetAnnotationXmlFile,
			final ProgressMonitor monitor) throws Exception {

		// The document is built in memory and written only at the end, so an exception or a cancel
		// leaves no output file.
		Document document = XMLDocuments.newDocument();
		Element root = XMLDocuments.appendElement(document, "ContextScene", null);
		root.setAttribute("version", "4.0");

		// The client is opened before the try, and the finally block closes it on both normal exit
		// and exceptions.
		I_OrbitClient client = OrbitClientFactory.create();
		client.open();
		try {

		Message.print(InsightV4Utils.class.getSimpleName(), "Read box dataset '" + detection + "'");
		// The dataset path in detection is opened through the client; model 1 is the one exported
		// below.
		I_DataSet box3dDataSet = client.openDataSet(detection);
		DataSetDescription boxDescr = box3dDataSet.getDataSetDescription();
		String featureType = boxDescr.getDataType();
		// A data type other than volume or box is only logged; export continues and each object is
		// handled by its own spatial type.
		if (featureType == null || (!featureType.equals(DetectorManager.FEATURETYPE_VOLUME)
				&& !featureType.equals(DetectorManager.FEATURETYPE_BOX))) {
			Message.print(InsightV4Utils.class.getSimpleName(), "No box dataset.");
		}

		// When the description has no CRS, DataSetCRS.getResourceCRS is tried. When both are null
		// the export fails with a RuntimeException before any XML is written.
		String datasetCrs = boxDescr.getCRS();
		if (datasetCrs == null) {
			Message.print(InsightV4Utils.class.getSimpleName(), "No box dataset CRS.");
			datasetCrs = DataSetCRS.getResourceCRS(detection);
			if (datasetCrs == null) {
				throw new RuntimeException(InsightV4Utils.class.getSimpleName() + " : No dataset CRS.");
			}
		}

		// The bounds' 2D centre, moved to WGS84, becomes the origin of the local SRS written into
		// the file.
		SpatialBounds bounds = box3dDataSet.getBounds();

		// The transformed centre gives longitude as x and latitude as y, the order
		// getSrsDefinition takes.
		CRSTransform transformToWgs = CRSTransform.create(CRS.getCRS(datasetCrs), CRS.getWGS84_2D());
		Coord3dDouble center2D = transformToWgs.transform(bounds.getCenter2D());
		double longitude = center2D.getX();
		double latitude = center2D.getY();
		// The single SRS always gets id "0", and Objects3D refers to it through SRSId.
		String srsId = "0";
		String srsDefinition = InsightSRSUtils.getSrsDefinition(longitude, latitude);
		// SpatialReferenceSystems is appended before Annotations, so it comes first in the written
		// document.
		appendSrs(root, srsDefinition, srsId);

		// Labels is created empty and filled after the object loop, once boxLabels has gathered
		// every label id seen.
		Element annotations = XMLDocuments.appendElement(root, "Annotations", null);
		Element labels = XMLDocuments.appendElement(annotations, "Labels", null);
		HashMap<String, String> boxLabels = new HashMap<>();
		Element objects = null;
		// Objects3D and its SRSId are appended even when no object turns out to be a box.
		Element objects3D = XMLDocuments.appendElement(annotations, "Objects3D", null);
		XMLDocuments.appendElement(objects3D, "SRSId", srsId);
		objects = XMLDocuments.appendElement(objects3D, "Objects", null);

		Message.print(InsightV4Utils.class.getSimpleName(), "Created local crs at lon: " + longitude + ", lat: " + latitude);
		// The local CRS is built from the same definition string written to the SRS element, so
		// exported coordinates match what the file declares.
		CRS sourceCrs = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), longitude, latitude, true);

		Message.print(InsightV4Utils.class.getSimpleName(),
				"Create CRS transformation from '" + datasetCrs + "' to '" + sourceCrs.getStringCode() + "'");

		// This transform moves each object from the dataset CRS into that local CRS before its
		// bounds are written.
		CRSTransform transform = CRSTransform.create(CRS.getCRS(datasetCrs), sourceCrs);
		// Only model 1 of the dataset is exported.
		Model box3DModel = box3dDataSet.getModel(1L);
		ModelDefinition modelDefinition = box3DModel.getDefinition();
		int objectCount = box3DModel.getObjectCount();
		Message.print(InsightV4Utils.class.getSimpleName(), "Found " + objectCount + " objects");

		if (monitor != null) {
			monitor.newTask("Exporting...", 0.0, objectCount);
		}

		// The loop checks only shouldCancel. After a cancel the file is not written at all, as
		// checked after the finally block.
		for (int i = 0; i < objectCount && (monitor == null || !monitor.shouldCancel()); i++) {
			if (monitor != null) {
				monitor.positionWithMessage(i, "Exporting " + (i + 1) + "/" + objectCount + " object(s)");
			}
			SpatialInformationObject si = box3DModel.getObject(i);
			// Objects of type 6 or 7 are written as boxes; types 1 and 5 are only logged, and any
			// other type is skipped without a message.
			int soType = si.getSpatialObject().getType();
			// Types 7 and 6: box 3D, 1: point, 5: line
			if (soType == 7 || soType == 6) {
				Message.print(InsightV4Utils.class.getSimpleName(), "Adding object of type box 3D.");
				appendBox3DElement(modelDefinition, si, objects, transform, boxLabels);
			} else if (soType == 1) {
				Message.print(InsightV4Utils.class.getSimpleName(), " Objects of type point not supported yet.");
			} else if (soType == 5) {
				Message.print(InsightV4Utils.class.getSimpleName(), " Objects of type line not supported yet.");
			}
		}

		// One Label element is written per collected id, in HashMap order, with its first-seen
		// name and Object set to "true".
		if (!boxLabels.isEmpty()) {
			for (String labelId : boxLabels.keySet()) {
				Element label = XMLDocuments.appendElement(labels, "Label", null);
				label.setAttribute("id", labelId);
				XMLDocuments.appendElement(label, "Name", boxLabels.get(labelId));
				XMLDocuments.appendElement(label, "Object", "true");
			}
		}

		} finally {
		// The client is closed before the cancel check and before the document is written.
		client.close();
		}
		// A cancelled export returns here, so no partial XML file is written.
		if (monitor != null && monitor.shouldCancel()) {
			return;
		}

		Message.print(InsightV4Utils.class.getSimpleName(), "Writing target xml file '" + targetAnnotationXmlFile + "'");
		// The whole document is written at once to the target path.
		XMLDocuments.writeDocument(document, targetAnnotationXmlFile, true);
	}

	/**
	 * Export boxes 3D or lines 3D from vector dataset to ContextScene.xml.
	 * 
	 * @param detection               Vector dataset to export
	 * @param targetAnnotationXmlFile Target context scene xml file
	 * @param monitor                 Progress monitor to cancel
	 * 
	 * @throws Exception - Throw an error when dataset cannot be loaded or the file
	 *                   cannot be written
	 */
	public static void export(final String detection, final String targetAnnotationXmlFile,
			final ProgressMonitor monitor) throws Exception {

		// New doc
		Document document = XMLDocuments.newDocument();
		// Same layout as exportSAVE, except that the objects element is chosen by the first
		// object's type.
		Element root = XMLDocuments.appendElement(document, "ContextScene", null);
		root.setAttribute("version", "4.0");

		// The client is closed in the finally block whether export succeeds or throws.
		I_OrbitClient client = OrbitClientFactory.create();
		client.open();
		try {

		Message.print(InsightV4Utils.class.getSimpleName(), "Read vector dataset '" + detection + "'");
		I_DataSet dataSet = client.openDataSet(detection);
		DataSetDescription descr = dataSet.getDataSetDescription();
		// The CRS comes from the description, else from DataSetCRS.getResourceCRS, else the export
		// fails with a RuntimeException.
		String datasetCRS = descr.getCRS();
		if (datasetCRS == null) {
			Message.print(InsightV4Utils.class.getSimpleName(), "No dataset CRS.");
			datasetCRS = DataSetCRS.getResourceCRS(detection);
			if (datasetCRS == null) {
				throw new RuntimeException(InsightV4Utils.class.getSimpleName() + " : No dataset CRS.");
			}
		}

		// Create a new SpatialReferenceSystems element
		SpatialBounds bounds = dataSet.getBounds();

		// The centre of the dataset bounds in WGS84 sets the origin of the local SRS, for example
		// the centre of a city block.
		CRSTransform transformToWgs = CRSTransform.create(CRS.getCRS(datasetCRS), CRS.getWGS84_2D());
		Coord3dDouble center2D = transformToWgs.transform(bounds.getCenter2D());
		double longitude = center2D.getX();
		double latitude = center2D.getY();
		String srsDefinition = InsightSRSUtils.getSrsDefinition(longitude, latitude);
		// The single SRS id "0" is passed to the object writers so their SRSId points back to this
		// SRS.
		String srsId = "0";
		appendSrs(root, srsDefinition, srsId);

		Element annotations = XMLDocuments.appendElement(root, "Annotations", null);
		Element labels = XMLDocuments.appendElement(annotations, "Labels", null);
		HashMap<String, String> boxLabels = new HashMap<>();

		// New part of transformation for objects
		Message.print(InsightV4Utils.class.getSimpleName(), "Created local crs at lon: " + longitude + ", lat: " + latitude);
		CRS sourceCrs = LocalGeoGraphicPlane.createDegLocalCRS(srsDefinition, CRS.getWGS84_2D(), longitude, latitude, true);
		Message.print(InsightV4Utils.class.getSimpleName(),
				"Create CRS transformation from '" + datasetCRS + "' to '" + sourceCrs.getStringCode() + "'");
		// Every exported coordinate passes through this transform into the local CRS written
		// above.
		CRSTransform transform = CRSTransform.create(CRS.getCRS(datasetCRS), sourceCrs);

		// Only model 1 is read. An empty model leaves Annotations with an empty Labels element and
		// no objects element, but the file is still written.
		Model model = dataSet.getModel(1L);
		if (model.getObjectCount() != 0) {
			// The type of the first object decides: 6 and 7 box 3D, 5 line
			int objectType = model.getObject(0).getSpatialObject().getType();
			// Mixed models are handled by type filters: the box writer skips non-box objects and
			// the line writer skips non-line objects. A first object of any other type writes no
			// objects element.
			if (objectType == 6 || objectType == 7) {
				exportObjects3D(annotations, srsId, model, transform, boxLabels, monitor);
			} else if (objectType == 5) {
				exportLines3D(annotations, srsId, model, transform, boxLabels, monitor);
			}

			// Labels are gathered by whichever writer ran and written under the Labels element
			// created before the objects element.
			if (!boxLabels.isEmpty()) {
				for (String labelId : boxLabels.keySet()) {
					Element label = XMLDocuments.appendElement(labels, "Label", null);
					label.setAttribute("id", labelId);
					XMLDocuments.appendElement(label, "Name", boxLabels.get(labelId));
					XMLDocuments.appendElement(label, "Object", "true");
				}
			}
		}

		} finally {
		client.close();
		}
		// Cancelling during the object loop skips the write entirely.
		if (monitor != null && monitor.shouldCancel()) {
			return;
		}

		Message.print(InsightV4Utils.class.getSimpleName(), "Writing target xml file '" + targetAnnotationXmlFile + "'");
		XMLDocuments.writeDocument(document, targetAnnotationXmlFile, true);
	}

	/**
	 * Appends an Objects3D block whose SRSId names the given SRS, then one Object3D per box-typed
	 * object in the model. Label ids seen are gathered into boxLabels.
	 */
	private static void exportObjects3D(final Element annotations, final String srsId, final Model model,
			final CRSTransform transform, final HashMap<String, String> boxLabels, final ProgressMonitor monitor) {
		Element objects = null;
		// The Objects3D block is appended even if the model has no box objects.
		Element objects3D = XMLDocuments.appendElement(annotations, "Objects3D", null);
		XMLDocuments.appendElement(objects3D, "SRSId", srsId);
		objects = XMLDocuments.appendElement(objects3D, "Objects", null);

		ModelDefinition modelDefinition = model.getDefinition();
		int objectCount = model.getObjectCount();
		Message.print(InsightV4Utils.class.getSimpleName(), "Found " + objectCount + " objects");

		if (monitor != null) {
			monitor.newTask("Exporting...", 0.0, objectCount);
		}

		// Only shouldCancel ends the loop early; the caller then skips writing the file.
		for (int i = 0; i < objectCount && (monitor == null || !monitor.shouldCancel()); i++) {
			if (monitor != null) {
				monitor.positionWithMessage(i, "Exporting " + (i + 1) + "/" + objectCount + " object(s)");
			}
			SpatialInformationObject si = model.getObject(i);
			int soType = si.getSpatialObject().getType();
			// Objects whose type is not 6 or 7 are skipped silently here.
			if (soType == 7 || soType == 6) {
				Message.print(InsightV4Utils.class.getSimpleName(), "Adding object of type box 3D.");
				appendBox3DElement(modelDefinition, si, objects, transform, boxLabels);
			}
		}
	}

	/**
	 * Appends a Lines3D block with its SRSId and one Line3D per line-typed object, gathering label
	 * ids into boxLabels.
	 */
	private static void exportLines3D(final Element annotations, final String srsId, final Model model,
			final CRSTransform transform, final HashMap<String, String> boxLabels, final ProgressMonitor monitor) {

		// The Lines3D block is appended even if no object ends up being a line.
		Element lines3D = XMLDocuments.appendElement(annotations, "Lines3D", null);
		XMLDocuments.appendElement(lines3D, "SRSId", srsId);
		Element lines = XMLDocuments.appendElement(lines3D, "Lines", null);

		ModelDefinition modelDefinition = model.getDefinition();
		int objectCount = model.getObjectCount();
		Message.print(InsightV4Utils.class.getSimpleName(), "Found " + objectCount + " objects");

		if (monitor != null) {
			monitor.newTask("Exporting...", 0.0, objectCount);
		}

		// Progress advances one step per model object, including skipped ones.
		for (int i = 0; i < objectCount && (monitor == null || !monitor.shouldCancel()); i++) {
			if (monitor != null) {
				monitor.positionWithMessage(i, "Exporting " + (i + 1) + "/" + objectCount + " object(s)");
			}
			SpatialInformationObject si = model.getObject(i);
			int soType = si.getSpatialObject().getType();
			// Only type 5 objects are written; the rest are skipped without a message.
			if (soType == 5) {
				appendLine3DElement(modelDefinition, si, lines, transform, boxLabels);
			}
		}
	}

	/**
	 * Append for each source coordinate system a SRS.
	 * 
	 * @param root       Root element of document
	 * @param definition SRS definition to append
	 * @param srsId      SRS id
	 */
	private static void appendSrs(final Element root, final String definition, final String srsId) {
		// A new SpatialReferenceSystems element is appended on each call, so the exporters call it
		// once to get exactly one SRS block.
		Element spatialReferenceSystems = XMLDocuments.appendElement(root, "SpatialReferenceSystems", null);
		Element srs = XMLDocuments.appendElement(spatialReferenceSystems, "SRS", null);
		srs.setAttribute("id", srsId);
		XMLDocuments.appendElement(srs, "Definition", definition);
	}

	/**
	 * Apply prerequisite conditions and add the appropriate Object3D element to the
	 * parent element
	 */
	protected static void appendBox3DElement(final ModelDefinition modelDefinition,
			final SpatialInformationObject si, final Element parent, final CRSTransform transform,
			final HashMap<String, String> boxLabels) {

		// Each check below logs a warning and returns without appending anything, so an unsuitable
		// object is dropped but the export goes on.
		SpatialObject spatial = si.getSpatialObject();
		if (!(spatial instanceof SpatialArea)) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "No spatial area!");
			return;
		}
		// The transform is applied to the result of copy() rather than to the model's object
		// itself.
		SpatialArea box = (SpatialArea) spatial.copy();
		if (transform != null) {
			box.transform(transform, false);
		}
		SPath path = box.getPath();
		int partCount = path.getPartCount();
		// A box is expected to have 6 parts, with the bottom at index 4 and the top at index 5,
		// each holding 4 coordinates.
		if (partCount != 6) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "Spatial area has no 6 parts!");
			return;
		}
		// The id attribute is required; it becomes the Object3D id attribute.
		Object idObject = si.getAttribute(modelDefinition, "Attributes", "id");
		if (idObject == null) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "No attribute 'id' found!");
			return;
		}
		String id = idObject.toString();

		// Only the bottom ring's first three corners and the top ring's first corner are read,
		// which assumes the corner order used below.
		SPart bottom = path.getPart(4);
		int bottomEdges = bottom.getCoordinateCount();
		if (bottomEdges != 4) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "Bottom part has no 4 coordinates!");
			return;
		}

		SPart top = path.getPart(5);
		int topEdges = top.getCoordinateCount();
		if (topEdges != 4) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "Top part has no 4 coordinates!");
			return;
		}

		// With bottom corners (0,10,0),(5,10,0),(5,2,0),(0,2,0) and a top z of 3, this gives xmin
		// 0, ymin 2, zmin 0, xmax 5, ymax 10, zmax 3.
		double xmin = bottom.getCoordinate(0).getX();
		double ymin = bottom.getCoordinate(2).getY();
		double zmin = bottom.getCoordinate(0).getZ();
		double xmax = bottom.getCoordinate(1).getX();
		double ymax = bottom.getCoordinate(0).getY();
		double zmax = top.getCoordinate(0).getZ();

		// A missing label id becomes "", which is still written as an empty LabelId element.
		Object labelIdObject = si.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId");
		String labelId = "";
		if (labelIdObject != null) {
			labelId = labelIdObject.toString();
		}

		// A label name is recorded only for a non-empty label id, and only the first name seen for
		// that id is kept.
		Object labelNameObject = si.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId.Name");
		if (labelNameObject != null) {
			String labelName = labelNameObject.toString();
			// The label map is shared across all objects of one export and later becomes the
			// Labels list.
			if (labelId.length() > 0) {
				if (!boxLabels.containsKey(labelId)) {
					boxLabels.put(labelId, labelName);
				}
			}
		}

		// Elements are appended only after every check has passed, so a rejected object leaves no
		// partial Object3D.
		Element object3D = XMLDocuments.appendElement(parent, "Object3D", null);
		object3D.setAttribute("id", id);

		// Only the label id is written per object; names go into the shared Labels list.
		Element labelInfo = XMLDocuments.appendElement(object3D, "LabelInfo", null);
		XMLDocuments.appendElement(labelInfo, "LabelId", labelId);

		Element rotatedBox3D = XMLDocuments.appendElement(object3D, "RotatedBox3D", null);

		Element box3D = XMLDocuments.appendElement(rotatedBox3D, "Box3D", null);
		XMLDocuments.appendElement(box3D, "xmin", xmin + "");
		XMLDocuments.appendElement(box3D, "ymin", ymin + "");
		XMLDocuments.appendElement(box3D, "zmin", zmin + "");
		XMLDocuments.appendElement(box3D, "xmax", xmax + "");
		XMLDocuments.appendElement(box3D, "ymax", ymax + "");
		XMLDocuments.appendElement(box3D, "zmax", zmax + "");
	}

	/**
	 * Writes one Line3D with its label id, a Vertices list and a Segments list, after moving a
	 * copy of the line into the target CRS. Vertex ids run across all parts of the path.
	 */
	protected static void appendLine3DElement(final ModelDefinition modelDefinition,
			final SpatialInformationObject si, final Element parent, final CRSTransform transform,
			final HashMap<String, String> labels) {
		SpatialObject spatial = si.getSpatialObject();
		// A non-line object only logs a warning and is skipped.
		if (!(spatial instanceof SpatialLine)) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "No spatial line!");
			return;
		}

		// The transform is applied to the result of copy(), not to the model's own object.
		SpatialLine line = (SpatialLine) spatial.copy();
		if (transform != null) {
			line.transform(transform, false);
		}

		// The id attribute is required; without it nothing is appended for this object.
		Object idObject = si.getAttribute(modelDefinition, "Attributes", "id");
		if (idObject == null) {
			Message.printWarning(InsightV4Utils.class.getSimpleName(), "No attribute 'id' found!");
			return;
		}
		String id = idObject.toString();

		Object labelIdObject = si.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId");
		String labelId = "";
		if (labelIdObject != null) {
			labelId = labelIdObject.toString();
		}

		// As for boxes, a label name is recorded only for a non-empty id and the first name seen
		// wins.
		Object labelNameObject = si.getAttribute(modelDefinition, "Attributes", "LabelInfo.LabelId.Name");
		if (labelNameObject != null) {
			String labelName = labelNameObject.toString();
			if (labelId.length() > 0) {
				if (!labels.containsKey(labelId)) {
					labels.put(labelId, labelName);
				}
			}
		}

		// The Line3D element is appended only after the id check has passed.
		Element line3D = XMLDocuments.appendElement(parent, "Line3D", null);
		line3D.setAttribute("id", id);

		Element labelInfo = XMLDocuments.appendElement(line3D, "LabelInfo", null);
		XMLDocuments.appendElement(labelInfo, "LabelId", labelId);

		// Vertices and Segments are both appended before the loop fills them from the path parts.
		Element vertices = XMLDocuments.appendElement(line3D, "Vertices", null);

		Element segments = XMLDocuments.appendElement(line3D, "Segments", null);

		SPath path = line.getPath();
		int pathCount = path.getPartCount();
		// Vertex ids are not reset per part. For a closed 3-point part then an open 2-point part,
		// the vertices are 0 to 4 and the segments (0,1),(1,2),(2,0),(3,4).
		int vertexId = 0;
		// Each part adds its own vertices and segments in path order.
		for (int i = 0; i < pathCount; i++) {
			SPart part = path.getPart(i);
			Coordinate[] coordinates = part.listCoordinates();
			boolean isClosed = part.isClosed();

			// The part's first id is kept so a closed part can link its last vertex back to it.
			int firstVertexId = vertexId;
			for (int j = 0; j < coordinates.length; j++) {
				Element vertex = XMLDocuments.appendElement(vertices, "Vertex", null);
				vertex.setAttribute("id", vertexId + "");
				Element position = XMLDocuments.appendElement(vertex, "Position", null);
				Coordinate coordinate = coordinates[j];
				XMLDocuments.appendElement(position, "x", coordinate.getX() + "");
				XMLDocuments.appendElement(position, "y", coordinate.getY() + "");
				XMLDocuments.appendElement(position, "z", coordinate.getZ() + "");

				// Each vertex except the last in its part gets a segment to the next id, so a part
				// of n coordinates yields n-1 segments.
				if (j < coordinates.length - 1) {
					Element segment = XMLDocuments.appendElement(segments, "Segment", null);
					XMLDocuments.appendElement(segment, "VertexId1", vertexId + "");
					XMLDocuments.appendElement(segment, "VertexId2", (vertexId + 1) + "");
				} else {
					if (j == coordinates.length - 1) {
						// A closed part gets one extra segment from its last vertex back to its
						// first; an open part gets none.
						if (isClosed) {
							Element segment = XMLDocuments.appendElement(segments, "Segment", null);
							XMLDocuments.appendElement(segment, "VertexId1", vertexId + "");
							XMLDocuments.appendElement(segment, "VertexId2", (firstVertexId) + "");
						}
					}
				}
				// The id advances after each vertex, so the next part starts right after this
				// part's last id.
				vertexId++;
			}
		}
	}

	/**
	 * Check from given element if dataset has objects 3D available.
	 * 
	 * @param element Element to check
	 * 
	 * @return - true if dataset has objects 3D available otherwise return false
	 */
	protected static boolean objects3DAvailable(final Element element) {
		// The check succeeds only when an Annotations child has an Objects3D child, even if that
		// Objects3D is empty.
		if (element == null) {
			return false;
		}
		Element annotations = XMLDocuments.getChildElement(element, "Annotations");
		if (annotations == null) {
			return false;
		}
		// Only direct children are checked; Objects3D nested deeper is not found.
		Element objects3D = XMLDocuments.getChildElement(annotations, "Objects3D");
		if (objects3D != null) {
			return true;
		}
		return false;
	}

	/**
	 * Create an insight box 3D model.
	 * 
	 * @return Model
	 */
	protected static Model createModelBox3D() {

		// Attribute (8: string, 7: floating point)
		AttributeSetDefinition asd3d = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,
				"Attributes");
		// Attributes are bound by position in importObjects3D, so this order defines the meaning
		// of each value there.
		asd3d.add(new AttributeDefinition("id", null, 8, null));
		asd3d.add(new AttributeDefinition("LabelInfo.LabelId", null, 8, null));
		asd3d.add(new AttributeDefinition("LabelInfo.LabelId.Name", null, 8, null));
		// The six bounds are floating-point attributes holding the Box3D values as read from the
		// file.
		asd3d.add(new AttributeDefinition("Box3D.xmin", null, 7, null));
		asd3d.add(new AttributeDefinition("Box3D.ymin", null, 7, null));
		asd3d.add(new AttributeDefinition("Box3D.zmin", null, 7, null));
		asd3d.add(new AttributeDefinition("Box3D.xmax", null, 7, null));
		asd3d.add(new AttributeDefinition("Box3D.ymax", null, 7, null));
		asd3d.add(new AttributeDefinition("Box3D.zmax", null, 7, null));

		// Attribute + Geometry
		CoordinateModel cm3D = CoordinateModel.CM_3D;
		// Geometry type 6 is one of the two types the exporters treat as a box, so imported boxes
		// can be exported again.
		int geometryType = 6;
		ModelDefinition modelBox3D = new ModelDefinition(1L, "Model", cm3D, geometryType, 2);
		modelBox3D.addAttributeSet(asd3d);

		// New empty model
		return Model.create(modelBox3D);
	}

	/**
	 * Builds one ordered vertex-id sequence by growing a chain from the first segment at either
	 * end. Matching is case-insensitive, and segments that never touch the chain's ends are left
	 * out. An empty segment list makes segments.get(0) throw IndexOutOfBoundsException.
	 */
	private static List<String> buildVertexChain(final List<String[]> segments) {
		boolean[] visited = new boolean[segments.size()];
		Arrays.fill(visited, false);
		List<String> result = new ArrayList<>();
		// Start the vertex chain with the first segment
		String[] segmentZero = segments.get(0);
		// The first segment fixes the starting direction: its first id becomes the head and its
		// second the tail.
		visited[0] = true;
		result.add(segmentZero[0]);
		result.add(segmentZero[1]);

		// Each pass of this loop adds at most one vertex, so n segments need up to n-1 passes,
		// each scanning from index 0.
		while (hasUnvisited(visited)) {
			// The size is recorded so a pass that attaches nothing can be detected.
			int sizeBefore = result.size();
			// For [(a,b),(c,b),(c,d)] the chain grows from [a,b] to [a,b,c], because b matches the
			// tail, and then to [a,b,c,d], because c matches the new tail.
			for (int i = 0; i < visited.length; i++) {
				if (!visited[i]) {
					String[] segment = segments.get(i);
					// The four cases try the segment's first id against the head and then the
					// tail, then its second id against the head and then the tail. The other end
					// of the segment is prepended or appended.
					if (segment[0].equalsIgnoreCase(result.get(0))) {
						result.add(0, segment[1]);
						visited[i] = true;
						break;
					} else if (segment[0].equalsIgnoreCase(result.get(result.size() - 1))) {
						result.add(segment[1]);
						visited[i] = true;
						break;
					} else if (segment[1].equalsIgnoreCase(result.get(0))) {
						result.add(0, segment[0]);
						visited[i] = true;
						break;
					} else if (segment[1].equalsIgnoreCase(result.get(result.size() - 1))) {
						result.add(segment[0]);
						visited[i] = true;
						break;
					}
				}
			}
			// Stop when no remaining segment connects to the chain ends
			if (result.size() == sizeBefore) {
				// Leaving here drops any segment not connected to the chain; those vertices never
				// reach the line.
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true if any segment is still unvisited; an empty array gives false.
	 */
	private static boolean hasUnvisited(final boolean[] array) {
		for (boolean el : array) {
			if (!el) {
				return true;
			}
		}
		return false;
	}
}
