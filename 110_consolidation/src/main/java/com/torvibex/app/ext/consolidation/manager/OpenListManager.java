package com.torvibex.app.ext.consolidation.manager;

import com.torvibex.app.ext.consolidation.control.ControlCenter;
import com.torvibex.app.ext.mapping.logging.ProcessedLogObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The existing consolidations of a Mapping Resource (the target runs its log records it was
 * consolidated into, still on disk) as menu items; choosing one makes it the target again.
 */
public final class OpenListManager implements ActionListener {

    private final ControlCenter controlCenter;
    private final List<JPopupMenu> managedPopups = new ArrayList<JPopupMenu>();
    private final Map<JMenuItem, File> fileByItem = new HashMap<JMenuItem, File>();
    private List<File> targets = new ArrayList<File>();

    /**
     * Makes the manager.
     *
     * @param controlCenter The control center the chosen target goes to.
     */
    public OpenListManager(ControlCenter controlCenter) {
        this.controlCenter = controlCenter;
    }

    /**
     * Adds a menu showing the list; null is ignored and a menu is added once.
     *
     * @param menu The menu.
     */
    public void addManagedPopup(JPopupMenu menu) {
        if (menu != null && !managedPopups.contains(menu)) {
            managedPopups.add(menu);
        }
    }

    /**
     * Lists the existing consolidations of a Mapping Resource and rebuilds the menus.
     *
     * @param moMaRun The Mapping Resource, or null for an empty list.
     */
    public void createList(Project moMaRun) {
        ArrayList<File> list = new ArrayList<File>();
        if (moMaRun != null) {
            try {
                ProcessedLogObject[] processed = MappingUtil.getProcessedLogObjects(moMaRun.getProjectDirectory());
                if (processed != null) {
                    for (ProcessedLogObject object : processed) {
                        String run = object.getRun();
                        if (run == null || run.trim().isEmpty()) {
                            continue;
                        }
                        /* Only consolidations still on disk, each once. */
                        File file = new File(run);
                        if (file.exists() && !list.contains(file)) {
                            list.add(file);
                        }
                    }
                }
            } catch (Exception e) {
                Message.printError("OpenListManager", e, "Error while listing the consolidations");
            }
        }
        targets = list;
        for (JPopupMenu menu : managedPopups) {
            updatePopup(menu);
        }
    }

    /* One item for each consolidation, named after its run directory. */
    private void updatePopup(JPopupMenu menu) {
        for (Component component : menu.getComponents()) {
            if (component instanceof JMenuItem) {
                ((JMenuItem) component).removeActionListener(this);
            }
        }
        menu.removeAll();
        fileByItem.clear();
        for (File file : targets) {
            JMenuItem item = OrbitComponents.createMenuItem(file.getParentFile().getName());
            item.setToolTipText(file.getPath());
            item.addActionListener(this);
            fileByItem.put(item, file);
            menu.add(item);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        File file = fileByItem.get(e.getSource());
        if (file != null) {
            controlCenter.setProjectFile(file);
        }
    }
}
