package net.valvarex.android.stylitics;

/**
 * Holds the permission constants defined in the application's manifest.
 */
public final class Manifest {
    /** Permissions defined in the application's manifest. */
    public static final class permission {
        /**
         * Package-qualified name. It must match the permission declared in the manifest.
         */
        public static final String C2D_MESSAGE = "net.valvarex.android.stylitics.permission.C2D_MESSAGE";
    }
}
