/*
 * Builds and drives a Swing options panel for point cloud export, mapping its check boxes, radio
 * groups and density slider to and from a Properties map. The constructor creates every control,
 * registers this instance as action or change listener, and lays the panel out for "opc".
 * updateTargetFormatOptions later rebuilds which controls are shown for each format.
 * setTargetWriteOptions loads Properties into the controls and getTargetWriteOptions turns the
 * current selection back into Properties under the same keys. The slider holds block size in
 * tenths, kept in step with the density radios by syncDensitySlider, and user clicks are forwarded
 * to one registered listener.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This is a write options panel for LAS/LAZ and OPC file formats
 */
public class PointCloudWriteOptionsPanel implements ActionListener, ChangeListener {
    /**
     * Key under which getTargetWriteOptions stores the format string passed to it, for every
     * format including "pod".
     */
    public static final String PROPERTY_FORMAT = "Format";
    private JPanel optionsPanel;
    /**
     * Fixed at construction; it decides both whether the classification radios are laid out for
     * "opc" and whether a "classification" key is written for "opc".
     */
    private boolean classificationEnabled;
    /**
     * Fixed at construction; it gates the colorize radios and shading box in the "opc" layout, and
     * the "colorize.rgb" and "colorize.apply.shading" keys in the "opc" output.
     */
    private boolean colorizeEnabled;
    private JCheckBox stripTimestamps;
    private JCheckBox stripRgb;
    private JCheckBox stripIntensity;
    private JCheckBox retainOnePointPerVoxel;
    private JCheckBox applyShading;
    private JRadioButton densityAuto;
    private JRadioButton densityTls;
    private JRadioButton densityMls;
    private JRadioButton densityAls;
    private JRadioButton densityCustom;
    private JRadioButton classificationIgnore;
    private JRadioButton classificationImport;
    private JRadioButton classificationSplitByClass;
    private JRadioButton colorizeFromSource;
    private JRadioButton colorizeByLegend;
    private JRadioButton colorizeByClassification;
    private JLabel stripAttributesLabel;
    private JLabel filterLabel;
    private JLabel classificationLabel;
    private JLabel rgbColorLabel;
    private JLabel densityLabel;
    private JLabel densityValueLabel;
    /**
     * Holds the block size in tenths, since a slider only takes integers; a value of 25 stands for
     * 2.5.
     */
    private JSlider densitySlider;
    /**
     * True only while syncDensitySlider moves the slider, so that stateChanged skips its label
     * refresh; syncDensitySlider refreshes the label itself once at its end.
     */
    private boolean updatingSlider;
    /**
     * Wraps the slider and its value label so the vertical layout places them as one indented row
     * below the density radios.
     */
    private JPanel densityPanel;

    /**
     * Single receiver of change notices; while it is null, notifyListener does nothing.
     */
    private PointCloudWriteOptionsListener writeOptionsListener;

    /* CONSTANTS FOR CLASSIFICATION */
    /**
     * Ignore original classification code
     */
    public final static int CLASSIFICATION_IGNORE=0;
    /**
     * Import classification code
     */
    public final static int CLASSIFICATION_IMPORT=1;
    /**
     * Split by classification code
     */
    public final static int CLASSIFICATION_SPLIT_BY_CLASS=2;

    /* CONSTANTS FOR COLORIZATION */
    /**
     * Import RGB colors
     */
    public final static int COLORIZE_FROM_SOURCE=0;
    /**
     * Colorize from legend
     */
    public final static int COLORIZE_BY_LEGEND=1;
    /**
     * Colorize from classification
     */
    public final static int COLORIZE_BY_CLASSIFICATION=2;


    /* CONSTANTS FOR LOD BLOCK */
    public final static double DENSITY_AUTO=0.0;
    /**
     * Preset block sizes. setTargetWriteOptions matches block.size against them exactly,
     * getTargetWriteOptions writes them as "0.5", "1.0" and "50.0", and syncDensitySlider shows
     * them on the slider as 5, 10 and 500 tenths.
     */
    public final static double DENSITY_TLS=0.5;
    public final static double DENSITY_MLS=1.0;
    public final static double DENSITY_ALS=50.0;

