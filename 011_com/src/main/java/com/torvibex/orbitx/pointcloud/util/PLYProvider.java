/*
 * Adapts a PLY file to the point cloud provider interface, handing out its vertices one at a time
 * as cloud points. The constructor calls rewind, which opens a fresh PLYReader and derives the
 * point attributes, the reusable output point and the colour channel indices from the first vertex
 * attribute set. nextPoint then fills that single point from each vertex read, and close ends the
 * read and logs how many points were delivered. rewind must succeed before nextPoint is called,
 * because nextPoint uses the reader and arrays that rewind builds.
 */
package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbitx.driver.ply.PLYReader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.message.Message;

public final class PLYProvider implements PointCloudProvider {

     private String fileName;
     private PLYReader reader;
     private AttributeSetDefinition vertexAttributeSet;
     private PointAttribute[] pointAttributes;
     private boolean hasColorChannels;
     private int redIndex, greenIndex, blueIndex;
     private CloudPoint currentPoint;
     private int pointsRead;

     public PLYProvider(String fileName) throws Exception {
          this.fileName = fileName;
          this.reader = null;
          try {
               // If opening fails, close releases any partly opened reader before the exception is
               // rethrown, so a failed constructor leaves no open file.
               rewind();
          } catch(Exception e) {
               close();
               throw e;
          }
     }

     @Override
     public final void rewind() throws Exception {
          // Closing first lets rewind be called at any time to restart from the first vertex,
          // without leaving the previous file open.
          close();

          this.reader = new PLYReader(fileName);
          this.reader.openFile();
          this.pointsRead=0;
          this.vertexAttributeSet=reader.getVertexModelDefinition().getAttributeSet(0);

          pointAttributes = new PointAttribute[vertexAttributeSet.size()];
          for(int i=0; i<pointAttributes.length; i++) {
               AttributeDefinition definition = vertexAttributeSet.get(i);
               // unknown attribute types default to type 4
               int type = 4;

               // Codes 1 to 7 are copied unchanged, so the chain only turns codes outside that
               // range into 4; the same codes choose the getter used for each attribute in
               // nextPoint.
               if(definition.getType()==1){
                    type = 1;
               }
               else if(definition.getType()==2){
                    type = 2;
               }
               else if(definition.getType()==3){
                    type = 3;
               }
               else if(definition.getType()==4){
                    type = 4;
               }
               else if(definition.getType()==5){
                    type = 5;
               }
               else if(definition.getType()==6){
                    type = 6;
               }
               else if(definition.getType()==7){
                    type = 7;
               }
               // The PLY property name serves as both names of the point attribute, and attribute
               // i matches vertex attribute i, an ordering that nextPoint depends on.
               pointAttributes[i] = new PointAttribute(definition.getName(), definition.getName(), type, null);
          }

          // One point object is built per rewind and overwritten by every nextPoint call, so a
          // caller must copy a returned point before asking for the next one.
          currentPoint = CloudPoint.createWithAttributes(pointAttributes);

          // Each channel is looked up by its long name first and by its one-letter name only if
          // that is missing; colour is enabled only when all three are found.
          redIndex = PointAttribute.indexOfName(pointAttributes, "red");
          if(redIndex<0)
               redIndex = PointAttribute.indexOfName(pointAttributes, "r");
          greenIndex = PointAttribute.indexOfName(pointAttributes, "green");
          if(greenIndex<0)
               greenIndex = PointAttribute.indexOfName(pointAttributes, "g");
          blueIndex = PointAttribute.indexOfName(pointAttributes, "blue");
          if(blueIndex<0)
               blueIndex = PointAttribute.indexOfName(pointAttributes, "b");
          hasColorChannels = (redIndex>=0) && (greenIndex>=0) &&
                  (blueIndex>=0);
          Message.print("PLYProvider", "Has 3 color channels? "+hasColorChannels);
     }

     @Override
     public final PointCloudReader hasReader() { return null; }

     @Override
     public final PointAttribute[] getPointAttributes() throws Exception {
          return pointAttributes;
     }


