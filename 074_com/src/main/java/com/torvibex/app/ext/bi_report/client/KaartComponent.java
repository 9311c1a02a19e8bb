/*
 * Renders a map of a data set to an image file through a named print template. saveKaart checks
 * for the Orbit module client, the data set's extent and the template named by the TEMPLATE
 * attribute, and logs an error and returns false when any is missing. It then opens a temporary
 * viewport sized from VIEW_WIDTH and VIEW_HEIGHT over the extent plus a margin, showing either the
 * main viewport's layers or a list built from DATASETS. printToImage builds portrait and landscape
 * block lists through buildPrintBlocks, renders the template's preview block as a page image and
 * writes it with LZW compression. Afterwards saveKaart closes the viewport and returns the print
 * result.
 */
package com.torvibex.app.ext.bi_report.client;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.printlayout.Margins;
import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.orbitx.uif.printlayout.PrintBlockList;
import com.torvibex.orbitx.uif.printlayout.border.LineBorder;
import com.torvibex.orbitx.uif.printlayout.content.LegendPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ScaleBarPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.TextPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlock;
import com.torvibex.orbitx.uif.printlayout.content.ViewportPrintBlockControlPanel;
import com.torvibex.orbitx.uif.printlayout.layout.VerticalPrintBlock;
import com.torvibex.orbitx.uif.printlayout.template.TemplateFactory;
import com.torvibex.orbitx.uif.printlayout.util.PageImage;
import com.torvibex.orbitx.uif.printmanager.PrintData;
import com.torvibex.orbitx.uif.printmanager.PrintManager;
import com.torvibex.orbitx.uif.printmanager.layout.DynamicTemplate;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.BandCachedImage;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Class that allows to create a map from several layers and external attributes
 */

public final class KaartComponent {

      /**
       * Every member is static, so the class is never instantiated.
       */
      private KaartComponent(){}

