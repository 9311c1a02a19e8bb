package com.torvibex.app.ext.orbit.publics;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.util.PathEditorWidget;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.widget.WidgetContainer;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Insets;

import javax.swing.JButton;

/**
 * A fence editor provides an interface for users to edit fences in a graphical way.
 *
 */
public final class FenceEditor implements PathEditorWidget.Listener , ToolAction.Listener {
    /** Context */
    private FenceEditor.Context context;

    /** Orbit module client */
    private I_OrbitModuleClient client;

    /** Data set editor */
    private DataSetEditor dataSetEditor;
    
    /** Generated fence */
    private Fence fence;

    /** Activation action of editing on the viewport. */
    private ToolAction action;

    /** Button used to open the fence editor */
    private JButton button;

    /** If <code>true</code> previous fence will be deleted when the fence editor is opened. */
    private boolean clearPrevious = true;

    /** Viewport function that has been used before fence editing mode is activated. */
    private ViewportFunction previousFunction;

    /** An editor is active when on the viewport. */
    private boolean editing;

    /** Path editor widget */
    private PathEditorWidget pathEditor;

    /**
     * Listener to be informed when the fence changed.
     * @see          FenceEditor#setFenceListener
     */
    private FenceEditor.Listener fenceListener;

    /** Widget container */
    private WidgetContainer widgetContainer;

    /** Is move point action active? Passed to pathEditor */
    private boolean movePointActionActive = false;

    /** Constant that can be used to activate the custom button */
    public static final int CUSTOMIZE_BUTTON = 1;



    /** Constant given to {@link FenceEditor.Context#pressedFenceButton(int)} to indicate that the editing starts. */
    public static final int EDIT = 1;

    /** Constant for {@link FenceEditor.Context#pressedFenceButton(int)} indicating creation. */
    public static final int CREATE = 2;
    
    
    
    /**
     * Creates a fence editor.
     * 
     * @param application Application
     * @param context Editor context
     */
    public FenceEditor( Application application , Context context ) {

        // The application must provide an I_OrbitModuleClient extension, because the client is
        // used below without a null check.
        this.context = context;

        // This editor is the listener of its own start action, so presses arrive in
        // actionPerformed.
        action = ToolActionFactory.create( "" , "orbit.fenceeditor.start" , "Editor"/*__TRANS__*/ , "" , this );

        button = action.createButton();

        styleButton( button );

        context.addFenceButton( styleButton( button ) );

        client = application.findExtension( I_OrbitModuleClient.class );

        dataSetEditor = client.getClientManager().getDataSetEditor();

        // A single fence is created for the editor's lifetime on the main viewport component.
        // Later edits only replace its path.
        fence = new Fence( client.getClientManager().getViewportControlManager().getViewportComponent() , "Orbit Fence Editor" );

        widgetContainer = application.getDesktop().getViewportWidgetContainer();

    }

    /**
     * Returns true if any new fence should overwrite the previous one.
     * @see FenceEditor#setClearPrevious
     * @return true if any new fence should overwrite the previous one.
     */
    public final boolean getClearPrevious() {

        return clearPrevious;

    }

    /**
     * true if any new fence should overwrite the previous one.
     * @see FenceEditor#getClearPrevious
     * @param clearPrevious true if any new fence contour should overwrite the previous one.
     */
    public final void setClearPrevious( boolean clearPrevious ) {

        this.clearPrevious = clearPrevious;

    }

    /**
     * Returns the fence which have been generated.
     * @return Returns the fence which have been generated.
     */
    public final Fence getFence() {

        return fence;

    }

    /**
     * Returns the fence listener.
     * @see          FenceEditor#setFenceListener
     * @return       Fence listener.
     */
    public final FenceEditor.Listener getFenceListener() {

        return fenceListener;

    }

    /**
     * Sets the fence listener.
     * @see          FenceEditor#getFenceListener
     * @param fenceListener Fence listener.
     */
    public final void setFenceListener( FenceEditor.Listener fenceListener ) {

        this.fenceListener = fenceListener;

    }

    /**
     * Gets the name of the button
     *
     * @return button name
     */
    public final String getButtonName( ) {

        // Uses the same fallback text, "Editor", as the start action.
        return ( Settings.getLanguage( "orbit.fenceeditor.start.name" , "Editor"/*__TRANS__*/ ) );
        
    }
    
    /**
     * Styles a button.
     *
     * @param button Button to style.
     * @return Same button
     */
    private static JButton styleButton( JButton button ) {

        // Zero left and right margins and vertically centered alignment let the button sit in the
        // viewport toolbar.
        button.setMargin( new Insets( 2 , 0 , 2 , 0 ) );
        button.setAlignmentY( 0.5f );

        return button;
        
    }

    /**
     * Makes the edit button visible and hands it to the context.
     */
    public final void createEditButton() {

        button.setVisible( true );

        context.addFenceButton( button );
        
    }


    
    //
    //  ToolAction.Listener
    //

