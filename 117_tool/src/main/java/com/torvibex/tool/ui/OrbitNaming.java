package com.torvibex.tool.ui;

import com.torvibex.tool.setting.Settings;

/**
 * General naming facility.
 * 
 * This facility loads names from the language file if possible.
 */
public class OrbitNaming {
	/**
	 * Constructor.
	 */
	public OrbitNaming() {
	}
	
	/**
	 * Get SIO ID display text.
	 * 
	 * @return SIO ID display text.
	 */
	public static String getSioIdText() {
		// Every getter does a fresh language lookup, with nothing cached in this class, and passes
		// the English text as fallback. This key sits under "uif.manage" rather than
		// "uif.manage.project".
		String text = Settings.getLanguage("uif.manage.sio_id", "SIO ID");
		return text;
	}
	
	/**
	 * Get 'Get Selected Objects' display text.
	 * 
	 * @return Get Selected Objects display text.
	 */
	public static String getGetSelectedObjectsText() {
		String text = Settings.getLanguage("uif.manage.project.action.get_selected_objects", "Get Selected Objects");
		return text;
	}

	/**
	 * Get done display text.
	 * 
	 * @return Done display text.
	 */
	public static String getDoneText() {
		String text = Settings.getLanguage("uif.manage.project.action.done", "Done");
		return text;
	}
	
	/**
	 * Get start display text.
	 * 
	 * @return Start display text.
	 */
	public static String getStartText() {
		String text = Settings.getLanguage("uif.manage.project.action.start", "Start");
		return text;
	}
	
	/**
	 * Get select display text.
	 * 
	 * @return Select display text.
	 */
	public static String getSelectText() {
		String text = Settings.getLanguage("uif.manage.project.action.select", "Select");
		return text;
	}
	
	/**
	 * Get cancel display text.
	 * 
	 * @return Cancel display text.
	 */
	public static String getCancelText() {
		String text = Settings.getLanguage("uif.manage.project.action.cancel", "Cancel");
		return text;
	}
	
	/**
	 * Get cancelled display text.
	 * 
	 * @return Cancelled display text.
	 */
	public static String getCancelledText() {
		String text = Settings.getLanguage("uif.manage.project.action.cancelled", "Cancelled");
		return text;
	}
	
	/**
	 * Get cancelling display text.
	 * 
	 * @return Cancelling display text.
	 */
	public static String getCancellingText() {
		String text = Settings.getLanguage("uif.manage.project.action.cancelling", "Cancelling...");
		return text;
	}
	
	/**
	 * Get failed display text.
	 * 
	 * @return Failed display text.
	 */
	public static String getFailedText() {
		String text = Settings.getLanguage("uif.manage.project.action.failed", "Failed");
		return text;
	}
	
	/**
	 * Get error display text.
	 * 
	 * @return Error display text.
	 */
	public static String getErrorText() {
		String text = Settings.getLanguage("uif.manage.project.action.error", "Error");
		return text;
	}
	
	/**
	 * Get stopped display text.
	 * 
	 * @return Stopped display text.
	 */
	public static String getStoppedText() {
		String text = Settings.getLanguage("uif.manage.project.action.stopped", "Stopped");
		return text;
	}
	
	/**
	 * Get stop display text.
	 * 
	 * @return Stop display text.
	 */
	public static String getStopText() {
		String text = Settings.getLanguage("uif.manage.project.action.stop", "Stop");
		return text;
	}
	
	/**
	 * Get open display text.
	 * 
	 * @return Open display text.
	 */
	public static String getOpenText() {
		String text = Settings.getLanguage("uif.manage.project.action.open", "Open");
		return text;
	}
	
	/**
	 * Get save display text.
	 * 
	 * @return Save display text.
	 */
	public static String getSaveText() {
		String text = Settings.getLanguage("uif.manage.project.action.save", "Save");
		return text;
	}
	
	/**
	 * Get export display text.
	 * 
	 * @return Export display text.
	 */
	public static String getExportText() {
		// Action key, distinct from the label key read by getTextExport.
		String text = Settings.getLanguage("uif.manage.project.action.export", "Export");
		return text;
	}
	
