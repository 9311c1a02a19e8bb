/*
 * Gives this module access to its classpath resources, including images stored under a fixed
 * module folder.
 */
package nordezo;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

public final class ModuleResources extends ResourceLoader {

    public ModuleResources() {
        super("ext_ind_template2d");
    }

   /**
    * This method give access to the modules resources.
    */
   public final InputStream getResourceAsStream(String url) {
      return getClass().getResourceAsStream(url);
   }

   public final InputStream getImageResource(String ressourceName) {
      // The leading slash makes getResourceAsStream resolve from the classpath root rather than
      // this class's package.
      return getResourceAsStream("/resources_ext_ind_template2d/image/"+ressourceName);
   }
}
