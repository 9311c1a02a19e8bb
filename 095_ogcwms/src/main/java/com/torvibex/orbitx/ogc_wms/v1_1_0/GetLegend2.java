/*
 * Serves WMS GetLegend requests. The handler reads the LAYERS and optional STYLES values from the
 * query and asks RenderUtil2 to draw the legend entries of those layers into one image. That image
 * is wrapped in an ImageResponse in the format named by FORMAT, or png when FORMAT is absent.
 */
package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.query.Parameter;
import com.torvibex.tool.http.query.ParameterDefinition;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.image.buffer.IntBufferImage;
import com.torvibex.tool.mutable.MInteger;

import java.io.InputStream;

public final class GetLegend2 extends AbstractService2 {
    private static final ParameterDefinition formatDefinition = new ParameterDefinition("FORMAT", false);
    private static final ParameterDefinition layersDefinition = new ParameterDefinition("LAYERS", false);
    private static final ParameterDefinition stylesDefinition = new ParameterDefinition("STYLES", false);

    /**
     * Creates a new GetLegend service for the given repository.
     *
     * @param repos a {@link DataRepository} that contains the server system application.
     */
    public GetLegend2(DataRepository repos) {
        super(repos);
    }

    @Override
    public final boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String command) throws Exception {
        // Both checks must pass, and the command match ignores case, so "getlegend" is accepted as
        // well as "GetLegend".
        if( super.acceptsRequest(header, query, command ) && command.equalsIgnoreCase( "GetLegend" ) ) {
            return true;
        }
        return false;
    }

    @Override
    public final String getName() {
        return "GetLegend";
    }

    @Override
    protected final Object doOperation( String command, DataPublication publication,
                                        RequestHeaderReader header, HTTPQuery query, InputStream postStream, MInteger code) throws Exception {

        Parameter layersParameter = query.findParameter(layersDefinition);

        // The layer names keep their request order, which becomes the order of the entries in the
        // legend image.
        String layers[] = layersParameter.getValues();

        Parameter stylesParameter = query.findParameter(stylesDefinition);
        // STYLES is optional, so styles stays null when the parameter is absent.
        String styles[] = null;
        if( stylesParameter!=null ) {
            styles = stylesParameter.getValues();
        }

        IntBufferImage image = RenderUtil2.renderLegend(publication, layers, styles);

        String requestedFormat = "png";
        // FORMAT is looked up by name and its raw value is passed on unchanged, for example
        // "image/png". Without it, the "png" default set just above is used.
        Parameter format = query.findParameter(formatDefinition.getName());
        if( format!=null ) {
            requestedFormat = format.getRawValue();
        }

        return new ImageResponse(image.asBufferedImage(), requestedFormat, 75.0);
    }

}
