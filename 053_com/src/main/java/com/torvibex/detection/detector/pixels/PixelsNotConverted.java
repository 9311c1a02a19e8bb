package com.torvibex.detection.detector.pixels;

import java.util.ArrayList;

/**
 * The pixel objects that could not be converted to coordinates: a header (the attribute names,
 * the last one the error message) and one record of values per object.
 */
public final class PixelsNotConverted {

	// The column names
	private final String[] headers;

	// The records, in the order they were added
	private final ArrayList<String[]> dataRecords = new ArrayList<String[]>();

	/**
	 * Constructor
	 *
	 * @param headers column names
	 */
	public PixelsNotConverted(String[] headers) {
		this.headers = headers;
	}

	/**
	 * Get the column names.
	 *
	 * @return headers
	 */
	public String[] getHeaders() {
		return headers;
	}

	/**
	 * Add a record.
	 *
	 * @param values values, one per column
	 */
	public void addDataRecord(String[] values) {
		dataRecords.add(values);
	}

	/**
	 * Get the records.
	 *
	 * @return records
	 */
	public ArrayList<String[]> getDataRecords() {
		return dataRecords;
	}
}
