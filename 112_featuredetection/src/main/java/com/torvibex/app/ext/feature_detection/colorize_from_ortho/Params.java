package com.torvibex.app.ext.feature_detection.colorize_from_ortho;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.Map;

/**
 * Parameters of the colorize from ortho creator.
 * Parameters relate to 
 * <ul>
 * <li>Input files</li>
 * <li>Target file</li>
 * <li>Output type (OPC or attribute file)</li>
 * </ul>
 * 
 *
 */
public class Params implements Parameters {

// ___________________________________________________
// properties definition

	
	/**
	 * Filepath of the run file
	 */

	protected String _runFilepath;
	
	/**
	 * Filepath of the opc file
	 */

	protected String _opcFilepath;

	/**
	 * Filepath of the ortho file
	 */

	protected String _orthoFilepath;

	/**
	 * Filepath of the target file
	 */

	protected String _targetFilename;

	/**
	 * Should we write the OPC or an attribute file
	 */

	protected boolean _writeOPC;

	// ___________________________________________________
	// definition of property names

	protected static String RUN_FILENAME = "colorize_opc_from_ortho.run_filename";

	protected static String OPC_FILENAME = "creator.point_cloud_path";

	protected static String ORTHO_FILENAME = "creator.ortho_path";

	protected static String TARGET_FILENAME = "creator.target_filename";

	protected static String WRITE_OPC = "colorize_opc_from_ortho.write_opc";
	
	
	// constructor

	public Params() {
		// Defaults are set here; setDetectionParameters clears only the file paths.
		reset();
	}

	/****************************************************************************************************************
	 * @see Parameters#getDetectionPropertyListMeasureFunction()
	 ****************************************************************************************************************/

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
		// Only the output choice is listed. File paths arrive through setDetectionParameters under
		// the keys above.
		ArrayList<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();

		// output parameters
		
		list.add(
				new DetectionPropertyDefinition("automated", "output", WRITE_OPC, "1", _writeOPC, null, true));


		
		return list.toArray(new DetectionPropertyDefinition[list.size()]);
	}

	/****************************************************************************************************************
	 * @see Parameters#getDetectionPropertyList()
	 ****************************************************************************************************************/

	@Override
	public DetectionPropertyDefinition[] getDetectionPropertyList() {
		// null means there are no general detection properties.
		return null;
	}

	/****************************************************************************************************************
	 * @see Parameters#setDetectionParameters(Map)
	 ****************************************************************************************************************/

	@Override
	public void setDetectionParameters(Map<String, Object> detectionParameters) {
		// Each key is read on its own. A missing key makes toString throw. The file paths are
		// cleared first, so a missing path stays null; the output choice keeps its previous value.
		_runFilepath = null;
		_opcFilepath = null;
		_orthoFilepath = null;
		_targetFilename = null;
		try {
			_runFilepath = detectionParameters.get(RUN_FILENAME).toString();
		} catch (Exception e) {
		}
		try {
			_opcFilepath = detectionParameters.get(OPC_FILENAME).toString();
		} catch (Exception e) {
		}
		try {
			_orthoFilepath = detectionParameters.get(ORTHO_FILENAME).toString();
		} catch (Exception e) {
		}
		try {
			_targetFilename = detectionParameters.get(TARGET_FILENAME).toString();
		} catch (Exception e) {
		}
		try {
			// The current value is passed to getBoolean as the fallback.
			_writeOPC = Numbers.getBoolean(detectionParameters.get(WRITE_OPC).toString(), _writeOPC);
		} catch (Exception e) {
		}

	}

	/****************************************************************************************************************
	 * reset all parameters to default values.
	 ****************************************************************************************************************/

	@Override
	public void reset() {
		_runFilepath = null;
		_opcFilepath = null;
		_orthoFilepath = null;
		_targetFilename = null;
		// By default a full colorized OPC is written rather than an attribute file.
		_writeOPC = true;
	}


}
