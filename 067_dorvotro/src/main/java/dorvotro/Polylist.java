package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that parses the information stored in a POLYLIST element
 * <polylist> Geometric primitive element that describes a set of polygons. The polygons may have differing
 * number of input semantics and vertex indices. This element item describes those data as well as
 * the vertex indices describing the polygon geometry.
 *
 *
 * ELEMENTS:
 * <input> one or more, <vcount> zero or one, <p> zero or more, <extra> zero or more
 * HAS:
 * <xs:attribute name="name" type="xs:NCName" use="optional"/>
 * <xs:attribute name="count" type="xs:nonNegativeInteger" use="required"/>
 * <xs:attribute name="material" type="xs:NCName" use="optional"/>
 */
public class Polylist {
    private String name, material;
    private int count;
    private List<Input> inputs;                                 //Required (one or more)
    /**
     * vcount holds one vertex count per polygon. p holds one index per input offset for every
     * vertex. Example: two inputs with offsets 0 and 1 and vcount 3 4 give (3+4)*2 = 14 values in
     * p.
     */
    private int[] vcount, p;                                    //vcount not required; p Optional

    public int getCount(){
        return count;
    }

    //Number of vertices of the polygon at the given index
    public int getVcountValue(int index){return vcount[index];}

    //P is and array with the vertex index,
    //index: get the vertex at the index position (polygon)
    //vcount: number of vertex to of the p array (vcount info)
    //Is necessary iterate to Inputs to use the p array correctly
    public int getPValue(int index){return p[index];}


    /**
     * Reads count, name and material, then the direct children. Inputs accumulate, while a later
     * vcount or p replaces an earlier one.
     */
    public void getInfoPolylist(Element polylistElement){
        //get the count attribute
        count = Numbers.getInteger(polylistElement.getAttribute(ColladaGeometryTags.COUNT),0);
        System.out.println("POLYLIST COUNT = " + count);
        //get the name attribute:
        try {
            name = polylistElement.getAttribute(ColladaGeometryTags.NAME);
        }
        catch(NullPointerException ne){
            ne.printStackTrace();
        }
        //get the material attribute
        try {
            material = polylistElement.getAttribute(ColladaGeometryTags.MATERIAL);
        }
        catch (NullPointerException ne){
            ne.printStackTrace();
        }

        Node node = polylistElement.getFirstChild();
        while (node != null ){
            //INPUT
            if (node.getNodeName().equals(ColladaGeometryTags.INPUT)){
                if (inputs == null ){
                    inputs = new ArrayList<>();
                }
                Input input = new Input();
                input.getInfoInput(node);
                inputs.add(input);
            }
            //VCOUNT
            else if (node.getNodeName().equals(ColladaGeometryTags.VCOUNT)){
                parseVcount(node);
            }
            //P
            else if (node.getNodeName().equals(ColladaGeometryTags.P)){
                parseP(node);
            }
            //EXTRA
            else if (node.getNodeName().equals(ColladaGeometryTags.EXTRA)){
                //Todo: Parse EXTRA
            }
            node = node.getNextSibling();
        }
    }

    private void parseVcount(Node vcountNode){
        String instance =  vcountNode.getTextContent();
        if (instance != null){
            // The array length always equals the token count. Each token goes through
            // Numbers.getInteger with default 0.
            String[] numbers = instance.split(ColladaGeometryTags.SEPARATOR);
            int[] intNumbers = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                intNumbers[i] = Numbers.getInteger(numbers[i], 0);
            }
            vcount = intNumbers;
        }
    }

    /**
     * Tokenized the same way as parseVcount. A second p child replaces the first rather than being
     * appended.
     */
    private void parseP(Node pnode){
        String instance =  pnode.getTextContent();
        if (instance != null){
            String[] numbers = instance.split(ColladaGeometryTags.SEPARATOR);
            int[] intNumbers = new int[numbers.length];
            for (int i = 0; i < numbers.length; i++) {
                intNumbers[i] = Numbers.getInteger(numbers[i], 0);
            }
            p = intNumbers;
        }
    }



}
