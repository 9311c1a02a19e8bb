package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

/**
 * Coordinate Reference System Factory.
 */
public final class CRSFactory {

    /**
	 * Unit m.
	 */
    public static final String VARIANT_UNIT_METER    = "m";
    
    /**
	 * Unit ft (Foot).
	 */
    public static final String VARIANT_UNIT_FOOT     = "ft";

    /**
	 * Unit ftUS (US Foot).
	 */
    public static final String VARIANT_UNIT_FOOT_US  = "ftUS";

    /**
     * These four fields stay null until loadAreas or loadCRSDescriptions fills them.
     */
    private static CRSElement[] areaElements = null;

    private static TreeMap<Integer, CRSElement> areaElementsByCode = null;

    private static ArrayList<CRSDescription> crsDescriptions = null;

    private static TreeMap<Integer, CRSDescription> crsDescriptionsByCode = null;

    
	/**
	 * CRS codes below this value are obtained from the registry table.
	 * Codes from this value on are reserved for custom CRSs.
	 */
    public final static int CUSTOM_CRS_ID_START = 1000000;
    /**
     * Keys are CRS codes. The factory reads this map without a lock.
     */
    private final static TreeMap<Integer, CRS> customCRSs = new TreeMap<>();
    
    /**
     * Higher CRS codes are reserved for internally added compound CRS.
     */
    public final static int DYNAMIC_CRS_ID_START = 2000000;
    private final static Counter dynamicIdCounter = new Counter(DYNAMIC_CRS_ID_START, 1);
    private final static TreeMap<Integer, CRS> dynamicCRSs = new TreeMap<>();
    private static boolean compoundsAdded = false;
    
    /**
	 * Even higher CRS codes are reserved for internally handled swapped CRS. 
	 * A swapped CRS has its axes inverted. 
	 */
    public final static int SWAPPED_CRS_ID_START = 3000000;
    private final static TreeMap<Integer, CRS> swappedCRSs = new TreeMap<>();
    
    /**
     * A value may be null, which is a cached negative result for that code.
     */
    private final static TreeMap<Integer, CRS> registryCRSCache = new TreeMap<>();
    private final static TreeMap<Integer, CRS> fileCRSCache = new TreeMap<>();
    
    // Vertical models used to build compound CRSs

    private static ArrayList<VerticalModel> verticalModels = new ArrayList<>(); 
    
    
    private CRSFactory() {}
    
    /**
     * Gets the list of units supported.
     */
    public static Unit[] getUnits() {
        return Registry.listUnits();
    }
    
    /**
     * Returns a unit by code.
     */
    public static Unit getUnit(int code) {
        return Registry.getUnit(code);
    }
    
    /**
     * Find a unit by name.
     */
    public static Unit findUnit(String name) {
        return Registry.findUnitName(name);
    }

	/**
	 * Define or redefine the list of vertical models. 
	 *
	 * @param vg a list of VerticalModel objects
	 */
    public static void setVerticalModels(ArrayList<VerticalModel> vg) {
        // Replacing the models does not reset compoundsAdded. Call clearDynamicCRSList to have
        // compounds built for the new models.
        verticalModels = vg;
    }
    
	/**
	 * Returns the vertical CRSs of all vertical models valid for a base CRS. 
	 * Vertical CRS codes that cannot be found are skipped.
	 *        
	 * @param baseCRS the base CRS
	 * @return a list of possible compatible vertical CRS to be used as vertical component
	 */
    public static CRS[] getVerticalCRSs(CRS baseCRS) {
        ArrayList<CRS> result = new ArrayList<>();
        for (VerticalModel verticalModel : verticalModels) {
            if (verticalModel.isValid(baseCRS)) {
                for (int vcode : verticalModel.getVerticalCRSCodes()) {
                    // Only null results are skipped. A registry read error propagates as a
                    // RuntimeException.
                    CRS verticalCRS = findCRSByCode(vcode);
                    if (verticalCRS != null) {
                        result.add(verticalCRS);
                    }
                }
            }
        }
        return result.toArray(new CRS[0]);
    }
    
	/**
	 * Returns a compound CRS if it exists or create it.
	 * A dynamic CRS is recognized as the compound CRS if it is compound and
	 * its horizontal component has the same code as baseCRS and
	 * its vertical component has the same code as verticalCRS.
	 * 
	 * This method is thread safe. 
	 * 
	 * @param baseCRS the base CRS
	 * @param verticalCRS the vertical CRS to be used as compound component
	 * @return the compound CRS, the base CRS if the vertical CRS is null, or null if baseCRS is null
	 */
    public static CRS createCompoundCRS(CRS baseCRS, CRS verticalCRS) {
        if (baseCRS == null) return null;
        // A null vertical CRS returns the base unchanged. The checks below run before the lock is
        // taken.
        if (verticalCRS == null) return baseCRS;
        if (baseCRS.isVertical()) {
            throw new IllegalArgumentException("CRSFactory : CRS " + 
                  baseCRS + " is not horizontal for creating compound CRS");
        }
        if (!verticalCRS.isVertical()) {
            throw new IllegalArgumentException("CRSFactory : CRS " + 
                    verticalCRS +" is not vertical for creating compound CRS");
        }	
        
        // The search and the insertion happen under one lock. Two threads asking for the same pair
        // get the same compound CRS, and only one dynamic id is consumed.
        synchronized(dynamicCRSs) {
		    // search among the list of dynamic CRS for an existing CRS 
		    for (CRS dynamicCRS : dynamicCRSs.values()) {
		        // Matching uses component codes only, so non-compound dynamic CRSs are never
		        // returned here. A new compound takes its area from the base CRS.
		        if (dynamicCRS.isCompound() && 
		               dynamicCRS.getHorizontalComponent().getCode() == baseCRS.getCode() &&
		               dynamicCRS.getVerticalComponent().getCode() == verticalCRS.getCode()) {
		            return dynamicCRS;
		        }
		    }
		    // No existing compound CRS found. Let's create one 
		    String name = baseCRS.getName() + " + " + verticalCRS.getName();
		    CRS newCRS = CRS.createCompound(getNextDynamicCRSId(), name,
		            baseCRS.getArea(), baseCRS, verticalCRS);
		    dynamicCRSs.put(Integer.valueOf(newCRS.getCode()), newCRS);
		    Message.print("CRSFactory","Added compound CRS '" + name +
		            "' (" + baseCRS.getCode() +"+" + verticalCRS.getCode() +
		            ") as " + newCRS.getCode());
		    return newCRS;
		}
    }

