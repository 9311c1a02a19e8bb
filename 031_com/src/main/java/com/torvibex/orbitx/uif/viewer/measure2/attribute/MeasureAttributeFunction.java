/*
 * Maps integer measurement codes to attribute functions for a mapping. Each instance holds one
 * code and derives from it a prefixed function name, a stored attribute name, a display name, a
 * tooltip text and a function definition, and a static lookup gives a unit code for any code. The
 * constructor fixes the function name once, and getName, getUsername and getDefinition all reuse
 * that stored name, while getAttributeName, getDescription and getUnitType switch on the code at
 * every call. Codes that match no case are still accepted and get generic names that end in the
 * number. Evaluation computes nothing itself: it returns the linked attribute set's raw value for
 * the requested dimension.
 */
package com.torvibex.orbitx.uif.viewer.measure2.attribute;

import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.FunctionDefinition;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;

/**
 * Range of attribute functions that can be used in a mapping.
 */
public final class MeasureAttributeFunction
        implements AttributeFunction
{
	/**
	 * The first codes come in blocks of ten: 11 to 17 describe the first point and 21 to 27 the
	 * second, so the last digit picks the same quantity in both blocks (POINT1_Z is 13, POINT2_Z
	 * is 23). Values 18 to 20 and 28 to 30 are unused here and fall to the default branches of
	 * every switch.
	 */
	public static final int POINT1_X = 11;
	public static final int POINT1_Y = 12;
	public static final int POINT1_Z = 13;
	public static final int POINT1_ERROR_XY = 14;
	public static final int POINT1_ERROR_Z = 15;
	public static final int POINT1_ERROR_XYZ = 16;
	public static final int POINT1_GROUND_HEIGHT = 17;
	
	/**
	 * Mirrors the first-point block at offset ten, and each switch below lists its cases in the
	 * same order. A new per-point quantity needs a pair of codes, one per block, to keep the last
	 * digits aligned.
	 */
	public static final int POINT2_X = 21;
	public static final int POINT2_Y = 22;
	public static final int POINT2_Z = 23;
	public static final int POINT2_ERROR_XY = 24;
	public static final int POINT2_ERROR_Z = 25;
	public static final int POINT2_ERROR_XYZ = 26;
	public static final int POINT2_GROUND_HEIGHT = 27;

	/**
	 * The distance block runs from 31 to 38, with 39 and 40 left free. The three error codes at
	 * the end get unit code -1 in getUnitType, unlike the five distances before them, which get 0.
	 */
	public static final int DISTANCE_XYZ = 31;
	public static final int DISTANCE_XY = 32;
	public static final int DISTANCE_X = 33;
	public static final int DISTANCE_Y = 34;
	public static final int DISTANCE_Z = 35;
	public static final int DISTANCE_ERROR_XY = 36;
	public static final int DISTANCE_ERROR_Z = 37;
	public static final int DISTANCE_ERROR_XYZ = 38;
	
	/**
	 * Only codes 41 to 43 are used in this block. The same three quantities appear again as
	 * LENGTH_*_2 at 69 to 71, which have their own names built on "Length2".
	 */
	public static final int LENGTH_XYZ = 41;
	public static final int LENGTH_XY = 42;
	public static final int LENGTH_Z = 43;
	
	/**
	 * The two area codes are the only ones for which getUnitType returns 1.
	 */
	public static final int AREA_XYZ = 51;
	public static final int AREA_XY = 52;
	
	/**
	 * From SLOPE at 61 up to VIEW_TILT at 143 the codes are consecutive with no gaps, so any value
	 * in that range names a defined function.
	 */
	public static final int SLOPE = 61;
	public static final int SLANT = 62;
	public static final int DISTANCE_OVER_CURVE = 63;
	public static final int CLEARANCE = 64;
	public static final int SPAN = 65;
	public static final int PHOTO_ID = 66;
	public static final int LREF_LENGTH = 67;
	public static final int WIDTH_RAIL = 68;
	/**
	 * This second set of lengths gets separate function, attribute and tooltip names ("Length2
	 * XYZ", "_Length2XYZ"), so its values are stored under their own attributes and do not replace
	 * those of LENGTH_XYZ, LENGTH_XY and LENGTH_Z.
	 */
	public static final int LENGTH_XYZ_2 = 69;
	public static final int LENGTH_XY_2 = 70;
	public static final int LENGTH_Z_2 = 71;
	public static final int RADIUS_CIRCLE = 72;
	
	/**
	 * Like the numbered points, the center X and Y codes get unit code -1 and the center Z code
	 * gets 3 in getUnitType.
	 */
	public static final int CENTER_POINT_X = 73;
	public static final int CENTER_POINT_Y = 74;
	public static final int CENTER_POINT_Z = 75;
	
	/**
	 * LREF_TIMESTAMP is the only code in this block that getUnitType maps to -1. The three
	 * distances map to 0.
	 */
	public static final int LREF_DISTANCE_XYZ = 76;
	public static final int LREF_DISTANCE_XY = 77;
	public static final int LREF_DISTANCE_Z = 78;
	public static final int LREF_TIMESTAMP = 79;
	
	/**
	 * All three center Z codes get unit code 0, the same as the distances. CENTER_POINT_Z above
	 * gets 3.
	 */
	public static final int CENTER_Z_RANGE = 80;
	public static final int CENTER_Z_MIN = 81;
	public static final int CENTER_Z_MAX = 82;
	
	/**
	 * Points 3 to 20 take a formula layout instead of blocks of ten: POINTn_X equals 80 + n, so
	 * POINT3_X is 83 and POINT20_X is 100. The Y and Z runs follow at offsets of 18, one per point
	 * in this range.
	 */
	public static final int POINT3_X = 83;
	public static final int POINT4_X = 84;
	public static final int POINT5_X = 85;
	public static final int POINT6_X = 86;
	public static final int POINT7_X = 87;
	public static final int POINT8_X = 88;
	public static final int POINT9_X = 89;
	public static final int POINT10_X = 90;
	public static final int POINT11_X = 91;
	public static final int POINT12_X = 92;
	public static final int POINT13_X = 93;
	public static final int POINT14_X = 94;
	public static final int POINT15_X = 95;
	public static final int POINT16_X = 96;
	public static final int POINT17_X = 97;
	public static final int POINT18_X = 98;
	public static final int POINT19_X = 99;
	public static final int POINT20_X = 100;

	/**
	 * POINTn_Y equals 98 + n, so POINT3_Y is 101 and POINT20_Y is 118. This run starts right after
	 * POINT20_X.
	 */
	public static final int POINT3_Y = 101;
	public static final int POINT4_Y = 102;
	public static final int POINT5_Y = 103;
	public static final int POINT6_Y = 104;
	public static final int POINT7_Y = 105;
	public static final int POINT8_Y = 106;
	public static final int POINT9_Y = 107;
	public static final int POINT10_Y = 108;
	public static final int POINT11_Y = 109;
	public static final int POINT12_Y = 110;
	public static final int POINT13_Y = 111;
	public static final int POINT14_Y = 112;
	public static final int POINT15_Y = 113;
	public static final int POINT16_Y = 114;
	public static final int POINT17_Y = 115;
	public static final int POINT18_Y = 116;
	public static final int POINT19_Y = 117;
	public static final int POINT20_Y = 118;

	/**
	 * POINTn_Z equals 116 + n, so POINT3_Z is 119 and POINT20_Z is 136. getUnitType gives all of
	 * these 3, as it does POINT1_Z and POINT2_Z.
	 */
	public static final int POINT3_Z = 119;
	public static final int POINT4_Z = 120;
	public static final int POINT5_Z = 121;
	public static final int POINT6_Z = 122;
	public static final int POINT7_Z = 123;
	public static final int POINT8_Z = 124;
	public static final int POINT9_Z = 125;
	public static final int POINT10_Z = 126;
	public static final int POINT11_Z = 127;
	public static final int POINT12_Z = 128;
	public static final int POINT13_Z = 129;
	public static final int POINT14_Z = 130;
	public static final int POINT15_Z = 131;
	public static final int POINT16_Z = 132;
	public static final int POINT17_Z = 133;
	public static final int POINT18_Z = 134;
	public static final int POINT19_Z = 135;
	public static final int POINT20_Z = 136;
	
	/**
	 * These seven codes end the list: VIEW_TILT at 143 is the largest value, and the TYPES array
	 * below ends with it. TYPES holds all 110 codes, in the order they are declared and in
	 * ascending numeric order.
	 */
	public static final int ATTACHMENTS = 137;
	public static final int ANGLE = 138;
	public static final int FEATURE_ID = 139;
	public static final int MAPPING_RESOURCE_NAME = 140;
	public static final int FIELD_OF_VIEW = 141;
	public static final int VIEW_HEADING = 142;
	public static final int VIEW_TILT = 143;

	
	/**
	 * All types.
	 */
	public static final int[] TYPES = new int[] {POINT1_X, POINT1_Y, POINT1_Z, POINT1_ERROR_XY, POINT1_ERROR_Z, POINT1_ERROR_XYZ, POINT1_GROUND_HEIGHT, POINT2_X, POINT2_Y, POINT2_Z, POINT2_ERROR_XY, POINT2_ERROR_Z, POINT2_ERROR_XYZ, POINT2_GROUND_HEIGHT, DISTANCE_XYZ, DISTANCE_XY, DISTANCE_X, DISTANCE_Y, DISTANCE_Z, DISTANCE_ERROR_XY, DISTANCE_ERROR_Z, DISTANCE_ERROR_XYZ, LENGTH_XYZ, LENGTH_XY, LENGTH_Z, AREA_XYZ, AREA_XY, SLOPE, SLANT, DISTANCE_OVER_CURVE, CLEARANCE, SPAN, PHOTO_ID, LREF_LENGTH, WIDTH_RAIL, LENGTH_XYZ_2, LENGTH_XY_2, LENGTH_Z_2, RADIUS_CIRCLE, CENTER_POINT_X, CENTER_POINT_Y, CENTER_POINT_Z, LREF_DISTANCE_XYZ, LREF_DISTANCE_XY, LREF_DISTANCE_Z, LREF_TIMESTAMP, CENTER_Z_RANGE, CENTER_Z_MIN, CENTER_Z_MAX, POINT3_X, POINT4_X, POINT5_X, POINT6_X, POINT7_X, POINT8_X, POINT9_X, POINT10_X, POINT11_X, POINT12_X, POINT13_X, POINT14_X, POINT15_X, POINT16_X, POINT17_X, POINT18_X, POINT19_X, POINT20_X, POINT3_Y, POINT4_Y, POINT5_Y, POINT6_Y, POINT7_Y, POINT8_Y, POINT9_Y, POINT10_Y, POINT11_Y, POINT12_Y, POINT13_Y, POINT14_Y, POINT15_Y, POINT16_Y, POINT17_Y, POINT18_Y, POINT19_Y, POINT20_Y, POINT3_Z, POINT4_Z, POINT5_Z, POINT6_Z, POINT7_Z, POINT8_Z, POINT9_Z, POINT10_Z, POINT11_Z, POINT12_Z, POINT13_Z, POINT14_Z, POINT15_Z, POINT16_Z, POINT17_Z, POINT18_Z, POINT19_Z, POINT20_Z, ATTACHMENTS, ANGLE, FEATURE_ID, MAPPING_RESOURCE_NAME, FIELD_OF_VIEW, VIEW_HEADING, VIEW_TILT};


	/**
	 * Holds the code passed to the constructor. Within this class it is assigned only there, and
	 * every per-type switch reads it.
	 */
	private int type;
	/**
	 * Built once by the constructor switch. getName returns it, getDefinition passes it to each
	 * FunctionDefinition, and getUsername strips its prefix, so these three always agree with each
	 * other.
	 */
	private String name;

	/**
	 * Creates a new attribute function.
	 * @param type Type of the function.
	 */
	public MeasureAttributeFunction(final int type) 
	{
		// The code is stored before the switch because the default branch appends this.type to the
		// generic name.
		this.type = type;
		// Any int is accepted, and no check against TYPES is made. A code without a case still
		// gets a usable name, so creating a function never fails because of its code.
		switch (this.type) 
		{
			// Each name is the library's MEASURE_PREFIX, a space and a readable label. getUsername
			// relies on that prefix-and-space form when it strips the prefix for display.
			case POINT1_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 X-Position"; break;
			case POINT1_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Y-Position"; break;
			case POINT1_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Z-Position"; break;
			case POINT1_ERROR_XY: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Error XY"; break;
			case POINT1_ERROR_Z: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Error Z"; break;
			case POINT1_ERROR_XYZ: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Error XYZ"; break;
			// The label reads "Distance to Ground", while the stored attribute name in
			// getAttributeName is the shorter "_P1DistanceGround".
			case POINT1_GROUND_HEIGHT: 		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point1 Distance to Ground"; break;
			case POINT2_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 X-Position"; break;
			case POINT2_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Y-Position"; break;
			case POINT2_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Z-Position"; break;
			case POINT2_ERROR_XY: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Error XY"; break;
			case POINT2_ERROR_Z: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Error Z"; break;
			case POINT2_ERROR_XYZ: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Error XYZ"; break;
			case POINT2_GROUND_HEIGHT: 		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point2 Distance to Ground"; break;
			
			// The labels say "3D" and "2D" here, while the constant names say XYZ and XY.
			case DISTANCE_XYZ: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance 3D"; break;
			case DISTANCE_XY: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance 2D"; break;
			case DISTANCE_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance X"; break;
			case DISTANCE_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance Y"; break;
			case DISTANCE_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance Z"; break;
			case DISTANCE_ERROR_XY: 		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance Error XY"; break;
			case DISTANCE_ERROR_Z: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance Error Z"; break;
			case DISTANCE_ERROR_XYZ: 		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance Error XYZ"; break;
			
			case LENGTH_XYZ: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length XYZ"; break;
			case LENGTH_XY: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length XY"; break;
			case LENGTH_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length Z"; break;

			case AREA_XYZ: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Area XYZ"; break;
			case AREA_XY: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Area XY"; break;

			case SLOPE: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Slope"; break;
			case SLANT: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Slant"; break;
			case DISTANCE_OVER_CURVE:		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Distance over Curve"; break;
			case CLEARANCE: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Clearance"; break;
			case SPAN: 						this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Span"; break;
			case PHOTO_ID: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" PhotoId"; break;
			case LREF_LENGTH: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" LRef Length"; break;
			// The label reads "Width Rail", the reverse of the "Rail Width" that getUsername and
			// getDescription return for this code. That makes it one of the cases where the
			// display text does not come from this name.
			case WIDTH_RAIL: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Width Rail"; break;
			case LENGTH_XYZ_2: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length2 XYZ"; break;
			case LENGTH_XY_2: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length2 XY"; break;
			case LENGTH_Z_2: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Length2 Z"; break;
			case RADIUS_CIRCLE: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Radius Circle"; break;
			
			case CENTER_POINT_X: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center X-Position"; break;
			case CENTER_POINT_Y: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center Y-Position"; break;
			case CENTER_POINT_Z: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center Z-Position"; break;

			case LREF_DISTANCE_XYZ: 		this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" LRef Distance XYZ"; break;
			case LREF_DISTANCE_XY: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" LRef Distance XY"; break;
			case LREF_DISTANCE_Z: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" LRef Distance Z"; break;
			case LREF_TIMESTAMP: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" LRef Timestamp"; break;
			
			case CENTER_Z_RANGE: 			this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center Z-Range"; break;
			case CENTER_Z_MIN: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center Z-Min"; break;
			case CENTER_Z_MAX: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Center Z-Max"; break;
			
			// For points 3 to 20 the label uses the plain number ("Point3"), while getDescription
			// pads it to two digits ("Point 03").
			case POINT3_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point3 X-Position"; break;
			case POINT4_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point4 X-Position"; break;
			case POINT5_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point5 X-Position"; break;
			case POINT6_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point6 X-Position"; break;
			case POINT7_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point7 X-Position"; break;
			case POINT8_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point8 X-Position"; break;
			case POINT9_X: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point9 X-Position"; break;
			case POINT10_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point10 X-Position"; break;
			case POINT11_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point11 X-Position"; break;
			case POINT12_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point12 X-Position"; break;
			case POINT13_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point13 X-Position"; break;
			case POINT14_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point14 X-Position"; break;
			case POINT15_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point15 X-Position"; break;
			case POINT16_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point16 X-Position"; break;
			case POINT17_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point17 X-Position"; break;
			case POINT18_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point18 X-Position"; break;
			case POINT19_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point19 X-Position"; break;
			case POINT20_X: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point20 X-Position"; break;

			case POINT3_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point3 Y-Position"; break;
			case POINT4_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point4 Y-Position"; break;
			case POINT5_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point5 Y-Position"; break;
			case POINT6_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point6 Y-Position"; break;
			case POINT7_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point7 Y-Position"; break;
			case POINT8_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point8 Y-Position"; break;
			case POINT9_Y: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point9 Y-Position"; break;
			case POINT10_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point10 Y-Position"; break;
			case POINT11_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point11 Y-Position"; break;
			case POINT12_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point12 Y-Position"; break;
			case POINT13_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point13 Y-Position"; break;
			case POINT14_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point14 Y-Position"; break;
			case POINT15_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point15 Y-Position"; break;
			case POINT16_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point16 Y-Position"; break;
			case POINT17_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point17 Y-Position"; break;
			case POINT18_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point18 Y-Position"; break;
			case POINT19_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point19 Y-Position"; break;
			case POINT20_Y: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point20 Y-Position"; break;

			case POINT3_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point3 Z-Position"; break;
			case POINT4_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point4 Z-Position"; break;
			case POINT5_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point5 Z-Position"; break;
			case POINT6_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point6 Z-Position"; break;
			case POINT7_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point7 Z-Position"; break;
			case POINT8_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point8 Z-Position"; break;
			case POINT9_Z: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point9 Z-Position"; break;
			case POINT10_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point10 Z-Position"; break;
			case POINT11_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point11 Z-Position"; break;
			case POINT12_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point12 Z-Position"; break;
			case POINT13_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point13 Z-Position"; break;
			case POINT14_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point14 Z-Position"; break;
			case POINT15_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point15 Z-Position"; break;
			case POINT16_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point16 Z-Position"; break;
			case POINT17_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point17 Z-Position"; break;
			case POINT18_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point18 Z-Position"; break;
			case POINT19_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point19 Z-Position"; break;
			case POINT20_Z: 				this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Point20 Z-Position"; break;

			// The last seven cases follow the same prefix-and-label pattern. Their
			// FunctionDefinitions, built in getDefinition, differ in the middle argument.
			case ATTACHMENTS: 						this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Attachments"; break;
			case ANGLE: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Angle"; break;
			case FEATURE_ID: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Feature Id"; break;
			case MAPPING_RESOURCE_NAME: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Mapping Resource Name"; break;
			case FIELD_OF_VIEW: 					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Field of View"; break;
			case VIEW_HEADING:					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" View Heading"; break;
			case VIEW_TILT:					this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" View Tilt"; break;
			// Example: code 18 has no case, so the name becomes MEASURE_PREFIX + " Function 18".
			// The other switches return "Function 18" or the ME_PREFIX + "_Function18" form for
			// the same code.
			default: 						this.name = MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" Function "+this.type; break;
		}
	}

	/**
	 * Returns the type of the function.
	 * @return Type of the function.
	 */
	public final int getType() 
	{
		// The raw code from the constructor. Callers pass it to the static getUnitType to get this
		// function's unit code.
		return type;
	}

	/**
	 * Returns the constructor-built name unchanged. The same string becomes the name inside every
	 * FunctionDefinition that getDefinition creates.
	 */
	@Override
	public final String getName() 
	{
		return name;
	}

	/**
	 * Returns the name of the attribute function.
	 * @return Name of the attribute function.
	 */
	public final String getAttributeName() 
	{
		// Computed on each call rather than stored. The result uses the library's ME_PREFIX, an
		// underscore and a compact label without spaces, so it differs from the readable name kept
		// in the name field.
		switch (type) 
		{
			// The first two points use "P1" and "P2" forms such as "_P1XPosition". The numbered
			// points further down use the same form with their number, for example "_P7XPosition".
			case POINT1_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1XPosition";
			case POINT1_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1YPosition";
			case POINT1_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1ZPosition";
			case POINT1_ERROR_XY: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1ErrorXY";
			case POINT1_ERROR_Z: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1ErrorZ";
			case POINT1_ERROR_XYZ: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1ErrorXYZ";
			// The "Distance to Ground" function is stored under the shorter "DistanceGround".
			case POINT1_GROUND_HEIGHT: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P1DistanceGround";
			case POINT2_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2XPosition";
			case POINT2_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2YPosition";
			case POINT2_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2ZPosition";
			case POINT2_ERROR_XY: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2ErrorXY";
			case POINT2_ERROR_Z: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2ErrorZ";
			case POINT2_ERROR_XYZ: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2ErrorXYZ";
			case POINT2_GROUND_HEIGHT: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P2DistanceGround";
			// The readable "Distance 3D" and "Distance 2D" labels become "_Distance3D" and
			// "_Distance2D". The axis distances keep their letters.
			case DISTANCE_XYZ: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Distance3D";
			case DISTANCE_XY: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Distance2D";
			case DISTANCE_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceX";
			case DISTANCE_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceY";
			case DISTANCE_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceZ";
			case DISTANCE_ERROR_XY: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceErrorXY";
			case DISTANCE_ERROR_Z: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceErrorZ";
			case DISTANCE_ERROR_XYZ: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceErrorXYZ";
			case LENGTH_XYZ: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LengthXYZ";
			case LENGTH_XY: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LengthXY";
			case LENGTH_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LengthZ";
			case AREA_XYZ: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_AreaXYZ";
			case AREA_XY: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_AreaXY";
			case SLOPE: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Slope";
			case SLANT: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Slant";
			case DISTANCE_OVER_CURVE: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_DistanceCurve";
			case CLEARANCE:					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Clearance";
			case SPAN:						return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Span";
			case PHOTO_ID:					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_PhotoId";
			case LREF_LENGTH:				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LRefLength";
			// The stored label reads "RailWidth", matching the display text and not the "Width
			// Rail" function name.
			case WIDTH_RAIL:				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_RailWidth";
			case LENGTH_XYZ_2: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Length2XYZ";
			case LENGTH_XY_2: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Length2XY";
			case LENGTH_Z_2: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Length2Z";
			case RADIUS_CIRCLE: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_RadiusCircle";
			case CENTER_POINT_X: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterXPosition";
			case CENTER_POINT_Y: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterYPosition";
			case CENTER_POINT_Z: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterZPosition";
			case LREF_DISTANCE_XYZ: 		return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LRefDistanceXYZ";
			case LREF_DISTANCE_XY: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LRefDistanceXY";
			case LREF_DISTANCE_Z: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LRefDistanceZ";
			case LREF_TIMESTAMP: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_LRefTimestamp";
			case CENTER_Z_RANGE: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterZRange";
			case CENTER_Z_MIN: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterZMin";
			case CENTER_Z_MAX: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_CenterZMax";
			// The point number is not padded, so POINT3_X gives ME_PREFIX + "_P3XPosition" and
			// POINT20_X gives "_P20XPosition".
			case POINT3_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P3XPosition";
			case POINT4_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P4XPosition";
			case POINT5_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P5XPosition";
			case POINT6_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P6XPosition";
			case POINT7_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P7XPosition";
			case POINT8_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P8XPosition";
			case POINT9_X: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P9XPosition";
			case POINT10_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P10XPosition";
			case POINT11_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P11XPosition";
			case POINT12_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P12XPosition";
			case POINT13_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P13XPosition";
			case POINT14_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P14XPosition";
			case POINT15_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P15XPosition";
			case POINT16_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P16XPosition";
			case POINT17_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P17XPosition";
			case POINT18_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P18XPosition";
			case POINT19_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P19XPosition";
			case POINT20_X: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P20XPosition";

			case POINT3_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P3YPosition";
			case POINT4_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P4YPosition";
			case POINT5_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P5YPosition";
			case POINT6_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P6YPosition";
			case POINT7_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P7YPosition";
			case POINT8_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P8YPosition";
			case POINT9_Y: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P9YPosition";
			case POINT10_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P10YPosition";
			case POINT11_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P11YPosition";
			case POINT12_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P12YPosition";
			case POINT13_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P13YPosition";
			case POINT14_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P14YPosition";
			case POINT15_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P15YPosition";
			case POINT16_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P16YPosition";
			case POINT17_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P17YPosition";
			case POINT18_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P18YPosition";
			case POINT19_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P19YPosition";
			case POINT20_Y: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P20YPosition";

			case POINT3_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P3ZPosition";
			case POINT4_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P4ZPosition";
			case POINT5_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P5ZPosition";
			case POINT6_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P6ZPosition";
			case POINT7_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P7ZPosition";
			case POINT8_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P8ZPosition";
			case POINT9_Z: 					return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P9ZPosition";
			case POINT10_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P10ZPosition";
			case POINT11_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P11ZPosition";
			case POINT12_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P12ZPosition";
			case POINT13_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P13ZPosition";
			case POINT14_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P14ZPosition";
			case POINT15_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P15ZPosition";
			case POINT16_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P16ZPosition";
			case POINT17_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P17ZPosition";
			case POINT18_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P18ZPosition";
			case POINT19_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P19ZPosition";
			case POINT20_Z: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_P20ZPosition";

			// These seven cases complete the list of codes. Any value outside it reaches the
			// default below.
			case ATTACHMENTS: 						return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Attachments";
			case ANGLE:						return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Angle";
			case FEATURE_ID: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_FeatureId";
			case MAPPING_RESOURCE_NAME: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_MappingResourceName";
			case FIELD_OF_VIEW: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_FieldOfView";
			case VIEW_HEADING: 			return MeasureAttributeFunctionLibrary.ME_PREFIX+"_ViewHeading";
			case VIEW_TILT: 				return MeasureAttributeFunctionLibrary.ME_PREFIX+"_ViewTilt";
			// An unknown code still yields a distinct attribute name built from the number. Code
			// 18 gives ME_PREFIX + "_Function18", so two unknown codes never share a name.
			default: 						return MeasureAttributeFunctionLibrary.ME_PREFIX+"_Function"+type;
		}
	}

	/**
	 * Returns the name displayed to the user for this function.
	 * @return User name for this function.
	 */
	public final String getUsername() 
	{
		// Four codes bypass the stored name and return fixed display text. The text is identical
		// to what getDescription returns for the same four codes, so the two always match for
		// them.
		if(this.type == WIDTH_RAIL)
		{
			return "Rail Width"; 
		}
		
		// The display text adds "Mapping View" and differs from the function name's "Mapping
		// Resource Name".
		if(this.type == MAPPING_RESOURCE_NAME)
		{
			return "Mapping View Resource Name"; 
		}
		
		// PHOTO_ID displays as "Mapping View PhotoId" rather than the "PhotoId" label in its
		// function name.
		if(this.type == PHOTO_ID)
		{
			return "Mapping View PhotoId"; 
		}
		
		// FIELD_OF_VIEW displays the shorter "View FOV" instead of "Field of View".
		if(this.type == FIELD_OF_VIEW)
		{
			return "View FOV"; 
		}
		
		// Every name the constructor builds starts with MEASURE_PREFIX and a space, so for the
		// remaining codes this branch strips it. A SLOPE name of MEASURE_PREFIX + " Slope"
		// displays as "Slope", and an unknown code 18 displays as "Function 18".
		if(name.startsWith(MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" "))
		{
			// String.replace removes every occurrence of the prefix followed by a space, not just
			// the leading one. The labels themselves never repeat the prefix.
			return name.replace(MeasureAttributeFunctionLibrary.MEASURE_PREFIX+" ", ""); 
		}
		
		// Reached only when the name lacks the leading prefix and space. Every branch of the
		// constructor adds them, so for instances built through it this return never runs.
		return name;
	}

	/**
	 * Returns a tooltips description for this function.
	 * @return Tooltips description for this function.
	 */
	public final String getDescription() 
	{
		// Recomputed on every call. For most codes the tooltip equals the display name from
		// getUsername, but the first two points and points 3 to 20 differ because they use "Point
		// 01"-style labels.
		switch (type) 
		{
			// Point numbers are zero-padded to two digits here ("Point 01", "Point 09") and left
			// unpadded from 10 onward. getUsername keeps the unpadded "Point1".
			case POINT1_X: 					return "Point 01 X-Position";
			case POINT1_Y: 					return "Point 01 Y-Position";
			case POINT1_Z: 					return "Point 01 Z-Position";
			case POINT1_ERROR_XY: 			return "Point 01 Error XY";
			case POINT1_ERROR_Z: 			return "Point 01 Error Z";
			case POINT1_ERROR_XYZ: 			return "Point 01 Error XYZ";
			case POINT1_GROUND_HEIGHT: 		return "Point 01 Distance to Ground";
			case POINT2_X: 					return "Point 02 X-Position";
			case POINT2_Y: 					return "Point 02 Y-Position";
			case POINT2_Z: 					return "Point 02 Z-Position";
			case POINT2_ERROR_XY: 			return "Point 02 Error XY";
			case POINT2_ERROR_Z: 			return "Point 02 Error Z";
			case POINT2_ERROR_XYZ: 			return "Point 02 Error XYZ";
			case POINT2_GROUND_HEIGHT: 		return "Point 02 Distance to Ground";
			case DISTANCE_XYZ: 				return "Distance 3D";
			case DISTANCE_XY: 				return "Distance 2D";
			case DISTANCE_X: 				return "Distance X";
			case DISTANCE_Y: 				return "Distance Y";
			case DISTANCE_Z: 				return "Distance Z";
			case DISTANCE_ERROR_XY: 		return "Distance Error XY";
			case DISTANCE_ERROR_Z: 			return "Distance Error Z";
			case DISTANCE_ERROR_XYZ: 		return "Distance Error XYZ";
			case LENGTH_XYZ: 				return "Length XYZ";
			case LENGTH_XY: 				return "Length XY";
			case LENGTH_Z: 					return "Length Z";
			case AREA_XYZ: 					return "Area XYZ";
			case AREA_XY: 					return "Area XY";
			case SLOPE: 					return "Slope";
			case SLANT: 					return "Slant";
			case DISTANCE_OVER_CURVE: 		return "Distance over Curve";
			case CLEARANCE: 				return "Clearance";
			case SPAN: 						return "Span";
			// Returns the same text as the getUsername special case for PHOTO_ID, so the tooltip
			// and the displayed name match.
			case PHOTO_ID: 					return "Mapping View PhotoId";
			case LREF_LENGTH: 				return "LRef Length";
			// "Rail Width" matches getUsername and not the "Width Rail" function name.
			case WIDTH_RAIL: 				return "Rail Width";
			case LENGTH_XYZ_2: 				return "Length2 XYZ";
			case LENGTH_XY_2: 				return "Length2 XY";
			case LENGTH_Z_2: 				return "Length2 Z";
			case RADIUS_CIRCLE: 			return "Radius Circle";
			case CENTER_POINT_X: 			return "Center X-Position";
			case CENTER_POINT_Y: 			return "Center Y-Position";
			case CENTER_POINT_Z: 			return "Center Z-Position";
			case LREF_DISTANCE_XYZ: 		return "LRef Distance XYZ";
			case LREF_DISTANCE_XY: 			return "LRef Distance XY";
			case LREF_DISTANCE_Z: 			return "LRef Distance Z";
			case LREF_TIMESTAMP: 			return "LRef Timestamp";
			case CENTER_Z_RANGE: 			return "Center Z-Range";
			case CENTER_Z_MIN: 				return "Center Z-Min";
			case CENTER_Z_MAX: 				return "Center Z-Max";
			
			// Codes 83 to 136 map to "Point 03" through "Point 20" for each axis. The padding
			// keeps single-digit points sorting before two-digit ones when labels are compared as
			// text.
			case POINT3_X: 					return "Point 03 X-Position";
			case POINT4_X: 					return "Point 04 X-Position";
			case POINT5_X: 					return "Point 05 X-Position";
			case POINT6_X: 					return "Point 06 X-Position";
			case POINT7_X: 					return "Point 07 X-Position";
			case POINT8_X: 					return "Point 08 X-Position";
			case POINT9_X: 					return "Point 09 X-Position";
			case POINT10_X: 				return "Point 10 X-Position";
			case POINT11_X: 				return "Point 11 X-Position";
			case POINT12_X: 				return "Point 12 X-Position";
			case POINT13_X: 				return "Point 13 X-Position";
			case POINT14_X: 				return "Point 14 X-Position";
			case POINT15_X: 				return "Point 15 X-Position";
			case POINT16_X: 				return "Point 16 X-Position";
			case POINT17_X: 				return "Point 17 X-Position";
			case POINT18_X: 				return "Point 18 X-Position";
			case POINT19_X: 				return "Point 19 X-Position";
			case POINT20_X: 				return "Point 20 X-Position";

			case POINT3_Y: 					return "Point 03 Y-Position";
			case POINT4_Y: 					return "Point 04 Y-Position";
			case POINT5_Y: 					return "Point 05 Y-Position";
			case POINT6_Y: 					return "Point 06 Y-Position";
			case POINT7_Y: 					return "Point 07 Y-Position";
			case POINT8_Y: 					return "Point 08 Y-Position";
			case POINT9_Y: 					return "Point 09 Y-Position";
			case POINT10_Y: 				return "Point 10 Y-Position";
			case POINT11_Y: 				return "Point 11 Y-Position";
			case POINT12_Y: 				return "Point 12 Y-Position";
			case POINT13_Y: 				return "Point 13 Y-Position";
			case POINT14_Y: 				return "Point 14 Y-Position";
			case POINT15_Y: 				return "Point 15 Y-Position";
			case POINT16_Y: 				return "Point 16 Y-Position";
			case POINT17_Y: 				return "Point 17 Y-Position";
			case POINT18_Y: 				return "Point 18 Y-Position";
			case POINT19_Y: 				return "Point 19 Y-Position";
			case POINT20_Y: 				return "Point 20 Y-Position";

			case POINT3_Z: 					return "Point 03 Z-Position";
			case POINT4_Z: 					return "Point 04 Z-Position";
			case POINT5_Z: 					return "Point 05 Z-Position";
			case POINT6_Z: 					return "Point 06 Z-Position";
			case POINT7_Z: 					return "Point 07 Z-Position";
			case POINT8_Z: 					return "Point 08 Z-Position";
			case POINT9_Z: 					return "Point 09 Z-Position";
			case POINT10_Z: 				return "Point 10 Z-Position";
			case POINT11_Z: 				return "Point 11 Z-Position";
			case POINT12_Z: 				return "Point 12 Z-Position";
			case POINT13_Z: 				return "Point 13 Z-Position";
			case POINT14_Z: 				return "Point 14 Z-Position";
			case POINT15_Z: 				return "Point 15 Z-Position";
			case POINT16_Z: 				return "Point 16 Z-Position";
			case POINT17_Z: 				return "Point 17 Z-Position";
			case POINT18_Z: 				return "Point 18 Z-Position";
			case POINT19_Z: 				return "Point 19 Z-Position";
			case POINT20_Z: 				return "Point 20 Z-Position";
			
			case ATTACHMENTS: 						return "Attachments";
			case ANGLE: 					return "Angle";
			case FEATURE_ID: 				return "Feature Id";
			case MAPPING_RESOURCE_NAME: 				return "Mapping View Resource Name";
			case FIELD_OF_VIEW: 				return "View FOV";
			case VIEW_HEADING: 				return "View Heading";
			case VIEW_TILT: 				return "View Tilt";
			// Unknown codes get "Function " plus the number, the same text getUsername produces
			// after it strips the prefix.
			default: 						return "Function "+type;
		}
	}

	/**
	 * Returns a definition for the function with this name and its type.
	 * @return "Attribute" function definition.
	 */
	public final FunctionDefinition getDefinition() 
	{
		// A new FunctionDefinition is built on every call. It always carries the stored name, a
		// middle int chosen by code and two false flags.
		switch (type) 
		{
			// PHOTO_ID and MAPPING_RESOURCE_NAME are the only codes given 8 as the middle
			// argument.
			case PHOTO_ID: 					return new FunctionDefinition(name,8,false,false);
			// ATTACHMENTS and FEATURE_ID are the only codes given 4.
			case ATTACHMENTS: 						return new FunctionDefinition(name,4,false,false);
			case FEATURE_ID: 				return new FunctionDefinition(name,4,false,false);
			case MAPPING_RESOURCE_NAME: 				return new FunctionDefinition(name,8,false,false);
			// FIELD_OF_VIEW, VIEW_HEADING and VIEW_TILT list 7 explicitly, which is also the
			// default. Removing these three cases would not change their result.
			case FIELD_OF_VIEW: 				return new FunctionDefinition(name,7,false,false);
			case VIEW_HEADING:					return new FunctionDefinition(name,7,false,false);
			case VIEW_TILT:					return new FunctionDefinition(name,7,false,false);
			// Every other code, including any unknown one, gets 7. Example: a SLOPE function
			// returns a definition with its prefixed name, 7, false and false.
			default:						return new FunctionDefinition(name,7,false,false);
		}
	}
	
	/**
	 * Static, so it needs no instance and works on any code. An instance passes its own code
	 * through getType().
	 */
	public static int getUnitType(final int type) 
	{
		switch (type) 
		{
			// Only four values occur: -1, 0, 1 and 3. Each group below shares one value, for
			// example every X or Y position code gets -1.
			case POINT1_X:					return -1;
			case POINT1_Y: 					return -1;
			// Z positions get 3, which sets them apart from X and Y positions. The same holds for
			// CENTER_POINT_Z and POINT3_Z to POINT20_Z.
			case POINT1_Z: 					return 3;
			case POINT1_ERROR_XY:			return -1;
			case POINT1_ERROR_Z:			return -1;
			case POINT1_ERROR_XYZ:			return -1;
			// The ground-height codes get 0, the same value as the distances and lengths, not 3
			// like the Z positions.
			case POINT1_GROUND_HEIGHT: 		return 0;
			case POINT2_X: 					return -1;
			case POINT2_Y: 					return -1;
			case POINT2_Z: 					return 3;
			case POINT2_ERROR_XY:			return -1;
			case POINT2_ERROR_Z:			return -1;
			case POINT2_ERROR_XYZ:			return -1;
			case POINT2_GROUND_HEIGHT: 		return 0;
			
			// The five distance codes get 0, as do CLEARANCE, SPAN, LREF_LENGTH, WIDTH_RAIL and
			// RADIUS_CIRCLE. The three distance error codes get -1.
			case DISTANCE_XYZ: 				return 0;
			case DISTANCE_XY: 				return 0;
			case DISTANCE_X: 				return 0;
			case DISTANCE_Y: 				return 0;
			case DISTANCE_Z: 				return 0;
			case DISTANCE_ERROR_XY: 		return -1;
			case DISTANCE_ERROR_Z: 			return -1;
			case DISTANCE_ERROR_XYZ: 		return -1;
			case CLEARANCE: 				return 0;
			case SPAN:						return 0;
			case PHOTO_ID:					return -1;
			case LREF_LENGTH: 				return 0;
			case WIDTH_RAIL: 				return 0;
			case RADIUS_CIRCLE: 			return 0;

			case LENGTH_XYZ: 				return 0;
			case LENGTH_XY: 				return 0;
			case LENGTH_Z: 					return 0;
			// Only the two area codes return 1.
			case AREA_XYZ: 					return 1;
			case AREA_XY: 					return 1;
			// SLOPE and SLANT get -1, while DISTANCE_OVER_CURVE gets 0 like the other distances.
			case SLOPE: 					return -1;
			case SLANT: 					return -1;
			case DISTANCE_OVER_CURVE:		return 0;
			
			case LENGTH_XYZ_2: 				return 0;
			case LENGTH_XY_2: 				return 0;
			case LENGTH_Z_2: 				return 0;
			
			case CENTER_POINT_X: 			return -1;
			case CENTER_POINT_Y: 			return -1;
			case CENTER_POINT_Z: 			return 3;
			
			case LREF_DISTANCE_XYZ: 		return 0;
			case LREF_DISTANCE_XY: 			return 0;
			case LREF_DISTANCE_Z: 			return 0;
			case LREF_TIMESTAMP: 			return -1;
			
			case CENTER_Z_RANGE: 			return 0;
			case CENTER_Z_MIN: 				return 0;
			case CENTER_Z_MAX: 				return 0;
			
			case POINT3_X: 					return -1;
			case POINT4_X: 					return -1;
			case POINT5_X: 					return -1;
			case POINT6_X: 					return -1;
			case POINT7_X: 					return -1;
			case POINT8_X: 					return -1;
			case POINT9_X: 					return -1;
			case POINT10_X: 				return -1;
			case POINT11_X: 				return -1;
			case POINT12_X: 				return -1;
			case POINT13_X: 				return -1;
			case POINT14_X: 				return -1;
			case POINT15_X: 				return -1;
			case POINT16_X: 				return -1;
			case POINT17_X: 				return -1;
			case POINT18_X: 				return -1;
			case POINT19_X: 				return -1;
			case POINT20_X: 				return -1;

			case POINT3_Y: 					return -1;
			case POINT4_Y: 					return -1;
			case POINT5_Y: 					return -1;
			case POINT6_Y: 					return -1;
			case POINT7_Y: 					return -1;
			case POINT8_Y: 					return -1;
			case POINT9_Y: 					return -1;
			case POINT10_Y: 				return -1;
			case POINT11_Y: 				return -1;
			case POINT12_Y: 				return -1;
			case POINT13_Y: 				return -1;
			case POINT14_Y: 				return -1;
			case POINT15_Y: 				return -1;
			case POINT16_Y: 				return -1;
			case POINT17_Y: 				return -1;
			case POINT18_Y: 				return -1;
			case POINT19_Y: 				return -1;
			case POINT20_Y: 				return -1;

			// All eighteen numbered Z codes return 3, matching POINT1_Z and POINT2_Z.
			case POINT3_Z: 					return 3;
			case POINT4_Z: 					return 3;
			case POINT5_Z: 					return 3;
			case POINT6_Z: 					return 3;
			case POINT7_Z: 					return 3;
			case POINT8_Z: 					return 3;
			case POINT9_Z: 					return 3;
			case POINT10_Z: 				return 3;
			case POINT11_Z: 				return 3;
			case POINT12_Z: 				return 3;
			case POINT13_Z: 				return 3;
			case POINT14_Z: 				return 3;
			case POINT15_Z: 				return 3;
			case POINT16_Z: 				return 3;
			case POINT17_Z: 				return 3;
			case POINT18_Z: 				return 3;
			case POINT19_Z: 				return 3;
			case POINT20_Z: 				return 3;
						
			case ATTACHMENTS: 						return -1;
			case ANGLE:						return -1;
			case FEATURE_ID: 				return -1;
			case MAPPING_RESOURCE_NAME: 				return -1;
			case FIELD_OF_VIEW: 				return -1;
			case VIEW_HEADING: 				return -1;
			case VIEW_TILT: 				return -1;
			// Unknown codes fall here and get -1, the same value as the explicit cases just above.
			// Adding a new code without a case here gives it -1.
			default: 						return -1;
		}
	}


/**
 * The result is a one-element array holding the linked set's raw value for the given dimension.
 * The model definition, the spatial object, both definitions and the arguments are not read, so
 * the function's code does not affect the result.
 */
public final Object[] evaluateAttribute(ModelDefinition modelDefinition, 
		SpatialInformationObject sio,
		AttributeSetDefinition setDefinition,
		AttributeSet linkedAttribute,
		AttributeDefinition attributeDefinition,
		int dimension,
		Object[] arguments)
		throws Exception
{
	
	// Callers receive an array even though it always holds exactly one element.
	Object[] toReturn = new Object[1];
	// linkedAttribute must be non-null, because calling getRawObject on null throws a
	// NullPointerException. Whatever getRawObject returns for that dimension, null included, is
	// passed through unchanged.
	toReturn[0] = linkedAttribute.getRawObject(dimension);
	// No exception is raised here beyond any thrown by getRawObject, which propagates through the
	// throws clause.
	return toReturn;
}
}
