package com.torvibex.orbitx.uif.annotation;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.UpdateObject;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.binary.BinaryReader;
import com.torvibex.tool.dataobject.binary.BinaryWriter;
import com.torvibex.tool.dataobject.util.Base64;
import com.torvibex.tool.itemio.ByteArrayInput;
import com.torvibex.tool.itemio.ByteArrayOutput;

/**
 * Internal class. Used to link to an attribute.
 */
public final class AttributeLink {
    
    /**
     * The client is compared by identity in same(), and every lookup first checks whether it has
     * been closed.
     */
    private I_OrbitClient orbitClient ;
    private String dataSetName ;
    private long modelId ;
    private long objectId ;
    private String attributeSetName ;
    private String attributeName ;
    /**
     * Position of the wanted set among the object's attribute sets of this type; readRawLabel
     * treats an out-of-range value as no label.
     */
    private int attributeSetIndex ;
    
    /**
     * Creates a new link.
     * @param orbitClient The client to be used.
     * @param dataSetName The name of the dataset.
     * @param modelId The model ID.
     * @param objectId The object ID.
     * @param attributeSetName The attributeset name.
     * @param attributeName The attribute name.
     * @param attributeSetIndex The index within the attributeset.
     */
    public AttributeLink( 
        I_OrbitClient orbitClient ,
        String dataSetName ,
        long modelId ,
        long objectId ,
        String attributeSetName ,
        String attributeName ,
        int attributeSetIndex) {
        
        // Values are stored as given without checks; a null name makes same() throw.
        this.orbitClient = orbitClient ;
        this.dataSetName = dataSetName ;
        this.modelId = modelId ;
        this.objectId = objectId ;
        this.attributeSetName = attributeSetName ;
        this.attributeName = attributeName ;
        this.attributeSetIndex = attributeSetIndex ;
    }

    /**
     * Returns the dataset name.
     * @return The dataset name.
     */
    public final String getDataSetName() {
        return dataSetName ;
    }

    /**
     * Returns the model ID.
     * @return The model ID.
     */
    public final long getModelId() {
        return modelId ;
    }

    /**
     * Returns the object ID.
     * @return The object ID.
     */
    public final long getObjectId() {
        return objectId ;
    }

    /**
     * Computes the object reference.
     * @return The object reference.
     */
    public final ObjectReference getObjectReference() {
        // A new reference is built on every call from the stored dataset name, model ID and object
        // ID.
        return 
            new ObjectReference( 
                dataSetName , 
                modelId , 
                objectId ) ;
    }
    
    /**
     * Tests if a link is the same than this link.
     * @param link The other link.
     * @return true if the links are the same.
     */
    public final boolean same( AttributeLink link ) {
        // The client must be the same instance, names match ignoring case, and IDs and index must
        // be equal. A null link throws NullPointerException.
        return orbitClient == link.orbitClient 
            && dataSetName.equalsIgnoreCase( link.dataSetName )
            && modelId == link.modelId
            && objectId == link.objectId
            && attributeSetName.equalsIgnoreCase( 
                link.attributeSetName )
            && attributeName.equalsIgnoreCase( 
                link.attributeName )
            && attributeSetIndex == link.attributeSetIndex ;
    }
    
    /**
     * Returns the referenced dataset.
     * @return The referenced dataset.
     */
    public final I_DataSet getDataSet() {
        I_DataSet dataSet ;
        
        // A closed client and a missing or closed dataset all give null, so callers need only one
        // null check.
        if( orbitClient.isClosed() )
            return null ;
        
        if(    ( dataSet = this.orbitClient.findDataSet( 
                dataSetName ) ) == null 
            || dataSet.isClosed() )
            return null ;
        
        return dataSet ;
    }
    
    /**
     * Returns the model definition.
     * @param dataSet The dataset.
     * @return The model definition.
     */
    public final ModelDefinition getModelDefinition( 
        I_DataSet dataSet ) throws Exception {
        ModelDefinition modelDefinition ;
        
        // null when the dataset has no definition for this model ID.
        if( ( modelDefinition = dataSet.getModelDefinition( 
            modelId ) ) == null )
            return null ;
        
        return modelDefinition ;
    }
        
