package com.torvibex.toolx.ssh;

import com.torvibex.tool.Strings;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.start.Start;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.connection.channel.direct.Session;

import net.schmizz.sshj.userauth.keyprovider.KeyProvider;

/**
 * Run several shell scripts on several hosts.
 * <p>
 * The script so run should be without interactivity.
 */
public final class RunShellScript {

	private RunShellScript() {
		// only static methods
	}

	/**
	 * Shared formats: timeFormat stamps each command in the log, and stampFormat names the log
	 * file, so it avoids colons.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
			"HH:mm:ss");
	private static final SimpleDateFormat stampFormat = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss");

	/**
	 * Put a message on console and in a log queue.
	 */
	private static void logMessage(String tag, String message,
			ArrayList<String> logs) {
		Message.print(tag, message);
		if (logs != null) {
			logs.add(message);
		}
	}

	/**
	 * Replace [[foo]] by the value in the env properties
	 */
	private static String substitutePlaceholders(String input, Properties env) {
		int start, end;
		String foo, bar;

		// The search restarts from the beginning after each replacement, so a value that itself
		// contains [[name]] is expanded in turn. With HOST_NAME=web1, "ping [[HOST_NAME]]" becomes
		// "ping web1". An unknown name is reported and replaced by an empty string.
		while ((start = input.indexOf("[[")) >= 0) {
			end = input.indexOf("]]", start + 2);
			if (end < 0) {
				break;
			}
			foo = input.substring(start + 2, end);
			bar = env.getProperty(foo);
			if (bar == null) {
				Message.printError("RunShellScript", "Failed to find env value '"
						+ foo + "'");
			}
			if (bar == null) {
				bar = "";
			}
			input = input.substring(0, start) + bar + input.substring(end + 2);
		}
		return input;
	}

	/**
	 * Run a list of commands on a host.
	 * 
	 * @param node
	 *            node address to connect to through the ssh implementation
	 * @param user
	 *            user used to connect to remote node
	 * @param keyfile
	 *            keyfile that has to be used to connect with remote node
	 * @param commands
	 *            list of commands to execute on the remote node
	 * @param logs
	 *            list of events that happened during the opetation (each
	 *            occurrence is pointed by a line)
	 * @param env
	 *            map of variable used to replace values in command
	 * @throws Exception
	 *             in case of low level exception
	 */
	private static void runOnHost(String node, String user, String keyfile,
			ArrayList<String> commands, ArrayList<String> logs, Properties env)
			throws Exception {
		final SSHClient ssh = new SSHClient();
		try {
		ssh.loadKnownHosts();
		ssh.connect(node, 22);
		ssh.authPublickey(user, new KeyProvider[] { ssh.loadKeys(keyfile) });

		for (int i = 0; i < commands.size(); i++) {

			final String command;
			final Session session;
			final Session.Command cmd;
			final ByteArrayOutputStream baos;
			InputGobbler gout = null;
			InputGobbler gerr = null;
			final String[] res;
			final String startTime;
			Integer exitStatus;

			// Substitution runs before the skip test, so a line such as "[[UNSET]]" that ends up
			// empty is skipped as well.
			command = substitutePlaceholders(commands.get(i), env);

			if (command.startsWith("#") || command.length() == 0) {
				continue;
			}

			// Each command gets its own session, because a session carries a single exec.
			session = ssh.startSession();
			try {

			startTime = timeFormat.format(new Date());
			Message.print("RunShellScript", "Executing command '" + command
					+ "'");
			cmd = session.exec(command);
			Message.print("RunShellScript", "Executed command '" + command
					+ "'");

			baos = new ByteArrayOutputStream(1024);

			// Both readers write into the same buffer, so the logged text mixes stdout and stderr
			// in arrival order.
			gout = new InputGobbler("output", cmd.getInputStream(), baos);
			gerr = new InputGobbler("error", cmd.getErrorStream(), baos);

			// Waits for the command to end for at most 300 seconds.
			cmd.join(300L, TimeUnit.SECONDS);

			exitStatus = cmd.getExitStatus();

			Message.print("RunShellScript", "Exit code " + exitStatus);

			// i counts skipped lines as well, so these numbers match the listing logged by
			// runCommands.
			logs.add("COMMAND " + i + " - " + startTime + " > " + command);
			res = baos.toString().split("\n");
			for (String line : res) {
				logs.add("   " + line);
			}
			logs.add("   (exit code " + exitStatus + ")");

			} finally {
				// The session is closed first: that ends the streams, so stop() need not wait.
				session.close();
				if (gout != null) {
					gout.stop();
				}
				if (gerr != null) {
					gerr.stop();
				}
			}
		}
		} finally {
			ssh.disconnect();
		}
	}

