/*
 * Turns the inspector's object list into files and back through five tool actions, all dispatched
 * by identity in actionPerformed. The one piece of shared state is fileName: a successful Open or
 * Save sets it, New clears it, and a Save without it behaves as Save As. Open parses each line
 * from its end, so a data set name holding the separator still reads back. Export writes a CSV
 * block for each data set and model, with the attribute columns taken from the model definition.
 * Any failure is logged and shown in an error dialog, and the busy cursor is always cleared.
 */
package com.torvibex.orbitx.uif.objectinspector;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.FileSelection;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * File functions of the object list of the inspector: a new (empty) list, open and save a list
 * (a text file of object references, one "dataset;model id;object id" line an object) and export
 * of the objects with their attribute values to a CSV file.
 */
public final class ObjectListManager implements ToolAction.Listener {

    private static final String[] LIST_EXTENSIONS = { "lst" };
    private static final String[] LIST_DESCRIPTIONS = { "Object List" };
    /**
     * The same separator is used in list files and in the CSV export; quote tests for ';'
     * literally, so the two must stay equal.
     */
    private static final String SEPARATOR = ";";

    private final ObjectListViewer viewer;
    private final ToolAction newAction;
    private final ToolAction openAction;
    private final ToolAction saveAction;
    private final ToolAction saveAsAction;
    private final ToolAction exportAction;
    /** The file the list was last opened from or saved to. */
    private String fileName;

    /**
     * @param viewer the list viewer of the inspector
     */
    public ObjectListManager(ObjectListViewer viewer) {
        this.viewer = viewer;
        newAction = ToolActionFactory.create("objectinspector_list_new", "objectinspector.list.new", "New",
                "Empty the object list", this);
        openAction = ToolActionFactory.create("objectinspector_list_open", "objectinspector.list.open", "Open...",
                "Open an object list", this);
        saveAction = ToolActionFactory.create("objectinspector_list_save", "objectinspector.list.save", "Save",
                "Save the object list", this);
        saveAsAction = ToolActionFactory.create("objectinspector_list_save_as", "objectinspector.list.save_as",
                "Save As...", "Save the object list in a new file", this);
        exportAction = ToolActionFactory.create("objectinspector_list_export", "objectinspector.list.export",
                "Export...", "Export the objects and their attributes to a CSV file", this);
    }

    /** @return the action emptying the list */
    public ToolAction getNewAction() {
        return newAction;
    }

    /** @return the action opening a list file */
    public ToolAction getOpenAction() {
        return openAction;
    }

    /** @return the action saving the list to its file */
    public ToolAction getSaveAction() {
        return saveAction;
    }

    /** @return the action saving the list to a new file */
    public ToolAction getSaveAsAction() {
        return saveAsAction;
    }

    /** @return the action exporting the objects to CSV */
    public ToolAction getExportAction() {
        return exportAction;
    }