    /* CONSTANTS FOR FILTER */
    public final static int FILTER_POINTCLOUD=1;

    /* DEFAULT VALUES */
    public final static int CLASSIFICATION=CLASSIFICATION_IGNORE;
    /**
     * Defaults applied to the controls in the constructor; COLORIZE is also the fallback passed
     * when setTargetWriteOptions reads "colorize.rgb".
     */
    public final static int COLORIZE=COLORIZE_FROM_SOURCE;
    public final static boolean COLORIZE_APPLY_SHADING=false;
    public final static boolean STRIP_ATTRIBUTES_TIMESTAMP=false;
    public final static boolean STRIP_ATTRIBUTES_RGB=false;
    public final static boolean STRIP_ATTRIBUTES_INTENSITY=false;

    /**
     * Creates a new PointCloudWriteOptionsPanel for LAS/LAZ and OPC file formats
     * @param classificationEnabled True if editors need the panel to have classification information
     * @param colorizeEnabled True if editors need the panel to have colorize information
     */
    public PointCloudWriteOptionsPanel(boolean classificationEnabled, boolean colorizeEnabled) {
        // Both flags must be set before updateTargetFormatOptions runs at the end of the
        // constructor, because the layout reads them.
        this.classificationEnabled=classificationEnabled;
        this.colorizeEnabled=colorizeEnabled;

        // Every control gets the same 10-pixel left inset so options sit indented under their
        // section labels, and each registers this instance so user clicks reach actionPerformed.
        stripTimestamps= OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.strip.timestamps","Timestamps"));
        stripTimestamps.addActionListener(this);
        stripTimestamps.setBorder(new EmptyBorder(0,10,0,0));
        stripTimestamps.setSelected(STRIP_ATTRIBUTES_TIMESTAMP);

        stripRgb= OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.strip.rgb","RGB"));
        stripRgb.addActionListener(this);
        stripRgb.setBorder(new EmptyBorder(0,10,0,0));
        stripRgb.setSelected(STRIP_ATTRIBUTES_RGB);

        stripIntensity= OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.strip.intensity","Intensity"));
        stripIntensity.addActionListener(this);
        stripIntensity.setBorder(new EmptyBorder(0,10,0,0));
        stripIntensity.setSelected(STRIP_ATTRIBUTES_INTENSITY);

        retainOnePointPerVoxel= OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.filter.pointcloud","Retain 1 point per Voxel"));
        retainOnePointPerVoxel.addActionListener(this);
        retainOnePointPerVoxel.setBorder(new EmptyBorder(0,10,0,0));
        // FILTER_POINTCLOUD is 1, so the voxel filter starts checked.
        retainOnePointPerVoxel.setSelected(FILTER_POINTCLOUD>0);

        classificationIgnore= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.ignore","Ignore"));
        classificationIgnore.setSelected(CLASSIFICATION==CLASSIFICATION_IGNORE);
        classificationIgnore.addActionListener(this);
        classificationIgnore.setBorder(new EmptyBorder(0,10,0,0));
        classificationImport= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.import","Import"));
        classificationImport.setSelected(CLASSIFICATION==CLASSIFICATION_IMPORT);
        classificationImport.addActionListener(this);
        classificationImport.setBorder(new EmptyBorder(0,10,0,0));
        classificationSplitByClass= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.split_by_class","Split by class"));
        classificationSplitByClass.setSelected(CLASSIFICATION==CLASSIFICATION_SPLIT_BY_CLASS);
        classificationSplitByClass.addActionListener(this);
        classificationSplitByClass.setBorder(new EmptyBorder(0,10,0,0));
        // Each ButtonGroup makes its radios mutually exclusive; the initial selection comes from
        // the CLASSIFICATION default, which is Ignore.
        ButtonGroup classificationGroup=new ButtonGroup();
        classificationGroup.add(classificationIgnore);
        classificationGroup.add(classificationImport);
        classificationGroup.add(classificationSplitByClass);

        colorizeFromSource= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.colorize.from_source","From source"));
        colorizeFromSource.setSelected(COLORIZE== COLORIZE_FROM_SOURCE);
        colorizeFromSource.addActionListener(this);
        colorizeFromSource.setBorder(new EmptyBorder(0,10,0,0));
        colorizeByLegend= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.colorize.by_current_legend","By current legend"));
        colorizeByLegend.setSelected(COLORIZE== COLORIZE_BY_LEGEND);
        colorizeByLegend.addActionListener(this);
        colorizeByLegend.setBorder(new EmptyBorder(0,10,0,0));
        colorizeByClassification= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.colorize.by_classification","By classification"));
        colorizeByClassification.setSelected(COLORIZE== COLORIZE_BY_CLASSIFICATION);
        colorizeByClassification.addActionListener(this);
        colorizeByClassification.setBorder(new EmptyBorder(0,10,0,0));
        ButtonGroup colorizeGroup=new ButtonGroup();
        colorizeGroup.add(colorizeFromSource);
        colorizeGroup.add(colorizeByLegend);
        colorizeGroup.add(colorizeByClassification);
        // Shading belongs to the colorize section and is enabled, and written out, together with
        // the colorize radios.
        applyShading=OrbitComponents.createCheckBox(Settings.getLanguage("driver.pointcloud.options.checkbox.apply_shading","Apply shading"));
        applyShading.addActionListener(this);
        applyShading.setBorder(new EmptyBorder(0,10,0,0));
        applyShading.setSelected(COLORIZE_APPLY_SHADING);


        densityAuto= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.density.auto","Auto define density"));
        densityAuto.addActionListener(this);
        densityAuto.setBorder(new EmptyBorder(0,10,0,0));
        densityTls= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.density.tls","TLS / High density"));
        densityTls.addActionListener(this);
        densityTls.setBorder(new EmptyBorder(0,10,0,0));
        densityMls= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.density.mls","MLS / Medium density"));
        densityMls.addActionListener(this);
        densityMls.setBorder(new EmptyBorder(0,10,0,0));
        densityAls= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.density.als","ALS / Low density"));
        densityAls.addActionListener(this);
        densityAls.setBorder(new EmptyBorder(0,10,0,0));
        densityCustom= OrbitComponents.createRadioButton(Settings.getLanguage("driver.pointcloud.options.radiobutton.density.custom","Custom define density"));
        densityCustom.addActionListener(this);
        densityCustom.setBorder(new EmptyBorder(0,10,0,0));
        // The group order differs from the display order set in updateTargetFormatOptions; only
        // the layout decides the order the user sees.
        ButtonGroup densityGroup=new ButtonGroup();
        densityGroup.add(densityAuto);
        densityGroup.add(densityAls);
        densityGroup.add(densityMls);
        densityGroup.add(densityTls);
        densityGroup.add(densityCustom);
        // Auto is selected after grouping, and the constructor's final syncDensitySlider call then
        // puts the slider at 0 and disables it.
        densityAuto.setSelected(true);

        // Placeholder text; the syncDensitySlider call at the end of the constructor replaces it
        // with an empty string while Auto is selected.
        densityValueLabel= OrbitComponents.createLabel("xx.x");
        // The range of 0 to 1000 tenths covers block sizes from 0.0 to 100.0 in steps of 0.1.
        densitySlider= OrbitComponents.createSlider(0,1000);
        densitySlider.addChangeListener(this);
        Components.setPreferredWidth(densitySlider,125);

        densityPanel= OrbitComponents.createPanel(new HorizontalLayout());
        densityPanel.setBorder(new EmptyBorder(0,10,0,0));
        densityPanel.add(densitySlider,HorizontalLayout.place(0));
        densityPanel.add(densityValueLabel,HorizontalLayout.place(5));

        // Section labels get " : " appended to their localized text and are enabled or disabled
        // together with their sections.
        stripAttributesLabel= OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.strip","Strip attributes") + " : ");
        filterLabel= OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.filter_points","Filtering") + " : ");
        classificationLabel= OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.classification","Classification") + " : ");
        rgbColorLabel= OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.rgb_color","RGB Color") + " : ");
        densityLabel= OrbitComponents.createLabel(Settings.getLanguage("driver.pointcloud.options.label.density","Density") + " : ");

        // The panel must exist before updateTargetFormatOptions fills it; "opc" shows the fullest
        // set of controls.
        optionsPanel=OrbitComponents.createPanel(new VerticalLayout());
        updateTargetFormatOptions("opc");
        // Brings the slider and its label in line with the Auto default, so both start disabled
        // and the label starts empty.
        syncDensitySlider(null);
    }

