package dalratra.mapping3d.sdk.viewer;

/**
 * An object shown on the viewer's map or overlay: a point, line or area with its styling, label,
 * symbol and free properties. Unset fields are null or 0.
 */
public class MapObject {

    /** Object type of photo footprints and trajectories. */
    public static final String TYPE_FOOTPRINT = "footprint";

    /** Object type of global markers (focus and hover positions). */
    public static final String TYPE_GLOBAL = "global";

    /** The geometry of a point object. */
    public Coordinate spatialPoint;

    /** The geometry of a line object. */
    public CoordinatePath spatialLine;

    /** The geometry of an area object. */
    public CoordinatePath spatialArea;

    /** The id of the resource the object belongs to. */
    public String resourceId;

    /** The object type, such as "fov" or "footprint". */
    public String objectType;

    /** The object id, unique within its resource. */
    public String objectId;

    /** The label text. */
    public String label;

    /** Where the label is drawn. */
    public Coordinate labelPosition;

    /** The label font size; 0 for the default. */
    public double labelFontSize;

    /** The label font name; null for the default. */
    public String labelFontName;

    /** The label colour. */
    public Color labelColor;

    /** The line (stroke) colour. */
    public Color color;

    /** The fill colour of areas and symbols. */
    public Color fillColor;

    /** The line width; 0 draws no line. */
    public double lineWidth;

    /** The name of a built-in symbol drawn at the point. */
    public String symbolName;

    /** A symbol drawn as a path around the point, in pixels. */
    public CoordinatePath symbolPath;

    /** The address of an image drawn as the symbol. */
    public String symbolUrl;

    /** The symbol size in pixels. */
    public double symbolSize;

    /** Free text properties of the object. */
    public AMap<String> properties;

    /**
     * Creates an empty map object.
     */
    public MapObject() {
    }

    /**
     * Creates a copy that can be changed without changing this object: the geometry, colours and
     * properties are copied too.
     */
    public MapObject copy() {
        MapObject copy = new MapObject();
        copy.spatialPoint = copyCoordinate(spatialPoint);
        copy.spatialLine = copyPath(spatialLine);
        copy.spatialArea = copyPath(spatialArea);
        copy.resourceId = resourceId;
        copy.objectType = objectType;
        copy.objectId = objectId;
        copy.label = label;
        copy.labelPosition = copyCoordinate(labelPosition);
        copy.labelFontSize = labelFontSize;
        copy.labelFontName = labelFontName;
        copy.labelColor = copyColor(labelColor);
        copy.color = copyColor(color);
        copy.fillColor = copyColor(fillColor);
        copy.lineWidth = lineWidth;
        copy.symbolName = symbolName;
        copy.symbolPath = copyPath(symbolPath);
        copy.symbolUrl = symbolUrl;
        copy.symbolSize = symbolSize;
        /* Step: properties keep their type code and key order. */
        if (properties != null) {
            copy.properties = new AMap<String>(properties.getGenericType());
            AList<String> keys = properties.listKeys();
            for (int i = 0; i < keys.size(); i++)
                copy.properties.set(keys.get(i), properties.get(keys.get(i)));
        }
        return copy;
    }

    private static Coordinate copyCoordinate(Coordinate c) {
        return (c == null) ? null : new Coordinate(c.crs, c.x, c.y, c.z, c.is3D);
    }

    private static Color copyColor(Color c) {
        return (c == null) ? null : new Color(c.red, c.green, c.blue, c.alpha);
    }

    private static CoordinatePath copyPath(CoordinatePath path) {
        if (path == null)
            return null;
        CoordinatePath copy = new CoordinatePath();
        copy.crs = path.crs;
        for (int i = 0; i < path.parts.size(); i++) {
            CoordinatePart part = path.parts.get(i);
            if (part == null) {
                copy.parts.add(null);
                continue;
            }
            CoordinatePart partCopy = new CoordinatePart();
            partCopy.crs = part.crs;
            for (int j = 0; j < part.points.size(); j++)
                partCopy.points.add(copyCoordinate(part.points.get(j)));
            copy.parts.add(partCopy);
        }
        return copy;
    }

    @Override
    public String toString() {
        return "MapObject[" + resourceId + "/" + objectType + "/" + objectId + "]";
    }
}
