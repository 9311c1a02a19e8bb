/*
 * Translates orbit models into FME features and hands them to an FME universal writer. writeModels
 * makes two passes over the models: the first registers one schema feature per model whose spatial
 * geometry is 0, 1 or 2, with attribute types from defineSchema; the second writes each object as
 * a feature, with values from setAttributeValues and coordinates added either directly for points
 * or through addPathCoordinates for paths. All schemas are added before any object feature is
 * written. Every FME feature, string array and vector created here is disposed once it has been
 * handed on.
 */
package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMEFeatureVector;
import COM.safe.fmeobjects.IFMELogFile;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;
import COM.safe.fmeobjects.IFMEUniversalWriter;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.renderer.TextRenderer;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;

/**
 * This class provide tools for translating model objects into FME format
 */
public final class FMECommonWriter {

	/**
	 * Definition of the FME feature object from a model.
	 * @param feature the feature to define
	 * @param d the model definition
	 */
	private static void defineSchema(IFMEFeature feature, ModelDefinition d)
	{
		// Walks every attribute set definition in order and declares each attribute by its name,
		// so the schema lists attributes in definition order across all sets.
		for (int asIndex=0;asIndex<d.getAttributeSetCount();asIndex++) {
			AttributeSetDefinition asd = d.getAttributeSet(asIndex);
			for (int aIndex=0;aIndex<asd.size();aIndex++) {
				AttributeDefinition ad = asd.get(aIndex);
				String name = ad.getName();
				String type;
				// Maps the orbit type code to an FME type name: codes 2 and 3 both become
				// fme_int16, and codes 5 and 7 both become fme_real64. Any other code throws,
				// which stops writeModels during its schema pass, before any object feature is
				// written.
				switch (ad.getType()) {
				case 1 :
					type = "fme_boolean";
					break;
				case 2 :
					type = "fme_int16";
					break;
				case 3 :
					type = "fme_int16";
					break;
				case 4 :
					type = "fme_int32";
					break;
				case 5 :
					type = "fme_real64";
					break;
				case 6 :
					type = "fme_real32";
					break;
				case 7 :
					type = "fme_real64";
					break;
				case 8 :
					type = "fme_char";
					break;
				default :
					throw new RuntimeException("FMECommonWriter : Unsupported orbit attribute type "+ad.getType());
				}
				// The value given here is the FME type name, not a data value.
				feature.setSequencedAttribute(name, type);
			}
		}
	}
	
	/**
	 * Set the FeatureWriter attribute values from an orbit object
	 * @throws Exception if an error occurs
	 */
	private static void setAttributeValues(IFMEFeature feature,ModelDefinition d,SpatialInformationObject o) throws Exception
	{
		// For each set definition the object may hold several attribute sets. All of them write
		// under the same attribute names taken from that one definition.
		for (int asIndex=0,asCount=d.getAttributeSetCount();asIndex<asCount;asIndex++) {
			AttributeSetDefinition asd = d.getAttributeSet(asIndex);
			AttributeSet[] aSets = o.getAttributeSets(null,d,asd);
			for (int asetIndex=0;asetIndex<aSets.length;asetIndex++) {
				AttributeSet aSet = aSets[asetIndex];
				// The position within the set also indexes the definition, so a set must not hold
				// more values than its definition has attributes.
				for (int aIndex=0;aIndex<aSet.getSize();aIndex++) {
					AttributeDefinition ad = asd.get(aIndex);
					String name = ad.getName();
					// The cases mirror defineSchema. An unknown code writes nothing here, because
					// the schema pass has already thrown for it on any written model.
					switch (ad.getType()) {
					case 1 :
						feature.setBooleanAttribute(name, aSet.getBooleanAt(o,asd,ad,aIndex,false));
						break;
					case 2 :
						// The one-byte value is widened to short to fit the fme_int16 type
						// declared for code 2.
						feature.setShortAttribute(name, (short)aSet.getInt1At(o,asd,ad,aIndex,(byte)0));
						break;
					case 3 :
						feature.setShortAttribute(name, aSet.getInt2At(o,asd,ad,aIndex,(short)0));
						break;
					case 4 :
						feature.setIntAttribute(name, aSet.getInt4At(o,asd,ad,aIndex,0));
						break;
					case 5 :
					    // The long is widened to double to match the fme_real64 schema type.
					    // Magnitudes above 2^53 are rounded to the nearest double.
					    feature.setDoubleAttribute(name, aSet.getInt8At(o,asd,ad,aIndex, 0L));
						break;
					case 6 :
						feature.setFloatAttribute(name, aSet.getFloat4At(o,asd,ad,aIndex, 0.0F));
						break;
					case 7 :
						feature.setDoubleAttribute(name, aSet.getFloat8At(o,asd,ad,aIndex, 0.0));
						break;
					case 8 :
						// A missing string is passed on as null, where the other cases fall back
						// to zero or false.
						feature.setStringAttribute(name, aSet.getStringAt(o,asd,ad,aIndex,null));
						break;
					}
					
				}
			}
		}
	}
	
