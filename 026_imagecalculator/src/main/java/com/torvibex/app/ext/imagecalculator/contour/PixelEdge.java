package com.torvibex.app.ext.imagecalculator.contour;

import com.torvibex.tool.image.sample.SampleFunction;
import com.torvibex.tool.image.sample.SampleFunctionContext;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;

/**
 * Class that implements an edge of a pixel. This edge consists of two points
 * and remembers position/type within pixel.
 *
 */
class PixelEdge {

    /** Constant value for message printing. */
    public static final String MODULE = "PixelEdge";

    /** The coordinates of the edge points. */
    public Point2D point1, point2;

    /** The sample values in corner. p1 top left p3 bottom left*/
    public double value1, value2, value3, value4, value5, value6;

    /** The values relative to activation value in corner */
    public double actValue1, actValue2, actValue3, actValue4, actValue5, actValue6;

    /** the type entry must be one of TOP, BOTTOM, LEFT, RIGHT. */
    public int type = 0;

    /** Constant value for the top of the pixel. */
    public static final int TOP = 10;

    /** Constant value for the bottom of the pixel. */
    public static final int BOTTOM = 20;

    /** Constant value for the left of the pixel. */
    public static final int LEFT = 30;

    /** Constant value for the right of the pixel. */
    public static final int RIGHT = 40;


    /**
     * Copy constructor that copies all values except the double attributes.
     * The points are shared with the given edge.
     */
    public PixelEdge(PixelEdge p) {
        // The points are shared, not copied: moving a Point2D through one edge moves it in the
        // other. The value and activation fields stay 0.
        point1 = p.point1;
        point2 = p.point2;
        type = p.type;
    }

    /**
     * Constructor that only takes the points as arguments and does not set
     * positions or numbers.
     */
    public PixelEdge(Point2D p1, Point2D p2) {
        point1 = p1;
        point2 = p2;
    }

    /**
     * Constructor that inserts all values in addition to the edge points.
     */
    public PixelEdge(Point2D p1, Point2D p2, int type) {
        // With this constructor, value2 and value5 start at -1.
        this(p1, p2, type, -1, -1);
    }

    /** Constructor that inserts all values in addition to the edge points. */
    public PixelEdge(Point2D p1, Point2D p2, int type, double d0,
            double d1) {
        this(p1, p2);
        this.type = type;
        // value2 gets d0 and value5 gets d1; the other sample fields stay 0.
        this.value2 = d0;
        this.value5 = d1;
    }

    /** Returns the top left corner value. */
    public double getTopLeftValue() {
        return value1;
    }

    /** Returns the left value. */
    public double getLeftValue() {
        return value2;
    }

    /** Returns the bottom left corner value. */
    public double getBottomLeftValue() {
        return value3;
    }

    /** Returns the top right corner value. */
    public double getTopRightValue() {
        return value4;
    }

    /** Returns the right value. */
    public double getRightValue() {
        return value5;
    }

    /** Returns the bottom right corner value. */
    public double getBottomRightValue() {
        return value6;
    }

    /** Returns the top value. */
    public double getTopValue() {
        // Reads the same field as getLeftValue.
        return value2;
    }

    /** Returns the bottom value. */
    public double getBottomValue() {
        // Reads the same field as getRightValue.
        return value5;
    }

    public double getTopActivationValue() {
        return actValue2;
    }

    /** Returns the bottom activation value. */
    public double getBottomActivationValue() {
        return actValue5;
    }

    /**
     * Reads the same field as getTopActivationValue.
     */
    public double getLeftActivationValue() {
        return actValue2;
    }

    /** Returns the right activation value. */
    public double getRightActivationValue() {
        return actValue5;
    }

    /**
     * Returns the opposite point to the given point. If the given point is not
     * one of the two existing points, an exception is raised.
     */
    public Point2D getAlternate(Point2D p) {
        // Points are compared by coordinates. If p equals both points, point2 is returned.
        if (point1.equals(p)) {
            return point2;
        } else if (point2.equals(p)) {
            return point1;
        } else {
            throw new RuntimeException(
                    "Cannot return alternate point if point is not part of the edge.");
        }
    }

