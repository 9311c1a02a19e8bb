/*
 * Gathers the text keys of the BI report code as public static String fields: general keys for
 * reports, links, support files and display or table-writing options, keys for the report XML
 * attribute block, extra-parameter keys, and column names for the system report table. The class
 * has no methods and keeps nothing but these values, so any reader takes a key straight from the
 * class.
 */
package com.torvibex.app.ext.bi_report.model;

/**
 * All members are static, so no instance is needed to read a key.
 */
public final class BIParameters {

	/**
	 * Each value is built with new String, which makes it a separate object from the equal
	 * literal; a key read from elsewhere matches it under equals but not under ==, so comparisons
	 * must use equals.
	 */
	public static String PARAMETER_BI_REPORTS = new String("BI_REPORTS");
	public static String PARAMETER_BI_REPORT = new String("BI_REPORT");
	public static String PARAMETER_LINK = new String("LINK");
	public static String PARAMETER_SUPPORT_FILES_CLIENT = new String("SUPPORT_FILES_CLIENT");
	public static String PARAMETER_SUPPORT_FILES_SERVER = new String("SUPPORT_FILES_SERVER");
	public static String PARAMETER_NAME = new String("NAME");
	public static String PARAMETER_REPORT = new String("REPORT");
	public static String PARAMETER_SHOW = new String("SHOW");
	public static String PARAMETER_WRITE_TO_TABLE = new String("WRITE_TO_TABLE");
	
	/**
	 * Keys for the report XML section and its attribute entries.
	 */
	public static String PARAMETER_REPORT_BI_XML = new String("REPORT_BI_XML");
	public static String PARAMETER_ATTRIBUTES = new String("ATTRIBUTES");
	public static String PARAMETER_ATTRIBUTE = new String("ATTRIBUTE");
	public static String PARAMETER_ATTRIBUTES_EC = new String("ATTRIBUTES_EC");
	public static String PARAMETER_ATTRIBUTENAME = new String("ATTRIBUTENAME");
	public static String PARAMETER_TABLE = new String("TABLE");
	/**
	 * The three BI_XML constants here and the two below store text that starts with LOGIXML_, not
	 * BI_XML, so a search for the stored key must use that text; for example
	 * PARAMETER_BI_XML_FIELD holds LOGIXML_FIELD.
	 */
	public static String PARAMETER_BI_XML_OBJECT_ID = new String("LOGIXML_OBJECT_ID");
	public static String PARAMETER_ID = new String("ID");
	public static String PARAMETER_BI_XML_FIELD = new String("LOGIXML_FIELD");
	public static String PARAMETER_BI_XML_TITLE = new String("LOGIXML_TITLE");
	
	/**
	 * Coordinate keys, with the same LOGIXML_ prefix as the keys above.
	 */
	public static String PARAMETER_BI_XML_LATITUDE = new String("LOGIXML_LATITUDE");
	public static String PARAMETER_BI_XML_LONGITUDE = new String("LOGIXML_LONGITUDE");
	
