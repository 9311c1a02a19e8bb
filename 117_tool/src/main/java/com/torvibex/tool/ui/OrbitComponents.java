/*
 * Builds Swing components in a shared house style through static factory methods. Where a widget
 * family has a style enum, one central method branches on it. Each branch installs a custom UI
 * delegate, a border, a HudWidgetFactory widget or plain Swing defaults, and the method throws
 * when the style matches no branch. The shorter overloads fill in a DEFAULT_* style, null, or -1
 * for absent arguments before delegating there. Public static colors, roundings, margins and
 * insets are read when a component is built. init rewrites some of them, and OrbitColor's palette,
 * from the "system.lookandfeel" setting, so it has to run before creating components that should
 * carry the chosen look.
 */
package com.torvibex.tool.ui;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.explodingpixels.macwidgets.HudWindow;
import com.torvibex.tool.Colors;
import com.torvibex.tool.LookAndFeel;
import com.torvibex.tool.Strings;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.cursor.DefaultCursorSetter;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.border.GradientRoundBorder;
import com.torvibex.tool.ui.border.RoundLineBorder;
import com.torvibex.tool.ui.component.OAdvancedSlider;
import com.torvibex.tool.ui.component.OMenuButton;
import com.torvibex.tool.ui.component.ONumericTextField;
import com.torvibex.tool.ui.component.OTabPanel;
import com.torvibex.tool.ui.component.OToolBar;
import com.torvibex.tool.ui.component.WideComboBox;
import com.torvibex.tool.ui.plaf.ClearSearchListener;
import com.torvibex.tool.ui.plaf.OGradientButtonUI;
import com.torvibex.tool.ui.plaf.OGradientPanelUI;
import com.torvibex.tool.ui.plaf.OImageButtonUI;
import com.torvibex.tool.ui.plaf.OPreferenceButtonUI;
import com.torvibex.tool.ui.plaf.ORoundButtonUI;
import com.torvibex.tool.ui.plaf.OSmallSliderUI;
import com.torvibex.tool.ui.plaf.OTabButtonUI;
import com.torvibex.tool.ui.plaf.OTextFieldUI;
import com.torvibex.tool.ui.plaf.OrbitSplitPaneUI;
import com.torvibex.tool.ui.plaf.RoundTextFieldUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.text.Format;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SpinnerModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import javax.swing.tree.TreeNode;

/**
 * Factory for UI components
 *
 */
public final class OrbitComponents {

    /**
     * Picks the UI delegate or construction path in createButton and createToggleButton. Plain
     * keeps Swing's own button UI. Image, Gradient, Tab and Preference each install their own
     * delegate. Round and its First, Middle and Last variants share ORoundButtonUI and differ only
     * in a segment client property. Hud is accepted by createButton but createToggleButton has no
     * Hud branch, so passing it there throws a RuntimeException.
     */
    public static enum ButtonStyle {
        Plain, Image, Gradient, Round, RoundFirst, RoundMiddle, RoundLast, Tab, Preference, Hud
    }

    /**
     * Hud radio buttons come from HudWidgetFactory, which receives only the text, so an icon given
     * together with Hud is dropped. Plain builds a transparent JRadioButton and applies text and
     * icon itself.
     */
    public static enum RadioButtonStyle {
        Plain, Hud
    }

    /**
     * Chooses between the OTextFieldUI field and the HudWidgetFactory field in
     * createTextField(TextFieldStyle, String, int). The numeric text field factory takes this enum
     * but does not branch on it.
     */
    public static enum TextFieldStyle {
        Plain, Hud
    }

    /**
     * Hud check boxes are built by HudWidgetFactory from the text alone, so the icon argument has
     * no effect for that style. Plain check boxes are transparent JCheckBoxes.
     */
    public static enum CheckBoxStyle {
        Plain, Hud
    }

    /**
     * Plain and Transparent produce the same toolbar: both go through newToolBar with no border
     * set. Gradient and Rounded add a GradientRoundBorder or a RoundLineBorder to a fresh
     * OToolBar.
     */
    public static enum ToolbarStyle {
        Plain, Gradient, Rounded, Transparent
    }

    /**
     * Plain yields a transparent WideComboBox. Hud hands the model to HudWidgetFactory,
     * substituting an empty DefaultComboBoxModel when the model is null.
     */
    public static enum ComboBoxStyle {
        Plain, Hud
    }

    /**
     * Unlike the other style enums, an unmatched LabelStyle (including null) makes createLabel
     * throw IllegalArgumentException rather than a bare RuntimeException.
     */
    public static enum LabelStyle {
        Plain, Hud
    }

    /**
     * Plain sliders get an OSmallSliderUI plus look-and-feel specific border or font tweaks. Hud
     * sliders come from OSmallSliderUI.createHudSlider and get none of those tweaks.
     */
    public static enum SliderStyle {
        Plain, Hud
    }

    /**
     * RoundedFlat and RoundedFlatLight differ only in the background color handed to
     * RoundLineBorder. RoundedGradient uses a GradientRoundBorder between two palette grays.
     * Gradient installs OGradientPanelUI instead of a border. Plain is just a transparent JPanel.
     */
    public static enum PanelStyle {
        Plain, Gradient, RoundedFlat, RoundedFlatLight, RoundedGradient
    }

    /**
     * Borderless differs from Plain only under the Plastic or Quaqua look and feels, where it sets
     * a client property asking the tabbed pane not to paint a content border. Under any other look
     * and feel the two styles build identical panes.
     */
    public static enum TabbedPaneStyle {
        Plain, Borderless
    }

    /**
     * Plain dialogs are JDialogs with an opaque GRAY_7 content pane. Hud dialogs are the JDialog
     * wrapped by a HudWindow, and they need a Frame as parent.
     */
    public static enum DialogStyle {
        Plain, Hud
    }

    /**
     * Style used by every createLabel overload without a LabelStyle parameter, and so by the
     * heading label factories.
     */
    public static final LabelStyle DEFAULT_LABEL_STYLE = LabelStyle.Plain;

    /**
     * Buttons and toggle buttons created without an explicit style therefore get ORoundButtonUI
     * with no segment position, the same path as ButtonStyle.Round.
     */
    public static final ButtonStyle DEFAULT_BUTTON_STYLE = ButtonStyle.Round;

    public static final RadioButtonStyle DEFAULT_RADIOBUTTON_STYLE = RadioButtonStyle.Plain;

    public static final CheckBoxStyle DEFAULT_CHECKBOX_STYLE = CheckBoxStyle.Plain;

    public static final ToolbarStyle DEFAULT_TOOLBAR_STYLE = ToolbarStyle.Plain;

    public static final ComboBoxStyle DEFAULT_COMBOBOX_STYLE = ComboBoxStyle.Plain;

    public static final SliderStyle DEFAULT_SLIDER_STYLE = SliderStyle.Plain;

    public static final PanelStyle DEFAULT_PANEL_STYLE = PanelStyle.Plain;

    public static final DialogStyle DEFAULT_DIALOG_STYLE = DialogStyle.Plain;

    /**
     * Tabbed panes made without a style get the borderless client property when a Plastic or
     * Quaqua look and feel is active.
     */
    public static final TabbedPaneStyle DEFAULT_TABBEDPANE_STYLE = TabbedPaneStyle.Borderless;

    public static final TextFieldStyle DEFAULT_TEXTFIELD_STYLE = TextFieldStyle.Plain;

    /**
     * Holds the Color object GRAY_4 referenced when this class was initialized. Class
     * initialization runs before init's body, so init's later reassignment of OrbitColor.GRAY_4
     * does not reach this field. Only the Gradient toolbar border reads it, together with
     * ACTIVE_BOTTOM_GRADIENT_COLOR.
     */
    public static Color ACTIVE_TOP_GRADIENT_COLOR = OrbitColor.GRAY_4;

    public static Color ACTIVE_BOTTOM_GRADIENT_COLOR = OrbitColor.GRAY_2;

    /**
     * Fill handed to RoundLineBorder for RoundedFlat panels. Like the other copied colors it keeps
     * the shade object present at class initialization. FLAT_ROUNDED_BACKGROUND_ALT plays the same
     * role for RoundedFlatLight.
     */
    public static Color FLAT_ROUNDED_BACKGROUND = OrbitColor.GRAY_SHADE2;

    public static Color FLAT_ROUNDED_BACKGROUND_ALT = OrbitColor.GRAY_SHADE4;

    /**
     * Corner radius passed to RoundLineBorder and GradientRoundBorder for the rounded panel
     * styles, read on every createPanel call. init's fallback branch sets it to 0, so rounded
     * panels created after that get radius 0, while panels created earlier keep 10.
     */
    public static int DefaultRounding = 10;

    public static int DefaultTabRounding = 5;

    public static int DefaultButtonRounding = 3;

    /**
     * Used as the divider size of every split pane from createSplitPane: 4 pixels, or 5 once init
     * has taken its fallback branch.
     */
    public static int DefaultMargin = 4;

    /**
     * The same Insets instance is handed to every rounded panel border built by createPanel, and
     * DefaultOutset likewise.
     */
    public static Insets DefaultInset = new Insets(5, 5, 5, 5);

    public static Insets DefaultOutset = new Insets(0, 0, 0, 0);

    /**
     * Base value for getWorkspaceColor and its fallback when no setting applies. init replaces it
     * in two of its three branches. In the "16_be" branch it keeps the GRAY_7 object captured at
     * class initialization.
     */
    public static Color WORKSPACE_BACKGROUND = OrbitColor.GRAY_7;

    public static Color WORKSPACE_BACKGROUND_PANEL = OrbitColor.GRAY_1;

    /**
     * Computes the workspace color on each call, with nothing cached. When
     * Start.isStartupWorkspacecolor() returns true, the WORKSPACE_BACKGROUND field is returned
     * unchanged. Otherwise the "system.lookandfeel.workspacecolor" setting is read with a null
     * default. Its text goes to Colors.parseColor with the current field as the fallback argument.
     */
    public static Color getWorkspaceColor() {
        Color workspaceColor = WORKSPACE_BACKGROUND;

        if (!Start.isStartupWorkspacecolor()) {
            /**
             * parse the background color, rely on the default value if
             * necessary
             */
            String param = "system.lookandfeel.workspacecolor";
            workspaceColor = Colors.parseColor(Settings.get(param, null),
                    workspaceColor);
        }

        return workspaceColor;
    }

