package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;
import java.util.HashMap;

/**
 * Configuration of navigation gesture mouse controls (see {@linkplain MapViewer}).
 */
public class GestureNavigation {


    /**
     * Viewer property keys written by setMapViewerActions and read back by the isAction* checks; a
     * null value means the matching DEFAULT_* action is used.
     */
    public static final String PROPERTY_NAVIGATION_LEFT_DRAG_ACTION = "NavLeftDrag";
    public static final String PROPERTY_NAVIGATION_MIDDLE_DRAG_ACTION = "NavMiddleDrag";
    public static final String PROPERTY_NAVIGATION_RIGHT_DRAG_ACTION = "NavRightDrag";
    public static final String PROPERTY_NAVIGATION_WHEEL_ACTION = "NavWheel";

    /**
     * Action: The map view will pan and change height.
     */
    public static final String ACTION_PAN_AND_HEIGHT = "ActionPan";

    /**
     * Action: The map view will pan only.
     */
    public static final String ACTION_PAN_ONLY = "ActionPanOnly";

    /**
     * Action: The map view will adjust the altitude only.
     */
    public static final String ACTION_HEIGHT_ONLY = "ActionHeightOnly";

    /**
     * Action: The map view will zoom.
     */
    public static final String ACTION_ZOOM = "ActionZoom";

    /**
     * Action: The map view will zoom continuously.
     */
    public static final String ACTION_ZOOM_CONTINUOUS = "ActionZoomContinuous";


    /**
     * Action: The map view will rotate around the point under the cursor (or the anchor position, if set).
     */
    public static final String ACTION_ROTATE_CURSOR_INTERSECTION = "ActionRotate";

    /**
     * Action: The map view will rotate around the view position.
     */
    public static final String ACTION_ROTATE_VIEW_POSITION = "ActionRotateAroundViewPosition";

    /**
     * Action: The map view will rotate around the point in the center of the view.
     */
    public static final String ACTION_ROTATE_CENTER_INTERSECTION = "ActionRotateAroundCenter";

    /**
     * Action: The mouse wheel zooms in the XY plane.
     */
    public static final String ACTION_WHEEL_ZOOM_XY = "ActionWheelZoomXY";

    /**
     * Action: The mouse wheel zooms in XYZ.
     */
    public static final String ACTION_WHEEL_ZOOM_XYZ = "ActionWheelZoomXYZ";


    /**
     * Fallback actions used whenever the viewer property for that gesture is null, including after
     * an invalid action was rejected.
     */
    public static final String DEFAULT_LEFT_ACTION = ACTION_ROTATE_CURSOR_INTERSECTION;
    public static final String DEFAULT_MIDDLE_ACTION = ACTION_ZOOM_CONTINUOUS;
    public static final String DEFAULT_RIGHT_ACTION = ACTION_PAN_AND_HEIGHT;
    public static final String DEFAULT_WHEEL_ACTION = ACTION_WHEEL_ZOOM_XYZ;

    /**
     * Static, so it is shared by every viewer. It stays null until addControlModifierEffect is
     * first called, and every reader checks for null before remapping.
     */
    private static HashMap<String,String> controlModifierEffects;


    /**
     * The three rotate variants, e.g. for isAnyActionButton to test whether a press starts any
     * kind of rotation.
     */
    public static final String[] ROTATE_ACTIONS = new String[] {
            ACTION_ROTATE_VIEW_POSITION,
            ACTION_ROTATE_CENTER_INTERSECTION,
            ACTION_ROTATE_CURSOR_INTERSECTION };


    /**
     * Accepts only the drag actions. Null passes through unchanged. The wheel constants and
     * unknown names are reported and turned into null, which readers then replace with the
     * default.
     */
    private static String validateAction(String action) {
        if (action == null) return action;
        if (Strings.equals(action, ACTION_PAN_AND_HEIGHT)) return action;
        if (Strings.equals(action, ACTION_PAN_ONLY)) return action;
        if (Strings.equals(action, ACTION_HEIGHT_ONLY)) return action;
        if (Strings.equals(action, ACTION_ZOOM)) return action;
        if (Strings.equals(action, ACTION_ZOOM_CONTINUOUS)) return action;
        if (Strings.equals(action, ACTION_ROTATE_CURSOR_INTERSECTION)) return action;
        if (Strings.equals(action, ACTION_ROTATE_VIEW_POSITION)) return action;
        if (Strings.equals(action, ACTION_ROTATE_CENTER_INTERSECTION)) return action;
        Message.printWarning(GestureNavigation.class.getSimpleName(),
                "Action '"+action+"' is not valid.");
        return null;
    }

