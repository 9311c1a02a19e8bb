/*
 * Builds a raster-algebra formula editor: an expression text area fed by three button pads and an
 * image inserter, with actions to open, save and process formulas. Processing evaluates the
 * expression over the images it references and writes a new single-band image. Every pad click,
 * key release, data set selection and action ends in updateState. It revalidates the expression
 * and its images and enables or disables the actions to match. The current Formula, its file path
 * and the invalid-image list are shared state that clear, setFormula and actionPerformed replace,
 * and the properties table reads the same Formula object.
 */
package com.torvibex.app.ext.imagecalculator.algebra;

import com.torvibex.app.ext.imagecalculator.ExtensionManager;
import com.torvibex.app.ext.imagecalculator.syntax.FormulaScanner;
import com.torvibex.app.ext.imagecalculator.syntax.SyntaxHighlighter;
import com.torvibex.app.ext.imagecalculator.util.SourceImageUtil;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.tool.image.database.SingleImageDatabase;
import com.torvibex.orbitx.uif.datasetlist.ResourceDataType;
import com.torvibex.orbitx.uif.util.ComponentWindow;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.selection.DataSetSelectionBox;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.image.util.ImageConvertor;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.RootPaneContainer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * This one object listens to its own pads, the data set box, the tool actions, the main panel's
 * resize events and the editor's keys, so every input path ends in one of its methods.
 */
public class ImageCalculator implements I_KeyProducerListener, ComponentWindow.Content, DataSetSelectionBox.Filter, DataSetSelectionBox.Listener, ToolAction.Listener, ComponentListener, KeyListener {
    private JPanel toolbarPanel;
    private ToolAction newAction;
    private ToolAction clearAction;
    private ToolAction openAction;
    private ToolAction saveAction;
    private ToolAction saveAsAction;
    private ToolAction processAction;
    private ToolAction insertAction;
    private FormulaPad formulaPad;
    private NumberPad numberPad;
    private LogicPad logicPad;
    private JPanel mainComponent;
    private ComponentWindow componentWindow;
    private ImagePropertiesTable propertiesTable;
    private JButton processButton;
    private JButton syntaxButton;
    private DataSetSelectionBox dataSetBox;
    private Icon checkIcon;
    private Icon crossIcon;
    private JComboBox bandComboBox;
    /**
     * Replaced by clear and setFormula; updateState copies the editor text into it only when the
     * syntax check passes, so it can lag behind what the editor shows.
     */
    private Formula formula;
    /**
     * Null until a formula is opened or saved with Save As; Save is enabled only while it is set.
     */
    private String formulaPath;
    private UIFDesktop desktop;
    private ExtensionManager extensionManager;
    private SyntaxHighlighter expressionEditor;
    /**
     * Result of the last image validation, where null is treated as no invalid images; it is
     * refreshed only when the syntax is valid.
     */
    private String[] invalidImages;

