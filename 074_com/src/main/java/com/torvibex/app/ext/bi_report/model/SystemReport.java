package com.torvibex.app.ext.bi_report.model;

import com.torvibex.app.edl.util.DataObject;

import java.util.Date;

/**
 * One record of the system report table. getDataObject and getRecord use the same 17 slots, and
 * the DataObject constructor reads them back in that order.
 */
public final class SystemReport {

	private String type;
	private String title;
	private String criteria;
	private String nameReport;
	private Date dateReport;
	private String year;
	private String month;
	private String week;
	private String area;
	private String category;
	private String pointer;
	private int numberOfElements;
	private String groupname;
	private String userName;
	private String typeReport;
	private String nameFileDataSet;
	private String nameFileLegend;
	
	/**
	 * Constructor
	 * 
	 * @param type
	 * @param title
	 * @param criteria
	 * @param nameReport
	 * @param dateReport
	 * @param year
	 * @param month
	 * @param week
	 * @param area
	 * @param category
	 * @param pointer
	 * @param numberOfElements
	 * @param groupname
	 * @param userName
	 * @param typeReport
	 * @param nameFileDataset
	 * @param nameFileLegend
	 */
	public SystemReport(String type, String title, String criteria, String nameReport, Date dateReport,
			String year, String month, String week, String area, String category, String pointer,
			int numberOfElements, String groupname, String userName, String typeReport, String nameFileDataset,
			String nameFileLegend) {
		this.type = type;
		this.title = title;
		this.criteria = criteria;
		this.nameReport = nameReport;
		// The Date is stored as given, not copied, so later changes to it by the caller show here.
		this.dateReport = dateReport;
		this.year = year;
		this.month = month;
		this.week = week;
		this.area = area;
		this.category = category;
		this.pointer = pointer;
		this.numberOfElements = numberOfElements;
		this.groupname = groupname;
		this.userName = userName;
		this.typeReport = typeReport;
		this.nameFileDataSet = nameFileDataset;
		this.nameFileLegend = nameFileLegend;
	}

	/**
	 * Constructor
	 * 
	 * @param o
	 *            - DataObject
	 */
	public SystemReport(DataObject o) {
		// Slot 4 is a Date and slot 11 an int; every other slot is a String.
		this.type = o.getString(0);
		this.title = o.getString(1);		
		this.criteria = o.getString(2);
		this.nameReport = o.getString(3);
		this.dateReport = o.getDate(4);
		this.year = o.getString(5);
		this.month = o.getString(6);
		this.week = o.getString(7);
		this.area = o.getString(8);
		this.category = o.getString(9);
		this.pointer = o.getString(10);
		this.numberOfElements = o.getInt(11);
		this.groupname = o.getString(12);
		this.userName = o.getString(13);
		this.typeReport = o.getString(14);
		this.nameFileDataSet = o.getString(15);
		this.nameFileLegend = o.getString(16);
	}

	/**
	 * Get dataobject
	 * @return DataObject
	 */
	public final DataObject getDataObject() {
		// Slot order must match the DataObject constructor and getRecord. Moving one field shifts
		// every later slot.
		DataObject o = new DataObject(17);
		o.setString(0, this.type);
		o.setString(1, this.title);
		o.setString(2, this.criteria);
		o.setString(3, this.nameReport);
		o.setDate(4, this.dateReport);
		o.setString(5, this.year);
		o.setString(6, this.month);
		o.setString(7, this.week);
		o.setString(8, this.area);
		o.setString(9, this.category);
		o.setString(10, this.pointer);
		o.setInt(11, this.numberOfElements);
		o.setString(12, this.groupname);
		o.setString(13, this.userName);
		o.setString(14, this.typeReport);
		o.setString(15, this.nameFileDataSet);
		o.setString(16, this.nameFileLegend);
		return o;
	}
	
	/**
	 * Get Record
	 * @return record
	 */
	public final Object[] getRecord(){
		// Same slot order as getDataObject. numberOfElements is autoboxed to Integer, so index 11
		// is never null, while the String and Date slots may be. The order matches the system
		// report column names after UNIEK in BIParameters.
		Object[] o = new Object[17];
		o[0] = this.type;
		o[1] = this.title;
		o[2] = this.criteria;
		o[3] = this.nameReport;
		o[4] = this.dateReport;
		o[5] = this.year;
		o[6] = this.month;
		o[7] = this.week;
		o[8] = this.area;
		o[9] = this.category;
		o[10] = this.pointer;
		o[11] = this.numberOfElements;
		o[12] = this.groupname;
		o[13] = this.userName;
		o[14] = this.typeReport;
		o[15] = this.nameFileDataSet;
		o[16] = this.nameFileLegend;		
		return o;
	}

	/**
	 * Get type
	 * @return type
	 */
	public final String getType(){
		return type;
	}
	
	/**
	 * Get title
	 * @return title
	 */
	public final String getTitle(){
		return title;
	}
	
	/**
	 * Get criteria
	 * @return criteria
	 */
	public final String getCriteria(){
		return criteria;
	}
	
	/**
	 * Get nameReport
	 * @return nameReport
	 */
	public final String getNameReport(){
		return nameReport;
	}
	
	/**
	 * Get dateReport
	 * @return dateReport
	 */
	public final Date getDateReport(){
		// Returns the stored Date itself, so changing it changes this report.
		return dateReport;
	}
	
	/**
	 * Get year
	 * @return year
	 */
	public final String getYear(){
		return year;
	}
	
	/**
	 * Get month
	 * @return month
	 */
	public final String getMonth(){
		return month;
	}
	
	/**
	 * Get week
	 * @return week
	 */
	public final String getWeek(){
		return week;
	}
	
	/**
	 * Get area
	 * @return area
	 */	
	public final String getArea(){
		return area;
	}
	
	/**
	 * Get category
	 * @return category
	 */
	public final String getCategory(){
		return category;
	}
	
	/**
	 * Get pointer
	 * @return pointer
	 */
	public final String getPointer(){
		return pointer;
	}
	
	/**
	 * Get NumberOfElements
	 * @return numberOfElements
	 */
	public final int getNumberOfElements(){
		return numberOfElements;
	}
	
	/**
	 * Get groupname
	 * @return groupname
	 */
	public final String getGroupname(){
		return groupname;
	}
	
	/**
	 * Get userName
	 * @return userName
	 */
	public final String getUserName(){
		return userName;
	}

	/**
	 * Get typeReport
	 * @return typeReport
	 */
	public final String getTypeReport(){
		return typeReport;
	}

	/**
	 * Get nameFileDataSet
	 * @return nameFileDataSet
	 */
	public final String getNameFileDataSet(){
		return nameFileDataSet;
	}
	
	/**
	 * Get nameFileLegend
	 * @return nameFileLegend
	 */
	public final String getNameFileLegend(){
		return nameFileLegend;
	}
	
}
