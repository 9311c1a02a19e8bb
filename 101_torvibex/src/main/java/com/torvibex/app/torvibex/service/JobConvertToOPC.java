package com.torvibex.app.torvibex.service;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.TransformationProvider;
import com.torvibex.orbitx.pointcloud.util.CountedProvider;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

/**
 * Abstract class for a transformation job that converts the input point cloud files with a given suffix to
 * OPC files.
 *
 */

public abstract class JobConvertToOPC extends TransformationJob {
    /**
     * Compared against lower-cased file names, so it must be given in lower case to match
     * anything.
     */
    private String inputSuffix;

    /**
     * Constructor, the input file suffix must be specified. For instance: ".pts".
     * @param inputSuffix input file suffix
     */
    public JobConvertToOPC(String inputSuffix) {
        this.inputSuffix=inputSuffix;
    }

    /**
     * Method used to convert the specified input files.
     * @param taskDefinition task definition
     * @param inputFileList list of input files
     * @param outputPath output path
     * @param inputCounter point counter for the input files
     * @param outputCounter point counter for the output files
     * @return the output file created, or null if no file was created
     * @throws Exception if an error occurs
     */
    @SuppressWarnings("resource")
    private static String convertInputFiles(DataKey taskDefinition,ArrayList<String> inputFileList,
                                            String outputPath,LongCounter inputCounter,LongCounter outputCounter) throws Exception {
        // Any failure is logged and turned into a null result, so one bad conversion does not stop
        // the remaining ones in run.
        try {
            // An empty list writes no file, and run counts no output.
            if (inputFileList.size()==0) {
                return null;
            }

            // Defaults to true. It only reaches the provider when several files are grouped.
            boolean ignoreErrors=taskDefinition.getChildValue("IgnoreErrors","true").equalsIgnoreCase("true");

            // create the provider for reading the input points

            PointCloudProvider inputProvider;

            if (inputFileList.size()==1) {
                inputProvider=StandardReaders.getProvider(inputFileList.get(0),ReadRequest.READ_ALL);
            }
            else {
                inputProvider=StandardProvider.createGroup(inputFileList.toArray(new String[0]),
                                                           ReadRequest.READ_ALL,ignoreErrors);
            }

            // The counter wraps the reader before any CRS transform, so it counts the points read
            // from the inputs.
            PointCloudProvider provider=new CountedProvider(inputProvider,inputCounter);

            // check if there is a coordinate reference system transformation to be done

            String sourceCRS,targetCRS;

            // Blank or whitespace-only CRS values are treated as absent.
            if ((sourceCRS=taskDefinition.getChildValue("InputCRS","").trim()).length()==0) {
                sourceCRS=null;
            }

            if ((targetCRS=taskDefinition.getChildValue("OutputCRS","").trim()).length()==0) {
                targetCRS=null;
            }

            // Without OutputCRS the data keeps its source CRS. A null CRSTransform then leaves the
            // provider unwrapped.
            if (targetCRS==null) {
                // the coordinate reference system of the resource is not converted to any other coordinate
                // reference system
                targetCRS=sourceCRS;
            }

            CRSTransform crsTransform=CRSTransform.isNeeded(sourceCRS,targetCRS);

            if (crsTransform!=null) {
                provider=new TransformationProvider(provider,crsTransform);
            }

            if (crsTransform!=null) {
                Message.print("JobConvertToOPC","CRS transform from '"+sourceCRS+"' to '"+targetCRS+"'");
            }

            // create the name of the output file

            String outputFile=outputPath+taskDefinition.getChildValue("OutputFileName",
                    FileSystem.getName(inputFileList.get(0),false))+".opc";

            // read the write options, if these are defined

            Properties writeOptions=new Properties();
            // The output name is appended to OutputPath with no separator, so the path must end
            // with one. For example, "/out/" and "scan" give "/out/scan.opc".
            DataKey option;

            if ((option=taskDefinition.getChild("OutputWriteOptions"))!=null) {
                writeOptions=option.toProperties("/");
            }

            // write the OPC file, the density filter threshold used by default is 1

            if (writeOptions.getProperty("density.filter.threshold")==null) {
                // The threshold of 1 applies only when the task does not set this option itself.
                writeOptions.setProperty("density.filter.threshold","1");
            }

            // targetCRS is null when neither InputCRS nor OutputCRS is given.
            try {
                OPCFile.writeFile(outputFile,targetCRS,provider,writeOptions,null);

                // write the coordinate reference system of the data set

                DataSetCRS.setResourceCRS(outputFile,targetCRS);
            }
            finally {
                provider.close();
            }

            // create a reader for the output file, so we can read the number of points

            PointCloudReader outputReader=StandardReaders.getReader(outputFile);
            // Points are counted from the written file rather than from the input, so the output
            // total is independent of the input total.
            long outputPointCount=outputReader.getPointCount();

            outputCounter.add(outputPointCount);
            outputReader.close();

            return outputFile;
        }
        catch (Exception exception) {
            // Logs every input file and the whole task definition to help reproduce the failure.
            // Returning null makes run skip this output's size and count.
            Message.printError("JobConvertToOPC",exception,"Error while converting input files:");

            for (String file:inputFileList) {
                Message.print("JobConvertToOPC"," input file '"+file+"'");
            }

            Message.printError("JobConvertToOPC",exception,"Task configuration:");
            taskDefinition.print();
            return null;
        }
    }

