/*
 * Checks shared static state under Robolectric: preferences written from AppSett and its filters
 * survive a write, an in-memory overwrite and a read. It also checks that a Filter builds its SQL
 * vehicle condition from the current vehicle and a modulator, and that database opens and closes
 * nest by count. The last test checks that AddData.Do removes only the first vehicle's rows. All
 * fields set here are static, so each test leaves its values behind for the next.
 */
package kb2.soft.carexpenses.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kb2.soft.carexpenses.ActivitySettings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAndFiltersAreReadBack() {
        // These values differ from the ones set below, so each assertion after readPreference
        // shows that the stored value came back.
        AppSett.date_format = 2;
        AppSett.digit_thou = "'";
        AppSett.current_vehicle = 5;
        AppSett.ReminderPush.hour = 18;
        AppSett.writePreferenceFlags(ctx);
        AppSett.FILTER[4].FILTER_VEHICLE_MODULATOR = 1;
        AppSett.FILTER[4].FILTER_CAT_CHECKED[3] = false;
        AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[10] = false;
        ActivitySettings.writePreference(ctx);

        // Overwriting in memory before reading back makes the round trip observable; without it
        // the asserts would pass even if nothing were persisted.
        AppSett.date_format = 0;
        AppSett.digit_thou = " ";
        AppSett.current_vehicle = 0;
        AppSett.ReminderPush.hour = 9;
        AppSett.FILTER[4].FILTER_VEHICLE_MODULATOR = 0;
        AppSett.FILTER[4].FILTER_CAT_CHECKED[3] = true;
        AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[10] = true;
        AppSett.readPreference(ctx);

        assertEquals(2, AppSett.date_format);
        assertEquals("'", AppSett.digit_thou);
        assertEquals(5, AppSett.current_vehicle);
        assertEquals(18, AppSett.ReminderPush.hour);
        assertEquals(1, AppSett.FILTER[4].FILTER_VEHICLE_MODULATOR);
        assertFalse(AppSett.FILTER[4].FILTER_CAT_CHECKED[3]);
        assertFalse(AppSett.FILTER_FUEL.FILTER_MARK_CHECKED[10]);
        // Mark 10 reads back as enabled although it is unchecked, and mark 3 reads back as
        // disabled.
        assertTrue(AppSett.FILTER_FUEL.FILTER_MARK_ENABLED[10]);
        assertFalse(AppSett.FILTER_FUEL.FILTER_MARK_ENABLED[3]);
    }

    @Test
    public void filterConditionFollowsTheCurrentVehicle() {
        // With current vehicle 5, modulator 3 gives two ranges that skip it, 1 to 4 and 6 to 1000.
        // Modulator 2 collapses both ranges to 5 to 5, so one four-placeholder condition serves
        // both modes.
        AddData.CURRENT_VEH.ID = 5;
        AppSett.Filter filter = AppSett.FILTER[1];
        filter.FILTER_VEHICLE_MODULATOR = 3;
        filter.updateNewSettings();
        assertEquals("(( vehicle >= ? AND vehicle <= ? ) OR ( vehicle >= ? AND vehicle <= ? ))", filter.getCondition());
        assertArrayEquals(new String[]{"1", "4", "6", "1000"}, filter.getConditionParams());
        filter.FILTER_VEHICLE_MODULATOR = 2;
        filter.updateNewSettings();
        assertArrayEquals(new String[]{"5", "5", "5", "5"}, filter.getConditionParams());
        filter.setJustUpdated();
        assertFalse(filter.needUpdateFilter());
        filter.setNeedUpdated();
        assertTrue(filter.needUpdateFilter());
    }

    @Test
    public void openAndCloseNest() {
        // After two opens the first close leaves the same SQLiteDatabase open, and only the second
        // close shuts it.
        AddData.openDB();
        SQLiteDatabase held = AddData.db.getDatabase();
        AddData.openDB();
        AddData.closeDB();
        assertTrue(held.isOpen());
        AddData.closeDB();
        assertFalse(held.isOpen());
        AddData.closeDB();  // an extra close is harmless: the next open opens again
        // Reopening after the surplus close starts a fresh count, checked with the same two-open,
        // one-close pattern.
        AddData.openDB();
        held = AddData.db.getDatabase();
        AddData.openDB();
        AddData.closeDB();
        assertTrue(held.isOpen());
        AddData.closeDB();
    }

    @Test
    public void deleteAllRemovesOnlyThatVehiclesRows() {
        AddData.openDB();
        SQLiteDatabase sql = AddData.db.getDatabase();
        // Each vehicle gets two expenses, each with one pattern link and one image of type_object
        // 2, plus two fuel rows, so every table holds four rows before deleting.
        for (int veh = 1; veh <= 2; veh++) {
            for (int i = 0; i < 2; i++) {
                long exp = sql.insert(DBAdapter.TABLE_EXPENSE, null, row("vehicle", veh, "date", 20240101));
                sql.insert(DBAdapter.TABLE_EXP_PAT, null, row("id_expense", (int) exp, "id_pattern", 1));
                sql.insert(DBAdapter.TABLE_IMAGE, null, row("id_object", (int) exp, "type_object", 2));
                sql.insert(DBAdapter.TABLE_FUEL, null, row("vehicle", veh, "date", 20240101));
            }
        }
        AddData.VEH.ID = 1;
        // Do with 9 and 3 removes vehicle 1's expenses with their links and images, keeping all
        // four fuel rows; Do with 18 and 4 then removes only vehicle 1's fuel rows. Both act on
        // AddData.VEH.
        AddData.Do(ctx, 9, 3);
        assertEquals(0, count(DBAdapter.TABLE_EXPENSE, "vehicle=1"));
        assertEquals(2, count(DBAdapter.TABLE_EXPENSE, "vehicle=2"));
        assertEquals(2, count(DBAdapter.TABLE_EXP_PAT, null));
        assertEquals(2, count(DBAdapter.TABLE_IMAGE, null));
        assertEquals(4, count(DBAdapter.TABLE_FUEL, null));
        AddData.Do(ctx, 18, 4);
        assertEquals(0, count(DBAdapter.TABLE_FUEL, "vehicle=1"));
        assertEquals(2, count(DBAdapter.TABLE_FUEL, "vehicle=2"));
        AddData.closeDB();
    }

    private static ContentValues row(String k1, int v1, String k2, int v2) {
        ContentValues cv = new ContentValues();
        cv.put(k1, v1);
        cv.put(k2, v2);
        return cv;
    }

    /**
     * A null where counts the whole table.
     */
    private static long count(String table, String where) {
        return DatabaseUtils.queryNumEntries(AddData.db.getDatabase(), table, where);
    }
}
