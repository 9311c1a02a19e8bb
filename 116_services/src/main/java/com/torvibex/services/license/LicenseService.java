package com.torvibex.services.license;

import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

/**
 * The "LicenseService" of the server. It answers the check and version requests; this server
 * grants no licenses, so every other request, a license lease among them, fails.
 */
public final class LicenseService implements I_ServiceProvider {

    /** Set by load and cleared by unload. */
    private I_ServiceContainer container;

    public LicenseService() {
    }

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        this.container = container;
        Message.print("LicenseService", "Loaded the license service");
    }

    @Override
    public final void unload() throws Exception {
        Message.print("LicenseService", "Unloading the license service");
        container = null;
    }

    @Override
    public final Object process(Object req) throws Exception {
        if (container == null)
            throw new RuntimeException("LicenseService : The service has not been loaded");
        if (req == null)
            return null;
        if (req instanceof CheckRequest)
            return new CheckReply();
        if (req instanceof GetVersionRequest)
            return new GetVersionReply(Versions.CURRENT_VERSION);
        throw new RuntimeException("LicenseService : This server grants no licenses (request class is '" + req.getClass().getName() + "')");
    }
}
