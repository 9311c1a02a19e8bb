package com.torvibex.orbit.core.rendergl.layer;

/**
 * The format of a rendering object.
 *
 * The type is the first byte (ex: type Triangle).
 * The attributes are the others bytes (ex: has intensity attribute).
 */
public final class ObjectFormat {
    
    // Type values (first byte).
    public static final int TYPE_POINT = 1;
    public static final int TYPE_TRIANGLE = 2;
    
    // Attributes values (other bytes).
    public static final int ATTR_POS_XY =  0x100;
    public static final int ATTR_POS_Z  =  0x200;
    public static final int ATTR_POS_NORMAL  = 0x400;
    public static final int ATTR_POS_TEXTURE = 0x800;
    
    public static final int ATTR_COLOR_RGBA = 0x1000;
    public static final int ATTR_INTENSITY =  0x2000;
    public static final int ATTR_TIME =       0x4000;
    
    public static final int ATTR_OBJECT_INDEX = 0x8000;
    public static final int ATTR_SYMBOL_INDEX = 0x10000;
    
    public static final int ATTR_CLASSIFICATION = 0x20000;

    
    // Private.
    private ObjectFormat() {}
    
    
    // Return true if the type is the one.
    //
    public static boolean isObjectType(int objectFormat, int type) {
        
        // The type is the low byte only and must match exactly, so a format whose low byte is 0 or
        // unknown matches no type.
        if ((objectFormat&0xFF) == type) return true;
        return false;
    }

    
    // Return true if the object has this attribute.
    //
    public static boolean hasAttribute(int objectFormat, int attribute) {
        
        // Every bit of the mask must be set, so a combined mask requires all of its attributes. A
        // mask of 0 always returns true.
        if ((objectFormat&attribute) == attribute) return true;
        return false;
    }
    
    
    // Data: 
    // 4 bytes per coordinate (see the ATTR_POS_* above).
    // Example for one triangle, with a 4byte-unit ColorRGB and Intensity:
    //   V0.XY V0.Z V0.RGB.I 
    //   V1.XY V1.Z V1.RGB.I 
    //   V2.XY V2.Z V2.RGB.I
    //
    // Return the size of a vertex in bytes.
    //
    public static int getVertexSize(
        int objectFormat) 
    {
        // Example: a triangle with ATTR_POS_XY, ATTR_POS_Z and ATTR_COLOR_RGBA uses 8+4+4 = 16
        // bytes per vertex, 48 bytes per object and 12 four-byte units.
        int size = 0;
        
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_POS_XY))
        {
            size += 2*4;    // X + Y
        }
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_POS_Z))
        {
            size += 1*4;    // Z
        }

        if (hasAttribute(objectFormat, ObjectFormat.ATTR_POS_NORMAL))
        {
            size += 3*4;    // NX + NY + NZ   
        }

        if (hasAttribute(objectFormat, ObjectFormat.ATTR_POS_TEXTURE))
        {
            size += 2*4;    // Tx + Ty 
        }
        
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_COLOR_RGBA))
        {
            size += 1*4;    // ColorRGBA   
        }
        
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_INTENSITY)) 
        {
            size += 1*4;    // Intensity
        }

        if (hasAttribute(objectFormat, ObjectFormat.ATTR_TIME)) 
        {
            size += 1*4;    // Time
        }
        
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_OBJECT_INDEX)) 
        {
            size += 1*4;    // ObjectIndex
        }

        if (hasAttribute(objectFormat, ObjectFormat.ATTR_SYMBOL_INDEX)) 
        {
            size += 1*4;    // SymbolIndex
        }
        
        if (hasAttribute(objectFormat, ObjectFormat.ATTR_CLASSIFICATION)) 
        {
            size += 1*4;    // Classification
        }
        return size;
    }
    
    
    // Return the number of vertices depending on the object type.
    //
    public static int getVertexCount(
        int objectFormat)
    {
        if (isObjectType(objectFormat, TYPE_POINT))
        {
            return 1;
        }
        if (isObjectType(objectFormat, TYPE_TRIANGLE)) 
        {
            return 3;
        }
        // Unknown types give 0 vertices, so their object size is 0 whatever the attributes.
        return 0;
    }
    
    
    // Return the size of an object in bytes.
    //
    public static int getObjectSize(
        int objectFormat) 
    {
        return getVertexCount(objectFormat)*getVertexSize(objectFormat);
    }

    
    // Return the size of an object in unit of 4bytes.
    //
    public static int getObjectSize4(
        int objectFormat) 
    {
        // Every attribute adds a multiple of 4 bytes, so the shift loses nothing.
        return getObjectSize(objectFormat)>>2;
    }
    
    
    // Rearrange color bytes for passing to OpenGL.
    //
    public static int argbToRgbaGL(int argb) {
        
        // Alpha stays in the top byte while red and blue swap. Example: 0x80112233 becomes
        // 0x80332211. The fields never overlap, so adding them gives the same result as OR-ing
        // them.
        return 
            ((argb&0xFF000000)>>>24<<24) +  // A
            ((argb&0x000000FF)<<16) +       // B
            (argb&0x0000FF00) +             // G
            ((argb&0x00FF0000)>>16) ;       // R
    }

}
