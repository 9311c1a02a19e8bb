/*
 * Answers WMS GetMap requests. doOperation reads the layers, styles, coordinate system, bounding
 * box, pixel size, background colour, transparency and output format from the query, recording a
 * code and description whenever a check fails. After any failure it returns either an image of the
 * requested size with the error drawn on it or an XML error report, as the EXCEPTIONS format
 * decides. Otherwise it renders the layers through RenderUtil2.renderViewAspect into an int pixel
 * array, encodes that with ImageOutput and returns the bytes in a RawResponse.
 */
package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.plugin.wms.orbit.Exceptions;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.tool.http.HTTPMessage;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.images.WrapperIntArray;
import com.torvibex.tool.image.util.ImageOutput;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.stream.BufferOutputStream;

import java.awt.Color;
import java.io.InputStream;

public class GetMap2 extends AbstractService2 {
    
    private static final ParameterDefinition layersDefinition = new ParameterDefinition("LAYERS", false);   
    private static final ParameterDefinition stylesDefinition = new ParameterDefinition("STYLES", false);    
    private static final ParameterDefinition crsDefinition = new ParameterDefinition("CRS", false);   
    private static final ParameterDefinition srsDefinition = new ParameterDefinition("SRS",false);   	
    private static final ParameterDefinition bboxDefinition = new ParameterDefinition("BBOX",false);
    private static final ParameterDefinition widthDefinition = new ParameterDefinition("WIDTH",false);
    private static final ParameterDefinition heightDefinition = new ParameterDefinition("HEIGHT",false);
    private static final ParameterDefinition formatDefinition = new ParameterDefinition("FORMAT", false);
    /**
     * These optional parameters carry defaults: TRANSPARENT falls back to FALSE, BGCOLOR to white
     * written as 0xFFFFFF, and EXCEPTIONS to the XML service exception format.
     */
    private static final ParameterDefinition transparentDefinition = new ParameterDefinition("TRANSPARENT", true, "FALSE");
    private static final ParameterDefinition bgcolorDefinition = new ParameterDefinition("BGCOLOR", true, "0xFFFFFF");   
    private static final ParameterDefinition exceptionsDefinition = new ParameterDefinition("EXCEPTIONS", true, "application/vnd.ogc.se_xml");
    @SuppressWarnings("UnusedDeclaration")
    private static final ParameterDefinition temporalDimension = new ParameterDefinition("TIME",true);
    @SuppressWarnings("UnusedDeclaration")
    private static final ParameterDefinition verticalDimension = new ParameterDefinition("ELEVATION", true);
    @SuppressWarnings("UnusedDeclaration")
    private static final ParameterDefinition sldParameter = new ParameterDefinition("SLD", true);
    @SuppressWarnings("UnusedDeclaration")
    private static final ParameterDefinition wfsParameter = new ParameterDefinition("WFS", true);

    /**
     * Creates a new GetMap service for the given repository.
     *
     * @param repos a {@link DataRepository} that contains the server system application.
     */
    public GetMap2(DataRepository repos) {
        super(repos);
    }

