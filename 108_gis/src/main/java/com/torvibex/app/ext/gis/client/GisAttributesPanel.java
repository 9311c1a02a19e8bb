package com.torvibex.app.ext.gis.client;

import com.torvibex.app.ext.gis.publics.I_GisModuleClient;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The attributes of the objects selected on the map: one row per selected object of the model of
 * the active object (at most the limit of the module), one column per attribute of its first
 * attribute set. Double clicking a row makes that object the active one and shows it; when the
 * module allows it, the listed objects can be passed to the query list.
 */
public class GisAttributesPanel implements ObjectListListener {

    private static final String MODULE = "GisAttributesPanel";

    private final I_GisModuleClient module;
    private final AttributesModel model = new AttributesModel();
    private final JPanel panel;
    private final JTable table;
    private final JLabel countLabel;
    private final JButton queryButton;
    private ObjectList listened;

    /**
     * @param module The gis module.
     */
    public GisAttributesPanel(I_GisModuleClient module) {
        this.module = module;
        this.table = new JTable(this.model);
        this.table.setAutoCreateRowSorter(true);
        this.table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                if (e.getClickCount() == 2 && row >= 0) {
                    activate(table.convertRowIndexToModel(row));
                }
            }
        });
        this.countLabel = OrbitComponents.createLabel(" ");
        this.queryButton = OrbitComponents.createButton(Settings.getLanguage("gis.attributes.to.query", "To query list"));
        this.queryButton.addActionListener(e -> toQueryList());
        this.queryButton.setVisible(module.addToQueryTab());

        JPanel bottom = OrbitComponents.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        bottom.add(this.countLabel);
        bottom.add(this.queryButton);
        this.panel = OrbitComponents.createPanel(new BorderLayout());
        this.panel.add(OrbitComponents.createScrollPane(this.table), BorderLayout.CENTER);
        this.panel.add(bottom, BorderLayout.SOUTH);
        listenToSelection();
    }

    /**
     * @return The panel.
     */
    public JComponent getComponent() {
        return this.panel;
    }

    /**
     * @return The objects listed, in their order.
     */
    public List<ObjectWrapper> getObjects() {
        return new ArrayList<ObjectWrapper>(this.model.objects);
    }

    /**
     * @return The names of the attributes listed.
     */
    public List<String> getAttributeNames() {
        List<String> names = new ArrayList<String>();
        for (AttributeDefinition attribute : this.model.attributes) {
            names.add(attribute.getName());
        }
        return names;
    }

    /**
     * @return The table of the attributes.
     */
    public JTable getTable() {
        return this.table;
    }

    /* Follows the selection of the map once the orbit module has one. */
    private void listenToSelection() {
        ObjectList list = selectedObjects();
        if (list != null && list != this.listened) {
            if (this.listened != null) {
                this.listened.removeListener(this);
            }
            list.addListener(this);
            this.listened = list;
            refresh(list);
        }
    }

    /* The selection of the map, or null without orbit module. */
    private ObjectList selectedObjects() {
        try {
            I_ClientManager clientManager = this.module.getOrbitClient().getClientManager();
            return (clientManager == null) ? null : clientManager.getSelectedObjectList();
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while reading the selection of the map");
            return null;
        }
    }

    @Override
    public void changedObjects(ObjectList objectList) {
        refresh(objectList);
    }

    @Override
    public void changedActiveObject(ObjectList objectList) {
        refresh(objectList);
    }

    /**
     * Lists the selected objects of the model of the active object (of the first object when none is
     * active), up to the limit of the module.
     *
     * @param selection The selection of the map.
     */
    public void refresh(ObjectList selection) {
        ObjectWrapper reference = selection.getActiveObject();
        if (reference == null && selection.size() > 0) {
            reference = selection.get(0);
        }
        List<ObjectWrapper> objects = new ArrayList<ObjectWrapper>();
        List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        String setName = null;
        int total = 0;
        if (reference != null) {
            ModelDefinition definition = reference.getModelDefinition();
            if (definition.getAttributeSetCount() > 0) {
                AttributeSetDefinition set = definition.getAttributeSet(0);
                setName = set.getName();
                for (AttributeDefinition attribute : set.list()) {
                    attributes.add(attribute);
                }
            }
            int limit = limit();
            for (ObjectWrapper object : selection.listModel(reference.getDataSetName(), reference.getModelId())) {
                total++;
                if (objects.size() < limit) {
                    objects.add(object);
                }
            }
        }
        this.model.set(objects, attributes, setName);
        this.countLabel.setText(objects.size() == total ? Integer.toString(total)
                : objects.size() + " / " + total);
        this.queryButton.setEnabled(!objects.isEmpty());
    }

    /* The limit of the module; every object when it has none. */
    private int limit() {
        try {
            return Math.max(0, this.module.getLimit());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /* A row was double clicked: its object becomes the active one and is shown. */
    private void activate(int row) {
        if (this.listened == null || row >= this.model.objects.size()) {
            return;
        }
        ObjectWrapper object = this.model.objects.get(row);
        this.listened.setActiveObject(object);
        this.listened.panTo(new ObjectWrapper[] {object});
    }

    /**
     * Puts the objects listed in the query list of the map.
     */
    public void toQueryList() {
        try {
            ObjectList queries = this.module.getOrbitClient().getClientManager().getQueryObjectList();
            if (queries != null) {
                queries.replace(this.model.objects.toArray(new ObjectWrapper[0]));
            }
        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while passing the objects to the query list");
        }
    }

    /**
     * The rows (objects) and columns (attributes) of the table.
     */
    private static final class AttributesModel extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private List<ObjectWrapper> objects = new ArrayList<ObjectWrapper>();
        private List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();
        private String setName;

        void set(List<ObjectWrapper> objects, List<AttributeDefinition> attributes, String setName) {
            this.objects = objects;
            this.attributes = attributes;
            this.setName = setName;
            fireTableStructureChanged();
        }

        @Override
        public int getRowCount() {
            return this.objects.size();
        }

        @Override
        public int getColumnCount() {
            return 1 + this.attributes.size();
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return Settings.getLanguage("gis.attributes.object", "Object");
            }
            AttributeDefinition attribute = this.attributes.get(column - 1);
            String userName = attribute.getUserName();
            return (userName == null || userName.length() == 0) ? attribute.getName() : userName;
        }

        @Override
        public Object getValueAt(int row, int column) {
            ObjectWrapper object = this.objects.get(row);
            if (column == 0) {
                return object.getObjectId();
            }
            Object value = object.getObject().getAttribute(object.getModelDefinition(), this.setName, this.attributes.get(column - 1).getName());
            return (value == null) ? "" : value;
        }
    }
}
