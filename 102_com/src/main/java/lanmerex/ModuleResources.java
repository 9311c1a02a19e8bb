package lanmerex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Convenience methods for loading resources for the photo tool.
 */
public final class ModuleResources extends ResourceLoader {

    /**
     * Constructor
     */
    public ModuleResources() {
        super("tool_photo");
    }

    // ************************************************************************************************************
    // ** Resources
    // ************************************************************************************************************

    /**
     * Retrieves a reference to an input stream for reading the specified resource
     *
     * @param name resource name
     * @return the input stream, or null if the resource is not found
     */
    public final InputStream getResourceAsStream(String name) {
        // A name without a leading '/' resolves relative to this class's package,
        // lanmerex. A leading '/' resolves from the classpath root.
        return this.getClass().getResourceAsStream(name);
    }

    /**
     * Retrieves a reference to an input stream for
     * reading the specified resource from the 'image' directory
     *
     * @param name resource name
     * @return the input stream, or null if the resource is not found
     */
    public final InputStream getImageResource(String name) {
        // The name is appended unchanged, so "x.png" becomes "/resources_tool_photo/image/x.png".
        // The result is null when no such resource exists.
        return getResourceAsStream("/resources_tool_photo/image/" + name);
    }
}
