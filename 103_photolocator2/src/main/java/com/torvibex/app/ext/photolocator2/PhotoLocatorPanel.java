package com.torvibex.app.ext.photolocator2;

import com.torvibex.app.ext.orbit.publics.I_DataSetHolder;
import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.function.PhotoFunctionGroup;
import com.torvibex.app.ext.photolocator.thumb.DefaultThumbnailProvider;
import com.torvibex.app.ext.photolocator2.function.CopyPhotosFunction;
import com.torvibex.app.ext.photolocator2.function.OpenPhotoFunction;
import com.torvibex.app.ext.photolocator2.mapping.UserPhotoMapping;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Components;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * The tabs of the field photo locator. Its first tab holds the photos the user adds today: copied
 * from a camera folder into the photo folder of the day, placed on the map from their GPS position
 * or by hand, with the user's names stored with each photo.
 */
public class PhotoLocatorPanel {

    private final PhotoLocatorClient client;
    private final File folder;
    private final PhotoLocator photoLocator;
    private final CopyPhotosFunction copyPhotosFunction;
    private final OpenPhotoFunction openPhotoFunction;
    private final JTabbedPane tabbedPane;

    /**
     * @param client         The extension.
     * @param folderPath     The photo folder of the day (meta mappings such as SYSTEMPATH allowed).
     * @param userLoginName  The login of the user of the program.
     * @param systemUserName The user of the computer.
     */
    public PhotoLocatorPanel(PhotoLocatorClient client, String folderPath, String userLoginName, String systemUserName) {
        this.client = client;
        this.folder = new File(Settings.replaceMetaMappings(folderPath));
        UIFDesktop desktop = (client.getEDLClient() == null) ? null : client.getEDLClient().getDesktop();
        this.photoLocator = new PhotoLocator(desktop, new UserPhotoMapping(new DefaultThumbnailProvider(), userLoginName, systemUserName));
        this.photoLocator.setCustomLocation(this.folder.getPath());
        this.copyPhotosFunction = new CopyPhotosFunction(this.photoLocator, this.folder);
        this.openPhotoFunction = new OpenPhotoFunction(this.photoLocator);

        PhotoFunctionGroup group = this.photoLocator.getPhotoFunctionGroup();
        List<I_PhotoFunction> functions = new ArrayList<I_PhotoFunction>();
        functions.add(this.copyPhotosFunction);
        functions.add(group.getPlacePhotoFunction());
        functions.add(group.getMovePhotoFunction());
        functions.add(group.getRotatePhotoFunction());
        functions.add(group.getFocusPhotoFunction());
        functions.add(this.openPhotoFunction);
        group.addFunction(this.copyPhotosFunction);
        group.addFunction(this.openPhotoFunction);

        this.tabbedPane = new JTabbedPane();
        this.tabbedPane.add(Settings.getLanguage("photolocator.subtab.mine", "My photos"), layout(this.photoLocator, functions));
    }

    /**
     * Puts a photo locator under a toolbar of functions that are also in the popup of its photos.
     *
     * @param photoLocator The photo locator.
     * @param functions    The functions.
     * @return The panel.
     */
    static JPanel layout(PhotoLocator photoLocator, List<I_PhotoFunction> functions) {
        JToolBar toolBar = Components.createToolBar();
        toolBar.setFloatable(false);
        JPopupMenu popup = OrbitComponents.createPopupMenu();
        for (I_PhotoFunction function : functions) {
            function.addToToolbar(toolBar, false);
            function.addToPopup(popup);
        }
        photoLocator.getBrowser().getPhotoList().setPopup(popup);
        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        panel.add(toolBar, BorderLayout.NORTH);
        panel.add(photoLocator.getComponent(), BorderLayout.CENTER);
        return panel;
    }

    /**
     * @return The tabs (the extension adds its other tabs to it).
     */
    public JTabbedPane getComponent() {
        return this.tabbedPane;
    }

    /**
     * @return The photo locator of the photos of the user.
     */
    public PhotoLocator getPhotolocator() {
        return this.photoLocator;
    }

    /**
     * @return The photo folder of the day.
     */
    public File getFolder() {
        return this.folder;
    }

    /**
     * @return Copies photos into the folder of the day.
     */
    public CopyPhotosFunction getCopyPhotosFunction() {
        return this.copyPhotosFunction;
    }

    /**
     * @return The extension.
     */
    public PhotoLocatorClient getClient() {
        return this.client;
    }

    /**
     * Stores the photos in the dataset of a holder.
     *
     * @param holder The holder of the photo dataset.
     * @return True when the dataset can hold photos.
     */
    public boolean setDataSet(I_DataSetHolder holder) throws Exception {
        return this.photoLocator.setDataSet(holder.getDataSet());
    }
}
