package com.torvibex.orbitx.driver.spatialsql;

import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.object.ObjectIdRestriction;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.mutable.MInteger;

import java.sql.ResultSet;

/**
 * Reads objects from the rows of a query made by SpatialTable.createSelectQuery: the object-id
 * columns, then the attributes of the mask, then the spatial columns.
 */
final class ObjectReader {

  /**
   * Reads the object of the current row.
   * @param table the spatial table queried
   * @param rs the query result, on the row
   * @param column 1-based column of the object-id, advanced past the fields read; null to start at the first column
   * @param spatial true when the query holds the spatial columns
   * @param objectIdRestriction identifiers to accept, or null for all
   * @param alpha true when the query holds the attributes of the mask
   * @param attributeDefinitions the attribute definitions of the table
   * @param mask one flag per attribute, true for those in the query
   * @return the object, with one attribute set (unread attributes null); null when its identifier is not accepted
   */
  static SpatialInformationObject a(SpatialTable table, ResultSet rs, MInteger column, boolean spatial, ObjectIdRestriction objectIdRestriction,
      boolean alpha, AttributeSetDefinition attributeDefinitions, boolean[] mask) throws Exception {
    MInteger i = (column == null) ? new MInteger(1) : column;
    long objectId = table.readObjectId(rs,i);
    if(objectIdRestriction != null && !objectIdRestriction.contains(objectId)) return null;
    Object[] values = new Object[attributeDefinitions.size()];
    if(alpha) {
      for(int k=0; k<mask.length; k++) {
        if(!mask[k]) continue;
        AttributeDefinition a = attributeDefinitions.get(k);
        Object value = (a.getType() == 8) ? table.getDatabase().getConnection().getString(rs,i.get()) : rs.getObject(i.get());
        values[k] = AttributeValue.convert(value,a.getType(),null);
        i.increase();
      }
    }
    SpatialObject spatialObject = spatial ? table.getSpatialPlugin().readSpatialObject(rs,i) : null;
    AttributeSet[] sets = alpha ? new AttributeSet[] { new AttributeSet(attributeDefinitions.getId(),1,values) } : new AttributeSet[0];
    return new SpatialInformationObject(objectId,spatialObject,sets);
  }

  private ObjectReader() {
  }
}
