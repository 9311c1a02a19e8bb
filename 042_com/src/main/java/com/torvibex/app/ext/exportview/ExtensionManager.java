/*
 * Builds the print-image-to-file extension: a sidebar action opens a window holding the export
 * settings panel, and the panel's OK action drives the export. On open, the window's fields are
 * seeded from the current viewport's scale and render DPI. On OK, the edited scale and resolution
 * are read, the user picks a target file and format options, and the viewport component is written
 * to that file. createExtension must run before openExtension or any action, because every later
 * step goes through the stored application.
 */
package com.torvibex.app.ext.exportview;

import com.torvibex.app.ext.exportview.ui.ExportViewProperties;
import com.torvibex.app.ext.exportview.ui.TargetImageOptionsPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.ExportView;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.util.Properties;

public class ExtensionManager extends AbstractExtension implements AppExtension, ToolAction.Listener {
    private boolean initialized = false;
    private ToolAction openAction, confirmAction;
    private ExportViewProperties exportProperties;
    private ComponentWindow window;

    private String extensionName;
    private String extensionType;
    private Application application;

    /**
     * Last export path the user chose; null until a file is first picked, and offered to the file
     * chooser as the starting choice on the next export.
     */
    private String exportFile;

    public ExtensionManager() {
        init();
    }

    private void init() {
        exportProperties = new ExportViewProperties(this);
        window = new ComponentWindow(exportProperties);
        openAction = ToolActionFactory.create("open_exportview", "exportview.extension.open",
                "Open Print Image to File", "Open the Image Quality export processor tool.", this);
        // The panel creates its OK action without handling it itself, so adding this manager as
        // listener is what makes OK reach actionPerformed and start the export.
        confirmAction = exportProperties.getConfirmAction();
        confirmAction.addListener(this);
    }

    public void createExtension(Application application, I_Service service, String extensionName, String description, String extensionType, int extensionId, DataKey extensionKey, Properties properties) throws Exception {
        this.extensionName = extensionName;
        this.application = application;
        this.extensionType = extensionType;
    }

    public void openExtension() throws Exception {
        application.getWorkspace().getSidebarArea().addAction(this, openAction);
    }

    public void closeExtension() throws Exception {
        // Removes every sidebar action registered under this extension, which undoes the single
        // addAction made in openExtension.
        application.getWorkspace().getSidebarArea().removeAll(this);
    }

    public String getExtensionName() {
        return extensionName;
    }

    public String getExtensionType() {
        return extensionType;
    }

    public void loadFromWorkspace(String directoryName, DataKey extensionKey) {
    }

    public void saveToWorkspace(String directoryName, DataKey extensionKey) {
    }


    public Object getComponent(String componentId) {
        return null;
    }

    public void activateWizard(String wizardId) {
    }

    public void actionPerformed(ToolAction action) {
        if (action == openAction) {
            if (window == null) {
                init();
            }

            // The fields are refreshed from the live viewport on every open, so values typed
            // during an earlier session are replaced by the current view's scale and DPI.
            ViewDefinition viewDefinition = application.getViewManager().getViewport().getViewDefinition();
            exportProperties.setScale(viewDefinition.getScale());
            exportProperties.setResolution(viewDefinition.getRenderResolutionDPI());

            window.getWindow().setVisible(true);
        }
        if (action == confirmAction) {
            ViewDefinition viewDefinition = application.getViewManager().getViewport().getViewDefinition();
            // Scale and resolution are read before the file dialog opens; getScale parses the
            // scale text and throws NumberFormatException if it is not a number and no positive
            // pixel size is given.
            double scale = exportProperties.getScale();
            double resolution = exportProperties.getResolution(viewDefinition);

            String fileName = FileSelection.selectWriteImage("Print", exportProperties,
                    exportFile, true, true, null, null);

            // A cancelled file choice returns here, leaving the window visible and the remembered
            // export path unchanged.
            if (fileName == null) return;

            exportFile = fileName;

            Message.print("ExportViewExtension", "Image export file is '" + fileName + "'");

            Properties formatProperties = TargetImageOptionsPanel.getWriteOptions(application.getFrame(), fileName);

            Message.print("ExportViewExtension", "Image export options are " + formatProperties);

            // The viewport component is exported with the scale and resolution read from the
            // panel, then the settings window is hidden.
            ExportView.exportSilent(exportFile, application.getViewManager().getViewportComponent(),
                    formatProperties, null, true, true, scale, resolution);

            window.getWindow().setVisible(false);
        }
    }

    /**
     * Returns the selected data set's name, or null when nothing is selected; the settings panel
     * treats this name as an image file path.
     */
    public String getSelectedDataSet(){
        DataSetListItem dataset = application.getDataSetList().getSelected();
        if(dataset == null) return null;

        return dataset.getDataSetName();
    }

}
