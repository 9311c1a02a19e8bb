/*
 * Binds the script class Industry.MobileMapping.Project to Java code. acceptsClass claims that
 * class by name, and getNativeFunction matches each requested signature against the parsed
 * declarations and hands back one of the shared FunctionCall objects. Instance functions (close,
 * processImagery, doAction) read the ServerProject stored as the peer object of the calling
 * ObjectInstance, which openProject creates. The static functions work only from file names.
 * Exceptions thrown inside each try block are printed through Message and turned into a Void
 * result, or an error string for doAction, so the script keeps running.
 */
package com.torvibex.app.ext.panorama.script.natives.industry.mobilemapping;

import com.torvibex.app.ext.panorama.project.MergeProjects;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImagery;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.util.TransformPhotoPositions;
import com.torvibex.app.ext.panorama.util.colorize.ColorizePointCloud;
import com.torvibex.app.ext.panorama.util.optimize.OptimizeRun;
import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.ObjectBoolean;
import com.torvibex.script.model.ObjectInstance;
import com.torvibex.script.model.ObjectInt32;
import com.torvibex.script.model.ObjectList;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.runtime.InstructionProcessor;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.Properties;

/**
 * An implementation of the NativeFunctionClass interface to call  built-in mobile mapping functions
 * inside the Orbit Script language.
 */
public final class NativeProject implements NativeFunctionClass {

    /**
     * Must equal the return type written in the openProject declaration, because the same name is
     * used to look up the class declaration when a loaded project is wrapped for the script.
     */
    public   static final String CLASSNAME = "Industry.MobileMapping.Project";

    /**
     * Parsed once when the class loads and shared by every lookup. Declarations marked static are
     * called without a project instance. The three processImagery declarations share a name and
     * differ only in parameter count (3, 4 and 5), so the signature handed to getNativeFunction
     * decides which call runs.
     */
    private static final FunctionDeclaration
            closeDeclaration                     = FunctionDeclaration.parse("function Void close()"),
            openProjectDeclaration               = FunctionDeclaration.parse("function static Industry.MobileMapping.Project openProject(String fileName)"),
            mergeProjectsDeclaration             = FunctionDeclaration.parse("function static Void mergeProjects(List<String> sourceFileNames,String targetFileName,String templateDirectory,String mergeOptions)"),
            processImageryDeclaration            = FunctionDeclaration.parse("function Void processImagery(Boolean applyBlurring,String targetDirectory,Int32 jpegQuality)"),
            processImageryScaleDeclaration       = FunctionDeclaration.parse("function Void processImagery(Boolean applyBlurring,String targetDirectory,Int32 jpegQuality,Int32 scaleFactor)"),
            processImageryMaskDeclaration        = FunctionDeclaration.parse("function Void processImagery(Boolean applyBlurring,String targetDirectory,Int32 jpegQuality,Int32 scaleFactor,List<String> photoIdMask)"),
            doActionDeclaration                  = FunctionDeclaration.parse("function String doAction(String action,String parameters)"),
            transformPhotoPositionsDeclaration   = FunctionDeclaration.parse("function static Void transformPhotoPositions(String sourceFile,String targetFile,String transformationFile)"),
            optimizeProjectDeclaration           = FunctionDeclaration.parse("function static Void optimizeProject(String fileName)"),
            colorizePointcloudDeclaration        = FunctionDeclaration.parse("function static Void colorizePointcloud(String projectFileName,Boolean useTime,Int32 maxPhotos,String maskFileName,String maskColor)");


    /**
     * Exact, case-sensitive match on the full dotted class name; any other class is left to other
     * native classes.
     */
    @Override
    public final boolean acceptsClass(ClassDeclaration type) {
        return type.getClassName().equals(CLASSNAME);
    }


    /**
     * The declarations are tried in order and the first that accepts the signature wins. A
     * signature that none accepts fails here, at lookup, with a RuntimeException instead of
     * returning null.
     */
    @Override
    public final FunctionCall getNativeFunction(ClassDeclaration localType, FunctionSignature signature) {
        if (closeDeclaration.accepts(signature))                    return closeCall;
        if (openProjectDeclaration.accepts(signature))              return openProjectCall;
        if (mergeProjectsDeclaration.accepts(signature))            return mergeProjectsCall;
        if (processImageryDeclaration.accepts(signature))           return processImageryCall;
        if (processImageryScaleDeclaration.accepts(signature))      return processImageryScaleCall;
        if (processImageryMaskDeclaration.accepts(signature))       return processImageryMaskCall;
        if (doActionDeclaration.accepts(signature))                 return doActionCall;
        if (transformPhotoPositionsDeclaration.accepts(signature))  return transformPhotoPositionsCall;
        if (optimizeProjectDeclaration.accepts(signature))          return optimizeProjectCall;
        if (colorizePointcloudDeclaration.accepts(signature))       return colorizePointcloudCall;

        throw new RuntimeException("NativeProject : Cannot find function '"+signature.asString()+" in native class "+  CLASSNAME);
    }


