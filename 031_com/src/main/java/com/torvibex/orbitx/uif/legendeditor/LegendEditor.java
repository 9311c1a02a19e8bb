/*
 * Builds a card panel holding five editor pages and switches among them from a navigator. The
 * sequence, classification and labeling pages come from other classes; the basic and chart pages
 * are inner classes here. All pages share one LegendEditorManager, and the two inner pages
 * register with it and rebuild whenever it reports a data set, model, legend or modifier set
 * change. A StyleEditor gathers one editor per named renderer parameter and passes set, update and
 * close calls to each of them. A data set must be set through setDataSet, and the navigator's
 * items are enabled by the kind of data set: open, point cloud or vector.
 */
package com.torvibex.orbitx.uif.legendeditor;

import com.torvibex.orbit.core.legend.LayoutSetup;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.ImageRenderer;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PieChartRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.legendeditor.classification.pointcloud.ClassificationPanel;
import com.torvibex.orbitx.uif.legendeditor.components.I_LegendEditorComponent;
import com.torvibex.orbitx.uif.legendeditor.components.LegendEditorManager;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorConfiguration;
import com.torvibex.orbitx.uif.legendeditor.editors.EditorContext;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditor;
import com.torvibex.orbitx.uif.legendeditor.editors.I_ModifierSetEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.parameter.ParameterEditorFactory;
import com.torvibex.orbitx.uif.legendeditor.editors.style.FillStyleEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.style.ImageStyleEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.style.LineStyleEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.editors.style.SymbolStyleEditorPreview;
import com.torvibex.orbitx.uif.legendeditor.layout.labeling.LabelingPanel;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.layout.TableLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.ComponentWrapper;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.ui.component.ONavigator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Edits the legend of a data set: the order of its models, the basic style of the selected
 * model (outline, fill, symbol or image, each shown as a preview that opens its editor), the
 * point cloud classes, the labels and the charts. The pages share one component; the navigator
 * of the data set properties chooses the page shown. Changes are kept in a copy of the legend
 * until {@link #applyLegend()}.
 */
public final class LegendEditor implements ONavigator.Listener {

    /**
     * These names are both the keys the pages are added under and the cards shown by
     * preferenceItemOpen, so each add and each show must use the same constant.
     */
    private static final String PAGE_GENERAL = "general";
    private static final String PAGE_BASIC = "basic";
    private static final String PAGE_CLASSIFICATION = "classification";
    private static final String PAGE_LABELING = "labeling";
    private static final String PAGE_CHARTS = "charts";
    /** The pages in the order of the navigator items given to {@link #setNavigator} */
    private static final String[] PAGES = { PAGE_GENERAL, PAGE_BASIC, PAGE_CLASSIFICATION, PAGE_LABELING, PAGE_CHARTS };

    private final JPanel panel;
    /**
     * Kept as a field because switching pages needs the layout itself: cards.show(panel, name).
     */
    private final CardLayout cards;
    private final LegendEditorManager manager;
    private final ClassificationPanel classificationPanel;
    /**
     * Null until setNavigator; updateItems only touches it once items is non-empty, which
     * setNavigator sets up.
     */
    private ONavigator navigator;
    /**
     * Starts empty so updateItems returns early while no navigator is set yet, for example when
     * setDataSet comes first.
     */
    private List<ComponentWrapper> items = new ArrayList<ComponentWrapper>();

    /**
     * @param desktop the desktop of the application
     */
    public LegendEditor(UIFDesktop desktop) {
        cards = new CardLayout();
        panel = OrbitComponents.createPanel(cards);
        // The manager gets the card panel as the parent that its dialogs open over.
        manager = new LegendEditorManager(desktop, panel);

        // The manager must be assigned before the pages are built, because BasicPage and ChartPage
        // register with it in their constructors through the outer field.
        classificationPanel = new ClassificationPanel(manager);
        LabelingPanel labelingPanel = new LabelingPanel(manager);
        BasicPage basicPage = new BasicPage();
        ChartPage chartPage = new ChartPage();

        // Cards go in PAGES order; CardLayout first shows the first card added, the general page,
        // until the navigator picks another.
        panel.add(manager.getSequencePanel().getComponent(), PAGE_GENERAL);
        panel.add(basicPage.getComponent(), PAGE_BASIC);
        panel.add(classificationPanel.getComponent(), PAGE_CLASSIFICATION);
        panel.add(labelingPanel.getComponent(), PAGE_LABELING);
        panel.add(chartPage.getComponent(), PAGE_CHARTS);
    }

    /** Get the component holding the pages. */
    public JComponent getComponent() {
        return panel;
    }

    /** Edit the legend of a data set (null for none). */
    public void setDataSet(I_DataSet dataSet) {
        // The manager tells every registered page of the change, so the basic and chart pages are
        // already rebuilt when updateItems enables the navigator items.
        manager.setDataSet(dataSet);
        updateItems();
    }

    /** Write the edited legend to the data set and to its legend file. */
    public void applyLegend() {
        // true also writes the legend file when the data set names one; the manager first calls
        // applyRequested on each page so pending chart values reach the copy.
        manager.applyLegend(true);
    }

    /** Store the properties of the data set edited on the pages (the point cloud classes). */
    public void updateProperties() {
        // Only the classification page keeps data set properties of its own.
        classificationPanel.updateProperties();
    }

    /**
     * Let a navigator choose the page shown.
     *
     * @param navigator the navigator
     * @param items its items for the general, basic, classification, labeling and charts pages
     */
    public void setNavigator(ONavigator navigator, List<ComponentWrapper> items) {
        // Detaches from the old navigator so its selections no longer switch the cards of this
        // editor.
        if (this.navigator != null) {
            this.navigator.removeListener(this);
        }
        this.navigator = navigator;
        // A copy, so later changes to the caller's list cannot shift the indices that
        // preferenceItemOpen maps onto PAGES.
        this.items = new ArrayList<ComponentWrapper>(items);
        navigator.addListener(this);
        updateItems();
    }

    /** Enable the pages that apply to the data set edited. */
    private void updateItems() {
        if (items.isEmpty()) {
            return;
        }
        I_DataSet dataSet = manager.getDataSet();
        // A null or closed data set disables every page; the later flags are also false then
        // because they test open first.
        boolean open = dataSet != null && !dataSet.isClosed();
        boolean pointCloud = open && ResourceUtils.isPointCloudDataSet(dataSet);
        boolean vector = open && ResourceUtils.isVectorDataSet(dataSet);
        // Same order as PAGES. For example, an open data set that is a point cloud but not vector
        // gives {true, true, true, false, false}, leaving labeling and charts disabled.
        boolean[] enabled = { open, open, pointCloud, vector, vector };
        // Bounded by both lengths: items beyond the fifth keep their state, and with fewer items
        // the trailing pages are not touched.
        for (int i = 0; i < items.size() && i < enabled.length; i++) {
            items.get(i).setEnabled(enabled[i]);
        }
        // Redraws the navigator so the new enabled states show.
        navigator.refresh();
    }

    @Override
    public void preferenceItemOpen(ONavigator navigator, String groupName, String itemName) {
        // The position of the selected item in the list from setNavigator picks the card; for
        // example the third item, index 2, shows the classification page. An item not in the list
        // (-1) or beyond the five pages leaves the current card shown.
        int index = items.indexOf(navigator.getSelectedPreferenceItem());
        if (index >= 0 && index < PAGES.length) {
            cards.show(panel, PAGES[index]);
        }
    }

    @Override
    public void preferenceHomeOpen(ONavigator navigator) {
        // The pages stay as they are while the navigator shows its home.
    }

    // -------------------------------------------------------------------------

    /**
     * An editor of a fixed list of parameters of a renderer, each in a labelled field.
     */
    private static final class StyleEditor implements I_ModifierSetEditor {

        private final EditorContext context;
        private final EditorConfiguration configuration;
        private final String[] names;
        private ModifierSet modifierSet;
        private final ArrayList<I_ModifierSetEditor> editors = new ArrayList<I_ModifierSetEditor>();
        private final JPanel component;

        /**
         * Names the configuration's parameter manager does not find are skipped, so editors may
         * hold fewer entries than names; names itself is kept whole for copy.
         */
        StyleEditor(EditorContext context, EditorConfiguration configuration, String[] names, ModifierSet modifierSet) {
            this.context = context;
            this.configuration = configuration;
            this.names = names;
            this.modifierSet = modifierSet;
            // Two columns, and each label is added before its field, so every row pairs a label
            // with its editor.
            component = OrbitComponents.createPanel(new TableLayout(2));
            component.setBorder(new EmptyBorder(5, 5, 5, 5));
            for (String name : names) {
                ParameterDescription parameter = configuration.getParameterManager().find(name);
                if (parameter == null) {
                    continue;
                }
                I_ModifierSetEditor editor = ParameterEditorFactory.createEditor(parameter, context, configuration, modifierSet);
                editors.add(editor);
                // The text after the last dot, for example "Outline.Color" becomes "Color"; a name
                // without a dot stays whole, since lastIndexOf gives -1 and the substring starts
                // at 0.
                String shortName = name.substring(name.lastIndexOf('.') + 1);
                component.add(OrbitComponents.createLabel(
                        Settings.getLanguage("uif.legendeditor.parameter." + shortName, shortName) + " : "));
                component.add(editor.getEditorComponent());
            }
        }

        @Override
        public EditorContext getContext() {
            return context;
        }

        @Override
        public JComponent getEditorComponent() {
            return component;
        }

        @Override
        public ModifierSet getModifierSet() {
            return modifierSet;
        }

        @Override
        public void setModifierSet(ModifierSet modifierSet) {
            // Each child editor gets the new set too, so all fields of this editor work on the
            // same set.
            this.modifierSet = modifierSet;
            for (I_ModifierSetEditor editor : editors) {
                editor.setModifierSet(modifierSet);
            }
        }

        @Override
        public void updateModifierSet() {
            // Each child writes its field's value into the modifier set.
            for (I_ModifierSetEditor editor : editors) {
                editor.updateModifierSet();
            }
        }

        @Override
        public String[] getParameterNames(boolean full) {
            // Names are joined in the order of the child editors, that is, the order of names
            // minus any skipped.
            ArrayList<String> result = new ArrayList<String>();
            for (I_ModifierSetEditor editor : editors) {
                for (String name : editor.getParameterNames(full)) {
                    result.add(name);
                }
            }
            return result.toArray(new String[0]);
        }

        @Override
        public I_ModifierSetEditor copy() {
            // Builds new child editors and a new component over the current modifier set instead
            // of sharing this one's.
            return new StyleEditor(context, configuration, names, modifierSet);
        }

        @Override
        public void close() {
            for (I_ModifierSetEditor editor : editors) {
                editor.close();
            }
        }
    }

    /**
     * The basic style of the selected model: a preview of each style its renderer draws with.
     * A click on a preview opens the editor of that style.
     */
    private final class BasicPage implements I_LegendEditorComponent {

        private final JPanel page;
        private final ArrayList<I_ModifierSetEditorPreview> previews = new ArrayList<I_ModifierSetEditorPreview>();

        /**
         * Registering here is what makes the page ever show content: it stays empty until the
         * manager's first notification.
         */
        BasicPage() {
            page = OrbitComponents.createPanel(new BorderLayout());
            manager.addEditorComponent(this);
        }

        @Override
        public JComponent getComponent() {
            return page;
        }

        /** Build the previews for the setup of the selected model. */
        private void rebuild() {
            // Old previews are closed before the list is cleared, since afterwards nothing refers
            // to them.
            for (I_ModifierSetEditorPreview preview : previews) {
                preview.close();
            }
            previews.clear();
            page.removeAll();

            JPanel rows = OrbitComponents.createPanel(new TableLayout(2));
            LegendSetup setup = manager.getLegendSetup();
            ModelDefinition model = manager.getModelDefinition();
            // With no selected model, or a setup without a modifier set, no row is built and the
            // message below is shown.
            if (setup != null && setup.getModifierSet() != null) {
                Renderer renderer = setup.getRenderer();
                ModifierSet modifierSet = setup.getModifierSet();
                EditorContext context = manager.getModifierSetEditorContext();
                // A new configuration is made on each rebuild from the current renderer, with the
                // manager's parent component for dialogs.
                EditorConfiguration configuration = new EditorConfiguration(renderer, "",
                        new HashMap<String, Object>(), manager.getParentComponent());
                // The renderer kind chooses the rows: a path renderer gets an outline row, plus a
                // fill row for area models, a point renderer gets a symbol row, an image renderer
                // gets an image row, and any other renderer gets none.
                if (renderer instanceof PathRenderer) {
                    StyleEditor outline = new StyleEditor(context, configuration, new String[] {
                        "Outline.Visibility", "Outline.Color", "Outline.Width", "Outline.PatternName", "Outline.Transparency" },
                        modifierSet);
                    addRow(rows, "Outline", new LineStyleEditorPreview("", outline));
                    // model can be null, for example when reading its definition failed, and then
                    // the fill row is left out.
                    if (model != null && model.getSpatialGeometry() == ModelDefinition.AREA) {
                        StyleEditor fill = new StyleEditor(context, configuration, new String[] {
                            "Fill.Visibility", "Fill.Color", "Fill.Transparency" }, modifierSet);
                        addRow(rows, "Fill", new FillStyleEditorPreview("", fill));
                    }
                } else if (renderer instanceof PointRenderer) {
                    StyleEditor symbol = new StyleEditor(context, configuration, new String[] {
                        "Symbol.Visibility", "Symbol.Library", "Symbol.Name", "Symbol.Size", "Symbol.FillColor",
                        "Symbol.OutlineColor", "Symbol.Orientation", "Symbol.Transparency" }, modifierSet);
                    addRow(rows, "Symbol", new SymbolStyleEditorPreview("", symbol));
                } else if (renderer instanceof ImageRenderer) {
                    StyleEditor image = new StyleEditor(context, configuration, new String[] {
                        "Image.Visibility", "Image.Transparency", "Image.GammaAdjustment", "Image.UseTransparentColor",
                        "Image.TransparentColor", "Image.TransparentColorMargin" }, modifierSet);
                    addRow(rows, "Image", new ImageStyleEditorPreview("", image));
                }
            }
            // previews is filled only by addRow, so it is empty exactly when no style row was
            // built.
            if (previews.isEmpty()) {
                rows.add(OrbitComponents.createLabel(Settings.getLanguage("uif.legendeditor.basic.none",
                        "No basic style to edit for this model.")));
            }
            // In the north slot the rows keep their preferred height at the top of the page.
            page.add(rows, BorderLayout.NORTH);
            // The page's children were replaced after it may already have been shown, so layout
            // and painting must be redone.
            page.revalidate();
            page.repaint();
        }

        /**
         * The preview goes in the left column and its title in the right. The lower-cased title
         * forms the language key, for example "Fill" gives "uif.legendeditor.basic.fill", with the
         * title itself as the fallback.
         */
        private void addRow(JPanel rows, String title, I_ModifierSetEditorPreview preview) {
            previews.add(preview);
            rows.add(preview.getComponent());
            rows.add(OrbitComponents.createLabel(Settings.getLanguage("uif.legendeditor.basic." + title.toLowerCase(), title)));
        }

        /**
         * Each of the four notifications rebuilds the whole page, so a setDataSet in the manager,
         * which sends all four, rebuilds it four times.
         */
        @Override
        public void dataSetChanged() {
            rebuild();
        }

        @Override
        public void modelChanged() {
            rebuild();
        }

        @Override
        public void legendChanged() {
            rebuild();
        }

        @Override
        public void modifierSetChanged() {
            rebuild();
        }

        @Override
        public void modifierChanged(String name) {
            // The previews follow the editors themselves.
        }

        @Override
        public void applyRequested() {
            // The previews' editors write every change at once.
        }
    }

    /**
     * The pie chart drawn over the objects of the selected model, when its setup has one: its
     * size, outline and transparency.
     */
    private final class ChartPage implements I_LegendEditorComponent {

        private final JPanel page;
        /**
         * Null whenever the selected model's setup has no pie chart layout.
         */
        private StyleEditor editor;

        ChartPage() {
            page = OrbitComponents.createPanel(new BorderLayout());
            manager.addEditorComponent(this);
        }

        @Override
        public JComponent getComponent() {
            return page;
        }

        private void rebuild() {
            // The previous editor is closed and dropped before the page is built again, so
            // applyRequested never flushes an editor that is no longer shown.
            if (editor != null) {
                editor.close();
                editor = null;
            }
            page.removeAll();
            LegendSetup setup = manager.getLegendSetup();
            // A missing setup is treated like a setup without a pie chart layout.
            LayoutSetup chart = (setup == null) ? null : setup.findLayoutSetup(PieChartRenderer.class);
            if (chart == null) {
                page.add(OrbitComponents.createLabel(Settings.getLanguage("uif.legendeditor.charts.none",
                        "The legend of this model draws no chart.")), BorderLayout.NORTH);
            } else {
                // The editor works on the chart layout's own renderer and modifier set, not on the
                // model's main style.
                EditorConfiguration configuration = new EditorConfiguration(chart.getRenderer(), "",
                        new HashMap<String, Object>(), manager.getParentComponent());
                editor = new StyleEditor(manager.getModifierSetEditorContext(), configuration, new String[] {
                    "PieChart.Visibility", "PieChart.Radius", "PieChart.LineWidth", "PieChart.LineColor",
                    "PieChart.Transparency" }, chart.getModifierSet());
                page.add(editor.getEditorComponent(), BorderLayout.NORTH);
            }
            page.revalidate();
            page.repaint();
        }

        @Override
        public void dataSetChanged() {
            rebuild();
        }

        @Override
        public void modelChanged() {
            rebuild();
        }

        @Override
        public void legendChanged() {
            rebuild();
        }

        @Override
        public void modifierSetChanged() {
            rebuild();
        }

        @Override
        public void modifierChanged(String name) {
            // The chart editor shows its own changes.
        }

        @Override
        public void applyRequested() {
            // Called by the manager before the legend is written, so the values in the chart
            // fields reach the chart's modifier set first.
            if (editor != null) {
                editor.updateModifierSet();
            }
        }
    }

}
