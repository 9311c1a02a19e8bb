package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * Setup step that resolves the lists of missing files that the import checks write in the
 * metadata directory: for each list of photo positions without image, the images on disk are
 * deleted; for each list of images without photo position, the photo positions are deleted. The
 * resolved lists are removed.
 */
abstract class DeleteMissingFilesStep extends ProjectActionStep {

    private final String[] positionLists;
    private final String[] fileLists;

    /**
     * Create the step.
     *
     * @param viewer        The panorama viewer.
     * @param positionLists The lists of image files that have no photo position.
     * @param fileLists     The lists of photo positions that have no image file.
     */
    DeleteMissingFilesStep(PanoramaViewer viewer, String[] positionLists, String[] fileLists) {
        super(viewer, Settings.getLanguage("ext_panorama.generic.delete.missing.text",
            "Some images have no photo position, or some photo positions have no image. Delete them to make the Mapping Resource consistent."),
            Settings.getLanguage("ext_panorama.generic.delete.missing.button", "Delete"));
        this.positionLists = positionLists;
        this.fileLists = fileLists;
    }

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        File projectDirectory = project.getProjectDirectory();
        File metadataDirectory = MappingUtil.getMetaDataDirectory(projectDirectory);
        int resolved = 0;
        /* Images without photo position: delete the images. */
        for (String list : this.positionLists) {
            if (new File(metadataDirectory, list).exists()) {
                MappingUtil.deleteImageFilesOnDisk(projectDirectory, list, project.getPhotoFileExtension(), Project.getProcessedPhotoFileExtension());
                resolved += remove(new File(metadataDirectory, list));
            }
        }
        /* Photo positions without image: delete the positions. */
        for (String list : this.fileLists) {
            if (new File(metadataDirectory, list).exists()) {
                MappingUtil.deletePhotoPositions(projectDirectory, list);
                resolved += remove(new File(metadataDirectory, list));
            }
        }
        project.getType().resetResources();
        Message.print(getClass().getSimpleName(), "Resolved " + resolved + " lists of missing files");
        return null;
    }

    /* Remove a resolved list; 1 when removed. */
    private static int remove(File list) {
        return list.delete() ? 1 : 0;
    }
}