    /**
     * Applies the colors and roundings of the look and feel named in the
     * settings.
     */
    public static void init() {
        // Announces the step through Message, then compares the "system.lookandfeel" setting with
        // two known names via Strings.equals, falling through to a third style. Each branch only
        // assigns statics here or in OrbitColor, so a repeat call with the same setting writes the
        // same values again. Because factory methods read these statics at build time, components
        // made before init keep the earlier look.
        String msgSubject = "OrbitComponents";
        Message.print(msgSubject, "Initializing component styling.");

        String param = "system.lookandfeel";
        String lookAndFeel = Settings.get(param);

        // Replaces black, white and the seven grays with fixed RGB values, then calls
        // OrbitColor.setupShades(60) once the grays are in place. This branch leaves roundings,
        // DefaultMargin and the workspace fields untouched.
        if (Strings.equals(lookAndFeel, "16_be")) {
            Message.print(msgSubject, "Setting OGT_BE style.");

            OrbitColor.BLACK = new Color(0, 0, 0);
            OrbitColor.WHITE = new Color(255, 255, 255);

            OrbitColor.GRAY_7 = new Color(252, 252, 252);
            OrbitColor.GRAY_6 = new Color(230, 230, 230);
            OrbitColor.GRAY_5 = new Color(223, 223, 223);
            OrbitColor.GRAY_4 = new Color(192, 192, 192);
            OrbitColor.GRAY_3 = new Color(142, 142, 142);
            OrbitColor.GRAY_2 = new Color(132, 132, 132);
            OrbitColor.GRAY_1 = new Color(78, 78, 78);

            OrbitColor.setupShades(60);

        } else if (Strings.equals(lookAndFeel, "bentley")) {
            // Only the two workspace colors change here, copied from the other palette class.
            // OrbitColor's grays and the rounding and margin fields keep their startup values.
            Message.print(msgSubject, "Setting Bentley style.");

            WORKSPACE_BACKGROUND = BentleyColor.WORKSPACE_BACKGROUND;
            WORKSPACE_BACKGROUND_PANEL = BentleyColor.WORKSPACE_BACKGROUND_PANEL;

        } else {
            // Every setting value other than the two names above lands in this branch. It zeroes
            // the three rounding fields, widens DefaultMargin to 5, and parses six grays from hex
            // strings with null as the second parseColor argument.
            Message.print(msgSubject, "Setting GT style.");

            DefaultRounding = 0;
            DefaultTabRounding = 0;
            DefaultButtonRounding = 0;

            DefaultMargin = 5;

            // set GT colors
            OrbitColor.GRAY_7 = Colors.parseColor("#2B2B2B", null);
            OrbitColor.GRAY_6 = Colors.parseColor("#454545", null);
            OrbitColor.GRAY_5 = Colors.parseColor("#5E5E5E", null);
            OrbitColor.GRAY_4 = Colors.parseColor("#787878", null);
            OrbitColor.GRAY_3 = Colors.parseColor("#BFBFBF", null);
            OrbitColor.GRAY_2 = Colors.parseColor("#D9D9D9", null);
            // The chained assignment gives GRAY_1 and WORKSPACE_BACKGROUND the same parsed Color
            // object.
            WORKSPACE_BACKGROUND = OrbitColor.GRAY_1 = Colors.parseColor(
                    "#F2F2F2", null);
            // Runs after GRAY_7 was reassigned above, so the panel background takes the newly
            // parsed gray. Moving this line above that assignment would leave it on the startup
            // gray.
            WORKSPACE_BACKGROUND_PANEL = OrbitColor.GRAY_7;
        }
    }

    /**
     * A convenience function that abstracts handling the different types of
     * toolbars.
     *
     * @param orientation
     * @param ratio
     * @param plain       currently unused
     * @return
     */
    private static OToolBar newToolBar(int orientation, float ratio,
                                       boolean plain) {
        // Every call builds a new OToolBar from orientation and ratio alone and sets no border,
        // which is why Plain and Transparent toolbars look the same.
        OToolBar toolbar = new OToolBar(orientation, ratio);

        return toolbar;
    }

    /**
     * All three shorthand overloads use the Plain style. This one and the orientation-only
     * overload fix the ratio at 0.5f, and this one is also horizontal.
     */
    public static OToolBar createToolBar() {
        return createToolBar(DEFAULT_TOOLBAR_STYLE,
                SwingConstants.HORIZONTAL, 0.5f);
    }

    public static OToolBar createToolBar(int orientation) {
        return createToolBar(DEFAULT_TOOLBAR_STYLE, orientation, 0.5f);
    }

    public static OToolBar createToolBar(int orientation, float ratio) {
        return createToolBar(DEFAULT_TOOLBAR_STYLE, orientation, ratio);
    }

    public static OToolBar createToolBar(ToolbarStyle toolbarStyle,
                                         int orientation, float ratio) {
        // A null style matches none of the equality checks and ends in the RuntimeException at the
        // bottom, with "null" in its message.
        if (toolbarStyle == ToolbarStyle.Plain) {
            return newToolBar(orientation, ratio, true);

        } else if (toolbarStyle == ToolbarStyle.Gradient) {
            // The gradient border gets radius 0 and nulls for its last two arguments. Its colors
            // come from the ACTIVE_* fields, not directly from OrbitColor.
            int rounding = 0;

            OToolBar toolbar = new OToolBar(orientation, ratio);
            toolbar.setBorder(new GradientRoundBorder(rounding,
                    ACTIVE_TOP_GRADIENT_COLOR, ACTIVE_BOTTOM_GRADIENT_COLOR,
                    null, null));
            return toolbar;

        } else if (toolbarStyle == ToolbarStyle.Rounded) {
            OToolBar toolbar = new OToolBar(orientation, ratio);
            // The 10.0f radius is a literal, not DefaultRounding, so init's zeroing of roundings
            // does not affect Rounded toolbars. The second color is black with alpha 0, fully
            // transparent.
            toolbar.setBorder(new RoundLineBorder(10.0f, OrbitColor.GRAY_6,
                    new Color(0, 0, 0, 0)));
            return toolbar;

        } else if (toolbarStyle == ToolbarStyle.Transparent) {
            return newToolBar(orientation, ratio, true);

        } else
            throw new RuntimeException("Unknown toolbar type : " + toolbarStyle);
    }

    /**
     * A convenience function to handle all the different button types.
     *
     * @param icon
     * @param text
     * @param segments
     * @return
     */
    private static JButton newRoundButton(Icon icon, String text, String segments) {
        // Shared by the Round style and its three segmented variants, for buttons.
        // newRoundToggleButton repeats the same steps for toggles. Null text or icon leaves the
        // JButton default in place rather than clearing it.
        JButton jb = new JButton();

        ORoundButtonUI ui = new ORoundButtonUI();
        jb.setUI(ui);

        if (text != null)
            jb.setText(text);
        if (icon != null)
            jb.setIcon(icon);
        // Round passes null so no segment property is stored. RoundFirst, RoundMiddle and
        // RoundLast pass "first", "middle" and "last", which the UI side can read back from the
        // "JButton.segmentPosition" client property.
        if (segments != null) {
            jb.putClientProperty("JButton.segmentPosition", segments);
        }

        return jb;
    }

    /**
     * Routes through DEFAULT_BUTTON_STYLE, so a button without an explicit style is built by
     * newRoundButton with no segment position.
     */
    public static JButton createButton(Icon icon, String text) {
        return createButton(DEFAULT_BUTTON_STYLE, icon, text);
    }

    /**
     * Create a button of the specified type.
     *
     * @param buttonStyle Button style.
     * @param icon        Button icon.
     * @param text        Button text.
     * @return Created button.
     */
    public static JButton createButton(ButtonStyle buttonStyle, Icon icon,
                                       String text) {
        // Each branch either assigns jb, returns directly (Round) or throws, so a null style never
        // reaches the return with a null button.
        JButton jb = null;

        if (buttonStyle == ButtonStyle.Plain) {
            jb = new JButton();

            if (text != null)
                jb.setText(text);
            if (icon != null)
                jb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Image) {
            jb = new JButton();
            // Centering the X alignment matters only to containers such as BoxLayout that honor
            // alignment. The toggle button's Image branch does not set it.
            jb.setAlignmentX(Component.CENTER_ALIGNMENT);

            OImageButtonUI ui = new OImageButtonUI();
            jb.setUI(ui);

            if (text != null)
                jb.setText(text);
            if (icon != null)
                jb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Gradient) {
            jb = new JButton();

            OGradientButtonUI ui = new OGradientButtonUI();
            jb.setUI(ui);

            // The gradient UI paints the button body itself. Turning off border painting keeps the
            // look-and-feel border from being drawn over it.
            jb.setBorderPainted(false);

            if (text != null)
                jb.setText(text);
            if (icon != null)
                jb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Round) {
            return newRoundButton(icon, text, null);

        } else if (buttonStyle == ButtonStyle.Tab) {
            jb = new JButton();

            OTabButtonUI ui = new OTabButtonUI();

            jb.setUI(ui);

            if (text != null)
                jb.setText(text);
            if (icon != null)
                jb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.RoundFirst) {
            jb = newRoundButton(icon, text, "first");

        } else if (buttonStyle == ButtonStyle.RoundMiddle) {
            jb = newRoundButton(icon, text, "middle");

        } else if (buttonStyle == ButtonStyle.RoundLast) {
            jb = newRoundButton(icon, text, "last");

        } else if (buttonStyle == ButtonStyle.Preference) {
            jb = new JButton();
            OPreferenceButtonUI ui = new OPreferenceButtonUI();
            jb.setUI(ui);

            if (text != null)
                jb.setText(text);
            if (icon != null)
                jb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Hud) {
            // HudWidgetFactory receives only the text, so an icon passed with ButtonStyle.Hud is
            // dropped.
            jb = HudWidgetFactory.createHudButton(text);

            // invalid button
        } else
            throw new RuntimeException("Invalid button style : " + buttonStyle);

        return jb;
    }

    // special case where we have no icon or text
    public static JButton createButton(ButtonStyle buttonStyle) {
        // Builds a button with neither text nor icon in the requested style. The nulls pass
        // straight through each branch's null checks.
        return createButton(buttonStyle, null, null);
    }

