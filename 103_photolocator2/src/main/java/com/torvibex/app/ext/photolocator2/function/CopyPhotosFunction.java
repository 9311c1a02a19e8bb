package com.torvibex.app.ext.photolocator2.function;

import com.torvibex.app.ext.photolocator.PhotoLocator;
import com.torvibex.app.ext.photolocator.function.I_PhotoFunction;
import com.torvibex.app.ext.photolocator.photo.PhotoBrowser;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Copies the photos of a folder (a camera card) into the photo folder of the day, lists the photos
 * copied and places on the map those with a GPS position.
 */
public class CopyPhotosFunction implements I_PhotoFunction, ToolAction.Listener {

    /** The name of the function. */
    public static final String NAME = "CopyPhotos";

    private final PhotoLocator photoLocator;
    private final File folder;
    private final ToolAction action;

    /**
     * @param photoLocator The photo locator showing the folder of the day.
     * @param folder       The photo folder of the day.
     */
    public CopyPhotosFunction(PhotoLocator photoLocator, File folder) {
        this.photoLocator = photoLocator;
        this.folder = folder;
        this.action = ToolActionFactory.create("", "photolocator.function.copy", "Add photos", "Copy the photos of a folder to the photos of the day.", this);
    }

    /**
     * Copies photos into the folder of the day (a photo of the same name is replaced), lists the
     * copies and places those that have a GPS position.
     *
     * @param source The folder the photos are copied from.
     * @return The number of photos copied.
     */
    public int copyPhotos(File source) throws Exception {
        if (!this.folder.isDirectory() && !this.folder.mkdirs()) {
            throw new IllegalStateException("CopyPhotosFunction : Cannot make folder " + this.folder);
        }
        File[] files = source.listFiles();
        List<File> copies = new ArrayList<File>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && PhotoBrowser.isPhotoFile(file)) {
                    File copy = new File(this.folder, file.getName());
                    Files.copyFile(file, copy, null);
                    copies.add(copy);
                }
            }
        }
        this.photoLocator.setImportFiles(copies.toArray(new File[0]));
        int placed = this.photoLocator.locateImportedPhotos();
        Message.print(NAME, "Copied " + copies.size() + " photos to " + this.folder + ", placed " + placed);
        return copies.size();
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public ToolAction getAction() {
        return this.action;
    }

    @Override
    public void updateEnabled() {
        this.action.setEnabled(true);
    }

    @Override
    public void addToToolbar(JToolBar toolbar, boolean small) {
        toolbar.add(this.action.createButton(!small || this.action.getIcon() == null, true, true));
    }

    @Override
    public void addToPopup(JPopupMenu menu) {
        this.action.addTo(menu);
    }

    @Override
    public void actionPerformed(ToolAction receiver) {
        if (receiver != this.action) {
            return;
        }
        String source = FileSelection.selectReadDirectory(this.action.getLabel(), this.photoLocator.getComponent(), null);
        if (source == null) {
            return;
        }
        try {
            int copied = copyPhotos(new File(source));
            MessageDialog.showInfoDialog(this.photoLocator.getComponent(),
                    Settings.getLanguage("photolocator.function.copy.done", "Photos added: ") + copied, this.action.getLabel());
        } catch (Exception e) {
            Message.printError(NAME, e, "Error while copying photos from " + source);
            MessageDialog.showErrorDialog(this.photoLocator.getComponent(), e.getMessage(), this.action.getLabel());
        }
    }
}
