package com.torvibex.tool.dialog;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Standard message dialogs of the application (error, warning, information and question). Dialogs
 * without a parent are centred on the default frame; they are shown on the event dispatch thread
 * whatever thread calls them. Without a display the message is only logged.
 */
public final class MessageDialog {

    /** Question with the buttons Yes and No. */
    private static final int QUESTION_YES_NO = 1;

    /** Frame used as parent of dialogs that have none. */
    private static JFrame defaultFrame;

    private MessageDialog() {
        // Class should not be instantiated
    }

    /**
     * Set the frame used as parent of dialogs that have none <br>
     * @param frame Main frame of the application
     */
    public static void setDefaultFrame(JFrame frame) {
        defaultFrame = frame;
    }

    /**
     * Return the frame used as parent of dialogs that have none <br>
     * @return Default frame, or null if none was set
     */
    public static JFrame getDefaultFrame() {
        return defaultFrame;
    }

    /**
     * Return the icon of the default frame, to be used for other windows <br>
     * @return Icon image, or null if there is none
     */
    public static Image getDefaultFrameIcon() {
        return defaultFrame == null ? null : defaultFrame.getIconImage();
    }

    /**
     * Create a dialog showing a component; the dialog is packed and centred but not shown <br>
     * @param parent Component in the window owning the dialog (null for the default frame)
     * @param title Title of the dialog
     * @param modal Should the dialog block its owner
     * @param component Content of the dialog
     * @return Dialog
     */
    public static JDialog createDialog(Component parent, String title, boolean modal, JComponent component) {
        Window owner = parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
        JDialog dialog = OrbitComponents.createDialog(OrbitComponents.DialogStyle.Plain, owner, title,
                modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(component, BorderLayout.CENTER);
        dialog.pack();
        dialog.setLocationRelativeTo(owner == null ? defaultFrame : owner);
        return dialog;
    }

    /**
     * Show an error message with the default title <br>
     * @param message Message to show
     */
    public static void showErrorDialog(String message) {
        showErrorDialog(null, message);
    }

    /**
     * Show an error message with the default title <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Message to show
     */
    public static void showErrorDialog(Component parent, String message) {
        showErrorDialog(parent, message, null);
    }

    /**
     * Show an error message <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Message to show
     * @param title Title of the dialog (null for the default title)
     */
    public static void showErrorDialog(Component parent, String message, String title) {
        show(parent, message, title != null ? title : Settings.getLanguage("tool.dialog.error.title", "Error"), JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Show a warning with the default title <br>
     * @param message Message to show
     */
    public static void showWarningDialog(String message) {
        showWarningDialog(null, message, null);
    }

    /**
     * Show a warning <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Message to show
     * @param title Title of the dialog (null for the default title)
     */
    public static void showWarningDialog(Component parent, String message, String title) {
        show(parent, message, title != null ? title : Settings.getLanguage("tool.dialog.warning.title", "Warning"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Show an information message with the default title <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Message to show
     */
    public static void showInfoDialog(Component parent, String message) {
        showInfoDialog(parent, message, null);
    }

    /**
     * Show an information message <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Message to show
     * @param title Title of the dialog (null for the default title)
     */
    public static void showInfoDialog(Component parent, String message, String title) {
        show(parent, message, title != null ? title : Settings.getLanguage("tool.dialog.info.title", "Information"), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Log an error and show it to the user <br>
     * @param title Title of the dialog, also used as module of the log line
     * @param message Message to log and show
     */
    public static void printAndShowError(String title, String message) {
        Message.printError(title, message);
        showErrorDialog(null, message, title);
    }

    /**
     * Log an exception and show it to the user <br>
     * @param throwable Exception that occurred
     * @param title Title of the dialog
     * @param message Message shown above the exception
     * @param module Module of the log line
     */
    public static void showThrowableDialog(Throwable throwable, String title, String message, String module) {
        Message.printError(module, throwable, message);
        showErrorDialog(null, message + "\n" + throwable, title);
    }

    /**
     * Ask a question <br>
     * @param parent Component over which the dialog is shown (null for the default frame)
     * @param message Question to ask
     * @param title Title of the dialog
     * @param type 1 for the buttons Yes and No, otherwise Yes, No and Cancel
     * @return 1 for Yes, 0 for No, -1 for Cancel or when the dialog was closed
     */
    public static int showQuestionDialog(final Component parent, final String message, final String title, int type) {
        if (GraphicsEnvironment.isHeadless()) {
            Message.printWarning(title, message + " (no display, no answer)");
            return -1;
        }

        final String yes = Settings.getLanguage("tool.dialog.yes", "Yes");
        final String no = Settings.getLanguage("tool.dialog.no", "No");
        final Object[] options = type == QUESTION_YES_NO ? new Object[] { yes, no }
                : new Object[] { yes, no, Settings.getLanguage("tool.dialog.cancel", "Cancel") };

        final AtomicInteger answer = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        runOnEventThread(new Runnable() {
            @Override
            public void run() {
                answer.set(JOptionPane.showOptionDialog(parentOf(parent), message, title, JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, options, options[0]));
            }
        });

        // Option 0 is Yes and option 1 is No; Cancel and closing give -1
        switch (answer.get()) {
            case 0:
                return 1;
            case 1:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Show a message dialog of a JOptionPane type.
     */
    private static void show(final Component parent, final String message, final String title, final int messageType) {
        if (GraphicsEnvironment.isHeadless()) {
            if (messageType == JOptionPane.ERROR_MESSAGE) {
                Message.printError(title, message);
            } else if (messageType == JOptionPane.WARNING_MESSAGE) {
                Message.printWarning(title, message);
            } else {
                Message.print(title, message);
            }
            return;
        }
        runOnEventThread(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(parentOf(parent), message, title, messageType);
            }
        });
    }

    /**
     * Return the parent of a dialog, the default frame when none is given.
     */
    private static Component parentOf(Component parent) {
        return parent != null ? parent : defaultFrame;
    }

    /**
     * Run a dialog on the event dispatch thread and wait for it to close.
     */
    private static void runOnEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (java.lang.reflect.InvocationTargetException e) {
            Message.printError("MessageDialog", e.getCause(), "Error while showing dialog");
        }
    }
}
