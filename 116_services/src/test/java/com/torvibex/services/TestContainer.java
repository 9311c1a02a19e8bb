/*
 * Holds services in load order, keyed by their lower-cased name, with each service's declaration
 * kept beside it. load builds a service by reflection, and find looks it up regardless of case.
 * The listener and test calls do nothing.
 */
package com.torvibex.services;

import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.test.TestResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A plain service container for the tests: it loads services by declaration and finds them by name.
 */
final class TestContainer implements I_ServiceContainer {
    private final Map<String, I_ServiceProvider> services = new LinkedHashMap<String, I_ServiceProvider>();
    private final Map<I_ServiceProvider, ServiceDeclaration> declarations = new LinkedHashMap<I_ServiceProvider, ServiceDeclaration>();

    @Override
    public I_ServiceProvider find(String name) {
        // Lower-casing here and in load makes lookups case-insensitive, so "WorkspaceService"
        // finds the entry stored as "workspaceservice".
        return services.get(name.toLowerCase());
    }

    @Override
    public I_ServiceProvider[] list() {
        return services.values().toArray(new I_ServiceProvider[0]);
    }

    @Override
    public ServiceDeclaration getDeclaration(I_ServiceProvider service) {
        return declarations.get(service);
    }

    @Override
    public void load(ServiceDeclaration declaration) throws Exception {
        // The declared class needs a no-argument constructor that can be called from here.
        I_ServiceProvider service = (I_ServiceProvider) Class.forName(declaration.getClassName()).getDeclaredConstructor().newInstance();
        // The service is registered only after its load returns, so a failing load leaves nothing
        // registered and a service cannot find itself while it loads; loading a second service
        // under the same name replaces the first entry.
        service.load(this, declaration);
        services.put(declaration.getName().toLowerCase(), service);
        declarations.put(service, declaration);
    }

    /** Unloads all services. */
    void unloadAll() throws Exception {
        // Unloads in load order, since the LinkedHashMap keeps that order.
        for (I_ServiceProvider service : services.values())
            service.unload();
        services.clear();
    }

    @Override
    public void addListener(I_ServiceListener listener) {
    }

    @Override
    public void removeListener(I_ServiceListener listener) {
    }

    @Override
    public void runTests(String testPrefix, String testMask, List<TestResult> results) {
    }
}