    /**
     * Looks for components of the dynamic CRS in standard CRS factory then
     * returns an existing or a new dynamic CRS.
     */
    public static CRS getCompoundCRS(String baseCRSName, String verticalCRSName) {
        if (baseCRSName == null) return null;
        // getCRS and findCRS read their argument as codes, so both names must be numeric codes or
        // "A+B" pairs. A null or empty vertical name yields the base CRS.
        CRS baseCRS = getCRS(baseCRSName);
        CRS verticalCRS = findCRS(verticalCRSName);
        return createCompoundCRS(baseCRS, verticalCRS);
    }
	
	/**
	 * Add to the CRS list all possible compound CRS using information 
	 * provided in the VerticalModel instances. 
	 * This method should be called only once, unless the list of vertical models has changed
	 */
    private static void addVerticalModelCRSs() {
    		// If compound CRS where already built, do nothing
    		if (compoundsAdded) return;
    		// For each registered vertical model
    		// - for each registered horizontal CRS 
    		//      if it exists already in the CRS list
    		//    - for each registered vertical CRS 
    		//          if it exists already in the CRS list
    		//      - create the compound CRS (if it does not already exist)
    	Message.print("CRSFactory", "Adding the vertical models to the CRS list");
    	// disable information messages unless in debug mode
    	boolean infoMsg = Message.isInformationEnabled();
    	// Information messages are silenced during the build unless in debug mode. They are
    	// restored before the summary is printed.
    	if (!Settings.isDebug()) Message.setInformationEnabled(false);
    	ArrayList<CRS> compoundCRSs = new ArrayList<>();
    	try {
    	for (VerticalModel verticalModel : verticalModels) {
    		Message.print("CRSFactory", "Processing vertical model '" + verticalModel + "'");
    		for (int hcode : verticalModel.getHorizontalCRSCodes()) {
    			// getCRSByCode logs a missing code and returns null, which skips that code. A
    			// registry read error throws out of the whole build.
    			CRS horizontalCRS = getCRSByCode(hcode);
    			if (horizontalCRS != null) {
    				Message.print("CRSFactory", "For horizontal CRS " + hcode + 
    								" '" + horizontalCRS.getName() + "'");
    				for (int vcode : verticalModel.getVerticalCRSCodes()) {
    					CRS verticalCRS = getCRSByCode(vcode);
    					if (verticalCRS != null) {
    						Message.print("CRSFactory", "Adding vertical CRS " + vcode + 
    						" '" + verticalCRS.getName() + "'");
    						// createCompoundCRS returns the existing compound for a known pair, so
    						// the count also includes compounds that already existed.
    						compoundCRSs.add(createCompoundCRS(
    								horizontalCRS, verticalCRS));
    					}
    				}
    			}
    		}
    	}
    	} finally {
    		Message.setInformationEnabled(infoMsg);
    	}
    	Message.print("CRSFactory", "Added " + compoundCRSs.size() + " compound CRSs");
    	for (CRS compoundCRS : compoundCRSs) {
        	Message.print("CRSFactory", "Added compound CRS '" + compoundCRS.getName() +
        			"' (" + compoundCRS.getCode() +") from " + 
        			compoundCRS.getHorizontalComponent().getCode() + "+" + 
        			compoundCRS.getVerticalComponent().getCode());
        }
    	// The flag is set only after every model has been processed.
    	compoundsAdded = true;
    }
    
    private static CRSElement[] readElementsFromTable(String tableName, int idCol, int nameCol, int typeCol, String type) {
        ArrayList<CRSElement> elements = new ArrayList<>();
        ArrayList<String> table = Registry.openTable(tableName);
        // Skip first line with column names
        String line = table.get(0);
        for (int i=1; i<table.size(); i++) {
            line = table.get(i);
            ArrayList<String> cols = Strings.splitAsList(line, "\t");
            // A negative typeCol disables the type filter.
            if (typeCol < 0 || Strings.equals(cols.get(typeCol), type)) {
                // An id that is not a number becomes code 0.
                int code = Numbers.getInteger(cols.get(idCol), 0);
                String name = cols.get(nameCol);
                elements.add(new CRSElement(code, name));	
            }					
        }		
        return elements.toArray(new CRSElement[0]);
    }
    
