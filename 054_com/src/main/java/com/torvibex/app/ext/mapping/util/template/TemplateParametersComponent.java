/*
 * Builds a Swing panel of template parameter inputs: source and target CRS pickers, camera height
 * and timestamp offset fields, and a link that opens a document. Each row is filled only when the
 * selected project template's properties file declares that parameter. The listener supplies the
 * chosen template holder, template folder, properties file and image-type folders, and is told of
 * every edit through changedTemplateParameter. setComponent rebuilds the rows and the wizard help
 * panel of per-image-type parameters, while clearComponent and clearParametersTab reset them. Each
 * parameter keeps two strings, the property key read from the template (null when absent) and the
 * user's value, and getTemplateProperties emits only pairs where both are set.
 */
package com.torvibex.app.ext.mapping.util.template;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.CRSSourceTarget;
import com.torvibex.orbitx.uif.crschooser.CRSChooser;
import com.torvibex.orbitx.uif.util.OrbitLookAndFeel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.TableLayout2;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own action, key and mouse listener and tells events apart by comparing the event
 * source with its own components.
 */
public final class TemplateParametersComponent implements ActionListener, KeyListener, MouseListener {
    
    /**
     * Used for the workspace's wizard help panel and as the desktop parent of the CRS chooser
     * dialog.
     */
    private Application application;

    /**
     * Never null, because the constructor rejects null; every template lookup and every change
     * notification goes through it.
     */
    private ITemplateParametersListener listener;

    private JPanel mainPanel;

    /**
     * Property key of the source CRS parameter as read from the template properties file; null
     * means the template has no such parameter and the row stays empty.
     */
    private String sourceCRS;
    /**
     * CRS code chosen by the user or set through setTemplateCRS; it only reaches
     * getTemplateProperties when sourceCRS is also set.
     */
    private String sourceCRSValue;
    private JPanel sourceCRSPanel;
    private JTextField sourceCRSField;
    private JButton sourceCRSButton;
    private JLabel sourceCRSLabel;

    /**
     * Same key and value pairing as the source CRS, filled from the template's CRS2 parameter.
     */
    private String targetCRS;
    private String targetCRSValue;
    private JPanel targetCRSPanel;
    private JTextField targetCRSField;
    private JButton targetCRSButton;
    private JLabel targetCRSLabel;

    /**
     * Property key for camera height; cameraHeightValue holds the typed text only while it parses
     * to a non-negative number.
     */
    private String cameraHeight;
    private String cameraHeightValue;
    private JPanel cameraHeightPanel;
    private JTextField cameraHeightField;
    private JLabel cameraHeightLabel;

    /**
     * Property key for timestamp offset, paired with a value kept under the same non-negative rule
     * as camera height.
     */
    private String timestampOffset;
    private String timestampOffsetValue;
    private JPanel timestampOffsetPanel;
    private JTextField timestampOffsetField;
    private JLabel timestampOffsetLabel;
    
    /**
     * When null, the link label is never added to the panel, so mouseClicked cannot receive a
     * click from it.
     */
    private String documentPath;
    private JLabel moreTemplatesLabel;

    /**
     * Null before setParametersTab runs and after clearParametersTab, so every loop over it checks
     * for null first.
     */
    private ArrayList<ImageTypeTemplateParameter> imageTypeParameters;
    
