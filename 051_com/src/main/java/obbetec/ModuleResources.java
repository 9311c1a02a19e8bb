/*
 * Reads files bundled with this module through its own class, so relative paths resolve under the
 * obbetec package.
 */
package obbetec;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader{
    public ModuleResources(){
        super("ext_ind_detection_semi_automated");
    }

    @Override
    public InputStream getResourceAsStream(String resourceFilePath) {
        return  this.getClass().getResourceAsStream( resourceFilePath );
    }

    public InputStream getImageResource(String resourceFilePath){
        // For example, "icon.png" becomes
        // "/resources_ext_ind_detection_semi_automated/image/icon.png".
        return getResourceAsStream("/resources_ext_ind_detection_semi_automated/image/" + resourceFilePath);
    }
}
