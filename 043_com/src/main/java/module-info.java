/**
 * Declares the clustering extension module, its required modules, its exported packages and the
 * resource loader service it provides.
 */
module ext.gen.clustering {

    requires java.desktop;
    requires core.tool;
    requires core.orbit;
    requires core.uif;
    requires core.appframework;

    exports cytelix;


    exports com.torvibex.app.ext.clustering;
    exports com.torvibex.app.ext.clustering.wizard;

    // Registers this class so the service loader can find it as a resource loader implementation.
    provides com.torvibex.tool.resource.ResourceLoader
            with cytelix.ModuleResources;

}
