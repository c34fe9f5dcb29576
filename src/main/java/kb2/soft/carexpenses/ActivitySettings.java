/*
 * Holds only the static helper that saves the list filters: it takes AppSett's preferences, lets
 * AppSett write the filter values into one editor, and applies that editor.
 */
package kb2.soft.carexpenses;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import kb2.soft.carexpenses.common.AppSett;

/**
 * Settings host. No settings screen is needed yet; the filter dialogs store their choice here.
 */
public class ActivitySettings extends AppCompatActivity {

    /** Stores the list filters (AppSett.FILTER, FILTER_FUEL); AppSett.readPreference reads them back. */
    public static void writePreference(Context ctx) {
        SharedPreferences.Editor ed = AppSett.getPreferences(ctx).edit();
        AppSett.writeFilters(ed);
        // apply changes the preferences in memory at once and writes them to disk in the
        // background.
        ed.apply();
    }
}
