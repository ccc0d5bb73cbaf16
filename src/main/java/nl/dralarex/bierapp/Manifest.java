/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package nl.dralarex.bierapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="nl.dralarex.bierapp.permission.C2D_MESSAGE";
    }
}
