package com.torvibex.orbitx.uif.resourcebrowser.node.file;

import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceActions;
import com.torvibex.orbitx.uif.resourcebrowser.browser.I_ResourceLocationActions;
import com.torvibex.orbitx.uif.resourcebrowser.node.AbstractLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.node.I_ResourceLocationNode;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.tool.action.ToolAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Supplier;

/**
 * A local folder: its sub-folders are its children and its files its resources, both read again
 * each time they are asked for. The "manual" node (see {@link #isManualNode(ResourceLocation)})
 * stands for a path typed by the user.
 */
public final class DirectoryNode extends AbstractLocationNode {

    /** Name of the location of the manual node (and of typed resources). */
    private static final String MANUAL = "Manual";

    /**
     * @param parent the parent node
     * @param location the folder (a "LOCAL" location)
     * @param resourceActions gives the actions on resources of the browser
     * @param locationActions gives the actions on locations of the browser
     */
    public DirectoryNode(I_ResourceLocationNode parent, ResourceLocation location,
            Supplier<I_ResourceActions> resourceActions, Supplier<I_ResourceLocationActions> locationActions) {
        super(parent, location, null, null, resourceActions, locationActions);
    }

    /**
     * Creates the manual node.
     *
     * @param parent the parent node
     * @return the node
     */
    public static DirectoryNode createManualNode(I_ResourceLocationNode parent) {
        return new DirectoryNode(parent, new ResourceLocation("LOCAL", "", MANUAL), null, null);
    }

    /**
     * @param location a location
     * @return true if it is the location of the manual node
     */
    public static boolean isManualNode(ResourceLocation location) {
        return location != null && "LOCAL".equalsIgnoreCase(location.getType()) && MANUAL.equals(location.getName())
                && (location.getLocation() == null || location.getLocation().length() == 0);
    }

    /* The entries of the folder, sorted by name, null when it cannot be read. */
    private File[] list() {
        String path = getResourceLocation().getLocation();
        if (path == null || path.length() == 0) {
            return null;
        }
        File[] files = new File(path).listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    /** The sub-folders (hidden ones left out). */
    @Override
    public I_ResourceLocationNode[] getChildren() {
        ArrayList<I_ResourceLocationNode> children = new ArrayList<I_ResourceLocationNode>();
        File[] files = list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory() && !files[i].isHidden()) {
                children.add(new DirectoryNode(this, new ResourceLocation("LOCAL", files[i].getPath(), files[i].getName()),
                        resourceActions, locationActions));
            }
        }
        return children.toArray(new I_ResourceLocationNode[0]);
    }

    /** The files of the folder. */
    @Override
    public ResourceList getResourceList() {
        ResourceList resources = new ResourceList();
        File[] files = list();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && !files[i].isHidden()) {
                resources.add(new Resource(files[i].getName(), "unknow", "unknow", files[i].getPath(), getResourceLocation()));
            }
        }
        return resources;
    }

    /** A folder can be added to or removed from the favorite locations, and refreshed. */
    @Override
    protected ToolAction[] getTreeActions(I_ResourceLocationActions actions, boolean topLevel) {
        return new ToolAction[] { actions.getAddLocationToFavoritesAction(), actions.getRemoveLocationFromFavoritesAction(),
                actions.getRefreshAction() };
    }
}