    // various convenience methods
    public static JButton createButton() {
        // Both createButton(Icon, String) and createButton(String, Icon) accept two nulls, so the
        // casts are needed for the call to compile. They select the icon-first overload.
        return createButton((Icon) null, (String) null);
    }

    public static JButton createButton(Icon icon) {
        return createButton(icon, null);
    }

    /**
     * Here null binds to the Icon parameter of createButton(Icon, String), because text is typed
     * as String and no other two-argument overload fits.
     */
    public static JButton createButton(String text) {
        return createButton(null, text);
    }

    public static JButton createButton(String text, Icon icon) {
        return createButton(icon, text);
    }

    /**
     * Builds an 8 by 8 image-style dot button, decoding the image through Resources on every call.
     * The tooltip comes from the language settings under "tool.parameter.button.tooltip" with an
     * English default. A null listener is accepted, because AbstractButton ignores null in
     * addActionListener.
     */
    public static JButton createAdvancedParameterButton(ActionListener pl) {
        String img = "ogx_dot8_grey.png";
        ImageIcon icon = new ImageIcon(Resources.getImage(img));
        JButton button = createButton(ButtonStyle.Image, icon, null);

        String key = "tool.parameter.button.tooltip";
        String defaultTooltip = "Show the advanced parameters";

        button.setToolTipText(Settings.getLanguage(key, defaultTooltip));
        button.setPreferredSize(new Dimension(8, 8));
        button.addActionListener(pl);

        return button;
    }

    /**
     * Identical to createAdvancedParameterButton except for the tooltip key and default text, so
     * the two buttons look the same and are told apart only by tooltip and listener.
     */
    public static JButton createAllParameterButton(ActionListener listener) {
        String img = "ogx_dot8_grey.png";
        ImageIcon icon = new ImageIcon(Resources.getImage(img));
        JButton button = createButton(ButtonStyle.Image, icon, null);

        String key = "tool.all_parameter.button.tooltip";
        String defaultTooltip = "Show all parameters";

        button.setToolTipText(Settings.getLanguage(key, defaultTooltip));
        button.setPreferredSize(new Dimension(8, 8));
        button.addActionListener(listener);

        return button;
    }

    /**
     * Text variant of the advanced-parameter button. It uses the default Round style and label
     * text from OrbitNaming, shares the tooltip key of the image variant, and has no preferred
     * size, so it sizes to its text.
     */
    public static JButton createAdvancedParameterButtonWithText(ActionListener pl) {
        String text = OrbitNaming.getTextAdvancedParameters();
        JButton button = createButton(text);

        String key = "tool.parameter.button.tooltip";
        String defaultTooltip = "Show the advanced parameters";
        button.setToolTipText(Settings.getLanguage(key, defaultTooltip));
        button.addActionListener(pl);

        return button;
    }

    /**
     * Counterpart of createAllParameterButton for text. It takes the label from OrbitNaming and
     * reuses the "tool.all_parameter.button.tooltip" key.
     */
    public static JButton createAllParameterButtonWithText(ActionListener listener) {
        String text = OrbitNaming.getTextAllParameters();
        JButton button = createButton(text);

        String key = "tool.all_parameter.button.tooltip";
        String defaultTooltip = "Show all parameters";
        button.setToolTipText(Settings.getLanguage(key, defaultTooltip));
        button.addActionListener(listener);

        return button;
    }

    /**
     * @param icon
     * @param text
     * @param segments
     * @return
     */
    private static JToggleButton newRoundToggleButton(Icon icon,
                                                      String text, String segments) {
        // Mirror of newRoundButton for JToggleButton. It installs the same ORoundButtonUI and the
        // same "JButton.segmentPosition" client property key, so segmented toggles and buttons
        // carry matching markers.
        JToggleButton jb = new JToggleButton();

        ORoundButtonUI ui = new ORoundButtonUI();
        jb.setUI(ui);

        if (text != null)
            jb.setText(text);
        if (icon != null)
            jb.setIcon(icon);
        if (segments != null) {
            jb.putClientProperty("JButton.segmentPosition", segments);
        }

        return jb;
    }

    /**
     * Like createButton(Icon, String), this takes DEFAULT_BUTTON_STYLE, so unstyled toggles come
     * from newRoundToggleButton without a segment.
     */
    public static JToggleButton createToggleButton(Icon icon,
                                                   String text) {
        return createToggleButton(DEFAULT_BUTTON_STYLE, icon, text);
    }

    /**
     * @param buttonStyle Button style.
     * @param icon        Button icon.
     * @param text        Button text.
     * @return Created button.
     */
    public static JToggleButton createToggleButton(ButtonStyle buttonStyle,
                                                   Icon icon, String text) {
        // jtb is definitely assigned in each branch or the method throws. ButtonStyle.Hud and null
        // both reach the throw, because there is no Hud toggle path.
        JToggleButton jtb;

        if (buttonStyle == ButtonStyle.Plain) {
            jtb = new JToggleButton();

            if (text != null)
                jtb.setText(text);
            if (icon != null)
                jtb.setIcon(icon);
        } else if (buttonStyle == ButtonStyle.Round) {
            jtb = newRoundToggleButton(icon, text, null);

        } else if (buttonStyle == ButtonStyle.RoundFirst) {
            jtb = newRoundToggleButton(icon, text, "first");

        } else if (buttonStyle == ButtonStyle.RoundMiddle) {
            jtb = newRoundToggleButton(icon, text, "middle");

        } else if (buttonStyle == ButtonStyle.RoundLast) {
            jtb = newRoundToggleButton(icon, text, "last");

        } else if (buttonStyle == ButtonStyle.Gradient) {
            // Same treatment as the Gradient button: the gradient UI draws the body and border
            // painting is switched off.
            jtb = new JToggleButton();

            OGradientButtonUI ui = new OGradientButtonUI();
            jtb.setUI(ui);

            jtb.setBorderPainted(false);

            if (text != null)
                jtb.setText(text);
            if (icon != null)
                jtb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Image) {
            jtb = new JToggleButton();

            OImageButtonUI ui = new OImageButtonUI();
            jtb.setUI(ui);

            if (text != null)
                jtb.setText(text);
            if (icon != null)
                jtb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Tab) {
            jtb = new JToggleButton();
            OTabButtonUI ui = new OTabButtonUI();
            jtb.setUI(ui);

            if (text != null)
                jtb.setText(text);
            if (icon != null)
                jtb.setIcon(icon);

        } else if (buttonStyle == ButtonStyle.Preference) {
            jtb = new JToggleButton();
            OPreferenceButtonUI ui = new OPreferenceButtonUI();
            jtb.setUI(ui);

            if (text != null)
                jtb.setText(text);
            if (icon != null)
                jtb.setIcon(icon);

        } else {
            // Reached by ButtonStyle.Hud as well as null, since this method handles every other
            // ButtonStyle constant.
            throw new RuntimeException("Invalid toggle button style : " + buttonStyle);
        }

        return jtb;
    }

    // special case where we have no icon or text
    public static JToggleButton createToggleButton(ButtonStyle buttonStyle) {
        return createToggleButton(buttonStyle, null, null);
    }

    // various convenience methods
    public static JToggleButton createToggleButton() {
        // The casts resolve the same two-null ambiguity as in createButton(), between (Icon,
        // String) and (String, Icon).
        return createToggleButton((Icon) null, (String) null);
    }

    public static JToggleButton createToggleButton(Icon icon) {
        return createToggleButton(icon, null);
    }

    public static JToggleButton createToggleButton(String text) {
        return createToggleButton(null, text);
    }

    public static JToggleButton createToggleButton(String text,
                                                   Icon icon) {
        return createToggleButton(icon, text);
    }

    /**
     * Builds a JTextField and installs OTextFieldUI before applying text and columns. A columns
     * value of -1 is the sentinel for keeping JTextField's default of 0 columns, which leaves
     * width to the layout and text. Null text leaves the field empty.
     */
    private static JTextField newTextField(Document doc, String text, int columns) {
        JTextField jtf = new JTextField();
        OTextFieldUI ui = new OTextFieldUI();
        jtf.setUI(ui);

        if (text != null)
            jtf.setText(text);

        if (columns != -1) {
            jtf.setColumns(columns);
        }
        return jtf;
    }

    /**
     * The four unstyled overloads all reach newTextField directly, passing null text or -1 columns
     * for whatever the caller omits.
     */
    public static JTextField createTextField() {
        return newTextField(null, null, -1);
    }

    public static JTextField createTextField(int columns) {
        return newTextField(null, null, columns);
    }

    public static JTextField createTextField(String text) {
        return newTextField(null, text, -1);
    }

    public static JTextField createTextField(String text, int columns) {
        return newTextField(null, text, columns);
    }

    /**
     * Plain delegates to createTextField(text, columns), so it gets OTextFieldUI. Hud is built by
     * HudWidgetFactory from the text, made transparent, and given its own border. The -1 columns
     * sentinel is honored in both branches.
     */
    public static JTextField createTextField(TextFieldStyle textFieldStyle,
                                             String text, int columns) {
        JTextField jtf;

        if (textFieldStyle == TextFieldStyle.Plain) {
            jtf = createTextField(text, columns);
        } else if (textFieldStyle == TextFieldStyle.Hud) {
            jtf = HudWidgetFactory.createHudTextField(text);
            jtf.setOpaque(false);
            Border eb = BorderFactory.createEmptyBorder(0, 1, 0, 1);
            // createCompoundBorder puts its first argument outside, so the light gray 1-pixel line
            // is the outer edge and the 1-pixel left and right gap sits between the line and the
            // text.
            Border lb = BorderFactory.createLineBorder(new Color(212, 212, 212),
                    1);
            jtf.setBorder(BorderFactory.createCompoundBorder(lb, eb));
            if (columns != -1) {
                jtf.setColumns(columns);
            }
        } else {
            throw new RuntimeException("Invalid textfield style : "
                    + textFieldStyle);
        }

        return jtf;
    }

    /**
     * Chains to createTextFieldNotEditable(-1) and then newNotEditableTextField(null, -1), giving
     * an empty read-only field with default columns.
     */
    public static JTextField createTextFieldNotEditable() {
        return createTextFieldNotEditable(-1);
    }

    public static JTextField createTextFieldNotEditable(String text) {
        return newNotEditableTextField(text, -1);
    }

    public static JTextField createTextFieldNotEditable(int numColumn) {
        return newNotEditableTextField(null, numColumn);
    }