    public ImageCalculator(ExtensionManager extensionManager, UIFDesktop desktop) {
        this.extensionManager = extensionManager;
        this.desktop = desktop;
        // The box gets this object as listener and filter before bandComboBox is assigned, which
        // is why dataSetSelected checks bandComboBox for null.
        this.dataSetBox = new DataSetSelectionBox(desktop.getDataSetList(), this);
        this.dataSetBox.setFilter(this);
        // Every action built here has this object as listener, and actionPerformed tells them
        // apart by identity.
        this.newAction = ToolActionFactory.create("", "imagecalc.action.new", "New Expression", "New Expression", "action_new.gif", this);
        this.openAction = ToolActionFactory.create("", "imagecalc.action.open", "Open Expression", "Open Expression", "action_open.gif", this);
        this.saveAction = ToolActionFactory.create("", "imagecalc.action.save", "Save Expression", "Save Expression", "action_save.gif", this);
        this.saveAsAction = ToolActionFactory.create("", "imagecalc.action.save_as", "Save Expression As", "Save Expression As", "action_save_as.gif", this);
        this.processAction = ToolActionFactory.create("", "imagecalc.action.process", "Process", "Process Expression", this);
        this.clearAction = ToolActionFactory.create("", "imagecalc.action.clear", "Clear", "Clear Expression", this);
        this.insertAction = ToolActionFactory.create("", "imagecalc.action.insert", "Insert Image", "Insert the selected dataset", this);
        this.checkIcon = Resources.getImageIcon("check.gif");
        this.crossIcon = Resources.getImageIcon("cross.png");
        this.bandComboBox = OrbitComponents.createComboBox();
        this.propertiesTable = new ImagePropertiesTable();
        this.syntaxButton = OrbitComponents.createButton();
        this.syntaxButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Show the image properties of the current formula in a modal dialog
                JDialog dialogImagePropertiesTable = new JDialog();
                dialogImagePropertiesTable.setSize(new Dimension(250, 210));
                JScrollPane scrollPane = OrbitComponents.createScrollPane(propertiesTable.getComponent());
                scrollPane.setSize(new Dimension(250, 210));
                dialogImagePropertiesTable.setContentPane(scrollPane);
                dialogImagePropertiesTable.setTitle("Properties for images");
                dialogImagePropertiesTable.setModal(true);
                dialogImagePropertiesTable.setLocationRelativeTo(syntaxButton);
                // The dialog is modal, so setVisible blocks until it is closed; only then is it
                // disposed and the state rechecked.
                dialogImagePropertiesTable.setVisible(true);
                dialogImagePropertiesTable.dispose();
                updateState();
            }
        });
        this.syntaxButton.setBorderPainted(false);
        this.syntaxButton.setMargin(new Insets(0, 0, 0, 0));
        this.toolbarPanel = OrbitComponents.createPanel();
        this.toolbarPanel.setLayout(new BorderLayout());
        this.formulaPad = new FormulaPad();
        this.formulaPad.addListener(this);
        this.numberPad = new NumberPad();
        this.numberPad.addListener(this);
        this.logicPad = new LogicPad();
        this.logicPad.addListener(this);
        // The scanner receives the function names of the formula and logic pads (command text
        // before the parenthesis), so both pads must exist before the editor is built.
        this.expressionEditor = new SyntaxHighlighter(new FormulaScanner(this.formulaPad.getKeywords().toArray(new String[0]), this.logicPad.getKeywords().toArray(new String[0])));
        // Key releases in the editor reach keyReleased, which revalidates after each typed
        // character.
        this.expressionEditor.addKeyListener(this);
        Components.setPreferredHeight(this.expressionEditor, 50);
        // The process button is kept in a field so addedToWindow can make it the window's default
        // button.
        this.processButton = this.processAction.createButton();
        JPanel processClearPanel = OrbitComponents.createPanel(new HorizontalLayout());
        processClearPanel.add(this.processButton);
        processClearPanel.add(this.clearAction.createButton());
        JPanel filePanel = OrbitComponents.createPanel(new HorizontalLayout());
        filePanel.add(this.newAction.createButton());
        filePanel.add(this.openAction.createButton());
        filePanel.add(this.saveAction.createButton());
        filePanel.add(this.saveAsAction.createButton());
        this.toolbarPanel.add(processClearPanel, "West");
        this.toolbarPanel.add(filePanel, "East");
        
        JPanel expressionPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0f));
        expressionPanel.add(OrbitComponents.createLabel("Expression : "));
        JPanel expressionRow = OrbitComponents.createPanel(new HorizontalLayout(3, 0f));
        expressionRow.add(OrbitComponents.createScrollPane(this.expressionEditor), HorizontalLayout.place(0, false, true));
        expressionRow.add(this.syntaxButton, HorizontalLayout.place(3, false));
        expressionPanel.add(expressionRow, VerticalLayout.place(3, true));
        expressionPanel.setBorder(new EmptyBorder(0, 8, 0, 0));
        
        JPanel padPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0f));
        padPanel.add(this.numberPad.getComponent());
        padPanel.add(this.logicPad.getComponent());
        padPanel.add(this.formulaPad.getComponent());
        Components.setTitledBorder(this.numberPad.getComponent(), "Numeric Input");
        Components.setTitledBorder(this.formulaPad.getComponent(), "Formula Input");
        Components.setTitledBorder(this.logicPad.getComponent(), "Logical Input");
        JPanel insertRowPanel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5f));
        insertRowPanel.add(this.insertAction.createButton(), HorizontalLayout.place(3));
        insertRowPanel.add(this.dataSetBox.getComboBox(), HorizontalLayout.place(3));
        insertRowPanel.add(this.bandComboBox, HorizontalLayout.place(3));
        JPanel inputPanel = OrbitComponents.createPanel(new VerticalLayout(0, 0f));
        inputPanel.add(expressionPanel, VerticalLayout.place(3, true));
        inputPanel.add(insertRowPanel, VerticalLayout.place(5, true));
        inputPanel.add(padPanel, VerticalLayout.place(5));
        inputPanel.setBorder(new CompoundBorder(BorderFactory.createRaisedBevelBorder(), new EmptyBorder(3, 3, 3, 3)));
        this.mainComponent = OrbitComponents.createPanel(new BorderLayout());
        this.mainComponent.add(this.toolbarPanel, "North");
        this.mainComponent.add(inputPanel, "Center");
        this.mainComponent.setBorder(new EmptyBorder(3, 3, 3, 3));
        this.mainComponent.addComponentListener(this);
        Components.setPreferredWidth(this.mainComponent, 931);
        Components.setPreferredHeight(this.mainComponent, 350);
        // clear must run last because updateState uses the icons, actions, table and data set box,
        // and all of them are assigned by this point.
        clear();
    }

    /**
     * Resets to an empty, unsaved formula; dropping the path disables Save until Save As or Open
     * sets one.
     */
    public void clear() {
        this.expressionEditor.setText("");
        this.formulaPath = null;
        this.formula = new Formula("");
        this.propertiesTable.setFormula(this.formula);
        updateState();
    }

    /**
     * Process and Save As open file dialogs and do nothing more when the dialog returns a null
     * path.
     */
    public void actionPerformed(ToolAction action) {
        String path;
        if (action == this.processAction) {
            // Process asks for the target image, starting the dialog from the formula's current
            // target.
            path = FileSelection.selectWriteImage(null, this.mainComponent, this.formula.getTargetImage(), true, true, null, null);
            if (path != null) {
                // A name without extension gets .tif, e.g. out becomes out.tif; any existing
                // extension is kept.
                if (Files.getExtension(path).equals("")) {
                    path = path + ".tif";
                }
                this.formula.setTargetImage(path);
                try {
                    String expression = this.formula.getIteratedExpression();
                    String[] imageNames = this.formula.getImageFiles().toArray(new String[0]);
                    Message.printDebug("ImageCalculator", "Expression: '" + expression + "'");
                    Message.printDebug("ImageCalculator", "Images: " + Arrays.toString(imageNames));
                    // Only image zero of the first image space of the first source image is read;
                    // its raster-to-world transform becomes six metadata entries, and with no
                    // transform the output gets empty metadata.
                    AffineTransform raster2world = new SingleImageDatabase(imageNames[0]).getImageSpace(0).getImage(0).getTransform();
                    Properties metaData = new Properties();
                    if (raster2world != null) {
                        Message.print("ImageCalculator", "Image has georeference information.");
                        metaData.setProperty("x0", "" + raster2world.getTranslateX());
                        metaData.setProperty("y0", "" + raster2world.getTranslateY());
                        metaData.setProperty("dx", "" + raster2world.getScaleX());
                        metaData.setProperty("dy", "" + raster2world.getScaleY());
                        metaData.setProperty("dyx", "" + raster2world.getShearX());
                        metaData.setProperty("dxy", "" + raster2world.getShearY());
                    }

                    // Evaluates the expression over the listed images and writes one band to the
                    // chosen path, with the metadata above.
                    ImageConvertor.convertSingleBand(imageNames, path, expression, metaData);
                    I_OrbitClient client = this.desktop.getViewport().getOrbitClient();
                    I_DataSet ds = client.findDataSet(path);
                    // A data set already open at the target path is closed here so that it is
                    // opened anew below, after which the data set list is refreshed and the new
                    // entry made visible.
                    if (ds != null) {
                        client.closeDataSet(path);
                    }

                    I_DataSet ds2 = client.openDataSet(path);
                    this.desktop.getDataSetList().update();
                    this.desktop.getDataSetList().find(ds2.getDataSetName()).setVisible(true);
                } catch (Exception e) {
                    Message.printError("ImageCalculator", e, "Error executing formula.");
                }
            }
        } else {
            String path2;
            if (action == this.openAction) {
                // Open reads into a fresh Formula and replaces the current formula and path only
                // when the read succeeds, so a failed read leaves the editor unchanged.
                path2 = FileSelection.selectReadFile(null, this.mainComponent, this.formulaPath, new String[]{"ora"}, "Orbit Raster Algebra Formula");
                if (path2 != null) {
                    Formula formula = new Formula("");
                    XMLDataFile table = XMLDataFile.open("Formulas", path2);
                    if (FormulaStore.read(table, formula)) {
                        this.formulaPath = path2;
                        this.setFormula(path2, formula);
                    }
                }
            } else if (action == this.saveAction) {
                // Save writes to the remembered path; the null check matches the enabled state
                // that updateState sets.
                if (this.formulaPath != null) {
                    XMLDataFile table2 = new XMLDataFile("Formulas", this.formulaPath);
                    FormulaStore.write(table2, this.formula);
                    table2.save();
                }
            } else if (action == this.saveAsAction) {
                path2 = this.formula.getName();
                if (path2 != null) {
                    path2 = path2 + ".ora";
                }

                path = FileSelection.selectWriteFile(null, this.mainComponent, this.formulaPath, new String[]{"ora"}, "Orbit Raster Algebra Formula");
                if (path != null) {
                    // Any path whose extension is not ora gets .ora appended, e.g. calc becomes
                    // calc.ora and calc.txt becomes calc.txt.ora.
                    if (!Files.getExtension(path).equals("ora")) {
                        path = path + ".ora";
                    }

                    XMLDataFile table3 = new XMLDataFile("Formulas", path);
                    FormulaStore.write(table3, this.formula);
                    table3.save();
                    this.formulaPath = path;
                }

                // Rechecking after Save As enables Save now that a path is known.
                this.updateState();
            } else if (action == this.insertAction) {
                // Insert is enabled only while the box has a data set. It maps the data set's user
                // name to its data set name in the formula, then types a token such as [name:band]
                // through keyPressed. Unless the token holds both parentheses, it replaces any
                // selection.
                I_DataSet set = this.dataSetBox.getDataSet();
                String band = (String) this.bandComboBox.getSelectedItem();
                this.formula.mapImage(set.getUserName(), set.getDataSetName());
                this.keyPressed("[" + set.getUserName() + ":" + band + "]");
            } else if (action == this.newAction || action == this.clearAction) {
                // New and Clear behave the same.
                this.clear();
            }
        }

    }

    /**
     * Frames become non-resizable, and the process button becomes the default button so that Enter
     * runs Process; the window is cast to RootPaneContainer, so it must be one.
     */
    public void addedToWindow(ComponentWindow window) {
        this.componentWindow = window;
        RootPaneContainer pane;
        if ((pane = (RootPaneContainer) this.componentWindow.getWindow()) instanceof JFrame) {
            ((JFrame) pane).setResizable(false);
        }

        pane.getRootPane().setDefaultButton(this.processButton);
    }

    /**
     * Used by Open; it replaces formula and path together and shows the loaded expression before
     * revalidating.
     */
    private void setFormula(String filename, Formula formula) {
        this.formulaPath = filename;
        this.formula = formula;
        this.expressionEditor.setText(this.formula.getExpression());
        this.propertiesTable.setFormula(this.formula);
        this.updateState();
    }

    public ComponentWindow getComponentWindow() {
        return this.componentWindow;
    }

    public JComponent getWindowComponent() {
        return this.mainComponent;
    }

    public Cursor getWindowCursor() {
        return null;
    }

    public String getWindowTitle() {
        return "Orbit GIS Raster Algebra Formula Editor";
    }

    /**
     * Inserts a pad command or image token into the expression and places the caret after it. The
     * parentheses are located by their first occurrence in the command.
     */
    public void keyPressed(String cmd) {
        int left = cmd.indexOf("(");
        int right = cmd.indexOf(")");
        int s = this.expressionEditor.getSelectionStart();
        int e = this.expressionEditor.getSelectionEnd();
        String text = this.expressionEditor.getText();
        boolean selection = this.expressionEditor.getSelectedText() != null;
        String newText;
        if (selection) {
            // A command holding both parentheses wraps the selection, e.g. text a+b*c with b*c
            // selected (start 2, end 5) and If() gives a+If(b*c). The caret goes to 5+4=9, just
            // past the closing parenthesis.
            if (left != -1 && right != -1) {
                // Wrap the selected text in the function's parentheses
                newText = "";
                newText = newText + text.substring(0, s) + cmd.substring(0, left) + "(" + text.substring(s, e) + ")" + text.substring(e, text.length());
                this.expressionEditor.setText(newText);
                this.expressionEditor.setCaretPosition(e + cmd.length());
            } else {
                // Any other command replaces the selected text, with the caret right after it.
                newText = "";
                newText = newText + text.substring(0, s) + cmd + text.substring(e, text.length());
                this.expressionEditor.setText(newText);
                this.expressionEditor.setCaretPosition(s + cmd.length());
            }
        } else {
            // Without a selection the command is inserted at the caret, e.g. 7 into 1+2 at caret 2
            // gives 1+72 with the caret at 3.
            newText = "";
            newText = newText + text.substring(0, s) + cmd + text.substring(s, text.length());
            this.expressionEditor.setText(newText);
            this.expressionEditor.setCaretPosition(s + cmd.length());
        }

        this.updateState();
    }

    /**
     * Central revalidation after every edit and action. A syntactically valid expression is copied
     * into the formula and its images are checked against the client, while an invalid one leaves
     * the formula and invalidImages as they were. The check icon and Process need valid syntax and
     * no invalid images, Insert needs a selected data set and Save needs a path. The table is
     * refreshed last so it shows the formula's current image names.
     */
    final void updateState() {
        String expression = this.expressionEditor.getText();
        boolean validSyntax;
        if (validSyntax = SourceImageUtil.validateExpressionSyntax(expression)) {
            this.formula.setExpression(expression);
            this.invalidImages = SourceImageUtil.validateImages(this.formula, this.desktop.getDataSetList().getClient());
            if (this.invalidImages != null) {
				Message.print("ImageCalculator", "Validation returned invalid layers : " + Arrays.toString(this.invalidImages));
            }
        }
        
        this.syntaxButton.setIcon(validSyntax && this.invalidImages == null ? this.checkIcon : this.crossIcon);
        this.processAction.setEnabled(validSyntax && this.invalidImages == null);
        this.insertAction.setEnabled(this.dataSetBox.getDataSet() != null);
        this.saveAction.setEnabled(this.formulaPath != null);
        this.propertiesTable.update();
    }

    public void componentHidden(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Only logs the new size; nothing is laid out here.
     */
    public void componentResized(ComponentEvent e) {
        Dimension size = this.mainComponent.getSize();
		Message.printDebug("ImageCalculator", "Component is now " + size.width + "x" + size.height);
    }

    public void componentShown(ComponentEvent e) {
    }

    public void keyPressed(KeyEvent e) {
    }

    /**
     * Revalidating on each key release keeps the icon and the Process state in step with typing.
     */
    public void keyReleased(KeyEvent e) {
        this.updateState();
    }

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Refills the band list from the chosen image's bands and revalidates. Both null checks skip
     * callbacks that arrive before the constructor assigns bandComboBox, when updateState could
     * not yet run.
     */
    public void dataSetSelected(DataSetSelectionBox box, I_DataSet ds) {
        // A null selection leaves the band list as it was.
        if (ds == null) {
            if (this.bandComboBox != null) {
                this.updateState();
            }
            return;
        }
        if (this.bandComboBox == null) {
            return;
        }
        // Old bands are removed first; if the image yields no band array, the box stays empty.
        this.bandComboBox.removeAllItems();
        String[] bands;
        if ((bands = SourceImageUtil.getImageBands(ds.getDataSetName())) != null) {
            for (int i = 0; i < bands.length; ++i) {
                this.bandComboBox.addItem(bands[i]);
            }
        }
        this.updateState();
    }

    /**
     * Filter for the selection box: only image data sets are offered for insertion.
     */
    public boolean displayDataSet(DataSetSelectionBox filter, I_DataSet ds) {
        return ResourceDataType.determineType(ds) == ResourceDataType.TYPE_IMAGE;
    }
}
