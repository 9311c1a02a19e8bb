package com.torvibex.orbitx.geocode;

import com.torvibex.orbitx.geocode.model.GeocodeResultList;
import com.torvibex.orbitx.geocode.model.InformationObject;
import com.torvibex.orbitx.geocode.model.InformationObjectList;
import com.torvibex.orbitx.geocode.publics.I_Geocoder;
import com.torvibex.orbitx.geocode.standard.StandardGeocoder;
import com.torvibex.orbitx.geocode.standard.WebGeocoder;
import com.torvibex.tool.Classes;
import com.torvibex.tool.Versions;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

import java.util.Properties;

/**
 * The geocode service of the server: answers an {@link InformationObject} with a
 * {@link com.torvibex.orbitx.geocode.model.GeocodeResult} and an {@link InformationObjectList}
 * with a {@link GeocodeResultList}. Clients find it by the name their setting
 * "geocodeserver.service" gives ("GeocodeService" by default). Its parameter "geocoder" names the
 * geocoder: "standard" (a dataset of places, {@link StandardGeocoder}), "web" (a web service,
 * {@link WebGeocoder}) or the class of an {@link I_Geocoder}; the other parameters go to the
 * geocoder.
 */
public final class GeocodeService implements I_ServiceProvider {

    private I_ServiceContainer container;
    private I_Geocoder geocoder;

    /**
     * Creates the service; the container loads it.
     */
    public GeocodeService() {
    }

    /**
     * Creates the geocoder that a "geocoder" parameter names.
     *
     * @param name "standard", "web" or a class name; null for "standard"
     * @return the geocoder, not yet open
     * @throws Exception when the class cannot be created or is no geocoder
     */
    public static I_Geocoder createGeocoder(String name) throws Exception {
        if (name == null || name.trim().equalsIgnoreCase("standard")) {
            return new StandardGeocoder();
        }
        if (name.trim().equalsIgnoreCase("web")) {
            return new WebGeocoder();
        }
        Object geocoder = Class.forName(Classes.checkClassName(name)).getDeclaredConstructor().newInstance();
        if (!(geocoder instanceof I_Geocoder)) {
            throw new IllegalArgumentException("GeocodeService : Class '" + name + "' is not a geocoder");
        }
        return (I_Geocoder) geocoder;
    }

    @Override
    public void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception {
        Properties properties = declaration.getStartProperties();
        Message.print("GeocodeService", "Loading the geocode service '" + declaration.getName() + "' ("
                + properties.getProperty("geocoder", "standard") + " geocoder)");
        I_Geocoder created = createGeocoder(properties.getProperty("geocoder"));
        created.open(properties);
        this.geocoder = created;
        this.container = container;
    }

    @Override
    public void unload() throws Exception {
        Message.print("GeocodeService", "Unloading the geocode service");
        if (geocoder != null) {
            geocoder.close();
        }
        geocoder = null;
        container = null;
    }

    @Override
    public Object process(Object request) throws Exception {
        if (container == null) {
            throw new RuntimeException("GeocodeService : The service has not been loaded");
        }
        if (request == null) {
            return null;
        }
        if (request instanceof CheckRequest) {
            return new CheckReply();
        }
        if (request instanceof GetVersionRequest) {
            return new GetVersionReply(Versions.CURRENT_VERSION);
        }
        if (request instanceof InformationObject) {
            return geocoder.geocode((InformationObject) request);
        }
        if (request instanceof InformationObjectList) {
            InformationObjectList list = (InformationObjectList) request;
            GeocodeResultList results = new GeocodeResultList();
            for (int i = 0; i < list.getCount(); i++) {
                results.add(geocoder.geocode(list.get(i)));
            }
            return results;
        }
        throw new RuntimeException("GeocodeService : Illegal geocode service request (class is '"
                + request.getClass().getName() + "')");
    }
}