    /**
     * Creates the field through newTextField so it keeps OTextFieldUI. It then turns editing off
     * and applies OrbitColor.TEXTFIELD_NOT_EDITABLE as the text color.
     */
    private static JTextField newNotEditableTextField(String text, int numColumn) {
        JTextField jtf = newTextField(null, text, numColumn);
        jtf.setEditable(false);
        jtf.setForeground(OrbitColor.TEXTFIELD_NOT_EDITABLE);
        return jtf;
    }

    /**
     * @param numColumn
     * @return a JTextField which is readonly, with no border
     */
    public static JTextField createTextFieldNotEditableAndNoBorder(int numColumn) {
        // Unlike newNotEditableTextField, this leaves the foreground color as installed by the UI.
        // The zero EmptyBorder replaces whatever border OTextFieldUI set.
        JTextField jtf = newTextField(null, null, numColumn);
        jtf.setEditable(false);
        jtf.setBorder(new EmptyBorder(0, 0, 0, 0));
        return jtf;
    }

    /**
     * Passes the value and the digit limits straight to the ONumericTextField constructor without
     * adding any UI or border here.
     */
    private static ONumericTextField newNumericTextField(double value, int maximumIntegerDigits,
                                                         int maximumFractionDigits) {
        ONumericTextField ntf = new ONumericTextField(value,
                maximumIntegerDigits, maximumFractionDigits);

        return ntf;
    }

    // the style does not change the numeric field
    public static ONumericTextField createNumericTextField(TextFieldStyle textFieldStyle,
                                                           double value, int maximumIntegerDigits, int maximumFractionDigits) {
        return newNumericTextField(value, maximumIntegerDigits,
                maximumFractionDigits);
    }

    public static ONumericTextField createNumericTextField(double value,
                                                           int maximumIntegerDigits, int maximumFractionDigits) {
        return newNumericTextField(value, maximumIntegerDigits,
                maximumFractionDigits);
    }

    /**
     * Uses -1 for rows and columns, the sentinel that leaves JTextArea's defaults of 0.
     */
    public static JTextArea createTextArea() {
        return createTextArea(null, -1, -1);
    }

    /**
     * Starts from createTextArea(), which sets a null border and word wrapping. When indent is
     * true, a 10-pixel left EmptyBorder replaces the null border. The font is resized to 11
     * points. Word wrapping is turned back off, so long lines still wrap but may break inside a
     * word.
     */
    public static JTextArea createTextArea(boolean indent) {
        JTextArea ta = createTextArea();

        if (indent)
            ta.setBorder(new EmptyBorder(0, 10, 0, 0));

        ta.setFont(ta.getFont()
                .deriveFont(11f));
        ta.setLineWrap(true);
        ta.setWrapStyleWord(false);

        return ta;
    }

    public static JTextArea createTextArea(String text) {
        return createTextArea(text, -1, -1);
    }

    public static JTextArea createTextArea(int rows, int columns) {
        return createTextArea(null, rows, columns);
    }

    /**
     * Text, rows and columns are applied only when not null or -1. Every text area from this
     * factory wraps lines at word boundaries and has its border removed by setting it to null.
     */
    public static JTextArea createTextArea(String text, int rows, int columns) {
        JTextArea jta = new JTextArea();

        if (text != null)
            jta.setText(text);
        if (rows != -1)
            jta.setRows(rows);
        if (columns != -1)
            jta.setColumns(columns);

        jta.setLineWrap(true);
        jta.setWrapStyleWord(true);
        jta.setBorder(null);

        return jta;
    }

    /**
     * An icon takes precedence: when both are given, the text is ignored. With neither, the button
     * gets the empty string as text.
     */
    private static OMenuButton newMenuButton(Icon icon, String text) {
        if (icon != null)
            return new OMenuButton(icon);
        if (text != null)
            return new OMenuButton(text);

        return new OMenuButton("");
    }

    public static OMenuButton createMenuButton(Icon icon, String text) {
        return newMenuButton(icon, text);
    }

    public static OMenuButton createMenuButton(Icon icon) {
        return newMenuButton(icon, null);
    }

    public static OMenuButton createMenuButton(String text) {
        return newMenuButton(null, text);
    }

    /**
     * @return a new check box with text and icon attached, or not. The button
     * can be selected by default.
     */
    public static JCheckBox createCheckBox(String text, Icon icon,
                                           boolean isSelected) {
        // Goes through DEFAULT_CHECKBOX_STYLE (Plain), so these overloads build transparent
        // JCheckBoxes.
        return createCheckBox(DEFAULT_CHECKBOX_STYLE, text, icon, isSelected);
    }

    /**
     * The Plain branch applies the selection first and then text and icon, each only when
     * non-null. The Hud branch takes only text and selection, so an icon is ignored.
     */
    public static JCheckBox createCheckBox(CheckBoxStyle checkBoxStyle,
                                           String text, Icon icon, boolean isSelected) {
        JCheckBox checkbox;

        if (checkBoxStyle == CheckBoxStyle.Plain) {
            checkbox = new JCheckBox();
            checkbox.setOpaque(false);

            checkbox.setSelected(isSelected);
            if (text != null)
                checkbox.setText(text);
            if (icon != null)
                checkbox.setIcon(icon);

        } else if (checkBoxStyle == CheckBoxStyle.Hud) {
            checkbox = HudWidgetFactory.createHudCheckBox(text);
            checkbox.setSelected(isSelected);
        } else {
            throw new RuntimeException("Invalid checkbox style : "
                    + checkBoxStyle);
        }

        return checkbox;
    }

    /**
     * Creates an unselected check box of the given style with no text or icon.
     */
    public static JCheckBox createCheckBox(CheckBoxStyle checkBoxStyle) {
        return createCheckBox(checkBoxStyle, null, null, false);
    }

    /**
     * @return a new check box with no text nor icon. The button is NOT selected
     * by default.
     */
    public static JCheckBox createCheckBox() {
        // These shorthand overloads all resolve to createCheckBox(String, Icon, boolean) with null
        // for the missing pieces and false unless isSelected is passed.
        return createCheckBox(null, null, false);
    }

    /**
     * @return a new check box with only an icon .The button is NOT selected by
     * default.
     */
    public static JCheckBox createCheckBox(Icon icon) {
        return createCheckBox(null, icon, false);
    }

    /**
     * @return a new check box with only an icon as given. The button is
     * selected if necessary.
     */
    public static JCheckBox createCheckBox(Icon icon, boolean isSelected) {
        return createCheckBox(null, icon, isSelected);
    }

    /**
     * @return a new check box with only a text. The button is NOT selected by
     * default.
     */
    public static JCheckBox createCheckBox(String text) {
        return createCheckBox(text, null, false);
    }

    /**
     * @param isSelected
     * @return a new check box with only a text. The button is selected if
     * necessary.
     */
    public static JCheckBox createCheckBox(String text, boolean isSelected) {
        return createCheckBox(text, null, isSelected);
    }

    /**
     * @return a new check box with text and icon. the button is NOT selected
     * by default.
     */
    public static JCheckBox createCheckBox(String text, Icon icon) {
        return createCheckBox(text, icon, false);
    }

    /**
     * @param text
     * @param icon
     * @param isSelected
     * @return a new check box menu item with text and icon attached, or not.
     * The button can be selected by default.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text,
                                                           Icon icon, boolean isSelected) {
        // Menu items take no style and stay at Swing defaults apart from selection, text and icon.
        // Null text or icon leaves the default untouched.
        JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem();

        cbmi.setSelected(isSelected);
        if (text != null)
            cbmi.setText(text);
        if (icon != null)
            cbmi.setIcon(icon);

        return cbmi;
    }

    /**
     * @return a new check box menu item with no text nor icon. The button is NOT selected
     * by default.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem() {
        return createCheckBoxMenuItem(null, null, false);
    }

    /**
     * @return a new check box menu item with only an icon .The button is NOT selected by
     * default.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(Icon icon) {
        return createCheckBoxMenuItem(null, icon, false);
    }

    /**
     * @return a new check box menu item with only a text. The button is NOT selected by
     * default.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text) {
        return createCheckBoxMenuItem(text, null, false);
    }

    /**
     * @param isSelected
     * @return a new check box menu item with only a text. The button is selected if
     * necessary.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, boolean isSelected) {
        return createCheckBoxMenuItem(text, null, isSelected);
    }

    /**
     * @return a new check box menu item with text and icon. the button is NOT selected
     * by default.
     */
    public static JCheckBoxMenuItem createCheckBoxMenuItem(String text, Icon icon) {
        return createCheckBoxMenuItem(text, icon, false);
    }

    /**
     * Plain wraps the model in a WideComboBox, or creates an empty one when the model is null, and
     * makes it transparent. Hud always receives a non-null model, and the combo box it returns is
     * also made transparent.
     */
    public static <T> JComboBox<T> createComboBox(ComboBoxStyle comboBoxStyle,
                                                  ComboBoxModel<T> comboBoxModel) {

        JComboBox<T> combobox;

        if (comboBoxStyle == ComboBoxStyle.Plain) {

            if (comboBoxModel != null)
                combobox = new WideComboBox<>(comboBoxModel);
            else
                combobox = new WideComboBox<>();

            combobox.setOpaque(false);

        } else if (comboBoxStyle == ComboBoxStyle.Hud) {
            // A fresh empty DefaultComboBoxModel stands in for a missing model, so the Hud factory
            // is never handed null.
            if (comboBoxModel == null) {
                comboBoxModel = new DefaultComboBoxModel<>();
            }
            combobox = HudWidgetFactory.createHudComboBox(comboBoxModel);
            combobox.setOpaque(false);
        } else {
            throw new RuntimeException("Invalid combobox style : "
                    + comboBoxStyle);
        }

        return combobox;
    }

    public static <T> JComboBox<T> createComboBox(ComboBoxStyle comboBoxStyle) {
        // The cast chooses this model overload over the array and Vector overloads, which would
        // also accept an uncast null and make the call ambiguous.
        return createComboBox(comboBoxStyle, (ComboBoxModel<T>) null);
    }

    public static <T> JComboBox<T> createComboBox(ComboBoxStyle comboBoxStyle,
                                                  T[] items) {
        // The array is wrapped in a DefaultComboBoxModel. That model preselects the first element
        // when the array is non-empty, and a null array makes its constructor throw a
        // NullPointerException.
        return createComboBox(comboBoxStyle, new DefaultComboBoxModel<>(items));
    }

