/*
 * Publishes BI report query files to the Orbit server as read-only datasets. The constructor
 * attaches this plugin to the "OrbitServer" service at once if it is already in the service
 * container; otherwise it waits for loadedService to attach it. listDataSets advertises every
 * "BIReport_" name that is not yet declared. hasDataSet strips that prefix, and getQueryDataSet
 * resolves the rest as a file under the report's _SupportFiles directory. It then reads the file's
 * models and a sibling .olg legend into an in-memory dataset. The base path comes from the data
 * object map and the report name from the report server.
 */
package com.torvibex.app.ext.bi_report.server.query;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.bi_report.BIReportServer;
import com.torvibex.app.ext.bi_report.model.BIParameters;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.server.OrbitServerContext;
import com.torvibex.orbitx.server.config.DataSetDeclaration;
import com.torvibex.orbitx.server.config.DataSetPermission;
import com.torvibex.orbitx.server.config.DataSetPermissionList;
import com.torvibex.orbitx.server.config.LocalDataSetDeclaration;
import com.torvibex.orbitx.server.config.LocalDataSetDeclarationList;
import com.torvibex.orbitx.server.plugin.DynamicConfigurationPlugin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class QueryEOSPlugin implements DynamicConfigurationPlugin, I_ServiceListener{

	/**
	 * Data object map
	 */
	private DataObjectMap dataObjectMap;

	/**
	 * the reportServer
	 */
	private BIReportServer reportServer;


	/**
	 * List of permissions
	 */
	private DataSetPermissionList permissions;

	/**
	 * Creates a new QueryEOSPlugin.
	 * @param dataObjectMap the dataObjectMap
	 * @param reportServer the reportServer
	 */
	public QueryEOSPlugin(DataObjectMap dataObjectMap, BIReportServer reportServer) {
		this.dataObjectMap = dataObjectMap;
		this.reportServer = reportServer;
		permissions = new DataSetPermissionList();
        // One "viewable" permission list is shared by every declaration that listDataSets builds.
        permissions.add(new DataSetPermission("viewable", null, null));

        // Try to find the orbit server context
		OrbitServerContext context = (OrbitServerContext) reportServer
		.getServiceContainer().find("OrbitServer");
		// If the service is not loaded yet, this plugin listens on the container, and
		// loadedService attaches it later. Either path ends with exactly one attachment.
		if (context == null) {
			reportServer.getServiceContainer().addListener(this);
			Message.print("QueryEOSPlugin", "Waiting for EOS service to load...");
		} else {
			context.addDynamicConfiguration(this);
			Message.print("QueryEOSPlugin", "Successfully attached to EOS service.");
		}
	}

    @Override
    public void initialize(OrbitServerContext context, String[] dataSetNames) throws Exception {
    }

    // This method is used, when a client wants to get the list of the datasets
	@Override
	public void listDataSets(Login login, String[] dataSetNames,
			LocalDataSetDeclarationList declarations) throws Exception {
		// A null name array adds no declarations.
		if (dataSetNames == null)
			return;

		// Names without the prefix are skipped, and so are names already in the declarations, so a
		// name listed twice is declared once.
		for (String dataSetName : dataSetNames) {
			// we're viewing only tables with name starting with BIReport_
			if (!(dataSetName.startsWith("BIReport_") && declarations
					.find(dataSetName) == null))
				continue;

			LocalDataSetDeclaration dec = new LocalDataSetDeclaration(dataSetName,
					DataSetDescription.getDefaultUserName(dataSetName),
					dataSetName, null, null, null, false, permissions);

			declarations.add(dec);
		}
	}

	/**
	 * No remote datasets are contributed.
	 */
	@Override
	public void listRemoteDataSets(Login login, String[] dataSetNames,
			ArrayList<DataSetDeclaration> declaredDataSets) throws Exception {
	}

	/**
	 * Returns null, after logging, when the support path or the report name is missing, or when
	 * the query resolves outside the support directory. Example: path "/data", report "sales" and
	 * query "q1.ovf" give supportDir "/data/sales/_SupportFiles" and file
	 * "/data/sales/_SupportFiles/q1.ovf".
	 */
	public DataSet getQueryDataSet(BIReportServer reportServer, String dataSetName, String nameQuery) throws Exception {
        
        String dataPath = dataObjectMap.getString(BIParameters.PARAMETER_SUPPORT_FILES_SERVER,null);
        if (dataPath == null) {
            Message.printError("QueryEOSPlugin", "Unable to get datapath");
            return null;
        }

        //Get the name (corresponding directory )of the report
        String nameReport = reportServer.getNameReport(nameQuery);
        if(nameReport == null) {
            Message.printError("QueryEOSPlugin", "Unable to name report from table 'system_reports'");
            return null;
        }
        String separator = System.getProperty("file.separator");
        String supportDir = dataPath +separator+ nameReport + separator +  "_SupportFiles";
        String pathName = supportDir + separator + nameQuery;

        // Load the legend for the dataset
		File f = new File(pathName);
		// The query name comes from the dataset name and may contain "..". A name such as
		// "../other/x.ovf" canonicalises outside supportDir and is refused here.
		if (!isInsideDirectory(new File(supportDir), f)) {
			Message.printError("QueryEOSPlugin", "Query '" + nameQuery + "' is not located in the support files of report '" + nameReport + "'");
			return null;
		}
		String ov = f.getPath();
		// The legend is read from the same path with the extension replaced by "olg", next to the
		// query file.
		String olgPath = Files.replaceExtension(ov, "olg");
		Message.print("QueryEOSPlugin", "Read legend '" + olgPath + "'");
		Legend legend = LegendStore.readLegend(olgPath);
        
		Message.print("QueryEOSPlugin", "Legend : " + legend);

        Model[] models = OVFFile.readFile(pathName);
		// Put the models into a buffered dataset
		DataSetDescription desc = new DataSetDescription(dataSetName);
        
		Message.print("QueryEOSPlugin", "Set CRS 31370");
		// Every dataset gets this same CRS code, whatever file it came from.
		desc.setCRS("31370");
		return new MemoryDataSet(desc, DataSetPermissions.NO_EDITING, models, legend);
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. Appending the separator stops
	 * "/a/_SupportFiles2" from matching base "/a/_SupportFiles". An IOException from
	 * canonicalisation propagates to the caller.
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

    @Override
	public DataSet hasDataSet(Login login, String dataSetName) throws Exception {

		// Names without the prefix are not served by this plugin.
		if (!dataSetName.startsWith("BIReport_"))
			return null;
    
		Message.print("QueryEOSPlugin", "---DataSetName : " +  dataSetName + " ---");

		// strip the "BIReport_" prefix
		String nameQuery = dataSetName.substring(9);
        // The prefix "BIReport_" is 9 characters, so "BIReport_q1.ovf" yields the query "q1.ovf".
        Message.print("QueryEOSPlugin", "Getting BI report dataset '" + nameQuery + "'");

		return getQueryDataSet(reportServer, dataSetName, nameQuery);
	}

	@Override
	public void loadedService(I_ServiceContainer container,
			I_ServiceProvider provider) throws Exception {
		// Only the Orbit server context triggers attachment. The listener is then removed, so
		// later service loads do not attach the plugin again.
		if (provider instanceof OrbitServerContext) {
			((OrbitServerContext) provider).addDynamicConfiguration(this);
			Message.print("QueryEOSPlugin", "Succesfully attached to EOS service.");
			container.removeListener(this);
		}
	}

	/**
	 * Nothing is detached or reset when a service unloads.
	 */
	@Override
	public void unloadedService(I_ServiceContainer container,
			I_ServiceProvider provider) throws Exception {
	}

}