    /**
     * Returns the spatial object.
     * @param dataSet The dataset.
     * @return The spatial object.
     */
    public final SpatialInformationObject 
        getObject( I_DataSet dataSet ) throws Exception {
        
        ObjectHolder objectHolder ;
        SpatialInformationObject object ;
        
        // A missing holder and a holder without an object both give null.
        if( ( objectHolder = dataSet.getObject( 
            new ObjectReference( 
                dataSetName , 
                modelId ,
                objectId ) ) ) == null )
            return null ;
        
        if( ( object = objectHolder.getObject() ) == null )
            return null ;
        
        return object ;
    }
    
    /**
     * Returns the toolbar title.
     * @return The toolbar title.
     */
    public final String getToolBarTitle() throws Exception {
        I_DataSet dataSet ;
        ModelDefinition modelDefinition ;
        SpatialInformationObject object ;
        String primaryAttributeSetName ;
        String primaryLabelName ;
        Object primaryLabelValue ;
        Object[] primaryLabelValues ;
        String title ;
        
        // Any missing piece yields an empty title rather than null.
        if( ( dataSet = getDataSet() ) == null )
            return "" ;
        
        if( ( modelDefinition = getModelDefinition( dataSet ) ) 
            == null )
            return "" ;
        
        if( ( object = getObject( dataSet ) ) == null )
            return "" ;
        
        title = null ;
        primaryAttributeSetName = 
            modelDefinition.getPrimaryAttributeSet() ;
        primaryLabelName = 
            modelDefinition.getPrimaryAttribute() ;
        // Only the first value of the primary attribute is used. No primary set or attribute, or
        // no values, leave it null.
        if( primaryAttributeSetName != null 
            && primaryLabelName != null )
            primaryLabelValue = 
                (    ( primaryLabelValues = 
                        object.getNamedAttributeValues( 
                                dataSet , 
                                modelDefinition ,
                                primaryAttributeSetName ,
                                primaryLabelName ) ) == null 
                    || primaryLabelValues.length == 0 ) ? 
                    null : primaryLabelValues[ 0 ] ;
        else
            primaryLabelValue = null ;
        
        title = 
            primaryLabelValue != null ? 
                primaryLabelValue + "" : null ;
        
        // Falls back to the object ID. With dataset user name "Survey", object 42 without a
        // primary value gives "Survey - 42"; a primary value "Oak" gives "Survey - Oak".
        if( title == null )
            title = object.getObjectId() + "" ;
        
        return dataSet.getUserName() + " - " + title ;
    }
    
    /**
     * Reads the raw label.
     * @throws Exception On any error.
     * @return The raw label, or null if not available.
     */
    private String readRawLabel() throws Exception {
        I_DataSet dataSet ;
        ModelDefinition modelDefinition ;
        AttributeSetDefinition attributeSetDefinition ;
        int attributeIndex ;
        ObjectHolder objectHolder ;
        SpatialInformationObject spatialObject ;
        AttributeSet[] attributeSets ;
        AttributeSet attributeSet ;
        
        // Each step returns null when its piece is missing, so a null result does not tell which
        // lookup failed.
        if( this.orbitClient.isClosed() )
            return null ;
        
        if(    ( dataSet = this.orbitClient.findDataSet( 
                dataSetName ) ) == null 
            || dataSet.isClosed() )
            return null ;
        
        if( ( modelDefinition = dataSet.getModelDefinition( 
            modelId ) ) == null )
            return null ;
        
        if( ( attributeSetDefinition = 
            modelDefinition.findAttributeSet( attributeSetName ) ) == null )
            return null ;
        
        if( ( attributeIndex = 
            attributeSetDefinition.indexOf( attributeName ) ) < 0 )
            return null ;
        
        if( ( objectHolder = dataSet.getObject( 
            new ObjectReference( 
                dataSetName , 
                modelId ,
                objectId ) ) ) == null )
            return null ;
        
        if( ( spatialObject = objectHolder.getObject() ) == null )
            return null ;
        
        if( ( attributeSets = spatialObject.getAttributeSets( 
            dataSet , 
            modelDefinition ,
            attributeSetDefinition ) ) == null )
            return null ;
        
        // An index outside the object's attribute sets gives null rather than an exception.
        if( attributeSetIndex < 0 
            || attributeSetIndex >= attributeSets.length )
            return null ;
        
        attributeSet = attributeSets[ attributeSetIndex ] ;
        
        return attributeSet.getStringAt( 
            spatialObject ,
            attributeSetDefinition ,
            attributeSetDefinition.get( attributeIndex ) , 
            attributeIndex , 
            "" ) ;
    }
    