    /**
     * Disables all the components from the panel
     */
    public void disabledComponents(){
        // All sections are switched off, and the slider and value label are disabled by the false
        // branch at the end of the three-argument method.
        enabledComponents(false,false,false);
    }

    /**
     * Enables/disables all the components from the panel
     */
    public void enabledComponents(boolean valuesEnabled) {
        // Through this overload, the classification and colorize controls are always disabled,
        // whatever valuesEnabled is.
        enabledComponents(valuesEnabled,false,false);
    }

    /**
     * Enables/disables all the components from the panel.
     *
     * @param valuesEnabled        Defines if the density, strip attributes and point filtering components are enabled
     * @param classificationValues Defines if the classification components are enabled
     * @param colorizeValues       Defines if the colorization components are enabled
     */
    public void enabledComponents(boolean valuesEnabled, boolean classificationValues, boolean colorizeValues){
        stripTimestamps.setEnabled(valuesEnabled);
        stripRgb.setEnabled(valuesEnabled);
        stripIntensity.setEnabled(valuesEnabled);
        retainOnePointPerVoxel.setEnabled(valuesEnabled);
        classificationLabel.setEnabled(classificationValues);
        classificationIgnore.setEnabled(classificationValues);
        classificationImport.setEnabled(classificationValues);
        classificationSplitByClass.setEnabled(classificationValues);
        // With RGB stripped there is nothing to colorize, so the colorize controls stay disabled
        // even when colorizeValues is true. Clicking the strip box only notifies the listener, so
        // this state changes only when a caller runs this method again.
        if(stripRgb.isSelected()){
            rgbColorLabel.setEnabled(false);
            colorizeFromSource.setEnabled(false);
            colorizeByLegend.setEnabled(false);
            colorizeByClassification.setEnabled(false);
            applyShading.setEnabled(false);
        }else {
            rgbColorLabel.setEnabled(colorizeValues);
            colorizeFromSource.setEnabled(colorizeValues);
            colorizeByLegend.setEnabled(colorizeValues);
            colorizeByClassification.setEnabled(colorizeValues);
            applyShading.setEnabled(colorizeValues);
        }
        densityAuto.setEnabled(valuesEnabled);
        densityTls.setEnabled(valuesEnabled);
        densityMls.setEnabled(valuesEnabled);
        densityAls.setEnabled(valuesEnabled);
        densityCustom.setEnabled(valuesEnabled);
        stripAttributesLabel.setEnabled(valuesEnabled);
        filterLabel.setEnabled(valuesEnabled);
        densityLabel.setEnabled(valuesEnabled);
        // Enabling does not simply switch the slider on: syncDensitySlider enables it only for
        // Custom and keeps it locked for Auto and the presets.
        if(!valuesEnabled){
            densitySlider.setEnabled(false);
            densityValueLabel.setEnabled(false);
        }
        else{
            syncDensitySlider(null);
        }
    }

