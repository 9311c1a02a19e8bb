package com.torvibex.orbitx.uif.viewport;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.application.UIFApplication;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The function manager of a viewport component. It holds the function groups of the
 * component, keeps one function active, shows the popup menu of the 2D viewport and owns the
 * keyboard, snap, transform and hover managers of the component.
 */
public final class ViewportFunctionManager {

    /**
     * Listener for changes of the active function.
     */
    public interface FunctionListener {

        /** Called after a function became the active function. */
        public void activatedFunction(ViewportFunctionManager manager) throws Exception;

        /** Called while the active function is still active, just before it is deactivated. */
        public void deactivatingFunction(ViewportFunctionManager manager) throws Exception;

        /** Called when the active function is activated again. */
        public void triggeringFunction(ViewportFunctionManager manager) throws Exception;
    }

    /** The application (may be null) */
    private UIFApplication application;
    /** The preference manager (may be null) */
    private PreferenceManager preferenceManager;
    /** The viewport component the functions work on */
    private I_ViewportComponent viewportComponent;
    /** The function groups, in the order they were added */
    private ArrayList<ViewportFunctionGroup> groups;
    /** The listeners for active function changes */
    private ArrayList<FunctionListener> listeners;
    /** The active function (may be null) */
    private ViewportFunction activeFunction;
    /** The function activated when no function is given */
    private ViewportFunction defaultFunction;
    /** The managers of this viewport, created on first use */
    private KeyboardManager keyboardManager;
    private SnapManager snapManager;
    private TransformManager transformManager;
    private Hover3DManager hover3DManager;
    /** The popup menu of the viewport component */
    private JPopupMenu popupMenu;
    /** The menu items added to the popup menu before the function items */
    private ArrayList<JMenuItem> popupMenuItems;
    /** True if the popup menu is shown */
    private boolean popupMenuEnabled;
    /** The viewport position of the last popup menu */
    private Point lastPopupMenuLocation;

    /**
     * Create a function manager without application and preferences.
     * @param viewportComponent - the viewport component
     */
    public ViewportFunctionManager(I_ViewportComponent viewportComponent) {
        this(null, null, viewportComponent);
    }

    /**
     * Create a function manager without application.
     * @param preferenceManager - the preference manager (may be null)
     * @param viewportComponent - the viewport component
     */
    public ViewportFunctionManager(PreferenceManager preferenceManager, I_ViewportComponent viewportComponent) {
        this(null, preferenceManager, viewportComponent);
    }

