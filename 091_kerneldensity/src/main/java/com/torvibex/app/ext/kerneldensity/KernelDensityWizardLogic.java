package com.torvibex.app.ext.kerneldensity;

import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.tool.kerneldensity.KernelDensity;
import com.torvibex.tool.Files;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteOptions;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.DoubleRaster;
import com.torvibex.tool.image.util.GeoreferenceFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.geom.AffineTransform;
import java.util.Properties;

/**
 * Joins the steps of the kernel density wizard: each step opens the next once it is completed
 * (source, settings, colors), and the create step makes the density: the centroids of the source
 * model's objects are spread with the quartic kernel over a raster covering the dataset and the
 * bandwidth around it, and the raster is written with its georeference and its legend ("olg").
 */
public class KernelDensityWizardLogic implements SourceStep.Listener, SettingStep.Listener, ShowStep.Listener, CreateStep.Listener {

    private final KernelDensityWizard wizard;
    private final SourceStep sourceStep;
    private final SettingStep settingStep;
    private final ShowStep showStep;
    private final CreateStep createStep;
    private final Application application;

    /**
     * Join the steps of a wizard.
     *
     * @param wizard      the wizard
     * @param sourceStep  the source step
     * @param settingStep the settings step
     * @param showStep    the colors step
     * @param createStep  the create step
     * @param application the application
     */
    public KernelDensityWizardLogic(KernelDensityWizard wizard, SourceStep sourceStep, SettingStep settingStep, ShowStep showStep,
                                    CreateStep createStep, Application application) {
        this.wizard = wizard;
        this.sourceStep = sourceStep;
        this.settingStep = settingStep;
        this.showStep = showStep;
        this.createStep = createStep;
        this.application = application;
        sourceStep.addListener(this);
        settingStep.addListener(this);
        showStep.addListener(this);
        createStep.addListener(this);
    }

    /** A chosen source opens the settings; another source makes an earlier density stale. */
    @Override
    public void sourceSet(boolean set) {
        createStep.setKernelMade(false);
        settingStep.setSource(set);
    }

    /** Valid settings open the colors step. */
    @Override
    public void settingSet(boolean set) {
        createStep.setKernelMade(false);
        showStep.setSetting(set ? ShowStep.SHOW_SELECT : ShowStep.SHOW_NOTSET);
    }

    /** Chosen colors open the create step. */
    @Override
    public void showSet(int showState) {
        createStep.setShow(showState != ShowStep.SHOW_NOTSET);
    }

    /** Make the density and tell the user when it fails. */
    @Override
    public void createRequested() {
        CursorManager.setBusyCursor();
        try {
            createKernelDensity();
            createStep.setKernelMade(true);
        } catch (Exception e) {
            createStep.setKernelMade(false);
            Message.printError("KernelDensityWizardLogic", e, "Error while creating the kernel density");
            MessageDialog.showErrorDialog(wizard.getComponent(), Settings.getLanguage("kerneldensity.create.error",
                    "The kernel density could not be made: ") + e.getMessage(), Settings.getLanguage("kerneldensity.wizard.username",
                    "Create a kernel density."));
        } finally {
            CursorManager.clearBusyCursor();
        }
    }

    /**
     * Make the kernel density of the wizard's source with its settings and write it.
     *
     * @return the raster written
     * @throws Exception when the source cannot be read or the raster not written
     */
    public RasterImage createKernelDensity() throws Exception {
        I_DataSet dataSet = sourceStep.getDataSet();
        long modelId = sourceStep.getModelId();
        if ((dataSet == null) || (modelId < 0)) {
            throw new IllegalStateException("No source chosen");
        }
        String target = createStep.getTarget();
        if (target.length() == 0) {
            throw new IllegalArgumentException("No target raster given");
        }
        double bandwidth = settingStep.getBandwidth();
        double cellSize = settingStep.getCellSize();

        /* The points of the source. */
        KernelDensity kernelDensity = new KernelDensity();
        kernelDensity.addPoints(dataSet, modelId);
        kernelDensity.finishedAddingPoints(bandwidth, 1.0);

        /* The raster: the dataset and the bandwidth around it, north up, rows from the top. */
        SpatialBounds bounds = dataSet.getBounds();
        if ((bounds == null) || !bounds.isValid()) {
            throw new IllegalArgumentException("Dataset '" + dataSet.getDataSetName() + "' has no objects");
        }
        double minX = bounds.getMinX() - bandwidth;
        double maxY = bounds.getMaxY() + bandwidth;
        int width = Math.max(1, (int) Math.ceil((bounds.getMaxX() + bandwidth - minX) / cellSize));
        int height = Math.max(1, (int) Math.ceil((maxY - (bounds.getMinY() - bandwidth)) / cellSize));
        AffineTransform pixelToWorld = new AffineTransform(cellSize, 0.0, 0.0, -cellSize, minX, maxY);
        Message.print("KernelDensityWizardLogic", "Kernel density of " + width + " x " + height + " cells of " + cellSize
                + ", bandwidth " + bandwidth + ", for model " + modelId + " of '" + dataSet.getDataSetName() + "'");
        RasterImage raster = kernelDensity.calculateAsRaster(width, height, pixelToWorld, null);

        /* Cells without density are left out of the raster when they are to be transparent (the
           colors step makes its choices when first shown). */
        showStep.getComponent();
        if (showStep.getTransparentZero()) {
            double[] samples = ((DoubleRaster) raster.getRaster()).getDoubleBuffer();
            for (int i = 0; i < samples.length; i++) {
                if (samples[i] == 0.0) {
                    samples[i] = WriteOptions.MISSING_VALUE_D;
                }
            }
        }

        /* Write the raster, its georeference and its legend. */
        Legend legend = KernelDensity.createLegend(modelId, settingStep.getClassCount(), showStep.getColors(), true, raster);
        Properties properties = new Properties();
        ImageWriteManager.setTransform(properties, pixelToWorld);
        ImageWriteManager.write(target, raster, properties, null);
        GeoreferenceFile.write(target, pixelToWorld);
        LegendStore.writeLegend(Files.replaceExtension(target, "olg"), "Kernel density", legend, false);
        Message.print("KernelDensityWizardLogic", "Wrote the kernel density to '" + target + "'");
        return raster;
    }
}
