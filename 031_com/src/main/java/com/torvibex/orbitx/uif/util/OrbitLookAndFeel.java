package com.torvibex.orbitx.uif.util;

import com.torvibex.tool.Components;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitColor;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.OrbitFont;
import com.torvibex.tool.ui.border.LineBorder;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.OPopupWrapper;
import com.torvibex.tool.ui.component.OTabPanel;
import com.torvibex.tool.ui.component.OToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Static helpers that give sidebar and toolbar components a shared size, spacing and style.
 */
public class OrbitLookAndFeel {
	
	/**
	 * Standard component height in pixels. The file selection text field and button are sized from
	 * it.
	 */
	public static final int HEIGHT_COMP = 22; 

	/**
	 * Gap passed to every toolbar built by the file panel helpers.
	 */
	public static final int BLOCK_SPACE = 2;
	
	/**
	 * A fixed 24x24 size with zero margin, so the icon fills the button.
	 */
	public static void setSizeAndMargin(JButton b){
		b.setPreferredSize(new Dimension(24,24));
		b.setMargin(new Insets(0, 0, 0, 0));
	}
	
	public static Color getFocusColor(){
		return Color.decode("#BCB828");
	}
	
	public static void setFixedWideWidth(JComponent jc) {
		Components.setPreferredWidth(jc,220);
	}
	
	public static void setFixedWidth(JComponent jc) {
		Components.setPreferredWidth(jc,195);
	}
	
	/**
	 * The width is 250 minus margin. For example, a margin of 30 gives 220, the same as
	 * setFixedWideWidth. A margin above 250 gives a negative width.
	 */
	public static void setFixedWidth(JComponent jc,int margin) {
		Components.setPreferredWidth(jc,250-margin);
	}
	
	public static void setFixedSize(JComponent jc) {
		jc.setPreferredSize(new Dimension(200,OrbitLookAndFeel.HEIGHT_COMP));
	}
	
	public static JButton createButtonShowPreferences(ActionListener listener) {
		JButton b = OrbitComponents.createButton(Resources.getImageIcon("action_preferences.png"), null);
		setSizeAndMargin(b);
		b.addActionListener(listener);
		return b;
	}
	
	/**
	 * The tooltip is optional. Unlike createButtonShowPreferences, this button keeps its default
	 * size and margin.
	 */
	public static JButton createButtonRefresh(ActionListener listener, String tooltip) {
		JButton b;
		b = OrbitComponents.createButton(new ImageIcon(Resources.getImage("refresh_data.png")));
		b.addActionListener(listener);
		if (tooltip != null) 
			b.setToolTipText(tooltip);

		return b;
	}
	/**
	 * Creates a generic button with a gear icon, for use in options menus.
	 * Further elements should be added to the 'options' menu (such as the 
	 * "Show preference" action).
	 */
	public static OMenuButton createOptionsMenuButton() {
		OMenuButton b = new OMenuButton(Resources.getImageIcon("action_gear.png"));
		b.setMenuItemDefaults(true, true, false);
		return b;
	}
	
	/**
	 * Creates a icon label showing a red 8x8 pixels dot.
	 */
	public static JLabel createLabelRedDot(String tooltip) {
		JLabel l = OrbitComponents.createLabel(Resources.getImageIcon("ogx_dot8_red.png"));
		if (tooltip != null) l.setToolTipText(tooltip);
		return l;
	}

	/**
	 * Creates a icon label showing a yellow 8x8 pixels dot.
	 */
	public static JLabel createLabelYellowDot(String tooltip) {
		JLabel l = OrbitComponents.createLabel(Resources.getImageIcon("ogx_dot8_yellow.png"));
		if (tooltip != null) l.setToolTipText(tooltip);
		return l;
	}
	
	public static OPopupWrapper<JButton> createPopupButton(JButton button, JPopupMenu menu) {
		OPopupWrapper<JButton> b = new OPopupWrapper<JButton>(button, null);
		b.setPopupMenu(menu);
		return b;
	}
	
	public static OTabPanel createSideBarTabbedPane() {
		// Uses a height ratio of 0.5.
		return createSideBarTabbedPane(0.5f);
	}
	
	public static OTabPanel createSideBarTabbedPane(float heightRatio) {
		OTabPanel c = OrbitComponents.createTabPanel(heightRatio);
		Components.addBorder(c, new EmptyBorder(5,0,0,0));
		return c;
	}
	