    private static void fillCRSDescriptions(ArrayList<CRSDescription> crsList) {
        ArrayList<String> table = Registry.openTable("crs");
        // Skip first line with column names
        String line = table.get(0);
        for (int i = 1; i < (table.size()); i++) {
            line = table.get(i); 
            ArrayList<String> cols = Strings.splitAsList(line, "\t");
            // Rows without exactly 10 tab-separated columns are skipped. The columns read are 0
            // code, 1 name, 2 area, 3 type, 5 datum, 6 base, 8 prime and 9 method.
            if (cols.size() != 10) {
                continue;
            }
            int code = Numbers.getInteger(cols.get(0), 0);
            String name = cols.get(1);
            int areaCode = Numbers.getInteger(cols.get(2), 0);
            int crsType = CRS.parseCRSType(cols.get(3));
            // ignore compound (type = 1)
            int baseCode = Numbers.getInteger(cols.get(6), 0);
            int primeCode = Numbers.getInteger(cols.get(8), 0);
            int methodCode = Numbers.getInteger(cols.get(9), 0);
            int datumCode = Numbers.getInteger(cols.get(5), 0);
            // Type 1 (compound) rows are left out of the registry descriptions.
            if (crsType != 1) {
                CRSElement area = getAreaElement(areaCode);
                // An unknown area code gives an empty area name rather than null.
                String areaName = (area == null ? "" : area.getName());
                CRSDescription elem = new CRSDescription(code, name, 
                        areaCode, areaName, crsType, baseCode, primeCode, methodCode, datumCode);
                crsList.add(elem);
            }
        }
    }
    
    // CRS utilities   
    /**
     * Loads the area elements for lookup, once for all at the first call.
     */
    private static void loadAreas() {
        // areaElementsByCode serves as the loaded flag. It is assigned after areaElements.
        if (areaElementsByCode != null) {
            // areas already loaded
            return;
        }
        try {
            ArrayList<CRSElement> list = new ArrayList<>();
            for (CRSElement ce : readElementsFromTable("area", 0, 1, -1, null)) {
                list.add(ce);
            } 
            // Add a fake area (id = 0) for undefined areas
            list.add(new CRSElement(0, "Undefined Area"));
            // A null comparator sorts by natural order, so CRSElement must be Comparable.
            Collections.sort(list, null);
            areaElements = list.toArray(new CRSElement[0]);

            areaElementsByCode = new TreeMap<>();
            for (CRSElement ce : areaElements) {
                areaElementsByCode.put(ce.getCode(), ce);
            }
            Message.print("CRSFactory",
                    "Cached " + areaElements.length + " area elements for lookup");
        } catch (Exception ex) {
                throw new RuntimeException("CRSFactory : Error while loading areas: " + ex);
        }
    }
    
    /**
     * Gets the list of areas of validity for registered CRS
     */
    public static CRSElement[] getAreaElements() {
        loadAreas();
        return areaElements;
    }

    /**
     * Gets the area of validity for registered CRS.
     */
    public static CRSElement getAreaElement(int code) {
        loadAreas();
        return areaElementsByCode.get(code);
    }
    
	/**
	 * Returns the sorted list of areas of validity for registered CRSs,
	 * with an additional undefined area (with area_id=0).
	 *
	 * @return array of CRSElement with the list of areas
	 */
    public static CRSElement[] readAllAreas() {
        ArrayList<CRSElement> list = new ArrayList<>();
        for (CRSElement ce : getAreaElements()) {
            list.add(ce);
        } 
        // Add a fake area (id = 0) for undefined areas
        if (getAreaElement(0) == null) list.add(new CRSElement(0, "Undefined Area"));
        Collections.sort(list, null);
        return list.toArray(new CRSElement[0]);
    }
    
    /**
     * Load CRSs for lookup
     */
    private static synchronized void loadCRSDescriptions() {
        // crsDescriptionsByCode serves as the loaded flag. crsDescriptions is assigned and filled
        // before it.
        if (crsDescriptionsByCode != null) {
            // CRS descriptions already loaded
            return;
        }
        try {
            crsDescriptions = new ArrayList<>();
            fillCRSDescriptions(crsDescriptions);
            crsDescriptionsByCode = new TreeMap<>();
            for (CRSDescription ce : crsDescriptions) {
                crsDescriptionsByCode.put(ce.getCode(), ce);
            }
            Message.print("CRSFactory",
                    "Cached " + crsDescriptions.size() + " CRS descriptions for lookup");
        } catch (Exception ex) {
                throw new RuntimeException("CRSFactory : Error while loading CRSs: " + ex);
        }    
    }

	/**
	 * Returns the sorted list of CRS Descriptions. Dynamic, custom and swapped CRS are added.
	 *
	 * @return the list of CRS Descriptions (may be empty)
	 */
    public static ArrayList<CRSDescription> getCRSElements() {
        loadCRSDescriptions();
        ArrayList<CRSDescription> elements = new ArrayList<>();
        for (CRSDescription ce : crsDescriptions) {
            elements.add(ce);
        } 
        // The whole list is sorted at the end, so the order of appending does not matter. Reading
        // the dynamic list here builds the vertical-model compounds first.
        getDynamicCRSList();
        for (CRS crs : copyDynamicCRSs()) {
            elements.add(crs.getDescription());
        }
        for (CRS crs : getCustomCRSList().values()) {
            elements.add(crs.getDescription());
        }
        synchronized(swappedCRSs) {
            for (CRS crs : getSwappedCRSList().values()) {
                elements.add(crs.getDescription());
            }
        }
        Collections.sort(elements, null);
        return elements;
    }
    
