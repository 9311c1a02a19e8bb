/*
 * Runs a find-objects query described in XML and keeps the matches in the caller's session under a
 * selection group name. run converts the whole operation element into a DataKey tree and builds a
 * FindObjectsOperation from it. splitAllowedValues may then split single allowed values by a
 * one-character separator, describe logs each restriction, and the operation runs on the calling
 * thread. Only a count goes into the XML result, plus the group name when it is not the default;
 * the objects themselves stay in the session.
 */
package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.orbit.system.dataset.operation.FindObjectsOperation;
import com.torvibex.orbit.system.dataset.operation.FindObjectsResult;
import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Element;

/**
 * Runs a find objects operation
 * @see FindObjectsOperation
 */
public final class SelectObjects implements I_XMLOperation{

    /** Can run the operation?
     *
     * @return  true if operationElement.getNodeName()=="SelectObjects" (ignore case)
     */
    @Override
    public final boolean canRun(I_IOSServer server,I_IOSSession session,Element operationElement,Login login)throws Exception
    {
        // Only the element name is compared, ignoring case.
        return operationElement.getNodeName().equalsIgnoreCase("SelectObjects");
    }
    /**
     * Returns a new FindObjectsOperation built on the first data set name, with a copied
     * restriction list that keeps the model id and item order. An item with exactly one String
     * allowed value that splits into at least two parts is rebuilt with those parts, keeping
     * attribute set, name and pattern setting. Every other item, including null or multi-valued
     * ones, is reused unchanged.
     */
    public static FindObjectsOperation splitAllowedValues(FindObjectsOperation findObjectsOperation,String separator)
    {
        AttributeRestriction attributeRestriction;
        AttributeRestriction newAttributeRestriction;
        Message.print("SelectObjects","Splitting allowed values with '"+separator+"'");
        attributeRestriction=findObjectsOperation.getAttributeRestriction();
        newAttributeRestriction=new AttributeRestriction(attributeRestriction.getModelId());
        for (int i=0;i<attributeRestriction.getRestrictionCount();i++)
        {
            AttributeRestrictionItem r;
            AttributeRestrictionItem nr;
            r=attributeRestriction.getRestriction(i);
            Object[] values;
            Object[] newValues;
            values=r.getAllowedValues();
            newValues=values;
            if (values==null)
            {
                // Don't split
            }
            else if (values.length!=1)
            {
                // Don't split
            }
            else if (values[0] instanceof String)
            {
                String[] ss;
                ss=Strings.split((String)values[0],separator);
                if (ss.length<2)
                {
                    // Don't split
                    
                }
                else
                {
                    newValues=ss;
                }
            }
            // Identity comparison suffices, because newValues is a different array only when the
            // split branch replaced it.
            if (newValues!=values)
            {
               Message.print("SelectObjects","Split values ("+newValues.length+") for attribute '"+r.getAttributeName()+"'");
               nr=new AttributeRestrictionItem(r.getAttributeSetName(),r.getAttributeName(),newValues,r.getPatternSearch());
            }
            else
            {
                // nothing changed
                nr=r;
            }
            newAttributeRestriction.add(nr);
        }
        String datasetName;
        // Data set names after the first one in the incoming operation are not carried into the
        // new operation.
        datasetName=findObjectsOperation.getDataSetNames()[0];
        findObjectsOperation=new FindObjectsOperation(datasetName,newAttributeRestriction);
        return findObjectsOperation;
    }
    
