/*
 * Static helpers for a location search panel. They filter keyword lists into small popup menus,
 * build text fields whose UI delegates are the search components, and split comma-separated input
 * into fields matched by position to search attributes. They also turn matched map objects into a
 * zoom of the viewer plus a point or line to highlight. Address range search reads a leading house
 * number, interpolates it against from/to range attributes (right side first, then left) and walks
 * the street's segments to place a point. Intersection search pairs street end vertices that
 * coincide exactly; the only shared state is the constant bounds extension factor.
 */
package com.torvibex.app.ext.search_location.model;

import com.torvibex.app.ext.search_location.components.SearchAddressRangeComponent;
import com.torvibex.app.ext.search_location.components.SearchIntersectionComponent;
import com.torvibex.app.ext.search_location.components.SearchIntersectionComponent2;
import com.torvibex.app.ext.search_location.components.SearchLocationComponent;
import com.torvibex.app.ext.search_location.types.SearchControl;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * Holds only static methods and one constant, so no instance state is kept between calls.
 */
public final class SearchUtils {
    /**
     * The baseline is drawn at y = height, and x is 10 when aligned and 3 otherwise. The caller's
     * color is saved and restored so later painting on the same Graphics2D is unaffected.
     */
    public static void drawStartText(Graphics2D g, String text, int height, boolean aligned)
    {
        Color C = g.getColor();
        int x = 3;
        if(aligned)
            x = 10;

        g.setColor(Color.GRAY.darker());
        g.drawString(text, x, height);
        g.setColor(C);
    }

    /**
     * Works like drawStartText but with a caller-chosen x. It also restores the previous color
     * after drawing.
     */
    public static void drawGrayText(Graphics2D g, String text, int x, int height)
    {
        Color C = g.getColor();

        g.setColor(Color.GRAY.darker());
        g.drawString(text, x, height);
        g.setColor(C);
    }

    /**
     * Sets a red dot icon when nothing was found and a green dot otherwise. The early return keeps
     * the two icons exclusive.
     */
    public static void setSearchLabel(JLabel L, boolean found)
    {
        if(!found)
        {
            L.setIcon(Resources.getImageIcon("ogx_dot8_red.png"));
            return;
        }

        L.setIcon(Resources.getImageIcon("ogx_dot8_green.png"));
    }

    /**
     * Any non-empty list counts as found, so a single candidate already turns the icon green.
     */
    public static void setSearchLabel(JLabel L, ArrayList<String> vLabels)
    {
        setSearchLabel(L, vLabels.size()!=0);
    }

    /**
     * The menu is always cleared, but items are added only when there are 10 or fewer labels. A
     * longer list leaves the menu empty, which matches the upper bound in showPopup. Every item
     * gets the same listener.
     */
    public static void fillPopup(JPopupMenu M, ArrayList<String> vLabels, ActionListener al)
    {
        M.removeAll();

        if(vLabels.size()<=10)
        {
            for(int i=0;i<vLabels.size();i++)
            {
                String label = vLabels.get(i);

                JMenuItem MI = new JMenuItem(label);
                MI.addActionListener(al);
                M.add(MI);
            }
        }

        // Revalidate and repaint refresh a menu that may already be on screen after its items were
        // replaced.
        M.revalidate();
        M.repaint();
    }

    /**
     * Filters case-insensitively and keeps the order of vFull. For example, keyword "ma" with
     * startWith on keeps "Main St" and "Mary Ln" but not "Elm Ave". With startWith off it would
     * also keep "Lima Rd". An empty keyword returns an empty list, not the full one, and a null
     * keyword or item throws.
     */
    public static ArrayList<String> fillMenuList(ArrayList<String> vFull, String keyword, boolean startWith)
    {
        ArrayList<String> vFiltered = new ArrayList<String>();

        if(keyword.length()==0)
            return vFiltered;

        // Both the keyword and each item are lowercased with the default locale, so the comparison
        // is symmetric.
        keyword = keyword.toLowerCase();

        if(startWith)
        {
            for(int i=0;i<vFull.size();i++)
            {
                String item = vFull.get(i);
                if(item.toLowerCase().startsWith(keyword))
                    vFiltered.add(item);
            }
        }
        else
        {
            for(int i=0;i<vFull.size();i++)
            {
                String item = vFull.get(i);
                if(item.toLowerCase().contains(keyword))
                    vFiltered.add(item);
            }
        }

        return vFiltered;
    }

    /**
     * Behaves exactly like fillMenuList: empty keyword gives an empty result, and the filter is by
     * prefix or substring, ignoring case. Callers pick the one matching their widget, so a change
     * to one does not affect the other.
     */
    public static ArrayList<String> fillLabelList(ArrayList<String> vFull, String keyword, boolean startWith)
    {
        ArrayList<String> vFiltered = new ArrayList<String>();

        if(keyword.length()==0)
            return vFiltered;

        keyword = keyword.toLowerCase();

        if(startWith)
        {
            for(int i=0;i<vFull.size();i++)
            {
                String item = vFull.get(i);
                if(item.toLowerCase().startsWith(keyword))
                    vFiltered.add(item);
            }
        }
        else
        {
            for(int i=0;i<vFull.size();i++)
            {
                String item = vFull.get(i);
                if(item.toLowerCase().contains(keyword))
                    vFiltered.add(item);
            }
        }

        return vFiltered;
    }

