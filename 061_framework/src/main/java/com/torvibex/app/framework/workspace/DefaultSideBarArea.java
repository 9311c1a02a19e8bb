/*
 * Manages a side bar that shows one plugin panel at a time, plus three popup menus ("default",
 * "manage", "extract") for picking registered panels and actions. Each panel or action is wrapped
 * in a SideBarItem and filed into one of three lists by its extension type. Every add or remove
 * rebuilds the menus through refreshPopupItems. A menu click either runs the item's action or
 * passes its panel to setVisiblePanel. That method swaps the container between a
 * header-plus-scroll-pane view and a placeholder chosen by setDefaultPanel, then notifies
 * listeners later on the event thread. The checkMapGLVisible flag limits menus and the shown panel
 * to the intern names from UIFApplications.getInternNamesMapGL().
 */
package com.torvibex.app.framework.workspace;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.orbitx.uif.application.UIFApplications;
import com.torvibex.tool.Strings;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.LineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Registers itself as ActionListener on every menu item it creates, so actionPerformed receives
 * clicks from all three menus and must search all three lists to find the owner.
 */
public class DefaultSideBarArea
        implements SideBarArea, ActionListener {
	
    /**
     * Each registered item sits in exactly one of these three lists, chosen by addItem from its
     * extension type.
     */
    private List<SideBarItem> extensionItems;
    private List<SideBarItem> manageItems;
    private List<SideBarItem> extractItems;
    /**
     * The three menus are cleared and refilled by refreshPopupItems. Which real items they
     * currently parent also decides, through holdsSideBarItem, which placeholder setDefaultPanel
     * shows.
     */
    private  JPopupMenu extensionsPopupMenu;
    private JPopupMenu managePopupMenu;
    private JPopupMenu extractPopupMenu;
    /**
     * Root component handed out by getComponent. It holds either the header and scroll pane, or a
     * single placeholder panel.
     */
    private JPanel container;
    /**
     * Wraps the visible panel inside the scroll pane; its layout forces a width of 235.
     */
    private JPanel panelHolder;
    private JLabel titleLabel;
    private JPanel headerPanel;
    private JScrollPane panelScrollPane;
    private JPanel defaultPanel;
    private JPanel managePanel;
    private JPanel extractPanel;
    /**
     * Notice panel shown instead of the usual placeholder when GL mode is on and the active
     * toggle's menu has no real items.
     */
    private JPanel noMapGLPanel;
    private Workspace workspace;
    /**
     * The panel currently shown, or null. It is set in setVisiblePanel and may be cleared in
     * setDefaultPanel, and it is the only panel that carries componentListener.
     */
    private PluginPanel visiblePanel;
   

	/**
	 * Holds either a panel (from addPanel) or an action (from addAction). A non-null sidebarAction
	 * makes a click run the action instead of showing a panel.
	 */
	class SideBarItem{
        public PluginPanel   sidebarPanel;
        public ToolAction	sidebarAction;
        public JMenuItem    menuItem;
        public AppExtension extension;
    }
    
    /**
     * Created lazily on the first addListener call, so it stays null until a listener is
     * registered.
     */
    private List<SideBarAreaListener> listeners;
    /**
     * GL mode flag, read by refreshPopupItems and setDefaultPanel; it is changed only through
     * setCheckMapGLVisible.
     */
    private boolean checkMapGLVisible;
    
    /**
     * Creates a new side bar area.
     */
    public DefaultSideBarArea(Workspace workspace) {
    	this.workspace = workspace;

    	extensionItems  = new ArrayList<SideBarItem>();
    	manageItems  = new ArrayList<SideBarItem>();
    	extractItems = new ArrayList<SideBarItem>();
    	checkMapGLVisible = false;
    	
        extensionsPopupMenu = OrbitComponents.createPopupMenu();
        managePopupMenu = OrbitComponents.createPopupMenu();
        extractPopupMenu = OrbitComponents.createPopupMenu();

    	titleLabel 	   	    = OrbitComponents.createLabel();
    	titleLabel.setFont(UIManager.getFont("Button.font").deriveFont(Font.BOLD));
        titleLabel.setBorder(new EmptyBorder(5, 0, 5, 0));
        
        JLabel lineLabel 	   	    = OrbitComponents.createLabel("");
        // The empty label only draws a 1 pixel bottom line, which separates the title from the
        // panel below.
        lineLabel.setBorder(new LineBorder(OrbitColor.GRAY_4, 0, 0, 1, 0));
        headerPanel = OrbitComponents.createPanel(new BorderLayout());
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        headerPanel.add(lineLabel, BorderLayout.CENTER);
     
        VerticalLayout verticalLayout = new VerticalLayout(0, 0.0f);
        // Applied only to panelHolder, so the shown panel is laid out at a fixed width of 235
        // while the scroll pane never scrolls horizontally.
        verticalLayout.setForcedWidth(235);
    	
    	container   	    = OrbitComponents.createPanel(new VerticalLayout(0, 0.0f));
        panelHolder 	    = OrbitComponents.createPanel(verticalLayout);
        panelScrollPane = OrbitComponents.createScrollPane();
        panelScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        panelScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        panelScrollPane.setBorder(new EmptyBorder(4, 0, 0, 0));
        // One placeholder per toolbar type; setDefaultPanel picks among them by the active toggle
        // name.
        defaultPanel    = createDefaultPanel("default");
        managePanel     = createDefaultPanel("manage");
        extractPanel    = createDefaultPanel("extract");
        
        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        JPanel noMapGLPanelHolder 	    = OrbitComponents.createPanel(new BorderLayout());
        JLabel noMapLabel = OrbitComponents.createLabel(Settings.getLanguage("torvibex.sidebar.no_extensions_mapgl", "No Extensions on Map 3D (GL)"));
        noMapLabel.setForeground(Color.LIGHT_GRAY);
        noMapLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noMapGLPanelHolder.add(noMapLabel, BorderLayout.CENTER );
        panel.add(noMapGLPanelHolder, BorderLayout.CENTER);
        // The stored notice is the outer panel, with the centred label inside its holder.
        noMapGLPanel = panel;

        // Passing null with forceReset true falls through to setDefaultPanel, so a placeholder is
        // shown from the start. Nothing is made visible because visiblePanel stays null.
        setVisiblePanel(null, true, true);
    }

    // ---------------------------------------------------------------------------//
    /**
     * Register the given listener to receive notifications from this object 
     * @param listener 
     */
    @Override
    public void addListener(SideBarAreaListener listener) {	
        // Duplicates are not checked, so a listener added twice is notified twice per event.
        if (listeners == null) listeners = new ArrayList<SideBarAreaListener>();  
        listeners.add(listener); 
    }
    
    // -----------------------------------------------------------------------------//
    /**
     * Unregister the given listener from this object
     * @param listener 
     */
    @Override
    public void removeListener(SideBarAreaListener listener) {
        if (listeners != null) {
            // List.remove drops only the first matching entry; removing an unknown listener does
            // nothing.
            listeners.remove(listener); 
        }
    }
    
    
    /**
     * Builds three stacked grey labels, of which only the middle one depends on type. For example,
     * "manage" yields "Please see the Manage", and any unrecognised type keeps the "Extensions"
     * wording.
     */
    private static JPanel createDefaultPanel(String type){
    	TableLayout table_layout = new TableLayout(1, 5);
    	JPanel panel = OrbitComponents.createPanel(table_layout);
    	JLabel label = OrbitComponents.createLabel(Settings.getLanguage("torvibex.extensions.default.panel.label1", "No extensions opened yet."));
    	label.setForeground(Color.LIGHT_GRAY);
    	label.setBorder(new EmptyBorder(0, 35, 15, 0));
        panel.add(label);
    	
        JLabel label2 = OrbitComponents.createLabel(Settings.getLanguage("torvibex.extensions.default.panel.label2", "Please see the Extensions"));
        if(type.equals("manage")){
        	label2 = OrbitComponents.createLabel(Settings.getLanguage("torvibex.extensions.default.panel.label2a", "Please see the Manage"));
        }else if(type.equals("extract")){
        	label2 = OrbitComponents.createLabel(Settings.getLanguage("torvibex.extensions.default.panel.label2b", "Please see the Extract"));
        }
        label2.setForeground(Color.LIGHT_GRAY);
        label2.setBorder(new EmptyBorder(0, 35, 0, 0));
        panel.add(label2);
        
        JLabel label3 = OrbitComponents.createLabel(Settings.getLanguage("torvibex.extensions.default.panel.label3", "button menu."));
        label3.setForeground(Color.LIGHT_GRAY);
        label3.setBorder(new EmptyBorder(0, 35, 15, 0));
        panel.add(label3);
        
        JPanel parentPanel = OrbitComponents.createPanel(new HorizontalLayout());
        parentPanel.add(panel, HorizontalLayout.place(0));
        
        return parentPanel;
    }

    /**
     * Does nothing if the flag is unchanged. Turning GL mode on keeps the current panel only if it
     * is the panel found for one of the GL intern names, and otherwise drops it. Turning it off
     * keeps the current panel.
     */
    public void setCheckMapGLVisible(final boolean checkMapGLvisible){
    	if(checkMapGLvisible == this.checkMapGLVisible) {
    		return;
    	}
    	this.checkMapGLVisible = checkMapGLvisible;
		PluginPanel nextPluginPanel = null;
    	if (this.checkMapGLVisible){
        	if(visiblePanel!=null){
            	// The name list is read fresh on every toggle, so changes to it take effect on the
            	// next switch.
            	String[] mapGLVisiblesPanels = UIFApplications.getInternNamesMapGL();
            	String name = null;
            	for(int i = 0; i< mapGLVisiblesPanels.length; i++){
            		name = mapGLVisiblesPanels[i];
            		PluginPanel pluginPanelMapGL = findPluginPanelByInternName(name);
            		// Identity check: findPluginPanelByInternName returns only the first panel
            		// registered under a name, so only that panel can stay visible in GL mode.
            		if(visiblePanel==pluginPanelMapGL){
                		nextPluginPanel = pluginPanelMapGL;
                		break;
                	}
            	}
        	}
    	}else{
    		if(visiblePanel != null){
        		nextPluginPanel = visiblePanel;
    		}
    	} 

        // Menus must be rebuilt first, because setDefaultPanel decides the placeholder from what
        // the menus now hold.
        refreshPopupItems();
        // forceReset rebuilds the container even when the same panel is kept; false keeps the mode
        // switch from opening the side bar element.
        setVisiblePanel(nextPluginPanel, true, false);
	}
    
    public Component getComponent() {
        return container;
    }

    /**
     * Counts all registered items regardless of GL mode or print layout, so this can be true while
     * the menu shows only a notice item.
     */
    public boolean hasItemsExtensions() {
    	if(extensionItems.size()>0){
    		return true;
    	}else{
    		return false;
    	}
    }

    public boolean hasItemsManage() {
    	if(manageItems.size()>0){
    		return true;
    	}else{
    		return false;
    	}
    }

    public boolean hasItemsExtract() {
    	if(extractItems.size()>0){
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Identity lookup across the lists in the order default, manage, extract. Null returns null,
     * which setVisiblePanel treats as "not registered".
     */
    private SideBarItem findSideBarItem(PluginPanel sidebarPanel) {
        if (sidebarPanel == null) return null;
        Iterator<SideBarItem> it = extensionItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel == sidebarPanel){
				return sideBarItem;
			}
		}

        it = manageItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel == sidebarPanel){
				return sideBarItem;
			}
		}

        it = extractItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel == sidebarPanel){
				return sideBarItem;
			}
		}
        return null;
    }
    
    /**
     * Identity lookup by action. Panel items hold a null action and can never match, because a
     * null argument returns early.
     */
    private SideBarItem findSideBarItem(ToolAction sidebarAction) {
        if (sidebarAction == null) return null;
        Iterator<SideBarItem> it = extensionItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarAction == sidebarAction){
				return sideBarItem;
			}
		}

        it = manageItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarAction == sidebarAction){
				return sideBarItem;
			}
		}

        it = extractItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarAction == sidebarAction){
				return sideBarItem;
			}
		}
        return null;
    }

    /**
     * Looks through the containers to find a PluginPanel with the specified internName
     * @param internName the internName to look through the containers for
     * @return the PluginPanel with the specified internName or null if a match was not found
     */
    @Override
    public PluginPanel findPluginPanelByInternName(String internName) {
        // String equality on intern names. Items with no panel (actions) and panels with a null
        // name are skipped, and the first match in list order wins.
        if (internName == null) return null;
        
        Iterator<SideBarItem> it = extensionItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel != null) {
				String name = sideBarItem.sidebarPanel.getInternName();
				if((name != null)  && (name.equals(internName))) {
					return sideBarItem.sidebarPanel;
				}
			}
		}
        it = manageItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel != null) {
				String name = sideBarItem.sidebarPanel.getInternName();
				if((name != null)  && (name.equals(internName))) {
					return sideBarItem.sidebarPanel;
				}
			}
		}        
        it = extractItems.iterator();
        while (it.hasNext()) {
			SideBarItem sideBarItem = it.next();
			if(sideBarItem.sidebarPanel != null) {
				String name = sideBarItem.sidebarPanel.getInternName();
				if((name != null)  && (name.equals(internName))) {
					return sideBarItem.sidebarPanel;
				}
			}
		}
        return null;
    }
    
    /**
     * Routes by the extension's type, compared case-insensitively. Null, "default" and any
     * unrecognised value go to extensionItems, so for example "Extract" lands in extractItems and
     * "tools" in extensionItems.
     */
    private void addItem(SideBarItem sideBarItem){
    	String extensionType = sideBarItem.extension.getExtensionType();

    	if (extensionType == null || extensionType.equalsIgnoreCase("default")) {
        	extensionItems.add(sideBarItem);
        	return;
		}
		if (extensionType.equalsIgnoreCase("manage")) {
			manageItems.add(sideBarItem);
		}else if (extensionType.equalsIgnoreCase("extract")) {
			extractItems.add(sideBarItem);
		}else{
		    extensionItems.add(sideBarItem);
		}
    }
    
    @Override
    public void addPanel(PluginPanel sidebarPanel) {
        // A panel that is already registered is ignored, so repeated calls create no second menu
        // item.
        SideBarItem sideBarItem = findSideBarItem(sidebarPanel);
        if (sideBarItem != null) return;
        sideBarItem = new SideBarItem();
        
		sideBarItem.sidebarPanel = sidebarPanel;
        sideBarItem.extension = sidebarPanel.getExtension();
        // The menu text is the panel's full label; updateMenuFonts later bolds the item by
        // matching this text.
        sideBarItem.menuItem = OrbitComponents.createMenuItem(
                sidebarPanel.getLabel(), sidebarPanel.getIcon());
        sideBarItem.menuItem.setToolTipText(sidebarPanel.getToolTipText());
        sideBarItem.menuItem.addActionListener(this);
        
        addItem(sideBarItem);
        // Rebuilds the menus so the new item appears at its sorted place, or is filtered out in GL
        // or print layout mode.
        refreshPopupItems();
    }
    
    
    public JScrollPane getPanelContainer(){
    	return panelScrollPane;
    }

    // -----------------------------------------------------------------------------//
    /**
     * show this panel 
     */
 
	@Override
	public void showPanel(PluginPanel sidebarPanel) {
        // Not forced, so showing the current panel again skips the rebuild. It still makes the
        // side bar element visible and queues a change event.
        setVisiblePanel(sidebarPanel, false, true);
	}
    
    @Override
   	public void activatedPanel(PluginPanel sidebarPanel) {
           // Same switch as showPanel, but it leaves the side bar element's visibility untouched.
           setVisiblePanel(sidebarPanel, false, false);
   	}

    /**
     * Attached only to the visible panel's component. A resize notifies listeners at once with
     * dimensionChange true, while panel switches are dispatched later through invokeLater.
     */
    private ComponentListener componentListener = new ComponentListener() {
        public void componentShown(ComponentEvent e) {
        }
        public void componentResized(ComponentEvent e) {
            Message.print("DefaultSideBarArea", "Resized sidebar panel : "+((JComponent)visiblePanel.getComponent()).getPreferredSize());
            dispatchVisiblePanelChangeEvent(true);
        }
        public void componentMoved(ComponentEvent e) {
        }
        public void componentHidden(ComponentEvent e) {
        }
    };
    
    
    /**
     * If no panel is visible, show the default panel
     * @param clearVisibleItIfDifferent : if the visible panel does not match the active tool bar,
     * assume the user switch and clear the visible panel ( Set it to null ). In this case, it
     * deactivates the panel
     */
    public void setDefaultPanel(boolean clearVisibleItIfDifferent) {
        // The toggle name is compared with extension types, so toggles and types share the names
        // "default", "manage" and "extract".
        String activeToolbar = workspace.getSelectedToggleName();
        // Example: if the visible panel's type is "manage" and the active toggle is "extract", the
        // panel is detached and cleared. A null type counts as "default", and a null toggle never
        // clears anything.
        if ( clearVisibleItIfDifferent && visiblePanel!=null ) {
            String extensionType = visiblePanel.getExtensionType();
            extensionType = extensionType==null ? "default" : extensionType;
            if (activeToolbar!=null && !extensionType.equalsIgnoreCase(activeToolbar)) {
                ((JComponent)visiblePanel.getComponent()).removeComponentListener( componentListener );
                // Cleared directly, without dispatching a change event to listeners.
                visiblePanel = null;
                Message.print("DefaultSideBarArea", "Clear visible panel is now!");
            }
        }

    	// A placeholder is installed only when no panel is shown; otherwise the container is left
    	// as it is.
    	if(visiblePanel == null){
    		boolean thereAreExtensions = false;
            if (activeToolbar!=null) {
            	// Only real registered items count, not notice items, so a menu showing "No
            	// extensions installed" gives false here.
            	if ( activeToolbar.equalsIgnoreCase("default")) {
            		thereAreExtensions = holdsSideBarItem(extensionsPopupMenu);
    			} else if ( activeToolbar.equalsIgnoreCase("manage")) {
    				thereAreExtensions = holdsSideBarItem(managePopupMenu);
    			} else if ( activeToolbar.equalsIgnoreCase("extract")) {
    				thereAreExtensions = holdsSideBarItem(extractPopupMenu);
    			}
			}
    		
    		// With GL mode on and no registered item in the menu of the active toggle, the GL notice replaces the
    		// usual placeholder.
    		if(checkMapGLVisible && (!thereAreExtensions)){
        		container.removeAll();
        		container.add(noMapGLPanel, VerticalLayout.place(0, true,true));
    		}else{
        		// With a null or unrecognised toggle name, the container is left empty.
        		container.removeAll();
                if (activeToolbar!=null) {
                	if ( activeToolbar.equalsIgnoreCase("default")) {
                		container.add(defaultPanel, VerticalLayout.place(0, true,true));
	        		} else if ( activeToolbar.equalsIgnoreCase("manage")) {
	        			container.add(managePanel, VerticalLayout.place(0, true,true));
	        		} else if ( activeToolbar.equalsIgnoreCase("extract")) {
	        			container.add(extractPanel, VerticalLayout.place(0, true,true));
	        		}
				}
    		}
            // Needed after removeAll and add so Swing lays out and redraws the changed container.
            container.revalidate();
            container.repaint();
    	}
    }

    /**
     * Sets the current visible panel
     * @param sidebarPanel
     */
    private void setVisiblePanel(PluginPanel sidebarPanel, boolean forceReset, boolean makeSideBarAreaVisible) {
        // Unregistered panels are turned into null, so for example showPanel on a removed panel
        // shows the placeholder instead.
        SideBarItem sideBarItem = findSideBarItem(sidebarPanel);
        if (sideBarItem==null) {
            sidebarPanel = null;
        }

        // forceReset rebuilds even when the panel is unchanged; otherwise an unchanged panel skips
        // straight to the visibility and event steps.
        if (forceReset || this.visiblePanel!=sidebarPanel) {
            if ( sidebarPanel != null ) {
                // Rejects a panel whose getComponent() is not an AWT Component, including null,
                // before any state is changed.
                if ( !(sidebarPanel.getComponent() instanceof Component) ) throw new RuntimeException("The sidebar can only show components with a panel."); 
            }
            
            // The resize listener moves from the old panel to the new one, so only the shown
            // panel's resizes produce events.
            if ( this.visiblePanel!=null ) {
                ((JComponent)this.visiblePanel.getComponent()).removeComponentListener( componentListener );
            }
        	this.visiblePanel = sidebarPanel;
            if ( visiblePanel != null ) {
                ((JComponent)this.visiblePanel.getComponent()).addComponentListener( componentListener );

            	// The short label is preferred. It falls back to the full label when the short one
            	// is null or empty after Strings.trim.
            	String title = visiblePanel.getShortLabel();
            	if((title == null)  || (Strings.trim(title).length() == 0)){
            		title = visiblePanel.getLabel();
            	}
            	titleLabel.setText(title);
            	panelHolder.removeAll();
            	panelHolder.add((JComponent)visiblePanel.getComponent(), VerticalLayout.place(0, true));
            	panelScrollPane.setViewportView(panelHolder);
            	panelScrollPane.revalidate();
            	panelScrollPane.repaint();
            	container.removeAll();
            	// The header sits at its natural height and the scroll pane fills the remaining
            	// space.
            	container.add(headerPanel, VerticalLayout.place(0, true));
            	container.add(panelScrollPane, VerticalLayout.place(0, true, true));
                container.revalidate();
                container.repaint();            
            } else {
                // Null means nothing to show, so a placeholder is installed without the
                // toggle-mismatch clearing.
                setDefaultPanel(false);
            }
        }

        // The side bar element is made visible only when a panel is actually shown.
        if (makeSideBarAreaVisible && this.visiblePanel!=null) {
            workspace.setElementVisible("torvibex_extension");
            Message.print("DefaultSideBarArea", "Visible panel is now : "+this.visiblePanel.getLabel());
        }
        

        // Always queued, even when nothing changed. The event reads visiblePanel when it runs, so
        // two quick calls both report the latest panel.
        SwingUtilities.invokeLater( new Runnable(){
            @Override
            public void run(){
                dispatchVisiblePanelChangeEvent(false);
            }
        });    
    }
    
    
    
    /**
     * Inform all the registered listeners of a visible panel change event
     */
    protected void dispatchVisiblePanelChangeEvent(boolean dimensionChange) { 
        // dimensionChange is false for panel switches and true for resizes of the shown panel; the
        // panel passed may be null.
        if (listeners!=null) {
            Iterator<SideBarAreaListener> it = listeners.iterator();
            while (it.hasNext()) {
                SideBarAreaListener listener = it.next();
                listener.changedVisiblePanel(this, visiblePanel, dimensionChange);
            }
        }
    } 
    
    /**
     * Mirrors the routing in addItem, so an item is removed from the list its extension type maps
     * to.
     */
    private void removeItem(SideBarItem sideBarItem){
    	String extensionType = sideBarItem.extension.getExtensionType();

        if (extensionType == null || extensionType.equalsIgnoreCase("default")) {
        	extensionItems.remove(sideBarItem);
		} else if (extensionType.equalsIgnoreCase("manage")) {
			manageItems.remove(sideBarItem);
		}else if (extensionType.equalsIgnoreCase("extract")) {
			extractItems.remove(sideBarItem);
		}else{
			extensionItems.remove(sideBarItem);
		}
    }
    
    
    @Override
    public void removePanel(PluginPanel sidebarPanel) {
        SideBarItem sideBarItem = findSideBarItem(sidebarPanel);
        if (sideBarItem == null) return;

        removeItem(sideBarItem);
        refreshPopupItems();
        // If the removed panel was showing, showPanel(null) switches to a placeholder; it rebuilds
        // because null differs from the current panel.
        if (this.visiblePanel == sidebarPanel) {
            showPanel(null);
        }
    }
    
    @Override
    public void addAction(AppExtension extension, ToolAction sidebarAction) {
    	// An action that is already registered is ignored by identity.
    	SideBarItem sideBarItem = findSideBarItem(sidebarAction);
        if (sideBarItem!=null) {
            return;
        }
        sideBarItem = new SideBarItem();
        sideBarItem.sidebarAction = sidebarAction;
        sideBarItem.extension     = extension;
        sideBarItem.menuItem 	  = sidebarAction.createMenuItem(
		                                        null, true, true, true);
        sideBarItem.menuItem.setToolTipText(container.getToolTipText());
        sideBarItem.menuItem.addActionListener(this);
        addItem(sideBarItem);
        refreshPopupItems();
    }
    
    @Override
    public void removeAction(ToolAction sidebarAction) {
    	SideBarItem sideBarItem = findSideBarItem(sidebarAction);
        if (sideBarItem==null) {
            return;
        }
        // Actions never become the visible panel, so removing one needs no panel switch.
        removeItem(sideBarItem);
        refreshPopupItems();
    }

    @Override
    public void removeAll(AppExtension extension){
        // Walks each list backwards so that removing an entry does not shift the indices still to
        // be visited. Extensions are matched by identity.
        for(int i = (extensionItems.size()-1); i>=0; i--){
        	SideBarItem sideBaritem = extensionItems.get(i);
        	if(sideBaritem.extension == extension){
        		extensionItems.remove(sideBaritem);
        	}
        }
        
        for(int i = (manageItems.size()-1); i>=0; i--){
        	SideBarItem sideBaritem = manageItems.get(i);
        	if(sideBaritem.extension == extension){
        		manageItems.remove(sideBaritem);
        	}
        }
       
        for(int i = (extractItems.size()-1); i>=0; i--){
        	SideBarItem sideBaritem = extractItems.get(i);
        	if(sideBaritem.extension == extension){
        		extractItems.remove(sideBaritem);
        	}
        }
        // After the rebuild, a shown panel whose item was just removed no longer resolves, so the
        // view falls back to a placeholder.
        refreshPopupItems();
        if (this.visiblePanel != null && findSideBarItem(this.visiblePanel) == null) {
            showPanel(null);
        }
    }

    @Override
    public PluginPanel getVisiblePanel() {
        return visiblePanel;
    }
    
    
    /**
     * Notice items are created fresh on each call because a Swing component can have only one
     * parent, so each menu needs its own instance.
     */
    private static JMenuItem createNoLayoutMenuItem(){
    	return OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.sidebar.no_extensions_layout", "No Extensions on Print Layout"));
    }
    
    private static JMenuItem createNoMapGLMenuItem(){
    	return OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.sidebar.no_extensions_mapgl", "No Extensions on Map 3D (GL)"));
    }
    
    private static JMenuItem createNoExtensionsMenuItem(){
    	return OrbitComponents.createMenuItem(Settings.getLanguage("torvibex.extensions.default.panel.menu.item", "No extensions installed"));
    }
    
    /**
     * Tests whether any item's menu item is currently parented by this menu. Items filtered out in
     * GL mode, or cleared in print layout, do not count.
     */
    private static boolean holdsItemOf(JPopupMenu popupMenu, List<SideBarItem> items){
    	for (SideBarItem sideBarItem : items) {
    		if (sideBarItem.menuItem.getParent() == popupMenu) return true;
    	}
    	return false;
    }
    
    private boolean holdsSideBarItem(JPopupMenu popupMenu){
    	return holdsItemOf(popupMenu, extensionItems) || holdsItemOf(popupMenu, manageItems)
    			|| holdsItemOf(popupMenu, extractItems);
    }
    
    
    /**
     *  Rebuilds the popup menus from the registered items
     */
    public void refreshPopupItems() {
    	// All three menus are emptied first, so the steps below fully define their contents.
    	extensionsPopupMenu.removeAll();
    	managePopupMenu.removeAll();
    	extractPopupMenu.removeAll();
    	
    	// In print layout each menu gets only a notice item, and no real items are added.
    	if(workspace.isPrintLayoutVisible()){
    		extensionsPopupMenu.add(createNoLayoutMenuItem(), null);
    		managePopupMenu.add(createNoLayoutMenuItem(), null);    	
    		extractPopupMenu.add(createNoLayoutMenuItem(), null);
    		return;
    	}
    	
    	// In GL mode the menus follow the order of the GL name list, without sorting. Names not
    	// registered are skipped; for example, with names ["a","b"] and only "b" registered, one
    	// item is added.
    	if(checkMapGLVisible){
        	String[] mapGLVisiblesPanels = UIFApplications.getInternNamesMapGL();
        	PluginPanel pluginPanel = null; 
        	for(int i = 0; i< mapGLVisiblesPanels.length; i++){
        		pluginPanel = findPluginPanelByInternName(mapGLVisiblesPanels[i]);
        		// findSideBarItem(null) returns null, so unresolved names fall out here.
        		SideBarItem sideBarItem = findSideBarItem(pluginPanel);
                if (sideBarItem!=null) {
                	// Routes with the same rules as addItem, but reads the type from the panel.
                	String extensionType = pluginPanel.getExtensionType();
                	
                	if (extensionType == null || extensionType.equalsIgnoreCase("default")) {
                		extensionsPopupMenu.add(sideBarItem.menuItem, null);
                		continue;
    				}
    				if (extensionType.equalsIgnoreCase("manage")) {
    					managePopupMenu.add(sideBarItem.menuItem, null);
    				}else if (extensionType.equalsIgnoreCase("extract")) {
    					extractPopupMenu.add(sideBarItem.menuItem, null);
    				}else{
    					extensionsPopupMenu.add(sideBarItem.menuItem, null);
    				}
                }
        	}
        	
    	}else{

        	if(extensionItems.size()>0){     		
    			// Sorts the list in place by menu text using case-sensitive String.compareTo, so
    			// "Zoom" comes before "alpha". This also changes the search order used by the find
    			// methods.
    			Collections.sort(extensionItems, new Comparator<SideBarItem>() {
    				@Override
    				public int compare(SideBarItem S21, SideBarItem S22) {
    					return S21.menuItem.getText().compareTo(S22.menuItem.getText());
    				}
    			});
				for (SideBarItem sideBarItem : extensionItems) {
                	extensionsPopupMenu.add(sideBarItem.menuItem, null);
                }       		
        	}
        	
        	if(manageItems.size()>0){
    			Collections.sort(manageItems, new Comparator<SideBarItem>() {
    				@Override
    				public int compare(SideBarItem S21, SideBarItem S22) {
    					return S21.menuItem.getText().compareTo(S22.menuItem.getText());
    				}
    			});
				for (SideBarItem sideBarItem : manageItems) {
                	managePopupMenu.add(sideBarItem.menuItem, null);
                }    
        	}
        	
        	if(extractItems.size()>0){
    			Collections.sort(extractItems, new Comparator<SideBarItem>() {
    				@Override
    				public int compare(SideBarItem S21, SideBarItem S22) {
    					return S21.menuItem.getText().compareTo(S22.menuItem.getText());
    				}
    			});
    			for (SideBarItem sideBarItem : extractItems) {
                	extractPopupMenu.add(sideBarItem.menuItem, null);
                }
        	}
    	}
    	
    	// Each empty menu gets one notice item, so no menu is ever left empty. The text depends on
    	// GL mode.
    	if(extensionsPopupMenu.getComponentCount() == 0){
    		if(checkMapGLVisible){
        		extensionsPopupMenu.add(createNoMapGLMenuItem(), null);
        	}else{
        		extensionsPopupMenu.add(createNoExtensionsMenuItem(), null);
        	}
    	}
    	if(managePopupMenu.getComponentCount() == 0){
    		if(checkMapGLVisible){
    			managePopupMenu.add(createNoMapGLMenuItem(), null); 
        	}else{
        		managePopupMenu.add(createNoExtensionsMenuItem(), null);
        	}
    	}
    	if(extractPopupMenu.getComponentCount() == 0){
    		if(checkMapGLVisible){
    			extractPopupMenu.add(createNoMapGLMenuItem(), null);    	
        	}else{
        		extractPopupMenu.add(createNoExtensionsMenuItem(), null);
        	}
    	}
    }
    
    
    /**
     * Update the menu bold item 
     * @param popupMenu
     * @param visiblePanel
     */
    private static void updateMenuFonts(JPopupMenu popupMenu, PluginPanel visiblePanel){
        // Bolds each item whose text equals the visible panel's label and sets all others plain,
        // notice items included; with no visible panel every item is plain.
        for(int i=0; i<popupMenu.getComponentCount();i++){
        	Component component = popupMenu.getComponent(i);
        	if(component instanceof JMenuItem){
        		JMenuItem menuItem = (JMenuItem)component;
	        	String text = menuItem.getText();
	            if ( visiblePanel!=null && visiblePanel.getLabel().equals(text) ) {
		        	 menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
	            } else {
		        	 menuItem.setFont(menuItem.getFont().deriveFont(Font.PLAIN));
	            }
        	}
        }
    }    
    
    /**
     * Update the specified menu font given, using the current selected
     * panel.
     * @param menu
     */
    public void setFontPopupMenu(JPopupMenu menu){
        // Acts only when the argument is one of this object's menus; any other menu is ignored.
        if ( extensionsPopupMenu!=null && menu==extensionsPopupMenu ){
        	updateMenuFonts(extensionsPopupMenu,  visiblePanel);
        }
        if ( managePopupMenu!=null && menu==managePopupMenu ){
        	updateMenuFonts(managePopupMenu,  visiblePanel);
        }
        if ( managePopupMenu!=null && menu==extractPopupMenu ){
        	updateMenuFonts(extractPopupMenu,  visiblePanel);
        }
    }
    
    /**
     * @return the menu popup
     */
    public JPopupMenu getPopupMenuExtensions() {
    	return extensionsPopupMenu;
    }
    
    /**
     * @return the menu popup
     */
    public JPopupMenu getPopupMenuManage() {
    	return managePopupMenu;
    }
    
    /**
     * @return the menu popup
     */
    public JPopupMenu getPopupMenuExtract() {
    	return extractPopupMenu;
    }
    
    
    /**
     * "can_open_sidebar" returns true. "open_sidebar" shows the panel through the workspace's side
     * bar area and returns true. Any other action, including null, returns null.
     */
    public static Object checkAction(String action, Workspace workspace, PluginPanel pluginPanel) {
        if(action!=null && action.equals("can_open_sidebar")){
    		return true;
    	}
     	if(action!=null && action.equals("open_sidebar")){
    		workspace.getSidebarArea().showPanel(pluginPanel);  
        	return true;
    	}
        return null;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Only menu item sources are handled; other sources are ignored.
        if ( e.getSource() instanceof JMenuItem ) {
            // Find the item owning the selected menu item
            SideBarItem sideBarItem = null;
            JMenuItem menuItem = (JMenuItem)e.getSource();
            
            if(menuItem!=null){
            	// Each search resets sideBarItem to null on a mismatch, so it ends null when the
            	// list holds no match and the next list is searched.
            	Iterator<SideBarItem> it = extensionItems.iterator();
            	while (it.hasNext()) {
            		sideBarItem = it.next();
            		if(sideBarItem.menuItem == menuItem){
            			break;
            		}else{
            			sideBarItem = null;
            		}
            	}
            	
            	if(sideBarItem == null){
                	it = manageItems.iterator();
                	while (it.hasNext()) {
                		sideBarItem = it.next();
                		if(sideBarItem.menuItem == menuItem){
                			break;
                		}else{
                			sideBarItem = null;
                		}
                	}
            	}
            	
            	if(sideBarItem == null){
                	it = extractItems.iterator();
                	while (it.hasNext()) {
                		sideBarItem = it.next();
                		if(sideBarItem.menuItem == menuItem){
                			break;
                		}else{
                			sideBarItem = null;
                		}
                	}
            	}   
            }

            // Action items run their action; panel items go through showPanel, which also makes
            // the side bar element visible.
            if ( sideBarItem != null ) {
            	if( sideBarItem.sidebarAction!= null){
            		sideBarItem.sidebarAction.doAction();
            	}else{
	                showPanel(sideBarItem.sidebarPanel);
            	}
            }
        }
    }
}
