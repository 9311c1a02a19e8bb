package com.torvibex.orbitx.ogc_wms.v1_1_0;

import com.torvibex.orbit.system.repository.DataPublication;
import com.torvibex.orbit.system.repository.DataRepository;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.mutable.MInteger;

import java.io.InputStream;

public class GetFeatureInfo2 extends AbstractService2 {
    public GetFeatureInfo2(DataRepository repos) {
        super(repos);
    }

    @Override
    public boolean acceptsRequest(RequestHeaderReader header, HTTPQuery query, String command) throws Exception {
        if( super.acceptsRequest(header, query, command ) && command.equalsIgnoreCase( "GetFeatureInfo" ) ) {
            return true;
        }
        return false;
    }

    @Override
    public String getName() {
        return "GetFeatureInfo";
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
     * @return always {@code null}.
     */
    @Override
    protected Object doOperation( String command, DataPublication publication,
                                  RequestHeaderReader header, HTTPQuery query, InputStream postStream, MInteger code) throws Exception {
        return null;
    }
}
