/*
 * Finds service providers declared in "service.ini" files, one per immediate subdirectory of a
 * service directory, creates them by reflection, loads them in name order and keeps them in a
 * shared holder list. Loading runs from main, the String constructor or loadServices through
 * startServices, which walks resolveAndScanDirectory, scanServiceDirectory, loadConfigFile,
 * parseDeclarations and parseDeclaration. The holders and listeners lists are each guarded by
 * their own monitor, and readers iterate over copies taken under that lock. Listeners hear about
 * each successful load and unload, and in startServices they also get a null provider once the
 * batch is done. runTests reports runtime facts and then hands the same filter to every Testable
 * provider.
 */
package com.torvibex.toolx.network.container;

import com.torvibex.tool.Classes;
import com.torvibex.tool.Platform;
import com.torvibex.tool.Times;
import com.torvibex.tool.Versions;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.identifier.Identifier;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.resources.ResourceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Service Container.
 */
public final class ServiceContainer implements I_ServiceContainer, Timer.Listener {
	/**
	 * Start the service container server instance.
	 */
	public static void main(String[] args) {
		// Anything that escapes from argument parsing, settings initialisation or container
		// construction is logged, and the process then ends with status 1.
		try {
			Arguments arg = new Arguments(args);
			// ---------------------------------------------------------------------
			Start.setServer(true);					// this is the server
			Start.init(arg);						// read application settings
			// ---------------------------------------------------------------------
			String services = arg.getValue("SERVICEDIR", "<SYSTEMPATH>/services");
			// ---------------------------------------------------------------------
			globalContainer = new ServiceContainer(services);
			// Once the container is registered with this timer, timerEvent below runs on each of
			// its ticks and dumps every thread's stack trace.
			SystemTimer.getTimer5().addListener(globalContainer);
		} catch (Exception ex) {
			Message.printError("ServiceContainer", ex, "Error while starting the service container");
			Start.exit(1);
		}
	}

	/**
	 * The Internal Instance.
	 */
	private static ServiceContainer globalContainer = null;

	/**
	 * Get the Internal Instance.
	 * @return null if not yet constructed.
	 */
	public static ServiceContainer peekGlobalServiceContainer() {
		// In main the field is assigned only after the constructor has finished loading every
		// service, so until then this returns null.
		return globalContainer;
	}

	/**
	 * Get the Internal Instance.
	 */
	public static ServiceContainer getGlobalServiceContainer() {
		// If nothing has set the field yet, this creates and keeps a container with no services
		// loaded; it neither scans a directory nor registers with the timer.
		if (globalContainer == null)
			globalContainer = new ServiceContainer();
		return globalContainer;
	}

	/**
	 * the holders of all services
	 */
	private ArrayList<ServiceHolder> holders = new ArrayList<ServiceHolder>();

	/**
	 * the listeners of all services
	 */
	private ArrayList<I_ServiceListener> listeners = new ArrayList<I_ServiceListener>();

	/**
	 * Default Constructor.
	 */
	public ServiceContainer() {
	}

	/**
	 * Constructor with the Service Directory.
	 * @param services Null loads no services.
	 */
	public ServiceContainer(String services) throws Exception {
		// The no-arg constructor runs first. Then startServices loads from the directory, and a
		// null directory loads nothing because resolveAndScanDirectory returns an empty array for
		// it.
		this();
		// ---------------------------------------------------------------------
		startServices(services);
	}