      /**
       * Saves a map with the supplied attributes to a file
       *
       * @param map Table of attributes
       * @param bestand File to write the map image to
       * @return True if map was created correctly, false otherwise
       * @throws Exception when fails to process the rest
       */
      public static boolean saveKaart(Application torviBex, File bestand, DataObjectMap map, I_DataSet dataSet) throws Exception {

            // Missing inputs below are reported through Message and a false return. A non-numeric
            // VIEW_WIDTH, VIEW_HEIGHT or FACTOR_MARGIN instead throws NumberFormatException to the
            // caller.
            I_OrbitModuleClient client = null;

            // Check if client is present
            client = torviBex.findExtension(I_OrbitModuleClient.class);
            if (client == null) {
                  Message.printError("KaartComponent","Geen orbit module gevonden");
                  return false;
            }

            // Check dataset
            Rectangle2D gebied = null;
            // The data set supplies the extent to zoom to and, when DATASETS is given, also the
            // first layer of the new layer list.
            if (dataSet == null) {
                  Message.printError("KaartComponent", "Geen dataset gevonden om naar te zomen");
                  return false;
            }

            Coord2dDouble[] minMax = dataSet == null ? null : dataSet.getBounds().getMinMax2D();
            // Turns the min and max corners into an x, y, width, height rectangle; e.g. min
            // (10,20) and max (110,70) give width 100 and height 50.
            gebied = minMax == null ? null : new Rectangle2D.Double(minMax[0].getX(),minMax[0].getY(),minMax[1].getX()-minMax[0].getX(),minMax[1].getY()-minMax[0].getY());
            if (gebied == null) {
                  Message.printError("KaartComponent", "Geen gebied gevonden om naar te zomen");
                  return false;
            }

            // Vind de template
            String templateNaam = map.getString("TEMPLATE", null);
            // A missing or whitespace-only TEMPLATE value stops here, before the templates folder
            // is scanned.
            if (templateNaam == null || templateNaam.trim().length() == 0) {
                  Message.printError("KaartComponent", "Geen 'TEMPLATE' gevonden");
                  return false;
            }
            Message.print("KaartComponent", "De template die gebruikt wordt '" + templateNaam + "'");

            DynamicTemplate template = findTemplate(templateNaam);
            if( template == null )  {
                  Message.printError("KaartComponent", "Geen template gevonden in de folder 'templates'");
                  return false;
            }

            // View definition aanmaken
            ViewDefinition viewdef = client.getClientManager().getViewport().getViewDefinition();

            // Both sizes default to 500 when the attribute is absent.
            int viewWidth = Integer.parseInt(map.getString("VIEW_WIDTH", "500"));
            int viewHeight = Integer.parseInt(map.getString("VIEW_HEIGHT", "500"));

            // The new view takes the system unit and render resolution of the main viewport's
            // view, so only its size and bounds differ from it.
            ViewDefinition vd = new ViewDefinition(viewWidth, viewHeight, viewdef.getSystemUnit(), viewdef.getRenderResolution());

            // Without DATASETS, the layer list the main viewport returns is used as it is.
            LayerList layerList = client.getClientManager().getViewport().getLayerList();

            // Als we datasets hebben opgeven...dan creëren we een kopie van de layerlist!!
            String datas = map.getString("DATASETS","");
            Message.print("KaartComponent", "De lijst van datasets is '"+datas+"'");

            // With DATASETS given, a new list holds the source data set first, followed by each
            // name that Strings.split returns for the delimiters ',' and ';', in that order; e.g.
            // "a;b" gives the source set, then a, then b.
            if (datas.length() > 0) {
                  String [] datasets = Strings.split(datas, ",;");
                  layerList = new LayerList();
                  layerList.add(new DataSetLayer(dataSet.getDataSetName()));
                  for ( int i = 0; i < datasets.length; i++) layerList.add(new DataSetLayer(datasets[i]));
            }
            Message.print("KaartComponent", "Lijst met layers : "+layerList.toString());

            // FACTOR_MARGIN defaults to 0.05 and is a fraction of the extent's larger side.
            double factor = Double.parseDouble(map.getString("FACTOR_MARGIN","0.05"));
            Message.print("KaartComponent", "Factor margin is : "+factor);
            SpatialBounds sbInit = SpatialBounds.fromXY(gebied.getMinX(),gebied.getMinY(),gebied.getMaxX(),gebied.getMaxY());
            Coordinate mnInit = sbInit.getMin2D();
            Coordinate mxInit = sbInit.getMax2D();

            // Marge toevoegen
            double afstand = Math.max(mxInit.getX()-mnInit.getX(), mxInit.getY()-mnInit.getY())*factor;

            // These padded bounds become both the area of the new view and, through printToImage,
            // the focus area of each print block.
            SpatialBounds sb = SpatialBounds.fromXY(gebied.getMinX()-afstand, gebied.getMinY()-afstand, gebied.getMaxX()+afstand, gebied.getMaxY()+afstand);
            vd.setBoundsSystemArea(sb);

            // Viewport aanmaken
            I_Viewport vp = client.getClientManager().getOrbitClient().openViewport("BI_KaartComponent",vd);
            vp.setLayerList(layerList);

            // Viewport component aanmaken
            ViewportComponent vpc = new ViewportComponent(vp,false,false);

            // Kaart wegschrijven als een afbeelding
            String pad = bestand.getPath();
            Message.print("KaartComponent", "Opslaan van de kaart als '"+pad+"'");
            // The logged scale is the reciprocal of the view scale; e.g. a view scale of 0.001 is
            // logged as 1000.0.
            Message.print("KaartComponent", "Schaal is "+(1./vp.getViewDefinition().getScale()));
            Message.print("KaartComponent", "Gebied is "+vp.getViewDefinition().getWorkSet().getSpatialBounds());
            // Only the file name, not the full path, is passed on as the title text of the print.
            boolean bReturn = printToImage(client, pad, template, bestand.getName(), sb, vpc);

            // The viewport is closed whatever printToImage returned.
            client.getClientManager().getOrbitClient().closeViewport("BI_KaartComponent");

            return bReturn;
      }