     @Override
     public final boolean hasPointData(String name) throws Exception {
          // The colour name is reported as present when the three channels exist, even though no
          // attribute carries that name.
          if(StandardAttributes.COLOR.hasName(name) && hasColorChannels)
               return true;
          return PointAttribute.hasAttributeName(pointAttributes, name);
     }

     @Override
     public final long getPointCountEstimate() throws Exception {
          return -1;
     }

     @Override
     public final CloudPoint nextPoint() throws Exception {
          SpatialInformationObject spatialObject;
          // readNextVertex gives null at the end of the data; the method then returns null and
          // pointsRead is left unchanged.
          if((spatialObject=reader.readNextVertex()) != null)  {
               pointsRead++;
               SpatialPoint point = (SpatialPoint)spatialObject.getSpatialObject();
               AttributeSet attributes = spatialObject.getAttributeSetAt(0);

               currentPoint.setX(point.getCoordinate(0).getX());
               currentPoint.setY(point.getCoordinate(0).getY());
               currentPoint.setZ(point.getCoordinate(0).getZ());

               // Index i addresses the point attribute, the vertex definition and the attribute
               // slot at once, so the three stay aligned only because rewind built them in the
               // same order.
               for(int i = 0; i<pointAttributes.length; i++) {
                    int tp = pointAttributes[i].getType();
                    AttributeValue av = currentPoint.getAttributeValue(i);
                    // take attribute value from spatial object, and copy it over
                    // into the cloud point attribute value.
                    if(tp==1)
                         av.setBoolean(attributes.getBooleanAt(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, false));

                    if(tp==2)
                         av.setInt1(attributes.getInt1At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, (byte) 0)& 0xFF);

                    if(tp==3)
                         av.setInt2(attributes.getInt2At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, (short) 0)& 0xFFFF);

                    if(tp==4)
                         av.setInt4(attributes.getInt4At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, 0));

                    if(tp==5)
                         av.setInt8(attributes.getInt8At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, (long) 0));

                    if(tp==6)
                         av.setFloat4(attributes.getFloat4At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, (float) 0.00));

                    if(tp==7)
                         av.setFloat8(attributes.getFloat8At(spatialObject, vertexAttributeSet, vertexAttributeSet.get(i), i, 0.00));
              }

               if(hasColorChannels) {
                    int r = currentPoint.getAttributeValue(redIndex).getInt1();
                    int g = currentPoint.getAttributeValue(greenIndex).getInt1();
                    int b = currentPoint.getAttributeValue(blueIndex).getInt1();

                    // Packs opaque ARGB from the three channel values; for example r=255, g=128,
                    // b=0 gives 0xFFFF8000.
                    int c = 0xFF000000 | ((r&0xFF) << 16) | ((g&0xFF) << 8) | (b&0xFF);
                    currentPoint.setColor(c);
               }

               return currentPoint;
          }
          return null;
     }

     @Override
     public final long skipPoints(long nb) throws Exception {
          // Skipping in a PLY file is done lazily.
          return StandardProvider.doLazySkipPoints(this, nb);
     }

     @Override
     public final void close() {
          // Closing twice is harmless, because reader is cleared at the end and the log and close
          // steps only run while it is set.
          if(reader != null)
               Message.print("PLYProvider", "Read "+pointsRead+" cloud points");
          if(reader!=null) {
               try {
                    reader.closeFile();
               } catch(Exception e) {
                    // A failure while closing is printed rather than thrown, so rewind and the
                    // constructor's cleanup still carry on.
                    Message.printError("PLYProvider", e, "Error while closing reader");
               }
          }
          reader = null;
     }

     public static boolean canOpen(String fileName) {
          String s;
          // Only the lower-cased extension is checked, so "SCAN.PLY" passes and the file contents
          // are never examined.
          s = fileName.toLowerCase();
          if(s.endsWith(".ply"))
               return true;
          return false;
     }

     public static PLYProvider open(String fileName) throws Exception {
          return new PLYProvider(fileName);
     }
}
