package dalratra.mapping3d.sdk.viewer;

/**
 * One measured quantity of the measure tool, such as a length or an area.
 */
public class MeasureProperty {

    /** The property name. */
    public String name;

    /** The readable label. */
    public String label;

    /** The value as text. */
    public String value;

    /** The unit of the value. */
    public String unit;

    /**
     * Creates a measure property.
     */
    public MeasureProperty(String name, String label, String value, String unit) {
        this.name = name;
        this.label = label;
        this.value = value;
        this.unit = unit;
    }

    @Override
    public String toString() {
        return label + ": " + value + (unit != null ? " " + unit : "");
    }
}
