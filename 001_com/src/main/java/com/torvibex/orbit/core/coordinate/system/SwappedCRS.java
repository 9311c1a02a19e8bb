package com.torvibex.orbit.core.coordinate.system;

/**
 * A CRS with its first two axes swapped, such as latitude before longitude. Its code is the code
 * of the original plus {@link CRSFactory#SWAPPED_CRS_ID_START}.
 */
public final class SwappedCRS extends CRS {
    private final CRS original;

    private SwappedCRS(CRS original, Axis[] axes) {
        super(original.getCode() + CRSFactory.SWAPPED_CRS_ID_START, original.getName() + " (swapped axes)", original, axes);
        this.original = original;
    }

    /** Creates the swapped form of a CRS. */
    public static CRS createSwappedCRS(CRS original) {
        Axis[] axes = original.getAxes().clone();
        if (axes.length >= 2) {
            Axis a = axes[0];
            axes[0] = axes[1];
            axes[1] = a;
        }
        return new SwappedCRS(original, axes);
    }

    /** Gets the CRS with the axes in their original order. */
    public CRS getOriginal() {
        return original;
    }
}
