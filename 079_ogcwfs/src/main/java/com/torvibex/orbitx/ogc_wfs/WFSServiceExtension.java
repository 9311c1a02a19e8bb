package com.torvibex.orbitx.ogc_wfs;

import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.orbitx.ogc_wfs.config.ServiceConfiguration;
import com.torvibex.orbitx.ogc_wfs.request.GetConfigurationReply;
import com.torvibex.orbitx.ogc_wfs.request.GetConfigurationRequest;
import com.torvibex.orbitx.ogc_wfs.request.SetConfigurationReply;
import com.torvibex.orbitx.ogc_wfs.request.SetConfigurationRequest;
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

/**
 * Keeps a WFS operation on the HTTP service's protocol handler while that service is present and
 * the license is valid. The decision is re-checked on provider load and unload events and on
 * license state changes.
 */
final public class WFSServiceExtension implements I_ServiceListener, I_ServiceProvider, LicenseRequest.Listener
{
    public static final String APPLICATION_NAME = "WFSService";

    private I_ServiceContainer serviceContainer;
    private ServiceDeclaration serviceDeclaration;
    private ServiceDataPath serviceDataPath;

    /**
     * Records whether the operation has been added, so repeated update calls add or remove the operation
     * at most once.
     */
    private boolean wfsAdded;

    private DataRepository dataRepository;
    private WFSService2 wfsService;

    private LicenseRequest licenseRequest;

    private ServiceConfiguration configuration;

    /**
     * Loads this ServiceProvider.
     * @param container         The container.
     * @param serviceDeclaration The declaration for that service.
     * @throws Exception If the loading failed.
     */
    @Override
    public void load(I_ServiceContainer container, ServiceDeclaration serviceDeclaration) throws Exception
    {
        serviceContainer = container;
        this.serviceDeclaration = serviceDeclaration;

        serviceDataPath = new ServiceDataPath(serviceDeclaration);

        // Must run before the first updateWfsService, which reads the fixed credentials and hands
        // the configuration to the new service. At this point the repository and service are still
        // null, so only the field is set.
        loadAndApplyConfiguration();

        try
        {
            // License state changes come back through changedLicenseState. If creation fails,
            // licenseRequest stays null, and updateWfsService then never takes the add path.
            licenseRequest = new LicenseRequest("254", "ext_wfs_publishing", this);
        }
        catch (Exception e)
        {
            Message.printError("WFSServiceExtension", e, "Error while getting the ext_wfs_publishing license");
        }

        // Registered before the first update, so providers loaded later trigger another attempt.
        serviceContainer.addListener(this);

        updateWfsService();
    }

    /**
     * Loads the configuration and apply it to the data repository and the WFS service.
     * @throws Exception If something went wrong.
     */
    public void loadAndApplyConfiguration() throws Exception
    {
        // When the file is missing, the constructor defaults are used and nothing is written until
        // a set request saves.
        String path = serviceDataPath.getPath() + "/configuration.xml";

        if (! FileSystem.fileExists(path))
        {
            configuration = new ServiceConfiguration();
        }
        else
        {
            Document doc = XMLDocuments.readDocument(path);
            DataKey dataKey = DataKeyStoreXML.asDataKey(doc);

            // Stored null values leave the constructor defaults in place, because setPropertyValue
            // skips them.
            configuration = (ServiceConfiguration)DataKeyReader.create(dataKey, ServiceConfiguration.class.getCanonicalName());
        }

        applyConfiguration();
    }

    /**
     * Saves the configuration.
     * @param configuration The new configuration.
     * @throws Exception If something went wrong.
     */
    public void saveAndApplyConfiguration(ServiceConfiguration configuration) throws Exception
    {
        String path = serviceDataPath.getPath() + "/configuration.xml";

        // The file is written before the field is replaced, so a failed write leaves the running
        // configuration unchanged.
        DataKey data = DataKeyWriter.getProperties(configuration);
        Document doc = DataKeyStoreXML.asDocument(data);

        XMLDocuments.writeDocument(doc, path, true);

        this.configuration = configuration;

        applyConfiguration();
    }