    /**
     * Close the project of a mobile mapping project instance.
     */
    private static final FunctionCall closeCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The caller is the script object built by openProjectCall, whose peer is the
            // ServerProject. This cast runs before the try block, so a caller of another kind
            // raises a ClassCastException to the interpreter instead of being printed.
            ServerProject localComputer = (ServerProject)
                    ((ObjectInstance)caller).getPeerObject();

            try {
                // Closes the Project held by the ServerProject; the ServerProject itself stays
                // attached to the script object.
                localComputer.getProject().close();
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                // Failures are only printed, and the script receives Void exactly as on success,
                // so it cannot tell the two apart.
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Open an existing mobile mapping project.
     */
    private static final FunctionCall openProjectCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            ObjectString fileName = (ObjectString) arguments[0];

            try {
                // The script string is passed through unchanged as the project file name.
                ServerProject project = ServerProject.loadProject(fileName.get());
                // Wraps the loaded project with the runtime's declaration for CLASSNAME, so later
                // instance calls on the returned value find this ServerProject through
                // getPeerObject.
                return new ObjectInstance (processor.getRuntime().getClassDeclaration(CLASSNAME), project);
            }
            catch (Exception e) {
                // On failure the script gets Void where the declaration promises a Project
                // instance, so an instance call on it afterwards has no peer project.
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /*
     * Merge several projects into one single project.
     */
    private static final FunctionCall mergeProjectsCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The script list is converted into a plain String array of source project files.
            String [] inputFileNames     = ((ObjectList)arguments[0]).getAllStrings();
            String targetFileName        = ((ObjectString)arguments[1]).get();
            String templateDirectoryName = ((ObjectString)arguments[2]).get();
            String mergeOptions          = ((ObjectString)arguments[3]).get();

            try {
                // The option string becomes a Properties object, with ';' and '=' given to
                // Arguments.getProperties as the separators.
                MergeProjects.mergeProjects(inputFileNames, targetFileName, templateDirectoryName, Arguments.getProperties(mergeOptions, ";", "="));
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Process the project imagery.
     */
    private static final FunctionCall processImageryCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The argument order here follows the processImagery declaration: blurring flag,
            // target directory, JPEG quality.
            ServerProject serverProject   = (ServerProject)((ObjectInstance)caller).getPeerObject();
            boolean applyBlurring         = ((ObjectBoolean)arguments[0]).get();
            // A Void second argument means no target directory; it reaches processAll as a null
            // File.
            String targetDirectoryName    = arguments[1].isVoid() ? null : ((ObjectString)arguments[1]).get();
            int jpegQuality               = ((ObjectInt32)arguments[2]).get();

            try {
                StatusList errors   = new StatusList();
                StatusList warnings = new StatusList();
                File targetDirectory = targetDirectoryName == null ? null : new File(targetDirectoryName);
                // With this overload the scale factor is fixed at 1 and no photo id mask is given;
                // these two values are the only difference from the longer overloads.
                ProcessImagery.processAll(serverProject.getProject(), null, errors, warnings, null, applyBlurring, false, null, 0.0, null, null, targetDirectory, jpegQuality, 1, null, null);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Process the project imagery with a scale factor
     */
    private static final FunctionCall processImageryScaleCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            ServerProject serverProject   = (ServerProject)((ObjectInstance)caller).getPeerObject();
            boolean applyBlurring         = ((ObjectBoolean)arguments[0]).get();
            String targetDirectoryName    = arguments[1].isVoid() ? null : ((ObjectString)arguments[1]).get();
            int jpegQuality               = ((ObjectInt32)arguments[2]).get();
            int scaleFactor               = ((ObjectInt32)arguments[3]).get();

            try {
                StatusList errors                = new StatusList();
                StatusList warnings              = new StatusList();
                File targetDirectory             = targetDirectoryName == null ? null : new File(targetDirectoryName);
                // Same call as the three-argument form, except that the scale factor comes from
                // the script instead of the fixed 1.
                ProcessImagery.processAll(serverProject.getProject(), null, errors, warnings, null, applyBlurring, false, null, 0.0, null, null, targetDirectory, jpegQuality, scaleFactor, null, null);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Process the project imagery with a scale factor and an optional photo id mask.
     */
    private static final FunctionCall processImageryMaskCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            ServerProject serverProject   = (ServerProject)((ObjectInstance)caller).getPeerObject();
            boolean applyBlurring         = ((ObjectBoolean)arguments[0]).get();
            String targetDirectoryName    = arguments[1].isVoid() ? null : ((ObjectString)arguments[1]).get();
            int jpegQuality               = ((ObjectInt32)arguments[2]).get();
            int scaleFactor               = ((ObjectInt32)arguments[3]).get();
            // Stays null unless the fifth argument is a list, so passing Void processes without a
            // mask.
            String[] photoIdMask            = null;

            // Any value other than an ObjectList, Void included, is ignored and leaves the mask
            // null.
            if (arguments[4] instanceof ObjectList)
                photoIdMask = ((ObjectList)arguments[4]).getAllStrings();

            try {
                StatusList errors                = new StatusList();
                StatusList warnings              = new StatusList();
                File targetDirectory             = targetDirectoryName == null ? null : new File(targetDirectoryName);
                // The mask array goes in the argument position that the shorter overloads fill
                // with null.
                ProcessImagery.processAll(serverProject.getProject(), null, errors, warnings, null, applyBlurring, false, null, 0.0, null, null, targetDirectory, jpegQuality, scaleFactor, photoIdMask, null);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Perform a named action on the project and return its result.
     */
    private static final FunctionCall doActionCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            ServerProject serverProject   = (ServerProject)((ObjectInstance)caller).getPeerObject();
            String action                 = ((ObjectString)arguments[0]).get();
            String parameters             = ((ObjectString)arguments[1]).get();

            try {
                // The action name and its parameter string are handed to the project unchanged,
                // and its String result goes back to the script.
                String result = serverProject.getProject().doAction(action, parameters);
                return new ObjectString (result);
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                // Failures come back as text with an "Error: " prefix, for example a message
                // "timeout" gives "Error: timeout". A script must check the prefix, because the
                // declared return type is String in both cases.
                return new ObjectString ("Error: "+e.getMessage());
            }
        }
    };


    /**
     * Transform the photo positions of a source file using a transformation file.
     */
    private static final FunctionCall transformPhotoPositionsCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // Static function: the caller is not read, and all three values are file paths passed
            // straight through.
            String sourceFile          = ((ObjectString)arguments[0]).get();
            String targetFile          = ((ObjectString)arguments[1]).get();
            String transformationFile  = ((ObjectString)arguments[2]).get();

            try {
                TransformPhotoPositions.transformPhotoPositions(sourceFile, targetFile, transformationFile);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };



    /**
     * Optimize a run
     */
    private static final FunctionCall optimizeProjectCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            String fileName = ((ObjectString)arguments[0]).get();

            try {
                // Works from the file name alone and never reads an opened ServerProject; the
                // second argument is always null here.
                OptimizeRun.optimizeRun(fileName, null);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };


    /**
     * Compute a colourized point cloud.
     */
    private static final FunctionCall colorizePointcloudCall = new FunctionCall() {
        @Override
        public ObjectModel callFunction(InstructionProcessor processor, ObjectModel caller, ObjectModel[] arguments) {
            // The five arguments are read in the order of the colorizePointcloud declaration.
            String projectFileName = ((ObjectString)arguments[0]).get();
            boolean useTime        = ((ObjectBoolean)arguments[1]).get();
            // The script parameter is declared as maxPhotos, but its value is stored under the
            // image.cache.size key below.
            int imageCacheSize     = ((ObjectInt32)arguments[2]).get();
            String maskFileName    = ((ObjectString)arguments[3]).get();
            String maskColor       = ((ObjectString)arguments[4]).get();

            try {
                // Every setting is stored as a string: true becomes "true" and 200 becomes "200".
                Properties properties = new Properties();
                properties.setProperty("use.time",         ""+useTime);
                properties.setProperty("image.cache.size", ""+imageCacheSize);
                properties.setProperty("mask.filename",    maskFileName);
                properties.setProperty("mask.color",       maskColor);

                // The colorizer is built from the project file name and these properties, with
                // null for its third argument. It runs on the calling thread, so the script waits
                // until run returns.
                ColorizePointCloud colorizer = new ColorizePointCloud(projectFileName, properties, null);
                colorizer.run(null);
                return ObjectVoid.INSTANCE;
            }
            catch (Exception e) {
                Message.printError("NativeProject", e, "Error");
                return ObjectVoid.INSTANCE;
            }
        }
    };
}
