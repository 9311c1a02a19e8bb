package com.torvibex.tool.gamepad;

/**
 * Button numbers of gamepads by mapping. Mapping 0 is the standard gamepad layout: a right
 * cluster of four buttons (0 bottom, 1 right, 2 left, 3 top), front buttons (4 left top, 5 right
 * top, 6 left bottom, 7 right bottom), 8 back, 9 start, 10 and 11 the sticks, a direction pad
 * (12 up, 13 down, 14 left, 15 right) and 16 home. Other mappings are not known and are read as
 * the standard one.
 */
public final class ButtonMapping {

    private ButtonMapping() {
    }

    /**
     * @param mappingId the mapping of the gamepad.
     * @return the number of the top button of the right cluster.
     */
    public static int getRightCrossUp(int mappingId) {
        return 3;
    }

    /**
     * @param mappingId the mapping of the gamepad.
     * @return the number of the right top front button.
     */
    public static int getRightFrontTop(int mappingId) {
        return 5;
    }

    /**
     * @param mappingId the mapping of the gamepad.
     * @return the number of the right bottom front button (trigger).
     */
    public static int getRightFrontBottom(int mappingId) {
        return 7;
    }
}
