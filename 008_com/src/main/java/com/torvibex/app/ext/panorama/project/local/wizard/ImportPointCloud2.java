/*
 * Imports one or more point cloud files into a project's OPC point cloud file. processFiles reads
 * optional settings from import/import.ini and builds a provider for each source. PLY files are
 * first converted to temporary text files, and text sources need the project's text import
 * settings file. Several providers are wrapped in a GroupProvider. The target CRS is then read
 * from point_cloud.ocp in group mode or from the point_cloud.ord descriptor otherwise. A
 * transformation is added when a different SourceCRS is configured, and OPCFile.writeFile writes
 * the result. Error returns made after a provider exists close it and delete the generated
 * temporary files. Input errors return code 1 and exceptions during writing return code 2.
 */
package com.torvibex.app.ext.panorama.project.local.wizard;

import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.driver.ply.PLYReader;
import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.format.opc.WriteRequest;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.pointcloud.util.TransformationProvider;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.text_import.TextImport;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

public final class ImportPointCloud2
{
	/**
	 * Source files
	 */
	private String[] sourceFiles;

	/**
	 * Base directory of the target project.
	 */
	private String baseDirectory;

	/**
	 * Indicate if the target is a group pointcloud
	 */
	private boolean groupMode;

	/**
	 * Task monitor
	 */
	private ProgressMonitor monitor;

	/**
	 *
	 * @param files The pointcloud source files
	 * @param baseDirectory The base directory of the target project
	 * @param groupMode Indicate if the target is a group pointcloud
	 * @param monitor The task monitor
	 */
	public ImportPointCloud2(String[] files, String baseDirectory, boolean groupMode, ProgressMonitor monitor)
	{
		this.sourceFiles = files;
		this.baseDirectory = baseDirectory;
		this.groupMode = groupMode;
		this.monitor = monitor;
	}//ImportPointCloud2


	/**
	 * Convert a ply file to a txt file. The txt file is contained in the same
	 * directory as the ply file.
	 *
	 * @param fileName The ply file name
	 * @return The converted txt file
	 */
	private static String convertPlyToTxt(String fileName, ProgressMonitor monitor)
	{
		try
		{
			// The text file takes the ply path with its extension replaced by txt.
			String out = FileSystem.replaceExtension(fileName, "txt");
            Message.print("ImportPointCloud2", "Convert ply to txt : " + out);
			PLYReader ply = new PLYReader(fileName);
			ply.openFile();
			ply.exportVertexObjectsToTextFile(out, monitor);
			// Returns null when the export leaves no file or throws. Callers treat null as a
			// conversion failure, because exceptions are only logged here.
			if (FileSystem.exists(out))
			{
				return out;
			}
		}
		catch(Exception e)
		{
            Message.printError("ImportPointCloud2", e, "Error while convert ply file to txt file.");
		}
		return null;
	}//convertPlyToTxt


	/**
	 * Delete all generated files
	 * @param files The files to delete
	 */
	private static void deleteFiles(ArrayList<String> files) throws Exception
	{
		// If FileSystem.deleteFile throws, the loop stops and the remaining files are left in
		// place.
		for(int i = 0; i < files.size(); i++)
		{
			 String f = files.get(i);
			 FileSystem.deleteFile(f);
		}
	}


	/**
	 * Close the providers created so far
	 * @param providers The providers to close, null entries are skipped
	 */
	private static void closeProviders(PointCloudProvider[] providers) throws Exception
	{
		// Null entries are the slots not yet filled when an earlier file failed, so a partly built
		// array can be closed.
		for(int i = 0; i < providers.length; i++)
		{
			if(providers[i] != null) providers[i].close();
		}
	}


