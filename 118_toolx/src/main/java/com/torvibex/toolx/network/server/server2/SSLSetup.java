package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;

import java.io.BufferedInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;

/**
 * Helper class to set up SSL authentication.
 *
 */
final class SSLSetup
{
	/**
	 * Log level.
	 *
	 */
	static int logLevel = 0;

	/**
	 * Error count.
	 *
	 */
	static int errorCount = 0;

	/**
	 * Construct.
	 * This is a static class, so the constructor prevents the instantiation.
	 *
	 */
	private SSLSetup()
	{
		return;
	}

	/**
	 * Create key managers that manage our own certificates.
	 *
	 * @param keyStore Key store containing our own certificates and private keys.
	 * @param password Password to the key store.
	 *
	 * @return Array of managers.
	 *
	 * @throws Exception if an error occurs.
	 *
	 */
	private static KeyManager[] createKeyManagers(KeyStore keyStore,char[] password) throws Exception
	{
		String algorithm;
		KeyManagerFactory factory;
		KeyManager[] managers;

		algorithm = KeyManagerFactory.getDefaultAlgorithm();
		Message.print("SSLSetup","Default key factory algorithm '" + algorithm + "'");
		factory = KeyManagerFactory.getInstance(algorithm);
		factory.init(keyStore,password);

		// Enumerate:

		managers = factory.getKeyManagers();
		Message.print("SSLSetup","Listing key managers:");
		for (int index = 0; index < managers.length; index++){
			Message.print("SSLSetup","Key manager " + index + " : '" + managers[index].getClass().getName() + "'");
		}

		return managers;
	}

	/**
	 * Create SSL context for the given filename of the key store.
	 *
	 * @param keyStoreFile The file name of the key store.
	 *
	 * @return The SSL context.
	 *
	 * @throws Exception if the file does not exist and on other errors.
	 *
	 */
	static SSLContext createSslContext(String keyStoreFile) throws Exception
	{
		// Load password:

		String passwordFile;
		ArrayList<String> lines;
		char[] password;

		Message.print("SSLSetup","Reading keystore '" + keyStoreFile + "'");

		// The password comes from a separate file whose name is derived from the keystore name
		// with extension "pwd".
		passwordFile = FileSystem.replaceExtension(keyStoreFile,"pwd");
		lines = null;

		if (FileSystem.exists(passwordFile))
			lines = FileSystem.readWholeTextFile(passwordFile);

		if (lines == null)
			password = null;
		else{
			Message.print("SSLSetup","Read password file, " + lines.size() + " lines");

			// Only the first line is used, after StringEncoder.decode. A missing or empty file
			// leaves password null and fails below.
			if (lines.size() > 0)
				password = StringEncoder.decode(lines.get(0)).toCharArray();
			else
				password = null;
		}

		if (password == null)
			throw new RuntimeException("SSLSetup : Unable to find the password file for keystore '" + keyStoreFile + "'");

		// Load key store:

		KeyStore keyStore;
		BufferedInputStream input;

		// The keystore type is chosen by suffix, case-sensitively; a name ending in ".JKS" is
		// rejected.
		if (keyStoreFile.endsWith(".jks"))
			keyStore = KeyStore.getInstance("JKS");
		else if (keyStoreFile.endsWith(".jceks"))
			keyStore = KeyStore.getInstance("JCEKS");
		else if (keyStoreFile.endsWith(".p12") || keyStoreFile.endsWith(".pfx"))
			keyStore = KeyStore.getInstance("PKCS12");
		else
			throw new RuntimeException("SSLSetup : Invalid keystore filename '" + keyStoreFile + "'");

		input = new BufferedInputStream(FileSystem.openInputStream(keyStoreFile));
		try{
			keyStore.load(input,password);
		}
		finally{
			input.close();
		}
		Message.print("SSLSetup","Read keystore with " + keyStore.size() + " entries");

		// Set up the context:

		SSLContext context;
		KeyManager[] keyManagers;
		String protocol;

		// The protocol name comes from the "ssl.setup.protocol" setting; an unknown name makes
		// getInstance throw.
		protocol = Settings.get("ssl.setup.protocol","TLS");
		Message.print("SSLSetup","Using SSL protocol '" + protocol + "'");
		context = SSLContext.getInstance(protocol);
		// The store password is also used to recover private keys, so key entries must share it.
		keyManagers = createKeyManagers(keyStore,password);
		Message.print("SSLSetup","Not using trust managers");
		// With null trust managers and a null random source, SSLContext uses its provider
		// defaults.
		context.init(keyManagers,null,null);

		// The password array is zeroed only after the context is initialized, because both the
		// load and the key managers need it.
		for (int index = 0; index < password.length; index++)
			password[index] = 0;

		return context;
	}

