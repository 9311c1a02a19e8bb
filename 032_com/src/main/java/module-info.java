/**
 * Declares the publisher module: the platform, mail and core modules it reads, the packages it
 * exports, and the ResourceLoader service it offers.
 */
module ext.ind.publisher {

	requires java.desktop; 
	requires java.sql;
	requires jakarta.activation;
    requires jakarta.mail;
    
    
    requires core.tool;
    requires core.toolx;
    requires core.license;
    requires core.orbit;
    requires core.uif;
    requires core.appservices;
    requires core.mapping3d;
	requires driver.wms;
	requires eos.client;
	requires eos.server;


    exports velrevel;
    
    exports com.torvibex.app.ext.publisher;
    exports com.torvibex.app.ext.publisher.config;
    exports com.torvibex.app.ext.publisher.declaration;
    exports com.torvibex.app.ext.publisher.log; 
    exports com.torvibex.app.ext.publisher.mapping; 
    exports com.torvibex.app.ext.publisher.model; 
    exports com.torvibex.app.ext.publisher.publics; 
    exports com.torvibex.app.ext.publisher.request; 
    exports com.torvibex.app.ext.publisher.service; 
    exports com.torvibex.app.ext.publisher.util; 
    


    // Registers velrevel.ModuleResources so that java.util.ServiceLoader lookups of ResourceLoader
    // find it; its package is also exported above.
    provides com.torvibex.tool.resource.ResourceLoader
		 with 
		 velrevel.ModuleResources;
}
