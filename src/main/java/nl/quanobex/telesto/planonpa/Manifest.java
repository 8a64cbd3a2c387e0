/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package nl.quanobex.telesto.planonpa;

public final class Manifest {
    public static final class permission {
        /**  Custom permission 
         */
        public static final String C2D_MESSAGE="nl.quanobex.telesto.planonpa.permission.C2D_MESSAGE";
    }
}
