package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that stores the information of the technique_common element of a COLLADA source: the
 * accessor that tells how the source's array is read.
 */
public class Technique_Common {
    private Accessor accessor;

    /**
     * @return The accessor of the technique, or null when it has none.
     */
    public Accessor getAccessor(){
        return accessor;
    }

    /**
     * Reads the accessor child of a technique_common element. A later accessor replaces an earlier one.
     */
    public void getTechniqueCommonInfo(Element element){
        Node node = element.getFirstChild();
        while (node != null){
            if (node.getNodeName().equals(ColladaGeometryTags.ACCESSOR)){
                accessor = new Accessor();
                accessor.getAccessorInfo((Element) node);
            }
            node = node.getNextSibling();
        }
    }
}
