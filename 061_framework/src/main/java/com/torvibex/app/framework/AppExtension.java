package com.torvibex.app.framework;

import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

/**
 * TorviBex application specific extension with additional methods for creating, opening and closing the
 * extension.
 */
public interface AppExtension extends ToolAppExtension {

    /**
     * This is called after the construction of the extension in order
     * to prepare and initialize the extension.
     * <P>
     *
     * @param application application the extension is created for
     * @param service service that is using the extension
     * @param description short human-readable description, e.g. the label of the extension
     * @param keyword the general type of the extension
     * @param function the specific function name of the extension
     * @param priority priority
     * @param dataKey data key of the extension
     * @param properties additional properties
     * @exception Exception thrown on any error
     */
    void createExtension(Application application, I_Service service, String description, String keyword, String function, int priority, DataKey dataKey, Properties properties)
            throws Exception;

    /**
     * This is called after the creation of the extension in order
     * to open the extension.
     * <P>
     *
     * @exception Exception thrown on any error
     * @see #createExtension
     */
    void openExtension() throws Exception;

    /**
     * This is called after the creation of the extension in order
     * to close the extension.
     * <P>
     *
     * @exception Exception thrown on any error
     * @see #createExtension
     */
    void closeExtension() throws Exception;

}