    /**
     * Rebuilds the comma-separated text with its last field replaced by Text2. For example,
     * ["Main", "12", "x"] with Text2 "Elm" gives "Main, 12, Elm". Empty leading fields add no
     * separator, so ["", "a"] with "b" gives just "b". An empty array returns "" and Text2 is
     * dropped.
     */
    public static String getNewText(String[] oldFields, String Text2)
    {
        String newText = "";
        for(int i=0;i<oldFields.length;i++)
        {
            if(i==oldFields.length-1)
            {
                if(newText.length()==0)
                    newText = Text2;
                else
                    newText = newText + ", " + Text2;
            }
            else
            {
                if(newText.length()==0)
                    newText = oldFields[i];
                else
                    newText = newText + ", " + oldFields[i];
            }
        }

        return newText;
    }

    /**
     * True only for 1 to 10 items, the same limit fillPopup uses before it adds menu items.
     */
    public static boolean showPopup(ArrayList<String> vItems)
    {
        if(vItems.size()>0 && vItems.size()<=10)
            return true;
        else
            return false;
    }

    /**
     * A 24-column field in bold Dialog 12. The SearchLocationComponent is installed as its text UI
     * delegate and receives the control and the result label.
     */
    public static JTextField getSearchLocationTextField(SearchControl SC, JLabel LABEL)
    {
        JTextField TF = new JTextField(24);
        TF.setFont(new Font("Dialog", Font.BOLD, 12));
        TF.setUI(new SearchLocationComponent(SC, LABEL));

        return TF;
    }

    /**
     * Returns the first-stage intersection component, which is later handed to the second stage
     * and to its own text field.
     */
    public static SearchIntersectionComponent getSearchIntersectionComponent(SearchControl SC)
    {
        return new SearchIntersectionComponent(SC);
    }

    /**
     * A 20-column field whose UI delegate is the given first-stage component. The overload is
     * chosen by the component's type.
     */
    public static JTextField getSearchIntersectionTextField(SearchIntersectionComponent C)
    {
        JTextField TF = new JTextField(20);
        TF.setFont(new Font("Dialog", Font.BOLD, 12));
        TF.setUI(C);

        return TF;
    }

    /**
     * The second-stage component receives the first-stage one, so both stages can be linked. It
     * also gets the label used for the found/not-found state.
     */
    public static SearchIntersectionComponent2 getSearchIntersectionComponent2(SearchControl SC, SearchIntersectionComponent C1, JLabel LABEL)
    {
        return new SearchIntersectionComponent2(SC, C1, LABEL);
    }

    /**
     * A narrower 12-column field for the second-stage component, with the same bold Dialog 12
     * font.
     */
    public static JTextField getSearchIntersectionTextField(SearchIntersectionComponent2 C)
    {
        JTextField TF = new JTextField(12);
        TF.setFont(new Font("Dialog", Font.BOLD, 12));
        TF.setUI(C);

        return TF;
    }

    /**
     * A 24-column field like the location field, but its UI delegate is the address range
     * component.
     */
    public static JTextField getSearchAddressRangeTextField(SearchControl SC, JLabel LABEL)
    {
        JTextField TF = new JTextField(24);
        TF.setFont(new Font("Dialog", Font.BOLD, 12));
        TF.setUI(new SearchAddressRangeComponent(SC, LABEL));

        return TF;
    }

    /**
     * Starts empty, with a darker orange foreground for later text.
     */
    public static JLabel getSearchLabel()
    {
        JLabel LABEL = new JLabel("");
        LABEL.setForeground(Color.ORANGE.darker());

        return LABEL;
    }

    /**
     * Whitespace-only counts as blank, but an index past the end returns false. Callers that treat
     * missing slots as blank must check the length themselves. A null element throws.
     */
    private static boolean isBlankAt(String[] inputs, int index)
    {
        boolean isBlank = false;
        if(inputs.length>index)
        {
            String s = inputs[index];
            isBlank = s.trim().length()==0;
        }

        return isBlank;
    }

    /**
     * Joins the names with ", " and no trailing separator. An empty list gives "".
     */
    public static String getOptionString(ArrayList<String> vAttributes)
    {
        //Examples >1. STREET_NAME, LEFT_FROM, LEFT_TO
        //           2. STREET_NAME, RIGHT_FROM, RIGHT_TO
        String options = "";
        for(int i=0;i<vAttributes.size();i++)
        {
            String s = vAttributes.get(i);
            
            if(options.length()==0)
                options = s;
            else
                options = options + ", " + s;
        }

        return options;
    }

