/*
 * Fills a ReportComponent for a profile report: output path, document metadata, point-cloud
 * resource data, slice parameters, an overview image and a table with one row per profile point.
 * When section is null, the values come from the panel's live state. Otherwise they come from that
 * section's snapshot and its stored profile points. Coordinates are transformed from the metric
 * CRS into the point cloud's CRS for display. Per-segment deltas, the total length and the height
 * range are also added. Any exception is logged and stops the filling, leaving the component
 * partly filled.
 */
package com.torvibex.app.ext.cross_sections.delivery;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.datatype.SectionsDataType;
import com.torvibex.app.ext.cross_sections.manager.ProfileManager;
import com.torvibex.app.ext.cross_sections.models.Section;
import com.torvibex.app.ext.cross_sections.tab.SectionTab;
import com.torvibex.app.ext.cross_sections.tab.models.ProfilePoint;
import com.torvibex.core.report.model.ReportComponent;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbitx.uif.crschooser.CRSUtil;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ReportSection {

    public static void fillReportInformation(ControlPanel panel, Section section, ReportComponent reportComponent) {
        try {
            SectionsDataType dataType;
            // Without a loaded data type there is nothing to report, so the component is left
            // untouched.
            if((dataType = panel.getDataType())==null)
                return;
            // A path already set by the caller is kept; otherwise the file goes into a report
            // folder under the user data path and is named by the current time, down to the
            // second.
            if(reportComponent.getReportLocation()==null) {
                Message.print("ReportSection", "Set report location");
                File reportPath;
                if(!(reportPath = new File(Settings.replaceMetaMappings("<USERDATAPATH>/report"))).exists())
                    reportPath.mkdir();
                reportComponent.setReportLocation(new File(reportPath, new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + "_doc.pdf").getPath());
            }
            reportComponent.setAuthor("Acme Survey");
            reportComponent.setTitle("Profiles & Cross Sections");
            reportComponent.setCreator(panel.getApplication().getUserLoginName());
            reportComponent.setSubject("This is a Acme Profile Report");
            reportComponent.setReportName(Settings.getLanguage("cross_sections.report.name", "Profile"));
            reportComponent.setReportApplication(LicenseTags.getProductName(panel.getApplication().getLicenseKey()));
            reportComponent.setReportModule(Settings.getLanguage("cross_sections.menu.name", "Profiles & Cross Sections"));
            reportComponent.setReportDate(new Date());
            reportComponent.setReportUser(Start.getUsername());

            reportComponent.setResourceName(dataType.getPointCloudUsername());
            reportComponent.setResourceType("PointCloud");
            // Kept because every point coordinate below is transformed into this CRS, and its
            // decimal count drives the X and Y formatting.
            String resourceCRS = dataType.getPointCloudCRS();
            reportComponent.setResourceCRS(CRSUtil.describeCRS(resourceCRS));

            reportComponent.setInfoName(Settings.getLanguage("cross_sections.label.slice", "Slice"));

            // A null section means the report describes what the panel currently shows, so width,
            // height and image come straight from the panel.
            if(section==null){
                String pathLength;
                if((pathLength = panel.getPathLength())!=null)
                    reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.path_length", "Path Length"), pathLength);
                reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.width", "Width"), panel.getWidthValue());
                reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.height", "Height"), panel.getHeightValue());
                reportComponent.setOverviewImage(panel.getCurrentSnapshot());
            } else {
                String pathLength;
                if((pathLength = panel.getPathLength())!=null) {
                    reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.path_length", "Path Length"), pathLength);
                }
                // The snapshot array is read positionally: index 0 is the image, and indexes 1 and
                // 2 are the width and height strings, matching the casts below.
                Object[] snapshotValues = SectionTab.getSnapshotValues(panel.getSectionTab(), section);
                String width = (String) snapshotValues[1];
                reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.width", "Width"), width);
                String height = (String) snapshotValues[2];
                reportComponent.setInfoParameter(Settings.getLanguage("cross_sections.label.height", "Height"), height);
                reportComponent.setOverviewImage((BufferedImage) snapshotValues[0]);
            }

            ArrayList<String[]> profileDetails;
            profileDetails = new ArrayList<>();
            // The first row is the column header, so every data row below must also have exactly
            // seven entries in this order.
            String[] StringList = { Settings.getLanguage("cross_sections.label.point", "Point")
                                    , Settings.getLanguage("cross_sections.label.x", "X")
                                    , Settings.getLanguage("cross_sections.label.y", "Y")
                                    , Settings.getLanguage("cross_sections.label.z", "Z")
                                    , Settings.getLanguage("cross_sections.label.dxy", "dXY (m)")
                                    , Settings.getLanguage("cross_sections.label.dz", "dZ (m)")
                                    , Settings.getLanguage("cross_sections.label.slope", "Slope (%)") };
            profileDetails.add(StringList);

            ArrayList<ProfilePoint> profilePoints;
            if(section==null)
                profilePoints = panel.getSortProfilePoints();
            else profilePoints = ProfileManager.getSortProfilePoints(dataType, section);

            // With fewer than two points, the table holds only the header and no profile sub-info
            // is written; this also keeps maxZ and minZ non-null when the height is computed.
            if(profilePoints!=null && profilePoints.size()>=2){

                Double maxZ = null;
                Double minZ = null;
                double totalLengthProf = 0.0;

                // Profile points are stored in the metric CRS; only the displayed X, Y and Z are
                // transformed, while the deltas and slope are computed from the untransformed
                // points.
                String MetricCRS = dataType.getMetricCRS();
                for(int i = 0; i < profilePoints.size(); i++){
                    // The last point has no successor, so its delta and slope cells are empty
                    // strings and it adds nothing to the total length.
                    if(profilePoints.size()-1 == i){
                        ProfilePoint p = profilePoints.get(i);
                        String pointID = "" + p.getObjectId();

                        Coord3dDouble lutMap = ControlPanel.transformCoordinate(p.getCoord(), MetricCRS, resourceCRS);

                        String x = Numbers.doubleToString(lutMap.getX(), UnitManager.getDecimalsWithCRS(resourceCRS));
                        String y = Numbers.doubleToString(lutMap.getY(), UnitManager.getDecimalsWithCRS(resourceCRS));
                        double z = lutMap.getZ();
                        String zS = Numbers.doubleToString(z, 3);

                        // Min and max track the transformed Z of every point, including the last,
                        // so the reported height is in display coordinates.
                        if(minZ==null){
                            minZ = z;
                        }else if(minZ> z){
                            minZ = z;
                        }

                        if(maxZ==null){
                            maxZ = z;
                        }else if(maxZ< z){
                            maxZ = z;
                        }
                        StringList = new String[]{ pointID
                                , x
                                , y
                                , zS
                                , ""
                                , ""
                                , "" };
                        profileDetails.add(StringList);
                    }else{
                        ProfilePoint pf_1 = (ProfilePoint)profilePoints.get(i);
                        ProfilePoint pf_2 = (ProfilePoint)profilePoints.get(i+1);

                        String pointID = "" + pf_1.getObjectId();

                        Coord3dDouble lutMap = ControlPanel.transformCoordinate(pf_1.getCoord(), MetricCRS, resourceCRS);

                        String x = Numbers.doubleToString(lutMap.getX(), UnitManager.getDecimalsWithCRS(resourceCRS));
                        String y = Numbers.doubleToString(lutMap.getY(), UnitManager.getDecimalsWithCRS(resourceCRS));
                        double z = lutMap.getZ();
                        String zS = Numbers.doubleToString(z, 3);

                        if(minZ==null){
                            minZ = z;
                        }else if(minZ> z){
                            minZ = z;
                        }

                        if(maxZ==null){
                            maxZ = z;
                        }else if(maxZ< z){
                            maxZ = z;
                        }
                        // Each segment's horizontal distance is summed into the profile length.
                        // For example, with three points and steps of 4 and 6, i=0 adds 4, i=1
                        // adds 6, and i=2 is the last point, giving 10.
                        double deltaXY = ProfilePoint.getDeltaXY(pf_1, pf_2);
                        totalLengthProf += deltaXY;
                        double deltaZ = ProfilePoint.getDeltaZ(pf_1, pf_2);
                        double slope = ProfilePoint.getSlope(pf_1, pf_2);

                        String deltaXY_String = UnitManager.getUnitValue1(deltaXY, 3, false, false, null, null);
                        String deltaZ_String = UnitManager.getUnitValue1(deltaZ, 3, false, false, null, null);
                        // Deltas go through the unit manager with 3 decimals, while the slope is
                        // printed as a plain number with 2 decimals.
                        String slopeString = Numbers.doubleToString(slope, 2);

                        StringList = new String[]{ pointID
                                , x
                                , y
                                , zS
                                , deltaXY_String
                                , deltaZ_String
                                , slopeString };
                        profileDetails.add(StringList);
                    }
                }

                reportComponent.setSubInfoName(Settings.getLanguage("cross_sections.label.profile", "Profile"));

                String totalLengthS = UnitManager.getUnitValue1(totalLengthProf, 3, true, false, null, null);
                reportComponent.setSubInfoParameter(Settings.getLanguage("cross_sections.label.length", "Length"), totalLengthS);

                // Height is the Z range over all points; for example, Z values 12.0, 15.5 and 13.0
                // give 15.5 - 12.0 = 3.5.
                double height = maxZ - minZ;
                String heightString = UnitManager.getUnitValue1(height, 3, true, false, null, null);
                reportComponent.setSubInfoParameter(Settings.getLanguage("cross_sections.label.height", "Height"), heightString);
            }

            // Always set, even without points, so the table at least contains its header row.
            reportComponent.setDetails(profileDetails.toArray(new String[0][]));

        }catch (Exception e){
            // Reached by any failure above, including a snapshot array of unexpected shape; fields
            // already set stay set.
            Message.printError("ReportSection", e, "Error while fill report information");
        }
    }
}