    public static <T> JComboBox<T> createComboBox(ComboBoxStyle comboBoxStyle,
                                                  Vector<T> items) {
        return createComboBox(comboBoxStyle, new DefaultComboBoxModel<>(items));
    }

    public static <T> JComboBox<T> createComboBox() {
        return createComboBox(DEFAULT_COMBOBOX_STYLE);
    }

    public static <T> JComboBox<T> createComboBox(ComboBoxModel<T> model) {
        return createComboBox(DEFAULT_COMBOBOX_STYLE, model);
    }

    public static <T> JComboBox<T> createComboBox(T[] items) {
        // The array and Vector shorthands wrap their items the same way as the styled overloads,
        // only with DEFAULT_COMBOBOX_STYLE.
        return createComboBox(DEFAULT_COMBOBOX_STYLE, new DefaultComboBoxModel<>(items));
    }

    public static <T> JComboBox<T> createComboBox(Vector<T> items) {
        return createComboBox(DEFAULT_COMBOBOX_STYLE,
                new DefaultComboBoxModel<>(items));
    }

    /**
     * The color chooser factories, like the formatted text field, password field, progress bar,
     * spinner and plain menu item factories below, call the matching Swing constructor and add no
     * styling.
     */
    public static JColorChooser createColorChooser() {
        return new JColorChooser();
    }

    public static JColorChooser createColorChooser(Color initialColor) {
        return new JColorChooser(initialColor);
    }

    public static JColorChooser createColorChooser(ColorSelectionModel model) {
        return new JColorChooser(model);
    }

    public static JFormattedTextField createFormattedTextField() {
        return new JFormattedTextField();
    }

    public static JFormattedTextField createFormattedTextField(Format format) {
        return new JFormattedTextField(format);
    }

    public static JFormattedTextField createFormattedTextField(
            JFormattedTextField.AbstractFormatter formatter) {
        return new JFormattedTextField(formatter);
    }

    public static JFormattedTextField createFormattedTextField(
            JFormattedTextField.AbstractFormatterFactory factory) {
        return new JFormattedTextField(factory);
    }

    public static JFormattedTextField createFormattedTextField(
            JFormattedTextField.AbstractFormatterFactory factory, Object currentValue) {
        return new JFormattedTextField(factory, currentValue);
    }

    public static JFormattedTextField createFormattedTextField(
            Object value) {
        return new JFormattedTextField(value);
    }

    /**
     * A null GraphicsConfiguration picks the plain JFrame constructor and a null title leaves the
     * frame untitled. The content pane is cast to JComponent, which holds for the JPanel a JFrame
     * creates by default. Its background is read straight from the other palette class, not from
     * WORKSPACE_BACKGROUND, so init's reassignment of that field does not change frame
     * backgrounds. Each frame is registered with CursorManager through a new DefaultCursorSetter.
     */
    public static JFrame defaultFrame(GraphicsConfiguration gc, String title) {
        JFrame jf;

        if (gc == null)
            jf = new JFrame();
        else
            jf = new JFrame(gc);

        if (title != null)
            jf.setTitle(title);

        // frame panes are opaque and have a fixed color
        ((JComponent) jf.getContentPane()).setOpaque(true);
        jf.getContentPane()
                .setBackground(BentleyColor.WORKSPACE_BACKGROUND);
        CursorManager.addCursorSetter(new DefaultCursorSetter(jf));

        return jf;
    }

    /**
     * All three frame shorthands go through defaultFrame, each passing null for the argument it
     * lacks.
     */
    public static JFrame createFrame(String title) {
        return defaultFrame(null, title);
    }

    public static JFrame createFrame() {
        return defaultFrame(null, null);
    }

    public static JFrame createFrame(GraphicsConfiguration gc) {
        return defaultFrame(gc, null);
    }

    /**
     * The no-argument heading factories pass "", so the label text is set to the empty string
     * rather than left unset.
     */
    public static JLabel createH1Label() {
        return createH1Label("");
    }