    /**
     * Update density components
     *
     * @param customDensity A double value that represents the density in meters, defined by the user
     */
    private void syncDensitySlider(Double customDensity){
        // Raised first so that stateChanged ignores the change events fired by setValue below.
        updatingSlider = true;
        if(densityAuto.isSelected()){
            //We need to split it because Slider doesn't support double values
            int densityValueToInt=Numbers.getInteger(Numbers.doubleToString(DENSITY_AUTO,0),0);
            densitySlider.setValue(densityValueToInt);
            densitySlider.setEnabled(false);
            densityValueLabel.setEnabled(false);
        }
        else if(densityTls.isSelected()){
            // The presets hard-code their block size in tenths: 5 for TLS (0.5), 10 for MLS (1.0)
            // and 500 for ALS (50.0). The slider is locked, but the label stays enabled to show
            // the value.
            int densityValueToInt=Numbers.getInteger(Numbers.doubleToString(5,0),0);
            densitySlider.setValue(densityValueToInt);
            densitySlider.setEnabled(false);
            densityValueLabel.setEnabled(true);
        }
        else if(densityMls.isSelected()){
            int densityValueToInt=Numbers.getInteger(Numbers.doubleToString(10,0),0);
            densitySlider.setValue(densityValueToInt);
            densitySlider.setEnabled(false);
            densityValueLabel.setEnabled(true);
        }
        else if(densityAls.isSelected()){
            int densityValueToInt=Numbers.getInteger(Numbers.doubleToString(500,0),0);
            densitySlider.setValue(densityValueToInt);
            densitySlider.setEnabled(false);
            densityValueLabel.setEnabled(true);
        }
        else if(densityCustom.isSelected()){
            // With null, the slider keeps the value it last had, e.g. 500 after ALS, so switching
            // to Custom starts from the previous size.
            if(customDensity!=null) {
                // The block size is scaled to tenths: 2.5 becomes 25.
                int densityValue=Numbers.getInteger(Numbers.doubleToString(customDensity*10.0,0),0);
                densitySlider.setValue(densityValue);
            }
            densitySlider.setEnabled(true);
            densityValueLabel.setEnabled(true);
        }

        // Called directly because stateChanged ignores the events fired while updatingSlider is
        // true.
        updateDensityLabel();
        updatingSlider = false;
    }

