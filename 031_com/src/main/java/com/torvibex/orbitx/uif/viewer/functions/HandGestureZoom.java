/*
 * Turns a two-finger pinch into a map zoom. acceptsPress first records where both fingers start,
 * then accepts later presses only when a finger's recent velocity is not roughly perpendicular to
 * the line joining the start points. surfacePressed saves the projection, view definition, both
 * touches, the 3D point under the fingers' midpoint and their distance, and turns on fast
 * rendering. surfaceDragged zooms by the ratio of the current finger distance to that saved
 * distance, always starting from the saved state, and does nothing until a valid press has stored
 * a projection. surfaceReleased restores full rendering, and abort clears the gesture state.
 */
package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.animation.MotionCache;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.HandDrag;
import com.torvibex.tool.mouse.touch.FTouch;
import com.torvibex.tool.mouse.touch.FTouchEvent;
import com.torvibex.tool.mouse.touch.FTouchList;

import java.awt.geom.Point2D;

/**
 * 双指触控的放大逻辑
 */
public final class HandGestureZoom extends HandDrag {

    /**
     * 地图视野
     */
    private MapViewer mapViewer;

    private ViewportFunction viewportFunction;
    /** 按下时的第一个触控点 */
    private FTouch firstTouch;

    /** 按下时的第二个触控点 */
    private FTouch secondTouch;

    /** 每次触屏后绑定的投影 */
    private ViewProjection projection;

    /** 三维地图试图的定义 */
    private ViewDefinition definition;

    /**
     * World position found under the fingers' midpoint at press time; zooming moves toward it, and
     * free-moving zoom is skipped while it is null.
     */
    private OPoint3D pivot;

    /**
     * Samples of the first finger's positions, added by acceptsPress; its velocity gives the
     * finger's direction of travel.
     */
    private MotionCache firstMotion;

    private MotionCache secondMotion;

    /** 第一次触屏时两指之间的初始距离 */
    private double initialDistance;

    /**
     * First finger's position at the first acceptsPress call since the last abort; once set, later
     * calls compare directions instead of seeding.
     */
    private OPoint2D firstStart;

    private OPoint2D secondStart;

    /**
     * Minimum travel in pixels that both motion caches are given, scaled with screen density.
     */
    private double minDistance;


    public HandGestureZoom(MapViewer mapViewer, ViewportFunction viewportFunction) {
        this.mapViewer = mapViewer;
        this.viewportFunction = viewportFunction;
        // A fifth of the screen DPI, so at 160 DPI the threshold is 32 pixels.
        this.minDistance = 0.2 * mapViewer.getScreenDPI();

        this.firstMotion = new MotionCache();
        this.firstMotion.setMinimumDistance(minDistance);
        this.firstMotion.setMaxAge(500D);

        this.secondMotion = new MotionCache();
        secondMotion.setMinimumDistance(minDistance);
        secondMotion.setMaxAge(500D);
    }