	/**
	 * Creates a JLabel object suitable to be used as a heading in the tool-bars.
	 * @param title Label heading string.
	 * @return Resulting JLabel.
	 */
	public static JLabel createSideBarHeadingForTools(String title) {
		JLabel c = OrbitComponents.createLabel(title);
		c.setFont(OrbitFont.getSubHeaderFont());
		c.setBorder(new EmptyBorder(0,5,0,0));
		return c;
	}
	
	public static JComponent createSideBarRadioButtonHeading(JRadioButton button) {
		// 11-point bold, derived from the button's current font.
		button.setFont(button.getFont().deriveFont(11.f).deriveFont(Font.BOLD));
		return button;
	}
	
	/**
	 * Zero insets, used as both the inner and the outer spacing of untitled panels.
	 */
	private static Insets emptySpacing = new Insets(0,0,0,0);
	
	/**
	 * Creates a JPanel which have a titled border, along with the passed JComponent objects on
	 * it separated one from another by a default space and aligned vertically.
	 * @param title
	 * @param titled
	 * @param comps
	 * @return
	 */
	public static JPanel createSideBarTitledPanel(String title, boolean titled, JComponent ...comps) {
		// Uses a default spacing of 5 between components.
		return createSideBarTitledPanel(title, titled, 5, comps);
	}
	
	/**
	 * Creates a JPanel which have a titled border, along with the passed JComponent objects on
	 * it separated one from another by a space of <i>spacing</i>.
	 * @param title
	 * @param titled
	 * @param spacing
	 * @param comps
	 * @return
	 */
	public static JPanel createSideBarTitledPanel(String title, boolean titled, int spacing,  JComponent ...comps) {
		
		JPanel p = createSideBarTitledPanel(title, titled);
		
		for (JComponent c : comps) {
			// null entries are skipped, so callers can pass optional components in place.
			if (c != null) p.add(c, VerticalLayout.place(spacing, true));
		}
		
		return p;
	}
	
	/**
	 * Creates a JPanel which have a titled border suitable for putting in the sidebar. 
	 * 
	 * @param title
	 * @return
	 */
	public static JPanel createSideBarTitledPanel(String title, boolean titled) {
		
		JPanel p = OrbitComponents.createPanel(new VerticalLayout(5, 0.f));
		// Both branches cast the result to RoundLineBorder, so createTitledBorder must return that
		// type or the cast throws. The untitled branch keeps the same border type but removes its
		// spacing and turns off its rendering.
		if (titled) {
			RoundLineBorder b =  (RoundLineBorder) OrbitBorders.createTitledBorder(title, titled);
			p.setBorder(b);
		}else {
			RoundLineBorder b =  (RoundLineBorder) OrbitBorders.createTitledBorder(title);
			b.setInnerSpacing(emptySpacing);
			b.setOuterSpacing(emptySpacing);
			b.setRenderBorder(false);
			p.setBorder(b);
		}
		return p;
	}
	
	/**
	 * Creates a JPanel with a non-rendered titled border, along with the passed JComponent
	 * objects on it separated one from another by a default space and aligned vertically.
	 * 
	 * @param title
	 * @param comps
	 * @return
	 */
	public static JPanel createSideBarTitledPanel(String title, JComponent ...comps) {
		// This overload always builds an untitled panel.
		return createSideBarTitledPanel(title, false, comps);
	}

	public static JPanel createSideBarPanel() {
		return createSideBarPanel(new VerticalLayout(5, 0.0f));
	}

	public static JPanel createSideBarPanel(LayoutManager layout) {
		// The setting must name a PanelStyle constant exactly, or valueOf throws
		// IllegalArgumentException. It defaults to RoundedFlat.
		String id = Settings.get("torvibex.sidebar.panelstyle", OrbitComponents.PanelStyle.RoundedFlat.toString());
		return OrbitComponents.createPanel(OrbitComponents.PanelStyle.valueOf(id), layout);
	}
	
	public static JPanel createFileOptionsMenuSideBarPanel(String title, JTextField field, 
			ToolAction[] options) {
		
		OToolBar bar = OrbitComponents.createToolBar(OrbitLookAndFeel.BLOCK_SPACE);
		// All four file panel helpers size the field to 122x25.
		field.setPreferredSize(new Dimension(122, 25));
		bar.add(field);
		OMenuButton button = OrbitLookAndFeel.createOptionsMenuButton();
		// Each option becomes one menu item, in array order. An empty array leaves the gear menu
		// empty.
		for (int i = 0; i < options.length; i++)
			button.add(options[i].createMenuItem(null, true,false,true));
		bar.add(button.getComponent());
		bar.setBorder(OrbitBorders.createTitledBorder(title));
		return bar;
		
	}
		