    /**
     * Shows the block size as the slider value divided by 10 with one decimal, e.g. 25 shows "2.5"
     * and 500 shows "50.0"; Auto shows nothing.
     */
    private void updateDensityLabel(){
        if(densityAuto.isSelected()){
            densityValueLabel.setText("");
        }
        else{
            int densityIntValue=densitySlider.getValue();
            double densityValue=(double)densityIntValue/(double)10;
            densityValueLabel.setText(Numbers.doubleToString(densityValue,1));
        }
    }

    /**
     * Updates the options for the specified format
     * @param format "opc" to edit options for OPC file format. "las" or "laz" for Las and Laz formats
     */
    public void updateTargetFormatOptions(String format){
        try{
            // Clearing first lets this method run again, e.g. when the target format changes,
            // without adding any control twice.
            optionsPanel.removeAll();
            if(format.equals("opc")){
                optionsPanel.add(stripAttributesLabel,VerticalLayout.place(4));
                optionsPanel.add(stripTimestamps,VerticalLayout.place(0));
                optionsPanel.add(stripRgb,VerticalLayout.place(0));
                optionsPanel.add(stripIntensity,VerticalLayout.place(0));
                optionsPanel.add(filterLabel,VerticalLayout.place(4));
                optionsPanel.add(retainOnePointPerVoxel,VerticalLayout.place(0));
                // In a simplified application the classification and colorize sections are not
                // shown, even when they were enabled at construction.
                if(!Start.isSimplifiedApplication()) {
                    if (classificationEnabled) {
                        optionsPanel.add(classificationLabel, VerticalLayout.place(4));
                        optionsPanel.add(classificationIgnore, VerticalLayout.place(0));
                        optionsPanel.add(classificationImport, VerticalLayout.place(0));
                        optionsPanel.add(classificationSplitByClass, VerticalLayout.place(0));
                    }
                    if (colorizeEnabled) {
                        optionsPanel.add(rgbColorLabel, VerticalLayout.place(4));
                        optionsPanel.add(colorizeFromSource, VerticalLayout.place(0));
                        optionsPanel.add(colorizeByLegend, VerticalLayout.place(0));
                        optionsPanel.add(colorizeByClassification, VerticalLayout.place(0));
                        optionsPanel.add(applyShading, VerticalLayout.place(0));
                    }
                }
                optionsPanel.add(densityLabel,VerticalLayout.place(4));
                optionsPanel.add(densityAuto,VerticalLayout.place(0));
                optionsPanel.add(densityTls,VerticalLayout.place(0));
                optionsPanel.add(densityMls,VerticalLayout.place(0));
                optionsPanel.add(densityAls,VerticalLayout.place(0));
                optionsPanel.add(densityCustom,VerticalLayout.place(0));
                optionsPanel.add(densityPanel,VerticalLayout.place(4));
            }
            else if(format.equals("pod")){
                // no options for this format
            }
            else{
                // Any format other than "opc" and "pod", including "las" and "laz", shows only the
                // strip and filter sections.
                optionsPanel.add(stripAttributesLabel,VerticalLayout.place(4));
                optionsPanel.add(stripTimestamps,VerticalLayout.place(0));
                optionsPanel.add(stripRgb,VerticalLayout.place(0));
                optionsPanel.add(stripIntensity,VerticalLayout.place(0));
                optionsPanel.add(filterLabel,VerticalLayout.place(4));
                optionsPanel.add(retainOnePointPerVoxel,VerticalLayout.place(0));
            }


        }
        finally{
            // Runs even if building the layout throws, so the panel is laid out again and redrawn
            // with whatever was added.
            optionsPanel.revalidate();
            optionsPanel.repaint();
            optionsPanel.doLayout();
        }
    }