	/**
	 * Add coordinates from a path.
	 */
	private static void addPathCoordinates(IFMESession session,SPath path,IFMEFeature feature) throws Exception
	{
		// A path of several parts, such as an area with a hole, makes the feature an aggregate
		// with one member a part, so that each part keeps its own coordinate list.
		IFMEFeatureVector members = path.getPartCount()>1 ? session.createFeatureVector() : null;
		// For a single part the coordinates go straight onto the feature. Otherwise each part gets
		// its own member feature.
		for (int i=0;i<path.getPartCount();i++) {
			SPart part = path.getPart(i);
			IFMEFeature target = feature;
			if (members!=null) {
				target = session.createFeature();
				// The member copies the parent's geometry type, so the caller must set the
				// geometry type before calling this method. writeModels does so.
				target.setGeometryType(feature.getGeometryType());
				members.append(target);
			}
			LineSegmentIterator li = LineSegmentIterator.fromPart(part,0.0);
			boolean first = true;
			while (li.hasNext()) {
				LineSegment seg = li.next();
				Coordinate p0 = seg.getPoint0();
				Coordinate p1 = seg.getPoint1();
				// Only the first segment contributes its start point; after that each segment adds
				// just its end point. For example, segments A-B and B-C yield A, B, C, with no
				// repeated vertex.
				if (first) {
					target.add3DCoordinate(p0.getX(), p0.getY(), p0.getZ());
				}
				target.add3DCoordinate(p1.getX(), p1.getY(), p1.getZ());
				first = false;
			}
		}
		// The members are combined into the parent feature, and the temporary vector is then
		// disposed.
		if (members!=null) {
			feature.buildAggregateFeat(members);
			members.dispose();
		}
	}