    /**
     * Invoked when the user presses a button.
     *
     * @param action Action that has been performed.
     */
    public final void actionPerformed( ToolAction action ) {

        // Further presses are ignored while editing, until finishedPathEditing resets the flag.
        if ( editing )
            return;

        if ( action == this.action ) {

            CursorManager.setBusyCursor();

            // When clearPrevious is set, the old path is cleared first, so the new path editor
            // starts empty.
            if ( getClearPrevious() )
                fence.clearPath();

            // Set before the context callbacks so that a press arriving from them is ignored.
            editing = true;

            context.openedFenceEditor();

            context.pressedFenceButton( EDIT );

            // Kept so that finishing, cancelling and deactivate can restore the function that was
            // active before editing.
            previousFunction = client.getClientManager().getViewportControlManager().getActiveFunction();

            try {

                // A new path editor is created only when none is in the widget container yet.
                if ( ! widgetContainer.containsWidget( pathEditor ) ) {

                    // Starts from the fence's current path, which is null if it was cleared above.
                    pathEditor = new PathEditorWidget( dataSetEditor , this , fence.getPath() );

                    widgetContainer.addWidget( pathEditor );

                    // The stored move point setting applies only to path editors created after it
                    // was set.
                    if ( movePointActionActive )
                        pathEditor.activateMovePointAction();

                }

            }
            catch ( Exception error ) {

                Message.printError( "FenceEditor" , error , "Error while creating path editor" );
                
            }

            CursorManager.clearBusyCursor();

        }

    }

    /**
     * Activation of the client to work with the original viewport function.
     */
    public final void activate() {

    }
    
    /**
     * Deactivation of the client to work with the taken over viewporf function.
     */
    public final void deactivate() {

        // The widget is removed and its edit cancelled before the earlier viewport function is
        // restored.
        if ( widgetContainer.containsWidget( pathEditor ) )
            widgetContainer.removeWidget( pathEditor );
        
        if ( pathEditor != null ) {

            pathEditor.cancelEditing();

            pathEditor = null;
            
        }

        client.getClientManager().getViewportControlManager().setActiveFunction( previousFunction );

    }

    /**
     * Active means a path editor exists. This is tracked separately from the editing flag.
     */
    public final boolean isActive() {

        if ( pathEditor != null )
            return true;

        return false;

    }

    /**
     * Returns the path being edited, not the fence's stored path, or null when no path editor
     * exists.
     */
    public final SPath getPath() {

        if ( pathEditor == null )
            return null;

        return pathEditor.getPath();

    }

    /**
     * Activates move point action.
     *
     * The setting is stored and will be used when a new path editor is created.
     *
     * @param active <code>true</code> if move point action is active.
     */
    public final void setMovePointActionActive( boolean active ) {

        // Only stored here. An already open path editor is not changed.
        movePointActionActive = active;

    }
    
    //
    // PathEditorWidget.Listener
    //

    public final void finishedPathEditing( SPath path ) {

        if ( ! editing )
            return;

        // A null path, as on cancel, or one with two or fewer segments leaves the fence unchanged
        // and does not notify the listener.
        if ( path != null  &&  path.getSegmentCount() > 2  ) {

            fence.setPath( path );
            
            if ( fenceListener != null )
                fenceListener.setFence( fence );

        }

        // Runs whether the path was accepted or not, so the context always sees the editor close.
        context.closedFenceEditor();
        
        client.getClientManager().getViewportControlManager().setActiveFunction( previousFunction );

        // Cleared last so that the start button is accepted again.
        editing = false;

    }

    public final void cancelledPathEditing() {

        // A cancel is handled as finishing without a path.
        finishedPathEditing( null );

    }

    /**
     * Removes the fence.
     */
    public final void removeFence() {
        // The listener receives the same fence object, now with a null path. This also works when
        // no editing is in progress.
        fence.setPath(null);
            if(fenceListener != null) {
                fenceListener.setFence(fence);
            }
    }

    /**
     * This interface describes the context in which the fence editor lives.
     */
    public interface Context {
        
        /**
         * The shell must add the given button to its viewport's toolbar.
         *
         * @param button Button ot add.
         */
        void addFenceButton( JButton button );
        
        /**
         * Method is called when the user presses on a button on the viewport's toolbar.
         *
         * @param customizeButton Tells which button is pressed, for example <code>EDIT</code>.
         */
        void pressedFenceButton( int customizeButton);
        
        /**
         * Method is called when the user has just started editing on the viewport.
         */
        void openedFenceEditor();
        
        /**
         * Method is called when the user has finished editing on the viewport.
         */
        void closedFenceEditor();

    }

    /**
     * This listener reacts to certain changes in the fence editor.
     */
    public interface Listener {
        
        /**
         * Method is called when the fence object changed.
         *
         * @param fence New fence.
         */
        void setFence(Fence fence);

    }

}