    /**
     * Create a function manager.
     * @param application - the application (may be null)
     * @param preferenceManager - the preference manager (may be null)
     * @param viewportComponent - the viewport component
     */
    public ViewportFunctionManager(UIFApplication application, PreferenceManager preferenceManager,
            I_ViewportComponent viewportComponent) {
        this.application = application;
        this.preferenceManager = preferenceManager;
        this.viewportComponent = viewportComponent;
        this.groups = new ArrayList<ViewportFunctionGroup>();
        this.listeners = new ArrayList<FunctionListener>();
        this.popupMenuItems = new ArrayList<JMenuItem>();
        this.popupMenuEnabled = true;
        if (viewportComponent != null) {
            viewportComponent.setFunctionManager(this);
            // A 3D viewer shows its own context menu; the 2D components get the manager's menu.
            if (!(viewportComponent instanceof ViewerComponent)) {
                viewportComponent.getComponent().addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (e.isPopupTrigger()) {
                            showPopupMenu(e);
                        }
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        if (e.isPopupTrigger()) {
                            showPopupMenu(e);
                        }
                    }
                });
            }
        }
    }

    /** Get the application (may be null). */
    public UIFApplication getApplication() {
        return application;
    }

    /** Get the preference manager (may be null). */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /** Get the viewport component. */
    public I_ViewportComponent getViewportComponent() {
        return viewportComponent;
    }

    /** Get the viewport of the viewport component. */
    public I_Viewport getViewport() {
        return viewportComponent.getViewport();
    }

    /** Get the view definition of the viewport. */
    public ViewDefinition getViewDefinition() {
        return getViewport().getViewDefinition();
    }

    // Function groups ----------------------------------------------------------------------

    /**
     * Add a function group.
     * @param group - the group
     */
    public void add(ViewportFunctionGroup group) {
        if (group != null && !groups.contains(group)) {
            groups.add(group);
        }
    }

    /** Get the function groups, in the order they were added. */
    public ViewportFunctionGroup[] list() {
        return groups.toArray(new ViewportFunctionGroup[0]);
    }

    /** Get the function group at an index. */
    public ViewportFunctionGroup get(int index) {
        return groups.get(index);
    }

    /**
     * Find a function group by name.
     * @param name - the name of the group
     * @return the group, or null if there is none
     */
    public ViewportFunctionGroup findFunctionGroup(String name) {
        for (ViewportFunctionGroup group : groups) {
            if (group.getName() != null && group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Find a function by group name and function name.
     * @return the function, or null if there is none
     */
    public ViewportFunction findFunction(String groupName, String functionName) {
        ViewportFunctionGroup group = findFunctionGroup(groupName);
        if (group == null) {
            return null;
        }
        return findFunction(group.getFunctions(), functionName);
    }

    /** Find a function by name in an array of functions. */
    private static ViewportFunction findFunction(ViewportFunction[] functions, String functionName) {
        if (functions == null) {
            return null;
        }
        for (ViewportFunction function : functions) {
            if (function != null && function.getName() != null && function.getName().equals(functionName)) {
                return function;
            }
        }
        return null;
    }

    /**
     * Find the first function of a class (or a subclass) in all groups.
     * @return the function, or null if there is none
     */
    public ViewportFunction findFunction(Class<? extends ViewportFunction> functionClass) {
        for (ViewportFunctionGroup group : groups) {
            ViewportFunction[] functions = group.getFunctions();
            if (functions == null) {
                continue;
            }
            for (ViewportFunction function : functions) {
                if (functionClass.isInstance(function)) {
                    return function;
                }
            }
        }
        return null;
    }

    /**
     * Find the first function whose class has the given (fully qualified) name.
     * @return the function, or null if there is none
     */
    public ViewportFunction findFunctionByClassName(String className) {
        for (ViewportFunctionGroup group : groups) {
            ViewportFunction[] functions = group.getFunctions();
            if (functions == null) {
                continue;
            }
            for (ViewportFunction function : functions) {
                if (function != null && function.getClass().getName().equals(className)) {
                    return function;
                }
            }
        }
        return null;
    }

    // Active function ----------------------------------------------------------------------

    /** Get the active function (may be null). */
    public ViewportFunction getActiveFunction() {
        return activeFunction;
    }

    /** Return true if the given function is the active function. */
    public boolean isActiveFunction(ViewportFunction function) {
        return function != null && function == activeFunction;
    }

    /** Get the function activated when no function is given. */
    public ViewportFunction getDefaultFunction() {
        return defaultFunction;
    }

    /** Set the function activated when no function is given. */
    public void setDefaultFunction(ViewportFunction defaultFunction) {
        this.defaultFunction = defaultFunction;
    }

    /**
     * Make a function the active function. The current function is deactivated first. Null
     * activates the default function. Activating the active function again tells the listeners
     * that it is triggering.
     * @param function - the function (may be null)
     */
    public void setActiveFunction(ViewportFunction function) {
        if (function == null) {
            function = defaultFunction;
        }
        if (function != null && function == activeFunction) {
            fireEvent(2);
            return;
        }
        // Deactivate the current function
        if (activeFunction != null) {
            fireEvent(1);
            try {
                Message.printDebug("ViewportFunctionManager", "Deactivating function '" + activeFunction.getName() + "'");
                activeFunction.deactivate();
            } catch (Exception e) {
                Message.printError("ViewportFunctionManager", e, "Error while deactivating function");
            }
            activeFunction = null;
        }
        // Activate the new function
        activeFunction = function;
        if (activeFunction != null) {
            try {
                Message.printDebug("ViewportFunctionManager", "Activating function '" + activeFunction.getName() + "'");
                activeFunction.activate();
            } catch (Exception e) {
                Message.printError("ViewportFunctionManager", e, "Error while activating function");
            }
        }
        updateCursor();
        fireEvent(0);
    }

    /** Show the cursor of the active function on the viewport component. */
    private void updateCursor() {
        if (viewportComponent == null) {
            return;
        }
        Cursor cursor = (activeFunction == null) ? null : activeFunction.getActiveCursor();
        if (cursor == null) {
            cursor = Cursor.getDefaultCursor();
        }
        viewportComponent.getComponent().setCursor(cursor);
    }

    /** Add a listener for active function changes. */
    public void addListener(FunctionListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Remove a listener for active function changes. */
    public void removeListener(FunctionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Notify the listeners: 0 = activated, 1 = deactivating, 2 = triggering. */
    private void fireEvent(int event) {
        FunctionListener[] array;
        synchronized (listeners) {
            array = listeners.toArray(new FunctionListener[0]);
        }
        for (FunctionListener listener : array) {
            try {
                if (event == 0) {
                    listener.activatedFunction(this);
                } else if (event == 1) {
                    listener.deactivatingFunction(this);
                } else {
                    listener.triggeringFunction(this);
                }
            } catch (Exception e) {
                Message.printError("ViewportFunctionManager", e, "Error while informing function listener");
            }
        }
    }

    // Managers -----------------------------------------------------------------------------

    /**
     * Get the keyboard manager. This is the keyboard manager of the desktop when the
     * application has one, else a keyboard manager of this viewport.
     */
    public KeyboardManager getKeyboardManager() {
        UIFDesktop desktop = (application == null) ? null : application.getDesktop();
        if (desktop != null && desktop.getKeyboardManager() != null) {
            return desktop.getKeyboardManager();
        }
        if (keyboardManager == null) {
            keyboardManager = new KeyboardManager(this);
            if (viewportComponent != null) {
                keyboardManager.startListening();
            }
        }
        return keyboardManager;
    }

    /** Get the snap manager of this viewport. */
    public SnapManager getSnapManager() {
        if (snapManager == null) {
            snapManager = new SnapManager(this);
        }
        return snapManager;
    }

    /** Get the transform manager of this viewport. */
    public TransformManager getTransformManager() {
        if (transformManager == null) {
            transformManager = new TransformManager(this);
        }
        return transformManager;
    }

    /** Get the manager of the 3D hover preferences. */
    public Hover3DManager getHover3DManager() {
        if (hover3DManager == null) {
            hover3DManager = new Hover3DManager(preferenceManager);
        }
        return hover3DManager;
    }

    // Popup menu ---------------------------------------------------------------------------

    /** Get the popup menu (null until it was shown once). */
    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /** Enable or disable the popup menu of the viewport component. */
    public void setPopupMenuEnabled(boolean enabled) {
        this.popupMenuEnabled = enabled;
    }

    /** Add a menu item at the end of the added items of the popup menu. */
    public void addPopupMenuItem(JMenuItem item) {
        if (item != null && !popupMenuItems.contains(item)) {
            popupMenuItems.add(item);
        }
    }

    /** Add a menu item in front of the added items of the popup menu. */
    public void addPopupMenuItemFirstPlace(JMenuItem item) {
        if (item != null) {
            popupMenuItems.remove(item);
            popupMenuItems.add(0, item);
        }
    }

    /** Remove an added menu item from the popup menu. */
    public void removePopupMenuItem(JMenuItem item) {
        popupMenuItems.remove(item);
    }

    /**
     * Get the viewport (render) position where the popup menu was shown last (null if it was
     * never shown).
     */
    public Point getLastPopupMenuLocation() {
        return lastPopupMenuLocation;
    }

    /**
     * Build and show the popup menu: the added items, then the items of the functions of the
     * groups from the last group to the first.
     */
    private void showPopupMenu(MouseEvent e) {
        if (!popupMenuEnabled) {
            return;
        }
        if (activeFunction instanceof AbstractFunction && !((AbstractFunction) activeFunction).allowsDefaultPopup()) {
            return;
        }
        try {
            // Remember the position in viewport coordinates
            Point2D p = new Point2D.Double(e.getX(), e.getY());
            AffineTransform transform = viewportComponent.getComponentToViewportTransform();
            if (transform != null) {
                p = transform.transform(p, null);
            }
            lastPopupMenuLocation = new Point((int) Math.round(p.getX()), (int) Math.round(p.getY()));
            // Build the menu
            if (popupMenu == null) {
                popupMenu = OrbitComponents.createPopupMenu();
            }
            popupMenu.removeAll();
            for (JMenuItem item : popupMenuItems.toArray(new JMenuItem[0])) {
                if (item.isVisible()) {
                    popupMenu.add(item);
                }
            }
            ViewportFunctionGroup[] array = list();
            for (int i = array.length - 1; i >= 0; i--) {
                ViewportFunction[] functions = array[i].getFunctions();
                if (functions == null) {
                    continue;
                }
                for (ViewportFunction function : functions) {
                    if (function != null && function.isVisibleInPopup()) {
                        function.addToPopup(popupMenu);
                    }
                }
            }
            if (popupMenu.getComponentCount() > 0) {
                Component invoker = e.getComponent();
                popupMenu.show(invoker, e.getX(), e.getY());
            }
        } catch (Exception x) {
            Message.printError("ViewportFunctionManager", x, "Error while showing popup menu");
        }
    }
}