	public static JPanel createFileOptionsMenuSideBarPanel(JTextField field, OMenuButton button) {
		
		OToolBar bar = OrbitComponents.createToolBar(OrbitLookAndFeel.BLOCK_SPACE);
		field.setPreferredSize(new Dimension(122, 25));
		bar.add(field);
		bar.add(button.getComponent());
		
		bar.setBorder(OrbitBorders.createTitledBorder(Settings.getLanguage("torvibex_tools.file.title","File")));
		return bar;
		
	}
	
	public static JPanel createFileSideBarPanel(String title, JTextField field, 
			ToolAction action) {
		
		OToolBar bar = OrbitComponents.createToolBar(OrbitLookAndFeel.BLOCK_SPACE);
		field.setPreferredSize(new Dimension(122, 25));
		bar.add(field);
		bar.add(createSideBarPanelButton(action));
		bar.setBorder(OrbitBorders.createTitledBorder(title));
		return bar;
		
	}
	
	/**
	 * This variant has no titled border. The toolbar is wrapped in a RoundedFlat panel instead.
	 */
	public static JPanel createFileSideBarPanel(JTextField field, 
			ToolAction action) {
		
		OToolBar bar = OrbitComponents.createToolBar(OrbitLookAndFeel.BLOCK_SPACE);
		field.setPreferredSize(new Dimension(122, 25));		
		bar.add(field);
		bar.add(createSideBarPanelButton(action));
		JPanel p = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat);
		p.add(bar);
		return p;
		
	}
	
	public static JButton createSideBarPanelButton(ToolAction action) {
		return createSideBarPanelButton(action, false, true, true);
	}
	
	public static JButton createSideBarPanelButton(ToolAction action, boolean isMenuItem,
												boolean withIcon, boolean withText) {
		return createSideBarPanelButton(
				action.createButton(withText, withIcon, true));
	}
	
	/**
	 * Turns off both the fill and the border painting, so the button draws only its icon and text.
	 */
	public static JButton createSideBarPanelButton(JButton button) {
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		return button;		
	}
	
	/**
	 * Retrieve a button containing the "file selection" icon and triggering the
	 * passed action.
	 * 
	 * @param action
	 * @return
	 */
	public static JButton getFileSelectionButton(ToolAction action) {
		// Sets the icon on the passed action itself, not only on the returned button.
		action.setIcon(new ImageIcon(Resources.getImage("file_selection.gif")));
		JButton b = action.createButton(false, true, true);
		b.setPreferredSize(new Dimension(20, OrbitLookAndFeel.HEIGHT_COMP));
		return createSideBarPanelButton(b);
	}
	
	public static JButton getFileSelectionButton() {
		JButton b = OrbitComponents.createButton(new ImageIcon(Resources.getImage("file_selection.gif")));
		// 24 wide (HEIGHT_COMP + 2) by 22 high.
		b.setPreferredSize(new Dimension(OrbitLookAndFeel.HEIGHT_COMP+2, OrbitLookAndFeel.HEIGHT_COMP));
		return createSideBarPanelButton(b);		
	}
	
	public static JTextField getFileSelectionTextField() {
		JTextField b = OrbitComponents.createTextFieldNotEditable();
		setFixedSize(b);
		return b;
	}
	
	public static JTextField getFileSelectionTextField(int dim) {
		JTextField b = OrbitComponents.createTextFieldNotEditable();
		b.setPreferredSize(new Dimension(dim, OrbitLookAndFeel.HEIGHT_COMP));
		return b;		
	}
	
	/**
	 * Convenience method for retrieving a panel already correctly filled with a file text field 
	 * and a file selection button.
	 * 
	 * @param field 	Text field that will contains the selected file path.
	 * @param button 	Button that will trigger action.
	 * @return			Panel already correctly filled.
	 */
	public static JPanel getFileSelectionPanel(JTextField field, JButton button) {
		JPanel p = OrbitComponents.createPanel(new HorizontalLayout());
		p.add(field, HorizontalLayout.place(0, false, true));
		p.add(button, HorizontalLayout.place(0));
		return p;
	}
	
	
	public static JTextField getSymbolSelectionTextField() {
		JTextField b = OrbitComponents.createTextFieldNotEditable();
		b.setPreferredSize(new Dimension(120, OrbitLookAndFeel.HEIGHT_COMP));
		return b;
	}
	
	public static JButton getSymbolSelectionButton() {	
		JButton b = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.symbol_selection.button","Symbol"));
		b.setToolTipText(Settings.getLanguage("torvibex_tools.csymbol_selection.button.tooltip","Choose a symbol from a list"));
		b.setPreferredSize(new Dimension(60,OrbitLookAndFeel.HEIGHT_COMP));
		return b;
	}
	
	public static JTextField getCRSSelectionTextField() {
		JTextField b = OrbitComponents.createTextFieldNotEditable();
		b.setPreferredSize(new Dimension(120, OrbitLookAndFeel.HEIGHT_COMP));
		return b;		
	}
	
	public static JButton getCRSSelectionButton() {
		JButton b = OrbitComponents.createButton(Settings.getLanguage("torvibex_tools.crs_selection.button","CRS"));
		b.setToolTipText(Settings.getLanguage("torvibex_tools.crs_selection.button.tooltip","Choose a CRS from a list"));
		b.setPreferredSize(new Dimension(40,OrbitLookAndFeel.HEIGHT_COMP));
		return b;
	}
	
	/**
	 * Return a panel for the CRS selection. It is composed by a text field not editable 
	 * and a button "CRS" which it triggers the action.
	 *  
	 * @param field    The text field not editable.
	 * @param button   The button "CRS".
	 * @return   a panel for the CRS selection.
	 */
	public static JPanel getCRSSelectionPanel(JTextField field, JButton button) {
		return getCRSSelectionPanel(field, button, null);
	}
	
	public static JPanel getCRSSelectionPanel(JTextField field, JButton button, JLabel label) {
		JPanel p = OrbitComponents.createPanel(new HorizontalLayout());
		p.add(field, HorizontalLayout.place(0));
		p.add(button, HorizontalLayout.place(5));
		// The label is optional. Without it the panel holds only the field and the button.
		if(label!=null) {
			p.add(label, HorizontalLayout.place(0));
		}
		return p;
	}
	
	public static JToggleButton createSideBarPanelToggleButton(ToolAction action, boolean isMenuItem) {
		return createSideBarPanelToggleButton(action, isMenuItem, false, true, true);
	}
	
	public static JToggleButton createSideBarPanelToggleButton(ToolAction action, boolean isMenuItem,
								boolean isSelected, boolean withIcon, boolean withText) {
		return createSideBarPanelToggleButton(
				action.createToggleButton(isMenuItem, isSelected, withIcon, withText));
	}
	
	public static JToggleButton createSideBarPanelToggleButton(JToggleButton button) {
		// Only the border is removed. The content area stays filled, unlike the JButton variant.
		button.setBorderPainted(false);
		return button;
	}
		
	/**
	 * Walks all descendants depth first. Plain AWT children are neither recolored nor descended
	 * into. The root is not recolored here.
	 */
	private static void setBackgroundRecursive(JComponent root, Color color) {
		
		Component[] components = root.getComponents();
		// No children ends the recursion.
		if (components == null || components.length == 0)
			return;
		
		for (int i = 0; i < components.length; i ++) {
			Component c = components[i];
			if (c instanceof JComponent) {
				JComponent jc = (JComponent) c;
				jc.setBackground(color);
				setBackgroundRecursive(jc, color);
			}
		}		
	}
	
	/**
	 * The root is recolored here, because setBackgroundRecursive only handles its descendants.
	 */
	public static void setBackgroundColor(JComponent c) {
		c.setBackground(OrbitColor.GRAY_5);
		setBackgroundRecursive(c, OrbitColor.GRAY_5);
	}
	
	public static JPanel getTitlePanel(String title) {
		
		JLabel l1 = OrbitComponents.createLabel(title);
		// Relies on the current look and feel defining "Button.font". Without it, getFont returns
		// null and deriveFont throws.
		l1.setFont(UIManager.getFont("Button.font").deriveFont(Font.BOLD));
		l1.setBorder(new EmptyBorder(5,0,5,0));
		// This empty label exists only to carry a line border. In CENTER it sits beneath the title
		// in NORTH.
		JLabel l2 = OrbitComponents.createLabel("");
		l2.setBorder(new LineBorder(OrbitColor.GRAY_4, 0, 0, 1, 0));
		
		JPanel p = OrbitComponents.createPanel(new BorderLayout());
		p.setBorder(new EmptyBorder(0,0,5,0));
		p.add(l1, BorderLayout.NORTH);
		p.add(l2, BorderLayout.CENTER);
		return p;
	}
	
}