	/**
	 * Get convert display text.
	 * 
	 * @return Convert display text.
	 */
	public static String getConvertText() {
		String text = Settings.getLanguage("uif.manage.project.action.convert", "Convert");
		return text;
	}
	
	/**
	 * Get optimize display text.
	 * 
	 * @return Optimize display text.
	 */
	public static String getOptimizeText() {
		String text = Settings.getLanguage("uif.manage.project.action.optimize", "Optimize");
		return text;
	}
	
	/**
	 * Get analyze display text.
	 * 
	 * @return Analyze display text.
	 */
	public static String getAnalyzeText() {
		// Action key, distinct from the label key read by getTextAnalyze.
		String text = Settings.getLanguage("uif.manage.project.action.analyze", "Analyze");
		return text;
	}
	
	/**
	 * Get calculate display text.
	 * 
	 * @return Calculate display text.
	 */
	public static String getCalculateText() {
		String text = Settings.getLanguage("uif.manage.project.action.calculate", "Calculate");
		return text;
	}
	
	/**
	 * Get create display text.
	 * 
	 * @return Create display text.
	 */
	public static String getCreateText() {
		String text = Settings.getLanguage("uif.manage.project.action.create", "Create");
		return text;
	}
	
	/**
	 * Get process display text.
	 * 
	 * @return Process display text.
	 */
	public static String getProcessText() {
		// Uses the "action" key. getTextProcess reads a separate "label" key, so the two can be
		// translated differently.
		String text = Settings.getLanguage("uif.manage.project.action.process", "Process");
		return text;
	}
	
	/**
	 * Get show display text.
	 * 
	 * @return Show display text.
	 */
	public static String getShowText() {
		String text = Settings.getLanguage("uif.manage.project.action.show", "Show");
		return text;
	}
	
	/**
	 * Get clear display text.
	 * 
	 * @return Clear display text.
	 */
	public static String getClearText() {
		// Action key, distinct from the label key read by getTextClear.
		String text = Settings.getLanguage("uif.manage.project.action.clear", "Clear");
		return text;
	}
	
	/**
	 * Get draw display text.
	 * 
	 * @return Draw display text.
	 */
	public static String getDrawText() {
		String text = Settings.getLanguage("uif.manage.project.action.draw", "Draw");
		return text;
	}
	
	/**
	 * Get generate display text.
	 * 
	 * @return Generate display text.
	 */
	public static String getGenerateText() {
		// Distinct from the "torvibex_tools.generate.title" key read by getTextGenerate.
		String text = Settings.getLanguage("uif.manage.project.action.generate", "Generate");
		return text;
	}
	
	/**
	 * Get source directory display text.
	 * 
	 * @return Source directory display text.
	 */
	public static String getSourceDirectoryText() {
		// The key has no underscore ("sourcedirectory"), unlike the label key "source_directory"
		// read by getTextSourceDirectory.
		String text = Settings.getLanguage("uif.manage.project.action.sourcedirectory", "Source Directory");
		return text;
	}
	
	/**
	 * Get source file display text.
	 * 
	 * @return Source file display text.
	 */
	public static String getSourceFileText() {
		// The key has no underscore ("sourcefile"), unlike the label key "source_file" read by
		// getTextSourceFile.
		String text = Settings.getLanguage("uif.manage.project.action.sourcefile", "Source File");
		return text;
	}
	
	/**
	 * Get choose mapping resource display text, surrounded by '- ', ' -'.
	 * 
	 * @return 'Choose mapping resource' display text.
	 */
	public static String getTextChooseMappingResource2() {
		// Wraps the looked-up text, e.g. "- Choose Mapping Resource -". The dashes and spaces are
		// added here and are not translated.
		String text = "- " + getTextChooseMappingResource() + " -";
		return text;
	}
	
	/**
	 * Get choose mapping resource display text.
	 * 
	 * @return 'Choose mapping resource' display text.
	 */
	public static String getTextChooseMappingResource() {
		// The key ends in "choose_mapping_run" while the fallback says Mapping Resource, so
		// language files must keep that key as spelled.
		String text = Settings.getLanguage("uif.manage.project.label.choose_mapping_run", "Choose Mapping Resource");
		return text;
	}
	
