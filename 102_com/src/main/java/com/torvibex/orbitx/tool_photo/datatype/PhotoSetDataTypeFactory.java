/*
 * Plugs the photo set type into the data type registry as an extension: register and unregister
 * add and remove this class by its fully qualified name. The registry can ask canOpen whether a
 * file is a photo project. createInstance then opens it through the opening constructor of
 * PhotoSetDataType.
 */
package com.torvibex.orbitx.tool_photo.datatype;

import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.datatype.DataTypeRegistry;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.network.I_ServiceProvider;

import java.util.Properties;

/**
 * A factory to create instances of the photo set data type.
 */
public final class PhotoSetDataTypeFactory implements
        DataTypeRegistry.Factory, Extension {

    public final String getDescription() {
        return "PhotoSet extension to the orbit datatype API";
    }

    public final void register() throws Exception {
        DataTypeRegistry.addFactory(PhotoSetDataTypeFactory.class.getName());
    }

    public final void unregister() throws Exception {
        DataTypeRegistry.removeFactory(PhotoSetDataTypeFactory.class.getName());
    }

    public final String getDataTypeIdentifier() {
        return PhotoSetDataType.TYPE;
    }

    public final boolean canOpen(String fileName) {
        // The check ignores case, so "survey.SPR" is accepted while "survey.spr.bak" is rejected.
        return (fileName.toLowerCase().endsWith(".spr"));
    }

    public final DataType createInstance(DataSetLocation location
            ,Properties properties
            ,I_OrbitClient orbitClient
            ,ToolApplication toolApp
            ,ServerLogin login
            ,I_ServiceProvider serviceProvider)
            throws Exception {
        // Only location and properties are passed on; the supplied client, application, login and
        // service provider are not used, because the data type opens its own orbit client.
        return new PhotoSetDataType(location, properties);
    }
}
