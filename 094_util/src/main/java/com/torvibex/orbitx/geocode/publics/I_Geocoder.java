package com.torvibex.orbitx.geocode.publics;

import com.torvibex.orbitx.geocode.model.GeocodeResult;
import com.torvibex.orbitx.geocode.model.InformationObject;

import java.util.Properties;

/**
 * A geocoder: turns the values of an address into a position. The geocode service creates the
 * geocoder that its "geocoder" parameter names and opens it with the service parameters.
 */
public interface I_Geocoder {

    /**
     * Prepares the geocoder.
     *
     * @param properties the parameters of the geocode service
     * @throws Exception when a parameter is missing or wrong, or its data cannot be read
     */
    void open(Properties properties) throws Exception;

    /**
     * Geocodes an information object.
     *
     * @param informationObject the values of the address
     * @return the result; a result that is not found when nothing matched
     * @throws Exception when the geocoder fails
     */
    GeocodeResult geocode(InformationObject informationObject) throws Exception;

    /**
     * Releases what the geocoder holds.
     */
    void close();
}
