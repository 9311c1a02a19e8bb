/*
 * Holds one measured geometry with its CRS identifier, along with four per-object maps
 * (attributes, properties, selection files and spatial attributes), a parent flag, a group id and
 * an optional linked ObjectWrapper. The constructor rejects a null CRS or geometry, and
 * setSpatialObject ignores null, so the geometry is never null afterwards. Accessors that need a
 * single coordinate only work on SpatialPoint geometry and return null otherwise. The copy methods
 * copy the geometry, but they copy each map entry by entry, so values and the wrapper are shared.
 * CRS changes go through CRSSpatialObject.
 */
package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.draw.MeasureObjectUtil;
import com.torvibex.tool.message.Message;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

public class MeasureObject
{

    /**
     * The CRS of spatialObject's coordinates. Only the constructor sets it, so replacing the
     * geometry must keep the same CRS.
     */
    private String crs;
    private SpatialObject spatialObject;
    private boolean parentObject;
    /**
     * -1 until setGroupId is called.
     */
    private int groupId;
    /**
     * Insertion-ordered, whereas properties and spatialAttributes are TreeMaps iterated in sorted
     * key order.
     */
    private LinkedHashMap<String, String> attributes;
    private TreeMap<String, Object> properties;
    private LinkedHashMap<String, String> selectionFiles;
    private TreeMap<String, Object> spatialAttributes;
    /**
     * May stay null. Copies share this same reference.
     */
    private ObjectWrapper linkedWrapper;

    /**
     * Throws RuntimeException on a null CRS or geometry instead of allowing a partly built object.
     */
    public MeasureObject(final String crs, final SpatialObject spatialObject)
    {
        if (crs == null)
        {
            throw new RuntimeException("MeasureObject : CRS can't be null!");
        }
        if (spatialObject == null)
        {
            throw new RuntimeException("MeasureObject : SpatialObject can't be null!");
        }

        this.crs = crs;
        this.spatialObject = spatialObject;
        this.parentObject = false;
        this.groupId = -1;

        this.attributes = new LinkedHashMap<String, String>();
        this.properties = new TreeMap<String, Object>();
        this.selectionFiles = new LinkedHashMap<String, String>();
        this.spatialAttributes = new TreeMap<String, Object>();
    }

    public String getCRS()
    {
        return crs;
    }

    public SpatialObject getSpatialObject()
    {
        return spatialObject;
    }

    /**
     * A null argument is ignored silently and keeps the current geometry.
     */
    public void setSpatialObject(final SpatialObject spatialObject)
    {
        if (spatialObject == null)
        {
            return;
        }
        this.spatialObject = spatialObject;
    }

    public SpatialObject copySpatialObject()
    {
        return this.spatialObject.copy();
    }

    public Coordinate[] listCoordinates()
    {
        return spatialObject.listCoordinates();
    }

    /**
     * Only point geometry yields a coordinate, so lines and areas give null here without
     * attempting a transform.
     */
    public CRSCoordinate transformCoordinateTo(final String outputCRS)
    {
        CRSCoordinate inputCRSCoords = getCRSCoordinate();
        if (inputCRSCoords == null)
        {
            return null;
        }

        return inputCRSCoords.transformTo(outputCRS);
    }

    public CRSCoordinate getCRSCoordinate()
    {
        if (spatialObject instanceof SpatialPoint)
        {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            // Copies the first coordinate so that the returned CRSCoordinate does not alias the
            // stored geometry.
            return new CRSCoordinate(crs, spatialPoint.getCoordinate(0).copy());
        }
        else
        {
            return null;
        }
    }

    public CRSCoordinate getCRSCoordinateFromBounds()
    {
        // Uses the centre of the bounds, so unlike getCRSCoordinate it works for lines and areas
        // too.
        return new CRSCoordinate(crs, spatialObject.getBounds().getCenter3D());
    }

    public CRSCoordinate getCRSCoordinateForFocusViews(final MeasureManager measureManager)
    {
        return MeasureObjectUtil.getCRSCoordinateForFocusViews(measureManager, crs, spatialObject);
    }

    public CRSCoordinate getCRSCoordinateStartOrEnd(final boolean getStart)
    {
        return MeasureObjectUtil.getCRSCoordinateStartOrEnd(this, getStart);
    }

