/*
 * Binds a dataset, one of its model definitions and a spatial object into one value whose identity
 * is the dataset name, the model id and the object id. Factory methods resolve that triple from a
 * DataSetObject, an ObjectHolder or an ObjectReference, looking datasets up through an
 * I_OrbitClient. The strict paths throw IllegalArgumentException when a dataset, model or object
 * cannot be found, while the lenient ones skip that entry. Holders, references and DataSetObjects
 * are rebuilt from the three fields on each call. Static helpers group wrapper arrays by dataset
 * and model, rebuild arrays after a coordinate transform, and resolve datasets through layer or
 * list mappings.
 */
package com.torvibex.orbitx.uif.selection;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.RenderBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewTransform;
import com.torvibex.orbit.core.render.layer.Layer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * ObjectWrapper is a wrapper of a spatial object. Wrap mean define these class as a object reference,
 * will bring dataset and object client, if known.
 *
 * Escape from wrapper is by reference or by effective objects :
 *
 *                 public boolean                  same            (ObjectWrapper wrapper)
 *                 public boolean                  sameReference   (ObjectReference reference)
 *                 public boolean                  sameHolder      (ObjectHolder holder)
 *                 public ObjectReference          getReference()
 *
 *                 public I_OrbitClient            getClient()
 *                 public I_DataSet                getDataSet()
 *                 public SpatialInformationObject getObject()
 *
