package com.torvibex.tool.wizard2;

import com.torvibex.tool.Components;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.container.NavigationComponent;
import com.torvibex.tool.wizard2.container.OverviewComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Create the uniform appearance for wizards <br>
 */
public class WizardStyle {

    /**
     * Background color of the overview panel <br>
     * @deprecated Should be removed see {@link WizardParameters#BACKGROUND_OVERVIEW}
     */
    @Deprecated
    public static final Color BACKGROUND_OVERVIEW = WizardParameters.BACKGROUND_OVERVIEW;

    /**
     * Text color on the overview panel <br>
     * @deprecated Should be removed see {@link WizardParameters#FOREGROUND_OVERVIEW}
     */
    @Deprecated
    public static final Color FOREGROUND_OVERVIEW = WizardParameters.FOREGROUND_OVERVIEW;

    /**
     * Background color of the card <br>
     * @deprecated Should be removed see {@link WizardParameters#BACKGROUND_CARD}
     */
    @Deprecated
    public static final Color BACKGROUND_CARD = WizardParameters.BACKGROUND_CARD;

    /**
     * Text color on the card <br>
     * @deprecated Should be removed see {@link WizardParameters#FOREGROUND_CARD}
     */
    @Deprecated
    public static final Color FOREGROUND_CARD = WizardParameters.FOREGROUND_CARD;

    /**
     * This is kept separate from WizardParameters.DEFAULT_SPACING, with the same value of 5. It is
     * used for title borders, default panel gaps and component spacing in this class.
     */
    public static final int DEFAULT_SPACING = 5;

    /**
     * Generates a wizard panel with an overview panel and a card
     *
     * @param wizard Wizard the panel should represent
     * @param overviewComponent Overview component to be added to the wizard panel at the left
     * @param navigationComponent Navigation component to be added to the wizard panel at the center
     * @param extensionComponent Additional component to be added after the navigation component (may be null)
     * @param hideTitle Should the title be hidden?
     * @return Wizard panel
     */
    public static JPanel wizardPanel(I_Wizard wizard, OverviewComponent overviewComponent, NavigationComponent navigationComponent, JComponent extensionComponent, boolean hideTitle) {
        // The panel displaying the title of the wizard
        JPanel titlePanel;

        // In title style the navigation buttons are placed at the sides of the centered title
        if ((navigationComponent != null && navigationComponent.isTitleStyle())) {
            // In title style a BorderLayout places the navigation button panels WEST and EAST of
            // the centred title. A null button panel is simply left out.
            titlePanel = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat, new BorderLayout());
            titlePanel.setName(WizardParameters.NAME_WIZARD_PANEL_TITLE);
            Components.addBorder(titlePanel, new EmptyBorder(0, 0, DEFAULT_SPACING, 0));

            if (navigationComponent.getButtonLeftPanel() != null) {
                titlePanel.add(navigationComponent.getButtonLeftPanel(), BorderLayout.WEST);
            }

            // A centred FlowLayout with zero gaps keeps the title label centred without extra
            // padding.
            JPanel titleLabelPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            titleLabelPanel.add(getWizardTitle(wizard.getUserName()));
            titlePanel.add(titleLabelPanel, BorderLayout.CENTER);

            if (navigationComponent.getButtonRightPanel() != null) {
                titlePanel.add(navigationComponent.getButtonRightPanel(), BorderLayout.EAST);
            }
        } else {
            // Without title style there are no side buttons, so the title is only centred in a
            // vertical layout.
            titlePanel = OrbitComponents.createPanel(OrbitComponents.PanelStyle.RoundedFlat, new VerticalLayout(0, .5F));
            titlePanel.setName(WizardParameters.NAME_WIZARD_PANEL_TITLE);		
            Components.addBorder(titlePanel, new EmptyBorder(0, 0, DEFAULT_SPACING, 0));

            // Add the wizard title
            wizardTitle(titlePanel, wizard.getUserName());
        }

        // The border is set even when the overview is not added to the panel below.
        if (overviewComponent != null) {
            // Give the overview component an empty border
            overviewComponent.getComponent().setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        }

        JPanel panel = OrbitComponents.createPanel(new BorderLayout());
        panel.setName(WizardParameters.NAME_WIZARD_PANEL);

