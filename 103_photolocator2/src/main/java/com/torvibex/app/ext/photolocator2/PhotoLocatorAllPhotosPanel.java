package com.torvibex.app.ext.photolocator2;

import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.thumb.DefaultThumbnailProvider;
import com.torvibex.app.ext.photolocator2.function.OpenPhotoFunction;
import com.torvibex.app.ext.photolocator2.mapping.UserPhotoMapping;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * All photos of the photo folder of the day, whoever added them, with their objects on the map.
 * The folder is listed again on demand.
 */
public class PhotoLocatorAllPhotosPanel implements ToolAction.Listener {

    private final PhotoLocatorClient client;
    private final File folder;
    private final PhotoLocator photoLocator;
    private final ToolAction refreshAction;
    private final JPanel panel;

    /**
     * @param client         The extension.
     * @param folderPath     The photo folder of the day (meta mappings allowed).
     * @param userLoginName  The login of the user of the program.
     * @param systemUserName The user of the computer.
     */
    public PhotoLocatorAllPhotosPanel(PhotoLocatorClient client, String folderPath, String userLoginName, String systemUserName) {
        this.client = client;
        this.folder = new File(Settings.replaceMetaMappings(folderPath));
        UIFDesktop desktop = (client.getEDLClient() == null) ? null : client.getEDLClient().getDesktop();
        this.photoLocator = new PhotoLocator(desktop, new UserPhotoMapping(new DefaultThumbnailProvider(), userLoginName, systemUserName));
        this.photoLocator.setCustomLocation(this.folder.getPath());
        this.refreshAction = ToolActionFactory.create("", "photolocator.function.refresh", "Refresh", "List the photos of the folder again.", this);

        PhotoFunctionGroup group = this.photoLocator.getPhotoFunctionGroup();
        OpenPhotoFunction open = new OpenPhotoFunction(this.photoLocator);
        group.addFunction(open);
        List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();
        functions.add(group.getFocusPhotoFunction());
        functions.add(open);
        functions.add(group.getExportToKMZFunction());
        this.panel = PhotoLocatorPanel.layout(this.photoLocator, functions);
        ((javax.swing.JToolBar) this.panel.getComponent(0)).add(this.refreshAction.createButton(true, true, true), 0);
        refresh();
    }

    /**
     * @return The panel.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * @return The photo locator of all photos.
     */
    public PhotoLocator getPhotolocator() {
        return this.photoLocator;
    }

    /**
     * @return The extension.
     */
    public PhotoLocatorClient getClient() {
        return this.client;
    }

    /**
     * Lists the photos of the folder of the day again (none while it does not exist).
     */
    public void refresh() {
        if (this.folder.isDirectory()) {
            this.photoLocator.setImportDirectory(this.folder.getPath());
        } else {
            this.photoLocator.setImportFiles(null);
        }
    }

    /**
     * Reads the photos from the dataset of a holder and lists the folder again.
     *
     * @param holder The holder of the photo dataset.
     * @return True when the dataset can hold photos.
     */
    public boolean setDataSet(I_DataSetHolder holder) throws Exception {
        boolean accepted = this.photoLocator.setDataSet(holder.getDataSet());
        refresh();
        return accepted;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        if (action == this.refreshAction) {
            try {
                refresh();
            } catch (Exception e) {
                Message.printError("PhotoLocatorAllPhotosPanel", e, "Error while listing " + this.folder);
            }
        }
    }
}
