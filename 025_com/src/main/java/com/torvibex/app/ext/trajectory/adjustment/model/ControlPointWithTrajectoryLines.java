package com.torvibex.app.ext.trajectory.adjustment.model;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * The control point with all trajectory lines around
 */
public final class ControlPointWithTrajectoryLines {
    
    /*
     * The control point
     */
    private ControlPoint controlPoint;
    
    /*
     * The list of trajectory lines around
     */
    private HashMap<String,ArrayList<TrajectoryLine>> trajectoryLinesByTime;
    
    /**
     * Create a instance of a control point with a list of trajectory lines to calculate the error
     * @param c The control point to use
     */
    public ControlPointWithTrajectoryLines(ControlPoint c) {
        this.controlPoint = c;
        // Groups are keyed by the string form of the first GPS time of the line that opened the
        // group.
        trajectoryLinesByTime = new HashMap<String,ArrayList<TrajectoryLine>>();
    }

    /**
     * Get the control point
     * @return The control point
     */
    public final ControlPoint getControlPoint() {
        return controlPoint;
    }
    
    /**
     * Get the coordinate for the 3D point
     * @return The coordinate for the point
     */
    public final Coordinate getProjectedPoint(){
        CRSCoordinate crsP = controlPoint.getProjectedPosition();
        Coordinate p = crsP.getCoordinate();
        return p;
    }
    
    /**
     * Get the projected CRS
     * @return The projected CRS for the point
     */
    public final String getProjectedCRS(){
        return controlPoint.getProjectedCRS();
    }
    
    /**
     * Get the number of trajectory line groups
     * @return The number of groups
     */
    public final int size(){
        return trajectoryLinesByTime.size();
    }
    
    /**
     * Get all keys
     * @return The set of strings which are the keys
     */
    public final Set<String> keys(){
        return trajectoryLinesByTime.keySet();
    }
    
    /**
     * Get the best trajectory line for correction
     * @param key The key
     * @param c3D The control point
     * @param crsName The CRS for the control point
     * @return The trajectory line
     */
    public final TrajectoryLine getBestTrajectoryLine(String key, Coordinate c3D, String crsName){
        // An unknown key returns null.
        ArrayList<TrajectoryLine> tlList = trajectoryLinesByTime.get(key);
        
        if(tlList == null){
            return null;
        }
        
        // A null best_tr here means that no candidate has been taken yet.
        double min_dist = 0;
        TrajectoryLine best_tr = null;
        for (int i = 0; i < tlList.size(); i++) {
            
            TrajectoryLine tl = tlList.get(i);
            Coord3dDouble pp = tl.getCenterLine();
            
            // The line center is moved into the control point's CRS before the distance is
            // measured.
            Coordinate pp_c = ControlCenterAdjustment.transformCoordinate(pp, tl.getCRS(), crsName);
                    
            double dist = CoordinateUtils.distance3D(c3D, pp_c);
            
            if(best_tr == null){
                min_dist = dist;
                best_tr = tl;
            }else if(min_dist > dist){
                min_dist = dist;
                best_tr = tl;
            }
            
        }
        return best_tr;
    }
    
    /**
     * Add a trajectory line if not exist
     * @param t The trajectory line to add
     * @param delta_time The delta in time to calculate the error
     */
    public final void addTrajectoryLine(TrajectoryLine t, double delta_time) {
        // Only the line's first GPS time decides its group. There is no duplicate check, so a line
        // passed twice is stored twice.
        double time = t.getGPSTime1();
        Set<String> timeList = trajectoryLinesByTime.keySet();
        if(timeList.size() == 0){
            ArrayList<TrajectoryLine> tlList = new ArrayList<>();
            tlList.add(t);
            // Double.toString output parses back with Double.parseDouble to the same value, which
            // the key comparison below relies on.
            String key = "" + time;
            trajectoryLinesByTime.put(key, tlList);
            return;
        }else{
            boolean found = false;
            // The first group within delta_time wins, and HashMap order is unspecified, so a time
            // close to several keys may join any of them.
            for(String kexT : timeList){
                double kt = Double.parseDouble(kexT);
                double rest = Math.abs(kt - time);
                // Distance is measured to the key time only. With delta 5, lines at 100 and 104
                // share a group, 108 opens a new one, and delta_time of 0 or less gives each line
                // its own group.
                if(rest < delta_time){
                    ArrayList<TrajectoryLine> tlList = trajectoryLinesByTime.get(kexT);
                    tlList.add(t);
                    found = true;
                    break;
                }
            }
            if(found == false){
                ArrayList<TrajectoryLine> tlList = new ArrayList<>();
                tlList.add(t);
                String key = "" + time;
                trajectoryLinesByTime.put(key, tlList);
            }
        }
    }
}
