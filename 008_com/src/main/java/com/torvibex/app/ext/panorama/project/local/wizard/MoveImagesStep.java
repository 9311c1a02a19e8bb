package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.StandardWizard;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Setup step of a first version Mapping Resource: moves the panorama images of a chosen directory
 * into the project's image directory (the directory of "panorama.location.prefix"), where the
 * project finds them by photo id.
 */
public final class MoveImagesStep extends ProjectActionStep {

    private StandardWizard wizard;

    /**
     * Create the step.
     *
     * @param wizard The setup wizard.
     * @param viewer The panorama viewer.
     */
    public MoveImagesStep(StandardWizard wizard, PanoramaViewer viewer) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.move.images.text",
            "Choose the directory with the panorama images; they are moved into the image directory of the Mapping Resource."),
            Settings.getLanguage("ext_panorama.generic.move.images.button", "Choose directory"));
        this.wizard = wizard;
    }

    @Override
    public String getUserName() {
        return Settings.getLanguage("ext_panorama.generic.move.images.name", "Move Images");
    }

    @Override
    public String getDescription() {
        return Settings.getLanguage("ext_panorama.generic.move.images.description", "Move the images into the Mapping Resource");
    }

    /**
     * The image directory of a project: "panorama.location.prefix" ("./images/" by default)
     * resolved in the project directory.
     *
     * @param project The project.
     * @return The directory.
     */
    static File getImageDirectory(Project project) {
        String prefix = project.getProjectProperties().getProperty("panorama.location.prefix", "./images/").trim();
        return new File(project.getFileName(prefix));
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        String source = FileSelection.selectReadDirectory(getUserName(), this.panel, null);
        if (source == null) {
            monitor.requestCancel();
            return null;
        }
        int moved = moveImages(new File(source), getImageDirectory(project), project.getPhotoFileExtension(), monitor);
        /* The later steps may now be completed. */
        if (this.wizard != null) {
            this.wizard.getEventManager().fireStepStatesChange();
        }
        return moved + " " + Settings.getLanguage("ext_panorama.generic.move.images.moved", "images moved");
    }

    /**
     * Move the images with an extension from a directory into another.
     *
     * @param source    The directory of the images.
     * @param target    The target directory (made when missing).
     * @param extension The image extension (".jpg").
     * @param monitor   The progress monitor, or null.
     * @return The number of images moved.
     * @throws Exception If an image cannot be moved.
     */
    static int moveImages(File source, File target, String extension, ProgressMonitor monitor) throws Exception {
        File[] files = source.listFiles();
        if (files == null) {
            return 0;
        }
        Arrays.sort(files);
        target.mkdirs();
        if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
            return 0;
        }
        if (monitor != null) {
            monitor.newTask("Moving images", 0, files.length);
        }
        int moved = 0;
        for (int i = 0; i < files.length; i++) {
            if (monitor != null) {
                if (monitor.shouldCancel()) {
                    break;
                }
                monitor.position(i);
            }
            if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(extension.toLowerCase())) {
                Files.move(files[i].toPath(), new File(target, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                moved++;
            }
        }
        Message.print("MoveImagesStep", "Moved " + moved + " images from '" + source + "' to '" + target + "'");
        return moved;
    }
}
