/*
 * Clears or keeps the ground points of an OPC point cloud and writes the result as a selection
 * file. It opens a reader, derives the resource CRS and a local CRS, and clips the reader to an
 * existing selection when that file exists. A small or undivided extent gets one ground DEM from
 * RemoveGround, and the GroundSelection built on it is either AND-merged into the existing
 * selection or written as a new file. A larger extent is cut into square tiles, each written to a
 * temporary selection file, and these are then merged into the selection file. Every stage first
 * checks the detector's monitor for stop or cancel.
 */
package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.formula.LogicalAnd;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;

public class Detector {
	/**
	 * Expects detector.params to be filled already, as GroundDetector.clearGround does. Returns
	 * false only when clipping leaves bounds of zero size. It also returns true when no ground DEM
	 * is found or the run is cancelled.
	 */
	protected static boolean doClearGround(String pointCloudFileName, File selectionFile, GroundDetector detector) throws Exception {
		boolean divideIntoSections = detector.params._divideIntoSections;
		double sectionSize = detector.params._sectionSize;

		//1. Open input point cloud
		PointCloudReaderMR pointCloudReader = OPCFile.createReader(pointCloudFileName);
		String resourceCRS = DataSetCRS.getResourceCRS(pointCloudFileName);
		// The local CRS is anchored at the centre of the whole cloud, taken before clipping, so
		// every section shares one local frame.
		String localCRS = LocalGeoGraphicPlane.getLocalCRS(resourceCRS, pointCloudReader.getPointBounds().getCenter3D());

		//2. Refine selection
		if (selectionFile.exists()) {
			String selectionFileName = selectionFile.getAbsolutePath();
			Message.print(GroundDetector.MODULE, "Clip point cloud to selection: " + selectionFileName);
			PointCloudSelectionParameters selection = new PointCloudSelectionParameters(selectionFileName);
			pointCloudReader = pointCloudReader.clipToSelection(selection);
			SpatialBounds pointCloudBounds = pointCloudReader.getPointBounds();
			// Zero size on all three axes is taken as an empty clip. The reader is closed before
			// returning.
			if (pointCloudBounds.getSizeX() == 0 && pointCloudBounds.getSizeY() == 0 && pointCloudBounds.getSizeZ() == 0) {
				Message.print(GroundDetector.MODULE, "Error: point cloud bounds size is 0.0 after clipping to selection.");
				pointCloudReader.close();
				return false;
			}
		}

		//3. Filter point cloud
		Message.print(GroundDetector.MODULE, "Clear ground of selection.");
		SpatialBounds selectionBounds = pointCloudReader.getPointBounds();

		// && binds tighter than ||, so this reads !divide || (sizeX < s && sizeY < s). With s =
		// 100, an 80 x 150 extent is divided because Y is not below 100.
		if (!divideIntoSections || selectionBounds.getSizeX() < sectionSize && selectionBounds.getSizeY() < sectionSize) {
			Message.print(GroundDetector.MODULE, "Do not divide the selection into smaller sections.");
			detector.startNewIndeterminateTaskMonitor("Filtering ground...");
			/**
			 * Clear ground
			 */
			double verticalOffset = detector.params._verticalOffset;
			double groundThickness = detector.params._groundThickness;
			double groundDetectionPrecision = detector.params._gridCellSize;
			Integer[] classificationInclude = detector.params._classificationInclude;
			Integer[] classificationExclude = detector.params._classificationExclude;
			// Either array being non-null turns on classification filtering.
			boolean classificationFilter = classificationInclude != null || classificationExclude != null;

			if (!detector.monitorStopOrCancel()) {
				double holeValue = TIN.INVALID_HEIGHT;
				// A null result closes the reader further down and writes nothing.
				RemoveGround removeGround = RemoveGround.calculateGroundPlane(pointCloudReader, resourceCRS, localCRS, groundDetectionPrecision, holeValue, classificationFilter, classificationInclude, classificationExclude, detector);
				if (removeGround != null) {
					RasterImage zMin = null, range = null;
					// zMin and range stay null unless ground checking is on, and GroundSelection
					// gets them as they are.
					if (detector.params._checkIfThereIsGround) {
						zMin = removeGround.getZMinDEM();
						range = removeGround.getRangeDEM();
					}
					RasterImage groundPlane = removeGround.getGroundDEM();
					// From here on only the reader's file name is used.
					pointCloudReader.close();

					if (groundPlane == null) {
						Message.print(GroundDetector.MODULE, "Could not find a ground DEM");
						detector.finishTaskMonitorFinal();
					}
					else {
						//detect ground
						Message.print(GroundDetector.MODULE, "Vertical offset is " + verticalOffset);

						if (!detector.monitorStopOrCancel()) {
							// Null bounds: the selection is not limited to a sub-area.
							GroundSelection groundSelection = new GroundSelection(resourceCRS, localCRS, null, zMin, range, groundPlane, holeValue, verticalOffset, groundThickness, detector.params._keepGround, classificationFilter, classificationInclude, classificationExclude);

							// An existing selection is ANDed with the ground selection and
							// replaced in place. Otherwise a new file is written.
							if (selectionFile.exists())
							    mergeSelectionIntoFile(pointCloudReader.getFileName(), selectionFile.getAbsolutePath(), groundSelection, true, true, detector.getProgressMonitor());
							else {
							        // The output attribute marks points above ground, or ground
							        // points when _keepGround is set.
							        PointAttribute attribute = GroundSelection.ATTRIBUTE_ABOVE_GROUND;
								if (detector.params._keepGround)
									  attribute = GroundSelection.ATTRIBUTE_IS_GROUND;
								
								OPCFile.createSelectionFile(pointCloudReader.getFileName(), selectionFile.getAbsolutePath(), attribute, groundSelection, detector.getProgressMonitor());
							}
							detector.finishTaskMonitorFinal();
						}
					}
				}
				else
					pointCloudReader.close();
			}
			else
				pointCloudReader.close();
		} else {
			// Each tile below opens its own reader, so the one opened for the whole cloud is
			// closed here.
			pointCloudReader.close();
			detector.startNewTaskMonitor("Filtering ground...");
			Message.print(GroundDetector.MODULE, "Divide the selection into smaller sections.");
			// Section files go into a temp folder beside the selection file, built with the
			// file separator.
			String tempDirectory = selectionFile.getParent() + File.separator + "temp" + File.separator;
			new File(tempDirectory).mkdirs();

			//Divide entire point cloud to smaller sections
			double xInc = sectionSize;
			double yInc = sectionSize;


			// One over the tile count. For a 250 x 120 extent and s = 100 this is 1 / (ceil(2.5) *
			// ceil(1.2)) = 1/6 per tile.
			double progressInc = 1.0 / (int) (Math.ceil(Math.abs(selectionBounds.getSizeX() / xInc)) * Math.ceil(Math.abs(selectionBounds.getSizeY() / yInc)));

			ArrayList<String> allSelectionFiles = new ArrayList<String>();

			int iSelection = 0;
			// Tiles start at the minimum and step by s while below the maximum, so the last tile
			// may extend past the bounds. For example, x = 200 covers 200 to 300.
			for (double x = selectionBounds.getMinX(); x < selectionBounds.getMaxX(); x += xInc) {
				for (double y = selectionBounds.getMinY(); y < selectionBounds.getMaxY(); y += yInc) {
					iSelection++;
					// break leaves only the y loop. Each later x column increments iSelection and
					// breaks again at its first tile.
					if (detector.monitorStopOrCancel())
						break;

					detector.updateMonitorTo(iSelection * progressInc);
					SpatialBounds selectionBboundsIteration = SpatialBounds.fromXY(x, y, x + xInc, y + yInc);

					//Divide the point cloud to smaller sections
					String outputLasFile = tempDirectory + "selection" + iSelection + ".ops";
					// Each section reopens the full cloud, clipped to the whole selection when one
					// exists. The section limit comes only from selectionBboundsIteration further down.
					PointCloudReaderMR reader = OPCFile.createReader(pointCloudFileName);
					if (selectionFile.exists())
						reader = reader.clipToSelection(new PointCloudSelectionParameters(selectionFile.getAbsolutePath()));


					/**
					 * Clear ground
					 */
					RemoveGround removeGround = null;

					double verticalOffset = detector.params._verticalOffset;
					double groundThickness = detector.params._groundThickness;
					double groundDetectionPrecision = detector.params._gridCellSize;
					Integer[] classificationInclude = detector.params._classificationInclude;
					Integer[] classificationExclude = detector.params._classificationExclude;

					Message.print(GroundDetector.MODULE, "Clear ground of selection.");
					boolean classificationFilter = classificationInclude != null || classificationExclude != null;
					if (!detector.monitorStopOrCancel()) {
						double holeValue = TIN.INVALID_HEIGHT;
						// This overload limits the DEM to the tile bounds and takes no
						// classification arguments. Classification reaches the filter only through
						// GroundSelection.
						removeGround = RemoveGround.calculateGroundPlane(reader, resourceCRS, localCRS, selectionBboundsIteration, groundDetectionPrecision, holeValue, detector);
						if (removeGround != null) {
							RasterImage zMin = null, range = null;
							if (detector.params._checkIfThereIsGround) {
								zMin = removeGround.getZMinDEM();
								range = removeGround.getRangeDEM();
							}
							RasterImage groundPlane = removeGround.getGroundDEM();
							reader.close();

							if (groundPlane == null) {
								Message.print(GroundDetector.MODULE, "Could not find a ground DEM");
							}
							else {
								//detect ground
								Message.print(GroundDetector.MODULE, "Vertical offset is " + verticalOffset);

								if (!detector.monitorStopOrCancel()) {
									// The tile bounds are moved into the local CRS so that
									// GroundSelection keeps only this tile's points.
									GroundSelection groundSelection = new GroundSelection(resourceCRS, localCRS, selectionBboundsIteration.transformToCRS(resourceCRS, localCRS), zMin, range, groundPlane, holeValue, verticalOffset, groundThickness, detector.params._keepGround, classificationFilter, classificationInclude, classificationExclude);
									PointAttribute attribute = GroundSelection.ATTRIBUTE_ABOVE_GROUND;
									if (detector.params._keepGround)
										  attribute = GroundSelection.ATTRIBUTE_IS_GROUND;
									
									OPCFile.createSelectionFile(reader.getFileName(), outputLasFile, attribute, groundSelection, detector.getProgressMonitor());
								}
							}
						}
						else
							reader.close();
					}
					else
						reader.close();
					// Tiles with no RemoveGround result, no ground DEM, or a cancel write no file
					// and are left out of the merge.
					if (new File(outputLasFile).exists())
						allSelectionFiles.add(outputLasFile);
				}
			}

			// On cancel the method returns before the merge, and the selection file keeps its
			// earlier content.
			if (detector.monitorCancel()) {
                            return true;
                        }

			//Merge all selection files
			OPCFile.mergeSelectionFiles(pointCloudFileName, allSelectionFiles, selectionFile.getAbsolutePath(), null);

			//Delete all temporary files
			for (String file : allSelectionFiles)
				FileSystem.deleteFile(file);
			// The folder is deleted after the files inside it.
			FileSystem.deleteFile(tempDirectory);
			detector.finishTaskMonitorFinal();
		}

		return true;
	}
	
