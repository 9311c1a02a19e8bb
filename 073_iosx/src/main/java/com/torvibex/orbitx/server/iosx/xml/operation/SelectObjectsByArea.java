/*
 * Selects the objects of one layer whose rendering overlaps a rectangle and stores them in the
 * session under a selection group name. run parses the CRS and bounds from XML and converts the
 * bounds into the CRS of the session's last view definition when they differ and a transform
 * exists. It combines three filters into one FilterObjectsOperation run on the calling thread:
 * data set name, render-bounds overlap, and a layer list carrying the session's object filter for
 * the layer. The XML result reports the count and, for a non-default group, its name.
 */
package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.filter.ext.CombinedObjectFilter;
import com.torvibex.orbit.core.filter.ext.DataSetNameFilter;
import com.torvibex.orbit.core.filter.ext.LayerListFilter;
import com.torvibex.orbit.core.filter.ext.RenderBoundsOverlapFilter;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.FilterObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FilterObjectsResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.wms.v1_1_1.GetMap;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

public final class SelectObjectsByArea implements I_XMLOperation{


    @Override
    public final boolean canRun(I_IOSServer server,I_IOSSession session,Element operationElement,Login login)throws Exception
    {
        // Matching is by element name alone, ignoring case.
        return operationElement.getNodeName().equalsIgnoreCase("SelectObjectsByArea");
    }
    
    
    @Override
    public final void run(I_IOSServer server,I_IOSSession session,Element operationElement,Element parentResultElement,Login login)throws Exception
    {
        Message.print("SelectObjectsByArea","Running a SELECT_OBJECTS_BY_AREA operation");

        String layerName;
        layerName=XMLDocuments.getChildValue(operationElement,"LayerName","");

        
        String crs;
        crs=XMLDocuments.getChildValue(operationElement,"CRS","");
        // The EPSG: prefix is stripped, so "EPSG:4326" becomes "4326" before it is compared with
        // the view's CRS; the check is case-sensitive, so a lower-case prefix is kept.
        if (crs.startsWith("EPSG:"))
        {
            crs=crs.substring(5);
        }
                
        
        double minX,minY,maxX,maxY;
        // All four bounds are required: a missing child yields an empty string, Double.parseDouble
        // then throws NumberFormatException, and the run ends before any result is appended.
        minX=Double.parseDouble(XMLDocuments.getChildValue(operationElement,"MinX",""));
        minY=Double.parseDouble(XMLDocuments.getChildValue(operationElement,"MinY",""));
        maxX=Double.parseDouble(XMLDocuments.getChildValue(operationElement,"MaxX",""));
        maxY=Double.parseDouble(XMLDocuments.getChildValue(operationElement,"MaxY",""));
        
                
        Coord2dDouble min,max;
        min=new Coord2dDouble(minX,minY);
        max=new Coord2dDouble(maxX,maxY);
        
        String selectionGroupName;
        FilterObjectsResult findObjectsResult;
        selectionGroupName="SelectedObjects";
        selectionGroupName=XMLDocuments.getChildValue(operationElement,"SelectionGroupName",selectionGroupName);
        ObjectHolder[] objects;
        objects=new ObjectHolder[0];
        // Everything below needs the session, whose LastViewDefinition supplies the target CRS and
        // inverse scale and where the selection is stored.
        if (session!=null)
        {
            
            ViewDefinition viewDefinition;
            viewDefinition=(ViewDefinition)session.getParameter("LastViewDefinition");            
            
            String vcrs;
            vcrs=viewDefinition.getCRS();
            if ((crs!=null)&&(vcrs!=null)&&(!crs.equals(vcrs)))
            {
                // min and max are transformed in place; when no transform exists they keep their
                // original coordinates.
                if (Transform.canTransform(crs,vcrs))
                {
                    Transform.transform(crs,min,vcrs,min);
                    Transform.transform(crs,max,vcrs,max);
                }
            }
            
            DataSetNameFilter r1;
            RenderBoundsOverlapFilter r2;
            LayerListFilter r3;
            CombinedObjectFilter r;
            
            r1=new DataSetNameFilter(layerName);
            r2=new RenderBoundsOverlapFilter(viewDefinition.getCRS(),viewDefinition.getInverseScale(),min,max);
            DataSetLayer dataSetLayer;
            dataSetLayer=new DataSetLayer(layerName);
                        
            ObjectFilter objectFilter;
            // An object filter the session holds for this layer is attached to the layer, so the
            // layer-list filter applies it as well.
            objectFilter=GetMap.getObjectFilter(session,layerName);
            if (objectFilter!=null)
            {
                dataSetLayer.setObjectFilter(objectFilter);
            }
            

            LayerList layerList;
            layerList=new LayerList();
            layerList.add(dataSetLayer);
            r3=new LayerListFilter(layerList,viewDefinition,null,min,max);
            
            ObjectFilter objectFilters[];
            objectFilters=new ObjectFilter[3];
            objectFilters[0]=r1;
            objectFilters[1]=r2;
            objectFilters[2]=r3;
            // combination operator of the three filters
            int operator;
            operator=1;
            r=new CombinedObjectFilter(operator,objectFilters);
            FilterObjectsOperation o;
            o=new FilterObjectsOperation(layerName,r,viewDefinition);
            // Execute the operation from this thread
            findObjectsResult=(FilterObjectsResult)server.runDataSetOperation(login,o);
            // A null object array keeps the empty default, so the stored selection and the count
            // are never null.
            if (findObjectsResult.getObjects()!=null)
            {
                objects=findObjectsResult.getObjects();
            }
            Message.print("SelectObjectsByArea","Found "+objects.length+" objects");
            session.setParameter(selectionGroupName,objects);
        }
        // Without a session nothing is searched or stored and no result element is appended.
        if (session!=null)
        {
            Element resultElement;
            resultElement=XMLDocuments.appendElement(parentResultElement,"SelectionResult",null);
            XMLDocuments.appendElement(resultElement,"ObjectCount",""+objects.length);
            
            if (selectionGroupName.equals("SelectedObjects"))
            {
            }
            else 
            {
                XMLDocuments.appendElement(resultElement,"SelectionGroupName",""+selectionGroupName);
            }
            
        }
    }
}
