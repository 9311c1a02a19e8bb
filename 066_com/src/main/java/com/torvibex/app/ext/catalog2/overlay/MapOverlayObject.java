/*
 * Describes one item drawn on the catalog map: a project declaration plus whichever of mapping-run
 * data, mapping-run-group data or resource data the caller attaches after construction. Most
 * getters read these sources in the order run, group, resource, and give "", false or null when
 * the needed source is absent. The label and text methods turn a run's state ("red", "orange",
 * "grey", "green") and its consolidation and export logs into localized labels and multi-line
 * lists of parent folder names with dates. setPixelOverlay stores a screen-space bounding box, and
 * insideArea hit-tests points against it. Mapcanvas2DLabelOverlay relies on this to find the
 * objects under the mouse.
 */
package com.torvibex.app.ext.catalog2.overlay;

import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.ConsolidatedLogObject;
import com.torvibex.app.ext.mapping.logging.ExportLogObject;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;

public final class MapOverlayObject {
    private String tableType;
    private int number;
    private ProjectDeclaration projectDeclaration;
    private MappingRunData mappingRunData;
    private MappingRunGroupData mappingRunGroupData;
    private ResourceData resourceData;
    /**
     * Pixel-space bounding box from setPixelOverlay. It is null until that call and after
     * clearPixelOverlay, and while it is null insideArea reports false.
     */
    private Rectangle pixelOverlay;

    /**
     * Only the declaration is set here. The three data sources start null and are attached
     * afterwards through the setters, so getters that need a source must be called after the
     * matching setter.
     */
    public MapOverlayObject(String tableType, int number, ProjectDeclaration projectDeclaration) {
        this.tableType = tableType;
        this.number = number;
        this.projectDeclaration = projectDeclaration;
        this.mappingRunData = null;
        this.mappingRunGroupData = null;
        this.resourceData = null;
        this.pixelOverlay = null;
    }

    public final void setMappingRunData(MappingRunData mappingRunData) {
        this.mappingRunData = mappingRunData;
    }

    public final void setMappingRunGroupData(MappingRunGroupData mappingRunGroupData) {
        this.mappingRunGroupData = mappingRunGroupData;
    }

    public final void setResourceData(ResourceData resourceData) {
        this.resourceData = resourceData;
    }



