package com.torvibex.app.ext.search_location.components;

import com.torvibex.app.ext.search_location.model.SearchUtils;
import com.torvibex.app.ext.search_location.types.SearchControl;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;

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
 * Text field UI for a search whose text holds several fields, one per option of the search
 * control. After the text it draws the remaining options in gray, and it offers autocomplete for
 * the last field.
 */
public class SearchLocationComponent
	extends BasicTextFieldUI implements ActionListener, FocusListener, KeyListener
{
	/** Search location control. */
	private SearchControl searchControl;
	/** Label next to combo box. */
	private JLabel label;
	
	/** Flag of user entered text or not. */
	private boolean hasText;
	/** Width of text (in pixels). */
	private int textWidth;
	/** Option index. */
	private int optionIndex;
	/** Autocomplete values for autocomplete menu. */
	private ArrayList<String> autocompleteValues;
	/** Popup menu. */
	private JPopupMenu popup;
	/** Values for label. */
	private ArrayList<String> labelValues;
	
	/**
	 * Create a new SearchLocationComponent.
	 * @param church Search location control.
	 * @param label Label next to combo box.
	 */
	public SearchLocationComponent(SearchControl church, JLabel label)
	{
		searchControl = church;
		this.label = label;
		
		// Create autocomplete popup menu.
		autocompleteValues = new ArrayList<String>();
		popup = new JPopupMenu();
		popup.addKeyListener(this);
		popup.setVisible(false);
		
		// Create label popup menu.
		labelValues = new ArrayList<String>();
		// Number of fields last synced to the search control. It starts at 1, the same value
		// paintSafely restores on empty text.
		optionIndex = 1;
	}
	
	/**
	 * Load label values.
	 * @param fieldNumber Number of current field.
	 */
	private void loadLabelValues(int fieldNumber)
	{
		labelValues.clear();
		// fieldNumber counts from 1 and the control counts from 0, e.g. field 2 loads the values
		// at index 1.
		labelValues.addAll(searchControl.getLabelValues(fieldNumber-1));
	}
	
	/**
	 * Get current fields.
	 * @return Array of current fields.
	 */
	private String[] currentFields()
	{
		if(hasText)
		{
			JTextComponent c = getComponent();
			String text = c.getText();
			String[] fields = SearchUtils.getFields(text);
			return fields;
		}
		else
		{
			// No fields when the last paint saw an empty field.
			return new String[0];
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
		hasText = false;
		
		Graphics2D g = (Graphics2D) og;
		JTextComponent c = getComponent();
		Font f = c.getFont();
		int fs = f.getSize();
		int w = c.getWidth();
		int h = c.getHeight();
		String txt = c.getText();
		boolean hasFocus = c.hasFocus();
		
		g.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		int y = h-(h-fs)/2-1;
		
		if(txt.length() == 0)
		{
			// Painting an empty field resets the control: back to the first option, search values
			// cleared from 1, label blanked.
			optionIndex = 1;
			searchControl.clearSearchValues(1);
			label.setText("");
			String text = searchControl.getOptionString();
			SearchUtils.drawStartText(g, text, y, hasFocus);
			return;
		}
		
		FontMetrics fm = g.getFontMetrics();
		int wt = fm.stringWidth(txt);
		textWidth = wt;
		hasText = true;
		
		// Draw option list.
		String[] fields = currentFields();
		String text = searchControl.getOptionString(fields);
		int oldCount = fields.length;
		// The option list starts 10 pixels right of the end of the text.
		SearchUtils.drawGrayText(g, text, wt+10, y);
		
		// Search values are synced only when the field count changed since the last paint. More
		// fields rebuild items from every non-empty field by its index, e.g. going from 1 to 2
		// fields sets items for indexes 0 and 1. Fewer fields clear values from the new count.
		if(optionIndex != oldCount)
		{
			if(optionIndex < oldCount)
			{
				// Add search values.
				ArrayList<AttributeRestrictionItem> items =
					new ArrayList<AttributeRestrictionItem>();
				for(int i=0 ; i<oldCount ; i++)
				{
					String value = fields[i];
					if(value.length() != 0)
					{
						AttributeRestrictionItem item =
							searchControl.getAttributeRestrictionItem(i, value);
						items.add(item);
					}
				}
				searchControl.setSearchValues(
					items.toArray(new AttributeRestrictionItem[0]));
			}
			else
			{
				searchControl.clearSearchValues(oldCount);
			}
			loadLabelValues(oldCount);
			label.setText(""+labelValues.size());
			// Stored so later paints with the same field count skip the sync.
			optionIndex = oldCount;
		}
		
		// Display popup menu if valid values have been found.
		String value = fields[oldCount-1];
		if(!popup.isVisible())
		{
			if(value.trim().length() == 0)
			{
				if(SearchUtils.showPopup(labelValues))
				{
					SearchUtils.fillPopup(popup, labelValues, this);
					int count = popup.getComponentCount();
					if(count > 0)
					{
						popup.setVisible(true);
						popup.show(c, textWidth, h+2);
						c.requestFocus();
					}
				}
			}
		}
	}
	
	/**
	 * Callback method for "focus gained".
	 * @param e Focus event.
	 */
	public void focusGained(FocusEvent e)
	{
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
	 * Build new text (using choosen item).
	 * @param chosen Choosen item.
	 * @return New text.
	 */
	private String buildNewText(String chosen)
	{
		String[] fields = currentFields();
		String text = SearchUtils.getNewText(fields, chosen);
		
		// ", " is appended only when the control has more options than there are fields, e.g. 3
		// options and 2 fields give "x, ".
		if(searchControl.numberOfOptions() <= fields.length)
		{
			return text;
		}
		else
		{
			return text + ", ";
		}
	}
	
	/**
	 * Callback method for autocomplete menu.
	 * @param e Action event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if(o instanceof JMenuItem)
		{
			JMenuItem mi = (JMenuItem) o;
			String text = mi.getText();
			String s = buildNewText(text);
			getComponent().setText(s);
			// The label is refilled on the next paint only if the field count changed.
			label.setText("");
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
				String text = getComponent().getText();
				// Enter passes the raw text, not the parsed fields.
				searchControl.doSearch(text);
			}
			else if(e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				if(popup.isVisible())
				{
					popup.requestFocus();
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
					String[] fields = currentFields();
					int size = fields.length;
					
					// Autocomplete values.
					autocompleteValues.clear();
					autocompleteValues.addAll(
						searchControl.getAutocompleteValues(size-1));
					// Label values.
					loadLabelValues(fields.length);
					
					int lastIndex = fields.length-1;
					// With no fields, lastIndex is -1 and lastField is empty.
					String lastField = fields.length > 0
						                   ? fields[lastIndex]
						                   : "";
						// Exact match.
					boolean exact = searchControl.exactMatch(lastIndex);
					// Fill autocomplete menu.
					ArrayList<String> aust =
						SearchUtils.fillMenuList(
							autocompleteValues, lastField, exact);
					SearchUtils.fillPopup(popup, aust, this);
					// Fill labels.
					if(searchControl.hasStoredAutocompleteValues(lastIndex))
					{
						label.setText("");
					}
					else
					{
						ArrayList<String> least = SearchUtils.fillLabelList(
							labelValues, lastField, exact);
						if(lastField.length() != 0)
						{
							// Label shows matching label values over all label values for the last
							// field.
							label.setText(least.size() + "/" + labelValues.size());
						}
						else
						{
							label.setText("" + labelValues.size());
						}
					}
					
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
					if(popup.isVisible())
					{
						popup.setVisible(false);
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
				if(me.length == 2)
				{
					JMenuItem mi = (JMenuItem) me[1];
					String text = mi.getText();
					String s = buildNewText(text);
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