    /**
     * With copy false, the live coordinate of the point is returned, and changing it changes this
     * object's geometry.
     */
    public Coordinate getCoordinate(final boolean copy)
    {
        if (spatialObject instanceof SpatialPoint)
        {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            if (!copy)
            {
                return spatialPoint.getCoordinate(0);
            }
            else
            {
                return spatialPoint.getCoordinate(0).copy();
            }
        }
        else
        {
            return null;
        }
    }

    public OPoint3D getPoint()
    {
        if (spatialObject instanceof SpatialPoint)
        {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            return OPoint3D.fromCoordinate(spatialPoint.getCoordinate(0), true);
        }
        else
        {
            return null;
        }
    }

    /**
     * The result carries only the transformed geometry and its CRS. Attributes, properties, group
     * id, parent flag and wrapper are not carried over; copyAndTransformMeasureObject does carry
     * them.
     */
    public MeasureObject transformTo(final String targetCRS)
    {
        CRSSpatialObject outputCRSObject = new CRSSpatialObject(crs, spatialObject).transformTo(targetCRS);
        return new MeasureObject(outputCRSObject.getCRS(), outputCRSObject.getObject());
    }

    /**
     * The geometry (same as getSpatialObject).
     */
    public SpatialObject getObject()
    {
        return spatialObject;
    }

    public CRSSpatialObject getCRSSpatialObject()
    {
        // Copies the geometry so the caller can change it without affecting this object.
        return new CRSSpatialObject(crs, spatialObject.copy());
    }

    /**
     * Meant for point objects, since getCoordinate returns null for any other geometry.
     */
    public OPoint3D transformToPoint(final String outputCRS)
    {
        Coordinate coord = getCoordinate(true);
        Coordinate transCoord = CRSTransform.transformCoordinate(coord, crs, outputCRS);

        return OPoint3D.fromCoordinate(transCoord, true);
    }

    public SPath getSPath()
    {
        return this.spatialObject.getPath().copy(true);
    }

