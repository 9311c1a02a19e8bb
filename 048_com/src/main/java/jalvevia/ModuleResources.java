package jalvevia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Utility class to load the resources of the plugin
 */
public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_ind_gps_photography");
    }

    /**
     * Return the InputStream associated with the given query, resolved
     * through Class#getResourceAsStream(String) of this class.
     * 
     * @param query to search
     * @return the resource associated with the query
     */
    public final InputStream getResourceAsStream(String query) {
        return getClass().getResourceAsStream(query);
    }

    public final InputStream getImageResource(String imgName) {
	// The leading slash resolves from the classpath root instead of this class's package; a
	// missing image returns null rather than throwing.
	return getResourceAsStream("/resources_ext_ind_gps_photography/image/"+imgName);
    }

}
