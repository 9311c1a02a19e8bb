/*
 * Produces the publication JSON for a mapping session. Identity values come from the session's
 * organisation and user, and the geocoding option comes from the publication setup. The nested
 * configuration is encoded separately and then embedded as a string value.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

final class MappingPublication {

	private MappingSession session;
	private PublicationSetup setup;

	MappingPublication(MappingSession session, PublicationSetup setup) {
		this.session = session;
		this.setup = setup;
	}

	/**
	 * Get all required json for a publication.
	 * <p>
	 * Example :
	 * 
	 * <pre>
	 * {"id":1,"name":"Publication","organisation":{"id":2},"user":{"id":1},"workspace":{"id":1},
	 *   "configuration":"{"geocoding_service":"Nominatim"}"
	 * }
	 * </pre>
	 * 
	 * @return The publication json.
	 */
	final String toJson() {
		DataKey conf, main;
		main = new DataKey("", "");
		main.addChild(new DataKey("id", "1"));
		main.addChild(new DataKey("name", "Publication"));
		main.addChild(new DataKey("organisation", ""))
				.addChild(new DataKey("id", session.getOrganisation().id + ""));
		main.addChild(new DataKey("user", ""))
				.addChild(new DataKey("id", session.getUser().id + ""));
		main.addChild(new DataKey("workspace", "")).addChild(
				new DataKey("id", "1"));
		// The configuration is encoded on its own and stored as a string field, giving the quoted
		// "configuration" value shown in the example.
		conf = new DataKey("_root_", null);
		// The geocoding entry is added only when the setup enables geocode search; otherwise the
		// configuration has no children.
		if (setup.addGeocodeSearch) {
			conf.addChild(new DataKey("geocoding_service", setup.geocodePlugin));
		}
		main.addChild(new DataKey("configuration", JSON.encode(conf)));
		return JSON.encode(main);
	}

}
