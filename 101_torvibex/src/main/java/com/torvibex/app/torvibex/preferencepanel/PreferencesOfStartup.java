/*
 * Builds the startup preferences page, with the application style, beta, legacy asset inventory
 * and legacy library options, a gray theme switch and a language list. Unlike a copy-back page,
 * each user action is written straight away through the static Start setters, and the notice at
 * the top tells the user that a restart is needed. The constructor first creates the widgets and
 * registers this object as their listener. It then picks one of two layouts based on
 * desktop.isImportUpload() and ends by calling loadSettings, which reads the current values from
 * Start into the form. The language list shows title-cased names but stores the raw codes.
 */
package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Strings;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resources.ResourceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Preferences of application startup
 */
public final class PreferencesOfStartup implements ActionListener, ItemListener {
    
    /**
     * The desktop is consulted twice: to choose the layout and to look up the beta startup state.
     */
    private UIFDesktop desktop;
    
    private PreferencesPanel preferencesPanel;
    private JLabel restartNotice;

    // Startup
    private JRadioButton simplifiedButton;
    private JRadioButton advancedButton;
    private JCheckBox betaCheckBox;
    private JLabel betaLabel;
    private JCheckBox assetInventoryCheckBox;
    private JCheckBox libraryCheckBox;
    private JCheckBox grayThemeCheckBox;
    private JLabel languageLabel;
    /**
     * Each item is an ItemHolder whose object is the raw language code and whose title is the
     * display text.
     */
    private JComboBox languageComboBox;
    
    
    /**
     * Constructor
     */
    public PreferencesOfStartup(UIFDesktop desktop) {
        this.desktop = desktop;
        
        // Restart
        restartNotice = OrbitComponents
                .createLabel(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.label.restarted",
                                "Changing these settings requires the application to be restarted."));
        restartNotice.setFont(restartNotice.getFont().deriveFont(Font.ITALIC));
        
        // ---------------------------------------
        // RADIO BUTTONS FOR APPLICATION STYLEs
        
