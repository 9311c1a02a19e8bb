/*
 * Handles clicks on the detect button by reading five text fields and starting auto-detection on
 * the ground control points with the progress bar's monitor. Each field is parsed with a fallback
 * of -1. Any negative result becomes null, so blank, unparseable or negative entries are passed on
 * as "no value".
 */
package com.torvibex.app.ext.trajectory.gcp.components;

import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.tool.Numbers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Listener on the detect control points button.
 *  
 */
class AutoDetectActionListener implements ActionListener {

    /**
     * The text fields are read on each click, so edits made after construction are used.
     */
    private JTextField distanceField;

    private JTextField angleField;

    private JTextField errorField;

    private JTextField degreeField;

    private JTextField iterationField;

    private ToolProgressBar progressBar;

    private GroundControlPoints points;

    AutoDetectActionListener(GroundControlPoints points,
            JTextField distanceField, JTextField angleField,
            JTextField errorField, JTextField degreeField,
            JTextField iterationField, ToolProgressBar progressBar) {

        this.points = points;

        this.distanceField = distanceField;
        this.angleField = angleField;
        this.errorField = errorField;
        this.degreeField = degreeField;
        this.iterationField = iterationField;

        this.progressBar = progressBar;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Read the fields, negative values mean no value
        double maxDistanceNorm = Numbers.getDouble(distanceField.getText(), -1);
        double maxAngle = Numbers.getDouble(angleField.getText(), -1);
        double maxErrorNorm = Numbers.getDouble(errorField.getText(), -1);
        // The degree and iteration fields are parsed as integers rather than doubles.
        int degree = Numbers.getInteger(degreeField.getText(), -1);
        int maxIteration = Numbers.getInteger(iterationField.getText(), -1);

        Double distanceNormTolerance = null;
        // The test is >= 0, so zero is kept as a real value. For example "2.5" gives 2.5, "0"
        // gives 0, and "-3" or text that yields the -1 fallback gives null.
        if (maxDistanceNorm >= 0) {
            distanceNormTolerance = maxDistanceNorm;
        }
        Double angleTolerance = null;
        if (maxAngle >= 0) {
            angleTolerance = maxAngle;
        }
        Double geometricErrorTolerance = null;
        if (maxErrorNorm >= 0) {
            geometricErrorTolerance = maxErrorNorm;
        }
        Integer maxDegreePolynomialTransformation = null;
        if (degree >= 0) {
            maxDegreePolynomialTransformation = degree;
        }
        Integer maxNbOfIteration = null;
        if (maxIteration >= 0) {
            maxNbOfIteration = maxIteration;
        }

        // Start detection
        points.startAutoDetection(distanceNormTolerance, angleTolerance, 
                geometricErrorTolerance,
                maxDegreePolynomialTransformation, maxNbOfIteration,
                progressBar.getMonitor());
    }
}
