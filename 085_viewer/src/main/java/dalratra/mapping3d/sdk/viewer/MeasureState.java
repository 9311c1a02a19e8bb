package dalratra.mapping3d.sdk.viewer;

/**
 * The state of the viewer's measure tool: the geometry measured so far, its measured properties
 * and the map objects drawn for it.
 */
public class MeasureState {

    /** Whether the measurement is finished. */
    public boolean isComplete;

    /** The measured point, for point measurements. */
    public Coordinate spatialPoint;

    /** The measured line, for line measurements. */
    public CoordinatePath spatialLine;

    /** The measured area, for area measurements. */
    public CoordinatePath spatialArea;

    /** The measure mode. */
    public String mode;

    /** The measured quantities. */
    public AList<MeasureProperty> properties;

    /** The map objects drawn for the measurement. */
    public AList<MapObject> mapObjects;

    /**
     * Creates an empty, unfinished measure state.
     */
    public MeasureState() {
    }
}
