package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Class that parses the information about a SOURCE COLLADA element
 */
public class Source {
    private String id, name;
    private float[] floatArray;
    /**
     * Rows of getNumOfParamPerCoordinate() floats, built by convertFloat2Dto3D. Null until that
     * method runs.
     */
    private float[][] floatArray2D;
    private Technique_Common techniqueCommon;


    public String getId(){
        return id;
    }
    public String getName(){
        return name;
    }

    /**
     * Get the array of a source element
     * @return float array
     * */
    public float[] getFloatArray(){
        return floatArray;
    }

    /**
     * Get the size of the float array
     * @return length of the float array
     */
    public int getFloatArraySize(){
        // Throws NullPointerException when no float_array was read. getSize returns 0 in that case
        // instead.
        return floatArray.length;
    }

    public float getFloatArrayValue(int position) {
        return floatArray[position];
    }

    /**
     * Gets a 2D float array of numbers, it will be two dim if the source is position
     * @return a 2D dim of the source
     */
    public float[][] getFloatArray2D(){
        return floatArray2D;
    }

    /**
     * position must be below floatArray2D.length, which is never more than getNumOfPositions().
     */
    public float[] getFloatArray2DValue(int position){
        return floatArray2D[position];
    }

    /**
     * The number of Vertex positions or vertex normals or TextCoord in the Collada File; it's the count
     * attribute in the accessor tag
     * @return count of the accessor
     */
    public int getNumOfPositions(){
        // Precondition: a technique_common child was parsed, because techniqueCommon is otherwise
        // null.
        return techniqueCommon.getAccessor().getCount();
    }

    /**
     * Uses the accessor stride when it is non-null. Otherwise the stride is the float count
     * divided by the accessor count, using integer division, or 0 when the count is 0. Example: 30 floats with count 10 give
     * 3, and 31 floats also give 3.
     */
    public int getNumOfParamPerCoordinate(){
        Integer stride = techniqueCommon.getAccessor().getStride();
        if(stride == null) {
            int count = getTechniqueCommon().getAccessor().getCount();
            stride = count != 0 ? getSize()/ count : 0;
        }
        return stride;
    }

    /**
     * Get the number of float numbers in the float array
     * @return number of floats, 0 if there is no float array
     */
    public int getSize(){
        if (floatArray!= null) {
            return floatArray.length;
        }
        return 0;
    }

    public Technique_Common getTechniqueCommon(){
        return techniqueCommon;
    }

    /**
     * Splits floatArray into rows of numEscalas values. Example: stride 3, count 4 and 12 floats
     * give 4 rows of 3. A stride of 0 or less, or no float array, yields an empty array, not null.
     */
    public void convertFloat2Dto3D(){
        int numEscalas = getNumOfParamPerCoordinate();
        if (numEscalas <= 0 || floatArray == null) {
            floatArray2D = new float[0][];
            return;
        }
        // Integer division drops a trailing partial row, so 13 floats at stride 3 give 4 rows.
        int available = floatArray.length / numEscalas;
        // Rows are clamped to the range 0 to available. A negative or oversized count therefore
        // never reads past the end of floatArray.
        int positions = Math.max(0, Math.min(getNumOfPositions(), available));
        floatArray2D = new float[positions][];
        for (int r = 0; r < positions; r++) {
            int i = r * numEscalas;
            floatArray2D[r] = new float[numEscalas];
            for (int j =0; j < numEscalas; j++){
                floatArray2D[r][j] = floatArray[i+j];
            }
        }
    }

    /**
     * Function that read the information of an source element in a collada file
     * @param sourceElement source element of a COLLADA file
     */
    public void getSourceElements(Element sourceElement){
        //Get the id of the source
        id = sourceElement.getAttribute(ColladaGeometryTags.ID);

        //Get the name of the source (optional parameter)
        try {
            name = sourceElement.getAttribute(ColladaGeometryTags.NAME);
        } catch (NullPointerException ne){
        }

        //Get the information contained in the tags of the source
        Node node = sourceElement.getFirstChild();

        // Direct children only. A later float_array or technique_common replaces an earlier one.
        while(node!= null){
            // ASSET element
            if(node.getNodeName().equals(ColladaGeometryTags.ASSET)){
                //todo @Parse
            }

            // BOOL_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.BOOL_ARRAY)){
                //todo @Parse pArray, FloatArray is very similar.
            }

            // FLOAT_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.FLOAT_ARRAY)){
                if (node.getTextContent() != null){
                    floatArray = parseFloatArray(node);
                }
            }

            // IDREF_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.IDREF_ARRAY)){
                //todo @Parse array of IDREF, ParseELENENTS method??
            }
            // INT_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.INT_ARRAY)){
                //todo @Parse array of int
            }
            // NAME_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.NAME_ARRAY)){
                //todo @Parse array of name
            }
            // SIDREF_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.SIDREF_ARRAY)){
                //todo @Parse array of id of sid attributes
            }
            // TOKEN_ARRAY element
            else if(node.getNodeName().equals(ColladaGeometryTags.TOKEN_ARRAY)){
                //todo @Parse array of a string without whitespaces
            }
            //  TECHNIQUE_COMMON ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.TECHNIQUE_COMMON)){
                techniqueCommon = new Technique_Common();
                techniqueCommon.getTechniqueCommonInfo((Element) node);

            }

            // TECHNIQUE ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.TECHNIQUE)){
                //todo @Parse
            }

            node = node.getNextSibling();

        }
    }



/**
 * Returns one float per token of the text content. Each token goes through Numbers.getFloat with
 * default 0, so the length follows the tokens.
 */
private static float[] parseFloatArray(Node node ){

    float[] floatValues;
    if (node == null ){
        Message.print("KDU SOURCE", "NODE ARRAY IS NULL" );

    }
    else {
        Message.print("KDU SOURCE", "NODE ARRAY IS NOT NULL");
    }

    // count is mandatory. getNamedItem returns null for a missing count, and the chained
    // getTextContent then throws NullPointerException.
    NamedNodeMap nodeAtributes = node.getAttributes();

    //count attributes of the <float_array> element (MANDATORY)
    int count = Numbers.getInteger(nodeAtributes.getNamedItem(ColladaGeometryTags.COUNT).getTextContent(),0);

    //id attribute of the <float_array> element
    String id = null;
    try{
        id = nodeAtributes.getNamedItem(ColladaGeometryTags.ID).getTextContent();
    }
    catch (NullPointerException ne){
    }

    //name attribute of the <float_array> element (OPTIONAL)
    String name = null;
    try{
        name = nodeAtributes.getNamedItem(ColladaGeometryTags.NAME).getTextContent();
    }
    catch (NullPointerException ne){
    }

    //Information contained in the element
    String stringValues = node.getTextContent();
    String[] stringValuesList = stringValues.split(ColladaGeometryTags.SEPARATOR);
    floatValues = new float[stringValuesList.length];
    for (int i = 0; i < stringValuesList.length; i++) {
        floatValues[i] = Numbers.getFloat(stringValuesList[i], 0);
    }

    return floatValues;
}

}
