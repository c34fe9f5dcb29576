/*
 * Static state shared by the screens: the database adapter behind a nesting open counter, the
 * current vehicle and the units taken from it, the category list, the items being edited, and the
 * statistics the cards read. loadCurrentVeh and setCurrentVeh both go through applyCurrentVeh.
 * That method also points every list filter at the vehicle and raises the NEED_UPD flags the
 * screens check. Do turns an (action, object) pair into a screen to open or a bulk delete. The
 * deletes raise the same flags and send BROADCAST_EXP or BROADCAST_FUEL. init has to run before
 * any database call.
 */
package kb2.soft.carexpenses.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

import kb2.soft.carexpenses.ActivityAddExp;
import kb2.soft.carexpenses.ActivityAddNote;
import kb2.soft.carexpenses.ActivityAddPart;
import kb2.soft.carexpenses.ActivityAddRefill;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemNote;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.settings.ActivityCards;

/**
 * The data the screens share: the database, the current vehicle, the categories, the items being
 * edited, and Do, which runs the actions the screens ask for.
 */
public class AddData {
    /**
     * Intent actions sent after all expenses or all refills of a vehicle are deleted, so listeners
     * can reload.
     */
    public static final String BROADCAST_EXP = "kb2.soft.carexpenses.service_back_broadcast_exp";
    public static final String BROADCAST_FUEL = "kb2.soft.carexpenses.service_back_broadcast_fuel";

    private static Context appContext;
    /**
     * Depth of openDB calls not yet matched by a closeDB.
     */
    private static int open_count = 0;
    public static DBAdapter db;

    /** Never null: an empty vehicle until one is loaded (item field initialisers read it). */
    public static ItemVeh CURRENT_VEH = new ItemVeh();
    public static ItemVeh VEH = new ItemVeh();          // the vehicle being edited
    public static ItemExp EXP;                          // the expense being edited
    public static ItemCat CAT;
    public static ItemCat[] CATS = new ItemCat[0];
    public static ArrayList<ItemCat> CATS_LIST = new ArrayList<>();
    /**
     * Equals CATS.length after loadCategories.
     */
    public static int CAT_CNT = 0;
    public static int ID_PATTERN_FUEL = DBAdapter.ID_PATTERN_FUEL_SEED;

    // the last refill's values, offered for the next one (AppSett.record_autosubstitution)
    public static int LAST_MARK = 0;
    public static boolean LAST_FULL_TANK = false;
    public static boolean LAST_CHECKPOINT = false;
    public static int LAST_ID_FUELTYPE = 0;
    public static float DENOM_COEF = 1;

    public static boolean NEED_RELAUNCH = false;
    public static boolean NEED_UPD_F_HOME = false, NEED_UPD_F_NOTE = false, NEED_UPD_F_PART = false, NEED_UPD_F_PAT = false;
    public static boolean RESULT_LIST_FROM_FIRST = true;
    public static boolean info_no_vehicle = false;
    /** Cursor handed to the screen Do opens; readable only during the Do call. */
    public static Cursor c;

    public static CalcExp calcExp = new CalcExp();
    public static CalcFuel[] calcFuel = {new CalcFuel(), new CalcFuel(), new CalcFuel()};  // tank 0, 1, both

    // what the card settings screen (Do 45,19) edits
    public static int setted_card_place = 0, setted_card_order = 0, setted_card_param = 0;
    public static int setted_card_start_date = 0, setted_card_final_date = 0;
    public static boolean setted_show_param_value = false;

