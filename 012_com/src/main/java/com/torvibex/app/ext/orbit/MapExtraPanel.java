/*
 * Holds a two-cell panel that is filled lazily with an overview map and a detail view once the
 * "orbit" viewport function manager is announced through EventManager. The overview's fixed extent
 * is the union of the bounds of the configured focus datasets, or of the overview datasets when no
 * focus dataset resolves. The overview datasets are then added to the overview component. Both
 * dataset lists come from client settings split with the characters ",;" and are resolved by name
 * through ClientManager.
 */
package com.torvibex.app.ext.orbit;

import com.torvibex.app.edl.util.EventManager;
import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.detail.DetailComponent;
import com.torvibex.orbitx.uif.viewport.overview.OverviewComponent;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MapExtraPanel implements EventManager.Listener {
    private ClientManager clientManager;
    private OverviewComponent overviewComponent;
    private DetailComponent detailComponent;
    private JPanel panel;
    private ViewportFunctionManager viewportFunctionManager;

    public MapExtraPanel(ClientManager clientManager) {
        this.clientManager = clientManager;

        // One row and two columns with a 5-pixel horizontal gap; the overview is added first and
        // the detail view second.
        panel = new JPanel(new GridLayout(1, 2, 5, 0));
        EventManager.addListener(this);
    }

    public JComponent getComponent() {
        return panel;
    }

    /**
     * Each name has meta mappings replaced and is skipped if that leaves it empty; names with no
     * holder or no open dataset are logged and dropped, so the array may be shorter than the name
     * list, or empty.
     */
    private I_DataSet[] loadOverviewDataSets() {
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        String[] names = Strings.split(clientManager.getClient().getOverviewDataSetNames(), ",;");
        for (int i = 0; i < names.length; i++) {
            String name = Settings.replaceMetaMappings(names[i]);
            if (name.length() != 0) {
                Message.print("MapExtraPanel", "Toevoegen overview dataset '" + name + "'");
                I_DataSetHolder dataSetHolder;
                if ((dataSetHolder = clientManager.findDataSet(name)) != null && dataSetHolder.getDataSet() != null) {
                    dataSets.add(dataSetHolder.getDataSet());
                } else {
                    Message.print("MapExtraPanel", "Dataset '" + name + "' niet gevonden");
                }
            }
        }
        return dataSets.toArray(new I_DataSet[0]);
    }

    /**
     * Same resolution as loadOverviewDataSets, applied to the focus dataset names.
     */
    private I_DataSet[] loadOverviewFocusDataSets() {
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        String[] names = Strings.split(clientManager.getClient().getOverviewFocusDataSetNames(), ",;");
        for (int i = 0; i < names.length; i++) {
            String name = Settings.replaceMetaMappings(names[i]);
            if (name.length() != 0) {
			   Message.print("MapExtraPanel", "Toevoegen overview focus dataset '" + name + "'");
                I_DataSetHolder dataSetHolder;
                if ((dataSetHolder = clientManager.findDataSet(name)) != null && dataSetHolder.getDataSet() != null) {
                    dataSets.add(dataSetHolder.getDataSet());
                } else {
                    Message.print("MapExtraPanel", "Dataset '" + name + "' niet gevonden");
                }
            }
        }
        return dataSets.toArray(new I_DataSet[0]);
    }


   /**
      * Process the default event(s) from the event manager.
    */
   public void processEvent (String sender, int event, Object[] params) throws Exception {
   switch (event) {
		// the viewport function manager of "orbit" is available
		case 151815: {
			// Only events sent by "orbit" are handled; a null sender also fails the equals test.
			if (sender instanceof String == false || !"orbit".equals(sender)) {
				break;
			}
			// The first parameter must be the ViewportFunctionManager; it is stored on every such
			// event, but the components below are built only once.
			viewportFunctionManager = (ViewportFunctionManager)params[0];

			// overviewComponent serves as the once-only flag: once it is set, later events skip
			// construction.
			if (overviewComponent == null) {
				DataSetList dataSetList = clientManager.getDataSetList();
				overviewComponent = new OverviewComponent(null, viewportFunctionManager, dataSetList);
				overviewComponent.getComponent().setBorder(BorderFactory.createLineBorder(Color.gray, 3));
				panel.add(overviewComponent.getComponent());
				clientManager.getDesktop().setOverviewComponent(overviewComponent);

				SpatialBounds bounds = new SpatialBounds();

				I_DataSet[] dataSets;
				// Focus datasets set the extent when at least one resolves; otherwise the overview
				// datasets are used.
				if ((dataSets = loadOverviewFocusDataSets()).length == 0) {
					dataSets = loadOverviewDataSets();
				}
				for (int i = 0; i < dataSets.length; i++) {
					bounds.add(dataSets[i].getBounds());
				}
				// When no dataset contributed, the bounds stay as constructed, and if they are not
				// valid no fixed bounds are set.
				if (bounds.isValid()) {
					overviewComponent.setFixedBounds(bounds.getMinMax2D());
				}
				// The overview datasets are loaded again for display whichever list set the
				// extent; only those found in the DataSetList by name are added.
				dataSets = loadOverviewDataSets();
				for (int i = 0; i < dataSets.length; i++) {
					DataSetItem item;
					if ((item = dataSetList.find(dataSets[i].getDataSetName())) != null) {
						overviewComponent.addDataSet(item);
					}
				}

				// A failure here is logged and leaves the panel with only the overview; because
				// overviewComponent is already set, later events do not retry the detail view.
				try {
					detailComponent = new DetailComponent(clientManager.getViewportControlManager().getViewportComponent(), 4.0);
					detailComponent.getComponent().setBorder(BorderFactory.createLineBorder(Color.gray, 3));
					panel.add(detailComponent.getComponent());
					clientManager.getDesktop().setDetailComponent(detailComponent);
					Message.printDebug("MapExtraPanel", "Magnifier added.");
				}
				catch (Exception ex) {
					Message.printError("MapExtraPanel", ex, "Error while opening detail view");
				}
			}
			break;
		}
	}
  }


}
