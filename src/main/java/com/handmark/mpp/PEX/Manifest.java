/*
 * Declares the package's C2D_MESSAGE permission name as a constant for code.
 */
package com.handmark.mpp.PEX;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.handmark.mpp.PEX.permission.C2D_MESSAGE";
    }
}