	/**
	 * Run a list of commands on a list of host with a given tool.
	 * 
	 * @param nodes
	 *            list of nodes address mapped by their domain name
	 * @param user
	 *            remote system user identifier used to connect to nodes
	 * @param defaultKeyfile
	 *            default keyfile used to connect to remote system if key file
	 *            is not found in the <code>keyfilesDir</code> directory
	 * @param keyfilesDirs
	 *            directories that may contain the keyfiles of the nodes to run
	 *            the commands on
	 * @param commands
	 *            the list of commands to apply to the nodes
	 * @param env
	 *            a map of user defined variables
	 * @param logs
	 *            list of events that happened during the opetation (each
	 *            occurrence is pointed by a line)
	 * @throws Exception
	 *             in case of low level exception
	 */
	public static void runCommands(Properties nodes, String user,
			String defaultKeyfile, String[] keyfilesDirs,
			ArrayList<String> commands, Properties env, ArrayList<String> logs)
			throws Exception {

		// Built once for all hosts. Keys in env override the process environment, and the host
		// keys below are overwritten for each host.
		final Properties lenv;

		lenv = new Properties();
		for (String key : System.getenv().keySet()) {
			lenv.setProperty(key, System.getenv(key));
		}
		for (String key : Strings.getPropertyNames(env)) {
			lenv.setProperty(key, env.getProperty(key));
		}

		logMessage("RunShellScript", "----------------------------------------",
				logs);
		logMessage("RunShellScript", "Running " + commands.size() + " commands:",
				logs);
		for (int i = 0; i < commands.size(); i++) {
			logMessage("RunShellScript", i + "> " + commands.get(i), logs);
		}
		logMessage("RunShellScript", "----------------------------------------",
				logs);

		logMessage("RunShellScript", "On " + nodes.size() + " hosts:",logs);
		for (String host : Strings.getPropertyNames(nodes)) {
			logMessage("RunShellScript", "Host '" + host + "' with address '"
					+ nodes.getProperty(host) + "'",logs);
		}

		for (String host : Strings.getPropertyNames(nodes)) {

			String keyfile = defaultKeyfile;
			String hostUser = user;

			// Directories are checked in order, and a later match replaces an earlier one. The key
			// file is <host>.ppk and the overrides are in <host>.ini.
			for (String keydir : keyfilesDirs) {
				String fname;
				Properties dynamicEnv;
				fname = keydir + "/" + host + ".ppk";
				if (FileSystem.exists(fname)) {
					keyfile = fname;
				}
				fname = keydir + "/" + host + ".ini";
				if (FileSystem.exists(fname)) {
					dynamicEnv = Resources.getProperties(fname);
					if (dynamicEnv.getProperty("user.name") != null) {
						// The value applies to this host only; later hosts start again from the
						// default user.
						hostUser = dynamicEnv.getProperty("user.name");
					}
				}
			}

			String address = nodes.getProperty(host);

			logMessage("RunShellScript", "----------------------------------------",
					logs);
			logMessage("RunShellScript", "HOST : '" + host + "'", logs);
			logMessage("RunShellScript", "ADDRESS : '" + address + "'", logs);
			logMessage("RunShellScript", "USER : '" + hostUser + "'", logs);
			logMessage("RunShellScript", "KEYFILE : '" + keyfile + "'", logs);

			// The HOST_ and NODE_ names carry the same values, so command files can use either
			// pair.
			lenv.setProperty("HOST_NAME", host);
			lenv.setProperty("HOST_ADDRESS", address);

			lenv.setProperty("NODE_NAME", host);
			lenv.setProperty("NODE_ADDRESS", address);

			runOnHost(address, hostUser, keyfile, commands, logs, lenv);
		}

	}