    /**
     * Sets up the panel from the options for writing a point cloud file
     * @param options Options to be setup
     */
    public void setTargetWriteOptions(Properties options){
        // writeAttribute reports whether the attribute is written, defaulting to true, so each
        // strip box is checked only when its attribute is turned off.
        boolean stripTimestamps= StandardWriters.writeAttribute(options, StandardAttributes.GPS_TIME.getName(),true);
        this.stripTimestamps.setSelected(!stripTimestamps);

        boolean stripRgb=StandardWriters.writeAttribute(options, StandardAttributes.COLOR.getName(),true);
        this.stripRgb.setSelected(!stripRgb);

        boolean stripIntensity=StandardWriters.writeAttribute(options, StandardAttributes.INTENSITY.getName(),true);
        this.stripIntensity.setSelected(!stripIntensity);

        //We revert this option because "density.filter.threshold" != 0 means that is selected
        int retainOnePointPerVoxel= Numbers.getInteger(options.getProperty("density.filter.threshold"),1);
        if(retainOnePointPerVoxel!=0)
            this.retainOnePointPerVoxel.setSelected(true);
        else
            this.retainOnePointPerVoxel.setSelected(false);

        // Any value other than import or split selects Ignore, and so does a missing key, because
        // its fallback is Ignore.
        int classification=Numbers.getInteger(options.getProperty("classification"), CLASSIFICATION_IGNORE);
        if(classification==CLASSIFICATION_IMPORT)
            classificationImport.setSelected(true);
        else if(classification==CLASSIFICATION_SPLIT_BY_CLASS)
            classificationSplitByClass.setSelected(true);
        else
            classificationIgnore.setSelected(true);

        // Same pattern: only the legend and classification values pick those radios, and every
        // other value picks From source.
        int colorize=Numbers.getInteger(options.getProperty("colorize.rgb"), COLORIZE);
        if(colorize==COLORIZE_BY_LEGEND)
            colorizeByLegend.setSelected(true);
        else if(colorize==COLORIZE_BY_CLASSIFICATION)
            colorizeByClassification.setSelected(true);
        else
            colorizeFromSource.setSelected(true);

        boolean applyShading=Numbers.getBoolean(options.getProperty("colorize.apply.shading"), COLORIZE_APPLY_SHADING);
        this.applyShading.setSelected(applyShading);

        // block.size is compared exactly against the presets. For example, 0.5 selects TLS, while
        // 2.5 falls through to Custom and puts the slider at 25; a missing value falls back to
        // Auto.
        double lodBlock= Numbers.getDouble(options.getProperty("block.size"), DENSITY_AUTO);
        if(lodBlock==DENSITY_AUTO)
            densityAuto.setSelected(true);
        else if(lodBlock==DENSITY_TLS)
            densityTls.setSelected(true);
        else if(lodBlock==DENSITY_MLS)
            densityMls.setSelected(true);
        else if(lodBlock==DENSITY_ALS)
            densityAls.setSelected(true);
        else
            densityCustom.setSelected(true);
        // Only Custom passes its value on; Auto and the presets use fixed slider positions.
        // Setting the buttons programmatically fires no ActionEvent, so this method does not
        // notify the listener.
        if(densityCustom.isSelected()){
            syncDensitySlider(lodBlock);
        }else
            syncDensitySlider(null);
    }

