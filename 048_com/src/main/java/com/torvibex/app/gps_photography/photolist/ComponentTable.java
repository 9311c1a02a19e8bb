/*
 * Lays out equally sized Swing components in a wrapping grid inside a scroll pane that scrolls in
 * one direction. Items go into a left-aligned FlowLayout panel with no gaps. After each change,
 * and on each resize of the watched scroll pane, relayout sets the panel's preferred size from the
 * item count and from how many items fit across the visible width or down the visible height. This
 * makes the flow wrap and the scroll range match the content. getComponent returns the scroll pane
 * to embed, and setUsingExternalScrollpane moves the content panel into another scroll pane.
 */
package com.torvibex.app.gps_photography.photolist;

import com.torvibex.tool.Components;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public class ComponentTable implements ComponentListener {
	/**
	 * -1 means no fixed size: applyItemSize then leaves that dimension alone, and the item size
	 * getters fall back to the first item's preferred size.
	 */
	private int itemWidth = -1;
	private int itemHeight = -1;
	
	/**
	 * Number of items that fit in one row (vertical mode) or one column (horizontal mode);
	 * relayout recomputes it.
	 */
	private int itemsPerLine;
	private JScrollPane scrollPane;
	private JPanel contentPanel;

	/**
	 * setScrollMode and relayout treat any value other than SCROLLMODE_VERTICAL as horizontal, but
	 * scrollTo acts only on these two values.
	 */
	public static final int SCROLLMODE_VERTICAL = 10;
	public static final int SCROLLMODE_HORIZONTAL = 20;

	private int scrollMode;

	public ComponentTable(int componentWidth, int componentHeight) {
        this(componentWidth, componentHeight, SCROLLMODE_VERTICAL);
	}

	public ComponentTable(int componentWidth, int componentHeight, int scrollMode) {
		contentPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		contentPanel.setOpaque(false);

		scrollPane = OrbitComponents.createScrollPane(contentPanel);
	    scrollPane.setAutoscrolls(true);

		// Each resize of the scroll pane triggers relayout, so the items-per-line count follows
		// the visible size.
		scrollPane.addComponentListener(this);

		{
			JScrollBar vScrollBar;
			vScrollBar = scrollPane.getVerticalScrollBar();
			// Each arrow click scrolls 35 pixels, on both scroll bars.
			vScrollBar.setUnitIncrement(35);
		}
		{
			JScrollBar hScrollBar;
			hScrollBar = scrollPane.getHorizontalScrollBar();
			hScrollBar.setUnitIncrement(35);
		}

		// The size is set before the mode, so this first relayout runs with scrollMode still 0 and
		// takes the horizontal branch; setScrollMode then lays out again in the requested mode.
		setComponentSize(componentWidth, componentHeight);
        setScrollMode(scrollMode);
	}

	public void setComponentSize(int componentWidth, int componentHeight) {
		this.itemWidth = componentWidth;
		this.itemHeight = componentHeight;
		relayout();
	}

    public void setScrollMode(int mode) {
        this.scrollMode = mode;

        if ( this.scrollMode == SCROLLMODE_VERTICAL ) {
            // The 500 along the scrolling direction is only a starting value; relayout replaces
            // the panel's preferred size once the scroll pane is large enough to hold an item.
            Components.setPreferredWidth(contentPanel, this.itemWidth);
            Components.setPreferredHeight(contentPanel, 500);

            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            Components.setPreferredWidth(contentPanel, 500);
            Components.setPreferredHeight(contentPanel, this.itemHeight);

            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }

        relayout();
    }
    
    /**
     * Moves the resize listener from the current scroll pane to the given one, and relayout then
     * installs the content panel as the new pane's view. The argument must not be null.
     */
    public void setUsingExternalScrollpane(final JScrollPane scrollPane) {
    	if ( this.scrollPane != null ) {
    		this.scrollPane.removeComponentListener(this);
    	}

    	this.scrollPane = scrollPane;
    	this.scrollPane.addComponentListener(this);

    	relayout();
    }
    
	private void applyItemSize(JComponent component) {
		if ( this.itemWidth > 0 ) {
			Components.setPreferredWidth(component, this.itemWidth);			
		}
		
		if ( this.itemHeight > 0 ) {
			Components.setPreferredHeight(component, this.itemHeight);
		}
	}

	public int size() {
		return contentPanel.getComponentCount();
	}

	public Component get(int index) {
		return contentPanel.getComponent(index);
	}

	/**
	 * The fixed size is applied before adding, so the flow layout places the item at the cell
	 * size.
	 */
	public void addComponent(JComponent component) {
		applyItemSize(component);

		contentPanel.add(component);

		relayout();
	}

	public void removeComponent(JComponent component) {
		applyItemSize(component);

		contentPanel.remove(component);

		relayout();
	}

	/**
	 * A null array leaves the table empty. Each addComponent call runs relayout on its own, and
	 * the final relayout also covers the empty case.
	 */
	public void setComponents(JComponent[] components) {
		int i;

		contentPanel.removeAll();

		if ( components != null ) {
			for(i = 0; i < components.length; i++ ) {
				addComponent(components[i]);
			}
		}

		relayout();
	}
	
	public void scrollTopLeft() {
        this.scrollPane.getHorizontalScrollBar().setValue(0);
        this.scrollPane.getVerticalScrollBar().setValue(0);
        contentPanel.repaint();
     }

	private void relayout() {
		if ( this.scrollMode == SCROLLMODE_VERTICAL ) {
            int cnt;

            cnt = contentPanel.getComponentCount();

			// Usable width divided by item width, so itemWidth must be nonzero. For example, a
			// 420-wide pane with a 20-wide bar and 100-wide items gives 4 per line; 10 items then
			// fill 2 rows with 2 left over, so the panel is 3 item heights tall. While the pane is
			// narrower than one item, the result is 0 and the size is left unchanged.
			this.itemsPerLine = ((scrollPane.getWidth() - scrollPane.getVerticalScrollBar().getWidth()) / this.itemWidth);
			if ( this.itemsPerLine != 0 ) {
                int rows,leftover;
				int neededHeight;

			 	rows = cnt / this.itemsPerLine;
			 	leftover = cnt % this.itemsPerLine;

			 	neededHeight = rows * this.itemHeight; if ( leftover != 0 ) { neededHeight += this.itemHeight; }
				contentPanel.setPreferredSize(new Dimension(this.itemWidth,neededHeight));
				// setSize is called as well as setPreferredSize so the panel takes its new extent
				// at once, before revalidate lays it out.
				contentPanel.setSize(contentPanel.getPreferredSize());
				contentPanel.revalidate();
			}
		} else {
			int cnt;

			cnt = contentPanel.getComponentCount();

			// The same computation along the height: the items per column decide how many item
			// widths the panel spans, so itemHeight must be nonzero.
			this.itemsPerLine = ((scrollPane.getHeight() - scrollPane.getHorizontalScrollBar().getHeight()) / this.itemHeight);
			if ( this.itemsPerLine != 0 ) {
				int rows,leftover;
				int neededWidth;

				rows = cnt / this.itemsPerLine;
				leftover = cnt % this.itemsPerLine;

				neededWidth = rows * this.itemWidth; if ( leftover != 0 ) { neededWidth += this.itemWidth; }
				contentPanel.setPreferredSize(new Dimension(neededWidth,this.itemHeight));
				contentPanel.setSize(contentPanel.getPreferredSize());
				contentPanel.revalidate();
			}
		}
		contentPanel.repaint();

        // Installs the content panel as the view of the current scroll pane, which also covers a
        // pane set by setUsingExternalScrollpane.
        scrollPane.getViewport().setView(contentPanel);
    }

	public void removeAll() {
		contentPanel.removeAll();
		relayout();
	}
    
	public JComponent getComponent() {
		return scrollPane;
	}

	public JPanel getContentPane() {
		return contentPanel;
	}

	public void refresh() {
		scrollPane.updateUI();
	}

	/**
	 * Request focus
	 */
	public void requestFocus() {
		contentPanel.requestFocusInWindow();
	}


	public void componentHidden(ComponentEvent e) { }
	public void componentMoved(ComponentEvent e) { }
	public void componentResized(ComponentEvent e) {
		relayout();
	}
	public void componentShown(ComponentEvent e) { }


    /**
     * Scroll to the given item
     */
    public void scrollTo(JComponent component) {
        if ( component == null ) { return; }
        
        // Lays the panel out first so the item's x and y are current before they are read;
        // subtracting 10 leaves a small margin before the item.
        contentPanel.getLayout().layoutContainer(contentPanel);
        if ( this.scrollMode == SCROLLMODE_VERTICAL ) {
            this.scrollPane.getVerticalScrollBar().setValue(component.getY() - 10);
        } else if ( this.scrollMode == SCROLLMODE_HORIZONTAL ) {
            this.scrollPane.getHorizontalScrollBar().setValue(component.getX() - 10);
        }
    }
    
    /**
     * Returns the fixed width if one is set, otherwise the first item's preferred width, or 0 when
     * the table is empty.
     */
    public int getItemComponentWidth() {
    	if ( itemWidth != -1 ) {
    		return itemWidth;
    	} else {
    		if ( contentPanel.getComponentCount() != 0 ) {
    			return contentPanel.getComponents()[0].getPreferredSize().width;
    		} else {
    			return 0;
    		}
    	}
    }

    public int getItemComponentHeight() {
        if ( itemHeight != -1 ) {
            return itemHeight;
        } else {
            if ( contentPanel.getComponentCount() != 0 ) {
                return contentPanel.getComponents()[0].getPreferredSize().height;
            } else {
                return 0;
            }
        }
    }
}
