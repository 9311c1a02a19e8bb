package com.torvibex.app.edl.module.server;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.util.DataObjectMap;

public interface I_ModuleServer
{
    /**
     * Called from load with the properties read from the module directory. The map is empty when
     * no properties file exists.
     */
    void openModule(I_ModuleContext context, DataObjectMap properties) throws Exception;

    void closeModule() throws Exception;

    /** Returns the name of this module. */
    String getModuleName();

    /** Describes this module in a short sentence. */
    String getModuleDescription();

    /** Process a request for this module. */
    ModuleReply processRequest(ModuleRequest request) throws Exception;
}