    @Override
    public String getName() {
        return "HandZoom";
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getTouchCount() {
        // Both acceptsPress and surfacePressed also refuse any event without exactly two touches.
        return 2;
    }

    @Override
    public void abort() {
        this.firstTouch = null;
        this.secondTouch = null;
        this.projection = null;
        this.definition = null;
        this.pivot = null;
        this.firstMotion.clear();
        this.secondMotion.clear();
        // Clearing the start points makes the next acceptsPress seed them again instead of testing
        // directions.
        this.firstStart = null;
        this.secondStart = null;
    }

    /**
     * 获取两指之间的平均位置
     * @param touchList 触控点集合
     * @return 两指之间的位置坐标
     */
    public OPoint2D getCenter(FTouchList touchList) {
        //不是两个触控点时无法计算
        if (touchList.size() != 2) {
            return null;
        }

        FTouch touch1 = touchList.get(0);
        FTouch touch2 = touchList.get(1);

        OPoint2D point2D = new OPoint2D((touch1.getX() + touch2.getX()) / 2, (touch1.getY() + touch2.getY()) / 2, false);

        return point2D;
    }

    /**
     * Test if mouse can drag
     *
     * @param e 触控事件
     * @return 是否通过两指的角度差来判断是否进行了拖动
     */
    @Override
    public boolean acceptsPress(FTouchEvent e) {
        if (e == null) {
            return false;
        }
        if(e.getTouches() == null){
            return false;
        }
        // If there is less or more than two touch points then we cannot start the drag.
        if (e.getTouches().size() != 2) {
            return false;
        } else {
            FTouch touch1 = e.getTouches().get(0);
            FTouch touch2 = e.getTouches().get(1);

            // Samples are added before the start check, so the seeding call also feeds the
            // velocity history.
            firstMotion.add(touch1.getX(), touch1.getY());
            secondMotion.add(touch2.getX(), touch2.getY());

            // When no start points, then set them up and exit.
            if (firstStart == null) {
                firstStart = new OPoint2D((float) touch1.getX(), (float) touch1.getY(), false);
                secondStart = new OPoint2D((float) touch2.getX(), (float) touch2.getY(), false);
                // The seeding call always refuses, so a pinch can only be accepted on a later
                // call.
                return false;
            } else {
                // Figure out if the current points are geometrically correct.
                Point2D vec1 = this.firstMotion.getVelocity();
                Point2D vec2 = this.secondMotion.getVelocity();

                OPoint2D move1 = null;
                OPoint2D move2 = null;
                if (vec1 != null) {
                    move1 = new OPoint2D(vec1.getX(), vec1.getY(), false);
                }
                if (vec2 != null) {
                    move2 = new OPoint2D(vec2.getX(), vec2.getY(), false);
                }

                boolean res = false;
                if (vec1 == null && vec2 == null) {
                    // With no velocity from either finger there is no direction to judge, so the
                    // press is refused.
                    return false;
                } else {
                    OLine2D startLine = OLine2D.fromPoints(firstStart, secondStart);
                    double startAngle = Math.toDegrees(startLine.getAngle());

                    // Calculate the angles between the major axes of start and end points. A pinch
                    // moves a finger along the line between the fingers; a move across it, between
                    // 75 and 105 degrees, is no zoom.
                    double angleDiff1;
                    if (vec1 != null) {
                        // A line from the start point through start plus velocity has the angle of
                        // the finger's direction of travel.
                        OLine2D myLine = OLine2D.fromPoints(firstStart, firstStart.add(move1));
                        angleDiff1 = angleDifference(startAngle, Math.toDegrees(myLine.getAngle()));
                        res = angleDiff1 < 75 || angleDiff1 > 105;
                    }
                    double angleDiff2;
                    if (vec2 != null) {
                        OLine2D myLine = OLine2D.fromPoints(secondStart, secondStart.add(move2));
                        angleDiff2 = angleDifference(startAngle, Math.toDegrees(myLine.getAngle()));
                        // When both velocities exist this result replaces the first finger's, so
                        // the second finger decides.
                        res = angleDiff2 < 75 || angleDiff2 > 105;
                    }
                }
                if(res){
                    return true;
                }
                else{
                    return false;
                }
            }
        }
    }

    /**
     * Calculate the difference in the angles between two lines taking into account that
     * the direction of the angle wraps around - i.e. 20 and 340 degrees are actually only
     * 40 degrees off and not 320 degrees off.
     *
     * @param first  The angle of the first line.
     * @param second The angle of the second line.
     * @return the difference in angle between two lines.
     */
    private static double angleDifference(double first, double second) {
        // Worked example: first 20 and second 340 give 320, then (500 % 360) - 180 = -40, so the
        // result is 40; the result is always between 0 and 180.
        double alpha = second - first;
        alpha = (alpha + 180.0) % 360.0 - 180.0;
        // Java's remainder keeps the sign, so -320 becomes -140 - 180 = -320 and needs 360 added
        // back to reach -40 before abs gives 40.
        if (alpha < -180.0) {
            alpha += 360.0;
        }
        return Math.abs(alpha);
    }

    /**
     * 双指按下时记录初始投影、视图定义、触控点和缩放中心
     * @param e 触控事件
     */
    @Override
    public void surfacePressed(FTouchEvent e) {
        // Clearing first means a press without two touches leaves projection null, and later drags
        // then return at once.
        this.firstTouch=null;
        this.secondTouch=null;
        this.projection=null;
        this.definition=null;
        // If there is less or more than two touch points then we cannot start the drag.
        if (e.getTouches().size() != 2) {
            return;
        }
        this.projection = mapViewer.getViewComponent().getDisplayViewProjection();
        this.definition = mapViewer.getViewComponent().getDisplayViewDefinition();
        this.firstTouch = e.getTouches().get(0);
        this.secondTouch = e.getTouches().get(1);

        // Integer midpoint of the two fingers, used to look up the 3D point beneath them.
        int centerX  = Numbers.divInt(this.firstTouch.getX()+this.secondTouch.getX(),2);
        int centerY  = Numbers.divInt(this.firstTouch.getY()+this.secondTouch.getY(),2);
        //两指中点对应的三维位置
        this.pivot = mapViewer.getViewCursor().calculateAPosition(centerX,centerY);


        //第一次触屏时两指之间的初始距离
        this.initialDistance = this.firstTouch.getPosition().distance(this.secondTouch.getPosition());
        // Fast rendering stays on for the whole gesture until surfaceReleased turns it off.
        this.mapViewer.getViewComponent().setFastRender(true);
        Message.print("HandGestureZoom","Started HandGestureZoom");
    }

    @Override
    public void surfaceReleased(FTouchEvent e) {
        this.mapViewer.getViewComponent().setFastRender(false);
        // Forces one full render so the final view is drawn at normal quality.
        this.mapViewer.getViewComponent().render(true);
    }

    /**
     * Moves the camera origin toward a plane through the pivot by a fraction set by factor, then
     * shifts it sideways so the pivot appears at the focal pixel; with a null pivot the projection
     * is returned unchanged.
     */
    public static ViewProjection doPanAndZoom(ViewProjection viewProjection, OPoint3D pivot, OPoint2D focalPoint, double factor) {
        if (pivot == null) {
            // If the pivot point is not found there is nothing to zoom in on.
            return viewProjection;
        } else {
            // Origin-relative unit offsets along the view's second and third move axes, used to
            // turn a world offset into sideways and vertical moves.
            OPoint3D localEast = viewProjection.moveOriginPoint(0.0D, -1.0D, 0.0D).subtract(viewProjection.getOrigin());
            OPoint3D localNorth = viewProjection.moveOriginPoint(0.0D, 0.0D, 1.0D).subtract(viewProjection.getOrigin());
            // Plane through the pivot whose normal is the first move axis, the same axis the zoom
            // moves the origin along.
            OPlane3D axisPlane = OPlane3D.create(pivot, viewProjection.moveOriginPoint(1.0D, 0.0D, 0.0D).subtract(viewProjection.getOrigin()));
            ViewProjection scaledProjection = viewProjection;
            if (factor != 1.0D) {
                double distanceToGround1 = axisPlane.getDistance(viewProjection.getOrigin());
                // Factor 2 gives 0.5, moving the origin halfway to the plane; factor 0.5 gives -1,
                // moving it back by the full distance.
                double amountTowardPlane = 1.0D - 1.0D / factor;
                // Capping at 0.8 keeps the origin at least a fifth of the distance from the plane;
                // factor 10 would otherwise give 0.9.
                if (amountTowardPlane > 0.8D) {
                    amountTowardPlane = 0.8D;
                }

                double amountToMove = amountTowardPlane * distanceToGround1;
                scaledProjection = viewProjection.newOrigin(viewProjection.moveOriginPoint(amountToMove, 0.0D, 0.0D));
            }

            if (focalPoint != null) {
                // Shift the view so that the pivot stays under the focal point.
                OLine3D focalRay = OLine3D.create();
                // The ray is cast through the already-zoomed projection, so the pan corrects for
                // where the zoom left the pivot.
                scaledProjection.pixelToWorld(focalPoint.getX(), focalPoint.getY(), focalRay);
                OPoint3D lineIntersection = axisPlane.getLineIntersection(focalRay);
                // Offset on the plane between where the focal pixel now lands and the pivot,
                // projected on the two sideways axes to shift the origin.
                OPoint3D offset = lineIntersection.subtract(pivot);
                return scaledProjection.newOrigin(scaledProjection.moveOriginPoint(0.0D,
                        offset.dotProduct(localEast), -offset.dotProduct(localNorth)));
            }
            return scaledProjection;
        }
    }

    /**
     * 表面移动事件
     */
    @Override
    public void surfaceDragged(FTouchEvent e) {

        if (this.projection == null) {
            return;
        }

        FTouch newTouch1 = e.getTouches().get(0);
        FTouch newTouch2 = e.getTouches().get(1);

        // Calculate new zoom amount.
        //放大因子
        double currentTouchDistance = newTouch1.getPosition().distance(newTouch2.getPosition());
        // Fingers that start 200 pixels apart and are now 300 apart give 1.5, a zoom in.
        double factor = currentTouchDistance / this.initialDistance;

        // Calculate the ending center of zoom.
        double oldTouchMidX = 0.5 * (this.firstTouch.getX() + this.secondTouch.getX());
        double newTouchMidX = 0.5 * (newTouch1.getX() + newTouch2.getX());

        double oldTouchMidY = 0.5 * (this.firstTouch.getY() + this.secondTouch.getY());
        double newTouchMidY = 0.5 * (newTouch1.getY() + newTouch2.getY());

        int width = this.mapViewer.getViewComponent().getDisplayViewProjection().getWidth();
        // In free-moving mode only perspective views zoom, moving the camera origin; parallel
        // projections are left unchanged.
        if(this.mapViewer.isFreeMoving()) {
            if (this.pivot == null) {
                return;
            }
            if (this.mapViewer.isPerspectiveProjection()) {
                // Starting from the saved press-time projection means each drag event computes the
                // full zoom afresh instead of adding to the last one.
                ViewProjection newViewProjection = doPanAndZoom(this.projection, this.pivot, new OPoint2D(newTouchMidX, newTouchMidY, false), factor);
                this.mapViewer.setViewPosition(null, newViewProjection.getOrigin(), true);
                return;
            } else if (this.mapViewer.isParallelProjection()) {
                return;
            }
            return;
        }


        // Other modes pass the inverse factor, so a 1.5 spread becomes about 0.667, anchored at
        // the current midpoint truncated to whole pixels.
        GestureZoomWheel.zoomAtFactor(this.mapViewer, this.projection, this.definition,
                false,1f/factor, false, (int) newTouchMidX, (int) newTouchMidY, null, null, null);
    }


}