    @Override
    public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String command) throws Exception {
        // The base check and a case-insensitive match of "GetMap" must both pass, so "getmap" is
        // accepted too.
        if( super.acceptsRequest(header, query, command ) && command.equalsIgnoreCase( "GetMap" ) ) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "GetMap";
    }

    /**
     * Process the WMS request for the current publication.
     *
     * @param command       The actual operation name.
     * @param publication   The current publication
     * @param header        The request header
     * @param query         The query that will be processed.
     * @param postStream    An {@code InputStream} that can be used to read post data (if any)
     * @param code          The HTTP Response code.
     * @return the rendered map image or an error report.
     */
    @Override
    protected Object doOperation( String command, DataPublication publication,
                                  RequestHeaderReader header, HTTPQuery query, InputStream postStream, MInteger code) throws Exception {

        // These three values collect validation failures. Each failing check overwrites the code
        // and description, and the checks run SRS, then BBOX, then size, so when several fail the
        // last one in that order is reported.
        boolean onError = false;
        String errorCode = null;
        String errorDescription = null;

        // The EXCEPTIONS value, or its default, is resolved before any check because it decides
        // how a later error is returned.
        String exceptionFormat = Exceptions.getFormat( query.getParameterValue(exceptionsDefinition) );

        Parameter layersParameter = query.findParameter(layersDefinition);

        String layers[] = layersParameter.getValues();

        Parameter stylesParameter = query.findParameter(stylesDefinition);
        String styles[] = null;
        if( stylesParameter!=null ) {
            styles = stylesParameter.getValues();
        }

        Parameter srsParameter = query.findParameter( srsDefinition );
        Parameter crsParameter = query.findParameter( crsDefinition );

        // SRS takes precedence over CRS
        String view_crs = null;
        // CRS is parsed first and SRS second, so when both are given the SRS result replaces the
        // CRS one. If the last value parsed yields null, the request ends as InvalidSRS below.
        if( crsParameter!=null ) {
            view_crs = CRSUtil.parseOrbitCRS(crsParameter.getRawValue());
        }
        if( srsParameter!=null ) {
            view_crs = CRSUtil.parseOrbitCRS(srsParameter.getRawValue());
        }

        if( view_crs==null ) {
            onError = true;
            errorCode = "InvalidSRS";
            errorDescription = "Invalid SRS.  This server only supports EPSG codes specified as EPSG:<code>.";
        }

        // Bounding box
        Parameter bboxParameter = query.findParameter(bboxDefinition);
        // The four BBOX values are parsed as doubles in request order and handed to fromXY. An
        // invalid result is reported as InvalidDimensionValue and the bound is dropped.
        SpatialBounds viewBound = SpatialBounds.fromXY(Double.parseDouble(bboxParameter.getValue(0)), Double.parseDouble(bboxParameter.getValue(1)),
                Double.parseDouble(bboxParameter.getValue(2)),Double.parseDouble(bboxParameter.getValue(3)));
        if( !viewBound.isValid() ) {
            onError = true;
            errorCode = "InvalidDimensionValue";
            errorDescription = "BBOX parameter contains an invalid dimension value.";
            viewBound = null;
        }

        int width = Integer.parseInt(query.findParameter(widthDefinition).getValue(0));
        int height = Integer.parseInt(query.findParameter(heightDefinition).getValue(0));
        // The product is taken in long so it cannot wrap around. For example, 50000 by 50000 gives
        // 2,500,000,000, which is above Integer.MAX_VALUE of 2,147,483,647, so the request is
        // rejected before an int array of width*height is allocated.
        boolean validSize = width > 0 && height > 0 && (long) width * (long) height <= Integer.MAX_VALUE;
        if( !validSize ) {
            onError = true;
            errorCode = "InvalidDimensionValue";
            errorDescription = "WIDTH and HEIGHT parameters contain an invalid dimension value.";
        }

        Parameter bgcolorParameter = query.findParameter(bgcolorDefinition);

        // White stays the background when BGCOLOR is absent, and getHTTPColor also receives white
        // as its fallback for a value it cannot read.
        Color bgcolor = Color.white;
        if( bgcolorParameter!=null ) {
            bgcolor = HTTPMessage.getHTTPColor(bgcolorParameter.getValue(0),bgcolor);
        }

        boolean transparent = query.getBooleanParameterValue(transparentDefinition);
        // With TRANSPARENT true, the background keeps its RGB but gets alpha 0, so white becomes
        // (255,255,255,0). Both the error image and the rendered map use this colour.
        if( transparent ) {
            bgcolor = new Color(bgcolor.getRed(), bgcolor.getGreen(), bgcolor.getBlue(), 0);
        }

        Parameter formatParameter = query.findParameter(formatDefinition.getName());
        String mimeFormat = formatParameter.getValue(0);

        // The FORMAT value is mapped to one MIME type, which is used both to encode the image and
        // as the response content type.
        String outFormat = ImageOutput.getMIMEType(mimeFormat);

        if( onError ) {
            // An error image is drawn only when the size check passed, since it needs a
            // width*height buffer. Otherwise, or when the exception format is not an on-map one,
            // the XML error report is returned as text/xml.
            if( validSize && Exceptions.isOnMap(exceptionFormat)) {
                int[] miniaturePixels = new int[width * height];
                Exceptions.showErrorOnMap(Exceptions.getFormat("inimage"), errorCode, errorDescription, miniaturePixels, width, height, bgcolor);
                // We create a stream
                BufferOutputStream outputStream = new BufferOutputStream( 16384 );
                int quality = 80;
                ImageOutput.write(outFormat, new WrapperIntArray(miniaturePixels,width,height), quality, bgcolor, outputStream);

                // We publish this stream
                return new RawResponse( outFormat, outputStream.getTrimmedBuffer());
            } else {
                return new RawResponse( "text/xml", Exceptions.getErrorReport(exceptionFormat, errorCode, errorDescription));
            }
        }

        // Rendering
        int[] miniaturePixels = new int[width * height];
        // renderViewAspect fills miniaturePixels at the requested width and height, even when the
        // bounding box has a different aspect.
        RenderUtil2.renderViewAspect(publication, miniaturePixels,
                width, height,
                bgcolor,
                layers,
                viewBound, view_crs, "WMSView");


        // We create a stream
        BufferOutputStream outputStream = new BufferOutputStream( 16384 );
        int quality = 80;
        // The encoded image bytes form the response body, typed with the MIME type chosen from
        // FORMAT.
        ImageOutput.write(outFormat, new WrapperIntArray(miniaturePixels,width,height), quality, bgcolor, outputStream);

        // We publish this stream
        return new RawResponse( outFormat, outputStream.getTrimmedBuffer());
    }
}
