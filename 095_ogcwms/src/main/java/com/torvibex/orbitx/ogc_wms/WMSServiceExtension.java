/*
 * Adds four WMS operations (capabilities, feature info, map, legend) to an HTTP service's protocol
 * handler while an HTTP service, a data repository and a valid license are all available, and
 * removes them when any of these goes away. load must run first: it requests the license,
 * registers this object as a container listener, reads configuration.xml from the service data
 * path and calls updateService. Later, the service listener callbacks and the license callback
 * call updateService again, and the operationsAdded flag stops it from adding or removing twice.
 * The repository and the operations share one ServiceConfiguration, which process can read or
 * replace while running.
 */
package com.torvibex.orbitx.ogc_wms;

import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.ogc_wms.config.ServiceConfiguration;
import com.torvibex.orbitx.ogc_wms.request.GetConfigurationReply;
import com.torvibex.orbitx.ogc_wms.request.GetConfigurationRequest;
import com.torvibex.orbitx.ogc_wms.request.SetConfigurationReply;
import com.torvibex.orbitx.ogc_wms.request.SetConfigurationRequest;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetCapabilities2;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetFeatureInfo2;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetLegend2;
import com.torvibex.orbitx.ogc_wms.v1_1_0.GetMap2;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.repository.EOSRepository;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import org.w3c.dom.Document;

/*
 * Extension to the WMS service that adds the supported operations.
 *
 */
public final class WMSServiceExtension implements I_ServiceListener, I_ServiceProvider, LicenseRequest.Listener {
    /**
     * Application name handed to the EOSRepository when the "eos" repository type is used.
     */
    public static final String APPLICATION_NAME = "WMSService";

    // Fields
    //=======
    private                 I_ServiceContainer    container;
    private                 ServiceDeclaration    declaration;
    private                 ServiceDataPath       dataPath;
    /**
     * True between a successful add of all four operations and the next removal; updateService
     * uses it so repeated calls do nothing.
     */
    private                 boolean               operationsAdded;

    /**
     * Set by updateService to either an EOSRepository or a reflectively created publisher
     * repository, and read by applyConfiguration to pass on the fixed credentials.
     */
    private                 DataRepository        repository;
    /**
     * The four operation objects stay null until updateService creates them and are set back to
     * null on removal, which is why applyConfiguration checks each one for null.
     */
    private                 GetCapabilities2      capabilities;
    private                 GetFeatureInfo2       featureInfo;
    private                 GetLegend2            legend;
    private                 GetMap2               map;

    /**
     * Null if the license request threw or after unload; either way updateService treats the
     * license as not valid.
     */
    private                 LicenseRequest        license;
    /**
     * Current configuration, either defaults or read from configuration.xml; replaced in place by
     * saveAndApplyConfiguration.
     */
    private                 ServiceConfiguration  configuration;

    // Initialization
    //===============

    /*
     * Load the service.
     */
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        this.container = container;
        this.declaration = declaration;
        this.dataPath = new ServiceDataPath(declaration);

        // A failed license request is only logged, so the service keeps loading but updateService
        // will not add the operations.
        try {
            this.license = new LicenseRequest("255", "ext_wms_publishing", this);
        } catch(Exception e) {
            Message.printError("WMSServiceExtension", e, "Error while getting the ext_wms_publishing license");
        }

        this.container.addListener(this);
        // The configuration has to exist before updateService, because the repository setup reads
        // the fixed credentials from it.
        loadAndApplyConfiguration();