      /**
       * Looks up a dynamic template with a certain name
       *
       * @param templateName Name of the template to find
       */
      private static DynamicTemplate findTemplate(String templateName) {
            // Scans the templates folder again on every call and returns the first template whose
            // name matches case-insensitively. An exception is logged and, like a missing match,
            // gives null.
            try {

                  // <SYSTEMPATH> is expanded through the settings meta mappings before the folder
                  // is checked.
                  String path = Settings.replaceMetaMappings("<SYSTEMPATH>/templates");

                  DynamicTemplate[] templates = TemplateFactory.checkDirectory(path);
                  // A null result is handled as an empty folder so the loop below needs no extra
                  // check.
                  if (templates == null) templates = new DynamicTemplate[0];

                  for (int i = 0; i < templates.length; i++) {
                        DynamicTemplate temp = templates[i];
                        if (temp.getName().equalsIgnoreCase(templateName)) {
                              return temp;
                        }
                  }

            } catch (Exception ex) {
                  Message.printError("KaartComponent", ex, "Fout bij het opzoeken van een template");
            }	return null;
      }

      /**
       * Builds a number of print blocks from the map
       *
       */
      private static PrintBlockList buildPrintBlocks(I_OrbitModuleClient client, ViewportPrintBlock vpb, String naam) {

            // Called once per orientation with that orientation's map block. Each call creates its
            // own title, scale, date, legend, information and scale bar blocks around that map
            // block.
            PrintBlockList pbl = new PrintBlockList();

            Font generalFont = new Font("Helvetica",Font.PLAIN,9);
            Font titleFont = new Font("Helvetica", Font.ITALIC, 18);

            // Titel
            TextPrintBlock tittel = new TextPrintBlock(titleFont,naam,Color.black);
            tittel.setName("TITLE");
            pbl.add(tittel);

            // Schaal berekenen
            double schaal = 1./client.getClientManager().getViewport().getViewDefinition().getScale();
            String schaalStr = "1/"+Numbers.doubleToString(schaal,0);
            TextPrintBlock pbschaal = new TextPrintBlock(generalFont, schaalStr, Color.black);
            pbschaal.setName("SCALE");
            pbl.add(pbschaal);

            // Datum geven ...
            SimpleDateFormat formaat = new SimpleDateFormat("dd.MM.yyyy");
            String datum = formaat.format(new Date());
            TextPrintBlock pbDatum = new TextPrintBlock(generalFont, datum, Color.black);
            pbDatum.setName("DATE");
            pbl.add(pbDatum);

            // De kaart
            vpb.setName("MAP");
            pbl.add(vpb);
            vpb.setScaleText("", pbschaal);

            // Legende (als die er is)
            try {
                  // If building the legend fails, the error is logged and the legend is left out,
                  // and the information field and scale bar are still added.
                  PrintBlock legenda = null;
                  LayerList layerList = vpb.getLayerList();

                  // Falls back to the viewport's own layer list when the block has none of its
                  // own.
                  if (layerList == null) {
                        layerList = vpb.getViewport().getLayerList();
                  }

                  if (layerList != null) {
                        DataSetList dataSetList = client.getClientManager().getDataSetList();
                        legenda = LegendPrintBlock.create(layerList,vpb.getViewport().getOrbitClient(),null,dataSetList);
                        legenda.setMargins(new Margins(4,4,4,4));
                        legenda.setBorder(new LineBorder(Color.black, 0.75));
                        legenda.setName("MAP_LEGEND");
                        pbl.add(legenda);
                  }
            } catch (Exception ex) {
                  Message.printError("KaartComponent", ex, "Fout bij het aanmaken van 'legend print block'");
            }

            // Lege informatieveld verticaal toevoegen
            VerticalPrintBlock vpbt = new VerticalPrintBlock();
            vpbt.setMargins(new Margins(4,4,4,4));

            // Leeg laten ...

            String [] lines = new String[0];
            VerticalPrintBlock ppb = new VerticalPrintBlock();
            ppb.add(vpbt);
            ppb.setName("INFORMATION3");
            pbl.add(ppb);

            // Rand aan het kaartblok
            vpb.setMargins(new Margins(0.75, 0.75, 0.75, 0.75));
            vpb.setBorder(new LineBorder(Color.black, 0.75));

            // Scalebar
            ScaleBarPrintBlock scaleBarPB = new ScaleBarPrintBlock(0, null, vpb.getName());
            scaleBarPB.setName("SCALEBAR");
            pbl.add(scaleBarPB);

            return pbl;
      }

