package com.torvibex.app.ext.orbit.publics;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * A fence describes an area in a map.
 *
 */
public final class Fence implements I_ViewportOverlay {

    /** Viewport component. */
    private I_ViewportComponent viewport;

    /** A fence can be hidden. */
    private boolean visible;

    /**
     * A fence can define an area in the viewport which geometries should be hidden. Set to
     * <code>true</code> when these geometries are to be hidden.
     */
    private boolean hideOutsideFence;

    /** Color of fence when it is visible. */
    private Color color;

    /** Path of the fence. */
    private SPath path;
    
    /**
     * Used only in log output and to name copies.
     */
    private String name;



    /**
     * Creates a new fence.
     *
     * @param viewport Viewport component to place the fence over.
     * @param name    Name of the fence.
     */
    public Fence( I_ViewportComponent viewport , String name ) {

        // Both the viewport and the name are required. The fence registers itself as an overlay
        // below and stays registered until closeFence.
        if ( viewport == null )
            throw new IllegalArgumentException( "Fence : Viewport component is null" );

        if ( name == null )
            throw new IllegalArgumentException( "Fence : Name is null" );

        this.viewport = viewport;
        this.name = name;

        visible = true;
        color = Color.blue;
        
        this.viewport.addOverlay( this );
        
    }

    /**
     * Creates a copy of the fence.
     *
     * @param fence Fence to copy.
     */
    public Fence( Fence fence ) {

        // The copy shares the viewport and color but gets its own copy of the path, and it is
        // registered as a separate overlay.
        this.viewport = fence.viewport;

        this.visible = fence.visible;
        this.hideOutsideFence = fence.hideOutsideFence;
        this.color = fence.color;
        this.path = ( fence.path == null ) ? null : fence.path.copy( true );

        // For example, copying a fence named "A" gives "Copy of 'A'".
        this.name = "Copy of '" + fence.name + "'";
        
        viewport.addOverlay( this );
        
    }

    /**
     * Closes a fence.
     */
    public final void closeFence() {

        // A second close returns here. After closing, any setter that repaints needs a viewport
        // again.
        if ( viewport == null )
            return;

        viewport.removeOverlay( this );

        this.viewport = null;
        this.visible = false;
        this.hideOutsideFence = false;
        this.color = null;
        this.path = null;

    }

    
    /**
     * Gets viewport component
     *
     * @return Viewport component
     */
    public final I_ViewportComponent getViewportComponent() {
        return viewport;
    }

    /**
     * Gets name of fence.
     *
     * @return Name of fence
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the path of the fence.
     *
     * @return Path
     */
    public final SPath getPath() {
        return path;
    }

    /**
     * Sets the path of the fence.
     * 
     * @param path Fence path.
     */
    public final void setPath( SPath path ) {

        this.path = path;

        // Every path change repaints the viewport, including clearing it through clearPath.
        viewport.render();
        
    }

    /**
     * Removes the fence.
     */
    public final void clearPath() {

        setPath( null );
        
    }

    /**
     * Checks if path exists and has at least four segments.
     *
     * @return <code>true</code> if the fence is valid.
     *         <code>false</code> if the fence is invalid.
     */
    public final boolean isValid() {

        if ( path == null )
            return false;

        // A path with fewer than four segments, such as three, counts as invalid.
        if ( path.getSegmentCount() < 4 )
            return false;
        
        return true;

    }

    /**
     * Checks if that fence is visible.
     *
     * @return <code>true</code> if the fence is visible.
     *         <code>false</code> if the fence is invisible.
     */
    public final boolean isVisible() {

        return visible;

    }

    /**
     * Sets the visibility of the fence.
     *
     * @param visible <code>true</code> if the fence is visible.
     *                <code>false</code> if the fence is invisible.
     */
    public final void setVisible( boolean visible ) {

        // An unchanged value returns early and skips the repaint.
        if ( visible == this.visible )
            return;

        this.visible = visible;

        viewport.render();
        
    }

