package dk.dalretec.customers.vd.trafikinfo;

/**
 * Manifest attributes for Trafikinfo
 */
public final class Manifest
{
    /**
     * Permission attributes for VD
     */
    public static final class permission {
        /**
         * Follows the GCM convention of the package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = "dk.dalretec.customers.vd.trafikinfo.permission.C2D_MESSAGE";
    }
}