      /**
       * Print the document to a file.
       * The extent of the print is set when called
       */
      private static boolean printToImage(I_OrbitModuleClient client, String filename, DynamicTemplate template, String pName, SpatialBounds sb, ViewportComponent vpc) {

            // The print data gets a portrait and a landscape block list, and its target preview
            // block is rendered as a single page image and written to filename. Any exception is
            // logged and gives false.
            Message.print("KaartComponent", "Maken van een afdruk met template '"+template.getFileName()+"'");

            try {

                  PrintManager printManager = client.getClientManager().getStandardFunctions().getPrintFunction().getPrintManager();
                  ViewportComponent vc = vpc;
                  SpatialBounds focusView = sb;
                  String naam = pName;
                  DynamicTemplate temp = template;
                  PrintManager pm = printManager;
                  I_OrbitModuleClient omc = client;
                  String name = "Kaart";
                  String selectedFilename = filename;

                  // Printblock aanmaken
                  ViewportPrintBlock vpbPortrait = new ViewportPrintBlock(vc.getViewport(), true);
                  vpbPortrait.getPrintView().setFocusArea(focusView);
                  // Overlays toevoegen
                  I_ViewportOverlay[] overlays = vc.getOverlays();
                  vpbPortrait.setOverlays(overlays);

                  PrintBlockList pblPort = buildPrintBlocks(omc, vpbPortrait, naam);

                  // Printblock aanmaken
                  ViewportPrintBlock vpbLandscape = new ViewportPrintBlock(vc.getViewport(), false);
                  vpbLandscape.getPrintView().setFocusArea(focusView);
                  // Overlays toevoegen
                  vpbLandscape.setOverlays(overlays);

                  PrintBlockList pblLand = buildPrintBlocks(omc, vpbLandscape, naam);

                  // --- PRINTDATA
                  PrintData pd = new PrintData(name, temp, pblPort, pblLand, true);

                  // Controlepaneel creëren op basis van beide viewportblokken
                  // Opbouwen van die informatie
                  ViewportPrintBlockControlPanel viewportPrintBlockControlPanel = new ViewportPrintBlockControlPanel(pm);
                  viewportPrintBlockControlPanel.addView(vpbPortrait);
                  viewportPrintBlockControlPanel.addView(vpbLandscape);
                  pd.setControlPanel(viewportPrintBlockControlPanel.getComponent());

                  // -- PRINTEN
                  viewportPrintBlockControlPanel.preparePrint();

                  // Pagina-niveau gegevens uitlezen van het layout-bestand en bewaren in de printInfo
                  temp.getPageManager().copyTo(printManager.getPageManager());

                  PrintBlock pb = pd.getTargetPreviewPrintBlock();
                  PageImage pgi = new PageImage(printManager.getPageManager(), pb, 1, 1, 300.);
                  BandCachedImage b = new BandCachedImage(pgi, 100, 1);

                  // Write the image to a file ...
                  Properties customProps = new Properties();
                  // LZW compression is requested through a custom property handed to the image
                  // writer.
                  customProps.setProperty("compression", "lzw");
                  Message.print("KaartComponent", "Opslaan afbeelding als '"+selectedFilename+"' ("+pgi.getWidth()+","+pgi.getHeight()+")");
                  WriteStatus ws = ImageWriteManager.write(selectedFilename, b, customProps, null);
                  // A null status counts as success. A non-null status is logged, and the
                  // method returns false.
                  if (ws == null) return true;
                  Message.print("KaartComponent", "Write status is : "+ws.toString());

            } catch (Exception e) {
                  Message.printError("KaartComponent", e, "Fout bij het wegschrijven van de afdruk");
                  return false;
            }

            // Reached only when the writer returned a non-null status.
            return false;
      }

}