    /**
     * Checks if geometries outside the fence area should be hidden.
     *
     * @return <code>true</code> if geometries outside the fence area should be hidden.
     *         <code>false</code> if geometries outside the fence area should not be hidden.
     */
    public final boolean getHideOutsideFence() {

        return hideOutsideFence;

    }

    /**
     * Sets whether geometries outside the fence area should be hidden.
     *
     * @param hideOutsideFence <code>true</code> if geometries outside the fence area should be hidden.
     *                         <code>false</code> if geometries outside the fence area should not be hidden.
     */
    public final void setHideOutsideFence( boolean hideOutsideFence ) {

        if ( hideOutsideFence == this.hideOutsideFence )
            return;

        this.hideOutsideFence = hideOutsideFence;

        viewport.render();
        
    }

    /**
     * Gets the color of the fence.
     *
     * @return Fence color.
     */
    public final Color getColor() {

        return color;

    }

    /**
     * Sets the color of the fence.
     *
     * @param color Fence color.
     */
    public final void setColor( Color color ) {

        // A null color is ignored and the previous color is kept.
        if ( color == null )
            return;
        
        this.color = color;

        viewport.render();
        
    }
    
    
    
    //
    // I_ViewportOverlay
    //

    /**
     * Paints fence.
     *
     * @param  graph     Graphics to paint to.
     * @param  viewDef   View definition of viewports preview.
     * @param  providers TreeMap of geometry providers.
     */
    public final void renderViewportOverlay( Graphics2D graph , ViewDefinition viewDef , TreeMap providers ) {

        // Nothing is drawn until the view has a system area.
        if ( ! viewDef.hasSystemArea() )
            return;
        
        SPath renderPath;

        if ( (renderPath = getPath()) == null  ||  renderPath.getPartCount() == 0 )
            return;

        // A copy is transformed so the stored path stays in system coordinates.
        renderPath = renderPath.copy( true );
        
        renderPath.transformAffine( viewDef.getWorkSet().getSystemToRenderTransform() );

        // A frame covering the whole view in render coordinates, together with the fence parts, is
        // filled as one shape. This paints the background over what lies outside the fence.
        if ( getHideOutsideFence() ) {

            SPath pathDrawBehind = new SPath( CoordinateModel.CM_2D );

            pathDrawBehind.moveTo( new Coord2dDouble( 0.0 , 0.0 ) );
            pathDrawBehind.lineTo( new Coord2dDouble( viewDef.getViewWidth() , 0.0 ) );
            pathDrawBehind.lineTo( new Coord2dDouble( viewDef.getViewWidth() , viewDef.getViewHeight() ) );
            pathDrawBehind.lineTo( new Coord2dDouble( 0.0 , viewDef.getViewHeight() ) );
            pathDrawBehind.close();

            for ( int partIndex = 0 ; partIndex < renderPath.getPartCount() ; partIndex++ )
                pathDrawBehind.addPart( renderPath.getPart( partIndex ) );

            // Falls back to white when the view defines no background.
            Color backgroundColor = viewDef.getBackground();

            if ( backgroundColor == null )
                backgroundColor = Color.white;

            graph.setColor( backgroundColor );
            graph.fill( pathDrawBehind );

        }

        // The outline is drawn after the fill so it stays on top. Hiding outside the fence still
        // applies when the outline itself is invisible.
        if ( isVisible() ) {

            Color paintColor = getColor();

            Message.print( "Fence" , "Rendering fence '" + name + "' in color " + paintColor );

            graph.setStroke( new BasicStroke( 1.0f ) );
            graph.setColor( paintColor );
            graph.draw( renderPath );

        }

    }

    /**
     * Creates a string description of the fence.
     *
     * @return A string description of the fence.
     */
    @Override
    public final String toString() {

        return "[Fence:" + path + "]";

    }

}
