package mirinex;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource loader of this module.
 * 
 */
public final class ModuleResources extends ResourceLoader {

  /**
   * Constructor.
   */
  public ModuleResources() {
    super( "ext_gen_workingarea" );
  }

  /**
   * Gets a resource as a stream.
   * @param name : relative name of the resource.
   * @return the resource as a stream or null if the resource does not exist.
   */
  public final InputStream getResourceAsStream( String name ) {
    // Class.getResourceAsStream resolves names relative to this class's package unless they start
    // with a slash.
    return getClass().getResourceAsStream( name );
  }

  /**
   * Provides an InputStream on an image.
   * @param name : the image name.
   * @return The stream or null if it does not exist.
   */
  public final InputStream getImageResource( String name ) {
    // The leading slash makes the path absolute, so images are always read from
    // resources_ext_gen_workingarea/image.
    return getResourceAsStream( "/resources_ext_gen_workingarea/image/" + name );
  }
}
