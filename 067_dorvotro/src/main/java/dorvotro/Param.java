package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class that parse information stored in a <param> tag of a collada file
 * ELEMENTS: No elements
 *
 * HAS: <xs:attribute name="name" type="xs:NCName" use="optional"/>
 * HAS: <xs:attribute name="sid" type="xs:NCName" use="optional"/>
 * HAS: <xs:attribute name="type" type="xs:NMTOKEN" use="required"/>
 * HAS: <xs:attribute name="semantic" type="xs:NMTOKEN" use="optional"/>
 */
public class Param {
    /**
     * Optional values stay null when their attributes are absent from the element.
     */
    private String name, sid, type, semantic;


    /**
     * The node must carry attributes, because getAttributes is used without a null check. type is
     * required, and a missing type throws NullPointerException out of this method.
     */
    public void getParamInfo(Node node){
        NamedNodeMap namedNodeMap = node.getAttributes();
        //Mandatory parameter
        type = namedNodeMap.getNamedItem(ColladaGeometryTags.TYPE).getNodeValue();

        //Optional parameters: a missing attribute throws a NullPointerException, which is ignored
        try {
            name = namedNodeMap.getNamedItem(ColladaGeometryTags.NAME).getNodeValue();
        }
        catch(NullPointerException ne){

        }
        try {
            sid = namedNodeMap.getNamedItem(ColladaGeometryTags.SID).getNodeValue();
        }
        catch(NullPointerException ne){

        }
        try {
            semantic = namedNodeMap.getNamedItem(ColladaGeometryTags.SEMANTIC).getNodeValue();
        }
        catch(NullPointerException ne){

        }

    }

}