	/**
	 * Retrieves the CRS description corresponding to a SRS ID.
	 * 
    * @param code the SRS ID
	 * @return a CRS Description otherwise, or null if the SRS_ID does not match any known CRS. 
	 */
    public static CRSDescription getCRSElement(int code) {
        if (code <= 0) return null;
        Integer crsId = Integer.valueOf(code);
        // Swapped codes are looked up only among those already built; unlike findCRSByCode,
        // nothing is created here. Codes 1000000 to 1999999 fall to the last branch and are
        // checked in the custom map, then in the registry descriptions.
        if (crsId >= SWAPPED_CRS_ID_START) {
            CRS crs = getSwappedCRSList().get(crsId);
            if (crs == null) return null;
            return crs.getDescription();
        } else if (crsId >= DYNAMIC_CRS_ID_START) {
            CRS crs = getDynamicCRSList().get(crsId);
            if (crs == null) return null;
            return crs.getDescription();
        } else {
        		// Look first in custom list 
	        	CRS crs = getCustomCRSList().get(crsId); 
	        if (crs != null) return crs.getDescription();
	        // then check in the built-in list
		    loadCRSDescriptions();
	        return crsDescriptionsByCode.get(crsId);
        }
    }

	/**
	 * Returns the name of the CRS corresponding to this SRS ID, or an empty string if none.
	 */
    public static String getCRSName(int code) {
        if (code <= 0) return "";
        CRSDescription ce = getCRSElement(code);
        if (ce == null) {
        		return "";
        } else {
            return ce.getName();	
        }
    }
    
    /**
     * Reads the list of datums of the registry 'datum' table of the given kind,
     * plus the datums of custom CRSs.
     * 
     * @param isVertical true to return vertical datums, false to return geodetic datums.
     * 
     * @return an array of datum represented as CRSElements
     */
    public static CRSElement[] readAllDatumsVer(boolean isVertical) {
        ArrayList<CRSElement> list = new ArrayList<>();
        for (CRSElement ce : readElementsFromTable("datum", 0, 1, 2, 
                (isVertical ? "vertical" : "geodetic"))) {
            list.add(ce);
        } 
        // Add possible datum of custom CRS 
        for (CRS crs : getCustomCRSList().values()) {
			// Custom CRS datums are added whatever isVertical says. A datum already listed from
			// the table appears again.
			list.add(new CRSElement(
						crs.getDatum().getCode(), 
						crs.getDatum().getName()));
        }
        Collections.sort(list, null);
        return list.toArray(new CRSElement[0]);
    }
    
    /**
     * Reads all the geodetic datums. 
     * 
     * @return an array of datum represented as CRSElements
     */
    public static CRSElement[] readAllDatums() {
        return readAllDatumsVer(false);
    }  
	
	
	/**
	 * Returns all CRS descriptions of a given area and verticality.
         * 
	 * @param areaId the ID of the area to search a CRS in
	 * @param isVertical false to return only non-vertical CRS,
         *                   true to return only vertical CRS. 
	 *  
	 * @return an array of CRS Descriptions (may be empty)
	 */
    public static CRSDescription[] listCRSByAreaVer(int areaId, boolean isVertical) {
        ArrayList<CRSDescription> list = new ArrayList<>();
        for (CRSDescription crsElement : getCRSElements()) {
            if (crsElement.getAreaCode() == areaId && crsElement.isVertical() == isVertical) {
                list.add(crsElement);
            }
        }
        return list.toArray(new CRSDescription[0]);
    }
    
	/**
	 * Returns the non-vertical CRS descriptions of a given area.
         * 
	 * @param areaId the ID of the area to search the related CRS Descriptions in.
	 * 
	 * @return a list of CRS Description (may be empty)
	 */    
    public static CRSDescription[] listCRSByArea(int areaId) {
        return listCRSByAreaVer(areaId, false);
    }
    
	/**
	 * This follows base CRS codes until it finds a nonzero datum. A base code of 0, or one with no
	 * description, makes getCRSElement return null and ends the walk with 0. The loop ends only if
	 * the base chain reaches such an end.
	 */
	private static int getDatumCodeOf(CRSDescription description) {
		CRSDescription elem = description;
		while (elem != null) {
			if (elem.getDatumCode() != 0) return elem.getDatumCode();
			// If datum_code = 0, look for datum in the base CRS
			elem = getCRSElement(elem.getBaseCRSCode());
		}
		return 0;
    }
    
    /**
	 * Returns the CRS descriptions using a given datum (directly or through their base CRS).
         * 
	 * @param datumCode the DATUM_ID to search the related CRS Descriptions in.
	 * 
	 * @return a list of CRS Description (may be empty)
	 */    
    public static CRSDescription[] listCRSByDatum(int datumCode) {
        // datumCode 0 matches every description whose base chain carries no datum.
        ArrayList<CRSDescription> list = new ArrayList<>();
        for (CRSDescription description : getCRSElements()) {
        		if (getDatumCodeOf(description) == datumCode) {
                list.add(description);
            }
        }
        return list.toArray(new CRSDescription[0]);
    }
    
