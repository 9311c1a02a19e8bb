package com.torvibex.plugin.wfs.request;

import com.torvibex.plugin.ogc.request.OGCRequest;
import com.torvibex.plugin.wfs.model.WFSFeatureCollection;
import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wfs.model.v110.WFS110FeatureCollection;
import com.torvibex.plugin.wfs.model.v200.WFS200FeatureCollection;
import com.torvibex.plugin.wfs.orbit.Filter;
import com.torvibex.plugin.wsc.util.NamespaceUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.http.HTTPDownloader;
import com.torvibex.tool.message.Message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A Get Feature operation that allows to download a feature collection from a 
 * WFS service using an optional filter to limit the number of features 
 * returned.
 */
public final class WFSGetFeature extends WFSOperation
{    
    
    /**
     * typeName goes out as typeName or typeNames depending on the version. srsName is optional in
     * the GET URL.
     */
    private String typeName, srsName;
    
    /**
     * In the POST document a null filter leaves out the Filter element.
     */
    private Filter filter;
    
    /**
     * This creates a new GetFeature operation that will download the
     * features of the given feature type from the WFS feature source.
     * 
     * @param typeName The type of feature to download
     * @param filter The filter to use to download features
     * @param srsName The srs to use when returning geometries or null
     */
    public WFSGetFeature(String typeName, Filter filter, String srsName)
    {
        this.typeName = typeName;
        this.filter = filter;
        this.srsName = srsName;
    }
    
    /**
     * Executes the GetFeature operation using the given request.
     * 
     * @param downloader The downloader to use
     * @param context The context to use
     * @param request The request to send
     * 
     * @return The result of the operation.
     * 
     * @throws java.lang.Exception If an error occurs
     */
    public static WFSFeatureCollection run(
        HTTPDownloader downloader, 
        WFSOperationContext context,
        WFSGetFeature request) throws Exception
    {
        Document document = sendRequest(downloader, context, request);
        Message.print("WFSGetFeature", "GetFeature response: " + document);
        Element element = XMLDocuments.getDocumentElement(document);
        // Versions before 2.0.0 are parsed with the 1.1.0 collection model. 2.0.0 and later use
        // the 2.0.0 model.
        if (context.version.before(WFSVersion.V200))
            return new WFS110FeatureCollection(element);
        else
            return new WFS200FeatureCollection(element);
    }
        
    @Override
    public final boolean canGet()
    {return true;}
    
    @Override
    public final String getGetURL(WFSOperationContext context) throws Exception
    {
        String url = context.url;
        // srsName is the first parameter and is added only when set.
        if (this.srsName != null)
            url = OGCRequest.addParameter(url, "srsName", this.srsName);
        url = OGCRequest.addParameter(url, "request", 
            context.metadata.getName());
        url = OGCRequest.addParameter(url, "service", "WFS");
        url = OGCRequest.addParameter(url, "version", context.version.getString());
        // WFS 2.0.0 names this parameter typeNames; earlier versions use typeName.
        if (context.version.before(WFSVersion.V200))
            url = OGCRequest.addParameter(url, "typeName", this.typeName);
        else
            url = OGCRequest.addParameter(url, "typeNames", this.typeName);
        String filterNamespace 
            = NamespaceUtil.getFilterNamespaceURIForWFSVersion(
                context.version);
        // The prefix is joined directly to "Filter", so any separator must already be part of the
        // returned prefix.
        String filterPrefix 
            = NamespaceUtil.getFilterNamespacePrefixForWFSVersion(
                context.version);
        // The filter is built as its own XML document and then serialised into the value of a
        // single filter parameter.
        if (this.filter != null)
        {
            Document deocument = XMLDocuments.newDocument();
            Element xmlElement = XMLUtil.appendElementNS(deocument, filterNamespace, 
                filterPrefix + "Filter", null);
            this.filter.addToXML(xmlElement, context.crsPreferences, context.version);
            // The false flag matches the one sendRequest uses for the content it sends, as opposed to
            // its debug output.
            url = OGCRequest.addParameter(url, "filter", XMLDocuments.writeDocumentText(deocument, false));
        }
        return url;
    }
    
    @Override
    public final boolean canPost()
    {return true;}
    
    @Override
    public final Document getPostDocument(WFSOperationContext context) throws Exception
    {
        Document document = XMLUtil.newDocument();
        String wfsNamespace = NamespaceUtil.getWFSNamespaceURIForWFSVersion(context.version);                
        String filterNamespace = NamespaceUtil.getFilterNamespaceURIForWFSVersion(context.version);
        Element xmlRoot = XMLUtil.appendElementNS(document, wfsNamespace, "wfs:GetFeature", null);
        xmlRoot.setAttribute("version", context.version.toString());
        xmlRoot.setAttribute("service", "WFS");
        // One Query element holds the srsName, the type name and the filter.
        Element xmlElement = XMLUtil.appendElementNS(xmlRoot, wfsNamespace, "wfs:Query", null);
        if (this.srsName != null)
            xmlElement.setAttribute("srsName", srsName);
        if (this.typeName != null)
        {
            // Same split as the GET URL: typeName before 2.0.0, typeNames from 2.0.0 on.
            if (context.version.before(WFSVersion.V200))
                xmlElement.setAttribute("typeName", typeName);
            else
                xmlElement.setAttribute("typeNames", typeName);
        }
        if (this.filter != null)
        {
            // Unlike the GET URL and WFSTransaction, this element name is the literal "fes:Filter"
            // rather than the version's prefix.
            Element filterElement = XMLUtil.appendElementNS(xmlElement, 
                filterNamespace, "fes:Filter", null);
            filter.addToXML(filterElement, context.crsPreferences, 
                context.version);
        }
        return document;
    }
}
