package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;

/**
 * Setup step that imports a chosen file into a directory of the Mapping Resource: the file and
 * the files beside it that share its base name (descriptor, georeference, textures list) are
 * copied into the directory under the step's target name, then the step finishes the import.
 */
abstract class ImportFileStep extends ProjectActionStep {

    ImportFileStep(PanoramaViewer viewer, String text, String buttonText) {
        super(viewer, text, buttonText);
    }

    /**
     * @param project The project.
     * @return The directory of the imported file in the project.
     */
    protected abstract File getTargetDirectory(Project project);

    /**
     * @param source The chosen file.
     * @return The base name (without extension) of the imported file.
     */
    protected abstract String getTargetBaseName(File source);

    /**
     * Finish the import once the files are copied (close, rebuild or check derived files).
     *
     * @param project The project.
     * @param target  The copied main file.
     * @return A message of the outcome, or null.
     * @throws Exception If the import cannot be finished.
     */
    protected abstract String finishImport(Project project, File target) throws Exception;

    @Override
    protected String process(Project project, ProgressMonitor monitor) throws Exception {
        String selected = FileSelection.selectReadFile(getUserName(), this.panel, null, null, null);
        if (selected == null) {
            monitor.requestCancel();
            return null;
        }
        return finishImport(project, importFile(new File(selected), getTargetDirectory(project), getTargetBaseName(new File(selected)), monitor));
    }

    /**
     * Copy a file and its companions (same base name) into a directory under a base name.
     *
     * @param source    The file.
     * @param directory The target directory (made when missing).
     * @param baseName  The target base name.
     * @param monitor   The progress monitor, or null.
     * @return The copied main file.
     * @throws Exception If a file cannot be copied.
     */
    static File importFile(File source, File directory, String baseName, ProgressMonitor monitor) throws Exception {
        if (!source.isFile()) {
            throw new Exception("File '" + source + "' not found");
        }
        directory.mkdirs();
        String sourceBase = Files.trimExtension(source.getName());
        File[] companions = source.getAbsoluteFile().getParentFile().listFiles();
        File target = new File(directory, baseName + "." + Files.getExtension(source.getName()));
        if (monitor != null) {
            monitor.newIndeterminateTask("Copying '" + source.getName() + "'");
        }
        for (File file : (companions == null) ? new File[] { source } : companions) {
            if (file.isFile() && Files.trimExtension(file.getName()).equals(sourceBase)) {
                File copy = new File(directory, baseName + "." + Files.getExtension(file.getName()));
                Files.copyFile(file, copy, null);
                Message.print("ImportFileStep", "Copied '" + file + "' to '" + copy + "'");
            }
        }
        return target;
    }
}