    /**
     * Gets the list of CRS available
     */
    public static CRSDescription[] listAllCRS() {
        ArrayList<CRSDescription> crsElements = getCRSElements();
        return crsElements.toArray(new CRSDescription[0]);
    }

	/**
	 * Returns all CRS Descriptions whose name matches the given one, ignoring case.
	 *
	 * For a better performance, use {@link #findCRSByCode} or {@link #getCRSByCode} with a specific CRS id instead.
	 *
	 * @param name the CRS name to be found
	 * @return the matching CRS Descriptions (may be empty)
	 */
    public static CRSDescription[] findCRSByName(String name) {
        ArrayList<CRSDescription> list = new ArrayList<>();
        for (CRSDescription ce : getCRSElements()) {
            if (Strings.equalsIgnoreCase(ce.getName(), name)) {
                list.add(ce);
            }
        }
        return list.toArray(new CRSDescription[0]);
    }
    
	/**
	 * A synonym for {@link #getCRSElements()}
	 *
	 * @return the list of CRS Descriptions
	 */
    public static ArrayList<CRSDescription> getAllDescriptions() {
        return getCRSElements();
    }

	/**
	 * Returns the list of CRS Descriptions using a given datum (directly or through their base CRS).
         * 
	 * @param datumCode the DATUM_ID to search the related CRS Description in.
	 * 
	 * @return list of CRS descriptions, which may be empty
	 */
    public static ArrayList<CRSDescription> getDescriptionsByDatum(int datumCode) {
        ArrayList<CRSDescription> list = new ArrayList<>();
        for (CRSDescription description : getCRSElements()) {
        		if (getDatumCodeOf(description) == datumCode) {
                list.add(description);
            }
        }
        return list;
    }

	/**
	 * Returns the list of CRS Descriptions belonging to a given area.
	 *
	 * @param areaCode the AREA_ID of the area
	 * 
	 * @return list of CRS descriptions, which may be empty if no CRS was found valid for this area_id
	 */
    public static ArrayList<CRSDescription> getDescriptionsByArea(int areaCode) {
        ArrayList<CRSDescription> list = new ArrayList<>();
        for (CRSDescription description : getCRSElements()) {
            if (description.getAreaCode() == areaCode) {
                list.add(description);
            }
        }
        return list;
    }

	/**
	 * Returns the variant of a CRS in a specific unit, based on the unit suffix of the CRS name.
	 *   CRS name with suffix (m) is associated to meter unit.
	 *   CRS name with suffix (ft) is associated to international foot.
	 *   CRS name with suffix (ftUS) is associated to US survey foot.
	 * 
	 * Use {@link #findUnitVariants} to find one or more CRS variants in different units.
	 *
	 * @param crsName the CRS name, with or without unit suffix.
	 * @param unitSuffix refers to different units. Use only {@link #VARIANT_UNIT_METER} 
	 *     or {@link #VARIANT_UNIT_FOOT} or {@link #VARIANT_UNIT_FOOT_US}
	 * @return the CRS Description of the specified variant, or null if it is the given CRS itself or not found
	 */
    public static CRSDescription findUnitVariant(String crsName, String unitSuffix) { 
        
    		// Remove previous unit suffix if existing  
        String name = crsName;
    		// Suffixes are stripped in the order m, ft, ftUS. The lengths 4, 5 and 7 are those of
    		// " (m)", " (ft)" and " (ftUS)". For example, "Zone X (ftUS)" with suffix "m" searches
    		// for "Zone X (m)".
    		if (Strings.endsWith(name, " (m)")) {
    			name = Strings.substring(name, 0, Strings.getLength(name)-4);
    		}
    		if (Strings.endsWith(name, " (" + VARIANT_UNIT_FOOT + ")")) {
    			name = Strings.substring(name, 0, Strings.getLength(name)-5);
    		}
    		if (Strings.endsWith(name, " (" + VARIANT_UNIT_FOOT_US + ")")) {
    			name = Strings.substring(name, 0, Strings.getLength(name)-7);
    		}
    		// Add new unit suffix
    		String newName = name + " (" + unitSuffix + ")";
    		// if newName = crsName, the reference is found. Return null.
    		if (Strings.equals(crsName, newName)) return null;
    		// search the CRS identified by name = newName
		loadCRSDescriptions();
		// Only the registry descriptions are searched, and the name comparison is case-sensitive.
		for (CRSDescription description : crsDescriptions) {
			if (Strings.equals(description.getName(), newName)) return description;
        }
		return null;  
    }
    
	/**
	 * Returns all non-null variants of a CRS in different units.
	 * 
	 * Use {@link #findUnitVariant} to read a variant of the CRS in a specific unit
	 *
	 * @param crsName the CRS name.
	 * @return a list (which may be empty) with up to 3 CRS variants, in the order ft, ftUS, m
	 */
    public static ArrayList<CRSDescription> findUnitVariants(String crsName) {
        ArrayList<CRSDescription> variants = new ArrayList<>();
        CRSDescription d;
        // The input's own unit returns null, so a suffixed name yields at most two variants and an
        // unsuffixed name at most three.
        if ((d = findUnitVariant(crsName, VARIANT_UNIT_FOOT)) != null) {
            variants.add(d);
        }
        if ((d = findUnitVariant(crsName, VARIANT_UNIT_FOOT_US)) != null) {
            variants.add(d);
        }
        if ((d = findUnitVariant(crsName, VARIANT_UNIT_METER)) != null) {
            variants.add(d);
        }
            return variants;
        }  
    
