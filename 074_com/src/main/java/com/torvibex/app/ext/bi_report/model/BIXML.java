package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Mutable holder for everything one BI report needs. Getters return the stored arrays and lists
 * themselves, so a caller changing them changes this object too.
 */
public final class BIXML {
	
	private String type;
	
	// report
	private String titleReport;
	private String criteriaReport;
	private String categoryReport;
	private String areaReport;
	private String typeReport;
	private String crs;
	private Model[] models;
	
	/**
	 * The four name arrays are stored as given. Nothing checks that their shapes agree with each
	 * other.
	 */
	private String[][] asdNames;
	private String[][] namesFiles;
	private String[][] columnNames;
	private String[][] indexColumnNames;
	private ArrayList<String> dates;
	private ArrayList<String> times;
	private DataObjectMap configuration;
	private ArrayList<RowAttributes> extraRowAttributes;
	private ArrayList<RowAttributes> rijRowAttributes;
	private ArrayList<RowAttributes> rijRowAttributes2;
	private String asdNameExtraCondition;
	private String uniqueAttributeName;	
	private Component imageComponent;
	private I_DataSet dataSet;
	private Legend legend;
	
	/**
	 * Constructor
	 * @param type
	 */
	public BIXML(String type) {
		// The lists start empty and are never replaced, so the add methods and list getters work
		// at once. crs, models, the String[][] fields and configuration stay null until set.
		this.type = type;
		this.titleReport = null;
		this.criteriaReport = null;
		this.categoryReport = null;
		this.areaReport = null;
		this.typeReport = null;
		
		// Dates and times are kept in two separate lists.
		this.dates = new ArrayList<String>();
		this.times = new ArrayList<String>();
		
		this.extraRowAttributes = new ArrayList<RowAttributes>();
		this.rijRowAttributes = new ArrayList<RowAttributes>();
		this.rijRowAttributes2 = new ArrayList<RowAttributes>();
		
		this.asdNameExtraCondition = null;
		this.uniqueAttributeName = null;
		
		this.imageComponent = null;
		this.dataSet = null;
		this.legend = null;
	}
	
	/**
	 * Get type
	 * @return type
	 */
	public final String getType(){
		return type;
	}
	
	/**
	 * set type
	 * @param type
	 */
	public final void setType(String type){
		this.type = type;
	}
	
	/**
	 * Get titleReport
	 * @return titleReport
	 */
	public final String getTitleReport(){
		return titleReport;
	}
	
	/**
	 * set titleReport
	 * @param titleReport
	 */
	public final void setTitleReport(String titleReport){
		this.titleReport = titleReport;
	}
	
	/**
	 * Get criteriaReport
	 * @return criteriaReport
	 */
	public final String getCriteriaReport(){
		return criteriaReport;
	}
	
	/**
	 * Set criteriaReport
	 * @param criteriaReport
	 */
	public final void setCriteriaReport(String criteriaReport){
		this.criteriaReport = criteriaReport;
	}
	
	/**
	 * Get categoryReport
	 * @return categoryReport
	 */
	public final String getCategoryReport(){
		return categoryReport;
	}
	
	/**
	 * Set categoryReport
	 * @param categoryReport
	 */
	public final void setCategoryReport(String categoryReport){
		this.categoryReport = categoryReport;
	}
	
	/**
	 * Get areaReport
	 * @return areaReport
	 */
	public final String getAreaReport(){
		return areaReport;
	}
	
	/**
	 * Set areaReport
	 * @param areaReport
	 */
	public final void setAreaReport(String areaReport){
		this.areaReport = areaReport;
	}
	
	/**
	 * Get typeReport
	 * @return typeReport
	 */
	public final String getTypeReport(){
		return typeReport;
	}
	
	/**
	 * Set typeReport
	 * @param typeReport
	 */
	public final void setTypeReport(String typeReport){
		this.typeReport = typeReport;
	}
	
	/**
	 * Set crs
	 * @param crs
	 */
	public final void setCrs(String crs){
		this.crs	= crs;
	}
	
	/**
	 * Get crs
	 * @return crs
	 */
	public final String getCrs(){
		return crs;
	}
	
	/**
	 * Set models
	 * @param models
	 */
	public final void setModels(Model[] models){
		this.models = models;
	}
	
	/**
	 * Get models
	 * @return models
	 */
	public final Model[] getModels(){
		return models;
	}
	
	/**
	 * Set asdNames
	 * @param asdNames
	 */
	public final void setAsdNames(String[][] asdNames){
		this.asdNames = asdNames;
	}
	
	/**
	 * Get asdNames
	 * @return asdNames
	 */
	public final String[][] getAsdNames(){
		return asdNames;
	}
	
	/**
	 * set namesFiles
	 * @param namesFiles
	 */
	public final void setNamesFiles(String[][] namesFiles){
		this.namesFiles = namesFiles;
	}
	
