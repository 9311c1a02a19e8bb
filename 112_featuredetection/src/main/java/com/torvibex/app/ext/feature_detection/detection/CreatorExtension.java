/*
 * Plugs six feature creators into CreatorManager, registering them by fully qualified class name
 * in register and removing the same names in unregister. Any creator added to one list has to be
 * added to the other, or it would stay registered after unregister.
 */
package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.app.ext.feature_detection.areas_from_line.AreasFromLineCreator;
import com.torvibex.app.ext.feature_detection.center_line.CenterLineCreator;
import com.torvibex.app.ext.feature_detection.colorize_from_ortho.ColorizedPointCloudCreator;
import com.torvibex.app.ext.feature_detection.dem.DEMCreator;
import com.torvibex.app.ext.feature_detection.image_segmentation_edit.ImageSegmentationEditor;
import com.torvibex.app.ext.feature_detection.tin.TINCreator;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;

public final class CreatorExtension implements Extension {

    @Override
    public final String getDescription() {
        return "Feature creators extension";
    }

    @Override
    public final void register() throws Exception {

        CreatorManager.addCreator(ColorizedPointCloudCreator.class.getName());
        CreatorManager.addCreator(DEMCreator.class.getName());
        CreatorManager.addCreator(TINCreator.class.getName());
        CreatorManager.addCreator(AreasFromLineCreator.class.getName());
        CreatorManager.addCreator(CenterLineCreator.class.getName());
        CreatorManager.addCreator(ImageSegmentationEditor.class.getName());

        // Printed only after all six additions succeed. An exception from addCreator skips it and
        // leaves the earlier creators registered.
        Message.print("CreatorExtension", "Finished registering feature creators.");
    }

    @Override
    public final void unregister() throws Exception {

        // Removal uses the same names in the same order. A failure partway through leaves the
        // later creators registered.
        CreatorManager.removeCreator(ColorizedPointCloudCreator.class.getName());
        CreatorManager.removeCreator(DEMCreator.class.getName());
        CreatorManager.removeCreator(TINCreator.class.getName());
        CreatorManager.removeCreator(AreasFromLineCreator.class.getName());
        CreatorManager.removeCreator(CenterLineCreator.class.getName());
        CreatorManager.removeCreator(ImageSegmentationEditor.class.getName());
    }

}
