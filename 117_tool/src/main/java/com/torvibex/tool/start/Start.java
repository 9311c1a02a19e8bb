package com.torvibex.tool.start;

import com.torvibex.tool.Files;
import com.torvibex.tool.LookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Platform;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.application.AppConfiguration;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.dialog.MemoryMonitor;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.image.util.MetadataExtractorThumbnailLoader;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.message.MessagePrinter;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.resources.ResourceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.SettingsUtil;
import com.torvibex.tool.ui.OrbitComponents;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The Start class performs startup configuration to prepare the
 * application for user code to be run.  This includes setting up
 * meta mappings, logging, the proxy, optionally starting monitors, etc.
 */
public final class Start {

	// Settings used by the class:

	public static final String LANGUAGENAME	 					= "system.languagename";
	public static final String LANGUAGEFILE	 					= "system.languagefile";
	public static final String LOGFILE 		 					= "system.logfile";
	public static final String TEMPDIR 		 					= "system.tempdir";
	public static final String LOGALL  		 					= "system.logall";
	public static final String IMAGEPATH  		 				= "system.imagepath";
	public static final String MEMORYMONITOR 		 			= "system.memorymonitor";
	public static final String SPLASH  		 					= "system.splash";
	public static final String LICENSEFILE  		 			= "system.licensefile";
	public static final String OPENDOCUMENT  		 			= "system.opendocument";
	public static final String EXTENSION_DIR					= "system.extension.dir";

	public static final String DEBUG_LANGUAGE_SETTINGS			= "debug.language.settings";

	public static final String USERDATAPATH						= "system.userdatapath";
	public static final String SYSTEMDATAPATH					= "system.systemdatapath";
	public static final String LOGINFILE						= "system.loginfile";

	public static final String WINDOW_MAXIMIZED					= "client.window.maximized";

	public static final String BRANDING							= "system.branding";

	public static final String MESSAGE_TIMESTAMP_FORMAT			= "system.message.timestamp.format";

	public static final String APPLICATION_STYLE				= "system.application.style";

	private static long startTime = 0L;

	private static boolean applet = false;
	private static boolean server = false;

	private static Arguments arguments = null;
	private static AppConfiguration appConfiguration = null;
	private static ToolApplication application = null;

	private static String logFileName = null;
	private static MessagePrinter messagePrinter = null;

	// The list of Beta components available:
	private static ArrayList<String> betaItems = new ArrayList<String>();

	private static boolean simplifiedApplication = false;

	/**
	 * Return the start time, the time that Start.init() was called, which
	 * will be the application start time (using System.currentTimeMillis()),
	 * in milliseconds.
	 * @return timestamp of application start
	 */
	public static long getStartTime() {
	    return startTime;
	}

	/**
	 * Get the up-time for the application.
	 * @return total amount of milliseconds application has been running
	 */
	public static long getUpTime() {
		// Before init has run, startTime is 0, so this returns milliseconds since the epoch.
		return (System.currentTimeMillis() - startTime);
	}
	
	/**
	 * Return a date string suitable for use in log filenames, default backup filenames, etc.
	 * The value returned has the format yyyy.MM.dd.HH.mm.ss for the current time.
	 * @return string identifying a timestamp file
	 */
	public static String getTimeStamp() {
		// A new formatter is built on every call because SimpleDateFormat instances are not
		// thread-safe. The zero-padded, most-significant-first fields make the stamps sort
		// chronologically as plain text.
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		return format.format(new java.util.Date());
	}

	/**
	 * Return the value of a system property.  If accessing the property
	 * fails with a runtime exception, "<UNKNOWN>" is returned.
	 * @param propName system property identifier
	 * @return value of this system property
	 */
	private static String getSystemProperty(String propName) {
		// A property that is simply absent returns null, not "<UNKNOWN>". Only a runtime exception
		// during the lookup gives "<UNKNOWN>".
		String value = "<UNKNOWN>";
		try { value = System.getProperty(propName); }
		catch ( RuntimeException e ) { // just leave it as unknown
		}
		return value;
	}

	/**
	 * Determine if the application is running as an applet.  This is called by
	 * methods or threads that cannot directly determine if the application is running
	 * as an applet or not.
	 * @return true if applet is running, false if not
	 */
	public static boolean isApplet() {
		return applet;
	}

	/**
	 * Set whether or not the application is running as an applet
	 * @param isApplet whether or not the application is running as an applet
	 */
	public static void setApplet(boolean isApplet) {
		applet = isApplet;
	}

	/**
	 * Return whether the current running application is in server mode
	 * @return true if target application is server, false if not
	 */
	public static boolean isServer() {
		return server;
	}

	/**
	 * set the application is server mode.
	 * @param server
	 */
	public static void setServer(boolean server) {
		Start.server = server;
	}

	/**
	 * Method used to initialize the core system.  This typically does not start the application,
	 * but rather provides logging, meta mappings, etc.
	 * The initialization uses an empty argument list.
	 */

	public static void init() {

		init(new Arguments());

	}

	/**
	 * This method passes arguments as an argument list from the terminal command and parses them into
	 * an Arguments object.
	 * @param args the arguments the start will be initialized with (as they are given in the terminal)
	 */
	public static void init(String args[]) {

		init(new Arguments(args));

	}