	/**
	 * Returns the list of vertical models supported in the CRS Factory.
         * 
	 * @return list of VerticalModel
	 */
    public static ArrayList<VerticalModel> getVerticalModels() {
        return verticalModels;
    }

    
    // Custom CRS management
           
    /**
     * Returns the map of custom CRS of the current CRS Factory.
     */
    public static TreeMap<Integer, CRS> getCustomCRSList() {
        return customCRSs;
    }
    
    /**
	 * Returns the map of swapped CRSs created so far.
	 * 
	 * @return the map of swapped CRSs
	 */
    public static TreeMap<Integer, CRS> getSwappedCRSList() {
    		return swappedCRSs;
    }
    
    /**
     * Returns the map of file cached CRSs.
     * 
     * @return the map of file cached CRSs
     */
    public static TreeMap<Integer, CRS> getFileCRSCache() {
        return fileCRSCache;
    }
    
    /**
     * Removes the dynamic CRSs of type 1 and marks the vertical model compound CRSs as to be rebuilt.
     */
    public static void clearDynamicCRSList() {
    	synchronized(dynamicCRSs) {
        Message.print("CRSFactory",
                "Clear the dynamic CRS list but retain not-compound CRS : " +
                dynamicCRSs.size());
        // Remove all dynamic CRS but the non compound
        ArrayList<CRS> reservedCRSs = new ArrayList<>();
        for (CRS crs : dynamicCRSs.values()) {
            // Type 1 is the compound type that fillCRSDescriptions also skips. Every other dynamic
            // CRS keeps its entry and code.
            if (crs.getType() != 1) {
                Message.print("CRSFactory",
                        "Retain CRS = =" + crs.getName());
                reservedCRSs.add(crs);
            }
        }
        Message.print("CRSFactory",
                "Retain list = " + reservedCRSs.size());

        dynamicCRSs.clear();
        for (int i = 0; i < reservedCRSs.size(); i++) {
            CRS crs = reservedCRSs.get(i);
            dynamicCRSs.put(Integer.valueOf(crs.getCode()), crs);        
        }
        // Resetting the flag makes the next getDynamicCRSList or refreshDynamicCRSList rebuild the
        // vertical-model compounds. The id counter is not reset, so rebuilt compounds get new
        // codes.
        compoundsAdded = false;
      }
    }
    
	/**
	 * Adds to the dynamic CRS list the compound CRSs built from the vertical models,
	 * if not done yet.
	 */
    public static void refreshDynamicCRSList() {
        // Add possible vertical CRS models. 
        addVerticalModelCRSs();   
    	TreeMap<Integer, CRS> v = CRSFactory.dynamicCRSs;
    	Message.print("CRSFactory",
        		"New dynamic CRS list : " + dynamicCRSs.size());
    }
    
    /**
	 * Returns the map of dynamic CRS objects, after adding the compound CRSs 
	 * built from the vertical models.
	 *   
	 * @return the Map of dynamic CRS objects.
	 */
    private static TreeMap<Integer, CRS> getDynamicCRSList() {
        // Any call may trigger the vertical-model build, so the first listing or dynamic
        // description lookup can create many compound CRSs. The map is returned without holding
        // its lock.
        addVerticalModelCRSs();
    	    return dynamicCRSs;
    }

	/**
	 * Returns the next available id of the dynamic CRS ID range.
	 * 
	 * @return the next ID to set to a dynamic CRS
	 */
    public static int getNextDynamicCRSId() {
        return dynamicIdCounter.next();
    }

	/**
	 * Adds a new dynamic CRS to the CRSFactory. 
	 * This method is thread-safe.
         * 
	 * @param crs the CRS to register
	 */
    public static void addDynamicCRS(CRS crs) {
    		synchronized(dynamicCRSs) {
    			// Adding under an existing code replaces that entry.
    			crs.setAccessTime(Times.currentTime());
		    	dynamicCRSs.put(Integer.valueOf(crs.getCode()), crs);
		        Message.print("CRSFactory", "Added dynamic CRS " + crs.getCode() + 
		        		" (" + dynamicCRSs.size() + " active)");
		    }
    }
    
	/**
	 * Removes the reference to a dynamically created CRS.
         * 
	 * @param crs the CRS to be removed
	 */
    public static void removeDynamicCRS(CRS crs) {
        if (crs == null) return;
        synchronized(dynamicCRSs) {
        		dynamicCRSs.remove(Integer.valueOf(crs.getCode()));
        }
    }
    
	/**
	 * Returns a list of all registered dynamic CRS. 
	 * This method is thread-safe.
         * 
	 * @return the list of dynamic CRS
	 */
    static ArrayList<CRS> copyDynamicCRSs() {
    	synchronized(dynamicCRSs) {
	    	// This returns a snapshot, so callers can iterate it without holding the lock.
	    	ArrayList<CRS> reservedCRSs = new ArrayList<>(dynamicCRSs.size());
	        for (CRS crs : dynamicCRSs.values()) {
	            reservedCRSs.add(crs);
	        }	
	        return reservedCRSs;
    	}
    }
    
