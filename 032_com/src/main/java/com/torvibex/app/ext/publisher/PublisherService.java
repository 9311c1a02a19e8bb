/*
 * Runs the publisher as a container service. load builds the data directory, log manager,
 * configuration and seven HTTP operation handlers, and registers the handlers with an HTTP service
 * as soon as one can be found, either at load or later through loadedService. process answers
 * typed requests: check and version, configuration get/set, publication list/save, dataset
 * legends, publish, geocode plugins and logos. Most of these first pass adminCheck. Publication
 * setups live as one XML file each under the home directory's publications folder, and reads and
 * writes of those files share the static fileLock. publicationCache holds setups already looked up
 * by name. Every instance method except the static helpers needs load to have run first, since
 * load sets all the fields they read.
 */
package com.torvibex.app.ext.publisher;

import com.torvibex.app.ext.publisher.config.PublisherConfiguration;
import com.torvibex.app.ext.publisher.config.PublisherMailConfiguration;
import com.torvibex.app.ext.publisher.log.LogManager;
import com.torvibex.app.ext.publisher.log.Logging;
import com.torvibex.app.ext.publisher.model.PublicationGeocodePlugin;
import com.torvibex.app.ext.publisher.model.PublicationLogo;
import com.torvibex.app.ext.publisher.model.PublicationModelLegend;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.request.GetPublicationGeocodePluginsReply;
import com.torvibex.app.ext.publisher.request.GetPublicationGeocodePluginsRequest;
import com.torvibex.app.ext.publisher.request.GetPublicationLogosReply;
import com.torvibex.app.ext.publisher.request.GetPublicationLogosRequest;
import com.torvibex.app.ext.publisher.request.GetPublicationReferenceDataSetLegendReply;
import com.torvibex.app.ext.publisher.request.GetPublicationReferenceDataSetLegendRequest;
import com.torvibex.app.ext.publisher.request.GetPublicationsReply;
import com.torvibex.app.ext.publisher.request.GetPublicationsRequest;
import com.torvibex.app.ext.publisher.request.GetPublisherConfigurationReply;
import com.torvibex.app.ext.publisher.request.GetPublisherConfigurationRequest;
import com.torvibex.app.ext.publisher.request.PublishReply;
import com.torvibex.app.ext.publisher.request.PublishRequest;
import com.torvibex.app.ext.publisher.request.SetPublicationsReply;
import com.torvibex.app.ext.publisher.request.SetPublicationsRequest;
import com.torvibex.app.ext.publisher.request.SetPublisherConfigurationReply;
import com.torvibex.app.ext.publisher.request.SetPublisherConfigurationRequest;
import com.torvibex.app.ext.publisher.service.CRSService;
import com.torvibex.app.ext.publisher.service.DownloadService;
import com.torvibex.app.ext.publisher.service.GISService;
import com.torvibex.app.ext.publisher.service.GeocodeService;
import com.torvibex.app.ext.publisher.service.MapService;
import com.torvibex.app.ext.publisher.service.OverlayService;
import com.torvibex.app.ext.publisher.service.PublicationService;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.dataset.operation.GetLegendOperation;
import com.torvibex.orbit.system.dataset.operation.GetLegendResult;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsOperation;
import com.torvibex.orbit.system.dataset.operation.GetModelDefinitionsResult;
import com.torvibex.orbitx.server.publics.IOrbitServer;
import com.torvibex.orbitx.server.request.DataSetOperationReply;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Files;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.cache.ExpireCache;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageReadManager;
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
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Service implementation of the publisher.
 *
 */
