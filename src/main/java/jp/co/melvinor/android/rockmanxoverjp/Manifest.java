/*
 * Holds this package's C2D_MESSAGE permission name as a constant for code to reference.
 */
package jp.co.melvinor.android.rockmanxoverjp;

public final class Manifest {

    public static final class permission {

        public static final java.lang.String C2D_MESSAGE = "jp.co.melvinor.android.rockmanxoverjp.permission.C2D_MESSAGE";
    }
}