    /**
     * Compares the geometry's int type code with the given code.
     */
    public boolean sameObjectType(final int measureType)
    {
        if (spatialObject.getType() == measureType)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isSpatialPoint()
    {
        return spatialObject instanceof SpatialPoint;
    }

    public boolean isSpatialLine()
    {
        return spatialObject instanceof SpatialLine;
    }

    public boolean isSpatialArea()
    {
        return spatialObject instanceof SpatialArea;
    }

    public boolean isParentObject()
    {
        return parentObject;
    }

    public void setParentObject(final boolean parentObject)
    {
        this.parentObject = parentObject;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(final int groupId)
    {
        this.groupId = groupId;
    }

    public ObjectWrapper getLinkedWrapper()
    {
        return linkedWrapper;
    }

    public void setLinkedWrapper(final ObjectWrapper wrapper)
    {
        linkedWrapper = wrapper;
    }

    public LinkedHashMap<String, String> getAttributes()
    {
        return attributes;
    }

    /**
     * A null argument clears the current map in place, which also empties it for anyone holding
     * the old reference. A non-null map is adopted by reference, not copied.
     */
    public void setAttributes(final LinkedHashMap<String, String> attributesList)
    {
        if (attributesList == null)
        {
            attributes.clear();
            return;
        }
        attributes = attributesList;
    }

    public void addAttribute(final String key, final String value)
    {
        attributes.put(key, value);
    }

    public TreeMap<String, Object> getProperties()
    {
        return properties;
    }

    /**
     * Same rule as setAttributes: null clears in place, otherwise the caller's TreeMap becomes the
     * stored one.
     */
    public void setProperties(final TreeMap<String, Object> measureProperties)
    {
        if (measureProperties == null)
        {
            properties.clear();
            return;
        }
        properties = measureProperties;
    }

    public LinkedHashMap<String, String> getSelectionFiles()
    {
        return selectionFiles;
    }

    /**
     * Unlike addAttribute and addSpatialAttribute, a null key or value is ignored here.
     */
    public void addSelectionFile(final String key, final String value)
    {
        if (key == null || value == null)
        {
            return;
        }
        selectionFiles.put(key, value);
    }

    /**
     * Same null-clears, otherwise-adopt rule as the other map setters.
     */
    public void setSelectionFiles(final LinkedHashMap<String, String> selectionFileList)
    {
        if (selectionFileList == null)
        {
            selectionFiles.clear();
            return;
        }
        selectionFiles = selectionFileList;
    }

    public TreeMap<String, Object> getSpatialAttributes()
    {
        return spatialAttributes;
    }

    public void addSpatialAttribute(final String key, final Object value)
    {
        spatialAttributes.put(key, value);
    }

    /**
     * Same null-clears, otherwise-adopt rule as the other map setters.
     */
    public void setSpatialAttributes(final TreeMap<String, Object> spatialAttribList)
    {
        if (spatialAttribList == null)
        {
            spatialAttributes.clear();
            return;
        }
        spatialAttributes = spatialAttribList;
    }

    /**
     * The geometry is copied, but each map is rebuilt by putting the same value objects, so
     * mutable values are shared with the original. The TreeMap copies keep sorted order and the
     * LinkedHashMap copies keep insertion order.
     */
    public MeasureObject copyMeasureObject()
    {
        MeasureObject newMeasureObject = new MeasureObject(this.crs, this.spatialObject.copy());
        newMeasureObject.parentObject = this.parentObject;
        newMeasureObject.groupId = this.groupId;
        newMeasureObject.linkedWrapper = this.linkedWrapper;

        for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.attributes.put(key, attributes.get(key));
        }

        for (Iterator<String> iterator = properties.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.properties.put(key, properties.get(key));
        }

        for (Iterator<String> iterator = selectionFiles.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.selectionFiles.put(key, selectionFiles.get(key));
        }

        for (Iterator<String> iterator = spatialAttributes.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.spatialAttributes.put(key, spatialAttributes.get(key));
        }

        return newMeasureObject;
    }

    /**
     * The copy is transformed, so this object's geometry stays unchanged. The new object is
     * labelled with targetCRS as given, rather than with the CRS reported by the transformed
     * CRSSpatialObject as transformTo does.
     */
    public MeasureObject copyAndTransformMeasureObject(final String targetCRS)
    {
        CRSSpatialObject inputCRSSpatialObject = new CRSSpatialObject(this.crs, this.spatialObject.copy());
        CRSSpatialObject newCRSSpatialObject = inputCRSSpatialObject.transformTo(targetCRS);
        SpatialObject newSpatialObject = newCRSSpatialObject.getObject();

        MeasureObject newMeasureObject = new MeasureObject(targetCRS, newSpatialObject);
        newMeasureObject.parentObject = this.parentObject;
        newMeasureObject.groupId = this.groupId;
        newMeasureObject.linkedWrapper = this.linkedWrapper;

        for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.attributes.put(key, attributes.get(key));
        }

        for (Iterator<String> iterator = properties.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.properties.put(key, properties.get(key));
        }

        for (Iterator<String> iterator = selectionFiles.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.selectionFiles.put(key, selectionFiles.get(key));
        }

        for (Iterator<String> iterator = spatialAttributes.keySet().iterator(); iterator.hasNext();)
        {
            String key = iterator.next();
            newMeasureObject.spatialAttributes.put(key, spatialAttributes.get(key));
        }

        return newMeasureObject;
    }

    /**
     * 
     * @param brief
     *            : boolean value ; If true, reduce the printing
     */
    public void print(final boolean brief)
    {
        Message.print("MeasureObject", "CRS = " + crs);
        Message.print("MeasureObject", "Spatial Object = " + spatialObject.getTypeDescription());

        // Print "parentObject"
        if (!brief)
        {
            Message.print("MeasureObject", "Parent Object? " + parentObject);
        }

        // Print "groupId"
        if (!brief)
        {
            Message.print("MeasureObject", "Group id = " + groupId);
        }

        // Print "linkedWrapper"
        if (!brief)
        {
            // Only reports that a wrapper exists, not what it holds.
            if (linkedWrapper != null)
            {
                Message.print("MeasureObject", "We have a linked object wrapper");
            }
        }

        // Print Attributes
        Message.print("MeasureObject", "Attributes :  " + attributes.size());
        String key;
        for (Iterator<String> iterator = attributes.keySet().iterator(); iterator.hasNext();)
        {
            key = iterator.next();
            String value = attributes.get(key);
            Message.print("MeasureObject", "  - Attribute : " + key + " --> " + value);
        }

        // Print Properties
        Message.print("MeasureObject", "Properies = " + properties.toString());

        // Print Selection files
        Message.print("MeasureObject", "Selection Files =  " + selectionFiles.size());
        for (Iterator<String> iterator = selectionFiles.keySet().iterator(); iterator.hasNext();)
        {
            key = iterator.next();
            String value = selectionFiles.get(key);
            Message.print("MeasureObject", "  - Selection File : " + key + " --> " + value);
        }

        // Print spatial attributes
        Message.print("MeasureObject", "Spatial Attributes = " + spatialAttributes.toString());
    }

}