    /**
     * Sets up the density option
     */
    public void setBlockSizeOption(Double blockSize){
        // Null means Auto. Any number, even one equal to a preset such as 0.5, selects Custom with
        // the slider at that value in tenths.
        if(blockSize==null){
            densityAuto.setSelected(true);
            syncDensitySlider(null);
        }
        else{
            densityCustom.setSelected(true);
            syncDensitySlider(blockSize);
        }
    }

    /**
     * Sets up the classification option to "Ignore"
     */
    public void setClassificationIgnoreOption(){
        // Like the other setters, programmatic selection fires no ActionEvent and so does not
        // notify the listener.
        classificationIgnore.setSelected(true);
    }

    /**
     * Sets up the colorize option to "From source"
     */
    public void setColorizeFromSourceOption(){
        colorizeFromSource.setSelected(true);
    }

    /**
     * Returns an options {@link Properties} for the current target format
     * @param targetFormat "opc" for the OPC file format. ".las" or ".laz" for Las and Laz formats
     * @return Options
     */
    public Properties getTargetWriteOptions(String targetFormat){
        // A new Properties is built on each call. targetFormat is compared only against "pod" and
        // "opc", so any other string, such as "las", takes the last branch.
        Properties writeOptions=new Properties();
        writeOptions.put(PROPERTY_FORMAT,targetFormat);
        // "pod" returns before any density, attribute or filter keys are added.
        if(targetFormat.equals("pod")) {
            // only the format is written for this format
            return writeOptions;
        }
        else if(targetFormat.equals("opc")) {
            // Presets are written as fixed strings that setTargetWriteOptions parses back to the
            // same constants; for example, "0.5" reselects TLS.
            if (densityAuto.isSelected()) {
                writeOptions.put("block.size","0.0");
            } else if (densityTls.isSelected()) {
                writeOptions.put("block.size","0.5");
            } else if (densityMls.isSelected()) {
                writeOptions.put("block.size","1.0");
            } else if (densityAls.isSelected()) {
                writeOptions.put("block.size","50.0");
            }else if (densityCustom.isSelected()) {
                // Custom converts tenths back to a size: slider 25 writes "2.5", while slider 0
                // writes "0.0", the same value Auto writes, so reloading it selects Auto.
                int densityValue=densitySlider.getValue();
                if(densityValue==0)
                    writeOptions.put("block.size","0.0");
                else{
                    double densityIntToDoubleValue=(double)densityValue/10.0;
                    writeOptions.put("block.size",Numbers.doubleToString(densityIntToDoubleValue,1));

                }
            }
            // Without classificationEnabled, "opc" gets no "classification" key, unlike the other
            // formats below.
            if(classificationEnabled) {
                if (classificationImport.isSelected()) {
                    writeOptions.put("classification", "" + CLASSIFICATION_IMPORT);
                } else if (classificationSplitByClass.isSelected()) {
                    writeOptions.put("classification", "" + CLASSIFICATION_SPLIT_BY_CLASS);
                } else {
                    writeOptions.put("classification", "" + CLASSIFICATION_IGNORE);
                }
            }
            if (colorizeEnabled) {
                // With RGB stripped, neither "colorize.rgb" nor "colorize.apply.shading" is
                // written, matching the colorize controls that enabledComponents disables.
                if (!stripRgb.isSelected()) {
                    if (colorizeByLegend.isSelected()) {
                        writeOptions.put("colorize.rgb", "" + COLORIZE_BY_LEGEND);
                    } else if (colorizeByClassification.isSelected()) {
                        writeOptions.put("colorize.rgb", "" + COLORIZE_BY_CLASSIFICATION);
                    } else {
                        writeOptions.put("colorize.rgb", "" + COLORIZE_FROM_SOURCE);
                    }
                    writeOptions.put("colorize.apply.shading", "" + applyShading.isSelected());
                }
            }
        }
        else{
            // Formats other than "opc" and "pod" always get auto block size and ignored
            // classification, whatever the controls show.
            writeOptions.put("block.size","0.0");
            writeOptions.put("classification",""+CLASSIFICATION_IGNORE);
        }
        // Each strip box is the inverse of its write flag, mirroring setTargetWriteOptions, so a
        // round trip leaves the boxes as they were.
        if(stripTimestamps.isSelected()){
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.GPS_TIME.getName(),false);
        }
        else{
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.GPS_TIME.getName(),true);
        }
        if(stripRgb.isSelected()) {
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.COLOR.getName(),false);
        }
        else{
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.COLOR.getName(),true);
        }
        if(stripIntensity.isSelected()){
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.INTENSITY.getName(),false);
        }
        else{
            StandardWriters.putWriteAttributeOption(writeOptions, StandardAttributes.INTENSITY.getName(),true);
        }
        if(retainOnePointPerVoxel.isSelected()){
            //We revert this option because "density.filter.threshold" != 0 means that is selected
            writeOptions.put("density.filter.threshold","1");
        }
        else{
            // setTargetWriteOptions reads a threshold of "0" back as unchecked.
            writeOptions.put("density.filter.threshold","0");
        }
        return writeOptions;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every control registered in the constructor notifies the listener; only the density
        // radios do more work first.
        if(stripTimestamps==e.getSource()){
            notifyListener();
        }
        else if(stripRgb==e.getSource()){
            notifyListener();
        }
        else if(stripIntensity==e.getSource()){
            notifyListener();
        }
        else if(retainOnePointPerVoxel==e.getSource()){
            notifyListener();
        }
        else if(classificationIgnore==e.getSource()){
            notifyListener();
        }
        else if(classificationImport==e.getSource()){
            notifyListener();
        }
        else if(classificationSplitByClass==e.getSource()){
            notifyListener();
        }
        else if(colorizeFromSource==e.getSource()){
            notifyListener();
        }
        else if(colorizeByLegend==e.getSource()){
            notifyListener();
        }
        else if(colorizeByClassification==e.getSource()){
            notifyListener();
        }
        else if(applyShading==e.getSource()){
            notifyListener();
        }
        else if(densityAuto==e.getSource()){
            // The slider is synced before notifying, so a listener that reads
            // getTargetWriteOptions sees the slider position matching the new preset.
            syncDensitySlider(null);
            notifyListener();
        }
        else if(densityTls==e.getSource()){
            syncDensitySlider(null);
            notifyListener();
        }
        else if(densityMls==e.getSource()){
            syncDensitySlider(null);
            notifyListener();
        }
        else if(densityAls==e.getSource()){
            syncDensitySlider(null);
            notifyListener();
        }
        else if(densityCustom==e.getSource()){
            // Custom keeps the current slider value and unlocks the slider for editing.
            syncDensitySlider(null);
            notifyListener();
        }
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // Dragging the slider only refreshes the label and does not notify the listener; the new
        // value is read on the next getTargetWriteOptions call.
        if (e.getSource() == densitySlider) {
            if (updatingSlider) {
                return;
            }
            updateDensityLabel();
        }
    }

    /**
     * The same panel instance is returned every time; updateTargetFormatOptions changes its
     * contents in place.
     */
    public JPanel getOptionsPanel(){
        return optionsPanel;
    }

    /**
     * Notices carry no details, only that some option changed.
     */
    private void notifyListener(){
        if(writeOptionsListener!=null)
            writeOptionsListener.propertyChanged();
    }


    public void addWriteOptionsEditorListener(PointCloudWriteOptionsListener listener){
        // Only one listener is kept: a later call replaces the earlier one, and passing null stops
        // notices.
        writeOptionsListener=listener;
    }
}
