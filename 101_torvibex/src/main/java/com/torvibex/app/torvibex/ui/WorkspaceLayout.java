/*
 * Arranges a Swing workspace on one BorderLayout root panel: a top bar in NORTH, a status bar in
 * SOUTH, optional side panels in WEST and EAST, and a center slot. The center is either a
 * caller-supplied replacement panel, a vertical split of the content area over the bottom area, or
 * a single panel holding just one of those two areas. The content area in turn holds either a
 * horizontal split of the center-left and center-right containers or the center-right container
 * alone. Setters swap the child of a fixed container, and the private update methods turn the
 * visibility flags into the actual component tree, each ending with revalidate and repaint.
 */
package com.torvibex.app.torvibex.ui;

import com.torvibex.tool.Components;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.border.RoundLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public final class WorkspaceLayout {

    private JSplitPane mainSplit;		
	private JPanel centerLeftContainer;
    private JPanel centerRightContainer;
	private JPanel outerLeftContainer;	// outer left panel
	private JPanel outerRightContainer;	// outer right panel

	private JPanel bottomContainer;
	private JPanel contentPanel;        // panel where the left split (mainSplit with centerLeftContainer) is located
    private JSplitPane verticalSplit;   // split holding contentPanel and bottomContainer
    private JPanel soloPanel; 			// panel for local usage as single view
    private JPanel rootPanel;
	private Component centerRightComponent;
	private Component centerRightMenu;
    private Component centerLeftComponent;
    private Component centerLeftMenu;

	private Component outerRightComponent;
	private Component outerLeftComponent;
	private Component bottomComponent;
    /**
     * Divider position of verticalSplit, taken from the last time it was detached from the root
     * panel; -1 means none has been recorded, and the deferred restore in updateCenterLayout then
     * falls back to the split's preferred sizes.
     */
    private int savedDividerLocation = -1;
    
    private Component topComponent; // top panel
    private Component statusComponent; // statusBar
    		    
    private boolean outerRightPanelVisible; 
    private boolean centerLeftVisible; 
    private boolean statusPanelVisible;   

    /**
     * Both center flags start false, so the constructor's updateCenterLayout leaves the CENTER
     * slot empty until setCenterPanelVisible or setBottomPanelVisible turns one on.
     */
    private boolean centerPanelVisible; 
    private boolean bottomPanelVisible; 
    private boolean topPanelVisible;   
    
    /**
     * When non-null, this panel occupies the root's CENTER slot in place of the split or solo
     * arrangement; changeCenterPanel sets and clears it.
     */
    private JPanel centerPanel;
    
    public WorkspaceLayout(){
    	Color bgColor = OrbitComponents.getWorkspaceColor();

    	centerLeftContainer=OrbitComponents.createPanel(new BorderLayout());	    
    	centerRightContainer=OrbitComponents.createPanel(new BorderLayout());
    	
		outerLeftContainer=OrbitComponents.createPanel(new BorderLayout());
		outerRightContainer=OrbitComponents.createPanel(new BorderLayout());
		bottomContainer = OrbitComponents.createPanel(new BorderLayout());
		contentPanel = OrbitComponents.createPanel(new BorderLayout());
		mainSplit = OrbitComponents.createSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, bgColor);		                    
		
		mainSplit.setLeftComponent( centerLeftContainer); 
		mainSplit.setRightComponent(centerRightContainer);

		// A resize weight of 0 gives all extra width to the center-right side, so the center-left
		// keeps its width as the window grows.
		mainSplit.setResizeWeight(0);
		mainSplit.setDividerLocation(0.5);
		     
	    verticalSplit = OrbitComponents.createSplitPane(JSplitPane.VERTICAL_SPLIT, false, bgColor);
	    // Weight 1.0 sends all extra height to the upper content area, so the bottom area keeps
	    // its height when the window is resized.
	    verticalSplit.setResizeWeight(1.0); 

		rootPanel=OrbitComponents.createPanel(new BorderLayout());
	
		soloPanel = OrbitComponents.createPanel(new BorderLayout());
		
		rootPanel.setBackground(bgColor);
	    rootPanel.setOpaque(true);
		// The insets leave no gap on the side facing the center: the left panel has none on its
		// right, and the right panel on the next line has none on its left.
		outerLeftContainer.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding,OrbitComponents.WORKSPACE_BACKGROUND_PANEL, bgColor,null,new Insets(4,4,4,0)));
		outerRightContainer.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding,OrbitComponents.WORKSPACE_BACKGROUND_PANEL, bgColor,null,new Insets(4,0,4,4)));
		bottomContainer.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding,OrbitComponents.WORKSPACE_BACKGROUND_PANEL, bgColor,null,new Insets(0,0,0,0)));
		contentPanel.setBorder(new RoundLineBorder(OrbitComponents.DefaultRounding,OrbitComponents.WORKSPACE_BACKGROUND_PANEL, bgColor,null,new Insets(0,0,0,0)));
		verticalSplit.setBorder(new LineBorder(bgColor,4));
		soloPanel.setBorder(new LineBorder(bgColor,4));

		updateCenterLayout();
		  
	    // This runs while centerLeftVisible is still false, so contentPanel first holds the
	    // center-right container alone. Setting the flag to true below does not rebuild it; the
	    // horizontal split is put in place by the next updateLeftSplit call, for example from
	    // setCenterRightPanel.
	    updateLeftSplit();		
  	    
		// These widths are set after updateLeftSplit because that method overwrites
		// centerLeftContainer's preferred size with its current size, which is 0x0 before the
		// first layout.
		Components.setMinimumWidth(centerLeftContainer, 220);
		Components.setPreferredWidth(centerLeftContainer, 220);
        statusPanelVisible = false;
        centerLeftVisible  = true;     
        topPanelVisible    = true;
    }


	/**
	 * Swaps the single CENTER child of the center-right container and lays it out. It then
	 * rebuilds the content area through updateLeftSplit, so the split and its children match the
	 * current centerLeftVisible flag.
	 */
	public final void setCenterRightPanel(Component centerRightComponent){
		if(this.centerRightComponent!=null){
			centerRightContainer.remove(this.centerRightComponent);
		}
		this.centerRightComponent=centerRightComponent;
		centerRightContainer.add(centerRightComponent,BorderLayout.CENTER);
		centerRightContainer.doLayout();
		
        if (centerRightComponent!=null) {
            centerRightComponent.doLayout();
        }

		centerRightContainer.revalidate();
		centerRightContainer.repaint();
        updateLeftSplit();
	}
	
    private void addToRootPanel(Component c, String constraints) {
        rootPanel.add(c, constraints);
    }    
    
    
    private void removeFromRootPanel(Component c) {
    	rootPanel.remove(c);        
    }

    private void refreshRootPanel() {
    	rootPanel.revalidate();
    	rootPanel.repaint();
    }

    
    /**
     * A non-null pane takes the CENTER slot, and the split and solo panels are removed without
     * saving the divider position, so a later return restores the position saved earlier. A null
     * pane removes the replacement and rebuilds the normal center from the visibility flags.
     */
    public final void changeCenterPanel(JPanel pane){
		if (pane != null) {
            if (this.centerPanel != null) {
                removeFromRootPanel(this.centerPanel);
            }
            this.centerPanel=pane;
    		removeFromRootPanel(verticalSplit); // to make sure it is not added 
        	removeFromRootPanel(soloPanel); // to make sure it is not added 
        	addToRootPanel(centerPanel,BorderLayout.CENTER);
    		centerPanel.revalidate();
    		centerPanel.repaint(); 
        } else {
			if (this.centerPanel != null) {
                removeFromRootPanel(centerPanel);
				this.centerPanel=null;
			}
        	updateCenterLayout();
        }
        refreshRootPanel();
	}



	public final Component getCenterRightPanel() {
		return this.centerRightComponent;
	}
	
	/**
	 * Only one menu is kept in NORTH; the previous one is removed before the new one is added.
	 */
	public final void setCenterRightMenu( JComponent menuBar) { 
		if(this.centerRightMenu!=null) {
			centerRightContainer.remove(centerRightMenu);
		} 
		this.centerRightMenu=menuBar;
		centerRightContainer.add(menuBar,BorderLayout.NORTH);
		refreshRootPanel();
	}
	
	/**
	 * Shows or hides the menu stored by the other overload, so that overload must have run first.
	 * The menu keeps its reference while hidden and is added back to NORTH when shown.
	 */
	public final void setCenterRightMenu(boolean visible) {
	    if (!visible) {
			centerRightContainer.remove(centerRightMenu);
	    } else {
	    	centerRightContainer.add(centerRightMenu,BorderLayout.NORTH);	
	    }
		refreshRootPanel();
	}
	
	public final void setCenterPanelVisible(boolean visible) {
		this.centerPanelVisible=visible;
		updateCenterLayout();
	}
	public final void setBottomPanelVisible(boolean visible) {
		this.bottomPanelVisible=visible;
		updateCenterLayout();
	}
	
	public final boolean isBottomPanelVisible() {
		return this.bottomPanelVisible;
	}
	
	/**
	 * Copies the bottom component's preferred size to its container. If the container is currently
	 * shorter than that, the content area's preferred size is zeroed. resetToPreferredSizes, with
	 * the top taking all excess at weight 1.0, then gives the bottom its full preferred height: a
	 * bottom preferred at 200 but shown at 120 grows back to 200.
	 */
	public final void resetPreferredSizes() {
	    if (bottomComponent != null) {
	    	bottomContainer.setPreferredSize(bottomComponent.getPreferredSize());
	    }
		
		if(bottomContainer.getSize().height < bottomContainer.getPreferredSize().height) {
	        contentPanel.setPreferredSize(new Dimension(0, 0));
	        resetSplitToPreferredLocation();
		}
	}
	
	/**
	 * Builds the center from the two flags. Both on puts the vertical split in CENTER, only one on
	 * puts that area alone in soloPanel, and neither leaves CENTER empty. The divider position is
	 * saved before the split is detached, so it survives switching to a single area and back.
	 */
	private void updateCenterLayout() {
		if (verticalSplit.getParent() == rootPanel) {
			savedDividerLocation = verticalSplit.getDividerLocation();
		}
		removeFromRootPanel(verticalSplit);
    	removeFromRootPanel(soloPanel);

    	if (centerPanelVisible && bottomPanelVisible) {
			verticalSplit.setTopComponent(centerPanelVisible ? contentPanel : null); 
			verticalSplit.setBottomComponent(bottomPanelVisible ? bottomContainer : null);        	
        	addToRootPanel(verticalSplit, BorderLayout.CENTER);
			contentPanel.revalidate();
			contentPanel.repaint(); 
			bottomContainer.revalidate();
			bottomContainer.repaint();
			// Deferred to a later event so the divider is set after the pending revalidation has
			// given the split its real height. The saved position is used when one exists;
			// otherwise the preferred sizes decide.
			SwingUtilities.invokeLater(new Runnable() {
			    @Override
			    public void run() {
			    	if (savedDividerLocation != -1) {
			    		verticalSplit.setDividerLocation(savedDividerLocation);
			    	} else {
					    resetSplitToPreferredLocation();
			    	}
			    }
			});	    	
	    } else {
	    	if (centerPanelVisible) {
	    		if (verticalSplit.getParent() == rootPanel) {
	    			savedDividerLocation = verticalSplit.getDividerLocation();
	    		}	    		
	    		// removeAll comes first because soloPanel may still hold the other area from an
	    		// earlier call. Adding contentPanel here also takes it out of verticalSplit, since
	    		// a Swing component has only one parent.
	    		soloPanel.removeAll();
	    		soloPanel.add(contentPanel, BorderLayout.CENTER);
	    		addToRootPanel(soloPanel,BorderLayout.CENTER);	
	    		soloPanel.revalidate();
	    		soloPanel.repaint();	    		
	    	} else if (bottomPanelVisible) {
	    		if (verticalSplit.getParent() == rootPanel) {
	    			savedDividerLocation = verticalSplit.getDividerLocation();
	    		}
	    		soloPanel.removeAll();
	    		soloPanel.add(bottomContainer, BorderLayout.CENTER);
	    		addToRootPanel(soloPanel,BorderLayout.CENTER);	
	    		soloPanel.revalidate();
	    		soloPanel.repaint();    		
	    	}
	    }    
		refreshRootPanel();
	}
	

	/**
	 * Only the content area is revalidated, because the center-left container lives inside it,
	 * either within mainSplit or detached while hidden.
	 */
	public final void setCenterLeftPanel(JComponent centerLeftComponent) {
		if(this.centerLeftComponent!=null) {
			centerLeftContainer.remove(this.centerLeftComponent);
		}
		this.centerLeftComponent=centerLeftComponent;
		centerLeftContainer.add(centerLeftComponent,BorderLayout.CENTER);	
		contentPanel.revalidate();
		contentPanel.repaint();
	}	
	
	
	 public final boolean isCenterLeftVisible () {
		 return centerLeftVisible;
	 }
	 
	 public final void setCenterLeftVisible(boolean isVisible) {
		 this.centerLeftVisible = isVisible;
		 updateLeftSplit();
	 }
	 
	 /**
	  * Rebuilds the content area. When the left side is hidden, the center-right container is
	  * placed there alone, which also pulls it out of mainSplit. When it is shown, both containers
	  * are set into mainSplit again before it is added back, because the hidden case may have
	  * detached the right one.
	  */
	 private void updateLeftSplit() {
		 contentPanel.removeAll();
		 // The size is read before the rebuild and written back as the preferred size at the end,
		 // so the left pane's width is kept across hiding and showing: a left pane dragged to 300
		 // px comes back at 300 rather than at its earlier preference.
		 Dimension sz = centerLeftContainer.getSize();
		 if (!centerLeftVisible) {
			 contentPanel.add(centerRightContainer, BorderLayout.CENTER);		 			 
			 centerRightContainer.revalidate();
			 centerRightContainer.repaint();			 
		 } else { 
			 mainSplit.setLeftComponent( centerLeftContainer); 
			 mainSplit.setRightComponent(centerRightContainer);
			 contentPanel.add(mainSplit, BorderLayout.CENTER);
		 }
		 contentPanel.revalidate();
		 contentPanel.repaint();
		 centerLeftContainer.setPreferredSize(sz);
	 }
		
	public final void setCenterLeftMenu(JComponent menuBar) {
		if (this.centerLeftMenu != null) {
            centerLeftContainer.remove(centerLeftMenu);
		}
		this.centerLeftMenu = menuBar;
		centerLeftContainer.add(menuBar,BorderLayout.NORTH);
		refreshRootPanel();
	}
	
	/**
	 * Only swaps what the bottom container shows; a null component leaves it empty. Whether the
	 * bottom area appears is governed by setBottomPanelVisible.
	 */
	public final void setBottomPanel(JComponent bottomComponent) {
		if(this.bottomComponent!=null) {
			bottomContainer.remove(this.bottomComponent);
		}
		this.bottomComponent=bottomComponent;
		if (bottomComponent!=null) {
			bottomContainer.add(bottomComponent,BorderLayout.CENTER);
		}
		verticalSplit.revalidate();
		verticalSplit.repaint();
	}

	
	public final Component getOuterLeftPanel() {
		return this.outerLeftComponent;
	}
	
    /**
     * A non-null component puts the container in WEST and resets its preferred width to 200 every
     * time, so a new panel starts at that width. Null removes the container and zeroes its width.
     */
    public final void setOuterLeftPanel(JComponent outerLeftComponent) {
		if (this.outerLeftComponent != null) {
		    outerLeftContainer.remove(this.outerLeftComponent);
		}
		this.outerLeftComponent=outerLeftComponent;

		if (outerLeftComponent != null) {
            addToRootPanel(outerLeftContainer, BorderLayout.WEST);
            outerLeftContainer.add(outerLeftComponent,BorderLayout.CENTER);
            Components.setPreferredWidth(outerLeftContainer, 200);
		} else {
            removeFromRootPanel(outerLeftContainer);
		    Components.setPreferredWidth(outerLeftContainer, 0);
		}
	    outerLeftContainer.revalidate();
	    refreshRootPanel();
	    outerLeftContainer.repaint();             
	}

    public final Component getOuterRightPanel() {
		return outerRightComponent;
	}
    
    public final boolean getOuterRightPanelVisible() {
    	return outerRightPanelVisible;
    }

    public final void setOuterRightPanelVisible(boolean visible) {
    	this.outerRightPanelVisible = visible;
    	updateOuterRightLayout();
    }
	
	/**
	 * defaultWidth becomes the container's preferred width whenever a non-null component is set.
	 * The container appears in EAST only once setOuterRightPanelVisible(true) has been called,
	 * since that flag starts false.
	 */
	public final void setOuterRightPanel(Component outerRightComponent, int defaultWidth) {
	    if (this.outerRightComponent != null) {
	        outerRightContainer.remove(this.outerRightComponent);
	        this.outerRightComponent = null;
	    }
	    if (outerRightComponent != null) {	        
	    	this.outerRightComponent = outerRightComponent;
	        outerRightContainer.add(outerRightComponent, BorderLayout.CENTER);
	        Components.setPreferredWidth(outerRightContainer, defaultWidth);
	        this.outerRightComponent.revalidate();
	        this.outerRightComponent.repaint();
	    }
	    updateOuterRightLayout();  
	}
	
    /**
     * display or hide outerRightContainer in rootPanel
     */
    private void updateOuterRightLayout() {
        if (outerRightPanelVisible && outerRightComponent != null) {
            // Added only when not there: adding it again moves it behind the center panel, and
            // done while the root panel validates (the side bar's viewport reports its changes
            // then), it makes that validation skip the center panel, which stays unlaid (0x0).
            if (outerRightContainer.getParent() != rootPanel) addToRootPanel(outerRightContainer, BorderLayout.EAST);
        } else {
        	removeFromRootPanel(outerRightContainer);
        }
        outerRightContainer.revalidate();
        outerRightContainer.repaint();           
        refreshRootPanel();
    }

	public final boolean isTopPanelVisible() {
		return topPanelVisible;
	}	
	
	public final Component getTopPanel() {
		return topComponent;
	}

	/**
	 * topPanelVisible only records whether a component is installed; no setter hides the top bar
	 * separately.
	 */
	public final void setTopPanel(JComponent jcomponent) {
		if (this.topComponent != null) {
			removeFromRootPanel(this.topComponent);
			this.topComponent=null;
		}
		if (jcomponent != null) {
			topPanelVisible=true;
            this.topComponent=jcomponent;
            addToRootPanel(topComponent, BorderLayout.NORTH);
		} else {
			topPanelVisible = false;
			// nothing to add...
		}
		refreshRootPanel();
	}

	
    /**
     * Removing the old component first keeps it from staying in SOUTH after it is replaced. The
     * status bar starts hidden, so a new component shows only after setStatusPanelVisible(true).
     */
    public final void setStatusPanel(JComponent jcomponent) {
	    if (this.statusComponent != null) {
            removeFromRootPanel(this.statusComponent);
	    }
	    this.statusComponent=jcomponent;
	    updateStatusLayout();
	}

    public final boolean isStatusPanelVisible() {
        return statusPanelVisible;
    }

    public final void setStatusPanelVisible(boolean visible) {
        this.statusPanelVisible = visible;
        updateStatusLayout();
    }
    
    /**
     * The unconditional removal lets one path serve both showing and hiding; the component is
     * re-added only when it is present and flagged visible.
     */
    private void updateStatusLayout() {
        if (this.statusComponent != null) {
            removeFromRootPanel(this.statusComponent);
        }
        if (statusComponent != null && statusPanelVisible) {
            addToRootPanel(statusComponent, BorderLayout.SOUTH);
        }
        refreshRootPanel();
    }
    
	public final JComponent getComponent(){
		return rootPanel;
	}
	
	/**
	 * Returns the right-side container itself, unlike getOuterRightPanel, which returns the
	 * component placed in it.
	 */
	public final JPanel getRightPanel() {
		return outerRightContainer;
	}
	
	public final void resetSplitToPreferredLocation() {
       	verticalSplit.resetToPreferredSizes();    			
    }


}
