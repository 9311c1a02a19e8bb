package com.torvibex.app.ext.trajectory.adjustment.manager;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 *  Class to manage the trajectories and get the trajectory lines and the time
 */
public class TrajectoryManager {
    /*
     * The control center of adjustment
     */
    private ControlCenterAdjustment controlCenter;

    /*
     * The trajectory lines
     */
    private ArrayList<TrajectoryLine> trajectoryLines;

    /*
     * The time used
     */
    private double time;

    /*
     * The start time of the first trajectory line
     */
    private double startTime;
    
    /*
     * The end time of the last trajectory line
     */
    private double endTime;

    /**
     * Create a trajectory manager to read all trajectories and get trajectory lines and time needed
     * @param control The control center to use
     */
    public TrajectoryManager(ControlCenterAdjustment control){
        controlCenter = control;
    }

    /**
     * Calculate the trajectory lines and the time needed
     */
    public void calculate(){
        // A new list is built on every call, so a list returned by an earlier getTrajectoryLines()
        // call keeps the old lines.
        trajectoryLines = new ArrayList<>();

        // Any exception stops the scan but keeps the lines added so far, and the time span below
        // is then computed from that partial list.
        try {
            Trajectory[] trajectories = controlCenter.getTrajectories();
            // A null or empty trajectory array leaves the list empty, so start time, end time and
            // time all become 0.
            if(trajectories != null && trajectories.length != 0){
                for (int i = 0; i <trajectories.length ; i++) {
                    Trajectory t = trajectories[i];
                    String crs = t.getCRS();
                    
                    // The information for calculate the time
                    ArrayList points_list = t.getPointList();
                    
                    // Each line joins point j to point j+1, and a pair is skipped when either
                    // index fails isValidPointIndex.
                    for (int j = 0; j < points_list.size(); j++) {
                        if(t.isValidPointIndex(j) == true && t.isValidPointIndex(j + 1) == true) {
                            
                            // Line ends come from getPoint, while the origin points below come
                            // from the TPoint ta_dx, ta_dy and ta_dz fields.
                            Coord3dDouble p1 = new Coord3dDouble(0, 0, 0);
                            t.getPoint(j, p1, null);
                            Coord3dDouble p2 = new Coord3dDouble(0, 0, 0); 
                            t.getPoint(j+1, p2, null);

                            TPoint tpoint_1 = (TPoint) points_list.get(j);
                            String t1 = tpoint_1.getGPSTime();
                            // A pair is skipped when either end has a null or blank GPS time, so
                            // the stored line indexes can have gaps.
                            if(t1 == null || t1.trim().length() == 0) {
                                continue;
                            }
                            double time_1 = TrajectoryExtension.getGPSTime(t1);
                            TPoint tpoint_2 = (TPoint) points_list.get(j + 1);
                            String t2 = tpoint_2.getGPSTime();
                            if(t2 == null || t2.trim().length() == 0) {
                                continue;
                            }
                            double time_2 = TrajectoryExtension.getGPSTime(t2);
                            
                            OPoint3D p1_origin = new OPoint3D(tpoint_1.ta_dx, tpoint_1.ta_dy, tpoint_1.ta_dz, false);
                            OPoint3D p2_origin = new OPoint3D(tpoint_2.ta_dx, tpoint_2.ta_dy, tpoint_2.ta_dz, false);
                            
                            // Add trajectory line
                            TrajectoryLine tl = new TrajectoryLine(j, crs, p1, p2, tpoint_1.e, tpoint_2.e, 
                                    time_1, time_2, p1_origin, p2_origin);
                            // Lines from all trajectories go into one list in trajectory order,
                            // and the index j starts again at 0 for each trajectory.
                            trajectoryLines.add(tl);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError("TrajectoryManager", ex, "Error while create the list with trajectory lines");
        }
        
        // Find the time needed
        double time_needed = 0;
        // The span uses only the first and last lines in list order. For example, a first line
        // starting at 100.0 and a last line ending at 160.5 give a time of 60.5, with gaps in
        // between counted in.
        boolean validS = isValidLineIndex(0);
        boolean validE = isValidLineIndex(trajectoryLines.size() - 1);
        // Both checks pass only when the list holds at least one line.
        if(validS == true && validE == true){
            TrajectoryLine firstLine = trajectoryLines.get(0);
            TrajectoryLine lastLine = trajectoryLines.get(trajectoryLines.size() - 1);
            startTime = firstLine.getGPSTime1();
            endTime = lastLine.getGPSTime2();
            time_needed = (endTime - startTime);
        }else{
            // With no lines the start time is 0, so getTimePosition returns the raw GPS time.
            startTime = 0;
            endTime = 0;
            time_needed = 0;
        }
        
        this.time = time_needed;
        Message.print("TrajectoryManager", "Number of trajectory lines : " + trajectoryLines.size());
        Message.print("TrajectoryManager", "Time : " + time);
    }

    /**
     * Get the trajectory lines
     * @return The array list with all trajectory lines
     */
    public ArrayList<TrajectoryLine> getTrajectoryLines() {
        // This is null until calculate() has run.
        return trajectoryLines;
    }

    /**
     * Get the time used to pass all trajectory lines
     * @return The time used
     */
    public double getTime() {
        return time;
    }
    
    /**
     * Get the time positions for a trajectory line
     * @param t The trajectory line to use
     * @return  The lower and upper positions [p1,p2]
     */
    public double[] getTimePositions(TrajectoryLine t) {
        // Positions are relative to startTime, which stays 0 until calculate() has found at least
        // one line.
        return t.getTimePositions(startTime);
    }

    /**
     * Get the time positions for a time string
     * @param time The time string
     * @return The time position
     */
    public double getTimePosition(String time) {
        // The string is parsed the same way as the point times, so the result is comparable to
        // line times.
        double t = TrajectoryExtension.getGPSTime(time);
        return t - startTime;
    }

    /**
     * Get the time position for a time double
     * @param time The double time 
     * @return The time position
     */
    public double getTimePosition(double time) {
        return time - startTime;
    }

    /**
     * Get the start time for the first trajectory line
     * @return The start time
     */
    public double getStartTime() {
        return startTime;
    }
    
    /**
     * Check if a trajectory line index is valid
     * @param index The index
     * @return True is its is valid and false otherwise
     */
    private boolean isValidLineIndex(int index) {
        if(index < 0 || index >= trajectoryLines.size()){
            return false;
        }
        return true;
    }    

    /**
     * Get a list with trajectory lines from an original trajectory
     * @param t The trajectory to use
     * @return The trajectory lines
     */
    public static ArrayList<TrajectoryLine> getTrajectoryLines(Trajectory t) {
        // Same pairing and skipping rules as calculate() for one trajectory. On an exception the
        // lines built so far are returned.
        ArrayList<TrajectoryLine> trajectoryLines = new ArrayList<>();
        try {
            String crs = t.getCRS();
            
            // The information for calculate the time
            ArrayList points_list = t.getPointList();
            
            for (int j = 0; j < points_list.size(); j++) {
                if(t.isValidPointIndex(j) == true && t.isValidPointIndex(j + 1) == true) {
                    
                    Coord3dDouble p1 = new Coord3dDouble(0, 0, 0); 
                    t.getPoint(j, p1, null);
                    Coord3dDouble p2 = new Coord3dDouble(0, 0, 0); 
                    t.getPoint(j+1, p2, null);

                    TPoint tpoint_1 = (TPoint) points_list.get(j);
                    String t1 = tpoint_1.getGPSTime();
                    if(t1 == null || t1.trim().length() == 0) {
                        continue;
                    }
                    double time_1 = TrajectoryExtension.getGPSTime(t1  );
                    TPoint tpoint_2 = (TPoint) points_list.get(j + 1);
                    String t2 = tpoint_2.getGPSTime();
                    if(t2 == null || t2.trim().length() == 0) {
                        continue;
                    }
                    double time_2 = TrajectoryExtension.getGPSTime(t2  );
                    
                    OPoint3D p1_origin = new OPoint3D(tpoint_1.ta_dx, tpoint_1.ta_dy, tpoint_1.ta_dz, false);
                    OPoint3D p2_origin = new OPoint3D(tpoint_2.ta_dx, tpoint_2.ta_dy, tpoint_2.ta_dz, false);
                    
                    // Add trajectory line
                    TrajectoryLine tl = new TrajectoryLine(j, crs, p1, p2, tpoint_1.e, tpoint_2.e, time_1, time_2, p1_origin, p2_origin);
                    trajectoryLines.add(tl);
                }
            }
        } catch (Exception ex) {
            Message.printError("TrajectoryManager", ex, "Error while get the list with trajectory lines");
        }
        return trajectoryLines;
    }

    /**
     * Get a list with trajectory lines between start and end times
     * @param p The project to get the trajectory
     * @param tstart The start time
     * @param tend The end time
     * @return The trajectory lines
     */
    public static ArrayList<TrajectoryLine> getTrajectoryLines(Project p, double tstart, double tend) {
        ArrayList<TrajectoryLine> trajectoryLines = new ArrayList<>();

        try {
            // A project without a readable trajectory gives an empty list.
            Trajectory t = Project.readTrajectory(p.getDeclaration());
            if (t == null){
                return trajectoryLines;
            }
            String crs = t.getCRS();

            ArrayList points_list = t.getPointList();

            for (int j = 0; j < points_list.size(); j++) {
                Coord3dDouble p1, p2;
                TPoint tpoint_1, tpoint_2;
                OPoint3D p1_origin, p2_origin;
                if (t.isValidPointIndex(j) == true && t.isValidPointIndex(j + 1) == true) {
                    tpoint_1 = (TPoint) points_list.get(j);
                    String t1 = tpoint_1.getGPSTime();
                    if(t1 == null || t1.trim().length() == 0) {
                        continue;
                    }
                    double time_1 = TrajectoryExtension.getGPSTime(t1  );
                    tpoint_2 = (TPoint) points_list.get(j + 1);
                    String t2 = tpoint_2.getGPSTime();
                    if(t2 == null || t2.trim().length() == 0) {
                        continue;
                    }
                    double time_2 = TrajectoryExtension.getGPSTime(t2  );
                    // conditions [a,b[
                    if (time_1 >= tstart && (time_2 > tstart) && time_1 < tend && time_2 <= tend){
                        p1 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j, p1, null);
                        p2 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j + 1, p2, null);
                        p1_origin = new OPoint3D(tpoint_1.ta_dx, tpoint_1.ta_dy, tpoint_1.ta_dz, false);
                        p2_origin = new OPoint3D(tpoint_2.ta_dx, tpoint_2.ta_dy, tpoint_2.ta_dz, false);

                        TrajectoryLine tl = new TrajectoryLine(j, crs, p1, p2, tpoint_1.e, tpoint_2.e, time_1, time_2, p1_origin, p2_origin);

                        trajectoryLines.add(tl);
                    }else if (time_1 < tstart && (time_2 > tstart) && time_1 < tend && time_2 <= tend) {
                        // the line crosses the start time, cut it at the start time
                        double r = (time_2 - tstart) / (time_2 - time_1);
                        p1 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j, p1, null);
                        p2 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j + 1, p2, null);
                        // These points are built from the getPoint positions only to build the 3D
                        // line, not from the TPoint origin fields.
                        p1_origin = new OPoint3D(p1.getX(), p1.getY(), p1.getZ(), false);
                        p2_origin = new OPoint3D(p2.getX(), p2.getY(), p2.getZ(), false);
                        
                        OLine3D line = new OLine3D(p1_origin, p2_origin, false);
                        OPoint3D newPoint = line.getPoint(1 - r);
                        
                        Coord3dDouble np1 = new Coord3dDouble(newPoint.getX(), newPoint.getY(), newPoint.getZ());
                        
                        // A clipped line gets 0 for both e values, null origins, and tstart as its
                        // first time.
                        TrajectoryLine tl = new TrajectoryLine(j, crs, np1, p2, 0, 0, tstart, time_2, null, null);

                        trajectoryLines.add(tl);
                    }else if (time_1 >= tstart && (time_2 > tstart) && time_1 < tend && time_2 > tend) {
                        // the line crosses the end time, cut it at the end time
                        double r = (tend - time_1) / (time_2 - time_1);
                        p1 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j, p1, null);
                        p2 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j + 1, p2, null);
                        p1_origin = new OPoint3D(p1.getX(), p1.getY(), p1.getZ(), false);
                        p2_origin = new OPoint3D(p2.getX(), p2.getY(), p2.getZ(), false);

                        OLine3D line = new OLine3D(p1_origin, p2_origin, false);
                        OPoint3D newPoint = line.getPoint(r);

                        Coord3dDouble np2 = new Coord3dDouble(newPoint.getX(), newPoint.getY(), newPoint.getZ());

                        // The clipped end takes tend as its time, with e values 0 and null
                        // origins.
                        TrajectoryLine tl = new TrajectoryLine(j, crs, p1, np2, 0, 0, time_1, tend, null, null);

                        trajectoryLines.add(tl);
                    }else if (time_1 < tstart && (time_2 > tstart) && time_1 < tend && time_2 > tend) {
                        // the start and end times both lie inside the line, cut it at both times
                        double r1 = (tstart - time_1) / (time_2 - time_1);
                        double r2 = (tend - time_1) / (time_2 - time_1);
                        p1 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j, p1, null);
                        p2 = new Coord3dDouble(0, 0, 0);
                        t.getPoint(j + 1, p2, null);
                        p1_origin = new OPoint3D(p1.getX(), p1.getY(), p1.getZ(), false);
                        p2_origin = new OPoint3D(p2.getX(), p2.getY(), p2.getZ(), false);

                        OLine3D line = new OLine3D(p1_origin, p2_origin, false);
                        OPoint3D newPoint1 = line.getPoint(r1);
                        OPoint3D newPoint2 = line.getPoint(r2);

                        Coord3dDouble np1 = new Coord3dDouble(newPoint1.getX(), newPoint1.getY(), newPoint1.getZ());
                        Coord3dDouble np2 = new Coord3dDouble(newPoint2.getX(), newPoint2.getY(), newPoint2.getZ());

                        TrajectoryLine tl = new TrajectoryLine(j, crs, np1, np2, 0, 0, tstart, tend, null, null);

                        trajectoryLines.add(tl);
                    }
                }
            }
        } catch (Exception ex) {
            // On an exception the lines built so far are returned.
            Message.printError("TrajectoryManager", ex, "Error while get the list with start and end times");
        }
        return trajectoryLines;
    }
}
