package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class that parses the information about the inputs of a COLLADA file
 *
 * HAS: xs:attribute ref="xs:string" use="required"/>
 * HAS: <xs:attribute name="index" type="xs:NCName" use="optional"/>
 * HAS: <xs:attribute name="set" type="xs:NCName" use="optional"/>
 * HAS: <xs:attribute name="semantic" type="xs:NCName" use="required"/>
 * HAS: <xs:attribute name="source" type="xs:anyURI" use="required"/>
 * ELEMENTS: NO ELEMENTS
 *
 */
public class Input {

    private String semantic;
    private String sourcePath;
    /**
     * Position within each interleaved index group of a primitive's p array. Stays 0 when the
     * attribute is absent.
     */
    private int offset;

    public String getSourcePath() {return sourcePath;}
    public String getSemantic() {return semantic;}

    /**
     * semantic and source are required. getNamedItem returns null for a missing one, so the
     * chained call throws NullPointerException.
     */
    public void getInfoInput(Node node){
        NamedNodeMap namedNodeMap = node.getAttributes();
        semantic = namedNodeMap.getNamedItem(ColladaGeometryTags.SEMANTIC).getNodeValue();
        sourcePath = namedNodeMap.getNamedItem(ColladaGeometryTags.SOURCE).getNodeValue();
        // offset is optional. When it is absent or not a base-10 integer, the previous value is
        // kept, which is 0 on a fresh instance.
        try{
            offset = Integer.parseInt(namedNodeMap.getNamedItem(ColladaGeometryTags.OFFSET).getNodeValue(), 10);
        }
        catch (NullPointerException | NumberFormatException ne){
        }
    }
}
