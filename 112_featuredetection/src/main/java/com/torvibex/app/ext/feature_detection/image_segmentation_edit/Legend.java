/*
 * Writes a text legend that gives each class value its own fully saturated colour. create derives
 * one StepColor per class, and writeLegend writes fixed header lines followed by one ValueRange
 * entry per class, indented one space per level through writeLine.
 */
package com.torvibex.app.ext.feature_detection.image_segmentation_edit;

import com.torvibex.app.ext.feature_detection.contour_lines.StepColor;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;

public class Legend {

    protected static void create(int[] classes, File outputFile) {

        StepColor[] stepColors = new StepColor[classes.length];

        final double phi = (1 + Math.sqrt(5)) / 2;

        for (int i = 0; i < classes.length; i++) {

            // Spreads hues by the golden ratio. Only the fractional part is kept, so h stays
            // within 0..1. For index 1 and class 1, h is 0.618 and hue is 158/255.
            double h = (classes[i] * phi) - Math.floor(classes[i] * phi);

            // Quantises the hue to 256 steps. floor(h * 256) is at most 255, so hue never exceeds
            // 1.
            double hue = Math.floor(h * 256) / 255;

            Color color = new Color(Color.HSBtoRGB((float)hue, 1, 1));

            // Colours are written as alpha.red.green.blue with alpha fixed at 255, the same form
            // as the DefaultValue line.
            String rgb = "255." + color.getRed() + "." + color.getGreen() + "." + color.getBlue();

            // The minimum and maximum are both the class value, so each range covers exactly one
            // value.
            StepColor stepColor =
                    new StepColor(
                            classes[i],
                            classes[i],
                            rgb);

            stepColors[i] = stepColor;

        }

        // Write failures are printed and swallowed, so Editor goes on to report the result file
        // even without a legend.
        try {

            writeLegend(stepColors, outputFile);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    private static void writeLegend(StepColor[] stepColors, File outputFile) throws Exception {

        String fileName = outputFile.getAbsolutePath();

        // This constructor creates or truncates the file. close is reached only when every line
        // was written without an exception.
        PrintWriter printWriter = new PrintWriter(fileName, "UTF-8");

        writeLine(printWriter, "#", 0);

        writeLine(printWriter, "# The legend 'Orbit Legend file'", 0);

        writeLine(printWriter, "#", 0);

        writeLine(printWriter, "Name=Default Legend", 0);

        writeLine(printWriter, "Model=1", 0);

        writeLine(printWriter, "LegendSetup=", 1);

        writeLine(printWriter, "ModelId=1", 2);

        writeLine(printWriter, "LayoutViewDepth=0.0", 2);

        writeLine(printWriter, "Renderer=", 2);

        writeLine(printWriter, "ClassName=com.torvibex.orbit.core.render.ext.ImageRenderer", 3);

        writeLine(printWriter, "ModifierSet=", 2);

        writeLine(printWriter, "Modifier=", 3);

        writeLine(printWriter, "Parameter=Image.ThematicColor", 4);

        writeLine(printWriter, "DefaultValue=255.0.0.0", 4);

        writeLine(printWriter, "AttributeQuery=", 4);

        writeLine(printWriter, "SetName={MetaAttributes}", 5);

        writeLine(printWriter, "Selection=", 5);

        writeLine(printWriter, "Name={SpatialImage.SampleValue}", 6);

        for (StepColor stepColor : stepColors) {

            writeLine(printWriter, "ValueRange=", 4);

            writeLine(printWriter, "AttributeIndex=0", 5);

            writeLine(printWriter, "MinAttribute=" + stepColor.getMinValue(), 5);

            writeLine(printWriter, "MinValue=" + stepColor.getColor(), 5);

        }

        writeLine(printWriter, "#<EOF>#", 0);

        printWriter.close();

    }

    private static String indentation(int level) {

        String indentation = "";

        for (int i = 0; i < level; i++)
            indentation = indentation + " ";

        return indentation;

    }

    private static void writeLine(PrintWriter printWriter, String line, int level) {

        printWriter.println(indentation(level) + line);

    }

}
