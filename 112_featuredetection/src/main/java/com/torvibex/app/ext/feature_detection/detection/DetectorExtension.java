/*
 * Plugs a fixed set of feature detector classes into DetectorManager when the extension is loaded,
 * and takes them out again when it is unloaded. register passes each detector's fully qualified
 * class name to DetectorManager.addDetector, prints a completion message, and then calls
 * FeatureAttributes.addFeatureAttributes. unregister passes the same names, in the same order, to
 * DetectorManager.removeDetector and then clears the attribute definitions in
 * DetectorAttributeFunctionLibrary. The class keeps no state of its own, so everything it changes
 * is done through those static calls. The two name lists must be kept in step by hand whenever a
 * detector is added or dropped.
 */
package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.app.ext.feature_detection.antennas.AntennaDetector;
import com.torvibex.app.ext.feature_detection.boxes.BoxDetector;
import com.torvibex.app.ext.feature_detection.cables.CableDetector;
import com.torvibex.app.ext.feature_detection.center_line.CenterLineCreator;
import com.torvibex.app.ext.feature_detection.clashes.ClashDetector;
import com.torvibex.app.ext.feature_detection.clearance_checker.RoadClearancesDetector;
import com.torvibex.app.ext.feature_detection.contour_lines.ContourLinesDetector;
import com.torvibex.app.ext.feature_detection.cross_sections.CrossSectionsDetector;
import com.torvibex.app.ext.feature_detection.crosswalks.CrosswalkDetector;
import com.torvibex.app.ext.feature_detection.depth_image.DepthImageCreator;
import com.torvibex.app.ext.feature_detection.fences.FenceDetector;
import com.torvibex.app.ext.feature_detection.ground.GroundDetector;
import com.torvibex.app.ext.feature_detection.guardrail.GuardrailDetector;
import com.torvibex.app.ext.feature_detection.image_coverage.ImageCoverageDetector;
import com.torvibex.app.ext.feature_detection.light_cones.LightConeDetector;
import com.torvibex.app.ext.feature_detection.line_of_sight.LineOfSightDetector;
import com.torvibex.app.ext.feature_detection.multiple_ridge.MultipleRidgeDetector;
import com.torvibex.app.ext.feature_detection.pipelines.PipelineDetector;
import com.torvibex.app.ext.feature_detection.pixel_coordinate_convert.PixelToCoordinateConverter;
import com.torvibex.app.ext.feature_detection.pointcloud_change.PointCloudChangeDetector;
import com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D.PointCloudFromSegmentation2DDetector;
import com.torvibex.app.ext.feature_detection.pole_attachments.AttachmentsDetector;
import com.torvibex.app.ext.feature_detection.poles.PoleDetector;
import com.torvibex.app.ext.feature_detection.rails.RailDetector;
import com.torvibex.app.ext.feature_detection.reflectors.ReflectorDetector;
import com.torvibex.app.ext.feature_detection.ridges.RidgeDetector;
import com.torvibex.app.ext.feature_detection.road_marks.RoadMarkDetector;
import com.torvibex.app.ext.feature_detection.rooftops.RooftopDetector;
import com.torvibex.app.ext.feature_detection.rutting.RuttingDetector;
import com.torvibex.app.ext.feature_detection.seed_points.SeedPointDetector;
import com.torvibex.app.ext.feature_detection.separation_line.SeparationLineDetector;
import com.torvibex.app.ext.feature_detection.snapshots.SnapshotDetector;
import com.torvibex.app.ext.feature_detection.template2D.Template2DDetector;
import com.torvibex.app.ext.feature_detection.template3D.TemplateDetector;
import com.torvibex.app.ext.feature_detection.traffic_signs.TrafficSignDetector;
import com.torvibex.app.ext.feature_detection.trees.TreeDetector;
import com.torvibex.app.ext.feature_detection.vertical_profile.MovementDetector;
import com.torvibex.app.ext.feature_detection.volume.VolumeDetector;
import com.torvibex.app.ext.feature_detection.voxels_from_pointcloud.VoxelDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.message.Message;

