package com.torvibex.orbitx.pointcloud.script.natives.orbit.pointcloud.opc;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.tool.spatial.transform.DataSetTransform;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.ColorCalculator;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.TransformationProvider;
import com.torvibex.orbitx.pointcloud.util.TransformationTool;
import com.torvibex.script.icode.FunctionCall;
import com.torvibex.script.model.ClassDeclaration;
import com.torvibex.script.model.FunctionDeclaration;
import com.torvibex.script.model.FunctionSignature;
import com.torvibex.script.model.ObjectBoolean;
import com.torvibex.script.model.ObjectInt64;
import com.torvibex.script.model.ObjectList;
import com.torvibex.script.model.ObjectModel;
import com.torvibex.script.model.ObjectString;
import com.torvibex.script.model.ObjectVoid;
import com.torvibex.script.natives.NativeFunctionClass;
import com.torvibex.script.runtime.InstructionProcessor;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.Properties;

/**
 * Script native class that copies or transforms an OPC file. This class enables the OPC driver to be use by other
 * drives.
 * 
 *
 */
public final class NativeOPCFile implements NativeFunctionClass {
	//The name of the native class.
	public static final String CLASSNAME = "Orbit.PointCloud.OPC.OPCFile";
	//function declaration to write an OPC file.
	private static final FunctionDeclaration writeFileDeclaration = FunctionDeclaration.parse("function static Void writeFile(String fileName,List<String> sourceFileNames,String sourceCRS,String writeOptions)");
	//function declaration to transform an OPC file based on a transformation file.
	private static final FunctionDeclaration transformFileDeclaration = FunctionDeclaration.parse("function static Void transformFile(String sourceFileName,String targetFileName,String transformFileName,String writeOptions)");
	//function declaration to count the number of points in a file.
	private static final FunctionDeclaration pointCountDeclaration = FunctionDeclaration.parse("function static Int64 getFilePointCount(String fileName)");
	//function declaration used to colorizes the points in an opc file based on their altitude, intensity or class
	//and replace the red, green and blue values in the file pointed by the path given as parameter.
	private static final FunctionDeclaration colorizeFileDeclaration = FunctionDeclaration.parse("function static String colorizeFile(String fileName,String method,Boolean shading)");
	//function call used to write the opc file.
	private static final FunctionCall writeFileFunction = new FunctionCall() {
		@Override
		public ObjectModel callFunction(InstructionProcessor p, ObjectModel t, ObjectModel[] a) {
			ObjectString fileName = (ObjectString) a[0];//target file name.
			ObjectList sourceFileNames = (ObjectList) a[1];//source files from which the points must be extracted.
			// A non-string third argument means no source CRS was given, so no reprojection can
			// happen.
			ObjectString sourceCRS = a[2] instanceof ObjectString ? ((ObjectString) a[2]) : null;//source CRS.
			ObjectString writeOptions = (ObjectString) a[3];//write options.
			//write the opc file.
			try {
				// Options are "key=value" pairs separated by ";". This method reads "ignoreErrors"
				// and "targetCRS"; the whole set is also passed on to the writer.
				Properties properties = Arguments.getProperties(writeOptions.get(), ";", "=");
				// Only "true", in any letter case, turns on ignoring read errors. Any other value,
				// or no value, keeps it off.
				boolean ignoreReadErrors = properties.getProperty("ignoreErrors", "false").equalsIgnoreCase("true");
				PointCloudProvider p1 = StandardProvider.createGroup(sourceFileNames.getAllStrings(), ReadRequest
						.getGeometryAndAttributes(), ignoreReadErrors);
				try {
				String p1CRS = sourceCRS != null ? sourceCRS.get() : null;
				// An empty CRS string counts the same as no CRS.
				if(p1CRS != null && p1CRS.length() == 0) p1CRS = null;
				String p1TargetCRS = properties != null ? properties.getProperty("targetCRS") : null;
				if(p1TargetCRS != null && p1TargetCRS.length() == 0) p1TargetCRS = null;
				// Points are reprojected only when both the source and target CRS are known. With
				// only one of them, points are written unchanged and the file is tagged with the
				// source CRS, which may be null.
				if(p1TargetCRS != null && p1CRS != null){
					//a transformation must be applied on the point clouds
					final CRSTransform transformer = new CRSTransform(p1CRS, p1TargetCRS);
					p1 = new TransformationProvider(p1, transformer);
					// The written file must declare the CRS its coordinates are now in, not the
					// source CRS.
					p1CRS = p1TargetCRS;
					//change the CRS of the resource
					DataSetCRS.setResourceCRS(fileName.get(), p1TargetCRS);
				}
				OPCFile.writeFile(fileName.get(), p1CRS, p1, properties, null);
				} finally {
					p1.close();
				}
			} catch (Exception ex) {
				// Errors are only logged. The script always gets Void and cannot tell success from
				// failure.
				Message.printError("NativeOPCFile", ex, "Error");
			}
			return ObjectVoid.INSTANCE;
		}
		
	};
	//function call used to transform the opc file.
	private static final FunctionCall transformFileFunction = new FunctionCall() {
		@Override
		public ObjectModel callFunction(InstructionProcessor p, ObjectModel t, ObjectModel[] a) {
			ObjectString source = (ObjectString) a[0];//source file we need to transform.
			ObjectString target = (ObjectString) a[1];//target transformed file.
			ObjectString transformationFile = (ObjectString) a[2];//the transformation file.
			ObjectString writeOptions = (ObjectString) a[3];//write options.
			//write the opc file.
			try{
				// Reading the transformation file comes first, so a bad transformation file stops
				// the run before the source is touched.
				CoordinateTransform transform = DataSetTransform.readTransformationFile(transformationFile.get());
				Properties properties = Arguments.getProperties(writeOptions.get(), ";", "=");
				TransformationTool.transform(source.get(), target.get(), transform, properties, null);
			} catch (Exception ex) {
				Message.printError("NativeOPCFile", ex, "Error");
			}
			return ObjectVoid.INSTANCE;
		}
		
	};
	//function call used to count the points in a file.
	private static final FunctionCall pointCountFunction = new FunctionCall() {
		@Override
		public ObjectModel callFunction(InstructionProcessor p, ObjectModel t, ObjectModel[] a) {
			ObjectString fileName = (ObjectString) a[0];//source file.
			//count the number of points in the file
			try{
				// A missing file gives 0 instead of an error. A read failure also gives 0, so a 0
				// does not prove the file is empty.
				if(!new File(fileName.get()).exists()) return new ObjectInt64(0L);
				PointCloudReader r = StandardReaders.getReader(fileName.get());
				long count;
				try {
					count = r.getPointCount();
				} finally {
					r.close();
				}
				return new ObjectInt64(count);
			} catch (Exception ex) {
				Message.printError("NativeOPCFile", ex, "Error");
			}
			return new ObjectInt64(0L);
		}
		
	};
	//function call used to colorize the file points.
	private static final FunctionCall colorizeFileFunction = new FunctionCall() {
		@Override
		public ObjectModel callFunction(InstructionProcessor p, ObjectModel t, ObjectModel[] a) {
			ObjectString filePath = (ObjectString) a[0];//source file.
			ObjectString method = (ObjectString) a[1];
			ObjectBoolean createShading = (ObjectBoolean) a[2];//create a shading file
			//colorize the file.
			try{
				String p1 = ColorCalculator.createColorAttributeFileByMethod (filePath.get(), method.get(), createShading.get(), null);
				// A null result reaches the script as Void rather than a String, so callers must
				// check the returned type.
				if(p1 == null) return ObjectVoid.INSTANCE;
				return new ObjectString(p1);
			} catch (Exception ex) {
				Message.printError("NativeOPCFile", ex, "Error");
			}
			return ObjectVoid.INSTANCE;
		}
		
	};

