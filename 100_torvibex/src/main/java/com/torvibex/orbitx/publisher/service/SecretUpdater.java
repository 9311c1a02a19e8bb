package com.torvibex.orbitx.publisher.service;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.stream.StringBufferOutputStream;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * Allows updating secrets in a config file.
 */
public class SecretUpdater {

	public static void main(String[] args) {
		Arguments arguments = new Arguments(args);

		String filename = arguments.getValue("filename");
		String name = arguments.getValue("name");
		String value = arguments.getValue("value");
		// The "set" argument lands in erase. When it is true, the existing secrets are discarded
		// and only this one secret is written.
		boolean erase = Numbers.getBoolean(arguments.getValue("set"), false);

		Message.print("SecretUpdater", "Filename: '" + filename + "'");
		Message.print("SecretUpdater", "Name: '" + name + "'");
		// the secret value itself is not printed
		Message.print("SecretUpdater", "Value: '" + (value != null ? "********" : null) + "'");
		Message.print("SecretUpdater", "Set: '" + erase + "'");

		updateSecret(filename, name, value, erase);
	}

	public static void updateSecret(String filename, String name, String value, boolean erase) {
		//Load the config file
		Properties config = new Properties();
		try {
			// If the file can't be read, the error is logged. A missing file is started with an empty
			// config; an existing one is left as it is.
			try (FileReader reader = new FileReader(new File(filename))) {
				config.load(reader);
			}
		} catch (IOException e) {
			Message.printError("SecretUpdater", e, "Error loading configuration file.");
			if (new File(filename).exists()) {
				return;
			}
		}

		//Load existing secrets
		Properties secrets = new Properties();
		if (!erase) {
			// All secrets are stored encoded, as properties text, in the single "secrets" key. A
			// missing or undecodable value starts an empty set.
			String encrypted = config.getProperty("secrets");
			try {
				String decoded = StringEncoder.decode(encrypted);
				if (decoded != null) {
					StringReader reader = new StringReader(decoded);
					secrets.load(reader);
				}
			} catch (Exception e) {
				Message.printError("SecretUpdater", e, "Error decoding secrets!");
			}
		}

		//add/update the secret
		secrets.setProperty(name, value);

		//encode the secrets
		StringBufferOutputStream stream = new StringBufferOutputStream();
		try {
			secrets.store(stream, "");
			stream.flush();
		} catch (Exception e) {
			Message.printError("SecretUpdater", e, "Error re-encoding secrets!");
		}

		//add to config
		config.setProperty("secrets", StringEncoder.encode(stream.getStringBuffer().toString()));

		//save
		try {
			// The whole file is rewritten from the loaded properties, so earlier comments and key
			// order are not kept.
			try (FileWriter writer = new FileWriter(new File(filename))) {
				config.store(writer, "");
			}
		} catch (Exception e) {
			Message.printError("SecretUpdater", e, "Error saving configuration!");
		}
	}
}
