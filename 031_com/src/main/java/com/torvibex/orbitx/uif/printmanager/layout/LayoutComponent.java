/*
 * Builds and shows a print layout of the desktop's map. The first activation makes a tool row
 * (template choice, title, scale panel, update and print buttons) and a preview, then show() makes
 * a PrintData from the selected template. It also makes two map blocks, one per page orientation,
 * each with its own title, scale, date, legend and scale bar blocks. The print data is the shared
 * state: the preview paints it and print() sends it to the print manager. Deactivation, or a
 * missing template or viewport, sets it to null, which blanks the preview and makes printing do
 * nothing. Each show() copies the template's page into the print manager, whose page printing
 * uses.
 */
package com.torvibex.orbitx.uif.printmanager.layout;

import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbitx.uif.printlayout.PrintBlockList;
import com.torvibex.orbitx.uif.printlayout.border.LineBorder;
import com.torvibex.orbitx.uif.printlayout.Margins;
import com.torvibex.orbitx.uif.printlayout.content.LegendPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ScaleBarPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.TextPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlockControlPanel;
import com.torvibex.orbitx.uif.printlayout.template.TemplateFactory;
import com.torvibex.orbitx.uif.printmanager.PageManager;
import com.torvibex.orbitx.uif.printmanager.PrintData;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * The print layout view: a preview of the map of the desktop on a page template, with its title,
 * legend, scale, scale bar and date, which can be printed. The templates are read from the
 * templates directory of the system; without templates the built-in A4 pages are offered.
 */
public final class LayoutComponent implements ActionListener {

    private final UIFDesktop desktop;
    private JPanel panel;
    private JComboBox<DynamicTemplate> templateCombo;
    private JTextField titleField;
    private ViewportPrintBlockControlPanel controlPanel;
    private JButton updateButton;
    private JButton printButton;
    private PreviewPanel preview;
    /**
     * Null while no layout is made; then the preview paints only its grey background and print()
     * returns at once.
     */
    private PrintData printData;
    /**
     * Set on the first activation and never cleared, so the widgets are built only once.
     */
    private boolean activated;
    private JPanel sideBar;
    private JPopupMenu popupMenu;

    /**
     * @param desktop the desktop whose map is printed
     */
    public LayoutComponent(UIFDesktop desktop) {
        this.desktop = desktop;
    }

    /** Return true until the component was activated once. */
    public boolean firstActivation() {
        return !activated;
    }