	/**
	 * Returns the first dynamic CRS whose name is identical to the provided one, ignoring case.
	 * All known dynamic CRSs are looped until a match.
     * This method is thread-safe.
	 * @param name the CRS name to be found
	 * @return the CRS or null if no match is found. 
	 */
    public static CRS findDynamicCRSByName(String name) {
        synchronized(dynamicCRSs) {	
	        for (CRS crs : dynamicCRSs.values()) {
	            if (Strings.equalsIgnoreCase(crs.getName(), name)) return crs;
	        }
        }
        return null;
    }
    
	/**
	 * Returns the dynamic CRS whose id is identical to the provided one.
	 * All known dynamic CRSs are looped until a match. This method is thread-safe.
	 *
	 * @param code the CRS id to be found
	 * @return the CRS matching the CRS id or null if no match is found. 
	 */
    public static CRS findDynamicCRSByCode(int code) {
        synchronized(dynamicCRSs) {
	        for (CRS crs : dynamicCRSs.values()) {
	            // Unlike findCRSByCode, this lookup leaves the access time unchanged.
	            if (crs.getCode() == code) return crs;
	        }
	    }
        return null;
    }
    
	/**
	 * Look if a CRS has already been registered in the manually added CRSs
         * 
	 * @param code
	 * @return the CRS if found, or null if no match. 
	 */
    public static CRS isCustomCRS(int code) {
        return customCRSs.get(code);
    }
    
	/**
	 * Tells if the CRS code belongs to a range of IDs reserved for dynamic CRSs
     * 
	 * @param crsCode
	 * @return true if the CRS id is in the dynamic CRSs range
	 */
    public static boolean isDynamicCRS(int crsCode) {
        // The dynamic range is [2000000, 3000000), with CUSTOM_CRS_ID_START used as the width of
        // the range. For example, 2999999 is dynamic and 3000000 is not.
        if(crsCode < DYNAMIC_CRS_ID_START || (crsCode - DYNAMIC_CRS_ID_START) >= CUSTOM_CRS_ID_START) return false;
        return true;
    }
    
	/**
	 * Tells if the CRS code belongs to a range of IDs reserved for swapped CRSs
         * 
	 * @param crsId
	 * @return true if the CRS id is in the swapped CRSs range
	 */
    public static boolean isSwappedCRS(int crsId) {
    		// The swapped range is [3000000, 4000000). A swapped code is the unswapped code plus
    		// SWAPPED_CRS_ID_START.
    		if(crsId < SWAPPED_CRS_ID_START || (crsId - SWAPPED_CRS_ID_START) >= CUSTOM_CRS_ID_START) return false;
        return true;
    }
    
    /**
	 * Tells if the CRS code is positive and does not correspond to a manually declared CRS
         * 
	 * @param crsCode
	 * @return true if the CRS id is a standard CRS
	 */    
    public static boolean isStandardCRS(int crsCode) {
        if(crsCode <= 0 || isCustomCRS(crsCode) != null) return false;
        return true;
    }

	/**
	 * Returns a CRS object defined by a CRS id or return null if it can not be retrieved. 
	 * 
	 * The search order is: custom CRSs, dynamic CRSs, swapped CRSs (built on demand),
	 * the file CRS cache, the registry CRS cache and finally the registry.
     * 
	 * @param code the CRS id
	 * @return the CRS object
	 * @throws RuntimeException
	 */
    public static CRS findCRSByCode(int code) throws RuntimeException {  	
    		// if a custom CRS has been added manually, return it 
    		Integer crsId = Integer.valueOf(code);

    		// Custom entries are checked before any range test. A custom CRS stored under any code
    		// shadows the dynamic, swapped, cached and registry entries for that code.
    		CRS crs = getCustomCRSList().get(crsId);
        if (crs != null) return crs;

        //if it is an internally registered dynamic CRS, return it.
        if (isDynamicCRS(code)) {
			    	synchronized(dynamicCRSs) {
					    crs = dynamicCRSs.get(crsId);
					    if (crs != null) {
					        // The access time is refreshed on every hit by code.
					        crs.setAccessTime(Times.currentTime());
					        return crs;
					    } else {
		        			// no more dynamic CRS with this code
		        			return null;
		        	}
			    }

        }
        
        // if a swapped CRS has been built previously return it, otherwise build it
        if (isSwappedCRS(code)) {
        	synchronized(swappedCRSs) {
	        	crs = swappedCRSs.get(crsId);
	        	if (crs == null) {
	        		// Build a new swapped CRS
	        		int unswappedCode = crsId - SWAPPED_CRS_ID_START;
	        		CRS unswappedCRS = findCRSByCode(unswappedCode);
	        		if (unswappedCRS == null) {
	        			Message.print("CRSFactory", "Failed to find unswapped CRS " + unswappedCode);
	        			return null;
	        		} else {
	        			Message.print("CRSFactory", "Creating swapped CRS " + crsId);
	        			crs = SwappedCRS.createSwappedCRS(unswappedCRS); 
	        			swappedCRSs.put(crsId, crs);
	        		}

	        	}
	        	return crs;
			}
        } 
        
        //if not, look if it's been found before in a file
        synchronized(fileCRSCache) {
        		crs = fileCRSCache.get(crsId);
        		if (crs != null) return crs;
        }
        //if not, lookup static registry. 
        // If found, cache it. 
        // If not found, also cache it with null 
        synchronized(registryCRSCache) {
            // This uses containsKey, not get, because a null value is a cached negative result. A
            // code that was missing or failed is not sent to the registry again.
            if (registryCRSCache.containsKey(crsId)) {
                // Return value while as cache may contain null to avoid
                // to query again the registry with the current CRS id 
                return registryCRSCache.get(crsId);
            }
        }
        
        // The registry is read outside the lock, so two threads may query the same code at once.
        // The later put wins.
        try {
            crs = Registry.getCRS(code);
        	synchronized(registryCRSCache) {
                registryCRSCache.put(crsId, crs);
        	}
            return crs;
        } catch (Exception ex) {
        		// If reading failed, cache it with null 
        		synchronized(registryCRSCache) {
        			// This call still throws, but later calls for the same code return the cached
        			// null without throwing.
        			registryCRSCache.put(crsId, null);
        		}
            Message.printError("CRSFactory", ex, "Error while reading CRS " + code);
            throw new RuntimeException("CRSFactory : Error while finding CRS '" +
                    code + "' : " + ex);
        }                 
    }
       
