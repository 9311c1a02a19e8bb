package dorvotro;

import com.torvibex.orbitx.driver.collada.ColladaGeometryTags;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class that parses the information stored in a MESH tag of a COLLADA file
 * Store an arbitrary polygonal mesh.
 *
 * ELEMENTS:
 * <source>, <vertices>, <lines>, <polygones>, <polylist>, <triangles>, <trifans>, <tristrips>, <extra>
 *
 */
public class Mesh {

    /**
     * Null until a source child is read. Sources keep document order.
     */
    private List<Source> sources;
    private Vertices vertices;
    private Polylist polylist;

    public Polylist getPolylist(){
        return polylist;
    }
    public List<Source> getSources(){
        return sources;
    }


    /**
     * Function that read a MESH element and store their values in this class
     * @param MeshElement mesh of a XML COLLADA File
     */
    public void getMeshElements(Element MeshElement){
        Node node = MeshElement.getFirstChild();

        while(node!= null){

            // SOURCE element
            if(node.getNodeName().equals(ColladaGeometryTags.SOURCE)){
                if (sources == null){
                    sources = new ArrayList<>();
                }
                Source source = new Source();
                source.getSourceElements((Element)node);
                sources.add(source);
            }

            // VERTICES element
            else if (node.getNodeName().equals(ColladaGeometryTags.VERTICES)){
                vertices = new Vertices();
                vertices.getVerticesInfo((Element) node);
            }

            // LINES ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.LINES)){
                //@TODO
            }

            // LINESTRIPS ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.LINESTRIPS)){
                //@TODO
            }

            // POLYGONS ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.POLYGONS)){
                //@TODO
            }

            // POLYLIST ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.POLYLIST)){
                polylist = new Polylist();
                polylist.getInfoPolylist((Element)node);
            }

            // TRIANGLES ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.TRIANGLES)){
                //@TODO
            }

            // TRIFANS ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.TRIFANS)){
                //@TODO
            }

            // TRISTRIPS ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.TRISTRIPS)){
                //@TODO
            }


            // EXTRA ELEMENT
            else if (node.getNodeName().equals(ColladaGeometryTags.EXTRA)){
                //@TODO
            }

            //Go to the next node
            node = node.getNextSibling();
        }

    }

    /**
     * Function that search in the sources and vertices elements the source id stored in the semantics input
     * for a semantics
     * @param semantics English word of the semantic: NORMAL,TEXCOORD, etc, that it will be search in the
     *                  semantic attribute of an Input element
     * @return the source element referenced for the semantics
     */
    public Source getSourceBySemantics(String semantics){
        String sourceId = null;
        Source source =  null;

        // The loop does not stop at the first match, so the last matching input wins.
        for (Input data: vertices.getInputs()) {
            if (semantics.equals(ColladaGeometryTags.NORMAL) && data.getSemantic().equals(ColladaGeometryTags.NORMAL)) {
                sourceId = data.getSourcePath();
            }  else if (semantics.equals(ColladaGeometryTags.POSITION) && data.getSemantic().equals(ColladaGeometryTags.POSITION)){
                sourceId = data.getSourcePath();
            }
        }

        // Fallback when vertices has no input for the semantics: match by source name. Again the
        // last match wins.
        if (sourceId == null){
            //Search by the name of the sources

            for (Source data: sources) {
                if (semantics.equals(ColladaGeometryTags.NORMAL) && (data.getName().equals(ColladaGeometryTags.NORMAL)
                        || data.getName().equals(ColladaGeometryTags.nORMAL) )) {
                    sourceId = data.getId();
                }  else if (semantics.equals(ColladaGeometryTags.POSITION) && (data.getName().equals(ColladaGeometryTags.POSITION)
                        || data.getName().equals(ColladaGeometryTags.pOSITION))){
                    sourceId = data.getId();
                }
            }
        }
        if (sourceId == null){
            return null;
        }
        //Select de source Element
        if (sourceId.substring(0,1).equals(ColladaGeometryTags.SOURCEFIRSTCHARACTER)){
            sourceId = sourceId.substring(1);
        }
        // Returns null when no id matches. With duplicate ids, the last source wins.
        for ( Source data: sources) {
            if (data.getId().equals(sourceId)){
                source = data;
            }
        }
        return source;
    }

    /**
     * Returns the source's own float array, not a copy, so changes made by the caller show through
     * the Source.
     */
    public float[] getFloatArrayBySemantics(String semantics){

        Source source = getSourceBySemantics(semantics);
        return source.getFloatArray();
    }


}
