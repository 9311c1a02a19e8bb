package com.torvibex.orbitx.mesh.rendergl;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.rendergl.mesh.TexturePoint;
import com.torvibex.orbit.core.rendergl.mesh.TextureTriangle;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;

/**
 * Writes texture triangles as a TIN vector dataset (such as a .texmesh.ovf), through the resource
 * drivers: one 3D area model whose objects are the triangles (closed parts of three corners), each
 * with a "Texture" attribute set holding the texture position (U, V), normal (NX, NY, NZ) and ARGB
 * color of its three corners and its material. The CRS is written to the resource descriptor.
 */
public final class TextureTriangleFileWriter {

    /** The name of the model of the triangles. */
    static final String MODEL_NAME = "TextureTriangles";
    /** The name of the attribute set of the texture data. */
    static final String TEXTURE_SET = "Texture";
    /** The name of the material attribute (empty for none). */
    static final String MATERIAL = "Material";

    private TextureTriangleFileWriter() {
    }

    /** The attribute names of the texture data of corner 0, 1 or 2. */
    static String[] cornerAttributes(int corner) {
        return new String[] {"U" + corner, "V" + corner, "NX" + corner, "NY" + corner, "NZ" + corner, "Color" + corner};
    }

    /**
     * Write texture triangles to a file (replacing it).
     * @param fileName The file, of a format that a resource driver writes (such as .ovf)
     * @param crs The CRS of the triangle positions, null for none
     * @param triangles The triangles
     * @throws Exception The file cannot be written
     */
    public static void writeTriangleFile(String fileName, String crs, ArrayList<TextureTriangle> triangles) throws Exception {
        /* The model: 3D areas with the texture attribute set. */
        AttributeSetDefinition textureSet = new AttributeSetDefinition(1, TEXTURE_SET);
        for (int corner = 0; corner < 3; corner++) {
            String[] names = cornerAttributes(corner);
            for (int i = 0; i < names.length; i++)
                textureSet.add(new AttributeDefinition(names[i], null, (i == 5) ? 4 : 7, null));
        }
        textureSet.add(new AttributeDefinition(MATERIAL, null, 8, null));
        ModelDefinition definition = new ModelDefinition(1L, MODEL_NAME, CoordinateModel.CM_3D, 6, ModelDefinition.AREA);
        definition.addAttributeSet(textureSet);
        Model model = Model.create(definition);

        /* One object a triangle. */
        for (int i = 0; i < triangles.size(); i++) {
            TextureTriangle triangle = triangles.get(i);
            TexturePoint[] points = {triangle.getPoint0(), triangle.getPoint1(), triangle.getPoint2()};
            SPart part = new SPart(CoordinateModel.CM_3D);
            Object[] values = new Object[19];
            for (int k = 0; k < 3; k++) {
                OPoint3D p = points[k].getPosition();
                if (k == 0)
                    part.moveTo(CoordinateModel.CM_3D.createXYZ(p.getX(), p.getY(), p.getZ()));
                else
                    part.lineTo(CoordinateModel.CM_3D.createXYZ(p.getX(), p.getY(), p.getZ()));
                OPoint2D uv = points[k].getTexturePosition();
                OPoint3D normal = points[k].getNormal();
                values[k * 6] = Double.valueOf((uv == null) ? 0.0 : uv.getX());
                values[k * 6 + 1] = Double.valueOf((uv == null) ? 0.0 : uv.getY());
                values[k * 6 + 2] = Double.valueOf((normal == null) ? 0.0 : normal.getX());
                values[k * 6 + 3] = Double.valueOf((normal == null) ? 0.0 : normal.getY());
                values[k * 6 + 4] = Double.valueOf((normal == null) ? 0.0 : normal.getZ());
                values[k * 6 + 5] = Integer.valueOf(points[k].getColor());
            }
            part.close();
            values[18] = (triangle.getMaterial() == null) ? "" : triangle.getMaterial();
            model.addObject(new SpatialInformationObject(i + 1, new SpatialArea(SPath.fromPart(part)),
                new AttributeSet[] {new AttributeSet(1, 1, values)}), false);
        }

        /* Write through the driver of the file format, then the descriptor. */
        ResourceDataSet dataSet = new ResourceDataSet(fileName);
        try {
            dataSet.setModelBuffer(new Model[] {model}, true);
        }
        finally {
            dataSet.close();
        }
        if (crs != null)
            DataSetCRS.setResourceCRS(fileName, crs);
        ContentType.setResourceDataType(fileName, "TIN");
        Message.print("TextureTriangleFileWriter", "Wrote " + triangles.size() + " texture triangles to '" + fileName + "' (crs " + crs + ")");
    }
}
