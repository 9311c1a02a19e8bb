package com.torvibex.orbit.core.attributes;

import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.SingleModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeStatistics;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.GetAttributeStatisticsOperation;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Manage some system attributes names and values. These attributes are managed by Orbit and can not be directly modified
 * by the users. They have associated user names only for edition and consultation because these attributes
 * have long/undisplayable names in the database.
 * <ul>
 *  <li>OG_OBJ_ID, orbit object identifier. Uniquely identifies a spatial object /line</li>
 *  <li>AIM_CREATE_DATE_TIME, creation date of the spatial object/line</li>
 *  <li>AIM_CREATE_USER, user who created the spatial object/line</li>
 *  <li>AIM_LAST_MOD_DATE_TIME, last modification date</li>
 *  <li>AIM_LAST_MOD_USER, user who modified the spatial object last</li>
 *  <li>AIM_VERIFY_DATE_TIME, verification date</li>
 *  <li>AIM_VERIFY_USER, user who verified the object</li>
 *  <li>AIM_VERIFY_STATUS, status: Verified / Not Verified</li>
 *  <li>AIM_ANNOTATION, annotation associated with the object</li>
 *  <li>AIM_REF_ID, object reference id (entity name, object identifier in the entity)</li>
 * </ul>
 */
public final class SystemAttributes {
	
	/**
	 * Tests if an attribute (name or user name) is a system
	 * attribute.
	 * @param attName the name or user name of the attribute
	 */
	public static boolean isSystemAttribute(String attName) {
		return SystemAttributesNaming.isSystemAttribute(attName);
	}

	/**
	 * Tests if attribute definition is system attribute.
	 * @param attDefinition the attribute definition to test
	 */
	public static boolean isSystemAttributeDefinition(AttributeDefinition attDefinition) {
		// Only the stored name is tested, not the user name. A null definition throws
		// NullPointerException.
		return isSystemAttribute(attDefinition.getName());
	}
	
