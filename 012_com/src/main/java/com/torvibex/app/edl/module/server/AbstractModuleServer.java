package com.torvibex.app.edl.module.server;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.io.File;

/**
 * Base for EDL modules hosted in a service container. It reads module properties on load, answers
 * check and version requests itself, and passes ModuleRequests to processRequest one at a time.
 */
public abstract class AbstractModuleServer
    implements I_ModuleContext, I_ModuleServer, I_ServiceProvider
{
    /** Reference to the service container in which this module resides. */
    private I_ServiceContainer serviceContainer;

    /** Reference to the service declaration of this service. */
    private ServiceDeclaration serviceDeclaration;

    /**
     * Lock used in {@link #process(java.lang.Object)} so that calls to
     * {@link #processRequest(com.torvibex.app.edl.module.ModuleRequest)} never run concurrently.
     */
    private Object lock = new Object();

    /** Constructor. */
    public AbstractModuleServer()
    {
    }

    /**
     * Opens this EDL module.
     * @param container The service container.
     * @param declaration The service declaration.
     * @throws Exception If an IO or internal module error occurs.
     */
    @Override
    public void load(I_ServiceContainer container, ServiceDeclaration declaration)
        throws Exception
    {
        // Set before openModule runs, so the module can already use getServiceContainer and
        // findModule while opening.
        serviceContainer = container;
        serviceDeclaration = declaration;

        // Read module properties from properties.ini (or properties.xml) in the module directory

        File moduleDir = declaration.getHomeDirectory();

        String directoryName = moduleDir.getName();

        String declarationName = declaration.getName();

        // A mismatch only logs a warning; loading continues.
        if (!declarationName.equalsIgnoreCase(directoryName))
        {
            Message.printWarning("AbstractModuleServer", "The service directory name '"
                + directoryName + "' does not match the declaration name '" + declarationName
                + "'");
        }

        DataObjectMap properties = new DataObjectMap();

        File propertiesFile;

        // properties.ini takes precedence. properties.xml is read only when no .ini exists. With
        // neither file, the module opens with an empty map.
        propertiesFile = new File(declaration.getHomeDirectory(), "properties.ini");

        if (!propertiesFile.exists())
        {
            propertiesFile = new File(declaration.getHomeDirectory(), "properties.xml");
        }

        if (propertiesFile.exists())
        {
            DataKey[] propertyDataKeys = DataKeyStore.getReadInstance(
                propertiesFile.getPath()).readFromFile(propertiesFile.getPath(),
                propertiesFile.getPath());

            // Every key read from the file is added to the properties map handed to openModule.
            for (int ii = 0; ii < propertyDataKeys.length; ii++)
            {
                EDLUtils.addKey(properties, propertyDataKeys[ii]);
            }
        }

        openModule(this, properties);

        Message.print("AbstractModuleServer", "Opened module '" + directoryName + "'");
    }

    /**
     * Closes this EDL module.
     * @throws Exception If an IO or internal module error occurs.
     */
    @Override
    public void unload() throws Exception
    {
        closeModule();
    }

    /** Handles the requests for this service. */
    @Override
    public Object process(Object request) throws Exception
    {
        // A null request gets a null reply.
        if (request == null)
        {
            return null;
        }
        else if (request instanceof CheckRequest)
        {
            // Check and version requests are answered without calling the module.
            return new CheckReply();
        }
        else if (request instanceof GetVersionRequest)
        {
            return new GetVersionReply(Versions.CURRENT_VERSION);
        }
        else if (!(request instanceof ModuleRequest))
        {
            // Any non-ModuleRequest type is rejected with a RuntimeException naming the type and
            // the module.
            throw new RuntimeException(
                "AbstractModuleServer : Invalid request '" + request.getClass().getName()
                    + "' for module '" + getModuleName() + "'");
        }

        ModuleReply reply;

        // Only ModuleRequests take the lock, so check and version requests are still answered
        // while a request is running.
        synchronized (lock)
        {
            reply = processRequest((ModuleRequest) request);
        }

        return reply;
    }

    @Override
    public I_ServiceContainer getServiceContainer()
    {
        return serviceContainer;
    }

    @Override
    public ServiceDeclaration getServiceDeclaration()
    {
        return serviceDeclaration;
    }

    @Override
    public I_ModuleServer findModule(String name)
    {
        // Throws ClassCastException if the named service is not an AbstractModuleServer. A null
        // result from find is returned as null.
        return (AbstractModuleServer) serviceContainer.find(name);
    }
}
