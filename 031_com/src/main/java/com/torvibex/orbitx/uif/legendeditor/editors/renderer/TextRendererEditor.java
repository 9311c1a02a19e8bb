package com.torvibex.orbitx.uif.legendeditor.editors.renderer;

import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.TextStyle;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorUtil;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * Edits the text style of a text renderer: the font in the editor component, and the placement,
 * box and glow of the text in a tabbed pane. The parameters are the configuration's parameter
 * prefix (such as "Text.") followed by the text style parameter names.
 */
public final class TextRendererEditor implements I_ModifierSetEditor {

    /** The enable map key switching on every page */
    private static final String DEFAULT_GROUP = "_DEFAULT_";

    private static final ParameterDescription[] FONT = { TextStyle._FONT_NAME, TextStyle._FONT_SIZE,
        TextStyle._FONT_STYLE, TextStyle._COLOR, TextStyle._TRANSPARENCY };
    private static final ParameterDescription[] PLACEMENT = { TextStyle._HOTSPOT, TextStyle._HOTSPOT_MARGIN,
        TextStyle._HORIZONTAL_ALIGNMENT, TextStyle._LINESPACE_FACTOR, TextStyle._ORIENTATION_TYPE };
    private static final ParameterDescription[] BOX = { TextStyle._BOX_FILL_COLOR, TextStyle._BOX_LINE_COLOR,
        TextStyle._BOX_ROUNDED };
    private static final ParameterDescription[] GLOW = { TextStyle._GLOW_VISIBILITY, TextStyle._GLOW_COLOR,
        TextStyle._GLOW_TRANSPARENCY };

    private final EditorContext context;
    private final EditorConfiguration configuration;
    private ModifierSet modifierSet;
    private final ArrayList<I_ModifierSetEditor> editors = new ArrayList<I_ModifierSetEditor>();
    private final JPanel fontPanel;
    private final JTabbedPane tabbedPane;

    /**
     * @param context the context told of the changes
     * @param configuration the text renderer, its parameter prefix and the pages enabled
     * @param modifierSet the modifiers edited
     */
    public TextRendererEditor(EditorContext context, EditorConfiguration configuration, ModifierSet modifierSet) {
        this.context = context;
        this.configuration = configuration;
        this.modifierSet = (modifierSet == null) ? new ModifierSet() : modifierSet;

        fontPanel = createPage(FONT);
        tabbedPane = OrbitComponents.createTabbedPane();
        addPage("Placement", "Placement", PLACEMENT);
        addPage("Box", "Box", BOX);
        addPage("Glow", "Glow", GLOW);
    }

    /** Add a page when the configuration enables it. */
    private void addPage(String key, String title, ParameterDescription[] parameters) {
        if (EditorUtil.isEnabled(configuration.getEnableMap(), DEFAULT_GROUP)
                || EditorUtil.isEnabled(configuration.getEnableMap(), key)) {
            tabbedPane.addTab(Settings.getLanguage("uif.legendeditor.text.page." + key.toLowerCase(), title),
                    createPage(parameters));
        }
    }

    /** A panel with a labelled editor for each parameter the renderer knows. */
    private JPanel createPage(ParameterDescription[] parameters) {
        JPanel page = OrbitComponents.createPanel(new TableLayout(2));
        page.setBorder(new EmptyBorder(5, 5, 5, 5));
        for (ParameterDescription style : parameters) {
            String name = configuration.getParameterPrefix() + style.getName();
            ParameterDescription parameter = configuration.getParameterManager().find(name);
            if (parameter == null) {
                continue;
            }
            I_ModifierSetEditor editor = ParameterEditorFactory.createEditor(parameter, context, configuration, modifierSet);
            editors.add(editor);
            page.add(OrbitComponents.createLabel(Settings.getLanguage("uif.legendeditor.parameter." + style.getName(),
                    toLabel(style.getName())) + " : "));
            page.add(editor.getEditorComponent());
        }
        return page;
    }

    /** "FontName" gives "Font name". */
    private static String toLabel(String name) {
        StringBuilder label = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                label.append(' ').append(Character.toLowerCase(c));
            } else {
                label.append(c);
            }
        }
        return label.toString();
    }

    /** Get the pages of the placement, box and glow of the text; callers may add pages. */
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }

    @Override
    public EditorContext getContext() {
        return context;
    }

    /** Get the font page. */
    @Override
    public JComponent getEditorComponent() {
        return fontPanel;
    }

    @Override
    public ModifierSet getModifierSet() {
        return modifierSet;
    }

    @Override
    public void setModifierSet(ModifierSet modifierSet) {
        this.modifierSet = (modifierSet == null) ? new ModifierSet() : modifierSet;
        for (I_ModifierSetEditor editor : editors) {
            editor.setModifierSet(this.modifierSet);
        }
    }

    @Override
    public void updateModifierSet() {
        for (I_ModifierSetEditor editor : editors) {
            editor.updateModifierSet();
        }
    }

    @Override
    public String[] getParameterNames(boolean full) {
        ArrayList<String> names = new ArrayList<String>();
        for (I_ModifierSetEditor editor : editors) {
            for (String name : editor.getParameterNames(full)) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public I_ModifierSetEditor copy() {
        return new TextRendererEditor(context, configuration, modifierSet);
    }

    @Override
    public void close() {
        for (I_ModifierSetEditor editor : editors) {
            editor.close();
        }
    }

}
