/*
 * Holds one geometry's id, name and parsed mesh; LibraryGeometries fills it while walking geometry
 * elements.
 */
package dorvotro;

public class Geometry {

    private String id, name;
    private Mesh mesh;


    public void setId(String id){
        this.id = id;
    }

    public void setName(String name){
        this.name = name;
    }


    public void setMesh(Mesh mesh){
        this.mesh = mesh;
    }

    public Mesh getMesh(){
        return mesh;
    }
}