	/**
	 * Get choose point cloud display text, surrounded by '- ', ' -'.
	 * 
	 * @return 'Choose point cloud' display text.
	 */
	public static String getTextChoosePointCloud2() {
		// Wraps the looked-up text, e.g. "- Choose Point Cloud -".
		String text = "- " + getTextChoosePointCloud() + " -";
		return text;
	}
	
	/**
	 * Get choose point cloud display text.
	 * 
	 * @return 'Choose point cloud' display text.
	 */
	public static String getTextChoosePointCloud() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_point_cloud", "Choose Point Cloud");
		return text;
	}
	
	/**
	 * Get choose detector display text, surrounded by '- ', ' -'.
	 * 
	 * @return 'Choose detector' display text.
	 */
	public static String getTextChooseDetector2() {
		// Wraps the looked-up text, e.g. "- Choose Detector -".
		String text = "- " + getTextChooseDetector() + " -";
		return text;
	}
	
	/**
	 * Get choose detector display text.
	 * 
	 * @return 'Choose detector' display text.
	 */
	public static String getTextChooseDetector() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_detector", "Choose Detector");
		return text;
	}
	
	/**
	 * Get choose CRS display text.
	 * 
	 * @return 'Choose CRS' display text.
	 */
	public static String getTextChooseCRS() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_crs", "Choose CRS");
		return text;
	}
	
	/**
	 * Get choose file display text.
	 * 
	 * @return 'Choose file' display text.
	 */
	public static String getTextChooseFile() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_file", "Choose File");
		return text;
	}
	
	/**
	 * Get choose files display text.
	 * 
	 * @return 'Choose files' display text.
	 */
	public static String getTextChooseFiles() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_files", "Choose Files");
		return text;
	}
	
	/**
	 * Get choose directory display text.
	 * 
	 * @return 'Choose directory' display text.
	 */
	public static String getTextChooseDirectory() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_directory", "Choose Directory");
		return text;
	}
	
	/**
	 * Get choose color display text.
	 * 
	 * @return Choose color display text.
	 */
	public static String getTextChooseColor() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_color", "Choose Color");
		return text;
	}
	
	/**
	 * Get choose symbol display text.
	 * 
	 * @return Choose symbol display text.
	 */
	public static String getTextChooseSymbol() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_symbol", "Choose Symbol");
		return text;
	}
	
	/**
	 * Get choose option display text.
	 * 
	 * @return Choose option display text.
	 */
	public static String getTextChooseOption() {
		String text = Settings.getLanguage("uif.manage.project.label.choose_option", "Choose Option");
		return text;
	}
	
	/**
	 * Get source mapping resource display text.
	 * 
	 * @return Source mapping resource display text.
	 */
	public static String getTextSourceMappingResource() {
		// Like the choose key, this one ends in "source_mapping_run" rather than matching the
		// fallback wording.
		String text = Settings.getLanguage("uif.manage.project.label.source_mapping_run", "Source Mapping Resource");
		return text;
	}
	
	/**
	 * Get directory display text.
	 * 
	 * @return Directory display text.
	 */
	public static String getTextDirectory() {
		String text = Settings.getLanguage("uif.manage.project.label.directory", "Directory");
		return text;
	}
	
	/**
	 * Get area display text.
	 * 
	 * @return Area display text.
	 */
	public static String getTextArea() {
		String text = Settings.getLanguage("uif.manage.project.label.area", "Area");
		return text;
	}
	
	/**
	 * Get line display text.
	 * 
	 * @return Line display text.
	 */
	public static String getTextLine() {
		String text = Settings.getLanguage("uif.manage.project.label.line", "Line");
		return text;
	}
	
	/**
	 * Get surface display text.
	 * 
	 * @return Surface display text.
	 */
	public static String getTextSurface() {
		String text = Settings.getLanguage("uif.manage.project.label.surface", "Surface");
		return text;
	}
	
	/**
	 * Get length display text.
	 * 
	 * @return Length display text.
	 */
	public static String getTextLength() {
		String text = Settings.getLanguage("uif.manage.project.label.length", "Length");
		return text;
	}
	
	/**
	 * Get trajectory display text.
	 * 
	 * @return Trajectory display text.
	 */
	public static String getTextTrajectory() {
		String text = Settings.getLanguage("uif.manage.project.label.trajectory", "Trajectory");
		return text;
	}
	
	/**
	 * Get path display text.
	 * 
	 * @return Path display text.
	 */
	public static String getTextPath() {
		String text = Settings.getLanguage("uif.manage.project.label.path", "Path");
		return text;
	}
	
	/**
	 * Get shape display text.
	 * 
	 * @return Shape display text.
	 */
	public static String getTextShape() {
		String text = Settings.getLanguage("uif.manage.project.label.shape", "Shape");
		return text;
	}
	
	/**
	 * Get fence display text.
	 * 
	 * @return Fence display text.
	 */
	public static String getTextFence() {
		String text = Settings.getLanguage("uif.manage.project.label.fence", "Fence");
		return text;
	}
	
	/**
	 * Get points display text.
	 * 
	 * @return Points display text.
	 */
	public static String getTextPoints() {
		String text = Settings.getLanguage("uif.manage.project.label.points", "Points");
		return text;
	}
	
	/**
	 * Get seed points display text.
	 * 
	 * @return Seed points display text.
	 */
	public static String getTextSeedPoints() {
		String text = Settings.getLanguage("uif.manage.project.label.seed_points", "Seed Points");
		return text;
	}
	
	/**
	 * Get view settings display text.
	 * 
	 * @return View settings display text.
	 */
	public static String getTextViewSettings() {
		String text = Settings.getLanguage("uif.manage.project.label.view_settings", "View Settings");
		return text;
	}
	
	/**
	 * Get selection display text.
	 * 
	 * @return Selection display text.
	 */
	public static String getTextSelection() {
		String text = Settings.getLanguage("uif.manage.project.label.selection", "Selection");
		return text;
	}
	
	/**
	 * Get export display text.
	 * 
	 * @return Export display text.
	 */
	public static String getTextExport() {
		String text = Settings.getLanguage("uif.manage.project.label.export", "Export");
		return text;
	}
	
	/**
	 * Get manage annotations display text.
	 * 
	 * @return Manage annotations display text.
	 */
	public static String getTextManageAnnotations() {
		String text = Settings.getLanguage("uif.manage.project.label.manage_annotations", "Manage Annotations");
		return text;
	}
	
	/**
	 * Get annotate images display text.
	 * 
	 * @return Annotate images display text.
	 */
	public static String getTextAnnotateImages() {
		String text = Settings.getLanguage("uif.manage.project.label.annotate_images", "Annotate Images");
		return text;
	}
	
	/**
	 * Get detector display text.
	 * 
	 * @return Detector display text.
	 */
	public static String getTextDetector() {
		String text = Settings.getLanguage("uif.manage.project.label.detector", "Detector");
		return text;
	}
	
	/**
	 * Get detectors display text.
	 * 
	 * @return Detectors display text.
	 */
	public static String getTextDetectors() {
		String text = Settings.getLanguage("uif.manage.project.label.detectors", "Detectors");
		return text;
	}
	
	/**
	 * Get annotations display text.
	 * 
	 * @return Annotations display text.
	 */
	public static String getTextAnnotations() {
		String text = Settings.getLanguage("uif.manage.project.label.annotations", "Annotations");
		return text;
	}
	
	/**
	 * Get annotation type display text.
	 * 
	 * @return Annotation type display text.
	 */
	public static String getTextAnnotationType() {
		String text = Settings.getLanguage("uif.manage.project.label.annotation_type", "Annotation Type");
		return text;
	}
	
	/**
	 * Get results display text.
	 * 
	 * @return Results display text.
	 */
	public static String getTextResults() {
		String text = Settings.getLanguage("uif.manage.project.label.results", "Results");
		return text;
	}
	
	/**
	 * Get range of interest display text.
	 * 
	 * @return Range of interest display text.
	 */
	public static String getTextRangeOfInterest() {
		String text = Settings.getLanguage("uif.manage.project.label.range_of_interest", "Range of Interest");
		return text;
	}
	
	/**
	 * Get supplement display text.
	 * 
	 * @param supplement Supplement.
	 * @return Supplement display text.
	 */
	public static String getTextSupplement(String supplement) {
		// The supplement is appended untranslated after a comma and space, e.g. "Supplement, 2". A
		// null supplement yields "Supplement, null".
		String text = Settings.getLanguage("uif.manage.project.label.supplement", "Supplement") + ", " + supplement;
		return text;
	}
	
	/**
	 * Get method display text.
	 * 
	 * @return Method display text.
	 */
	public static String getTextMethod() {
		String text = Settings.getLanguage("uif.manage.project.label.method", "Method");
		return text;
	}
	
	/**
	 * Get reference display text.
	 * 
	 * @return Reference display text.
	 */
	public static String getTextReference() {
		String text = Settings.getLanguage("uif.manage.project.label.reference", "Reference");
		return text;
	}
	
	/**
	 * Get analyze display text.
	 * 
	 * @return Analyze display text.
	 */
	public static String getTextAnalyze() {
		// Label key, separate from the action key read by getAnalyzeText.
		String text = Settings.getLanguage("uif.manage.project.label.analyze", "Analyze");
		return text;
	}
	
	/**
	 * Get process display text.
	 * 
	 * @return Process display text.
	 */
	public static String getTextProcess() {
		// Label key, separate from the action key read by getProcessText.
		String text = Settings.getLanguage("uif.manage.project.label.process", "Process");
		return text;
	}
	
	/**
	 * Get input display text.
	 * 
	 * @return Input display text.
	 */
	public static String getTextInput() {
		String text = Settings.getLanguage("uif.manage.project.label.input", "Input");
		return text;
	}
	
	/**
	 * Get parameters display text.
	 * 
	 * @return Parameters display text.
	 */
	public static String getTextParameters() {
		String text = Settings.getLanguage("uif.manage.project.label.parameters", "Parameters");
		return text;
	}
	
	/**
	 * Get all parameters display text.
	 * 
	 * @return All parameters display text.
	 */
	public static String getTextAllParameters() {
		String text = Settings.getLanguage("uif.manage.project.label.all_parameters", "All Parameters");
		return text;
	}
	
	/**
	 * Get no parameters display text.
	 * 
	 * @return No parameters display text.
	 */
	public static String getTextNoParameters() {
		String text = Settings.getLanguage("uif.manage.project.label.no_parameters", "No parameters");
		return text;
	}
	
	/**
	 * Get advanced parameters display text.
	 * 
	 * @return Advanced parameters display text.
	 */
	public static String getTextAdvancedParameters() {
		String text = Settings.getLanguage("uif.manage.project.label.advanced_parameters", "Advanced Parameters");
		return text;
	}
	
	/**
	 * Get no advanced parameters display text.
	 * 
	 * @return No advanced parameters display text.
	 */
	public static String getTextNoAdvancedParameters() {
		String text = Settings.getLanguage("uif.manage.project.label.no_advanced_parameters", "No advanced parameters");
		return text;
	}
	
	/**
	 * Get parameters, candidates display text.
	 * 
	 * @return Parameters, Candidates display text.
	 */
	public static String getTextParametersCandidates() {
		String text = Settings.getLanguage("uif.manage.project.label.parameters_candidates", "Parameters, Candidates");
		return text;
	}
	
	/**
	 * Get parameters, detector display text.
	 * 
	 * @return Parameters, Detector display text.
	 */
	public static String getTextParametersDetector() {
		String text = Settings.getLanguage("uif.manage.project.label.parameters_detector", "Parameters, Detector");
		return text;
	}
	
	/**
	 * Get delimitation display text.
	 * 
	 * @return Delimitation display text.
	 */
	public static String getTextDelimitation() {
		String text = Settings.getLanguage("uif.manage.project.label.delimitation", "Delimitation");
		return text;
	}
	
	/**
	 * Get area delimitation display text.
	 * 
	 * @return Area delimitation display text.
	 */
	public static String getTextAreaDelimitation() {
		String text = Settings.getLanguage("uif.manage.project.label.area_delimitation", "Area Delimitation");
		return text;
	}
	
	/**
	 * Get areas of interest display text.
	 * 
	 * @return Areas of interest display text.
	 */
	public static String getTextAreasOfInterest() {
		String text = Settings.getLanguage("uif.manage.project.label.areas_of_interest", "Areas of Interest");
		return text;
	}
	
	/**
	 * Get lines of interest display text.
	 * 
	 * @return Lines of interest display text.
	 */
	public static String getTextLinesOfInterest() {
		String text = Settings.getLanguage("uif.manage.project.label.lines_of_interest", "Lines of Interest");
		return text;
	}
	
	/**
	 * Get clusters of points display text.
	 * 
	 * @return Clusters of points display text.
	 */
	public static String getTextClustersOfPoints() {
		// The key is singular "cluster_of_points" while the method name and fallback are plural.
		String text = Settings.getLanguage("uif.manage.project.label.cluster_of_points", "Clusters of Points");
		return text;
	}
	
	/**
	 * Get test display text.
	 * 
	 * @return Test display text.
	 */
	public static String getTextTest() {
		String text = Settings.getLanguage("uif.manage.project.label.test", "Test");
		return text;
	}
	
	/**
	 * Get name display text.
	 * 
	 * @return Name display text.
	 */
	public static String getTextName() {
		String text = Settings.getLanguage("uif.manage.project.label.name", "Name");
		return text;
	}
	
	/**
	 * Get detected display text.
	 * 
	 * @return Detected display text.
	 */
	public static String getTextDetected() {
		String text = Settings.getLanguage("uif.manage.project.label.detected", "Detected");
		return text;
	}
	
	/**
	 * Get candidates display text.
	 * 
	 * @return Candidates display text.
	 */
	public static String getTextCandidates() {
		String text = Settings.getLanguage("uif.manage.project.label.candidates", "Candidates");
		return text;
	}
	
	/**
	 * Get converted display text.
	 * 
	 * @return Converted display text.
	 */
	public static String getTextConverted() {
		String text = Settings.getLanguage("uif.manage.project.label.converted", "Converted");
		return text;
	}
	
	/**
	 * Get not converted display text.
	 * 
	 * @return Not converted display text.
	 */
	public static String getTextNotConverted() {
		String text = Settings.getLanguage("uif.manage.project.label.not_converted", "Not converted");
		return text;
	}
	
	/**
	 * Get hits display text.
	 * 
	 * @return Hits display text.
	 */
	public static String getTextHits() {
		String text = Settings.getLanguage("uif.manage.project.label.hits", "Hits");
		return text;
	}
	
	/**
	 * Get near hits display text.
	 * 
	 * @return Near hits display text.
	 */
	public static String getTextNearHits() {
		String text = Settings.getLanguage("uif.manage.project.label.near_hits", "Near Hits");
		return text;
	}
	
	/**
	 * Get watch list display text.
	 * 
	 * @return Watch list display text.
	 */
	public static String getTextWatchList() {
		String text = Settings.getLanguage("uif.manage.project.label.watch_list", "Watch List");
		return text;
	}
	
	/**
	 * Get project display text.
	 * 
	 * @return Project display text.
	 */
	public static String getTextProject() {
		String text = Settings.getLanguage("uif.manage.project.label.project", "Project");
		return text;
	}
	
	/**
	 * Get job display text.
	 * 
	 * @return Job display text.
	 */
	public static String getTextJob() {
		String text = Settings.getLanguage("uif.manage.project.label.job", "Job");
		return text;
	}
	
	/**
	 * Get preferences display text.
	 * 
	 * @return Preferences display text.
	 */
	public static String getTextPreferences() {
		String text = Settings.getLanguage("uif.manage.project.label.preferences", "Preferences");
		return text;
	}
	
	/**
	 * Get action display text.
	 * 
	 * @return Action display text.
	 */
	public static String getTextAction() {
		String text = Settings.getLanguage("uif.manage.project.label.action", "Action");
		return text;
	}
	
	/**
	 * Get algorithm display text.
	 * 
	 * @return Algorithm display text.
	 */
	public static String getTextAlgorithm() {
		String text = Settings.getLanguage("uif.manage.project.label.algorithm", "Algorithm");
		return text;
	}
	
	/**
	 * Get output display text.
	 * 
	 * @return Output display text.
	 */
	public static String getTextOutput() {
		String text = Settings.getLanguage("uif.manage.project.label.output", "Output");
		return text;
	}
	
	/**
	 * Get filtering display text.
	 * 
	 * @return Filtering display text.
	 */
	public static String getTextFiltering() {
		String text = Settings.getLanguage("uif.manage.project.label.filtering", "Filtering");
		return text;
	}
	
	/**
	 * Get source file display text.
	 * 
	 * @return Source file display text.
	 */
	public static String getTextSourceFile() {
		// Label key with an underscore, separate from getSourceFileText.
		String text = Settings.getLanguage("uif.manage.project.label.source_file", "Source File");
		return text;
	}
	
	/**
	 * Get source directory display text.
	 * 
	 * @return Source directory display text.
	 */
	public static String getTextSourceDirectory() {
		// Label key with an underscore, separate from getSourceDirectoryText.
		String text = Settings.getLanguage("uif.manage.project.label.source_directory", "Source Directory");
		return text;
	}
	
	/**
	 * Get import display text.
	 * 
	 * @return Import display text.
	 */
	public static String getTextImport() {
		String text = Settings.getLanguage("uif.manage.project.label.import", "Import");
		return text;
	}
	
	/**
	 * Get clear display text.
	 * 
	 * @return Clear display text.
	 */
	public static String getTextClear() {
		String text = Settings.getLanguage("uif.manage.project.label.clear", "Clear");
		return text;
	}
	
	/**
	 * Get add display text.
	 * 
	 * @return Add display text.
	 */
	public static String getTextAdd() {
		String text = Settings.getLanguage("uif.manage.project.label.add", "Add");
		return text;
	}
	
	/**
	 * Get focus display text.
	 * 
	 * @return Focus display text.
	 */
	public static String getTextFocus() {
		String text = Settings.getLanguage("uif.manage.project.label.focus", "Focus");
		return text;
	}
	
	/**
	 * Get add selection display text.
	 * 
	 * @return Add selection display text.
	 */
	public static String getTextAddSelection() {
		String text = Settings.getLanguage("uif.manage.project.label.add_selection", "Add Selection");
		return text;
	}
	
	/**
	 * Get replace display text.
	 * 
	 * @return Replace display text.
	 */
	public static String getTextReplace() {
		String text = Settings.getLanguage("uif.manage.project.label.replace", "Replace");
		return text;
	}
	
	/**
	 * Get delete display text.
	 * 
	 * @return Delete display text.
	 */
	public static String getTextDelete() {
		String text = Settings.getLanguage("uif.manage.project.label.delete", "Delete");
		return text;
	}
	
	/**
	 * Get reprocess display text.
	 * 
	 * @return Reprocess display text.
	 */
	public static String getTextReprocess() {
		String text = Settings.getLanguage("uif.manage.project.label.reprocess", "Reprocess");
		return text;
	}
	
	/**
	 * Get image resource display text.
	 * 
	 * @return Image resource display text.
	 */
	public static String getTextImage() {
		String text = Settings.getLanguage("uif.manage.project.label.image", "Image");
		return text;
	}
	
	/**
	 * Get vector resource display text.
	 * 
	 * @return Vector resource display text.
	 */
	public static String getTextVector() {
		String text = Settings.getLanguage("uif.manage.project.label.vector", "Vector");
		return text;
	}
	
	/**
	 * Get point cloud resource display text.
	 * 
	 * @return Point cloud resource display text.
	 */
	public static String getTextPointCloud() {
		// The key is "pointcloud" without an underscore, unlike "choose_point_cloud".
		String text = Settings.getLanguage("uif.manage.project.label.pointcloud", "Point Cloud");
		return text;
	}
	
	/**
	 * Get mesh resource display text.
	 * 
	 * @return Mesh resource display text.
	 */
	public static String getTextMesh() {
		String text = Settings.getLanguage("uif.manage.project.label.mesh", "Mesh");
		return text;
	}
	
	/**
	 * Get show preferences display text.
	 * 
	 * @return Show preferences display text.
	 */
	public static String getTextShowPreferences() {
		String text = Settings.getLanguage("uif.manage.project.label.show_preferences", "Show Preferences");
		return text;
	}

	/**
	 * Get format display text.
	 * 
	 * @return Format display text.
	 */
	public static String getTextFormat() {
		// From here on keys use the "torvibex_tools." prefix with a ".title" suffix instead of
		// "uif.manage.project.label.".
		String text = Settings.getLanguage("torvibex_tools.format.title", "Format");
		return text;
	}

	/**
	 * Get filename filter display text.
	 * 
	 * @return Filename filter display text.
	 */
	public static String getTextFilenameFilter() {
		String text = Settings.getLanguage("torvibex_tools.filename_filter.title", "Filename filter");
		return text;
	}

	/**
	 * Get filename filter tooltip text.
	 * 
	 * @return Filename filter tooltip text.
	 */
	public static String getTooltipFilenameFilter() {
		// Tool tip entry, stored under ".tooltip" instead of ".title".
		String text = Settings.getLanguage("torvibex_tools.filename_filter.tooltip", "Select a filename to filter the source files in the directory");
		return text;
	}
	
	/**
	 * Get filename filter search text.
	 * 
	 * @return Filename filter search text.
	 */
	public static String getSearchTextFilenameFilter() {
		// The leading and trailing spaces and dashes of the fallback are part of the returned
		// text.
		String text = Settings.getLanguage("torvibex_tools.filename_filter.search_text", " - Search filename - ");
		return text;
	}

	/**
	 * Get timezone filter search text.
	 * 
	 * @return Timezone filter search text.
	 */
	public static String getSearchTextTimezoneFilter() {
		// As with the filename search text, the surrounding spaces and dashes are part of the
		// fallback.
		String text = Settings.getLanguage("torvibex_tools.timezone_filter.search_text", " - Search timezones - ");
		return text;
	}
	
	/**
	 * Get source display text.
	 * 
	 * @return Source display text.
	 */
	public static String getTextSource() {
		String text = Settings.getLanguage("torvibex_tools.source.title", "Source");
		return text;
	}
	
	/**
	 * Get target display text.
	 * 
	 * @return Target display text.
	 */
	public static String getTextTarget() {
		String text = Settings.getLanguage("torvibex_tools.target.title", "Target");
		return text;
	}
	
	/**
	 * Get analysis job display text.
	 * 
	 * @return Analysis job display text.
	 */
	public static String getTextOrbitContextInsightsJob() {
		// The key uses "oci_job" and not the method name, so language files must match the key.
		String text = Settings.getLanguage("torvibex_tools.oci_job.title", "Meridian Analysis Job");
		return text;
	}
	
	/**
	 * Get option display text.
	 * 
	 * @return Option display text.
	 */
	public static String getTextOption() {
		String text = Settings.getLanguage("torvibex_tools.option.title", "Option");
		return text;
	}
	
	/**
	 * Get options display text.
	 * 
	 * @return Options display text.
	 */
	public static String getTextOptions() {
		String text = Settings.getLanguage("torvibex_tools.options.title", "Options");
		return text;
	}

	/**
	 * Get generate display text.
	 * 
	 * @return Generate display text.
	 */
	public static String getTextGenerate() {
		// Separate from getGenerateText, which reads an action key.
		String text = Settings.getLanguage("torvibex_tools.generate.title", "Generate");
		return text;
	}

	/**
	 * Get overlays display text.
	 * 
	 * @return Overlays display text.
	 */
	public static String getTextOverlays() {
		String text = Settings.getLanguage("torvibex_tools.overlays.title", "Overlays");
		return text;
	}
	
	/**
	 * Get editor display text.
	 * 
	 * @return Editor display text.
	 */
	public static String getTextEditor() {
		String text = Settings.getLanguage("torvibex_tools.editor.title", "Editor");
		return text;
	}
	
	/**
	 * Get target options display text.
	 * 
	 * @return Target options display text.
	 */
	public static String getTextTargetOptions() {
		String text = Settings.getLanguage("torvibex_tools.target_options.title", "Target Options");
		return text;
	}

	/**
	 * Get source options display text.
	 * 
	 * @return Source options display text.
	 */
	public static String getTextSourceOptions() {
		String text = Settings.getLanguage("torvibex_tools.source_options.title", "Source Options");
		return text;
	}
	
	/**
	 * Get appearance display text.
	 * 
	 * @return Appearance display text.
	 */
	public static String getTextAppearance() {
		String text = Settings.getLanguage("torvibex_tools.appearance.title", "Appearance");
		return text;
	}
	
	/**
	 * Get objects display text.
	 * 
	 * @return Objects display text.
	 */
	public static String getTextObjects() {
		String text = Settings.getLanguage("torvibex_tools.objects.title", "Objects");
		return text;
	}
}