    /**
     * Searches either the first or second point for equality to the given point
     * and returns true if it is found.
     */
    public boolean has(Point2D p) {
        if (point1.equals(p)) {
            return true;
        } else if (point2.equals(p)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps p1 and p2. The type and the values are not affected.
     */
    public void reversePoints() {
        Point2D tmp = point1;
        point1 = point2;
        point2 = tmp;
    }

    /**
     * Returns true if this edge is "after" or "before" the given edge.
     */
    public boolean connectsTo(PixelEdge e) {
        return isAfter(e) || isBefore(e);
    }

    /** Returns the top point. An exception is raised if the edge is not vertical. */
    public Point2D getTopPoint() {
        // isUp is false for equal y coordinates, so point1 then counts as the top point.
        if (isUp())
            return point2;
        return point1;
    }

    /** Returns the bottom point. An exception is raised if the edge is not vertical. */
    public Point2D getBottomPoint() {
        if (isUp())
            return point1;
        return point2;
    }

    /** Returns the left point. An exception is raised if the edge is not horizontal. */
    public Point2D getLeftPoint() {
        // isLeft is false for equal x coordinates, so point1 then counts as the left point.
        if (isLeft()) {
            return point2;
        }
        return point1;
    }

    /** Returns the right point. An exception is raised if the edge is not horizontal. */
    public Point2D getRightPoint() {
        if (isLeft()) {
            return point1;
        }
        return point2;
    }

    /**
     * Returns true if the edge is vertical and has the first point below the
     * second point. False is returned if the edge is vertical and has the first
     * point above the second. An exception is raised if the edge is not
     * vertical.
     */
    public boolean isUp() {
        // LEFT and RIGHT edges are the vertical ones, TOP and BOTTOM the horizontal ones. An edge
        // still of type 0 passes this check.
        if (type == TOP || type == BOTTOM) {
            throw new RuntimeException("Edge is not vertical");
        } else if (point2.getY() < point1.getY()) { // Y axis points down.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the edge is horizontal and has the first point right of
     * the second point. False is returned if the edge is horizontal and has the
     * first point left of the second. An exception is raised if the edge is not
     * horizontal.
     */
    public boolean isLeft() {
        // An edge still of type 0 passes here too, so both isUp and isLeft accept it.
        if (type == LEFT || type == RIGHT) {
            throw new RuntimeException("Edge is not horizontal");
        } else if (point2.getX() < point1.getX()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Orders the points so that the edge points right. An exception is raised
     * if the edge is not horizontal.
     */
    public void setRight() {
        // Afterwards point1 has the smaller or equal x.
        if (isLeft())
            reversePoints();
    }

    /**
     * Orders the points so that the edge points down. An exception is raised
     * if the edge is not vertical.
     */
    public void setDown() {
        // Afterwards point1 has the smaller or equal y, which is the upper point.
        if (isUp())
            reversePoints();
    }

    /**
     * Compares coordinates with ==, so 0.0 and -0.0 match and a NaN coordinate never matches.
     */
    private static boolean samePoint(Point2D p1, Point2D p2) {
        if (p1.getX() == p2.getX() && p1.getY() == p2.getY()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the second point of the given edge is equal to either
     * point of this edge and the two edges are of the allowed type (no
     * left/right or top/bottom pair), otherwise false.
     */
    public boolean isAfter(PixelEdge e) {
        // equals is not overridden, so this only rejects the very same instance; a second edge
        // with identical points still passes.
        if (equals(e))
            return false;
        if (type == LEFT && e.type == RIGHT)
            return false;
        if (type == RIGHT && e.type == LEFT)
            return false;
        if (type == TOP && e.type == BOTTOM)
            return false;
        if (type == BOTTOM && e.type == TOP)
            return false;
        // Only the second point of e is tested; the first point of e touching this edge does not
        // count.
        if (samePoint(e.point2, point1) || samePoint(e.point2, point2))
            return true;
        return false;
    }

    /**
     * Rotate to this edge comes after the given edge. If it does not, the
     * points in this edge are rotated to make the first point in this edge
     * equal to the second point in the given edge. True is returned if the
     * edge was rotated and false is returned otherwise.
     */
    public boolean setAfter(PixelEdge e) {
        // A failed precondition is only logged; the method carries on and may still reverse the
        // points.
        if (!isAfter(e))
            Message
                    .printError(MODULE, "isAfter() precondition failed.");
        // If e.point2 matches neither point, the points are swapped anyway and true is returned.
        if (!samePoint(point1, e.point2)) {
            reversePoints();
            return true;
        }
        return false;
    }

    /**
     * Rotates this edge so that it comes before the given edge. The points
     * are ordered such that p2(this) equals p1(given).
     */
    public void setBefore(PixelEdge e) {
        if (!isBefore(e))
            Message.printError(MODULE,
                    "isBefore() precondition failed.");

        if (!samePoint(point2, e.point1))
            reversePoints();

        // Checked after the swap: if the edges share no point, reversing does not help and this
        // second message is logged.
        if (!point2.equals(e.point1))
            Message
                    .printError(MODULE, "setBefore() precondition failed.");
    }

    /**
     * Returns true if the this edge is before the given edge, otherwise false.
     */
    public boolean isBefore(PixelEdge e) {
        if (equals(e))
            return false;
        if (type == LEFT && e.type == RIGHT)
            return false;
        if (type == RIGHT && e.type == LEFT)
            return false;
        if (type == TOP && e.type == BOTTOM)
            return false;
        if (type == BOTTOM && e.type == TOP)
            return false;
        // Mirror of isAfter: only the first point of e is tested.
        if (e.point1.equals(point1) || e.point1.equals(point2))
            return true;
        return false;
    }

    /**
     * Returns this edge's point that does not equal either of the given edge's
     * points. If the given edge does not connect to this edge, an exception is
     * raised.
     */
    public Point2D getFreePoint(PixelEdge e) {
        // When point1 touches e, point2 is the free one; if both points touch e, point2 is still
        // returned.
        if (!connectsTo(e))
            throw new RuntimeException(
                    "getFreePoint() precondition failed.");
        else if (point1.equals(e.point1) || point1.equals(e.point2))
            return point2;
        return point1;
    }

    /**
     * Returns this edge's point that is shared with the given edge. If the
     * given edge does not connect to this edge, an exception is raised.
     */
    public Point2D getConnectedPoint(PixelEdge e) {
        // When point1 touches e it is returned; otherwise point2 is taken as the shared point.
        if (!connectsTo(e))
            throw new RuntimeException(
                    "getConnectedPoint() precondition failed.");
        else if (point1.equals(e.point1) || point1.equals(e.point2))
            return point1;
        return point2;
    }

    /**
     * Returns true if the given point is either point1 or point2.
     */
    public boolean hasPoint(Point2D e) {
        if (point1.equals((e))) {
            return true;
        } else if (point2.equals(e)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the given edge can be connected to this edge by type.
     * A left/right or top/bottom pair cannot be connected.
     */
    public boolean canConnectType(PixelEdge e) {
        // Same-type and perpendicular pairs pass; only opposite sides are rejected.
        if (this.type == LEFT && e.type == RIGHT)
            return false;
        if (this.type == RIGHT && e.type == LEFT)
            return false;
        if (this.type == TOP && e.type == BOTTOM)
            return false;
        if (this.type == BOTTOM && e.type == TOP)
            return false;
        return true;
    }

    /**
     * Returns the interpolated position of the given value if this edge were
     * split at the given value. The return value is the length from p1 divided
     * by the length of this edge. If the value does not match the edge this
     * method returns -1.
     */
    public double getEdgeInterpolation(double value) {
        // The fraction runs from value2 toward value5. Example: value2 = 2, value5 = 6 and value 3
        // give (3 - 2) / (6 - 2) = 0.25. Equal end values return the midpoint 0.5 instead of
        // dividing by zero; a value outside the range returns -1.
        double v1 = value2;
        double v2 = value5;
        if ((v1 >= value && value >= v2) || (v1 <= value && value <= v2)) {
            if (v2 - v1 == 0) {
                return 0.5;
            } else {
                return (value - v1) / (v2 - v1);
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns the interpolated position of the given value on the joint between
     * this and the given edge. The return value is the length from p1 divided
     * by the length of this edge.
     */
    public double getJointInterpolation(PixelEdge e, double value) {
        // Starting both bounds at value makes every type pair not listed below end at 0.5.
        double v1 = value, v2 = value;

        if (this.type == LEFT) {
            if (e.type == TOP) {
                v1 = value5;
                v2 = value1;
            } else if (e.type == BOTTOM) {
                v1 = value5;
                v2 = value3;
            }
        } else if (this.type == RIGHT) {
            if (e.type == TOP) {
                v1 = value2;
                v2 = value4;
            } else if (e.type == BOTTOM) {
                v1 = value2;
                v2 = value6;
            }
        }

        // Unlike getEdgeInterpolation, there is no range check: a value outside v1..v2 gives a
        // result below 0 or above 1. Example: v1 = 1, v2 = 5 and value 2 give 0.25.
        if (v2 - v1 == 0) {
            return 0.5;
        } else {
            return (value - v1) / (v2 - v1);
        }
    }

    /**
     * Returns true if this edge is a joint. This is defined by the type of the
     * given edge (same=plain edge, diff=joint).
     */
    public boolean isJointWith(PixelEdge e) {
        // Opposite sides also count as a joint here, although canConnectType rejects them.
        if (this.type != e.type) {
            return true;
        } else {
            return false;
        }
    }

    /** Sets the neighbouring samples. */
    public void setNeighbouringSamples(double bt, double tl, double bl,
            double tr, double da, double db) {
        // Arguments are stored by position into value1 to value6; the getters read value1, value3,
        // value4 and value6 as top left, bottom left, top right and bottom right.
        value1 = bt;
        value2 = tl;
        value3 = bl;
        value4 = tr;
        value5 = da;
        value6 = db;
    }

    /** Sets the neighbouring activation values. */
    public void setNeighbouringActivationValues(double act1, double act2,
            double act3, double act4, double act5, double act6) {
        actValue1 = act1;
        actValue2 = act2;
        actValue3 = act3;
        actValue4 = act4;
        actValue5 = act5;
        actValue6 = act6;
    }

    /** Returns the type in a human readable form. */
    public static String describeType(int type) {
        switch (type) {
        case TOP:
            return "Top";
        case LEFT:
            return "Left";
        case RIGHT:
            return "Right";
        case BOTTOM:
            return "Bottom";
        default:
            return "Unknown";
        }
    }

    /**
     * Sums four activation values around the joint of this and the given edge
     * and returns true if the sum is 2 (a narrow joint), otherwise false. The
     * order of the edges is irrelevant. This method only works for joints.
     */
    public boolean isNarrowJoint(PixelEdge edge) {
        // vEdge is the vertical edge of the pair, hEdge the horizontal one. One edge must be LEFT
        // or RIGHT and the other TOP or BOTTOM; if this edge has type 0, both refer to the given
        // edge.
        PixelEdge vEdge = (type == LEFT || type == RIGHT) ? this : edge;
        PixelEdge hEdge = (type == TOP || type == BOTTOM) ? this : edge;
        double sum = 0;

        // actValue2 and actValue5 are always counted; where the horizontal edge lies picks either
        // corners 1 and 4 or corners 3 and 6.
        if (vEdge.type == LEFT) {
            sum += vEdge.actValue2;
            sum += vEdge.actValue5;
            if (hEdge.type == TOP) {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    sum += vEdge.actValue1;
                    sum += vEdge.actValue4;
                } else {
                    sum += vEdge.actValue3;
                    sum += vEdge.actValue6;
                }
            } else {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    sum += vEdge.actValue3;
                    sum += vEdge.actValue6;
                } else {
                    sum += vEdge.actValue1;
                    sum += vEdge.actValue4;
                }
            }
        } else {
            // Only one alternative left! type == RIGHT
            sum += vEdge.actValue2;
            sum += vEdge.actValue5;
            if (hEdge.type == TOP) {
                if (hEdge.getRightPoint().getX() == vEdge.point2.getX()) {
                    sum += vEdge.actValue1;
                    sum += vEdge.actValue4;
                } else {
                    sum += vEdge.actValue3;
                    sum += vEdge.actValue6;
                }
            } else {
                if (hEdge.getRightPoint().getX() == vEdge.point2.getX()) {
                    sum += vEdge.actValue3;
                    sum += vEdge.actValue6;
                } else {
                    sum += vEdge.actValue1;
                    sum += vEdge.actValue4;
                }
            }
        }

        // Exact comparison of a double: the four values must add up to exactly 2.
        if (sum == 2)
            return true;
        else
            return false;
    }

    /**
     * Returns the sample value at the intersection between this edge and the
     * given edge as the mean of four samples around the joint.
     */
    public double getCrossSample(PixelEdge edge) {
        PixelEdge vEdge = (type == LEFT || type == RIGHT) ? this : edge;
        PixelEdge hEdge = (type == TOP || type == BOTTOM) ? this : edge;
        double sum = 0;

        // Same corner choice as isNarrowJoint, applied to sample values instead of activation
        // values.
        if (vEdge.type == LEFT) {
            sum += vEdge.value2;
            sum += vEdge.value5;
            if (hEdge.type == TOP) {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    sum += vEdge.value1;
                    sum += vEdge.value4;
                } else {
                    sum += vEdge.value3;
                    sum += vEdge.value6;
                }
            } else {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    sum += vEdge.value3;
                    sum += vEdge.value6;
                } else {
                    sum += vEdge.value1;
                    sum += vEdge.value4;
                }
            }
        } else {
            // Only one alternative left! type == RIGHT
            sum += vEdge.value2;
            sum += vEdge.value5;
            if (hEdge.type == TOP) {
                if (hEdge.getRightPoint().getX() == vEdge.point2.getX()) {
                    sum += vEdge.value1;
                    sum += vEdge.value4;
                } else {
                    sum += vEdge.value3;
                    sum += vEdge.value6;
                }
            } else {
                if (hEdge.getRightPoint().getX() == vEdge.point2.getX()) {
                    sum += vEdge.value3;
                    sum += vEdge.value6;
                } else {
                    sum += vEdge.value1;
                    sum += vEdge.value4;
                }
            }
        }

        // Example: value2 = 1, value5 = 3 and chosen corners 2 and 6 give (1 + 3 + 2 + 6) / 4 = 3.
        return sum / 4d;
    }

    /** Value for the calculate option */
    public static int CONNECT_CALCULATE = 10;

    /** Value for the always option */
    public static int CONNECT_ALWAYS = 20;

    /**
     * Returns true if this edge can be connected to the given edge. For a
     * joint the activation value of the diagonal corner decides; where that is
     * ambiguous and calculate is CONNECT_CALCULATE, the cross sample is
     * written to point and evalFunction is evaluated into targetValue to
     * decide.
     */
    public boolean canConnectTo(int calculate, PixelEdge e,
            SampleFunctionContext context,
            SampleFunction evalFunction, SampleValue point,
            SampleValue targetValue) throws Exception {
        // Checked before any type test, so passing this edge itself always throws.
        if (this == e)
            throw new RuntimeException(
                    "Cannot connect an edge to the same edge.");

        // Opposite sides never connect and same-type edges always do; only perpendicular pairs
        // reach the corner checks below.
        if (!canConnectType(e)) {
            return false;
        } else if (this.type == e.type) {
            return true;
        }

        PixelEdge vEdge = (type == LEFT || type == RIGHT) ? this : e;
        PixelEdge hEdge = (type == TOP || type == BOTTOM) ? this : e;

        // isConvex picks the vertical and horizontal edge by type, so the receiver order does not
        // change the answer.
        boolean convex = vEdge.isConvex(hEdge);

        if (vEdge.type == LEFT) {
            if (hEdge.type == TOP) {
                if (convex) {
                    // Convex joint with an active diagonal corner: rejected without calculation;
                    // otherwise the evaluated function decides and a positive result rejects it.
                    if (vEdge.actValue1 > 0) {
                        // Any calculate value other than CONNECT_CALCULATE, not only
                        // CONNECT_ALWAYS, takes this shortcut.
                        if (calculate != CONNECT_CALCULATE)
                            return false;
                        // point is set to the cross sample before evalFunction runs, and
                        // targetValue is read as Int1 only afterwards.
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() > 0) {
                            return false;
                        }
                    }
                } else {
                    // Concave joint with an inactive diagonal corner: accepted without
                    // calculation; otherwise a zero result from the function rejects it.
                    if (vEdge.actValue6 == 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return true;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() == 0) {
                            return false;
                        }
                    }
                }
            } else if (hEdge.type == BOTTOM) {
                if (convex) {
                    if (vEdge.actValue3 > 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return false;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() > 0) {
                            return false;
                        }
                    }
                } else {
                    if (vEdge.actValue4 == 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return true;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() == 0) {
                            return false;
                        }
                    }
                }
            }
        } else if (vEdge.type == RIGHT) {
            if (hEdge.type == TOP) {
                if (convex) {
                    if (vEdge.actValue4 > 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return false;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() > 0) {
                            return false;
                        }
                    }
                } else {
                    if (vEdge.actValue3 == 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return true;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() == 0) {
                            return false;
                        }
                    }
                }
            } else if (hEdge.type == BOTTOM) {
                if (convex) {
                    if (vEdge.actValue6 > 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return false;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() > 0) {
                            return false;
                        }
                    }
                } else {
                    if (vEdge.actValue1 == 0) {
                        if (calculate != CONNECT_CALCULATE)
                            return true;
                        point.setValue(vEdge.getCrossSample(hEdge));
                        evalFunction.evaluate(context, targetValue);
                        if (targetValue.getInt1Value() == 0) {
                            return false;
                        }
                    }
                }
            }
        }

        // Also reached when no branch matched, for example when the vertical edge is neither LEFT
        // nor RIGHT.
        return true;
    }

    /**
     * Returns the negation of isConvex(). An exception is raised if the given
     * edge is this edge.
     */
    public boolean isConcave(PixelEdge e) {
        // Opposite sides make isConvex false, so this returns true for them.
        if (isConvex(e))
            return false;
        else
            return true;
    }

    /**
     * Returns true if the joint with the given edge is convex. False is
     * returned if the edges cannot connect by type, true for a plain edge. An
     * exception is raised if the given edge is this edge.
     */
    public boolean isConvex(PixelEdge e) {
        if (this == e)
            throw new RuntimeException(
                    "Cannot check convex-ness to the same edge.");

        if (!canConnectType(e)) {
            return false;
        } else if (this.type == e.type) {
            return true;
        }
        // Compare the left point of the horizontal edge with the first point
        // of the vertical edge.
        PixelEdge vEdge = (type == LEFT || type == RIGHT) ? this : e;
        PixelEdge hEdge = (type == TOP || type == BOTTOM) ? this : e;

        // For a LEFT edge the joint is convex when the horizontal edge's left point lies on the
        // vertical edge's x; for a RIGHT edge, when it does not. Example: a LEFT edge at x = 3 and
        // a TOP edge from x = 3 to x = 4 form a convex joint.
        if (vEdge.type == LEFT) {
            if (hEdge.type == TOP) {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    return true;
                } else {
                    return false;
                }
            } else if (hEdge.type == BOTTOM) {
                if (hEdge.getLeftPoint().getX() == vEdge.point1.getX()) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (vEdge.type == RIGHT) {
            if (hEdge.type == TOP) {
                if (hEdge.getLeftPoint().getX() != vEdge.point1.getX()) {
                    return true;
                } else {
                    return false;
                }
            } else if (hEdge.type == BOTTOM) {
                if (hEdge.getLeftPoint().getX() != vEdge.point1.getX()) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        // Reached only when vEdge is neither LEFT nor RIGHT.
        return false;
    }

}
