/*
 * A service provider that accepts no requests. load keeps the container, the declaration and its
 * start properties. process returns null for a null input and throws for any other input. unload
 * clears all three stored references.
 */
package com.torvibex.app.ext.workingarea;

import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.Properties;

/**
 * A service provider.
 *
 */
public final class WorkingAreaServer implements I_ServiceProvider {

    private I_ServiceContainer container;
    private ServiceDeclaration declaration;
    private Properties startProperties;

    /**
     * @see com.torvibex.tool.network.I_ServiceProvider#load(com.torvibex.tool.network.I_ServiceContainer,
     * com.torvibex.tool.network.ServiceDeclaration)
     */
    public final void load(I_ServiceContainer interestedContainer, ServiceDeclaration serviceDeclaration)
            throws Exception {
        container = interestedContainer;
        declaration = serviceDeclaration;
        // Read once at load. Nothing in this class uses it afterwards.
        startProperties = serviceDeclaration.getStartProperties();
    }

    /**
     * @see com.torvibex.tool.network.I_ServiceProvider#process(java.lang.Object)
     */
    public final Object process(Object input) throws Exception {
        // A null request is answered with null rather than with an error.
        if( input == null ) { return null; }
        // Every non-null request is rejected, and the message names the input's runtime class for
        // diagnosis.
        throw new RuntimeException("WorkingAreaServer : Illegal request (" +
                input.getClass().getName() + ")");
    }

    /**
     * @see com.torvibex.tool.network.I_ServiceProvider#unload()
     */
    public final void unload() throws Exception {
        // Drops the references taken in load so the container and declaration can be released.
        container = null;
        declaration = null;
        startProperties = null;
    }
}
