/*
 * Declares the callbacks a measurement panel exposes to the measuring code. They toggle whether
 * measure functions are active, turn button panels and actions on or off, and refresh the action,
 * export and linear-referencing displays. They also supply the button panel, the fixed distance
 * length and a cancel/stop progress monitor.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.event.ActionListener;

import javax.swing.JPanel;

public interface MeasurePanelListener  {
	void setInfoPanel();
    
	void setOneMeasureFunctionActivated(boolean value);
	
	void setMeasureFunctionActivated(boolean value);
	
	void setOutsideMeasureContext(boolean value);
	
    void enabledButtons();
    
    void setFirstButtonPanel(boolean value);
    
    void setSecondButtonPanel(boolean value);
    
    void refreshActionPanels();
    
    void setCopyToClipboardSingleMeasureResult(boolean value);
    
    boolean canCopyToClipboardSingleMeasureResult();

	int getMeasureTechnique();
	
	void setVisibleStatus(int status, boolean visible);
	
	void refreshButtonsPanels();
	
	void refreshExportTable();
	
	void enableSecondActions(boolean enable, boolean enableNoIHMUpdate);
	
	void tryCopyToFeature();
	
	void refreshLinearReferencing();
	
	/**
	 * Builds the panel of measure buttons from an int parameter and wires it to the given action
	 * listener, keyboard manager and tool.
	 */
	JPanel getPanelWithMeasureButtons(int iuParam, ActionListener actionListener, KeyboardManager keyboardManager, ToolAction tool);
	
	void setDisableAllMeasureButtons(boolean disable);

	double getFixedDistanceLength();

	ProgressMonitor getCancelStopProgressMonitor();
	
	/**
	 * Pairs with getCancelStopProgressMonitor; the forced flag is passed along with the on/off
	 * value.
	 */
	void setCancelStopOption(boolean value, boolean forced);
	
	void showWarningLimitToPointCloudSelection();
}