	/**
	 * This method initializes Start with a argument list. The Arguments object can be read by getting it with
	 * the method getArguments.
	 * @param arguments Arguments object containing the arguments which will be used for the initialization of start
	 */
	public static void init(Arguments arguments) {
		init(arguments, null, null);
	}

	/**
	 * The same as the other init methods, but setting runtime properties and language properties directly (used for server mode)
	 * @param arguments for initialization
	 * @param runtimeProperties to set
	 * @param languageProperties to set
	 */
	public static void init(Arguments arguments, Properties runtimeProperties, Properties languageProperties) {
		// startTime is taken before any other work, so getUpTime() includes the whole init.
		// Calling init again resets it.
		startTime = System.currentTimeMillis();

		Message.print("Start", "Initializing application");

		// Save the arguments so they can be post-processed as needed by other
		// modules...

		Start.arguments = arguments;
		
		// Set up the system path as a meta mapping.
		
		String systemPath = arguments.getValue("systempath", "." );
		// <SYSTEMPATH> is mapped first because the defaults for USERDATAPATH, SYSTEMDATAPATH,
		// LOGFILE and the startup file all expand it.
		Settings.setMetaMapping("<SYSTEMPATH>", systemPath );

		// Get the library path; it is not used when it matches the system path.
		
		String libPath = arguments.getValue("libpath");
		if ( (libPath != null) && libPath.equals(systemPath) ) {
			// Don't use the library path because it is the same as the system path.
			libPath = null;
		}
		
		Message.print("Start","Adding library path '" + libPath + "' to application configuration" );
		
		appConfiguration = new AppConfiguration();
				
		// Get the resource file settings from the arguments or default
		// settings.

		ResourceManager.initialize(arguments);

		// If extra properties were provided (e.g., as in server mode), set them.
		
		if ( runtimeProperties != null ) {
			// The extra properties are added after ResourceManager.initialize so they go into the
			// runtime and language sets it has just built.
			ResourceManager.add(ResourceManager.getRuntimeProperties(), runtimeProperties);
		}
		if ( languageProperties != null ) {
			ResourceManager.add(ResourceManager.getRuntimeLanguageProperties(), languageProperties);
		}
		
		// Finally print the properties that are in effect:

		Message.print("Start", "Runtime Properties : ");

		for ( String propertyKey : ResourceManager.getRuntimeProperties().stringPropertyNames() ) {

			Message.print("Start",propertyKey
				+ " = " + ResourceManager.getRuntimeProperties().getProperty(propertyKey));

		}

		// Apply the message timestamp format, if set.
		
		int messageTimestampFormat = 
			Numbers.getInteger(
				Settings.get(MESSAGE_TIMESTAMP_FORMAT),0);
		// 0 is both the fallback for a missing or unparsable setting and the signal to keep the
		// default timestamp format of Message.
		if ( messageTimestampFormat != 0 ) {
			Message.setTimestampFormat(messageTimestampFormat);
		}
		
		Message.print("Start", "Initializing (" + getTimeStamp() + ")");
		Message.print("Start", "Version " + Versions.CURRENT_VERSION + " dated " +
			Versions.CURRENT_VERSION_DATE);
			// Call the following in try/catch for security reasons, which
			// may cause a SecurityException...

		try {
			// Each system property is read in its own try block, so one failure leaves the other
			// mappings intact.
			Settings.setMetaMapping("<USERHOME>",
				Files.trimDirectoryName(
						System.getProperty("user.home")) );
		}
		catch ( RuntimeException e ) {
			Message.printWarning("Start", "Unable to get user home directory property");
		}

		try {
			Settings.setMetaMapping("<USERDIR>", Files.trimDirectoryName(System.getProperty("user.dir")));
		}
		catch ( RuntimeException e ) {
			Message.printWarning("Start","Unable to get user directory property");
		}

		try {
			Settings.setMetaMapping("<USERNAME>", System.getProperty("user.name"));
		}
		catch ( RuntimeException e ) {
			Message.printWarning("Start","Unable to get user name property");
		}
		try {
			String tempDir = Settings.get(TEMPDIR);
			if ( tempDir == null ) {
				// Use the Java property default
				tempDir = System.getProperty("java.io.tmpdir");
			}
			// The TEMPDIR setting may itself contain meta mappings, so they are resolved before
			// the trailing separator is trimmed.
			Settings.setMetaMapping("<TEMPDIR>",
					Files.trimDirectoryName(
						Settings.replaceMetaMappings(
								tempDir)) );
		}
		catch ( RuntimeException e ) {
			Message.printWarning("Start","Unable to get temporary directory");
		}

		// Set the host name and address.

		try {
			// getLocalHost throws the checked UnknownHostException, which is why Exception is
			// caught. Both host mappings stay unset when it fails.
			InetAddress host = InetAddress.getLocalHost();
			Settings.setMetaMapping("<HOSTIP>",host.getHostAddress());
			Settings.setMetaMapping("<HOSTNAME>",host.getHostName());
		}
		catch ( Exception e ) {
			// No need for a stack trace here since non-essential.
			Message.printWarning("Start","Unable to get host IP and address");
		}
				
		// Add the path for the user data files (by default below the
		// SYSTEMPATH) and create the directory if needed.
		
		String userdatapath = Settings.replaceMetaMappings(
			Settings.get(USERDATAPATH,"<SYSTEMPATH>" + "/users/" + "<USERNAME>" + "/"));
		
		// The default user data path depends on <USERNAME>, so this must come after the user name
		// mapping above.
		Settings.setMetaMapping("<USERDATAPATH>", userdatapath );
		
		// In server mode no directories are created. Only the meta mappings are set.
		if ( !server ){
			if ( !(new File(userdatapath)).exists() ) {
				(new File(userdatapath)).mkdirs();
			}
		}
		
		// Set the system data path.

		String systemdatapath = Settings.replaceMetaMapping(
			Settings.replaceMetaMappings(
				Settings.get(SYSTEMDATAPATH,"<SYSTEMPATH>" + "/system/")),"<ALLUSERSPROFILE>" , System.getenv("ALLUSERSPROFILE"));
		
		// <ALLUSERSPROFILE> is filled from the environment variable of that name after the other
		// mappings are resolved.
		Settings.setMetaMapping("<SYSTEMDATAPATH>", systemdatapath );
		
		if ( !server ){
			if ( !(new File(systemdatapath)).exists() ) {
				File systemDataDir = new File(systemdatapath);
				systemDataDir.mkdirs();

				// Make the new directory writable for all users.
				try {
					// Only a directory created in this run is made writable. An existing directory
					// is left as it is.
					Files.setGlobalWritable(systemDataDir);
				}
				catch (Exception e){
					Message.printError("Start", "Failed to make <SYSTEMDATAPATH> world writable.");
				}
			}
		}
		
		boolean logAll = false;
		String logAllString = Settings.get(LOGALL,"false");
		// Only the text "true", in any case, turns logging to file on. Anything else, including a
		// typo, leaves it off.
		if ( logAllString.equalsIgnoreCase("true") ) {
			logAll = true;
		}
		// Reset on every init, so a later init without LOGALL does not report a stale file name.
		logFileName = null;
		
		if ( logAll ) {
			// Set up the log file either in the temporary directory or otherwise
			// based on a user setting.
			
			logFileName = Settings.get(LOGFILE,"<TEMPDIR>/application.log");
			
			try {
				// Resolve the filename.
				
				logFileName = Settings.replaceMetaMappings(logFileName);
				
				// Replace the timestamp.
				logFileName = Settings.replaceMetaMapping(logFileName,
					"<TIMESTAMP>", getTimeStamp() );
				String value = Settings.get("system.logfile.pagecount");
				int pageCountInt = Numbers.getInteger(value, 0);
				if ( pageCountInt < 0 ) {
					pageCountInt = 0;
				}
				value = Settings.get("system.logfile.pagesize");
				int pageSizeInt = Numbers.getInteger(value, 16);
				// A zero or negative page size becomes 1 MB rather than being rejected. A negative
				// page count is clamped to 0 above.
				if ( pageSizeInt <= 0 ) {
					pageSizeInt = 1;
				}
				Message.print( "Start", "Logging to file '" + logFileName + "'" );
				messagePrinter = new MessagePrinter(new File(logFileName),
					pageCountInt,
					// Convert size in MB to bytes:
					pageSizeInt << 10 << 10, true );
				// The printer is registered before the header lines below are printed, so those
				// lines reach the file. Messages printed earlier in init are not in it.
				Message.addListener(messagePrinter);
				
				// Print Log Start Information In The File
				
				Message.print("Start", "Initializing log (" +
					getTimeStamp() + ")");
				Message.print("Start", "Version " + Versions.CURRENT_VERSION + " dated " +
					Versions.CURRENT_VERSION_DATE);	
				Message.print("Start", "Runtime settings: " +
					ResourceManager.getRuntimeProperties());

			}
			catch ( Exception e ) {
				// Continue without the log file.
				e.printStackTrace();
			}
		}

		String operatingSystem = "unknown";
		
		try {
			operatingSystem = System.getProperty("os.name") + " - " + System.getProperty("os.version")
					+ " (" + System.getProperty("os.arch") + ")";
		}
		catch ( RuntimeException e ) {
			operatingSystem = "unknown";
			Message.printError("Start", e, "Unable to get the operating system properties" );
		}
		
		// The canonical path is computed only so that an unreachable system path gets reported.
		String _systemPath = Settings.replaceMetaMappings("<SYSTEMPATH>");
		if ( _systemPath != null ) {
			try {
				(new File(_systemPath)).getCanonicalPath();
			}
			catch ( IOException e ) {
				Message.printError("Start", e, "Cannot get canonical path of '" + _systemPath + "'" );
			}
		}
		// The argument is read again here rather than reusing libPath above. Without a libpath
		// argument, <LIBPATH> falls back to the resolved system path.
		if ( getArguments().has("libpath") ) {
			String libpath = getArguments().getValue("libpath");
			String libpath2 = null;
			if ( libpath != null ) {
				try {
					libpath2 = (new File(libpath)).getCanonicalPath();
				}
				catch ( IOException e ) {
					Message.printError("Start", e, "Cannot get canonical path of '" + libpath + "'" );
				}
			}
			Settings.setMetaMapping("<LIBPATH>",libpath2);
			File libdir = (libpath2 != null) ? new File(libpath2) : null;
			if ( (libdir != null) && !libdir.exists() ) {
				// Create the directory...
				boolean created = libdir.mkdirs();
				if ( !created ) {
					// Log a warning.
					Message.printWarning("Start", "Failed to create library directory" );
				}
			}
		}
		else {
			Settings.setMetaMapping("<LIBPATH>", _systemPath );
		}

		// Initialize information about language settings.
		Settings.setDebugLanguageSettings(Settings.get(DEBUG_LANGUAGE_SETTINGS,"false").equalsIgnoreCase("true"));
		
		Message.print("Start", "Operating system : " + operatingSystem);
		Message.print("Start", "Platform : " + Platform.getPlatformName());	
		Message.print("Start", "Java " + getSystemProperty("java.runtime.version") + " (home is '" +
			getSystemProperty("java.home") + "')");
		Message.print("Start", "Data model size is " + getSystemProperty("sun.arch.data.model") + " bit");
		Runtime runtime = Runtime.getRuntime();
		Message.print("Start", "Current memory : " + Strings.bytesToString(runtime.totalMemory()));
		Message.print("Start", "Maximum memory : " + Strings.bytesToString(runtime.maxMemory())
				+ " (" + runtime.maxMemory() + ")");
		Message.print("Start", "Available processors : " + runtime.availableProcessors() );
		Message.print("Start", "Applet? " + Start.isApplet() );
		Message.print("Start", "The language is '" + ResourceManager.getLanguage() + "'" );
		Message.print("Start", "Debugging language settings? " + Settings.getDebugLanguageSettings() );

		if ( logAll ) {
			Message.print("Start", "Opened log-file : " + logFileName );
		}
		Message.print("Start", "<SYSTEMPATH> is '" + Settings.getMetaMapping("<SYSTEMPATH>") + "'" );
		Message.print("Start", "<LIBPATH> is '" + Settings.getMetaMapping("<LIBPATH>") + "'" );
		Message.print("Start", "<SYSTEMDATAPATH> is '" + Settings.getMetaMapping("<SYSTEMDATAPATH>") + "'" );
		Message.print("Start", "<USERDATAPATH> is '" + Settings.getMetaMapping("<USERDATAPATH>") + "'" );
		Message.print("Start", "<TEMPDIR> is '" + Settings.getMetaMapping("<TEMPDIR>") + "'" );
		Message.print("Start", "<USERDIR> is '" + Settings.getMetaMapping("<USERDIR>") + "' (current dir)" );
		Message.print("Start", "<USERNAME> is '" + Settings.getMetaMapping("<USERNAME>") + "'" );
		Message.print("Start", "<USERHOME> is '" + Settings.getMetaMapping("<USERHOME>") + "'" );
		Message.print("Start", "<HOSTNAME> is '" + Settings.getMetaMapping("<HOSTNAME>") + "'" );
		Message.print("Start", "<HOSTIP> is '" + Settings.getMetaMapping("<HOSTIP>") + "'" );

		// Proxy settings
		try {
			// The proxy values come from JVM system properties, not from Settings. The "" defaults
			// keep trim() from seeing null.
			String httpsProxyHost = System.getProperty("https.proxyHost","").trim();
			String httpsProxyPort = System.getProperty("https.proxyPort","").trim();
			String httpsProxyUser = System.getProperty("https.proxyUser","").trim();
			String httpsProxyPassword = System.getProperty("https.proxyPassword","").trim();

			Message.print("Start", "Checking proxy settings" );

			if ( httpsProxyHost.length() > 0 ) {
				Message.print("Start", "Detected proxy settings" );
				Message.print("Start", "The https proxy host is '" + httpsProxyHost + "'");
				Message.print("Start", "The https proxy port is '" + httpsProxyPort + "'");
				Message.print("Start", "The https proxy user is '" + httpsProxyUser + "'");
				// Only the password length is logged, never its text.
				Message.print("Start", "The https proxy password length is " + httpsProxyPassword.length() );

				// The authenticator is only installed when both user and password are non-empty. A
				// host alone only gets logged.
				if ( (httpsProxyUser.length() > 0) && (httpsProxyPassword.length() > 0) ) {
					
					Message.print("Start", "Initializing authenticated proxy" );
					
					Message.print("Start", "Clearing the list of disabled authentication schemes" );
					// The JDK's default disabled list for proxy tunneling includes Basic
					// authentication. Setting both lists to empty lets the credentials below be
					// sent to the proxy.
					System.setProperty("jdk.http.auth.tunneling.disabledSchemes","");
					System.setProperty("jdk.http.auth.proxying.disabledSchemes","");
					
					Message.print("Start", "Changing the default authenticator" );
					// This replaces the JVM-wide default authenticator. It returns the proxy
					// user and password only for proxy authentication requests.
					Authenticator.setDefault(new Authenticator() {
						protected PasswordAuthentication getPasswordAuthentication() {
						if ( getRequestorType() != Authenticator.RequestorType.PROXY ) {
							return null;
						}
						return new PasswordAuthentication(httpsProxyUser, httpsProxyPassword.toCharArray());
						}
					});
					Message.print("Start", "Finished setting up the authenticated proxy" );
				}
			}
		} catch ( Exception e ) {
			Message.printError("Start",
				e, "Error while initializing proxy" );
		}
		// Proxy settings implementation END

		// Activate the look and feel.
		try {
			OrbitComponents.init();
			// Set the application look and feel, except for automated runs and server mode.
			if ( !getArguments().has("automated") && !Start.isServer() ) {
				LookAndFeel.setLookAndFeel("com.torvibex.app.torvibex.theme.OrbitLookAndFeel");
			}
		}
		catch ( Exception e ) {
			Message.printError( "Start", e, "Error while setting look-and-feel" );
		}

		try {
			String value = Settings.get(MEMORYMONITOR,"false");
			if ( value.equalsIgnoreCase("true") ) {
				new MemoryMonitor();
			}
		}
		catch ( Exception e ) {
			Message.printError("Start", e, "Error while showing memory monitor" );
		}

		// Patching thumbnail loader class from metadata-extractor library.
		try {
			// This and the extension step each log their own failure, so startup continues past
			// either one.
			MetadataExtractorThumbnailLoader.patchThumbnailLoader();
		}
		catch ( Exception e ) {
			Message.printError("Start", e, "Error while patching metadata extractor thumbnail loader" );
		}

		// Extension manager initialization
		try {
			ExtensionManager.initialize();
		}
		catch ( Exception e ) {
			Message.printError("Start", e, "Error while initializing extensions" );
		}

		// Get application style
		String style = Start.getStartupApplicationStyle(Start.getApplicationStyle());
		boolean simplifiedApp = false;
		// Only "simplified", in any case, selects the simplified application. Null, blank or any
		// other value means advanced.
		if (style != null && style.trim().length() != 0) {
			simplifiedApp = style.equalsIgnoreCase("simplified");
		}

		Start.simplifiedApplication = simplifiedApp;
		Message.print("Start", "Simplified Application? '" + simplifiedApp + "'");

		// Initialize what to do when application shuts down.
		new ExitListener();

	}

