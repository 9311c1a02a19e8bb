package com.torvibex.app.framework;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;

/**
 * Base of the application extensions. An extension answers only the actions it knows; this class
 * answers those it does not override.
 */
public abstract class AbstractExtension implements AppExtension {

    /**
     * Do an action with this extension. An extension that handles no actions answers none of
     * them: the action is logged and the reply is null (the workspace reads a null reply as
     * "no", e.g. for {@code DefaultTabArea.ACTION_CAN_OPEN_SIDEBAR}).
     *
     * @param actionName      the name of the action
     * @param actionArguments the arguments of the action
     * @return the reply, null for an action this extension does not handle
     * @throws Exception thrown by an extension on any error
     */
    @Override
    public Object doAction(String actionName, Object... actionArguments) throws Exception {
        Message.printDebug("AbstractExtension", "Extension '" + getExtensionName() + "' does not handle action '" + actionName + "'");
        return null;
    }

    /**
     * Get the directory of the extension's files. The program creates each extension with the
     * folder named after its class below the extension directory (setting
     * {@code system.extension.dir}, by default "&lt;SYSTEMPATH&gt;/extensions"); an extension that
     * keeps the directory it was created with answers that one.
     *
     * @return the extension directory
     */
    public File getExtensionDirectory() {
        String directory = Settings.replaceMetaMappings(Settings.get(Start.EXTENSION_DIR, "<SYSTEMPATH>/extensions"));
        return new File(directory, getClass().getSimpleName());
    }
}
