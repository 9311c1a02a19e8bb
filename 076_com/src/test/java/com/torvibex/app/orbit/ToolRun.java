package com.torvibex.app.orbit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a tool's main class in its own Java process, as its README command does, since the tools
 * end with System.exit.
 */
public final class ToolRun {
    /** Exit code of the tool. */
    public final int exitCode;
    /** What the tool printed. */
    public final String output;

    private ToolRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /**
     * @param dir Working directory
     * @param mainClass The tool
     * @param args Its arguments
     * @return Exit code and output
     * @throws Exception When the process cannot be run or takes over a minute
     */
    public static ToolRun run(File dir, Class<?> mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Djava.awt.headless=true");
        command.add("-cp");
        command.add(classPath());
        command.add(mainClass.getName());
        for (String arg : args) command.add(arg);
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("ToolRun : " + mainClass.getName() + " did not end");
        }
        return new ToolRun(process.exitValue(), new String(output, StandardCharsets.UTF_8));
    }

    /* The class path of the tests: the launcher's class loaders, then the JVM's own path. */
    private static String classPath() throws Exception {
        StringBuilder path = new StringBuilder();
        for (ClassLoader loader = ToolRun.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) loader).getURLs()) {
                    path.append(new File(url.toURI()).getPath()).append(File.pathSeparator);
                }
            }
        }
        return path.append(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))).toString();
    }
}
