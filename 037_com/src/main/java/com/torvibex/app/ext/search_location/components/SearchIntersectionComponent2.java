package com.torvibex.app.ext.search_location.components;

import com.torvibex.app.ext.search_location.model.SearchCoordinateIntersection;
import com.torvibex.app.ext.search_location.model.SearchUtils;
import com.torvibex.app.ext.search_location.types.SearchControl;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.message.Message;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicTextFieldUI;
import javax.swing.text.JTextComponent;

/**
 * Text field UI for the second street of an intersection search. Its autocomplete values come from
 * the intersections found for the text of the first street component. It listens to focus and keys
 * on its own field, and to keys on its popup.
 */
public class SearchIntersectionComponent2
	extends BasicTextFieldUI implements ActionListener, FocusListener, KeyListener
{
	/** Search location control. */
	private SearchControl searchControl;
	/** First street name. */
	private SearchIntersectionComponent intersectionComponent;
	/** Label next to combo box. */
	private JLabel label;
	
	/** Intersections. */
	private ArrayList<SearchCoordinateIntersection> intersections;
	/** Flag of user entered text or not. */
	private boolean hasText;
	/** Width of text (in pixels). */
	private int textWidth;
	/** Values for autocomplete. */
	private ArrayList<String> menuValues;
	/** Popup menu. */
	private JPopupMenu popup;
	
	/**
	 * Create a new SearchIntersectionComponent2.
	 * @param search Search location control.
	 * @param sic First street name.
	 * @param l Label next to combo box.
	 */
	public SearchIntersectionComponent2(SearchControl search,
		SearchIntersectionComponent sic, JLabel l)
	{
		searchControl = search;
		intersectionComponent = sic;
		label = l;
		intersections = null;
		
		// Create autocomplete popup menu.
		menuValues = new ArrayList<String>();
		popup = new JPopupMenu();
		// The popup gets this key listener so that Enter on a selected item reaches keyReleased
		// with the popup as source.
		popup.addKeyListener(this);
		popup.setVisible(false);
	}
	
	/**
	 * Clear search values,
	 */
	public void clear()
	{
		updateIntersections(null);
	}
	
	/**
	 * Focus on this text field.
	 */
	public void focus()
	{
		getComponent().requestFocus();
	}
	
	/**
	 * Update internal intersections values.
	 * @param list Intersections.
	 */
	private void updateIntersections(
		ArrayList<SearchCoordinateIntersection> list)
	{
		// Replaces the intersections and empties the field, the menu values and the label. Null
		// clears everything and shows "0" only if the field has focus. Otherwise the label shows
		// the number of names collected, not the number of intersections.
		intersections = list;
		
		// Update autocomplete values.
		getComponent().setText("");
		menuValues.clear();
		label.setText("");
		if(intersections != null)
		{
			ArrayList<String> valueList = new ArrayList<String>();
			for(int i=0 ; i<intersections.size() ; i++)
			{
				SearchCoordinateIntersection intersection =
					intersections.get(i);
				// An intersection may add more than one name, so valueList can be longer than
				// intersections.
				intersection.addToList(valueList);
			}
			menuValues.addAll(valueList);
			label.setText("" + valueList.size());
		}
		else
		{
			if(getComponent().hasFocus())
			{
				label.setText("0");
			}
		}
		
		// Display popup menu if valid values have been found.
		JTextComponent c = getComponent();
		String text = c.getText();
		if(text.trim().length() == 0)
		{
			if(SearchUtils.showPopup(menuValues))
			{
				SearchUtils.fillPopup(popup, menuValues, this);
				int count = popup.getComponentCount();
				if(count > 0)
				{
					popup.setVisible(true);
					int h = c.getHeight();
					// The popup opens at x 0 because the field is empty, 2 pixels below its bottom
					// edge. Focus is then asked back so typing keeps going to the field.
					popup.show(c, 0, h+2);
					c.requestFocus();
				}
			}
		}
	}
	
	/**
	 * Repaint text.
	 */
	private void repaintText()
	{
		if(getComponent() != null)
		{
			getComponent().repaint();
		}
	}

	/**
	 * Paint this component.
	 * @param og Graphics.
	 */
	@Override
	protected void paintSafely(Graphics og)
	{
		super.paintSafely(og);
		// hasText is reset on every paint and set true only for non-empty text. keyReleased reads
		// it, so it reflects the last paint, not the current document.
		hasText = false;
		
		Graphics2D g = (Graphics2D) og;
		JTextComponent c = getComponent();
		Font f = c.getFont();
		int fs = f.getSize();
		int w = c.getWidth();
		int h = c.getHeight();
		String txt = c.getText();
		
		g.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		// Vertically centred baseline, e.g. h 24 and font size 12 give 24-6-1 = 17.
		int y = h-(h-fs)/2-1;
		
		if(txt.length() == 0)
		{
			// An empty field draws the hint text of option 1 and skips measuring, so textWidth
			// keeps its previous value.
			String text = searchControl.getOption(1);
			if(text != null)
			{
				SearchUtils.drawStartText(g, text, y, c.hasFocus());
			}
			return;
		}
		
		FontMetrics fm = g.getFontMetrics();
		int wt = fm.stringWidth(txt);
		// Pixel width of the whole text. keyReleased uses it as the popup's x offset so the popup
		// follows the typed text.
		textWidth = wt;
		hasText = true;
	}
	
	/**
	 * Callback method for "focus gained".
	 * @param e Focus event.
	 */
	public void focusGained(FocusEvent e)
	{
		// Intersections are queried only while no popup is open and the field is empty, so
		// refocusing after a choice keeps the text.
		if(!popup.isVisible() && getComponent().getText().length() == 0)
		{
			// Show intersections with the first street name, if this field is empty.
			String text = intersectionComponent.getText();
			Message.print(
				"SearchIntersectionComponent2",
				"Show intersections with text : " + text);
			ArrayList<SearchCoordinateIntersection> list =
				searchControl.showIntersections(text);
			if(list != null)
			{
				for(int i=0 ; i<list.size() ; i++)
				{
					SearchCoordinateIntersection intersection =
						list.get(i);
					intersection.print(i);
				}
			}
			
			// Update internal values.
			updateIntersections(list);
			
			// Display popup menu if valid values have been found.
			JTextComponent c = getComponent();
			// updateIntersections may already have shown the popup. This check avoids showing it a
			// second time.
			if(!popup.isVisible() && c.hasFocus())
			{
				ArrayList<String> values = menuValues;
				if(SearchUtils.showPopup(values))
				{
					SearchUtils.fillPopup(popup, values, this);
					int count = popup.getComponentCount();
					if(count > 0)
					{
						popup.setVisible(true);
						int h = c.getHeight();
						popup.show(c, 0, h+2);
						c.requestFocus();
					}
				}
			}
		}
		
		intersectionComponent.checkPopup();
		getComponent().requestFocus();
		repaintText();
	}
	
	/**
	 * Callback method for "focus lost".
	 * @param e Focus event.
	 */
	public void focusLost(FocusEvent e)
	{
		repaintText();
	}
	
	/**
	 * Install listeners.
	 */
	@Override
	protected void installListeners()
	{
		super.installListeners();
		getComponent().addFocusListener(this);
		getComponent().addKeyListener(this);
	}

	/**
	 * Uninstall listeners.
	 */
	@Override
	protected void uninstallListeners()
	{
		super.uninstallListeners();
		getComponent().removeFocusListener(this);
		getComponent().removeKeyListener(this);
	}
	
	/**
	 * Callback method for autocomplete menu.
	 * @param e Action event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// A chosen name replaces the whole field text, and the count label is blanked.
		Object o = e.getSource();
		if(o instanceof JMenuItem)
		{
			JMenuItem mi = (JMenuItem) o;
			String s = mi.getText();
			getComponent().setText(s);
			label.setText("");
			getComponent().requestFocus();
			repaintText();
		}
	}
	
	/**
	 * Callback method for "key pressed".
	 * @param e Key event.
	 */
	public void keyPressed(KeyEvent e)
	{
	}
	
	/**
	 * Callback method for "key released".
	 * @param e Key event.
	 */
	public void keyReleased(KeyEvent e)
	{
		if(e.getSource() == getComponent())
		{
			// Text field.
			if(e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Enter does nothing until intersections are loaded. Every intersection whose
				// names contain the text adds its coordinate, so the array may hold several
				// coordinates or none.
				if(intersections != null)
				{
					String name = getComponent().getText();
					ArrayList<Coordinate> cs =
						new ArrayList<Coordinate>();
					for(int i=0 ; i<intersections.size() ; i++)
					{
						SearchCoordinateIntersection intersection =
							intersections.get(i);
						if(intersection.containsName(name))
						{
							cs.add(intersection.getCoordinate());
						}
					}
					searchControl.doSearchWithIntersections(
						cs.toArray(new Coordinate[0]));
				}
			}
			else if(e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				if(popup.isVisible())
				{
					popup.requestFocus();
					// Selecting the first item is deferred until focus has moved to the popup. The
					// item is read when the key is handled, while the popup is visible.
					SwingUtilities.invokeLater(new Runnable()
					{
						private JMenuItem item =
							(JMenuItem) popup.getComponent(0);
						public void run()
						{
							MenuElement[] me =
								new MenuElement[]{popup, item};
							MenuSelectionManager.defaultManager().
								setSelectedPath(me);
						}
					});
				}
			}
			else
			{
				if(hasText)
				{
					JTextComponent c = getComponent();
					String text = c.getText();
					// Exact match.
					boolean exact = searchControl.exactMatch(1);
					// Fill popup menu.
					ArrayList<String> list =
						SearchUtils.fillMenuList(menuValues, text, exact);
					
					if(text.length() != 0)
					{
						// Shows matches over total, e.g. "3/12".
						label.setText(list.size() + "/" + menuValues.size());
					}
					else
					{
						label.setText("" + menuValues.size());
					}
					
					SearchUtils.fillPopup(popup, list, this);
					int count = popup.getComponentCount();
					if(count > 0)
					{
						popup.setVisible(true);
						int h = c.getHeight();
						popup.show(c, textWidth, h+2);
						c.requestFocus();
					}
					else
					{
						if(popup.isVisible())
						{
							popup.setVisible(false);
						}
					}
				}
				else
				{
					// The last paint saw an empty field, so the popup is hidden and only the total
					// count is shown.
					if(popup.isVisible())
					{
						popup.setVisible(false);
					}
					if(menuValues.size() > 0)
					{
						label.setText("" + menuValues.size());
					}
					else
					{
						label.setText("");
					}
				}
			}
		}
		else if(e.getSource() == popup)
		{
			if(e.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// 0 = popup menu.
				// 1 = selected item.
				MenuSelectionManager mgr =
					MenuSelectionManager.defaultManager();
				MenuElement[] me = mgr.getSelectedPath();
				// A path of exactly popup plus item is handled. No selection or any other depth is
				// ignored.
				if(me.length == 2)
				{
					JMenuItem mi = (JMenuItem) me[1];
					String s = mi.getText();
					getComponent().setText(s);
					popup.setVisible(false);
					getComponent().requestFocus();
				}
			}
		}
	}
	
	/**
	 * Callback method for "key typed".
	 * @param e Key event.
	 */
	public void keyTyped(KeyEvent e)
	{
	}
}