    /**
     * Throws RuntimeException for a null application or listener. compactWidth picks 7 instead of
     * 13 text columns for every field. The fields are created here but only placed into their row
     * panels by setComponent, so the rows stay empty until then.
     */
    public TemplateParametersComponent(Application Application, ITemplateParametersListener listener, String documentPath, boolean compactWidth){
        
        if (Application == null) {
            throw new RuntimeException("TemplateParametersComponent : Application can't be null");
        }
        if (listener == null) {
            throw new RuntimeException("TemplateParametersComponent : Listener can't be null");
        }
        
        this.application = Application;
        this.listener = listener;
        this.documentPath = documentPath;

        this.sourceCRSPanel = OrbitComponents.createPanel(new HorizontalLayout());
        if (compactWidth){
            // CRS fields are read-only, so a CRS value can change only through the chooser button
            // or setTemplateCRS.
            this.sourceCRSField = OrbitComponents.createTextFieldNotEditable(7);
        }
        else{
            this.sourceCRSField = OrbitComponents.createTextFieldNotEditable(13);
        }
        this.sourceCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        this.sourceCRSButton.addActionListener(this);
        this.sourceCRSLabel = OrbitComponents.createLabel("");

        this.targetCRSPanel = OrbitComponents.createPanel(new HorizontalLayout());
        if (compactWidth){
            this.targetCRSField = OrbitComponents.createTextFieldNotEditable(7);
        }
        else {
            this.targetCRSField = OrbitComponents.createTextFieldNotEditable(13);
        }
        this.targetCRSButton = OrbitLookAndFeel.getCRSSelectionButton();
        this.targetCRSButton.addActionListener(this);
        this.targetCRSLabel = OrbitComponents.createLabel("");

        this.cameraHeightPanel = OrbitComponents.createPanel(new HorizontalLayout());
        if (compactWidth){
            this.cameraHeightField = OrbitComponents.createTextField(7);
        }
        else {
            this.cameraHeightField = OrbitComponents.createTextField(13);
        }
        // Registers this component so keyReleased can copy and check the typed camera height on
        // each key release.
        this.cameraHeightField.addKeyListener(this);

        this.cameraHeightLabel = OrbitComponents.createLabel("");

        this.timestampOffsetPanel = OrbitComponents.createPanel(new HorizontalLayout());
        if (compactWidth){
            this.timestampOffsetField = OrbitComponents.createTextField(7);
        }
        else {
            this.timestampOffsetField = OrbitComponents.createTextField(13);
        }
        this.timestampOffsetField.addKeyListener(this);
        this.timestampOffsetLabel = OrbitComponents.createLabel("");
        
        this.moreTemplatesLabel = OrbitComponents.createUnderlinedLabel(Settings.getLanguage("mapping.templates.label.more", "Download additional templates"), true);
        this.moreTemplatesLabel.addMouseListener(this);

        this.mainPanel = OrbitComponents.createPanel();
        // Components are added in label-then-panel pairs, one pair for each parameter.
        this.mainPanel.setLayout(new TableLayout2(2, new Insets(0, 0, 8, 0), 5, 2));

        mainPanel.add(sourceCRSLabel);
        mainPanel.add(sourceCRSPanel);
        mainPanel.add(targetCRSLabel);
        mainPanel.add(targetCRSPanel);
        mainPanel.add(cameraHeightLabel);
        mainPanel.add(cameraHeightPanel);
        mainPanel.add(timestampOffsetLabel);
        mainPanel.add(timestampOffsetPanel);
        // The empty label fills the label slot so the link sits beside it in the panel column.
        if (this.documentPath != null){
            mainPanel.add(OrbitComponents.createLabel(""));
            mainPanel.add(moreTemplatesLabel);
        }
    }

    public final JPanel getPanel(){
        return mainPanel;
    }
    
    /**
     * Also passes the flag to each image-type parameter when that list exists; the document link
     * is not affected.
     */
    public final void enabledComponents(boolean enabled){

        this.sourceCRSField.setEnabled(enabled);
        this.sourceCRSButton.setEnabled(enabled);
        this.targetCRSField.setEnabled(enabled);
        this.targetCRSButton.setEnabled(enabled);
        this.cameraHeightField.setEnabled(enabled);
        this.timestampOffsetField.setEnabled(enabled);
        if (imageTypeParameters != null){
            for (int i=0; i<imageTypeParameters.size(); i++){
                ImageTypeTemplateParameter parameter = imageTypeParameters.get(i);
                parameter.enabledComponents(enabled);
            }
        }
    }

