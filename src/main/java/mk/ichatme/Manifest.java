/*
 * Holds the custom permission name that guards this app's broadcasts.
 */
package mk.ichatme;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "mk.ichatme.permission.C2D_MESSAGE";
    }
}
