/*
 * Service provider that brings the Image-V features online once both the mobile mapping service
 * and the HTTP service are present. load creates the access logger, registers as a container
 * listener, binds the two services and calls updateOnlineState; later load and unload events
 * repeat the check. When both bound services are still in the container and the provider is
 * loaded, the logger is attached as a panorama listener and the GeosecureTools operation is added
 * to the HTTP protocol handler; otherwise both are removed. operationRegistered keeps these adds
 * and removes paired.
 */
package com.torvibex.app.ext.imagev;

import com.torvibex.app.ext.panorama.publics.IPanoramaServer;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.network.interfaces.http.server.HTTPOperation;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.util.Arrays;
import java.util.List;

public class ImageVServer implements I_ServiceListener, I_ServiceProvider {

	private AgivMMAccessLogger accessLogger;
	private IPanoramaServer panoramaServer;
	private HTTPService httpService;
	private I_ServiceContainer container;
	private ServiceDeclaration declaration;
	
	/**
	 * True while the logger listener and the HTTP operation are registered; repeated events with
	 * no change return early instead of adding or removing twice.
	 */
	private boolean operationRegistered;
	
	private boolean loaded = false;

	@Override
	public void load(I_ServiceContainer serviceContainer,ServiceDeclaration declaration) throws Exception {
		// Set before updateOnlineState so the registration branch can run during this load.
		this.loaded = true;
		this.container = serviceContainer;
		this.declaration = declaration;
		this.container.addListener(this);
		
		this.accessLogger = new AgivMMAccessLogger();
		
		this.bindServices();
		this.updateOnlineState();
		
	}

	@Override
	public void unload() throws Exception {
		// Cleared first so updateOnlineState takes the removal branch while the container and
		// bound services are still set.
		this.loaded = false;
		this.updateOnlineState();
		
		this.container.removeListener(this);
		this.container = null;
		this.declaration = null;
		
		// The logger is detached from the panorama server above before its thread is told to stop.
		this.accessLogger.stop();
		this.accessLogger = null;
		
		this.httpService = null;
		this.panoramaServer = null;
	}

	@Override
	public Object process(Object data) throws Exception {
		return null;
	}

	@Override
	public void loadedService(I_ServiceContainer serviceContainer,I_ServiceProvider serviceProvider) throws Exception {
		// Rebinding on each load event picks up a new instance when a required service is
		// reloaded.
		this.bindServices();
		this.updateOnlineState();
	}

	@Override
	public void unloadedService(I_ServiceContainer serviceContainer,I_ServiceProvider serviceProvider) throws Exception {
		// No rebind here; areServicesAvailable notices when a bound instance is gone from the
		// container list.
		this.updateOnlineState();
	}
	
	private void bindServices() {
		// Each lookup runs twice when the service exists; a missing service leaves the previous
		// value in place.
		if (this.findService("MobileMappingService") != null) {
			this.panoramaServer = (IPanoramaServer)this.findService("MobileMappingService");
		}
		if (this.findService("HTTPService") != null) {
			this.httpService = (HTTPService)this.findService("HTTPService");
		}
	}
	
	
	private boolean areServicesAvailable() {
		List<I_ServiceProvider> list = Arrays.asList(this.container.list());
		
		// contains compares with equals, so a bound instance that the container no longer lists
		// makes the services unavailable.
		if (!list.contains(this.httpService)) {
			return false;
		}
		if (!list.contains(this.panoramaServer)) {
			return false;
		}
		// All required services are present.
		return true;
	}
	

	/**
	 * Created once and reused so removeOperation gets the same instance that addOperation
	 * received.
	 */
	private HTTPOperation geosecureOperation;
	
	/**
	 * Updates the online state of the services.
	 * 
	 * @throws Exception
	 */
	private void updateOnlineState() throws Exception {
		
		if (this.geosecureOperation == null) {
			this.geosecureOperation = new GeosecureToolsOperation(this.container);
		}
		
		// Until both services have been bound once, neither branch runs and no online or offline
		// message is printed.
		if (this.httpService != null && this.panoramaServer != null) {
			
			// If all the required components are available, we add the operation to the httpService.
			if (this.areServicesAvailable() && this.loaded) {
				
				// Protect against repeated events.
				if (this.operationRegistered) return;
				this.operationRegistered = true;
				
				// Connects the ImageV access logger to the panorama server if available.
				this.panoramaServer.addPanoramaServiceListener(this.accessLogger);

				// Add the operation.
				this.httpService.getProtocolHandler().addOperation(this.geosecureOperation);
				
				Message.print("ImageVServer", "Image-V services are online.");
			}
			else {
				
				// Protect against repeated events.
				if (!this.operationRegistered) return;
				this.operationRegistered = false;
				
				
				// Remove the operation from the httpService.
				this.httpService.getProtocolHandler().removeOperation(this.geosecureOperation);
				
				// Disconnect the ImageV access logger from the panorama server.
				this.panoramaServer.removePanoramaServiceListener(this.accessLogger);
				
				Message.print("ImageVServer", "Image-V services are offline.");
			}
		}
	}
	
	private <T extends I_ServiceProvider> T findService(String refOrNam)  {
		// For "HTTPService" the configuration child "HTTPServiceName" is read, falling back to
		// "HTTPService" itself.
		String propertyName = refOrNam + "Name";
		String serviceName = this.declaration.getConfiguration().getChildValue(propertyName, refOrNam);
		try {
			T service = (T)this.container.find(serviceName);
			if (service == null) {
				Message.printError("ImageVServer","Unable to find service '" + serviceName + "'");
			}
			// Returns null both when the container has no such service and when the lookup throws;
			// each case is logged.
			return service;
		}
		catch(Exception ex) {
			Message.printError("ImageVServer",ex,"Error while finding the '" + serviceName + "' service.");
		}
		return null;
	}

}