	/**
	 * Parse the Declaration of a Service.
	 * @return Null if the service has no valid declaration.
	 */
	private static ServiceDeclaration parseDeclaration(DataKey dk, File configFile) throws Exception {
		// SHARENAME is read only when NAME is missing altogether. A NAME key that is present but
		// empty rejects the declaration, even if SHARENAME has a value.
		DataKey dkName = dk.getChild("NAME");
		if (dkName == null)
			dkName = dk.getChild("SHARENAME");
		if (dkName == null || dkName.getValue().length() == 0) {
			Message.print("ServiceContainer", "Service has no 'NAME' property");
			return null;
		}
		// A missing or empty CLASSNAME rejects the declaration, and the log message names it by
		// the name resolved above.
		DataKey dkClassName = dk.getChild("CLASSNAME");
		if (dkClassName == null || dkClassName.getValue().length() == 0) {
			Message.print("ServiceContainer", "Service '" + dkName.getValue() + "' has no 'CLASSNAME' property");
			return null;
		}
		DataKey dkParameters = dk.getChild("PARAMETERS");
		// A missing PARAMETERS key is replaced by an empty key, so parameters becomes a
		// zero-length array rather than null.
		if (dkParameters == null)
			dkParameters = new DataKey("PARAMETERS", "");
		// Only the children's values are kept, in child order: children a=x and b=y give ["x",
		// "y"], and their key names are dropped.
		String[] parameters = new String[dkParameters.getChildCount()];
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = dkParameters.getChildAt(i).getValue();

		// When there is no CONFIGURATION key, the PARAMETERS key is used as the configuration,
		// including the empty substitute made above.
		DataKey configurationDK = dk.getChild("CONFIGURATION");
		if (configurationDK == null)
			configurationDK = dkParameters;
		// The File passed in by loadConfigFile is the directory that holds the ini file, not the
		// ini file itself.
		return new ServiceDeclaration(dkName.getValue(), dkClassName.getValue(), parameters, configurationDK, configFile);
	}

	/**
	 * Parse the Declarations of all Services in a configuration.
	 * Invalid declarations are skipped.
	 */
	private static ServiceDeclaration[] parseDeclarations(DataKey rootDK, File configFile) throws Exception {
		// SERVICES is tried first and AGENTSTART second. If neither exists, the exception is
		// logged per file by scanServiceDirectory, so other services still load, but
		// readDeclarations passes it to its caller.
		DataKey dkList = rootDK.getChild("SERVICES");
		if (dkList == null)
			dkList = rootDK.getChild("AGENTSTART");
		if (dkList == null)
			throw new RuntimeException("ServiceContainer : Key 'SERVICES' not found in service configuration");

		ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
		// Each child of the list key is one declaration. Invalid ones come back as null, already
		// logged, and are dropped, so valid entries keep their order from the file.
		for (int i = 0; i < dkList.getChildCount(); i++) {
			ServiceDeclaration sd = parseDeclaration(dkList.getChildAt(i), configFile);
			// ---------------------------------------------------------------------
			if (sd != null)
				list.add(sd);
		}
		// ---------------------------------------------------------------------
		return list.toArray(new ServiceDeclaration[0]);
	}

