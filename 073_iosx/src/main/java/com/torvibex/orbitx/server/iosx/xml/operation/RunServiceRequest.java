/*
 * Forwards a request described in XML to a named service and writes the reply back as XML. run
 * reads ServiceName and the ServiceRequest child and turns the request into a DataKey tree,
 * replacing login placeholders in it. It then builds a data object from that tree, finds the
 * service in the server's service container and calls process. The reply's properties are written
 * under a ServiceReply element.
 */
package com.torvibex.orbitx.server.iosx.xml.operation;

import com.torvibex.orbitx.server.ios.ext.I_IOSServer;
import com.torvibex.orbitx.server.ios.ext.I_IOSSession;
import com.torvibex.orbitx.server.iosx.xml.I_XMLOperation;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStoreXML;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceProvider;

import org.w3c.dom.Element;

public final class RunServiceRequest implements I_XMLOperation
{

    @Override
    public final boolean canRun(I_IOSServer server,I_IOSSession session,Element operationElement,Login login)throws Exception
    {
        // Only the element name is checked, ignoring case.
        return operationElement.getNodeName().equalsIgnoreCase("RunServiceRequest");
    }
    
    /**
     * Walks the DataKey tree depth-first and replaces any value exactly equal to [EOSLogin] with
     * the caller's login id; values that merely contain the marker inside longer text are left as
     * they are.
     */
    private void resolveLoginPlaceholders(DataKey dataKey,I_IOSServer server,Login login)throws Exception
    {
        String value;
        value=dataKey.getValue();
        if (value.equals("[EOSLogin]"))
        {
            dataKey.setValue(login.getLoginId());
        }
        for (int i=0;i<dataKey.getChildCount();i++)
        {
            resolveLoginPlaceholders(dataKey.getChildAt(i),server,login);
        }
    }
    
    
    
    @Override
    public final void run(I_IOSServer server,I_IOSSession session,Element operationElement,Element parentResultElement,Login login)throws Exception
    {
        Message.print("RunServiceRequest","Running a RUN_SERVICE_REQUEST operation");
        String serviceName;
        serviceName=XMLDocuments.getChildValue(operationElement,"ServiceName","");
        
        Element requestElement;
        requestElement=(Element)XMLDocuments.getChild(operationElement,"ServiceRequest");
        DataKey dk;
        dk=DataKeyStoreXML.asDataKey(requestElement);
        
        
        I_DataObject ro;
        Message.print("RunServiceRequest","Service name is '"+serviceName+"'");
        // Placeholders are resolved before the data object is built from the tree, so the object
        // receives the login id rather than the marker.
        resolveLoginPlaceholders(dk,server,login);
        
        ro=DataKeyReader.create(dk,null);
        // When no data object can be built, or below when the service is not found, run returns
        // after logging and appends nothing, so the result holds no ServiceReply.
        if (ro==null)
        {
            Message.printError("RunServiceRequest","The RUN_SERVICE_REQUEST does not define a valid data object: "+operationElement);
            return;
        }
        
        I_ServiceProvider sp;
        sp=server.getServiceContainer().find(serviceName);
        if (sp==null)
        {
            Message.printError("RunServiceRequest","Service '"+serviceName+"' not found");
            return;
        }
            
        Message.print("RunServiceRequest","Request object class is '"+ro.getClass().getName()+"'");
        Object r;
        I_DataObject rd;
        rd=null;
        // A null reply, or one that is not a data object, leaves rd null; the mismatch is only
        // logged.
        r=sp.process(ro);
        if (r!=null)
        {
            if (r instanceof I_DataObject)
            {
                rd=(I_DataObject)r;
            }
            else
            {
                Message.printError("RunServiceRequest","The reply object ("+r.getClass().getName()+") of the '"+ro.getClass().getName()+"' request does not implement the data object interface");
            }
        }
        
        
        DataKey sro;
        // The ServiceReply element is appended even when rd is null, in which case it carries an
        // empty ServiceReply key.
        sro=new DataKey("ServiceReply","");
        
        if (rd!=null)
        {
            Message.print("RunServiceRequest","Reply object class is '"+rd.getClass().getName()+"'");
            DataKeyWriter.addProperties(rd,sro);
        }
        
        Element sre;
        sre=XMLDocuments.appendElement(parentResultElement,"ServiceReply",null);
        DataKeyStoreXML.appendToElement(sre,sro);
        
        
        return;
        
    }
}