    /**
     * Updates the raw label.
     * @param label The new label.
     * @throws Exception On any error.
     */
    private void writeRawLabel( String label ) throws Exception {
        I_DataSet dataSet ;
        ModelDefinition modelDefinition ;
        AttributeSetDefinition attributeSetDefinition ;
        int attributeIndex ;
        SpatialInformationObject spatialObject ;
        AttributeSet[] attributeSets ;
        AttributeSet attributeSet ;
        UpdateObject updateObject ;
        DataSetChangeList list ;
        
        // Returns without writing anything when the client, dataset, model definition, attribute
        // set or attribute cannot be found.
        if( this.orbitClient.isClosed() )
            return ;
        
        if(    ( dataSet = this.orbitClient.findDataSet( 
                dataSetName ) ) == null 
            || dataSet.isClosed() )
            return ;
        
        if( ( modelDefinition = dataSet.getModelDefinition( 
            modelId ) ) == null )
            return ;
        
        if( ( attributeSetDefinition = 
            modelDefinition.findAttributeSet( attributeSetName ) ) == null )
            return ;
        
        if( ( attributeIndex = 
            attributeSetDefinition.indexOf( attributeName ) ) < 0 )
            return ;
        
        // The object is read through readObject, changed in place, and then submitted as a single
        // UpdateObject change.
        spatialObject = dataSet.readObject( 
            modelId ,
            objectId ) ;
        
        attributeSets = spatialObject.getAttributeSets( 
            dataSet ,
            modelDefinition ,
            attributeSetDefinition ) ;
        
        attributeSet = attributeSets[ attributeSetIndex ] ;
        
        attributeSet.setObject( 
            attributeSetDefinition ,
            attributeIndex , 
            label ) ;
        
        updateObject = new UpdateObject( 
            modelId , 
            spatialObject ) ;
        
        list = DataSetChangeList.fromArray( 
            new DataSetChange[] { updateObject } ) ;
        
        dataSet.change( list , true ) ;
    }
    
    /**
     * Returns the label.
     * @return The label.
     * @throws Exception On any error.
     */
    public final String getLabel() throws Exception {
        String rawLabel = readRawLabel() ;
        return rawLabel == null ? "" : getLabel( rawLabel ) ;
    }
    
    /**
     * Sets the label.
     * @param label The new label.
     * @throws Exception On any error.
     */
    public final void setLabel( String label ) throws Exception {
        // The raw label is read first so that the part from the last ':' onward is kept and only
        // the text before it is replaced.
        String rawLabel = readRawLabel() ;
        if( rawLabel != null )
            writeRawLabel( setLabel( rawLabel , label ) ) ;
    }
    
    /**
     * Interprets the raw label.
     * @param rawLabel The raw label.
     * @return The label.
     */
    public static String getLabel( String rawLabel ) {
        int idx ;
        
        // rawLabel must not be null. The last ':' is used because Base64 text has no ':', so
        // colons inside the label text survive. For example, "Tree:abc." gives "Tree", and text
        // without ':' gives "".
        if( ( idx = rawLabel.lastIndexOf( ":" ) ) < 0 )
            return "" ;
        return rawLabel.substring( 0 , idx ) ;
    }
    