    /** Called once by ApplicationAnalytics.onCreate. */
    public static void init(Context ctx) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's screen.
        appContext = ctx.getApplicationContext();
        // Starting from zero means the next openDB opens this new adapter.
        open_count = 0;
        db = new DBAdapter(appContext);
    }

    /** Calls nest: only the first open opens and only the matching last close closes. */
    public static void openDB() {
        // Example: open, open, close, close opens the database on the first call and closes it on
        // the last; the inner pair only moves the counter.
        if (open_count++ == 0) db.open();
    }

    public static void closeDB() {
        // A close with nothing open is ignored, so the counter never goes negative.
        if (open_count > 0 && --open_count == 0) db.close();
    }

    /** Drops the database; the next open creates and seeds it anew (after a language change). */
    public static void resetDb() {
        // Closes once whatever the depth; zeroing the counter turns the closes callers still owe
        // into no-ops.
        if (open_count > 0) db.close();
        open_count = 0;
        appContext.deleteDatabase(DBAdapter.DB_NAME);
        db = new DBAdapter(appContext);
    }

    public static void loadCategories() {
        // A new list replaces the old one instead of clearing it, so code still holding the
        // previous list keeps its contents.
        CATS_LIST = new ArrayList<>();
        openDB();
        Cursor cursor = db.getCatSorted("_id");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ItemCat cat = new ItemCat();
                cat.read(cursor);
                CATS_LIST.add(cat);
            }
            cursor.close();
        }
        closeDB();
        // CATS and CAT_CNT are rebuilt from the same list, so all three agree and keep the _id
        // order.
        CATS = CATS_LIST.toArray(new ItemCat[0]);
        CAT_CNT = CATS.length;
    }

    /**
     * Loads the vehicle AppSett.current_vehicle names, or else the first stored one; false (and an
     * empty vehicle) when there is none.
     */
    public static boolean loadCurrentVeh(Context ctx) {
        ItemVeh veh = new ItemVeh();
        openDB();
        // The || skips the second query when the named vehicle is found; each readVeh closes its
        // own cursor.
        boolean found = readVeh(veh, db.getVeh(AppSett.current_vehicle)) || readVeh(veh, db.getVehAll());
        closeDB();
        // When no vehicle is found, current_vehicle keeps its old value while the empty vehicle
        // still becomes CURRENT_VEH.
        if (found) AppSett.current_vehicle = veh.ID;
        applyCurrentVeh(ctx, veh);
        return found;
    }

    private static boolean readVeh(ItemVeh veh, Cursor cursor) {
        if (cursor == null) return false;
        // Only the first row is read.
        boolean found = cursor.moveToFirst();
        if (found) veh.readFull(cursor);
        cursor.close();
        return found;
    }

    /** Makes veh the current vehicle and stores its id in the settings. */
    public static void setCurrentVeh(Context ctx, ItemVeh veh) {
        AppSett.current_vehicle = veh.ID;
        applyCurrentVeh(ctx, veh);
        // Stores every setting, not just the vehicle id.
        AppSett.writePreferenceFlags(ctx);
    }

    private static void applyCurrentVeh(Context ctx, ItemVeh veh) {
        CURRENT_VEH = veh;
        // unit_currency always follows the vehicle; unit_mileage changes only when MIL_UNIT is a
        // valid index into the unit array, and otherwise keeps its previous value.
        AppSett.unit_currency = veh.CURRENCY;
        String[] mileage_units = ctx.getResources().getStringArray(R.array.veh_mileage_array_value);
        if (veh.MIL_UNIT >= 0 && veh.MIL_UNIT < mileage_units.length) AppSett.unit_mileage = mileage_units[veh.MIL_UNIT];
        for (AppSett.Filter filter : AppSett.FILTER) {
            // Recomputes each filter's vehicle ranges for the new id before flagging it, so modes
            // 2 and 3 follow the new vehicle.
            filter.updateNewSettings();
            filter.setNeedUpdated();
        }
        NEED_UPD_F_HOME = NEED_UPD_F_NOTE = NEED_UPD_F_PART = NEED_UPD_F_PAT = true;
    }

    /**
     * (1,4) new refill, (7,3) edit EXP, (9,3) delete every expense of VEH, (18,4) delete every
     * refill of VEH, (39,8) new part, (40,8) the part at c, (42,9) new note, (43,9) the note at c,
     * (45,19) card settings.
     */
    public static void Do(Context ctx, int action, int object) {
        Intent intent = null;
        // The pair is packed into one key, action * 100 + object: (40,8) gives 4008 and (45,19)
        // gives 4519. A pair not listed here opens nothing and deletes nothing.
        switch (action * 100 + object) {
            case 104: intent = new Intent(ctx, ActivityAddRefill.class); break;
            case 703: intent = new Intent(ctx, ActivityAddExp.class); break;
            case 903: deleteExpenses(ctx, VEH.ID); break;
            case 1804: deleteRefills(ctx, VEH.ID); break;
            case 3908: intent = new Intent(ctx, ActivityAddPart.class); break;
            case 4008: {
                ItemPart part = new ItemPart();
                // c has to be positioned on the row by the caller; the screen that opens receives
                // only the id read from it.
                part.read(c, 0);
                intent = new Intent(ctx, ActivityAddPart.class).putExtra("id", part.ID);
            } break;
            case 4209: intent = new Intent(ctx, ActivityAddNote.class); break;
            case 4309: {
                ItemNote note = new ItemNote();
                note.read(c, 0);
                intent = new Intent(ctx, ActivityAddNote.class).putExtra("id", note.ID);
            } break;
            case 4519: intent = new Intent(ctx, ActivityCards.class); break;
        }
        if (intent != null) {
            // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
            // is not an Activity.
            if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
    }

    /** Each through ItemExp.delete, so its pattern and part links and its images go too. */
    private static void deleteExpenses(Context ctx, int id_vehicle) {
        // All rows are read into a list and the cursor is closed before any delete runs, so no row
        // is deleted under an open cursor.
        ArrayList<ItemExp> list = new ArrayList<>();
        openDB();
        Cursor cursor = db.getExpFilteredSorted("_id", "vehicle=?", String.valueOf(id_vehicle));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ItemExp exp = new ItemExp();
                exp.read(cursor);
                list.add(exp);
            }
            cursor.close();
        }
        // The database stays open across the whole loop.
        for (ItemExp exp : list) exp.delete();
        closeDB();
        // Only the home and pattern lists are flagged; the refill delete below flags only home.
        NEED_UPD_F_HOME = NEED_UPD_F_PAT = true;
        ctx.sendBroadcast(new Intent(BROADCAST_EXP));
    }

    private static void deleteRefills(Context ctx, int id_vehicle) {
        openDB();
        db.delFuelAll("vehicle=?", String.valueOf(id_vehicle));
        closeDB();
        NEED_UPD_F_HOME = true;
        ctx.sendBroadcast(new Intent(BROADCAST_FUEL));
    }
}