	/**
	 * Return the Arguments object which was used to instantiate Start or null (if don't used one).
	 * Note that Arguments might have been modified by other modules that
	 * use command line arguments but are started after Start.
	 * @return Arguments object which was used to instantiate Start
	 */
	public static Arguments getArguments() {
		return arguments;
	}

	/**
	 * Set the Arguments object for the core system.
	 * @param args Arguments object
	 */
	public static void setArguments(Arguments args) {
		arguments = args;
	}

	/** 
	 * Returns the configuration of the application (which can be of an AppConfiguration-type).
	 * @return an object that contains the configuration of the application.
	 * @throws RuntimeException thrown if the application configuration is null (not already set/initialized)
	 * @see AppConfiguration
	 */
	public static AppConfiguration getAppConfiguration() {
		// Fails fast when init has not run, instead of handing out null.
		if (appConfiguration == null) {
			throw new RuntimeException("Start : The application configuration has not been set");
		}
		return appConfiguration;
	}

	/**
	 * Gets the application of the console.
	 * @return currently toolApplication running
	 */
	public static ToolApplication getApplication() {
		return application;
	}

	/**
	 * Sets the application of the console.
	 * @param toolApplication application that will be set
	 */
	public static void setApplication(ToolApplication toolApplication) {
		// Null is ignored, so once an application is set it cannot be cleared through this method.
		if (toolApplication == null) {
			return;
		}
		if (toolApplication == application) {
			return;
		}
		application = toolApplication;
	}