        // Add the title of the wizard
        if (!hideTitle) {
            panel.add(titlePanel, BorderLayout.NORTH);
        }		

        // The overview is left out in compact navigation style, for wizards with a table of
        // content, and for single-step wizards. It is still named and bordered in those cases.
        if (overviewComponent != null) {
            // If there was an overview component, add it to the panel
            JComponent overviewPanel = overviewComponent.getComponent();
            overviewPanel.setName(WizardParameters.NAME_WIZARD_PANEL_OVERVIEW);
            boolean compactStyle = navigationComponent != null && navigationComponent.isCompactStyle();
            if (!compactStyle && !wizard.hasTableOfContent() && !wizard.isSingleStep()) {
                panel.add(overviewPanel, BorderLayout.WEST);
            }
        }

        if (navigationComponent != null) {
            // If there is a navigation component, add it to the panel
            JComponent navigationPanel = navigationComponent.getComponent();
            navigationPanel.setName(WizardParameters.NAME_WIZARD_PANEL_NAVIGATION);
            panel.add(navigationPanel, BorderLayout.CENTER);
        }

        // The extension takes the EAST slot, to the right of the navigation.
        if (extensionComponent != null) {
            // If there is an extension component, add it to the panel
            panel.add(extensionComponent, BorderLayout.EAST);
        }

        // Use the extent as it is the largest desired size for the wizard panel
        panel.setMinimumSize(WizardParameters.SIZE_EXTENT);		
        // Minimum and preferred size are both 500 x 450, so every wizard panel reserves room for
        // the extended layout.
        panel.setPreferredSize(WizardParameters.SIZE_EXTENT);

