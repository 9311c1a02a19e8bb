package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.system.projection.ProjectionGrid;
import com.torvibex.orbit.core.coordinate.system.vertical.GenericVertical;
import com.torvibex.orbit.core.coordinate.system.vertical.GenericVerticalGrid;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Set-up of the CRS module: the registry, the grids of the CRS folders and the CRSs of .prj files.
 */
public final class CRSFactory2 {
    /** CRSs read from .prj files, by their text. */
    private static final HashMap<String, CRS> fileCRSs = new HashMap<>();

    private CRSFactory2() {
    }

    /**
     * Checks the registry and loads the vertical and projection grids of the system and user CRS
     * folders, attaching them to their CRSs.
     *
     * @return null when ready, else the error
     */
    public static String initialize() {
        try {
            Registry.getUnit(9001);
        } catch (RuntimeException e) {
            Message.printError("CRSFactory2", e, "The CRS registry cannot be read");
            return "The CRS registry cannot be read: " + e.getMessage();
        }
        ArrayList<VerticalModel> models = new ArrayList<>();
        for (String folder : new String[]{CRSFactoryManager.getSystemCRSFolder(), CRSFactoryManager.getUserCRSFolder()}) {
            File[] files = new File(folder).listFiles();
            if (files == null) continue;
            for (File file : files) {
                String name = file.getName();
                try {
                    if (CRSFactoryManager.isVerticalGrid(name)) {
                        GenericVerticalGrid grid = GenericVerticalGrid.createGrid(file.getPath());
                        models.add(new GenericVertical(grid));
                        CRS vertical = CRSFactory.findCRS(grid.getVerticalCRS());
                        if (vertical != null) GenericVerticalGrid.attachToCRS(vertical);
                    } else if (CRSFactoryManager.isProjectionGrid(name)) {
                        ProjectionGrid grid = ProjectionGrid.createGrid(file.getPath());
                        CRS crs = CRSFactory.findCRS(grid.getCRS());
                        if (crs != null) ProjectionGrid.attachToCRS(crs);
                    }
                } catch (Exception e) {
                    Message.printError("CRSFactory2", e, "Cannot load the CRS grid '" + file + "'");
                }
            }
        }
        CRSFactory.setVerticalModels(models);
        CRSFactory.clearDynamicCRSList();
        Message.print("CRSFactory2", "CRS module ready with " + models.size() + " vertical models");
        return null;
    }

    /**
     * Gets the CRS of a .prj file: the registry CRS it names, or a CRS of its own registered under
     * a custom code (the same text gives the same CRS); null when the file is missing or unreadable.
     */
    public static CRS addFileCRS(String prjFile) {
        if (prjFile == null || !FileSystem.exists(prjFile)) return null;
        try {
            String text = WellKnownTextFile.readFileText(prjFile);
            synchronized (fileCRSs) {
                CRS crs = fileCRSs.get(text);
                if (crs != null) return crs;
                int code;
                synchronized (CRSFactory.getFileCRSCache()) {
                    code = CRSFactory.CUSTOM_CRS_ID_START + CRSFactory.getFileCRSCache().size() + 1;
                }
                crs = WellKnownText.readTextForm(Integer.toString(code), text);
                if (crs.getCode() == code) {
                    synchronized (CRSFactory.getFileCRSCache()) {
                        CRSFactory.getFileCRSCache().put(code, crs);
                    }
                }
                fileCRSs.put(text, crs);
                Message.print("CRSFactory2", "Read CRS " + crs.getCode() + " '" + crs.getName() + "' from '" + prjFile + "'");
                return crs;
            }
        } catch (Exception e) {
            Message.printError("CRSFactory2", e, "Cannot read the CRS of '" + prjFile + "'");
            return null;
        }
    }

    /**
     * Reads the grid samples that an area of a resource needs, for the projection and vertical
     * grids of its CRS.
     */
    public static void prepareForArea(String crs, Rectangle2D area, String resourceName) {
        try {
            CRS c = CRSFactory.findCRS(crs);
            if (c == null) return;
            CRS horizontal = c.getHorizontalComponent();
            ProjectionGrid grid = ProjectionGrid.listAvailableGrids().get(horizontal.getStringCode());
            if (grid != null) grid.prepareForArea(horizontal.getStringCode(), area);
            CRS vertical = c.getVerticalComponent();
            if (vertical != null) {
                GenericVerticalGrid verticalGrid = GenericVerticalGrid.listAvailableGrids().get(vertical.getStringCode());
                if (verticalGrid != null) verticalGrid.prepareForArea(horizontal.getStringCode(), area);
            }
        } catch (Exception e) {
            Message.printError("CRSFactory2", e, "Cannot prepare the CRS grids of '" + resourceName + "' for area " + area);
        }
    }
}
