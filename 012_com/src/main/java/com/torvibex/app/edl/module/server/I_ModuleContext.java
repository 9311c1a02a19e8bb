package com.torvibex.app.edl.module.server;

import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.ServiceDeclaration;

/**
 * Hosting context passed to a module in openModule. Through it the module can reach sibling
 * modules by name.
 */
public interface I_ModuleContext
{
    /** Returns the service container in which this module is contained. */
    I_ServiceContainer getServiceContainer();

    /** Returns the service declaration for this module. */
    ServiceDeclaration getServiceDeclaration();

    /** Finds another module server by its name. */
    I_ModuleServer findModule(String name);
}
