package com.torvibex.app.torvibex.tool.clipextract;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.tool.clipextract.wizard.ExtractAreaWizard;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.dataseteditor.UIManager;
import com.torvibex.orbitx.uif.util.ChildWindow;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Dimension;

/**
 * The "extract objects within an area" module of the application: a button on the map tool bar
 * opens the extract wizard for the dataset selected in the dataset list, working on the areas
 * selected on the map.
 */
public class ModuleStarter implements ToolAction.Listener {

    private static final String LOG = "ModuleStarter";

    private final Application application;
    private final ToolAction startAction;
    private ChildWindow window;

    /**
     * Create the module and put its button on the map tool bar.
     *
     * @param application the application
     */
    public ModuleStarter(Application application) {
        this.application = application;
        this.startAction = ToolAction.create("extract.area", "extract.area", "Extract Area",
                "Extract the objects of the selected dataset within the selected areas", this);
        application.addCenterMapToolBar(startAction.createButton());
    }

    /**
     * @return the action opening the extract wizard
     */
    public ToolAction getStartAction() {
        return startAction;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        start();
    }

    /**
     * Open the extract wizard for the dataset selected in the dataset list.
     */
    public void start() {
        String title = Settings.getLanguage("extract.area.title", "Extract Area");
        UIFDesktop desktop = application.getDesktop();
        DataSetListItem item = application.getDataSetList().getSelected();
        I_DataSet dataSet = item != null ? item.getDataSet() : null;
        if (dataSet == null) {
            MessageDialog.showErrorDialog(application.getFrame(),
                    Settings.getLanguage("extract.area.nodataset", "Select the dataset to extract from first."), title);
            return;
        }
        String dataSetName = dataSet.getDataSetName();
        Message.print(LOG, "Extract area on '" + dataSetName + "'");
        UIManager uiManager = desktop.getDataSetEditor() != null ? desktop.getDataSetEditor().getUIManager() : null;

        /* A new wizard for each start: the dataset may differ. */
        if (window != null) {
            window.dispose();
        }
        window = new ChildWindow(application.getFrame(), title);
        AreaExtractor extractor = new AreaExtractor(application.getOrbitClient(), desktop.getSelectedObjectList(),
                application.getDataSetList(), dataSetName);
        ExtractAreaWizard wizard = new ExtractAreaWizard(window, true, uiManager, dataSetName, extractor, extractor);
        window.getContentPane().add(wizard.getComponent());
        window.setSize(new Dimension(420, 360));
        window.setLocationRelativeTo(application.getFrame());
        wizard.start();
        window.setVisible(true);
    }
}