	/**
	 * Call this to exit the application.
	 * This logs the memory usage, closes the log file and exits using System.exit().
	 * @param code integer code to pass to System.exit()
	 */
	public static void exit(int code) {
		try {	
		
			Message.print("Start", "Application exit (code " + code + ")");
			// The figures are in kilobytes, so a 512 MB heap is printed as 524288K.
			int total = (int) (Runtime.getRuntime().totalMemory() / 1024);
			int free = (int) (Runtime.getRuntime().freeMemory() / 1024);
			int used = total - free;
			int max = (int) (Runtime.getRuntime().maxMemory() / 1024);
			Message.print("Start", "Allocated memory : " + total + "K, free " + free + "K, used " + used + "K, max " + max + "K"); 
			
			// The log file is closed before System.exit so the shutdown lines above end up in it.
			if ( messagePrinter != null ) {
				messagePrinter.close();
			}
		}
		catch (Exception e) {
			// nothing to be done anyway, the application exits below
			e.printStackTrace();
		}
		// Reached even if the logging above fails, so the exit code is always passed on.
		System.exit(code);
	}

	/**
	 * Return the name of the log file (if requested by LOGALL).
	 * @return the log file name.
	 */
	public static String getLogFileName () {
		return logFileName;
	}

	/**
	 * Print the system environment variables.
	 */
	public static void printEnvironmentVariables() {
		Map m = System.getenv();
		if ( m == null ) {
			return;
		}
		ArrayList keys = new ArrayList();
		keys.addAll(m.keySet());
		// Keys are sorted without regard to case, so for example "Path" and "PATH" appear next to
		// each other.
		Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
		Message.print("Start", "Printing the " + keys.size() + " system environment variables:");
		String key;
		for ( Iterator i = keys.iterator(); i.hasNext(); ) {
			key = (String)i.next();
			Message.print("Start", key + "=" + (String)m.get(key));
		}
	}