    /**
     * Builds a new Properties that maps each template key to its value, skipping any parameter
     * whose key or value is null. For example, a template with only a CRS key and a chosen value
     * yields a single entry.
     */
    public final Properties getTemplateProperties(){
        
        Properties properties = new Properties();

        if ((sourceCRS != null) && (sourceCRSValue != null)){
            properties.setProperty(sourceCRS, sourceCRSValue);
        }

        if ((targetCRS != null) && (targetCRSValue != null)){
            properties.setProperty(targetCRS, targetCRSValue);
        }

        if ((cameraHeight != null) && (cameraHeightValue != null)){
            properties.setProperty(cameraHeight, cameraHeightValue);
        }

        if ((timestampOffset != null) && (timestampOffsetValue != null)){
            properties.setProperty(timestampOffset, timestampOffsetValue);
        }

        return properties;
    }

    /**
     * True when the template declares no source CRS parameter; otherwise true only when CRSFactory
     * finds a CRS for the current value.
     */
    public final boolean checkTemplateParameterCRS() {
        if (sourceCRS != null) {
            CRS crs = CRSFactory.findCRS(sourceCRSValue);
            if (crs == null){
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Same check as checkTemplateParameterCRS, applied to the target CRS key and value.
     */
    public final boolean checkTemplateParameterCRS2() {
        if (targetCRS != null) {
            CRS crs = CRSFactory.findCRS(targetCRSValue);
            if (crs == null){
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Reads the live field text rather than cameraHeightValue. Text that cannot be parsed falls
     * back to -1 and fails the check, so "abc" gives false and "0" gives true.
     */
    public final boolean checkTemplateParameterCameraHeight() {
        if (cameraHeight != null) {
            String value = cameraHeightField.getText();
            double number = Numbers.getDouble(value, -1d);
            if (number < 0d) {
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Same rule as the camera height check: blank or unparsable text maps to -1 and fails, while
     * zero or more passes.
     */
    public final boolean checkTemplateParameterTimestampOffset() {
        if (timestampOffset != null) {
            String value = timestampOffsetField.getText();
            double number = Numbers.getDouble(value, -1d);
            if (number < 0d) {
                return false;
            } else {
                return true;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Stops at the first image-type parameter that fails; returns true when the list is null or
     * empty.
     */
    public final boolean checkTemplateParametersImageType(){

        if (imageTypeParameters != null){
            for (int i=0; i<imageTypeParameters.size(); i++) {
                ImageTypeTemplateParameter parameter = imageTypeParameters.get(i);
                if (parameter.checkImageTypeProperties()) {
                    continue;
                }
                else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Hands the same file to every image-type parameter's findAndReplace, in list order; does
     * nothing before setParametersTab has built the list.
     */
    public final void setImageTypeTemplateParameters(File file){
        
        if (imageTypeParameters != null){
            Message.print("TemplateParametersComponent", "Number of image-type template parameters : " + imageTypeParameters.size());
            for (int i=0; i<imageTypeParameters.size(); i++){
                imageTypeParameters.get(i).findAndReplace(file);
            }
        }
    }
    
    /**
     * Each image-type parameter adds its own entries into the caller's properties object, so later
     * parameters can overwrite keys set by earlier ones.
     */
    public final void getImageTypeProperties(Properties properties){

        if (imageTypeParameters != null){
            for (int i=0; i<imageTypeParameters.size(); i++){
                imageTypeParameters.get(i).getImageTypeProperties(properties);
            }
        }
    }
    
    /**
     * Clears the caption when the key is null, so a row the template does not use shows neither
     * label nor field.
     */
    private void updateCRSLabels(){
        
        if (sourceCRS != null){
            sourceCRSLabel.setText(Settings.getLanguage("mapping.templates.label.source", "Source CRS") + " : ");
        }
        else {
            sourceCRSLabel.setText("");
        }
        if (targetCRS != null){
            targetCRSLabel.setText(Settings.getLanguage("mapping.templates.label.target", "Target CRS") + " : ");
        }
        else {
            targetCRSLabel.setText("");
        }
    }

    private void updateCameraHeightLabel(){

        if (cameraHeight != null){
            cameraHeightLabel.setText(Settings.getLanguage("mapping.templates.label.camera", "Camera Height") + " : ");
        }
        else {
            cameraHeightLabel.setText("");
        }
    }

    private void updateTimestampOffsetLabel(){

        if (timestampOffset != null){
            timestampOffsetLabel.setText(Settings.getLanguage("mapping.templates.label.timestamp", "Timestamp Offset") + " : ");
        }
        else {
            timestampOffsetLabel.setText("");
        }
    }

    /**
     * Always replaces the list, then walks listener template holder, template folder, properties
     * file and image-type folders. Each folder name is used as the image type, and only types
     * whose properties file lists at least one parameter key get an entry. Exceptions are logged
     * and swallowed, which can leave the list partly filled.
     */
    public final void setParametersTab(){

        try {
            imageTypeParameters = new ArrayList<>();
            
            ItemHolder templateHolder = listener.getTemplateHolder();
            if (templateHolder != null){
                String templateKey = templateHolder.getTitle();
                File projectTemplate = listener.getProjectTemplate(templateKey);
                if (projectTemplate != null){
                    File propertiesFile = listener.getProjectPropertiesFile(projectTemplate);
                    if (propertiesFile != null){
                        ArrayList<File> imageTypeFolders = listener.getImageTypeDirectories(projectTemplate);
                        for (int i=0; i<imageTypeFolders.size(); i++){
                            File imageTypeFolder = imageTypeFolders.get(i);
                            String imageType = imageTypeFolder.getName();
                            String[] propertyKeys = TemplateParameters.getTemplateParameters(propertiesFile, imageType);
                            if ((propertyKeys != null) && (propertyKeys.length > 0)){
                                // Camera attributes are read from the image-type folder itself and
                                // handed to the parameter with its keys.
                                CameraAttributes cameraAttributes = MappingFileUtil.getCameraAttributes(imageTypeFolder);
                                ImageTypeTemplateParameter templateParameter = new ImageTypeTemplateParameter(imageType, cameraAttributes, propertyKeys);
                                imageTypeParameters.add(templateParameter);
                            }
                        }
                    }
                }
            }

            // Stays null when no image type qualifies, the same value clearParametersTab passes to
            // remove the wizard help panel.
            JScrollPane scrollPane = null;
            if (imageTypeParameters.size() > 0){
                JPanel wizardHelpPanel = OrbitComponents.createPanel(new HorizontalLayout());
                wizardHelpPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
                for (int i=0; i<imageTypeParameters.size(); i++){
                    ImageTypeTemplateParameter parameter = imageTypeParameters.get(i);
                    // Parameter panels sit side by side in one horizontal panel, and the scroll
                    // pane lets a long row scroll.
                    wizardHelpPanel.add(parameter.getPanel(), HorizontalLayout.place(10, 0f));
                }
                scrollPane = OrbitComponents.createScrollPane(wizardHelpPanel);
            }
            application.getWorkspace().setWizardHelpPanel(scrollPane);
        }
        catch (Exception e){
            Message.printError("TemplateParametersComponent", e, "Error while set parameters tab");
        }
    }

    /**
     * Dropping the list makes the image-type loops in other methods do nothing until
     * setParametersTab runs again.
     */
    public final void clearParametersTab(){

        imageTypeParameters = null;
        application.getWorkspace().setWizardHelpPanel(null);
    }
    
    /**
     * Rebuilds the image-type tab first, then repeats the same steps for each of the four
     * parameters: reset key, value and field, empty the row panel, look the template up again
     * through the listener, and add the field (with its button for CRS rows) only when the key
     * exists. Any previous user values are discarded. An exception part way through is logged and
     * leaves the later rows unreset.
     */
    public final void setComponent(){
        
        try {
            setParametersTab();

            sourceCRS = null;
            sourceCRSValue = null;
            sourceCRSField.setText("");
            sourceCRSPanel.removeAll();

            ItemHolder templateHolder = listener.getTemplateHolder();
            if (templateHolder != null){
                String templateKey = templateHolder.getTitle();
                Message.print("TemplateParametersComponent", "Template name '" + templateKey + "'");
                File projectTemplate = listener.getProjectTemplate(templateKey);

                if (projectTemplate != null){
                    Message.print("TemplateParametersComponent", "Template folder '" + projectTemplate.getPath() + "'");
                    File projectPropertiesFile = listener.getProjectPropertiesFile(projectTemplate);

                    if (projectPropertiesFile != null){
                        sourceCRS = TemplateParameters.getCRSParameter(projectPropertiesFile);
                        Message.print("TemplateParametersComponent", "Parameter 'CRS' is '" + sourceCRS + "'");

                        if (sourceCRS != null){
                            sourceCRSPanel.add(sourceCRSField, HorizontalLayout.place(0));
                            sourceCRSPanel.add(sourceCRSButton, HorizontalLayout.place(2));
                        }
                    }
                }
            }
            // revalidate and repaint are needed after removeAll and add, otherwise Swing keeps
            // showing the old row layout.
            sourceCRSPanel.revalidate();
            sourceCRSPanel.repaint();

            targetCRS = null;
            targetCRSValue = null;
            targetCRSField.setText("");
            targetCRSPanel.removeAll();

            ItemHolder templateHolder2 = listener.getTemplateHolder();
            if (templateHolder2 != null){
                String templateKey = templateHolder2.getTitle();
                Message.print("TemplateParametersComponent", "Template name '" + templateKey + "'");
                File projectTemplate = listener.getProjectTemplate(templateKey);

                if (projectTemplate != null){
                    Message.print("TemplateParametersComponent", "Template folder '" + projectTemplate.getPath() + "'");
                    File projectPropertiesFile = listener.getProjectPropertiesFile(projectTemplate);

                    if (projectPropertiesFile != null){
                        targetCRS = TemplateParameters.getCRS2Parameter(projectPropertiesFile);
                        Message.print("TemplateParametersComponent", "Parameter 'CRS2' is '" + targetCRS + "'");

                        if (targetCRS != null){
                            targetCRSPanel.add(targetCRSField, HorizontalLayout.place(0));
                            targetCRSPanel.add(targetCRSButton, HorizontalLayout.place(2));
                        }
                    }
                }
            }
            targetCRSPanel.revalidate();
            targetCRSPanel.repaint();
            // Captions are refreshed only after both CRS keys are known, because updateCRSLabels
            // sets both labels together.
            updateCRSLabels();

            cameraHeight = null;
            cameraHeightValue = null;
            cameraHeightField.setText("");
            cameraHeightPanel.removeAll();

            ItemHolder templateHolder3 = listener.getTemplateHolder();
            if (templateHolder3 != null){
                String templateKey = templateHolder3.getTitle();
                Message.print("TemplateParametersComponent", "Template name '" + templateKey + "'");
                File projectTemplate = listener.getProjectTemplate(templateKey);

                if (projectTemplate != null){
                    Message.print("TemplateParametersComponent", "Template folder '" + projectTemplate.getPath() + "'");
                    File projectPropertiesFile = listener.getProjectPropertiesFile(projectTemplate);

                    if (projectPropertiesFile != null){
                        cameraHeight = TemplateParameters.getCameraHeightParameter(projectPropertiesFile);
                        Message.print("TemplateParametersComponent", "Parameter 'CAMERA_HEIGHT' is '" + cameraHeight + "'");

                        if (cameraHeight != null){
                            double defaultValue = TemplateParameters.getCameraHeight(projectPropertiesFile);
                            // The template default is shown as Java's double text, so 2 appears as
                            // "2.0". cameraHeightValue stays null until a key release, so
                            // getTemplateCameraHeight returns "" until the user edits the field.
                            String text = "" + defaultValue;
                            cameraHeightField.setText(text);
                            cameraHeightPanel.add(cameraHeightField, HorizontalLayout.place(0));
                        }
                    }
                }
            }
            cameraHeightPanel.revalidate();
            cameraHeightPanel.repaint();
            updateCameraHeightLabel();

            timestampOffset = null;
            timestampOffsetValue = null;
            timestampOffsetField.setText("");
            timestampOffsetPanel.removeAll();

            ItemHolder templateHolder4 = listener.getTemplateHolder();
            if (templateHolder4 != null){
                String templateKey = templateHolder4.getTitle();
                Message.print("TemplateParametersComponent", "Template name '" + templateKey + "'");
                File projectTemplate = listener.getProjectTemplate(templateKey);

                if (projectTemplate != null){
                    Message.print("TemplateParametersComponent", "Template folder '" + projectTemplate.getPath() + "'");
                    File projectPropertiesFile = listener.getProjectPropertiesFile(projectTemplate);

                    if (projectPropertiesFile != null){
                        timestampOffset = TemplateParameters.getTimestampOffsetParameter(projectPropertiesFile);
                        Message.print("TemplateParametersComponent", "Parameter 'TIMESTAMP_OFFSET' is '" + timestampOffset + "'");

                        if (timestampOffset != null){
                            // As with camera height, the default only fills the field, and
                            // timestampOffsetValue is set only by keyReleased or
                            // setTemplateTimestampOffset.
                            double defaultValue = TemplateParameters.getTimestampOffset(projectPropertiesFile);
                            String text = "" + defaultValue;
                            timestampOffsetField.setText(text);
                            timestampOffsetPanel.add(timestampOffsetField, HorizontalLayout.place(0));
                        }
                    }
                }
            }
            timestampOffsetPanel.revalidate();
            timestampOffsetPanel.repaint();
            updateTimestampOffsetLabel();
        }
        catch (Exception e){
            Message.printError("TemplateParametersComponent", e, "Error while set component.");
        }
    }

    /**
     * Resets keys, values, field text and captions, but leaves the row panels' children and the
     * image-type list in place.
     */
    public final void clearComponent(){
        
        sourceCRS = null;
        sourceCRSValue = null;
        sourceCRSField.setText("");

        targetCRS = null;
        targetCRSValue = null;
        targetCRSField.setText("");
        updateCRSLabels();

        cameraHeight = null;
        cameraHeightValue = null;
        cameraHeightField.setText("");
        updateCameraHeightLabel();

        timestampOffset = null;
        timestampOffsetValue = null;
        timestampOffsetField.setText("");
        updateTimestampOffsetLabel();
    }
    
    /**
     * Returns "" instead of null when the template lacks the parameter or no value is set, so
     * callers can test for emptiness alone.
     */
    public final String getTemplateCRS(){
        
        String tpm = "";
        if (sourceCRS != null){
            if (sourceCRSValue != null){
                tpm = sourceCRSValue;
            }
        }
        return tpm;
    }
    
    /**
     * Null or blank input is ignored and keeps the previous value; the listener is not notified.
     */
    public final void setTemplateCRS(String value){

        if ((value != null) && (value.trim().length() != 0)) {
            sourceCRSValue = value;
            sourceCRSField.setText(sourceCRSValue);
        }
    }
    
    /**
     * Same contract as getTemplateCRS, for the target CRS.
     */
    public final String getTemplateCRS2(){
        
        String tpm = "";
        if (targetCRS != null){
            if (targetCRSValue != null){
                tpm = targetCRSValue;
            }
        }
        return tpm;
    }
    
    /**
     * Same rule as setTemplateCRS: blank input leaves the target value untouched.
     */
    public final void setTemplateCRS2(String value){

        if ((value != null) && (value.trim().length() != 0)) {
            targetCRSValue = value;
            targetCRSField.setText(targetCRSValue);
        }
    }
    
    /**
     * Returns "" until a non-negative number has been typed or set, even when the field shows the
     * template default.
     */
    public final String getTemplateCameraHeight(){

        String tpm = "";
        if (cameraHeight != null){
            if (cameraHeightValue != null){
                tpm = cameraHeightValue;
            }
        }
        return tpm;
    }

    /**
     * Stores the text without checking that it is a number, unlike keyReleased.
     */
    public final void setTemplateCameraHeight(String value){
        
        if ((value != null) && (value.trim().length() != 0)){
            cameraHeightValue = value;
            cameraHeightField.setText(cameraHeightValue);
        }
    }
    
    /**
     * Same contract as getTemplateCameraHeight, for the timestamp offset.
     */
    public final String getTemplateTimestampOffset(){

        String tpm = "";
        if (timestampOffset != null){
            if (timestampOffsetValue != null){
                tpm = timestampOffsetValue;
            }
        }
        return tpm;
    }
    
    /**
     * Stores the text without numeric checking and does not notify the listener.
     */
    public final void setTemplateTimestampOffset(String value){

        if ((value != null) && (value.trim().length() != 0)){
            timestampOffsetValue = value;
            timestampOffsetField.setText(timestampOffsetValue);
        }
    }
    
    /**
     * Blank current codes become null before the chooser opens. After a source choice, the target
     * is filled from CRSSourceTarget only when it is null or blank: a target of "  " is replaced,
     * while an existing code is kept. A target choice never changes the source. The listener is
     * notified after either button.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        
        if (e.getSource() == sourceCRSButton){
            String code = sourceCRSValue;
            if ((code != null) && (code.trim().length() == 0)){
                code = null;
            }
            sourceCRSValue = CRSChooser.editCRS(application.getDesktop(), application.getDesktop().getViewportComponent().getComponent(), code);
            sourceCRSField.setText(sourceCRSValue);
            if (sourceCRSValue != null){
                if ((targetCRSValue == null) || ((targetCRSValue != null) && (targetCRSValue.trim().length() == 0))){
                    targetCRSValue = CRSSourceTarget.getTargetCRS(sourceCRSValue);
                    targetCRSField.setText(targetCRSValue);
                }
            }
            listener.changedTemplateParameter();
        }
        else if (e.getSource() == targetCRSButton){
            String code = targetCRSValue;
            if ((code != null) && (code.trim().length() == 0)){
                code = null;
            }
            targetCRSValue = CRSChooser.editCRS(application.getDesktop(), application.getDesktop().getViewportComponent().getComponent(), code);
            targetCRSField.setText(targetCRSValue);
            listener.changedTemplateParameter();
        }
    }

    /**
     * Opens documentPath, which is non-null here because the label is only shown when a path was
     * given.
     */
    @Override
    public final void mouseClicked(MouseEvent e) {
        if (e.getSource() == moreTemplatesLabel){
            Message.print("TemplateParametersComponent", "Open document : " + documentPath);
            Document.openDocument(documentPath);
        }
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
    }
    
    /**
     * No action; values are taken on key release, after the field text has already changed.
     */
    @Override
    public final void keyPressed(KeyEvent e) {
    }

    /**
     * Copies the field text into the stored value only when it parses to zero or more, and
     * otherwise clears it to null so getTemplateProperties omits the key. For example, "2.5" is
     * stored and "-3" clears the value. The listener is notified on every release, even when the
     * value was cleared.
     */
    @Override
    public final void keyReleased(KeyEvent e) {
        
        if (e.getSource() == cameraHeightField){
            String value = cameraHeightField.getText();
            double number = Numbers.getDouble(value, -1d);
            if (number < 0d){
                cameraHeightValue = null;
            }
            else {
                cameraHeightValue = value;
            }
            listener.changedTemplateParameter();
        }
        else if (e.getSource() == timestampOffsetField){
            String value = timestampOffsetField.getText();
            double number = Numbers.getDouble(value, -1d);
            if (number < 0d){
                timestampOffsetValue = null;
            }
            else {
                timestampOffsetValue = value;
            }
            listener.changedTemplateParameter();
        }
    }

    @Override
    public final void keyTyped(KeyEvent e) {
    }
}
