package com.torvibex.orbitx.driver.fme.common;

import COM.safe.fmeobjects.FMEObjects;
import COM.safe.fmeobjects.IFMEDialog;
import COM.safe.fmeobjects.IFMEFeature;
import COM.safe.fmeobjects.IFMESession;
import COM.safe.fmeobjects.IFMEStringArray;
import COM.safe.fmeobjects.IFMEUniversalReader;

import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Common reader base class for the FME data readers.
 */
public abstract class FMECommonReader {

	//-- Static Fields -------------------------------------------------//

	private static FMEFormat[] availableFormats;

	//-- Public Static Methods -----------------------------------------//

	public static IFMESession createSession() throws Exception {

		Message.print("FMECommonReader", "Creating FME session...");

		IFMESession session = FMEObjects.createSession();
		IFMEStringArray string_array = session.createStringArray();

		// The session is initialised with an empty string array, which is disposed straight after
		// use.
		session.init(string_array);
		string_array.dispose();

		Message.print("FMECommonReader", "Version : '" +
			session.fmeVersion() + "'");
		Message.print("FMECommonReader", "Build   : '" +
			session.fmeBuildNumber() + "'");
		Message.print("FMECommonReader", "Home    : '" +
			session.fmeHome() + "'");

		return session;

	}

	public static FMEFormat[] getAvailableFormats() throws Exception {

		// The format list is built once, on the first call, and stored statically. Later calls
		// return the same array without rereading settings.
		if (availableFormats == null) {

			IFMESession session = createSession();

			Message.print("FMECommonReader", "Creating FME session");
			IFMEDialog dialog = session.createDialog();

			Message.print("FMECommonReader", "Creating FME string array");
			IFMEStringArray allFormats = session.createStringArray();

			Message.print("FMECommonReader",
				"Requesting available FME formats...");
			dialog.getAvailableFormats(allFormats);
			Message.print("FMECommonReader",
				"Got the available FME formats");

			int formats = allFormats.entries();
			Message.print("FMECommonReader",
				"Processing the " + formats + " FME formats");

			ArrayList<FMEFormat> list = new ArrayList<FMEFormat>(formats);

			// One details array is reused for every format's information.
			IFMEStringArray details = session.createStringArray();

			for (int i = 0; i < formats; i++) {

				String formatName = allFormats.getElement(i);
				String lowerName = formatName.toLowerCase();

				// The "NULL" format is skipped, in any letter case.
				if (formatName.equalsIgnoreCase("NULL"))
					continue;

				Message.print("FMECommonReader", "Checking FME format '" +
					lowerName + "'");

				/*
				 * only formats with configured attribute prefixes
				 * are accepted
				 */

				String attributePrefixes = Settings.get(
					"fme." + lowerName + ".format.attribute.prefixes");
				if (attributePrefixes == null)
					continue;

				/*
				 * separate the format attribute prefixes list
				 */

				String prefixes[] = Strings.split(attributePrefixes, ";,");

				/*
				 * get the FME format details
				 */

				dialog.getFormatInfo(formatName, details);
				FMEFormat format = new FMEFormat(
					formatName, details, prefixes);

				/*
				 * formats without filename extensions are skipped
				 */

				String[] extensions = format.getPrimaryFileExtensions();
				// Formats without primary file extensions are logged and left out of the list.
				if (extensions == null) {
					Message.print("FMECommonReader",
						"FME format '" + lowerName +
						"' has no filename extensions");
					continue;
				}

				list.add(format);

				/*
				 * log the extensions for information purposes
				 */

				String extensionList = "";
				for (int j = 0; j < extensions.length; j++) {
					if (j > 0)
						extensionList += ";";
					extensionList += extensions[j];
				}
				Message.print("FMECommonReader", "FME format '" +
					formatName + "' supported (" + extensionList + ")");

			}

			details.dispose();
			allFormats.dispose();
			dialog.dispose();
			session.dispose();

			Message.print("FMECommonReader", "Accepted " + list.size() +
				" FME formats (" + formats + " total)");
			// The static cache is only set after every format has been processed.
			availableFormats = list.toArray(new FMEFormat[0]);

		}

		return availableFormats;

	}

