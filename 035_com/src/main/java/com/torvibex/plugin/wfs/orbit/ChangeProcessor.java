/*
 * Sends a dataset's pending changes to its WFS server as one Transaction and returns an undo list
 * built from the response. allChangesAccepted is a pre-check that adds a Status for each change
 * that is not an add, a remove or an attribute update; apply does not call it. apply fills a
 * WFSOperationContext from the dataset's server group and runs the transaction through the group's
 * configured downloader. The same transaction object then turns the response into undo changes.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.system.dataset.operation.change.AddObject;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.RemoveObject;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeRowValue;
import com.torvibex.plugin.wfs.model.WFSTransactionResponse;
import com.torvibex.plugin.wfs.request.WFSOperationContext;
import com.torvibex.plugin.wfs.request.WFSTransaction;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

/**
 * Apply changes in the server.
 */
public class ChangeProcessor {
	/**
	 * This code is attached to each Status that allChangesAccepted adds for a rejected change.
	 */
	private static final Code invalidContentCode = new Code(1, "Invalid content change");

	
	private WFSDataSet dataSet;
	private DataSetChangeList changes;
	
	public ChangeProcessor(WFSDataSet dataSet, DataSetChangeList changes) {
		this.dataSet = dataSet;
		this.changes = changes;
	}
	
	/**
	 * Every change is checked rather than stopping at the first rejection, so status gets one
	 * entry per unsupported change. For example, two unsupported changes among five add two
	 * entries and the method returns false; an empty change list returns true.
	 */
	final boolean allChangesAccepted(StatusList status) {
		boolean failed = false;
		
		DataSetChange change;
		
		for (int i = 0; i < this.changes.size(); i++) {
			change = this.changes.get(i);
			
			if (!(change instanceof AddObject)
					&& !(change instanceof RemoveObject)
					&& !(change instanceof UpdateAttributeRowValue)) {
				Message.print("ChangeProcessor", "Change type '" + change.getClass().getName() + "' not accepted");
				status.add(new Status(invalidContentCode, "Change type '" + change.getClass().getName() + "' not accepted"));
				failed = true;
			}
		}
		
		if (failed) return false;
		
		if (!failed) return true;
		
		return false;
	}
	
	/**
	 * Apply the changes to the server and return an undo list for the applied changes.
	 * @return Undo list
	 */
	public DataSetChangeList apply() throws Exception {
		
		Message.print("ChangeProcessor", "Applying " + this.changes.size() + " changes.");
		

		//issue the transaction
		WFSDataSetGroup group;
		// When the group's ignore-DCP flag is set, the group's full server URL is placed in the
		// context; otherwise context.url stays null.
		boolean ignoreDCP = (group = this.dataSet.getServerDataSetGroup()).getFlagIgnoreDCP();
		
		String customURL = null;
		
		if (ignoreDCP) {
			customURL = group.getFullServerURL();
		}
		
		
		WFSOperationContext context = new WFSOperationContext();
		
		// The version, the Transaction operation metadata and the CRS preferences all come from
		// the same group as the downloader used below.
		context.version = group.getCapabilities().getVersion();
		
		context.metadata = group.findOperation2("Transaction");
		
		context.url = customURL;
		
		context.crsPreferences = group.getCRSPreferences();
		 
		Message.print("ChangeProcessor", "Applying " + this.changes.size() + " changes.");
		
		 WFSTransaction transaction = new WFSTransaction(this.changes, this.dataSet);
		 
		 WFSTransactionResponse response;
       
       // Any exception from the request propagates out of apply, and no undo list is built in that
       // case.
       response = WFSTransaction.run(group.getConfiguredDownloader(), context, transaction);
		 
		 DataSetChangeList undoList;
		 
			 // The transaction instance that was sent is the one that builds the undo list, using
			 // both the dataset and the server's response.
			 undoList = transaction.getUndoList(this.dataSet,response);
		 
		 
		 return undoList;
	}
}
