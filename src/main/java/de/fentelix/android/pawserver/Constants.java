/*
 * Defines one shared string constant, TAG, for other classes.
 */
package de.fentelix.android.pawserver;

public class Constants {

    public final static String TAG = "PawServer";

}