    /**
     * Sets navigation action for each gesture available. Invalid actions are reported and replaced by null.
     * @param viewer Viewer instance.
     * @param leftDragAction Action when dragged with the left mouse button (one of the drag ACTION_ constants)
     * @param middleDragAction Action when dragged with the middle mouse button (one of the drag ACTION_ constants)
     * @param rightDragAction Action when dragged with the right mouse button (one of the drag ACTION_ constants)
     * @param wheelAction Action when scrolled (one of ACTION_WHEEL_ZOOM_XY, ACTION_WHEEL_ZOOM_XYZ)
     */
    public static void setMapViewerActions(MapViewer viewer,
                                           String leftDragAction, String middleDragAction,
                                           String rightDragAction, String wheelAction) {
        // A rejected drag action becomes null here, so that button falls back to its DEFAULT_*
        // action when read.
        leftDragAction = validateAction(leftDragAction);
        middleDragAction = validateAction(middleDragAction);
        rightDragAction = validateAction(rightDragAction);
        // The wheel is checked separately because validateAction does not accept the two wheel
        // constants.
        if (wheelAction == null) {
            // do nothing
        } else if (Strings.equals(wheelAction, ACTION_WHEEL_ZOOM_XY)) {
            // ok
        } else if (Strings.equals(wheelAction, ACTION_WHEEL_ZOOM_XYZ)) {
            // ok
        } else {
            Message.printWarning(GestureNavigation.class.getSimpleName(),
                    "Action '"+wheelAction+"' is not valid.");
            wheelAction = null;
        }
        // Null values are written too, which clears any earlier setting and restores the default
        // for that gesture.
        viewer.setProperty(PROPERTY_NAVIGATION_LEFT_DRAG_ACTION, leftDragAction);
        viewer.setProperty(PROPERTY_NAVIGATION_MIDDLE_DRAG_ACTION, middleDragAction);
        viewer.setProperty(PROPERTY_NAVIGATION_RIGHT_DRAG_ACTION, rightDragAction);
        viewer.setProperty(PROPERTY_NAVIGATION_WHEEL_ACTION, wheelAction);
    }


    /**
     * Add control key modifier effect to change existing navigation action of left/middle/right button drag and mouse
     * scroll wheel actions.
     * @param action Action name to assign replacement for control key pressed (one of ACTION_ system constants)
     * @param whenControlDownAction Action name to use when control key is pressed (one of ACTION_ system constants)
     */
    public static void addControlModifierEffect(String action, String whenControlDownAction) {
        // Created on first use so that the checks can skip remapping cheaply while no effect has
        // been added.
        if (controlModifierEffects == null)
            controlModifierEffects = new HashMap<>();
        // A later call for the same action replaces the earlier mapping. The mapping is applied
        // only once, so a chain such as A->B, B->C never turns A into C.
        controlModifierEffects.put(action, whenControlDownAction);
    }


    /**
     * Checks whenever specified event action is configured for one of the mouse drag buttons (when drag actions).
     * @param mapViewer Map viewer instance.
     * @param event The event received.
     * @param action Action to interpret.
     * @return True if mapped to one of drag buttons, False otherwise.
     */
    public static boolean isActionButton(MapViewer mapViewer, MouseEvent event, String action) {
        // drag actions
        String s = (String) mapViewer.getProperty(PROPERTY_NAVIGATION_LEFT_DRAG_ACTION);
        if (s == null) s = GestureNavigation.DEFAULT_LEFT_ACTION;
        // The remap applies only while control is held. Example: with the default left action
        // ActionRotate and a mapping ActionRotate->ActionPanOnly, control plus left drag matches
        // ACTION_PAN_ONLY and no longer matches ACTION_ROTATE_CURSOR_INTERSECTION.
        if (controlModifierEffects != null && event.isControlDown())   // navigation actions with control down effects
            s = controlModifierEffects.getOrDefault(s, s);                     // replace it with configured value
        // Each button matches only its own configured action. Several buttons may share an action,
        // and any of them returns true.
        if (event.getButton() == MouseEvent.BUTTON1 && Strings.equals(s, action)) {
            return true;
        }
        s = (String) mapViewer.getProperty(PROPERTY_NAVIGATION_MIDDLE_DRAG_ACTION);
        if (s == null) s = GestureNavigation.DEFAULT_MIDDLE_ACTION;
        if (controlModifierEffects != null && event.isControlDown())   // same thing
            s = controlModifierEffects.getOrDefault(s, s);
        if (event.getButton() == MouseEvent.BUTTON2 && Strings.equals(s, action)) {
            return true;
        }
        s = (String) mapViewer.getProperty(PROPERTY_NAVIGATION_RIGHT_DRAG_ACTION);
        if (s == null) s = GestureNavigation.DEFAULT_RIGHT_ACTION;
        if (controlModifierEffects != null && event.isControlDown())
            s = controlModifierEffects.getOrDefault(s, s);
        if (event.getButton() == MouseEvent.BUTTON3 && Strings.equals(s, action)) {
            return true;
        }
        return false;
    }


    /**
     * Checks whenever specified event action is configured for mouse wheel (when wheel is scrolled).
     * @param viewer Map viewer instance.
     * @param isControlDown Is control key pressed.
     * @param action Action to interpret.
     * @return True if mapped to wheel scroll action, False otherwise.
     */
    public static boolean isActionWheel(MapViewer viewer, boolean isControlDown, String action) {
        // Same default and control-key remapping as for the buttons, but using the wheel property
        // and DEFAULT_WHEEL_ACTION.
        String s = (String) viewer.getProperty(PROPERTY_NAVIGATION_WHEEL_ACTION);
        if (s == null) s = GestureNavigation.DEFAULT_WHEEL_ACTION;
        if (controlModifierEffects != null && isControlDown)   // navigation actions with control down effects
            s = controlModifierEffects.getOrDefault(s, s);                     // replace it with configured value
        return Strings.equals(s, action);
    }


    /**
     * Checks whenever any of the specified event actions is configured for one of the mouse drag buttons
     * (when drag actions).
     * @param mapViewer Map viewer instance.
     * @param event The event received.
     * @param actions Actions (ACTION_* constants) to interpret.
     * @return True if mapped to one of drag buttons, False otherwise.
     */
    public static boolean isAnyActionButton(MapViewer mapViewer, MouseEvent event, String[] actions) {
        // Stops at the first match. An empty array returns false.
        boolean result = false;
        for (String action : actions)
            if (GestureNavigation.isActionButton(mapViewer, event, action)) {
                result = true;
                break;
            }
        return result;
    }


}
