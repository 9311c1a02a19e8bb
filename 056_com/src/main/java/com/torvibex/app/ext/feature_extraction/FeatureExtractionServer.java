/*
 * Server-side module for feature extraction. It keeps the module context and data-object map from
 * openModule until closeModule clears them. processRequest reads the request type from the first
 * integer of the request's data object and throws for every value, so no request gets a reply.
 */
package com.torvibex.app.ext.feature_extraction;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.module.server.AbstractModuleServer;
import com.torvibex.app.edl.module.server.I_ModuleContext;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.tool.message.Message;

public class FeatureExtractionServer extends AbstractModuleServer {

	private I_ModuleContext moduleContext;
	private DataObjectMap dataObjectMap;

	@Override
	public void openModule(I_ModuleContext moduleContext, DataObjectMap dataObjectMap) throws Exception {
		try {
			this.moduleContext = moduleContext;
			this.dataObjectMap = dataObjectMap;
		} catch (Exception e) {
			Message.printError("FeatureExtractionServer", e, "Error while open module");
		}
	}

	@Override
	public void closeModule() throws Exception {
		// After close, getModuleContext returns null until the module is opened again.
		dataObjectMap = null;
		moduleContext = null;
	}

	public I_ModuleContext getModuleContext() {
		return moduleContext;
	}

	@Override
	public String getModuleName() {
		return "Feature Extraction";
	}

	@Override
	public String getModuleDescription() {
		return "The module of the server who managed the feature extraction.";
	}

	@Override
	public ModuleReply processRequest(ModuleRequest requestObject) throws Exception {
		DataObject dataObject = requestObject.getDataObject();
		// Only used in the exception message; any value reaches the throw below.
		int requestType = dataObject.getInt(0);

		throw new RuntimeException("FeatureExtractionServer : Unsupported request type " + requestType);
	}

}
