package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.tool.Numbers;

import java.util.Map;

/**
 * Class that models the candidates to deliver.
 * 
 */
public class CandidatesToDeliver {

	/**
	 * These defaults apply to any property whose key is missing or whose value cannot be read. A
	 * null map overrides them all, see the constructor.
	 */
	private boolean enablePoleHeight = false;
	private boolean enableNumPointsPole = false;
	private boolean enablePercentBadCircles = true;
	private boolean enablePoleWidth = true;
	private boolean enableSimilarityConsecutiveSlices = true;
	private boolean enablePoleToothIn = false;
	private boolean enablePoleNeighborhoodTooLarge = true;
	private boolean enableDistanceToFloor = false;
	private boolean enableFoundFence = false;
	private boolean enableFoundTree = true;
	private boolean enableFoundTrafficSign = false;
	private boolean enablePoleHeightMax = true;
		
	private PoleDetector detector;
	
	
	/**
	 * Builds a CandidateToDeliver object.
	 * @param properties Map<String, Object>
	 */
	public CandidatesToDeliver(PoleDetector detector, Map<String, Object> properties) {
		
		this.detector = detector;
		// With no properties, every reason is disabled except pole height max, even those whose
		// field default is true.
		if (properties == null) {
			this.enablePoleHeight = false;
			this.enableNumPointsPole = false;
			this.enablePercentBadCircles = false;
			this.enablePoleWidth = false;
			this.enableSimilarityConsecutiveSlices = false;
			this.enablePoleToothIn = false;
			this.enablePoleNeighborhoodTooLarge = false;
			this.enableDistanceToFloor = false;
			this.enableFoundFence = false;
			this.enableFoundTree = false;
			this.enableFoundTrafficSign = false;
			this.enablePoleHeightMax = true;		
		} else {
			try {
				// A missing key makes toString throw on null, and the catch keeps the field
				// default. Each key is read on its own, so one bad value does not affect the
				// others.
				this.enablePoleHeight = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_POLEHEIGHT).toString(), this.enablePoleHeight);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableNumPointsPole = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_NUMPOINTSPOLE).toString(), this.enableNumPointsPole);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enablePercentBadCircles = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_PERCENTBADCIRCLES).toString(), this.enablePercentBadCircles);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enablePoleWidth = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_POLEWIDTH).toString(), this.enablePoleWidth);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableSimilarityConsecutiveSlices = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_SIMILARITYCONSECUTIVESLICES).toString(), this.enableSimilarityConsecutiveSlices);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enablePoleToothIn = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_POLETOOTHIN).toString(), this.enablePoleToothIn);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enablePoleNeighborhoodTooLarge = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_POLENEIGHBORHOODTOOLARGE).toString(), this.enablePoleNeighborhoodTooLarge);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableDistanceToFloor = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_DISTANCETOFLOOR).toString(), this.enableDistanceToFloor);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableFoundFence = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_FOUNDFENCE).toString(), this.enableFoundFence);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableFoundTree = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_FOUNDTREE).toString(), this.enableFoundTree);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enableFoundTrafficSign = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_FOUNDTRAFFICSIGN).toString(), this.enableFoundTrafficSign);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
			
			try {
				this.enablePoleHeightMax = Numbers.getBoolean(properties.get(ErrorMessages.CANDIDATE_POLEHEIGHTMAX).toString(), this.enablePoleHeightMax);
			} catch(Exception e) {
				//no process, assuming current value as default value.
			}
		}
		
	}


	/**
	 * Adds a candidate to the candidate list, if it could be deliver.
	 * @param msg String[]
	 * @param candidate Pole
	 */
	protected void addCandidate(String[] msg, Pole candidate) {
		// msg[0] holds the reason key, matched case-insensitively against the property keys.
		// msg[1] to msg[3] go to addNotDetectedError, so the array needs at least four entries.
		boolean add = false;
								
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_POLEHEIGHT) && this.enablePoleHeight) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_NUMPOINTSPOLE) && this.enableNumPointsPole) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_PERCENTBADCIRCLES) && this.enablePercentBadCircles) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_POLEWIDTH) && this.enablePoleWidth) {
			add = true;
		}
				
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_SIMILARITYCONSECUTIVESLICES) && this.enableSimilarityConsecutiveSlices) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_POLETOOTHIN) && this.enablePoleToothIn) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_POLENEIGHBORHOODTOOLARGE) && this.enablePoleNeighborhoodTooLarge) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_DISTANCETOFLOOR) && this.enableDistanceToFloor) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_FOUNDFENCE) && this.enableFoundFence) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_FOUNDTREE) && this.enableFoundTree) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_FOUNDTRAFFICSIGN) && this.enableFoundTrafficSign) {
			add = true;
		}
		
		if (msg[0] != null && msg[0].equalsIgnoreCase(ErrorMessages.CANDIDATE_POLEHEIGHTMAX) && this.enablePoleHeightMax) {
			add = true;
		}
		
		
		// The error is always recorded; the candidate is delivered only if its reason is enabled.
		candidate.addNotDetectedError(msg[1], msg[2], msg[3]);
		if (add) {
			this.detector.addCandidatePole(candidate);
		}
	}
	
	
	/**
	 * Sets the application variables for the semi-automated detection,
	 * i.e. candidates are delivered for every rejection reason.
	 */
	protected void setSemiAutomatedMethod() {
		// Pole height max is already true in every other configuration; setting it here keeps
		// semi-automated mode complete.
		this.enablePoleHeight = true;
		this.enableNumPointsPole = true;
		this.enablePercentBadCircles = true;
		this.enablePoleWidth = true;
		this.enableSimilarityConsecutiveSlices = true;
		this.enablePoleToothIn = true;
		this.enablePoleNeighborhoodTooLarge = true;
		this.enableDistanceToFloor = true;
		this.enableFoundFence = true;
		this.enableFoundTree = true;
		this.enableFoundTrafficSign = true;
		this.enablePoleHeightMax = true;
	}
	
}
