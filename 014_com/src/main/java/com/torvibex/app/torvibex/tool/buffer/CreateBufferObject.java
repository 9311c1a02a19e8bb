package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.spath.SPath;

import java.util.ArrayList;
import java.util.List;

/**
 * A buffer area with the source objects it was made from, whose attributes it can take over.
 */
public final class CreateBufferObject {

    private final SPath spath;
    private final List<SpatialInformationObject> sios = new ArrayList<SpatialInformationObject>();

    /**
     * @param spath the buffer area
     */
    public CreateBufferObject(SPath spath) {
        this.spath = spath;
    }

    /**
     * @return the buffer area
     */
    public SPath getSPath() {
        return spath;
    }

    /**
     * Link a source object.
     * @param sio the source object
     */
    public void addSIO(SpatialInformationObject sio) {
        sios.add(sio);
    }

    /**
     * Link source objects.
     * @param objects the source objects
     */
    public void addSIOs(List<SpatialInformationObject> objects) {
        sios.addAll(objects);
    }

    /**
     * @return the linked source objects, in the order they were linked
     */
    public List<SpatialInformationObject> getSIOs() {
        return sios;
    }

    /**
     * @return the attribute sets of all linked source objects, in order (none when no object has
     *         any)
     */
    public AttributeSet[] getSets() {
        List<AttributeSet> sets = new ArrayList<AttributeSet>();
        for (SpatialInformationObject sio : sios) {
            for (AttributeSet set : sio.listAttributeSets()) {
                sets.add(set);
            }
        }
        return sets.toArray(new AttributeSet[0]);
    }
}
