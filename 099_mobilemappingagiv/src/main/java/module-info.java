/**
 * Declares the module's dependencies, exports the extension package and melrilin_agiv, and
 * registers melrilin_agiv.ModuleResources as its ResourceLoader service provider.
 */
module ext.ind.mobile.mapping.agiv {
    requires java.desktop;
    requires ext.ind.publisher;
    requires ext.ind.mapping;
    requires ext.ind.mobile.mapping;
    requires core.tool;   
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;    
    requires core.appframework;
    exports melrilin_agiv;
    exports com.torvibex.app.ext.mobile_mapping_agiv;
    provides com.torvibex.tool.resource.ResourceLoader with melrilin_agiv.ModuleResources;
}