    /**
     * Applies the configuration.
     */
    public void applyConfiguration()
    {
        // Only an EOS repository takes the fixed credentials; a publisher repository is left as
        // is.
        if (dataRepository instanceof EOSRepository)
        {
            EOSRepository eosRepo = (EOSRepository)dataRepository;

            eosRepo.setFixedCredentials(configuration.fixedUsername, configuration.fixedPassword);
        }

        // Null before the service is added or after it is removed; WFSService2 then receives the
        // configuration through its constructor.
        if (wfsService != null)
            wfsService.setAndApplyConfiguration(configuration);
    }

    /**
     * Unloads this I_ServiceProvider.
     * @throws Exception If something went wrong.
     */
    @Override
    public void unload() throws Exception
    {
        // Stop listening first, so provider events no longer reach this instance during teardown.
        serviceContainer.removeListener(this);

        if (licenseRequest != null)
        {
            licenseRequest.close();

            licenseRequest = null;
        }

        // With licenseRequest now null, this call takes the removal path.
        updateWfsService();

        // Cleared only after the update, because findService inside it still reads both fields.
        serviceContainer = null;
        serviceDeclaration = null;
    }

    /**
     * Updates the HTTP service by adding/removing the WFS service handler.
     */
    private void updateWfsService()
    {
        // Adds the operation when the HTTP service exists and the license is valid, and removes it
        // otherwise. Each direction runs only when wfsAdded says it is needed.
        HTTPService httpService = findService("HTTPService");

        if (httpService == null || (licenseRequest == null) || (! licenseRequest.isValid()))
        {
            if (! wfsAdded)
                return;

            try
            {
                Message.print("WFSServiceExtension", "Removing the 'WFS' service");

                if (httpService != null)
                    httpService.getProtocolHandler().removeOperation(wfsService);

                wfsService = null;
            }
            catch (Exception e)
            {
                Message.printError("WFSServiceExtension", "Error adding 'WFS' service.");
            }

            wfsAdded = false;

            return;
        }

        if (wfsAdded)
            return;

        try
        {
            Message.print("WFSServiceExtension", "Adding the 'WFS' service");

            // Read from the declaration's DataRepositoryType child, defaulting to 'eos'. Both
            // branches compare case-insensitively.
            String dataRepositoryType = serviceDeclaration.getConfiguration().getChildValue("DataRepositoryType", "eos");

            Message.print("WFSServiceExtension", "The WFS service has data repository type '" + dataRepositoryType + "'");

            if (dataRepositoryType.equalsIgnoreCase("eos"))
            {
                IOrbitServer server = findService("OrbitServer");

                // Returning here leaves wfsAdded false, so a later OrbitServer load retries the
                // add.
                if (server == null)
                    return;

                EOSRepository eosRepo = new EOSRepository(APPLICATION_NAME, serviceContainer, server);

                eosRepo.setFixedCredentials(configuration.fixedUsername, configuration.fixedPassword);

                dataRepository = eosRepo;
            }
            else
            if (dataRepositoryType.equalsIgnoreCase("publisher"))
            {
                I_ServiceProvider publisherService = findService("MappingService3DM");

                // The repository class is loaded by name, so this module imports nothing from the
                // publisher side.
                if (publisherService == null)
                    return;

                Class<?> serviceClass = Class.forName("com.torvibex.orbitx.publisher.service.repository.PublisherRepository");
                DataRepository repository = (DataRepository)serviceClass.newInstance();

                String prefix = "MappingService3DM";

                // A failed initialisation returns with wfsAdded still false, so the next update
                // tries again.
                if (! repository.initFromServiceContainer(serviceContainer, prefix))
                    return;

                dataRepository = repository;
            }
            else
            {
                Message.print("WFSServiceExtension", "Unknown data repository type, it should be 'eos' or 'publisher'");

                return;
            }

            // applyConfiguration afterwards repeats the EOS credentials and pushes the
            // configuration to the new service.
            wfsService = new WFSService2(dataRepository, configuration);

            httpService.getProtocolHandler().addOperation(wfsService);

            wfsAdded = true;

            applyConfiguration();
        }
        catch (Exception e)
        {
            Message.printError("WFSServiceExtension", "Error adding 'WFS' service.");
        }
    }

