package com.torvibex.orbit.core.coordinate.system;

/**
 * A short description of a CRS for lists: code, name, area, kind and the codes it refers to.
 */
public final class CRSDescription extends CRSElement {
    private final int areaCode;
    private final String areaName;
    private final int crsType;
    private final int baseCRSCode;
    private final int primeCode;
    private final int methodCode;
    private final int datumCode;

    /**
     * Creates a description.
     *
     * @param crsType the CRS type, see {@link CRS#parseCRSType}
     * @param primeCode the code of the prime meridian
     * @param methodCode the code of the projection method, 0 for none
     */
    public CRSDescription(int code, String name, int areaCode, String areaName, int crsType, int baseCRSCode, int primeCode,
                          int methodCode, int datumCode) {
        super(code, name);
        this.areaCode = areaCode;
        this.areaName = areaName;
        this.crsType = crsType;
        this.baseCRSCode = baseCRSCode;
        this.primeCode = primeCode;
        this.methodCode = methodCode;
        this.datumCode = datumCode;
    }

    /** Gets the area code. */
    public int getAreaCode() {
        return areaCode;
    }

    /** Gets the area name. */
    public String getAreaName() {
        return areaName;
    }

    /** Gets the CRS type. */
    public int getCrsType() {
        return crsType;
    }

    /** Gets the CRS type as its name, such as "projected"; empty when unknown. */
    public String getTypeLabel() {
        return CRS.getCRSTypeName(crsType);
    }

    /** Gets the code of the base CRS, 0 for none. */
    public int getBaseCRSCode() {
        return baseCRSCode;
    }

    /** Gets the code of the prime meridian. */
    public int getPrimeCode() {
        return primeCode;
    }

    /** Gets the code of the projection method, 0 for none. */
    public int getMethodCode() {
        return methodCode;
    }

    /** Gets the code of the datum, 0 when taken from the base CRS. */
    public int getDatumCode() {
        return datumCode;
    }

    /** Tells if the CRS is vertical. */
    public boolean isVertical() {
        return crsType == 7;
    }
}