    /**
     * Sets the label.
     * @param rawLabel The old raw label.
     * @param label The new text.
     * @return The new raw label.
     */
    public static String setLabel( 
        String rawLabel , String label ) {
        
        int idx ;
        
        // For example, setLabel("Tree:abc.", "Oak") gives "Oak:abc.". A raw label without ':' is
        // kept whole after the new text, so "abc" becomes "Oak:abc".
        if( ( idx = rawLabel.lastIndexOf( ":" ) ) < 0 )
            return label + ":" + rawLabel ;
        
        return label + rawLabel.substring( idx ) ;
    }
    
    /**
     * Returns the models
     * @return The models deserialized from the raw label.
     * @throws Exception On any error.
     */
    public final Model[] getModels() throws Exception {
        String rawLabel ;
        int idx ;
        String encoded ;
        byte[] content ;
        ByteArrayInput byteArrayInput ;
        BinaryReader binaryReader ;
        I_DataObject[] dataObjects ;
        Model[] models ;
        
        if( ( rawLabel = readRawLabel() ) == null )
            return null ;
        
        // The raw label is laid out as label text, ':', Base64 of the serialized models, then a
        // closing '.'. A value without ':' or without the '.' is treated as having no models.
        if( ( idx = rawLabel.lastIndexOf( ":" ) ) < 0 )
            return null ;
        
        encoded = rawLabel.substring( idx + 1 ) ;
        
        if( !encoded.endsWith( "." ) )
            return null ;
        
        // Drop the terminating '.' before Base64 decoding.
        encoded = encoded.substring( 0 , encoded.length() - 1 ) ;
        
        content = Base64.fromBase64( encoded ) ;
        
        byteArrayInput = new ByteArrayInput( 
            content , 
            0 , 
            content.length , 
            "annotations" ) ;
        
        binaryReader = new BinaryReader( byteArrayInput ) ;
        
        if( ( dataObjects = binaryReader.readObjects() ) 
            == null )
            return null ;
        
        models = new Model[ dataObjects.length ] ;
        
        // Every decoded object must be a Model, otherwise the cast throws ClassCastException.
        for( int i = 0 ; i < dataObjects.length ; i++ )
            models[ i ] = (Model) dataObjects[ i ] ;
        
        return models ;
    }
    
    /**
     * Sets the given models.
     * @param models The new models.
     * @throws Exception On any error.
     */
    public final void setModels( Model[] models )
        throws Exception {
        
        ByteArrayOutput byteArrayOutput ;
        BinaryWriter binaryWriter ;
        StringBuffer buffer ;
        
        byteArrayOutput = new ByteArrayOutput( 
            new byte[ 4096 ] , 
            "annotations" ) ;
        
        binaryWriter = new BinaryWriter( 0 , byteArrayOutput ) ;
        
        // The array is cast through Object. This succeeds at runtime only if the array passed in
        // is assignable to I_DataObject[].
        binaryWriter.writeObjects( (I_DataObject[]) (Object) models ) ;
        
        // Only the bytes written so far, up to getPosition(), are encoded, not the whole buffer.
        buffer = Base64.toBase64( 
            byteArrayOutput.getBuffer() , 
            0 , 
            byteArrayOutput.getPosition() ) ;
        
        // getLabel() reads the stored label text first so it is kept, while the stored models are
        // replaced entirely. The result has the "text:Base64." layout that getModels expects.
        writeRawLabel( 
            getLabel() + ":" + buffer + "." ) ;
    }
    
    /**
     * Tests if this label is read-only.
     * @return true if this label is read-only.
     */
    public final boolean isReadOnly() {
        I_DataSet dataSet ;
        
        // An unavailable client or dataset counts as read-only, as does a dataset whose content is
        // not editable.
        if( this.orbitClient.isClosed() )
            return true ;
        
        if( ( dataSet = this.orbitClient.findDataSet( 
            dataSetName ) ) == null )
            return true ;
        
        if( dataSet.isClosed() )
            return true ;
        
        if( !dataSet.isContentEditable() )
            return true ;
        
        return false ;
    }
}
