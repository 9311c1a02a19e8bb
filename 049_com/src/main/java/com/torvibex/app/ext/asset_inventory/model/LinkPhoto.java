package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.asset.AssetSnapshot;

/**
 * A  simple utility object for a case to manage a link photo
 */
public final class LinkPhoto {

    /**
     * The name of the photo
     */
    private String name;

    /**
     * The orientation
     */
    private double orientation;

    /**
     * The tilt
     */
    private double tilt;

    /**
     * The field of view
     */
    private double fov;

    /**
     * The created date time
     */
    private String created;

    /**
     * The coordinate
     */
    private CRSCoordinate coordinate;

    /**
     * The photo type
     */
    private String type;


    /**
     * The constructor by default
     *
     * @param name The name of the photo
     * @param orientation The orientation
     * @param tilt The tilt
     * @param fov The field of view
     * @param created The created date time
     * @param coordinate The coordinate
     * @param type The photo type
     */
    public LinkPhoto(String name, double orientation, double tilt, double fov, String created, CRSCoordinate coordinate, String type){
        // The coordinate is stored as given, in whatever CRS it carries. Only the snapshot
        // constructor fixes the CRS.
        this.name=name;
        this.orientation=orientation;
        this.tilt=tilt;
        this.fov=fov;
        this.created=created;
        this.coordinate=coordinate;
        this.type=type;
    }

    /**
     * The constructor from an asset snapshot
     * @param snapshot The asset snapshot
     */
    public LinkPhoto(AssetSnapshot snapshot){
        // Copies the snapshot values once, so the link does not follow later changes to the
        // snapshot.
        this.name=snapshot.getName();
        this.orientation=snapshot.getOrientation();
        this.tilt=snapshot.getTilt();
        this.fov=snapshot.getFov();
        this.created=snapshot.getCreated();

        //The coordinate (EPSG 4326)
        Coord3dDouble c=new Coord3dDouble(snapshot.getCoordX(),snapshot.getCoordY(),snapshot.getCoordZ());
        // The snapshot values are always tagged "4326", whatever CRS they were recorded in, and
        // passed in X, Y, Z order.
        this.coordinate=new CRSCoordinate("4326",c);

        // Never changed after construction, so there are no setters.
        this.type=snapshot.getType();
    }


    /**
     * Get the name of the photo
     * @return  The name of the photo
     */
    public final String getName(){
        return this.name;
    }

    /**
     * Get the orientation
     * @return  The orientation
     */
    public final double getOrientation(){
        return this.orientation;
    }

    /**
     * Get the tilt
     * @return  The tilt
     */
    public final double getTilt(){
        return this.tilt;
    }

    /**
     * Get the field of view
     * @return The field of view
     */
    public final double getFov(){
        return this.fov;
    }

    /**
     * Get the created date time
     * @return The created date time
     */
    public final String getCreated(){
        return this.created;
    }

    /**
     * Get the coordinate
     * @return The coordinate
     */
    public final CRSCoordinate getCoordinate(){
        return this.coordinate;
    }

    /**
     * Get the photo type
     * @return The photo type
     */
    public final String getType(){
        return this.type;
    }
}