        return panel;
    }

    /**
     * Generates a wizard panel with an overview panel and a card
     * @param wizard Wizard the panel should represent
     * @param overviewComponent Overview component to be added to the wizard panel at the left
     * @param navigationComponent Navigation component to be added to the wizard panel at the center
     * @param hideTitle Should the title be hidden?
     * @return Wizard panel
     */
    public static JPanel wizardPanel(I_Wizard wizard, OverviewComponent overviewComponent, NavigationComponent navigationComponent, boolean hideTitle) {
        return wizardPanel(wizard, overviewComponent, navigationComponent, null, hideTitle);
    }

    /**
     * Generates a wizard panel with an overview panel and a card
     * @param wizard Wizard the panel should represent
     * @param overviewComponent Overview component to be added to the wizard panel at the left
     * @param navigationComponent Navigation component to be added to the wizard panel at the center
     * @return Wizard panel
     */
    public static JPanel wizardPanel(I_Wizard wizard, OverviewComponent overviewComponent, NavigationComponent navigationComponent) {
        return wizardPanel(wizard, overviewComponent, navigationComponent, false);
    }

    /**
     * Generates a wizard panel with an overview panel and a card
     * @param wizard Wizard the panel should represent
     * @param hideTitle Should the title be hidden?
     * @return Wizard panel
     */
    public static JPanel wizardPanel(I_Wizard wizard, boolean hideTitle) {
        // Each call creates new overview and navigation components bound to the wizard.
        return wizardPanel(wizard, new OverviewComponent(wizard), new NavigationComponent(wizard), hideTitle);
    }

    /**
     * Generates a wizard panel with an overview panel and a card
     * @param wizard Wizard the panel should represent
     * @return Wizard panel
     */
    public static JPanel wizardPanel(I_Wizard wizard) {
        return wizardPanel(wizard, new OverviewComponent(wizard), new NavigationComponent(wizard));
    }

    /**
     * Generates a compact wizard panel (no overview panel, only card)
     * @param wizard Wizard the panel should represent
     * @return Compact wizard panel
     */
    public static JPanel wizardPanelCompact(I_Wizard wizard) {
        // Build the panel by hand
        JPanel panel = OrbitComponents.createPanel(new BorderLayout());

        // Add the navigation panel
        NavigationComponent navigation = new NavigationComponent(1, wizard);
        // The compact panel holds only the navigation component. It has no title, no name and no
        // size set.
        panel.add(navigation.getComponent(), BorderLayout.CENTER);

        return panel;
    }

    /**
     * Is the wizard panel compact <br>
     * A compact wizard panel is one that was created through the wizardPanelCompact method <br>
     * If the panel was not created through the wizardPanel or the wizardPanelCompact methods results are undefined <br>
     * @param panel Wizard panel
     * @return Is this the compact version of the wizard panel
     */
    public static boolean isWizardPanelCompact(JComponent panel) {
        // Any component that is not a JPanel is reported as not compact.
        if (!(panel instanceof JPanel)) {
            return false;
        }

        JPanel p = (JPanel) panel;

        // Compact panel is defined as having only a single component (the navigation panel)
        // and not carrying the name given by wizardPanel
        if (p.getComponentCount() == 1 && !WizardParameters.NAME_WIZARD_PANEL.equals(p.getName())) {
            return true;
        }

        return false;
    }

    /**
     * Set the title of the wizard.
     *
     * @param wizardPanel Wizard panel to which to add the title
     * @param title Title of the wizard
     */
    public static void wizardTitle(JPanel wizardPanel, String title) {
        // The title is centred with no vertical gap above it.
        wizardPanel.add(getWizardTitle(title), VerticalLayout.place(0, .5F));
    }

    /**
     * Get a JLabel that can be used to display the title of the wizard
     * @param title Title of the wizard
     * @return Component
     */
    public static JLabel getWizardTitle(String title) {
        JLabel wizardTitle = OrbitComponents.createLabel(title);
        wizardTitle.setForeground(WizardParameters.FOREGROUND_OVERVIEW);
        // deriveFont with a float changes only the size (to 20 pt) and keeps the style.
        wizardTitle.setFont(wizardTitle.getFont().deriveFont(20f));
        return wizardTitle;
    }

    /**
     * Create a step panel to which to add components
     * The default Alignment x is 0.0
     * @return Panel created
     */
    public static JPanel stepPanel() {
        // A spacing of 0 and an alignment of 0.0; see stepPanel(int, float) to choose both.
        return OrbitComponents.createPanel(new VerticalLayout(0, 0.0F));
    }

    /**
     * Create a step panel to which to add components
     * @param spacing Horizontal/vertical space between the components added to the panel
     * @param alignmentX alignmentX for components added to the panel
     * @return Panel created
     */
    public static JPanel stepPanel(int spacing, float alignmentX) {
        JPanel panel = stepPanel();
        // The layout of the base step panel is replaced, so the other settings of stepPanel() are
        // kept.
        panel.setLayout(new VerticalLayout(spacing, alignmentX));
        return panel;
    }

    /**
     * Create a bold italic title label for a step
     * @param e Title of the step
     * @return JComponent title
     */
    public static JLabel stepTitle(String e) {
        JLabel wizardTitle = OrbitComponents.createLabel(e);
        // deriveFont with an int sets the style, and with a float sets the size. Swapping the
        // argument types would change the wrong property.
        wizardTitle.setFont(wizardTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC).deriveFont(20f));
        return wizardTitle;
    }

    /**
     * Create a bold italic title label for a step
     * @param e Title of the step
     * @param size: the size of the font
     * @return JComponent title
     */
    public static JLabel stepTitle(String e, float size) {
        JLabel wizardTitle = OrbitComponents.createLabel(e);
        wizardTitle.setFont(wizardTitle.getFont().deriveFont(Font.BOLD | Font.ITALIC).deriveFont(size));
        return wizardTitle;
    }

    /**
     * Add the title to the step panel
     * @param stepPanel Step panel
     * @param stepTitle Title of the step
     */
    public static void addStepTitle(JPanel stepPanel, String stepTitle) {
        // This uses getStepTitle, so the title is bold but not italic, unlike stepTitle(String).
        stepPanel.add(WizardStyle.getStepTitle(stepTitle), VerticalLayout.place(0, true));
    }

    /**
     * Create a JPanel with VerticalLayout.
     *
     * @param spacing Horizontal/vertical space between the components
     * added.
     * @param alignmentX The horizontal alignment of the panel
     *
     * @return Panel created
     */
    public static JPanel getPanel(int spacing, float alignmentX) {
        return OrbitComponents.createPanel(new VerticalLayout(spacing, alignmentX));
    }

    /**
     * Create a JPanel with VerticalLayout.
     * default Align x
     * spacing
     * @return Panel created
     */
    public static JPanel getPanel() {
        // The defaults are a spacing of 5 and an alignment of 0.0.
        return getPanel(DEFAULT_SPACING, 0.0F);
    }

    /**
     * Create a panel with FlowLayout
     * @return Panel created
     */
    public static JPanel getFlowPanel() {
        return OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, DEFAULT_SPACING, DEFAULT_SPACING));
    }

    /**
     * Create a panel with FlowLayout
     * @param horizontal, vertical horizontal and vertical gaps for FlowLayout
     * @return Panel created
     */
    public static JPanel getFlowPanel(int horizontal, int vertical) {
        return OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, horizontal, vertical));
    }

    /**
     * Create a panel with BorderLayout
     * @param horizontal, vertical horizontal and vertical gaps for BorderLayout
     * @return Panel created
     */
    public static JPanel getBorderPanel(int horizontal, int vertical) {
        return OrbitComponents.createPanel(new BorderLayout(horizontal, vertical));
    }

    /**
     * Outer border of a component; currently does nothing.
     * @param component
     */
    public static void setOuterBorder(JComponent component) {
    }

    /**
     * Add a horizontal indentation of multiples of 20 pixels
     * @param component Component to which to add an indentation
     * @param indented Any integer (positive or negative) indicating the
     * number of indentation steps from the left margin
     */
    public static void addIndentation(JComponent component, int indented) {
        Border existing = component.getBorder();
        // The left inset is indented times 20 pixels. For example, 2 gives 40 px; a negative value
        // gives a negative inset. The existing border is kept as the outer part.
        Border additional = new EmptyBorder(0, indented * WizardParameters.INDENT_STEP, 0, 0);
        component.setBorder(new CompoundBorder(existing, additional));
    }

    /**
     * Add a blank space to the panel
     *
     * @param panel
     * @param heigth: height of the space
     */
    public static void space(JPanel panel, int heigth) {
        JLabel empty = OrbitComponents.createLabel();
        // A width of 0 means only the height takes up space.
        empty.setPreferredSize(new Dimension(0, heigth));
        panel.add(empty);
    }

    /**
     * Get the panel wrapped in a scrolling component
     *
     * @param panel JPanel to be wrapped
     * @return Scroll panel without border
     */
    public static JScrollPane getScrollPanel(JPanel panel) {
        JScrollPane scroll = OrbitComponents.createScrollPane(panel);
        // The border is removed so the scroll pane adds no frame around the step content.
        scroll.setBorder(null);
        return scroll;
    }

    /**
     * Get title component for a step panel
     * @param e Title of the step
     * @return Component of the title
     */
    public static JComponent getStepTitle(String e) {
        // The default title size is 20 pt, matching stepTitle(String).
        return getStepTitle(e, 20f);
    }

    /**
     * Get title component for a step panel
     * @param e Title of the step
     * @param fontSize Size of the title font
     * @return Component of the title
     */
    public static JComponent getStepTitle(String e, float fontSize) {
        JLabel title = OrbitComponents.createLabel(e);
        // The font is bold only; stepTitle makes it bold and italic.
        title.setFont(title.getFont().deriveFont(Font.BOLD).deriveFont(fontSize));
        return title;
    }

    /**
     * Add the name of the step to the wizard panel
     * <br>
     * @param p JPanel to execute on.
     * @param e Title of the step
     */
    public static void stepTitle(JPanel p, String e) {
        p.add(getStepTitle(e), VerticalLayout.place(0, true));
    }

    /**
     * Add the name of the step to the wizard panel
     * <br>
     * @param p JPanel to execute on.
     * @param e Title of the step
     * @param size: size of the font of the title.
     */
    public static void stepTitle(JPanel p, String e, float size) {
        p.add(getStepTitle(e, size), VerticalLayout.place(0, true));
    }

    /**
     * Creates a title
     * @param p JPanel to execute on.
     * @param text String, the text of the title
     * Use BOLD font
     */
    public static void subTitle(JPanel p, String text) {
        // The leading space shifts the text by one character from the left edge.
        JLabel l = OrbitComponents.createLabel(" " + text);
        l.setFont(new Font("SansSerif", Font.BOLD, 12));		
        l.setAlignmentX((float) 2.0);
        p.add(l, VerticalLayout.place(0, true));
    }

    /**
     *
     * @param p JPanel to execute on.
     * @param text String, the text of the title
     * @param i: vertical space before the title
     * Use BOLD font
     */
    public static void subTitle(JPanel p, String text, int i) {
        JLabel l = OrbitComponents.createLabel(" " + text);
        l.setFont(new Font("SansSerif", Font.BOLD, 12));
        l.setAlignmentX((float) 2.0);
        p.add(l, VerticalLayout.place(i, true));
    }

    /**
     * Add a JLabel to the panel.
     *
     * @param panel JComonent the label will be placed in
     * @param label Label
     * @param indentValue Not used
     */
    public static void label(JPanel panel, JLabel label, int indentValue) {
        panel.add(label);
    }

    /**
     * Add helper text to the helper component
     *
     * @param helperPanel Panel to which the help text is to be added
     * @param text String, the text itself
     * @param indentValue Horizontal displacement (in indentation steps)
     */
    public static void helpText(JPanel helperPanel, String text, int indentValue) {
        JTextArea helpDescription = OrbitComponents.createTextArea();
        helpDescription.setOpaque(false);
        // 29 columns fix the preferred width of the text area; the indentation from the border
        // comes on top of that.
        helpDescription.setColumns(29);
        helpDescription.setText(text);
        WizardStyle.addIndentation(helpDescription, indentValue);
        helperPanel.add(helpDescription);
    }

    /**
     * Add helper text to the helper component (use indentValue = 1)
     *
     * @param helperPanel Panel to which the help text is to be added
     * @param help String, the texte itself
     */
    public static void helpText(JPanel helperPanel, String help) {
        // One indentation step equals 20 pixels.
        helpText(helperPanel, help, 1);
    }

    /**
     * Add a component to be centered horizontally at the end of the panel
     * with a default vertical spacing of 5
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     */
    public static void component(JPanel panel, Component component) {
        panel.add(component, VerticalLayout.place(DEFAULT_SPACING, true));
    }

    /**
     * Add a component at the end of the panel
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     * @param vertical vertical space between components
     * @param isHorizontalCentered whether to center the component
     */
    public static void component(JPanel panel, Component component, int vertical, boolean isHorizontalCentered) {
        panel.add(component, VerticalLayout.place(vertical, isHorizontalCentered));
    }

    /**
     * Add a component to the panel with the given constraint
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     * @param constraint Defines the layout
     */
    public static void component(JPanel panel, Component component, Object constraint) {
        panel.add(component, constraint);
    }

    /**
     * Add a component at the end of the panel
     * Vertical space between components = DEFAULT_SPACING
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     * @param alignX Where to put the component
     */
    public static void component(JPanel panel, Component component, float alignX) {
        panel.add(component, VerticalLayout.place(DEFAULT_SPACING, alignX));
    }

    /**
     * Add a component aligned left at the end of the panel
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     * @param vertical vertical space between components
     */
    public static void component(JPanel panel, Component component, int vertical) {
        panel.add(component, VerticalLayout.place(vertical, 0f));
    }

    /**
     * Add a component at the end of the panel
     * @param panel Panel to which to add the component
     * @param component Component to add (the preferred size will be used)
     * @param vertical vertical space between components
     * @param alignX Where to put the component
     */
    public static void component(JPanel panel, Component component, int vertical, float alignX) {
        panel.add(component, VerticalLayout.place(vertical, alignX));
    }

    /**
     * Add a single button to the step panel
     * @param stepPanel Step panel to add the button to
     * @param b First button to add
     * @param vertical vertical space between components
     */
    public static void button(JPanel stepPanel, JButton b, int vertical) {
        JPanel panelButton = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, DEFAULT_SPACING, 0));
        panelButton.add(b);
        stepPanel.add(panelButton, VerticalLayout.place(vertical, true));
    }

    /**
     * Add a single button to the panel
     * @param panel Step panel to add the button to
     * @param b Button to add
     */
    public static void button(JPanel panel, JButton b) {
        // The gap is 2 * 5 - 5 / 2 = 10 - 2 = 8 pixels, because the division is integer division.
        button(panel, b, 2 * DEFAULT_SPACING - DEFAULT_SPACING / 2);
    }

    /**
     * Add any set of JButton to the panel
     * @param panel Step panel to add the button to
     * @param buttons Array of buttons
     * @param space horizontal space between buttons
     */
    public static void buttons(JPanel panel, JButton buttons[], int space) {
        // Space is used both as the horizontal gap between buttons and as the vertical gap above
        // the row.
        JPanel buttonPanel = OrbitComponents.createPanel(new FlowLayout(FlowLayout.CENTER, space, 0));
        for (int i = 0; i < buttons.length; i++) {
            buttonPanel.add(buttons[i]);
        }
        panel.add(buttonPanel, VerticalLayout.place(space, true));
    }

    /**
     * Add label to panel.
     * @param panel
     * @param labels
     * @param space: vertical space before the first label.
     */
    public static void labels(JPanel panel, JLabel labels[], int space) {
        // An empty array adds nothing. Only the first label gets the given spacing; the others use
        // the layout's default placement.
        if (labels.length > 0) {
            panel.add(labels[0], VerticalLayout.place(space, 0.0F));
        }
        for (int i = 1; i < labels.length; i++) {
            panel.add(labels[i]);
        }
    }

    /**
     * Add a set of components to panel, vertically
     * @param panel Panel to which to add the component
     * @param components Component to add (the preferred size will be used)
     * @param space vertical space between components
     */
    public static void components(JPanel panel, JComponent components[], int space) {
        // Inside the group the gap is fixed at 5 and the components are centred. The space value
        // only applies above the group.
        JPanel c = OrbitComponents.createPanel(new VerticalLayout(DEFAULT_SPACING, 0.5F));
        for (int i = 0; i < components.length; i++) {
            c.add(components[i]);
        }
        panel.add(c, VerticalLayout.place(space, true));
    }

    /**
     * Add explanatory text to the contents panel such that
     * the text is aligned center and text does not wrap
     *
     * @param contents Panel to which the help text is to be added
     * @param text String, the text itself
     * @param bold should the font be bold ?
     */
    public static JTextArea text(JPanel contents, String text, boolean bold, int space) {
        JTextArea helpDescription = OrbitComponents.createTextArea();
        helpDescription.setText(text);
        helpDescription.setOpaque(false);
        helpDescription.setEditable(false);
        // Bold text uses 13 pt and plain text uses 12 pt; both get a 4 px left margin.
        if (bold) {
            helpDescription.setFont(new Font("SansSerif", Font.BOLD, 13));
        } else {
            helpDescription.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
        helpDescription.setMargin(new Insets(0, 4, 0, 0));
        contents.add(helpDescription, VerticalLayout.place(space, true));
        return helpDescription;
    }

    /**
     * Add explanatory text to the contents panel such that the text is aligned
     * center, text does not wrap and the font is NOT bold
     *
     * @param contents Panel to which the help text is to be added
     * @param text String, the text itself
     */
    public static JTextArea text(JPanel contents, String text, int space) {
        return text(contents, text, false, space);
    }

    /**
     * Add explanatory text to the contents panel such that the text is aligned
     * center, text does not wrap and the font is NOT bold
     *
     * @param contents Panel to which the help text is to be added
     * @param text String, the text itself
     * @param small should the font be small ?
     */
    public static JTextArea text(JPanel contents, String text, int space, boolean small) {
        // A small font is 11 pt; otherwise the text is delegated to the plain 12 pt version.
        if (!small) {
            return text(contents, text, space);
        } else {
            JTextArea helpDescription = OrbitComponents.createTextArea();
            helpDescription.setText(text);
            helpDescription.setOpaque(false);
            helpDescription.setEditable(false);
            helpDescription.setFont(new Font("SansSerif", Font.PLAIN, 11));

            helpDescription.setMargin(new Insets(0, 4, 0, 0));
            contents.add(helpDescription, VerticalLayout.place(space, true));
            return helpDescription;
        }
    }
}
