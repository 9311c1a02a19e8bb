/*
 * Service provider for the report extension. load keeps the container, the declaration and its
 * start properties, unload sets all three back to null, and process answers only check requests.
 */
package com.torvibex.app.ext.report;

import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.Properties;

/**
 * Service provider of the report extension; only answers check requests.
 */
public final class ReportServer implements I_ServiceProvider {

    private I_ServiceContainer container;
    private ServiceDeclaration declaration;
    private Properties properties;

    @Override
    public final void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        this.container = container;
        this.declaration = declaration;
        // The start properties are read once, at load time.
        this.properties = declaration.getStartProperties();
    }

    @Override
    public final void unload() throws Exception {
        container =null;
        declaration=null;
        properties=null;
    }

    @Override
    public final Object process(Object request) throws Exception {

        // Any other object ends in a RuntimeException whose message includes the request; null
        // does too, because instanceof is false for null.
        if(request instanceof CheckRequest) {
            return new CheckReply();
        } else {
            throw new RuntimeException("Cannot handle the given request : "+request);
        }
    }
}