    /**
     * Method used to run the job of the object.
     * @param taskDefinition data key with the definition of the task to run
     * @param taskResults data key to fill with the results of the task
     * @return an exit status code that specifies if the task was completed or not, and if it was not the reason why
     * @throws Exception if an error occurs while running the task
     */
    @Override
    public int run(DataKey taskDefinition,DataKey taskResults) throws Exception {
        // get the input path (which contains the input files) and check that the parameter has a value

        String inputPath;

        // An empty InputPath or OutputPath ends the job with EXIT_INVALID_TASK_DEFINITION before
        // any file is touched.
        if ((inputPath=taskDefinition.getChildValue("InputPath",""))
                .equals("")) {
            return exitMissingTaskParameter("InputPath");
        }

        // get the output path and check that the parameter has a value

        String outputPath;

        if ((outputPath=taskDefinition.getChildValue("OutputPath",""))
                .equals("")) {
            return exitMissingTaskParameter("OutputPath");
        }

        // list input files with the specified suffix in the input the path

        ArrayList<String> inputFiles=new ArrayList<String>();

        String[] fileList=FileSystem.listFiles(inputPath);

        for (String fileName:fileList) {
            // Matching uses lower-cased names, so ".LAS" and ".las" are both accepted.
            if (fileName.toLowerCase().endsWith(inputSuffix)) {
                inputFiles.add(fileName);
            }
        }

        // Sorting fixes the processing order. In grouped mode it also decides which file gives the
        // default output name.
        Collections.sort(inputFiles);

        Message.print("JobConvertToOPC","Found " + inputFiles.size() + " input files:");

        for (String name:inputFiles) {
            Message.print("JobConvertToOPC"," input file '"+name+"'");
        }

        // get the total size of the input files

        long inputFileSize=0;

        for (String file:inputFiles) {
            // Sizes are summed before conversion, so they include files whose conversion later
            // fails.
            inputFileSize+=FileSystem.getFileLength(file);
        }

        // convert the input files into one or several output files

        String outputFile;
        long outputFileSize=0;
        int outputFileCount=0;

        LongCounter totalInputPointCount=new LongCounter(0,1);
        LongCounter totalOutputPointCount=new LongCounter(0,1);

        // check if the input files should be converted to one output file, or if an output file should be
        // produced for each input file

        boolean groupInputFiles=taskDefinition.getChildValue("GroupInputFiles","false").equalsIgnoreCase("true");

        // GroupInputFiles defaults to false, which gives one output per input.
        if (groupInputFiles) {
            Message.print("JobConvertToOPC","The input files are grouped");

            // group the input files, and create a single output file

            outputFile=convertInputFiles(taskDefinition,inputFiles,outputPath,totalInputPointCount,totalOutputPointCount);

            if (outputFile!=null) {
                outputFileSize+=FileSystem.getFileLength(outputFile);
                outputFileCount++;
            }
        }
        else {
            Message.print("JobConvertToOPC","The input files are not grouped");

            ArrayList<String> outputFiles=new ArrayList<String>();

            // do not group the input files, create several output files, one for each input file

            for (String file:inputFiles) {
                // One single-element list is reused for every input file.
                outputFiles.clear();
                outputFiles.add(file);

                // The counters are shared across calls so the totals accumulate. If OutputFileName
                // is set, every output in this loop gets the same name.
                outputFile=convertInputFiles(taskDefinition,outputFiles,outputPath,totalInputPointCount,totalOutputPointCount);

                if (outputFile!=null) {
                    outputFileSize+=FileSystem.getFileLength(outputFile);
                    outputFileCount++;
                }
            }
        }

        // fill the task results

        taskResults.addChild(new DataKey("InputFileCount",""+inputFiles.size()).setValueType(4));
        taskResults.addChild(new DataKey("OutputFileCount",""+outputFileCount).setValueType(4));

        taskResults.addChild(new DataKey("InputFileSize",""+inputFileSize).setValueType(5));
        taskResults.addChild(new DataKey("OutputFileSize",""+outputFileSize).setValueType(5));

        // Uses decimal gigabytes: 2,500,000,000 bytes give 2.5.
        taskResults.addChild(new DataKey("InputFileSizeGbyte",""+(inputFileSize/1.0E9))
                .setValueType(7));

        taskResults.addChild(new DataKey("OutputFileSizeGbyte",""+(outputFileSize/1.0E9))
                .setValueType(7));

        taskResults.addChild(new DataKey("InputPointCount","" + totalInputPointCount.get())
                .setValueType(5));

        taskResults.addChild(new DataKey("InputPointCountGpix","" + totalInputPointCount.get()/1.0E9)
                .setValueType(7));

        taskResults.addChild(new DataKey("OutputPointCount","" + totalOutputPointCount.get())
                .setValueType(5));

        taskResults.addChild(new DataKey("OutputPointCountGpix","" + totalOutputPointCount.get()/1.0E9)
                .setValueType(7));

        // Returns a normal exit even if conversions failed. Compare OutputFileCount with
        // InputFileCount to detect failures.
        return exitNormal();
    }
}
