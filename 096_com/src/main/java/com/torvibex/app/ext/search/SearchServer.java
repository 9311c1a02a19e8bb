package com.torvibex.app.ext.search;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.module.server.AbstractModuleServer;
import com.torvibex.app.edl.module.server.I_ModuleContext;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;

/**
 * The Search server component.
 */

public final class SearchServer extends AbstractModuleServer {

	private I_ModuleContext context;

	private DataObjectMap dataObjectMap;

	/**
	 * Load the module.
	 */

	public void openModule(I_ModuleContext context, DataObjectMap dataObjectMap)
			throws Exception {

		// Kept until closeModule clears it.
		this.context = context;
		this.dataObjectMap = dataObjectMap;
	}

	/**
	 * Close the module.
	 */

	public void closeModule() throws Exception {
		// Drops the references, so a closed module keeps no context or configuration.
		dataObjectMap = null;
		context = null;
	}

	/**
	 * Returns the name of this module.
	 */

	public String getModuleName() {
		return "ZOEK";
	}

	/**
	 * Returns a description of this module.
	 */

	public String getModuleDescription() {
		return "De module die opzoekingen in datasets verzorgt";
	}

	/**
	 * Process the given request.
	 */

	public ModuleReply processRequest(ModuleRequest request) throws Exception {

		DataObject dataObject = request.getDataObject();

		// the request type is the first value of the request
		int requestType = dataObject.getInt(0);

		// Every request ends here; no request type gets a reply.
		throw new RuntimeException("SearchServer : Unsupported request type "
				+ requestType);
	}

}