/**
 * Extension responsible to register feature detectors.
 */

public final class DetectorExtension implements Extension {

    /**
     * Fixed text reported for this extension; nothing else in this class reads it.
     */
    @Override
    public final String getDescription() {
        return "Feature detectors extension";
    }

    /**
     * Registers 39 classes, then sets up the feature attributes. An exception from any addDetector
     * call leaves the method at once. The classes listed after the failing one stay unregistered,
     * and neither the completion message nor addFeatureAttributes runs. A retry then calls
     * addDetector again for the names that already went through.
     */
    @Override
    public final void register() throws Exception {

        // Names come from class literals rather than string constants. Moving or renaming a
        // detector class therefore changes the registered name automatically, and deleting one
        // fails the compile here instead of leaving a stale name. Each line in this method has a
        // matching removeDetector line in unregister.
        DetectorManager.addDetector(AttachmentsDetector.class.getName());
        DetectorManager.addDetector(CableDetector.class.getName());
        DetectorManager.addDetector(CrosswalkDetector.class.getName());
        DetectorManager.addDetector(FenceDetector.class.getName());
        DetectorManager.addDetector(GuardrailDetector.class.getName());
        DetectorManager.addDetector(MovementDetector.class.getName());
        DetectorManager.addDetector(MultipleRidgeDetector.class.getName());
        DetectorManager.addDetector(PoleDetector.class.getName());
        DetectorManager.addDetector(RailDetector.class.getName());
        DetectorManager.addDetector(RidgeDetector.class.getName());
        DetectorManager.addDetector(RoadClearancesDetector.class.getName());
        DetectorManager.addDetector(RoadMarkDetector.class.getName());
        DetectorManager.addDetector(SeparationLineDetector.class.getName());
        DetectorManager.addDetector(TemplateDetector.class.getName());
        DetectorManager.addDetector(Template2DDetector.class.getName());
        DetectorManager.addDetector(TrafficSignDetector.class.getName());
        DetectorManager.addDetector(TreeDetector.class.getName());
        
        // LightConeDetector sits on its own between the two groups, and its removal in unregister
        // keeps the same position, so both lists read in the same order.
        DetectorManager.addDetector(LightConeDetector.class.getName());
        
        // This group mixes detectors with converters and creators such as
        // PixelToCoordinateConverter, CenterLineCreator and DepthImageCreator. DetectorManager
        // receives them all through the same addDetector call.
        DetectorManager.addDetector(RuttingDetector.class.getName());
        DetectorManager.addDetector(BoxDetector.class.getName());
        DetectorManager.addDetector(AntennaDetector.class.getName());
        DetectorManager.addDetector(ClashDetector.class.getName());
        DetectorManager.addDetector(PixelToCoordinateConverter.class.getName());
        DetectorManager.addDetector(PointCloudChangeDetector.class.getName());
        DetectorManager.addDetector(RooftopDetector.class.getName());
        DetectorManager.addDetector(GroundDetector.class.getName());
        DetectorManager.addDetector(PipelineDetector.class.getName());
        DetectorManager.addDetector(VoxelDetector.class.getName());
        DetectorManager.addDetector(SnapshotDetector.class.getName());
        DetectorManager.addDetector(ReflectorDetector.class.getName());
        DetectorManager.addDetector(ImageCoverageDetector.class.getName());
        DetectorManager.addDetector(ContourLinesDetector.class.getName());
        DetectorManager.addDetector(CenterLineCreator.class.getName());
        DetectorManager.addDetector(CrossSectionsDetector.class.getName());
        DetectorManager.addDetector(VolumeDetector.class.getName());
        DetectorManager.addDetector(SeedPointDetector.class.getName());
        DetectorManager.addDetector(PointCloudFromSegmentation2DDetector.class.getName());
        DetectorManager.addDetector(DepthImageCreator.class.getName());
        DetectorManager.addDetector(LineOfSightDetector.class.getName());
        
        // Reached only when every addDetector call above returned normally, so the message means
        // that all of the names went in.
        Message.print("DetectorExtension", "Finished registering feature detectors.");
        // Attribute setup runs last, after every class is registered and the message is printed.
        // unregister calls nothing on FeatureAttributes; it clears
        // DetectorAttributeFunctionLibrary's definitions instead.
        FeatureAttributes.addFeatureAttributes();
    }