    /** Build the view on the first activation; later activations keep it as it is. */
    public void activateComponent() {
        if (activated) {
            return;
        }
        // Set before building, so the show() call at the end takes its layout branch instead of
        // calling back here.
        activated = true;
        templateCombo = OrbitComponents.createComboBox(loadTemplates());
        templateCombo.addActionListener(this);
        titleField = OrbitComponents.createTextField(20);
        titleField.setText(Settings.getLanguage("uif.printlayout.title.default", "Map"));
        // The scale panel shows the page size of the print manager, which is made on the desktop
        // here if it has none.
        controlPanel = new ViewportPrintBlockControlPanel(getPrintManager());
        updateButton = OrbitComponents.createButton(Settings.getLanguage("uif.printlayout.update", "Update"));
        updateButton.addActionListener(this);
        printButton = OrbitComponents.createButton(Settings.getLanguage("uif.printlayout.print", "Print..."));
        printButton.addActionListener(this);

        JPanel tools = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT));
        tools.add(OrbitComponents.createLabel(Settings.getLanguage("uif.printlayout.template", "Template") + " : "));
        tools.add(templateCombo);
        tools.add(OrbitComponents.createLabel(Settings.getLanguage("uif.printlayout.titlelabel", "Title") + " : "));
        tools.add(titleField);
        tools.add(controlPanel.getComponent());
        tools.add(updateButton);
        tools.add(printButton);

        preview = new PreviewPanel();
        // getPanel() reuses a panel already handed out by getComponent(), so a component placed
        // before activation gets filled in.
        panel = getPanel();
        panel.add(tools, BorderLayout.NORTH);
        panel.add(preview, BorderLayout.CENTER);
        show();
    }

    /** Get the component of the view. */
    public JComponent getComponent() {
        return getPanel();
    }

    private JPanel getPanel() {
        if (panel == null) {
            panel = OrbitComponents.createPanel(new BorderLayout());
        }
        return panel;
    }

    /** Make the layout again from the map as it is now. */
    public void show() {
        // Before activation, activateComponent() builds the view and calls show() itself, so
        // returning here avoids making the layout twice.
        if (!activated) {
            activateComponent();
            return;
        }
        DynamicTemplate template = (DynamicTemplate) templateCombo.getSelectedItem();
        // The desktop may have no viewport component; then there is no map and no layout.
        I_Viewport viewport = (desktop.getViewportComponent() == null) ? null : desktop.getViewportComponent().getViewport();
        if (template == null || viewport == null) {
            printData = null;
        } else {
            // Emptying the scale field lets the first addView fill it with that map's scale; the
            // second addView leaves the field as it is, since it is no longer empty.
            controlPanel.clearViews();
            ViewportPrintBlock portrait = new ViewportPrintBlock(viewport, true);
            ViewportPrintBlock landscape = new ViewportPrintBlock(viewport, false);
            controlPanel.addView(portrait);
            controlPanel.addView(landscape);
            // With followTemplate true, the template's orientation picks the portrait or landscape
            // blocks. The title is read from the field at this moment.
            printData = new PrintData(titleField.getText(), template, createBlocks(portrait),
                    createBlocks(landscape), true);
            printData.setControlPanel(controlPanel.getComponent());
            // Printing and the page label use the print manager's page, so the template's size and
            // areas are copied into it.
            template.getPageManager().copyTo(getPrintManager().getPageManager());
        }
        preview.repaint();
    }

    /**
     * Print the layout shown (nothing while no layout was made).
     */
    public void print() {
        if (printData == null) {
            return;
        }
        try {
            // Gives both maps a scale number the user changed, and refreshes the page label,
            // before the page is sent.
            controlPanel.preparePrint();
            getPrintManager().print(printData);
        } catch (Exception ex) {
            // Failures are logged and shown in a dialog rather than thrown out of the button or
            // menu handler.
            Message.printError("LayoutComponent", ex, "Error while printing the layout");
            MessageDialog.showErrorDialog(panel, ex.getMessage());
        }
    }

    /**
     * The layout is no longer shown (another map mode was chosen): the page made from the map is
     * dropped; it is made again from the map when the layout shows again.
     */
    public void deactivateComponent() {
        // The widgets stay and only the layout is dropped; the next show() rebuilds it from the
        // map as it then is.
        if (activated && printData != null) {
            printData = null;
            preview.repaint();
        }
    }

    /**
     * Get the side bar of the layout: making the layout again from the map, and printing it.
     *
     * @return the side bar
     */
    public JComponent getSideBarComponent() {
        if (sideBar == null) {
            // Built once, on the first request; its buttons call the same show() and print() as
            // the tool row.
            sideBar = OrbitComponents.createPanel(new VerticalLayout(5, 0.0F));
            JButton update = OrbitComponents.createButton(Settings.getLanguage("uif.printlayout.update", "Update"));
            update.addActionListener(e -> show());
            JButton print = OrbitComponents.createButton(Settings.getLanguage("uif.printlayout.print", "Print..."));
            print.addActionListener(e -> print());
            sideBar.add(OrbitComponents.createLabel(Settings.getLanguage("uif.printlayout.sidebar.title", "Print Layout")));
            sideBar.add(update);
            sideBar.add(print);
        }
        return sideBar;
    }

    /**
     * Get the menu of the layout: making the layout again from the map, and printing it.
     *
     * @return the menu
     */
    public JPopupMenu getPopupMenu() {
        // Built once, on the first request, like the side bar.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            JMenuItem update = new JMenuItem(Settings.getLanguage("uif.printlayout.update", "Update"));
            update.addActionListener(e -> show());
            JMenuItem print = new JMenuItem(Settings.getLanguage("uif.printlayout.print", "Print..."));
            print.addActionListener(e -> print());
            popupMenu.add(update);
            popupMenu.add(print);
        }
        return popupMenu;
    }

    /** The print manager of the desktop, made when the desktop has none. */
    private PrintManager getPrintManager() {
        // The print manager is stored on the desktop, so the scale panel, show() and printing all
        // work with its one page.
        if (desktop.getPrintManager() == null) {
            desktop.setPrintManager(new PrintManager());
        }
        return desktop.getPrintManager();
    }

    private DynamicTemplate[] loadTemplates() {
        // Template files come from the templates directory under the system path; the factory only
        // logs files it cannot read.
        DynamicTemplate[] templates = TemplateFactory.checkDirectory(Settings.replaceMetaMappings("<SYSTEMPATH>/templates"));
        if (templates.length > 0) {
            return templates;
        }
        // Without template files, the built-in A4 landscape page is offered first, then the
        // portrait page.
        return new DynamicTemplate[] { TemplateFactory.createDefault(false), TemplateFactory.createDefault(true) };
    }

    /** The blocks of a page: title, scale, date, map, legend and scale bar. */
    private PrintBlockList createBlocks(ViewportPrintBlock map) {
        // Each call makes new blocks, so the portrait and landscape pages never share a title,
        // scale or date block.
        Font generalFont = new Font("SansSerif", Font.PLAIN, 9);
        PrintBlockList blocks = new PrintBlockList();
        TextPrintBlock title = new TextPrintBlock(new Font("SansSerif", Font.BOLD, 18), titleField.getText(), Color.black);
        // Block names must match template region names; the page skips a block whose name has no
        // region.
        title.setName("TITLE");
        blocks.add(title);
        TextPrintBlock scale = new TextPrintBlock(generalFont, "", Color.black);
        scale.setName("SCALE");
        blocks.add(scale);
        // The date is fixed when the blocks are made, so it shows the day of the last show().
        TextPrintBlock date = new TextPrintBlock(generalFont, new SimpleDateFormat("dd.MM.yyyy").format(new Date()), Color.black);
        date.setName("DATE");
        blocks.add(date);

        map.setName("MAP");
        map.setMargins(new Margins(0.25, 0.25, 0.25, 0.25));
        map.setBorder(new LineBorder(Color.black, 0.25));
        // The map writes its scale into this SCALE block when drawn. The page draws maps before
        // the other blocks, so the text is current when SCALE is drawn.
        map.setScaleText(Settings.getLanguage("uif.printlayout.scaleprefix", "Scale") + " ", scale);
        if (desktop.getViewportComponent() != null) {
            map.setOverlays(desktop.getViewportComponent().getOverlays());
        }
        blocks.add(map);

        // The legend is built from the layers the map took from the viewport, and is left out when
        // there are none.
        if (map.getLayerList() != null) {
            LegendPrintBlock legend = LegendPrintBlock.create(map.getLayerList(), map.getViewport().getOrbitClient(),
                    null, desktop.getDataSetList());
            legend.setName("MAP_LEGEND");
            legend.setMargins(new Margins(2, 2, 2, 2));
            legend.setBorder(new LineBorder(Color.black, 0.25));
            blocks.add(legend);
        }

        // The scale bar gets the map's name, so the map must be named MAP before this line.
        ScaleBarPrintBlock scaleBar = new ScaleBarPrintBlock(0, null, map.getName());
        scaleBar.setName("SCALEBAR");
        blocks.add(scaleBar);
        return blocks;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The print button prints; any other source, such as the template combo or the update
        // button, rebuilds the layout.
        if (e.getSource() == printButton) {
            print();
        } else {
            show();
            // After the rebuild, the update button also runs preparePrint(), which refreshes the
            // page label for the template just copied.
            if (e.getSource() == updateButton) {
                controlPanel.preparePrint();
                preview.repaint();
            }
        }
    }

    /**
     * The page of the layout, fitted in the panel on a grey background.
     */
    private final class PreviewPanel extends JPanel {

        private static final long serialVersionUID = 1L;
        private static final int GAP = 10;

        PreviewPanel() {
            setBackground(Color.gray);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);
            if (printData == null) {
                return;
            }
            PageManager page = printData.getTemplate().getPageManager();
            // Pixels per millimetre that fit the page inside a GAP border. For an 800 x 600 panel
            // and a 297 x 210 page, min(780/297, 580/210) gives about 2.626, so the page is about
            // 780 x 551.5 at x 10, y 24.25.
            double scale = Math.min((getWidth() - 2.0 * GAP) / page.getPageWidth(),
                    (getHeight() - 2.0 * GAP) / page.getPageHeight());
            // Zero or below when the panel is no larger than the two gaps, leaving no room for the
            // page.
            if (scale <= 0) {
                return;
            }
            double x = (getWidth() - page.getPageWidth() * scale) / 2;
            double y = (getHeight() - page.getPageHeight() * scale) / 2;
            // A copy of the graphics keeps the translate and scale away from Swing's own graphics;
            // it is disposed in finally.
            Graphics2D g = (Graphics2D) graphics.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.translate(x, y);
                g.scale(scale, scale);
                Rectangle2D area = new Rectangle2D.Double(0, 0, page.getPageWidth(), page.getPageHeight());
                g.setColor(Color.white);
                g.fill(area);
                // With forPreview true, maps use the screen's pixel density instead of at least
                // 300 dots per inch.
                printData.getTargetPreviewPrintBlock().render(g, area, true);
            } catch (Exception e) {
                // Errors are logged rather than thrown, so the panel's own painting still
                // completes.
                Message.printError("LayoutComponent", e, "Error while drawing the layout preview");
            } finally {
                g.dispose();
            }
        }
    }

}