    public final ResourceData getResourceData() {
        return resourceData;
    }
    /**
     * The order is run data, then group data. When neither is set, resourceData is read directly,
     * so it must have been set in that case.
     */
    public final String getCatalogType() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getCatalogType();
        } else if (this.mappingRunGroupData != null) {
            return this.mappingRunGroupData.getCatalogType();
        } else {
            return this.resourceData.getCatalogType();
        }
    }

    public final String getTableType() {
        return this.tableType;
    }

    public final int getNumber() {
        return this.number;
    }

    public final ProjectDeclaration getProjectDeclaration() {
        return this.projectDeclaration;
    }

    /**
     * Only a single run provides a content object. Group-backed and resource-backed objects give
     * null.
     */
    public final ContentMappingRunObject getContentMappingRunObject() {
        if (this.mappingRunData == null) {
            return null;
        } else {
            return this.mappingRunData.getContentObject();
        }
    }

    /**
     * Resource-backed objects, and objects with no data, count as not archived.
     */
    public final boolean isArchive() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.isArchive();
        } else if (this.mappingRunGroupData != null) {
            return this.mappingRunGroupData.isArchive();
        }else {
            return false;
        }
    }

    /**
     * Same order as getCatalogType, but with no source attached the result is false instead of a
     * lookup.
     */
    public final boolean isAvailable() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.isAvailable();
        } else if (this.mappingRunGroupData != null) {
            return this.mappingRunGroupData.isAvailable();
        } else if(this.resourceData != null){
            return this.resourceData.isAvailable();
        }
        else{
            return false;
        }
    }

    /**
     * Maps the run state to a label. Red and orange both give the "can consolidate" text, grey
     * gives "already consolidated", and green gives "consolidated from" only when consolidation
     * logs exist. Any other state gives "no consolidation". The second argument of
     * Settings.getLanguage is the fallback text. Without run data the label is empty, and with run
     * data getState must not return null.
     */
    public final String getConsolidateLabel() {
        if (this.mappingRunData != null) {
            String state = this.mappingRunData.getState();
            if (state.equals("red")) {
                return Settings.getLanguage("catalog.panel.inspector.consolidate.yes", "we can consolidate this Mapping Resource");
            } else if (state.equals("orange")) {
                return Settings.getLanguage("catalog.panel.inspector.consolidate.yes", "we can consolidate this Mapping Resource");
            } else if (state.equals("grey")) {
                return Settings.getLanguage("catalog.panel.inspector.consolidate.already", "this run is already consolidated to");
            } else if (state.equals("green")) {
                ConsolidatedLogObject[] consolidatedLogObjects = this.mappingRunData.getConsolidatedLogObjects();
                if (consolidatedLogObjects != null) {
                    return Settings.getLanguage("catalog.panel.inspector.consolidate.from", "this run was consolidated from");
                } else {
                    return Settings.getLanguage("catalog.panel.inspector.consolidate.no", "no consolidation");
                }
            } else {
                return Settings.getLanguage("catalog.panel.inspector.consolidate.no", "no consolidation");
            }

        } else {
            return "";
        }
    }

    /**
     * Becomes true at the first log whose runFrom has non-blank text. For example, runFrom values
     * null, "  " and "/a/b" give true on the third entry. An empty array gives false.
     */
    private static boolean hasRunFrom(ExportLogObject[] exportLogObjects){
        for(int i = 0; i < exportLogObjects.length; i = i + 1){
            ExportLogObject exportLogObject = exportLogObjects[i];
            String run = exportLogObject.getRunFrom();
            if(run != null){
                if(run.trim().length() != 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A non-null log array counts as exported. Any non-blank runFrom selects "exported from",
     * otherwise "exported to" is used. So an empty array still gets the "exported to" label.
     */
    public final String getExportLabel() {
        if (this.mappingRunData != null) {
            ExportLogObject[] exportLogObjects = this.mappingRunData.getExportLogObjects();
            if (exportLogObjects != null) {
                boolean hasRunFrom = hasRunFrom(exportLogObjects);
                if(hasRunFrom){
                    return Settings.getLanguage("catalog.panel.inspector.export.from", "this run was exported from");
                }
                else{
                    return Settings.getLanguage("catalog.panel.inspector.export.to", "this run is already exported to");
                }
            } else {
                return Settings.getLanguage("catalog.panel.inspector.export.no", "no export");
            }
        } else {
            return "";
        }
    }

    /**
     * True for exactly the states whose getConsolidateLabel text is not "no consolidation", so the
     * two methods must change together.
     */
    public final boolean isConsolidate() {
        if (this.mappingRunData != null) {
            String state = this.mappingRunData.getState();
            if (state.equals("red")) {
                return true;
            } else if (state.equals("orange")) {
                return true;
            } else if (state.equals("grey")) {
                return true;
            } else if (state.equals("green")) {
                ConsolidatedLogObject[] consolidatedLogObjects = this.mappingRunData.getConsolidatedLogObjects();
                if (consolidatedLogObjects != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Uses the same null test as getExportLabel, so an empty log array still counts as an export.
     */
    public final boolean isExport() {
        if (this.mappingRunData != null) {
             ExportLogObject[] exportLogObjects = this.mappingRunData.getExportLogObjects();
            if (exportLogObjects != null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Grey runs list their processed logs, green runs list their consolidated logs, and other
     * states give "". Each entry is "- " plus the name of the run path's parent folder, then a new
     * line with three spaces and the date from AccessLog.getDateTime. Entries after the first also
     * carry a space before their line break. For example, a run at "/data/runA/map.xml" gives "-
     * runA".
     */
    public final String getConsolidateTexts() {
        if (this.mappingRunData != null) {
            String state = this.mappingRunData.getState();
            if (state.equals("grey")) {
                ProcessedLogObject[] processedLogObjects = this.mappingRunData.getProcessedLogObjects();
                if (processedLogObjects != null) {
                    String text = "";
                    for (int i = 0; i < processedLogObjects.length; i++) {
                        ProcessedLogObject processedLogObject = processedLogObjects[i];
                        String run = processedLogObject.getRun();
                        File file = new File(run);
                        File parent = file.getParentFile();
                        String parentName = parent.getName();
                        // The empty text marks the first entry, which takes no leading line break.
                        // Every later entry is joined with a new line.
                        if (text.length() == 0) {
                            text = "- " + parentName + "\n   " + AccessLog.getDateTime(processedLogObject.getInfo());
                        } else {
                            text = text + "\n- " + parentName + " \n   " + AccessLog.getDateTime(processedLogObject.getInfo());
                        }
                    }
                    return text;
                } else {
                    return "";
                }
            } else if (state.equals("green")) {
                // Same layout as the grey branch, built from the consolidation logs instead.
                ConsolidatedLogObject[] consolidatedLogObjects = this.mappingRunData.getConsolidatedLogObjects();
                if (consolidatedLogObjects != null) {
                    String text = "";
                    for (int i = 0; i < consolidatedLogObjects.length; i++) {
                       ConsolidatedLogObject consolidatedLogObject = consolidatedLogObjects[i];
                        String run = consolidatedLogObject.getRun();
                        File file = new File(run);
                        File parent = file.getParentFile();
                        String parentName = parent.getName();
                        if (text.length() == 0) {
                            text = "- " + parentName + "\n   " + AccessLog.getDateTime(consolidatedLogObject.getInfo());
                        } else {
                            text = text + "\n- " + parentName + " \n   " + AccessLog.getDateTime(consolidatedLogObject.getInfo());
                        }
                    }
                    return text;
                } else {
                    return "";
                }
            } else {
                return "";
            }

        } else {
            return "";
        }
    }

    /**
     * When any log has a non-blank runFrom, only the first such log is shown, as a single entry.
     * Otherwise every log with a non-blank runTo gets an entry, joined by new lines. Each entry is
     * "- " plus the parent folder name, then a line with two spaces and the date. A null log array
     * gives "".
     */
    public final String getExportTexts() {
        if (this.mappingRunData != null) {
            ExportLogObject[] exportLogObjects = this.mappingRunData.getExportLogObjects();
            if (exportLogObjects != null) {
                boolean hasRunFrom = hasRunFrom(exportLogObjects);
                if(hasRunFrom){
                    for(int i = 0; i < exportLogObjects.length; i = i + 1){
                        ExportLogObject exportLogObject = exportLogObjects[i];
                        String run = exportLogObject.getRunFrom();
                        if(run != null){
                            if(run.trim().length() != 0){
                                // Only the folder holding the run file is shown. For example,
                                // "/exports/runB/out.xml" becomes "runB".
                                File file = new File(run);
                                File parent = file.getParentFile();
                                String parentName = parent.getName();
                                String text = "- " + parentName + "\n  " + AccessLog.getDateTime(exportLogObject.getInfo());
                                return text;
                            }
                        }
                    }
                }
                else{
                    String text = "";
                    for (int i = 0; i < exportLogObjects.length; i++) {
                        ExportLogObject exportLogObject = exportLogObjects[i];
                        // Logs with a null or blank runTo are skipped, so the result can be ""
                        // even when logs exist.
                        String run = exportLogObject.getRunTo();
                        if(run != null){
                            if(run.trim().length() != 0){
                                File file = new File(run);
                                File parent = file.getParentFile();
                                String parentName = parent.getName();
                                String line = "- " + parentName + "\n  " + AccessLog.getDateTime(exportLogObject.getInfo());
                                if (text.length() == 0) {
                                    text = line;
                                } else {
                                    text = text + "\n" + line;
                                }
                            }
                        }
                    }
                    return text;
                }
            } else {
                return "";
            }
            return "";
        } else {
            return "";
        }

    }
    /**
     * The declaration's name, which is the text the label overlay draws.
     */
    public final String getName() {
        return this.projectDeclaration.getName();
    }

    public final String getProjectFile() {
        return this.projectDeclaration.getProjectFile();
    }

    public final File getProjectFile2(){
        String path = getProjectFile();
        File file = new File(path);
        return file;
    }
    /**
     * Returns the project file's parent directory as a path string, or null when the path has no
     * parent, as File.getParent does.
     */
    public final String getParentName() {
        String projectFile = this.getProjectFile();
        File file = new File(projectFile);
        String parent = file.getParent();
        return parent;
    }

    public final void clearPixelOverlay() {
        this.pixelOverlay = null;
    }

    /**
     * Only the integer bounding rectangle of a copy of the shape is kept. Hit tests therefore
     * match anywhere in that box, not just inside the outline. For example, the empty corner
     * beside a triangle still counts.
     */
    public final void setPixelOverlay(SPath shape) {
        SPath r = shape.copy(true);
        Rectangle r2 = r.getBounds();
        this.pixelOverlay = r2;
    }

    /**
     * Uses Rectangle's double contains: points on the left and top edges count, points on the
     * right and bottom edges do not.
     */
    public final boolean insideArea(Point2D.Double position) {
        if (this.pixelOverlay == null) {
            return false;
        }
        if (this.pixelOverlay.contains(position.getX(), position.getY())) {
            return true;
        }
        return false;
    }

    /**
     * Only run data holds metadata. Otherwise the caller's default comes back unchanged.
     */
    public final String getMetaData(String key, String defaultValue) {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getMetaData(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    public final CRSSpatialBounds getBoundsEnvelope() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getBoundsEnvelope();
        } else {
            return null;
        }
    }

    /**
     * These bounds come from resource data only, whereas getBoundsEnvelope and getAreaEnvelope
     * read run data only.
     */
    public final CRSSpatialObject getBounds(){
        if(this.resourceData != null){
            return this.resourceData.getBounds();
        }
        else{
            return null;
        }
    }

    public final CRSSpatialObject getAreaEnvelope() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getAreaEnvelope();
        } else {
            return null;
        }
    }

    public final String getStatus() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getStatus();
        } else {
            return null;
        }
    }

    public final Color getColorStatus() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getColorStatus();
        } else {
            return null;
        }
    }

    /**
     * True when the run has an import log. Always false without run data.
     */
    public final boolean isImport() {
        ImportLogObject importLogObject = getImportLogObject();
        if (importLogObject == null) {
            return false;
        } else {
            return true;
        }
    }

    public final ImportLogObject getImportLogObject() {
        if (this.mappingRunData != null) {
            return this.mappingRunData.getImportLogObject();
        } else {
            return null;
        }
    }

    /**
     * One "- name" line per run in the group, joined by new lines. The result is "" without group
     * data or when the group has no runs. For example, runs A and B give "- A\n- B".
     */
    public final String getLabelRuns() {
        if (this.mappingRunGroupData == null) {
            return "";
        }
        ContentMappingRunObject[] contentMappingRunObjects = this.mappingRunGroupData.getContentMappingRunObjects();
        if (contentMappingRunObjects == null) {
            return "";
        } else {
            if (contentMappingRunObjects.length == 0) {
                return "";
            } else {
                String text = "";
                for (int i = 0; i < contentMappingRunObjects.length; i++) {
                    ContentMappingRunObject contentMappingRunObject = contentMappingRunObjects[i];
                    String name = contentMappingRunObject.getName();
                    if (text.length() == 0) {
                        text = "- " + name;
                    } else {
                        text = text + "\n- " + name;
                    }
                }
                return text;
            }
        }
    }


    /**
     * Gives null for resource-backed objects, even when run data is also set. Otherwise it returns
     * a new list holding the run's single content object or all of the group's objects. With
     * neither run nor group data set, the group data is read directly, so one of them must be
     * attached.
     */
    public final ArrayList<ContentMappingRunObject> getListContentRunObject(){
        if(this.resourceData != null){
            return null;
        }
        ArrayList<ContentMappingRunObject> list = new ArrayList();
        if(this.mappingRunData != null){
            ContentMappingRunObject contentMappingRunObject = this.mappingRunData.getContentObject();
            list.add(contentMappingRunObject);
        }
        else{
            ContentMappingRunObject[] mappingRunObjects = this.mappingRunGroupData.getContentMappingRunObjects();
            for(int i = 0; i < mappingRunObjects.length; i = i + 1){
                ContentMappingRunObject contentMappingRunObject = mappingRunObjects[i];
                list.add(contentMappingRunObject);
            }
        }
        return list;

    }

    /**
     * The log object comes only from run data, and is null otherwise.
     */
    public final LogObject getLogObject(){
        if(this.mappingRunData != null){
            return this.mappingRunData.getLogObject();
        }
        else{
            return null;
        }
    }
}