	//-- Private Static Methods ----------------------------------------//

	private static IFMEFeature findSchemaFeature(
		IFMEFeature[] schemaFeatures,
		IFMEFeature feature
	) {

		String featureType = feature.getFeatureType();

		// The first schema feature with an equal feature type is used. When none matches, null is
		// returned and the caller skips the data feature.
		for (int i = 0; i < schemaFeatures.length; i++) {

			IFMEFeature schemaFeature = schemaFeatures[i];
			if (schemaFeature.getFeatureType().equals(featureType))
				return schemaFeature;

		}

		Message.print("FMECommonReader",
			"Unable to find schema feature '" + featureType + "'");

		return null;

	}

	//-- Protected Methods ---------------------------------------------//

	/**
	 * Returns the attribute set definition for the format attributes,
	 * or null if the format has no format attributes.
	 */

	protected abstract AttributeSetDefinition createFormatAttributes();

	/**
	 * Checks an FME feature to determine the FME geometry type.
	 */

	protected abstract int checkType(
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception;

	/**
	 * Adds an attribute set of format specific attributes to an object.
	 */

	protected abstract void addFormatAttributes(
		int type,
		SpatialInformationObject object,
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception;

	/**
	 * Adds visual display attribute sets to an object.
	 */

	protected abstract void addDisplayAttributes(
		int type,
		SpatialInformationObject object,
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception;

	//-- Private Methods -----------------------------------------------//

	private void addFeature(
		FMEFormat format,
		ArrayList<FMEModelHolder> holders,
		IFMESession session,
		IFMEFeature schemaFeature,
		IFMEFeature feature,
		boolean debug
	) throws Exception {

		/*
		 * check the type of FMEFeature to obtain
		 */

		int type;
		if ((type = checkType(
			schemaFeature, feature, false)) == 0)
			return;

		/*
		 * convert the feature to a spatial object
		 */

		SpatialObject spatialObject;
		if ((spatialObject = FMESpatialObject.create(
			type, session, feature)) == null)
			return;

		/*
		 * use the object type to get the models name
		 */

		String modelName = schemaFeature.getFeatureType() +
			"." + FMEObjectTypes.getTypeName(type) + "s";

		/*
		 * find the holder for the model name, or create a new one
		 */

		FMEModelHolder holder = null;
		// Holders are matched by model name, so all features of one schema feature type and object
		// type share a model. For example, type name "line" on schema feature type "roads" gives
		// "roads.lines".
		for (int i = 0; i < holders.size(); i++) {

			FMEModelHolder modelHolder = holders.get(i);

			if (modelHolder.getModelDefinition().getName()
				.equals(modelName)) {

				holder = modelHolder;
				break;

			}

		}

		if (holder == null) {

			// Model ids start at 1 and follow creation order, not the final sorted order.
			int model_id = holders.size() + 1;
			ModelDefinition model_definition =
				FMEObjectTypes.createModelDefinition(
					type, model_id, modelName
				);

			/*
			 * create the attribute set for the format attributes.
			 * Returns null if there are no format attributes.
			 */

			AttributeSetDefinition attributeSet = createFormatAttributes();
			if (attributeSet != null)
				model_definition.addAttributeSet(attributeSet);

			holder = new FMEModelHolder(
				format, schemaFeature, type, model_definition);
			holders.add(holder);

		}

		if (holder == null)
			return;

		/*
		 * create the object itself, passing it a new id and the
		 * spatial object
		 */

		long id = holder.getMaximumObjectId() + 1;
		SpatialInformationObject object = new SpatialInformationObject(
			id, spatialObject, null);

		/*
		 * first add the format attributes
		 */

		addFormatAttributes(
			type, object, schemaFeature, feature, false);

		/*
		 * next add the display attributes
		 */

		addDisplayAttributes(
			type, object, schemaFeature, feature, false);

		/*
		 * create the user attributes and add them with the object
		 */

		holder.addObject(object, UserAttributes.fromFeatures(
			feature, schemaFeature,
			holder.getUserAttributeDefinitions()
		));

	}

	/**
	 * Reads all the features from the reader, converting them to objects
	 * that are collected in model holders, and creates the models.
	 */

	public FMEModelHolder[] readObjects(
		FMEFormat format,
		IFMESession session,
		IFMEUniversalReader reader
	) throws Exception {

		/*
		 * try to read the schema features if there are any
		 */

		Message.print("FMECommonReader", "Reading schema features...");

		ArrayList<IFMEFeature> schemaFeatures = new ArrayList<IFMEFeature>();

		// A failure while reading the schema is logged, and reading continues with the schema
		// features collected so far. Data features of any other type are then skipped.
		try {

			while (true) {

				IFMEFeature schemaFeature = session.createFeature();
				if (!reader.readSchema(schemaFeature)) {
					schemaFeature.dispose();
					break;
				}

				schemaFeatures.add(schemaFeature);
				Message.print(
					"FMECommonReader",
					"Read schema feature '" +
					schemaFeature.getFeatureType() + "'"
				);

			}

		} catch (Exception exception) {

			Message.printError("FMECommonReader", exception,
				"Error while reading FME schema features");

		}

		/*
		 * convert the list to an array
		 */

		IFMEFeature[] schemaFeatureArray = 
			schemaFeatures.toArray(new IFMEFeature[0]);

		/*
		 * read all the features that we understand
		 */

		ArrayList<FMEModelHolder> holders = new ArrayList<FMEModelHolder>();
		// A single feature object is reused for every read, so addFeature must take what it needs
		// from it before the next read overwrites it.
		IFMEFeature feature = session.createFeature();

		Message.print("FMECommonReader", "Reading data features...");
		boolean debug = false;

		int features = 0;
		while (reader.read(feature)) {

			features++;

			/*
			 * print out a status message every 1000 features
			 */

			if ((features % 1000) == 0) {
				Message.print("FMECommonReader",
					"Read " + features + " features");
			}

			IFMEFeature schemaFeature = findSchemaFeature(
				schemaFeatureArray, feature);
			if (schemaFeature == null)
				continue;

			/*
			 * The attempt to process an FME feature may fail if
			 * there are any problems with reading the feature
			 */

			try {

				// A failing feature is logged and skipped, so one bad feature does not stop the
				// read.
				addFeature(
					format,
					holders,
					session,
					schemaFeature,
					feature,
					debug
				);

			} catch (Exception exception) {

				Message.printError("FMECommonReader", exception,
					"Error while processing FME data feature");

			}

		}

		/*
		 * dispose of the feature
		 */

		feature.dispose();

		Message.print("FMECommonReader",
			"Read all " + features + " features");

		/*
		 * sort the holders and convert the holder list to an array
		 */

		FMEModelHolder[] holderArray = holders.toArray(new FMEModelHolder[0]);
		// The sort uses the schema features, so it must run before they are cleared from the
		// holders and disposed.
		Arrays.sort(holderArray, new ModelSorter(schemaFeatureArray));

		for (int i = 0; i < holderArray.length; i++)
			holderArray[i].clearSchemaFeature();

		/*
		 * dispose of the schema features
		 */

		for (int i = 0; i < schemaFeatureArray.length; i++)
			schemaFeatureArray[i].dispose();

		Message.print("FMECommonReader",
			"Creating the " + holderArray.length + " orbit models");
		// Models are created only after sorting and after the schema features are disposed.
		for (int i = 0; i < holderArray.length; i++)
			holderArray[i].createModel();

		int objectCount = 0;
		for (int i = 0; i < holderArray.length; i++)
			objectCount += holderArray[i].getModel().getObjectCount();

		Message.print("FMECommonReader",
			"Created " + holderArray.length + " models (" +
			objectCount + " objects)");

		return holderArray;

	}

}
