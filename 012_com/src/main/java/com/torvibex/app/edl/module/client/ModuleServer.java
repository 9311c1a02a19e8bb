/*
 * Client-side access to a module behind an I_Service. The DataObject overloads wrap their argument
 * in a ModuleRequest and send it through process(ModuleRequest). They then unwrap the DataObject
 * from the returned ModuleReply. close clears the service reference, so process calls must come
 * before close.
 */
package com.torvibex.app.edl.module.client;

import com.torvibex.app.edl.module.ModuleReply;
import com.torvibex.app.edl.module.ModuleRequest;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

public final class ModuleServer
{
    /** The service connection. */
    private I_Service service;

    /** Constructor. */
    public ModuleServer(I_Service s)
    {
        // Rejecting null here keeps service non-null until close.
        if (s == null)
        {
            throw new RuntimeException("ModuleServer : Module handler reference null");
        }

        service = s;
    }

    public final I_Service getService()
    {
        return service;
    }

    public final void close() throws Exception
    {
        if (service != null)
        {
            // Close the connection
            try
            {
                // A failure while closing is logged, not rethrown, and the reference is still
                // cleared, so a second close does nothing.
                service.close();
            }
            catch (Exception ex)
            {
                Message.printError("ModuleServer", ex, "Error while closing "
                    + "the module handler reference");
            }

            service = null;
        }
    }

    public final ModuleReply process(ModuleRequest request) throws Exception
    {
        // A null reply passes through; any non-ModuleReply result fails with ClassCastException.
        return (ModuleReply) service.process(request);
    }

    public final DataObject process(int g, DataObject d) throws Exception
    {
        ModuleReply r;

        // A null reply maps to null, the same result as a reply that carries no DataObject.
        if ((r = process(new ModuleRequest(g, d))) == null)
        {
            return null;
        }

        return r.getDataObject();
    }

    public final DataObject process(DataObject d) throws Exception
    {
        ModuleReply r;

        // Sends gemeenteNIS 0 through the one-argument ModuleRequest constructor.
        if ((r = process(new ModuleRequest(d))) == null)
        {
            return null;
        }

        return r.getDataObject();
    }
}
