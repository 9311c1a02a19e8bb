/*
 * Fills an accessor's count, offset, source, stride and param list from a COLLADA accessor
 * element; getAccessorInfo must run before getCount or getStride report parsed values.
 */
package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that stores the information of a COLLADA accessor
 */
public class Accessor {
    private int count;
    private int offset;
    private String source;
    /**
     * Null until getAccessorInfo assigns it; Source.getNumOfParamPerCoordinate derives a stride
     * from the float count when this is null.
     */
    private Integer stride = null;
    /**
     * Created lazily, so it stays null when the element has no param children.
     */
    private List<Param> params;


    public int getCount(){
        return count;
    }

    public Integer getStride(){
        return stride;
    }
    public void getAccessorInfo(Element element){
        //Get the count attribute
        count =  Numbers.getInteger(element.getAttribute(ColladaGeometryTags.COUNT), 0);

        //Get the offset attribute
        try {
            offset = Numbers.getInteger(element.getAttribute(ColladaGeometryTags.OFFSET),0);
        }
        catch(NullPointerException ne){
            ne.printStackTrace();
        }

        //Get the source attribute
        try {
            source = element.getAttribute(ColladaGeometryTags.SOURCE);
        }
        catch (NullPointerException ne){
            ne.printStackTrace();
        }

        // Get the stride attribute
        try{
            stride = Numbers.getInteger(element.getAttribute(ColladaGeometryTags.STRIDE),0);
        }
        catch (NumberFormatException nfe){
            nfe.printStackTrace();
        }

        //Read all the param elements. For an explanation read Param.java
        Node node = element.getFirstChild();
        // Walks only direct children in document order; text and other nodes are skipped by the
        // name check.
        while (node!= null ){
            if (node.getNodeName().equals(ColladaGeometryTags.PARAM)){
                if (params == null ){
                    params = new ArrayList<>();
                }
                Param param = new Param();
                // Param reads its type attribute without a guard, so each param child needs one.
                param.getParamInfo(node);
                params.add(param);

            }
        node = node.getNextSibling();
        }
    }



}
