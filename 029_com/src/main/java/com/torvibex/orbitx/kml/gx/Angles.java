/*
 * Holds a heading, tilt and roll triple and converts it to and from the space-separated text form
 * used in the gx extension of KML. parse reads one text value, parseList applies it to each DOM
 * node's text, and toString writes the three numbers back in the same order, so a parsed value
 * round-trips.
 */
package com.torvibex.orbitx.kml.gx;

import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class Angles {
        private double heading;
        private double tilt;
        private double roll;

        public Angles(double heading, double tilt, double roll) {
            this.heading = heading;
            this.tilt = tilt;
            this.roll = roll;
        }

        public double getHeading() {
            return heading;
        }

        public double getTilt() {
            return tilt;
        }

        public double getRoll() {
            return roll;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(heading);
            sb.append(" ");
            sb.append(tilt);
            sb.append(" ");
            sb.append(roll);
            return sb.toString();
        }

        /**
         * Text that is blank after trimming yields null rather than an exception. Otherwise the
         * split must give at least three tokens: "90 45 0" gives heading 90, tilt 45 and roll 0,
         * and any non-numeric token makes parseDouble throw.
         */
        public static Angles parse(String s) {
            s = Strings.trim(s);
            if (Strings.getLength(s) == 0) {
                return null;
            }
            String[] coords = Strings.split(s, " ");
            double heading = Double.parseDouble(coords[0]);
            double tilt = Double.parseDouble(coords[1]);
            double roll = Double.parseDouble(coords[2]);
            return new Angles(heading, tilt, roll);
        }

        /**
         * Keeps one entry per node in node order, including a null entry wherever a node's text is
         * blank.
         */
        public static List<Angles> parseList(Node[] children) {
            List<Angles> ret = new ArrayList<>();
            for (Node node : children) {
                ret.add(parse(XMLDocuments.getTextValue(node, null)));
            }
            return ret;
        }

}