	/**
	 * Write the objects into FME.
	 * @param models the models to write
	 * @param legend the legend used for rendering texts if requested
	 * @param session the FME session
	 * @param fmew the FME writer
	 * @param log the FME log file
	 * @param writePoints true to write points
	 * @param writeLines true to write lines
	 * @param writeAreas true to write areas
	 * @param writeTexts true to write texts
	 * @throws Exception if an error occurs
	 */
	public static void writeModels(Model[] models,Legend legend,IFMESession session,IFMEUniversalWriter fmew,IFMELogFile log,
								   boolean writePoints,boolean writeLines,boolean writeAreas,boolean writeTexts) throws Exception
	{
		
		// Write schemas
		for (int i=0;i<models.length;i++) {
			// Schema pass: models with a geometry code other than 0, 1 or 2 get no schema and, in
			// the second pass, no features.
			ModelDefinition d = models[i].getDefinition();
			switch (d.getSpatialGeometry()) {
			case 0 : {
		        IFMEFeature feature = session.createFeature();
		        // The feature type is the definition id as a decimal string, the same string the
		        // object features use, so each feature matches its schema.
		        feature.setFeatureType(""+d.getId());
		        IFMEStringArray tmp = session.createStringArray();
		        tmp.append("fme_point");
		        // fme_geometry is a list attribute holding the single geometry name for this
		        // model.
		        feature.setListAttribute("fme_geometry", tmp);
		        tmp.dispose();
		        defineSchema(feature, d);
		        fmew.addSchema(feature);
		        feature.dispose();
		        break;
			}	
			case 1 : {
		        IFMEFeature feature = session.createFeature();
		        feature.setFeatureType(""+d.getId());
		        IFMEStringArray tmp = session.createStringArray();
		        tmp.append("fme_line");
		        feature.setListAttribute("fme_geometry", tmp);
		        tmp.dispose();
		        defineSchema(feature, d);
		        fmew.addSchema(feature);
		        feature.dispose();
		        break;
			}
			case 2 : {
		        IFMEFeature feature = session.createFeature();
		        feature.setFeatureType(""+d.getId());
		        IFMEStringArray tmp = session.createStringArray();
		        tmp.append("fme_polygon");
		        feature.setListAttribute("fme_geometry", tmp);
		        tmp.dispose();
		        defineSchema(feature, d);
		        fmew.addSchema(feature);
		        feature.dispose();
		        break;
			}
			}
		}
		
		// Write objects
		for (int i=0;i<models.length;i++) {
			// Object pass: each object becomes one feature, which is logged if a log is given,
			// then written and disposed.
			Model model = models[i];
			ModelDefinition d = model.getDefinition();
			switch (d.getSpatialGeometry()) {
			case 0 : {
				// Point models carry both plain points and texts, so they are skipped only when
				// both flags are off.
				if (writePoints || writeTexts) {
					String fmeType = ""+model.getDefinition().getId();				
					for (int o=0,oc=model.getObjectCount();o<oc;o++) {
						SpatialInformationObject obj = model.getObject(o);
						SpatialObject spo = obj.getSpatialObject();
						// Objects in a point model whose spatial object is not a SpatialPoint are
						// skipped.
						if (spo instanceof SpatialPoint) {
							SpatialPoint p = (SpatialPoint)spo;
							String text = null;
							double textSize = 0;
							// The legend is read for every point object here, so it must be
							// non-null whenever a point model is written with writePoints or
							// writeTexts.
							LegendSetup s = legend.getForModel(model.getId());
							if (s != null) {
								LayoutSetup ls = s.findLayoutSetupByClassName(TextRenderer.class.getName());
								if (ls != null) {
									text = ls.getParameterStringValue("Text.Text", model.getDefinition(), obj);
									textSize = ls.getParameterDoubleValue("Text.FontSize", model.getDefinition(), obj);
								}
							}
							// An object counts as text when the TextRenderer layout yields a
							// non-null string and a font size of at least 0. Without a legend
							// setup or TextRenderer layout, text stays null and the object is
							// written as a point.
							boolean isText = text!=null && textSize>=0;
							// Plain points are written only with writePoints and texts only with
							// writeTexts, so one flag can suppress one kind alone.
							if ((!isText && writePoints) || (isText && writeTexts)) {
								IFMEFeature feature = session.createFeature();
						        feature.setFeatureType(fmeType);
						        feature.setGeometryType(1);
						        feature.setStringAttribute("fme_color", "0,0,0");
						        
						        if (isText) {
						        	double textOrientation = 0;
						        	// The same legend lookup is repeated to read the orientation.
						        	// If no layout is found, the rotation stays 0.
						        	LegendSetup ls = legend.getForModel(model.getId());
									if (ls != null) {
										LayoutSetup lsr = ls.findLayoutSetupByClassName(TextRenderer.class.getName());
										if (lsr != null) {
											textOrientation = lsr.getParameterDoubleValue("Text.Orientation", model.getDefinition(), obj);
										}
									}
									
						            feature.setStringAttribute("fme_type", "fme_text");
						            feature.setStringAttribute("fme_text_string", text);
						            feature.setDoubleAttribute("fme_rotation", textOrientation);
						            feature.setDoubleAttribute("fme_text_size", textSize);
						        } else {
						        	feature.setStringAttribute("fme_type", "fme_point");
						        }
						        
						        // Model attribute values are set after the fme_ type attributes
						        // and before the coordinates.
						        setAttributeValues(feature, model.getDefinition(), obj);

						        // Every coordinate of the point is added in its 3D form.
						        for (int j=0;j<p.getCoordinateCount();j++) {
						        	Coordinate pos = p.getCoordinate(j);
						        	feature.add3DCoordinate(pos.getX(), pos.getY(), pos.getZ());
						        }
						        
						        if (log!=null) {
						        	log.logFeature(feature, 0, 0);
						        }

						        fmew.write(feature);   
						        
						        feature.dispose();
							}
						}
					}
				}
				break;
			}	
			// Line models: objects whose spatial object has no path are skipped.
			case 1 :
				if (writeLines) {
					String fmeType = ""+model.getDefinition().getId();				
					for (int o=0,oc=model.getObjectCount();o<oc;o++) {
						SpatialInformationObject obj = model.getObject(o);
						SpatialObject spo = obj.getSpatialObject();
						SPath p = spo.getPath();
						if (p!=null) {
							IFMEFeature feature = session.createFeature();
					        feature.setFeatureType(fmeType);
					        // The geometry type is set before addPathCoordinates, which copies it
					        // onto aggregate members for multi-part paths.
					        feature.setGeometryType(2);
					        
				            feature.setStringAttribute("fme_type", "fme_line");
				            feature.setStringAttribute("fme_color", "0,0,0");

					        setAttributeValues(feature, model.getDefinition(), obj);
					        
					        // A multi-part path turns this feature into an aggregate with one
					        // member per part.
					        addPathCoordinates(session, p, feature);
					        
					        if (log!=null) {
						        log.logFeature(feature, 0, 0);
					        }

					        fmew.write(feature);   
					        
					        feature.dispose();
						}
					}
				}
				break;
			// Area models follow the same steps as line models, with area type values in place of
			// the line ones.
			case 2 :
				if (writeAreas) {
					String fmeType = ""+model.getDefinition().getId();				
					for (int o=0,oc=model.getObjectCount();o<oc;o++) {
						SpatialInformationObject obj = model.getObject(o);
						SpatialObject spo = obj.getSpatialObject();
						SPath p = spo.getPath();
						if (p!=null) {
							IFMEFeature feature = session.createFeature();
					        feature.setFeatureType(fmeType);
					        // As with lines, this geometry type is in place before
					        // addPathCoordinates copies it to the members of a multi-part area.
					        feature.setGeometryType(4);
				            feature.setStringAttribute("fme_type", "fme_area");
				            feature.setStringAttribute("fme_color", "0,0,0");

					        setAttributeValues(feature, model.getDefinition(), obj);

					        addPathCoordinates(session, p, feature);

					        if (log!=null) {
						        log.logFeature(feature, 0, 0);
					        }
					        
					        fmew.write(feature);   
					        
					        feature.dispose();
						}
					}
				}
				break;
			}
		}		
	}
	
	/**
	 * Constructor.
	 */
	private FMECommonWriter()
	{
		// Do not instantiate this class
	}
}