        // Simplified
        simplifiedButton = OrbitComponents
                .createRadioButton(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.radiobutton.simplified",
                                "Simplified"));
        simplifiedButton.addActionListener(this);

        // Advanced
        advancedButton = OrbitComponents
                .createRadioButton(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.radiobutton.advanced",
                                "Advanced"));
        advancedButton.addActionListener(this);
        
        // Grouping the buttons makes the two styles exclusive; loadSettings still sets both
        // buttons explicitly.
        ButtonGroup gp = new ButtonGroup();
        gp.add(simplifiedButton);
        gp.add(advancedButton);
        
        // Panel
        JPanel radioButtons = OrbitComponents
                .createPanel(new VerticalLayout());
        radioButtons.add(simplifiedButton, VerticalLayout.place(0));
        radioButtons.add(advancedButton, VerticalLayout.place(2));

        // ---------------------------------------
        // BETA CHECKBOX
        betaCheckBox = OrbitComponents
                .createCheckBox(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.checkbox.beta",
                                "Enable Beta functionalities"));
        betaCheckBox.addActionListener(this);

        // BETA LABEL
        betaLabel = OrbitComponents
                .createLabel(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.label.beta",
                                "Hover above this text to see the list of beta functionalities."));
        betaLabel.setFont(betaLabel.getFont().deriveFont(Font.ITALIC));

        // Panel
        JPanel betaPanel = OrbitComponents
                .createPanel(new HorizontalLayout());
        betaPanel.add(betaCheckBox, HorizontalLayout.place(0));
        betaPanel.add(betaLabel, HorizontalLayout.place(10));

        // ---------------------------------------
        // ASSET INVENTORY AND LIBRARY CHECKBOX
        assetInventoryCheckBox = OrbitComponents
                .createCheckBox(Settings
                .getLanguage(
                "torvibex.preferences.startup.checkbox.asset_inventory",
                "Enable Legacy Asset Inventory"));
        assetInventoryCheckBox.addActionListener(this);

        // LIBRARY CHECKBOX
        libraryCheckBox = OrbitComponents
                .createCheckBox(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.checkbox.library",
                                "Enable Legacy Library"));
        libraryCheckBox.addActionListener(this);

        // ---------------------------------------
        // GRAY THEME SELECTOR
        grayThemeCheckBox = OrbitComponents
                .createCheckBox(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.checkbox.workspacecolor",
                                "Gray theme user interface"));
        grayThemeCheckBox.addActionListener(this);
        
        // ---------------------------------------
        // LANGUAGE SELECTOR
        
        // Label
        languageLabel = OrbitComponents
                .createLabel(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.label.language",
                                "Language") + " : ");
        
        // ComboBox
        languageComboBox = OrbitComponents.createComboBox();
        // The model is installed before the item listener is added, so the first element it
        // selects by default does not trigger a language write.
        DefaultComboBoxModel model = createLanguageModel();
        languageComboBox.setModel(model);
        languageComboBox.addItemListener(this);
        
        // Panel
        JPanel languagePanel = OrbitComponents
                .createPanel(new HorizontalLayout());
        languagePanel.add(languageLabel, HorizontalLayout.place(0));
        languagePanel.add(languageComboBox, HorizontalLayout.place(0));    
        
        // Label 2
        JLabel languageLabel2 = OrbitComponents
                .createLabel(Settings
                .getLanguage(
                "torvibex.preferences.startup.label.language2",
                "Other available languages are translated by our partners and resellers."));
        // The 15 px left inset indents this note under the language row.
        languageLabel2.setBorder(new EmptyBorder(0, 15, 0, 0));

        // ---------------------------------------        
        JPanel restartPanel = OrbitComponents.createPanel(new HorizontalLayout());
        restartPanel.setBorder(new EmptyBorder(0, 0, 10, 0));
        restartPanel.add(restartNotice, HorizontalLayout.place(0));

        // There are two Capabilities panels, but only one is added below: capPanel holds the style
        // radio buttons, and capPanel2 holds the beta, asset inventory and library checkboxes.
        JPanel capPanel = OrbitLookAndFeel
                .createSideBarTitledPanel(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.capabilities.title",
                                "Capabilities"), true);
        capPanel.add(radioButtons, VerticalLayout.place(0));

        JPanel capPanel2 = OrbitLookAndFeel
                .createSideBarTitledPanel(Settings
                        .getLanguage(
                                "torvibex.preferences.startup.capabilities.title",
                                "Capabilities"), true);
        capPanel2.add(betaPanel, VerticalLayout.place(0));
        
        // When themes are unavailable, the asset inventory checkbox is still created and loaded
        // but never shown.
        if (ThemeInventoryManager.THEMES_AVAILABLE) {
            capPanel2.add(assetInventoryCheckBox, VerticalLayout.place(2));
        }
        capPanel2.add(libraryCheckBox, VerticalLayout.place(2));        
        
        JPanel uiPanel = OrbitLookAndFeel.createSideBarTitledPanel(Settings
                .getLanguage("torvibex.preferences.startup.userinterface.title",
                        "User Interface"), true);
        uiPanel.add(languagePanel, VerticalLayout.place(0));
        uiPanel.add(languageLabel2, VerticalLayout.place(0));
        uiPanel.add(grayThemeCheckBox, VerticalLayout.place(2));

        JPanel panel2 = OrbitComponents.createPanel(new VerticalLayout());
        
        // In import-upload mode the page shows the style choice and hides the beta and legacy
        // checkboxes; otherwise it shows those checkboxes and hides the style choice.
        if (desktop.isImportUpload()) {
            panel2.add(capPanel, VerticalLayout.place(0, true));
            panel2.add(uiPanel, VerticalLayout.place(5, true));
        } else {
            panel2.add(capPanel2, VerticalLayout.place(0, true));
            panel2.add(uiPanel, VerticalLayout.place(5, true));
        }        
        
        // --------------------------
        // NORTH: set the text content
        preferencesPanel = new PreferencesPanel();
        JPanel preferencesPanelMiddle2 = OrbitComponents
                .createPanel(new BorderLayout());
        preferencesPanelMiddle2.add(restartPanel, BorderLayout.NORTH);
        preferencesPanelMiddle2.add(panel2, BorderLayout.CENTER);        
        preferencesPanel.add(preferencesPanelMiddle2);

        // Load the stored startup settings into the form
        loadSettings();
    }
    
    /**
     * @return Gets the {@link JComponent JComponent} of this panel.
     */
    public final JComponent getComponent() {
        return preferencesPanel.getComponent();
    }


    /**
     * Set the tooltip or the {@link #betaCheckBox} and the {@link #betaLabel}.
     */
    public final void setTooltipBeta() {
        // The constructor does not call this method, so the beta checkbox and label have no
        // tooltip until a caller invokes it.
        String tooltip = Start.getBetaItems();
        betaCheckBox.setToolTipText(tooltip);
        betaLabel.setToolTipText(tooltip);
    }
    
    
    // ----------------------------------------------------
    
    
    /**
     * Change a string like "toto titi_tata tete" to "Toto Titi Tata Tete".
     * A word containing a lower case letter is first put into lower case;
     * a word without lower case letters keeps its letters. The first letter
     * of each word is then capitalized.
     */
    private static String toTitleCase(String s) {
        // Underscores count as word breaks, so "titi_tata" is split into two words.
        s = s.replaceAll("_", " ");
        String[] words = Strings.split(s, " ");
        for (int i = 0; i < words.length; ++i) {
            String word = words[i];

            // A word with no lower-case letter, including one without letters, keeps its letters;
            // for example, "PT" stays "PT" while "eN" becomes "En".
            boolean allCapitals = true;
            for (int c = 0; c < word.length(); ++c) {
                char character = word.charAt(c);
                if (Character.isLetter(character)
                        && Character.isLowerCase(character)) {
                    allCapitals = false;
                    break;
                }
            }
            if (!allCapitals) {
                word = word.toLowerCase();
            }

            // Only the first character is upper-cased, so "tata" becomes "Tata".
            char capital = Character.toUpperCase(word.charAt(0));
            words[i] = capital + word.substring(1);
        }
        return Strings.join(words, " ");
    }

    /**
     * Create the list of the locales available with
     * {@link ResourceManager#readLocalLanguageNames()}.
     */
    private static DefaultComboBoxModel createLanguageModel() {
        // Create a collection of all the languages.
        ArrayList<ItemHolder> languages = new ArrayList<ItemHolder>();
        // The raw codes are used both as the stored values and, once title-cased, as the display
        // titles.
        String[] languageCodes = ResourceManager.readLocalLanguageNames();
        Message.print(PreferencesOfStartup.class.getSimpleName(),
                "Number of local language names = " + languageCodes.length);
        
        for (int i = 0; i < languageCodes.length; ++i) {
            // Convert "abc_de" into "Abc De"
            String code = languageCodes[i];
            String title = toTitleCase(code);
            ItemHolder itemHolder = new ItemHolder(code, title);
            languages.add(itemHolder);
        }
        
        // Sort the languages
        Collections.sort(languages, new Comparator<ItemHolder>() {
            @Override
            public int compare(ItemHolder o1, ItemHolder o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        
        // Create a model of this collection
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        for (int i = 0; i < languages.size(); ++i) {
            model.addElement(languages.get(i));
        }
        return model;
        
    }
    
    /**
     * Load and set in the form the settings
     */
    private void loadSettings() {

        // Application style
        boolean simple = Start.isSimplifiedApplication();
        // setSelected on a button does not fire an ActionEvent, so loading these values does not
        // call the Start setters back.
        simplifiedButton.setSelected(simple);
        advancedButton.setSelected(!simple);

        // Startup > beta
        boolean startAsBetaApp = Start.isStartupBeta(desktop.isImportUpload(), null);
        betaCheckBox.setSelected(startAsBetaApp);

        // Startup > asset inventory
        boolean startupAssetInventoryEnable = Start.isStartupAssetInventoryEnabled();
        assetInventoryCheckBox.setSelected(startupAssetInventoryEnable);
        
        // Startup > library
        boolean startWithLibrary = Start.isStartupLibraryEnabled();
        libraryCheckBox.setSelected(startWithLibrary);        
        
        // Startup > workspace color
        boolean startWithWorkspacecolor = Start.isStartupWorkspacecolor();
        grayThemeCheckBox.setSelected(startWithWorkspacecolor);

        // Select the menu item that matches the startup language.
        String startupLanguage = Start.getStartupLanguage();
        // The loop compares stored codes, not display titles, and stops at the first match.
        for (int i = 0; i < languageComboBox.getItemCount(); ++i) {
            ItemHolder itemHolder = (ItemHolder) languageComboBox.getItemAt(i);
            String startupPlugin = (String) itemHolder.getObject();
            if (startupPlugin.equals(startupLanguage)) {
                // Selecting a different index fires item events, so itemStateChanged writes the
                // same code back through Start.setStartupLanguage. If no code matches, the first
                // sorted language stays selected and nothing is written.
                languageComboBox.setSelectedIndex(i);
                return;
            }
        }
        // *** The future startup language does not exist. ***
    }
     
    
    // ----------------------------------------------------
    // ACTION & ITEM LISTENERS
 

    @Override
    public final void actionPerformed(ActionEvent e) {
        // Each source maps to exactly one Start setter. The radio buttons call the style setters
        // without reading their state, because a click always leaves the clicked button selected,
        // even when it was already selected.
        if (simplifiedButton == e.getSource()) {
            Start.setApplicationStyleSimplified();
        } else if (advancedButton == e.getSource()) {
            Start.setApplicationStyleAdvanced();

        } else if (betaCheckBox == e.getSource()) {
            boolean betaStartup = betaCheckBox.isSelected();
            Start.setStartupBeta(betaStartup);
        } else if (assetInventoryCheckBox == e.getSource()) {
            boolean aiStartup = assetInventoryCheckBox.isSelected();
            Start.setStartupAssetInventory(aiStartup);
        } else if (libraryCheckBox == e.getSource()) {
            boolean libStartup = libraryCheckBox.isSelected();
            Start.setStartupLibrary(libStartup);

        } else if (grayThemeCheckBox == e.getSource()) {
            boolean wkspcolor = grayThemeCheckBox.isSelected();
            Start.setStartupWorkspacecolor(wkspcolor);
        }
    }

    @Override
    public final void itemStateChanged(ItemEvent e) {
        // A change of selection fires DESELECTED for the old item and then SELECTED for the new
        // one; acting only on SELECTED writes the language once.
        if (ItemEvent.DESELECTED == e.getStateChange()) {
            // Only the selection event is handled.
            return;
        }
        if (languageComboBox == e.getSource()) {
            // Get the item of the languageComboBox.
            ItemHolder itemHolder = (ItemHolder) languageComboBox.getSelectedItem();
            // The code is read from the current selection rather than from the event item, and the
            // stored object is the raw code, not the title.
            String startupLanguage = (String) itemHolder.getObject();
            Start.setStartupLanguage(startupLanguage);
        }
    }

}