	/**
	 * Run a list of commands on a list of host with a given tool.
	 * 
	 * @param nodes
	 *            list of nodes address mapped by their domain name
	 * @param user
	 *            remote system user identifier used to connect to nodes
	 * @param defaultKeyfile
	 *            default keyfile used to connect to remote system if key file
	 *            is not found in the <code>keyfilesDir</code> directory
	 * @param keyfilesDirs
	 *            directory that may contain the keyfiles of the nodes to run
	 *            the commands on
	 * @param commandfile
	 *            name of the file (containing the list of commands to apply to
	 *            the nodes) to read and execute as command
	 * @param env
	 *            a map of user defined variables
	 * @throws Exception
	 *             in case of low level exception
	 */
	public static void runCommandFile(Properties nodes, String user,
			String defaultKeyfile, String[] keyfilesDirs, String commandfile,
			Properties env) throws Exception {
		String lcommandfile;

		final ArrayList<String> logs;
		final ArrayList<String> scripts;

		logs = new ArrayList<String>();

		logMessage("RunShellScript", "Starting at "
				+ stampFormat.format(new Date()), logs);
		logMessage("RunShellScript", "----------------------------------------",
				logs);
		scripts = FileSystem.readWholeTextFile(commandfile);
		logMessage("RunShellScript",
				"Found " + scripts.size() + " commands in '" + commandfile
						+ "'", logs);
		logMessage("RunShellScript", "----------------------------------------",
				logs);

		runCommands(nodes, user, defaultKeyfile, keyfilesDirs, scripts, env,
				logs);

		logMessage("RunShellScript", "----------------------------------------",
				logs);
		logMessage("RunShellScript", "Stopped at "
				+ stampFormat.format(new Date()), logs);

		// The log goes in a directory named after the command file, placed beside it. The current
		// directory is used when the path has no parent.
		lcommandfile = FileSystem.getParentFile(commandfile);
		if (lcommandfile == null) {
			lcommandfile = ".";
		}
		lcommandfile = lcommandfile + "/"
				+ FileSystem.getName(commandfile, false);
		if (!new File(lcommandfile).exists()) {
			new File(lcommandfile).mkdirs();
		}
		// A new timestamp is taken here, so it can differ from the "Stopped at" line.
		lcommandfile = lcommandfile + "/" + stampFormat.format(new Date())
				+ ".log";
		FileSystem.writeWholeTextFile(lcommandfile, logs);
	}

	/**
	 * Run the command file on the hosts given in the arguments.
	 * <p>
	 * 
	 * @param args
	 *            The arguments.
	 */
	public static void main(String[] args) {
		try {
			Arguments arguments;
			String arg;

			Start.init(arguments = new Arguments(args));

			Message.print("RunShellScript", "RunShellScript tool");

			arg = arguments.getValue("hostName");
			Message.print("RunShellScript", "Host list '" + arg + "'");
			// Each name given on the command line also serves as its own address.
			final String[] nodeNames = Strings.split(arg, ";");
			final Properties nodes = new Properties();
			for (String nodeName : nodeNames) {
				nodes.setProperty(nodeName, nodeName);
			}

			String user = arguments.getValue("user");
			Message.print("RunShellScript", "User '" + user + "'");

			String keyfile = arguments.getValue("keyFile");
			Message.print("RunShellScript", "Key file '" + keyfile + "'");
			if (!FileSystem.exists(keyfile)) {
				Message.print("RunShellScript", "Key file '" + keyfile
						+ "' not found");
				Start.exit(2);
			}

			final String commandfile = arguments.getValue("commandFile");
			Message.print("RunShellScript", "Command file '" + commandfile
					+ "'");
			if (!FileSystem.exists(commandfile)) {
				Message.print("RunShellScript", "Command file '" + commandfile
						+ "' not found");
				Start.exit(2);
			}

			// No key directories are passed, so keyfile and user are used unchanged for every
			// host.
			runCommandFile(nodes, user, keyfile, new String[0], commandfile,
					new Properties());

			Message.print("RunShellScript", "Done");

			Start.exit(0);

		} catch (Exception e) {
			// Any failure, including one on a single host, ends the whole run with exit code 1.
			Message.printError("RunShellScript", e, "Error while running script");
			Start.exit(1);
		}
	}

}