    @Override
    public void actionPerformed(ToolAction action) {
        // The list is fetched from the inspector on each action, so the actions always work on the
        // inspector's current list.
        ObjectList list = viewer.getInspector().getObjectList();
        try {
            // The cursor is set inside the try so that the finally clears it even when a dialog is
            // cancelled or a file fails.
            CursorManager.setBusyCursor();
            if (action == newAction) {
                list.clearActiveObject();
                list.clear();
                // With no file remembered, the next Save opens the save dialog instead of
                // overwriting the old file.
                fileName = null;
            } else if (action == openAction) {
                String name = FileSelection.selectReadFile(title("open", "Open Object List"), viewer.getComponent(),
                        fileName, LIST_EXTENSIONS, LIST_DESCRIPTIONS);
                if (name != null) {
                    open(list, new File(name));
                    // The name is remembered only after open returns, so a file that fails to
                    // parse keeps the previous name.
                    fileName = name;
                }
            } else if (action == saveAction && fileName != null) {
                // A Save with a known file writes straight to it, with no dialog.
                save(list, new File(fileName));
            } else if (action == saveAction || action == saveAsAction) {
                // Reached by Save As, and by Save when no file is known; this works only because
                // the branch above is tested first.
                String name = FileSelection.selectWriteFile(title("save", "Save Object List"), viewer.getComponent(),
                        fileName, LIST_EXTENSIONS, LIST_DESCRIPTIONS);
                if (name != null) {
                    save(list, new File(name));
                    fileName = name;
                }
            } else if (action == exportAction) {
                // Export starts with no file name and never changes fileName, so it does not
                // redirect later Saves.
                String name = FileSelection.selectWriteFile(title("export", "Export Objects"), viewer.getComponent(),
                        null, new String[] { "csv" }, new String[] { "CSV File" });
                if (name != null) {
                    export(list, new File(name));
                }
            }
        } catch (Exception e) {
            Message.printError("ObjectListManager", e, "Error while processing the object list");
            // The exception message goes to the user in a dialog; the log above also keeps the
            // stack trace.
            MessageDialog.showErrorDialog(viewer.getComponent(), e.getMessage(), "Error");
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    /* The title of a file dialog. */
    private static String title(String key, String text) {
        return Settings.getLanguage("objectinspector.list." + key + ".title", text);
    }

    /* Writes the references of the list. */
    private static void save(ObjectList list, File file) throws IOException {
        // The references are taken before the stream opens, so the logged count matches the lines
        // written.
        ObjectReference[] references = list.listReferences();
        // UTF-8 is given explicitly so that open, which reads with the same charset, gets back
        // identical data set names.
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            for (int i = 0; i < references.length; i++) {
                // For data set "a;b", model 3 and object 42 the line is "a;b;3;42"; the name is
                // written unescaped.
                out.println(references[i].getDataSetName() + SEPARATOR + references[i].getModelId() + SEPARATOR
                        + references[i].getObjectId());
            }
        }
        Message.print("ObjectListManager", references.length + " object references saved to " + file);
    }

    /* Reads references and replaces the list with their objects. */
    private static void open(ObjectList list, File file) throws Exception {
        ArrayList<ObjectReference> references = new ArrayList<ObjectReference>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // The data set name may hold the separator: the ids are the last two fields.
                int second = line.lastIndexOf(SEPARATOR);
                // Tracing "a;b;3;42": second is 5, first is lastIndexOf(';', 4), which is 3, so
                // the name is "a;b", the model id is 3 and the object id is 42. A line with no
                // separator gives second -1, and then first -1.
                int first = (second > 0) ? line.lastIndexOf(SEPARATOR, second - 1) : -1;
                // Lines with fewer than two separators, or with an empty data set name (first 0),
                // are skipped without a message.
                if (first <= 0) {
                    continue;
                }
                // A non-numeric id throws NumberFormatException, which ends the read before the
                // list is touched, so the old list stays as it was.
                references.add(new ObjectReference(line.substring(0, first),
                        Long.parseLong(line.substring(first + 1, second).trim()),
                        Long.parseLong(line.substring(second + 1).trim())));
            }
        }
        I_OrbitClient client = list.getOrbitClient();
        ObjectWrapper[] wrappers = ObjectWrapper.create(client, references.toArray(new ObjectReference[0]));
        // The active object is cleared before the contents are replaced, just as the New action
        // does.
        list.clearActiveObject();
        list.replace(wrappers);
        Message.print("ObjectListManager", wrappers.length + " objects read from " + file);
    }

    /* Writes one CSV block per model: a header line, then one line per object with its first attribute sets. */
    private static void export(ObjectList list, File file) throws Exception {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            String[] dataSetNames = list.getDataSetNames();
            for (int d = 0; d < dataSetNames.length; d++) {
                long[] modelIds = list.getModelIds(dataSetNames[d]);
                for (int m = 0; m < modelIds.length; m++) {
                    ObjectWrapper[] wrappers = list.listModel(dataSetNames[d], modelIds[m]);
                    // The header needs a model definition taken from an object, so a model with no
                    // objects gives no block at all.
                    if (wrappers.length == 0) {
                        continue;
                    }
                    ModelDefinition model = wrappers[0].getModelDefinition();
                    // The three fixed header names hold no separator and go unquoted. Each
                    // attribute column is named "set.attribute" and quoted when it has to be.
                    StringBuilder line = new StringBuilder("Dataset;Model;Object Id");
                    for (int s = 0; s < model.getAttributeSetCount(); s++) {
                        AttributeSetDefinition set = model.getAttributeSet(s);
                        for (int a = 0; a < set.size(); a++) {
                            line.append(SEPARATOR).append(quote(set.getName() + "." + set.get(a).getName()));
                        }
                    }
                    out.println(line);
                    for (int w = 0; w < wrappers.length; w++) {
                        SpatialInformationObject object = wrappers[w].getObject();
                        line.setLength(0);
                        // The data set and model names are quoted because a data set name may hold
                        // the separator. The object id is appended as it is.
                        line.append(quote(dataSetNames[d])).append(SEPARATOR).append(quote(model.getName()))
                                .append(SEPARATOR).append(object.getObjectId());
                        for (int s = 0; s < model.getAttributeSetCount(); s++) {
                            AttributeSetDefinition set = model.getAttributeSet(s);
                            // Only the first attribute set instance of each set is written. With
                            // no instance the fields are left empty, so every row keeps the
                            // header's column count.
                            AttributeSet[] values = object.getAttributeSets(wrappers[w].getDataSet(), model, set);
                            for (int a = 0; a < set.size(); a++) {
                                Object value = (values.length == 0) ? null
                                        : values[0].getObject(object, set, set.get(a).getName(), null);
                                line.append(SEPARATOR).append(quote((value == null) ? "" : value.toString()));
                            }
                        }
                        out.println(line);
                    }
                    // A blank line separates the block of each model from the next.
                    out.println();
                }
            }
        }
        Message.print("ObjectListManager", "Objects exported to " + file);
    }

    /* Quotes a CSV field holding a separator, a quote or a line break. */
    private static String quote(String text) {
        // A field is quoted only when it holds ';', '"' or '\n'. For example, say "x" becomes "say
        // ""x""", with the inner quotes doubled.
        if (text.indexOf(';') < 0 && text.indexOf('"') < 0 && text.indexOf('\n') < 0) {
            return text;
        }
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }
}
