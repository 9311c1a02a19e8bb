package com.torvibex.app.torvibex.application;

import com.torvibex.services.workspace.WorkspaceService;
import com.torvibex.services.workspace.model.WorkspaceExtension;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The definitions of the extensions of the program: each folder {@code <SYSTEMPATH>/services/ext_NAME}
 * defines the extension NAME, read as the workspace service reads it
 * ({@link WorkspaceService#readExtensionDefinition}), and the service a definition names is opened
 * from the program's own service container, which holds the services of {@code <SYSTEMPATH>/services}.
 */
final class ExtensionDefinitions {

    /** The folder of the services and extension definitions. */
    static final String SERVICE_DIR = "<SYSTEMPATH>/services";

    /** The service folders already loaded into the program's container. */
    private static final Set<String> loadedDirectories = new HashSet<String>();

    private ExtensionDefinitions() {
    }

    /**
     * Read the extension definitions of the system path, in the order of their folder names.
     * Folders without a valid definition are skipped (the reader says why).
     *
     * @param workspaceName the name of the workspace in use, whose specific properties come first (may be null)
     * @return the definitions, each with its class name, type, name, service name, user level and properties
     */
    static List<WorkspaceExtension> read(String workspaceName) {
        List<WorkspaceExtension> definitions = new ArrayList<WorkspaceExtension>();
        String[] names = new File(Settings.replaceMetaMappings(SERVICE_DIR)).list();
        if (names == null) {
            return definitions;
        }
        Arrays.sort(names);
        for (String folder : names) {
            if (!folder.startsWith("ext_")) {
                continue;
            }
            /* The name of the extension is its folder's name without "ext_". */
            WorkspaceExtension definition = new WorkspaceExtension(null, null, folder.substring(4), null, null, null, null);
            try {
                if (WorkspaceService.readExtensionDefinition(definition, workspaceName)) {
                    definitions.add(definition);
                }
            } catch (Exception e) {
                Message.printError("ExtensionDefinitions", e, "Unable to read the definition of extension '" + definition.getExtensionName() + "'");
            }
        }
        return definitions;
    }

    /**
     * Open a service of the program's service container; the services of the system path are
     * loaded into it the first time.
     *
     * @param serviceName the service name (null for none)
     * @return the service, or null when no name is given
     * @throws RuntimeException when the container has no service of that name
     */
    static synchronized I_Service openService(String serviceName) {
        if (serviceName == null || serviceName.trim().length() == 0) {
            return null;
        }
        /* The services of the system path, loaded once. */
        ServiceContainer container = ServiceContainer.getGlobalServiceContainer();
        String directory = Settings.replaceMetaMappings(SERVICE_DIR);
        if (loadedDirectories.add(directory)) {
            try {
                container.loadServices(directory);
            } catch (Exception e) {
                Message.printError("ExtensionDefinitions", e, "Unable to load the services of '" + directory + "'");
            }
        }
        I_ServiceProvider provider = container.find(serviceName.trim());
        if (provider == null) {
            throw new RuntimeException("ExtensionDefinitions : Service '" + serviceName + "' not found in '" + directory + "'");
        }
        return new LocalService(provider);
    }

    /** A service of the program's own container, called in this process. */
    private static final class LocalService implements I_Service {
        private final I_ServiceProvider provider;
        private volatile boolean closed;

        LocalService(I_ServiceProvider provider) {
            this.provider = provider;
        }

        @Override
        public Object process(Object request) throws Exception {
            if (closed) {
                throw new IllegalStateException("ExtensionDefinitions : The service is closed");
            }
            return provider.process(request);
        }

        @Override
        public void close() {
            /* Only this handle closes; the service stays in the container. */
            closed = true;
        }
    }
}