    /**
     * Undoes register by removing the same class names in the same order. As in register, an
     * exception from removeDetector ends the method early, leaving the later classes registered
     * and the attribute definitions not cleared.
     */
    @Override
    public final void unregister() throws Exception {
        // This list must mirror the addDetector list: a class added in register but missing here
        // stays in DetectorManager after the extension is unregistered.
        DetectorManager.removeDetector(AttachmentsDetector.class.getName());
        DetectorManager.removeDetector(CableDetector.class.getName());
        DetectorManager.removeDetector(CrosswalkDetector.class.getName());
        DetectorManager.removeDetector(FenceDetector.class.getName());
        DetectorManager.removeDetector(GuardrailDetector.class.getName());
        DetectorManager.removeDetector(MovementDetector.class.getName());
        DetectorManager.removeDetector(MultipleRidgeDetector.class.getName());
        DetectorManager.removeDetector(PoleDetector.class.getName());
        DetectorManager.removeDetector(RailDetector.class.getName());
        DetectorManager.removeDetector(RidgeDetector.class.getName());
        DetectorManager.removeDetector(RoadClearancesDetector.class.getName());
        DetectorManager.removeDetector(RoadMarkDetector.class.getName());
        DetectorManager.removeDetector(SeparationLineDetector.class.getName());
        DetectorManager.removeDetector(TemplateDetector.class.getName());
        DetectorManager.removeDetector(Template2DDetector.class.getName());
        DetectorManager.removeDetector(TrafficSignDetector.class.getName());
        DetectorManager.removeDetector(TreeDetector.class.getName());
        
        DetectorManager.removeDetector(LightConeDetector.class.getName());
        
        DetectorManager.removeDetector(RuttingDetector.class.getName());
        DetectorManager.removeDetector(BoxDetector.class.getName());
        DetectorManager.removeDetector(AntennaDetector.class.getName());
        DetectorManager.removeDetector(ClashDetector.class.getName());
        DetectorManager.removeDetector(PixelToCoordinateConverter.class.getName());
        DetectorManager.removeDetector(PointCloudChangeDetector.class.getName());
        DetectorManager.removeDetector(RooftopDetector.class.getName());
        DetectorManager.removeDetector(GroundDetector.class.getName());
        DetectorManager.removeDetector(PipelineDetector.class.getName());
        DetectorManager.removeDetector(VoxelDetector.class.getName());
        DetectorManager.removeDetector(SnapshotDetector.class.getName());
        DetectorManager.removeDetector(ReflectorDetector.class.getName());
        DetectorManager.removeDetector(ImageCoverageDetector.class.getName());
        DetectorManager.removeDetector(ContourLinesDetector.class.getName());
        DetectorManager.removeDetector(CenterLineCreator.class.getName());
        DetectorManager.removeDetector(CrossSectionsDetector.class.getName());
        DetectorManager.removeDetector(VolumeDetector.class.getName());
        DetectorManager.removeDetector(SeedPointDetector.class.getName());
        DetectorManager.removeDetector(PointCloudFromSegmentation2DDetector.class.getName());
        DetectorManager.removeDetector(DepthImageCreator.class.getName());
        DetectorManager.removeDetector(LineOfSightDetector.class.getName());

        // Runs only after every removal has returned normally, so it is skipped if any
        // removeDetector call throws.
        DetectorAttributeFunctionLibrary.clearAttributeDefinitions();
    }
}
