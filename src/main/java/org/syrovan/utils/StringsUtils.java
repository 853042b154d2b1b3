/*
 * Looks up localized strings from an Activity's or Context's resources. It never returns null:
 * when the resources are missing or the lookup throws, it returns a placeholder text naming the
 * id. Both overloads follow the same steps.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/***********************************************************************************************
 *** INFO - Class to get strings from the resources
 ***********************************************************************************************/
public class StringsUtils {
    private static final String TAG = StringsUtils.class.getSimpleName();


    // ----------------------------------------------------------------------------
    // Get a String corresponding to the StringId
    // ----------------------------------------------------------------------------
    static public String getString(Activity activity, int stringId) {
        String s = null;
        try {
            Resources r = activity.getResources();
            if (r != null) {
                s = r.getString(stringId);
            }
        } catch (Exception e) {
            // Catches a missing id as well as a null activity; the note appears only when the
            // debug level is above 0.
            Logger.debug(TAG, "getString : " + e);
        }
        if (s == null) {
            // E.g. stringId 42 yields "String Id '42' Not Found".
            s = String.format("String Id '%d' Not Found", stringId);
        }
        return s;
    }

    // ----------------------------------------------------------------------------
    // Get a String corresponding to the StringId
    // ----------------------------------------------------------------------------
    static public String getString(Context context, int stringId) {
        String s = null;
        try {
            // Same lookup as the Activity overload, for callers that hold only a Context.
            Resources r = context.getResources();
            if (r != null) {
                s = r.getString(stringId);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "getString : " + e);
        }
        if (s == null) {
            // Ensures the caller always gets text to show, never null.
            s = String.format("String Id '%d' Not Found", stringId);
        }
        return s;
    }

}
