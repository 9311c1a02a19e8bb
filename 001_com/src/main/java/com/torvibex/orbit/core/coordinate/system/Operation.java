package com.torvibex.orbit.core.coordinate.system;

/**
 * A coordinate operation between two CRSs by a method: a conversion (type 2, the projection of a
 * projected CRS from its base CRS) or a transformation (type 3, from a datum to WGS 84).
 */
public final class Operation {
    /** Type of a conversion (projection). */
    public static final int TYPE_CONVERSION = 2;
    /** Type of a datum transformation. */
    public static final int TYPE_TRANSFORMATION = 3;

    private final int code;
    private final String name;
    private final int type;
    private final int sourceCRScode;
    private final int targetCRScode;
    private final int areaOfUse;
    private OperationMethod method;
    private CRS sourceCRS;
    private CRS targetCRS;
    private boolean initialised;

    /** Creates an operation. */
    public Operation(int code, String name, int type, int sourceCRScode, int targetCRScode, int areaOfUse, OperationMethod method) {
        this.code = code;
        this.name = name;
        this.type = type;
        this.sourceCRScode = sourceCRScode;
        this.targetCRScode = targetCRScode;
        this.areaOfUse = areaOfUse;
        this.method = method;
    }

    /** Gets the code. */
    public int getCode() {
        return code;
    }

    /** Gets the name. */
    public String getName() {
        return name;
    }

    /** Gets the type. */
    public int getType() {
        return type;
    }

    /** Gets the code of the source CRS. */
    public int getSourceCRScode() {
        return sourceCRScode;
    }

    /** Gets the code of the target CRS. */
    public int getTargetCRScode() {
        return targetCRScode;
    }

    /** Gets the code of the area of use. */
    public int getAreaOfUse() {
        return areaOfUse;
    }

    /** Gets the method. */
    public OperationMethod getMethod() {
        return method;
    }

    /** Replaces the method. */
    public void setMethod(OperationMethod method) {
        this.method = method;
    }

    /** Gets the source CRS, when set. */
    public CRS getSourceCRS() {
        return sourceCRS;
    }

    /** Sets the source CRS. */
    public void setSourceCRS(CRS sourceCRS) {
        this.sourceCRS = sourceCRS;
    }

    /** Gets the target CRS, when set. */
    public CRS getTargetCRS() {
        return targetCRS;
    }

    /** Sets the target CRS. */
    public void setTargetCRS(CRS targetCRS) {
        this.targetCRS = targetCRS;
    }

    /**
     * Prepares the method for this operation.
     *
     * @throws RuntimeException when the method cannot be prepared
     */
    public void initialise() {
        try {
            method.initialize(this);
            initialised = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Operation : Cannot initialise " + this + " : " + e.getMessage(), e);
        }
    }

    /** Prepares the method once, before its first use. */
    synchronized void prepare() {
        if (!initialised) initialise();
    }

    @Override
    public String toString() {
        return "Operation[" + code + "," + name + ",type " + type + "," + sourceCRScode + "->" + targetCRScode + "," + method + "]";
    }
}