    /**
     * Lists only the attribute names whose input slot is blank or missing, that is, the fields
     * still open. Trace: attributes [STREET_NAME, LEFT_FROM, LEFT_TO] with inputs ["Main"] gives
     * "LEFT_FROM, LEFT_TO". Because the last input "Main" is not blank, the result is prefixed
     * with ",". With inputs ["Main", ""], the same names come back without the comma.
     */
    public static String getOptionString(ArrayList<String> vAttributes, String[] inputs)
    {
        //Examples >1. STREET_NAME, LEFT_FROM, LEFT_TO
        //           2. STREET_NAME, , LEFT_TO
        String options = "";
        for(int i=0;i<vAttributes.size();i++)
        {
            String s = vAttributes.get(i);

            // The length test catches slots past the end of inputs, since isBlankAt reports those
            // as not blank.
            if(isBlankAt(inputs, i) || i>=inputs.length)
            {
                if(options.length()==0)
                    options = s;
                else
                    options = options + ", " + s;
            }
        }

        // When every attribute already has input, nothing is suggested.
        if(options.length()==0)
            return "";
        else
        {
            // The leading comma is added only when the last typed field is filled, signalling that
            // a separator must come before the next field.
            if(isBlankAt(inputs, inputs.length-1))
                return options;
            else
                return "," + options;
        }
    }

    /**
     * Splits on commas and trims each piece; empty pieces between commas are kept, so "a,,b" gives
     * ["a", "", "b"]. Empty text yields one empty field.
     */
    public static String[] getFields(String text)
    {
        // String.split drops trailing empty strings, so "Main," would give only ["Main"]. The
        // appended space makes it ["Main", " "], which trims to ["Main", ""], so the user's new
        // empty field is preserved.
        if(text.endsWith(","))
            text += " ";

        String[] inputs = text.split(",");

        ArrayList<String> v = new ArrayList<String>();

        for(int i=0;i<inputs.length;i++)
        {
            String s = inputs[i];
            v.add(s.trim());
        }

        return v.toArray(new String[0]);
    }

    /**
     * Input i is matched to attribute i by position. Blank or missing inputs add no restriction,
     * and inputs beyond the attribute count are ignored. The untrimmed input text is passed to the
     * attribute to build each item.
     */
    public static AttributeRestriction getAttributeRestrictions(long lConnection, ArrayList<SearchAttribute> vPossibleAttributes, String[] inputs)
    {
        AttributeRestriction AR = new AttributeRestriction(lConnection);

        for(int i=0;i<vPossibleAttributes.size();i++)
        {
            if(inputs.length>i)
            {
                String userInput = inputs[i];
                if(userInput.trim().length()!=0)
                {
                    SearchAttribute sAtt = vPossibleAttributes.get(i);
                    AR.add(sAtt.getAttributeRestrictionItem(userInput));
                }
            }
        }

        return AR;
    }

    /**
     * Keeps objects whose id matches no id in exceptObjects, comparing ids rather than holder
     * identity. Order is preserved and duplicates in allObjects are kept. Cost is the product of
     * the two array lengths.
     */
    public static ObjectHolder[] filterObjectIds(ObjectHolder[] allObjects, ObjectHolder[] exceptObjects)
    {
        ArrayList<ObjectHolder> vFiltered = new ArrayList<>();
        for(int i=0;i<allObjects.length;i++)
        {
            ObjectHolder allObject = allObjects[i];
            long allObjectId = allObject.getObjectId();

            // Set only when a matching id is found; the break stops scanning the rest of the
            // exception list.
            boolean found = false;
            for(int j=0;j<exceptObjects.length;j++)
            {
                ObjectHolder exceptObject = exceptObjects[j];
                long exceptObjectId = exceptObject.getObjectId();

                //The keep object is in the exception list
                if(allObjectId==exceptObjectId)
                {
                    found = true;
                    break;
                }
            }

            //The object to keep is not in the exception list so it is ok
            if(!found)
                vFiltered.add(allObject);
        }

        return vFiltered.toArray(new ObjectHolder[0]);
    }

    /**
     * Returns the first entry whose isEqual2D accepts the coordinate, or null.
     * getCoordinateIntersections uses this to merge names found at the same vertex.
     */
    public static SearchCoordinateIntersection alreadyExist(ArrayList<SearchCoordinateIntersection> vCoordinateIntersections, Coordinate CTest)
    {
        for(int i=0;i<vCoordinateIntersections.size();i++)
        {
            SearchCoordinateIntersection SCI = vCoordinateIntersections.get(i);
            if(SCI.isEqual2D(CTest))
                return SCI;
        }

        return null;
    }

    /**
     * Coordinates come out in list order, one per intersection.
     */
    public static Coordinate[] getCoordinates(ArrayList<SearchCoordinateIntersection> vCoordinateIntersections)
    {
        ArrayList<Coordinate> vCoords = new ArrayList<Coordinate>();

        for(int i=0;i<vCoordinateIntersections.size();i++)
        {
            vCoords.add(vCoordinateIntersections.get(i).getCoordinate());
        }
        return vCoords.toArray(new Coordinate[0]);
    }