	// ************************************************************************************
	// Branding settings.
	// ************************************************************************************

	/**
	 * Returns the branding the application is initialized with.
	 *
	 * @return The branding string (default "orbit").
	 */
	public static String isBrandingOrbit() {
		// Despite the name, this returns the branding string, "orbit" by default, not a boolean.
		return Settings.get(BRANDING,"orbit");
	}

	public static String getFrameIcon() {
		String branding = "";
		branding = isBrandingOrbit();
			String  icon = "app_logoframe.png";
		// Branding values are compared without regard to case. Any unknown value keeps the default
		// file name.
		if (branding.equalsIgnoreCase("trimble")) {
			icon = "app_logoframe_trimble.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			icon = "app_logoframe_bentley.png";
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			icon = "app_logoframe_infrasolutions.png";
		}
		return icon;
	}

	public static String getToolbarIcon() {
		String branding = "";
		branding = isBrandingOrbit();
			// Every branding currently yields the same toolbar icon.
			String  icon = "toolbar_orbit.png";
		if (branding.equalsIgnoreCase("trimble")) {
			icon = "toolbar_orbit.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			icon = "toolbar_orbit.png";
		}
		return icon;
	}

	public static String getPoweredByIcon() {
		String branding = "";
		branding = isBrandingOrbit();
		
		String  icon = "poweredby.png";
		if (branding.equalsIgnoreCase("trimble")) {
			icon = "poweredby_trimble.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			icon = "poweredby_bentley.png";
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			icon = "poweredby_infrasolutions.png";
		}
		
		return icon;
	}
	