	/**
	 * Accepting the calls to this class.
	 * @param i A class declaration.
	 * @return
	 *		True if the command OPCFile is called.
	 */
	@Override
	public final boolean acceptsClass(ClassDeclaration i) {
		// The class name must match exactly, including case.
		return i.getClassName().equals(CLASSNAME);
	}
	
	/**
	 * Get The requested native function of the format driver. Throws a
	 * RuntimeException if no function matches the signature.
	 * @param clazz The class declaration.
	 * @param signature The function signature.
	 * @return
	 *		The native function call.
	 */
	@Override
	public final FunctionCall getNativeFunction(ClassDeclaration clazz, final FunctionSignature signature) {
		// Declarations are tried in this order and the first one that accepts the signature wins.
		if(writeFileDeclaration.accepts(signature)) 
			return writeFileFunction;
		if(transformFileDeclaration.accepts(signature)) 
			return transformFileFunction;
		if(pointCountDeclaration.accepts(signature)) 
			return pointCountFunction;
		if(colorizeFileDeclaration.accepts(signature)) 
			return colorizeFileFunction;

		// An unmatched signature is an error here, not a silent no-op.
		throw new RuntimeException("NativeOPCFile : Cannot find function '" + signature.asString()+ " in native class " + CLASSNAME);
	}
}
