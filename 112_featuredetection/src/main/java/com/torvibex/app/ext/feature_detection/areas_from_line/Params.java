/*
 * Holds the settings for building areas on either side of a line: the source line object, a target
 * CRS, a width mode, left and right offset ranges, and the length of each area and of the gap
 * between areas. The constructor calls reset, so every field starts at a default.
 * getDetectionPropertyList then publishes the current values as property definitions keyed by the
 * string constants. setDetectionParameters reads a map keyed by the same constants and overwrites
 * fields one by one. It reads the width mode first, because that mode decides which offset keys
 * are read.
 */
package com.torvibex.app.ext.feature_detection.areas_from_line;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.ItemHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Params implements Parameters {

        protected   CRSSpatialObject _crsSpatialLine;
        protected String _targetCRS;

        /**
         * Selects which keys setDetectionParameters reads for the offsets: WIDTH_TYPE_SINGLE uses
         * LEFT and RIGHT, and any other value uses the four min and max keys.
         */
        protected int _widthType;
        protected double _leftMin;
        protected double _leftMax;
        protected double _rightMin;
        protected double _rightMax;

        protected double _areaLength;
        protected double _gapLength;

        // PARAMETER DEFINITIONS
        protected static  String CRS_SPATIAL_LINE = "creator.areas_from_line";
        protected static String TARGET_CRS = "creator.target_crs";

        protected static String WIDTH_TYPE = "areas_from_line_creator.width_type";
        protected static int WIDTH_TYPE_SINGLE = 0;
        protected static int WIDTH_TYPE_DOUBLE = 1;
       
        /**
         * Single-mode keys; their values go into _leftMax and _rightMax, while the minimums are
         * forced to 0.
         */
        protected static String LEFT = "areas_from_line_creator.left";
        protected static String RIGHT = "areas_from_line_creator.right";

        protected static String LEFT_MIN = "areas_from_line_creator.left_min";
        protected static String LEFT_MAX = "areas_from_line_creator.left_max";
        protected static String RIGHT_MIN = "areas_from_line_creator.right_min";
        protected static String RIGHT_MAX = "areas_from_line_creator.right_max";

        protected static String AREAS_THICKNESS = "areas_from_line_creator.areas_thickness";
        protected static String AREAS_GAP = "areas_from_line_creator.areas_gap";

        /**
         * Calling reset here means a Params used without setDetectionParameters still carries the
         * defaults.
         */
        public Params(){
                reset();
        }

        @Override
        public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction(){
                return null;
        }

        @Override
        public DetectionPropertyDefinition[] getDetectionPropertyList(){
                List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();

                String label;
                Object value;

                label = WIDTH_TYPE;
                value = _widthType;
                // The width mode is offered as a choice between the two WIDTH_TYPE constants
                // rather than as a free number.
                List<ItemHolder> widthTypeList = new ArrayList<ItemHolder>();
                widthTypeList.add(new ItemHolder(WIDTH_TYPE_SINGLE,"Single"));
                widthTypeList.add(new ItemHolder(WIDTH_TYPE_DOUBLE,"Double"));
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "10", value,null, true, false, widthTypeList, null));

                // LEFT and RIGHT show _leftMax and _rightMax, the same fields that LEFT_MAX and
                // RIGHT_MAX show, because in single mode those keys write the maximums.
                label = LEFT;
                value = _leftMax;                
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = RIGHT;
                value = _rightMax;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = LEFT_MIN;
                value = _leftMin;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = LEFT_MAX;
                value = _leftMax;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = RIGHT_MIN;
                value = _rightMin;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = RIGHT_MAX;
                value = _rightMax;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,true, null, null));

                label = AREAS_THICKNESS;
                value = _areaLength;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,false, null, null));

                label = AREAS_GAP;
                value = _gapLength;
                list.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null, label, "7", value, "m", true,false, null, null));

                return list.toArray(new DetectionPropertyDefinition[list.size()]);
        }

        @Override
        public void setDetectionParameters(Map<String,Object> parameters){

                // Each read sits in its own try, so a missing key or a value of the wrong type
                // leaves only that field at its previous value. A missing key makes get return
                // null, and the toString call on it throws.
                try{_crsSpatialLine =(CRSSpatialObject) parameters.get(CRS_SPATIAL_LINE); } catch(Exception e){}
                try{_targetCRS = parameters.get(TARGET_CRS).toString(); } catch(Exception e){}

                // The width mode is read before the offsets because the branch below depends on
                // it; an unreadable value keeps the current mode.
                try{_widthType = Numbers.getInteger(parameters.get(WIDTH_TYPE).toString(), _widthType); }catch(Exception e){}

                // Example: width type 0 with LEFT "3" and RIGHT "1.5" gives left 0 to 3 and right
                // 0 to 1.5, whatever LEFT_MIN or RIGHT_MIN hold.
                if (_widthType == WIDTH_TYPE_SINGLE){
                    _leftMin = 0;
                    _rightMin = 0;
                    try{_leftMax = Numbers.getDouble(parameters.get(LEFT).toString()); } catch(Exception e){}
                    try{_rightMax = Numbers.getDouble(parameters.get(RIGHT).toString()); } catch(Exception e){}

                } else{
                    // Any width type other than 0, not only 1, reaches this branch and reads all
                    // four offset keys independently.
                    try{_leftMin = Numbers.getDouble(parameters.get(LEFT_MIN).toString()); } catch(Exception e){}
                    try{_leftMax = Numbers.getDouble(parameters.get(LEFT_MAX).toString()); } catch(Exception e){}
                    try{_rightMin = Numbers.getDouble(parameters.get(RIGHT_MIN).toString()); } catch(Exception e){}
                    try{_rightMax = Numbers.getDouble(parameters.get(RIGHT_MAX).toString()); } catch(Exception e){}
                }
                
                // These two keys are read in both width modes.
                try{_areaLength = Numbers.getDouble(parameters.get(AREAS_THICKNESS).toString()); } catch(Exception e){}
                try{_gapLength = Numbers.getDouble(parameters.get(AREAS_GAP).toString()); } catch(Exception e){}
        }

        @Override
        public void reset(){
                _crsSpatialLine = null;
                _targetCRS = null;

                // Defaults: double mode, 0 to 2 on each side, area length 1 and no gap.
                _widthType =  WIDTH_TYPE_DOUBLE;
                _leftMin = (double)0;
                _leftMax = (double)2;
                _rightMin = (double)0;
                _rightMax = (double)2;

                _areaLength = (double)1;
                _gapLength = (double)0;
        }


    

}
