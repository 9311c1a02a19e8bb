/*
 * Fits the map view to the combined 2D extent of a configured list of dataset names, once when the
 * application frame is shown and again on each call to focusDataSets. Each name is looked up
 * through the orbit client, and the two corner coordinates of every dataset found are folded into
 * one SpatialBounds. If that union is valid, its box is written into the viewport's view
 * definition, and the viewport component is then re-rendered. Any exception during this is logged
 * rather than passed to the caller.
 */
package com.torvibex.app.ext.workingarea;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.application.AbstractApplicationListener;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.message.Message;

/**
 * Set the working area described by the list of all DataSet names.
 * 
 */
public class FocusHandler extends AbstractApplicationListener {

    /**
     * Source label passed to every log message printed by this handler.
     */
    private static String tag = "FocusHandler";

    /**
     * May be null or empty, in which case focusing does nothing. The constructor stores the
     * caller's array as given, so later changes to that array affect later focus calls.
     */
    private String[] dataSetNames;


    public FocusHandler( String[] dataSetName) {
        this.dataSetNames = dataSetName;
    }

    /**
     * The application calls this when its frame is shown, so the view jumps to the working area at
     * startup without user action.
     */
    public void applicationFrameShowed(ToolApplication application) {
        focusDataSets(application);
    }
    
    /**
     * Set the view to the working area.
     */
    public void focusDataSets( ToolApplication application) {
        // Returns before any work, including the render at the end, so a missing configuration
        // leaves the display untouched.
        if( dataSetNames == null || dataSetNames.length <= 0 ) { return; }
        
        try {
            String[] names = dataSetNames;
            // A non-Application argument fails this cast, and the catch below logs the error.
            Application app = (Application) application;
            
            I_OrbitClient orbitClient = app.getOrbitClient();
            UIFDesktop desktop = app.getDesktop();
            I_DataSet dataset = null;        
            // Starts empty, and each found dataset widens it, so the result covers every dataset
            // with bounds, e.g. boxes (0,0)-(10,5) and (8,2)-(20,30) give (0,0)-(20,30).
            SpatialBounds allBounds = new SpatialBounds();
            for( int i = 0 ; i < names.length ; i++ ) {
                dataset = orbitClient.findDataSet( names[i] );
                if( dataset != null ) {
                    Message.print(tag, "Getting bounds of '" + names[i] + "'");
                    // If getBounds() returned null, the resulting exception would end the whole
                    // loop in the catch, skipping the remaining names.
                    Coord2dDouble[] minMaxBounds = dataset.getBounds().getMinMax2D();                
                    if( minMaxBounds != null ) {                     
                        allBounds.addCoordinate(minMaxBounds[0]);
                        allBounds.addCoordinate(minMaxBounds[1]);
                    } else {
                        Message.print(tag, "Bounds of dataset '" + names[i] + "' " +
                                "are not available.");
                    }
                } else {
                    Message.print(tag, "Dataset '" + names[i] + "' was not found.");
                }
            }

            // Stays invalid when no name resolved to a dataset with bounds, and then the current
            // view is kept.
            if( allBounds.isValid() ) {
                Message.print(tag, "Updating view bounds");                
                ViewDefinition viewdef = desktop.getViewport().getViewDefinition();
                viewdef.setBoxSystemArea(
                		allBounds.getMinX(), 
                		allBounds.getMinY(), 
                		allBounds.getMaxX(), 
                		allBounds.getMaxY(), 
                        0
                );
                // The edited definition is set back on the viewport so that it takes effect.
                desktop.getViewport().setViewDefinition(viewdef);
            }
            // Runs whether or not the bounds were updated.
            desktop.getViewportComponent().render();         
        } catch( Exception e ) {
            Message.printError(tag, e, "Error focusing to configured datasets.");
        }        
    }

}