public final class PublisherService implements I_PublisherService,
        I_ServiceListener, I_ServiceProvider, Timer.Listener {

    /**
     * Publication API version.
     */
    public static final String PUBLICATION_API_VERSION = Versions.CURRENT_VERSION;
    // Private fields.
    private I_ServiceContainer containerRef;
    /**
     * Set in load and cleared in unload. It supplies the home directory (publications, templates,
     * logos, geocode plugins) and configuration children such as HTTPServiceName and
     * PublishPrefix.
     */
    private ServiceDeclaration serviceDeclaration;
    /**
     * One of seven HTTP operation handlers created together in load; attachHttpServices and
     * detachServices add and remove all seven as a group.
     */
    private OverlayService overlayService;
    private PublicationService publicationService;
    private DownloadService downloadService;
    private CRSService crsService;
    private GeocodeService geocodeService;
    private GISService gisService;
    private MapService mapService;
    /**
     * Stays null until attachHttpServices succeeds, so publish throws "Failed to find http root
     * directory." for as long as no HTTP service has been attached.
     */
    private String httpRootPath;
    /**
     * Registration order matters: both findPlugin methods return the first plugin whose publish
     * type matches. Duplicates are not filtered out.
     */
    private List<PublisherPlugin> plugins = new ArrayList<PublisherPlugin>();
    private LogManager logManager;
    /**
     * Holds configuration.xml, the logs folder and the problem report folders; this is a different
     * place from the declaration's home directory used for publications.
     */
    private ServiceDataPath serviceDataPath;
    /**
     * Keyed by publication name and shared by getPublication, which caches without any user check,
     * and findPublication, which checks access on every hit; SetPublicationsRequest clears it
     * after a successful write.
     */
    private ExpireCache<String, PublicationSetup> publicationCache = new ExpireCache<String, PublicationSetup>(
            120.0);
    /**
     * Guards attachHttpServices and detachServices so the handlers are not added twice or removed
     * when absent.
     */
    private boolean httpServicesAttached;

    /**
     * Null until load has created the manager.
     */
    @Override
    public final LogManager getLogManager() {
        return logManager;
    }

    /**
     * Throws NullPointerException before load because serviceDataPath is set there.
     */
    public final File getServiceDataPath() {
        return serviceDataPath.getPath();
    }

    /**
     * Appends without checking for duplicates, then prints the whole registered list, not only the
     * new plugin.
     */
    @Override
    public final void addPlugin(PublisherPlugin plugin) {
        plugins.add(plugin);

        Message.print("PublisherService", "Registered plugins : ");
        for (PublisherPlugin p : plugins) {
            Message.print("PublisherService", " Plugin '" + p.getPublishType()
                    + "'");
        }
    }

    /**
     * List.remove drops only the first element equal to the argument; a plugin added twice needs
     * two calls.
     */
    @Override
    public final void removePlugin(PublisherPlugin plugin) {
        plugins.remove(plugin);
    }

    /**
     * Matching ignores case, so "WMS" and "wms" are the same type; a null type matches nothing and
     * gives null.
     */
    @Override
    public final PublisherPlugin findPlugin(String type) {
        for (PublisherPlugin p : plugins) {
            if (p.getPublishType().equalsIgnoreCase(type)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Same case-insensitive first match as the String overload, but on a miss it also prints every
     * registered type to help explain why the project's type found no plugin.
     */
    public final PublisherPlugin findPlugin(PublicationProject typeName) {
        for (PublisherPlugin p : plugins) {
            if (p.getPublishType().equalsIgnoreCase(typeName.getProjectType())) {
                return p;
            }
        }

        Message.print("PublisherService", "No plugin found for project type '"
                + typeName.getProjectType() + "'");

        for (PublisherPlugin p : plugins) {
            Message.print("PublisherService", "Plugin type is '"
                    + p.getPublishType() + "'");
        }

        return null;
    }

    /**
     * Order matters here: serviceDataPath must exist before the log directory and configuration
     * are read from it, and applyLogConfiguration must run after mapService is created because it
     * sets that handler's legacy mode.
     */
    public final void load(I_ServiceContainer container,
                           ServiceDeclaration declaration)
            throws Exception {
        containerRef = container;
        serviceDeclaration = declaration;

        // Setup the data directory.
        serviceDataPath = new ServiceDataPath(declaration);
        serviceDeclaration = declaration;
        Message.print("PublisherService",
                "Data directory is " + serviceDataPath.getPath());

        // Create the log directory.
        File logDirectory = new File(serviceDataPath.getPath(), "logs");
        // mkdir creates only the last folder and simply returns false when "logs" already exists,
        // so a reload is harmless.
        logDirectory.mkdir();

        // Prepare the log managers.
        logManager = new LogManager();
        logManager.setBackupLogDirectory(logDirectory);
        // The default tables are registered before applyLogConfiguration edits the table
        // blacklist.
        Logging.registerDefaultTables(logManager);

        // Load the configuration.
        configuration = loadConfiguration();

        // Add listener to the container.
        containerRef.addListener(this);

        // Setup the services.
        overlayService = new OverlayService(containerRef);
        // Handlers that get this service can call back into it, for example to find plugins or
        // publications.
        publicationService = new PublicationService(containerRef, this);
        downloadService = new DownloadService();
        crsService = new CRSService(containerRef);
        geocodeService = new GeocodeService(containerRef, this);
        gisService = new GISService(containerRef, this);
        mapService = new MapService(containerRef, this);

        // Applying configuration
        applyLogConfiguration();

        // Find the http service
        boolean hasHttpService = getHttpService() != null;

        // Setup http service if possible.
        if (hasHttpService) {
            // If no HTTP service is present yet, nothing is registered now; loadedService attaches
            // the handlers once an HTTPService provider is loaded.
            attachHttpServices();
        }

        // Start problem report thread.
        publicationService.checkProblemReports();

        // Start listener for timer events.
        SystemTimer.getTimer60().addListener(this);

        // Checking publications
        Message.print("PublisherService", "Listing publications:");
        // Only logs names; the listing reads every publication file from disk, and a read error
        // propagates and makes load fail.
        for (PublicationSetup p : getPublications()) {
            Message.print("PublisherService", "Found publication '"
                    + p.getName() + "'");
        }
    }

    /**
     * The handlers are detached first because getHttpService needs containerRef and
     * serviceDeclaration, which are cleared right after.
     */
    public final void unload() throws Exception {
        detachServices();
        SystemTimer.getTimer60().removeListener(this);
        containerRef.removeListener(this);
        containerRef = null;
        serviceDeclaration = null;
    }

    /**
     * Only builds the path inside the service data directory; the folder is not created here.
     */
    public final File getProblemReportDirectory() {
        return new File(serviceDataPath.getPath(), "problem_reports");
    }

    public final File getProblemReportConfigDirectory() {
        return new File(serviceDataPath.getPath(), "problem_reports_config");
    }

    /**
     * Returns the mail configuration.
     *
     * @return The configuration.
     */
    public final PublisherMailConfiguration getMailConfiguration() {
        // Reads the current configuration, which a SetPublisherConfigurationRequest can replace at
        // any time, so callers should not keep the result.
        return configuration.getMailConfiguration();
    }

    /**
     * Called from load and from loadedService; the flag check makes repeated calls do nothing once
     * registration has succeeded.
     */
    private void attachHttpServices() {
        // Nothing to do if services are already attached,
        if (httpServicesAttached) {
            return;
        }

        // Find the http service.
        HTTPService http = getHttpService();
        if (http != null) {
            try {
                // Extract the root path.
                String root = Settings.replaceMetaMappings(containerRef.getDeclaration(http)
                        .getStartProperties().getProperty("http.get.wwwroot", null));

                // The value comes from the HTTP service's "http.get.wwwroot" start property after
                // meta mappings; publish later writes the published files under it.
                httpRootPath = root;
                Message.print("PublisherService", "HTTP Root is '"
                        + httpRootPath + "'");

                // Register the HTTP operations.
                http.getProtocolHandler().addOperation(overlayService);
                http.getProtocolHandler().addOperation(publicationService);
                http.getProtocolHandler().addOperation(downloadService);
                http.getProtocolHandler().addOperation(crsService);
                http.getProtocolHandler().addOperation(geocodeService);
                http.getProtocolHandler().addOperation(gisService);
                http.getProtocolHandler().addOperation(mapService);

                // Set only after all seven addOperation calls return; an exception leaves it
                // false, so a later call starts again from the first handler.
                httpServicesAttached = true;
                Message.print("PublisherService",
                        "HTTP services succesfully added.");
            } catch (Exception e) {
                Message.printError(
                        "PublisherService",
                        e,
                        "An error occurred while adding the Publisher HTTP services!");
            }
        }
    }

    /**
     * Public so unload can call it; it does nothing when the handlers were never attached.
     */
    public final void detachServices() {
        // Nothing to do if services are not attached,
        if (!httpServicesAttached) {
            return;
        }

        // Find the http service.
        HTTPService http = getHttpService();
        if (http != null) {
            try {
                // Remove this services.
                http.getProtocolHandler().removeOperation(overlayService);
                http.getProtocolHandler().removeOperation(publicationService);
                http.getProtocolHandler().removeOperation(downloadService);
                http.getProtocolHandler().removeOperation(crsService);
                http.getProtocolHandler().removeOperation(geocodeService);
                http.getProtocolHandler().removeOperation(gisService);
                http.getProtocolHandler().removeOperation(mapService);

                httpServicesAttached = false;
                Message.print("PublisherService",
                        "HTTP services succesfully removed.");
            } catch (Exception e) {
                Message.printError(
                        "PublisherService",
                        e,
                        "An error occurred while removing the Publisher HTTP services!");
            }
        }
    }

    /**
     * Reacts to any HTTPService provider being loaded, but attachHttpServices then looks up the
     * configured service name, not this particular provider.
     */
    public final void loadedService(I_ServiceContainer containerService,
                                    I_ServiceProvider provider)
            throws Exception {
        if (provider instanceof HTTPService) {
            attachHttpServices();
        }
    }

    /**
     * Does nothing, so httpServicesAttached stays true even if the HTTP service itself is
     * unloaded.
     */
    public final void unloadedService(I_ServiceContainer containerService,
                                      I_ServiceProvider provider)
            throws Exception {
    }

    private HTTPService getHttpService() {
        return findService("HTTPService");
    }

    /**
     * The service name is read from the configuration child "<cls>Name", with cls as the default;
     * for "HTTPService" the child HTTPServiceName is used, or "HTTPService" if it is absent. After
     * erasure the cast here is only to I_ServiceProvider, so a wrong concrete type fails at the
     * caller, not in this try block.
     */
    private <T extends I_ServiceProvider> T findService(String cls) {
        String name = serviceDeclaration.getConfiguration().getChildValue(
                cls + "Name", cls);
        try {
            T serv = (T) containerRef.find(name);
            if (null == serv) {
                Message.printError("PublisherService", "Unable to find service '"
                        + name + "'");
            }

            return serv;
        } catch (Exception e) {
            Message.printError("PublisherService", e, "Error while finding the '"
                    + name + "' service.");
            return null;
        }
    }

    /**
     * Static so the HTTP handlers can call it with their own container. It throws RuntimeException
     * when the login service is missing, the identifier is unknown, the user service is missing or
     * the user is not an administrator of the login's domain; otherwise it returns the Login.
     */
    public static Login adminCheck(I_ServiceContainer containerRef,
                                   String loginIdentifier)
            throws Exception {
        // Find the login service.
        ILoginService s = (ILoginService) containerRef.find("LoginService");
        if (s == null) {
            throw new RuntimeException(
                    "PublisherService : Unable to find the 'LoginService' service");
        }
        // Check the login identifier.
        Login l = s.findLogin(loginIdentifier);
        if (l == null) {
            throw new RuntimeException(
                    "PublisherService : Cannot find login identifier '"
                            + loginIdentifier + "'");
        }
        // Find the user service.
        IUserService u = (IUserService) containerRef.find("UserService");
        if (u == null) {
            throw new RuntimeException(
                    "PublisherService : Unable to find the 'UserService' service");
        }
        // Check user membership.
        IUserService us = u.getDomainService(l.getDomainName());
        // Membership is checked in the domain-specific user service for the login's domain, not in
        // the top-level user service.
        if (!us.isAdministrator(l.getUserName())) {
            throw new RuntimeException("PublisherService : User '"
                    + l.getUserName() + "' is not a member of group '"
                    + us.getAdministratorsGroup() + "'");
        }

        return l;
    }

    /**
     * Throws an exception if the login is not an administrator.
     *
     * @param loginIdentifier Session id.
     * @return Login
     * @throws Exception If the login is unknown or not an administrator.
     */
    public final Login adminCheck(String loginIdentifier)
            throws Exception {
        // Uses this instance's container, so it fails with NullPointerException after unload has
        // cleared containerRef.
        return adminCheck(containerRef, loginIdentifier);
    }

    /**
     * Static, so every PublisherService instance in the JVM shares one lock for publication file
     * reads and writes.
     */
    private static Object fileLock = new Object();

    /**
     * Returns null when the file is missing or its path does not resolve directly inside the
     * directory. For example, the name "../configuration" resolves into the parent folder and is
     * rejected before any read.
     */
    private static PublicationSetup readPublication(File directory, String name)
            throws
            FileNotFoundException,
            Exception {
        synchronized (fileLock) {
            File f = new File(directory, name + ".xml");
            if (!isInDirectory(directory, f) || !f.exists()) {
                return null;
            }

            com.torvibex.tool.datakey.DataKey k = DataKeyStoreXML.asDataKey(XMLDocuments
                    .readDocument(f.getPath()));
            PublicationSetup p = (PublicationSetup) DataKeyReader.create(k,
                    PublicationSetup.class.getCanonicalName());

            return p;
        }
    }

    /**
     * Only names ending in ".xml" in any case are read, and a missing or unreadable directory
     * yields an empty array. A single unparsable file throws and aborts the whole listing. The
     * array order is whatever File.list returns.
     */
    private static PublicationSetup[] readPublications(File directory)
            throws
            FileNotFoundException,
            Exception {
        List<PublicationSetup> ret = new ArrayList<PublicationSetup>();
        synchronized (fileLock) {
            String[] files = directory.list();
            for (String file : files != null ? files : new String[0]) {
                if (!file.toLowerCase().endsWith(".xml")) {
                    continue;
                }

                File f = new File(directory, file);
                com.torvibex.tool.datakey.DataKey k = DataKeyStoreXML.asDataKey(XMLDocuments
                        .readDocument(f.getPath()));
                PublicationSetup p = (PublicationSetup) DataKeyReader.create(k,
                        PublicationSetup.class.getCanonicalName());

                // Setups that DataKeyReader returns as null are skipped and not counted in the log
                // line.
                if (p != null) {
                    ret.add(p);
                }
            }
        }

        Message.print("PublisherService", "Read " + ret.size()
                + " publications from '" + directory + "'");

        return ret.toArray(new PublicationSetup[0]);
    }

    /**
     * Replaces the whole stored set. First every file in the directory whose name, without
     * extension, matches no setup name is deleted; then each setup is written as "<name>.xml". The
     * deletion runs before the writes, so a failure while writing leaves stale files already
     * removed and earlier setups already saved.
     */
    private static void writePublications(File directory,
                                          List<PublicationSetup> setups)
            throws Exception {
        synchronized (fileLock) {
            Message.print("PublisherService", "Writing " + setups.size()
                    + " publication setups.");

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // Delete files of publications that are no longer present.
            for (File file : directory.listFiles()) {
                boolean found = false;
                for (PublicationSetup setup : setups) {
                    // There is no break, so the scan goes on after a match; only whether some
                    // setup matched affects the result.
                    if (setup.getName().equals(Files.trimExtension(file.getName()))) {
                        found = true;
                    }
                }

                if (!found) {
                    // A failed delete, such as on a non-empty subdirectory, is logged but does not
                    // stop the save.
                    boolean b = file.delete();
                    if (b) {
                        Message.print("PublisherService", "Deleted '"
                                + file.getPath() + "'");
                    } else {
                        Message.printError("PublisherService", "Failed to delete '"
                                + file.getPath() + "'");
                    }
                }
            }

            // Write live ones.
            for (PublicationSetup setup : setups) {
                try {
                    String fileName = setup.getName() + ".xml";
                    File newFile = new File(directory, fileName);
                    // Rejects names containing path separators or ".." parts before anything is
                    // written for this setup, using the same directory check as readPublication.
                    if (!isInDirectory(directory, newFile)) {
                        throw new IllegalArgumentException("Invalid publication name '"
                                + setup.getName() + "'");
                    }

                    com.torvibex.tool.datakey.DataKey k = DataKeyWriter.getProperties(setup);
                    // The root key is renamed to "Publication" before the key is turned into an
                    // XML document.
                    k.setName("Publication");
                    XMLDocuments.writeDocument(DataKeyStoreXML.asDocument(k),
                            newFile.getPath(), true);

                    Message.printDebug("PublisherService", "Saved '"
                            + newFile.getPath() + "'");
                } catch (Exception e) {
                    Message.printError("PublisherService", e,
                            "An error occurred while saving publication!");
                    // The exception is rethrown after logging, so the caller sees the failure and
                    // the setups after this one are not written.
                    throw e;
                }
            }
        }
    }

    /**
     * True only when the file's canonical parent equals the canonical directory, so files in
     * nested subfolders are rejected as well as paths leading outside. An IOException counts as
     * not inside.
     */
    private static boolean isInDirectory(File directory, File file) {
        try {
            File parent = file.getCanonicalFile().getParentFile();
            return parent != null && parent.equals(directory.getCanonicalFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the first name in array order that starts with the prefix and for which
     * ImageReadManager.read gives a reader. Because this is a prefix test, "map" can match
     * "mapbox.png" before "map.png" if it comes first. The .js file itself also starts with the
     * prefix and is passed over only when no reader is returned for it.
     */
    private static String findImageName(String[] names, String name) {
        for (String n : names) {
            if (!n.startsWith(name)) {
                continue;
            }

            I_ImageReader reader;
            if ((reader = ImageReadManager.read(n)) != null) {
                return n;
            }
        }

        return null;
    }

    /**
     * Each ".js" file counts as a plugin only when an image name sharing its prefix is found. The
     * plugin is still added with a null image when decoding that image fails. A missing directory
     * yields an empty array, and this read does not take fileLock.
     */
    private static PublicationGeocodePlugin[] readGeocodePlugins(File directory) {
        List<PublicationGeocodePlugin> ret = new ArrayList<PublicationGeocodePlugin>();
        String[] files = directory.list();
        for (String file : files != null ? files : new String[0]) {
            if (!Files.hasExtension(file, "js")) {
                continue;
            }

            String name = Files.trimExtension(file);

            // Find Logo.
            String imageFileName = findImageName(files, name);
            if (imageFileName == null) {
                continue;
            }

            String fileName = new File(directory, imageFileName).getPath();
            BufferedImage image = null;

            // Read logo image.
            I_ImageReader reader = null;
            try {
                // A fresh reader is requested by file name and then opened on the full path; only
                // the first image is used.
                if ((reader = ImageReadManager.read(imageFileName)) != null) {
                    reader.open(fileName);
                    image = reader.getImage(0).asBufferedImage();
                }
            } catch (Exception e) {
                Message.printError("PublisherService", e,
                        "Error while reading image '" + imageFileName + "'.");
            } finally {
                // Close errors are ignored so that one bad image does not stop the rest of the
                // listing.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {}
                }
            }

            ret.add(new PublicationGeocodePlugin(name, image));
        }

        return ret.toArray(new PublicationGeocodePlugin[0]);
    }

    /**
     * Every file in the directory is tried as an image, whatever its extension; files without a
     * reader or whose decoding fails are skipped, because only entries with an image are added.
     */
    private static PublicationLogo[] readLogos(File directory) {
        List<PublicationLogo> ret = new ArrayList<PublicationLogo>();
        String[] files = directory.list();
        for (String file : files != null ? files : new String[0]) {
            String fileName = new File(directory, file).getPath();
            String name = Files.trimExtension(file);
            BufferedImage image = null;

            // Read logo image.
            I_ImageReader reader = null;
            try {
                if ((reader = ImageReadManager.read(file)) != null) {
                    reader.open(fileName);
                    image = reader.getImage(0).asBufferedImage();
                }
            } catch (Exception e) {
                Message.printError("PublisherService", e,
                        "Error while reading image '" + file + "'.");
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {}
                }
            }

            // image stays null both when no reader exists for the file and when reading threw, so
            // both cases skip the entry.
            if (name != null && image != null) {
                ret.add(new PublicationLogo(name, image));
            }
        }

        return ret.toArray(new PublicationLogo[0]);
    }

    /**
     * On a cache miss the file is read from disk, and only found setups are stored, so an unknown
     * name goes to disk again on every call. No user check happens here.
     */
    private PublicationSetup getPublication(String name) throws Exception {
        // Never return data for a null name.
        if (name == null) {
            return null;
        }

        // Update cache.
        if (!publicationCache.containsKey(name)) {
            String n = name;
            PublisherService service = this;
            File home = service.serviceDeclaration.getHomeDirectory();
            File directory = new File(home, "publications");
            PublicationSetup setup = readPublication(directory, n);
            if (setup != null) {
                publicationCache.set(name, setup);
            }
        }

        return publicationCache.get(name);
    }

    /**
     * Reads every publication file under the lock on every call, without using the cache.
     */
    private PublicationSetup[] getPublications() throws Exception {
        PublisherService service = this;
        File home = service.serviceDeclaration.getHomeDirectory();
        File directory = new File(home, "publications");

        PublicationSetup[] ret = readPublications(directory);

        return ret;
    }

    /**
     * Decodes every plugin image on each call; nothing is cached.
     */
    private PublicationGeocodePlugin[] getGeocodePlugins() {
        PublisherService service = this;
        File home = service.serviceDeclaration.getHomeDirectory();
        File directory = new File(home, "publication_geocode_plugins");

        PublicationGeocodePlugin[] ret = readGeocodePlugins(directory);

        return ret;
    }

    private PublicationLogo[] getLogos() {
        PublisherService service = this;
        File home = service.serviceDeclaration.getHomeDirectory();
        File directory = new File(home, "publication_logos");

        PublicationLogo[] ret = readLogos(directory);

        return ret;
    }

    /**
     * No adminCheck is done here; the request's login identifier is passed to each Orbit server
     * operation instead. Each dataset is handled on its own, and errors for one dataset, including
     * a null server, are logged so the others still produce legends.
     */
    private GetPublicationReferenceDataSetLegendReply getReferenceDataSetLegend(GetPublicationReferenceDataSetLegendRequest request)
            throws Exception {
        List<PublicationModelLegend> ret = new ArrayList<PublicationModelLegend>();
        IOrbitServer server = (IOrbitServer) containerRef.find("OrbitServer");

        // Check each dataset stored by the publication.
        for (String dataSetName : request.getDataSetNames()) {
            try {
                // Request data set model definition.
                DataSetOperationRequest dreq = new DataSetOperationRequest(
                        request.getLoginIdentifier(),
                        new GetModelDefinitionsOperation(dataSetName));
                DataSetOperationReply rep = (DataSetOperationReply) server.process(dreq);
                GetModelDefinitionsResult res = (GetModelDefinitionsResult) rep
                        .getResult();
                ModelDefinition definition = null;
                ModelDefinition[] array = res.getModelDefinitions();
                for (ModelDefinition def : array) {
                    // Only the model definition with id 1 is used; a dataset without one adds no
                    // legend and is not reported as an error.
                    if (def.getId() == 1L) {
                        definition = def;
                        break;
                    }
                }
                // Check if a spatial model definition exits.
                if (definition != null) {
                    definition.getSpatialObjectType();

                    // Request data set model legend.
                    DataSetOperationRequest legendRequest = new DataSetOperationRequest(
                            request.getLoginIdentifier(),
                            new GetLegendOperation(dataSetName));
                    // The legend is fetched only for datasets where the id 1 definition was found,
                    // and the two calls run one after the other with the same login.
                    DataSetOperationReply legendReply = (DataSetOperationReply) server.process(legendRequest);
                    GetLegendResult legendResult = (GetLegendResult) legendReply
                            .getResult();

                    // A null legend is skipped quietly, so the reply can hold fewer entries than
                    // requested dataset names.
                    if (legendResult.getLegend() != null) {
                        ret.add(PublicationModelLegend.extract(dataSetName,
                                definition, legendResult.getLegend()));
                    }
                }
            } catch (Exception e) {
                Message.printError("PublisherService", e,
                        "Error getting legend for dataset '" + dataSetName
                                + "'");
            }
        }

        Message.print("PublisherService", "Returning " + ret.size() + " legend(s).");

        return new GetPublicationReferenceDataSetLegendReply(
                (PublicationModelLegend[]) ret.toArray(new PublicationModelLegend[0]));
    }

    /**
     * Deletes, recursively, each subdirectory whose name does not resolve to a stored publication
     * through getPublication; plain files are left alone. Names that are found are put into
     * publicationCache as a side effect.
     */
    private void cleanPublications(File httpRootPath) throws Exception {
        for (String runtimePath : httpRootPath.list()) {
            File runtimeDirectory = new File(httpRootPath, runtimePath);
            if (!runtimeDirectory.isDirectory()) {
                continue;
            }

            // Check if this runtime directory is for a currently registered
            // publication.
            PublicationSetup setup = getPublication(runtimePath);
            if (setup == null) {
                // Delete this directory.
                Message.print("PublisherService",
                        "Deleting publication directory '" + runtimePath + "'");
                Files.deleteFile(runtimeDirectory, true);
            }
        }
    }

    /**
     * Collects only top-level files whose lowercased name has an html or htm extension; subfolders
     * and other assets are not copied by publish.
     */
    private static File[] listTemplateFiles(File templateDirectory) {
        List<File> ret = new ArrayList<File>();
        for (String s : templateDirectory.list()) {
            if (Files.hasExtension(s.toLowerCase(), "html")) {
                ret.add(new File(templateDirectory, s));
            }
            if (Files.hasExtension(s.toLowerCase(), "htm")) {
                ret.add(new File(templateDirectory, s));
            }
        }

        return ret.toArray(new File[0]);
    }

    /**
     * Publishes one setup: admin check, template lookup, cleanup of stale publication folders,
     * placeholder substitution of every template into "<www root>/<prefix>/<name>", then two URLs
     * as the reply. Any failed precondition throws before files are written.
     */
    private PublishReply publish(PublishRequest request) throws Exception {
        // Used both to demand that this template exists and as the file name in the first returned
        // URL.
        String primaryFileName = "index.html";

        // Check login information.
        adminCheck(request.getLoginIdentifier());

        // Find the publication setup.
        PublicationSetup publicationSetup = getPublication(request.getPublicationName());
        // Unknown names and names rejected by the directory check in readPublication both end
        // here.
        if (publicationSetup == null) {
            throw new IllegalArgumentException("Publication '"
                    + request.getPublicationName() + "' not found.");
        }
        // The URL is required because it fills the [server] placeholder and starts both returned
        // URLs.
        if (publicationSetup.getPublishURL() == null) {
            throw new IllegalArgumentException("Publication '"
                    + request.getPublicationName()
                    + "' cannot have a null server url.");
        }

        // Trim the server url to avoid double '/'.
        String serverUrl = Strings.rtrim(publicationSetup.getPublishURL(), '/');

        // Load templates.
        File homeDirectory = serviceDeclaration.getHomeDirectory();
        // Templates are read from the home directory, not from the service data directory.
        File templateDirectory = new File(homeDirectory, "publication_template");
        File[] templateFiles = listTemplateFiles(templateDirectory);

        Message.print("PublisherService", "Found " + templateFiles.length
                + " templates.");

        // All html/htm templates are copied, but publishing fails if index.html is not among them.
        File primaryFile = new File(templateDirectory, primaryFileName);
        if (!primaryFile.exists()) {
            throw new Exception("Default template '" + primaryFile.getPath()
                    + "' not found.");
        }

        // Write all files to target directory.
        if (httpRootPath == null) {
            throw new Exception("Failed to find http root directory.");
        }

        // The root path must already exist; it is never created here.
        File rootDirectory = new File(httpRootPath);
        if (!rootDirectory.exists()) {
            throw new Exception("Failed to find http root directory.");
        }

        // Find the publication prefix
        String publicationPrefix = serviceDeclaration.getConfiguration().getChildValue(
                "PublishPrefix", "publications");
        // The prefix defaults to "publications"; meta mappings are applied only to a non-null
        // value.
        if (publicationPrefix != null) {
            publicationPrefix = Settings.replaceMetaMappings(publicationPrefix);
        }

        Message.print("PublisherService", "Publishing prefix is '"
                + publicationPrefix + "'");

        // The publications root is the http root followed by the prefix.
        File publicationdirectory = new File(rootDirectory.getPath()
                + File.separator
                + (publicationPrefix != null ? publicationPrefix + File.separator
                : ""));
        // mkdir creates a single level, so a nested prefix such as "a/b" needs "a" to exist
        // already; the result is not checked.
        if (!publicationdirectory.exists()) {
            Message.print("PublisherService",
                    "Creating publications root directory '"
                            + publicationdirectory + "'");
            publicationdirectory.mkdir();
        }

        // When the prefix resolves to the www root itself, cleaning is skipped, since it would
        // delete every subdirectory of the root that is not a publication name. Otherwise stale
        // folders of other publications are removed on every publish.
        if (!publicationdirectory.equals(rootDirectory)) {
            Message.print("PublisherService", "Cleaning publications...");
            // Clean all publications.
            cleanPublications(publicationdirectory);
        } else {
            Message.printWarning(
                    "PublisherService",
                    "Not cleaning publications directory because publications are stored in the www root directory.");
        }

        // create the publicationDirectory if it do not exists.
        File publicationDirectory = new File(publicationdirectory,
                publicationSetup.getName());
        if (!publicationDirectory.exists()) {
            Message.print("PublisherService",
                    "Creating publication directory '" + publicationDirectory
                            + "'");
            // An existing folder is reused; same-named template outputs are overwritten and other
            // files in it stay.
            publicationDirectory.mkdir();
        }

        // Extract all templates in the publication directory.
        for (File file : templateFiles) {
            File outputFile = new File(publicationDirectory, file.getName());

            // The reader is opened before the try, so if opening the writer fails the finally
            // block still closes the reader; writer is checked for null for that case.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    FileSystem.openInputStream(file.getPath())));
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new OutputStreamWriter(
                        FileSystem.openOutputStream(outputFile.getPath())));

                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.replace("[server]", serverUrl);
                    line = line.replace("[version]", PUBLICATION_API_VERSION);
                    line = line.replace("[username]",
                            nullToEmpty(publicationSetup.getPublishUsername()));
                    line = line.replace("[password]",
                            nullToEmpty(publicationSetup.getPublishPassword()));
                    line = line.replace("[publicationName]",
                            publicationSetup.getName());
                    line = line.replace("[autologin]",
                            "" + (publicationSetup.getPublishUsername() != null));
                    // Lines are written with CRLF endings whatever the template used; both streams
                    // use the platform default charset because no charset is given.
                    writer.write(line);
                    writer.write('\r');
                    writer.write('\n');
                }
            } finally {
                try {
                    reader.close();
                } finally {
                    if (writer != null) {
                        writer.close();
                    }
                }
            }

            Message.print("PublisherService", "Published '"
                    + publicationSetup.getName() + "' to '"
                    + publicationDirectory.getPath() + "'");
        }

        // Compose reply as a list of URLs.
        List<String> urls = new ArrayList<String>();
        urls.add(serverUrl
                + "/"
                + (publicationPrefix != null ? publicationPrefix + "/" : "")
                + publicationDirectory.getName() + "/" + primaryFileName);
        urls.add(serverUrl + "/" + "viewer" + "?publicationName="
                + publicationDirectory.getName());

        PublishReply reply = new PublishReply(urls.toArray(new String[0]));

        return reply;
    }

    /**
     * Keeps the literal "null" out of the substituted template text.
     */
    private static String nullToEmpty(String s) {
        if (s == null) {
            return "";
        }

        return s;
    }

    /**
     * Set in load and replaced by SetPublisherConfigurationRequest; read by getMailConfiguration,
     * applyLogConfiguration and the configuration reply.
     */
    private PublisherConfiguration configuration;

    /**
     * Without configuration.xml the defaults from the no-argument constructor are used and nothing
     * is written back. When the file exists, the read instance is chosen from the file name and
     * its keys are wrapped under a "Configuration" root before the object is built.
     */
    private PublisherConfiguration loadConfiguration() throws Exception {
        PublisherConfiguration ret = null;

        // Load configuration.
        File file = new File(serviceDataPath.getPath(), "configuration.xml");
        if (file.exists()) {
            com.torvibex.tool.datakey.DataKey k = new com.torvibex.tool.datakey.DataKey(
                    "Configuration", "");
            k.addChildren(DataKeyStore.getReadInstance(file.getName())
                    .readFromFile(file.getPath(), file.getPath()));
            ret = (PublisherConfiguration) DataKeyReader.create(k,
                    PublisherConfiguration.class.getCanonicalName());
        } else {
            ret = new PublisherConfiguration();
        }

        // Log the mail properties.
        for (String name : ret.getMailConfiguration().getJavaMailProperties().stringPropertyNames()) {
            Message.print("PublisherService", "Javamail: "
                    + name
                    + " = "
                    + ret.getMailConfiguration().getJavaMailProperties().getProperty(name));
        }

        return ret;
    }

    /**
     * Called at load and after each configuration change, so it must fully rebuild its part of the
     * state every time.
     */
    private void applyLogConfiguration() {
        // Setup the log manager.
        logManager.setEnabled(configuration.logConfiguration.isEnabled());
        logManager.setDataSourceName(configuration.logConfiguration.getDataSourceName());

        // Setup the blacklist.
        Set<String> blacklist = logManager.getTableBlacklist();
        // The three tables are removed first so the blacklist reflects only the current flags, not
        // earlier calls; other entries in the blacklist are untouched.
        blacklist.remove("log_mm_publisher_license_exceeded");
        blacklist.remove("log_mm_publisher_publication_access");
        blacklist.remove("log_mm_publisher_user_logins");

        if (!configuration.logConfiguration.getLogConcurrentUsers()) {
            blacklist.add("log_mm_publisher_license_exceeded");
        }
        if (!configuration.logConfiguration.getLogPublications()) {
            blacklist.add("log_mm_publisher_publication_access");
        }
        // Both the license_exceeded table and the user_logins table follow getLogConcurrentUsers.
        if (!configuration.logConfiguration.getLogConcurrentUsers()) {
            blacklist.add("log_mm_publisher_user_logins");
        }

        // Setup map service.
        mapService.setLegacyMode(configuration.mapServiceLegacy);
    }

    /**
     * Dispatches on the request type in this order. CheckRequest, GetVersionRequest and the legend
     * request skip adminCheck; PublishRequest does its own check inside publish; the other request
     * types check first. Any other type throws RuntimeException.
     */
    public final Object process(Object request) throws Exception {
        if (request instanceof CheckRequest) {
            // Check request.
            return new CheckReply();
        } else if (request instanceof GetVersionRequest) {
            // Version request.
            return new GetVersionReply(Versions.CURRENT_VERSION);
        } else if (request instanceof GetPublisherConfigurationRequest) {
            // Return configuration.
            GetPublisherConfigurationRequest r = (GetPublisherConfigurationRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            // Hands back the live configuration object, not a copy.
            return new GetPublisherConfigurationReply(configuration);
        } else if (request instanceof SetPublisherConfigurationRequest) {
            // Change configuration.
            SetPublisherConfigurationRequest r = (SetPublisherConfigurationRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            // A null configuration is refused before anything in memory or on disk changes.
            if (r.getConfiguration() == null) {
                throw new RuntimeException("Cannot save null configuration.");
            }
            // The in-memory configuration is replaced before the file is written, so if the write
            // throws, the new settings stay active until restart, but the log settings are not
            // applied.
            configuration = r.getConfiguration();

            // Create the xml file.
            PublisherConfiguration c = new PublisherConfiguration(
                    configuration);
            File file = new File(serviceDataPath.getPath(), "configuration.xml");
            com.torvibex.tool.datakey.DataKey k = DataKeyWriter.getProperties(c);
            k.setName("Configuration");
            // The store writer is chosen from the file name, as loadConfiguration does for
            // reading, so the same format is read back.
            DataKeyStore.getWriteInstance(file.getName()).writeToFile(
                    file.getPath(), "Publisher Configuration",
                    new com.torvibex.tool.datakey.DataKey[]{k});

            // Apply changes.
            applyLogConfiguration();

            // Only reached after the file write and applyLogConfiguration have both succeeded.
            return new SetPublisherConfigurationReply();
        } else if (request instanceof GetPublicationsRequest) {
            // Return publication array.
            GetPublicationsRequest r = (GetPublicationsRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            // Return publications.
            return new GetPublicationsReply(getPublications());
        } else if (request instanceof SetPublicationsRequest) {
            // Persist publications.
            SetPublicationsRequest r = (SetPublicationsRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            // The given list is the complete new set; setups missing from it have their files
            // deleted by writePublications.
            List<PublicationSetup> setups = r.getPublications();

            PublisherService service = this;
            File home = service.serviceDeclaration.getHomeDirectory();
            File directory = new File(home, "publications");

            // The cache is cleared only after this write returns; if it throws, cached setups stay
            // as before.
            writePublications(directory, setups);

            // Clear cache.
            publicationCache.clear();

            return new SetPublicationsReply();
        } else if (request instanceof GetPublicationReferenceDataSetLegendRequest) {
            // Return data set legend.
            GetPublicationReferenceDataSetLegendRequest r = (GetPublicationReferenceDataSetLegendRequest) request;
            // Authorization is left to the Orbit server through the login identifier carried in
            // each dataset request.
            return getReferenceDataSetLegend(r);
        } else if (request instanceof PublishRequest) {
            PublishRequest r = (PublishRequest) request;
            return publish(r);
        } else if (request instanceof GetPublicationGeocodePluginsRequest) {
            // Return geocode plugins.
            GetPublicationGeocodePluginsRequest r = (GetPublicationGeocodePluginsRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            return new GetPublicationGeocodePluginsReply(getGeocodePlugins());
        } else if (request instanceof GetPublicationLogosRequest) {
            // Return logos.
            GetPublicationLogosRequest r = (GetPublicationLogosRequest) request;

            // Check login information.
            adminCheck(r.getLoginIdentifier());

            return new GetPublicationLogosReply(getLogos());
        } else {
            throw new RuntimeException(
                    "PublisherService : Cannot handle the given request : "
                            + request);
        }
    }

    /**
     * True as soon as any project's plugin grants access. Projects with no matching plugin are
     * skipped, and a plugin exception counts as no access for that project, so a publication with
     * no projects gives false.
     */
    private boolean hasUserAccess(Login l, PublicationSetup p) {
        for (PublicationProject project : p.getProjects()) {
            PublisherPlugin plugin = findPlugin(project);
            if (plugin == null) {
                continue;
            }

            try {
                if (plugin.hasUserAccess(project, l)) {
                    return true;
                }
            } catch (Exception e) {
                Message.printError("PublisherService", e,
                        "Error accessing the using user service.");
            }
        }

        return false;
    }

    /**
     * A login without a user gets an empty list. All setups are read from disk on each call and
     * filtered through hasUserAccess. If reading fails, the error is logged and an empty list is
     * returned.
     */
    @Override
    public final List<PublicationSetup> listAccessiblePublications(Login l) {
        List<PublicationSetup> ret = new ArrayList<PublicationSetup>();
        if (l.getUser() == null) {
            return ret;
        }

        try {
            l.getUser();

            // For each publication.
            for (PublicationSetup p : getPublications()) {
                // For each publication project.
                if (!hasUserAccess(l, p)) {
                    continue;
                }

                ret.add(p);
            }
        } catch (Exception e) {
            Message.printError("PublisherService", e,
                    "Error accessing the using user service.");
        }

        // Sorted by the name field with String.compareTo, which is case-sensitive, so "Zeta" sorts
        // before "alpha".
        Collections.sort(ret, new Comparator<PublicationSetup>() {
            @Override
            public int compare(PublicationSetup o1, PublicationSetup o2) {
                return o1.name.compareTo(o2.name);
            }
        });
        return ret;
    }

    @Override
    public final List<PublicationGeocodePlugin> listGeocodePlugins() {
        // Arrays.asList gives a fixed-size list, so add and remove on the result throw; each call
        // reads the directory and decodes the images again.
        return Arrays.asList(getGeocodePlugins());
    }

    @Override
    public final List<PublicationLogo> listLogos() {
        return Arrays.asList(getLogos());
    }

    /**
     * Decodes every logo to return one, and compares names exactly and case-sensitively; a null or
     * unknown name gives null.
     */
    @Override
    public final PublicationLogo findLogo(String logoName) {
        // For each logo.
        for (PublicationLogo l : listLogos()) {
            if (l.name.equals(logoName)) {
                return l;
            }
        }

        return null;
    }

    /**
     * Each byte is cast to the char of the same value 0 to 255, so multi-byte UTF-8 text becomes
     * several separate chars. Reading stops when available() reports zero.
     */
    private static String readFileText(File source) throws Exception {
        StringBuilder text = new StringBuilder();
        BufferedInputStream input = new BufferedInputStream(FileSystem.openInputStream(source.getPath()));
        try {
            while (input.available() != 0) {
                text.append((char) input.read());
            }
        } finally {
            input.close();
        }
        return text.toString();
    }

    /**
     * Returns null when the script is missing, resolves outside the plugin folder, or cannot be
     * read; the same directory check as for publications rejects names such as "../x".
     */
    @Override
    public final String getGeocodePluginScript(String name) {
        // Get the directory where plugins are located.
        File homeDirectory = serviceDeclaration.getHomeDirectory();
        File plugins = new File(homeDirectory, "publication_geocode_plugins");

        // Get the script location.
        File script = new File(plugins, name + ".js");
        if (isInDirectory(plugins, script) && script.exists()) {
            try {
                return readFileText(script);
            } catch (Exception e) {
                Message.printError("PublisherService", e,
                        "Error reading script for geocoding plugin '" + name
                                + "'");
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A cache hit is still checked against this login, because getPublication may have cached the
     * setup for another caller. A miss scans only the publications this login can access and
     * caches the match.
     */
    @Override
    public final PublicationSetup findPublication(Login l, String name) {
        if (name == null) {
            return null;
        }

        PublicationSetup ret = publicationCache.get(name);
        if (ret != null) {
            return hasUserAccess(l, ret) ? ret : null;
        }

        // List all publications.
        for (PublicationSetup s : listAccessiblePublications(l)) {
            if (s.getName().equals(name)) {
                ret = s;
                publicationCache.set(name, ret);
                break;
            }
        }

        return ret;
    }

    @Override
    public final String getProblemReportServer() {
        return getMailConfiguration().getConfirmReportServer();
    }

    /**
     * Called by the 60 timer that load registers and unload removes, so problem reports are
     * checked again on each tick after the first check in load.
     */
    public final void timerEvent(Timer timer) {
        publicationService.checkProblemReports();
    }
}