	/**
	 * Returns a CRS object defined by its code, or by two codes joined with '+'
	 * for a compound CRS, or return null if it can not be retrieved. 
         * 
	 * @param name the CRS code(s) as text
	 * @return the CRS object, or null if name is null or empty
	 * @throws RuntimeException
	 */
    public static CRS findCRS(String name) throws RuntimeException {
        if (name == null || Strings.getLength(name) == 0) {
                return null;
        }
    	/*
    	 * if crs name is composed, like "base + vertical", tries
    	 * to find and create the CompoundCRS
    	 * using createCompoundCRS method
    	 */
        int index = Strings.indexOf(name, "+");
        // index > 0 ignores a leading '+', so "+4326" reaches Integer.parseInt, which accepts a
        // leading plus sign. Only the first '+' splits the text; the remainder is parsed
        // recursively. For example, "A + B" becomes the compound of findCRS("A") and findCRS("B").
        if (index > 0) {
			String base = Strings.trim(Strings.substring(name, 0, index));
	        String datum = Strings.trim(Strings.substringFrom(name, index + 1));
	        CRS baseCRS = findCRS(base);
	        if (baseCRS == null) return null;
	        CRS datumCRS = findCRS(datum);
	        if (datumCRS == null) return null;
	        return createCompoundCRS(baseCRS, datumCRS);
        } else {
	        // a single CRS code
	        return findCRSByCode(Integer.parseInt(name));
        }   
    }
    
	/**
	 * Returns the CRS designated by the given code
         * 
	 * @param code the CRS id
	 * @return the CRS if it can be found
	 * @throws RuntimeException
	 */
    public static CRS getCRSByCode(int code) throws RuntimeException { 
    		// A code that is not found is logged and still returned as null. Registry errors
    		// propagate as a RuntimeException.
    		CRS result = findCRSByCode(code);
    		if (result == null) {
    			Message.printError("CRSFactory", null, " : CRS '" + code + "' not found (by code)");
    		}
    		return result;
    }    
    
	/**
	 * Returns the CRS designated by this name
         * 
	 * @param name the CRS name
	 * @return the CRS if it can be found
	 * @throws RuntimeException
	 */
    public static CRS getCRS(String name) throws RuntimeException { 
    		CRS result = findCRS(name);
    		if (result == null) {
    			Message.printError("CRSFactory", null, " : CRS '" + name + "' not found (get)");
    		}
    		return result;
    }    
    
	/**
	 * Returns the id of a WGS84 UTM projected CRS specific to the area 
	 * identified by the coordinate.
         * 
	 * @param longitude of the zone of interest
	 * @param latitude of the zone of interest
	 * @return the SRS ID
	 */
    public static int getUTMCRSCodeAt(double longitude, double latitude) {
        while (longitude < -180) {
            longitude = longitude+360;
        }
        while (longitude > 180) {
            longitude = longitude-360;
        }
        // Zones are 6 degrees wide starting at -180. Adding 183 (180 plus half a zone) and
        // rounding gives floor((longitude + 180) / 6) + 1. For example, longitude 2.35 gives
        // 185.35 / 6 = 30.89, which rounds to zone 31. Longitude 0 gives 30.5, which Math.round
        // takes up to 31.
        int zone = (int) Math.round((longitude + 183)/6);
        // Longitude -180 gives 0.5, which rounds to 1. Longitude 180 gives 60.5, which rounds to
        // 61 and is clamped to 60. A NaN longitude passes both normalizing loops, and
        // Math.round(NaN) is 0, so it lands in zone 1.
        if (zone<=0) zone = 1;
        if (zone>60) zone = 60;
        if (latitude >= 0) {
            // North codes are 32600 + zone, so zone 31 gives 32631. Latitude 0 counts as north.
            return 32600 + zone; // UTM zone North
        } else {
            // South codes are 32700 + zone, so zone 31 gives 32731.
            return 32700 + zone; // UTM zone South
        }
    }
}