	/**
	 * Process pointcloud files
	 *
	 * @return The status code
	 */
	@SuppressWarnings("ConstantConditions")
    public Code processFiles() throws Exception
	{
		// An empty array returns code 1 before any settings or files are read.
		if (this.sourceFiles.length == 0)
		{
			return new Code(1, "No source files for pointcloud import");
		}

		/*Get import settings*/

		String fileName = this.baseDirectory + "/import/import.ini";
		Properties properties = Resources.getProperties(fileName);
		// A missing ini gives the defaults: IgnoreLASBounds true, no SourceCRS and a TimeOffset of
		// 0.0.
		if(properties == null) properties = new Properties();

		boolean ignoreBounds = properties.getProperty("IgnoreLASBounds", "true").trim().equalsIgnoreCase("true");
		Message.print("ImportPointCloud2", "LAS bounds ignore is " + ignoreBounds);
		// This is a static field, so the setting stays in effect for later LAS reads after this
		// method returns.
		LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = !ignoreBounds;


		/*create pointcloud provider*/
		PointCloudProvider source;
		// The settings file is located once in the project's import directory and shared by every
		// text source.
		String textSettingsFile = TextImport.getTextImportFileName(this.baseDirectory + "/import");
		Properties importSettings = null;
		// Collects, for each converted ply, the generated text file and its import settings file.
		ArrayList<String> deleteFiles = new ArrayList<String>();

		if(this.sourceFiles.length == 1)
		{
			String file;
            String sourceFileName = this.sourceFiles[0];
			if(TextImport.checkTextImportFile(sourceFileName))
			{
				if(!TextImport.existsTextImportFile(textSettingsFile))
				{
					return TextImport.getErrorCode(textSettingsFile);
				}
				else
				{
					importSettings = TextImport.getProperties(textSettingsFile);
				}
			}
			else if(sourceFileName.toLowerCase().endsWith("ply"))
			{
				if((file = convertPlyToTxt(sourceFileName, this.monitor)) == null)
				{
                    Message.printError("ImportPointCloud2", "Can't convert ply to txt file!");
					return new Code(1, "Can't convert ply to txt file");
				}
				else
				{
					// The converted text file replaces the ply as the source, and both generated
					// files are queued for deletion.
					sourceFileName = file;
					deleteFiles.add(file);
					deleteFiles.add(TextImport.getImportSettingsFileName(file));
				}
			}
			source = ImportPointCloud.createProvider(sourceFileName, importSettings);
			if (source == null)
			{
                Message.printError("ImportPointCloud2", "Unable to process pointcloud file '" + sourceFileName + "'");
				deleteFiles(deleteFiles);
				return new Code(1, "Unable to process pointcloud file '" + sourceFileName + "'");
			}
		}
		else
		{
			// Filled in source order. On any failure, the slots filled so far are closed before
			// returning.
			PointCloudProvider[] providers = new PointCloudProvider[this.sourceFiles.length];
			for(int i = 0; i < this.sourceFiles.length; i++)
			{
				String file;
                String sourceFileName = this.sourceFiles[i];
				if(TextImport.checkTextImportFile(sourceFileName))
				{
					if(!TextImport.existsTextImportFile(textSettingsFile))
					{
						closeProviders(providers);
						deleteFiles(deleteFiles);
						return TextImport.getErrorCode(textSettingsFile);
					}
					else
					{
						importSettings = TextImport.getProperties(textSettingsFile);
					}
				}
				else if(sourceFileName.toLowerCase().endsWith("ply"))
				{
					if((file = convertPlyToTxt(sourceFileName, this.monitor)) == null)
					{
                        Message.printError("ImportPointCloud2", "Can't convert ply to txt file!");
						closeProviders(providers);
						deleteFiles(deleteFiles);
						return new Code(1, "Can't convert ply to txt file");
					}
					else
					{
						sourceFileName = file;
						deleteFiles.add(file);
						deleteFiles.add(TextImport.getImportSettingsFileName(file));
					}
				}
				providers[i] = ImportPointCloud.createProvider(sourceFileName, importSettings);
				if (providers[i] == null)
				{
                    Message.printError("ImportPointCloud2", "Unable to process pointcloud file '" + sourceFileName + "'");
					closeProviders(providers);
					deleteFiles(deleteFiles);
					return new Code(1, "Unable to process pointcloud file '" + sourceFileName + "'");
				}
			}
			source = new GroupProvider(providers, false);
		}


		String targetCRS;
		if (this.groupMode)
		{
			// Group mode reads the CRS from the .ocp resource. Otherwise it is found in the .ord
			// descriptor's attributes.
			targetCRS = DataSetCRS.getResourceCRS(this.baseDirectory + "/point_cloud.ocp");
		}
		else
		{
			ResourceDescriptor descriptor = ResourceDescriptor.read(this.baseDirectory + "/point_cloud.ord");
			targetCRS = MappingFileUtil.findCRSAttribute(descriptor);
		}

        Message.print("ImportPointCloud2", "The pointcloud target CRS is '" + targetCRS + "'");

		if (targetCRS == null)
		{
            Message.printError("ImportPointCloud2", "Unable to get target CRS");
			source.close();
			deleteFiles(deleteFiles);
			return new Code(1, "Target CRS is 'null'");
		}


		CRS targetCrs = CRS.getCRS(targetCRS);
		String sourceCRS = properties.getProperty("SourceCRS", "").trim();
		// A blank SourceCRS means the source is already in the target CRS. Example: with no
		// SourceCRS and target "A", both names are "A", so no TransformationProvider is added. The
		// comparison ignores case.
		if ((sourceCRS.length() == 0)) sourceCRS = targetCRS;
		CRS sourceCrs = CRS.getCRS(sourceCRS);

        Message.print("ImportPointCloud2", "The pointcloud source CRS is '" + sourceCRS + "'");

		if (!targetCRS.equalsIgnoreCase(sourceCRS))
		{
			CRSTransform transform = CRSTransform.create(sourceCrs, targetCrs);
			source = new TransformationProvider(source, transform);
		}

		// A value that cannot be parsed falls back to the 0.0 passed as the default.
		double timeOffset = Numbers.getDouble(properties.getProperty("TimeOffset", "0.0").trim(), 0.0);
        Message.print("ImportPointCloud2", "The time offset is '" + timeOffset + "'");

		try
		{
			File targetDirectory, targetFile;
			String targetName, directoryName, fileNameTarget;

			if(this.groupMode)
			{
				// In group mode a single file keeps its own name, with the extension later
				// replaced by opc, while several files share point_cloud_group.opc. Both go to the
				// processed directory. Example: /x/a.las gives <base>/processed/a.opc.
				targetName = new File(this.sourceFiles[0]).getName();

				if(this.sourceFiles.length != 1 )
				{
					targetName = "point_cloud_group.opc";
				}

				directoryName = this.baseDirectory + "/processed";
			}
			else
			{
				targetName = "point_cloud.opc";
				directoryName = this.baseDirectory;
			}
			targetDirectory = new File(directoryName);

			// The directory is not created here and must already exist.
			if (!targetDirectory.exists())
			{
                Message.printError("ImportPointCloud2", "Unable to get target directory");
				source.close();
				deleteFiles(deleteFiles);
				return new Code(1, "No directory '" + targetDirectory.getName() + "' found.");
			}
			targetFile = new File(targetDirectory, targetName);
			// Forces the opc extension even when the name came from the source file.
			fileNameTarget = Files.replaceExtension(targetFile.getPath(), "opc");

            Message.print("ImportPointCloud2", "Importing " + this.sourceFiles.length + " pointcloud files to '" + fileNameTarget + "'");

			WriteRequest request = new WriteRequest(source, targetCrs.getCode() + "", "medium", null);
			request.setTimeOffset(timeOffset);

			// The status code from writeFile is returned unchanged.
			Code out = OPCFile.writeFile(fileNameTarget, 0, request, this.monitor);

			// The source is closed and the temporary files are removed after writeFile returns.
			// An exception does the same in the catch block and returns code 2 instead of the
			// code 1 used for input errors.
			source.close();
			deleteFiles(deleteFiles);
			return out;
		}
		catch (Exception e)
		{
            Message.printError("ImportPointCloud2", e, "Error while importing pointcloud files");
			String message = "Error while importing pointcloud file";
			// Keeps the generic text when the exception carries no message.
			if (e.getMessage() != null)
			{
				message = e.getMessage();
			}
			// Errors during cleanup are swallowed, so the caller still gets code 2 with the
			// original message.
			try
			{
				source.close();
			}
			catch (Exception ignored)
			{
			}
			try
			{
				deleteFiles(deleteFiles);
			}
			catch (Exception ignored)
			{
			}
			return new Code(2, message);
		}
	}//processFiles

}//ImportPointCloud2
