package dalratra.mapping3d.sdk.viewer;

/**
 * An RGBA colour with components from 0 to 255; alpha 255 is opaque.
 */
public class Color {

    /** The red component. */
    public int red;

    /** The green component. */
    public int green;

    /** The blue component. */
    public int blue;

    /** The alpha component; 255 is opaque, 0 fully transparent. */
    public int alpha;

    /**
     * Creates a colour.
     */
    public Color(int red, int green, int blue, int alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     * Creates an opaque colour.
     */
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue, 255);
    }

    /**
     * Creates a colour with transparency.
     */
    public static Color fromRGBA(int red, int green, int blue, int alpha) {
        return new Color(red, green, blue, alpha);
    }

    @Override
    public String toString() {
        return "Color[" + red + "," + green + "," + blue + "," + alpha + "]";
    }
}