	public static String getWebsiteFrontpage() {
		String branding = "";
		branding = isBrandingOrbit();
			// For the three named brandings the address comes from the "website.frontpage" setting
			// and is empty when that is unset.
			String  url = "https://www.vendor.example";
		if (branding.equalsIgnoreCase("trimble")) {
			url = Settings.get("website.frontpage","");
		}
		if (branding.equalsIgnoreCase("bentley")) {
			url = Settings.get("website.frontpage","");
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			url = Settings.get("website.frontpage","");
		}
		return url;
	}

	public static String getWatermarkDemo() {
		String branding = "";
		branding = isBrandingOrbit();
		
		String  image = "Watermark-Demo.png";
		if (branding.equalsIgnoreCase("trimble")) {
			image = "Watermark-Demo-Trimble.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			image = "Watermark-Demo-Bentley.png";
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			image = "Watermark-Demo-Infrasolutions.png";
		}
		
		return image;
	}

	public static String getWatermarkTrial() {
		String branding = "";
		branding = isBrandingOrbit();
		
		String  image = "Watermark-Trial.png";
		if (branding.equalsIgnoreCase("trimble")) {
			image = "Watermark-Trial-Trimble.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			image = "Watermark-Trial-Bentley.png";
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			image = "Watermark-Trial-Infrasolutions.png";
		}
		
		return image;
	}

	public static String getWatermarkAcademic() {
		String branding = "";
		branding = isBrandingOrbit();
		
		String  image = "Watermark-Academic.png";
		if (branding.equalsIgnoreCase("trimble")) {
			image = "Watermark-Academic-Trimble.png";
		}
		if (branding.equalsIgnoreCase("bentley")) {
			image = "Watermark-Academic-Bentley.png";
		}
		if (branding.equalsIgnoreCase("infrasolutions")) {
			image = "Watermark-Academic-Infrasolutions.png";
		}
		
		return image;
	}

