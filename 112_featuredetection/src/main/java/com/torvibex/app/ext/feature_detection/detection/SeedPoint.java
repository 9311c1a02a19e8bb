/*
 * Holds one seed location as a 3D coordinate, together with either a raw attribute array or a
 * SeedPointPointer that supplies attributes and a selection path. getSeedPoints builds seed points
 * of the attribute-array kind from a file. It reads the file's CRS and loads the file, then for
 * each object in the first model it transforms the first coordinate into the target CRS and
 * appends a SeedPoint to the caller's list.
 */
package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.app.ext.feature_detection.trees.SeedPointPointer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;

import java.util.LinkedHashMap;
import java.util.List;

public class SeedPoint {
    private Coord3dDouble coordinate;
    private Object[] attributes;
    private SeedPointPointer pointer;

    public SeedPoint(){}

    public SeedPoint(Coord3dDouble coordinate){
        this.coordinate=coordinate;
    }

    public SeedPoint(Coord3dDouble coordinate,Object[] attributes){
        this.coordinate=coordinate;
        this.attributes=attributes;
    }

    public SeedPoint(Coord3dDouble coordinate, SeedPointPointer pointer){
        this.coordinate=coordinate;
        this.pointer=pointer;
    }

    public Coord3dDouble getCoordinate() {
        return coordinate;
    }

    public Object[] getAttributes() {
        return attributes;
    }

    /**
     * Returns null and adds nothing when path is null, the CRS lookup or the file load fails, or
     * the file has no models; otherwise it returns the first model. The list is appended to and
     * never cleared. Each object is cast to SpatialInformationObject and only coords[0] is used,
     * so an object of another type, or one with no coordinates, throws out of the loop.
     */
    public static Model getSeedPoints(String path,String targetCRS,List<SeedPoint> seedPoints) {
        if(path==null)return null;
        String fs;
        Model[] ms=null;
        try {
            fs=DataSetCRS.getResourceCRS(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        try {
            MemoryDataSet mds=MemoryDataSet.loadFile(path);
            ms=mds.getModels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(ms==null||ms.length==0)return null;
        // only the first model of the file is read
        Model m=ms[0];
        List<?> objs=m.listObjects();
        for(int i=0;i<objs.size();i++){
            SpatialInformationObject obj=(SpatialInformationObject)objs.get(i);
            Coordinate[] coords=obj.getSpatialObject().listCoordinates();
            Coordinate coord = coords[0];
            seedPoints.add(new SeedPoint(Coord3dDouble.fromCoordinate(CRSTransform.transformCoordinate(coord,fs,targetCRS)),obj.getAttributeSetAt(0).getRawObjects()));
        }
        return m;
    }

    /**
     * Returns null for seed points built without a pointer, which includes every one that
     * getSeedPoints produces.
     */
    public LinkedHashMap<AttributeDefinition, Object> getAttributesFromPointer(){
        if(pointer==null)return null;
        return pointer.getAttributes();
    }

    public String getSelection(){
        if(pointer==null)return null;
        return pointer.getSelectionPath();
    }
}
