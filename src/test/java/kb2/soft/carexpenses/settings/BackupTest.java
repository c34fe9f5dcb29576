/*
 * Robolectric tests of the backup round trip. store() fills the database with two vehicles and one
 * row of each linked kind. The data is exported through the backup screen or Backup.export,
 * AddData.resetDb wipes it, and import must bring every row back once, joined by the ids it gives.
 * checkRestored checks this with SQL through count() and id(), which open and close the database
 * around each query so they can run between screen steps. next() follows the intent an activity
 * started, so a test can walk from the main menu or the add-vehicle wizard to the backup screen.
 */
package kb2.soft.carexpenses.settings;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import kb2.soft.carexpenses.ActivityAddVeh;
import kb2.soft.carexpenses.ActivityMain;
import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.common.DBAdapter;
import kb2.soft.carexpenses.obj.Backup;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.obj.ItemExpPart;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemNote;
import kb2.soft.carexpenses.obj.ItemNotify;
import kb2.soft.carexpenses.obj.ItemPart;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.obj.ItemRefill;
import kb2.soft.carexpenses.obj.ItemVeh;
import kb2.soft.carexpenses.tool.UtilCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * AddData's current vehicle and CAT are static fields, so each test sets them itself rather
     * than relying on what an earlier test left.
     */
    @Before
    public void setUp() {
        AddData.CURRENT_VEH = new ItemVeh();
        AddData.CAT = null;
    }

    /** Export from the main menu, clear the data, start the app, take the wizard's import link. */
    @Test
    public void roundTripThroughTheScreen() throws Exception {
        store();
        // The export side runs on a database that already holds store()'s rows; the backup screen
        // comes from the menu item's started intent through next().
        ActivityMain stored = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(stored).clickMenuItem(R.id.main_menu_backup);
        ActivityBackup backup = next(stored);
        backup.findViewById(R.id.btnBackupExport).performClick();
        assertTrue(status(backup).startsWith("Exported to "));

        // After the wipe, the current vehicle and the current_vehicle setting are reset too, so
        // the main screen finds no vehicle and starts ActivityAddVeh, which next() picks up.
        AddData.resetDb();
        AddData.CURRENT_VEH = new ItemVeh();
        AppSett.current_vehicle = 0;
        ActivityController<ActivityMain> mainShown = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mainShown.get();
        ActivityAddVeh wizard = next(main);
        wizard.findViewById(R.id.tvIntroImport).performClick();
        backup = next(wizard);
        // Opened from the wizard's import link, the backup screen offers import only.
        assertEquals(View.GONE, backup.findViewById(R.id.btnBackupExport).getVisibility());
        backup.findViewById(R.id.btnBackupImport).performClick();
        // The status text is also the failure message, so a failed import shows what the screen
        // reported.
        assertTrue(status(backup), status(backup).startsWith("Imported from " + ActivityBackup.FILE_PREFIX));

        // The counts are those of store()'s data in a fresh database; the second test expects one
        // more of each for the rows it adds first.
        checkRestored(2, 8, 1);
        // Import makes Golf, the first vehicle stored, current and saves its new id as the
        // current_vehicle setting.
        assertEquals("Golf", AddData.CURRENT_VEH.NAME);
        assertEquals(AddData.CURRENT_VEH.ID, AppSett.current_vehicle);
        // The title is read only after a pause and resume, which lets the main screen pick up the
        // imported vehicle.
        mainShown.pause().resume();
        assertEquals("Golf", main.getTitle().toString());
    }

    /** Into a database with other rows (other ids), twice: joined by the new ids, nothing twice. */
    @Test
    public void importJoinsNewIdsAndAddsNothingTwice() throws Exception {
        // The rows added below come before the import, so Golf cannot get back its exported id and
        // every link must be remapped.
        store();
        String text = Backup.export();
        AddData.resetDb();
        AddData.openDB();
        ItemCat cat = new ItemCat();
        cat.NAME = "Extra";
        cat.add();
        // Polo already exists here; three vehicles after import (Golf, Polo, Other) show that the
        // file's Polo was joined to this row by name, not added again.
        veh("Polo");
        int other = veh("Other");
        ItemPart part = new ItemPart();
        part.NAME = "Other part";
        part.ID_VEHICLE = other;
        part.add();
        AddData.closeDB();

        // The activity only serves as the context for importText, which returns Golf, the first
        // vehicle of the file.
        ItemVeh first = Backup.importText(Robolectric.buildActivity(ActivityBackup.class).setup().get(), text);
        assertEquals("Golf", first.NAME);
        // Each count is one above the first test's, for Other, Extra and Other part, so nothing
        // was merged away or doubled.
        checkRestored(3, 9, 2);
        // A second import of the same text must change no count: rows already present are matched,
        // not added again.
        Backup.importText(Robolectric.buildActivity(ActivityBackup.class).setup().get(), text);
        checkRestored(3, 9, 2);
    }

    @Test
    public void notABackupIsReported() throws Exception {
        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        // A tab-separated line that is not in the export form; the message below shows that the
        // button reads this FILE_PREFIX + 99.txt file.
        write(backup, "hello\tworld\r\n");
        backup.findViewById(R.id.btnBackupImport).performClick();
        assertEquals(backup.getString(R.string.backup_not_backup, ActivityBackup.FILE_PREFIX + "99.txt"), status(backup));
        // Nothing from the rejected file reached the vehicle table.
        assertEquals(0, count("SELECT COUNT(*) FROM vehicle"));
    }

    /** A bad number and a vehicle not in the file: the line is named and nothing is stored. */
    @Test
    public void badLineImportsNothing() throws Exception {
        store();
        // Export lines end with CRLF, so splitting on it gives one entry per line and String.join
        // rebuilds the same file.
        String[] lines = Backup.export().split("\r\n");
        AddData.resetDb();
        int n = 0;
        while (!lines[n].contains("Service")) n++;
        String good = lines[n];

        // 12x00 makes the expense's mileage unparsable.
        lines[n] = good.replace("12000", "12x00");
        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        write(backup, String.join("\r\n", lines));
        backup.findViewById(R.id.btnBackupImport).performClick();
        // The bad_line message takes the 1-based line number, n + 1, and the file name.
        assertEquals(backup.getString(R.string.backup_bad_line, n + 1, ActivityBackup.FILE_PREFIX + "99.txt"), status(backup));
        assertEquals(0, count("SELECT COUNT(*) FROM vehicle"));

        // Vehicles are added before the expenses; the failed join rolls them back.
        lines[n] = good.replace("Golf", "Nobody");
        try {
            // Here importText is called directly and must throw BadFile; fail() catches an import
            // that goes through.
            Backup.importText(backup, String.join("\r\n", lines));
            fail();
        } catch (Backup.BadFile e) {
            assertEquals(n + 1, e.line);
        }
        assertEquals(0, count("SELECT COUNT(*) FROM vehicle"));
    }

    // ------------------------------------------------------------------------------------------

    /** Golf: pattern of a new category, part, note with a reminder, expense, refill; Polo: refill. */
    private static void store() {
        AddData.openDB();
        int golf = veh("Golf");
        int polo = veh("Polo");
        ItemCat cat = new ItemCat();
        cat.NAME = "Tuning";
        cat.COLOR = 3;
        cat.add();
        ItemPat pat = new ItemPat();
        pat.NAME = "Wash"; // a part of the seeded "Car wash"
        // cat.ID is set by cat.add(), so the pattern can point at the new category.
        pat.ID_CATEGORY = cat.ID;
        pat.ID_VEHICLE = golf;
        pat.updateCatInfo();
        pat.add();
        ItemPart part = new ItemPart();
        part.NAME = "Filter";
        part.ID_VEHICLE = golf;
        part.add();
        ItemNote note = new ItemNote();
        note.NOTE = "Check tyres";
        note.ID_VEHICLE = golf;
        note.add();
        // The reminder points at the note through ID_PARENT with EVENT_SRC 1, the row
        // checkRestored looks for after import.
        ItemNotify notify = new ItemNotify();
        notify.EVENT_SRC = 1;
        notify.ID_PARENT = note.ID;
        notify.ID_VEHICLE = golf;
        AddData.db.addNotify(notify);

        ItemExp exp = new ItemExp();
        exp.ID_VEHICLE = golf;
        exp.NAME = "Service";
        exp.MILEAGE = 12000;
        // Dates are yyyymmdd ints turned into a Calendar; checkRestored reads them back as the
        // stored integer 20240115.
        exp.DATE_CALENDAR = UtilCalendar.getDate(20240115);
        exp.EXPPAT_LIST.add(link(pat.ID, 100, 50, "front"));
        // The second link uses pattern id 1, an existing row, and checkRestored expects id 1 after
        // import, unlike the new Wash pattern whose id is remapped.
        exp.EXPPAT_LIST.add(link(1, 0, 30, ""));
        ItemExpPart exppart = new ItemExpPart();
        exppart.ID_PART = part.ID;
        exppart.COSTPART = 10;
        exppart.COUNT_IN = 2;
        exppart.COMMENT = "oil filter";
        exp.EXPPART_LIST.add(exppart);
        exp.add();

        // The fuel type is inserted straight into its table; insert returns the new row id, which
        // the Golf refill uses, while Polo's refill uses type 0.
        ContentValues diesel = new ContentValues();
        diesel.put("name", "Diesel");
        int type = (int) AddData.db.getDatabase().insert(DBAdapter.TABLE_FUEL_TYPE, null, diesel);
        refill(golf, 20240120, 40, 60, type);
        refill(polo, 20240121, 30, 45, 0);
        AddData.closeDB();
    }

    /**
     * Adds a vehicle with only a name and returns the id that add() gave it.
     */
    private static int veh(String name) {
        ItemVeh v = new ItemVeh();
        v.NAME = name;
        v.add();
        return v.ID;
    }

    /**
     * Builds one expense-to-pattern link with part cost, work cost and note; it is stored when the
     * expense's add() runs.
     */
    private static ItemExpPat link(long pattern, float part, float work, String note) {
        ItemExpPat link = new ItemExpPat();
        link.ID_PATTERN = pattern;
        link.COSTPART = part;
        link.COSTWORK = work;
        link.NOTE = note;
        link.updatePatInfo();
        return link;
    }

    /**
     * Mileage 12500, unit cost 1.5, MARK 10 and CURRENT_TANK 1 are the same for every refill;
     * checkRestored checks them on Golf's row.
     */
    private static void refill(int veh, int date, float volume, float cost, int type) {
        ItemRefill r = new ItemRefill();
        r.ID_VEHICLE = veh;
        r.DATE_CALENDAR = UtilCalendar.getDate(date);
        r.MILEAGE = 12500;
        r.VOLUME = volume;
        r.VOLUMECOST = 1.5f;
        r.COST = cost;
        r.MARK = 10;
        r.CURRENT_TANK = 1;
        r.ID_FUELTYPE = type;
        r.add();
    }

    /** Every stored row back once and joined to the ids the import gave. */
    private static void checkRestored(int vehicles, int categories, int parts) {
        assertEquals(vehicles, count("SELECT COUNT(*) FROM vehicle"));
        assertEquals(categories, count("SELECT COUNT(*) FROM category"));
        assertEquals(parts, count("SELECT COUNT(*) FROM part"));
        // Eight in both tests, so the Wash pattern is not doubled by a second import.
        assertEquals(8, count("SELECT COUNT(*) FROM pattern"));
        // The ids are read back after import and used as query arguments, so every link is checked
        // against its row's new id.
        String golf = id("SELECT _id FROM vehicle WHERE name=?", "Golf");
        String polo = id("SELECT _id FROM vehicle WHERE name=?", "Polo");
        String cat = id("SELECT _id FROM category WHERE name=?", "Tuning");
        String pat = id("SELECT _id FROM pattern WHERE name=? AND id_category=? AND vehicle=?", "Wash", cat, golf);
        String part = id("SELECT _id FROM part WHERE name=? AND vehicle=?", "Filter", golf);
        String note = id("SELECT _id FROM note WHERE note=? AND vehicle=?", "Check tyres", golf);
        String exp = id("SELECT _id FROM expense WHERE name=? AND vehicle=? AND date=20240115 AND mileage=12000",
                "Service", golf);
        assertEquals(1, count("SELECT COUNT(*) FROM expense"));
        assertEquals(2, count("SELECT COUNT(*) FROM exp_pat"));
        assertEquals(1, count("SELECT COUNT(*) FROM exp_pat WHERE id_expense=? AND id_pattern=? AND costpart=100"
                + " AND costwork=50 AND note='front'", exp, pat));
        assertEquals(1, count("SELECT COUNT(*) FROM exp_pat WHERE id_expense=? AND id_pattern=1 AND costwork=30", exp));
        assertEquals(1, count("SELECT COUNT(*) FROM exp_part"));
        assertEquals(1, count("SELECT COUNT(*) FROM exp_part WHERE id_expense=? AND id_part=? AND costpart=10"
                + " AND count_in=2 AND comment='oil filter'", exp, part));
        assertEquals(2, count("SELECT COUNT(*) FROM fuel"));
        String diesel = id("SELECT _id FROM fuel_type WHERE name=?", "Diesel");
        assertEquals(1, count("SELECT COUNT(*) FROM fuel WHERE vehicle=? AND date=20240120 AND volume=40 AND cost=60"
                + " AND volumecost=1.5 AND mileage=12500 AND mark=10 AND current_tank=1 AND type=?", golf, diesel));
        // Polo's refill is found by vehicle and amounts only; its fuel type 0 is not checked.
        assertEquals(1, count("SELECT COUNT(*) FROM fuel WHERE vehicle=? AND volume=30 AND cost=45", polo));
        assertEquals(1, count("SELECT COUNT(*) FROM note"));
        assertEquals(1, count("SELECT COUNT(*) FROM notify"));
        assertEquals(1, count("SELECT COUNT(*) FROM notify WHERE event_src=1 AND parent_id=? AND vehicle=?", note, golf));
    }

    /**
     * count() returns the first column of the first row, here the _id; 0 means no row matched, so
     * the assertion names the SQL when a row is missing.
     */
    private static String id(String sql, String... args) {
        int id = count(sql, args);
        assertTrue(sql, id > 0);
        return String.valueOf(id);
    }

    /**
     * Opens and closes the database for each query; an empty result gives 0.
     */
    private static int count(String sql, String... args) {
        AddData.openDB();
        Cursor c = AddData.db.getDatabase().rawQuery(sql, args);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        AddData.closeDB();
        return n;
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tvBackupStatus)).getText().toString();
    }

    /** A file that sorts after every exported one. */
    private static void write(ActivityBackup a, String text) throws Exception {
        // The file goes into the screen's backup directory, which the import button reads.
        FileOutputStream out = new FileOutputStream(new File(a.backupDir(), ActivityBackup.FILE_PREFIX + "99.txt"));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Takes the intent the activity last started, builds its class with that intent, runs setup
     * and idles the main looper so posted work finishes; the caller's variable type picks T,
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        T a = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