	/**
	 * Returns the OG_OBJ_ID attribute definition.
	 */
	public static AttributeDefinition getOgObjId() {
		// Each call builds a new definition, so callers may change the returned instance without
		// affecting later calls.
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.OG_OBJ_ID, null, 4, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_OG_OBJ_ID);
		return attL;
	}

	/**
	 * Returns the AIM_CREATE_DATE_TIME attribute definition.
	 */
	public static AttributeDefinition getCreateDateTime() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_CREATE_DATE_TIME, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_CREATE_DATE_TIME);
		return attL;
	}

	/**
	 * Returns the AIM_CREATE_USER attribute definition.
	 */
	public static AttributeDefinition getCreateUser() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_CREATE_USER, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_CREATE_USER);
		return attL;
	}

	/**
	 * Returns the AIM_LAST_MOD_DATE_TIME attribute definition.
	 */
	public static AttributeDefinition getLastModDateTime() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_LAST_MOD_DATE_TIME);
		return attL;
	}

	/**
	 * Returns the AIM_LAST_MOD_USER attribute definition.
	 */
	public static AttributeDefinition getLastModUser() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_LAST_MOD_USER, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_LAST_MOD_USER);
		return attL;
	}

	/**
	 * Returns the AIM_VERIFY_DATE_TIME attribute definition.
	 */
	public static AttributeDefinition getVerifyDateTime() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_VERIFY_DATE_TIME, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_VERIFY_DATE_TIME);
		return attL;
	}

	/**
	 * Returns the AIM_VERIFY_USER attribute definition.
	 */
	public static AttributeDefinition getVerifyUser() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_VERIFY_USER, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_VERIFY_USER);
		return attL;
	}

	/**
	 * Returns the AIM_VERIFY_STATUS attribute definition.
	 */
	public static AttributeDefinition getVerifyStatus() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_VERIFY_STATUS, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_VERIFY_STATUS);
		return attL;
	}

	/**
	 * Returns the AIM_REF_ID attribute definition.
	 */
	public static AttributeDefinition getRefId() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_REF_ID, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_REF_ID);
		return attL;
	}

	/**
	 * Returns the AIM_ANNOTATION attribute definition.
	 */
	public static AttributeDefinition getAnnotation() {
		AttributeDefinition attL = new AttributeDefinition(SystemAttributesNaming.AIM_ANNOTATION, null, 8, null);
		attL.setUserName(SystemAttributesNaming.USERNAME_AIM_ANNOTATION);
		return attL;
	}

	/**
	 * Get system attribute definitions in an arraylist.
	 * @param referenceSystemOnly true to also include the reference id and annotation attributes.
	 */
	public static ArrayList<AttributeDefinition> getSystemAttributeDefinitions(boolean referenceSystemOnly) {
		ArrayList<AttributeDefinition> aDefs = new ArrayList<AttributeDefinition>();
		aDefs.add(getOgObjId());
		aDefs.add(getCreateDateTime());
		aDefs.add(getCreateUser());
		aDefs.add(getLastModDateTime());
		aDefs.add(getLastModUser());
		aDefs.add(getVerifyDateTime());
		aDefs.add(getVerifyUser());
		aDefs.add(getVerifyStatus());
		// The flag adds the reference id and annotation definitions after the eight common ones.
		// With false the list holds only those eight, starting with OG_OBJ_ID.
		if(referenceSystemOnly) {
			aDefs.add(getRefId());
			aDefs.add(getAnnotation());
		}
		return aDefs;		
	}
	
	/**
	 * Returns the current date and time formated.
	 */
	public static String getDateNow() {
		// Uses the same format as getDate, so a value produced here parses back with getDate.
		return AttributeContentTypes.getDateTimeFormat().format(new java.util.Date());
	}

	/**
	 * Parses a date and time from a string.
	 * @param dateTime the date and time formated as a string
	 */
	public static java.util.Date getDate(String dateTime) throws ParseException {
		// Throws ParseException when the text does not match the shared date-time format.
		return AttributeContentTypes.getDateTimeFormat().parse(dateTime);
	}


	/**
	 * Returns the orbit object id attribute name.
	 */
	public static String getNameOgObjId() {
		return SystemAttributesNaming.OG_OBJ_ID;
	}

	/**
	 * Returns the user name of the orbit id attribute.
	 */
	public static String getUserNameOgObjId() {
		return SystemAttributesNaming.USERNAME_OG_OBJ_ID;
	}

	/**
	 * Returns the index of the attribute representing the orbit object id
	 * in the attribute set definition, -1 if not.
	 * @param attSetD the attribute set definition
	 */
	public static int getIndexOfOgObjId(AttributeSetDefinition attSetD) {
		// A null definition gives -1, the same result as a definition without the attribute.
		if(attSetD==null) return -1;
		else return attSetD.indexOf(SystemAttributesNaming.OG_OBJ_ID);
	}
	
	/**
	 * Tests is an attribute name is the orbit object id.
	 * @param attName the attribute name to test
	 */
	public static boolean isNameOgObjId(String attName) {
		// The comparison ignores case, and null is never a match.
		if(attName==null) return false;
		else return attName.equalsIgnoreCase(SystemAttributesNaming.OG_OBJ_ID);
	}

	/**
	 * Obtains the list of system attributes to save. 
	 * @param attSetDef the attributes set definition
	 */
	public static String[] getSystemAttributesToSave(AttributeSetDefinition attSetDef) {
		// System attributes present in the definition
		ArrayList<String> attsToSet = new ArrayList<String>();
		// Only the creation and last-modification attributes are collected. OG_OBJ_ID, the verify
		// attributes, the reference id and the annotation are never part of the save list. A null
		// definition throws NullPointerException here.
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_CREATE_DATE_TIME)>=0) {
			attsToSet.add(SystemAttributesNaming.AIM_CREATE_DATE_TIME);
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_CREATE_USER)>=0) {
			attsToSet.add(SystemAttributesNaming.AIM_CREATE_USER);
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME)>=0) {
			attsToSet.add(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_USER)>=0) {
			attsToSet.add(SystemAttributesNaming.AIM_LAST_MOD_USER);
		}
		return attsToSet.toArray(new String[0]);
	}

	/**
	 * Get the system values for an attribute set definition.
	 * There is no links or entities attributes.
	 * @param attSetDef the attribute set definition
	 */
	public static Object[] getSystemValuesToSave(AttributeSetDefinition attSetDef) {
		// Values are appended in the same order and under the same conditions as the names in
		// getSystemAttributesToSave, so both arrays line up index by index. Changing one method
		// without the other would store values under the wrong names.
		ArrayList<Object> objsToSet = new ArrayList<Object>();
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_CREATE_DATE_TIME)>=0) {
			// Each call reads the clock separately, so the creation and last-modification times
			// may differ slightly within one save.
			objsToSet.add(SystemAttributes.getDateNow());
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_CREATE_USER)>=0) {
			objsToSet.add(Start.getUsername());
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME)>=0) {
			objsToSet.add(SystemAttributes.getDateNow());
		}
		if(attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_USER)>=0) {
			objsToSet.add(Start.getUsername());
		}
		
		return objsToSet.toArray(new Object[0]);		
	}
	
	/**
	 * Returns the system values to save wrapped in a single row.
	 * @param attSetDef The attributes set definition.
	 */
	public static Object[][] getListSystemValuesToSave(AttributeSetDefinition attSetDef) {
		Object[] objs = getSystemValuesToSave(attSetDef);
		// The values are wrapped as one row, for callers that take a list of rows. An empty
		// definition still gives one row, holding an empty array.
		return new Object[][] {objs};
	}
	
	/**
	 * Checks if it is possible to update the AIM_LAST_MOD_DATE_TIME 
	 * and AIM_LAST_MOD_USER fields into the attribute set definition.
	 * @param attSetDef the AttributeSetDefinition
	 * @return a boolean 
	 */
	public static boolean canUpdateLastModifiedAttributes(AttributeSetDefinition attSetDef) {
		if(attSetDef==null) return false;
		else {
			int indexLastModDateTime = attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);
			int indexLastModUser = attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_USER);
			// Returns true when either attribute exists. updateLastModifiedAttributes then sets
			// only those that are present.
			if((indexLastModDateTime>=0)
				||(indexLastModUser>=0)) {
				return true;
			}
			else return false;
		}
	}
	
	/**
	 * Update last modified date and time and last modified user fields.
	 * @param attSetDef attribute set definition
	 * @param attSet attribute set
	 */
	public static void updateLastModifiedAttributes(AttributeSetDefinition attSetDef,
		AttributeSet attSet) {
		// Null arguments make this a no-op. Each attribute is written only when it exists in the
		// definition.
		if((attSetDef==null)||(attSet==null)) return;
		int indexLastModDateTime = attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);
		if(indexLastModDateTime>=0) {
			attSet.setObject(attSetDef, indexLastModDateTime, SystemAttributes.getDateNow());
		}
		int indexLastModUser = attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_USER);
		if(indexLastModUser>=0) {
			attSet.setObject(attSetDef, indexLastModUser, Start.getUsername());
		}
	}

	/**
	 * Checks if it is possible to update the verify fields into the attribute set definition,
	 * which requires the AIM_VERIFY_STATUS field.
	 * @param attSetDef the AttributeSetDefinition
	 * @return a boolean 
	 */
	public static boolean canUpdateVerifyAttributes(AttributeSetDefinition attSetDef) {
		if(attSetDef==null) return false;
		else {
			int indexVerifyStatus = attSetDef.indexOf(SystemAttributesNaming.AIM_VERIFY_STATUS);
			// Only the status attribute decides this. The verify date and user may be absent, and
			// updateVerifyAttributes then skips them.
			if(indexVerifyStatus<0) {
				return false;
			}
			else return true;
		}
		
	}
	
	/**
	 * Update verify date and time, verify user and verify status fields.
	 * @param attSetDef attribute set definition
	 * @param attSet attribute set
	 * @param verifyStatus verify status
	 */
	public static void updateVerifyAttributes(AttributeSetDefinition attSetDef,
		AttributeSet attSet, String verifyStatus) {
		if((attSetDef==null)||(attSet==null)) return;
		int indexVerifyDateTime = attSetDef.indexOf(SystemAttributesNaming.AIM_VERIFY_DATE_TIME);
		if(indexVerifyDateTime>=0) {
			attSet.setObject(attSetDef, indexVerifyDateTime, SystemAttributes.getDateNow());
		}
		int indexVerifyUser = attSetDef.indexOf(SystemAttributesNaming.AIM_VERIFY_USER);
		if(indexVerifyUser>=0) {
			attSet.setObject(attSetDef, indexVerifyUser, Start.getUsername());
		}
		int indexVerifyStatus = attSetDef.indexOf(SystemAttributesNaming.AIM_VERIFY_STATUS);
		if(indexVerifyStatus>=0) {
			// The status is stored exactly as passed, including null, with no check against
			// Verified or Not Verified.
			attSet.setObject(attSetDef, indexVerifyStatus, verifyStatus);
		}
	}
	
	/**
	 * Get the verify status of the found object, may be null, Verified, Not Verified.
	 * @param mDef model definition of the entity
	 * @param attSetDef attribute set definition of the entity
	 * @param obj object found
	 */
	public static String getVerifyStatus(ModelDefinition mDef, AttributeSetDefinition attSetDef, SpatialInformationObject obj) {
		if((mDef==null)||(attSetDef==null)||(obj==null)) {
			return null;
		}
		try {
			int indexVerifyStatus = attSetDef.indexOf(SystemAttributesNaming.AIM_VERIFY_STATUS);
			// The index is checked first, so an entity without this attribute returns null before
			// the object is queried.
			if(indexVerifyStatus<0) return null;
			Object o = obj.getAttribute(mDef, attSetDef.getName(), SystemAttributesNaming.AIM_VERIFY_STATUS);
			if(o==null) return null;
			// A non-String value gives null, the same result as a missing value.
			if(o instanceof String) {
				String vs = (String)o;
				return vs;
			}
			else return null;
		}
		catch(Exception e) {
			// Any failure is logged and gives null, so callers cannot tell it apart from an unset
			// status.
			Message.printError("SystemAttributes", e, "Error while getting verify status.");
			return null;
		}
	}
	
	/**
	 * Get a date attribute (or null).
	 * @param mDef model definition
	 * @param attSetDef attributes set definition
	 * @param obj spatial object
	 * @param attName attribute name
	 */
	private static Date getDateAttribute(ModelDefinition mDef,
		AttributeSetDefinition attSetDef, SpatialInformationObject obj, String attName) {
		if((mDef==null)||(attSetDef==null)||(obj==null)||(attName==null)) {
			return null;
		}
		try {
			int indexDateTime = attSetDef.indexOf(attName);
			if(indexDateTime<0) return null;
			Object o = obj.getAttribute(mDef, attSetDef.getName(), attName);
			if(o==null) return null;
			Date d = null;
			// Only String values are parsed. Any other non-null type leaves d null, and null is
			// returned without an error.
			if(o instanceof String) {
				String s = (String)o;
				// A blank or whitespace-only string counts as unset. It gives null rather than a
				// ParseException.
				if((s==null)||(s.trim().length()==0)) return null;
				d = SystemAttributes.getDate(s);
			}
			return d;
		}
		catch(Exception e) {
			// A string that does not match the date-time format is logged here and gives null.
			Message.printError("SystemAttributes", e, "Error while getting date.");
			return null;
		}
	}

	/**
	 * Get the created date time of the found object.
	 * @param mDef model definition of the entity
	 * @param attSetDef attribute set definition of the entity
	 * @param obj object found
	 */
	public static Date getCreatedDateTime(ModelDefinition mDef, AttributeSetDefinition attSetDef, SpatialInformationObject obj) {
		return getDateAttribute(mDef, attSetDef, obj,
			SystemAttributesNaming.AIM_CREATE_DATE_TIME);
	}


	/**
	 * Get the last modified date time of the found object.
	 * @param mDef model definition of the entity
	 * @param attSetDef attribute set definition of the entity
	 * @param obj object found
	 */
	public static Date getLastModifiedDateTime(ModelDefinition mDef, AttributeSetDefinition attSetDef, SpatialInformationObject obj) {
		return getDateAttribute(mDef, attSetDef, obj,
			SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);
	}
	
	/**
	 * Get the verify date time of the found object.
	 * @param mDef model definition of the entity
	 * @param attSetDef attribute set definition of the entity
	 * @param obj object found
	 */
	public static Date getVerifyDateTime(ModelDefinition mDef, AttributeSetDefinition attSetDef, SpatialInformationObject obj) {
		return getDateAttribute(mDef, attSetDef, obj,
			SystemAttributesNaming.AIM_VERIFY_DATE_TIME);
	}

	/**
	 * Get the last modified date of an entity in a dataset.
	 * Return null if no date check or not possible.
	 * I - the dataset
	 * I - the entity in the dataset
	 * I - the attribute set definiton of the entity
	 */
	public static String getLastModifiedDate(I_DataSet data, Model ent, AttributeSetDefinition attSetDef) {
		if((data==null)||(ent==null)||(attSetDef==null)) {
			return null;
		}
		try {
			ModelDefinition mDef = ent.getDefinition();
			if(mDef==null) return null;
			int indexDateTime = attSetDef.indexOf(SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);
			// Returns null when the entity has no last-modification attribute, without running the
			// statistics operation.
			if(indexDateTime<0) return null;
			// Get the max of modified fields
			GetAttributeStatisticsOperation stat = new GetAttributeStatisticsOperation(data.getDataSetName(), ent.getId(),
				attSetDef.getName(), SystemAttributesNaming.AIM_LAST_MOD_DATE_TIME);		
			// Run the operation on the dataset for this entity only
			AttributeStatistics statRes = stat.run(data, mDef, new SingleModelIterator(ent));
			Object o = statRes.getMaximum();
			String s = null;
			if(o==null) return null;
			// The maximum is returned as its string form, not parsed into a Date.
			s = o.toString();
			return s;
		}
		catch(Exception e) {
			Message.printError("SystemAttributes", e, "Error while getting last modified date.");
			return null;
		}
	}
}
