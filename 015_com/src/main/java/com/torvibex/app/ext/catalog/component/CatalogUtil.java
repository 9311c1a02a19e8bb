/*
 * Static helpers for the catalog's Swing tables and panels. They load icons from application
 * resources, create labels and text areas at an 11 point font, turn a log object into a metadata
 * status key, and build the components that cells show for type, availability, web upload state
 * and an open flag. Each cell builder takes the table and an isSelected flag. It paints its
 * component with the table's selection colours when the row is selected and with the normal
 * background otherwise, so a renderer can return the result directly. The class keeps no fields
 * besides its public constants.
 */
package com.torvibex.app.ext.catalog.component;

import com.torvibex.app.ext.consolidation.consolidation.ConsolidationCheck;
import com.torvibex.app.ext.mapping.logging.AddLogObject;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.DeliveryLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.InProcessLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataStatussen;
import com.torvibex.app.ext.mapping.util.StatusUtil;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.tool.Colors;
import com.torvibex.tool.group.GroupNames;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitBorders;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.text.SimpleDateFormat;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public final class CatalogUtil {

    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static double FACTOR_LINE_WIDTH_TRAJECTORY = 6;
    public final static String NOT_AVAILABLE = " - ";
    public final static Color DEFAULT_COLOR = Color.MAGENTA;
    public final static double TRANSPARENCY_OBJECTS = 0.5;
    public final static double TRANSPARENCY_LABELS = 0.8;
    public final static double TRANSPARENCY_RECTANGLES = 1;
    
    /**
     * Wraps the image from Resources in a new ImageIcon; the label builders below pass file names
     * such as available_green.png here.
     */
    public static ImageIcon getImage(String name) {
        Image image = Resources.getImage(name);
        ImageIcon imageIcon = new ImageIcon(image);
        return imageIcon;
    }

    /**
     * True only for two or more entries. The cast means the combo box must use a
     * DefaultComboBoxModel, or a ClassCastException is thrown.
     */
    public static boolean hasMoreThanOneItem(JComboBox s) {
        DefaultComboBoxModel model = (DefaultComboBoxModel)s.getModel();
        if (model.getSize() > 1){
            return true;
        }
        return false;
    }

    public static boolean hasComponentsInPanel(JPanel p) {
        if (p.getComponentCount() > 0){
            return true;
        }
        return false;
    }

    /**
     * Keeps the font family and style of the OrbitComponents label and changes only its size, to
     * 11 points; createTextArea does the same for text areas.
     */
    public static JLabel createLabel(String text){
        JLabel label = OrbitComponents.createLabel(text);
        Font f = label.getFont();
        Font f2 = f.deriveFont(11f);
        label.setFont(f2);
        return label;
    }

    public static JTextArea createTextArea(){
        JTextArea text = OrbitComponents.createTextArea();
        Font f = text.getFont();
        Font f2 = f.deriveFont(11f);
        text.setFont(f2);
        return text;
    }


    /**
     * Picks a message key by checking the log in a fixed priority order and returning at the first
     * match. A consolidation check that allows consolidation gives in process or to be
     * consolidated; after that come processed, consolidated, exported, delivered, added and
     * imported, and null when none apply. For example, a log with no processed or consolidated
     * entries and an export that StatusUtil reports as exported yields metadata_status_exported
     * even if it also has an add entry.
     */
    public static String getMetaDataStatus(
            LogObject logObject,
            ConsolidationCheck consolidationCheck){
        ProcessedLogObject[] processedLogObjects = StatusUtil.getProcessedLogObjects(logObject);
        InProcessLogObject[] inProcessLogObjects = StatusUtil.getInProcessLogObjects(logObject);
        // The check comes first, so when consolidation is possible the processed entries only
        // decide between in process and to be consolidated and never produce processed.
        if (consolidationCheck != null && consolidationCheck.canBeConsolidated()){
            boolean inProcess = StatusUtil.inProcess(processedLogObjects, inProcessLogObjects);
            if (inProcess){
                return "metadata_status_in_process";
            }
            return "metadata_status_to_be_consolidated";
        }else if (processedLogObjects != null && processedLogObjects.length > 0){
            return "metadata_status_processed";
        }
        ConsolidatedLogObject[] consolidated = StatusUtil.getConsolidatedLogObjects(logObject);
        // Only null is tested here, so an empty consolidated array still yields the consolidated
        // status.
        if (consolidated != null){
            return "metadata_status_consolidated";
        }
        ExportLogObject[] export = StatusUtil.getExportLogObjects(logObject);
        boolean exported = StatusUtil.isExported(export);
        if (exported){
            return "metadata_status_exported";
        }
        DeliveryLogObject delivery = StatusUtil.getDeliveryLogObject(logObject);
        if (delivery != null){
            return "metadata_status_delivered";
        }
        AddLogObject addLogObject = StatusUtil.getAddLogObject(logObject);
        if (addLogObject != null){
            return "metadata_status_added";
        }
        ImportLogObject importLogObject = StatusUtil.getImportLogObject(logObject);
        if (importLogObject != null){
            return "metadata_status_imported";
        }
        return null;
    }

    /**
     * Looks the key up in MetaDataStatussen; a null key returns null straight away instead of
     * being passed on.
     */
    public static String getStatus(String s){
        if (s == null){
            return null;
        }
        String status = MetaDataStatussen.getStatus(s);
        return status;
    }

    /**
     * Sets nothing and only reports whether the tooltip has text after trimming. So null, "" and "
     * " give false, and " a " gives true. getTypeLabel uses it to skip blank tooltips.
     */
    public static boolean setTooltip(String tooltip){
        if (tooltip == null){
            return false;
        }
            String tip = tooltip.trim();
            if (tip.length() == 0){
                return false;
            }else{
                return true;
            }
    }

    /**
     * Scans the table's current selection in order; a row index outside the table simply returns
     * false.
     */
    public static boolean isSelectedRow(JTable table, int row){
        int[] selectedRows = table.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++){
            int selectedRow = selectedRows[i];
            if (selectedRow == row){
                return true;
            }
        }
        return false;
    }



    /**
     * The value is cast to Color, so callers must pass a Color or null; any other type throws a
     * ClassCastException.
     */
    public static JTextField getColorTextField(Object value){
        JTextField colorText = OrbitComponents.createTextField();
        colorText.setToolTipText("Click and change the color");
        colorText.setOpaque(true);
        colorText.setBackground((Color) value);
        return colorText;
    }

    /**
     * The background has three cases, in priority order. Selected rows take the table's selection
     * colour. Unselected asset rows take GroupNames.COLOR_ASSET passed through Colors.adjustAlpha
     * with 40. All other rows are transparent over the table background.
     */
    public static JLabel getTypeLabel(
            JTable table,
            ImageIcon imageIcon,
            String tooltip,
            boolean isSelected,
            boolean isAsset){
        JLabel typeLabel = OrbitComponents.createLabel(imageIcon);
        if (CatalogUtil.setTooltip(tooltip)){
            typeLabel.setToolTipText(tooltip);
        }
        typeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (isSelected){
            typeLabel.setOpaque(true);
            typeLabel.setBackground(table.getSelectionBackground());
        }else if (isAsset){
            typeLabel.setOpaque(true);
            Color c = GroupNames.COLOR_ASSET;
            Color color = Colors.adjustAlpha(c, 40);
            typeLabel.setBackground(color);
        }else{
            typeLabel.setOpaque(false);
            typeLabel.setBackground(table.getBackground());
        }
        return typeLabel;
    }

     /**
      * The icon follows the value's string form. Null gives the gray icon with no tooltip. Exactly
      * "true" gives green and the tooltip "<name> is available". Any other text, including "TRUE",
      * gives red and "<name> is not available".
      */
     public static JLabel getAvailableLabel(
            JTable table,
            Object value,
            String name,
            boolean isSelected){
        JLabel availableLabel;
        if (value == null){
            ImageIcon i = getImage("available_gray.png");
            availableLabel = OrbitComponents.createLabel(i);
        }else{
            String available = value.toString();
            if (available.equals("true")){
                ImageIcon i = getImage("available_green.png");
                availableLabel = OrbitComponents.createLabel(i);
                String tooltip = name + " is available";
                availableLabel.setToolTipText(tooltip);
            }else{
                ImageIcon i = getImage("available_red.png");
                availableLabel = OrbitComponents.createLabel(i);
                String tooltip = name + " is not available";
                availableLabel.setToolTipText(tooltip);
            }
        }
        availableLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (isSelected){
            availableLabel.setOpaque(true);
            availableLabel.setBackground(table.getSelectionBackground());
        }else{
            availableLabel.setOpaque(false);
            availableLabel.setBackground(table.getBackground());
        }
        return availableLabel;
    }

     /**
      * The first character of the value's string form picks the icon: 1 is green, 2 is yellow and
      * anything else is red. The tooltip is the text from index 2 on, skipping the second
      * character, so "2 pending" shows yellow with the tooltip "pending". A null value shows gray
      * with CloudUploadUtil.MESSAGE_0 as its tooltip.
      */
     public static JLabel getWebLabel(
            JTable table,
            Object value,
            boolean isSelected){
        JLabel availableLabel;
        if (value == null){
            ImageIcon i = getImage("available_gray.png");
            availableLabel = OrbitComponents.createLabel(i);
            availableLabel.setToolTipText(CloudUploadUtil.MESSAGE_0);
        }else{
            String available = value.toString();
            String id = available.substring(0, 1);
            if (id.equals("1")){
                ImageIcon i = getImage("available_green.png");
                availableLabel = OrbitComponents.createLabel(i);
                String tooltip = available.substring(2, available.length());
                availableLabel.setToolTipText(tooltip);
            }else if (id.equals("2")){
                ImageIcon i = getImage("available_yellow.png");
                availableLabel = OrbitComponents.createLabel(i);
                String tooltip = available.substring(2, available.length());
                availableLabel.setToolTipText(tooltip);
            }else{
                ImageIcon i = getImage("available_red.png");
                availableLabel = OrbitComponents.createLabel(i);
                String tooltip = available.substring(2, available.length());
                availableLabel.setToolTipText(tooltip);
            }
        }
        availableLabel.setHorizontalAlignment(SwingConstants.CENTER);
        if (isSelected){
            availableLabel.setOpaque(true);
            availableLabel.setBackground(table.getSelectionBackground());
        }else{
            availableLabel.setOpaque(false);
            availableLabel.setBackground(table.getBackground());
        }
        return availableLabel;
    }

     /**
      * A null value renders as an empty text field instead of a checkbox, so cells without an open
      * state show no control. Otherwise the checkbox is centred in a bordered panel and is ticked
      * only when the value's string form is exactly "true".
      */
     public static JComponent getOpenCheckBox(
            JTable table,
            Object value,
            boolean isSelected,
            boolean isTreeModel,
            String internDirName){
        if (value == null){
            JTextField openText = OrbitComponents.createTextField();
            if (isTreeModel){
                openText.setToolTipText("Intern Directory Name = " + internDirName);
            }
            // Selected rows also take the selection foreground, so the field matches the rest of
            // the highlighted row.
            if (isSelected){
                openText.setOpaque(true);
                openText.setBackground(table.getSelectionBackground());
                openText.setForeground(table.getSelectionForeground());
            }else{
                openText.setOpaque(false);
                openText.setBackground(table.getBackground());
                openText.setForeground(table.getForeground());
            }
            return openText;
        }else{
            JPanel openLabelPanel = OrbitComponents.createPanel(new BorderLayout());
            Border border = OrbitBorders.createLineBorder();
            openLabelPanel.setBorder(border);

            JCheckBox openCheck = OrbitComponents.createCheckBox();
            String openString = value.toString();
            if (openString.equals("true")){
                openCheck.setSelected(true);
            }else{
                openCheck.setSelected(false);
            }
            openCheck.setHorizontalAlignment(SwingConstants.CENTER);

            if (isSelected){
                openLabelPanel.setOpaque(true);
                openLabelPanel.setBackground(table.getSelectionBackground());
                openLabelPanel.setForeground(table.getSelectionForeground());
            }else{
                openLabelPanel.setOpaque(false);
                openLabelPanel.setBackground(table.getBackground());
                openLabelPanel.setForeground(table.getForeground());
            }
            openLabelPanel.add(openCheck, BorderLayout.CENTER);
            // In the tree model the tooltip always shows the intern directory name. Elsewhere it
            // tells the user what a click will do, based on whether the box is currently ticked.
            if (isTreeModel){
                openLabelPanel.setToolTipText("Intern Directory Name = " + internDirName);
            }else{
                 if (openCheck.isSelected()){
                    openLabelPanel.setToolTipText("Click to close Resource in workspace");
                 }else{
                     openLabelPanel.setToolTipText("Click to open Resource in workspace");
                 }
            }
            return openLabelPanel;
        }
    }

    /**
     * Uses the same layout, colours and tooltip rules as getOpenCheckBox without the tree model
     * case, with a radio button in place of the checkbox.
     */
    public static JComponent getOpenRadioButton(
            JTable table,
            Object value,
            boolean isSelected){
        if (value == null){
            JTextField openText = OrbitComponents.createTextField();
            if (isSelected){
                openText.setOpaque(true);
                openText.setBackground(table.getSelectionBackground());
                openText.setForeground(table.getSelectionForeground());
            }else{
                openText.setOpaque(false);
                openText.setBackground(table.getBackground());
                openText.setForeground(table.getForeground());
            }
            return openText;
        }else{
            JPanel openLabelPanel = OrbitComponents.createPanel(new BorderLayout());
            Border b = OrbitBorders.createLineBorder();
            openLabelPanel.setBorder(b);
            JRadioButton openCheck = OrbitComponents.createRadioButton();
            String openString = value.toString();
            if (openString.equals("true")){
                openCheck.setSelected(true);
            }else{
                openCheck.setSelected(false);
            }
            openCheck.setHorizontalAlignment(SwingConstants.CENTER);
            if (isSelected){
                openLabelPanel.setOpaque(true);
                openLabelPanel.setBackground(table.getSelectionBackground());
                openLabelPanel.setForeground(table.getSelectionForeground());
            }else{
                openLabelPanel.setOpaque(false);
                openLabelPanel.setBackground(table.getBackground());
                openLabelPanel.setForeground(table.getForeground());
            }
            openLabelPanel.add(openCheck, BorderLayout.CENTER);
            if (openCheck.isSelected()){
                openLabelPanel.setToolTipText("Click to close Resource in workspace");
            }else{
                openLabelPanel.setToolTipText("Click to open Resource in workspace");
            }
            return openLabelPanel;
        }
    }
}
