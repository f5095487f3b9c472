/*
 * Holds the app's two custom permission names as string constants, nested in a permission class.
 */
package ixdara.eboundservices.com.ixdara;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.eboundservices.ixdara.permission.C2D_MESSAGE";
        public static final String WRITE_PERMISSION = "ixdara.eboundservices.com.ixdara.provider.WRITE_PERMISSION";
    }
}