    /**
     * Heading labels start as default-style plain labels and then get a bold Dialog font sized by
     * level. The sizes are 24 for H1, then 18, 16, 14, 12 and 10 points down to H6.
     */
    public static JLabel createH1Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 24));
        if (text != null)
            label.setText(text);

        return label;
    }

    public static JLabel createH2Label() {
        return createH2Label("");
    }

    public static JLabel createH2Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 18));
        if (text != null)
            label.setText(text);

        return label;
    }

    public static JLabel createH3Label() {
        return createH3Label("");
    }

    public static JLabel createH3Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 16));
        if (text != null)
            label.setText(text);

        return label;
    }

    public static JLabel createH4Label() {
        return createH4Label("");
    }

    public static JLabel createH4Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 14));
        if (text != null)
            label.setText(text);

        return label;
    }

    public static JLabel createH5Label() {
        return createH5Label("");
    }

    public static JLabel createH5Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 12));
        if (text != null)
            label.setText(text);

        return label;
    }

    public static JLabel createH6Label() {
        return createH6Label("");
    }

    public static JLabel createH6Label(String text) {
        JLabel label = createLabel();

        label.setFont(new Font(Font.DIALOG, Font.BOLD, 10));
        if (text != null)
            label.setText(text);

        return label;
    }

    /**
     * A horizontalAlignment of -1 is the sentinel for keeping JLabel's default alignment. Plain
     * labels get text and icon when non-null. Hud labels receive the text through HudWidgetFactory
     * and only the icon and alignment afterwards. Any other style, null included, raises
     * IllegalArgumentException.
     */
    public static JLabel createLabel(LabelStyle labelStyle, String text,
                                     Icon icon, int horizontalAlignment) {
        JLabel label;

        if (labelStyle == LabelStyle.Plain) {
            label = new JLabel();
            label.setOpaque(false);

            if (horizontalAlignment != -1) {
                label.setHorizontalAlignment(horizontalAlignment);
            }
            if (text != null) {
                label.setText(text);
            }
            if (icon != null) {
                label.setIcon(icon);
            }
        } else if (labelStyle == LabelStyle.Hud) {
            label = HudWidgetFactory.createHudLabel(text);
            label.setOpaque(false);

            if (horizontalAlignment != -1) {
                label.setHorizontalAlignment(horizontalAlignment);
            }
            if (icon != null) {
                label.setIcon(icon);
            }
        } else
            throw new IllegalArgumentException("Label has no " + labelStyle
                    + " style.");

        return label;
    }

    /**
     * The styled shorthands pass null for a missing text or icon and -1 for a missing alignment.
     */
    public static JLabel createLabel(LabelStyle labelStyle) {
        return createLabel(labelStyle, null, null, -1);
    }

    public static JLabel createLabel(LabelStyle labelStyle, Icon icon) {
        return createLabel(labelStyle, null, icon, -1);
    }

    public static JLabel createLabel(LabelStyle labelStyle, Icon icon,
                                     int horizontalAlignment) {
        return createLabel(labelStyle, null, icon, horizontalAlignment);
    }

    public static JLabel createLabel(LabelStyle labelStyle, String text) {
        return createLabel(labelStyle, text, null, -1);
    }

    public static JLabel createLabel(LabelStyle labelStyle, String text,
                                     int horizontalAlignment) {
        return createLabel(labelStyle, text, null, horizontalAlignment);
    }

    /**
     * The unstyled shorthands likewise use DEFAULT_LABEL_STYLE, null and -1.
     */
    public static JLabel createLabel() {
        return createLabel(DEFAULT_LABEL_STYLE, null, null, -1);
    }

    public static JLabel createLabel(Icon icon) {
        return createLabel(DEFAULT_LABEL_STYLE, null, icon, -1);
    }

    public static JLabel createLabel(Icon icon, int horizontalAlignment) {
        return createLabel(DEFAULT_LABEL_STYLE, null, icon, horizontalAlignment);
    }

    public static JLabel createLabel(String text, Icon icon,
                                     int horizontalAlignment) {
        return createLabel(DEFAULT_LABEL_STYLE, text, icon, horizontalAlignment);
    }

    public static JLabel createLabel(String text) {
        return createLabel(DEFAULT_LABEL_STYLE, text, null, -1);
    }

    /**
     * Adds underline to the label's current font attributes and derives a font from them. Italic
     * is applied afterwards through deriveFont(int), which keeps the underline. The hand cursor is
     * set as well, so the label reads as a link-like element.
     */
    public static JLabel createUnderlinedLabel(String text, boolean isItalic) {
        JLabel label = createLabel(DEFAULT_LABEL_STYLE, text, null, -1);
        Font font = label.getFont();
        Map attributes = font.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        Font newFont = font.deriveFont(attributes);
        if (isItalic)
            newFont = newFont.deriveFont(Font.ITALIC);

        label.setFont(newFont);
        label.setCursor(new Cursor(Cursor.HAND_CURSOR));

        return label;
    }

    public static JLabel createLabel(String text, int horizontalAlignment) {
        return createLabel(DEFAULT_LABEL_STYLE, text, null, horizontalAlignment);
    }

    /**
     * A non-null model wins over the array. With both null, an empty JList is made. Every list
     * from here is transparent.
     */
    private static <T> JList<T> newList(ListModel<T> model, T[] objects) {
        JList<T> jl;

        if (model != null) {
            jl = new JList<>(model);
        } else if (objects != null) {
            jl = new JList<>(objects);
        } else {
            jl = new JList<>();
        }
        jl.setOpaque(false);

        return jl;
    }

    /**
     * Each createList overload passes null for whichever source it does not take.
     */
    public static <T> JList<T> createList() {
        return newList(null, null);
    }

    public static <T> JList<T> createList(ListModel<T> model) {
        return newList(model, null);
    }

    public static <T> JList<T> createList(T[] items) {
        return newList(null, items);
    }

    /**
     * The Plastic look and feel reads the "Plastic.borderStyle" client property.
     * createMenu(String) below does not set it.
     */
    public static JMenu createMenu() {
        JMenu jm = new JMenu();
        jm.putClientProperty("Plastic.borderStyle", "Empty");
        return jm;
    }

    public static JMenu createMenu(String string) {
        return new JMenu(string);
    }

    /**
     * Sets the same empty Plastic border style client property on the menu bar.
     */
    public static JMenuBar createMenuBar() {
        JMenuBar jmb = new JMenuBar();
        jmb.putClientProperty("Plastic.borderStyle", "Empty");
        return jmb;
    }

    public static JMenuItem createMenuItem() {
        return new JMenuItem();
    }

    public static JMenuItem createMenuItem(Icon icon) {
        return new JMenuItem(icon);
    }

    public static JMenuItem createMenuItem(String string) {
        return new JMenuItem(string);
    }

    public static JMenuItem createMenuItem(String string, Icon icon) {
        return new JMenuItem(string, icon);
    }

    public static JMenuItem createMenuItem(String string, int mnemonic) {
        return new JMenuItem(string, mnemonic);
    }

    /**
     * Routes through DEFAULT_PANEL_STYLE, so the result is a transparent JPanel with the given
     * layout, or with the default HorizontalLayout when the layout is null.
     */
    public static JPanel createPanel(LayoutManager layout) {
        return createPanel(DEFAULT_PANEL_STYLE, layout);
    }

    /**
     * A null layout is replaced by HorizontalLayout(5, 0.0f) before branching, so each style gets
     * that layout by default. A null style still throws after this substitution.
     */
    public static JPanel createPanel(PanelStyle panelStyle, LayoutManager layout) {
        JPanel jp;

        if (layout == null)
            layout = new HorizontalLayout(5, 0.0f);

        // The plain panel is transparent so the parent's background shows through.
        if (panelStyle == PanelStyle.Plain) {
            jp = new JPanel();
            if (layout != null)
                jp.setLayout(layout);

            jp.setOpaque(false);

        } else if (panelStyle == PanelStyle.RoundedFlat) {
            jp = new JPanel();
            jp.setOpaque(false);
            jp.setLayout(layout);

            // DefaultRounding, FLAT_ROUNDED_BACKGROUND and the shared inset objects are read at
            // call time. A panel built after init's fallback branch therefore gets radius 0.
            Border roundLineBorder = new RoundLineBorder(DefaultRounding,
                    FLAT_ROUNDED_BACKGROUND, new Color(0, 0, 0, 0),
                    DefaultInset, DefaultOutset);
            jp.setBorder(roundLineBorder);

        } else if (panelStyle == PanelStyle.RoundedFlatLight) {
            jp = new JPanel();
            jp.setOpaque(false);
            jp.setLayout(layout);

            // Same as RoundedFlat except for the FLAT_ROUNDED_BACKGROUND_ALT fill.
            Border roundLineBorder = new RoundLineBorder(DefaultRounding,
                    FLAT_ROUNDED_BACKGROUND_ALT, new Color(0, 0, 0, 0),
                    DefaultInset, DefaultOutset);
            jp.setBorder(roundLineBorder);

        } else if (panelStyle == PanelStyle.RoundedGradient) {
            // The gradient runs between OrbitColor.GRAY_7 and GRAY_6 as they stand at call time,
            // so it reflects any palette init installed, unlike the ACTIVE_* toolbar colors.
            int rounding = DefaultRounding;

            Color startColor = OrbitColor.GRAY_7;
            Color endColor = OrbitColor.GRAY_6;

            jp = new JPanel();
            jp.setLayout(layout);
            jp.setOpaque(false);
            Border gradientRoundBorder = new GradientRoundBorder(rounding,
                    startColor, endColor, null, null, DefaultInset,
                    DefaultOutset);
            jp.setBorder(gradientRoundBorder);

        } else if (panelStyle == PanelStyle.Gradient) {
            // Opacity is not set in this branch, unlike the others, so the panel keeps whatever
            // OGradientPanelUI or Swing installs.
            jp = new JPanel();
            jp.setLayout(layout);
            OGradientPanelUI ui = new OGradientPanelUI();
            jp.setUI(ui);

        } else {
            throw new RuntimeException("Invalid panel style : " + panelStyle);
        }

        return jp;
    }

    /**
     * Passes a null layout, which createPanel turns into the default HorizontalLayout.
     */
    public static JPanel createPanel(PanelStyle panelStyle) {
        return createPanel(panelStyle, null);
    }

    public static JPanel createPanel() {
        return createPanel(DEFAULT_PANEL_STYLE, null);
    }

    public static JPasswordField createPasswordField() {
        return new JPasswordField();
    }

    public static JPasswordField createPasswordField(Document doc, String txt,
                                                     int columns) {
        return new JPasswordField(doc, txt, columns);
    }

    public static JPasswordField createPasswordField(int columns) {
        return new JPasswordField(columns);
    }

    public static JPasswordField createPasswordField(String text) {
        return new JPasswordField(text);
    }

    public static JPasswordField createPasswordField(String text, int columns) {
        return new JPasswordField(text, columns);
    }

    /**
     * The popup menu and separator factories return plain Swing instances with no added
     * properties.
     */
    public static JPopupMenu createPopupMenu() {
        JPopupMenu jpm = new JPopupMenu();

        return jpm;
    }

    public static JPopupMenu createPopupMenu(String text) {
        return new JPopupMenu(text);
    }

    public static JPopupMenu.Separator createPopupMenuSeparator() {
        JPopupMenu.Separator sep = new JPopupMenu.Separator();

        return sep;
    }

    /**
     * Progress bars are created with the Swing constructors unchanged, so their range and
     * orientation follow the arguments or Swing's defaults.
     */
    public static JProgressBar createProgressBar() {
        return new JProgressBar();
    }

    public static JProgressBar createProgressBar(BoundedRangeModel newModel) {
        return new JProgressBar(newModel);
    }

    public static JProgressBar createProgressBar(int min, int max) {
        return new JProgressBar(min, max);
    }

    public static JProgressBar createProgressBar(int orient, int min, int max) {
        return new JProgressBar(orient, min, max);
    }

    /**
     * @return a new radio button with no text nor icon. The button is NOT
     * selected by default.
     */
    public static JRadioButton createRadioButton() {
        // Uses DEFAULT_RADIOBUTTON_STYLE, so the result is a transparent, unselected JRadioButton.
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, null, null, false);
    }

    /**
     * @return a new radio button with no text nor icon. The button is NOT
     * selected by default.
     */
    public static JRadioButton createRadioButton(RadioButtonStyle style) {
        return createRadioButton(style, null, null, false);
    }

    /**
     * @return a new radio button with text and icon attached, or not. The
     * button can be selected by default.
     */
    public static JRadioButton createRadioButton(RadioButtonStyle radioButtonStyle,
                                                 String text, Icon icon, boolean isSelected) {
        // Plain applies the selection and then any non-null text and icon. Hud builds from text
        // alone, then makes the button transparent and applies the selection, so the icon is
        // ignored. Any other style, null included, throws.
        JRadioButton radioButton;

        if (radioButtonStyle == RadioButtonStyle.Plain) {
            radioButton = new JRadioButton();
            radioButton.setOpaque(false);

            radioButton.setSelected(isSelected);
            if (text != null)
                radioButton.setText(text);
            if (icon != null)
                radioButton.setIcon(icon);

        } else if (radioButtonStyle == RadioButtonStyle.Hud) {
            radioButton = HudWidgetFactory.createHudRadioButton(text);
            radioButton.setOpaque(false);

            radioButton.setSelected(isSelected);
        } else {
            throw new RuntimeException("Invalid radiobutton style : "
                    + radioButtonStyle);
        }

        return radioButton;
    }

    /**
     * @return a new radio button with only an icon .The button is NOT selected
     * by default.
     */
    public static JRadioButton createRadioButton(Icon icon) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, null, icon, false);
    }

    /**
     * @return a new radio button with only an icon as given. The button is
     * selected if necessary.
     */
    public static JRadioButton createRadioButton(Icon icon, boolean isSelected) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, null, icon, isSelected);
    }

    /**
     * @return a new radio button with only a text. The button is NOT selected
     * by default.
     */
    public static JRadioButton createRadioButton(String text) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, text, null, false);
    }

    /**
     * @param isSelected
     * @return a new radio button with only a text. The button is selected if
     * necessary.
     */
    public static JRadioButton createRadioButton(String text, boolean isSelected) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, text, null, isSelected);
    }

    /**
     * @return a new radio button with text and icon. the button is NOT
     * selected by default.
     */
    public static JRadioButton createRadioButton(String text, Icon icon) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, text, icon, false);
    }

    /**
     * @param icon
     * @param isSelected
     * @return a new radio button with text and icon attached, or not. The
     * button can be selected by default.
     */
    public static JRadioButton createRadioButton(String text, Icon icon, boolean isSelected) {
        return createRadioButton(DEFAULT_RADIOBUTTON_STYLE, text, icon, isSelected);
    }

    /**
     * @return a new radio button menu item with no text nor icon. The button is NOT
     * selected by default.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem() {
        // Radio button menu items, like the other menu item factories, are unstyled Swing
        // instances.
        JRadioButtonMenuItem jrb = new JRadioButtonMenuItem();

        return jrb;
    }

    /**
     * @return a new radio button menu item with only an icon .The button is NOT selected
     * by default.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(Icon icon) {
        return new JRadioButtonMenuItem(icon);
    }

    /**
     * @return a new radio button menu item with only an icon as given. The button is
     * selected if necessary.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(Icon icon, boolean isSelected) {
        return new JRadioButtonMenuItem(icon, isSelected);
    }

    /**
     * @return a new radio button menu item with only a text. The button is NOT selected
     * by default.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(String text) {
        return new JRadioButtonMenuItem(text);
    }

    /**
     * @return a new radio button menu item with only a text. The button is selected if
     * necessary.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(String text, boolean isSelected) {
        return new JRadioButtonMenuItem(text, isSelected);
    }

    /**
     * @return a new radio button menu item with text and icon. the button is NOT selected
     * by default.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(String text, Icon icon) {
        return new JRadioButtonMenuItem(text, icon);
    }

    /**
     * @return a new radio button menu item with text and icon attached, or not. The
     * button can be selected by default.
     */
    public static JRadioButtonMenuItem createRadioButtonMenuItem(String text, Icon icon, boolean isSelected) {
        return new JRadioButtonMenuItem(text, icon, isSelected);
    }

    /**
     * @param orientation
     * @param value
     * @param visibleAmount
     * @param minimum
     * @param maximum
     * @return a new flat scroll bar
     */
    public static JScrollBar flatScrollBar(int orientation, int value,
                                           int visibleAmount, int minimum, int maximum) {
        // Chooses the constructor by sentinel. An orientation of -1 gives JScrollBar(), which is
        // vertical, and ignores the other four arguments. Otherwise a value of -1 gives the
        // orientation-only constructor. Any other value passes all five arguments to the full
        // constructor. createScrollBar(HORIZONTAL), for example, passes value -1 and so gets a
        // horizontal bar with Swing's default range. No styling is applied on any path.
        JScrollBar jsb;

        if (orientation == -1) {
            jsb = new JScrollBar();
        } else if (value == -1) {
            jsb = new JScrollBar(orientation);
        } else {
            jsb = new JScrollBar(orientation, value, visibleAmount, minimum,
                    maximum);
        }

        return jsb;
    }

    /**
     * Creates a scroll bar with a vertical orientation by default
     */
    public static JScrollBar createScrollBar() {
        // Passes orientation -1, so the zeros that follow are never used.
        return flatScrollBar(-1, 0, 0, 0, 0);
    }

    public static JScrollBar createScrollBar(int orientation) {
        return flatScrollBar(orientation, -1, 0, 0, 0);
    }

    public static JScrollBar createScrollBar(int orientation, int value,
                                             int visibleAmount, int minimum, int maximum) {
        return flatScrollBar(orientation, value, visibleAmount, minimum, maximum);
    }

    /**
     * Creates a scroll pane with a flat border by default
     */
    public static JScrollPane flatScrollPane(Component view) {
        // A null view gives an empty scroll pane. The viewport and the pane are both made
        // transparent and the border is replaced by an empty one, so the pane draws no background
        // or frame of its own.
        JScrollPane jsp;

        if (view == null) {
            jsp = new JScrollPane();
        } else {
            jsp = new JScrollPane(view);
        }

        // Builds a flat appearance
        jsp.getViewport()
                .setOpaque(false);
        jsp.setOpaque(false);
        jsp.setBorder(new EmptyBorder(0, 0, 0, 0));

        // Fix the scroll speed
        JScrollBar vbar = jsp.getVerticalScrollBar();
        // An explicit unit increment fixes each unit step of the vertical bar at 16 pixels instead
        // of the default step. The horizontal bar keeps its default.
        vbar.setUnitIncrement(16);

        return jsp;
    }

    /**
     * Creates a scroll pane with a flat border by default
     */
    public static JScrollPane createScrollPane() {
        return flatScrollPane(null);
    }

    public static JScrollPane createScrollPane(Component view) {
        return flatScrollPane(view);
    }

    /**
     * Builds the flat pane first and then applies both scroll bar policies. The policies must be
     * valid JScrollPane constants, or the setters throw IllegalArgumentException.
     */
    public static JScrollPane createScrollPane(Component view,
                                               int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
        JScrollPane jsp = flatScrollPane(view);

        jsp.setHorizontalScrollBarPolicy(horizontalScrollBarPolicy);
        jsp.setVerticalScrollBarPolicy(verticalScrollBarPolicy);

        return jsp;
    }

    public static JScrollPane createScrollPane(
            int verticalScrollBarPolicy, int horizontalScrollBarPolicy) {
        JScrollPane jsp = flatScrollPane(null);

        jsp.setHorizontalScrollBarPolicy(horizontalScrollBarPolicy);
        jsp.setVerticalScrollBarPolicy(verticalScrollBarPolicy);

        return jsp;
    }

    /**
     * offsetHeight reaches only the Plain branch, through OSmallSliderUI's constructor.
     * Orientation and model are applied only when non-null, after the UI is installed. Plastic
     * gets a 1-pixel empty border and Quaqua an 11-point plain font. Other look and feels get
     * neither.
     */
    private static JSlider newSlider(SliderStyle sliderStyle, int offsetHeight,
                                     Integer orientation, BoundedRangeModel model) {

        JSlider slider;

        if (sliderStyle == SliderStyle.Plain) {
            slider = new JSlider();
            OSmallSliderUI ui = new OSmallSliderUI(offsetHeight);
            slider.setOpaque(false);

            slider.setUI(ui);
            if (orientation != null)
                slider.setOrientation(orientation);

            if (model != null)
                slider.setModel(model);

            if (LookAndFeel.isPlasticLookAndFeel()) {
                Border border = BorderFactory.createEmptyBorder(1, 1, 1, 1);
                slider.setBorder(border);
            } else if (LookAndFeel.isQuaQuaLookAndFeel()) {
                Font font = new Font("Lucida Grande", Font.PLAIN, 11);

                slider.setFont(font);
            }

        } else if (sliderStyle == SliderStyle.Hud) {
            // The Hud path ignores offsetHeight and applies no look-and-feel specific border or
            // font.
            slider = OSmallSliderUI.createHudSlider();
            if (orientation != null) {
                slider.setOrientation(orientation);
            }
            if (model != null) {
                slider.setModel(model);
            }

            slider.setOpaque(false);

        } else {
            throw new RuntimeException("Invalid slider style : " + sliderStyle);
        }

        return slider;
    }

    /**
     * Fixes offsetHeight at 6. Only createSliderWithNoOffsetHeight (0) and
     * createSliderWithOffsetHeight (3) call newSlider with other values.
     */
    private static JSlider newSliderWithOrientation(SliderStyle sliderStyle,
                                                    Integer orientation, BoundedRangeModel model) {
        return newSlider(sliderStyle, 6, orientation, model);
    }

    public static JSlider createSlider(SliderStyle sliderStyle) {
        return newSliderWithOrientation(sliderStyle, null, null);
    }

    public static JSlider createSlider(SliderStyle sliderStyle, int orientation) {
        return newSliderWithOrientation(sliderStyle, orientation, null);
    }

    public static JSlider createSlider(SliderStyle sliderStyle,
                                       BoundedRangeModel model) {
        return newSliderWithOrientation(sliderStyle, null, model);
    }

    /**
     * The minimum is set before the maximum. JSlider's model pushes the maximum and value up if
     * the new minimum exceeds them, and the next call then sets the requested maximum.
     */
    public static JSlider createSlider(SliderStyle sliderStyle, int min, int max) {
        JSlider slider = newSliderWithOrientation(sliderStyle, null, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        return slider;
    }

    public static JSlider createSlider(SliderStyle sliderStyle, int min,
                                       int max, int value) {
        JSlider slider = newSliderWithOrientation(sliderStyle, null, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        slider.setValue(value);
        return slider;
    }

    public static JSlider createSlider(SliderStyle sliderStyle,
                                       int orientation, int min, int max, int value) {
        JSlider slider = newSliderWithOrientation(sliderStyle, orientation, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        slider.setValue(value);
        return slider;
    }

    public static JSlider createSlider() {
        return newSliderWithOrientation(DEFAULT_SLIDER_STYLE, null, null);
    }

    public static JSlider createSliderWithNoOffsetHeight() {
        return newSlider(DEFAULT_SLIDER_STYLE, 0, null, null);
    }

    /**
     * The model is passed to newSlider and then set again here, so the slider ends up using brm in
     * either case.
     */
    public static JSlider createSlider(BoundedRangeModel brm) {
        JSlider slider = newSliderWithOrientation(DEFAULT_SLIDER_STYLE, null, brm);
        slider.setModel(brm);
        return slider;
    }

    public static JSlider createSlider(int orientation) {
        return newSliderWithOrientation(DEFAULT_SLIDER_STYLE, orientation, null);
    }

    /**
     * Starting from JSlider's default range 0 to 100 with value 50, createSlider(200, 300) first
     * raises the minimum to 200, which drags the maximum and value to 200, then sets the maximum
     * to 300. The result is 200 to 300 with value 200. createSlider(-10, -5) lowers the minimum to
     * -10 and then clamps the value to -5.
     */
    public static JSlider createSlider(int min, int max) {
        JSlider slider = newSliderWithOrientation(DEFAULT_SLIDER_STYLE, null, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        return slider;
    }

    /**
     * Same as createSlider(min, max) except that OSmallSliderUI gets an offset height of 3 instead
     * of 6.
     */
    public static JSlider createSliderWithOffsetHeight(int min, int max) {
        JSlider slider = newSlider(DEFAULT_SLIDER_STYLE, 3, null, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        return slider;
    }

    /**
     * The value is set last, so the model clamps it into the range just configured.
     */
    public static JSlider createSlider(int min, int max, int value) {
        JSlider slider = newSliderWithOrientation(DEFAULT_SLIDER_STYLE, null, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        slider.setValue(value);
        return slider;
    }

    public static JSlider createSlider(int orientation, int min, int max,
                                       int value) {
        JSlider slider = newSliderWithOrientation(DEFAULT_SLIDER_STYLE, orientation, null);
        slider.setMinimum(min);
        slider.setMaximum(max);
        slider.setValue(value);
        return slider;
    }

    /**
     * Passes the slider straight to OAdvancedSlider. createAdvancedSlider() hands it null.
     */
    private static OAdvancedSlider wrapAdvancedSlider(JSlider wrappedSlider) {
        return new OAdvancedSlider(wrappedSlider);
    }

    public static OAdvancedSlider createAdvancedSlider() {
        return wrapAdvancedSlider(null);
    }

    public static OAdvancedSlider createAdvancedSlider(JSlider wrappedSlider) {
        return wrapAdvancedSlider(wrappedSlider);
    }

    /**
     * The two-argument form goes directly to OAdvancedSlider's constructor with the showLabel flag
     * rather than through wrapAdvancedSlider.
     */
    public static OAdvancedSlider createAdvancedSlider(JSlider wrappedSlider,
                                                       boolean showLabel) {
        return new OAdvancedSlider(wrappedSlider, showLabel);
    }

    /**
     * Derives a bold version of the pane's current font for the tab titles and makes the pane
     * transparent.
     */
    private static JTabbedPane newTabbedPane() {
        JTabbedPane jtp = new JTabbedPane();
        jtp.setFont(jtp.getFont()
                .deriveFont(Font.BOLD));
        jtp.setOpaque(false);

        return jtp;
    }

    public static JTabbedPane createTabbedPane() {
        return createTabbedPane(DEFAULT_TABBEDPANE_STYLE);
    }

    /**
     * Both styles start from newTabbedPane. Borderless adds one look-and-feel specific client
     * property, and a null or unknown style throws.
     */
    public static JTabbedPane createTabbedPane(TabbedPaneStyle type) {
        JTabbedPane jtp;

        if (type == TabbedPaneStyle.Plain) {
            jtp = newTabbedPane();
        } else if (type == TabbedPaneStyle.Borderless) {
            jtp = newTabbedPane();
            // Plastic is checked first, so the Quaqua property is set only when Plastic is not
            // active.
            if (LookAndFeel.isPlasticLookAndFeel())
                jtp.putClientProperty("jgoodies.noContentBorder", Boolean.TRUE);
            else if (LookAndFeel.isQuaQuaLookAndFeel())
                jtp.putClientProperty("Quaqua.TabbedPane.contentBorderPainted", Boolean.FALSE);
        } else {
            throw new RuntimeException("Invalid tabbedpane type: " + type);
        }

        return jtp;
    }

    /**
     * Both tab panel factories construct OTabPanel directly, one with the given horizontal
     * alignment.
     */
    public static OTabPanel createTabPanel(float horizontalAlignment) {
        return new OTabPanel(horizontalAlignment);
    }

    public static OTabPanel createTabPanel() {
        return new OTabPanel();
    }

    /**
     * Default style, no parent and no modality. The owner therefore becomes
     * MessageDialog.getDefaultFrame() and the modality argument is null.
     */
    public static JDialog createDialog() {
        return createDialog(DEFAULT_DIALOG_STYLE, null);
    }

    /**
     * Creates a dialog of the given style, owned by the default frame when no
     * parent window is given.
     */
    public static JDialog createDialog(DialogStyle dialogStyle,
                                       Window parentWindow, String title, Dialog.ModalityType modalityType) {
        // dlog is assigned in both style branches, and any other style, null included, throws
        // before the return.
        JDialog dlog = null;

        if (dialogStyle == DialogStyle.Plain) {
            Window owner;
            if (parentWindow == null)
                owner = MessageDialog.getDefaultFrame();
            else
                owner = parentWindow;

            // A null parent falls back to MessageDialog.getDefaultFrame(), so every Plain dialog
            // has an owner window.
            dlog = new JDialog(owner, modalityType);

            if (title != null)
                dlog.setTitle(title);

            // dialogs are opaque with a fixed background color
            ((JComponent) dlog.getContentPane()).setOpaque(true);
            // The content pane is made opaque on the line above so this GRAY_7 background, read at
            // call time, is actually painted.
            dlog.getContentPane()
                    .setBackground(OrbitColor.GRAY_7);
            CursorManager.addCursorSetter(new DefaultCursorSetter(dlog));
        } else if (dialogStyle == DialogStyle.Hud) {
            // HudWindow needs a Frame. A parent window that is not a Frame, such as a JDialog,
            // fails this cast with ClassCastException, so Hud dialogs can only be parented to
            // frames.
            Frame parentFrame;
            if (parentWindow == null)
                parentFrame = MessageDialog.getDefaultFrame();
            else
                parentFrame = (Frame) parentWindow;

            HudWindow hudWindow = new HudWindow(title, parentFrame);
            // The HudWindow builds the dialog from the title and parent. Modality is applied to
            // the returned JDialog afterwards, and the dialog is registered with CursorManager
            // like the Plain ones.
            dlog = hudWindow.getJDialog();
            dlog.setModalityType(modalityType);
            CursorManager.addCursorSetter(new DefaultCursorSetter(dlog));
        } else {
            throw new RuntimeException("Unknown dialog style : " + dialogStyle);
        }

        return dlog;
    }

    public static JDialog createDialog(DialogStyle dialogStyle,
                                       Window parentWindow) {
        return createDialog(dialogStyle, parentWindow, null, null);
    }

    public static JDialog createDialog(Window parentWindow) {
        return createDialog(DEFAULT_DIALOG_STYLE, parentWindow);
    }

    /**
     * true maps to APPLICATION_MODAL, blocking the whole application, and false to MODELESS.
     */
    public static JDialog createDialog(Window parentWindow, String title,
                                       boolean isModal) {
        Dialog.ModalityType modalityType = (isModal) ? Dialog.ModalityType.APPLICATION_MODAL
                : Dialog.ModalityType.MODELESS;
        return createDialog(DEFAULT_DIALOG_STYLE, parentWindow, title,
                modalityType);
    }

    /**
     * Create a split pane. Both components can be null and a default color can
     * be used to draw the border. By default the layout is continuous.
     *
     * @param orientation                split pane orientation
     * @param continuousLayout           true if the layout is continuous
     * @param dividerDecorationlineColor divider decoration color
     * @param leftComponent              a component to place on the left
     * @param rightComponent             a component to place on the right
     * @return a new split pane
     */
    public static JSplitPane createSplitPane(int orientation,
                                             Boolean continuousLayout, Color dividerDecorationlineColor,
                                             Component leftComponent, Component rightComponent) {
        // A null continuousLayout becomes true and a null divider color becomes
        // OrbitColor.GRAY_SHADE1. That is why the layout flag is a boxed Boolean rather than a
        // primitive.
        if (continuousLayout == null)
            continuousLayout = true;
        if (dividerDecorationlineColor == null)
            dividerDecorationlineColor = OrbitColor.GRAY_SHADE1;

        JSplitPane jsp = new JSplitPane(orientation,
                continuousLayout.booleanValue());
        // OrbitSplitPaneUI receives the divider decoration color. The border is removed so only
        // the divider separates the two sides.
        jsp.setUI(new OrbitSplitPaneUI(dividerDecorationlineColor));
        jsp.setBorder(null);

        jsp.setOpaque(false);
        // The divider width follows DefaultMargin, so it is 4 pixels by default and 5 after init's
        // fallback branch.
        jsp.setDividerSize(DefaultMargin);
        // Null components are skipped, so JSplitPane's own placeholder components stay in place
        // for any side left empty.
        if (leftComponent != null) {
            jsp.setLeftComponent(leftComponent);
        }
        if (rightComponent != null) {
            jsp.setRightComponent(rightComponent);
        }

        return jsp;
    }

    /**
     * The primitive boolean is boxed into the Boolean parameter of the five-argument overload, so
     * this path never uses the null default for the layout flag.
     */
    public static JSplitPane createSplitPane(int orientation,
                                             boolean continuousLayout, Color dividerColor) {
        return createSplitPane(orientation, continuousLayout, dividerColor,
                null, null);
    }

    /**
     * Passes null for every optional argument, giving a continuous layout, the GRAY_SHADE1 divider
     * color and no components.
     */
    public static JSplitPane createSplitPane(int orientation) {
        return createSplitPane(orientation, null, null, null, null);
    }

    public static JSplitPane createSplitPane(int orientation,
                                             Component leftComponent, Component rightComponent) {
        return createSplitPane(orientation, null, null, leftComponent,
                rightComponent);
    }

    public static JSplitPane createSplitPane(int orientation,
                                             boolean continuous, Component left, Component right) {
        return createSplitPane(orientation, continuous, null, left, right);
    }

    /**
     * Spinners are plain JSpinner instances with no styling.
     */
    public static JSpinner createSpinner(SpinnerModel model) {
        return new JSpinner(model);
    }

    public static JSpinner createSpinner() {
        return new JSpinner();
    }

    /**
     * A null node gives JTree's no-argument constructor, which fills the tree with Swing's sample
     * model. Every tree from here is transparent.
     */
    public static JTree createTree(TreeNode node) {
        JTree tree;

        if (node == null)
            tree = new JTree();
        else
            tree = new JTree(node);

        tree.setOpaque(false);

        return tree;
    }

    public static JTree createTree() {
        return createTree(null);
    }

    /**
     * Create a table, and fill it only if a model is specified. All columns
     * are resized together.
     */
    public static JTable createTable(TableModel model) {
        // The table starts with JTable's empty default model, which is replaced only when a model
        // is given.
        JTable table = new JTable();

        if (model != null)
            table.setModel(model);

        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        return table;
    }

    public static JTable createTable() {
        return createTable(null);
    }

    /**
     * Search fields start with empty text and RoundTextFieldUI, and carry the "useSearchIcon"
     * client property. This variant has 10 columns, the size overload takes the count, and the Big
     * variants use 20.
     */
    public static JTextField createSearchTextField() {
        JTextField textfield = new JTextField("", 10);
        RoundTextFieldUI ui = new RoundTextFieldUI();
        textfield.setUI(ui);
        textfield.putClientProperty("useSearchIcon", "true");
        return textfield;
    }

    public static JTextField createSearchTextField(int size) {
        JTextField textfield = new JTextField("", size);
        RoundTextFieldUI ui = new RoundTextFieldUI();
        textfield.setUI(ui);
        textfield.putClientProperty("useSearchIcon", "true");
        return textfield;
    }

    public static JTextField createSearchTextFieldBig() {
        JTextField textfield = new JTextField("", 20);
        RoundTextFieldUI ui = new RoundTextFieldUI();
        textfield.setUI(ui);
        textfield.putClientProperty("useSearchIcon", "true");
        return textfield;
    }

    /**
     * Builds a 20-column search field with a localized tooltip and both search and cross icon
     * properties. It keeps a reference to the UI it installs so includeClearOption is called on
     * that same instance, which the field then uses.
     */
    public static JTextField createSearchTextFieldBigWithClear(ClearSearchListener clear) {
        JTextField textfield = new JTextField("", 20);
        String key = "tool.search.field.tooltip";
        String defaultTooltip = "Filter the list below";
        textfield.setToolTipText(Settings.getLanguage(key, defaultTooltip));

        RoundTextFieldUI ui = new RoundTextFieldUI();
        textfield.setUI(ui);
        textfield.putClientProperty("useSearchIcon", "true");
        textfield.putClientProperty("useCrossIcon", "true");
        ui.includeClearOption(clear);
        return textfield;
    }

    /**
     * As with the clear variant, the placeholder text is given to the UI instance that was
     * installed on this field.
     */
    public static JTextField createSearchTextFieldBig(String placeholderText) {
        JTextField textfield = new JTextField("", 20);
        RoundTextFieldUI ui = new RoundTextFieldUI();
        textfield.setUI(ui);
        textfield.putClientProperty("useSearchIcon", "true");
        ui.includeSearchPlaceholder(placeholderText);

        return textfield;
    }

    /**
     * Delegates to OrbitBorders, so titled borders share that class's styling rather than anything
     * set up here.
     */
    public static Border createTitledBorder(String string) {
        return OrbitBorders.createTitledBorder(string);
    }
}
