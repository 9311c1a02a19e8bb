package com.torvibex.orbitx.interactive.construction.function;

import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Makes a construction point at an X and Y typed by the user in the coordinate system of the view.
 */
public final class XYViewPointFunction extends ConstructionFunction {

    /**
     * @param group the group of the function
     */
    public XYViewPointFunction(ConstructionFunctionGroup group) {
        super(group, "XYViewPoint", "point.xyview", "Point at X/Y",
                "Make a construction point at a typed X and Y of the view", 0);
    }

    @Override
    protected void perform(List<Point2D.Double> clicked) {
        double[] typed = askXY(group, Settings.getLanguage("interactive.constructioneditor.point.xyview.prompt", "X and Y"));
        if (typed != null) {
            addPoint(typed[0], typed[1]);
        }
    }

    /**
     * Ask two numbers, separated by a space, a semicolon or a comma followed by a space.
     *
     * @return {first, second}, or null when cancelled or not two numbers
     */
    static double[] askXY(ConstructionFunctionGroup group, String prompt) {
        String text = JOptionPane.showInputDialog(group.getDataSetEditor().getUIManager().getViewportComponent().getComponent(),
                prompt, Settings.getLanguage("interactive.constructioneditor.point.title", "Construction point"),
                JOptionPane.QUESTION_MESSAGE);
        if (text == null) {
            return null;
        }
        double[] xy = parseXY(text);
        if (xy == null) {
            MessageDialog.showWarningDialog(null, Settings.getLanguage("interactive.constructioneditor.point.invalid",
                    "Type two numbers, for instance 155000.5 463000"), "Construction point");
        }
        return xy;
    }

    /**
     * @param text two numbers separated by white space, a semicolon or a comma followed by a space
     * @return {first, second}, or null when the text is not two numbers
     */
    static double[] parseXY(String text) {
        String[] parts = text.trim().split("\\s*;\\s*|,\\s+|\\s+");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
