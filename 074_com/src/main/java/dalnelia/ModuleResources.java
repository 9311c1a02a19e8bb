package dalnelia;

import com.torvibex.tool.resource.ResourceLoader;

import java.io.InputStream;

/**
 * Resource loader of the ext_gen_bi_report module.
 */
public final class ModuleResources extends ResourceLoader{
	
	public ModuleResources(){
		super("ext_gen_bi_report");
	}
	
	/**
	 * Return an input stream on the resource 'name'.
	 * @param name Name of the resource
	 * @return An input stream or null if the file is not found.
	 */
	public InputStream getResourceAsStream(String name){
		// A name without a leading slash resolves relative to this class's package; a leading
		// slash resolves from the classpath root.
		return getClass().getResourceAsStream( name);
	}
	
	/**
	 * Return an input stream on an image.
	 * @param name File name of the image
	 * @return An input stream or null if the file is not found.
	 */
	public InputStream getImageResource(String name){
		// Images are looked up under a fixed folder at the classpath root.
		return getResourceAsStream("/resources_ext_gen_bi_report/image/" + name);
	}		
}
