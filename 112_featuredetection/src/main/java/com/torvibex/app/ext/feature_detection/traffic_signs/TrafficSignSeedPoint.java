package com.torvibex.app.ext.feature_detection.traffic_signs;

import com.torvibex.app.ext.feature_detection.detection.SeedPoint;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * internal class to be used while traffic signs are detected and connected to
 * client seed points. Wraps a client seed point with internal process
 * information.
 * 
 * 
 */
public class TrafficSignSeedPoint {

	/**
	 * seed point ID
	 */
	protected int ID;

	/**
	 * client seed point
	 */
	protected SeedPoint seedPoint;

	/**
	 * link to a traffic sign (if detected)
	 */
	private TrafficSign feature;

	/**
	 * link to a TSC causing no traffic sign
	 */
	private TrafficSignCandidate candidate;

	/**
	 * detection error (issue, description, advice) linked to this seed point
	 */
	private String[] detectionError;

	public TrafficSignSeedPoint(int id, SeedPoint seedPoint) {
		super();
		this.ID = id;
		this.seedPoint = seedPoint;
	}

	/**
	 * Null when no client seed point was given.
	 */
	protected Coord3dDouble getCoordinate() {
		if (seedPoint == null)
			return null;
		return seedPoint.getCoordinate();
	}

	protected void addDetectedFeature(TrafficSign sign) {
		this.feature = sign;
	}

	protected void addDetectedCandidate(TrafficSignCandidate sign) {
		this.candidate = sign;
	}

	/**
	 * The candidate's error takes precedence. Any exception, such as a missing candidate, null
	 * error or too short an array, falls back to detectionError. The result is an empty string
	 * when neither is available.
	 */
	protected String getIssue() {
		try {
			return candidate.getError()[0];
		} catch (Exception e) {
			if (detectionError != null)
				return detectionError[0];
		}
		return "";
	}

	/**
	 * Same fallback order as getIssue, using entry 1.
	 */
	protected String getIssueDescription() {
		try {
			return candidate.getError()[1];
		} catch (Exception e) {
			if (detectionError != null)
				return detectionError[1];
		}
		return "";
	}

	/**
	 * Same fallback order as getIssue, using entry 2.
	 */
	protected String getIssueAdvice() {
		try {
			return candidate.getError()[2];
		} catch (Exception e) {
			if (detectionError != null)
				return detectionError[2];
		}
		return "";
	}

	/**
	 * Only a linked traffic sign counts; a linked candidate alone does not.
	 */
	protected boolean isDetected() {
		if (feature != null)
			return true;
		return false;
	}

	protected TrafficSign getFeature() {
		return feature;
	}

	protected void setDetectionError(String[] detectionError) {
		this.detectionError = detectionError;
	}

	

}