	/**
	 * get namesFiles
	 * @return namesFiles
	 */
	public final String[][] getNamesFiles(){
		return namesFiles;
	}
	
	/**
	 * set columnNames
	 * @param columnNames
	 */
	public final void setColumnNames(String[][] columnNames){
		this.columnNames = columnNames;
	}
	
	/**
	 * Get columnNames
	 * @return columnNames
	 */
	public final String[][] getColumnNames(){
		return columnNames;
	}
	
	/**
	 * set indexColumnNames
	 * @param indexColumnNames
	 */
	public final void setIndexColumnNames(String[][] indexColumnNames){
		this.indexColumnNames = indexColumnNames;
	}
	
	/**
	 * Get indexColumnNames
	 * @return indexColumnNames
	 */
	public final String[][] getIndexColumnNames(){
		return indexColumnNames;
	}
	
	/**
	 * Add a date
	 * @param date
	 */
	public final void addDate(String date){
		// No null or duplicate check is made; every call appends.
		this.dates.add(date);
	}
	
	/**
	 * Get dates
	 * @return dates
	 */
	public final ArrayList<String> getDates(){
		return dates;
	}
	
	/**
	 * Add a time
	 * @param time
	 */
	public final void addTime(String time){
		this.times.add(time);
	}
	
	/**
	 * Get times
	 * @return times
	 */
	public final ArrayList<String> getTimes(){
		return times;
	}
	
	/**
	 * set configuration
	 * @param configuration
	 */
	public final void setConfiguration(DataObjectMap configuration){
		this.configuration = configuration;
	}
	
	/**
	 * Get configuration
	 * @return configuration
	 */
	public final DataObjectMap getConfiguration(){
		return configuration;
	}
	
	/**
	 * Add an ExtraRowAttribute
	 * @param rowAttributes
	 */
	public final void addExtraRowAttribute(RowAttributes rowAttributes){
		// Extra rows, rij rows and rij rows 2 are three separate lists. Adding to one never
		// touches the others.
		this.extraRowAttributes.add(rowAttributes);
	}
	
	/**
	 * Get ExtraRowAttributes
	 * @return extraRowAttributes
	 */
	public final ArrayList<RowAttributes> getExtraRowAttributes(){
		return extraRowAttributes;
	}
	
	/**
	 * add a RijRowAttribute
	 * @param rowAttributes
	 */
	public final void addRijRowAttribute(RowAttributes rowAttributes){
		this.rijRowAttributes.add(rowAttributes);
	}
	
	/**
	 * Get RijRowAttributes
	 * @return rijRowAttributes
	 */
	public final ArrayList<RowAttributes> getRijRowAttributes(){
		return rijRowAttributes;
	}
	
	/**
	 * Add a RijRowAttribute2
	 * @param rowAttributes
	 */
	public final void addRijRowAttribute2(RowAttributes rowAttributes){
		this.rijRowAttributes2.add(rowAttributes);
	}
	
	/**
	 * Get rijRowAttributes2
	 * @return rijRowAttributes2
	 */
	public final ArrayList<RowAttributes> getRijRowAttributes2(){
		return rijRowAttributes2;
	}
	
	/**
	 * Set asdNameExtraCondition
	 * @param extraCondition
	 */
	public final void setAsdNameExtraCondition(String extraCondition){
		// Null until set; passing null restores the starting state.
		this.asdNameExtraCondition = extraCondition;
	}
	
	
	/**
	 * Get asdNameExtraCondition
	 * @return asdNameExtraCondition
	 */
	public final String getAsdNameExtraCondition(){
		return asdNameExtraCondition;
	}
	
	/**
	 * Set unique attribute name
	 * @param attributeName
	 */
	public final void setUniqueAttributeName(String attributeName){
		this.uniqueAttributeName = attributeName;
	}
	
	/**
	 * Get uniqueAttributename
	 * @return uniqueAttributeName
	 */
	public final String getUniqueAttributeName(){
		return uniqueAttributeName;
	}
	
	/**
	 * Set image component
	 * @param imageComponent
	 */
	public final void setImageComponent(Component imageComponent){
		// Null until set, as are dataSet and legend. Readers must handle null.
		this.imageComponent = imageComponent;
	}
	
	/**
	 * Get imageComponent
	 * @return imageComponent, image component
	 */
	public final Component getImageComponent(){
		return imageComponent;
	}
	
	/**
	 * Set data set
	 * @param dataSet
	 */
	public final void setDataSet(I_DataSet dataSet){
		this.dataSet = dataSet;
	}
	
	/**
	 * Get dataset
	 * @return dataSet, data set
	 */
	public final I_DataSet getDataSet(){
		return dataSet;
	}
	
	/**
	 * Set legend
	 * @param legend
	 */
	public final void setLegend(Legend legend){
		this.legend = legend;
	}
	
	/**
	 * Get legend
	 * @return legend, legend
	 */
	public final Legend getLegend(){
		return legend;
	}
	
}
