/*
 * Deletes saved pixel annotation XML files below a project's image-type directories and reports
 * how many were removed. deletePixelFiles visits each directory's original and processed
 * subfolders, lists photos by the matching extension, and removes the XML file derived from each
 * photo. deletePixelFilesInProcessedDirectory instead removes every XML file listed in the
 * processed subfolders. Both report progress per image-type directory, stop early on cancel, and
 * return the partial count when an error occurs.
 */
package com.torvibex.app.ext.panorama.util.detection;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

final class ImagePixelDelete {

	/**
	 * Counts only files that were actually deleted. Photos without an XML file are skipped, and a
	 * failed delete logs a warning without being counted. Any exception ends the scan and returns
	 * the count so far, so the caller's loop goes on to the next directory.
	 */
	private static int deletePixelFilesWithExtension(File mainDirectory, String photoExtension){

		int nbDelete = 0;
		try{

			String[] photoFileNames = Files.listFiles(mainDirectory, "*" + photoExtension, true);
			if(photoFileNames==null || photoFileNames.length==0){
				return 0;
			}

			for(int i=0; i<photoFileNames.length; i++){

				String photoFileName = photoFileNames[i];
				File xmlPhotoFile = new File(ImagePixelUtils.getImageXmlFile(photoFileName));

				if(xmlPhotoFile.exists()) {

					Message.print(ImagePixelDelete.class.getSimpleName(), "Delete pixel file : " + xmlPhotoFile.getPath());
					FileMonitor.releaseFile(xmlPhotoFile.getPath());
					boolean deleted = xmlPhotoFile.delete();

					if(deleted){
						Message.print(ImagePixelDelete.class.getSimpleName(), "Pixel file has been deleted");
						nbDelete++;
					} else {
						Message.printWarning(ImagePixelDelete.class.getSimpleName(), "Pixel file has not been deleted!");
					}
				}
			}

		} catch (Exception e){
			Message.printError(ImagePixelDelete.class.getSimpleName(), e, "Error while delete pixel files.");
		}

		return nbDelete;
	}

	/**
	 * Original folders are matched with the project's photo extension and processed folders with
	 * the shared processed extension. Returns the total over both subfolders of every image-type
	 * directory, or the partial total on cancel or error.
	 */
	protected static int deletePixelFiles(Project currentProject, ProgressMonitor pm) {
		
		int nbDelete = 0;
		try{

			File projectDirectory = currentProject.getProjectDirectory();
			ArrayList<File> imageTypeDirectories = MappingUtil.getImageTypeDirectories(projectDirectory);
			int imageTypeDirectoryCount = imageTypeDirectories.size();
	
			Message.print(ImagePixelDelete.class.getSimpleName(), "Number of image directories = " + imageTypeDirectoryCount);

			if(pm!=null){
				pm.newTask("Delete pixel files", 0, imageTypeDirectoryCount);
			}

			// Original file extension
			String photoFileExtension = currentProject.getPhotoFileExtension();
			// Processed file extension
			String processedPhotoFileExtension = Project.getProcessedPhotoFileExtension();

			for(int i=0; i<imageTypeDirectoryCount; i++) {

				if(pm != null){
					// Progress uses the 0-based index while the message shows it 1-based; with 3
					// directories, the first shows position 0 and "1/3".
					pm.positionWithMessage(i, "Delete pixel files " + (i+1) + "/" + imageTypeDirectoryCount);
				}
				// Cancel is checked before a directory is touched, so files already deleted in
				// earlier directories stay deleted and are included in the returned count.
				if(pm != null && pm.shouldCancel()){
					return nbDelete;
				}

				File imageTypeDirectory = imageTypeDirectories.get(i);

				// Original directory
				File originalDirectory = new File(imageTypeDirectory, "original");
				if(originalDirectory.exists()){
					// The subfolder is passed through checkLinkDirectory, and the result replaces
					// it as the directory that gets scanned.
					originalDirectory = MappingUtil.checkLinkDirectory(originalDirectory, false);
					nbDelete += deletePixelFilesWithExtension(originalDirectory, photoFileExtension);
				}

				// Processed directory
				File processedDirectory = new File(imageTypeDirectory, "processed");
				if(processedDirectory.exists()){
					processedDirectory = MappingUtil.checkLinkDirectory(processedDirectory, false);
					nbDelete += deletePixelFilesWithExtension(processedDirectory, processedPhotoFileExtension);
				}
			}

		} catch (Exception e){
			Message.printError(ImagePixelDelete.class.getSimpleName(), e, "Error while delete pixel files.");
		}

		return nbDelete;
	}

	/**
	 * Unlike deletePixelFilesWithExtension, this deletes every XML file listed under the
	 * directory, whether or not a photo matches it.
	 */
	private static int deletePixelXmlFiles(File mainDirectory){

		int nbDelete = 0;
		try{

			String[] xmlFileNames = Files.listFiles(mainDirectory, "*.xml", true);
			if(xmlFileNames==null || xmlFileNames.length==0){
				return 0;
			}

			for(int i=0; i<xmlFileNames.length; i++){

				String xmlFileName = xmlFileNames[i];
				File xmlFile = new File(xmlFileName);

				if(xmlFile.exists()) {

					Message.print(ImagePixelDelete.class.getSimpleName(), "Delete pixel file : " + xmlFile.getPath());
					FileMonitor.releaseFile(xmlFile.getPath());
					boolean deleted = xmlFile.delete();

					if(deleted){
						Message.print(ImagePixelDelete.class.getSimpleName(), "Pixel file has been deleted");
						nbDelete++;
					} else {
						Message.printWarning(ImagePixelDelete.class.getSimpleName(), "Pixel file has not been deleted!");
					}
				}
			}

		} catch (Exception e){
			Message.printError(ImagePixelDelete.class.getSimpleName(), e, "Error while delete pixel files.");
		}

		return nbDelete;
	}

	/**
	 * Only processed subfolders are visited; original folders are left untouched.
	 */
	protected static int deletePixelFilesInProcessedDirectory(Project currentProject, ProgressMonitor pm){

		int nbDelete = 0;
		try{

			File projectDirectory = currentProject.getProjectDirectory();
			ArrayList<File> imageTypeDirectories = MappingUtil.getImageTypeDirectories(projectDirectory);
			int imageTypeDirectoryCount = imageTypeDirectories.size();

			Message.print(ImagePixelDelete.class.getSimpleName(), "Number of image directories = " + imageTypeDirectoryCount);

			if(pm!=null){
				pm.newTask("Delete pixel files", 0, imageTypeDirectoryCount);
			}

			for(int i=0; i<imageTypeDirectoryCount; i++) {

				if(pm != null){
					pm.positionWithMessage(i, "Delete pixel files " + (i+1) + "/" + imageTypeDirectoryCount);
				}
				if(pm != null && pm.shouldCancel()){
					return nbDelete;
				}

				File imageTypeDirectory = imageTypeDirectories.get(i);

				// Processed directory
				File processedDirectory = new File(imageTypeDirectory, "processed");
				if(processedDirectory.exists()){
					processedDirectory = MappingUtil.checkLinkDirectory(processedDirectory, false);
					nbDelete += deletePixelXmlFiles(processedDirectory);
				}
			}

		} catch (Exception e){
			Message.printError(ImagePixelDelete.class.getSimpleName(), e, "Error while delete pixel files in processed directory.");
		}

		return nbDelete;
	}
}