	/**
	 * Drop the ciphers that are disabled in the settings.
	 *
	 * @param enabledCiphers List of enabled ciphers.
	 * @param connectionid Connection identifier only passed in for logging messages.
	 * @param logLevel Log level only passed in for logging messages.
	 *
	 * @return The remaining ciphers, or {@code null} if no cipher is disabled.
	 *
	 */
	private static String[] filterCiphers(String[] enabledCiphers,int connectionid,int logLevel)
	{
		ArrayList<String> newCiphers;
		boolean disabledCipherFound;

		newCiphers = new ArrayList<>();
		disabledCipherFound = false;

		for (String cipher : enabledCiphers){
			boolean disabled;

			// A cipher is dropped only when its "ssl.disable.cipher.<name>" setting is "true", in
			// any case; other values keep it.
			disabled = Settings.get("ssl.disable.cipher." + cipher,"false").equalsIgnoreCase("true");

			if (disabled == false)
				newCiphers.add(cipher);
			else if (logLevel <= 3)
				Message.print("SSLSetup","Dropped disabled SSL cipher '" + cipher + "' on connection " + connectionid);

			if (disabled)
				disabledCipherFound = true;
		}

		// Null means nothing was dropped, so the caller leaves the engine untouched. If every
		// cipher is disabled, an empty array is returned and the engine gets none.
		if (disabledCipherFound == false)
			return null;
		else{
			String[] filteredCiphers;

			filteredCiphers = newCiphers.toArray(new String[0]);
			return filteredCiphers;
		}
	}

	/**
	 * Configure the engine according to the configuration parameters.
	 *
	 * @param engine The SSL engine.
	 * @param connectionId The connection identifier.
	 * @param logLevel The log level.
	 *
	 */
	static void configureEngine(SSLEngine engine,int connectionId,int logLevel)
	{
		// Enabled protocols:

		String[] protocols;
		String[] filteredProtocols;

		protocols = engine.getEnabledProtocols();
		filteredProtocols = protocols;

		// Filter enabled protocols:

		boolean disabledProtocolFound = false;
		ArrayList<String> newProtocols = new ArrayList<>();

		for (String protocol : protocols){
			boolean disabled;

			// Protocols follow the same rule as ciphers, using "ssl.disable.protocol.<name>".
			disabled = Settings.get("ssl.disable.protocol." + protocol,"false").equalsIgnoreCase("true");
			if (disabled == false)
				newProtocols.add(protocol);
			else if (logLevel <= 3)
				Message.print("SSLSetup","Dropped disabled SSL protocol '" + protocol + "' on connection " + connectionId);

			if (disabled)
				disabledProtocolFound = true;
		}

		if (disabledProtocolFound == false)
			filteredProtocols = null;
		else
			filteredProtocols = newProtocols.toArray(new String[0]);

		if (filteredProtocols != null)
			engine.setEnabledProtocols(filteredProtocols);

		// Filter enabled ciphers:

		String[] ciphers;
		String[] filteredCiphers;

		ciphers = engine.getEnabledCipherSuites();
		filteredCiphers = filterCiphers(ciphers,connectionId,logLevel);
		if (filteredCiphers != null)
			engine.setEnabledCipherSuites(filteredCiphers);

		return;
	}

	/**
	 * Get a list of all current session ids from the given SSL context.
	 *
	 * @param context Our SSL context.
	 *
	 * @return The resulting list.
	 *
	 */
	static ArrayList<byte[]> getSessionIds(SSLContext context)
	{
		ArrayList<byte[]> arraylist;
		SSLSessionContext sessionContext;
		Enumeration<byte[]> enumeration;

		arraylist = new ArrayList<>();
		// Only sessions of the server side of the context are listed.
		sessionContext = context.getServerSessionContext();
		enumeration = sessionContext.getIds();

		while (enumeration.hasMoreElements())
			arraylist.add(enumeration.nextElement());

		return arraylist;
	}

	/**
	 * Compare two byte arrays.
	 *
	 * @param a First array.
	 * @param b Second array.
	 *
	 * @return True if equal, false otherwise.
	 *
	 */
	static boolean areEqual(byte[] a,byte[] b)
	{
		// Unlike java.util.Arrays.equals, two nulls compare unequal here. Two empty arrays are
		// equal.
		if (a == null)
			return false;
		else if (b == null)
			return false;
		else if (a.length != b.length)
			return false;
		else
			for (int index = 0; index < a.length; index++)
				if (a[index] != b[index])
					return false;

		return true;
	}
}