        updateService();
    }

    /*
     * Load and apply the configuration
     */
    public final void loadAndApplyConfiguration() throws Exception {
        // The configuration file sits directly in the service data directory, e.g. a data path of
        // /data/wms gives /data/wms/configuration.xml.
        String path = this.dataPath.getPath().getPath();
        path = path + "/configuration.xml";
        // Without a file the constructor defaults are used and nothing is written back until a
        // configuration is saved.
        if(!FileSystem.fileExists(path)) {
            this.configuration = new ServiceConfiguration();
        } else {
            Document document = XMLDocuments.readDocument(path);
            DataKey properties = DataKeyStoreXML.asDataKey(document);
            // The XML is first turned into a DataKey tree and then into a ServiceConfiguration,
            // looked up by its canonical class name.
            this.configuration = (ServiceConfiguration)DataKeyReader.create(properties, ServiceConfiguration.class.getCanonicalName());
        }

        applyConfiguration();
    }

    /*
     * Save and apply the configuration
     */
    public final void saveAndApplyConfiguration(ServiceConfiguration configuration) throws Exception {
        String path = this.dataPath.getPath().getPath();
        path = path + "/configuration.xml";
        DataKey properties = DataKeyWriter.getProperties(configuration);
        Document document = DataKeyStoreXML.asDocument(properties);
        XMLDocuments.writeDocument(document, path, true);
        // The file is written before the in-memory configuration is swapped, so if writing throws,
        // the previous configuration stays in effect.
        this.configuration = configuration;

        applyConfiguration();
    }

    
    /*
     * Apply the configuration
     */
    public final void applyConfiguration() {
        // Transfer the fixed username and password to the EOSRepository.
        if(this.repository instanceof EOSRepository) {
            // Only an EOSRepository takes fixed credentials; a publisher repository gets nothing
            // from this step.
            EOSRepository eosRepository = (EOSRepository)this.repository;
            eosRepository.setFixedCredentials(this.configuration.fixedUsername, this.configuration.fixedPassword);
        }

        // The capabilities operation gets the whole configuration, while the other three only get
        // the URL prefix.
        if(this.capabilities!=null) {
            this.capabilities.setConfiguration(this.configuration);
            this.capabilities.setPagePrefix(this.configuration.urlPrefix);
        }

        if(this.featureInfo!=null) {
            this.featureInfo.setPagePrefix(this.configuration.urlPrefix);
        }

        if(this.map!=null) {
            this.map.setPagePrefix(this.configuration.urlPrefix);
        }

        if(this.legend!=null) {
            this.legend.setPagePrefix(this.configuration.urlPrefix);
        }
    }

    /*
     * Unload the service.
     */
    public final void unload() throws Exception {
        // The license is closed and set to null before updateService runs, so updateService takes
        // its removal branch; container and declaration are cleared only afterwards, because
        // findService still needs them.
        this.container.removeListener(this);
        if(this.license!=null) {
            this.license.close();
            this.license = null;
        }

        updateService();
        this.container = null;
        this.declaration = null;
    }

    // Services
    //=========

    /*
     * Add or remove the WMS operations, depending on the available services and the license
     */
    private void updateService() {
        // Checked on every call, so adding depends on the HTTP service, the license and, further
        // down, the repository source all being available at that moment.
        HTTPService httpService = findService("HTTPService");
        if(httpService!=null && this.license!=null && this.license.isValid()) {
            if(this.operationsAdded) {
                return;
            }

            try {
                Message.print("WMSServiceExtension", "Adding the 'WMS' service");

                // The repository type comes from the service declaration (default "eos") and is
                // compared without regard to case.
                String dataRepositoryType = this.declaration.getConfiguration().getChildValue("DataRepositoryType", "eos");
                Message.print("WMSServiceExtension", "The WMS service has data repository type '" + dataRepositoryType + "'");
                if(dataRepositoryType.equalsIgnoreCase("eos")) {
                    IOrbitServer orbitServer = findService("OrbitServer");
                    // Returning here leaves operationsAdded false, so a later OrbitServer load
                    // event tries again.
                    if(orbitServer==null) {
                        return;
                    }

                    EOSRepository eosRepository = new EOSRepository(APPLICATION_NAME, this.container, orbitServer);
                    eosRepository.setFixedCredentials(this.configuration.fixedUsername, this.configuration.fixedPassword);
                    this.repository = eosRepository;
                } else if(dataRepositoryType.equalsIgnoreCase("publisher")) {
                    // Find the service and create the operations
                    I_ServiceProvider service = findService("MappingService3DM");
                    if(service==null) {
                        return;
                    }

                    // The publisher repository class is loaded by name; if it cannot be loaded or
                    // created, the exception is caught below and only logged.
                    @SuppressWarnings("unchecked")
                    Class<? extends DataRepository> publisherRepositoryAsClass = (Class<? extends DataRepository>)Class.forName("com.torvibex.orbitx.publisher.service.repository.PublisherRepository");
                    DataRepository publisherRepository = publisherRepositoryAsClass.newInstance();
                    // A false result from initFromServiceContainer leaves the operations uncreated
                    // and operationsAdded false.
                    if(!publisherRepository.initFromServiceContainer(this.container, "MappingService3DM")) {
                        return;
                    }

                    this.repository = publisherRepository;
                } else {
                    Message.print("WMSServiceExtension", "Unknown data repository type, it should be 'eos' or 'publisher'");
                    return;
                }

                // Create the WMS operations
                this.capabilities = new GetCapabilities2(this.repository, this.configuration);
                // Each operation reads from the same repository chosen above.
                this.featureInfo = new GetFeatureInfo2(this.repository);
                this.map = new GetMap2(this.repository);
                this.legend = new GetLegend2(this.repository);

                // Apply the configuration to the operations
                applyConfiguration();

                // Add the operations to the HTTPService
                httpService.getProtocolHandler().addOperation(this.capabilities);
                httpService.getProtocolHandler().addOperation(this.featureInfo);
                httpService.getProtocolHandler().addOperation(this.map);
                httpService.getProtocolHandler().addOperation(this.legend);
                // Set only after all four adds succeed; if one add throws, the flag stays false
                // even though earlier operations may already be registered.
                this.operationsAdded = true;
            } catch(Exception e) {
                Message.printError("WMSServiceExtension", e, "Error adding '" + "WMS" + "' service.");
            }
        } else {
            if(!this.operationsAdded) {
                return;
            }

            try {
                Message.print("WMSServiceExtension", "Removing the 'WMS' service");

                // Remove the WMS operations from the HTTPService
                if(httpService!=null) {
                    // With the HTTP service gone there is nothing to remove from; the references
                    // are still dropped.
                    httpService.getProtocolHandler().removeOperation(this.capabilities);
                    httpService.getProtocolHandler().removeOperation(this.featureInfo);
                    httpService.getProtocolHandler().removeOperation(this.map);
                    httpService.getProtocolHandler().removeOperation(this.legend);
                }

                this.capabilities = null;
                this.featureInfo = null;
                this.map = null;
                this.legend = null;
            } catch(Exception e) {
                Message.printError("WMSServiceExtension", e, "Error adding '" + "WMS" + "' service.");
            }
            // Reset after the catch, so the state counts as removed even if a removal threw.
            this.operationsAdded = false;
        }
    }

    /**
     * Any loaded HTTP service or OrbitServer, or a null service, leads to a new check; a service
     * that is both triggers two calls, and the second does nothing.
     */
    public final void loadedService(I_ServiceContainer container, I_ServiceProvider service) throws Exception {
        if(service instanceof HTTPService) {
            updateService();
        }
        if(service instanceof IOrbitServer) {
            updateService();
        }
        if(service==null) {
            updateService();
        }
    }

    /**
     * Unloading either service makes updateService fail its checks and remove the operations if
     * they were added.
     */
    public final void unloadedService(I_ServiceContainer container, I_ServiceProvider service) throws Exception {
        if(service instanceof HTTPService) {
            updateService();
        }
        if(service instanceof IOrbitServer) {
            updateService();
        }
    }

    /**
     * Handles the container's control requests; a set request persists the configuration and
     * applies it before the reply is returned.
     */
    public final Object process(Object request) throws Exception {
        if(request instanceof CheckRequest) {
            return new CheckReply();
        } else if(request instanceof GetVersionRequest) {
            return new GetVersionReply(Versions.CURRENT_VERSION);
        } else if(request instanceof GetConfigurationRequest) {
            return new GetConfigurationReply(this.configuration);
        } else if(request instanceof SetConfigurationRequest) {
            SetConfigurationRequest saveConfigurationRequest = (SetConfigurationRequest)request;
            saveAndApplyConfiguration(saveConfigurationRequest.getConfiguration());
            return new SetConfigurationReply();
        } else {
            // Any other request type is rejected with an exception.
            throw new RuntimeException("Cannot handle the given request : " + request);
        }
    }

    /**
     * newState is not used; updateService asks the license itself through isValid.
     */
    public final void changedLicenseState(LicenseRequest licenseRequest, boolean newState) {
        updateService();
    }


    //
    // Returns a service
    //

    private <T extends I_ServiceProvider> T findService(String what) {
        // The container name is read from the declaration as "<what>Name", defaulting to what
        // itself, e.g. "HTTPService" reads HTTPServiceName and falls back to "HTTPService".
        String serviceName = this.declaration.getConfiguration().getChildValue(what + "Name", what);
        try {
            T service = (T)this.container.find(serviceName);
            // A missing service is logged and returned as null, which the callers treat as "not
            // available".
            if(service==null) {
                Message.printError("WMSServiceExtension", "Unable to find service '" + serviceName + "'");
            }
            return service;
        } catch(Exception e) {
            Message.printError("WMSServiceExtension", e, "Error while finding the '" + serviceName + "' service.");
            return null;
        }
    }

}
