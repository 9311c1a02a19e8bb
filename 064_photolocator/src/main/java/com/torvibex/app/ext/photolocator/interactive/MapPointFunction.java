package com.torvibex.app.ext.photolocator.interactive;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * A map function that waits for one click of the left button on the map and hands the clicked
 * point (map coordinates) to its listener; the map then goes back to its default function. The
 * photo functions use it to place, move and turn a photo.
 */
public class MapPointFunction extends AbstractFunction {

    /**
     * Receives the point clicked.
     */
    public interface Listener {

        /**
         * @param function The function clicked in.
         * @param point    The point clicked, in map coordinates.
         */
        public void pointClicked(MapPointFunction function, Coordinate point);
    }

    private final ViewportFunctionManager manager;
    private final String name;
    private final Listener listener;
    private boolean enabled = true;

    private final MouseAdapter mouse = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            clicked(e);
        }
    };

    /**
     * @param manager  The function manager of the map.
     * @param name     The name of the function.
     * @param listener Receives the point clicked.
     */
    public MapPointFunction(ViewportFunctionManager manager, String name, Listener listener) {
        this.manager = manager;
        this.name = name;
        this.listener = listener;
        setActiveCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    /**
     * Makes this function the active one of the map, waiting for a click.
     */
    public void start() {
        this.manager.setActiveFunction(this);
    }

    /**
     * Gives the map back its default function without a click.
     */
    public void cancel() {
        if (this.manager.isActiveFunction(this)) {
            this.manager.setActiveFunction(null);
        }
    }

    /**
     * @return True while the function waits for a click.
     */
    public boolean isWaiting() {
        return this.manager.isActiveFunction(this);
    }

    @Override
    public ViewportFunctionGroup getGroup() {
        ViewportFunctionGroup[] groups = this.manager.list();
        return (groups.length > 0) ? groups[0] : null;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            cancel();
        }
    }

    @Override
    public void activate() {
        I_ViewportComponent component = this.manager.getViewportComponent();
        if (component != null) {
            component.getComponent().addMouseListener(this.mouse);
        }
    }

    @Override
    public void deactivate() {
        I_ViewportComponent component = this.manager.getViewportComponent();
        if (component != null) {
            component.getComponent().removeMouseListener(this.mouse);
        }
    }

    /* A left click while active: the point goes to the listener and the function ends. */
    private void clicked(MouseEvent e) {
        if (!this.enabled || !this.manager.isActiveFunction(this) || e.getButton() != MouseEvent.BUTTON1) {
            return;
        }
        Point2D.Double system = this.manager.getViewportComponent().componentToSystem(new Point2D.Double(e.getX(), e.getY()));
        this.manager.setActiveFunction(null);
        try {
            this.listener.pointClicked(this, new Coord2dDouble(system.x, system.y));
        } catch (Exception ex) {
            Message.printError("MapPointFunction", ex, "Error while handling the point clicked for " + this.name);
        }
    }
}