    /**
     * Takes the union of the bounds of every match's spatial object. An empty array returns a
     * freshly constructed SpatialBounds.
     */
    public static SpatialBounds getSpatialBounds(ObjectHolder[] mhMatches)
    {
        SpatialBounds B = new SpatialBounds();
        for(int i=0;i<mhMatches.length;i++)
        {
            ObjectHolder mh = mhMatches[i];
            SpatialInformationObject gi = mh.getObject();

            //Get the information object bounds
            SpatialObject so = gi.getSpatialObject();

            //Add the information object bounds
            B.add(so.getBounds());
        }
        
        return B;
    }

    /**
     * Starts from one coordinate, then widens the bounds through extendSpatialBounds so the zoom
     * shows surroundings around the located point.
     */
    public static SpatialBounds getSpatialBounds(Coordinate C)
    {
        SpatialBounds bounds = new SpatialBounds();
        bounds.addCoordinate(C);

        extendSpatialBounds(bounds);
        
        return bounds;
    }

    /**
     * Unlike the single-coordinate overload, these bounds are not extended.
     */
    public static SpatialBounds getSpatialBounds(Coordinate[] vCoords)
    {
        SpatialBounds bounds = new SpatialBounds();
        bounds.addCoordinates(vCoords);
        
        return bounds;
    }

    /**
     * Fraction handed to extendFraction by every bounds extension in this class.
     */
    private static final double factor = 0.25;
    /**
     * Changes the given bounds in place and returns nothing, so callers must extend before
     * zooming.
     */
    public static void extendSpatialBounds(SpatialBounds bounds)
    {

        Message.print("SearchUtils", "Extend fraction " + factor + " to spatial bounds.");
        bounds.extendFraction(factor,true);
    }

