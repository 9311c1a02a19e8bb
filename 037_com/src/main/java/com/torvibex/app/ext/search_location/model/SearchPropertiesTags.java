/*
 * Builds the list of SearchQuery objects from a nested configuration map. Under the QUERIES map,
 * each QUERY entry must supply TYPE, DATASET, MODEL and LABEL, or it is skipped without a message.
 * Each of its ATTRIBUTE children then adds a SearchAttribute to the query in the order the
 * children appear, and that order matters to SearchQuery. Any exception is logged, and the queries
 * collected before it are still returned.
 */
package com.torvibex.app.ext.search_location.model;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.ext.search_location.components.SearchPanel;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

public class SearchPropertiesTags {

	/**
	 * Constructor is hidden
	 */
	private SearchPropertiesTags() {
	}

	/**
	 * Reads search queries
	 */
	public static ArrayList<SearchQuery> readSearchQueries(SearchPanel panel,
			DataObjectMap map) {
		// Every exit returns this list, so callers receive an empty list rather than null when
		// nothing could be read.
		ArrayList<SearchQuery> list = new ArrayList<SearchQuery>();

		try {
			if (map == null)
				return list;

			DataObjectMap scriptsMap = map.getDataObjectMap("QUERIES");
			if (scriptsMap == null)
				return list;

			DataObjectMap maps[] = scriptsMap.getDataObjectMaps("QUERY");
			Message.print("SearchPropertiesTags",
					"Number of queries : " + maps.length);
			for (int i = 0; i < maps.length; i++) {

				DataObjectMap m = maps[i];

				String type = m.getString("TYPE");
				if (type == null)
					continue;

				String dataSet = m.getString("DATASET");
				if (dataSet == null)
					continue;
				// Meta mappings such as <SYSTEMPATH> are resolved, as the search (096) resolves its DATASET.
				dataSet = Settings.replaceMetaMappings(dataSet);

				String sModel = m.getString("MODEL");
				if (sModel == null)
					continue;
				// 0 is the fallback passed to the parser, and a model id of 0 skips the query, so
				// a missing or unusable id yields no entry.
				long model = Numbers.getLong(sModel, 0L);
				if (model == 0)
					continue;

				String label = m.getString("LABEL");
				if (label == null)
					continue;

				SearchQuery query = new SearchQuery(panel, type, dataSet,
						model, label);

				DataObjectMap attMaps[] = m.getDataObjectMaps("ATTRIBUTE");
				Message.print("SearchPropertiesTags",
                "Number of attributes : " + attMaps.length);
				for (int j = 0; j < attMaps.length; j++) {

					DataObjectMap attMap = attMaps[j];
					String attSet = attMap.getString("ATTRIBUTESET");
					if (attSet == null)
						continue;
					String attName = attMap.getString("ATTRIBUTENAME");
					if (attName == null)
						continue;
					String attLabel = attMap.getString("ATTRIBUTELABEL");
					if (attLabel == null)
						continue;
					String attEM = attMap.getString("EXACT_MATCH");
					// EXACT_MATCH must be present for the attribute to be kept, although its value
					// is then parsed with false as the fallback. ATTRIBUTES_R and ATTRIBUTES_L are
					// optional and may stay null.
					if (attEM == null)
						continue;
					boolean em = Numbers.getBoolean(attEM, false);
					String attributesR = attMap.getString("ATTRIBUTES_R");
					String attributesL = attMap.getString("ATTRIBUTES_L");
					query.addAttribute(new SearchAttribute(attSet, attName,
							attLabel, em, attributesR, attributesL));
				}

				// A query is kept even when every one of its attributes was skipped, leaving it
				// with no options.
				list.add(query);
			}

			return list;
		} catch (Exception e) {
			Message.printError("SearchPropertiesTags", e, "Read search queries.");
			return list;
		}
	}
}
