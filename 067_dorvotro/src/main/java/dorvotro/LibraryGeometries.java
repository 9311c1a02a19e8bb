package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that stores the information of a COLLADA's LIBRARY GEOMETRIES
 * <p>
 * Set of containers of COLLADA Geometry elements, and optional copyright notices.
 */

public class LibraryGeometries {

    /**
     * Stays null when the library has no geometry child, so getGeometries returns null in that
     * case.
     */
    private List<Geometry> geometries;

    public List<Geometry> getGeometries() {
        return geometries;
    }

    /**
     * get de size of the lirbary
     * @return number of geometries
     */
    public int getLibrarySize() {
        return geometries.size();
    }


    /**
     * i must be in the range 0 to getLibrarySize() - 1.
     */
    public Geometry getGeometryObject(int i) {
        return geometries.get(i);
    }

    /**
     * Function that reads the elements of a LIBRARY GEOMETRIES and stores each geometry element
     * and its contents in this class
     *
     * HAS: <xs:attribute name="id" type="xs:ID" use="optional"/>
     * HAS: <xs:attribute name="name" type="xs:NCName" use="optional"/>
     *
     * TAGS: <asset>, <geometry>, <extra>
     *
     * @param LibGeomElement library_geometries element of a COLLADA file
     */
    public void getGeometriesInfo(Element LibGeomElement) {
        String elementName;
        // Only direct children named geometry are read. Text nodes and asset or extra children are
        // skipped.
        Node node = LibGeomElement.getFirstChild();
        while (node != null) {
            if (node.getNodeName().equals(ColladaGeometryTags.GEOMETRY)) {
                //Each node is a Geometry element
                if (geometries == null) {
                    geometries = new ArrayList<>();
                }
                // The geometry is added before its children are read, so a geometry without a
                // parsed mesh still counts toward the library size.
                Geometry geometry = new Geometry();
                geometries.add(geometry);

                // Get the attributes of the geometry element
                // Get the id attribute
                try {
                    geometry.setId(((Element) node).getAttribute(ColladaGeometryTags.ID));
                } catch (NullPointerException ne) {
                }

                //Get the name attribute: NCName is optional
                try {
                    geometry.setName(((Element) node).getAttribute(ColladaGeometryTags.NAME));
                } catch (NullPointerException ne) {
                }

                //read the  tags of the geometry element
                Node geometryNode = node.getFirstChild();
                while (geometryNode != null) {
                    elementName = geometryNode.getNodeName();
                    // Only mesh is parsed into the geometry. Any child not listed here is passed
                    // over.
                    if (elementName.equals(ColladaGeometryTags.MESH)) {
                            Mesh mesh = new Mesh();
                            // Assumes a node named mesh is an Element. If a geometry has several
                            // mesh children, the last one is kept.
                            mesh.getMeshElements((Element) geometryNode);
                            geometry.setMesh(mesh);
                    } else if (elementName.equals(ColladaGeometryTags.SPLINE)) {
                            //ToDo: Parse SPLINE
                    } else if (elementName.equals(ColladaGeometryTags.CONVEX_MESH)) {
                            //ToDo: Parse CONVEX_MESH
                    } else if (elementName.equals(ColladaGeometryTags.BREP)) {
                            //ToDo: Parse BREP, Boundary representation.
                    }
                    geometryNode = geometryNode.getNextSibling();
                }
            }

            node = node.getNextSibling();
        }
    }

}
