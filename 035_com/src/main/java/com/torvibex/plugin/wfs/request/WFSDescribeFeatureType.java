package com.torvibex.plugin.wfs.request;

import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wfs.model.WFSFeatureDescription;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A DescribeFeatureType WFS request. This is used in order to download the 
 * description of the feature types defined for a WFS service.
 */
public final class WFSDescribeFeatureType extends WFSOperation
{
    
    /**
     * Feature type name(s) sent unchanged as the TypeName URL parameter for GET or the TypeName
     * element for POST.
     */
    private String typeName;
    
    /**
     * Creates a new DescribeFeatureType instance.
     * 
     * @param typeName The feature type name(s)
     */
    public WFSDescribeFeatureType(String typeName)
    {this.typeName = typeName;}
    
    /**
     * Executes the operation contained in the given request and returns the 
     * description of the requested feature types.
     * 
     * @param downloader The downloader used
     * @param context The context used
     * @param request The request sent
     * 
     * @return The computed feature description
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public static WFSFeatureDescription run(
            HTTPDownloader downloader, 
            WFSOperationContext context, 
            WFSDescribeFeatureType request) throws Exception
    {        
        // sendRequest posts when the operation metadata lists a POST URL and otherwise uses GET.
        // It returns null when neither branch applies.
        Document document = sendRequest(downloader, context, request);
        Element element = XMLDocuments.getDocumentElement(document);
        // By this point sendRequest has stored the chosen service URL in context.url if it was
        // null, so the description receives the address actually used.
        WFSFeatureDescription description = new WFSFeatureDescription(
                context.url, element);
        // Imports are looked up before the description is returned, so callers get it with
        // lookupImports already run.
        description.lookupImports();
        return description;
    }
    
    @Override
    public final boolean canGet()
    {return true;}
    
    @Override
    public final String getGetURL(WFSOperationContext context)
    {
        String url = context.url;
        // The request value comes from the operation metadata, not a literal, so context.metadata
        // must be set to build this URL.
        url = OGCRequest.addParameter(url, "request", context.metadata
                .getName());
        url = OGCRequest.addParameter(url, "service", "WFS");
        url = OGCRequest.addParameter(url, "version", context.version
                .getString());
        url = OGCRequest.addParameter(url, "TypeName", this.typeName);
        return url;
    }
    
    @Override
    public final boolean canPost()
    {return true;}
    
    @Override
    public final Document getPostDocument(WFSOperationContext context) 
        throws Exception
    {
        Document xmlDocument = XMLUtil.newDocument();
        String wfsNamespace = NamespaceUtil.getWFSNamespaceURIForWFSVersion(
            context.version);
        // The root element carries the "wfs:" prefix in the WFS namespace for the context version.
        // The TypeName child below is appended without a prefix.
        Element xmlElement = XMLUtil.appendElementNS(xmlDocument, wfsNamespace,
            "wfs:DescribeFeatureType", null);
        xmlElement.setAttribute("version", context.version.toString());
        xmlElement.setAttribute("service", "WFS");
        XMLUtil.appendElementNS(xmlElement, wfsNamespace, "TypeName", typeName);
        return xmlDocument;
    }
}
