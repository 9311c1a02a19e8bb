package com.torvibex.tool.message;

import java.awt.GraphicsEnvironment;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The message (logging) system of the application.
 * <p>
 * Every message names the module that prints it. Information and debug messages go to the
 * standard output, warnings and errors to the standard error, and every line also goes to the
 * registered {@link MessagePrinter}s (the log files).
 * Each level can be switched off; all levels are on by default.
 */
public final class Message {

    /** Lock that keeps the lines of one message together. */
    private static final Object LOCK = new Object();

    /** Log files that receive every printed line. */
    private static final List<MessagePrinter> printers = new CopyOnWriteArrayList<MessagePrinter>();

    /** Label of the current thread, printed in front of the module name. */
    private static final ThreadLocal<String> threadLabel = new ThreadLocal<String>();

    // Enabled levels.
    private static volatile boolean informationEnabled = true;
    private static volatile boolean warningEnabled = true;
    private static volatile boolean errorEnabled = true;
    private static volatile boolean debugEnabled = true;

    /** Timestamp pattern, null for no timestamp. */
    private static volatile String timestampPattern = "HH:mm:ss";

    // All members are static.
    private Message() {
    }

    /**
     * Add a printer (log file) that receives every message line from now on.
     *
     * @param printer the printer
     */
    public static void addListener(MessagePrinter printer) {
        if (printer != null) {
            printers.add(printer);
        }
    }

    /**
     * Set the timestamp format of the message lines:
     * 1 prints no timestamp, 2 the time with milliseconds, 3 the date and time,
     * 4 the date and time with milliseconds; any other value the time of day (the default).
     *
     * @param format the format number
     */
    public static void setTimestampFormat(int format) {
        switch (format) {
            case 1:
                timestampPattern = null;
                break;
            case 2:
                timestampPattern = "HH:mm:ss.SSS";
                break;
            case 3:
                timestampPattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case 4:
                timestampPattern = "yyyy-MM-dd HH:mm:ss.SSS";
                break;
            default:
                timestampPattern = "HH:mm:ss";
                break;
        }
    }

    /**
     * Set the label of the calling thread; it is printed in each line the thread prints.
     *
     * @param label the label (null for none)
     */
    public static void setThreadLabel(String label) {
        threadLabel.set(label);
    }

    // Levels.

    /** @return whether information messages are printed */
    public static boolean isInformationEnabled() {
        return informationEnabled;
    }

    /** @param enabled whether information messages are printed */
    public static void setInformationEnabled(boolean enabled) {
        informationEnabled = enabled;
    }

    /** @param enabled whether warnings are printed */
    public static void setWarningEnabled(boolean enabled) {
        warningEnabled = enabled;
    }

    /** @param enabled whether errors are printed */
    public static void setErrorEnabled(boolean enabled) {
        errorEnabled = enabled;
    }

    /** @param enabled whether debug messages are printed */
    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    // Printing.

    /**
     * Print an information message.
     *
     * @param module the module that prints
     * @param text   the message
     */
    public static void print(String module, String text) {
        if (informationEnabled) {
            output(System.out, "", module, text, null);
        }
    }

    /**
     * Print a debug message.
     *
     * @param module the module that prints
     * @param text   the message
     */
    public static void printDebug(String module, String text) {
        if (debugEnabled) {
            output(System.out, "DEBUG ", module, text, null);
        }
    }

    /**
     * Print a warning.
     *
     * @param module the module that prints
     * @param text   the message
     */
    public static void printWarning(String module, String text) {
        if (warningEnabled) {
            output(System.err, "WARNING ", module, text, null);
        }
    }

    /**
     * Print a warning raised in a method of an object, with its cause.
     *
     * @param text      the message
     * @param source    the object that prints (its class names the module)
     * @param method    the name of the method that prints
     * @param throwable the cause (may be null)
     */
    public static void printWarning(String text, Object source, String method, Throwable throwable) {
        if (warningEnabled) {
            String module = (source == null) ? "" : source.getClass().getName();
            output(System.err, "WARNING ", module + "." + method, text, throwable);
        }
    }

    /**
     * Print an error.
     *
     * @param module the module that prints
     * @param text   the message
     */
    public static void printError(String module, String text) {
        if (errorEnabled) {
            output(System.err, "ERROR ", module, text, null);
        }
    }

    /**
     * Print an error with its cause and stack trace.
     *
     * @param module    the module that prints
     * @param throwable the cause (may be null)
     * @param text      the message
     */
    public static void printError(String module, Throwable throwable, String text) {
        if (errorEnabled) {
            output(System.err, "ERROR ", module, text, throwable);
        }
    }

    /**
     * Print an error with its cause given last.
     *
     * @param module    the module that prints
     * @param text      the message
     * @param throwable the cause (may be null)
     */
    public static void printError(String module, String text, Throwable throwable) {
        printError(module, throwable, text);
    }

    /**
     * Print the stack traces of all live threads (as information).
     */
    public static void printAllStackTraces() {
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        StringBuilder builder = new StringBuilder();
        builder.append("Stack traces of ").append(traces.size()).append(" threads");
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread thread = entry.getKey();
            builder.append("\nThread '").append(thread.getName()).append("' (")
                    .append(thread.getState()).append(thread.isDaemon() ? ", daemon" : "").append(")");
            for (StackTraceElement element : entry.getValue()) {
                builder.append("\n    at ").append(element);
            }
        }
        output(System.out, "", "Message", builder.toString(), null);
    }

    /**
     * Print an information message and show it to the user in a dialog.
     * The texts may hold the placeholders {0}, {1}, ... that are replaced by the arguments.
     *
     * @param module    the module that prints
     * @param text      the message
     * @param title     the title of the dialog
     * @param textArgs  the arguments of the message (may be null)
     * @param titleArgs the arguments of the title (may be null)
     */
    public static void showInfo(String module, String text, String title, Object[] textArgs, Object[] titleArgs) {
        final String message = fill(text, textArgs);
        final String caption = fill(title, titleArgs);
        print(module, message);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, message, caption, JOptionPane.INFORMATION_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /** Replace the placeholders {i} by the arguments. */
    private static String fill(String text, Object[] args) {
        if (text == null || args == null) {
            return text;
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** Format one message and write it to the stream and the printers. */
    private static void output(PrintStream stream, String level, String module, String text, Throwable throwable) {
        StringBuilder line = new StringBuilder();
        String pattern = timestampPattern;
        if (pattern != null) {
            line.append(new SimpleDateFormat(pattern).format(new Date())).append(' ');
        }
        String label = threadLabel.get();
        if (label != null) {
            line.append(label).append(' ');
        }
        line.append(level).append(module).append(" : ").append(text);
        if (throwable != null) {
            line.append(" (").append(throwable).append(")");
        }
        synchronized (LOCK) {
            stream.println(line);
            if (throwable != null) {
                throwable.printStackTrace(stream);
            }
            for (MessagePrinter printer : printers) {
                printer.print(line.toString(), throwable);
            }
        }
    }
}