        /**
         * Writes the AND of the stored selection and the new formula to "<name>.merged", for
         * example "sel.ops.merged". It then deletes the original and renames the merged file over
         * it. The two key flags are only printed. If the delete fails, the original stays and the
         * .merged file is left. If the rename fails, the original is already gone.
         */
        private static void mergeSelectionIntoFile(String pointCloudFileName, String selectionFileName, AttributeFormula selection, boolean shiftKeyDown, boolean ctrlKeyDown, ProgressMonitor monitor) throws Exception {
            String selectionNew = selectionFileName + ".merged";
            Message.print(GroundDetector.MODULE, "Merging selection to file '" + selectionNew + "'");
            Message.print(GroundDetector.MODULE, "Shift down? " + shiftKeyDown);
            Message.print(GroundDetector.MODULE, "Control down? " + ctrlKeyDown);

            AttributeFormula previousSelection = OPCFile.openSelectionFile(selectionFileName);
            AttributeFormula formula;
            formula = new LogicalAnd(previousSelection, selection);

            // The written attribute is "Selection" with FALSE as its default, and its value comes
            // from the ANDed formula.
            OPCFile.createSelectionFile(pointCloudFileName, selectionNew, new PointAttribute("Selection", "", 1, AttributeValue.FALSE), formula, monitor);
            // Closed before the delete below, because the file it reads is about to be removed.
            previousSelection.close();

            Message.print(GroundDetector.MODULE, "Deleting the original file '" + selectionFileName + "'");

            boolean isOK;

            File file = new File(selectionFileName);
            try {
                    // A failed release is only logged, and the delete is still tried.
                    FileMonitor.releaseFile(selectionFileName);
            } catch (Exception ex) {
                    Message.printError(GroundDetector.MODULE, ex, "Error while releasing file '" + selectionFileName + "'");
            }
            if (!(isOK = file.delete())) {
                Message.printError(GroundDetector.MODULE, "Failed to delete file '" + selectionFileName + "'");
                return;
            }
            else
                    Message.print(GroundDetector.MODULE, "Deleted file '" + selectionFileName + "'");

            Message.print(GroundDetector.MODULE, "Renaming the merged file to '" + selectionFileName + "'");
            File originalFile = new File(selectionFileName);
            // The merged file takes the original's absolute path.
            if (!(isOK = FileSystem.renameFile(selectionNew, originalFile.getAbsolutePath()))) {
                Message.printError(GroundDetector.MODULE, "Unable to rename '" + selectionNew + "' to '" + selectionFileName + "'");
                return;
            }
            else
                Message.print(GroundDetector.MODULE, "Rename successfull");
    }
}