	/**
	 * Extra-parameter keys, each storing the same text as its field name, so EXTRA_PARAMETER_JAAR
	 * holds EXTRA_PARAMETER_JAAR.
	 */
	public static String EXTRA_PARAMETER_TITLE = new String("EXTRA_PARAMETER_TITLE");
	public static String EXTRA_PARAMETER_TYPE_BEVRAGING = new String("EXTRA_PARAMETER_TYPE_BEVRAGING");
	public static String EXTRA_PARAMETER_JAAR = new String("EXTRA_PARAMETER_JAAR");
	public static String EXTRA_PARAMETER_MAAND = new String("EXTRA_PARAMETER_MAAND");
	public static String EXTRA_PARAMETER_WEEK = new String("EXTRA_PARAMETER_WEEK");
	public static String EXTRA_PARAMETER_DAG = new String("EXTRA_PARAMETER_DAG");
	public static String EXTRA_PARAMETER_PERIODE = new String("EXTRA_PARAMETER_PERIODE");
	public static String EXTRA_PARAMETER_SELECTIE = new String("EXTRA_PARAMETER_SELECTIE");
	public static String EXTRA_PARAMETER_GEBIED = new String("EXTRA_PARAMETER_GEBIED");
	public static String EXTRA_PARAMETER_DATABANK = new String("EXTRA_PARAMETER_DATABANK");
	public static String EXTRA_PARAMETER_PRESENTATIE = new String("EXTRA_PARAMETER_PRESENTATIE");
	public static String EXTRA_PARAMETER_LEGENDE = new String("EXTRA_PARAMETER_LEGENDE");
	public static String EXTRA_PARAMETER_PERIODE_DEFINITIE = new String("EXTRA_PARAMETER_PERIODE_DEFINITIE");
	public static String EXTRA_PARAMETER_ANDER_RAPPORT = new String("EXTRA_PARAMETER_ANDER_RAPPORT");
	public static String EXTRA_PARAMETER_LOCATIE = new String("EXTRA_PARAMETER_LOCATIE");
	public static String EXTRA_PARAMETER_STRAAT = new String("EXTRA_PARAMETER_STRAAT");
	public static String EXTRA_PARAMETER_ZONE = new String("EXTRA_PARAMETER_ZONE");
	public static String EXTRA_PARAMETER_GEBIED_BESCHRIJVING = new String("EXTRA_PARAMETER_GEBIED_BESCHRIJVING");
	public static String EXTRA_PARAMETER_GROEPEREN = new String("EXTRA_PARAMETER_GROEPEREN");
	public static String EXTRA_PARAMETER_NAME_TABLE_FEITCODEGROEP = new String("EXTRA_PARAMETER_NAME_TABLE_FEITCODEGROEP");
	public static String EXTRA_PARAMETER_NAME_TABLE_CRIME_FIGURE = new String("EXTRA_PARAMETER_NAME_TABLE_CRIME_FIGURE");
	public static String EXTRA_PARAMETER_PLOEGEN = new String("EXTRA_PARAMETER_PLOEGEN");
	public static String EXTRA_PARAMETER_INCIDENTEN = new String("EXTRA_PARAMETER_INCIDENTEN");
	public static String EXTRA_PARAMETER_AANTAL_INCIDENTEN = new String("EXTRA_PARAMETER_AANTAL_INCIDENTEN");
	public static String EXTRA_PARAMETER_INCIDENTEN_IN_REKENING_BRENGEN = new String("EXTRA_PARAMETER_INCIDENTEN_IN_REKENING_BRENGEN");
	public static String EXTRA_PARAMETER_CF = new String("EXTRA_PARAMETER_CF");
	
	/**
	 * Three more extra-parameter keys that keep the same rule of value equal to name.
	 */
	public static String EXTRA_PARAMETER_THEME_NAME = new String("EXTRA_PARAMETER_THEME_NAME");
	public static String EXTRA_PARAMETER_SYMBOL_NAME = new String("EXTRA_PARAMETER_SYMBOL_NAME");
	public static String EXTRA_PARAMETER_COUNT_OBJECTS = new String("EXTRA_PARAMETER_COUNT_OBJECTS");
	
	/**
	 * Column names for the system report table. After UNIEK the seventeen names run in the same
	 * order as the seventeen slots of SystemReport.getRecord, from TYPE at slot 0 to NAME_LEGEND
	 * at slot 16, so UNIEK is the only name with no slot there.
	 */
	public static String TABLE_PARAMETER_SR_UNIEK = new String("UNIEK");
	public static String TABLE_PARAMETER_SR_TYPE = new String("TYPE");
	public static String TABLE_PARAMETER_SR_TITLE = new String("TITLE");
	public static String TABLE_PARAMETER_SR_CRITERIA = new String("CRITERIA");
	public static String TABLE_PARAMETER_SR_NAME_REPORT = new String("NAME_REPORT");
	/**
	 * The stored text is DT_REPORT, not DATE_REPORT, so a column matched by this key goes by the
	 * shorter text.
	 */
	public static String TABLE_PARAMETER_SR_DATE_REPORT = new String("DT_REPORT");
	public static String TABLE_PARAMETER_SR_YEAR = new String("YEAR");
	public static String TABLE_PARAMETER_SR_MONTH = new String("MONTH");
	public static String TABLE_PARAMETER_SR_WEEK = new String("WEEK");
	public static String TABLE_PARAMETER_SR_AREA = new String("AREA");
	public static String TABLE_PARAMETER_SR_CATEGORY = new String("CATEGORY");
	public static String TABLE_PARAMETER_SR_POINTER = new String("POINTER");
	public static String TABLE_PARAMETER_SR_NUMBER_OF_ELEMENTS = new String("NUMBER_OF_ELEMENTS");
	public static String TABLE_PARAMETER_SR_GROUP_NAME = new String("GROUP_NAME");
	public static String TABLE_PARAMETER_SR_USER_NAME = new String("USER_NAME");
	public static String TABLE_PARAMETER_SR_TYPE_REPORT = new String("TYPE_REPORT");
	public static String TABLE_PARAMETER_SR_NAME_DATASET = new String("NAME_DATASET");
	public static String TABLE_PARAMETER_SR_NAME_LEGEND = new String("NAME_LEGEND");

}
