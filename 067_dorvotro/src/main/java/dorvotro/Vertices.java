package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that parse the informaction of a VERTICES element
 *
 * <vertices> Declares attributes and geometric properties of the vertices of a geometric object.
 * The position values will define the bounding volume of the object.
 */
public class Vertices {
    private String id, name;
    /**
     * Null when the vertices element has no input child.
     */
    private List<Input> inputs;

    public List<Input> getInputs(){
        return inputs;
    }

    /**
     * Funciton that parse an VERTICES dom element, stored the values in this class
     * @param verticesElement vertices element of a COLLADA file
     */
    public void getVerticesInfo(Element verticesElement){
        //Get the id attribute (MANDATORY)
        id = verticesElement.getAttribute(ColladaGeometryTags.ID);

        //get the name attribute (NON-MANDATORY)
        try {
            name = verticesElement.getAttribute(ColladaGeometryTags.NAME);
        }
        catch (NullPointerException ne){
            ne.printStackTrace();
        }

        // Inputs accumulate in document order. Mesh.getSourceBySemantics takes the last input that
        // matches a semantic.
        Node node = verticesElement.getFirstChild();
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
            //EXTRA

            else if (node.getNodeName().equals(ColladaGeometryTags.EXTRA)){
                //Todo: Parse EXTRA
            }
            node = node.getNextSibling();
        }
    }
}
