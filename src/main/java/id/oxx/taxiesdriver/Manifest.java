/*
 * Holds the two custom permission name strings as constants, so code can reference them without
 * retyping.
 */
package id.oxx.taxiesdriver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "id.oxx.taxiesdriver.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "id.oxx.taxiesdriver.permission.MAPS_RECEIVE";
    }
}
