package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds coordinates that share one coordinate model. The center is filled in by the first
 * getClusterRadius call and kept, so points added later do not move it.
 */
public class ClusterNew {
    /**
     * List of points in the cluster
     */
    private List<Coordinate> points;

    /**
     * Coordinate model
     */
    private CoordinateModel model;

    /**
     * Coordinates of the center of the cluster, if computed
     */
    private Coordinate center;


 public   ClusterNew(){ this.points = new ArrayList<>(); }

      public ClusterNew(CoordinateModel model, List<Coordinate> points){
        this.model = model;

        // A null list gives an empty cluster. A non-null list is kept by reference, so later
        // changes by the caller show up in the cluster.
        if(points != null){
            this.points = points;
        }else{
            this.points = new ArrayList<>();
        }
    }

    public ClusterNew(CoordinateModel model){
        this(model, null);
    }

    /**
     * Check the coordinate model
     * @return  True if the coordinate is a 3D model ( 3D or 3DM)
     */
    public boolean is3D(){
        if(model == CoordinateModel.CM_3D || model == CoordinateModel.CM_3DM){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Check the coordinate model
     * @return  True if the coordinate is a 2D model (2D or 2DM)
     */
    public boolean is2D(){
        if(model == CoordinateModel.CM_2D || model == CoordinateModel.CM_2DM){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Add the coordinate to the list of points in the cluster.
     * The point is added only if it matches the default coordinate model of the cluster
     * @param coordinate to add
     */
    public void addPoint(Coordinate coordinate){
        // x, y and, for 3D models, z are read only as a check. If any getter throws, the point is
        // dropped silently and nothing is reported.
        try{
            double x = coordinate.getX();
            double y = coordinate.getY();
            if(is3D()){
                double z = coordinate.getZ();
            }
            points.add(coordinate);
        }catch (Exception e){
            return;
        }
    }

    /**
     * Check if a coordinate is in the cluster.
     */
    public boolean isInCluster(Coordinate coordinate){
        // For a model outside the 2D and 3D families, neither test can match, so this always
        // returns false.
        for(Coordinate coord : points){
            if(is2D() && coord.isEqual2D(coordinate)){
                return true;
            }
            if(is3D() && coord.isEqual3D(coordinate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the coordinate of the center in the model given by the model field
     * @return center of the cluster
     */
    public Coordinate getClusterCenter(){
        if(is2D()) {

            return getClusterCenter(CoordinateModel.CM_2D);
        }else if(is3D()){
            return getClusterCenter(CoordinateModel.CM_3D);
        }

        // Reached for any model other than 2D, 2DM, 3D or 3DM, including a null model.
        return null;
    }


    /**
     * Get the coordinate of the center of the cluster, in the chosen coordinate model
     */
    public Coordinate getClusterCenter(CoordinateModel coordinateModel){

        // The center comes from the bounds of all points. An empty cluster or invalid bounds
        // yields null.
        SpatialBounds cloudBounds = SpatialBounds.fromCoordinateList(points.toArray(new Coordinate[getNumPoints()]));

        if(cloudBounds.isInvalid()){
            return null;
        }

        if(coordinateModel == CoordinateModel.CM_2D || coordinateModel == CoordinateModel.CM_2DM) {

            return cloudBounds.getCenter2D();

        }else if(coordinateModel == CoordinateModel.CM_3D || coordinateModel == CoordinateModel.CM_3DM){

            return cloudBounds.getCenter3D();
        }

        return null;
    }

    /**
     * Compute the furthest distance to the center of the cluster.
     * @return furthest distance to the center of the cluster.
     */
    public double getClusterRadius(ProgressMonitor progressMonitor){

        // An empty cluster, an immediate stop, or a model outside 2D/3D all return 0.
        double maxRadius = 0.0;
        double dist = 0.0;

        // Cached once. getClusterDispersion also relies on this call to set center before it
        // measures distances.
        if(center == null){
            center = getClusterCenter();
        }

        for(Coordinate coordinate : points){

            // On stop or cancel, the result is the largest distance among the points visited so
            // far.
            if(progressMonitor != null && (progressMonitor.shouldStop() || progressMonitor.shouldCancel())){
                break;
            }

            if(is2D()){
                dist = CoordinateUtils.distance2D(coordinate, center);
            }else if(is3D()){
                dist = CoordinateUtils.distance3D(coordinate, center);
            }

            if(dist > maxRadius){
                maxRadius = dist;
            }
        }

        return maxRadius;
    }

    /**
     * Compute the density fraction/ fraction of the inner sphere/cyclinder
     */
    public double getClusterDispersion(double percentage){

        // Splits [0, radius] into equal rings. With radius 5 each ring is 0.5 wide: ring 0 is [0,
        // 0.5], ring 1 is [0.5, 1]. A distance on a shared edge, such as 0.5, is counted in both
        // rings.
        int section = 10;
        int[] repetition = new int[section];

        Arrays.fill(repetition, 0);

        // Called for its side effect too: it sets center, which the loop below measures from.
        double radius = getClusterRadius(null);

        double dst = 0.0;

        for(Coordinate coordinate : points){

                if (is3D()) {
                    dst = CoordinateUtils.distance3D(coordinate, center);
                } else if (is2D()) {
                    dst = CoordinateUtils.distance2D(coordinate, center);
                }

            for(int i=0; i<section; i++){

                double interval1 = i*(radius/10.0);
                double interval2 = (i+1)*(radius/10.0);

                if( dst >= interval1 && dst <= interval2){
                    repetition[i]++;
                }
            }
        }

        double[] repFraction = new double[section];

        //normalise
        for(int i=0; i<section; i++){
            // Fractions are of the total point count. An empty cluster gives 0/0, which is NaN.
            repFraction[i] = (double)repetition[i]/(double)points.size();
        }

        double disFraction = 0;

        for(int i=0; i<section; i++){
            double interval1 = i*(radius/10.0);
            // percentage is compared with the ring's inner distance, in coordinate units, not as a
            // share of the radius. With radius 5 and percentage 2, rings 4 to 9 (starting at 2.0
            // and beyond) are summed.
            if(interval1 >= percentage){
                disFraction += repFraction[i];
            }
        }

        return disFraction;
    }


    /**
     * @return the number of points in the current cluster
     */
    public int getNumPoints(){
        return this.points.size();
    }

    public List<Coordinate> getCoordinates(){
        // Returns the live list, so changes made through it alter the cluster.
        return this.points;
    }

    public List<Coord3dDouble> getCoordinates3D(){
        return PointsUtils.toCoordinates3D(this.points);
    }

    public void addCoordinates(List<Coordinate> coordinates){
        // Added without the model check that addPoint does, and duplicates are kept.
        points.addAll(coordinates);
    }

}
