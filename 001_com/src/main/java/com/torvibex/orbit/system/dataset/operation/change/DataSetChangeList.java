/*
 * Holds an ordered array of DataSetChange entries, plus the user, host and timestamp recorded with
 * them. It can be written and read through the I_DataObject property interface. The convenience
 * constructors and the fromArray and fromChange factories fill user and host through Settings meta
 * mappings and stamp the current time. ChangeDataSetOperation uses the any-of flag methods to
 * choose how to run the list, and drives its apply loop with size and get.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.setting.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DataSetChangeList implements I_DataObject {
	/**
	 * SimpleDateFormat is not thread-safe, so currentTimestamp formats under a lock on this shared
	 * instance; other users of this public field need the same lock. The pattern is year.month.day
	 * followed by 24-hour time.
	 */
	public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
	
	// Property definitions
	private static final DataPropertyDefinition dataSetNameProperty = new DataPropertyDefinition("DataSetName","d","9",false);
	private static final DataPropertyDefinition userProperty = new DataPropertyDefinition("User","u","9",false);
	private static final DataPropertyDefinition hostProperty = new DataPropertyDefinition("Host","h","9",false);
	private static final DataPropertyDefinition timestampProperty = new DataPropertyDefinition("Timestamp","t","9",false);
	private static final DataPropertyDefinition changeProperty = new DataPropertyDefinition("Change","c",DataSetChange.class.getName(),true);
	private static final DataPropertyDefinition[] propertyDefinitions = {
		dataSetNameProperty,userProperty,hostProperty,timestampProperty,changeProperty
	};

	/**
	 * dataSetName is only filled through setPropertyValue; every constructor and factory leaves it
	 * null.
	 */
	private String dataSetName; private String user; private String host; private String timestamp;
	private DataSetChange[] changes;
	
	public DataSetChangeList(String user, String host, String timestamp, DataSetChange[] changes) {
		// Only a null array is rejected. An empty array is accepted and gives a list with size 0,
		// whose flag methods all return false.
		if (changes==null) throw new IllegalArgumentException("DataSetChangeList : The list of changes is null");
		this.user = user; this.host = host; this.timestamp = timestamp; this.changes = changes;
	}
	public DataSetChangeList(DataSetChange[] changes) {
		// Delegates to the full constructor, so the null check above still applies.
		this(Settings.replaceMetaMappings("<USERNAME>"),Settings.replaceMetaMappings("<HOSTNAME>"),currentTimestamp(),changes);
	}
	public DataSetChangeList(DataSetChange change) {
		this(Settings.replaceMetaMappings("<USERNAME>"),Settings.replaceMetaMappings("<HOSTNAME>"),currentTimestamp(),new DataSetChange[] { change });
	}
	/**
	 * fromArray and fromChange build exactly what the matching constructors build.
	 */
	public static DataSetChangeList fromArray(DataSetChange[] changes) {
		return new DataSetChangeList(Settings.replaceMetaMappings("<USERNAME>"),Settings.replaceMetaMappings("<HOSTNAME>"),currentTimestamp(),changes);
	}
	public static DataSetChangeList fromChange(DataSetChange change) {
		return new DataSetChangeList(Settings.replaceMetaMappings("<USERNAME>"),Settings.replaceMetaMappings("<HOSTNAME>"),currentTimestamp(),new DataSetChange[] { change });
	}
	
	public static I_DataObject newDataObject(I_DataObjectInitializer init) {
		// Starts from null strings and an empty change array; the initializer then supplies the
		// property values.
		I_DataObject newObj = new DataSetChangeList(null,null,null,new DataSetChange[0]);
		return init.setPropertyValues(newObj);
	}
	
	// I_DataObject implementation ---------------------------------------
	public final DataPropertyDefinitionList getPropertyDefinitions() {
		return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
	}
	/**
	 * Properties match by reference against the static definitions; the change array is handed
	 * over as several objects, not as one.
	 */
	public final void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter vs) throws PropertyNotFoundException {
		if (property==dataSetNameProperty) vs.setString(dataSetName);
		else if (property==userProperty) vs.setString(user);
		else if (property==hostProperty) vs.setString(host);
		else if (property==timestampProperty) vs.setString(timestamp);
		else if (property==changeProperty) vs.setObjects(changes);
		else throw new PropertyNotFoundException(property);
	}
	public final void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter vg) throws PropertyNotFoundException,InvalidPropertyValueException {
		if (property==dataSetNameProperty) dataSetName = vg.getString();
		else if (property==userProperty) user = vg.getString();
		else if (property==hostProperty) host = vg.getString();
		else if (property==timestampProperty) timestamp = vg.getString();
		else if (property==changeProperty) changes = Types.getTypedArray(vg.getObjects(),new DataSetChange[vg.getCount()]);
		else throw new PropertyNotFoundException(property);
	}

	/**
	 * Called by every convenience constructor and factory, so each new list gets the time at which
	 * it was built.
	 */
	private static final String currentTimestamp() { synchronized (TIMESTAMP_FORMAT) { return TIMESTAMP_FORMAT.format(new Date()); } }

	public final String getUser() { return user; }
	public final String getHost() { return host; }
	public final String getTimestamp() { return timestamp; }

	public final int size() { return changes.length; }
	/**
	 * An index outside 0 to size()-1 raises ArrayIndexOutOfBoundsException.
	 */
	public final DataSetChange get(int index) { return changes[index]; }
	/**
	 * Returns the held array itself, so writing to it changes this list.
	 */
	public final DataSetChange[] list() { return changes; }

	/**
	 * Each flag method returns true as soon as one change reports the flag, and false for an empty
	 * list.
	 */
	public final boolean isStructureChange() {
		for (int i=0;i<changes.length;i++) if (changes[i].isStructureChange()) return true;
		return false;
	}
	public final boolean isContentChange() {
		for (int i=0;i<changes.length;i++) if (changes[i].isContentChange()) return true;
		return false;
	}
	public final boolean isDisplayChange() {
		for (int i=0;i<changes.length;i++) if (changes[i].isDisplayChange()) return true;
		return false;
	}
	/**
	 * When this is true, ChangeDataSetOperation supplies real models, taken either from the
	 * dataset or from its model buffer; when false, the changes get an empty unit.
	 */
	public final boolean readModels() {
		for (int i=0;i<changes.length;i++) if (changes[i].readModels()) return true;
		return false;
	}
}
