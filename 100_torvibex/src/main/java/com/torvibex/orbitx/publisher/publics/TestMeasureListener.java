/*
 * Implements MeasurePanelListener as a stub whose only state is the measure technique, stored by
 * setMeasureTechnique and returned by getMeasureTechnique. Every other void method does nothing,
 * and the remaining getters return fixed values.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbitx.uif.viewer.measure2.MeasurePanelListener;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public class TestMeasureListener implements MeasurePanelListener {
	/**
	 * Starts at 0 until setMeasureTechnique is called; any int is accepted.
	 */
	private int measureTechnique = 0;

	public void setMeasureTechnique(int measureTechnique) {
		this.measureTechnique = measureTechnique;
	}

	public void setInfoPanel() {
	}

	public void setOneMeasureFunctionActivated(boolean status) {
	}

	public void setMeasureFunctionActivated(boolean status) {
	}

	public void setOutsideMeasureContext(boolean status) {
	}

	public void enabledButtons() {
	}

	public void setSecondButtonPanel(boolean enable) {
	}

	public void setFirstButtonPanel(boolean enable) {
	}

	public void refreshActionPanels() {
	}

	public void setCopyToClipboardSingleMeasureResult(boolean result) {
	}

	/**
	 * Returns true whatever was passed to setCopyToClipboardSingleMeasureResult, which stores
	 * nothing.
	 */
	public boolean canCopyToClipboardSingleMeasureResult() {
		return true;
	}

	public int getMeasureTechnique() {
		return measureTechnique;
	}

	public void setVisibleStatus(int infoPanelOption, boolean singlePoint) {
	}

	public void refreshButtonsPanels() {
	}

	public void refreshExportTable() {
	}

	/**
	 * Fixed length of 0, independent of any measurement.
	 */
	public double getFixedDistanceLength() {
		return 0;
	}

	/**
	 * Returns null, so no progress monitor is available for cancel or stop.
	 */
	public ProgressMonitor getCancelStopProgressMonitor() {
		return null;
	}

	public JPanel getPanelWithMeasureButtons(int type, ActionListener listener,
			KeyboardManager keyboardManager, ToolAction toolAction) {
		// No panel is built: all four arguments are ignored and callers receive null.
		return null;
	}

	public void refreshLinearReferencing() {
	}

	public void setCancelStopOption(boolean fromMouseEvent, boolean measureFinished) {
	}

	public void showWarningLimitToPointCloudSelection() {
	}

	public void setDisableAllMeasureButtons(boolean b) {
	}

	public void enableSecondActions(boolean b, boolean c) {
	}

	public void tryCopyToFeature() {
	}

}