	public static String getLicenseLegalFile() {
		// The default path points to the parent of the system path. Null is returned when the file
		// does not exist.
		String filename = Settings.get("system.help.license_legal","<SYSTEMPATH>/../legal.txt");
		File file = new File(Settings.replaceMetaMappings(filename));
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	/**
	 * Get properties from startup-file.
	 * @param props parameters with user path to get properties.
	 * @return the startup properties, or null in server mode or on error
	 */
	public static Properties getStartupProperties(Properties props) {
		try {
			// In server mode no startup file is read.
			if (server) {
				return null;
			}
			Object path = props.get("system.userdatapath");
			String startupSettingsFile = "";
			if (path != null) {
				// Resolve the user data path given in the properties.
				Settings.setMetaMapping("<USERHOME>",
					Files.trimDirectoryName(
							System.getProperty("user.home")) );

				startupSettingsFile = Settings.replaceMetaMappings(path.toString());

				startupSettingsFile = SettingsUtil.getStartupLocation(startupSettingsFile);
			}
			else {
				// Without a user data path, the location is built from the system path and the
				// user.name property, like the USERDATAPATH default in init.
				startupSettingsFile =
					Settings.replaceMetaMappings(
						"<SYSTEMPATH>" + "/users/"
							+ System.getProperty("user.name"));
				startupSettingsFile =
					SettingsUtil.getStartupLocation(startupSettingsFile);
			}
			File fProps = new File(startupSettingsFile);
			Message.print("Start","Get startup properties '" + fProps.getPath() + "' : " + fProps.exists());
			
			// Unlike the no-argument overload, this result is not cached, so the file is read on
			// every call.
			return Resources.getProperties(startupSettingsFile);
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup properties with username." );
		}
		return null;
	}

	/**
	 * Cache shared by all the startup getters and setters below. The setters change this same
	 * object and then write it out.
	 */
	private static Properties startupProperties = null;

	/**
	 * Get properties configured by default.
	 * @return the cached startup properties, or null in server mode or on error
	 */
	public static Properties getStartupProperties() {
		try {
			if (server) {
				return null;
			}
			if (startupProperties != null) {
				return startupProperties;
			}
			String startupSettingsFile = SettingsUtil.getStartupLocation();

			Properties props = Resources.getProperties(startupSettingsFile);
			// A missing startup file is created with these defaults on first access, so later
			// reads find it.
			if (props == null) {
				// Create a fresh instance & store
				props = new Properties();
				// The stored style starts from the APPLICATION_STYLE setting, so the first run
				// follows the configured style.
				props.put("app_style", getApplicationStyle());
				props.put("beta","false");
				props.put("asset_inventory", "false");
				props.put("library", "false");
				props.put("language", Settings.get(LANGUAGENAME,"english"));
				props.put("workspacecolor", "false");
				props.put("storage_unit", "metric");
				Resources.setProperties(startupSettingsFile, props, "Application Startup");
			}

			Message.print("Start","Startup properties = " + props);

			// The cache is only filled after a successful read. After an exception null is
			// returned and the next call reads the file again.
			startupProperties = props;

			return props;
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup properties." );
		}
		return null;
	}

	/**
	 * Writes the modified startup properties.
	 * @param props
	 */
	private static void writeStartupProperties(Properties props) {
		try {
			String startupSettingsFile = SettingsUtil.getStartupLocation();
			Resources.setProperties(startupSettingsFile, props, "Application Startup");
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while write startup properties." );
		}
	}

	/**
	 * "advanced" is used when APPLICATION_STYLE is not set.
	 */
	private static String getApplicationStyle() {
		return Settings.get(APPLICATION_STYLE, "advanced");
	}

	/**
	 * Set the application style to value in props.
	 * @param appStyle
	 */
	private static void setStartupApplicationStyle(String appStyle) {
		try {
			// The change goes into the cached properties first, so readers in this process see it
			// even if the write fails.
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("app_style", appStyle);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'app_style'." );
		}
	}

	/**
	 * Checks the application style inside props.
	 * @param defaultStyle
	 * @return The default style if cannot access to the props-file.
	 */
	private static String getStartupApplicationStyle(String defaultStyle) {
		// The default style is returned when the properties are unavailable or have no "app_style"
		// key.
		try {
			Properties props = getStartupProperties();
			if (props == null) {
				return defaultStyle;
			}
			Object style = props.get("app_style");
			if (style == null) {
				return defaultStyle;
			}
			return style.toString();
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup 'app_style'." );
		}
		return defaultStyle;
	}

	public static void setApplicationStyleAdvanced() {
		setStartupApplicationStyle("advanced");
	}

	public static void setApplicationStyleSimplified() {
		setStartupApplicationStyle("simplified");
	}

	public static boolean isSimplifiedApplication() {
		return simplifiedApplication;
	}

	public static String getItemLanguage() {
		return "language";
	}

	/**
	 * Set the language to value in props.
	 * @param language
	 */
	public static void setStartupLanguage(String language) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put(Start.getItemLanguage(), language);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'language'." );
		}
	}

	/**
	 * Checks the language inside props.
	 * @return "english" if cannot access to the props-file.
	 */
	public static String getStartupLanguage() {
		try {
			Properties props = getStartupProperties();
			if (props == null) {
				return "english";
			}
			// A missing "language" key also gives "english".
			return props.getProperty(Start.getItemLanguage(), "english");
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup 'language'." );
		}
		return "english";
	}

	/**
	 * If the user is allowed to use the beta-version (devel) components or not.
	 * Stored in the property-file with key 'beta'.
	 * @param use
	 */
	public static void setStartupBeta(boolean use) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				// Stored as the text "true" or "false".
				props.put("beta", "" + use);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'beta'." );
		}
	}

	/**
	 * If the user is allowed to use the 'asset inventory' components or not.
	 * Stored in the property-file with key 'asset_inventory'.
	 * @param use
	 */
	public static void setStartupAssetInventory(boolean use) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("asset_inventory", "" + use);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'asset_inventory'." );
		}
	}

	/**
	 * If the user is allowed to use the 'library' components or not.
	 * Stored in the property-file with key 'library'.
	 * @param use
	 */
	public static void setStartupLibrary(boolean use) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("library", "" + use);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'library'." );
		}
	}
	/**
	 * Gets the components with the beta option added (to be shown).
	 * @return html text listing the beta components, or null if there are none
	 */
	public static String getBetaItems() {
		// Items are joined with <br>, so ["A", "B"] gives "<html>A<br>B</html>". An empty list
		// gives null.
		String text = "";
		for (int i=0;i<betaItems.size();i++) {
			String item = betaItems.get(i);
			if (text.length() == 0) {
				text = item;
			}
			else {
				text += "<br>" + item;
			}
		}
		if (text.length() == 0) {
			return null;
		}
		return "<html>" + text + "</html>";
	}

	/**
	 * Checks if the beta-option is allowed or not
	 * in the properties-file (configuration).
	 * @param forceException if true, beta is reported as disabled
	 * @param component to know if this component is already included in the list
	 * @return true if the beta option is enabled
	 */
	public static boolean isStartupBeta(boolean forceException, String component) {
		// With forceException set, the component is not recorded in the beta list either.
		if (forceException) {
			return false;
		}
		try {
			// Collect the beta items
			String toAdd = component;
			// Each component is recorded once, whether or not beta is enabled.
			if (component != null && !betaItems.contains(toAdd)) {
				betaItems.add(toAdd);
			}
			// Check the beta option
			Properties props = getStartupProperties();
			if (props == null) {
				return false;
			}
			// A missing key becomes the text "null", which is passed to Numbers.getBoolean with
			// false as the default.
			return Numbers.getBoolean("" + props.get("beta"), false);
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while check is startup 'beta' enabled." );
		}
		return false;
	}

	/**
	 * Read once and then kept, so setStartupAssetInventory only takes effect for this check after
	 * a restart.
	 */
	private static Boolean startupAssetInventory = null;

	/**
	 * Checks if the asset_inventory option is allowed or not
	 * in the properties-file (configuration).
	 * @return true if the asset inventory option is enabled
	 */
	public static boolean isStartupAssetInventoryEnabled() {
		try {
			if (startupAssetInventory != null) {
				return startupAssetInventory;
			}
			Properties props = getStartupProperties();
			boolean result = false;
			if (props != null) {
				result = Numbers.getBoolean("" + props.get("asset_inventory"), false);
			}
			startupAssetInventory = result;
			return result;
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while check is startup 'asset_inventory' enabled." );
		}
		return false;
	}

	/**
	 * The cached startup library option.
	 */
	private static Boolean startupLibrary = null;

	/**
	 * Checks if the library option is allowed or not
	 * in the properties-file (configuration).
	 * @return true if the library option is enabled
	 */
	public static boolean isStartupLibraryEnabled() {
		try {
			if (startupLibrary != null) {
				return startupLibrary;
			}
			Properties props = getStartupProperties();
			boolean result = false;
			if (props != null) {
				result = Numbers.getBoolean("" + props.get("library"), false);
			}
			startupLibrary = result;
			return result;
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while check is startup 'library' enabled." );
		}
		return false;
	}

	/**
	 * Set the if the shape color in workspace should be used.
	 * @param enabled
	 */
	public static void setStartupWorkspacecolor(boolean enabled) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("workspacecolor", "" + enabled);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'workspacecolor'." );
		}
	}

	/**
	 * Checks if the colors of the workspace shapes can be used.
	 *
	 * @return always false, this option is not used.
	 */
	public static boolean isStartupWorkspacecolor() {
		return false;
	}

	public static void setStartupUsername(String value) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("username", value);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'username'." );
		}
	}

	/**
	 * Checks the username (prior login).
	 *
	 * @return The username used for prior login
	 * (empty if none or unknown).
	 */
	public static String getStartupUsername() {
		try {
			Properties props = getStartupProperties();
			if (props == null) {
				return "";
			}
			Object value = props.get("username");
			if (value == null) {
				return "";
			}
			return value.toString();
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup 'username'." );
		}
		return "";
	}

	public static String getUsername() {
		String username = getStartupUsername();
		// A blank stored username falls back to the <USERNAME> mapping, and to "unknown" if that
		// gives null.
		if (username == null || username.trim().length() == 0) {
			username = Settings.replaceMetaMappings("<USERNAME>");
		}
		if (username == null) {
			username = "unknown";
		}
		return username;
	}

	private static void setStartupStorageUnit(String value) {
		try {
			Properties props = getStartupProperties();
			if (props != null) {
				props.put("storage_unit", value);
				writeStartupProperties(props);
			}
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while set startup 'storage_unit'." );
		}
	}

	private static String getStartupStorageUnit() {
		try {
			Properties props = getStartupProperties();
			if (props == null) {
				return "metric";
			}
			Object value = props.get("storage_unit");
			if (value == null) {
				return "metric";
			}
			return value.toString();
		}
		catch (Exception e) {
			Message.printError("Start", e, "Error while get startup 'storage_unit'." );
		}
		return "metric";
	}

	public static boolean hasStorageUnitMetric() {
		String startupStorageUnit = getStartupStorageUnit();
		// The comparison is case-sensitive, so "Metric" or a blank value counts as neither metric
		// nor binary.
		if (startupStorageUnit == null || startupStorageUnit.trim().length() == 0) {
			return false;
		}
		return startupStorageUnit.equals("metric");
	}

	public static boolean hasStorageUnitBinary() {
		String startupStorageUnit = getStartupStorageUnit();
		if (startupStorageUnit == null || startupStorageUnit.trim().length() == 0) {
			return false;
		}
		return startupStorageUnit.equals("binary");
	}

	public static void setStorageUnitMetric() {
		setStartupStorageUnit("metric");
	}

	public static void setStorageUnitBinary() {
		setStartupStorageUnit("binary");
	}

	public static ToolAction setBetaLabel(ToolAction component) {
		String label = component.getLabel();
		component.setLabel(getBetaLabel(label));
		return component;
	}

	public static String getBetaLabel(String label) {
		String betaLabel = label;
		String betaText = " (Beta)";
		// Adding the suffix is idempotent, so "Export" becomes "Export (Beta)" and stays that way
		// on repeated calls.
		if (!betaLabel.endsWith(betaText)) {
			betaLabel += betaText;
		}
		return betaLabel;
	}

	/**
	 * All members are static, so no instances are created.
	 */
	private Start() {}

}