*/
public final class ObjectWrapper
{

/**
 * The three fields are assigned only in the constructor, which rejects null, so the accessors
 * below dereference them without checks.
 */
private DataSet                 rawDataSet;
private ModelDefinition         modelDefinition;
private SpatialInformationObject        spatialObject;

public        ObjectWrapper(DataSet dataset, ModelDefinition model, SpatialInformationObject object)
{
        if (dataset     == null) throw new IllegalArgumentException("ObjectWrapper : Dataset is null");
        if (model       == null) throw new IllegalArgumentException("ObjectWrapper : Model definition is null");
        if (object      == null) throw new IllegalArgumentException("ObjectWrapper : Object is null");

        this.rawDataSet             = dataset;
        this.modelDefinition            = model;
        this.spatialObject              = object;
}

/**
 * Has no null checks of its own. The constructor rejects a DataSetObject whose dataset, model or
 * object is null.
 */
public static ObjectWrapper    fromObject(DataSetObject object)
{
        return new ObjectWrapper(object.getDataSet(), object.getModel(), object.getObject());
}

/**
 * Strict resolution from a holder. The dataset must carry the same name as the holder and must
 * know the holder's model id; otherwise the method throws IllegalArgumentException. The object is
 * taken from the holder as is, without asking the dataset whether it holds it.
 */
public static ObjectWrapper    fromHolder(DataSet dataset, ObjectHolder holder) throws Exception
{
        String                  datasetName, holderName;
        SpatialInformationObject        object;
        ModelDefinition                 model;

        if (dataset == null) throw new IllegalArgumentException("ObjectWrapper : Dataset is null");
        if (holder  == null) throw new IllegalArgumentException("ObjectWrapper : Holder is null");

        datasetName = dataset.getDataSetName();
        holderName  = holder.getDataSetName();

        if (!datasetName.equals(holderName))
        throw new IllegalArgumentException("ObjectWrapper : Different dataset names '"+datasetName+"' and '"+holderName+"'");

        model   = dataset.getModelDefinition(holder.getModelId());
        if (model == null)
        throw new IllegalArgumentException("ObjectWrapper : Model not found in "+holder.getReference());

        object  = holder.getObject();

        return new ObjectWrapper(dataset, model, object);
}

/**
 * If the client does not know the dataset name, findDataSet returns null and fromHolder throws its
 * "Dataset is null" error. A null client is dereferenced directly, with no check.
 */
public static ObjectWrapper    fromHolder2(I_OrbitClient client, ObjectHolder holder) throws Exception
{
        return fromHolder(client.findDataSet(holder.getDataSetName()), holder);
}

/**
 * Fully strict lookup: the dataset by name, the model by id and the object through the dataset.
 * Each failure raises an IllegalArgumentException that names the reference. Unlike fromHolder, the
 * object comes from the dataset, not from the caller.
 */
public static ObjectWrapper    fromReference(I_OrbitClient client, ObjectReference reference) throws Exception
{
        I_DataSet         dataset;
        ModelDefinition       model;
        ObjectHolder    holder;
        SpatialInformationObject       object;

        if (reference     == null) throw new IllegalArgumentException("ObjectWrapper : Reference is null");
        if (client              == null) throw new IllegalArgumentException("ObjectWrapper : Client is null for dataset '"+reference.getDataSetName()+"'");

        dataset = client.findDataSet(reference.getDataSetName());
        if (dataset == null)
        throw new IllegalArgumentException("ObjectWrapper : Dataset not found in "+reference);

        model   = dataset.getModelDefinition(reference.getModelId());
        if (model == null)
        throw new IllegalArgumentException("ObjectWrapper : Model not found in "+reference);

        holder  = dataset.getObject(reference);
        if (holder == null)
        throw new IllegalArgumentException("ObjectWrapper : Object not found in "+reference);

        object  = holder.getObject();

        return new ObjectWrapper(dataset, model, object);
}

//////////////////////////////////////////////////////////////////////////
// BASIC ACCESSOR                                                       //
//////////////////////////////////////////////////////////////////////////

public  final DataSet                   getRawDataSet()
{
        return rawDataSet;
}

public  final I_DataSet                 getDataSet()
{
        // Returns null when the wrapped dataset is a plain DataSet rather than an I_DataSet.
        // getClient and getDataSets then treat such a wrapper as having no client.
        if (rawDataSet instanceof I_DataSet) return (I_DataSet) rawDataSet;
        return null;
}

public  final I_OrbitClient             getClient()
{
        I_DataSet       datasetTmp;
        datasetTmp	= getDataSet();
        if (datasetTmp == null)	return null;
        return datasetTmp.getOrbitClient();
}


public  final String                    getDataSetName()
{
        return rawDataSet.getDataSetName();
}

public  final ModelDefinition           getModelDefinition()
{
        return modelDefinition;
}

public  final long                      getModelId()
{
        return getModelDefinition().getId();
}

public  final SpatialInformationObject                  getObject()
{
        return spatialObject;
}

public  final long                      getObjectId()
{
        return getObject().getObjectId();
}

//////////////////////////////////////////////////////////////////////////
// OTHER TRANSLATORS                                                    //
//////////////////////////////////////////////////////////////////////////

public  final ObjectHolder              getHolder()
{
        // Builds a new holder, and getReference a new reference, on every call from the current
        // dataset name, model id and object.
        return new ObjectHolder(getDataSetName(), getModelId(), getObject());
}

public  final ObjectReference           getReference()
{
        return new ObjectReference(getDataSetName(), getModelId(), getObjectId());
}

//////////////////////////////////////////////////////////////////////////
// EQUALS UTILITY                                                       //
//////////////////////////////////////////////////////////////////////////

public  final boolean                   same(ObjectWrapper      wrapper)
{
        // Identity is checked through references built from the dataset name, model id and object
        // id, so the wrapped object and dataset instances are never compared directly. The
        // argument must not be null.
        return wrapper.getReference().same(this.getReference());
}
public  final boolean                   sameHolder(ObjectHolder holder)
{
        return holder.getReference().same(this.getReference());
}
public  final boolean                   sameReference(ObjectReference reference)
{
        return reference.same(this.getReference());
}

//////////////////////////////////////////////////////////////////////////
// LITTLE TRANSLATOR                                                    //
//////////////////////////////////////////////////////////////////////////

public  final DataSetObject             asDataSetObject()
{
        return new DataSetObject(rawDataSet, modelDefinition, spatialObject);
}

//////////////////////////////////////////////////////////////////////////
// UTILITY                                                              //
//////////////////////////////////////////////////////////////////////////

public  final boolean                   equals(Object o)
{
        // Delegates to same, so equality follows the reference triple; a null or non-wrapper
        // argument gives false.
        if (o instanceof ObjectWrapper)
        if (same((ObjectWrapper) o)) return true;
        return false;
}

public  final int                       hashCode()
{
        // Built from the same triple that same compares.
        int     result  = getDataSetName().hashCode();
        // Folds each 64-bit id into an int the same way Long.hashCode does, XORing the high 32
        // bits onto the low ones: id 5 gives 5, and id 2^32 gives 1.
        result  = 31 * result + (int) (getModelId() ^ (getModelId() >>> 32));
        result  = 31 * result + (int) (getObjectId() ^ (getObjectId() >>> 32));
        return result;
}

public  final String                    toString()
{
        return "[ObjectWrapper:dataset='"+getDataSetName()+"',model="+getModelId()+",objectid="+getObjectId()+"]";
}

/**
 * Returns the distinct datasets in the order they are first seen. contains relies on
 * DataSet.equals, so that method decides what counts as a duplicate.
 */
public static DataSet[]        getRawDataSets(ObjectWrapper[] array)
{
        ArrayList<DataSet>      listDataSet;
        DataSet                 rawDataSet;

        listDataSet   = new ArrayList();
        for (ObjectWrapper wrapper:array)
        {
                rawDataSet      = wrapper.getRawDataSet();

                if (!listDataSet.contains(rawDataSet))
                listDataSet.add(rawDataSet);
        }
        return listDataSet.toArray(new DataSet[0]);
}

/**
 * Wrappers without an I_DataSet are skipped, so no entry is null.
 */
public static I_DataSet[]        getDataSets(ObjectWrapper[] array)
{
        ArrayList<DataSet>       listDataSet;
        I_DataSet                 dataSet;

        listDataSet   = new ArrayList();
        for (ObjectWrapper wrapper:array)
        {
                dataSet 	= wrapper.getDataSet();

                // Deduplicates in the same way as getRawDataSets and keeps first-seen order.
                if (dataSet != null && !listDataSet.contains(dataSet))
                listDataSet.add(dataSet);
        }
        return listDataSet.toArray(new I_DataSet[0]);
}

/**
 * Returns the distinct models used by wrappers whose raw dataset is the very same instance as
 * dataset, compared with == rather than equals. Duplicates are detected by model id, and the first
 * definition seen for each id is kept: wrappers with models 3, 7, 3 give [3, 7].
 */
public static ModelDefinition[] getModels(ObjectWrapper[] array, DataSet  dataset)
{
        ArrayList<ModelDefinition>      listModels;
        ModelDefinition                 modelDefinition;
        DataSet                         datasetExists;
        boolean                         addAllowed;

        listModels      = new ArrayList();
        for (ObjectWrapper wrapper:array)
        {
                datasetExists   = wrapper.getRawDataSet();

                if (datasetExists == dataset)
                {
                        addAllowed      = true;
                        modelDefinition        = wrapper.getModelDefinition();
         
                        for (int cptModel=0;cptModel<listModels.size();cptModel++)
                        {
                                if (listModels.get(cptModel).getId() == modelDefinition.getId())
                                addAllowed      = false;  
                        }
  
                        if (addAllowed) 
                        listModels.add(modelDefinition);
                }
        }
        return listModels.toArray(new ModelDefinition[0]);
}

/**
 * Keeps wrappers whose raw dataset is the same instance as dataset and whose model id matches.
 * Repeated objects are then removed using their equals method, and the result follows input order.
 */
public static SpatialInformationObject[] getObjects(ObjectWrapper[] array, DataSet dataset, ModelDefinition model)
{
        ArrayList<SpatialInformationObject>     listObjects;
        SpatialInformationObject                        object;
        DataSet                         datasetExists;
        ModelDefinition                 modelDefinition;

        listObjects     = new ArrayList();
        for (ObjectWrapper wrapper:array)
        {
                datasetExists   = wrapper.getRawDataSet();
   
                if (datasetExists == dataset)
                {
                        modelDefinition        = wrapper.getModelDefinition();
                        if (modelDefinition.getId() == model.getId())
                        {
                                object  = wrapper.getObject();
                                if (!listObjects.contains(object))
                                listObjects.add(object);
                        }
                }
        }
        return listObjects.toArray(new SpatialInformationObject[0]);
}

public static ObjectWrapper[] transform(ObjectWrapper[] array, CoordinateTransform transform)
{
        ObjectWrapper[] targetArray;
        ObjectWrapper   targetWrapper, sourceWrapper;
        SpatialInformationObject        targetObject;

        // A null transform returns the caller's own array, not a new one.
        if (transform == null) return array;

        targetArray     = new ObjectWrapper[array.length];
		for (int cpt=0;cpt<array.length;cpt++)
        {
                sourceWrapper           = array[cpt];
                // Only the object is replaced, by its view-coordinate version; the dataset and
                // model are carried over unchanged into the new wrapper.
                targetObject            = ViewTransform.dataSetToViewObject(sourceWrapper.getObject(), transform, null);
                targetArray[cpt]        = new ObjectWrapper(sourceWrapper.getRawDataSet(), sourceWrapper.getModelDefinition(), targetObject);
        } 
        return targetArray;
}


/**
 * The dataset's legend must hold a setup for this model id. That setup then computes this object's
 * bounds in the given view, using the wrapped dataset and model.
 */
public final RenderBounds getRenderBounds(ViewDefinition view) throws Exception
{
        LegendSetup         bounds;
        bounds = rawDataSet.getLegend().getForModel(modelDefinition.getId());
        return bounds.getViewRenderBounds(view, rawDataSet, modelDefinition, spatialObject);
}


/**
 * A null input gives null and an empty array gives an empty array, without touching the client.
 * Otherwise the client fetches the holders for all references in one call, and each holder is
 * resolved strictly through fromHolder2.
 */
public static ObjectWrapper[]  create(I_OrbitClient client, ObjectReference[] references) throws Exception
{
        if (references == null) return null;
        if (references.length == 0) return new ObjectWrapper[0];

        return create(client, client.getObjects(references));
}

public static ObjectWrapper[]  create(I_OrbitClient client, ObjectHolder[] holders) throws Exception
{
        if (holders == null) return null;
        if (holders.length == 0) return new ObjectWrapper[0];

        ObjectWrapper[] array   = new ObjectWrapper[holders.length];
        for (int h=0;h<array.length;h++)
        array[h] = fromHolder2(client, holders[h]);

        return array;
}

/**
 * Converts wrappers back to holders, one per wrapper in the same order; null and empty inputs pass
 * through as null and an empty array.
 */
public static ObjectHolder[] create(ObjectWrapper[] array) throws Exception
{
        if (array == null) return null;
        if (array.length == 0) return new ObjectHolder[0];
        
        ObjectHolder[]  holders = new ObjectHolder[array.length];
        for (int h=0;h<holders.length;h++)
        holders[h] = array[h].getHolder();

        return holders;
}

/**
 * Lenient counterpart of the strict create. It skips holders whose dataset name the client does
 * not know or whose model id is not defined, so the result may be shorter than holders and its
 * positions no longer line up with the input.
 */
public static ObjectWrapper[] createLenient(I_OrbitClient client, ObjectHolder[] holders) throws Exception
{
        ArrayList<ObjectWrapper>        acceptedObjects;
        I_DataSet         		datasetExists;
        ModelDefinition                 modelDefinition;

        acceptedObjects	= new ArrayList();
        for (ObjectHolder holder:holders)
        {
                datasetExists   = client.findDataSet(holder.getDataSetName());
                if (datasetExists == null) continue;
                modelDefinition        = datasetExists.getModelDefinition(holder.getModelId());
                if (modelDefinition != null)
                acceptedObjects.add(new ObjectWrapper(datasetExists, modelDefinition, holder.getObject()));
        }
        return acceptedObjects.toArray(new ObjectWrapper[0]);
}

/**
 * Only visible list items that have both a dataset and a client add to the map. The map is keyed
 * by dataset name, and a later item with the same name replaces an earlier one.
 */
public static ObjectWrapper[] createLenient2(DataSetList list, ObjectHolder[] holders) throws Exception
{
        I_DataSet         		datasetExists; 
        ModelDefinition                 modelDefinition;

        TreeMap<String, I_OrbitClient>       clientAutomaton;
        I_OrbitClient             client;
        ObjectWrapper[]         array;

        clientAutomaton = new TreeMap();
        for (DataSetItem item:list.getItems())
        {
                if (!item.isVisible()) continue;

                datasetExists           = item.getDataSet();
                if (datasetExists == null) continue;
                
                client          = datasetExists.getOrbitClient();
		
                if (client == null) continue;
                clientAutomaton.put(datasetExists.getDataSetName(), client);
        }

        ArrayList       acceptedObjects;
        acceptedObjects	= new ArrayList();
        for (ObjectHolder holder:holders)
        {
                // Drops holders whose dataset is not among the visible items. For the rest, the
                // dataset is looked up again through the mapped client, and holders with an
                // unknown model are skipped.
                client = clientAutomaton.get(holder.getDataSetName());
                
                if (client == null) continue;

                datasetExists   = client.findDataSet(holder.getDataSetName());
		
                if (datasetExists == null) continue;
                modelDefinition        = datasetExists.getModelDefinition(holder.getModelId());
                if (modelDefinition != null)
                acceptedObjects.add(new ObjectWrapper(datasetExists, modelDefinition, holder.getObject()));
        }
        return (ObjectWrapper[]) acceptedObjects.toArray(new ObjectWrapper[0]);
}


/**
 * Re-fetches the current holders for every wrapper from its dataset, passing copyCapable through
 * to I_DataSet.getObjects. Wrappers whose dataset is not an I_DataSet are left out, because
 * getDataSets skips them. The output is grouped by dataset in first-seen order rather than
 * following the input. Each fetched holder goes through fromHolder, which throws on a name or
 * model mismatch.
 */
public static ObjectWrapper[] getObjects(ObjectWrapper[] array, boolean copyCapable) throws Exception
{
        ArrayList<ObjectWrapper>        listObjects;
        ObjectHolder                    object;
        I_DataSet         datasetExists;
        I_DataSet[]       datasets;
        ObjectReference[]               arrayReferences, allReferences;
        ObjectHolder[]                  arrayObjects;

        listObjects     = new ArrayList();

        arrayReferences = new ObjectReference[array.length];
        for (int cpt=0;cpt<array.length;cpt++)
        arrayReferences[cpt] = array[cpt].getReference();

        datasets = getDataSets(array);

        for (int cpt=0;cpt<datasets.length;cpt++)
        {
                datasetExists   = datasets[cpt];
                // ObjectReference.listDataSet receives every reference together with this
                // dataset's name, and its result is what this dataset is asked to fetch.
                allReferences   = ObjectReference.listDataSet(arrayReferences, datasetExists.getDataSetName());
                arrayObjects     = datasetExists.getObjects(allReferences, copyCapable);
                for (int obj=0;obj<arrayObjects.length;obj++)
                {
                        object = arrayObjects[obj];
                        listObjects.add(fromHolder(datasetExists, object));
                }
        }

        return listObjects.toArray(new ObjectWrapper[0]);
}

/**
 * Maps dataset names to the client that serves them, built from the layers of list. A layer whose
 * dataset is an I_DataSet supplies that dataset's own client. Otherwise the layer's dataset name
 * is looked up through client, and a layer with no name or an unknown name adds nothing. A later
 * layer with the same name overwrites the earlier entry, and the stored client may be null if the
 * dataset reports none.
 */
private static TreeMap<String, I_OrbitClient> mapClientsByDataSet(I_OrbitClient client, LayerList list)
{
        TreeMap<String, I_OrbitClient>       clientAutomaton;
        I_DataSet                         dataset;
        String                                  datasetName;
 
        clientAutomaton = new TreeMap();
        for (Layer layer:list.list())
        {
                dataset = (layer.getDataSet() instanceof I_DataSet) ? (I_DataSet) layer.getDataSet() : null;
                if (dataset != null)
                {
                        clientAutomaton.put(dataset.getDataSetName(),  dataset.getOrbitClient());
                        continue;
                }

                datasetName     = layer.getDataSetName();

                if (datasetName == null) continue;

                dataset = client.findDataSet(datasetName);

                if (dataset == null) continue;

                clientAutomaton.put(dataset.getDataSetName(), dataset.getOrbitClient());
        }
        return clientAutomaton;
}

/**
 * Strict across several clients: each holder is resolved through the client mapped to its dataset
 * name. A name missing from the map hands fromHolder2 a null client, so the call throws instead of
 * skipping that holder; createLenient is the skipping variant.
 */
public static ObjectWrapper[] create(I_OrbitClient client, LayerList list, ObjectHolder[] holders) throws Exception
{
        TreeMap<String, I_OrbitClient>       clientAutomaton;

        if (holders == null) return null;
        if (holders.length == 0) return new ObjectWrapper[0];

        clientAutomaton = mapClientsByDataSet(client, list);

        ObjectWrapper[] array   = new ObjectWrapper[holders.length];
        for (int h=0;h<array.length;h++)
        array[h] = fromHolder2(clientAutomaton.get(holders[h].getDataSetName()), holders[h]);

        return array;
}


/**
 * The map only decides which holders are kept. The dataset itself is then looked up through the
 * client argument, not the mapped client2, so a dataset that this client cannot find is skipped
 * even when the map lists it.
 */
public static ObjectWrapper[] createLenient(I_OrbitClient client, LayerList list, ObjectHolder[] holders) throws Exception
{
        ArrayList<ObjectWrapper>        acceptedObjects;
        TreeMap<String, I_OrbitClient>       clientAutomaton;
        I_DataSet                         datasetExists;
        ModelDefinition                         modelDefinition;
        I_OrbitClient                     client2;

        clientAutomaton = mapClientsByDataSet(client, list);

        acceptedObjects = new ArrayList();
        for (ObjectHolder holder:holders)
        {
                client2 = clientAutomaton.get(holder.getDataSetName());
                if (client2 == null) continue;

                datasetExists   = client.findDataSet(holder.getDataSetName());
                if (datasetExists == null) continue;
                modelDefinition        = datasetExists.getModelDefinition(holder.getModelId());
                if (modelDefinition != null)
                acceptedObjects.add(new ObjectWrapper(datasetExists, modelDefinition, holder.getObject()));
        }
        return acceptedObjects.toArray(new ObjectWrapper[0]);
}


/**
 * Imports before wrapping. Each distinct dataset that the client does not know by name is added to
 * the client's local dataset server. Objects are then wrapped with the client's own dataset, found
 * by name, rather than the DataSetObject's dataset instance, while the model is taken from the
 * object without any lookup. Objects whose dataset still cannot be found are skipped.
 */
public static ObjectWrapper[] createWithImport(I_OrbitClient client, ArrayList<DataSetObject> list) throws Exception
{
        I_DataSet               datasetExists,  datasetClient;
        ArrayList<DataSet>       listDataSets;
        DataSet                 dataset;

        listDataSets    = new ArrayList();
        for (DataSetObject object:list)
        {
                dataset = object.getDataSet();
                // Deduplication uses DataSet.equals, so each dataset is offered for import at most
                // once.
                if (!listDataSets.contains(dataset))
                listDataSets.add(dataset);
        }

        for (DataSet dataset2:listDataSets)
        {
                datasetClient   = client.findDataSet(dataset2.getDataSetName());
                
                if (datasetClient == null)
                client.addDataSet(client.getLocalDataSetServer(), dataset2);
        }
        
        ArrayList<ObjectWrapper>        acceptedObjects;

        acceptedObjects = new ArrayList();
        for (DataSetObject object:list)
        {
                datasetExists   = client.findDataSet(object.getDataSetName());
                if (datasetExists == null) continue;
                acceptedObjects.add(new ObjectWrapper(datasetExists, object.getModel(), object.getObject()));
        }
        return acceptedObjects.toArray(new ObjectWrapper[0]);
}



}