    /**
     * Run the operation described by a XML element
     *
     * @param server  the server that asks to run the operation
     * @param session the current user session
     * @param operationElement the XML code of the operation
     * @param parentResultElement the target XML element that should be appended the result of the operation
     */
    @Override
    public final void run(I_IOSServer server,I_IOSSession session,Element operationElement,Element parentResultElement,Login login)throws Exception
    {
        Message.print("SelectObjects","Running a SELECT_OBJECTS operation");
        DataKey co;
        co=DataKeyStoreXML.asDataKey(operationElement);
        
        FindObjectsOperation operation;
        // The class name makes the DataKey tree be read as a FindObjectsOperation; a null result
        // ends the run with a logged error and no result element.
        operation=(FindObjectsOperation)DataKeyReader.create(co,FindObjectsOperation.class.getName());
        if (operation==null)
        {
            Message.printError("SelectObjects","The SELECT_OBJECTS configuration does not produce an operation");
            return;
        }
        
        String osp;
        osp=XMLDocuments.getChildValue(operationElement,"AllowedValueSeparator","");
        // Values are split only for a separator of exactly one character; an absent or longer
        // AllowedValueSeparator leaves them as given. E.g. with ';', a single value "A;B" that
        // splits into A and B becomes a two-value restriction.
        if (osp.length()==1)
        {
            operation=splitAllowedValues(operation,osp);
        }
        
        String selectionGroupName;
        String datasetName;
        AttributeRestriction attributeRestriction;
        FindObjectsResult findImjectsResult;
        datasetName=operation.getDataSetNames()[0];
        attributeRestriction=operation.getAttributeRestriction();
        Message.print("SelectObjects","The query dataset is '"+datasetName+"', model "+attributeRestriction.getModelId());
        Message.print("SelectObjects","The attribute restrictions are:");
        for (int i=0;i<attributeRestriction.getRestrictionCount();i++)
        {
            Message.print("SelectObjects"," Restriction "+i+" : "+describe(attributeRestriction.getRestriction(i)));
        }
        // Execute the operation from this thread
        findImjectsResult=(FindObjectsResult)server.runDataSetOperation(login,operation);
        int objectCount;
        ObjectHolder objects[];
        // A null object array is replaced by an empty one, so the stored selection and the
        // reported count are never null.
        objects=findImjectsResult.getObjects();
        if (objects==null)
        {
            objects=new ObjectHolder[0];
        }
        selectionGroupName=XMLDocuments.getChildValue(operationElement,"SelectionGroupName","SelectedObjects");
        
        // Without a session the query still runs, but nothing is stored and no result element is
        // appended.
        if (session!=null)
        {
            session.setParameter(selectionGroupName,objects);
        }

        objectCount=objects.length;
        
        Message.print("SelectObjects","Found "+objectCount+" objects");
        Element resultElement;
        if (session!=null)
        {
            resultElement=XMLDocuments.appendElement(parentResultElement,"SelectionResult",null);
            XMLDocuments.appendElement(resultElement,"ObjectCount",""+objectCount);
            
            // The group name is echoed only when it differs from the default SelectedObjects.
            if (selectionGroupName.equals("SelectedObjects"))
            {
            }
            else 
            {
                XMLDocuments.appendElement(resultElement,"SelectionGroupName",""+selectionGroupName);
            }
            
        }
    }

        
    /**
     * Builds a one-line log text such as AttributeSet 'S', Attribute 'A', Values 'x','y', Pattern
     * 'p'. Values are joined by ',' inside the outer quotes, and null allowed values give Values
     * ''.
     */
    public static String describe(AttributeRestrictionItem attributeRestrictionItem)
    {
            StringBuffer sb;
            AttributeRestrictionItem i=attributeRestrictionItem;
            sb=new StringBuffer();
            sb.append("AttributeSet '");
            sb.append(i.getAttributeSetName());
            sb.append("', Attribute '");
            sb.append(i.getAttributeName());
            sb.append("', Values '");
            for (int iv=0;i.getAllowedValues()!=null && iv<i.getAllowedValues().length;iv++)
            {
                if (iv>0)
                {
                        sb.append("','");
                }
                sb.append(""+i.getAllowedValues()[iv]);
            }
            sb.append("', Pattern '");
            sb.append(i.getPatternSearch());
            sb.append("'");
            return sb.toString();
    }    
}