    /**
     * Always zooms to the extended union of the matches. With getPoint set and a single match, the
     * result is the centre of the extended bounds as a 3D point. With several matches, it gathers
     * the coordinates of the point matches only into one multi-coordinate point; line or other
     * matches add nothing. Returns null when getPoint is false.
     */
    public static CRSSpatialObject showLocation(UIFDesktop UIFD, String CRS, ObjectHolder[] mhMatches, boolean getPoint)
    {
        //Calculate the spatial bounds of selection
        SpatialBounds bound = getSpatialBounds(mhMatches);

        extendSpatialBounds(bound);

        ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS, bound));

        if(getPoint)
        {
            if(mhMatches.length==1)
            {
                // The centre is taken after extension, from the same bounds used for the zoom.
                SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, bound.getCenter3D());
                return new CRSSpatialObject(CRS, sp);
            }
            else
            {
                ArrayList<Coordinate> vCoords = new ArrayList<Coordinate>();
                for(int i=0;i<mhMatches.length;i++)
                {
                    ObjectHolder gio = mhMatches[i];
                    SpatialObject sO = gio.getObject().getSpatialObject();
                    // Only point objects contribute, so a set of line matches yields a point with
                    // no coordinates.
                    if(sO instanceof SpatialPoint)
                    {
                        SpatialPoint sP = (SpatialPoint)sO;
                        for(int j=0;j<sP.getCoordinateCount();j++)
                            vCoords.add(sP.getCoordinate(j));
                    }
                }

                SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, vCoords.toArray(new Coordinate[0]));
                return new CRSSpatialObject(CRS, sp);
            }
        }
        else
            return null;
    }

    /**
     * Appends the parts of every line match into one path, using the first line's coordinate
     * model. Non-line matches are skipped. Returns null when there is no line at all, which
     * callers check before building a SpatialLine.
     */
    private static SPath buildPath(ObjectHolder[] mhMatches)
    {
        SPath path = null;
        for(int i=0;i<mhMatches.length;i++)
        {
            ObjectHolder gio = mhMatches[i];
            SpatialObject sO = gio.getObject().getSpatialObject();
            if(sO instanceof  SpatialLine)
            {
                SpatialLine SL = (SpatialLine)sO;
                if(path==null)
                    path = new SPath(SL.getCoordinateModel());
                
                path.addParts(SL.getPath());
            }
        }

        return path;
    }

    //Interpolates the left or the right attributes of the "gi" object. A negative value is measured from the end of the line
    private static Coordinate locate(ObjectHolder gio, Double value)
    {
        // value is a fraction of the line's 2D length: non-negative values are measured from the
        // start, negative values from the end by their absolute value. Example: two segments of 30
        // and 70 with value 0.5 gives a wanted length of 50. That falls in the second segment at
        // ratio (50 - 30) / 70 ≈ 0.286. Returns null for non-line objects or when no segment takes
        // the length.
        SpatialObject sO = gio.getObject().getSpatialObject();
        if(sO instanceof SpatialLine)
        {
            //Get the necessary data
            double dx = value;
            double dy = dx;
            double dz = dx;
            // Double.compare treats -0.0 as less than 0.0. So the -0.0 that interpolate returns
            // when the number equals the "to" bound of a descending range walks from the end, at
            // distance 0, which is the line's end point.
            boolean negative = Double.compare(dx,0)<0;
            Message.print("SearchUtils", "Negative value : " + negative);

            //Get the spatial line
            SpatialLine sl = (SpatialLine)sO;

            //Get the spatial path
            SPath path = sl.getPath();

            //Get the length of the path (it is supposed that it is a path (no multi parts joining)
            double totalLength = 0;
            // The first pass sums the 2D segment lengths of every part. Parts without segments are
            // skipped, here and in both walks, so all passes see the same segments.
            for(int p=0;p<path.getPartCount();p++)
            {
                SPart part = path.getPart(p);
                LineSegment[] vSegments = LineSegmentIterator.getPartSegments(part);
                if(vSegments==null || vSegments.length==0)
                    continue;

                //Get the total length of the segment
                for(int i=0;i<vSegments.length;i++)
                {
                    LineSegment seg = vSegments[i];
                    totalLength += seg.getLength2D();
                }
            }
            Message.print("SearchUtils","Total length = " + totalLength);

            //Get the wanted positive ratio of length
            double wantedLength = totalLength * Math.abs(dx);
            Message.print("SearchUtils","Check length = " + wantedLength);

            //Start from beginning
            if(!negative)
            {
                // runningLength is the distance at the start of the current segment. The first
                // segment whose range [running, running + length] contains the wanted length is
                // used, so a length exactly on a joint picks the earlier segment at ratio 1. Value
                // 1.0 reaches the last segment exactly, because the sums are built by the same
                // additions in the same order as totalLength.
                double runningLength = 0;

                for(int p=0;p<path.getPartCount();p++)
                {
                    SPart part = path.getPart(p);
                    LineSegment[] vSegments = LineSegmentIterator.getPartSegments(part);
                    if(vSegments==null || vSegments.length==0)
                        continue;

                    for(int i=0;i<vSegments.length;i++)
                    {
                        LineSegment seg = vSegments[i];
                        double segmentLength = seg.getLength2D();

                        if(wantedLength>=runningLength && wantedLength<=runningLength + segmentLength)
                        {
                            //The wanted length is at the segment. Find the ratio and then the linear location from this ratio:
                            double ratio = ratio(wantedLength, runningLength, runningLength+segmentLength);

                            // The segment is taken in stored direction, so ratio 0 is point0 and
                            // ratio 1 is point1.
                            OLine2D line = OLine2D.fromCoordinates(seg.getPoint0(), seg.getPoint1());
                            Coordinate L = line.getPoint(ratio).getCoordinate();

                            //Return this location
                            return L;
                        }
                        // The segment's length is added only after it is rejected, keeping
                        // runningLength equal to the distance at the next segment's start.
                        runningLength += segmentLength;
                    }
                }
            }
            else //Start from the end
            {
                // Walks parts and segments in reverse and measures distance from the line's end.
                // The sums are added in reverse order here, so they can differ from totalLength by
                // rounding. The (p == 0 && i == 0) clause lets the very first segment take any
                // leftover length, and the ratio is capped at 1, so value -1.0 lands on the line's
                // start rather than giving null.
                double runningLength = 0;

                for(int p=path.getPartCount()-1;p>=0;p--)
                {
                    SPart part = path.getPart(p);
                    LineSegment[] vSegments = LineSegmentIterator.getPartSegments(part);
                    if(vSegments==null || vSegments.length==0)
                        continue;

                    for(int i=vSegments.length-1;i>=0;i--)
                    {
                        LineSegment seg = vSegments[i];
                        double segmentLength = seg.getLength2D();

                        if(wantedLength>=runningLength && (wantedLength<=runningLength + segmentLength || (p==0 && i==0)))
                        {
                            //The wanted length is at the segment. Find the ratio and then the linear location from this ratio:
                            double ratio = Math.min(1.0, ratio(wantedLength, runningLength, runningLength+segmentLength));

                            //The line has to be in inverse direction than saved in the database
                            OLine2D line = OLine2D.fromCoordinates(seg.getPoint1(), seg.getPoint0());

                            // The segment is reversed, so the ratio is the distance back from
                            // point1, consistent with measuring from the end.
                            Coordinate L = line.getPoint(ratio).getCoordinate();

                            //Return this location
                            return L;
                        }
                        // Adds the rejected segment's length so the next, earlier segment starts
                        // at the right distance from the end.
                        runningLength += segmentLength;
                    }
                }
            }
        }

        return null;
    }

    /**
     * _case 1 zooms to the matches and returns null. _case 2 zooms the same way and returns all
     * match lines merged into one line. _case 3 with no house number acts like _case 2. With a
     * number, it tries each match's right-side range first, then the left side. The first location
     * found is zoomed to and returned as a point. Other _case values do nothing and return null.
     */
    public static CRSSpatialObject showAddressRange(UIFDesktop UIFD, String CRS, ModelDefinition md, ObjectHolder[] mhMatches, int _case, SearchAttribute sA, String strHouseNumber)
    {
        //Check case 1 and 2 of the search (case 3 is about showing the address number of the street segment)
        //Get its spatial bounds
        //The spatial bounds corresponds to a spatial area in 2D
        if(_case==1)
        {
            SpatialBounds bound = getSpatialBounds(mhMatches);
            // Bounds are widened only for a single match; the union of several matches already
            // frames them.
            if(mhMatches.length==1)
            {
                extendSpatialBounds(bound);
            }

            ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS,bound));
        }
        else if(_case==2)
        {
            SpatialBounds bound = getSpatialBounds(mhMatches);
            if(mhMatches.length==1)
            {
                extendSpatialBounds(bound);
            }

            ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS, bound));

            SPath path = buildPath(mhMatches);
            if(path!=null)
            {
                SpatialLine newline = new SpatialLine(path);
                return new CRSSpatialObject(CRS, newline);
            }
        }
        else if(_case==3)
        {
            //Zoom is done on the address where an address number has been required
            if(strHouseNumber==null || strHouseNumber.trim().length()==0)
            {
                //We do not go particularly to the street where the house address has been required
                SpatialBounds bound = getSpatialBounds(mhMatches);
                if(mhMatches.length==1)
                {
                    extendSpatialBounds(bound);
                }

                ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS, bound));

                //Show the street segments
                SPath path = buildPath(mhMatches);
                if(path!=null)
                {
                    return new CRSSpatialObject(CRS, new SpatialLine(path));
                }
            }
            else
            {
                //We get a building number (We may get also something like 22A so we get the number only
                int iBuildingNumber = parseHouseNumber(strHouseNumber);
                Message.print("SearchUtils", "House number (int) = " + iBuildingNumber);
                // A negative value means the text does not start with a digit, for example "A22".
                // The method then returns without zooming.
                if(iBuildingNumber<0)
                    return null;

                //Search the polygon that contains the right side
                String[] vRight_attributes = sA.getAttributesR();
                // Index 0 of the attribute array is the "from" bound and index 1 the "to" bound.
                // -1 is the fallback value, which interpolate treats as a missing bound.
                for(int i=0;i<mhMatches.length;i++)
                {
                    ObjectHolder mh = mhMatches[i];
                    //Get the range for the building number
                    int iRight_From = Numbers.getInteger(sA.getAttribute(md,mh,vRight_attributes[0]), -1);
                    int iRight_To = Numbers.getInteger(sA.getAttribute(md,mh,vRight_attributes[1]), -1);

                    //Build the ratio of interpolation
                    Double dRight_Interpolation = interpolate(iBuildingNumber, iRight_From, iRight_To);

                    //Get the location from the interpolation
                    Message.print("SearchUtils", "R : F=" + iRight_From + " --> T=" + iRight_To + " ==> " + dRight_Interpolation);

                    // Null means the number cannot be placed on this match's right-side range, so
                    // the loop moves on to the next match.
                    if(dRight_Interpolation!=null)
                    {
                        Coordinate C = locate(mh, dRight_Interpolation);
                        // locate gives null for non-line objects, or when no segment took the
                        // wanted length; the search then continues.
                        if(C!=null)
                        {
                            //Get the information object bounds
                            SpatialBounds bound = getSpatialBounds(C);

                            //Show the bounds
                            ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS, bound));

                            // The point is built as 3D from the interpolated coordinate and
                            // matches the zoomed location.
                            SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, C);
                            return new CRSSpatialObject(CRS, sp);
                        }
                    }
                }

                //Search the polygon that contains the left side
                String[] vLeft_attributes = sA.getAttributesL();
                // Reached only when no match placed the number on its right side. The same steps
                // then run with the left-side range attributes.
                for(int i=0;i<mhMatches.length;i++)
                {
                    ObjectHolder mh = mhMatches[i];

                    //Get the range for the building number
                    int iLeft_From = Numbers.getInteger(sA.getAttribute(md,mh,vLeft_attributes[0]), -1);
                    int iLeft_To = Numbers.getInteger(sA.getAttribute(md,mh,vLeft_attributes[1]), -1);

                    //Build the ratio of interpolation
                    Double dLeft_Interpolation = interpolate(iBuildingNumber, iLeft_From, iLeft_To);

                    //Get the location from the interpolation
                    Message.print("SearchUtils", "L : F=" + iLeft_From + " --> T=" + iLeft_To + " ==> " + dLeft_Interpolation);

                    if(dLeft_Interpolation!=null)
                    {
                        Coordinate C = locate(mh, dLeft_Interpolation);
                        if(C!=null)
                        {
                            //Get the information object bounds
                            SpatialBounds bound = getSpatialBounds(C);

                            //Show the bounds
                            ZoomBoundsAction.zoomToBounds(UIFD,new CRSSpatialBounds(CRS, bound));

                            SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, C);
                            return new CRSSpatialObject(CRS, sp);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Java's % keeps the sign, so a negative odd value gives -1 and correctly returns false.
     */
    private static boolean isEven(int val)
    {
        if(val%2==0)
            return true;
        else
            return false;
    }

    /**
     * Fraction of the way from min to max; equal min and max divide by zero.
     */
    private static double ratio(double val, double min, double max)
    {
        return (val-min)/(max-min);
    }
    /**
     * Both operands are cast before dividing, so (3 - 1) / (5 - 1) gives 0.5 instead of the
     * integer 0.
     */
    private static double intRatio(int val, int min, int max)
    {
        return (double)(val-min)/(double)(max-min);
    }

    /**
     * Returns a fraction for locate: values in [0, 1] for ascending ranges, measured from the line
     * start. Descending ranges give negative values, measured from the end, with -0.0 marking the
     * end itself. Null means the number cannot be placed. Example: from 10, to 2, number 4 gives
     * intRatio(4, 2, 10) = 0.25, returned as -0.25, a quarter of the length back from the end
     * where number 2 sits.
     */
    private static Double interpolate(int iBuildingNumber, int from, int to)
    {
        //Example : iBuildingNumber =  3
        //Cases :
        //1. from = -1 and to = -1 (n.a.)
        //2. from = -1 and to = 3 (ratio = 1)
        //3. from = 3 and to = -1 (ratio = 0)
        //4. from = 3 and to = 3 (we cannot interpolate... then we give the line the same value as ratio = 0.5)
        //5. from = 1 and to = 5 (we interpolate)
        //6. from = 5 and to = 1 (we interpolate but the line has to be in inverse order)
        //7. ...
        if(from<0 && to<0)
            return null; //no interpolation can be done
        if(from<0 && to==iBuildingNumber)
            return 1.0;  //no match on left and one match on right gives a ratio of 1 (end location)
        if(from==iBuildingNumber && to<0)
            return 0.0;  //a match on left and no match on right gives a ratio of 0 (begin location)

        if(from==to && from==iBuildingNumber)
            return 0.5;  //both left and right has number, we consider zero length line, return the middle of the line
        if(from==to)
            return null; //left and right has same value (cannot be interpolated)

        // In an ascending range, "from" lies at the line start, so exact hits on a bound map to 0
        // or 1 before any interpolation.
        if(from<to)
        {
            if(from==iBuildingNumber)
                return 0.0;

            if(to==iBuildingNumber)
                return 1.0;

            if(from<iBuildingNumber && to>iBuildingNumber)
            {
                boolean fromEvenOddCheck = isEven(iBuildingNumber);
                double negativeCheck = intRatio(iBuildingNumber, from, to);
                
                // The three accepted branches all return the same ratio. So null results only when
                // the number's parity differs from both bounds. Example: from 2, to 10 rejects 5
                // but maps 6 to (6 - 2) / 8 = 0.5.
                if(fromEvenOddCheck==isEven(from) && fromEvenOddCheck==isEven(to))
                    return negativeCheck;
                else if(fromEvenOddCheck==isEven(from) && fromEvenOddCheck!=isEven(to))
                    return negativeCheck;
                else if(fromEvenOddCheck!=isEven(from) && fromEvenOddCheck==isEven(to))
                    return negativeCheck;
                else
                    return null;
            }
            else
                return null;
        }
        else if(from>to)
        {
            // In a descending range the start holds the larger number. So from == number gives
            // -1.0, the full length measured from the end, which locate resolves to the line
            // start.
            if(from==iBuildingNumber)
                return -1.0;

            // The negative zero is kept on purpose; locate's Double.compare reads it as "from the
            // end" at distance 0.
            if(to==iBuildingNumber)
                return -0.0;

            if(to<iBuildingNumber && from>iBuildingNumber)
            {
                boolean fromEvenOddCheck = isEven(iBuildingNumber);
                double negativeCheck = intRatio(iBuildingNumber, to, from);
                
                // Same parity rule as the ascending branch, but the ratio is negated so locate
                // measures it from the line's end.
                if(fromEvenOddCheck==isEven(from) && fromEvenOddCheck==isEven(to))
                    return -negativeCheck;
                else if(fromEvenOddCheck==isEven(from) && fromEvenOddCheck!=isEven(to))
                    return -negativeCheck;
                else if(fromEvenOddCheck!=isEven(from) && fromEvenOddCheck==isEven(to))
                    return -negativeCheck;
                else
                    return null;
            }
            else
                return null;
        }
        else
            return null;
    }

    //Search for the first integer number
    private static int parseHouseNumber(String strHouseNumber)
    {
        // Reads leading digits only and stops at the first non-digit, so "22A" gives 22 and "A22"
        // or " 22" give -1, since the text is not trimmed. Character.getNumericValue also maps
        // digits from other scripts to 0–9. A digit run too large for an int makes
        // Integer.parseInt throw NumberFormatException.
        String strNumber = "";
        for(int j=0;j<strHouseNumber.length();j++)
        {
            char c = strHouseNumber.charAt(j);
            if(Character.isDigit(c))
                strNumber += Character.getNumericValue(c);
            else
                break;
        }

        if(strNumber.length()==0)
            return -1;
        else
            return Integer.parseInt(strNumber);
    }

    /**
     * Zooms to the bounds exactly as given, with no extension, tagged with the CRS.
     */
    public static void zoomToBounds(UIFDesktop UIFD, String CRS, SpatialBounds finalBound)
    {
        ZoomBoundsAction.zoomToBounds(UIFD, new CRSSpatialBounds(CRS,finalBound));
    }

    /**
     * For each line in mhExcept, its start A0 and end A1 are compared with the start and end of
     * every target line. Only a 2D distance of exactly 0 counts, with no tolerance. Each
     * coincident target end vertex becomes one intersection, merged through alreadyExist, and the
     * target's attribute name is added to it. Non-line objects on either side are ignored, and the
     * list keeps discovery order.
     */
    public static ArrayList<SearchCoordinateIntersection> getCoordinateIntersections(ObjectHolder[] mhTarget, ObjectHolder[] mhExcept, ModelDefinition md, SearchAttribute sA)
    {
        //1. Get the coordinate list of each Object from mhExcept (one possible)
        ArrayList<SearchCoordinateIntersection> vCoordinateIntersections = new ArrayList<SearchCoordinateIntersection>();
        for(int i=0;i<mhExcept.length;i++)
        {
            ObjectHolder mh = mhExcept[i];
            SpatialObject sO = mh.getObject().getSpatialObject();

            //The perpendicular frame/streets are line entities
            if(sO instanceof SpatialLine)
            {
                SpatialLine sL = (SpatialLine)sO;

                //Get the spatial path
                //The path are basically simple lines
                SPath path = sL.getPath();
                // Only the path's overall start and end vertices are compared, so interior
                // vertices never form intersections.
                Coordinate A0 = path.getFirstPart().getStartCoordinate();
                Coordinate A1 = path.getLastPart().getEndCoordinate();

                //2. Check the distance with any object of mhTarget
                for(int j=0;j<mhTarget.length;j++)
                {
                    ObjectHolder mh2 = mhTarget[j];
                    SpatialObject sO2 = mh2.getObject().getSpatialObject();

                    //The frame/street to find are line entities
                    if(sO2 instanceof SpatialLine)
                    {
                        SpatialLine sL2 = (SpatialLine)sO2;

                        //The path are basically simple lines
                        SPath path2 = sL2.getPath();
                        Coordinate B0 = path2.getFirstPart().getStartCoordinate();
                        Coordinate B1 = path2.getLastPart().getEndCoordinate();

                        //We search for some exact match between street end vertices
                        double d = CoordinateUtils.distance2D(A0, B0);
                        // Each of the four endpoint pairings is tested independently. So a closed
                        // line whose two ends meet one target vertex adds that target's name twice
                        // to the same intersection.
                        if(d==0)
                        {
                            SearchCoordinateIntersection SCI = alreadyExist(vCoordinateIntersections, B0);
                            if(SCI==null)
                            {
                                SCI = new SearchCoordinateIntersection(B0);
                                vCoordinateIntersections.add(SCI);
                            }
                            // The name comes from the target object mh2, not the excepted line, so
                            // an intersection collects the names of the target streets meeting
                            // there.
                            SCI.addName(sA.getAttribute(md, mh2));
                        }
                        d = CoordinateUtils.distance2D(A0, B1);
                        if(d==0)
                        {
                            SearchCoordinateIntersection SCI = alreadyExist(vCoordinateIntersections, B1);
                            if(SCI==null)
                            {
                                SCI = new SearchCoordinateIntersection(B1);
                                vCoordinateIntersections.add(SCI);
                            }
                            SCI.addName(sA.getAttribute(md, mh2));
                        }
                        d = CoordinateUtils.distance2D(A1, B0);
                        if(d==0)
                        {
                            SearchCoordinateIntersection SCI = alreadyExist(vCoordinateIntersections, B0);
                            if(SCI==null)
                            {
                                SCI = new SearchCoordinateIntersection(B0);
                                vCoordinateIntersections.add(SCI);
                            }
                            SCI.addName(sA.getAttribute(md, mh2));
                        }
                        d = CoordinateUtils.distance2D(A1, B1);
                        if(d==0)
                        {
                            SearchCoordinateIntersection SCI = alreadyExist(vCoordinateIntersections, B1);
                            if(SCI==null)
                            {
                                SCI = new SearchCoordinateIntersection(B1);
                                vCoordinateIntersections.add(SCI);
                            }
                            SCI.addName(sA.getAttribute(md, mh2));
                        }
                    }
                }
            }
        }

        // The list is empty when no endpoints coincide.
        return vCoordinateIntersections;
    }
}