	/**
	 * Read the Declarations of a service configuration file into the list.
	 * Files not ending in ".ini" are ignored.
	 */
	private static void loadConfigFile(String configFileName, ArrayList<ServiceDeclaration> list) throws Exception {
		// The extension check ignores case: "SERVICE.INI" is read, while "service.cfg" returns at
		// once and adds nothing.
		if (!configFileName.toLowerCase().endsWith(".ini"))
			return;
		File configFile = new File(configFileName);
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "Loading service config '" + configFileName + "'");
		// ---------------------------------------------------------------------
		DataKeyStore dks = DataKeyStore.getReadInstance(configFileName);
		// The top-level keys read from the file are placed under a synthetic root so that
		// parseDeclarations can find SERVICES as an ordinary child.
		DataKey[] dk     = dks.readFromFile(configFileName, configFileName);
		DataKey   rootDK = new DataKey("_ROOT_", "");
		rootDK.addChildren(dk);
		// ---------------------------------------------------------------------
		ServiceDeclaration[] sd = parseDeclarations(rootDK, configFile.getParentFile());
		for (int i = 0; i < sd.length; i++)
			list.add(sd[i]);
	}

	/**
	 * Read the Declarations of a service configuration file.
	 * @return Empty if the file is not an ".ini" file.
	 */
	public static ServiceDeclaration[] readDeclarations(String configFileName) throws Exception {
		ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
		loadConfigFile(configFileName, list);
		return list.toArray(new ServiceDeclaration[0]);
	}

	/**
	 * Scan a Directory for Service Declaration.
	 * Basically, create a ServiceDeclaration array with the list of all services in a directory.
	 */
	private static ServiceDeclaration[] scanServiceDirectory(String serviceDirName) throws Exception {
		ArrayList<ServiceDeclaration> list = new ArrayList<ServiceDeclaration>();
		Message.print("ServiceContainer", "Scanning service directory '" + serviceDirName + "'");
		// ---------------------------------------------------------------------
		String[] dirs = new File(serviceDirName).list();
		if (dirs == null) dirs = new String[0];
		// ---------------------------------------------------------------------
		Arrays.sort(dirs);
		for (int i = 0; i < dirs.length; i++) {
			// The try wraps each entry on its own, so one unreadable or malformed service.ini is
			// logged and the scan goes on with the next one.
			try {
				File dir = new File(serviceDirName, dirs[i]);
				if (!dir.isDirectory())
					continue;
				// Only a file named exactly "service.ini" in an immediate subdirectory is read.
				// Files lying directly in the service directory and deeper levels are ignored.
				File configFile = new File(dir, "service.ini");
				if (!configFile.exists())
					continue;
				// ---------------------------------------------------------------------
				loadConfigFile(configFile.getPath(), list);
			} catch (Exception ex) {
				Message.printError("ServiceContainer", ex, "Error while reading service configuration file");
			}
		}
		return list.toArray(new ServiceDeclaration[0]);
	}

	/**
	 * Scan a Directory for Service Declaration.
	 * Basically, create a ServiceDeclaration array with the list of all services in a directory.
	 * @param serviceDirName Null are ignored.
	 */
	private static ServiceDeclaration[] resolveAndScanDirectory(String serviceDirName) throws Exception {
		ServiceDeclaration[] sdArray = new ServiceDeclaration[0];
		// ---------------------------------------------------------------------
		if (serviceDirName != null)
			sdArray = scanServiceDirectory(Settings.replaceMetaMappings(serviceDirName));
		return sdArray;
	}

	/**
	 * Start Services.
	 * @param services the service directory, may contain meta mappings.
	 */
	private void startServices(String services) throws Exception {
		ServiceDeclaration[] declarations = resolveAndScanDirectory(services);
		// ---------------------------------------------------------------------
		ArrayList<ServiceHolder> newHolders = new ArrayList<ServiceHolder>();
		Message.print("ServiceContainer", "Checking services");
		for (int i = 0; i < declarations.length; i++) {
			try {
				// find takes the same monitor again, which is reentrant, so the check for an
				// existing name and the add happen as one step against other holders-locked code.
				// Two declarations with the same name, even in different case, therefore create
				// only the first; the second is reported as existing.
				synchronized (holders) {
					ServiceDeclaration dec = declarations[i];
					I_ServiceProvider service = find(dec.getName());
					if (service == null) {
						Message.print("ServiceContainer", "Creating service '" + dec.getName() + "'");
						// The class needs a public no-argument constructor. A class that does not
						// implement I_ServiceProvider fails the cast. Either failure is caught
						// below and logged, and nothing is added to holders.
						service = (I_ServiceProvider) Class.forName(Classes.checkClassName(dec.getClassName())).newInstance();
						ServiceHolder sh = new ServiceHolder(dec, service);
						holders.add(sh);
						newHolders.add(sh);
					} else {
						Message.print("ServiceContainer", "Existing service '" + dec.getName() + "'");
					}
				}
			} catch (Exception ex) {
				Message.printError("ServiceContainer",  ex, "Error while creating service '" + declarations[i].getName() + "'");
			}
		}
		// ---------------------------------------------------------------------
		Collections.sort(newHolders, new Comparator<ServiceHolder>() {
			@Override
			public int compare(ServiceHolder o1, ServiceHolder o2) {
				return o1.getDeclaration().getName().compareTo(o2.getDeclaration().getName());
			}
		});
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "The service load sequence is:");
		for (ServiceHolder sh: newHolders) {
			Message.print("ServiceContainer", "Service '" + sh.getDeclaration().getName() + "'");
		}
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "Loading " + newHolders.size() + " new services");
		for (ServiceHolder sh: newHolders) {
			boolean loaded = false;
			try {
				Message.print("ServiceContainer", "Loading service '" + sh.getDeclaration().getName() + "'");
				// The holder was added to holders before this call, so find() and list() can
				// return a provider that is still loading; a provider whose load throws is removed
				// again, and the listener notification is skipped for it.
				sh.getProvider().load(this, sh.getDeclaration());
				// loaded becomes true only after the provider's load returns. If a listener throws
				// after that, the error is logged but the holder stays registered.
				loaded = true;
				synchronized (listeners) {
					// Iterating over a copy keeps a listener that adds or removes listeners on
					// this thread, where the lock is reentrant, from disturbing the loop.
					for (I_ServiceListener customizer: listeners.toArray(new I_ServiceListener[0]))
						customizer.loadedService(this, sh.getProvider());
				}
			} catch (Exception ex) {
				Message.printError("ServiceContainer", ex, "Error while loading service '" + sh.getDeclaration().getName() + "'");
				if (!loaded) {
					synchronized (holders) {
						holders.remove(sh);
					}
				}
			}
		}
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "Loaded all new services");
		// Each listener gets one call with a null provider per startServices run, even when no new
		// service was created or every load failed.
		synchronized (listeners) {
			for (I_ServiceListener customizer: listeners.toArray(new I_ServiceListener[0]))
				customizer.loadedService(this, null);
		}
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "Finished loading services");
	}

	/**
	 * Start Services.
	 * @param services the service directory, may contain meta mappings. Null is ignored.
	 */
	public final void loadServices(String services) throws Exception {
		// A null directory returns before any scan, so listeners get no null-provider call in that
		// case.
		if (services == null) return;
		startServices(services);
	}

	/**
	 * Start the default Services.
	 */
	public final void loadDefaultServices() throws Exception {
		// This is the same default directory that main uses when no SERVICEDIR argument is given.
		loadServices("<SYSTEMPATH>/services");
	}

	/**
	 * Get all Holders.
	 */
	private ServiceHolder[] snapshotHolders() {
		// The copy is taken under the lock, so callers can walk it without holding the lock while
		// loads and unloads change the live list.
		synchronized (holders) {
			return holders.toArray(new ServiceHolder[0]);
		}
	}

	/**
	 * Get a service.
	 */
	@Override
	public final I_ServiceProvider find(String srvName) {
		ServiceHolder[] holders = snapshotHolders();
		for (int i = 0; i < holders.length; i++) {
			ServiceHolder sh = holders[i];
			String name = sh.getDeclaration().getName();
			// Names are matched without regard to case, and the first holder in list order wins. A
			// null srvName matches nothing, so the method returns null.
			if (name != null && name.equalsIgnoreCase(srvName))
				return sh.getProvider();
		}
		return null;
	}

	/**
	 * Find a Declaration.
	 */
	public final ServiceDeclaration getDeclaration(I_ServiceProvider srv) {
		ServiceHolder[] holders = snapshotHolders();
		for (int i = 0; i < holders.length; i++) {
			ServiceHolder sh = holders[i];
			// Providers are matched by identity (==), not equals, so only the registered instance
			// itself finds its declaration.
			if (sh.getProvider() == srv)
				return sh.getDeclaration();
		}
		return null;
	}

	/**
	 * Get a List of the currently loaded services.
	 */
	public final I_ServiceProvider[] list() {
		ServiceHolder[] holders = snapshotHolders();
		// The result can include providers that startServices has added but is still loading.
		I_ServiceProvider[] services = new I_ServiceProvider[holders.length];
		for (int i = 0; i < services.length; i++)
			services[i] = holders[i].getProvider();
		return services;
	}

	/**
	 * Load a Service.
	 */
	@Override
	public final void load(ServiceDeclaration declaration) throws Exception {
		// Unlike startServices, this does not check for an existing name, so a second provider
		// with the same name can be registered. The provider's load runs before it is added to
		// holders, so one that fails is never registered and its exception reaches the caller.
		I_ServiceProvider service = (I_ServiceProvider) Class.forName(Classes.checkClassName(declaration.getClassName())).newInstance();
		// ---------------------------------------------------------------------
		service.load(this, declaration);
		// ---------------------------------------------------------------------
		synchronized (holders) {
			holders.add(new ServiceHolder(declaration, service));
		}
		synchronized (listeners) {
			for (I_ServiceListener customizer: listeners.toArray(new I_ServiceListener[0]))
				customizer.loadedService(this, service);
		}
	}

	/**
	 * Unload a Service.
	 */
	public final void unload(I_ServiceProvider service) throws Exception {
		// Only the first holder holding this exact instance is removed. Listeners and the
		// provider's unload are still called when the provider was never registered.
		synchronized (holders) {
			for (int i = 0; i < holders.size(); i++) {
				if (holders.get(i).getProvider() == service) {
					holders.remove(i);
					break;
				}
			}
		}
		// Listeners are told about the unload before the provider's own unload method runs.
		synchronized (listeners) {
			for (I_ServiceListener customizer: listeners.toArray(new I_ServiceListener[0]))
				customizer.unloadedService(this, service);
		}
		// ---------------------------------------------------------------------
		service.unload();
	}

	/**
	 * Add Listener.
	 */
	public final void addListener(I_ServiceListener listener) {
		synchronized (listeners) {
			// Nothing prevents duplicates: a listener added twice gets every event twice, and one
			// removeListener call takes out only its first occurrence.
			listeners.add(listener);
		}
	}

	/**
	 * Remove Listener.
	 */
	public final void removeListener(I_ServiceListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	// ---------------------------------------------------------------------
	// Testable
	// ---------------------------------------------------------------------

	/**
	 * Method of the interface 'Testable'
	 */
	@Override
	public final void runTests(String prefix, String filter, List<TestResult> resultList) throws Exception {
		Message.print("ServiceContainer", "Testing the service container");
		// ---------------------------------------------------------------------
		prefix = prefix + "ServiceContainer";
		String path = prefix + ".System";
		if (filter.equals(path + ".StartTime") || filter.equals("*")) {
			String result = "" + Times.DATETIME_FORMAT.format(Start.getStartTime());
			resultList.add(new TestResult(path, "StartTime", result, null));
		}
		if (filter.equals(path + ".OperatingSystem") || filter.equals("*")) {
			String result = System.getProperty("os.name") + " - " + System.getProperty("os.version") + " ("+ System.getProperty("os.arch") + ")";
			resultList.add(new TestResult(path, "OperatingSystem", result, null));
		}
		if (filter.equals(path + ".Platform") || filter.equals("*")) {
			String result = Platform.getPlatformName();
			resultList.add(new TestResult(path, "Platform", result, null));
		}
		if (filter.equals(path + ".JavaRuntimeVersion") || filter.equals("*")) {
			String result = System.getProperty("java.runtime.version");
			resultList.add(new TestResult(path, "JavaRuntimeVersion", result, null));
		}
		if (filter.equals(path + ".JavaHome") || filter.equals("*")) {
			String result = System.getProperty("java.home");
			resultList.add(new TestResult(path, "JavaHome", result, null));
		}
		if (filter.equals(path + ".JavaDataModel") || filter.equals("*")) {
			String result = System.getProperty("sun.arch.data.model") + " bit";
			resultList.add(new TestResult(path, "JavaDataModel", result, null));
		}
		if (filter.equals(path + ".JavaInstance") || filter.equals("*")) {
			String result = "" + Identifier.getRuntimeIdentifier();
			resultList.add(new TestResult(path, "JavaInstance", result, null));
		}
		if (filter.equals(path + ".AvailableProcessors") || filter.equals("*")) {
			String result = "" + Runtime.getRuntime().availableProcessors();
			resultList.add(new TestResult(path, "AvailableProcessors", result, null));
		}
		if (filter.equals(path + ".SystemPath") || filter.equals("*")) {
			String result = Settings.getMetaMapping("<SYSTEMPATH>");
			resultList.add(new TestResult(path, "SystemPath", result, null));
		}
		if (filter.equals(path + ".LibPath") || filter.equals("*")) {
			String result = Settings.getMetaMapping("<LIBPATH>");
			resultList.add(new TestResult(path, "LibPath", result, null));
		}
		if (filter.equals(path + ".HostName") || filter.equals("*")) {
			String result = Settings.getMetaMapping("<HOSTNAME>");
			resultList.add(new TestResult(path, "HostName", result, null));
		}
		if (filter.equals(path + ".HostIP") || filter.equals("*")) {
			String result = Settings.getMetaMapping("<HOSTIP>");
			resultList.add(new TestResult(path, "HostIP", result, null));
		}
		if (filter.equals(path + ".UsedMemory") || filter.equals("*")) {
			// Division by 1024 twice truncates: 1,610,612,736 used bytes give "1536 MB", and
			// anything under 1,048,576 bytes gives "0 MB". The "2" variants report the raw byte
			// counts instead.
			String result = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024/1024 + " MB";
			resultList.add(new TestResult(path, "UsedMemory", result, null));
		}
		if (filter.equals(path + ".UsedMemory2") || filter.equals("*")) {
			String result = "" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			resultList.add(new TestResult(path, "UsedMemory2", result, null));
		}
		if (filter.equals(path + ".FreeMemory") || filter.equals("*")) {
			String result = Runtime.getRuntime().freeMemory()/1024/1024 + " MB";
			resultList.add(new TestResult(path, "FreeMemory", result, null));
		}
		if (filter.equals(path + ".FreeMemory2") || filter.equals("*")) {
			String result = "" + Runtime.getRuntime().freeMemory();
			resultList.add(new TestResult(path, "FreeMemory2", result, null));
		}
		if (filter.equals(path + ".TotalMemory") || filter.equals("*")) {
			String result = Runtime.getRuntime().totalMemory()/1024/1024 + " MB";
			resultList.add(new TestResult(path, "TotalMemory", result, null));
		}
		if (filter.equals(path + ".TotalMemory2") || filter.equals("*")) {
			String result = "" + Runtime.getRuntime().totalMemory();
			resultList.add(new TestResult(path, "TotalMemory2", result, null));
		}
		if (filter.equals(path + ".MaxMemory") || filter.equals("*")) {
			String result = Runtime.getRuntime().maxMemory()/1024/1024 + " MB";
			resultList.add(new TestResult(path, "MaxMemory", result, null));
		}
		if (filter.equals(path + ".MaxMemory2") || filter.equals("*")) {
			String result = "" + Runtime.getRuntime().maxMemory();
			resultList.add(new TestResult(path, "MaxMemory2", result, null));
		}
		if (filter.equals(path + ".SoftwareVersion") || filter.equals("*")) {
			String result = Versions.CURRENT_VERSION;
			resultList.add(new TestResult(path, "SoftwareVersion", result, null));
		}
		if (filter.equals(path + ".SoftwareVersionDate") || filter.equals("*")) {
			String result = Versions.CURRENT_VERSION_DATE;
			resultList.add(new TestResult(path, "SoftwareVersionDate", result, null));
		}
		if (filter.equals(path + ".SoftwareBuildDate") || filter.equals("*")) {
			String result = ResourceManager.getMostRecentBuildDate();
			// ResourceManager may have no build date, and "unknown" is reported in that case.
			if (result == null) result = "unknown";
			resultList.add(new TestResult(path, "SoftwareBuildDate", result, null));
		}
		// ---------------------------------------------------------------------
		// Test Paths
		// ---------------------------------------------------------------------
		for (int i = 0; i < 10; i++) {
			String label = Settings.get("file.monitor." + i + ".label");
			if (label == null) continue;
			String name = Settings.get("file.monitor." + i + ".path");
			if (name == null) continue;
			if (filter.equals(prefix + ".FileMonitor." + label) || filter.equals("*")) {
				// path is switched to the FileMonitor group here, and no System check after this
				// point uses it.
				path = prefix + ".FileMonitor";
				File f = new File(name);
				String result = "" + f.exists();
				resultList.add(new TestResult(path, label, result, null));
			}
		}
		// ---------------------------------------------------------------------
		Message.print("ServiceContainer", "Testing all services");
		// Each Testable provider gets the same prefix and filter. An exception from one provider
		// is logged and the remaining providers are still tested.
		ServiceHolder[] holders = snapshotHolders();
		for (int i = 0; i < holders.length; i++) {
			ServiceHolder sh = holders[i];
			if (!(sh.getProvider() instanceof Testable))
				continue;
			try {
				Message.print("ServiceContainer", "Testing service [" + sh.getProvider().getClass().getName() + "]");
				((Testable)sh.getProvider()).runTests(prefix, filter, resultList);
			} catch (Exception ex) {
				Message.printError("ServiceContainer", ex, "Error while running tests on service [" + sh.getProvider().getClass().getName() + "]");
			}
		}
		// The count covers every entry in resultList, including any the caller had already put in
		// before this call.
		Message.print("ServiceContainer", "Found " + resultList.size() + " test results");
	}

	// ---------------------------------------------------------------------
	// Timer.Listener
	// ---------------------------------------------------------------------

	/**
	 * Timer Tick.
	 */
	public final void timerEvent(Timer timer) {
		// The timer argument is not used: every tick from any timer this is registered on prints
		// every thread's stack trace.
		Message.print("ServiceContainer", "Printing all stacktraces for the service container");
		Message.printAllStackTraces();
	}
}