    /**
     * Called when a new service provider has been loaded.
     * @param owner             The loader.
     * @param newProvider       The new provider.
     * @throws Exception If something went wrong while handling the event.
     */
    @Override
    public void loadedService(I_ServiceContainer owner, I_ServiceProvider newProvider) throws Exception
    {
        // Only HTTP and Orbit server providers trigger a re-check; a null provider does too.
        if (newProvider instanceof HTTPService)
            updateWfsService();

        if (newProvider instanceof IOrbitServer)
            updateWfsService();

        if (newProvider == null)
            updateWfsService();
    }

    /**
     * Called when a service provider has been unloaded.
     * @param owner             The loader.
     * @param oldProvider       The old provider.
     * @throws Exception If something went wrong while handling the event.
     */
    @Override
    public void unloadedService(I_ServiceContainer owner, I_ServiceProvider oldProvider) throws Exception
    {
        if (oldProvider instanceof HTTPService)
            updateWfsService();

        if (oldProvider instanceof IOrbitServer)
            updateWfsService();
    }

    /**
     * Processes a command in the service.<br>
     * The command can have an arbitrary input and output type.<br>
     * Check, version and configuration requests are handled; any other command is rejected with an exception.
     * @param command The command to process.
     * @return The reply to return to the service caller.
     * @throws Exception If something went wrong.
     */
    @Override
    public Object process(Object command) throws Exception
    {
        // A set request persists the configuration to disk before the reply is built.
        Object reply;

        if (command instanceof CheckRequest)
            reply = new CheckReply();
        else
        if (command instanceof GetVersionRequest)
        {
            reply = new GetVersionReply(Versions.CURRENT_VERSION);
        }
        else if (command instanceof GetConfigurationRequest)
        {
            reply = new GetConfigurationReply(configuration);
        }
        else if (command instanceof SetConfigurationRequest)
        {
            SetConfigurationRequest request = (SetConfigurationRequest)command;

            ServiceConfiguration configuration = request.getConfiguration();

            saveAndApplyConfiguration(configuration);

            reply = new SetConfigurationReply();
        }
        else
            throw new RuntimeException("Cannot handle the given request : " + command);

        return reply;
    }

    /**
     * Any change, valid or not, re-evaluates the service, because updateWfsService reads isValid
     * itself.
     */
    @Override
    public void changedLicenseState(LicenseRequest request, boolean isValid)
    {
        updateWfsService();
    }

    /**
     * Search an I_ServiceProvider with the given default and binding id.
     * @param id    The default id.
     * @param <T>   The return type.
     * @return The found instance or null if not found.
     */
    private <T extends I_ServiceProvider> T findService(String id)
    {
        // The binding name comes from the declaration child '<id>Name', for example
        // 'HTTPServiceName', and falls back to the id itself.
        String bindingName = serviceDeclaration.getConfiguration().getChildValue(id + "Name", id);

        try
        {
            I_ServiceProvider ret = serviceContainer.find(bindingName);

            if (ret == null)
            {
                Message.printError("WFSServiceExtension", "Unable to find service '" + bindingName + "'");
            }

            // Unchecked cast: a provider of another type fails with ClassCastException at the
            // caller, not here.
            return (T) ret;
        }
        catch (Exception e)
        {
            Message.printError("WFSServiceExtension", e, "Error while finding the '" + bindingName + "' service.");
            // Lookup exceptions are logged and reported the same way as not found.
            return null;
        }
    }
}
