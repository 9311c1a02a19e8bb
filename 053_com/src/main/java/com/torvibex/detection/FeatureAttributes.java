/*
 * Defines the catalogue of per-feature attribute keys used by detection, plus small rules for
 * reading and merging their values. Each attribute is a triple of static fields: a raw key string,
 * a display name, and an AttributeDefinition built from DetectionAttributes.getFD of that key
 * during class initialization. Display names are attached, and definitions handed to
 * DetectorAttributeFunctionLibrary, only when addFeatureAttributes runs, so that call must come
 * before anything that relies on user names or registration. getAttributeValue and
 * hasAttributeDefinition look attributes up by name, and the merge predicates map a
 * getFD-transformed name to at most one merge rule.
 */
package com.torvibex.detection;

import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.tool.image.WriteOptions;

/**
 * Final, with only static members, so nothing is kept per instance: every read or write of these
 * fields is shared by all code in the process that uses this class.
 */
public final class FeatureAttributes
{
	/**
	 * Private and empty so no instance can be created; all access goes through the static fields
	 * and methods.
	 */
	private FeatureAttributes()
	{

	}

	// custom defined attribute values.
	public static double MISSING_VALUE = WriteOptions.MISSING_VALUE_D;

	/**
	 * Raw key for this attribute. Each key in this class is passed through
	 * DetectionAttributes.getFD when its definition is built, so any name comparison against a
	 * definition must apply getFD to the key too, as the merge predicates below do.
	 */
	public static String AREA = "Area";
	/**
	 * Display text, attached later by addFeatureAttributes through setUserName. Here it is the
	 * same string as the key, which is allowed because nothing in this class compares a display
	 * name with a key.
	 */
	public static String AREA_USERNAME = "Area";
	/**
	 * Created during static initialization, which runs top to bottom, so the key field must stay
	 * above this line; a definition placed before its key would hand null to getFD. Arguments are
	 * the getFD name, null, a type code and null; 7 is the code used by the entries commented
	 * real.
	 */
	public static AttributeDefinition AREA_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(AREA), null, 7, null);

	public static String AREA_RELATIVE = "AreaRelative";
	/**
	 * Key and display text differ only by the space: stored values are addressed with the key form
	 * 'AreaRelative', while users see 'Area Relative'.
	 */
	public static String AREA_RELATIVE_USERNAME = "Area Relative";
	public static AttributeDefinition AREA_RELATIVE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(AREA_RELATIVE), null, 7, null);

	public static String CLEARANCES = "Clearances";
	public static String CLEARANCES_USERNAME = "Clearances";
	/**
	 * Uses code 8, the code this class also gives to Shape, Type, Position, PhotoName and Status,
	 * unlike the numeric-looking neighbours Area (7) and Count (4).
	 */
	public static AttributeDefinition CLEARANCES_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCES), null, 8, null);

	public static String COUNT = "Count";
	public static String COUNT_USERNAME = "Count";
	/**
	 * Code 4, shared with the other plain count keys such as PointsCount, PartsCount and
	 * PixelCount.
	 */
	public static AttributeDefinition COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(COUNT), null, 4, null);

	public static String POLE_ID = "PoleID";
	public static String POLE_ID_USERNAME = "Pole ID";
	/**
	 * Gets code 8, while the ID entry below gets 4, so two keys that both end in ID are declared
	 * with different codes and cannot be treated alike by code that switches on that value.
	 */
	public static AttributeDefinition POLE_ID_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(POLE_ID), null, 8, null);

	public static String DENSITY = "Density";
	public static String DENSITY_USERNAME = "Density";
	/**
	 * The average variant two entries below is a separate definition with its own key
	 * 'DensityAverage'; both are registered, so a feature can carry the single and the averaged
	 * value side by side.
	 */
	public static AttributeDefinition DENSITY_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(DENSITY), null, 7, null);//real
	
	public static String DENSITY_AVERAGE = "DensityAverage";
	public static String DENSITY_AVERAGE_USERNAME = "Density Average";
	public static AttributeDefinition DENSITY_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(DENSITY_AVERAGE), null, 7, null);//real

	public static String HIGH_INTENSITTY_POINTS_COUNT = "HighIntensityPointsCount";
	public static String HIGH_INTENSITTY_POINTS_COUNT_USERNAME = "High Intensity Points Count";
	/**
	 * Code 4, while the percentage entry that follows uses 7, so the two keys sharing the
	 * HighIntensityPoints prefix are declared with different codes.
	 */
	public static AttributeDefinition HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(HIGH_INTENSITTY_POINTS_COUNT), null, 4, null);

	public static String HIGH_INTENSITY_POINTS_PERCENTAGE = "HighIntensityPointsPercentage";
	public static String HIGH_INTENSITY_POINTS_PERCENTAGE_USERNAME = "High Intensity Points Percentage";
	public static AttributeDefinition HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(HIGH_INTENSITY_POINTS_PERCENTAGE), null, 7, null);

	public static String ID = "ID";
	public static String ID_USERNAME = "ID";
	/**
	 * Code 4, while TemplateID just below uses 8; code that reads either one needs to expect the
	 * value form its own definition declares.
	 */
	public static AttributeDefinition ID_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ID), null, 4, null);

	public static String TEMPLATE_ID = "TemplateID";
	public static String TEMPLATE_ID_USERNAME = "Template ID";
	public static AttributeDefinition TEMPLATE_ID_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TEMPLATE_ID), null, 8, null);

	public static String INTENSITY = "Intensity";
	public static String INTENSITY_USERNAME = "Intensity";
	/**
	 * Intensity and IntensityAverage use code 7, whereas the maximum and threshold entries that
	 * follow use 4, so the four intensity keys are not all declared alike.
	 */
	public static AttributeDefinition INTENSITY_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INTENSITY), null, 7, null);//real

	public static String INTENSITY_AVERAGE = "IntensityAverage";
	public static String INTENSITY_AVERAGE_USERNAME = "Intensity Average";
	public static AttributeDefinition INTENSITY_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INTENSITY_AVERAGE), null, 7, null);//real

	/**
	 * The stored key is the shortened 'IntensMaximum' while the display text is spelled out;
	 * name-based lookups such as getAttributeValue and hasAttributeDefinition see getFD of the
	 * shortened form.
	 */
	public static String INTENSITY_MAXIMUM = "IntensMaximum";
	public static String INTENSITY_MAXIMUM_USERNAME = "Intensity Maximum";
	public static AttributeDefinition INTENSITY_MAXIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INTENSITY_MAXIMUM), null, 4, null);

	/**
	 * Same shortened form as above, 'IntensThreshold'; a search for the text 'Intensity' among
	 * keys would miss both this entry and the maximum.
	 */
	public static String INTENSITY_THRESHOLD = "IntensThreshold";
	public static String INTENSITY_THRESHOLD_USERNAME = "Intensity Threshold";
	public static AttributeDefinition INTENSITY_THRESHOLD_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INTENSITY_THRESHOLD), null, 4, null);

	public static String LENGTH = "Length";
	public static String LENGTH_USERNAME = "Length";
	public static AttributeDefinition LENGTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(LENGTH), null, 7, null);//real

	public static String MATCH_PERCENTAGE = "MatchPercentage";
	public static String MATCH_PERCENTAGE_USERNAME = "Match Percentage";
	/**
	 * The three match-percentage keys share a prefix but are distinct strings, each with code 7,
	 * and none of them is named by any merge predicate in this class.
	 */
	public static AttributeDefinition MATCH_PERCENTAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(MATCH_PERCENTAGE), null, 7, null);

	public static String MATCH_PERCENTAGE_INSIDE = "MatchPercentageInside";
	public static String MATCH_PERCENTAGE_INSIDE_USERNAME = "Match Percentage Inside";
	public static AttributeDefinition MATCH_PERCENTAGE_INSIDE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(MATCH_PERCENTAGE_INSIDE), null, 7, null);

	public static String MATCH_PERCENTAGE_OUTSIDE = "MatchPercentageOutside";
	public static String MATCH_PERCENTAGE_OUTSIDE_USERNAME = "Match Percentage Outside";
	public static AttributeDefinition MATCH_PERCENTAGE_OUTSIDE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(MATCH_PERCENTAGE_OUTSIDE), null, 7, null);

	public static String NORMAL_X = "NormalX";
	public static String NORMAL_X_USERNAME = "Normal X";
	/**
	 * X, Y and Z components are three separate scalar attributes rather than one value, so a
	 * reader that needs the full direction must fetch all three keys.
	 */
	public static AttributeDefinition NORMAL_X_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(NORMAL_X), null, 7, null);//real

	public static String NORMAL_Y = "NormalY";
	public static String NORMAL_Y_USERNAME = "Normal Y";
	public static AttributeDefinition NORMAL_Y_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(NORMAL_Y), null, 7, null);//real

	public static String NORMAL_Z = "NormalZ";
	public static String NORMAL_Z_USERNAME = "Normal Z";
	public static AttributeDefinition NORMAL_Z_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(NORMAL_Z), null, 7, null);//real

	/**
	 * Key is shortened to 'OrientAbsolute' while its display text says 'Orientation Absolute';
	 * stored values are addressed by the shortened key.
	 */
	public static String ORIENTATION_ABSOLUTE = "OrientAbsolute";
	public static String ORIENTATION_ABSOLUTE_USERNAME = "Orientation Absolute";
	public static AttributeDefinition ORIENTATION_ABSOLUTE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ORIENTATION_ABSOLUTE), null, 7, null);//real

	/**
	 * Also shortened, to 'OrientFromTemplate'; it is a separate key from the absolute orientation,
	 * so setting one leaves the other unchanged.
	 */
	public static String ORIENTATION_FROM_TEMPLATE = "OrientFromTemplate";
	public static String ORIENTATION_FROM_TEMPLATE_USERNAME = "Orientation From Template";
	public static AttributeDefinition ORIENTATION_FROM_TEMPLATE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ORIENTATION_FROM_TEMPLATE), null, 7, null);//real

	public static String PART_LENGTH = "PartLength";
	public static String PART_LENGTH_USERNAME = "Part Length";
	public static AttributeDefinition PART_LENGTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PART_LENGTH), null, 7, null);//real

	public static String PART_WIDTH = "PartWidth";
	public static String PART_WIDTH_USERNAME = "Part Width";
	/**
	 * Part length and part width both use code 7, while the parts count that follows uses 4.
	 */
	public static AttributeDefinition PART_WIDTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PART_WIDTH), null, 7, null);//real

	public static String PARTS_COUNT = "PartsCount";
	public static String PARTS_COUNT_USERNAME = "Parts Count";
	/**
	 * The only key accepted by mergeAttributeValuesIntegerSum, so when two features are combined
	 * their PartsCount values are chosen for adding as integers.
	 */
	public static AttributeDefinition PARTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PARTS_COUNT), null, 4, null);

	public static String POINTS_COUNT = "PointsCount";
	public static String POINTS_COUNT_USERNAME = "Points Count";
	public static AttributeDefinition POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(POINTS_COUNT), null, 4, null);

	/**
	 * The average variant uses code 7 although the plain PointsCount above uses 4, so averages of
	 * counts are declared with a different code than the counts themselves.
	 */
	public static String POINTS_COUNT_AVERAGE = "PointsCountAverage";
	public static String POINTS_COUNT_AVERAGE_USERNAME = "Points Count Average";
	public static AttributeDefinition POINTS_COUNT_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(POINTS_COUNT_AVERAGE), null, 7, null);//real

	public static String SHAPE = "Shape";
	public static String SHAPE_USERNAME = "Shape";
	/**
	 * Code 8; not named by any merge predicate, unlike Type and Position.
	 */
	public static AttributeDefinition SHAPE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(SHAPE), null, 8, null);

	public static String TYPE = "Type";
	public static String TYPE_USERNAME = "Type";
	/**
	 * One of the two keys accepted by mergeAttributeValuesUniqueCommaSeparated, so combined
	 * features keep a comma list of distinct Type entries.
	 */
	public static AttributeDefinition TYPE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TYPE), null, 8, null);

	public static String TYPES = "Types";
	public static String TYPES_USERNAME = "Types";
	/**
	 * A separate key from Type, compared as its own string, and not listed in any merge predicate,
	 * so it is not picked for the unique comma merge that Type is.
	 */
	public static AttributeDefinition TYPES_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TYPES), null, 8, null);

	public static String POSITION = "Position";
	public static String POSITION_USERNAME = "Position";
	/**
	 * The second key accepted by mergeAttributeValuesUniqueCommaSeparated; code 8 like Type.
	 */
	public static AttributeDefinition POSITION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(POSITION), null, 8, null);

	public static String WIDTH = "Width";
	public static String WIDTH_USERNAME = "Width";
	/**
	 * First of five width keys (Width, WidthMin, WidthMax, WidthMedian, WidthAverage), each with
	 * code 7 and each its own stored value.
	 */
	public static AttributeDefinition WIDTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH), null, 7, null);//real

	public static String WIDTH_MIN = "WidthMin";
	public static String WIDTH_MIN_USERNAME = "Width Min";
	public static AttributeDefinition WIDTH_MIN_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_MIN), null, 7, null);//real

	public static String WIDTH_MAX = "WidthMax";
	public static String WIDTH_MAX_USERNAME = "Width Max";
	public static AttributeDefinition WIDTH_MAX_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_MAX), null, 7, null);//real

	public static String WIDTH_MEDIAN = "WidthMedian";
	public static String WIDTH_MEDIAN_USERNAME = "Width Median";
	public static AttributeDefinition WIDTH_MEDIAN_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_MEDIAN), null, 7, null);//real

	public static String WIDTH_AVERAGE = "WidthAverage";
	public static String WIDTH_AVERAGE_USERNAME = "Width Average";
	public static AttributeDefinition WIDTH_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_AVERAGE), null, 7, null);//real

	public static String X = "X";
	public static String X_USERNAME = "X";
	/**
	 * Key is the single letter 'X' with code 7; Y and Z below follow the same pattern with their
	 * own single-letter keys.
	 */
	public static AttributeDefinition X_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(X), null, 7, null);//real

	public static String Y = "Y";
	public static String Y_USERNAME = "Y";
	public static AttributeDefinition Y_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(Y), null, 7, null);//real

	public static String Z = "Z";
	public static String Z_USERNAME = "Z";
	public static AttributeDefinition Z_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(Z), null, 7, null);//real

	public static String CLEARANCE_Z = "ClearanceZ";
	public static String CLEARANCE_Z_USERNAME = "Clearance Z";
	/**
	 * Clearance and ground Z values, and the Z maximum, minimum and range that follow, all use
	 * code 7.
	 */
	public static AttributeDefinition CLEARANCE_Z_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_Z), null, 7, null);//real

	public static String GROUND_Z = "GroundZ";
	public static String GROUND_Z_USERNAME = "Ground Z";
	public static AttributeDefinition GROUND_Z_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(GROUND_Z), null, 7, null);//real

	public static String Z_MAXIMUM = "ZMaximum";
	public static String Z_MAXIMUM_USERNAME = "Z Maximum";
	public static AttributeDefinition Z_MAXIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(Z_MAXIMUM), null, 7, null);//real

	public static String Z_MINIMUM = "ZMinimum";
	public static String Z_MINIMUM_USERNAME = "Z Minimum";
	public static AttributeDefinition Z_MINIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(Z_MINIMUM), null, 7, null);//real

	public static String Z_RANGE = "ZRange";
	public static String Z_RANGE_USERNAME = "Z Range";
	public static AttributeDefinition Z_RANGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(Z_RANGE), null, 7, null);//real

	/**
	 * Code 4 like the other point-count keys in this group.
	 */
	public static String CLEARANCE_POINTS_COUNT = "ClearancePointsCount";
	public static String CLEARANCE_POINTS_COUNT_USERNAME = "Clearance Points Count";
	public static AttributeDefinition CLEARANCE_POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_POINTS_COUNT), null, 4, null);

	public static String CLEARANCE_Z_MINIMUM = "ClearanceZMinimum";
	public static String CLEARANCE_Z_MINIMUM_USERNAME = "Clearance Z Minimum";
	public static AttributeDefinition CLEARANCE_Z_MINIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_Z_MINIMUM), null, 7, null);//real

	/**
	 * The constant name starts with CLEARANCE but the stored key is 'GroundPointsCount', so code
	 * that filters keys by a 'Clearance' prefix will not find it.
	 */
	public static String CLEARANCE_GROUND_POINTS_COUNT = "GroundPointsCount";
	public static String CLEARANCE_GROUND_POINTS_COUNT_USERNAME = "Ground Points Count";
	public static AttributeDefinition CLEARANCE_GROUND_POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_GROUND_POINTS_COUNT), null, 4, null);

	/**
	 * The stored key starts with 'Area' ('AreaClearancePointsCount'), not with the CLEARANCE
	 * prefix of the constant name; the next entry does the same with 'AreaGroundPointsCount'.
	 */
	public static String CLEARANCE_AREA_POINTS_COUNT = "AreaClearancePointsCount";
	public static String CLEARANCE_AREA_POINTS_COUNT_USERNAME = "Area Clearance Points Count";
	public static AttributeDefinition CLEARANCE_AREA_POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_AREA_POINTS_COUNT), null, 4, null);

	public static String CLEARANCE_AREA_GROUND_POINTS_COUNT = "AreaGroundPointsCount";
	public static String CLEARANCE_AREA_GROUND_POINTS_COUNT_USERNAME = "Area Ground Points Count";
	public static AttributeDefinition CLEARANCE_AREA_GROUND_POINTS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLEARANCE_AREA_GROUND_POINTS_COUNT), null, 4, null);

	public static String PHOTO_NAME = "PhotoName";
	public static String PHOTO_NAME_USERNAME = "Photo Name";
	/**
	 * Code 8, as for the other name-like keys in this class.
	 */
	public static AttributeDefinition PHOTO_NAME_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PHOTO_NAME), null, 8, null);

	public static String PIXEL_SIZE = "PixelSize";
	public static String PIXEL_SIZE_USERNAME = "Pixel Size";
	/**
	 * Pixel size uses code 7, while pixel count, pixel X and pixel Y below use 4.
	 */
	public static AttributeDefinition PIXEL_SIZE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_SIZE), null, 7, null);//real

	public static String PIXEL_COUNT = "PixelCount";
	public static String PIXEL_COUNT_USERNAME = "Pixel Count";
	public static AttributeDefinition PIXEL_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_COUNT), null, 4, null);

	public static String PIXEL_X = "PixelX";
	public static String PIXEL_X_USERNAME = "Pixel X";
	public static AttributeDefinition PIXEL_X_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_X), null, 4, null);

	public static String PIXEL_Y = "PixelY";
	public static String PIXEL_Y_USERNAME = "Pixel Y";
	public static AttributeDefinition PIXEL_Y_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_Y), null, 4, null);

	public static String AREA_PIXELS_COUNT = "AreaPixelsCount";
	public static String AREA_PIXELS_COUNT_USERNAME = "Area Pixels Count";
	public static AttributeDefinition AREA_PIXELS_COUNT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(AREA_PIXELS_COUNT), null, 4, null);

	/**
	 * Code 7, while the area pixel count just above uses 4, so the count and its percentage are
	 * declared with different codes.
	 */
	public static String AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE = "AreaPixelsWithClearancePercentage";
	public static String AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_USERNAME = "Area Pixels With Clearance Percentage";
	public static AttributeDefinition AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE), null, 7, null);

	public static String RUTTING_ANGLE_MINIMUM = "RuttingAngleMinimum";
	public static String RUTTING_ANGLE_MINIMUM_USERNAME = "Rutting Angle Minimum";
	/**
	 * Minimum and maximum rutting angle are separate keys, both code 7.
	 */
	public static AttributeDefinition RUTTING_ANGLE_MINIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(RUTTING_ANGLE_MINIMUM), null, 7, null);//real

	public static String RUTTING_ANGLE_MAXIMUM = "RuttingAngleMaximum";
	public static String RUTTING_ANGLE_MAXIMUM_USERNAME = "Rutting Angle Maximum";
	public static AttributeDefinition RUTTING_ANGLE_MAXIMUM_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(RUTTING_ANGLE_MAXIMUM), null, 7, null);//real

	public static String TREE_TRUNK_DIAMETER = "TreeTrunkDiameter";
	public static String TREE_TRUNK_DIAMETER_USERNAME = "Tree Trunk Diameter";
	/**
	 * First of the tree keys; their average variants are declared next to them but are registered
	 * together near the end of addFeatureAttributes, so the registration order differs from the
	 * order here.
	 */
	public static AttributeDefinition TREE_TRUNK_DIAMETER_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_DIAMETER), null, 7, null);//real

	public static String TREE_TRUNK_DIAMETER_AVERAGE = "TreeTrunkDiameterAverage";
	public static String TREE_TRUNK_DIAMETER_AVERAGE_USERNAME = "Tree Trunk Diameter Average";
	public static AttributeDefinition TREE_TRUNK_DIAMETER_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_DIAMETER_AVERAGE), null, 7, null);//real

	public static String TREE_TRUNK_HEIGHT = "TreeTrunkHeight";
	public static String TREE_TRUNK_HEIGHT_USERNAME = "Tree Trunk Height";
	public static AttributeDefinition TREE_TRUNK_HEIGHT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_HEIGHT), null, 7, null);//real

	public static String TREE_TRUNK_HEIGHT_AVERAGE = "TreeTrunkHeightAverage";
	public static String TREE_TRUNK_HEIGHT_AVERAGE_USERNAME = "Tree Trunk Height Average";
	public static AttributeDefinition TREE_TRUNK_HEIGHT_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_HEIGHT_AVERAGE), null, 7, null);//real

	public static String TREE_HEIGHT_AVERAGE = "TreeHeightAverage";
	/**
	 * Unlike its neighbours, this display text is the same string as the key, 'TreeHeightAverage',
	 * with no spaces, so users see that exact text.
	 */
	public static String TREE_HEIGHT_AVERAGE_USERNAME = "TreeHeightAverage";
	public static AttributeDefinition TREE_HEIGHT_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_HEIGHT_AVERAGE), null, 7, null);//real

	public static String TREE_CROWN_DIAMETER = "TreeCrownDiameter";
	public static String TREE_CROWN_DIAMETER_USERNAME = "Tree Crown Diameter";
	public static AttributeDefinition TREE_CROWN_DIAMETER_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_CROWN_DIAMETER), null, 7, null);//real

	public static String TREE_CROWN_DIAMETER_AVERAGE = "TreeCrownDiameterAverage";
	public static String TREE_CROWN_DIAMETER_AVERAGE_USERNAME = "Tree Crown Diameter Average";
	public static AttributeDefinition TREE_CROWN_DIAMETER_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_CROWN_DIAMETER_AVERAGE), null, 7, null);//real

	public static String SPOTLIGHT_DIAMETER = "SpotlightDiameter";
	public static String SPOTLIGHT_DIAMETER_USERNAME = "Spotlight Diameter";
	/**
	 * Code 7 like the other diameter keys.
	 */
	public static AttributeDefinition SPOTLIGHT_DIAMETER_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(SPOTLIGHT_DIAMETER), null, 7, null);//real

	public static String INCLINATION = "Inclination";
	public static String INCLINATION_USERNAME = "Inclination";
	public static AttributeDefinition INCLINATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INCLINATION), null, 7, null);//real

	/**
	 * The constant name starts with TREE but the stored key begins with 'Inclination'
	 * ('InclinationTrunk'); the tree, delta and average entries around it follow the same key
	 * pattern.
	 */
	public static String TREE_TRUNK_INCLINATION = "InclinationTrunk";
	public static String TREE_TRUNK_INCLINATION_USERNAME = "Inclination Trunk";
	public static AttributeDefinition TREE_TRUNK_INCLINATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_INCLINATION), null, 7, null);//real

	public static String TREE_TRUNK_INCLINATION_AVERAGE = "InclinationTrunkAverage";
	public static String TREE_TRUNK_INCLINATION_AVERAGE_USERNAME = "Inclination Trunk Average";
	public static AttributeDefinition TREE_TRUNK_INCLINATION_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_TRUNK_INCLINATION_AVERAGE), null, 7, null);//real

	public static String TREE_INCLINATION = "InclinationTree";
	public static String TREE_INCLINATION_USERNAME = "Inclination Tree";
	public static AttributeDefinition TREE_INCLINATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_INCLINATION), null, 7, null);//real

	public static String TREE_INCLINATION_AVERAGE = "InclinationTreeAverage";
	public static String TREE_INCLINATION_AVERAGE_USERNAME = "Inclination Tree Average";
	public static AttributeDefinition TREE_INCLINATION_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_INCLINATION_AVERAGE), null, 7, null);//real

	public static String INCLINATION_DELTA = "InclinationDelta";
	public static String INCLINATION_DELTA_USERNAME = "Inclination Delta";
	public static AttributeDefinition INCLINATION_DELTA_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INCLINATION_DELTA), null, 7, null);//real

	public static String INCLINATION_DELTA_AVERAGE = "InclinationDeltaAverage";
	public static String INCLINATION_DELTA_AVERAGE_USERNAME = "Inclination Delta Average";
	public static AttributeDefinition INCLINATION_DELTA_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INCLINATION_DELTA_AVERAGE), null, 7, null);//real

	public static String ANGLE_NORTH = "AngleNorth";
	public static String ANGLE_NORTH_USERNAME = "Angle North";
	/**
	 * Code 7, like the other angle keys further down.
	 */
	public static AttributeDefinition ANGLE_NORTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_NORTH), null, 7, null);//real

	public static String PARENT_SOID = "ParentSOID";
	public static String PARENT_SOID_USERNAME = "Parent SOID";
	/**
	 * Code 4; the name part SOID is used as it stands in both key and display text.
	 */
	public static AttributeDefinition PARENT_SOID_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PARENT_SOID), null, 4, null);

	public static String CHILD_TYPE = "ChildType";
	public static String CHILD_TYPE_USERNAME = "Child Type";
	/**
	 * Code 8, shared with Type and the other name-like keys.
	 */
	public static AttributeDefinition CHILD_TYPE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CHILD_TYPE), null, 8, null);

	public static String CLUSTER_SIZE = "ClusterSize";
	public static String CLUSTER_SIZE_USERNAME = "Cluster Size";
	/**
	 * Code 4, like the other count keys.
	 */
	public static AttributeDefinition CLUSTER_SIZE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLUSTER_SIZE), null, 4, null);

	public static String PIXEL_DISTANCE_FROM_ANNOTATION = "PixelDistanceFromAnnotation";
	public static String PIXEL_DISTANCE_FROM_ANNOTATION_USERNAME = "Pixel Distance From Annotation";
	/**
	 * The three pixel-distance keys each use code 7.
	 */
	public static AttributeDefinition PIXEL_DISTANCE_FROM_ANNOTATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_DISTANCE_FROM_ANNOTATION), null, 7, null);
	
	public static String PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT = "PixelDistanceRelativeBoundsHeight";
	public static String PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_USERNAME = "Pixel Distance Relative Bounds Height";
	public static AttributeDefinition PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT), null, 7, null);
	
	public static String PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH = "PixelDistanceRelativeBoundsWidth";
	public static String PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_USERNAME = "Pixel Distance Relative Bounds Width";
	public static AttributeDefinition PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH), null, 7, null);
	
	public static String INSIDE_ANNOTATION_BOUNDS = "InsideAnnotationBounds";
	public static String INSIDE_ANNOTATION_BOUNDS_USERNAME = "Inside Annotation Bounds";
	/**
	 * Code 4, while the pixel-distance keys above it use 7.
	 */
	public static AttributeDefinition INSIDE_ANNOTATION_BOUNDS_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(INSIDE_ANNOTATION_BOUNDS), null, 4, null);
	
	public static String IMAGE_ANNOTATION_SEQUENCE = "ImageAnnotationSequence";
	/**
	 * Display text is the same string as the key, 'ImageAnnotationSequence', with no spaces.
	 */
	public static String IMAGE_ANNOTATION_SEQUENCE_USERNAME = "ImageAnnotationSequence";
	public static AttributeDefinition IMAGE_ANNOTATION_SEQUENCE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(IMAGE_ANNOTATION_SEQUENCE), null, 4, null);

	public static String DIAMETER = "Diameter";
	public static String DIAMETER_USERNAME = "Diameter";
	/**
	 * Diameter and Distance below both use code 7.
	 */
	public static AttributeDefinition DIAMETER_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(DIAMETER), null, 7, null);//real

	public static String DISTANCE = "Distance";
	public static String DISTANCE_USERNAME = "Distance";
	public static AttributeDefinition DISTANCE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(DISTANCE), null, 7, null);//real

	public static String STATUS = "Status";
	public static String STATUS_USERNAME = "Status";
	/**
	 * Code 8, shared with the other name-like keys.
	 */
	public static AttributeDefinition STATUS_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(STATUS), null, 8, null);

	public static String CLASSIFICATION = "Classification";
	public static String CLASSIFICATION_USERNAME = "Classification";
	/**
	 * Uses code 8, while PointCloudClassification just below uses 4, so the two classification
	 * keys are declared with different codes.
	 */
	public static AttributeDefinition CLASSIFICATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLASSIFICATION), null, 8, null);

	public static String POINTCLOUD_CLASSIFICATION = "PointCloudClassification";
	public static String POINTCLOUD_CLASSIFICATION_USERNAME = "Point Cloud Classification";
	public static AttributeDefinition POINTCLOUD_CLASSIFICATION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(POINTCLOUD_CLASSIFICATION), null, 4, null);

	public static String FEATURE_DETECTED = "FeatureDetected";
	public static String FEATURE_DETECTED_USERNAME = "Feature Detected";
	/**
	 * Code 4.
	 */
	public static AttributeDefinition FEATURE_DETECTED_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(FEATURE_DETECTED), null, 4, null);

	public static String TREE_DETECTED_AVERAGE = "TreeDetectedAverage";
	public static String TREE_DETECTED_AVERAGE_USERNAME = "Tree Detected Average";
	/**
	 * Code 4, unlike the other average keys in this class, which use 7.
	 */
	public static AttributeDefinition TREE_DETECTED_AVERAGE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TREE_DETECTED_AVERAGE), null, 4, null);

	/**
	 * Key is taken from PhotoAttributes.ORIENTATION_ROLL.getName(), so the first use of this class
	 * also initializes PhotoAttributes, and changing that name changes this key and what getFD
	 * receives.
	 */
	public static String ORBIT_ORIENTATION_ROLL = PhotoAttributes.ORIENTATION_ROLL.getName();
	public static String ORBIT_ORIENTATION_ROLL_USERNAME = "Orbit Orientation Roll";
	public static AttributeDefinition ORBIT_ORIENTATION_ROLL_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ORBIT_ORIENTATION_ROLL), null, 7, null);//real

	public static String VOXEL_SIZE = "VoxelSize";
	public static String VOXEL_SIZE_USERNAME = "Voxel Size";
	/**
	 * Voxel size uses code 7, while VoxelHasPoints below uses 4.
	 */
	public static AttributeDefinition VOXEL_SIZE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(VOXEL_SIZE), null, 7, null);//real
	
	public static String VOXEL_HAS_POINTS = "VoxelHasPoints";
	public static String VOXEL_HAS_POINTS_USERNAME = "Voxel Has Points";
	public static AttributeDefinition VOXEL_HAS_POINTS_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(VOXEL_HAS_POINTS), null, 4, null);
	
	public static String COLOR_AVERAGE_ARGB = "ColorAverageARGB";
	public static String COLOR_AVERAGE_ARGB_USERNAME = "Color Average ARGB";
	/**
	 * The packed ARGB average and the per-channel R, G and B averages are four separate keys, each
	 * with code 7.
	 */
	public static AttributeDefinition COLOR_AVERAGE_ARGB_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(COLOR_AVERAGE_ARGB), null, 7, null);//real
	
	public static String COLOR_AVERAGE_R = "ColorAverageR";
	public static String COLOR_AVERAGE_R_USERNAME = "Color Average R";
	public static AttributeDefinition COLOR_AVERAGE_R_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(COLOR_AVERAGE_R), null, 7, null);//real
	
	public static String COLOR_AVERAGE_G = "ColorAverageG";
	public static String COLOR_AVERAGE_G_USERNAME = "Color Average G";
	public static AttributeDefinition COLOR_AVERAGE_G_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(COLOR_AVERAGE_G), null, 7, null);//real
	
	public static String COLOR_AVERAGE_B = "ColorAverageB";
	public static String COLOR_AVERAGE_B_USERNAME = "Color Average B";
	public static AttributeDefinition COLOR_AVERAGE_B_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(COLOR_AVERAGE_B), null, 7, null);//real
	
	public static String WIDTH_X = "WidthX";
	public static String WIDTH_X_USERNAME = "Width X";
	/**
	 * Width X and Width Y are separate from the Width family above, both code 7.
	 */
	public static AttributeDefinition WIDTH_X_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_X), null, 7, null);//real
	
	public static String WIDTH_Y = "WidthY";
	public static String WIDTH_Y_USERNAME = "Width Y";
	public static AttributeDefinition WIDTH_Y_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(WIDTH_Y), null, 7, null);//real
	
	public static String TOTAL_VOLUME = "TotalVolume";
	public static String TOTAL_VOLUME_USERNAME = "Total Volume";
	/**
	 * Total volume and the Height key below both use code 7.
	 */
	public static AttributeDefinition TOTAL_VOLUME_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(TOTAL_VOLUME), null, 7, null);//real
	
	public static String HEIGHT = "Height";
	public static String HEIGHT_USERNAME = "Height";
	public static AttributeDefinition HEIGHT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(HEIGHT), null, 7, null);//real
	
	public static String AREA_ID = "AreaID";
	public static String AREA_ID_USERNAME = "Area ID";
	/**
	 * Code 4, while the plain Area key at the top uses 7.
	 */
	public static AttributeDefinition AREA_ID_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(AREA_ID), null, 4, null);
	
	public static String ANGLE_NEXT = "AngleNext";
	public static String ANGLE_NEXT_USERNAME = "Angle Next";
	/**
	 * The angle keys here (next, previous, left, right, plain, absolute, from center) all use code
	 * 7.
	 */
	public static AttributeDefinition ANGLE_NEXT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_NEXT), null, 7, null);//real
	
	public static String ANGLE_PREVIOUS = "AnglePrevious";
	public static String ANGLE_PREVIOUS_USERNAME = "Angle Previous";
	public static AttributeDefinition ANGLE_PREVIOUS_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_PREVIOUS), null, 7, null);//real
	
	public static String ANGLE_LEFT = "AngleLeft";
	public static String ANGLE_LEFT_USERNAME = "Angle Left";
	public static AttributeDefinition ANGLE_LEFT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_LEFT), null, 7, null);//real
	
	public static String ANGLE_RIGHT = "AngleRight";
	public static String ANGLE_RIGHT_USERNAME = "Angle Right";
	public static AttributeDefinition ANGLE_RIGHT_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_RIGHT), null, 7, null);//real

	public static String ANGLE = "Angle";
	public static String ANGLE_USERNAME = "Angle";
	public static AttributeDefinition ANGLE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE), null, 7, null);//real
	
	public static String ABSOLUTE_ANGLE = "AbsoluteAngle";
	public static String ABSOLUTE_ANGLE_USERNAME = "Absolute Angle";
	public static AttributeDefinition ABSOLUTE_ANGLE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ABSOLUTE_ANGLE), null, 7, null);//real
	
	public static String ANGLE_FROM_CENTER = "AngleFromCenter";
	public static String ANGLE_FROM_CENTER_USERNAME = "Angle From Center";
	/**
	 * Uses code 7 like the other angle keys even though this line has no trailing note.
	 */
	public static AttributeDefinition ANGLE_FROM_CENTER_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ANGLE_FROM_CENTER), null, 7, null);
	
	public static String CLASS = "Class";
	public static String CLASS_USERNAME = "Class";
	/**
	 * Code 4, while ClassLabel below uses 8, so the class key and its label are declared with
	 * different codes.
	 */
	public static AttributeDefinition CLASS_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLASS), null, 4, null);
	
	public static String CLASS_LABEL = "ClassLabel";
	public static String CLASS_LABEL_USERNAME = "Class Label";
	public static AttributeDefinition CLASS_LABEL_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(CLASS_LABEL), null, 8, null);
	
	public static String ISSUE = "Issue";
	public static String ISSUE_USERNAME = "Issue";
	/**
	 * Issue, IssueDescription and ResolutionAdvice all use code 8.
	 */
	public static AttributeDefinition ISSUE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ISSUE), null, 8, null);
	
	public static String ISSUE_DESCRIPTION = "IssueDescription";
	public static String ISSUE_DESCRIPTION_USERNAME = "Issue Description";
	public static AttributeDefinition ISSUE_DESCRIPTION_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(ISSUE_DESCRIPTION), null, 8, null);
	
	public static String RESOLUTION_ADVICE = "ResolutionAdvice";
	public static String RESOLUTION_ADVICE_USERNAME = "Resolution Advice";
	public static AttributeDefinition RESOLUTION_ADVICE_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(RESOLUTION_ADVICE), null, 8, null);
	
	public static String UPSTREAM_Z_LEVEL = "UpstreamZLevel";
	public static String UPSTREAM_Z_LEVEL_USERNAME = "Upstream Z Level";
	/**
	 * Upstream and downstream Z level are separate keys, both code 7.
	 */
	public static AttributeDefinition UPSTREAM_Z_LEVEL_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(UPSTREAM_Z_LEVEL), null, 7, null);
	
	public static String DOWNSTREAM_Z_LEVEL = "DownstreamZLevel";
	public static String DOWNSTREAM_Z_LEVEL_USERNAME = "Downstream Z Level";
	public static AttributeDefinition DOWNSTREAM_Z_LEVEL_ATTRIBUTE = new AttributeDefinition(DetectionAttributes.getFD(DOWNSTREAM_Z_LEVEL), null, 7, null);


	// info routines
	public static String getAttributeValue(ModelDefinition modelDefinition, AttributeSetDefinition attributeSetDefinition, AttributeDefinition attributeDefinition, SpatialInformationObject spatialInformationObject)
	{
		// The lookup passes the model plus the two names rather than the definition objects, so
		// any definition with the same set name and attribute name reads the same stored value. A
		// null argument fails here with a NullPointerException from the getName calls.
		Object value = spatialInformationObject.getAttribute(modelDefinition, attributeSetDefinition.getName(), attributeDefinition.getName());
		// A missing value becomes an empty string, so callers cannot tell an absent attribute from
		// a stored value whose text form is empty.
		if (value == null)
		{
			return("");
		}

		// Any stored object is returned through its toString, so a number comes back in Java's
		// default text form, for example a Double 2.5 as '2.5'.
		return(value.toString());
	}

	/**
	@param attributeDefinition
	@return true if the attribute set definition contains an attribute with the name of this attribute definition
	*/
	public static boolean hasAttributeDefinition(AttributeSetDefinition attributeSetDefinition, AttributeDefinition attributeDefinition)
	{
		// Matching is by name through indexOf, so a different AttributeDefinition object with the
		// same name counts as present; indexOf 0, the first slot, is still a hit because the test
		// is greater than or equal to zero.
		if (attributeSetDefinition.indexOf(attributeDefinition.getName()) >= 0)
		{
			return(true);
		}

		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be concatenated using a comma, and only unique entries should be kept. example: combining values "A,B,C" with "B,A,D" results in "A,B,C,D"
	*/
	public static boolean mergeAttributeValuesUniqueCommaSeparated(String attributeDefinitionName)
	{
		// The argument is compared with getFD of the raw key, so callers must pass the transformed
		// name; the raw text 'Type' matches only if getFD leaves it unchanged. A null argument
		// throws here, since equals is called on it.
		if (attributeDefinitionName.equals(DetectionAttributes.getFD(TYPE))) { return(true); }
		// Checked after Type; for getFD(TYPES) neither test matches and the method returns false,
		// so 'Types' is not merged this way.
		if (attributeDefinitionName.equals(DetectionAttributes.getFD(POSITION))) { return(true); }

		// Any name other than the two above gets false, leaving the caller to try the other merge
		// predicates.
		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be concatenated using a comma. example: combining values "A,B,C" with "B,A,D" results in "A,B,C,B,A,D"
	*/
	public static boolean mergeAttributeValuesCommaSeparated(String attributeDefinitionName)
	{
		// Returns false for any name, so this rule is selected for no attribute.
		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be added, and for that both attribute values are considered to be an integer.
	*/
	public static boolean mergeAttributeValuesIntegerSum(String attributeDefinitionName)
	{
		// For getFD(PARTS_COUNT) this returns true; for any other name, including
		// getFD(POINTS_COUNT), the method falls through to false.
		if (attributeDefinitionName.equals(DetectionAttributes.getFD(PARTS_COUNT))) { return(true); }

		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be added, and for that both attribute values are considered to be a double.
	*/
	public static boolean mergeAttributeValuesDoubleSum(String attributeDefinitionName)
	{
		// Returns false for any name, so no attribute is chosen for double addition.
		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be integers, and an average value should be computed.
	*/
	public static boolean mergeAttributeValuesIntegerAverage(String attributeDefinitionName)
	{
		// Returns false for any name.
		return(false);
	}

	/**
	@return true if attribute values should be merged using the rule that both values should be double, and an average value should be computed.
	*/
	public static boolean mergeAttributeValuesDoubleAverage(String attributeDefinitionName)
	{
		// Returns false for any name; together with the predicates above, only Type, Position and
		// PartsCount get a merge rule from this class.
		return(false);
	}
	
	/**
	 * Attaches the display name to each definition declared above and registers it with
	 * DetectorAttributeFunctionLibrary. Each call repeats every setUserName and registration, and
	 * what the library does with a repeated registration is decided there. A new attribute needs
	 * its own pair of lines here, or it is never registered.
	 */
	public static void addFeatureAttributes()
	{
		// The display name is set before the definition is handed over, so the library already
		// sees the user name on the object it receives.
		AREA_ATTRIBUTE.setUserName(AREA_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(AREA_ATTRIBUTE);
		AREA_RELATIVE_ATTRIBUTE.setUserName(AREA_RELATIVE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(AREA_RELATIVE_ATTRIBUTE);
		CLEARANCES_ATTRIBUTE.setUserName(CLEARANCES_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCES_ATTRIBUTE);
		COUNT_ATTRIBUTE.setUserName(COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(COUNT_ATTRIBUTE);
		POLE_ID_ATTRIBUTE.setUserName(POLE_ID_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(POLE_ID_ATTRIBUTE);
		DENSITY_ATTRIBUTE.setUserName(DENSITY_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(DENSITY_ATTRIBUTE);
		DENSITY_AVERAGE_ATTRIBUTE.setUserName(DENSITY_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(DENSITY_AVERAGE_ATTRIBUTE);
		// Both high-intensity definitions are registered next to each other, though their codes
		// differ (4 and 7).
		HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE.setUserName(HIGH_INTENSITTY_POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(HIGH_INTENSITTY_POINTS_COUNT_ATTRIBUTE);
		HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE.setUserName(HIGH_INTENSITY_POINTS_PERCENTAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE);
		ID_ATTRIBUTE.setUserName(ID_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ID_ATTRIBUTE);
		TEMPLATE_ID_ATTRIBUTE.setUserName(TEMPLATE_ID_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TEMPLATE_ID_ATTRIBUTE);
		INTENSITY_ATTRIBUTE.setUserName(INTENSITY_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INTENSITY_ATTRIBUTE);
		INTENSITY_AVERAGE_ATTRIBUTE.setUserName(INTENSITY_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INTENSITY_AVERAGE_ATTRIBUTE);
		INTENSITY_MAXIMUM_ATTRIBUTE.setUserName(INTENSITY_MAXIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INTENSITY_MAXIMUM_ATTRIBUTE);
		INTENSITY_THRESHOLD_ATTRIBUTE.setUserName(INTENSITY_THRESHOLD_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INTENSITY_THRESHOLD_ATTRIBUTE);
		LENGTH_ATTRIBUTE.setUserName(LENGTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(LENGTH_ATTRIBUTE);
		MATCH_PERCENTAGE_ATTRIBUTE.setUserName(MATCH_PERCENTAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(MATCH_PERCENTAGE_ATTRIBUTE);
		MATCH_PERCENTAGE_INSIDE_ATTRIBUTE.setUserName(MATCH_PERCENTAGE_INSIDE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(MATCH_PERCENTAGE_INSIDE_ATTRIBUTE);
		MATCH_PERCENTAGE_OUTSIDE_ATTRIBUTE.setUserName(MATCH_PERCENTAGE_OUTSIDE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(MATCH_PERCENTAGE_OUTSIDE_ATTRIBUTE);
		NORMAL_X_ATTRIBUTE.setUserName(NORMAL_X_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(NORMAL_X_ATTRIBUTE);
		NORMAL_Y_ATTRIBUTE.setUserName(NORMAL_Y_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(NORMAL_Y_ATTRIBUTE);
		NORMAL_Z_ATTRIBUTE.setUserName(NORMAL_Z_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(NORMAL_Z_ATTRIBUTE);
		ORIENTATION_ABSOLUTE_ATTRIBUTE.setUserName(ORIENTATION_ABSOLUTE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ORIENTATION_ABSOLUTE_ATTRIBUTE);
		ORIENTATION_FROM_TEMPLATE_ATTRIBUTE.setUserName(ORIENTATION_FROM_TEMPLATE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ORIENTATION_FROM_TEMPLATE_ATTRIBUTE);
		PART_LENGTH_ATTRIBUTE.setUserName(PART_LENGTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PART_LENGTH_ATTRIBUTE);
		PART_WIDTH_ATTRIBUTE.setUserName(PART_WIDTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PART_WIDTH_ATTRIBUTE);
		// PartsCount is registered like any other key; its integer-sum rule lives only in
		// mergeAttributeValuesIntegerSum, not in the definition.
		PARTS_COUNT_ATTRIBUTE.setUserName(PARTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PARTS_COUNT_ATTRIBUTE);
		POINTS_COUNT_ATTRIBUTE.setUserName(POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(POINTS_COUNT_ATTRIBUTE);
		POINTS_COUNT_AVERAGE_ATTRIBUTE.setUserName(POINTS_COUNT_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(POINTS_COUNT_AVERAGE_ATTRIBUTE);
		SHAPE_ATTRIBUTE.setUserName(SHAPE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(SHAPE_ATTRIBUTE);
		// Type and Position are registered with no merge information; the unique comma rule is
		// applied only through mergeAttributeValuesUniqueCommaSeparated.
		TYPE_ATTRIBUTE.setUserName(TYPE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TYPE_ATTRIBUTE);
		TYPES_ATTRIBUTE.setUserName(TYPES_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TYPES_ATTRIBUTE);
		POSITION_ATTRIBUTE.setUserName(POSITION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(POSITION_ATTRIBUTE);
		WIDTH_ATTRIBUTE.setUserName(WIDTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_ATTRIBUTE);
		WIDTH_MIN_ATTRIBUTE.setUserName(WIDTH_MIN_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_MIN_ATTRIBUTE);
		WIDTH_MAX_ATTRIBUTE.setUserName(WIDTH_MAX_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_MAX_ATTRIBUTE);
		WIDTH_MEDIAN_ATTRIBUTE.setUserName(WIDTH_MEDIAN_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_MEDIAN_ATTRIBUTE);
		WIDTH_AVERAGE_ATTRIBUTE.setUserName(WIDTH_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_AVERAGE_ATTRIBUTE);
		X_ATTRIBUTE.setUserName(X_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(X_ATTRIBUTE);
		Y_ATTRIBUTE.setUserName(Y_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(Y_ATTRIBUTE);
		Z_ATTRIBUTE.setUserName(Z_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(Z_ATTRIBUTE);
		CLEARANCE_Z_ATTRIBUTE.setUserName(CLEARANCE_Z_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_Z_ATTRIBUTE);
		GROUND_Z_ATTRIBUTE.setUserName(GROUND_Z_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(GROUND_Z_ATTRIBUTE);
		Z_MAXIMUM_ATTRIBUTE.setUserName(Z_MAXIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(Z_MAXIMUM_ATTRIBUTE);
		Z_MINIMUM_ATTRIBUTE.setUserName(Z_MINIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(Z_MINIMUM_ATTRIBUTE);
		Z_RANGE_ATTRIBUTE.setUserName(Z_RANGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(Z_RANGE_ATTRIBUTE);
		CLEARANCE_POINTS_COUNT_ATTRIBUTE.setUserName(CLEARANCE_POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_POINTS_COUNT_ATTRIBUTE);
		CLEARANCE_Z_MINIMUM_ATTRIBUTE.setUserName(CLEARANCE_Z_MINIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_Z_MINIMUM_ATTRIBUTE);
		CLEARANCE_GROUND_POINTS_COUNT_ATTRIBUTE.setUserName(CLEARANCE_GROUND_POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_GROUND_POINTS_COUNT_ATTRIBUTE);
		CLEARANCE_AREA_POINTS_COUNT_ATTRIBUTE.setUserName(CLEARANCE_AREA_POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_AREA_POINTS_COUNT_ATTRIBUTE);
		CLEARANCE_AREA_GROUND_POINTS_COUNT_ATTRIBUTE.setUserName(CLEARANCE_AREA_GROUND_POINTS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLEARANCE_AREA_GROUND_POINTS_COUNT_ATTRIBUTE);
		PHOTO_NAME_ATTRIBUTE.setUserName(PHOTO_NAME_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PHOTO_NAME_ATTRIBUTE);
		PIXEL_SIZE_ATTRIBUTE.setUserName(PIXEL_SIZE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_SIZE_ATTRIBUTE);
		PIXEL_COUNT_ATTRIBUTE.setUserName(PIXEL_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_COUNT_ATTRIBUTE);
		PIXEL_X_ATTRIBUTE.setUserName(PIXEL_X_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_X_ATTRIBUTE);
		PIXEL_Y_ATTRIBUTE.setUserName(PIXEL_Y_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_Y_ATTRIBUTE);
		AREA_PIXELS_COUNT_ATTRIBUTE.setUserName(AREA_PIXELS_COUNT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(AREA_PIXELS_COUNT_ATTRIBUTE);
		AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_ATTRIBUTE.setUserName(AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(AREA_PIXELS_WITH_CLEARANCE_PERCENTAGE_ATTRIBUTE);
		RUTTING_ANGLE_MINIMUM_ATTRIBUTE.setUserName(RUTTING_ANGLE_MINIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(RUTTING_ANGLE_MINIMUM_ATTRIBUTE);
		RUTTING_ANGLE_MAXIMUM_ATTRIBUTE.setUserName(RUTTING_ANGLE_MAXIMUM_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(RUTTING_ANGLE_MAXIMUM_ATTRIBUTE);
		// From here the tree entries are registered without their averages, which follow later
		// after FeatureDetected.
		TREE_TRUNK_DIAMETER_ATTRIBUTE.setUserName(TREE_TRUNK_DIAMETER_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_DIAMETER_ATTRIBUTE);
		TREE_TRUNK_HEIGHT_ATTRIBUTE.setUserName(TREE_TRUNK_HEIGHT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_HEIGHT_ATTRIBUTE);
		TREE_CROWN_DIAMETER_ATTRIBUTE.setUserName(TREE_CROWN_DIAMETER_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_CROWN_DIAMETER_ATTRIBUTE);
		SPOTLIGHT_DIAMETER_ATTRIBUTE.setUserName(SPOTLIGHT_DIAMETER_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(SPOTLIGHT_DIAMETER_ATTRIBUTE);
		INCLINATION_ATTRIBUTE.setUserName(INCLINATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INCLINATION_ATTRIBUTE);
		TREE_TRUNK_INCLINATION_ATTRIBUTE.setUserName(TREE_TRUNK_INCLINATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_INCLINATION_ATTRIBUTE);
		TREE_INCLINATION_ATTRIBUTE.setUserName(TREE_INCLINATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_INCLINATION_ATTRIBUTE);
		INCLINATION_DELTA_ATTRIBUTE.setUserName(INCLINATION_DELTA_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INCLINATION_DELTA_ATTRIBUTE);
		ANGLE_NORTH_ATTRIBUTE.setUserName(ANGLE_NORTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_NORTH_ATTRIBUTE);
		PARENT_SOID_ATTRIBUTE.setUserName(PARENT_SOID_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PARENT_SOID_ATTRIBUTE);
		CHILD_TYPE_ATTRIBUTE.setUserName(CHILD_TYPE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CHILD_TYPE_ATTRIBUTE);
		CLUSTER_SIZE_ATTRIBUTE.setUserName(CLUSTER_SIZE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLUSTER_SIZE_ATTRIBUTE);
		PIXEL_DISTANCE_FROM_ANNOTATION_ATTRIBUTE.setUserName(PIXEL_DISTANCE_FROM_ANNOTATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_DISTANCE_FROM_ANNOTATION_ATTRIBUTE);
		PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_ATTRIBUTE.setUserName(PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_DISTANCE_RELATIVE_BOUNDS_HEIGHT_ATTRIBUTE);
		PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_ATTRIBUTE.setUserName(PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(PIXEL_DISTANCE_RELATIVE_BOUNDS_WIDTH_ATTRIBUTE);
		INSIDE_ANNOTATION_BOUNDS_ATTRIBUTE.setUserName(INSIDE_ANNOTATION_BOUNDS_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INSIDE_ANNOTATION_BOUNDS_ATTRIBUTE);
		IMAGE_ANNOTATION_SEQUENCE_ATTRIBUTE.setUserName(IMAGE_ANNOTATION_SEQUENCE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(IMAGE_ANNOTATION_SEQUENCE_ATTRIBUTE);
		DIAMETER_ATTRIBUTE.setUserName(DIAMETER_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(DIAMETER_ATTRIBUTE);
		DISTANCE_ATTRIBUTE.setUserName(DISTANCE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(DISTANCE_ATTRIBUTE);
		STATUS_ATTRIBUTE.setUserName(STATUS_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(STATUS_ATTRIBUTE);
		CLASSIFICATION_ATTRIBUTE.setUserName(CLASSIFICATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLASSIFICATION_ATTRIBUTE);
		POINTCLOUD_CLASSIFICATION_ATTRIBUTE.setUserName(POINTCLOUD_CLASSIFICATION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(POINTCLOUD_CLASSIFICATION_ATTRIBUTE);
		FEATURE_DETECTED_ATTRIBUTE.setUserName(FEATURE_DETECTED_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(FEATURE_DETECTED_ATTRIBUTE);
		// The tree and inclination averages are registered as a block here, after the
		// classification keys, not beside their base keys as in the declarations.
		TREE_TRUNK_DIAMETER_AVERAGE_ATTRIBUTE.setUserName(TREE_TRUNK_DIAMETER_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_DIAMETER_AVERAGE_ATTRIBUTE);
		TREE_TRUNK_HEIGHT_AVERAGE_ATTRIBUTE.setUserName(TREE_TRUNK_HEIGHT_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_HEIGHT_AVERAGE_ATTRIBUTE);
		TREE_CROWN_DIAMETER_AVERAGE_ATTRIBUTE.setUserName(TREE_CROWN_DIAMETER_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_CROWN_DIAMETER_AVERAGE_ATTRIBUTE);
		TREE_HEIGHT_AVERAGE_ATTRIBUTE.setUserName(TREE_HEIGHT_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_HEIGHT_AVERAGE_ATTRIBUTE);
		TREE_TRUNK_INCLINATION_AVERAGE_ATTRIBUTE.setUserName(TREE_TRUNK_INCLINATION_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_TRUNK_INCLINATION_AVERAGE_ATTRIBUTE);
		TREE_INCLINATION_AVERAGE_ATTRIBUTE.setUserName(TREE_INCLINATION_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_INCLINATION_AVERAGE_ATTRIBUTE);
		INCLINATION_DELTA_AVERAGE_ATTRIBUTE.setUserName(INCLINATION_DELTA_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(INCLINATION_DELTA_AVERAGE_ATTRIBUTE);
		TREE_DETECTED_AVERAGE_ATTRIBUTE.setUserName(TREE_DETECTED_AVERAGE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TREE_DETECTED_AVERAGE_ATTRIBUTE);
		// The key here comes from PhotoAttributes, so this registration depends on that class
		// having been initialized, which happened when this class's static fields were set.
		ORBIT_ORIENTATION_ROLL_ATTRIBUTE.setUserName(ORBIT_ORIENTATION_ROLL_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ORBIT_ORIENTATION_ROLL_ATTRIBUTE);
		VOXEL_SIZE_ATTRIBUTE.setUserName(VOXEL_SIZE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(VOXEL_SIZE_ATTRIBUTE);
		VOXEL_HAS_POINTS_ATTRIBUTE.setUserName(VOXEL_HAS_POINTS_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(VOXEL_HAS_POINTS_ATTRIBUTE);
		COLOR_AVERAGE_ARGB_ATTRIBUTE.setUserName(COLOR_AVERAGE_ARGB_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(COLOR_AVERAGE_ARGB_ATTRIBUTE);
		COLOR_AVERAGE_R_ATTRIBUTE.setUserName(COLOR_AVERAGE_R_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(COLOR_AVERAGE_R_ATTRIBUTE);
		COLOR_AVERAGE_G_ATTRIBUTE.setUserName(COLOR_AVERAGE_G_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(COLOR_AVERAGE_G_ATTRIBUTE);
		COLOR_AVERAGE_B_ATTRIBUTE.setUserName(COLOR_AVERAGE_B_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(COLOR_AVERAGE_B_ATTRIBUTE);
		WIDTH_X_ATTRIBUTE.setUserName(WIDTH_X_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_X_ATTRIBUTE);
		WIDTH_Y_ATTRIBUTE.setUserName(WIDTH_Y_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(WIDTH_Y_ATTRIBUTE);
		TOTAL_VOLUME_ATTRIBUTE.setUserName(TOTAL_VOLUME_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(TOTAL_VOLUME_ATTRIBUTE);
		HEIGHT_ATTRIBUTE.setUserName(HEIGHT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(HEIGHT_ATTRIBUTE);
		AREA_ID_ATTRIBUTE.setUserName(AREA_ID_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(AREA_ID_ATTRIBUTE);
		ANGLE_NEXT_ATTRIBUTE.setUserName(ANGLE_NEXT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_NEXT_ATTRIBUTE);
		ANGLE_PREVIOUS_ATTRIBUTE.setUserName(ANGLE_PREVIOUS_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_PREVIOUS_ATTRIBUTE);
		ANGLE_LEFT_ATTRIBUTE.setUserName(ANGLE_LEFT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_LEFT_ATTRIBUTE);
		ANGLE_RIGHT_ATTRIBUTE.setUserName(ANGLE_RIGHT_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_RIGHT_ATTRIBUTE);
		ANGLE_ATTRIBUTE.setUserName(ANGLE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_ATTRIBUTE);
		ABSOLUTE_ANGLE_ATTRIBUTE.setUserName(ABSOLUTE_ANGLE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ABSOLUTE_ANGLE_ATTRIBUTE);
		ANGLE_FROM_CENTER_ATTRIBUTE.setUserName(ANGLE_FROM_CENTER_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ANGLE_FROM_CENTER_ATTRIBUTE);
		CLASS_ATTRIBUTE.setUserName(CLASS_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLASS_ATTRIBUTE);
		CLASS_LABEL_ATTRIBUTE.setUserName(CLASS_LABEL_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(CLASS_LABEL_ATTRIBUTE);
		ISSUE_ATTRIBUTE.setUserName(ISSUE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ISSUE_ATTRIBUTE);
		ISSUE_DESCRIPTION_ATTRIBUTE.setUserName(ISSUE_DESCRIPTION_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(ISSUE_DESCRIPTION_ATTRIBUTE);
		RESOLUTION_ADVICE_ATTRIBUTE.setUserName(RESOLUTION_ADVICE_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(RESOLUTION_ADVICE_ATTRIBUTE);
		UPSTREAM_Z_LEVEL_ATTRIBUTE.setUserName(UPSTREAM_Z_LEVEL_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(UPSTREAM_Z_LEVEL_ATTRIBUTE);
		// Last registration; any attribute added at the end of the declarations needs its pair of
		// lines after this one.
		DOWNSTREAM_Z_LEVEL_ATTRIBUTE.setUserName(DOWNSTREAM_Z_LEVEL_USERNAME);
		DetectorAttributeFunctionLibrary.addAttributeDefinition(DOWNSTREAM_Z_LEVEL_ATTRIBUTE);
	}
}
