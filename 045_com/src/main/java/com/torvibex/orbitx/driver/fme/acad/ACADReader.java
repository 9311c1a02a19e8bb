/*
 * Converts FME features read from AutoCAD data into orbit objects by filling in the hooks that
 * FMECommonReader.addFeature calls in this order. First, checkType decides whether a feature is
 * kept and which FME type it gets, where 0 drops it. Next, addFormatAttributes attaches the four
 * AutoCAD attributes. Last, addDisplayAttributes attaches the visibility, colour and area or
 * default display sets. removeFormatting strips AutoCAD text formatting codes and is handed to
 * FMEDisplayAttributes as the formatting remover.
 */
package com.torvibex.orbitx.driver.fme.acad;

import COM.safe.fmeobjects.IFMEFeature;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbitx.driver.fme.common.FMECommonReader;
import com.torvibex.orbitx.driver.fme.common.FMEDisplayAttributes;
import com.torvibex.orbitx.driver.fme.common.FMEObjectTypes;
import com.torvibex.orbitx.driver.fme.common.FMESpatialObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.MetaMappings;

import java.awt.Color;

/**
 * FME reader for AutoCAD data.
 */
public final class ACADReader extends FMECommonReader
	implements FMEDisplayAttributes.FormattingRemover {

	//-- Private Methods -----------------------------------------------//

	/*
	 * removes every occurrence of the delimiter up to and including the
	 * following ';' (or up to the end of the text if there is none)
	 */

	private static String removeDelimited(String text, String delimiter) {

		// Each pass cuts out the first delimiter through its ';', so the text shrinks every time
		// and the loop ends once no delimiter is left; for "a\H2.5;b" with delimiter "\H", p1 is 1
		// and p2 is 6, giving "a" + "b" = "ab".
		while (true) {

			int p1;
			if ((p1 = text.indexOf(delimiter)) < 0)
				break;
			int p2;
			// The ';' search starts after the delimiter's first character; with no ';', p2 becomes
			// the last index, so substring(p2 + 1) is empty and everything from the delimiter to
			// the end is dropped, turning "x\Cabc" into "x".
			if ((p2 = text.indexOf(";", p1 + 1)) < 0)
				p2 = text.length() - 1;

			text = text.substring(0, p1) + text.substring(p2 + 1);

		}

		return text;

	}

	@Override
	public final String removeFormatting(String text) {

		// Null passes straight through, and text with neither a backslash nor "%%" holds none of
		// the codes below, so it is returned unchanged without running the replacement chain.
		if (text == null)
			return text;

		else if (text.indexOf('\\') < 0 && text.indexOf("%%") < 0)
			return text;

		else {

			String s0 = text;
			// The "%%" codes are handled first, in both letter cases: the o, u and c codes are
			// dropped, d and p become the degree and plus-minus signs (so "45%%d" ends up as
			// "45°"), and "%%%" collapses to a single "%".
			String s1 = MetaMappings.replace(s0, "%%o", "");
			String s2 = MetaMappings.replace(s1, "%%O", "");
			String s3 = MetaMappings.replace(s2, "%%u", "");
			String s4 = MetaMappings.replace(s3, "%%U", "");
			String s5 = MetaMappings.replace(s4, "%%c", "");
			String s6 = MetaMappings.replace(s5, "%%C", "");
			String s7 = MetaMappings.replace(s6, "%%d", "\u00b0");
			String s8 = MetaMappings.replace(s7, "%%D", "\u00b0");
			String s9 = MetaMappings.replace(s8, "%%p", "\u00b1");
			String s10 = MetaMappings.replace(s9, "%%P", "\u00b1");
			String s11 = MetaMappings.replace(s10, "%%%", "%");

			// These four are removed as bare two-character codes, unlike the codes at the end,
			// which carry a value up to a ';'.
			String s12 = MetaMappings.replace(s11, "\\O", "");
			String s13 = MetaMappings.replace(s12, "\\o", "");
			String s14 = MetaMappings.replace(s13, "\\L", "");
			String s15 = MetaMappings.replace(s14, "\\I", "");

			// Escaped characters become their literal forms: "\~" turns into a space, a doubled
			// backslash into one backslash, and "\{" and "\}" into plain braces.
			String s16 = MetaMappings.replace(s15, "\\~", " ");
			String s17 = MetaMappings.replace(s16, "\\\\", "\\");
			String s18 = MetaMappings.replace(s17, "\\{", "{");
			String s19 = MetaMappings.replace(s18, "\\}", "}");

			// "\P" becomes a line break.
			String s20 = MetaMappings.replace(s19, "\\P", "\n");

			// Each of these codes is removed together with the value that follows it up to ';';
			// this runs after the escape replacements above, so it sees the already unescaped
			// text.
			String s21 = removeDelimited(s20, "\\C");
			String s22 = removeDelimited(s21, "\\F");
			String s23 = removeDelimited(s22, "\\H");
			String s24 = removeDelimited(s23, "\\S");
			String s25 = removeDelimited(s24, "\\T");
			String s26 = removeDelimited(s25, "\\Q");
			String s27 = removeDelimited(s26, "\\W");
			String s28 = removeDelimited(s27, "\\A");

			return s28;

		}

	}

	/**
	 * Defines the four string attributes in the same order as the values array built in
	 * addFormatAttributes; AttributeSet.create pairs them by position, so any addition, removal or
	 * reordering here must be mirrored there.
	 */
	@Override
	protected final AttributeSetDefinition createFormatAttributes() {

		AttributeSetDefinition attributeSet;
		attributeSet = new AttributeSetDefinition(
			AttributeSetDefinition.DEFAULT_FORMAT_ATTRIBUTESET_ID,
			"FormatAttributes"
		);

		attributeSet.add(new AttributeDefinition(
			"autocad_layer",
			"The name of the layer",
			8,
			null
		));

		attributeSet.add(new AttributeDefinition(
			"autocad_entity",
			"The name of the type of entity",
			8,
			null
		));

		attributeSet.add(new AttributeDefinition(
			"autocad_entity_handle",
			"The hexadecimal unique identifier for the entity",
			8,
			null
		));

		attributeSet.add(new AttributeDefinition(
			"autocad_entity_visibility",
			"The visibility of the entity",
			8,
			null
		));

		return attributeSet;

	}

	/**
	 * Returns 0 to make addFeature drop the feature, otherwise the FME type used for the model
	 * name and the spatial object; debug only switches on the log messages, and addFeature passes
	 * false.
	 */
	@Override
	protected final int checkType(
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception {

		/*
		 * first check the autocad_entity
		 */

		String autocad_entity = FMEObjectTypes.getStringAttribute(
			feature,
			"autocad_entity",
			""
		);
		// A null entity name rejects the feature.
		if (autocad_entity == null) {

			if (debug) {
				Message.print("ACADReader",
					"Object has no AutoCAD 'entity' attribute :");
				FMEObjectTypes.printAttributes(feature);
			}

			return 0;

		}

		/*
		 * next check the autocad_entity
		 */

		int fme_type;
		// Hatch entities get the fixed type 3 instead of the type from
		// FMEObjectTypes.checkFMEType, but one whose geometry type is 0 has nothing to convert and
		// is rejected.
		if (autocad_entity.equals("autocad_hatch")) {

			/*
			 * 'autocad_hatch' entities can have missing geometries that
			 * have to be checked explicitly
			 */

			fme_type = 3;

			int geometry_type = feature.getGeometryType();
			if (geometry_type == 0) {

				if (debug) {
					Message.print("ACADReader",
						"Skipping undefined 'autocad_hatch' entity '" +
						FMEObjectTypes.getStringAttribute(feature,
							"autocad_entity_handle", "") + "'");
				}

				return 0;

			}

		} else if (autocad_entity.equals("autocad_dimension")) {

			// Dimension, attribute definition, region, group and proxy entities are rejected
			// unconditionally; the branches differ only in the entity name they log.
			if (debug) {
				Message.print("ACADReader",
					"Skipping 'autocad_dimension' entity '" +
					FMEObjectTypes.getStringAttribute(feature,
						"autocad_entity_handle", "") + "'");
			}

			return 0;

		} else if (autocad_entity.equals("autocad_attr_def")) {

			if (debug) {
				Message.print("ACADReader",
					"Skipping 'autocad_attr_def' entity '" +
					FMEObjectTypes.getStringAttribute(feature,
						"autocad_entity_handle", "") + "'");
			}

			return 0;

		} else if (autocad_entity.equals("autocad_region")) {

			if (debug) {
				Message.print("ACADReader",
					"Skipping 'autocad_region' entity '" +
					FMEObjectTypes.getStringAttribute(feature,
						"autocad_entity_handle", "") + "'");
			}

			return 0;

		} else if (autocad_entity.equals("autocad_group")) {

			if (debug) {
				Message.print("ACADReader",
					"Skipping 'autocad_group' entity '" +
					FMEObjectTypes.getStringAttribute(feature,
						"autocad_entity_handle", "") + "'");
			}

			return 0;

		} else if(autocad_entity.equals("autocad_proxy")) {

			if (debug) {
				Message.print("ACADReader",
					"Skipping 'autocad_proxy' entity '" +
					FMEObjectTypes.getStringAttribute(feature,
						"autocad_entity_handle", "") + "'");
			}

			return 0;

		} else {

			/*
			 * get the default FME type
			 */

			fme_type = FMEObjectTypes.checkFMEType(feature);
			// All other entities take the generic FME type, and a feature that FMEObjectTypes
			// cannot classify is rejected.
			if (fme_type == FMEObjectTypes.NONE) {

				if (debug) {
					Message.print("ACADReader",
						"Object has no FME type : (geometry is " +
						FMESpatialObject.getGeometryDescription(
							feature.getGeometryType()) + ")");
					FMEObjectTypes.printAttributes(feature);
				}

				return 0;

			}

		}

		/*
		 * check text objects
		 */

		if (fme_type == FMEObjectTypes.TEXT) {

			/*
			 * skip empty text entities
			 */

			String fme_text_string = feature.getStringAttribute(
				"fme_text_string");
			// Text features are also rejected when their text is empty or when they lack the
			// visibility attribute, which addDisplayAttributes needs before it adds any display
			// attributes.
			if (fme_text_string.length() == 0) {

				if (debug) {
					Message.print("ACADReader",
						"Skipping empty text entity '" +
						FMEObjectTypes.getStringAttribute(feature,
							"autocad_entity_handle", "") + "'");
				}

				return 0;

			}

			/*
			 * skip text entities without a visibility attribute
			 */

			if (!feature.attributeExists("autocad_entity_visibility")) {

				if (debug) {
					Message.print("ACADReader",
						"Skipping text entity '" +
						FMEObjectTypes.getStringAttribute(feature,
							"autocad_entity_handle", "") +
						"' without visibility attribute");
				}

				return 0;

			}

		}

		return fme_type;

	}

	/**
	 * Built lazily on the first addFormatAttributes call and then reused for every later object
	 * this reader creates.
	 */
	private AttributeSetDefinition formatAttributes;
	@Override
	protected final void addFormatAttributes(
		int fme_type,
		SpatialInformationObject object,
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception {

		// Absent attributes default to "", so every object gets all four values.
		String autocad_layer = FMEObjectTypes.getStringAttribute(feature,
			"autocad_layer", "");

		String autocad_entity = FMEObjectTypes.getStringAttribute(feature,
			"autocad_entity", "");

		String autocad_entity_handle = FMEObjectTypes.getStringAttribute(
			feature, "autocad_entity_handle", "");

		String autocad_entity_visibility = FMEObjectTypes.getStringAttribute(
			feature, "autocad_entity_visibility", "");

		if (formatAttributes == null)
			formatAttributes = createFormatAttributes();

		// The values follow the definition order from createFormatAttributes: layer, entity,
		// handle, visibility.
		AttributeSet attributeSet = AttributeSet.create(
			formatAttributes,
			0L,
			new Object[] {
				autocad_layer,
				autocad_entity,
				autocad_entity_handle,
				autocad_entity_visibility
			}, true
		);

		object.addAttributeSet(attributeSet);

	}

	@Override
	protected final void addDisplayAttributes(
		int fme_type,
		SpatialInformationObject object,
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception {

		/*
		 * objects without a visibility attribute get no display attributes
		 */

		if (!feature.attributeExists("autocad_entity_visibility")) {

			if (debug) {
				Message.print("ACADReader",
					"Object has no AutoCAD 'entity_visibility' attribute :");
				FMEObjectTypes.printAttributes(feature);
			}

			return;

		}

		// Only the exact value "visible" counts as visible; any other value hides the object, and
		// a layer type of "frozen" hides it regardless.
		boolean visible = feature.getStringAttribute(
			"autocad_entity_visibility").equals("visible");

		/*
		 * check the layer type for 'frozen' status
		 */

		String autocad_layer_type = FMEObjectTypes.getStringAttribute(
			feature,
			"autocad_layer_type",
			""
		);
		if (autocad_layer_type.equals("frozen"))
			visible = false;

		Color color;

		/*
		 * try to get the frame color to use for the object
		 */

		int autocad_color = Numbers.getInteger(
			feature.getStringAttribute("autocad_color"),
			0
		);

		// Colour numbers 1 to 255 index the palette from zero, so colour 7 reads palette[6]; 0
		// (also the default passed to Numbers.getInteger) and values outside the range fall back
		// to the feature's own colour.
		if (autocad_color > 0 && autocad_color <= 255) {

			/*
			 * use the AutoCAD palette colour if available
			 */

			color = ACADColors.palette[autocad_color - 1];

		} else {

			/*
			 * otherwise use the colour given by the feature
			 */

			color = FMEDisplayAttributes.getColor(feature);

		}

		String autocad_entity = feature.getStringAttribute(
			"autocad_entity");

		// Solid entities get an area attribute set and then continue on to the default display
		// attributes below as well.
		if (autocad_entity.equals("autocad_solid")) {

			/*
			 * add an area attribute set for the object
			 */

			object.addAttributeSet(
				FMEDisplayAttributes.createAreaAttributeSet(
					color,
					false,
					0.0,
					visible
				)
			);

		}

		// Hatch entities get only the area attribute set; the return skips the default attributes.
		if (autocad_entity.equals("autocad_hatch")) {

			/*
			 * add an area attribute set for the object
			 */

			object.addAttributeSet(
				FMEDisplayAttributes.createAreaAttributeSet(
					color,
					false,
					0.0,
					visible
				)
			);

			return;

		}

		// Passing this hands removeFormatting to FMEDisplayAttributes as the formatting remover.
		FMEDisplayAttributes.addDefaultAttributes(
			fme_type,
			object,
			feature,
			visible,
			color,
			1.2,
			this
		);

	}

}
